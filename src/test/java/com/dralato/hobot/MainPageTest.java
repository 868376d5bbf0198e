/*
 * Checks the main robot list page under Robolectric. Robots registered with the app appear as
 * rows. A row reads online only when the Wi-Fi SDK also holds an online device with that MAC. A
 * row click opens the control page for that robot, and a language change rewords the page once it
 * resumes. The second case checks the empty list and the three help entries, each of which opens a
 * fixed address. Both cases run the main looper after setup because SDK callbacks are posted
 * there.
 */
package com.dralato.hobot;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dralato.hobot.publicfile.SharePreference;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.dralato.hobot.FirstRunTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    final HobotApplication app = (HobotApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The SDK instance is a process-wide singleton, so devices and an onboarding robot left by
        // an earlier test are cleared first.
        GizWifiSDK.sharedInstance().removeAllDevices();
        GizWifiSDK.sharedInstance().setOnboardingDevice(null);
        SharePreference.getInstance(app).setAgree("Y");
    }

    /**
     * Registers a robot with the app only; whether its row reads online depends on a separate
     * GizWifiDevice added to the SDK.
     */
    private LEGEE robot(String name, String mac) {
        LEGEE lg = new LEGEE();
        lg.setName(name);
        lg.setMacAddress(mac);
        app.addDevice(lg);
        return lg;
    }

    /**
     * Passing null as the recycled view makes the adapter build a fresh row, so its text reflects
     * the adapter's current state, as after the language change.
     */
    private static String row(ListView list, int i, int id) {
        return FirstRunTest.text(list.getAdapter().getView(i, null, list), id);
    }

    @Test
    public void listShowsOnlineStatesOpensRobotAndFollowsLanguage() {
        LEGEE online = robot("Kitchen", "AA11");
        robot("Bedroom", "BB22");
        // Only AA11 gets an online SDK device; BB22 has none, so row 1 is expected to read
        // Offline.
        GizWifiSDK.sharedInstance().addDevice(new GizWifiDevice("AA11", "did1", true));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        // Delivers the callbacks the SDK posted on the main looper during setup before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.deviceListView;
        assertEquals(2, list.getCount());
        assertEquals("Kitchen", row(list, 0, R.id.tvName));
        assertEquals("Online", row(list, 0, R.id.tvOnline));
        assertEquals("Bedroom", row(list, 1, R.id.tvName));
        assertEquals("Offline", row(list, 1, R.id.tvOnline));

        shadowOf(list).performItemClick(0);
        Intent in = shadowOf(main).getNextStartedActivity();
        assertEquals(MainControlActivity.class.getName(), in.getComponent().getClassName());
        // The click also makes the Kitchen robot the app's active device, the very object robot()
        // returned.
        assertSame(online, app.activeLEGEEDevice);
        assertNotNull(in.getStringExtra("Token"));
        assertNotNull(in.getStringExtra("Uid"));

        main.tvLanguage.performClick();
        LanguageSelectActivity ls = start(LanguageSelectActivity.class, main).get();
        shadowOf(ls.languageNameListView).performItemClick(1);
        ls.btnNext.performClick();
        assertTrue(ls.isFinishing());
        // The new language shows only after the main page goes through pause and resume; the same
        // list view is kept, so row 0 is rebuilt from its adapter.
        c.pause().resume();
        assertEquals("我的機器人", main.toolbar_title.getText().toString());
        assertEquals("在線", row(list, 0, R.id.tvOnline));
    }

    @Test
    public void emptyListAndHelpEntriesOpenTheirUrls() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, main.deviceListView.getCount());
        main.tvHelp.performClick();
        InstructionActivity help = start(InstructionActivity.class, main).get();
        ListView list = (ListView) help.findViewById(R.id.list);
        assertEquals(3, list.getCount());
        // The first address wraps the manual's percent-encoded address as the url parameter of an
        // embedded document viewer.
        String[] urls = {
                "https://docs.google.com/gview?embedded=true&url="
                        + "http%3A%2F%2Fdocs.vendor.example%2Fmanuals%2Fuser_manual_en.pdf",
                "http://docs.vendor.example/manuals/help/faq.php?ext=en",
                "http://docs.vendor.example/manuals/help/hobotvideo.php"};
        for (int i = 0; i < 3; i++) {
            shadowOf(list).performItemClick(i);
            WebViewActivity web = start(WebViewActivity.class, help).get();
            assertEquals(urls[i], shadowOf(web.webView).getLastLoadedUrl());
        }
    }
}
