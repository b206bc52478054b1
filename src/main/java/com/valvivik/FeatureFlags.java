package com.valvivik;

/**
 * The data-collection config bit mask from MSecClient.updateCollectionConfig (0x8000 WiFi,
 * 0x10000 cell). Every kind is collected until the app sets a mask.
 */
public class FeatureFlags {
    public static int collectionConfig = -1;

    public static void setCollectionConfig(int config) {
        collectionConfig = config;
    }

    public static boolean isEnabled(int bit) {
        return (collectionConfig & bit) != 0;
    }
}
