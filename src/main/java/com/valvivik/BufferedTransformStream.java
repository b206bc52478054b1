package com.valvivik;

import java.io.IOException;

/**
 * Reads input in blocks of inputSize through the transformer's getData and converts each full or
 * final block with convertData. It then writes the result out through setData in pieces sized by
 * the caller.
 */
public class BufferedTransformStream {

    public boolean eof;

    public int inputSize;

    public int outputSize;

    public StreamDataSource transformer;

    public volatile byte inBuffer[];

    public int inCount;

    public volatile byte outBuffer[];

    public int outPos;

    public BufferedTransformStream(int inputSize, int outputSize, StreamDataSource transformer) {
        eof = false;
        this.inputSize = inputSize;
        this.outputSize = outputSize;
        this.transformer = transformer;
        inBuffer = new byte[inputSize];
        inCount = 0;
        outBuffer = new byte[outputSize];
        // An outPos equal to the output length marks the output buffer as empty, so the first read
        // fills a block before it writes anything.
        outPos = outputSize;
    }

    public int read(int length)
        throws IOException
    {
        int filled = 0;
        int written = 0;
        do
        {
            if(length <= 0)
                break;
            filled = fillBuffer();
            int count = Math.min(outBuffer.length - outPos, length);
            if(count > 0)
            {
                transformer.setData(outBuffer, outPos, count);
                outPos += count;
                length -= count;
                written += count;
                // Once the whole converted block has been written, inCount is cleared so the next
                // fillBuffer gathers a fresh block.
                if(outPos >= outBuffer.length)
                    inCount = 0;
            }
        } while(filled > 0);
        // Returns the number of bytes written. If nothing was written, it returns fillBuffer's
        // last result instead: -1 at end of input, 0 when no data arrived.
        return written <= 0 ? filled : written;
    }

    public final void transformBuffer()
        throws IOException
    {
        byte data[] = new byte[inCount];
        System.arraycopy(inBuffer, 0, data, 0, inCount);
        outBuffer = transformer.convertData(data);
        outPos = 0;
        if(outBuffer == null)
            throw new IOException("Data Secure/Recover Failed!");
    }

    public int fillBuffer()
        throws IOException
    {
        int count = 0;
        do
        {
            if(inCount >= inputSize)
                break;
            if(eof)
                return -1;
            count = transformer.getData(inBuffer, inCount, inputSize - inCount);
            if(count > 0)
                inCount += count;
            else
            {
                eof = count == -1;
                break;
            }
        } while(true);
        // A block is converted only when input is present and the last getData result was not 0. A
        // partial block at end of input (-1) is still converted. If the block was already full on
        // entry, count stays 0, so a block that is still being drained is not converted again.
        if(count != 0 && inCount > 0)
            transformBuffer();
        return count;
    }

    public void flush()
        throws IOException
    {
        // Converts whatever partial input remains, or takes the block already converted, writes
        // the rest of it, then returns both buffers to the empty state.
        if(inCount > 0)
        {
            if(outPos >= outBuffer.length)
                transformBuffer();
            transformer.setData(outBuffer, outPos, outBuffer.length - outPos);
            inCount = 0;
            outBuffer = new byte[outputSize];
            outPos = outputSize;
        }
    }
}
