package com.valvivik;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Guesses a charset in stages. It first looks for a byte-order mark or a zero-byte pattern in the
 * first 32 bytes. It then eliminates probers over the whole stream, then checks prober confidence,
 * then takes the first surviving prober, and finally falls back to UTF-8.
 */
public class CharsetDetector
{

    public static String defaultCharset = "UTF-8";
    public List<CharsetProber> probers;
    public InputStream stream;

    public CharsetDetector(InputStream stream)
    {
        this.stream = stream;
    }

    public static String detectCharset(InputStream stream)
    {
        return (new CharsetDetector(stream)).detect();
    }

    public static String detectCharset(byte data[])
    {
        return detectCharset(new ByteArrayInputStream(data));
    }

    public final String detect()
    {
        try
        {
            byte header[] = new byte[32];
            // read may return fewer than 32 bytes, or -1. Unread header bytes stay zero, and a
            // count of -1 makes the header loops do nothing.
            int count = stream.read(header);
            String charset = detectByPrefix(header, count);
            if(charset != null)
                return charset;
            charset = detectByProbers(header, count);
            if(charset != null)
                return charset;
            charset = detectByConfidence();
            if(charset != null)
                return charset;
            if(probers.size() > 0)
                return probers.get(0).getName();
        }
        catch(Exception exception) { }

        return defaultCharset;
    }

    public final String detectByPrefix(byte header[], int count)
    {
        int first = header[0] & 0xff;
        int second = header[1] & 0xff;
        int third = header[2] & 0xff;
        Utf8Prober utf8Prober = new Utf8Prober();
        if(utf8Prober.matches(first, second, third))
            return utf8Prober.getName();
        Utf16BeProber utf16BeProber = new Utf16BeProber();
        if(utf16BeProber.matches(first, second, third))
            return utf16BeProber.getName();
        Utf16LeProber utf16LeProber = new Utf16LeProber();
        if(utf16LeProber.matches(first, second, third))
            return utf16LeProber.getName();
        int evenZeros = 0;
        int oddZeros = 0;
        // Looks at up to ten byte pairs from the first 20 bytes. Six or more pairs made of a zero
        // byte and a byte in 1–126 decide the result without probing.
        for(int index = 0; index < count && index < 20; index += 2)
        {
            if(header[index] == 0 && index + 1 < count && header[index + 1] > 0 && header[index + 1] < 127)
                evenZeros++;
            if(index + 1 < count && header[index + 1] == 0 && header[index] > 0 && header[index] < 127)
                oddZeros++;
        }

        if(evenZeros >= 6)
            return utf16BeProber.getName();
        if(oddZeros >= 6)
            return utf16LeProber.getName();
        // When several probers survive, detect falls back to the first one in this list, UTF-8.
        probers = new ArrayList<>();
        probers.add(utf8Prober);
        probers.add(new GbkProber());
        probers.add(utf16BeProber);
        probers.add(utf16LeProber);
        probers.add(new Big5Prober());
        return null;
    }

    public final String detectByConfidence()
    {
        // Only confidence above 4 counts. Because the comparison is strict and the loop runs
        // backwards, ties go to the prober later in the list.
        int bestConfidence = 4;
        CharsetProber bestProber = null;
        for(int index = probers.size() - 1; index >= 0; index--)
        {
            CharsetProber prober = probers.get(index);
            if(prober.getConfidence() > bestConfidence)
            {
                bestConfidence = prober.confidence;
                bestProber = prober;
            }
        }

        return bestProber == null ? null : bestProber.getName();
    }

    public final String detectByProbers(byte header[], int count)
        throws IOException
    {
        for(int position = 0; position < count; position++)
        {
            // Iterating backwards lets rejected probers be removed without skipping the next one.
            // As soon as exactly one prober remains, it wins.
            for(int index = probers.size() - 1; index >= 0; index--)
            {
                CharsetProber prober = probers.get(index);
                if(!prober.handleByte(header[position] & 0xff))
                {
                    probers.remove(index);
                    if(probers.size() == 1)
                        return probers.get(0).getName();
                }
            }

        }

        // Continues with the rest of the stream after the header.
        for(int value = 0; (value = stream.read()) != -1;)
        {
            for(int index = probers.size() - 1; index >= 0; index--)
            {
                CharsetProber prober = probers.get(index);
                if(!prober.handleByte(value))
                {
                    probers.remove(index);
                    if(probers.size() == 1)
                        return probers.get(0).getName();
                }
            }

        }

        // At end of input, probers that failed or stopped in the middle of a pair are dropped. A
        // single survivor wins; otherwise the result is null.
        for(int index = probers.size() - 1; index >= 0; index--)
        {
            CharsetProber prober = probers.get(index);
            if(!prober.canConclude())
                probers.remove(index);
        }

        return probers.size() != 1 ? null : probers.get(0).getName();
    }

}
