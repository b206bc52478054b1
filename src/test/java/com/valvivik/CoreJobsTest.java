package com.valvivik;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * SDK start, body streams, URL tokens and detail logging.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    @Test
    public void startsOnceAndRefusesNullContextOrEarlyClients() {
        TestSdk.reset();
        try {
            new MSecClient("http://localhost/");
            fail();
        } catch (RuntimeException expected) {
            assertEquals("MSec: Uninitialized", expected.getMessage());
        }
        try {
            MSecClient.initialize(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        Application app = RuntimeEnvironment.getApplication();
        MSecClient.initSDK(app);
        assertSame(app, MSecClient.appContext);
        assertFalse(MSecClient.isLocalHtmlMode());
        assertTrue(MSecClient.dataCollectionPending);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
        // a second start is a no-op
        MSecClient.initialize(new ContextWrapper(app) {
            @Override
            public android.content.Context getApplicationContext() {
                return this;
            }
        });
        assertSame(app, MSecClient.appContext);
        MSecClient.startDataCollection();
        assertFalse(MSecClient.dataCollectionPending);
    }

    @Test
    public void bodiesGoOutSealedAndComeBackWholeThroughTheStreams() throws IOException {
        TestSdk.start();
        MSecClient client = MSecClient.getClient("http://localhost:8080/upload");
        for (int size : new int[]{0, 100, 8192, 20000}) {
            byte[] plain = new byte[size];
            new Random(size).nextBytes(plain);
            ByteArrayOutputStream wire = new ByteArrayOutputStream();
            OutputStream out = client.encryptRequestBody(wire);
            for (int pos = 0; pos < size; pos += 1000) {
                out.write(plain, pos, Math.min(1000, size - pos));
            }
            ((TSOutputStream) out).endOfStream();
            assertEquals(size + 46 * ((size + 8191) / 8192), wire.size());
            assertArrayEquals(plain, readAll(client.decryptResponseBody(trickle(wire.toByteArray()))));
        }

        // flush writes only the rest of a block that a read has begun to write
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        BufferedTransformStream stream = new BufferedTransformStream(4, 4, new StreamDataSource() {
            final InputStream in = new ByteArrayInputStream("abcd".getBytes());

            public int getData(byte[] buffer, int offset, int length) throws IOException {
                return in.read(buffer, offset, length);
            }

            public void setData(byte[] buffer, int offset, int length) {
                written.write(buffer, offset, length);
            }

            public byte[] convertData(byte[] data) {
                return data;
            }
        });
        assertEquals(2, stream.read(2));
        stream.flush();
        assertEquals("abcd", written.toString());
    }

    @Test
    public void aChangedStreamFailsAndUnprotectedUrlsPassStreamsThrough() throws IOException {
        TestSdk.start();
        MSecClient client = MSecClient.getClient("http://localhost:8080/upload");
        byte[] sealed = client.encryptRequestBody(new byte[9000]);
        sealed[sealed.length - 1] ^= 1;
        try {
            readAll(client.decryptResponseBody(new ByteArrayInputStream(sealed)));
            fail();
        } catch (IOException expected) {
        }
        MSecClient open = MSecClient.getClient("http://example.org/");
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        assertSame(wire, open.encryptRequestBody(wire));
    }

    @Test
    public void urlTokenIsAddedOrReplacesTheOldOne() {
        TestSdk.start();
        String key = "X-MSec-Token";
        String base = "http://localhost:8080/p";
        assertToken(base + "?a=1", MSecClient.getUrlWithToken(base + "?" + key + "=old&a=1"), "&");
        assertToken(base + "?a=1", MSecClient.getUrlWithToken(base + "?a=1&" + key + "=old"), "&");
        assertToken(base, MSecClient.getUrlWithToken(base + "?" + key + "=old"), "?");
        String withFragment = MSecClient.getUrlWithToken(base + "#top");
        assertTrue(withFragment, withFragment.matches("\\Q" + base + "?" + key + "=\\E[^#]+#top"));
        // no header key configured: the URL stays as it is
        MSecClient.headerKey = "";
        assertEquals(base, MSecClient.getUrlWithToken(base));
    }

    static void assertToken(String stripped, String url, String separator) {
        String prefix = stripped + separator + "X-MSec-Token=";
        assertTrue(url, url.startsWith(prefix));
        assertEquals(0, MSecClient.getClient(stripped).onResponseHeader(url.substring(prefix.length())));
    }

    @Test
    public void logDetailSwitchesDebugCodes() {
        TestSdk.start();
        MSecClient client = MSecClient.getClient("http://localhost/");
        MSecClient.logDetail(true);
        assertTrue(MSecClient.isLogDetail());
        client.getHeaderKey();
        assertEquals(1, debugCount("5001"));
        MSecClient.logDetail(false);
        client.getHeaderKey();
        assertEquals(1, debugCount("5001"));
        assertTrue(ShadowLog.getLogsForTag("MSec").stream().anyMatch(l -> l.msg.equals("1010")));
    }

    static long debugCount(String code) {
        return ShadowLog.getLogsForTag("MSec").stream().filter(l -> l.msg.equals(code)).count();
    }

    /** A stream that hands out at most 700 bytes a read, as a network does. */
    static InputStream trickle(byte[] data) {
        return new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 700));
            }
        };
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[3000];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
