/*
 * Callback base class whose empty method subclasses override to hear status changes.
 */
package com.dralato.hobot;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;

public class LEGEEDeviceListener {
    public void didUpdateNetStatus(LEGEE device, GizWifiDeviceNetStatus netStatus, GizWifiDeviceNetStatus lastState ){

    }
}
