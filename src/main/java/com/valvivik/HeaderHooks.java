package com.valvivik;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpEntityEnclosingRequest;
import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpResponseInterceptor;
import cz.msebera.android.httpclient.RequestLine;
import cz.msebera.android.httpclient.entity.InputStreamEntity;
import cz.msebera.android.httpclient.impl.client.RequestWrapper;
import cz.msebera.android.httpclient.message.BasicLineFormatter;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.util.CharArrayBuffer;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * The async-http (cz.msebera) twin of ApacheHttpHook: replaces BasicLineFormatter.DEFAULT so that
 * the MSec header is written after the Host header, and offers request and response interceptors
 * that encrypt bodies through EncryptedHttpEntity and decrypt responses.
 */
public class HeaderHooks {
    public static boolean installed;

    public static void install() {
        if (installed) {
            return;
        }
        installed = true;
        try {
            Field field = BasicLineFormatter.class.getDeclaredField("DEFAULT");
            field.setAccessible(true);
            field.set(null, new HostHeaderFormatter());
            MSecClient.sendObject(HeaderHooks.class);
            Logger.logDebug(6206);
        } catch (Throwable t) {
            Logger.logDebug(6207);
        }
    }

    public static final class HostHeaderFormatter extends BasicLineFormatter {
        /**
         * The request line URI that this thread is writing, until its Host header is written.
         */
        public static final ThreadLocal<String> pendingUri = new ThreadLocal<String>();

        @Override
        public CharArrayBuffer formatRequestLine(CharArrayBuffer buffer, RequestLine reqline) {
            pendingUri.set(reqline.getUri());
            return super.formatRequestLine(buffer, reqline);
        }

        @Override
        public CharArrayBuffer formatHeader(CharArrayBuffer buffer, Header header) {
            CharArrayBuffer result = super.formatHeader(buffer, header);
            String uri = pendingUri.get();
            if (!"Host".equals(header.getName()) || header.getValue() == null || uri == null) {
                return result;
            }
            pendingUri.remove();
            if (!(uri.startsWith("https://") || uri.startsWith("http://"))) {
                uri = "http://" + header.getValue() + uri;
            }
            MSecClient client = MSecClient.getClient(uri);
            String key = client.getHeaderKey();
            String value = client.getRequestHeader();
            if (key == null || "".equals(key) || value == null || "".equals(value)) {
                return result;
            }
            CharArrayBuffer ret = new CharArrayBuffer(result.length() + 4 + key.length() + value.length());
            ret.append(result);
            ret.append("\r\n" + key + ": " + value);
            return ret;
        }
    }

    /**
     * Add to an async-http client's HttpClient as request and response interceptor: the MSec
     * header, and for an allowed URL an encrypted body and a decrypted response.
     */
    public static class HttpInterceptorHolder implements HttpRequestInterceptor, HttpResponseInterceptor {
        public MSecClient client;

        @Override
        public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
            HttpRequest original = request instanceof RequestWrapper ? ((RequestWrapper) request).getOriginal() : request;
            client = MSecClient.getClient(original.getRequestLine().getUri());
            boolean allowed = client.isUrlAllowed();
            String key = client.getHeaderKey();
            String value = client.getRequestHeader(allowed ? MSecClient.MSEC_FLAG_ENCRYPTED : MSecClient.MSEC_FLAG_NATIVE);
            if (key == null || "".equals(key) || value == null || "".equals(value)) {
                return;
            }
            request.setHeader(key, value);
            if (allowed && request instanceof HttpEntityEnclosingRequest) {
                HttpEntityEnclosingRequest withBody = (HttpEntityEnclosingRequest) request;
                if (withBody.getEntity() != null) {
                    HttpEntity entity = new EncryptedHttpEntity(client, withBody.getEntity());
                    withBody.setEntity(entity);
                    if (request.containsHeader("Content-Length")) {
                        request.setHeader("Content-Length", String.valueOf(entity.getContentLength()));
                    }
                }
            }
        }

        @Override
        public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
            String key = client.getHeaderKey();
            if (key != null && !"".equals(key)) {
                Header header = response.getFirstHeader(key);
                client.onResponseHeader(header == null ? null : header.getValue());
            }
            HttpEntity entity = response.getEntity();
            if (entity != null && client.isUrlAllowed()) {
                InputStreamEntity plain = new InputStreamEntity(client.decryptResponseBody(entity.getContent()), -1);
                plain.setContentType(entity.getContentType());
                response.setEntity(plain);
                response.removeHeaders("Content-Length");
            }
        }
    }
}
