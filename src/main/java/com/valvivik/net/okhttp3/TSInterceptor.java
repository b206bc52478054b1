/*
 * Wraps each OkHttp call with a client looked up by the request URL. It tags the request with a
 * header whose name and value the client supplies. When the client reports the URL as allowed, it
 * encrypts the request body, decrypts the response body, and hands the response's value of that
 * header back to the client. Small bodies of known length are transformed whole in memory, while
 * larger or unknown-length ones are wrapped so the work happens while streaming. The length
 * arithmetic on both sides treats the body as 8192-byte plain blocks that each grow by 46 bytes
 * when encrypted.
 */
package com.valvivik.net.okhttp3;

import android.support.annotation.RequiresApi;

import com.valvivik.MSecClient;
import com.valvivik.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class TSInterceptor implements Interceptor {
    @RequiresApi(api = android.os.Build.VERSION_CODES.GINGERBREAD)
    @Override
    public Response intercept(Chain chain) throws IOException {
        Logger.logDebug(6001);
        Request request = chain.request();

        String url = request.url().url().toExternalForm();
        MSecClient msecClient;
        try {
            // A RuntimeException from the lookup means no client applies, so the request goes
            // through unchanged, with no header, encryption or decryption.
            msecClient = MSecClient.getClient(url);
        } catch (RuntimeException e) {
            return chain.proceed(request);
        }
        final String headerKey = msecClient.getHeaderKey();
        final boolean urlAllowed = msecClient.isUrlAllowed();

        final RequestBody originalRequestBody = request.body();
        // Only allowed URLs ask for the header value with the encrypted flag; other URLs still get
        // the header, but with the native flag, and keep their plain body.
        final String headerValue = msecClient.getRequestHeader(urlAllowed ? MSecClient.MSEC_FLAG_ENCRYPTED : MSecClient.MSEC_FLAG_NATIVE);

        RequestBody requestBody = originalRequestBody;
        if (urlAllowed && originalRequestBody != null) {
            // encrypt post request
            if (originalRequestBody.contentLength() != -1 && originalRequestBody.contentLength() < (24 * 1024)) {
                // Bodies of known length under 24 KiB are read fully into a buffer and replaced by
                // one encrypted byte array, so the new body's length is exact.
                Buffer buffer = new Buffer();
                originalRequestBody.writeTo(buffer);
                byte[] plainBody = buffer.readByteArray();
                requestBody = RequestBody.create(originalRequestBody.contentType(), msecClient.encryptRequestBody(plainBody));
            } else {
                // Larger or unknown-length bodies are encrypted as OkHttp writes them, without
                // first reading the whole plain body into memory.
                requestBody = new RequestBody() {
                    @Override
                    public long contentLength() throws IOException {
                        long originalRequestBodyLength = originalRequestBody.contentLength();
                        long postRequestBodyLength = -1;
                        if (originalRequestBodyLength != -1) {
                            // Counts 8192-byte blocks, rounding up, and adds 46 bytes per block.
                            // For example, 20000 bytes is 2 full blocks plus a partial one, so 3
                            // blocks and 20000 + 138 = 20138. An unknown length of -1 stays -1.
                            postRequestBodyLength = originalRequestBodyLength / 8192;
                            postRequestBodyLength += ((originalRequestBodyLength % 8192) != 0 ? 1 : 0);
                            postRequestBodyLength = originalRequestBodyLength + (postRequestBodyLength * 46);
                        }
                        return postRequestBodyLength;
                    }

                    @Override
                    public MediaType contentType() {
                        return originalRequestBody.contentType();
                    }

                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        BufferedSink encryptedSink = Okio.buffer(Okio.sink(msecClient.encryptRequestBody(sink.outputStream())));
                        originalRequestBody.writeTo(encryptedSink);
                        // Closing encryptedSink flushes Okio's buffered bytes through the
                        // encrypting stream; skipping it could leave the end of the body
                        // unwritten.
                        encryptedSink.close();
                    }
                };
            }
        }
        // add msec header
        if (headerKey != null && !"".equals(headerKey) && headerValue != null && !"".equals(headerValue)) {
            Request.Builder b = request.newBuilder();
            // Removing before adding keeps a single copy of the header even if the caller already
            // set one.
            b.removeHeader(headerKey);
            b.addHeader(headerKey, headerValue);
            if (urlAllowed && requestBody != null) {
                // The possibly encrypted body replaces the original only for allowed URLs, keeping
                // the original method, and an existing length header is rewritten to the new
                // body's computed length.
                b.method(request.method(), requestBody);
                if (request.header("content-Length") != null) {
                    b.removeHeader("content-Length").addHeader("content-Length", String.valueOf(requestBody.contentLength()));
                }

            }
            request = b.build();
        }

        // proceed response
        Response response = chain.proceed(request);

        // get response header
        if (headerKey != null && !"".equals(headerKey)) {
            // Passes back the response's value of the same header even for URLs that aren't
            // allowed; the value is null when the header is absent.
            msecClient.onResponseHeader(response.header(headerKey));
        }

        // decrypt response body
        ResponseBody responseBody = response.body();
        if (responseBody != null && urlAllowed) {
            Response.Builder builder = response.newBuilder();
            ResponseBody newResponseBody;
            // Responses of known length under one encrypted block (8192 + 46 bytes) that aren't
            // gzip-encoded are read whole and decrypted as one array.
            if (responseBody.contentLength() != -1 &&
                    responseBody.contentLength() < (8192 + 46) && !"gzip".equalsIgnoreCase(response.header("Content-Encoding"))) {
                byte[] encryptedBody = responseBody.bytes();
                newResponseBody = ResponseBody.create(responseBody.contentType(), msecClient.decryptResponseBody(encryptedBody));
            } else {
                InputStream inputStream = responseBody.byteStream();
                InputStream plainInputStream;
                if ("gzip".equalsIgnoreCase(response.header("Content-Encoding"))) {
                    // The body is unzipped before decryption. The encoding and length headers are
                    // dropped because the body passed on is no longer compressed and its length is
                    // unknown.
                    final GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
                    plainInputStream = msecClient.decryptResponseBody(gzipInputStream);
                    builder.removeHeader("Content-Encoding");
                    builder.removeHeader("Content-Length");
                } else {
                    plainInputStream = msecClient.decryptResponseBody(inputStream);
                }
                final InputStream decryptedInputStream = plainInputStream;
                final MediaType type = responseBody.contentType();
                // A gzip body's length counts compressed bytes, so its plain length is unknown.
                final long contentLength = "gzip".equalsIgnoreCase(response.header("Content-Encoding")) ? -1 : responseBody.contentLength();
                newResponseBody = new ResponseBody() {
                    @Override
                    public MediaType contentType() {
                        return type;
                    }

                    @Override
                    public long contentLength() {
                        long plainLength = -1;
                        if (contentLength != -1) {
                            // each encrypted block of 8192 + 46 bytes carries 46 bytes of overhead
                            plainLength = contentLength / (8192 + 46);
                            plainLength += ((contentLength % (8192 + 46)) != 0 ? 1 : 0);
                            // Inverse of the request-side formula. For example, 20138 encrypted
                            // bytes is 2 full blocks of 8238 plus a remainder of 3662, so 3 blocks
                            // and 20138 - 138 = 20000 plain bytes.
                            plainLength = contentLength - (plainLength * 46);
                        }
                        return plainLength;
                    }

                    @Override
                    public BufferedSource source() {
                        // Reads go through the decrypting stream, so decryption happens as the
                        // caller consumes the body.
                        return Okio.buffer(Okio.source(decryptedInputStream));
                    }
                };

            }
            // Only allowed URLs with a body reach here; other responses are returned as the
            // network gave them.
            response = builder.body(newResponseBody).build();
        }

        return response;
    }
}
