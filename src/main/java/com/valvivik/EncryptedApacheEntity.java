package com.valvivik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Encrypt Apache Entity.
 *
 */
public class EncryptedApacheEntity implements HttpEntity {
    public MSecClient client;
    public HttpEntity entity;

    public EncryptedApacheEntity(MSecClient client, HttpEntity entity) {
        this.client = client;
        this.entity = entity;
    }

    @Override
    public void consumeContent() throws IOException {
        entity.consumeContent();
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        return entity.getContent();
    }

    @Override
    public Header getContentEncoding() {
        return entity.getContentEncoding();
    }

    @Override
    public long getContentLength() {
        long len = entity.getContentLength();
        // every started 8192-byte piece adds 46 bytes of encryption overhead
        if (len > 0) {
            // For example, 8193 bytes starts two pieces and becomes 8193 + 2 * 46 = 8285. 8192
            // bytes becomes 8238. A length of 0 or below stays as it is.
            len = len + ((len / 8192L) + ((len % 8192L == 0) ? 0 : 1)) * 46;
        }
        return len;
    }

    @Override
    public Header getContentType() {
        return entity.getContentType();
    }

    @Override
    public boolean isChunked() {
        return entity.isChunked();
    }

    @Override
    public boolean isRepeatable() {
        return entity.isRepeatable();
    }

    @Override
    public boolean isStreaming() {
        return entity.isStreaming();
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        OutputStream eos = client.encryptRequestBody(outstream);
        entity.writeTo(eos);
        // Only a TSOutputStream gets the end-of-stream signal. eos is not closed by this method.
        if (eos instanceof TSOutputStream) {
            ((TSOutputStream) eos).endOfStream();
        }
    }
}
