package com.valvivik;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * initializeAllInOneStep installs the hook of each flag, on the first start only. On this JVM the
 * hooks that set a static final field (Apache, OkHttp3, DCloud, async-http) log their refusal, as
 * does the WebView factory hook; mPaaS and Flutter are absent.
 */
@RunWith(RobolectricTestRunner.class)
public class HookFlagsTest {
    static final List<String> HOOK_CODES = Arrays.asList(
            "6201", "6202", "6212", "6215", "6205", "6211", "6219", "6207", "6216", "6221");

    static List<String> codes() {
        return ShadowLog.getLogsForTag("MSec").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void eachFlagInstallsItsHookOnTheFirstStartOnly() {
        Application app = RuntimeEnvironment.getApplication();
        TestSdk.reset();
        MSecClient.logDetail(true);
        MSecClient.initializeAllInOneStep(app, null, 0);
        MSecClient.initializeAllInOneStep(app, null, MSecClient.MSEC_USE_NET_LIB_ALL | MSecClient.MSEC_USE_NET_LIB_OK_HTTP3);
        List<String> codes = codes();
        for (String code : HOOK_CODES.subList(0, 9)) {
            assertFalse(code, codes.contains(code));
        }
        ShadowLog.clear();
        MSecClient.appContext = null;
        MSecClient.initializeAllInOneStep(app, null, MSecClient.MSEC_USE_NET_LIB_ALL | MSecClient.MSEC_USE_NET_LIB_OK_HTTP3);
        assertTrue(codes().toString(), codes().containsAll(HOOK_CODES));
        try {
            MSecClient.initializeAllInOneStep(null, null, 0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
