/*
 * Tests the map page: after owning the robot it asks for the static map, checks the map's CRC and
 * asks again on a mismatch, places and draws the map, draws the live map from binary scan records,
 * drives start, pause and home, and saves a finished cleaning record as a PNG and a database row.
 * Helpers build a run-length map of 40 columns with its CRC, the 0x11 configuration reply and the
 * 0x13 data packets, and count how many times the robot was sent a given command by its hex text.
 * Drawing is checked through the draw history that Robolectric's legacy canvas keeps, not through
 * pixels.
 */
package com.dralato.hobot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gizwits.opensource.appkit.utils.HexStrUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMapActivityTest {
    /**
     * ARGB colours the tests look for in the page's layers: wall, floor, robot and swept area.
     */
    static final int WALL = 0xFFCFD8E9, FLOOR = 0xFFEAEEF5, ROBOT = 0xFF00CFFF, SWEPT = 0xFFA0E6FF;
    Robot robot;
    ActivityController<MainMapActivity> c;

    /** Opens the map page (with the intent, if any) and owns the robot; the page has asked for the static map. */
    MainMapActivity open(Intent intent) {
        c = Robolectric.buildActivity(MainMapActivity.class, intent).setup();
        robot.answerHosting(0x3b, 1);
        // Waits until the page's first request has been written exactly once.
        Robot.waitFor(() -> asks("109968") == 1);
        return c.get();
    }

    void place(int workState) {
        // Every test uses the same robot id, and the work state is set before the page opens, so
        // the page reads it in its first status.
        robot = new Robot("AA0000000008");
        robot.device.setDataPoint("status_work_state", workState);
    }

    MainMapActivity open(int workState) {
        place(workState);
        return open(null);
    }

    @After
    public void tearDown() {
        c.pause().stop().destroy();
    }

    int asks(String hex) {
        int n = 0;
        for (Map<String, Object> m : robot.device.getWrittenCommands()) {
            // Each written user_command is turned into hex and compared with hex, so only exact
            // frames are counted.
            if (m.get("user_command") != null && hex.equals(HexStrUtils.bytesToHexString((byte[]) m.get("user_command")))) n++;
        }
        return n;
    }

    static byte[] map() {
        return map(40);
    }

    /** A 40-column map compressed in runs (bits 7..2 length, bits 1..0 value 0/4/7/8): walls round floor. */
    static byte[] map(int rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 40 << 2 | 2 = 162: a run of 40 cells with value index 2, the wall; index 1 is floor.
        // With 40 rows the map is 1 + 38 × 3 + 1 = 116 bytes.
        out.write(40 << 2 | 2);
        for (int r = 1; r < rows - 1; r++) {
            out.write(1 << 2 | 2);
            out.write(38 << 2 | 1);
            out.write(1 << 2 | 2);
        }
        out.write(40 << 2 | 2);
        return out.toByteArray();
    }

    static int crc(byte[] data) {
        int sum = 0;
        // Adding signed bytes and keeping the low 8 bits gives the same result as an unsigned sum
        // modulo 256.
        for (byte b : data) sum += b;
        return sum & 0xFF;
    }

    void reportConfig(int columns, int crc) {
        // Byte 2 holds the column count, 3 the rows, 5 and 6 the offsets, 11 the map length (one
        // byte, 116 here) and 13 the CRC.
        robot.report("user_command", new byte[]{0x11, (byte) 0x99, (byte) columns, 40, 50, -20, -20,
                4, 3, 2, 1, (byte) map().length, 0, (byte) crc});
    }

    /** The map in two 0x13 packets: [1] packet number, [2..3] length, data from [4]. */
    void reportMapData() {
        reportMapData(map());
    }

    void reportMapData(byte[] m) {
        // Packets of at most 64 bytes: the 116-byte map goes as packet 0 with 64 bytes and packet
        // 1 with 52; byte 3 stays 0 as the high byte of the length.
        for (int p = 0, at = 0; at < m.length; p++, at += 64) {
            int len = Math.min(64, m.length - at);
            byte[] frame = new byte[4 + len];
            frame[0] = 0x13;
            frame[1] = (byte) p;
            frame[2] = (byte) len;
            System.arraycopy(m, at, frame, 4, len);
            robot.report("user_command", frame);
        }
    }

    /** Whether a rectangle, oval or polygon in that colour was drawn on the layer (the canvas history of Robolectric's default graphics mode). */
    static boolean drawn(CBitmap layer, int color) {
        // Shadow.extract returns the legacy canvas shadow, whose history records each rect, oval
        // and path drawn together with its paint.
        ShadowLegacyCanvas h = (ShadowLegacyCanvas) Shadow.extract(layer.canvas);
        for (int i = 0; i < h.getRectPaintHistoryCount(); i++) if (h.getDrawnRect(i).paint.getColor() == color) return true;
        for (int i = 0; i < h.getOvalPaintHistoryCount(); i++) if (h.getDrawnOval(i).paint.getColor() == color) return true;
        for (int i = 0; i < h.getPathPaintHistoryCount(); i++) if (h.getDrawnPathPaint(i).getColor() == color) return true;
        return false;
    }

    @Test
    public void deviceNextOpensMapThatDrawsTheStaticMap() {
        place(5);
        // Starts from the control page with work state 5 so Next opens the map page; the control
        // page is paused and stopped before the map page opens.
        ActivityController<MainControlActivity> page = Robolectric.buildActivity(MainControlActivity.class).setup();
        robot.answerHosting(0x3b, 1);
        page.get().btnNext.performClick();
        Robot.waitFor(() -> shadowOf(page.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(page.get()).getNextStartedActivity();
        page.pause().stop();
        MainMapActivity a = open(next);
        assertTrue(a.mapView.getWidth() > 0);
        reportConfig(40, crc(map()));
        // A config whose CRC matches makes the page ask once for the map data.
        assertEquals(1, asks("12aa68"));
        reportMapData();
        // Once the data arrives the view shows the Hobot's view bitmap, with walls and floor drawn
        // on their layers.
        assertTrue(a.mapView.bitmap == a.hobot.bitmapForView);
        assertTrue(drawn(a.hobot.bitmapWall, WALL) && drawn(a.hobot.bitmapScanned, FLOOR));
        page.destroy();
    }

    @Test
    public void badCrcAsksThreeMoreTimesThenGoesOnWithoutMap() {
        MainMapActivity a = open(1);
        // The CRC is off by one, so every delivery fails the check: the first ask plus three more
        // gives four, then the page stops asking.
        reportConfig(40, crc(map()) + 1);
        for (int i = 1; i <= 4; i++) {
            assertEquals(i, asks("12aa68"));
            assertTrue(!a.hobot.bStart);
            reportMapData();
        }
        assertEquals(4, asks("12aa68"));
        assertTrue(!drawn(a.hobot.bitmapWall, WALL));
        // After the fourth failure the page starts the live map with no walls drawn.
        assertTrue(a.hobot.bStart);   // live map of the cleaning robot
    }

    @Test
    public void noMapReplyGoesOnAtOnce() {
        MainMapActivity a = open(1);
        // Zero columns means no map: the page asks for no data and starts the live map at once.
        reportConfig(0, 0);
        assertEquals(0, asks("12aa68"));
        assertTrue(a.hobot.bStart);
    }

    @Test
    public void mapWithFewerRowsThanColumnsIsPlacedAlikeBothWays() {
        MainMapActivity a = open(1);
        byte[] m = map(20);
        // A map 40 columns wide and 20 rows high with both offsets 0.
        robot.report("user_command", new byte[]{0x11, (byte) 0x99, 40, 20, 50, 0, 0, 4, 3, 2, 1, (byte) m.length, 0, (byte) crc(m)});
        reportMapData(m);
        // No offsets: the map's corner lies a quarter of the square view in from the left and from the top.
        ShadowLegacyCanvas h = (ShadowLegacyCanvas) Shadow.extract(a.hobot.bitmapWall.canvas);
        // The least left and top over all wall rectangles give the map's drawn corner.
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE;
        for (int i = 0; i < h.getRectPaintHistoryCount(); i++) {
            left = Math.min(left, h.getDrawnRect(i).left);
            top = Math.min(top, h.getDrawnRect(i).top);
        }
        assertEquals(left, top, 0.01f);
    }

    @Test
    public void liveMapGoesOnAfterAPauseOfTheCleaning() {
        MainMapActivity a = open(1);
        reportConfig(40, crc(map()));
        reportMapData();
        assertTrue(a.hobot.bStart);
        // A pause followed by scanning leaves the live map running.
        a.hobot.doAutoCleanTask(0, Hobot.WORK_STATE_PAUSE);
        a.hobot.doAutoCleanTask(0, Hobot.WORK_STATE_SCANNING);
        assertTrue(a.hobot.bStart);
    }

    static byte[] scan(int... p) {
        // Each record takes 7 ints and fills 18 bytes: a zero short, six shorts, a zero short, the
        // type byte and a zero byte; p.length must be a multiple of 7.
        ByteBuffer b = ByteBuffer.allocate(18 * p.length / 7).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < p.length; i += 7) {
            b.putShort((short) 0);
            for (int j = 0; j < 6; j++) b.putShort((short) p[i + j]);
            b.putShort((short) 0).put((byte) p[i + 6]).put((byte) 0);
        }
        return b.array();
    }

    @Test
    public void scanRecordsOfCleaningRobotDrawSweptAreaAndRobot() {
        MainMapActivity a = open(1);
        reportConfig(40, crc(map()));
        reportMapData();
        assertTrue(!drawn(a.hobot.bitmapAll, ROBOT) && !drawn(a.hobot.bitmapAll, SWEPT));
        // right laser X,Y, left laser X,Y, robot X,Y (mm), record type
        robot.device.reportBinary(scan(300, 300, -300, 300, 0, 0, 0x01, 300, 0, -300, 0, 0, -200, 0x01));
        // Two records move the robot from (0, 0) to (0, -200) mm; the drawing is polled for, not
        // asserted at once.
        Robot.waitFor(() -> drawn(a.hobot.bitmapAll, ROBOT) && drawn(a.hobot.bitmapAll, SWEPT));
    }

    @Test
    public void buttonsSendStartPauseHomeAndFollowTheTask() {
        MainMapActivity a = open(5);
        reportConfig(0, 0);
        HobotApplication app = robot.app;
        assertEquals(app.getString("A001T20"), a.btnStart.getText().toString());
        // Start sends remote_task 0; a report of task 0 with work state 1 turns the label to
        // A001T21.
        a.btnStart.performClick();
        assertEquals(0, robot.lastSent("remote_task"));
        Map<String, Object> r = new HashMap<String, Object>();
        r.put("remote_task", 0);
        r.put("status_work_state", 1);
        robot.report(r);
        assertEquals(app.getString("A001T21"), a.btnStart.getText().toString());
        // Pressed while running it sends 9, and work state 6 turns the label back to A001T20.
        a.btnStart.performClick();
        assertEquals(9, robot.lastSent("remote_task"));
        robot.report("status_work_state", 6);
        assertEquals(app.getString("A001T20"), a.btnStart.getText().toString());
        // Home sends 4, and a report of task 4 with state 4 leaves the label at A001T20.
        a.btnHome.performClick();
        assertEquals(4, robot.lastSent("remote_task"));
        r.put("remote_task", 4);
        r.put("status_work_state", 4);
        robot.report(r);
        assertEquals(app.getString("A001T20"), a.btnStart.getText().toString());
    }

    @Test
    public void cleaningRecordFetchesItsMapAndSavesPngAndRow() throws Exception {
        MainMapActivity a = open(5);
        reportConfig(0, 0);
        // 39 bytes in all: 125 s is stored as 2 minutes, result 2 as the status, the last int
        // (16909060) as the map code, and date bytes 3, 5, 14, 30 with year 2024 name the PNG
        // 202403051430.png.
        ByteBuffer f = ByteBuffer.allocate(39).order(ByteOrder.LITTLE_ENDIAN);
        f.put((byte) 0x15).put((byte) 0).putShort((short) map().length).putInt(125)   // 2 min 5 s
                .put((byte) 5).put((byte) 2).put((byte) 0).put((byte) crc(map()))      // map index, result, mode, CRC
                .putInt(0).putInt(0).putFloat(12.5f)                                  // dock, robot, area
                .putShort((short) 2024).put(new byte[]{3, 5, 14, 30, -20, -20, 40, 40, 50}).putInt(16909060);
        robot.report("user_command", f.array());
        // The record makes the page ask once for that record's map, and the data sent after it is
        // drawn on the wall layer.
        assertEquals(1, asks("12aa05"));
        reportMapData();
        assertTrue(drawn(a.hobot.bitmapWall, WALL));
        // The row is read back by the robot's MAC, and the database is closed before the
        // assertions.
        RecordDB db = new RecordDB(a);
        List<CleanRecord> rows = db.getAllDataByMac(db, "AA0000000008");
        db.close();
        assertEquals(1, rows.size());
        CleanRecord cr = rows.get(0);
        File png = new File(a.getFilesDir(), "202403051430.png");
        assertEquals("2024-03-05 14:30 12.5 2 2 16909060 " + png.getAbsolutePath(), cr.getDATETIME() + " " + cr.getAREA()
                + " " + cr.getSPENTTIME() + " " + cr.getSTATUS() + " " + cr.getMAPCODE() + " " + cr.getLOCATION());
        byte[] b;
        Bitmap saved = BitmapFactory.decodeByteArray(b = Files.readAllBytes(png.toPath()), 0, b.length);
        // The saved PNG has the map view's width, so it is a picture of the view.
        assertEquals(a.mapView.getWidth(), saved.getWidth());
    }
}
