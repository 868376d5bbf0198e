// Stand-in for the Wi-Fi device SDK's device net-status enum: a small working replacement used here
// under Robolectric; not the vendor's code.
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiDeviceNetStatus {
    GizDeviceOffline,
    GizDeviceOnline,
    GizDeviceControlled
}
