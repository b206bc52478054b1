package com.valvivik;

import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.OkHttpClientProvider;

import okhttp3.OkHttpClient;

/**
 * Makes React Native's networking clients run TSInterceptor once: their call listener adds it at
 * the start of a call only to a client that holds none yet (the Networking module's may).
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
            return OkHttpClientProvider.createClientBuilder().eventListener(new EventListenerInstaller.CallEventListener()).build();
        }
    }
}
