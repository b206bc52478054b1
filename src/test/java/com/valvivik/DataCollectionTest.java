package com.valvivik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.Window;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Device-data records sent to the report server, the battery receiver and the touch monitor.
 */
@RunWith(RobolectricTestRunner.class)
public class DataCollectionTest {
    MockWebServer server = new MockWebServer();

    @Before
    public void device() throws Exception {
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        android.net.wifi.WifiInfo wifi = ShadowWifiInfo.newInstance();
        ShadowWifiInfo wifiShadow = shadowOf(wifi);
        wifiShadow.setInetAddress(java.net.InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 2}));
        wifiShadow.setSSID("home");
        wifiShadow.setBSSID("aa:bb:cc:dd:ee:ff");
        wifiShadow.setRssi(-50);
        wifiShadow.setFrequency(2437);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setNetworkOperator("31026");
        shadowOf(phone).setNetworkOperatorName("Op:1");
        shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 37).putExtra("scale", 50).putExtra("plugged", 1).putExtra("status", 2));
        FeatureFlags.setCollectionConfig(-1);
        TestSdk.start();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    String reportFor(String userId) throws Exception {
        MSecClient.setDetectionServer(server.url("/report").toString());
        MSecClient.setUserId(userId);
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("/report", request.getPath());
        return request.getBody().readUtf8();
    }

    @Test
    public void userIdSendsARecordWithCellWifiAndBatteryFields() throws Exception {
        String record = reportFor("u1");
        assertEquals(StringEncoder.encode("u1") + ":"
                + "1:" + StringEncoder.encode("Op:1") + ":310:26:LTE:0::::::0:"
                + "192.168.1.2:" + StringEncoder.encode("\"home\"") + ":aabbccddeeff:-50:2.4G:6::"
                + ":" + ":"
                + "2:1:74:", record);
    }

    @Test
    public void collectionConfigWithoutTheWifiBitEmptiesTheWifiFields() throws Exception {
        MSecClient.updateCollectionConfig(0x10000);
        String[] fields = reportFor("u2").split(":", -1);
        assertEquals("1", fields[1]);
        for (int i = 13; i < 20; i++) {
            assertEquals("", fields[i]);
        }
        assertEquals("74", fields[24]);
    }

    @Test
    public void userIdBeforeStartThrows() {
        TestSdk.reset();
        try {
            MSecClient.setUserId("u1");
            fail();
        } catch (RuntimeException expected) {
            assertEquals("MSec: Uninitialized", expected.getMessage());
        }
    }

    @Test
    public void batteryReceiverKeepsOnlyKnownStates() {
        MSecClient.BatteryReceiver receiver = new MSecClient.BatteryReceiver();
        Context app = RuntimeEnvironment.getApplication();
        receiver.onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 1).putExtra("scale", 4).putExtra("plugged", 3).putExtra("status", 4));
        StringBuilder builder = new StringBuilder();
        MSecClient.addBatteryInfo(builder, "|");
        assertEquals("4||25|", builder.toString());
        receiver.onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 9).putExtra("scale", 0).putExtra("plugged", 2).putExtra("status", 2));
        receiver.onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 4).putExtra("status", 9));
        builder.setLength(0);
        MSecClient.addBatteryInfo(builder, "|");
        assertEquals("-1|4|0|", builder.toString());
    }

    public static class TouchActivity extends Activity {
        int touches;

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            touches++;
            return true;
        }
    }

    @Test
    public void touchMonitorWrapsEachActivityWindowAndPassesTouchesOn() {
        TouchActivity activity = Robolectric.buildActivity(TouchActivity.class).create().get();
        Window.Callback callback = activity.getWindow().getCallback();
        assertTrue(Proxy.getInvocationHandler(callback) instanceof TouchHookInstaller.TouchHandler);
        long now = SystemClock.uptimeMillis();
        assertTrue(callback.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        assertEquals(1, activity.touches);
        TouchHookInstaller.watch(activity.getWindow());
        assertSame(callback, activity.getWindow().getCallback());
    }
}
