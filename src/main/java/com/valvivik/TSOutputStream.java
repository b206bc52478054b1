package com.valvivik;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Seals what is written in blocks of 8192 plain bytes with the client's body encryption and
 * writes each sealed block (8192 + 46 bytes) to the wrapped stream; endOfStream seals the last,
 * partial block.
 */
public class TSOutputStream extends OutputStream implements StreamDataSource {
    public OutputStream out;
    public MSecClient client;
    public BufferedTransformStream transform;
    public byte[] source;
    public int sourcePos;
    public int sourceEnd;

    public TSOutputStream(OutputStream out, MSecClient client) {
        this.out = out;
        this.client = client;
        this.transform = new BufferedTransformStream(8192, 8192 + 46, this);
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        source = b;
        sourcePos = off;
        sourceEnd = off + len;
        transform.read(Integer.MAX_VALUE);
        source = null;
    }

    public void endOfStream() throws IOException {
        transform.flush();
        out.flush();
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        endOfStream();
        out.close();
    }

    @Override
    public int getData(byte[] buffer, int offset, int length) {
        int count = source == null ? 0 : Math.min(length, sourceEnd - sourcePos);
        if (count > 0) {
            System.arraycopy(source, sourcePos, buffer, offset, count);
            sourcePos += count;
        }
        return count;
    }

    @Override
    public void setData(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
    }

    @Override
    public byte[] convertData(byte[] data) {
        return client.encryptRequestBody(data);
    }
}
