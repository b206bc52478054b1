package com.valvivik;

import com.valvivik.net.okhttp3.TSInterceptor;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

/**
 * Runs the app's HttpURLConnection traffic through OkHttp with TSInterceptor, by installing a URL
 * stream handler factory for http and https. (OkHttp's own OkUrlFactory drops a client's
 * interceptors, so the connections are made here.) A JVM takes one factory only: a second one is
 * refused and logged.
 */
public class UrlConnectionHook {
    public static boolean installed;
    public static OkHttpClient client;

    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        try {
            client = new OkHttpClient.Builder().addInterceptor(new TSInterceptor()).build();
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    if (!"http".equals(protocol) && !"https".equals(protocol)) {
                        return null;
                    }
                    return new URLStreamHandler() {
                        protected URLConnection openConnection(URL url) {
                            return new TSUrlConnection(url);
                        }

                        protected int getDefaultPort() {
                            return "https".equals(protocol) ? 443 : 80;
                        }
                    };
                }
            });
            Logger.logDebug(6202);
        } catch (Throwable t) {
            Logger.logDebug(6203);
        }
    }

    /**
     * An HTTP(S) connection made by OkHttp: the request body is gathered in memory and sent at the
     * first look at the response.
     */
    public static class TSUrlConnection extends HttpsURLConnection {
        public ByteArrayOutputStream body;
        public Response response;

        public TSUrlConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
            if (response != null) {
                response.close();
            }
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public OutputStream getOutputStream() {
            if (body == null) {
                body = new ByteArrayOutputStream();
                if ("GET".equals(method)) {
                    method = "POST";
                }
            }
            return body;
        }

        public Response response() throws IOException {
            if (response == null) {
                Request.Builder request = new Request.Builder().url(url);
                for (Map.Entry<String, List<String>> property : getRequestProperties().entrySet()) {
                    for (String value : property.getValue()) {
                        request.addHeader(property.getKey(), value);
                    }
                }
                RequestBody requestBody = body != null || HttpMethod.requiresRequestBody(method)
                        ? RequestBody.create(null, body == null ? new byte[0] : body.toByteArray()) : null;
                OkHttpClient.Builder builder = client.newBuilder()
                        .connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                        .readTimeout(getReadTimeout(), TimeUnit.MILLISECONDS)
                        .followRedirects(getInstanceFollowRedirects())
                        .hostnameVerifier(getHostnameVerifier());
                if (getSSLSocketFactory() != getDefaultSSLSocketFactory()) {
                    builder.sslSocketFactory(getSSLSocketFactory());
                }
                response = builder.build().newCall(request.method(method, requestBody).build()).execute();
                responseCode = response.code();
                responseMessage = response.message();
            }
            return response;
        }

        @Override
        public int getResponseCode() throws IOException {
            return response().code();
        }

        @Override
        public String getResponseMessage() throws IOException {
            return response().message();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            if (response().code() >= 400) {
                throw new FileNotFoundException(url.toString());
            }
            return response.body().byteStream();
        }

        @Override
        public InputStream getErrorStream() {
            return response != null && response.code() >= 400 ? response.body().byteStream() : null;
        }

        @Override
        public String getHeaderField(String name) {
            try {
                return response().header(name);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public String getHeaderFieldKey(int n) {
            try {
                Headers headers = response().headers();
                return n < headers.size() ? headers.name(n) : null;
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public String getHeaderField(int n) {
            try {
                Headers headers = response().headers();
                return n < headers.size() ? headers.value(n) : null;
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            try {
                return response().headers().toMultimap();
            } catch (IOException e) {
                return super.getHeaderFields();
            }
        }

        @Override
        public String getCipherSuite() {
            return response == null || response.handshake() == null ? null : response.handshake().cipherSuite().javaName();
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return response == null || response.handshake() == null ? null
                    : response.handshake().localCertificates().toArray(new Certificate[0]);
        }

        @Override
        public Certificate[] getServerCertificates() {
            return response == null || response.handshake() == null ? null
                    : response.handshake().peerCertificates().toArray(new Certificate[0]);
        }
    }
}
