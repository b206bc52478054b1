package com.valvivik;

import static org.junit.Assert.*;

import android.app.Application;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import okio.Buffer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Crash reports end to end, certificates and the SDK's info calls.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashAndInfoTest {
    MockWebServer server = new MockWebServer();
    Thread.UncaughtExceptionHandler previous = (thread, error) -> reached = error;
    Throwable reached;

    @Before
    public void start() throws Exception {
        server.start();
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
        System.setProperty("msec.hosts", "localhost,127.0.0.1");
    }

    /** What a later process start does: the lock of the last one is gone. */
    static void restart(Application app) throws Exception {
        MSecClient.lockStream.close();
        app.getSharedPreferences("RsSdkCfg", 0).edit().remove("postTime").commit();
        TestSdk.reset();
        MSecClient.initialize(app);
    }

    File crashAndSaveUrl() throws Exception {
        // the last upload was just now, so this start uploads nothing
        RuntimeEnvironment.getApplication().getSharedPreferences("RsSdkCfg", 0).edit()
                .putString("postTime", String.valueOf(System.currentTimeMillis())).commit();
        TestSdk.start();
        assertSame(previous, MSecClient.sCrashHandler.defaultHandler);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
        assertTrue(reached instanceof IllegalStateException);
        File log = new File(MSecClient.dataDir + ".msdk-crash-log");
        assertTrue(new String(Files.readAllBytes(log.toPath())).startsWith("- B \""));
        // a verified response saves the crash URL
        MSecClient client = MSecClient.getClient(server.url("/api/").toString());
        assertEquals(0, client.onResponseHeader(client.getRequestHeader()));
        return log;
    }

    @Test
    public void crashLogIsUploadedAtTheNextStartInItsLayout() throws Exception {
        File log = crashAndSaveUrl();
        int headerLength = Files.readAllBytes(log.toPath()).length - 2 + " \"\"".length() + 46;
        server.enqueue(new MockResponse());
        restart(RuntimeEnvironment.getApplication());
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/crash-report", request.getPath());
        Buffer body = request.getBody();
        assertEquals(headerLength, body.readShortLe());
        body.skip(headerLength);
        assertEquals(0, body.readByte());
        assertTrue(body.exhausted());
        for (int i = 0; i < 50 && CrashReporter.getPostTime() == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(CrashReporter.getPostTime() > 0);
        assertFalse(log.exists());
    }

    @Test
    public void crashLogStaysWhereTheUrlCheckRefuses() throws Exception {
        File log = crashAndSaveUrl();
        System.setProperty("msec.hosts", "127.0.0.1");
        restart(RuntimeEnvironment.getApplication());
        assertNull(server.takeRequest(2, TimeUnit.SECONDS));
        assertTrue(log.exists());
    }

    @Test
    public void saveCrashWritesANativeCrashEntry() throws Exception {
        TestSdk.start();
        MSecClient.saveCrash("/data/x.dmp", Thread.currentThread().getName());
        String entry = new String(Files.readAllBytes(new File(MSecClient.dataDir + ".msdk-crash-log").toPath()));
        assertTrue(entry, entry.startsWith("/data/x.dmp B \""));
        assertTrue(entry.contains("\"segment fault\""));
        String trace = entry.substring(0, entry.length() - 1).replaceFirst(".* \"", "");
        assertTrue(new String(Base64.decode(trace, Base64.NO_WRAP)).startsWith("dumpFile=/data/x.dmp\ncall stack:\n"));
    }

    @Test
    public void certificatesFromAssetsAndHostnameVerifiers() throws Exception {
        Application app = TestSdk.start();
        assertNotNull(CertHelper.getSSLSocketFactory(app));
        assertNull(CertHelper.createSocketFactory(new ByteArrayInputStream("not a certificate".getBytes())));
        HostnameVerifier strict = CertHelper.newHostnameVerifier(false);
        assertFalse(strict.verify("localhost", null));
        CertHelper.trustedHosts = new String[]{"localhost"};
        assertTrue(strict.verify("localhost", null));
        assertFalse(strict.verify("", null));
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://localhost/").openConnection();
        assertSame(conn.getSSLSocketFactory(), CertHelper.trustAllHosts(conn));
        assertNotSame(HttpsURLConnection.getDefaultSSLSocketFactory(), conn.getSSLSocketFactory());
        // the server's certificate and name are still checked the platform's way
        final X509Certificate self = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(app.getAssets().open("server.crt"));
        try {
            ((X509TrustManager) CertHelper.trustAllManagers[0]).checkServerTrusted(new X509Certificate[]{self}, "ECDHE_ECDSA");
            fail();
        } catch (CertificateException expected) {
        }
        SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{SSLSession.class},
                (proxy, method, args) -> method.getName().equals("getPeerCertificates") ? new Certificate[]{self} : null);
        assertFalse(conn.getHostnameVerifier().verify("any.host", session));
        assertTrue(conn.getHostnameVerifier().verify("localhost", session));
    }

    @Test
    public void infoCallsAnswerFromTheirInputs() throws Exception {
        TestSdk.reset();
        assertEquals("", MSecClient.getAppInfo());
        assertNull(MSecClient.getAuthenticateToken());
        Application app = RuntimeEnvironment.getApplication();
        MSecClient.initialize(app, " key/ ", "app-1");
        assertEquals("key", MSecClient.authToken);
        String token = MSecClient.getAuthenticateToken();
        assertTrue(token.matches("[0-9a-f]{64}"));
        MSecClient._5f12a7c851c065bfed7a572b37a7d88024("app-2");
        assertNotEquals(token, MSecClient.getAuthenticateToken());
        assertTrue(MSecClient.getSdkInfo().startsWith("version=" + MSecClient.getVersion() + ";uid="));

        MSecClient.protectKN("kn", "http://localhost/kn/");
        assertTrue(MSecClient.isSpecialUrl("http://localhost/kn/page"));
        assertTrue(MSecClient.hasValue("http://localhost/kn/page"));
        assertFalse(MSecClient.isSpecialUrl("http://localhost/other"));
        assertFalse(MSecClient.hasValue(null));
        MSecClient.protectKN();
        assertFalse(MSecClient.hasValue(""));
        assertNull(MSecClient.protectHtmlData(null));

        MSecClient.protectBody();
        MSecClient.protectDC();
        assertTrue(MSecClient.isProtectBody() && MSecClient.isProtectDC());
    }
}
