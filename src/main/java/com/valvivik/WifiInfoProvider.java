package com.valvivik;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.List;
import java.util.Vector;

/**
 * Produces a colon-separated Wi-Fi record with seven fields. These are IP, encoded SSID, BSSID
 * with colons removed, RSSI, band, channel, and an encoded, newline-joined list of up to ten
 * nearby SSIDs. DNS servers and the gateway go separately into pendingDns.
 */
public class WifiInfoProvider
    implements InfoCollector
{

    public static String separator = ":";
    /**
     * Static, so it is shared by every instance and thread. getInfo only appends to it and only
     * takeBufferedText clears it, so repeated getInfo calls without a take accumulate entries.
     */
    public static StringBuffer pendingDns = new StringBuffer();
    public Context context;
    public WifiManager wifiManager;
    public List<ScanResult> scanResults;
    public WifiInfo wifiInfo;
    public boolean wifiEnabled;
    public boolean permitted;

    public WifiInfoProvider()
    {
        wifiManager = null;
        scanResults = null;
        wifiInfo = null;
        wifiEnabled = false;
        permitted = true;
    }

    /**
     * When nothing is buffered, a lone separator is returned, so the caller still receives an
     * empty DNS field and an empty gateway field.
     */
    public static String takeBufferedText()
    {
        String text;
        if(pendingDns.length() == 0)
        {
            text = separator;
        } else
        {
            text = pendingDns.toString();
            pendingDns.setLength(0);
        }
        return text;
    }

    /**
     * Maps 2.4 GHz and 5 GHz centre frequencies in MHz to channel numbers; for example, 2437 gives
     * 6 and 5180 gives 36. Any frequency not listed, including values between entries, gives -1.
     */
    public final int channelForFrequency(int frequency)
    {
        int channel;
        switch(frequency)
        {
        default:
            channel = -1;
            break;

        case 2412: 
            channel = 1;
            break;

        case 2417: 
            channel = 2;
            break;

        case 2422: 
            channel = 3;
            break;

        case 2427: 
            channel = 4;
            break;

        case 2432: 
            channel = 5;
            break;

        case 2437: 
            channel = 6;
            break;

        case 2442: 
            channel = 7;
            break;

        case 2447: 
            channel = 8;
            break;

        case 2452: 
            channel = 9;
            break;

        case 2457: 
            channel = 10;
            break;

        case 2462: 
            channel = 11;
            break;

        case 2467: 
            channel = 12;
            break;

        case 2472: 
            channel = 13;
            break;

        case 2484: 
            channel = 14;
            break;

        case 5180: 
            channel = 36;
            break;

        case 5190: 
            channel = 38;
            break;

        case 5200: 
            channel = 40;
            break;

        case 5210: 
            channel = 42;
            break;

        case 5220: 
            channel = 44;
            break;

        case 5230: 
            channel = 46;
            break;

        case 5240: 
            channel = 48;
            break;

        case 5250: 
            channel = 50;
            break;

        case 5260: 
            channel = 52;
            break;

        case 5270: 
            channel = 54;
            break;

        case 5280: 
            channel = 56;
            break;

        case 5290: 
            channel = 58;
            break;

        case 5300: 
            channel = 60;
            break;

        case 5310: 
            channel = 62;
            break;

        case 5320: 
            channel = 64;
            break;

        case 5500: 
            channel = 100;
            break;

        case 5510: 
            channel = 102;
            break;

        case 5520: 
            channel = 104;
            break;

        case 5530: 
            channel = 106;
            break;

        case 5540: 
            channel = 108;
            break;

        case 5550: 
            channel = 110;
            break;

        case 5560: 
            channel = 112;
            break;

        case 5570: 
            channel = 114;
            break;

        case 5580: 
            channel = 116;
            break;

        case 5590: 
            channel = 118;
            break;

        case 5600: 
            channel = 120;
            break;

        case 5610: 
            channel = 122;
            break;

        case 5620: 
            channel = 124;
            break;

        case 5630: 
            channel = 126;
            break;

        case 5640: 
            channel = 128;
            break;

        case 5660: 
            channel = 132;
            break;

        case 5670: 
            channel = 134;
            break;

        case 5680: 
            channel = 136;
            break;

        case 5690: 
            channel = 138;
            break;

        case 5700: 
            channel = 140;
            break;

        case 5710: 
            channel = 142;
            break;

        case 5720: 
            channel = 144;
            break;

        case 5745: 
            channel = 149;
            break;

        case 5755: 
            channel = 151;
            break;

        case 5765: 
            channel = 153;
            break;

        case 5775: 
            channel = 155;
            break;

        case 5785: 
            channel = 157;
            break;

        case 5795: 
            channel = 159;
            break;

        case 5805: 
            channel = 161;
            break;

        case 5825: 
            channel = 165;
            break;
        }
        return channel;
    }

    @Override
    @TargetApi(value=21)
    public String getInfo()
    {
        // Six separators give seven empty fields, the same layout as a full record.
        if(!FeatureFlags.isEnabled(0x8000) || !wifiEnabled || !permitted)
            return separator + separator + separator + separator + separator + separator;
        StringBuilder builder = new StringBuilder();
        StringBuilder ssidList = new StringBuilder();
        int listedCount = 0;
        int bandFound = 0;
        String currentSsid = "";
        String currentBssid = "";
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if(dhcpInfo != null)
        {
            int dns1 = dhcpInfo.dns1;
            int dns2 = dhcpInfo.dns2;
            if(dns1 != 0)
            {
                pendingDns.append(ipToString(dns1));
                if(dns2 != 0)
                    pendingDns.append(",").append(ipToString(dns2));
            } else
            if(dns2 != 0)
                pendingDns.append(ipToString(dns2));
            pendingDns.append(separator);
            int gateway = dhcpInfo.gateway;
            if(gateway != 0)
                pendingDns.append(ipToString(gateway));
        }
        int ipAddress = wifiInfo != null ? wifiInfo.getIpAddress() : 0;
        if(ipAddress != 0)
        {
            builder.append(ipToString(ipAddress)).append(separator);
            String ssid = wifiInfo.getSSID();
            if(ssid == null)
                ssid = "";
            else
            if(ssid.length() >= 2 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"')
            {
                // A quoted SSID is taken from toString between the position six characters after
                // "SSID" and the first comma. When that span is missing or empty, the surrounding
                // quotes are stripped instead.
                String infoText = wifiInfo.toString();
                int ssidIndex = infoText.indexOf("SSID");
                int commaIndex = infoText.indexOf(",");
                if(ssidIndex != -1 && commaIndex != -1 && ssidIndex + 6 < commaIndex)
                    ssid = infoText.substring(ssidIndex + 6, commaIndex);
                else
                    ssid = ssid.substring(1, ssid.length() - 1);
            }
            currentSsid = ssid;
            builder.append(StringEncoder.encode(ssid)).append(separator);
            String bssid = wifiInfo.getBSSID();
            // An all-zero BSSID is treated as no BSSID.
            if(bssid == null || bssid.equals("00:00:00:00:00:00"))
                bssid = "";
            currentBssid = bssid;
            builder.append(bssid.replace(separator, "").toLowerCase()).append(separator);
            builder.append(String.valueOf(wifiInfo.getRssi())).append(separator);
            // From API 21 the connected frequency is read directly. On older versions the band is
            // looked up in the scan results below.
            if(Build.VERSION.SDK_INT >= 21)
            {
                bandFound = 1;
                int frequency = wifiInfo.getFrequency();
                appendBand(builder, frequency);
            }
        } else
        {
            // When not connected, four empty fields stand in for IP, SSID, BSSID and RSSI.
            builder.append(separator).append(separator).append(separator).append(separator);
        }
        Vector<String> seenNetworks = new Vector<String>();
        int index = 0;
        do
        {
            if(scanResults == null || index >= scanResults.size())
                break;
            ScanResult scanResult = scanResults.get(index);
            // Scan entries are deduplicated on SSID plus capabilities, so a network seen through
            // several access points is listed once.
            String key = scanResult.SSID + scanResult.capabilities;
            if(!seenNetworks.contains(key))
            {
                seenNetworks.add(key);
                if(!scanResult.SSID.isEmpty() && !scanResult.BSSID.equals("00:00:00:00:00:00"))
                {
                    if(listedCount < 10)
                    {
                        ssidList = ssidList.append(scanResult.SSID).append("\n");
                        listedCount++;
                    }
                    if(bandFound == 0 && ipAddress != 0)
                    {
                        int frequency = scanResult.frequency;
                        // The connected network is matched by BSSID, or by SSID when the BSSID is
                        // unknown.
                        if(scanResult.BSSID.equals(currentBssid) || currentBssid.isEmpty() && scanResult.SSID.equals(currentSsid))
                        {
                            bandFound = 1;
                            appendBand(builder, frequency);
                        }
                    }
                }
                // The scan loop stops early only once ten SSIDs are listed and the band is settled
                // or not needed.
                if(bandFound != 0 || ipAddress == 0)
                {
                    if(listedCount >= 10)
                        break;
                }
            }
            index++;
        } while(true);
        // If no band was found, two empty fields keep the band and channel positions.
        if(bandFound == 0)
            builder.append(separator).append(separator);
        if(ssidList.length() > 0)
        {
            // Drops the trailing newline.
            ssidList.deleteCharAt(ssidList.length() - 1);
            builder.append(StringEncoder.encode(ssidList.toString()));
        }
        return builder.toString();
    }

    @Override
    public void setContext(Context context)
    {
        this.context = context;
        // All Wi-Fi state is captured here once, and getInfo reports this snapshot. Any exception
        // leaves the defaults in place. permitted becomes false only when ACCESS_WIFI_STATE is
        // denied.
        try
        {
            if(FeatureFlags.isEnabled(0x8000))
            {
                PackageManager packageManager = this.context.getPackageManager();
                String packageName = this.context.getPackageName();
                if(packageManager.checkPermission("android.permission.ACCESS_WIFI_STATE", packageName) != PackageManager.PERMISSION_GRANTED)
                    permitted = false;
                else
                {
                    wifiManager = (WifiManager)this.context.getSystemService("wifi");
                    if(wifiManager != null)
                    {
                        wifiEnabled = wifiManager.isWifiEnabled();
                        if(wifiEnabled)
                        {
                            if(isOnWifi())
                                wifiInfo = wifiManager.getConnectionInfo();
                            // Scan results are taken only when CHANGE_WIFI_STATE and a location
                            // permission are granted and startScan returns true. getScanResults
                            // returns the last completed scan, which need not be the one just
                            // started.
                            if(packageManager.checkPermission("android.permission.CHANGE_WIFI_STATE", packageName) == PackageManager.PERMISSION_GRANTED && (packageManager.checkPermission("android.permission.ACCESS_COARSE_LOCATION", packageName) == PackageManager.PERMISSION_GRANTED || packageManager.checkPermission("android.permission.ACCESS_FINE_LOCATION", packageName) == PackageManager.PERMISSION_GRANTED) && wifiManager.startScan())
                                scanResults = wifiManager.getScanResults();
                        }
                    }
                }
            }
        }
        catch(Exception exception) { }
    }

    public final void appendBand(StringBuilder builder, int frequency)
    {
        // The band bounds are exclusive, so 2412 is "2.4G" and 5180 is "5G". Two fields are always
        // appended, either of which may be empty.
        if(frequency > 2400 && frequency < 2499)
            builder.append("2.4G").append(separator);
        else
        if(frequency > 5000 && frequency < 5999)
            builder.append("5G").append(separator);
        else
            builder.append("").append(separator);
        int channel = channelForFrequency(frequency);
        if(channel != -1)
            builder.append(String.valueOf(channel)).append(separator);
        else
            builder.append("").append(separator);
    }

    public final String ipToString(int address)
    {
        return (address & 0xff) + "." + (address >> 8 & 0xff) + "." + (address >> 16 & 0xff) + "." + (address >> 24 & 0xff);
    }

    @TargetApi(value=23)
    public final boolean isOnWifi()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
        if(connectivityManager == null)
            return false;
        NetworkInfo networkInfo;
        // Below API 23 the Wi-Fi network's state is queried directly rather than the active
        // network.
        if(Build.VERSION.SDK_INT >= 23)
            networkInfo = connectivityManager.getActiveNetworkInfo();
        else
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected();
    }
}
