package com.valvivik.example;

import android.content.Context;

import com.valvivik.MSecClient;
import com.valvivik.net.okhttp3.TSInterceptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The library's example: an app's part, run under Robolectric (./build.sh example).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    public static void run(Context appContext, MockWebServer server) throws Exception {
        MSecClient.initialize(appContext);
        String url = server.url("/hello").toString();
        MSecClient client = MSecClient.getClient(url);
        System.out.println("client for " + client.url + ", encrypted: " + client.isUrlAllowed());

        byte[] sealed = client.encryptBytes("Hello, bytes".getBytes());
        System.out.println("encryptBytes: " + sealed.length + " bytes; decryptBytes: "
                + new String(client.decryptBytes(sealed)));

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        OutputStream out = client.encryptRequestBody(wire);
        out.write("Hello, streams".getBytes());
        out.close();
        InputStream in = client.decryptResponseBody(new ByteArrayInputStream(wire.toByteArray()));
        byte[] back = new byte[100];
        System.out.println("request stream: " + wire.size() + " bytes; response stream: "
                + new String(back, 0, in.read(back)));

        OkHttpClient http = new OkHttpClient.Builder().addInterceptor(new TSInterceptor()).build();
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("text/plain"), "Hello, server")).build();
        try (Response response = http.newCall(request).execute()) {
            System.out.println("sent \"Hello, server\", came back: " + response.body().string());
        }
    }

    @Test
    public void example() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MSecClient client = MSecClient.getClient(request.getRequestUrl().toString());
                byte[] body = request.getBody().readByteArray();
                String token = request.getHeader(client.getHeaderKey());
                String plain = new String(client.decryptResponseBody(body));
                System.out.println("server got " + body.length + " bytes, " + client.getHeaderKey() + ": "
                        + token + ", opened: " + plain);
                return new MockResponse().setHeader(client.getHeaderKey(), token)
                        .setBody(new Buffer().write(client.encryptRequestBody(("echo: " + plain).getBytes())));
            }
        });
        server.start();
        try {
            run(RuntimeEnvironment.getApplication(), server);
        } finally {
            server.shutdown();
        }
    }
}
