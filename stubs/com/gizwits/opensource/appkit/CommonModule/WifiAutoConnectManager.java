// Stand-in for the device SDK sample kit's Wi-Fi joiner: a small working replacement used here under
// Robolectric; not the vendor's code. It adds and enables a network through WifiManager.
package com.gizwits.opensource.appkit.CommonModule;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiAutoConnectManager {

    public enum WifiCipherType {
        WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS, WIFICIPHER_INVALID
    }

    private final WifiManager wifiManager;

    public WifiAutoConnectManager(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    /** The cipher of the scanned network with this SSID; WIFICIPHER_INVALID when it is not in the scan. */
    public static WifiCipherType getCipherType(Context context, String ssid) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null || ssid == null) {
            return WifiCipherType.WIFICIPHER_INVALID;
        }
        List<ScanResult> results = wm.getScanResults();
        if (results == null) {
            return WifiCipherType.WIFICIPHER_INVALID;
        }
        for (ScanResult result : results) {
            if (ssid.equals(result.SSID)) {
                String caps = result.capabilities == null ? "" : result.capabilities;
                if (caps.contains("WPA")) {
                    return WifiCipherType.WIFICIPHER_WPA;
                } else if (caps.contains("WEP")) {
                    return WifiCipherType.WIFICIPHER_WEP;
                } else {
                    return WifiCipherType.WIFICIPHER_NOPASS;
                }
            }
        }
        return WifiCipherType.WIFICIPHER_INVALID;
    }

    /**
     * Adds the network and enables it. An SSID missing from the scan (WIFICIPHER_INVALID) is joined
     * as WPA when a password is given, else as open.
     */
    public void connect(String ssid, String password, WifiCipherType type) {
        WifiConfiguration config = createWifiInfo(ssid, password, type);
        int netId = wifiManager.addNetwork(config);
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
    }

    private WifiConfiguration createWifiInfo(String ssid, String password, WifiCipherType type) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        boolean hasPassword = password != null && password.length() > 0;
        if (type == WifiCipherType.WIFICIPHER_WEP) {
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else if (type == WifiCipherType.WIFICIPHER_WPA
                || (type == WifiCipherType.WIFICIPHER_INVALID && hasPassword)) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }
}
