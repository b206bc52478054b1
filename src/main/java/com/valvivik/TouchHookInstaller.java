package com.valvivik;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Watches the app's touches: each activity's window callback is wrapped, and every touch event is
 * handed to the core through MSecClient.sendObject before the activity gets it.
 */
public class TouchHookInstaller {
    public static boolean started;

    public static synchronized void startTouchMonitor() {
        if (started || !(MSecClient.appContext instanceof Application)) {
            return;
        }
        started = true;
        ((Application) MSecClient.appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                watch(activity.getWindow());
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static void watch(Window window) {
        final Window.Callback callback = window == null ? null : window.getCallback();
        if (callback == null || (Proxy.isProxyClass(callback.getClass())
                && Proxy.getInvocationHandler(callback) instanceof TouchHandler)) {
            return;
        }
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class[]{Window.Callback.class}, new TouchHandler(callback)));
    }

    public static class TouchHandler implements InvocationHandler {
        public final Window.Callback callback;

        public TouchHandler(Window.Callback callback) {
            this.callback = callback;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if ("dispatchTouchEvent".equals(method.getName()) && args[0] instanceof MotionEvent) {
                MSecClient.sendObject(MotionEvent.obtain((MotionEvent) args[0]));
            }
            try {
                return method.invoke(callback, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
