/*
 * Tests DeviceSettingActivity against a Robot helper and a local HTTPS file host. It covers the
 * status icons and their dialogs, rename and reset, and the firmware update from download through
 * packet transfer to the reboot. startHost runs once for the class: it builds a key store with
 * keytool and serves the shared files map under /legee_document/. Each test clears that map,
 * creates a new Robot, and serves only what it needs through serveInfo. open sets the robot's data
 * points, builds the page and waits for its main state, and tearDown ends whatever open built.
 */
package com.dralato.hobot;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralato.hobot.publicfile.SharePreference;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings page against the stand-in robot and a local firmware host: the hosts file given to
 * the test JVM (pom.xml) points www.firmware-host.example at 127.0.0.1, served here over HTTPS on
 * port 443 with a certificate made for the test and trusted by the test JVM's HTTPS connections.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingActivityTest {
    static HttpsServer server;
    static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    static final byte[] FW = new byte[1200];

    Robot robot;
    ActivityController<DeviceSettingActivity> c;
    HobotApplication app;

    @BeforeClass
    public static void startHost() throws Exception {
        // The temp file is deleted at once so that keytool creates the key store itself at that
        // path.
        File store = File.createTempFile("firmware-host", ".p12");
        store.delete();
        char[] pass = "secret".toCharArray();
        // The certificate names the host both as its CN and as a DNS subject alternative name,
        // which host name checks compare against.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                "-storetype", "PKCS12", "-storepass", "secret", "-keyalg", "RSA", "-alias", "host",
                "-dname", "CN=www.firmware-host.example", "-ext", "SAN=dns:www.firmware-host.example")
                .inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), pass);
        KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509");
        km.init(keys, pass);
        TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX");
        // The same key store also feeds the trust managers, so the certificate made here is
        // accepted by both client and server.
        tm.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        // The default socket factory is set for every HttpsURLConnection in this JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // 443 is the default HTTPS port, so URLs without an explicit port reach this server.
        server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/legee_document/", ex -> {
            // substring(16) removes the 16-character "/legee_document/" prefix, so
            // "/legee_document/fw.bin" looks up "fw.bin". An unknown name gets a 404 with no body.
            byte[] body = files.get(ex.getRequestURI().getPath().substring(16));
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Fills the 1200-byte image with i*7 cut to a byte, so the packet checks compare varied
        // data.
        for (int i = 0; i < FW.length; i++) FW[i] = (byte) (i * 7);
    }

    @AfterClass
    public static void stopHost() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        // The map is static and shared across tests, so each test starts with nothing served. A
        // test that never calls serveInfo gets a 404 for the info file.
        files.clear();
        robot = new Robot("AA0000000007");
        app = robot.app;
    }

    @After
    public void tearDown() {
        if (c != null) c.pause().stop().destroy();
    }

    DeviceSettingActivity open(Object... points) {
        Map<String, Object> status = new HashMap<String, Object>();
        // The version arrives as bytes padded with NULs, and the page is later expected to show it
        // as "V1.0.0". ota_mcu starts at 0.
        status.put("status_version", "V1.0.0\0\0".getBytes());
        status.put("ota_mcu", 0);
        // Extra points come as name and value pairs and override the defaults above. For example,
        // open("status_water_tank", 1) sets that one point.
        for (int i = 0; i < points.length; i += 2) status.put((String) points[i], points[i + 1]);
        robot.device.setDataPoints(status);
        c = Robolectric.buildActivity(DeviceSettingActivity.class).setup();
        // The robot's answer is given only after the page is built, and then the test waits for
        // the main job state.
        robot.answerHosting(0x3b, 1);
        Robot.waitFor(() -> c.get().view_state == NiceControlModuleBaseActivity.Control_View_State.Do_Main_Job);
        return c.get();
    }

    static void serveInfo(String version) {
        serveInfo(version, "fw.bin", FW, crc(FW));
    }

    static void serveInfo(String version, String name, byte[] fw, long crc) {
        files.put(name, fw);
        // The info is JSON with Length and CRC32 written in hex, so 1200 bytes appear as "4b0".
        // The CRC passed in can differ from the data's own.
        files.put("legee688_ota_info.txt", String.format("{\"Model\":\"LG688\",\"Version\":\"%s\",\"Date\":\"20200101\","
                + "\"Length\":\"%x\",\"CRC32\":\"%x\",\"Chksum\":\"1234\",\"Filename\":\"%s\"}",
                version, fw.length, crc, name).getBytes());
    }

    static long crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    static String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    static void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        Robot.waitFor(() -> true);
    }

    static int icon(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** Waits for a showing dialog whose view with that id shows the text of that key. */
    void waitForDialog(int id, String key) {
        waitForText(id, app.getString(key));
    }

    static void waitForText(int id, String text) {
        // Any dialog that is showing can match, not only the latest one, so another dialog opened
        // on top does not hide the match.
        Robot.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(id) instanceof TextView && ((TextView) d.findViewById(id)).getText().toString().equals(text)));
    }

    int count(String name) {
        return (int) robot.device.getWrittenCommands().stream().filter(m -> m.containsKey(name)).count();
    }

    byte[] waitForPacket(int n) {
        // n counts every written command that carries "binary", so it is the total number of
        // packets sent so far. The newest packet is returned.
        Robot.waitFor(() -> count("binary") == n);
        return (byte[]) robot.lastSent("binary");
    }

    /** Taps update, agrees to the newer version and waits for the robot to be told to enter boot mode. */
    DeviceSettingActivity startUpdate() {
        serveInfo("V1.0.1");
        DeviceSettingActivity a = agreeToUpdate();
        // The update has started once the page writes ota_mcu 2 to the robot.
        Robot.waitFor(() -> Integer.valueOf(2).equals(robot.lastSent("ota_mcu")));
        return a;
    }

    DeviceSettingActivity agreeToUpdate() {
        DeviceSettingActivity a = open();
        a.tvUpdateFW.performClick();
        // The update offer A5-300A30 must appear before it is confirmed.
        waitForDialog(R.id.err_message, "A5-300A30");
        click(R.id.llSure);
        return a;
    }

    @Test
    public void statusIconsAndDialogsFollowTheRobot() {
        DeviceSettingActivity a = open("status_water_tank", 1, "status_trash_can", 1, "status_sensor_health", true);
        // Water tank 1, trash can 1 and sensor true must show the water-empty, dustbox-full and
        // sensor-fail icons.
        assertEquals(R.drawable.map_remind_icon_water_empty, icon(a.waterboxig));
        assertEquals(R.drawable.map_remind_icon_dustbox_full, icon(a.dustig));
        assertEquals(R.drawable.map_remind_icon_sensor_fail, icon(a.sensorig));

        a.waterboxig.performClick();
        assertEquals(app.getString("A5-300T03"), text(R.id.msg_title));
        assertEquals(app.getString("A5-300A05"), text(R.id.water_empty_tv));
        assertEquals(app.getString("A5-300A06"), text(R.id.water_fail_tv));
        click(R.id.llSure);

        a.dustig.performClick();
        assertEquals(app.getString("A5-300A10"), text(R.id.dust_full_tv));
        assertEquals(app.getString("A5-300A11"), text(R.id.clean_box));
        // The confirmation sends user_command 0x34 0xbb only because the box was ticked before it.
        ShadowDialog.getLatestDialog().findViewById(R.id.checkBox_dustbox_clean).performClick();
        click(R.id.llSure);
        assertArrayEquals(new byte[]{0x34, (byte) 0xbb}, (byte[]) robot.lastSent("user_command"));

        a.sensortx.performClick();
        assertEquals(app.getString("A5-300A18"), text(R.id.sensor_content));
        ShadowDialog.getLatestDialog().findViewById(R.id.checkBox_sensor_clean).performClick();
        click(R.id.llSure);
        // Confirming with the sensor box ticked writes status_sensor_health 0 to the robot.
        assertEquals(0, robot.lastSent("status_sensor_health"));

        Map<String, Object> fine = new HashMap<String, Object>();
        fine.put("status_water_tank", 2);
        fine.put("status_trash_can", 0);
        fine.put("status_sensor_health", false);
        // A report of 2, 0 and false must switch the icons to water-fail, dustbox-normal and
        // sensor-ok. A row's text and its icon both open that row's dialog.
        robot.report(fine);
        assertEquals(R.drawable.map_remind_icon_water_fail, icon(a.waterboxig));
        assertEquals(R.drawable.map_remind_icon_dustbox_normal, icon(a.dustig));
        assertEquals(R.drawable.map_remind_icon_sensor_ok, icon(a.sensorig));
        a.dusttx.performClick();
        assertEquals(app.getString("A5-300A09"), text(R.id.dust_normal_tv));
        a.sensorig.performClick();
        assertEquals(app.getString("A5-300A14"), text(R.id.sensor_normal_tv));
    }

    @Test
    public void renameIsCheckedSavedAndShownAndResetAsksFirst() throws Exception {
        LEGEE other = new LEGEE();
        other.name = "Kitchen";
        other.macAddress = "BB0000000007";
        app.addDevice(other);
        DeviceSettingActivity a = open();

        a.tvRename.performClick();
        EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name_edit);
        name.setText("");
        // An empty name gives A5-300A47 and a name held by another robot gives A607A04. Only a
        // free name closes the dialog.
        click(R.id.llSure);
        assertEquals(app.getString("A5-300A47"), text(R.id.tvMsg));
        name.setText("Kitchen");
        click(R.id.llSure);
        assertEquals(app.getString("A607A04"), text(R.id.tvMsg));
        name.setText("Hall");
        Dialog rename = ShadowDialog.getLatestDialog();
        click(R.id.llSure);
        assertFalse(rename.isShowing());

        Thread.sleep(1100); // taps on this page within 1 s of the last are ignored
        a.tvReset.performClick();
        assertEquals(app.getString("A5-300A42"), text(R.id.err_message));
        // Reset must send nothing until its confirmation is tapped.
        assertNull(robot.lastSent("mode_reset_default"));
        click(R.id.llSure);
        assertEquals(true, robot.lastSent("mode_reset_default"));
        assertEquals(app.getString("A5-300A45"), ShadowToast.getTextOfLatestToast());

        app.readLEGEEDevice(); // the saved list, as the next start reads it
        SharePreference.getInstance(app).setAgree("Y");
        ListView list = Robolectric.buildActivity(MainActivity.class).setup().get().deviceListView;
        String shown = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown += ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvName)).getText() + ";";
        }
        // The saved list, read back, must show this robot under its new name before "Kitchen".
        assertEquals("Hall;Kitchen;", shown);
    }

    @Test
    public void firmwareUpdateRunsToTheRebootAndReportsSuccess() {
        DeviceSettingActivity a = startUpdate();
        assertEquals("V1.0.0", a.tvDeviceVersionNum.getText().toString());
        assertEquals(true, a.otaProgressDialog.isShowing());
        robot.report("ota_mcu", 3);
        // The robot's 3 must be answered with ota_mcu 4, and its 5 starts the packets.
        Robot.waitFor(() -> Integer.valueOf(4).equals(robot.lastSent("ota_mcu")));
        robot.report("ota_mcu", 5);
        for (int i = 0; i < 3; i++) {
            byte[] p = waitForPacket(i + 1);
            // 1200 bytes in 522-byte packets give 522, 522 and 156 bytes. Each packet starts with
            // 0x7C, its index, and the length low byte first, so 156 is sent as 0x9C, 0x00. That
            // slice of FW follows.
            int len = Math.min(522, FW.length - i * 522);
            assertArrayEquals(new byte[]{0x7C, (byte) i, (byte) len, (byte) (len >> 8)}, Arrays.copyOf(p, 4));
            assertArrayEquals(Arrays.copyOfRange(FW, i * 522, i * 522 + len), Arrays.copyOfRange(p, 4, p.length));
            // Expected progress is packets sent times 100 over 3, in integer division: 33, 66,
            // 100. Each reported 129 then lets the next packet go.
            int progress = (i + 1) * 100 / 3;
            Robot.waitFor(() -> a.otaProgressDialog.getProgress() == progress);
            robot.report("ota_mcu", 129);
        }
        // The fourth packet has index 3 and 14 data bytes. Bytes 4 to 7 hold, low byte first, the
        // CRC32 of the ten bytes starting at offset 8.
        byte[] sum = waitForPacket(4);
        CRC32 crc = new CRC32();
        crc.update(sum, 8, 10);
        long v = crc.getValue();
        // The info's Chksum "1234" appears as 0x34, 0x12, which is that hex value with the low
        // byte first.
        assertArrayEquals(new byte[]{0x7C, 3, 14, 0, (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24),
                14, 0, -1, -1, -1, -1, 0x34, 0x12, 0, 0}, sum);
        // After the robot reports 128, the progress dialog must be closed.
        robot.report("ota_mcu", 128);
        assertFalse(a.otaProgressDialog.isShowing());

        // Going offline and coming back with the newer version reported is what brings up
        // A5-300A36.
        robot.device.setDataPoint("status_version", "V1.0.1".getBytes());
        robot.device.setNetStatus(GizWifiDeviceNetStatus.GizDeviceOffline);
        Robot.waitFor(() -> robot.legee.deviceStatus == GizWifiDeviceNetStatus.GizDeviceOffline);
        robot.device.setNetStatus(GizWifiDeviceNetStatus.GizDeviceControlled);
        robot.answerHosting(0x3b, 1);
        waitForDialog(R.id.message, "A5-300A36");
    }

    @Test
    public void failingReplyShowsTheFailure() {
        DeviceSettingActivity a = startUpdate();
        robot.report("ota_mcu", 5);
        waitForPacket(1);
        Robot.waitFor(() -> a.otaProgressDialog.getProgress() == 33);
        // 137 reported after the first packet must end the update with A5-300A38 and close the
        // progress dialog.
        robot.report("ota_mcu", 137);
        waitForDialog(R.id.err_message, "A5-300A38");
        assertFalse(a.otaProgressDialog.isShowing());
    }

    @Test
    public void resumeOffsetOfTheRobotPicksThePacketHoldingIt() {
        // 60 packets of 522 bytes let the offset point far past the first packet.
        byte[] fw = new byte[60 * 522];
        serveInfo("V1.0.1", "fw.bin", fw, crc(fw));
        agreeToUpdate();
        Robot.waitFor(() -> Integer.valueOf(2).equals(robot.lastSent("ota_mcu")));
        robot.report("ota_mcu", 5);
        waitForPacket(1);
        // After 141 the page asks with user_command 0x3f 0x77. Bytes 2 and 3 of the reply carry
        // the offset, low byte first. 52 * 522 = 27144 is the start of packet 52, so the next
        // packet must carry index 52.
        robot.report("ota_mcu", 141);
        Robot.waitFor(() -> Arrays.equals(new byte[]{0x3f, 0x77}, (byte[]) robot.lastSent("user_command")));
        int offset = 52 * 522;
        robot.report("user_command", new byte[]{0x40, 0, (byte) offset, (byte) (offset >> 8), 0, 0});
        assertEquals(52, waitForPacket(2)[1]);
    }

    @Test
    public void downloadThatDoesNotMatchItsInfoIsReported() {
        // The info's CRC32 is one more than the data's, so the check after download fails. The
        // test expects A5-300A27, no update flag and no ota_mcu write.
        serveInfo("V1.0.1", "fw.bin", FW, crc(FW) + 1);
        DeviceSettingActivity a = agreeToUpdate();
        waitForDialog(R.id.err_message, "A5-300A27");
        assertFalse(a.otaProgressDialog.isShowing());
        assertFalse(app.bDoOTA);
        assertNull(robot.lastSent("ota_mcu"));
    }

    @Test
    public void firmwareFileIsKeptInTheFilesFolder() {
        // The info names the file "../fw.bin". The image must be saved as fw.bin inside the files
        // folder, and nothing may appear in its parent folder.
        serveInfo("V1.0.1", "../fw.bin", FW, crc(FW));
        agreeToUpdate();
        Robot.waitFor(() -> Integer.valueOf(2).equals(robot.lastSent("ota_mcu")));
        assertTrue(new File(app.getFilesDir(), "fw.bin").exists());
        assertFalse(new File(app.getFilesDir().getParentFile(), "fw.bin").exists());
    }

    @Test
    public void leavingThePageStopsTheUpdateTimer() {
        DeviceSettingActivity a = startUpdate();
        // Destroying the page must clear otaProgressTimer.
        c.pause().stop().destroy();
        c = null;
        assertNull(a.otaProgressTimer);
    }

    @Test
    public void robotThatDoesNotAnswerIsReportedAfterTheRetries() {
        DeviceSettingActivity a = startUpdate();
        // Each try waits 3 s for the robot; the retries are driven through the timer's callback.
        for (int i = 0; i < 7; i++) a.otaProcessTimeout();
        // Seven timeouts must leave seven ota_mcu writes in all, counting the first one, and end
        // with both messages joined by a newline.
        waitForText(R.id.err_message, app.getString("A5-300A38") + "\n" + app.getString("A5-300A39"));
        assertEquals(7, count("ota_mcu"));
        assertFalse(a.otaProgressDialog.isShowing());
    }

    @Test
    public void missingInfoFileEqualAndNewerVersion() throws Exception {
        DeviceSettingActivity a = open();
        a.tvUpdateFW.performClick();
        // With nothing served, fetching the info fails with A5-300A27.
        waitForDialog(R.id.err_message, "A5-300A27");
        // A served version equal to the robot's must give A5-300A28 and no update.
        serveInfo("V1.0.0");
        // Waits past the page's one-second tap guard again before the next tap.
        Thread.sleep(1100);
        a.tvUpdateFW.performClick();
        waitForDialog(R.id.message, "A5-300A28");
        assertNull(robot.lastSent("ota_mcu"));

        // The robot now reports "V1.2.10" padded with a NUL. The served "V1.3.0" must count as
        // newer, so the update offer must appear.
        robot.report("status_version", "V1.2.10\0".getBytes());
        serveInfo("V1.3.0");
        Thread.sleep(1100);
        a.tvUpdateFW.performClick();
        waitForDialog(R.id.err_message, "A5-300A30");
    }
}
