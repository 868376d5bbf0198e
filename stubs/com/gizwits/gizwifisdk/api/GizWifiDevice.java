// Stand-in for the Wi-Fi device SDK's device class: a small working replacement used here under
// Robolectric; not the vendor's code. A robot is an object that a test or the start example places
// in GizWifiSDK; it keeps the commands written to it and reports the data points placed on it.
// Every callback is posted on the main looper and goes to the listener set at delivery time.
package com.gizwits.gizwifisdk.api;

import android.os.Handler;
import android.os.Looper;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GizWifiDevice {

    private static final String KEY_DATA = "data";
    private static final String KEY_BINARY = "binary";

    private final String macAddress;
    private final String did;
    private volatile GizWifiDeviceNetStatus netStatus;
    private volatile boolean subscribed = false;
    private volatile GizWifiDeviceListener listener;

    private final ConcurrentHashMap<String, Object> dataPoints = new ConcurrentHashMap<String, Object>();
    private final List<ConcurrentHashMap<String, Object>> writtenCommands = new ArrayList<ConcurrentHashMap<String, Object>>();

    public GizWifiDevice(String macAddress, String did, boolean online) {
        this.macAddress = macAddress;
        this.did = did;
        this.netStatus = online ? GizWifiDeviceNetStatus.GizDeviceOnline : GizWifiDeviceNetStatus.GizDeviceOffline;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getDid() {
        return did;
    }

    public String getIPAddress() {
        return "";
    }

    public boolean isLAN() {
        return false;
    }

    public GizWifiDeviceNetStatus getNetStatus() {
        return netStatus;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setListener(GizWifiDeviceListener listener) {
        this.listener = listener;
    }

    /**
     * Subscribing an online robot makes it controlled; an offline one answers DEVICE_NOT_READY.
     * Unsubscribing turns a controlled robot back to online.
     */
    public void setSubscribe(final boolean subscribe) {
        if (subscribe) {
            if (netStatus == GizWifiDeviceNetStatus.GizDeviceOffline) {
                postSubscribe(GizWifiErrorCode.GIZ_SDK_DEVICE_NOT_READY, false);
                return;
            }
            subscribed = true;
            netStatus = GizWifiDeviceNetStatus.GizDeviceControlled;
            postSubscribe(GizWifiErrorCode.GIZ_SDK_SUCCESS, true);
            postNetStatus(GizWifiDeviceNetStatus.GizDeviceControlled);
        } else {
            subscribed = false;
            postSubscribe(GizWifiErrorCode.GIZ_SDK_SUCCESS, false);
            if (netStatus == GizWifiDeviceNetStatus.GizDeviceControlled) {
                netStatus = GizWifiDeviceNetStatus.GizDeviceOnline;
                postNetStatus(GizWifiDeviceNetStatus.GizDeviceOnline);
            }
        }
    }

    /** Keeps a copy of each command sent; nothing is answered. */
    public void write(ConcurrentHashMap<String, Object> command, int sn) {
        synchronized (writtenCommands) {
            writtenCommands.add(new ConcurrentHashMap<String, Object>(command));
        }
    }

    /** Reports the placed data points: {"data": points}. */
    public void getDeviceStatus() {
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<String, Object>();
        map.put(KEY_DATA, new ConcurrentHashMap<String, Object>(dataPoints));
        postData(map);
    }

    // ---- stand-in only: used by tests and the start example ----

    public List<ConcurrentHashMap<String, Object>> getWrittenCommands() {
        synchronized (writtenCommands) {
            return new ArrayList<ConcurrentHashMap<String, Object>>(writtenCommands);
        }
    }

    public void clearWrittenCommands() {
        synchronized (writtenCommands) {
            writtenCommands.clear();
        }
    }

    /** Places a data point that getDeviceStatus reports; a null value removes it. */
    public void setDataPoint(String name, Object value) {
        if (value == null) {
            dataPoints.remove(name);
        } else {
            dataPoints.put(name, value);
        }
    }

    public void setDataPoints(Map<String, Object> points) {
        for (Map.Entry<String, Object> e : points.entrySet()) {
            setDataPoint(e.getKey(), e.getValue());
        }
    }

    /** Changes the status and reports didUpdateNetStatus; offline drops the subscription. */
    public void setNetStatus(GizWifiDeviceNetStatus status) {
        netStatus = status;
        if (status == GizWifiDeviceNetStatus.GizDeviceOffline) {
            subscribed = false;
        }
        postNetStatus(status);
    }

    /** Pushes a report as the robot would: {"data": dataPoints}. */
    public void report(ConcurrentHashMap<String, Object> points) {
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<String, Object>();
        map.put(KEY_DATA, new ConcurrentHashMap<String, Object>(points));
        postData(map);
    }

    /** Pushes a binary report: {"data": {}, "binary": bytes}. */
    public void reportBinary(byte[] bytes) {
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<String, Object>();
        map.put(KEY_DATA, new ConcurrentHashMap<String, Object>());
        map.put(KEY_BINARY, bytes);
        postData(map);
    }

    // ---- delivery on the main looper ----

    private void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void postSubscribe(final GizWifiErrorCode result, final boolean isSubscribed) {
        post(new Runnable() {
            @Override
            public void run() {
                GizWifiDeviceListener l = listener;
                if (l != null) l.didSetSubscribe(result, GizWifiDevice.this, isSubscribed);
            }
        });
    }

    private void postNetStatus(final GizWifiDeviceNetStatus status) {
        post(new Runnable() {
            @Override
            public void run() {
                GizWifiDeviceListener l = listener;
                if (l != null) l.didUpdateNetStatus(GizWifiDevice.this, status);
            }
        });
    }

    private void postData(final ConcurrentHashMap<String, Object> map) {
        post(new Runnable() {
            @Override
            public void run() {
                GizWifiDeviceListener l = listener;
                if (l != null) l.didReceiveData(GizWifiErrorCode.GIZ_SDK_SUCCESS, GizWifiDevice.this, map, 0);
            }
        });
    }
}
