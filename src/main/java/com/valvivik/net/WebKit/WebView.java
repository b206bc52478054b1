package com.valvivik.net.WebKit;

import android.util.Pair;

import com.valvivik.CharsetDetector;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a page's bytes together with the charset that CharsetDetector finds in them.
 */
public class WebView {
    /**
     * The bytes and their charset, or null when the stream is missing or cannot be read. The
     * stream is closed.
     */
    public static Pair<byte[], String> readFromStream(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            byte[] data = bytes.toByteArray();
            return new Pair<byte[], String>(data, CharsetDetector.detectCharset(data));
        } catch (IOException e) {
            return null;
        }
    }

    public static Pair<byte[], String> readFromFile(String path) {
        try {
            return readFromStream(new FileInputStream(path));
        } catch (IOException e) {
            return null;
        }
    }
}
