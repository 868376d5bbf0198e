/*
 * Tests the robot control page against a simulated Robot: connecting and the hosting exchange that
 * makes the page owner of the robot, mode changes from taps on the dial, the one-second guard on
 * buttons, heartbeat and phone network loss, error codes, firmware version prompts, the hidden
 * engineering page, and the report parsing of LegeeBase. Each test makes a Robot with its own id,
 * opens pages through open so closePages tears all of them down afterwards, and uses Robot.waitFor
 * for work the page finishes off the test thread. Helpers turn dial coordinates into touches,
 * rebuild the expected hosting frames and find showing dialogs by their text.
 */
package com.dralato.hobot;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.dralato.hobot.NiceControlModuleBaseActivity.Control_View_State;
import com.dralato.hobot.NiceControlModuleBaseActivity.Network_State;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainControlActivityTest {

    /**
     * Each controller opened in a test is kept here so closePages can pause, stop and destroy it,
     * and no page outlives its test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    private HobotApplication app;

    @After
    public void closePages() {
        // Pages are torn down in the order they were opened.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    private <T extends NiceControlModuleBaseActivity> T open(Class<T> page, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(page, intent).setup();
        opened.add(c);
        return c.get();
    }

    private MainControlActivity page(Robot robot) {
        // The application is taken from the robot, so getString and nUniKey in the assertions come
        // from the same object the page uses.
        app = robot.app;
        return open(MainControlActivity.class, null);
    }

    private MainControlActivity owned(Robot robot) {
        MainControlActivity a = page(robot);
        // Answering hosting code 0x3b with 1 moves the page to Do_Main_Job; the helper returns
        // only once that state is reached.
        robot.answerHosting(0x3b, 1);
        Robot.waitFor(() -> a.view_state == Control_View_State.Do_Main_Job);
        return a;
    }

    /** A tap on the dial at a point of its 1080x1080 image. */
    private static void tap(MainControlActivity a, int x, int y) {
        // Image coordinates are scaled by the page's width and height ratios to view pixels; only
        // ACTION_DOWN is sent, and the tests show the page acts on that alone.
        a.imStart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * a.fWidthRatio, y * a.fHeightRatio, 0));
    }

    private static int dialImage(MainControlActivity a) {
        // Reads the resource id the dial bitmap was decoded from, so tests compare it with a
        // drawable id instead of pixels.
        return shadowOf(((BitmapDrawable) a.imStart.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    private byte[] hosting(int code, MainControlActivity a) {
        // Four bytes: the code, the low byte of the page's random code, then the high and low
        // bytes of the app's key; for example nUniKey 0x1234 gives 0x12 and 0x34.
        return new byte[]{(byte) code, (byte) a.nRandomCode, (byte) (app.nUniKey >> 8), (byte) app.nUniKey};
    }

    /** The showing dialog that displays text, or null. */
    private static Dialog dialog(String text) {
        // ShadowDialog keeps dismissed dialogs too, so each one is checked for isShowing as well
        // as for a view carrying the text.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            ArrayList<View> found = new ArrayList<View>();
            d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (d.isShowing() && !found.isEmpty()) return d;
        }
        return null;
    }

    private static Dialog waitDialog(String text) {
        Robot.waitFor(() -> dialog(text) != null);
        // waitFor gives back no value, so the dialog is looked up again once it is known to exist.
        return dialog(text);
    }

    @Test
    public void connectsTakesOwnershipAndChangesMode() {
        Robot robot = new Robot("AA0000000001");
        // Mode 0 is set before the page opens, so the tap at (540, 200) lands on the mode already
        // running.
        robot.device.setDataPoint("mode_set_cleanability", 0);
        MainControlActivity a = page(robot);
        Robot.waitFor(() -> robot.lastSent("status_hosting") != null);
        assertTrue(robot.device.isSubscribed());
        // While hosting is pending the progress dialog shows this string key as its label.
        assertNotNull(dialog("sendSetKeyCommand")); // the progress label
        assertArrayEquals(hosting(0x3b, a), (byte[]) robot.lastSent("status_hosting"));
        // The language frame adds 101 to the language index; index 1 would send 102 as the third
        // byte.
        assertArrayEquals(new byte[]{0x41, (byte) 0x99, (byte) (app.nCurrentLanguageIndex + 101)}, (byte[]) robot.lastSent("user_command"));
        assertEquals(app.getString("A500T01"), a.deviceStatus.getText().toString());
        // Before any mode report the dial shows the standard-mode image.
        assertEquals(R.drawable.press_standard, dialImage(a));

        robot.answerHosting(0x3b, 1);
        Robot.waitFor(() -> a.view_state == Control_View_State.Do_Main_Job);
        Robot.waitFor(() -> robot.lastSent("status_hosting") != null);
        // Once the page owns the robot, its next hosting frame uses code 0x3d instead of 0x3b.
        assertArrayEquals(hosting(0x3d, a), (byte[]) robot.lastSent("status_hosting"));

        tap(a, 540, 200); // the current mode: nothing is sent
        tap(a, 855, 530); // Eco
        Robot.waitFor(() -> robot.lastSent("mode_set_cleanability") != null);
        // Exactly one mode command was written, carrying 2: the tap on the current mode sent
        // nothing and the Eco tap sent one.
        assertEquals(2, robot.lastSent("mode_set_cleanability"));
        int modeCommands = 0;
        for (Map<String, Object> sent : robot.device.getWrittenCommands()) {
            if (sent.containsKey("mode_set_cleanability")) modeCommands++;
        }
        assertEquals(1, modeCommands);
        // The status text and dial image change only when the robot reports the new mode.
        robot.report("mode_set_cleanability", 2);
        assertEquals(app.getString("A500T03"), a.deviceStatus.getText().toString());
        assertEquals(R.drawable.press_eco, dialImage(a));
    }

    @Test
    public void buttonsOpenTheirScreensOncePerSecond() {
        MainControlActivity a = page(new Robot("AA0000000002"));
        View[] buttons = {a.imSchedule, a.imHistory, a.imSetting, a.btnNext};
        Class<?>[] screens = {ScheduleActivity.class, RecordListActivity.class, DeviceSettingActivity.class, MainMapActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // Clearing lastClickTime puts each round's first click outside the one-second window.
            a.lastClickTime = 0;
            buttons[i].performClick();
            // (i + 1) % 4 wraps round, so the last round's second click is on the first button.
            buttons[(i + 1) % 4].performClick(); // within a second of the first: ignored
            // A one-element array lets the lambda keep the intent it took from the queue.
            Intent[] started = new Intent[1];
            Robot.waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
            assertEquals(screens[i].getName(), started[0].getComponent().getClassName());
            // Only the first button's screen was started; the second click was dropped.
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }

    @Test
    public void deviceInUseShowsMessageAndGoesBack() {
        Robot robot = new Robot("AA0000000003");
        MainControlActivity a = page(robot);
        // Answering 0x3b with 0 means another owner holds the robot: the page shows A500T10, and
        // its OK finishes the page and clears the heartbeat timer.
        robot.answerHosting(0x3b, 0);
        waitDialog(app.getString("A500T10")).findViewById(R.id.llSure).performClick();
        assertTrue(a.isFinishing());
        assertNull(a.heartBeatTimer);
    }

    @Test
    public void fiveUnansweredHeartbeatsDisconnect() {
        Robot robot = new Robot("AA0000000004");
        MainControlActivity a = owned(robot);
        // The timer is stopped so each beat happens only when the test calls sendHeartBeat.
        a.stopHeartbeat(); // the beats are given by hand below instead of every 5 s
        a.sendHeartBeat();
        // The one answered beat resets the count; the following five beats without an answer still
        // leave the page online.
        robot.answerHosting(0x3d, 1);
        for (int i = 0; i < 5; i++) a.sendHeartBeat();
        assertEquals(Network_State.State_Online, a.network_state);
        // The sixth unanswered beat turns the state to Heartbeat_Fail, which the page shows by
        // disabling Next.
        a.sendHeartBeat();
        Robot.waitFor(() -> !a.btnNext.isEnabled());
        assertEquals(Network_State.State_Heartbeat_Fail, a.network_state);
    }

    @Test
    public void losingThePhoneNetworkShowsNoNetwork() {
        MainControlActivity a = owned(new Robot("AA0000000005"));
        // With no active network, the connectivity broadcast makes the page's receiver clear
        // bPhoneOnline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Robot.waitFor(() -> !a.bPhoneOnline);
        // The lost phone network is acted on at the next heartbeat, which moves the page to
        // Phone_Offline, sets bNoneNetworkBack on the app and drops the timer.
        a.sendHeartBeat();
        Robot.waitFor(() -> !a.btnNext.isEnabled());
        assertEquals(Control_View_State.Phone_Offline, a.view_state);
        assertTrue(app.bNoneNetworkBack);
        assertNull(a.heartBeatTimer);
    }

    @Test
    public void errorCodeShowsCodeAndDisablesControls() throws Exception {
        Robot robot = new Robot("AA0000000006");
        // Error code 26 is shown in hex after the message text, as 0x1a.
        robot.device.setDataPoint("status_error_code", 26);
        MainControlActivity a = page(robot);
        waitDialog(app.getString("A9900T02") + " 0x1a");
        assertFalse(a.btnNext.isEnabled() || a.imSchedule.isEnabled() || a.imSetting.isEnabled());
        // A tap on Eco while the error stands; after 500 ms and an idle main looper no mode
        // command has been sent.
        tap(a, 855, 530);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(robot.lastSent("mode_set_cleanability"));

        // Reporting code 0 clears the error, and the three buttons come back enabled.
        robot.report("status_error_code", 0);   // the error is gone
        Robot.waitFor(() -> a.btnNext.isEnabled() && a.imSchedule.isEnabled() && a.imSetting.isEnabled());
    }

    private MainControlActivity withVersion(Robot robot, String version) {
        // The version is set as a data point before the page opens, so the page reads it in its
        // first status.
        robot.device.setDataPoint("status_version", version.getBytes());
        MainControlActivity a = page(robot);
        // Waits until the page has stored the version it read.
        Robot.waitFor(() -> a.versionData.length() > 0);
        return a;
    }

    @Test
    public void firmwarePrompts() {
        Robot robot = new Robot("AA0000000007");
        // V1.2.0 is the minimum and V1.5.0 the suggested version for the cases below.
        robot.app.sFWVersion = "V1.2.0";
        robot.app.sFWSuggestVersion = "V1.5.0";
        String prompt = robot.app.getString("A5-300A31");

        // older than the minimum: the required upgrade; declining closes the page
        MainControlActivity a = withVersion(robot, "V1.0.0");
        // V1.0.0 is below the minimum, so declining with llNo finishes the page.
        waitDialog(prompt).findViewById(R.id.llNo).performClick();
        assertTrue(a.isFinishing());

        // between the minimum and the suggested version: suggested until declined three times
        for (int i = 0; i < 3; i++) {
            // Each V1.3.0 page prompts and stays open after llNo; the declines are counted across
            // pages using the same application.
            a = withVersion(robot, "V1.3.0");
            waitDialog(prompt).findViewById(R.id.llNo).performClick();
            assertFalse(a.isFinishing());
        }
        MainControlActivity last = withVersion(robot, "V1.3.0");
        Robot.waitFor(() -> last.bGetStatusOK);
        // After the third decline, a fourth V1.3.0 page finishes reading status without a prompt.
        assertNull(dialog(prompt));

        // a "b" version: the upgrade message, whose OK opens settings to upgrade
        a = withVersion(robot, "b1.0.0");
        // A version starting with "b" shows A5-300A48; its OK starts DeviceSettingActivity with
        // AutoOTA set to "Y".
        waitDialog(app.getString("A5-300A48")).findViewById(R.id.llSure).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(DeviceSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("Y", settings.getStringExtra("AutoOTA"));

        // a "c" version while an upgrade was asked for: the same message
        robot.app.bDoOTA = true;
        withVersion(robot, "c1.0.0");
        assertNotNull(waitDialog(app.getString("A5-300A48")));
        // The "c" version shows the same message and clears bDoOTA on the app.
        assertFalse(robot.app.bDoOTA);

        // a part of two digits: 1.2.10 is older than the minimum 1.3.0
        robot.app.sFWVersion = "V1.3.0";
        // Parts are compared as numbers: at the second part 2 is less than 3, so V1.2.10 counts as
        // older than the minimum V1.3.0.
        a = withVersion(robot, "V1.2.10");
        waitDialog(prompt).findViewById(R.id.llNo).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void failedSubscribeOfAReconnectIsTriedAgain() {
        Robot robot = new Robot("AA0000000009");
        MainControlActivity a = owned(robot);
        // The simulated device goes offline, and the test waits until the page's device object
        // sees that status before calling retryConnect.
        robot.device.setNetStatus(GizWifiDeviceNetStatus.GizDeviceOffline);
        Robot.waitFor(() -> robot.legee.deviceStatus == GizWifiDeviceNetStatus.GizDeviceOffline);
        a.retryConnect();
        // nRetrySubscibe reaching 1 shows that the failed subscribe was counted.
        Robot.waitFor(() -> a.nRetrySubscibe == 1);   // the robot's refusal is counted, and tried again in 3 s
    }

    @Test
    public void centreTapsAndPasswordOpenEngineeringData() {
        Robot robot = new Robot("AA0000000008");
        MainControlActivity a = page(robot);
        Robot.waitFor(() -> a.imStart.isEnabled());
        // Five taps on the centre of the dial open the password dialog.
        for (int i = 0; i < 5; i++) tap(a, 540, 540);
        Robot.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.pwd_edit) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        EditText pwd = (EditText) d.findViewById(R.id.pwd_edit);
        // A wrong password shows incorrectpwd and starts no page.
        pwd.setText("secret");
        d.findViewById(R.id.llSure).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.incorrectpwd).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
        // The accepted password starts NewEngineeringActivity.
        pwd.setText("LEGEE");
        d.findViewById(R.id.llSure).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(NewEngineeringActivity.class.getName(), intent.getComponent().getClassName());

        // The engineering page is opened from the captured intent, and after the hosting answer it
        // asks for data with the single byte 0x16.
        NewEngineeringActivity e = open(NewEngineeringActivity.class, intent);
        robot.answerHosting(0x3b, 1);
        Robot.waitFor(() -> robot.lastSent("user_command") != null);
        assertArrayEquals(new byte[]{0x16}, (byte[]) robot.lastSent("user_command"));
        // A zero-filled 88-byte 0x17 frame: bytes 4 and 5 (1, 2) read little-endian give 2 × 256 +
        // 1 = 513, bytes 60 and 61 (0x10, 0xff) give 0xff10, which as a signed short is -240, and
        // untouched fields read 0.
        byte[] frame = new byte[88];
        frame[0] = 0x17;
        frame[4] = 1;
        frame[5] = 2;
        frame[60] = 0x10;
        frame[61] = (byte) 0xff;
        robot.report("user_command", frame);
        String shown = e.tvData.getText().toString();
        assertTrue(shown.contains("leftSideSwitch: 513\n"));
        assertTrue(shown.contains("leftWheelCurrent: -240\n"));
        assertTrue(shown.contains("wPumpMotorResult: 0\n"));
    }

    @Test
    public void reportParsingRecordsValuesAndUpdatedNames() {
        // The page is built but not set up, so parsing runs with no lifecycle or connection.
        LegeeBase base = Robolectric.buildActivity(MainControlActivity.class).get();
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("remote_task", 3);
        data.put("status_sensor_health", true);
        // The first hosting byte 0x3b marks a set-key update, not a heartbeat, and the second byte
        // 7 becomes the hosting number.
        data.put("status_hosting", new byte[]{0x3b, 7, 1});
        // Only a type equal to the first user_command byte, 0x17, counts as updated.
        data.put("user_command", new byte[]{0x17, 0});
        ConcurrentHashMap<String, Object> report = new ConcurrentHashMap<String, Object>();
        report.put("data", data);
        // A "binary" entry next to "data" sets the binary update flag.
        report.put("binary", new byte[]{1, 2});
        base.getDataFromReceiveDataMap(report);
        assertEquals(3, base.data_remote_task);
        assertTrue(base.data_status_sensor_health);
        assertEquals(7, base.getHostingNum());
        assertTrue(base.isRemoteTaskUpdate() && base.isSetKeyHostingUpdate() && base.isBinaryUpdate());
        assertTrue(base.isUserCommandUpdate(0x17));
        assertFalse(base.isUserCommandUpdate(0x11) || base.isHeartBeatHostingUpdate() || base.isWorkStateUpdate());

        // The second report sets only the work-state flag and clears the others, while
        // data_remote_task keeps 3 because the report leaves it out.
        data.clear();
        data.put("status_work_state", 5);
        report.remove("binary");
        base.getDataFromReceiveDataMap(report);
        assertTrue(base.isWorkStateUpdate());
        assertFalse(base.isRemoteTaskUpdate() || base.isBinaryUpdate() || base.isSetKeyHostingUpdate());
        assertEquals(3, base.data_remote_task);
    }
}
