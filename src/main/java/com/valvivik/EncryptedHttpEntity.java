package com.valvivik;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encrypt Apache Entity.
 *
 */
public class EncryptedHttpEntity implements HttpEntity {
    public MSecClient client;
    public HttpEntity entity;

    public EncryptedHttpEntity(MSecClient client, HttpEntity entity) {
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
            // Worked example: 20000 bytes is two full 8192-byte pieces plus one started piece, so
            // 20000 + 3 * 46 = 20138. Exactly 16384 gives 16384 + 2 * 46 = 16476. Zero and
            // negative (unknown) lengths are returned unchanged.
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
        // Only a TSOutputStream is told that the body has ended. This method never closes eos.
        if (eos instanceof TSOutputStream) {
            ((TSOutputStream) eos).endOfStream();
        }
    }
}
