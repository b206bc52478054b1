package com.valvivik;

/**
 * Judges a byte stream one byte at a time for one charset. handleByte returns false once the bytes
 * cannot be that charset (done is then set); canConclude tells whether the bytes seen so far end
 * as a whole text of it.
 */
public abstract class CharsetProber {
    public String name;
    public boolean done;
    /**
     * How many signs of the charset have been seen; CharsetDetector prefers a prober above 4.
     */
    public int confidence;

    public CharsetProber(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getConfidence() {
        return confidence;
    }

    public abstract boolean handleByte(int value);

    public abstract boolean canConclude();
}
