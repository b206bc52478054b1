package com.valvivik;

/**
 * UTF-8: lead bytes C2-DF, E0-EF and F0-F4 take one, two and three continuation bytes (80-BF);
 * every whole multi-byte sequence adds to the confidence.
 */
public class Utf8Prober extends CharsetProber {
    public int pending = 0;

    public Utf8Prober() {
        super("UTF-8");
    }

    /**
     * The byte-order mark EF BB BF.
     */
    public boolean matches(int first, int second, int third) {
        return first == 0xEF && second == 0xBB && third == 0xBF;
    }

    @Override
    public boolean canConclude() {
        return !done && pending == 0;
    }

    @Override
    public boolean handleByte(int value) {
        if (done) {
            return false;
        }
        if (pending > 0) {
            if (value < 0x80 || value > 0xBF) {
                done = true;
                return false;
            }
            if (--pending == 0) {
                confidence++;
            }
        } else if (value >= 0xC2 && value <= 0xDF) {
            pending = 1;
        } else if (value >= 0xE0 && value <= 0xEF) {
            pending = 2;
        } else if (value >= 0xF0 && value <= 0xF4) {
            pending = 3;
        } else if (value >= 0x80) {
            done = true;
            return false;
        }
        return true;
    }
}
