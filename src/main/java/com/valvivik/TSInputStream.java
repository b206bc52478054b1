package com.valvivik;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads sealed blocks of 8192 + 46 bytes from the wrapped stream and gives back their plain bytes,
 * opened with the client's body decryption. A block that does not open is an IOException.
 */
public class TSInputStream extends InputStream implements StreamDataSource {
    public InputStream in;
    public MSecClient client;
    public BufferedTransformStream transform;
    public byte[] target;
    public int targetPos;

    public TSInputStream(InputStream in, MSecClient client) {
        this.in = in;
        this.client = client;
        this.transform = new BufferedTransformStream(8192 + 46, 8192, this);
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int count = read(one, 0, 1);
        return count <= 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        target = b;
        targetPos = off;
        return transform.read(len);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    @Override
    public int getData(byte[] buffer, int offset, int length) throws IOException {
        return in.read(buffer, offset, length);
    }

    @Override
    public void setData(byte[] buffer, int offset, int length) {
        System.arraycopy(buffer, offset, target, targetPos, length);
        targetPos += length;
    }

    @Override
    public byte[] convertData(byte[] data) {
        return client.decryptResponseBody(data);
    }
}
