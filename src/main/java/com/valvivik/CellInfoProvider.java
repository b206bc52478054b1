package com.valvivik;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

/**
 * Builds a record of twelve colon-separated fields: a 1/0 flag, the encoded operator name, MCC,
 * MNC, the network type name and the roaming flag. These are followed by LAC, CID, the CDMA base
 * station, system and network IDs, and the dual-SIM flag.
 */
public class CellInfoProvider
    implements InfoCollector
{

    public Context context;

    public CellInfoProvider()
    {
    }

    @Override
    @TargetApi(value=22)
    public String getInfo()
    {
        // When the flag is off or READ_PHONE_STATE is not granted, the result is "0" plus eleven
        // separators, which keeps the field count at twelve.
        if(!FeatureFlags.isEnabled(0x10000))
            return "0:::::::::::";
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        if(packageManager.checkPermission("android.permission.READ_PHONE_STATE", packageName) != PackageManager.PERMISSION_GRANTED)
            return "0:::::::::::";
        String operator = "";
        TelephonyManager telephonyManager = null;
        int operatorCode;
        try
        {
            telephonyManager = (TelephonyManager)context.getSystemService("phone");
            int simState = telephonyManager.getSimState();
            // No operator is read for an absent or unknown SIM.
            if(simState == TelephonyManager.SIM_STATE_ABSENT || simState == TelephonyManager.SIM_STATE_UNKNOWN)
            {
                operatorCode = 0;
                operator = "";
            } else
            {
                operator = telephonyManager.getNetworkOperator();
                // parseInt throws on an empty or non-numeric operator string. The catch turns that
                // into code 0, which leads to the empty record below.
                operatorCode = Integer.parseInt(operator);
            }
        }
        catch(Exception exception)
        {
            operatorCode = 0;
        }
        String dualSim;
        if(Build.VERSION.SDK_INT >= 22)
        {
            try
            {
                SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
                // The flag is "1" only when exactly two subscriptions are active. A
                // SecurityException leaves the field empty.
                dualSim = subscriptionManager.getActiveSubscriptionInfoCount() != 2 ? "0" : "1";
            }
            catch(SecurityException securityException)
            {
                dualSim = "";
            }
        } else
        {
            dualSim = "";
        }
        // Past this point telephonyManager was obtained and its operator parsed, so it is
        // non-null.
        if(operatorCode == 0)
            return "0:::::::::::" + dualSim;
        String operatorName = telephonyManager.getNetworkOperatorName();
        if(operatorName == null)
            operatorName = "";
        String encodedName = StringEncoder.encode(operatorName);
        int networkType = telephonyManager.getNetworkType();
        String typeName = networkTypeName(networkType);
        String roaming = telephonyManager.isNetworkRoaming() ? "1" : "0";
        String mcc = "";
        String mnc = "";
        String lac = "";
        String cid = "";
        String baseStationId = "";
        String systemId = "";
        String networkId = "";
        // The operator string is MCC followed by MNC. For example, "31026" gives MCC "310" and MNC
        // "26". Strings of three characters or fewer leave both fields empty.
        if(operator.length() > 3)
        {
            mcc = operator.substring(0, 3);
            mnc = operator.substring(3);
        }
        // Cell location is read only with a coarse or fine location permission; without one, those
        // five fields stay empty.
        if(packageManager.checkPermission("android.permission.ACCESS_COARSE_LOCATION", packageName) == PackageManager.PERMISSION_GRANTED || packageManager.checkPermission("android.permission.ACCESS_FINE_LOCATION", packageName) == PackageManager.PERMISSION_GRANTED)
            try
            {
                // The cast throws when the location is a CDMA one, and the catch below retries it
                // as a CdmaCellLocation.
                GsmCellLocation gsmCellLocation = (GsmCellLocation)telephonyManager.getCellLocation();
                if(gsmCellLocation != null)
                {
                    lac = String.valueOf(gsmCellLocation.getLac());
                    cid = String.valueOf(gsmCellLocation.getCid());
                }
            }
            catch(Exception gsmException)
            {
                // Not a GSM location; try CDMA instead
                CdmaCellLocation cdmaCellLocation = null;
                boolean cdmaRead = false;
                try
                {
                    cdmaCellLocation = (CdmaCellLocation)telephonyManager.getCellLocation();
                    if(cdmaCellLocation != null)
                    {
                        baseStationId = String.valueOf(cdmaCellLocation.getBaseStationId());
                        systemId = String.valueOf(cdmaCellLocation.getSystemId());
                        cdmaRead = true;
                    }
                }
                catch(Exception cdmaException) { }
                // The network ID is read only after the CDMA cast and reads succeeded.
                if(cdmaRead)
                    try
                    {
                        networkId = String.valueOf(cdmaCellLocation.getNetworkId());
                    }
                    catch(Exception networkIdException) { }
            }
        return "1:" + encodedName + ":" + mcc + ":" + mnc + ":" + typeName + ":" + roaming + ":" + lac + ":" + cid + ":" + baseStationId + ":" + systemId + ":" + networkId + ":" + dualSim;
    }

    /**
     * Maps TelephonyManager network-type codes to labels; any code not listed gives "NO_MATCH".
     */
    public final String networkTypeName(int networkType)
    {
        String name;
        switch(networkType)
        {
        default:
            name = "NO_MATCH";
            break;

        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            name = "UNKNOWN";
            break;

        case TelephonyManager.NETWORK_TYPE_IDEN:
            name = "iDen";
            break;

        case TelephonyManager.NETWORK_TYPE_EHRPD:
            name = "eHRPD";
            break;

        case TelephonyManager.NETWORK_TYPE_HSDPA:
            name = "HSDPA";
            break;

        case TelephonyManager.NETWORK_TYPE_HSUPA:
            name = "HSUPA";
            break;

        case TelephonyManager.NETWORK_TYPE_HSPA:
            name = "HSPA";
            break;

        case TelephonyManager.NETWORK_TYPE_LTE:
            name = "LTE";
            break;

        case TelephonyManager.NETWORK_TYPE_EVDO_B:
            name = "EVDO_rev.B";
            break;

        case TelephonyManager.NETWORK_TYPE_EVDO_0:
            name = "EVDO_rev.0";
            break;

        case TelephonyManager.NETWORK_TYPE_EVDO_A:
            name = "EVDO_rev.A";
            break;

        case TelephonyManager.NETWORK_TYPE_1xRTT:
            name = "1xRTT";
            break;

        case TelephonyManager.NETWORK_TYPE_CDMA:
            name = "CDMA";
            break;

        case TelephonyManager.NETWORK_TYPE_EDGE:
            name = "EDGE";
            break;

        case TelephonyManager.NETWORK_TYPE_GPRS:
            name = "GPRS";
            break;

        case TelephonyManager.NETWORK_TYPE_UMTS:
            name = "UMTS";
            break;

        case TelephonyManager.NETWORK_TYPE_HSPAP:
            name = "HSPA+";
            break;

        case TelephonyManager.NETWORK_TYPE_GSM:
            name = "GSM";
            break;

        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
            name = "TD_SCDMA";
            break;

        case TelephonyManager.NETWORK_TYPE_IWLAN:
            name = "IWLAN";
            break;
        }
        return name;
    }

    @Override
    public void setContext(Context context)
    {
        this.context = context;
    }
}
