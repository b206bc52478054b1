package com.valvivik;

import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.valvivik.net.okhttp3.TSInterceptor;

import okhttp3.OkHttpClient;

/**
 * Makes React Native's networking clients hold TSInterceptor.
 */
public class ReactOkHttpHook {
    public static void installFactory() {
        try {
            OkHttpClientProvider.setOkHttpClientFactory(new TSClientFactory());
            Logger.logDebug(6212);
        } catch (Throwable t) {
            Logger.logDebug(6213);
        }
    }

    public static class TSClientFactory implements OkHttpClientFactory {
        @Override
        public OkHttpClient createNewNetworkModuleClient() {
            return OkHttpClientProvider.createClientBuilder().addInterceptor(new TSInterceptor()).build();
        }
    }
}
