/*
 * Drives the add-robot screens one after another under Robolectric, building each activity from
 * the intent the previous one started. setUp resets the SDK singleton's devices and onboarding
 * device, records agreement, and reports a connected Wi-Fi network "Home" with three scanned
 * access points. onWifi later moves the connection to the robot's access point. Steps that run on
 * worker threads are awaited with waitFor, and alerts are read from the most recent dialog through
 * alert.
 */
package com.dralato.hobot;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dralato.hobot.publicfile.SharePreference;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a robot: home Wi-Fi and its password, the robot's access point, onboarding, naming. */
@RunWith(RobolectricTestRunner.class)
public class AddRobotTest {
    static final String MAC = "AA:BB:CC:00:11:22";
    HobotApplication app;
    WifiManager wifi;

    @Before
    public void setUp() {
        app = (HobotApplication) RuntimeEnvironment.getApplication();
        // The SDK object is a shared singleton, so devices and any onboarding device left by an
        // earlier test are cleared first.
        GizWifiSDK.sharedInstance().removeAllDevices();
        GizWifiSDK.sharedInstance().setOnboardingDevice(null);
        // Agreement is stored as "Y" before any screen is built.
        SharePreference.getInstance(app).setAgree("Y");
        // The active network is reported as connected Wi-Fi, for the screens that check
        // connectivity before going on.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        wifi = app.getSystemService(WifiManager.class);
        // 2437 MHz and 2412 MHz are in the 2.4 GHz band. The robot's access point is the one named
        // "LEGEE_A1".
        onWifi("Home", 2437, ap("Home", 2437), ap("LEGEE_A1", 2412), ap("Neighbour", 2462));
    }

    @Test
    public void addsRobotFromOpenMachineToMainPage() throws Exception {
        Activity open = Robolectric.buildActivity(OpenMachineActivity.class).setup().get();
        open.findViewById(R.id.btnnext).performClick();
        Activity ready = next(open, DeviceReadyActivity.class);
        ready.findViewById(R.id.btnnext).performClick();
        ChooseDeviceActivity choose = next(ready, ChooseDeviceActivity.class);
        assertTrue(text(choose, R.id.tvSSID).endsWith("Home"));

        EditText password = (EditText) choose.findViewById(R.id.edtPassword);
        password.setText("secret");
        password.requestFocus();
        // The keyboard's done action submits the password here, with the field focused as it would
        // be on a device.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        // The home network name and password are saved in the "hobot_config" preferences as
        // workWifi and workWifipwd.
        SharedPreferences spf = app.getSharedPreferences("hobot_config", 0);
        assertEquals("Home", spf.getString("workWifi", null));
        assertEquals("secret", spf.getString("workWifipwd", null));
        final ListView list = (ListView) choose.findViewById(R.id.list);
        // The access point list fills from a worker thread, hence the wait. Of the three scanned
        // names, only the robot's is expected in the list.
        waitFor(() -> list.getCount() > 0);
        assertEquals(1, list.getCount());
        assertEquals("LEGEE_A1", list.getItemAtPosition(0));
        // After the list is filled, no receiver for scan results may remain registered.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));

        shadowOf(list).performItemClick(0);
        final ConnectWifiActivity connectWifi = next(choose, ConnectWifiActivity.class);
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        // WifiConfiguration keeps the SSID in double quotes. The added network must therefore read
        // "LEGEE_A1" with quotes, and its id must be the network last enabled.
        assertEquals("\"LEGEE_A1\"", joined.SSID);
        assertEquals(joined.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        // No scan results are passed here, so the earlier scan list stays and only the connection
        // moves to the robot's access point at 2412 MHz.
        onWifi("LEGEE_A1", 2412);
        waitFor(() -> shadowOf(connectWifi).peekNextStartedActivity() != null);

        // Onboarding will report this MAC address and the device id "did1", which are expected to
        // reach ConnectedActivity.
        GizWifiSDK.sharedInstance().setOnboardingDevice(new GizWifiDevice(MAC, "did1", true));
        ConnectMachineActivity machine = next(connectWifi, ConnectMachineActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Onboarding must be given the home network and its password, not the robot's access
        // point.
        assertEquals("Home", GizWifiSDK.sharedInstance().getOnboardingSsid());
        assertEquals("secret", GizWifiSDK.sharedInstance().getOnboardingKey());
        Intent toConnected = shadowOf(machine).peekNextStartedActivity();
        // The robot's access point name is passed on as the "softSSID" extra.
        assertEquals("LEGEE_A1", toConnected.getStringExtra("softSSID"));
        ConnectedActivity connected = next(machine, ConnectedActivity.class);
        assertEquals(MAC, connected.macAddress);
        assertEquals("did1", connected.sDeviceID);

        connected.findViewById(R.id.next_btn).performClick();
        next(connected, MainActivity.class);
        app.readLEGEEDevice();
        LEGEE saved = app.getLEGEEList().get(0);
        // Name, MAC and id are joined into one string so that a single assertion checks all three.
        // The expected name is the default name resource.
        assertEquals(app.getString(R.string.default_device_name) + MAC + "did1", saved.name + saved.macAddress + saved.id);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView devices = (ListView) main.findViewById(R.id.list_devices);
        assertEquals(1, devices.getCount());
    }

    @Test
    public void refusesEmptyPassword5GHzOnlyAndTakenName() {
        ChooseDeviceActivity choose = Robolectric.buildActivity(ChooseDeviceActivity.class).setup().get();
        // With the password field empty, the next button must show A001T08.
        choose.findViewById(R.id.btnnext).performClick();
        assertEquals(app.getString("A001T08"), alert(R.id.tvAlert));
        // 5180 MHz is a 5 GHz channel. On that network the A001T10 alert must show, no screen may
        // start and no password may be stored.
        onWifi("Home", 5180, ap("Home", 5180));
        ((EditText) choose.findViewById(R.id.edtPassword)).setText("secret");
        choose.findViewById(R.id.btnnext).performClick();
        assertEquals(app.getString("A001T10"), alert(R.id.tvAlert));
        assertNull(shadowOf(choose).getNextStartedActivity());
        assertNull(app.getSharedPreferences("hobot_config", 0).getString("workWifipwd", null));

        LEGEE other = new LEGEE();
        other.name = "Kitchen";
        other.macAddress = "11:22:33:44:55:66";
        // "Kitchen" already belongs to another saved robot, so naming the new robot "Kitchen" must
        // give A607A04 and leave only that one robot in the list.
        app.addDevice(other);
        Intent intent = new Intent(app, ConnectedActivity.class).putExtra("macAddress", MAC).putExtra("deviceID", "did1");
        ConnectedActivity connected = Robolectric.buildActivity(ConnectedActivity.class, intent).setup().get();
        ((EditText) connected.findViewById(R.id.edit_namine)).setText("Kitchen");
        connected.findViewById(R.id.next_btn).performClick();
        assertEquals(app.getString("A607A04"), alert(R.id.err_message));
        assertNull(shadowOf(connected).getNextStartedActivity());
        assertEquals(1, app.getLEGEEList().size());
    }

    @Test
    public void onboardingWithoutDidOrFailingShowsAlertAndAddsNothing() {
        // A device without a device id and no device at all must give different alerts, A001T12
        // and A001T13, and neither may add a robot.
        GizWifiSDK.sharedInstance().setOnboardingDevice(new GizWifiDevice(MAC, null, true));
        assertEquals(app.getString("A001T12"), onboardingAlert());
        GizWifiSDK.sharedInstance().setOnboardingDevice(null);
        assertEquals(app.getString("A001T13"), onboardingAlert());
        assertEquals(0, app.getLEGEEList().size());
    }

    private String onboardingAlert() {
        // Each call builds a new ConnectMachineActivity and idles the main looper, so the
        // onboarding result is handled before the dialog is read.
        ConnectMachineActivity machine = Robolectric.buildActivity(ConnectMachineActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(machine).getNextStartedActivity());
        return alert(R.id.tvAlert);
    }

    private void onWifi(String ssid, int frequency, ScanResult... scan) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setFrequency(frequency);
        shadowOf(wifi).setConnectionInfo(info);
        // When no results are passed, the earlier scan list is kept. Passing results replaces it.
        if (scan.length > 0) shadowOf(wifi).setScanResults(Arrays.asList(scan));
    }

    private static ScanResult ap(String ssid, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.frequency = frequency;
        // Every test access point reports WPA2-PSK capabilities.
        result.capabilities = "[WPA2-PSK-CCMP]";
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The activity is built from the exact intent that was started, so its extras arrive. It
        // is also given window focus, as a shown screen would be.
        return (T) Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String alert(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must still be showing, so an alert that the code has already closed
        // fails the test.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.getWindow().findViewById(id)).getText().toString();
    }

    /** Real-time wait for the app's worker threads, idling the main looper in between. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Tries at most 200 times, 50 ms apart, which is about 10 s. Each try idles the main
        // looper so results posted from worker threads get handled. The final assertTrue fails if
        // the condition never held.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
}
