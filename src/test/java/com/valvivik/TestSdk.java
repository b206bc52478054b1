package com.valvivik;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the SDK afresh for a test: Robolectric gives each test a new application, while the
 * SDK's static state would keep the first one.
 */
public class TestSdk {
    public static Application start() {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        MSecClient.initialize(app);
        return app;
    }

    public static void reset() {
        MSecClient.appContext = null;
        MSecClient.authToken = null;
        MSecClient.headerKey = null;
        MSecClient.dataCollectionPending = false;
        MSecClient._c388aa555e1be25c3fae68bf0c9c532926(false);
        CrashReporter.crashUrl = "";
        DataReporter.reportUrl = "";
        TouchHookInstaller.started = false;
        Logger.printLog = false;
    }
}
