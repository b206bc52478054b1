package com.valvivik;

import static org.junit.Assert.*;

import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.network.NetworkingModule;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.body.StringBody;
import com.valvivik.net.okhttp3.TSInterceptor;
import com.valvivik.net.react.MainReactPackage;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * A request through each hooked library arrives with the MSec header and an encrypted body, and
 * the decrypted response comes back to the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkHooksTest {
    MockWebServer server = new MockWebServer();
    String url;

    /**
     * Stands for the app's server: it opens the body, and answers "reply:" and the body sealed,
     * with the request's token echoed.
     */
    static class MSecServer extends Dispatcher {
        String lastBody;
        boolean gzip;

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            String token = request.getHeader("X-MSec-Token");
            MSecClient client = MSecClient.getClient(request.getRequestUrl().toString());
            byte[] plain = client.decryptResponseBody(request.getBody().readByteArray());
            if (token == null || plain == null) {
                return new MockResponse().setResponseCode(400);
            }
            lastBody = new String(plain, StandardCharsets.UTF_8);
            byte[] reply = client.encryptRequestBody(("reply:" + lastBody).getBytes(StandardCharsets.UTF_8));
            MockResponse response = new MockResponse().setHeader("X-MSec-Token", token);
            if (gzip) {
                Buffer zipped = new Buffer();
                try (BufferedSink sink = Okio.buffer(new GzipSink(zipped))) {
                    sink.write(reply);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return response.setHeader("Content-Encoding", "gzip").setBody(zipped);
            }
            return response.setBody(new Buffer().write(reply));
        }
    }

    MSecServer dispatcher = new MSecServer();

    @Before
    public void start() throws Exception {
        TestSdk.start();
        server.setDispatcher(dispatcher);
        server.start();
        url = server.url("/api").toString();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    String viaOkHttp(OkHttpClient client) throws Exception {
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("text/plain"), "hello")).build();
        return new String(client.newCall(request).execute().body().bytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void okHttp3WithTSInterceptor() throws Exception {
        assertEquals("reply:hello", viaOkHttp(new OkHttpClient.Builder().addInterceptor(new TSInterceptor()).build()));
        assertEquals("hello", dispatcher.lastBody);
        // a gzip reply is opened after it is unzipped, and its plain length is not known ahead
        dispatcher.gzip = true;
        assertEquals("reply:hello", viaOkHttp(new OkHttpClient.Builder().addNetworkInterceptor(new TSInterceptor()).build()));
    }

    @Test
    public void dcloudOkHttpWithEncryptionInterceptor() throws Exception {
        dc.squareup.okhttp3.OkHttpClient client = new dc.squareup.okhttp3.OkHttpClient();
        dc.squareup.okhttp3.Request request = new dc.squareup.okhttp3.Request.Builder().url(url)
                .post(dc.squareup.okhttp3.RequestBody.create(null, new byte[30000])).build();
        dc.squareup.okhttp3.Call call = client.newCall(request);
        // what the hook's call listener does at the start of each call
        NetworkHookInstaller.addInterceptorToClient(call);
        NetworkHookInstaller.addInterceptorToClient(call);
        assertEquals(1, client.networkInterceptors().size());
        byte[] reply = call.execute().body().bytes();
        assertEquals(30000, dispatcher.lastBody.length());
        assertEquals(30006, reply.length);
        dispatcher.gzip = true;
        assertEquals(30006, client.newCall(request).execute().body().bytes().length);
    }

    @Test
    public void apacheHttpClientWithInterceptorHolder() throws Exception {
        DefaultHttpClient client = new DefaultHttpClient();
        ApacheHttpHook.HttpInterceptorHolder holder = new ApacheHttpHook.HttpInterceptorHolder();
        client.addRequestInterceptor(holder);
        client.addResponseInterceptor(holder);
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity("hello"));
        HttpResponse response = client.execute(post);
        assertEquals("reply:hello", EntityUtils.toString(response.getEntity()));
    }

    @Test
    public void asyncHttpClientWithHeaderHooksInterceptors() throws Exception {
        cz.msebera.android.httpclient.impl.client.DefaultHttpClient client =
                new cz.msebera.android.httpclient.impl.client.DefaultHttpClient();
        HeaderHooks.HttpInterceptorHolder holder = new HeaderHooks.HttpInterceptorHolder();
        client.addRequestInterceptor(holder);
        client.addResponseInterceptor(holder);
        cz.msebera.android.httpclient.client.methods.HttpPost post =
                new cz.msebera.android.httpclient.client.methods.HttpPost(url);
        post.setEntity(new cz.msebera.android.httpclient.entity.StringEntity("hello"));
        assertEquals("reply:hello", cz.msebera.android.httpclient.util.EntityUtils.toString(
                client.execute(post).getEntity()));
    }

    @Test
    public void formattersWriteTheHeaderAfterHost() {
        org.apache.http.util.CharArrayBuffer apache = new org.apache.http.util.CharArrayBuffer(64);
        ApacheHttpHook.HostHeaderFormatter formatter = new ApacheHttpHook.HostHeaderFormatter();
        formatter.formatRequestLine(apache, new org.apache.http.message.BasicRequestLine("GET", "/a?b=1",
                org.apache.http.HttpVersion.HTTP_1_1));
        String line = formatter.formatHeader(apache, new org.apache.http.message.BasicHeader("Host", "localhost:1")).toString();
        assertTrue(line, line.matches("Host: localhost:1\r\nX-MSec-Token: \\d+-0-[0-9a-f]{32}"));
        assertEquals(0, MSecClient.getClient("http://localhost:1/a?b=1").onResponseHeader(line.substring(33)));

        cz.msebera.android.httpclient.util.CharArrayBuffer msebera = new cz.msebera.android.httpclient.util.CharArrayBuffer(64);
        HeaderHooks.HostHeaderFormatter twin = new HeaderHooks.HostHeaderFormatter();
        twin.formatRequestLine(msebera, new cz.msebera.android.httpclient.message.BasicRequestLine("GET", "/a?b=1",
                cz.msebera.android.httpclient.HttpVersion.HTTP_1_1));
        line = twin.formatHeader(msebera, new cz.msebera.android.httpclient.message.BasicHeader("Host", "localhost:1")).toString();
        assertEquals(0, MSecClient.getClient("http://localhost:1/a?b=1").onResponseHeader(line.substring(33)));
        // other headers stay as they are
        assertEquals("Accept: */*", twin.formatHeader(msebera,
                new cz.msebera.android.httpclient.message.BasicHeader("Accept", "*/*")).toString());
    }

    @Test
    public void androidAsyncThroughItsMiddleware() throws Exception {
        AsyncHttpHooks.installHooks();
        AsyncHttpPost post = new AsyncHttpPost(url);
        post.setBody(new StringBody("hello"));
        assertEquals("reply:hello", AsyncHttpClient.getDefaultInstance().executeString(post, null).get(10, TimeUnit.SECONDS));
    }

    @Test
    public void httpUrlConnectionThroughTheStreamHandlerFactory() throws Exception {
        UrlConnectionHook.install();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        try (OutputStream out = conn.getOutputStream()) {
            out.write("hello".getBytes());
        }
        assertEquals("reply:hello", new String(CoreJobsTest.readAll(conn.getInputStream())));
    }

    @Test
    public void reactNativeClientsAndNetworkingModuleSealOnce() throws Exception {
        ReactOkHttpHook.installFactory();
        assertEquals("reply:hello", viaOkHttp(OkHttpClientProvider.createClient()));

        ReactApplicationContext context = new ReactApplicationContext(MSecClient.appContext);
        assertEquals("reply:hello", viaOkHttp(moduleClient(new MainReactPackage().getModule("Networking", context))));
        assertEquals("hello", dispatcher.lastBody);
        List<ModuleSpec> specs = new MainReactPackage().getNativeModules(context);
        int networking = 0;
        for (ModuleSpec spec : specs) {
            if ("Networking".equals(spec.getName()) || NetworkingModule.class.equals(spec.getType())) {
                networking++;
                assertEquals("reply:hello", viaOkHttp(moduleClient(spec.getProvider().get())));
            }
        }
        assertEquals(1, networking);
        // the Networking spec is typed, so React Native names it without building it first
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("@ReactModule annotation on " + NativeModule.class.getName())));
    }

    static OkHttpClient moduleClient(NativeModule module) throws Exception {
        Field field = NetworkingModule.class.getDeclaredField("mClient");
        field.setAccessible(true);
        return (OkHttpClient) field.get(module);
    }
}
