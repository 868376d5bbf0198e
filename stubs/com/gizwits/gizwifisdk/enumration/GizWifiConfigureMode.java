// Stand-in for the Wi-Fi device SDK's onboarding mode enum: a small working replacement used here
// under Robolectric; not the vendor's code.
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiConfigureMode {
    GizWifiSoftAP
}
