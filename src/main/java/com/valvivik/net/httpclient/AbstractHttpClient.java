package com.valvivik.net.httpclient;

import com.valvivik.EncryptedApacheEntity;
import com.valvivik.MSecClient;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.InputStreamEntity;

import java.io.IOException;

/**
 * What ApacheHttpHook.HttpInterceptorHolder does to Apache HttpClient traffic.
 */
public class AbstractHttpClient {
    /**
     * Adds the MSec header and, for an allowed URL, encrypts the body (and its declared length).
     */
    public static void sealRequest(MSecClient client, HttpRequest request) {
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
                HttpEntity entity = new EncryptedApacheEntity(client, withBody.getEntity());
                withBody.setEntity(entity);
                if (request.containsHeader("Content-Length")) {
                    request.setHeader("Content-Length", String.valueOf(entity.getContentLength()));
                }
            }
        }
    }

    /**
     * Checks the response's MSec header and, for an allowed URL, decrypts its body.
     */
    public static void openResponse(HttpResponse response, MSecClient client) throws IOException {
        if (client == null) {
            return;
        }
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
