package com.valvivik;

/**
 * UTF-16 little-endian: the rules of Utf16BeProber with the bytes of each pair swapped.
 */
public class Utf16LeProber extends Utf16BeProber {
    public Utf16LeProber() {
        super("UTF-16LE", false);
    }
}
