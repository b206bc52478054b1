package com.valvivik;

import com.valvivik.net.okhttp3.TSInterceptor;

import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

/**
 * Runs the app's HttpURLConnection traffic through OkHttp with TSInterceptor, by installing
 * OkHttp's URL stream handler factory. A JVM takes one factory only: a second one is refused.
 */
public class UrlConnectionHook {
    public static boolean installed;

    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        try {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new TSInterceptor()).build();
            URL.setURLStreamHandlerFactory(new OkUrlFactory(client));
            Logger.logDebug(6202);
        } catch (Throwable t) {
            Logger.logDebug(6203);
        }
    }
}
