package com.valvivik;

import android.content.Context;

/**
 * Sets up the device environment that data reports read: battery collection and the WiFi and
 * cell providers.
 */
public class Environment {
    public static WifiInfoProvider wifiInfoProvider;
    public static CellInfoProvider cellInfoProvider;

    public static void init(Context context) {
        MSecClient.startCollectBattery(context);
        WifiInfoProvider wifi = new WifiInfoProvider();
        wifi.setContext(context);
        CellInfoProvider cell = new CellInfoProvider();
        cell.setContext(context);
        wifiInfoProvider = wifi;
        cellInfoProvider = cell;
    }
}
