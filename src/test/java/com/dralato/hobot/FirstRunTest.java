/*
 * Drives the first start of the app under Robolectric: the launcher's main page, language choice,
 * region choice and the agreement page, each built from the intent the page before it started.
 * toAgreement walks that chain and keeps the language and region controllers in fields, so a test
 * can later pause and resume them and check whether they finish themselves. start idles the main
 * looper and polls the started-activity queue, so it also catches pages started after work on
 * other threads. Tests read and reset state kept on the shared application object, such as the
 * stored agreement and the exit flag.
 */
package com.dralato.hobot;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.dralato.hobot.publicfile.SharePreference;
import com.gizwits.gizwifisdk.api.GizWifiSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Proxy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    /**
     * The Robolectric application; the cast on the next line works only because the app's
     * application class is HobotApplication.
     */
    final Context ctx = RuntimeEnvironment.getApplication();
    final HobotApplication app = (HobotApplication) ctx;
    ActivityController<LanguageSelectActivity> language;
    ActivityController<RegionSelectActivity> region;

    /** Launcher start on a fresh install through language (row lang) and region (row 1) to the agreement page. */
    private PrivcyActivity toAgreement(int lang) {
        // Empties the SDK's device list before the launcher page is built.
        GizWifiSDK.sharedInstance().removeAllDevices();
        // The permission is granted through the shadow application before MainActivity is set up,
        // so its setup runs with fine location already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity main = Robolectric.buildActivity(MainActivity.class, launch()).setup().get();
        // On a first start the main page finishes itself at once, and the next started page must
        // be the language list.
        assertTrue(main.isFinishing());
        language = start(LanguageSelectActivity.class, main);
        LanguageSelectActivity ls = language.get();
        ListView list = ls.languageNameListView;
        // Exactly two languages are offered; row 1 is Traditional Chinese, shown in English and in
        // its own script, so toAgreement(1) picks it and toAgreement(0) picks the other row.
        assertEquals(2, list.getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Traditional Chinese", text(row, R.id.item_name));
        assertEquals("繁體中文", text(row, R.id.item_name_self));
        shadowOf(list).performItemClick(lang);
        ls.btnNext.performClick();
        region = start(RegionSelectActivity.class, ls);
        // Region row 1 is always chosen; the first test checks that this sets both the region
        // index and the domain to 1.
        shadowOf(region.get().regionNameListView).performItemClick(1);
        region.get().btnNext.performClick();
        return start(PrivcyActivity.class, region.get()).get();
    }

    /**
     * The launcher intent from the package manager, the same entry point a home screen uses, so
     * MainActivity sees a real start.
     */
    private Intent launch() {
        return ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    }

    /** Sets up the activity that from started (also from a background thread), waiting up to 10 s. */
    static <T extends Activity> ActivityController<T> start(Class<T> c, Activity from) {
        // Up to 200 rounds of idling the main looper and checking the queue, with a 50 ms sleep
        // after each empty check: 200 × 50 ms gives the 10 s limit.
        Intent in = null;
        for (int i = 0; in == null && i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            in = shadowOf(from).getNextStartedActivity();
            // An interrupt ends the wait early, and the assert below then reports the page as not
            // started.
            if (in == null) try { Thread.sleep(50); } catch (InterruptedException e) { break; }
        }
        assertNotNull(c.getSimpleName() + " not started", in);
        // Checks the class named in the intent, so a different page being started fails here
        // rather than later.
        assertEquals(c.getName(), in.getComponent().getClassName());
        // The page is built from the captured intent, so any extras the previous page put on it
        // reach the new one.
        return Robolectric.buildActivity(c, in).setup();
    }

    /**
     * The view found under id must be a TextView, or the cast throws ClassCastException.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunLeadsToMainPageAndSecondStartStaysThere() {
        PrivcyActivity privacy = toAgreement(1);
        // After row 1 is chosen, the language page's own title is already in Traditional Chinese.
        assertEquals("選擇語言", language.get().toolbar_title.getText().toString());
        assertEquals(1, app.nCurrentRegionIndex);
        assertEquals(1, app.nCurrentDomain);
        // The agreement web view has loaded the page for the chosen language and region.
        assertEquals("http://docs.vendor.example/manuals/privacy_tw.html",
                shadowOf(privacy.webView).getLastLoadedUrl());
        privacy.findViewById(R.id.btnok).performClick();
        assertTrue(privacy.isFinishing());
        // Accepting stores "Y" as the agreement through SharePreference.
        assertEquals("Y", SharePreference.getInstance(ctx).getAgree());
        // Pausing and resuming the earlier pages runs their resume code: the region page then
        // finishes itself, while the language page starts the main page.
        region.pause().resume();
        assertTrue(region.get().isFinishing());
        language.pause().resume();
        MainActivity main = start(MainActivity.class, language.get()).get();
        assertEquals("我的機器人", main.toolbar_title.getText().toString());

        // A second launch after the agreement was stored keeps the main page open and starts
        // nothing else.
        main = Robolectric.buildActivity(MainActivity.class, launch()).setup().get();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void failingImageOfThePageShowsNoError() {
        PrivcyActivity privacy = toAgreement(0);
        // Dialogs shown so far are counted first, so only a dialog added by the error would change
        // the total.
        int shown = ShadowDialog.getShownDialogs().size();
        // Every call on this proxy request answers false, so the page's client sees a request that
        // is not for the main frame.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false);   // isForMainFrame() false
        WebResourceError notFound = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "not found"; }
        };
        // The error is passed straight to the page's WebViewClient; the progress dialog stays up
        // and no error dialog is added.
        shadowOf(privacy.webView).getWebViewClient().onReceivedError(privacy.webView, image, notFound);
        assertTrue(privacy.progressDialog.isShowing());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void cancelAgreementClosesSetupAndANewStartKeepsTheLanguage() {
        PrivcyActivity privacy = toAgreement(1);
        privacy.findViewById(R.id.btncancel).performClick();
        // The first cancel is dismissed with llNo, which leaves the agreement page open.
        ShadowDialog.getLatestDialog().findViewById(R.id.llNo).performClick();
        assertFalse(privacy.isFinishing());
        privacy.findViewById(R.id.btncancel).performClick();
        // The second cancel is confirmed with llSure, which sets the app's exit flag and finishes
        // the page.
        ShadowDialog.getLatestDialog().findViewById(R.id.llSure).performClick();
        assertTrue(app.bExitApp);
        assertTrue(privacy.isFinishing());
        // Declining leaves the stored agreement as an empty string instead of "Y".
        assertEquals("", SharePreference.getInstance(ctx).getAgree());
        region.pause().resume();
        language.pause().resume();
        assertTrue(region.get().isFinishing());
        assertTrue(language.get().isFinishing());
        // ShadowProcess records the kill of the app's own pid instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The application object outlives the kill inside the test, so the flag is reset by hand
        // to act like a new process.
        app.bExitApp = false;   // a new process
        // Built with no intent and no row clicked: Next still uses language index 1 saved by the
        // first run, so the region page title comes up in Traditional Chinese.
        LanguageSelectActivity again = Robolectric.buildActivity(LanguageSelectActivity.class).setup().get();
        again.btnNext.performClick();
        assertEquals(1, app.nCurrentLanguageIndex);
        assertEquals("選擇地區", start(RegionSelectActivity.class, again).get().toolbar_title.getText().toString());
    }
}
