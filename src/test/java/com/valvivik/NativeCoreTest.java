package com.valvivik;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

/**
 * The crypto core under MSecClient: per-URL clients, sealed bytes and bodies, request tokens.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCoreTest {
    MSecClient client;

    @Before
    public void start() {
        TestSdk.start();
        client = new MSecClient("http://localhost:8080/api?q=1");
    }

    @Test
    public void bytesAndBodiesRoundTripWith46BytesPerBlock() {
        for (int size : new int[]{0, 1, 8191, 8192, 8193, 20000}) {
            byte[] plain = new byte[size];
            new Random(size).nextBytes(plain);
            int blocks = (size + 8191) / 8192;
            byte[] sealed = client.encryptBytes(plain);
            assertEquals(size + 46 * blocks, sealed.length);
            assertArrayEquals(plain, client.decryptBytes(sealed));
            byte[] body = client.encryptRequestBody(plain);
            assertEquals(size + 46 * blocks, body.length);
            assertArrayEquals(plain, client.decryptResponseBody(body));
        }
    }

    @Test
    public void changedCutOrForeignDataIsRefused() {
        byte[] sealed = client.encryptBytes("secret data".getBytes());
        byte[] changed = sealed.clone();
        changed[20] ^= 1;
        assertNull(client.decryptBytes(changed));
        assertNull(client.decryptBytes(java.util.Arrays.copyOf(sealed, sealed.length - 1)));
        // bodies and bytes are sealed apart, and each server has its own keys
        assertNull(client.decryptResponseBody(sealed));
        assertNull(new MSecClient("http://127.0.0.1:8080/").decryptBytes(sealed));
    }

    @Test
    public void urlsAreNormalizedAndOnlyProtectedHostsEncrypt() {
        MSecClient upper = new MSecClient("HTTP://LocalHost:8080/Path?Q=A");
        assertEquals("http://localhost:8080/Path?Q=A", upper.url);
        assertTrue(upper.isUrlAllowed());
        assertFalse(new MSecClient("http://example.org/").isUrlAllowed());
        assertFalse(new MSecClient("ftp://localhost/file").isUrlAllowed());
        MSecClient malformed = new MSecClient("not a url");
        assertEquals("", malformed.url);
        assertFalse(malformed.isUrlAllowed());
        // a client for a URL that is not protected hands bodies on as they are
        byte[] plain = "plain".getBytes();
        assertSame(plain, new MSecClient("http://example.org/").encryptRequestBody(plain));
    }

    @Test
    public void responseHeaderVerifiesOnlyATokenMadeForThatUrl() {
        assertEquals("X-MSec-Token", client.getHeaderKey());
        String token = client.getRequestHeader(2);
        assertNotEquals(token, client.getRequestHeader(2));
        assertEquals(0, client.onResponseHeader(token));
        assertNotEquals(0, new MSecClient("http://localhost:8080/other").onResponseHeader(token));
        assertNotEquals(0, client.onResponseHeader(token.substring(0, token.length() - 1) + "x"));
        assertNotEquals(0, client.onResponseHeader("garbage"));
        assertNotEquals(0, client.onResponseHeader(null));
    }
}
