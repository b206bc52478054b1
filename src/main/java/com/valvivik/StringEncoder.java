package com.valvivik;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Makes free text (an SSID, an operator name, a user id) safe inside a ':'-separated record: its
 * UTF-8 bytes in Base64, whose alphabet has no ':' and no line breaks.
 */
public class StringEncoder {
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
