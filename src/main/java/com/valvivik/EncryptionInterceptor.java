package com.valvivik;

import android.os.Build;
import android.support.annotation.RequiresApi;

import dc.squareup.okhttp3.Interceptor;
import dc.squareup.okhttp3.MediaType;
import dc.squareup.okhttp3.Request;
import dc.squareup.okhttp3.RequestBody;
import dc.squareup.okhttp3.Response;
import dc.squareup.okhttp3.ResponseBody;
import dc.squareup.okhttp3.internal.http.RealInterceptorChain;
import dc.squareup.okio.Buffer;
import dc.squareup.okio.BufferedSink;
import dc.squareup.okio.BufferedSource;
import dc.squareup.okio.Okio;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Encryption Interceptor.
 *
 */
public class EncryptionInterceptor implements Interceptor {
    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    @Override
    public Response intercept(Chain chain) throws IOException {
        // log enter
        Logger.logDebug(6007);
        // Any Chain that is not a RealInterceptorChain makes this cast throw ClassCastException.
        RealInterceptorChain realChain = (RealInterceptorChain) chain;
        Request request = realChain.request();
        String url = request.url().url().toExternalForm();
        final MSecClient client = MSecClient.getClient(url);

        String reqHeader = client.getHeaderKey();
        final boolean allowed = client.isUrlAllowed();
        RequestBody reqBody = request.body();
        // The anonymous body below captures this final copy, because reqBody itself is reassigned.
        final RequestBody requestBody = reqBody;
        // header value: mode 2 when the body is encrypted, 0 otherwise
        String reqHeaderValue = client.getRequestHeader(allowed ? MSecClient.MSEC_FLAG_ENCRYPTED : MSecClient.MSEC_FLAG_NATIVE);
        if (allowed && reqBody != null) {
            // small bodies with a known length are encrypted in memory
            if (reqBody.contentLength() != -1
                    && reqBody.contentLength() < 24576L) {
                Buffer cacheBuffer = new Buffer();
                reqBody.writeTo(cacheBuffer);
                byte[] originData = cacheBuffer.readByteArray();
                byte[] cipherData = client.encryptRequestBody(originData);
                reqBody = RequestBody.create(reqBody.contentType(), cipherData);
            } else {
                // larger or unknown-length bodies are encrypted while streaming
                reqBody = new RequestBody() {
                    @Override
                    public long contentLength() throws IOException {
                        long len = requestBody.contentLength();
                        // every started 8192-byte piece adds 46 bytes of encryption overhead
                        if (len != -1) {
                            // Worked example: 30000 bytes is three full pieces plus one started
                            // piece, so 30000 + 4 * 46 = 30184.
                            len = len + ((len / 8192L) + ((len % 8192L == 0) ? 0 : 1)) * 46;
                        }
                        return len;
                    }

                    @Override
                    public MediaType contentType() {
                        return requestBody.contentType();
                    }

                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        BufferedSink eos = Okio.buffer(
                                Okio.sink(client.encryptRequestBody(sink.outputStream())));
                        requestBody.writeTo(eos);
                        // Closing flushes the Okio buffer into the encrypting stream. Without it,
                        // buffered bytes could stay unwritten.
                        eos.close();
                    }
                };
            }
        }

        // The rebuilt body is only used when both the header key and the header value are
        // non-empty. Otherwise the original request is sent unchanged.
        if (reqHeader != null && !"".equals(reqHeader)
                && reqHeaderValue != null && !"".equals(reqHeaderValue)) {
            Request.Builder builder = request.newBuilder();
            // Removing first leaves exactly one value under this header name.
            builder.removeHeader(reqHeader);
            builder.addHeader(reqHeader, reqHeaderValue);

            if (allowed && reqBody != null) {
                builder.method(request.method(), reqBody);

                // The length header is replaced only if the original request had one, and then it
                // carries the encrypted length.
                if (request.header("content-Length") != null) {
                    builder.removeHeader("content-Length");
                    builder.addHeader("content-Length", String.valueOf(reqBody.contentLength()));
                }
            }
            request = builder.build();
        }
        Response response = realChain.proceed(request);

        if (reqHeader != null && !"".equals(reqHeader)) {
            // The value passed here may be null when the response lacks the header.
            client.onResponseHeader(response.header(reqHeader));
        }

        ResponseBody resBody = response.body();
        if (resBody != null && allowed) {
            final Response.Builder builder = response.newBuilder();
            long contentLength = resBody.contentLength();
            // 8238 is 8192 + 46, so a body below it is handled in memory. Gzip bodies are always
            // streamed.
            if (contentLength != -1 && contentLength < 8238L
                    && !"gzip".equalsIgnoreCase(response.header("Content-Encoding"))) {
                byte[] cipher = resBody.bytes();
                byte[] origin = client.decryptResponseBody(cipher);
                resBody = ResponseBody.create(resBody.contentType(), origin);
            } else {
                InputStream eis = resBody.byteStream();
                if ("gzip".equalsIgnoreCase(response.header("Content-Encoding"))) {
                    eis = client.decryptResponseBody(new GZIPInputStream(eis));
                    // After gunzipping, the original encoding and length headers no longer
                    // describe the body.
                    builder.removeHeader("Content-Encoding").removeHeader("Content-Length");
                } else {
                    eis = client.decryptResponseBody(eis);
                }
                final InputStream decrypted = eis;

                final MediaType type = resBody.contentType();
                // A gzip body's length counts compressed bytes, so its plain length is unknown.
                final long encryptedLength = "gzip".equalsIgnoreCase(response.header("Content-Encoding")) ? -1 : resBody.contentLength();
                resBody = new ResponseBody() {
                    @Override
                    public MediaType contentType() {
                        return type;
                    }

                    @Override
                    public long contentLength() {
                        if (encryptedLength != -1) {
                            // each encrypted piece of up to 8238 bytes carries 46 bytes of overhead
                            long len = encryptedLength / 8238L;
                            len = len + (encryptedLength % 8238L != 0 ? 1 : 0);
                            len = encryptedLength - len * 46;
                            return len;
                        } else {
                            return -1;
                        }
                    }

                    @Override
                    public BufferedSource source() {
                        return Okio.buffer(Okio.source(decrypted));
                    }
                };
            }
            response = builder.body(resBody).build();
        }

        return response;
    }
}
