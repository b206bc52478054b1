package com.valvivik;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeCoreTest {
    @Test
    public void roundTrip() {
        MSecClient.initialize(RuntimeEnvironment.getApplication());
        MSecClient client = new MSecClient("HTTP://LocalHost:8080/Path?q=1");
        assertEquals("http://localhost:8080/Path?q=1", client.url);
        assertTrue(client.isUrlAllowed());
        byte[] data = new byte[20000];
        byte[] sealed = client.encryptBytes(data);
        assertEquals(20000 + 3 * 46, sealed.length);
        assertArrayEquals(data, client.decryptBytes(sealed));
        System.out.println(MSecClient.getSdkInfo() + " " + MSecClient.getAppInfo() + " " + RuntimeEnvironment.getApplication().getPackageName());
        System.out.println(RuntimeEnvironment.getApplication().getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", "com.valvivik"));
    }
}
