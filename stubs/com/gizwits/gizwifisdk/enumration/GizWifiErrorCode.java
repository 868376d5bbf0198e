// Stand-in for the Wi-Fi device SDK's result code enum: a small working replacement used here under
// Robolectric; not the vendor's code. Only the codes this project and its stand-in use.
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiErrorCode {
    GIZ_SDK_SUCCESS,
    GIZ_SDK_CONNECTION_CLOSED,
    GIZ_SDK_DEVICE_NOT_READY,
    GIZ_SDK_DEVICE_CONFIG_TIMEOUT
}
