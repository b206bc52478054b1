package com.valvivik;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.FilteredDataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.SimpleMiddleware;
import com.koushikdutta.async.http.body.AsyncHttpRequestBody;
import com.koushikdutta.async.http.body.ByteBufferListRequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A middleware on AndroidAsync's default AsyncHttpClient: the MSec header on every request, and
 * for allowed URLs an encrypted body (byte, string, JSON and stream bodies) and a decrypted
 * response.
 */
public class AsyncHttpHooks {
    public static MSecMiddleware middleware;

    public static synchronized void installHooks() {
        if (middleware != null) {
            return;
        }
        try {
            middleware = new MSecMiddleware();
            // appended, so that it sees the body that the HTTP transport has already unchunked
            AsyncHttpClient.getDefaultInstance().getMiddleware().add(middleware);
            Logger.logDebug(6216);
        } catch (Throwable t) {
            Logger.logDebug(6217);
        }
    }

    public static class MSecMiddleware extends SimpleMiddleware {
        @Override
        public void onRequest(OnRequestData data) {
            AsyncHttpRequest request = data.request;
            MSecClient client = MSecClient.getClient(request.getUri().toString());
            data.state.put("msec", client);
            boolean allowed = client.isUrlAllowed();
            String key = client.getHeaderKey();
            String value = client.getRequestHeader(allowed ? MSecClient.MSEC_FLAG_ENCRYPTED : MSecClient.MSEC_FLAG_NATIVE);
            if (key == null || "".equals(key) || value == null || "".equals(value)) {
                return;
            }
            request.setHeader(key, value);
            AsyncHttpRequestBody body = request.getBody();
            byte[] plain = allowed && body != null ? bytesOf(body.get()) : null;
            if (plain != null) {
                if (request.getHeaders().get("Content-Type") == null) {
                    request.setHeader("Content-Type", body.getContentType());
                }
                request.setBody(new ByteBufferListRequestBody(new ByteBufferList(client.encryptRequestBody(plain))));
            }
        }

        @Override
        public void onHeadersReceived(OnHeadersReceivedData data) {
            MSecClient client = data.state.get("msec");
            String key = client.getHeaderKey();
            if (key != null && !"".equals(key)) {
                client.onResponseHeader(data.response.headers().get(key));
            }
        }

        @Override
        public void onBodyDecoder(OnBodyDecoderData data) {
            MSecClient client = data.state.get("msec");
            if (client.isUrlAllowed() && data.bodyEmitter != null) {
                DecryptingEmitter emitter = new DecryptingEmitter(client);
                emitter.setDataEmitter(data.bodyEmitter);
                data.bodyEmitter = emitter;
            }
        }
    }

    public static byte[] bytesOf(Object content) {
        try {
            if (content instanceof ByteBufferList) {
                return ((ByteBufferList) content).getAllByteArray();
            }
            if (content instanceof InputStream) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = ((InputStream) content).read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toByteArray();
            }
            if (content instanceof String || content instanceof JSONObject || content instanceof JSONArray) {
                return content.toString().getBytes("UTF-8");
            }
        } catch (IOException e) {
            Logger.logDebug(6217);
        }
        return null;
    }

    /**
     * Gathers the encrypted body and emits it decrypted at its end.
     */
    public static class DecryptingEmitter extends FilteredDataEmitter {
        public final MSecClient client;
        public final ByteArrayOutputStream cipher = new ByteArrayOutputStream();

        public DecryptingEmitter(MSecClient client) {
            this.client = client;
        }

        @Override
        public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
            byte[] data = bb.getAllByteArray();
            cipher.write(data, 0, data.length);
        }

        @Override
        protected void report(Exception e) {
            if (e == null) {
                byte[] plain = client.decryptResponseBody(cipher.toByteArray());
                if (plain == null) {
                    e = new IOException("Data Secure/Recover Failed!");
                } else {
                    Util.emitAllData(this, new ByteBufferList(plain));
                }
            }
            super.report(e);
        }
    }
}
