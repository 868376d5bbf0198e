// Stand-in for the Wi-Fi device SDK's entry point: a small working replacement used here under
// Robolectric; not the vendor's code. No cloud: the bound devices are the robots a test or the start
// example places here, and soft-AP onboarding answers with the robot placed for onboarding.
// Every callback is posted on the main looper and goes to the listener set at delivery time.
package com.gizwits.gizwifisdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gizwits.gizwifisdk.enumration.GizWifiConfigureMode;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GizWifiSDK {

    private static final GizWifiSDK instance = new GizWifiSDK();

    private volatile GizWifiSDKListener listener;
    private final List<GizWifiDevice> devices = new ArrayList<GizWifiDevice>();
    private GizWifiDevice onboardingDevice;
    private String onboardingSsid;
    private String onboardingKey;

    private GizWifiSDK() {
    }

    public static GizWifiSDK sharedInstance() {
        return instance;
    }

    public void setListener(GizWifiSDKListener listener) {
        this.listener = listener;
    }

    /** The stand-in has no cloud to reach: nothing is kept or answered. */
    public void startWithAppID(Context context, String appID, String domain) {
    }

    public void userLoginAnonymous() {
        final String uid = UUID.randomUUID().toString().replace("-", "");
        final String token = UUID.randomUUID().toString().replace("-", "");
        post(new Runnable() {
            @Override
            public void run() {
                GizWifiSDKListener l = listener;
                if (l != null) l.didUserLogin(GizWifiErrorCode.GIZ_SDK_SUCCESS, uid, token);
            }
        });
    }

    /** Answers didDiscovered with the placed robots. */
    public void getBoundDevices(String uid, String token) {
        final List<GizWifiDevice> list;
        synchronized (devices) {
            list = new ArrayList<GizWifiDevice>(devices);
        }
        post(new Runnable() {
            @Override
            public void run() {
                GizWifiSDKListener l = listener;
                if (l != null) l.didDiscovered(GizWifiErrorCode.GIZ_SDK_SUCCESS, list);
            }
        });
    }

    /**
     * Records ssid and key, then answers with the MAC and did of the robot placed for onboarding,
     * or GIZ_SDK_DEVICE_CONFIG_TIMEOUT with null MAC and did when none is placed.
     */
    public void setDeviceOnboarding(String ssid, String key, GizWifiConfigureMode mode, String softAPSSIDPrefix, int timeout) {
        onboardingSsid = ssid;
        onboardingKey = key;
        final GizWifiDevice device = onboardingDevice;
        post(new Runnable() {
            @Override
            public void run() {
                GizWifiSDKListener l = listener;
                if (l == null) return;
                if (device == null) {
                    l.didSetDeviceOnboarding(GizWifiErrorCode.GIZ_SDK_DEVICE_CONFIG_TIMEOUT, null, null, null);
                } else {
                    l.didSetDeviceOnboarding(GizWifiErrorCode.GIZ_SDK_SUCCESS, device.getMacAddress(), device.getDid(), null);
                }
            }
        });
    }

    // ---- stand-in only: used by tests and the start example ----

    public void addDevice(GizWifiDevice device) {
        synchronized (devices) {
            devices.add(device);
        }
    }

    public void removeAllDevices() {
        synchronized (devices) {
            devices.clear();
        }
    }

    /** The robot that answers soft-AP onboarding; null makes onboarding fail. */
    public void setOnboardingDevice(GizWifiDevice device) {
        onboardingDevice = device;
    }

    public String getOnboardingSsid() {
        return onboardingSsid;
    }

    public String getOnboardingKey() {
        return onboardingKey;
    }

    private void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
