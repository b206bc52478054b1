package com.valvivik;

import android.content.Context;

/**
 * Hooks mPaaS's core HTTP client: the core makes its manager for mPaaS's client class. Where mPaaS
 * is absent the hook logs its code and returns.
 */
public class CoreHttpHook {
    public static Object manager;

    public static void init(Context context) {
        try {
            Class cls = Class.forName("com.alipay.mobile.common.transport.http.AndroidHttpClient");
            manager = MSecClient.createMPassCoreHttpManager(context, cls);
            Logger.logDebug(6214);
        } catch (Throwable t) {
            Logger.logDebug(6215);
        }
    }
}
