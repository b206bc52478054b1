package com.valvivik;

import android.content.Context;

import com.valvivik.net.okhttp3.TSInterceptor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * OkHttp3 twin of NetworkHookInstaller: replaces EventListener.NONE with a listener that adds
 * TSInterceptor to the client of each started call, once.
 */
public class EventListenerInstaller {
    public static boolean installed;

    public static class CallEventListener extends EventListener {
        @Override
        public void callStart(Call call) {
            addInterceptorToClient(call);
        }
    }

    public static void install(Context context) {
        if (installed) {
            return;
        }
        installed = true;
        try {
            Field field = EventListener.class.getField("NONE");
            field.setAccessible(true);
            field.set(null, new CallEventListener());
            MSecClient.sendObject(EventListenerInstaller.class);
            Logger.logDebug(6210);
        } catch (Throwable t) {
            Logger.logDebug(6211);
        }
    }

    public static void addInterceptorToClient(Call call) {
        try {
            Field clientField = call.getClass().getDeclaredField("client");
            clientField.setAccessible(true);
            OkHttpClient client = (OkHttpClient) clientField.get(call);
            Field field = OkHttpClient.class.getDeclaredField("networkInterceptors");
            field.setAccessible(true);
            List<Interceptor> interceptors = (List<Interceptor>) field.get(client);
            for (Interceptor interceptor : interceptors) {
                if (interceptor instanceof TSInterceptor) {
                    return;
                }
            }
            List<Interceptor> tmp = new ArrayList<>(interceptors);
            tmp.add(new TSInterceptor());
            field.set(client, Collections.unmodifiableList(tmp));
        } catch (Exception e) {
        }
    }
}
