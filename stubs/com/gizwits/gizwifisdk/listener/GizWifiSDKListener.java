// Stand-in for the Wi-Fi device SDK's SDK listener: a small working replacement used here under
// Robolectric; not the vendor's code. Every callback does nothing unless overridden.
package com.gizwits.gizwifisdk.listener;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class GizWifiSDKListener {

    public void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> deviceList) {
    }

    public void didUserLogin(GizWifiErrorCode result, String uid, String token) {
    }

    public void didUnbindDevice(GizWifiErrorCode result, String did) {
    }

    public void didBindDevice(GizWifiErrorCode result, String did) {
    }

    public void didBindDevice(int error, String errorMessage, String did) {
    }

    public void didChannelIDBind(GizWifiErrorCode result) {
    }

    public void didGetCurrentCloudService(GizWifiErrorCode result, ConcurrentHashMap<String, String> cloudServiceInfo) {
    }

    public void didSetDeviceOnboarding(GizWifiErrorCode result, String mac, String did, String productKey) {
    }
}
