package com.valvivik;

import android.content.Context;

import com.valvivik.net.httpclient.AbstractHttpClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.RequestLine;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.message.BasicLineFormatter;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;

/**
 * Hook apache http client.
 */
public class ApacheHttpHook {
    public static boolean installed;

    public static Class androidHttpClientClass;

    public static void installHooks(Context context) {
        if (installed) {
            return;
        }
        // This is set before hooking is tried, so a failed attempt is never repeated.
        installed = true;

        try {
            // If this lookup fails, isCalledByHttpClient checks only AbstractHttpClient.
            androidHttpClientClass = Class.forName("com.alipay.mobile.common.transport.http.AndroidHttpClient");
            MSecClient.sendObject(androidHttpClientClass);
        } catch (Throwable e) {
        }

        try {
            // replace BasicLineFormatter.DEFAULT so the MSec header is written after the Host header
            final HostHeaderFormatter formatter = new HostHeaderFormatter();
            final Field field = BasicLineFormatter.class.getDeclaredField("DEFAULT");
            field.setAccessible(true);
            field.set(null, formatter);
            // Only the Field object's accessibility is reset. The replaced formatter stays
            // installed.
            field.setAccessible(false);
            MSecClient.sendObject(ApacheHttpHook.class);
            Logger.logDebug(6204);
        } catch (Throwable t) {
            Logger.logDebug(6205);
        }
    }

    /**
     * Requests are tracked and intercepted only when this returns false.
     */
    public static boolean isCalledByHttpClient() {
        boolean result = Helper.isCalledByClass(AbstractHttpClient.class);
        if (!result) {
            if (androidHttpClientClass != null) {
                result = Helper.isCalledByClass(androidHttpClientClass);
            }
        }
        return result;
    }

    public static final class HostHeaderFormatter extends BasicLineFormatter {
        /**
         * The list is shared across threads, so every access synchronizes on the list itself.
         */
        public static final List<PendingRequest> pendingRequests = new ArrayList<PendingRequest>();

        /**
         * Request line URI remembered together with the buffer it was written to.
         */
        public static final class PendingRequest {
            /**
             * A weak reference lets an abandoned buffer be collected. Entries with collected
             * buffers are purged during the lookup in formatHeader.
             */
            public final WeakReference<CharArrayBuffer> bufferRef;
            public final String uri;

            public PendingRequest(CharArrayBuffer buffer, String uri) {
                this.bufferRef = new WeakReference<CharArrayBuffer>(buffer);
                this.uri = uri;
            }
        }

        @Override
        public CharArrayBuffer formatRequestLine(CharArrayBuffer buffer, RequestLine reqline) {
            // Only requests that are not sent through the hooked client classes are remembered.
            if (!isCalledByHttpClient()) {
                PendingRequest pendingRequest = new PendingRequest(buffer, reqline.getUri());
                synchronized (pendingRequests) {
                    pendingRequests.add(pendingRequest);
                }
            }

            return super.formatRequestLine(buffer, reqline);
        }

        @Override
        public CharArrayBuffer formatHeader(CharArrayBuffer buffer, Header header) {
            CharArrayBuffer result = super.formatHeader(buffer, header);
            if (!"Host".equals(header.getName())) {
                return result;
            }
            final String host = header.getValue();
            if (host == null) {
                return result;
            }

            // find the pending request written to the same buffer, dropping collected entries
            PendingRequest pendingRequest = null;
            synchronized (pendingRequests) {
                // The scan runs newest first and matches buffers by identity. The matched entry is
                // removed, so each pending request is used at most once.
                for (int i = pendingRequests.size() - 1; i >= 0; i--) {
                    PendingRequest pr = pendingRequests.get(i);
                    CharArrayBuffer buf = pr.bufferRef.get();
                    if (buf == null) {
                        pendingRequests.remove(i);
                    } else if (buf == result) {
                        pendingRequest = pr;
                        pendingRequests.remove(i);
                        break;
                    }
                }
            }
            if (pendingRequest == null) {
                return result;
            }
            String originUrl = pendingRequest.uri;
            if (originUrl == null) {
                return result;
            }
            // A relative request URI such as "/a?b" is made absolute from the Host value, and http
            // is assumed.
            if (!(originUrl.startsWith("https://") || originUrl.startsWith("http://"))) {
                originUrl = "http://" + host + pendingRequest.uri;
            }
            final MSecClient client = MSecClient.getClient(originUrl);
            final String reqHeaderKey = client.getHeaderKey();
            if (reqHeaderKey == null || "".equals(reqHeaderKey)) {
                return result;
            }
            String reqHeader = client.getRequestHeader();
            if (reqHeader == null || "".equals(reqHeader)) {
                return result;
            }

            // The capacity is the existing text + CRLF + key + ": " + value. For example, "Host:
            // a" (7) with key "K" and value "v" gives 7 + 2 + 1 + 2 + 1 = 13.
            CharArrayBuffer ret = new CharArrayBuffer(result.length() + 2 + reqHeaderKey.length() + 2 + reqHeader.length());
            ret.append(result);
            ret.append('\r');
            ret.append('\n');
            ret.append(reqHeaderKey);
            ret.append(':');
            ret.append(' ');
            ret.append(reqHeader);
            return ret;
        }
    }

    public static class HttpInterceptorHolder implements HttpRequestInterceptor, HttpResponseInterceptor {
        public MSecClient client;

        @Override
        public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
            try {
                if (!isCalledByHttpClient()) {
                    Logger.logDebug(6004);
                    HttpRequest req = request;
                    if (req instanceof RequestWrapper) {
                        req = ((RequestWrapper) req).getOriginal();
                    }
                    // A relative URI makes new URL throw. The exception is swallowed, and client
                    // keeps its earlier value.
                    String url = new URL(req.getRequestLine().getUri()).toExternalForm();
                    client = MSecClient.getClient(url);
                    AbstractHttpClient.sealRequest(client, request);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
            if (!isCalledByHttpClient()) {
                // The response path reuses the client stored by the request callback on this same
                // holder.
                AbstractHttpClient.openResponse(response, client);
            }
        }
    }
}
