package com.valvivik;

import java.io.IOException;

/**
 * The three ends that BufferedTransformStream drives: where input comes from, where converted
 * output goes, and how one block is converted.
 */
public interface StreamDataSource {
    /**
     * Reads input into buffer; returns the count, 0 when none is ready, -1 at end of input.
     */
    int getData(byte[] buffer, int offset, int length) throws IOException;

    void setData(byte[] buffer, int offset, int length) throws IOException;

    /**
     * Returns the converted block, or null when it cannot be converted.
     */
    byte[] convertData(byte[] data);
}
