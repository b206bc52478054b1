package com.valvivik;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends device-data records to the report server. A record is the user id, the cell record, the
 * WiFi record, the DNS and gateway fields and the battery fields, all ':'-separated.
 */
public class DataReporter {
    public static Context context;
    public static String authKey;
    public static String reportUrl = "";

    /**
     * Trims the text and drops trailing slashes.
     */
    public static String normalizeUrl(String url) {
        String result = url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static void init(Context appContext, String key) {
        context = appContext;
        authKey = key;
    }

    /**
     * Sets the report server once. A URL seen in traffic (fromTraffic) gives only its server,
     * scheme and authority; a URL set by the app is kept as it is.
     */
    public static synchronized void setUrlIfEmpty(String url, boolean fromTraffic) {
        if (!"".equals(reportUrl) || url == null || "".equals(url)) {
            return;
        }
        try {
            URL u = new URL(url);
            reportUrl = fromTraffic ? u.getProtocol() + "://" + u.getAuthority() + "/" : u.toExternalForm();
        } catch (Exception e) {
        }
    }

    public static String buildRecord(String userId) {
        StringBuilder builder = new StringBuilder();
        builder.append(StringEncoder.encode(userId == null ? "" : userId)).append(':');
        builder.append(Environment.cellInfoProvider.getInfo()).append(':');
        builder.append(Environment.wifiInfoProvider.getInfo()).append(':');
        builder.append(WifiInfoProvider.takeBufferedText()).append(':');
        MSecClient.addBatteryInfo(builder, ":");
        return builder.toString();
    }

    public static void updateInfo(String userId) {
        final String target = reportUrl;
        if ("".equals(target)) {
            return;
        }
        final byte[] record = buildRecord(userId).getBytes(StandardCharsets.UTF_8);
        new Thread(new Runnable() {
            public void run() {
                post(target, record);
            }
        }).start();
    }

    public static void post(String target, byte[] record) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
            if (conn instanceof HttpsURLConnection) {
                SSLSocketFactory socketFactory = CertHelper.getSSLSocketFactory(MSecClient.appContext);
                if (socketFactory != null)
                    ((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
            }
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            OutputStream os = conn.getOutputStream();
            os.write(record);
            os.close();
            conn.getResponseCode();
            conn.disconnect();
        } catch (Exception e) {
        }
    }
}
