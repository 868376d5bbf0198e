/*
 * Covers the cleaning record list and the single record page. Records are inserted straight into
 * RecordDB, each with a small PNG map file. The list should show only the active robot's records,
 * newest first. The record page loads the map and shares it through a content URI. Sharing is
 * enabled only while the phone reports a connected network. setUp makes a robot with MAC AA11 the
 * active device, so records stored under other MACs are left out of the list.
 */
package com.dralato.hobot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class RecordListActivityTest {
    HobotApplication app;
    RecordDB db;

    @Before
    public void setUp() {
        app = (HobotApplication) RuntimeEnvironment.getApplication();
        db = new RecordDB(app);
        app.activeLEGEEDevice = new LEGEE();
        app.activeLEGEEDevice.macAddress = "AA11";
    }

    /**
     * Writes a 4 by 4 PNG named after the digits of the date, so 2024-01-03 10:00 becomes
     * 202401031000.png. It then stores a record pointing at that file with 30 as its spent time
     * and returns the new database id.
     */
    long add(String mac, String date, String area) throws Exception {
        File f = new File(app.getFilesDir(), date.replaceAll("\\D", "") + ".png");
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        CleanRecord cr = new CleanRecord();
        cr.setDATETIME(date);
        cr.setAREA(area);
        cr.setSPENTTIME("30");
        cr.setMAC(mac);
        cr.setLOCATION(f.getPath());
        return db.insertData(db, cr).getID();
    }

    /**
     * The record to show is chosen by the long extra id; an id with no row is the case
     * missingIdShowsNoMap checks.
     */
    RecordActivity openRecord(long id) {
        return Robolectric.buildActivity(RecordActivity.class,
                new Intent(app, RecordActivity.class).putExtra("id", id)).setup().get();
    }

    void setOnline(boolean on) {
        // Replaces the active network info with a connected or disconnected Wi-Fi one. The
        // broadcast and the looper run then let registered connectivity receivers react before the
        // caller asserts.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, on));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listOpensRecordWhoseMapIsShared() throws Exception {
        add("AA11", "2024-01-01 10:00", "10");
        // A BB22 record with area 99 is added so the list can be seen to leave it out: only two
        // rows, with the newest AA11 record first.
        add("BB22", "2024-01-02 10:00", "99");
        long newer = add("AA11", "2024-01-03 10:00", "20");
        RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class).setup().get();
        ListView lv = (ListView) list.findViewById(R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, lv.getAdapter().getCount());
        String[] dates = {"2024-01-03 10:00", "2024-01-01 10:00"}, areas = {"20", "10"};
        for (int i = 0; i < 2; i++) {
            // getChildAt reads the laid-out rows, so these checks cover what the list actually
            // displays.
            assertEquals(dates[i], ((TextView) lv.getChildAt(i).findViewById(R.id.tvDate)).getText().toString());
            assertEquals(app.getString("A001T18") + " " + areas[i], ((TextView) lv.getChildAt(i).findViewById(R.id.tvArea)).getText().toString());
            assertEquals(app.getString("A001T19") + " 30", ((TextView) lv.getChildAt(i).findViewById(R.id.tvTime)).getText().toString());
        }
        shadowOf(lv).performItemClick(0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), next.getComponent().getClassName());

        RecordActivity rec = Robolectric.buildActivity(RecordActivity.class, next).setup().get();
        assertNotNull(rec.mapView.getDrawable());
        rec.btnShare.performClick();
        Intent chooser = shadowOf(rec).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.dralato.hobot.FileProvider", uri.getAuthority());
        // The path ends with the file name add() derived from the newer record's date.
        assertTrue(uri.getPath().endsWith("/202401031000.png"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Row 0 is the newest record, so the started page must carry its id.
        assertEquals(newer, next.getLongExtra("id", -1));
    }

    @Test
    public void shareFollowsThePhoneNetwork() throws Exception {
        RecordActivity rec = openRecord(add("AA11", "2024-01-01 10:00", "10"));
        // The share label should take this disabled colour while offline and lose it once back
        // online.
        int grey = app.getResources().getColor(R.color.disabledFontcolor);
        assertTrue(rec.btnShare.isEnabled());
        setOnline(false);
        assertFalse(rec.btnShare.isEnabled());
        assertEquals(grey, rec.tx_share.getCurrentTextColor());
        setOnline(true);
        assertTrue(rec.btnShare.isEnabled());
        assertNotEquals(grey, rec.tx_share.getCurrentTextColor());
    }

    @Test
    public void missingIdShowsNoMap() {
        // Id 999 is never inserted, so the page shows no map, stays open, and a share click starts
        // nothing.
        RecordActivity rec = openRecord(999L);
        assertNull(rec.mapView.getDrawable());
        assertFalse(rec.isFinishing());
        rec.btnShare.performClick();   // nothing to share
        assertNull(shadowOf(rec).getNextStartedActivity());
    }
}
