package com.dralato.hobot;

import android.os.Looper;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a robot placed online in the SDK stand-in as the app's active robot, with the
 * replies a real robot gives to the hosting commands.
 */
class Robot {
    final HobotApplication app;
    final LEGEE legee;
    final GizWifiDevice device;

    Robot(String mac) {
        GizWifiSDK.sharedInstance().removeAllDevices();
        GizWifiSDK.sharedInstance().setOnboardingDevice(null);
        app = (HobotApplication) RuntimeEnvironment.getApplication();
        device = new GizWifiDevice(mac, "did-" + mac, true);
        GizWifiSDK.sharedInstance().addDevice(device);
        legee = new LEGEE();
        legee.name = "Robot " + mac;
        legee.macAddress = mac;
        legee.id = device.getDid();
        legee.setWifiDevice(device);
        app.addDevice(legee);
        app.activeLEGEEDevice = legee;
    }

    /** Runs the main looper, and waits in real time until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The last value the app wrote under name, or null. */
    Object lastSent(String name) {
        List<ConcurrentHashMap<String, Object>> sent = device.getWrittenCommands();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).containsKey(name)) return sent.get(i).get(name);
        }
        return null;
    }

    /** Waits for the next hosting command with that code and answers it with the given result. */
    void answerHosting(int code, int result) {
        waitFor(() -> lastSent("status_hosting") != null
                && (((byte[]) lastSent("status_hosting"))[0] & 0xff) == code);
        byte[] request = (byte[]) lastSent("status_hosting");
        device.clearWrittenCommands();
        report("status_hosting", new byte[]{(byte) code, request[1], (byte) result});
    }

    void report(String name, Object value) {
        ConcurrentHashMap<String, Object> data = new ConcurrentHashMap<String, Object>();
        data.put(name, value);
        device.report(data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void report(Map<String, Object> values) {
        device.report(new ConcurrentHashMap<String, Object>(values));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
