package com.tornero.biz.customer.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's Wi-Fi: the network it is on and the networks around it.
 */
public class NetWorkUtils {
    private static final NetWorkUtils instance = new NetWorkUtils();

    public static NetWorkUtils getInstance() {
        return instance;
    }

    public WifiManager getmWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The networks of the last scan, without hidden ones (no name).
     */
    public List<ScanResult> getWifiScanResult(Context context) {
        List<ScanResult> results = new ArrayList<>();
        List<ScanResult> scan = getmWifiManager(context).getScanResults();
        if (scan != null) {
            for (ScanResult result : scan) {
                if (result.SSID != null && !result.SSID.isEmpty()) {
                    results.add(result);
                }
            }
        }
        return results;
    }

    /**
     * The name of the Wi-Fi the phone is on (as Android gives it, possibly in quotes), or null.
     */
    public String getSSID(Context context) {
        WifiInfo info = getmWifiManager(context).getConnectionInfo();
        return info == null ? null : info.getSSID();
    }
}
