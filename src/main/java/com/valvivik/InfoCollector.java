package com.valvivik;

import android.content.Context;

/**
 * A source of one ':'-separated record of device data.
 */
public interface InfoCollector {
    String getInfo();

    void setContext(Context context);
}
