package com.valvivik;

/**
 * UTF-16 big-endian. Bytes are taken in pairs; a pair that is a control character other than tab,
 * line feed and carriage return, a noncharacter, or a surrogate out of order refuses the text. As
 * text in 8-bit charsets has no zero bytes, the text can be concluded only once a character with a
 * zero high byte (most often ASCII) has been seen.
 */
public class Utf16BeProber extends CharsetProber {
    public boolean bigEndian;
    public int firstByte = -1;
    public boolean highSurrogate = false;
    public boolean sawZeroHigh = false;

    public Utf16BeProber() {
        this("UTF-16BE", true);
    }

    public Utf16BeProber(String name, boolean bigEndian) {
        super(name);
        this.bigEndian = bigEndian;
    }

    /**
     * The byte-order mark FE FF (FF FE little-endian).
     */
    public boolean matches(int first, int second, int third) {
        return bigEndian ? first == 0xFE && second == 0xFF : first == 0xFF && second == 0xFE;
    }

    @Override
    public boolean canConclude() {
        return !done && firstByte == -1 && !highSurrogate && sawZeroHigh;
    }

    @Override
    public boolean handleByte(int value) {
        if (done) {
            return false;
        }
        if (firstByte == -1) {
            firstByte = value;
            return true;
        }
        int unit = bigEndian ? firstByte << 8 | value : value << 8 | firstByte;
        firstByte = -1;
        boolean lowSurrogate = unit >= 0xDC00 && unit <= 0xDFFF;
        if (highSurrogate != lowSurrogate
                || (unit < 0x20 && unit != 9 && unit != 10 && unit != 13)
                || unit == 0xFFFE || unit == 0xFFFF) {
            done = true;
            return false;
        }
        highSurrogate = unit >= 0xD800 && unit <= 0xDBFF;
        sawZeroHigh |= unit < 0x100;
        return true;
    }
}
