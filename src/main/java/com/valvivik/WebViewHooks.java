package com.valvivik;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Makes every WebView that the app creates run its WebViewClient inside
 * com.valvivik.net.WebKit.WebViewClient, by wrapping the platform's hidden WebView factory provider.
 */
public class WebViewHooks {
    public static boolean installed;

    public static synchronized void hookWebViewFactory(Context context) {
        if (installed) {
            return;
        }
        try {
            Class<?> factory = Class.forName("android.webkit.WebViewFactory");
            Object provider = Helper.getHiddenMethod(factory, "getProvider").invoke(null);
            Class<?> providerType = Class.forName("android.webkit.WebViewFactoryProvider");
            Object hooked = Proxy.newProxyInstance(providerType.getClassLoader(), new Class[]{providerType},
                    new Forwarder(provider, "createWebView"));
            Field field = factory.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            field.set(null, hooked);
            installed = true;
            Logger.logDebug(6200);
        } catch (Throwable t) {
            Logger.logDebug(6201);
        }
    }

    /**
     * Hands every call on to target; the factory's createWebView result is wrapped in turn, and a
     * WebView provider's setWebViewClient gets the client inside the protecting WebViewClient.
     */
    public static class Forwarder implements InvocationHandler {
        public final Object target;
        public final String hookedMethod;

        public Forwarder(Object target, String hookedMethod) {
            this.target = target;
            this.hookedMethod = hookedMethod;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if ("setWebViewClient".equals(hookedMethod) && hookedMethod.equals(method.getName())
                    && !(args[0] instanceof com.valvivik.net.WebKit.WebViewClient)) {
                args[0] = new com.valvivik.net.WebKit.WebViewClient((android.webkit.WebViewClient) args[0]);
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if ("createWebView".equals(hookedMethod) && hookedMethod.equals(method.getName())) {
                Class<?> type = Class.forName("android.webkit.WebViewProvider");
                result = Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type},
                        new Forwarder(result, "setWebViewClient"));
            }
            return result;
        }
    }
}
