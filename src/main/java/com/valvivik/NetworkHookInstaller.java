package com.valvivik;

import android.content.Context;

import dc.squareup.okhttp3.Call;
import dc.squareup.okhttp3.EventListener;
import dc.squareup.okhttp3.Interceptor;
import dc.squareup.okhttp3.OkHttpClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hook Network with OkHttp.
 *
 */
public class NetworkHookInstaller {
    /**
     * This is set before hooking is tried, so a failed attempt is never repeated.
     */
    public static boolean installed;

    /**
     * Call Event Listener that adds the interceptor to the client of each started call.
     */
    public static class CallEventListener extends EventListener {
        public CallEventListener() {}

        @Override
        public void callStart(Call call) {
            addInterceptorToClient(call);
        }
    }

    public static void installHooks(Context context) {

        if (installed) {
            return;
        }
        installed = true;

        try {
            // replace EventListener.NONE with our listener
            final CallEventListener listener = new CallEventListener();
            // getField also finds public fields inherited from EventListener, so this writes
            // EventListener.NONE.
            final Field field = CallEventListener.class.getField("NONE");
            field.setAccessible(true);
            field.set(null, listener);
            MSecClient.sendObject(NetworkHookInstaller.class);
            MSecClient.sendObject(CallEventListener.class);
            Logger.logDebug(6218);
        } catch (Throwable t) {
            Logger.logDebug(6219);
        }
    }

    /**
     * Add a custom Interceptor to OkHttpClient.
     */
    public static void addInterceptor(final OkHttpClient client) {
        try {
            Field field = OkHttpClient.class.getDeclaredField("networkInterceptors");
            field.setAccessible(true);
            List<Interceptor> interceptors = (List<Interceptor>) field.get(client);

            int len = interceptors.size();
            // If an EncryptionInterceptor is already present, the method returns, so repeated
            // calls never stack interceptors.
            for (int i = 0; i < len; i++) {
                Interceptor interceptor = interceptors.get(i);
                if (interceptor instanceof EncryptionInterceptor) {
                    return;
                }
            }
            List<Interceptor> tmp = new ArrayList<>();
            tmp.addAll(interceptors);
            tmp.add(new EncryptionInterceptor());
            // The existing list is not mutated. A copy with the interceptor appended replaces it,
            // wrapped as unmodifiable.
            field.set(client, Collections.unmodifiableList(tmp));
        } catch (Exception e) {
        }

    }

    public static void addInterceptorToClient(Object instance) {
        try {
            // getDeclaredField looks only at the runtime class of the instance. A missing field or
            // a wrong type is swallowed and nothing is added.
            Field field = instance.getClass().getDeclaredField("client");
            field.setAccessible(true);
            addInterceptor((OkHttpClient) field.get(instance));
        } catch (Exception e) {
        }
    }
}
