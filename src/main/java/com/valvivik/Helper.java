package com.valvivik;

import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;

/**
 * The object that connectWebView adds to a WebView for its JavaScript, and two reflection helpers.
 */
public class Helper {
    @JavascriptInterface
    public String getAppInfo() {
        return MSecClient.getAppInfo();
    }

    @JavascriptInterface
    public void updateUiData(String path) {
        MSecClient.updateUiData(path);
    }

    /**
     * Whether a class of that name is on the current thread's stack.
     */
    public static boolean isCalledByClass(Class cls) {
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A declared method made accessible. It is looked up through Class.getDeclaredMethod called by
     * reflection, so that methods the platform hides from apps are reachable too.
     */
    public static Method getHiddenMethod(Class cls, String name, Class... parameterTypes) throws Exception {
        Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
        Method method = (Method) getDeclaredMethod.invoke(cls, name, parameterTypes);
        method.setAccessible(true);
        return method;
    }
}
