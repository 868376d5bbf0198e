/*
 * Base activity that, on creation, forces font scale 1, picks a display density fitting a minimum
 * dp area, registers itself with the application as network listener and records whether the phone
 * is online. It offers a toolbar whose back arrow finishes and whose home icon confirms before
 * returning to MainActivity, plus static helpers for network type, 2.4 GHz Wi-Fi detection, a
 * blocking Wi-Fi scan, app restart, dp/px conversion and foreground checks. initToolbarView must
 * run before initToolbarEvent, and bPhoneOnline follows the phoneOnline and phoneOffline
 * callbacks.
 */
package com.dralato.hobot;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class HobotAppCompatActivity extends AppCompatActivity implements NetworkListener {
   public static final int nMinScreenHeight = 570; // minimum screen height 570dps
    public  static  final  int nMinScreenWidth = 330; // minimum screen width 330dps
    public static final String LOGCAT = "8888";
    /**
     * Static, so one flag serves every scanWifiDevice call; the scan receiver sets it and
     * scanWifiDevice clears it after a completed wait.
     */
    static boolean bScanWifiReady = false;
    Toolbar toolbar;
    TextView toolbar_title;
    ImageView ivHome;
    HobotApplication m_app;
    long lastClickTime = 0;
    boolean bPhoneOnline = false;
    boolean bSmallDisplay = false;
    public boolean bInitDisplay = false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

        // Runs right after super.onCreate so that views inflated later use the adjusted density
        // and font scale.
        adjustFontScale( getResources().getConfiguration());

        m_app = (HobotApplication) getApplication();
        m_app.setNetworkListener(this);
        bPhoneOnline = checkNetwork(this);
    }

    /**
     * Resets the font scale to 1 and picks a density so that the screen
     * holds at least the minimum height and width in dp.
     * @param configuration
     */
    public void adjustFontScale(Configuration configuration) {
        Log.d(LOGCAT, "fontScale=" + configuration.fontScale);
        Log.d(LOGCAT, "font too big. scale down...");

        // Reset first because scaledDensity below is derived from it, which makes text scale equal
        // to density; the caller's configuration object is changed in place.
        configuration.fontScale = (float) 1;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = getWindowManager();
        wm.getDefaultDisplay().getMetrics(metrics);
        int nHeight = metrics.heightPixels;
        int nWidth = metrics.widthPixels;
        // Current size in dp (px * 160 / dpi); these values are only logged.
        int nTotalDP = (nHeight * 160)/metrics.densityDpi;
        int nTotalWidthDP = (nWidth * 160)/metrics.densityDpi;
        Log.d(LOGCAT, "width=" + nWidth + ",height=" + nHeight + " nTotalDP=" + nTotalDP
                + "nTotalWidthDP=" + nTotalWidthDP);


        metrics.scaledDensity = configuration.fontScale * metrics.density;
        // density at which the screen height is exactly the minimum height in dp
        int nNewDensityDpi = (nHeight * 160 ) / nMinScreenHeight;
         // density at which the screen width is exactly the minimum width in dp
        int nNewWidthDpi = (nWidth * 160 )/nMinScreenWidth;
        // Keep the smaller density so both minimums fit: for 1080x1920 px, height gives
        // 1920*160/570 = 538 and width gives 1080*160/330 = 523, so 523 is used, showing 330 dp
        // wide and 587 dp tall.
        if (nNewDensityDpi > nNewWidthDpi)
        {
             nNewDensityDpi =  nNewWidthDpi;
        }
        Log.d(LOGCAT, "nNewdensityDpi=" + nNewDensityDpi + "nNewWidthDDP=" +
                (nWidth * 160)/nNewDensityDpi);
        configuration.densityDpi = nNewDensityDpi ;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }


    /**
     * Needs the layout already set, since it finds views by id, and must precede initToolbarEvent,
     * which uses toolbar and ivHome.
     */
    protected void initToolbarView() {
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ivHome = (ImageView) findViewById(R.id.ivHome);
    }

    protected void initToolbarEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ivHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitBindMesasage();
            }
        });
    }

    protected void showExitBindMesasage() {
        EditText edtReason = new EditText (this);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(edtReason).create();
        // Touching outside is disabled, so only No (close) or Sure (close, then backMainPage)
        // dismisses the dialog.
        dialog.setCanceledOnTouchOutside(false);
        // show() comes first because the dialog's content is built on show; setContentView then
        // swaps the builder's EditText for alert_confirm, whose views are found through the
        // window.
        dialog.show();
        final Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(attributes);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView textView = (TextView) window.findViewById(R.id.err_message);
        textView.setText(m_app.getString("A609A01"));
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                backMainPage();
            }
        });
    }

    protected void backMainPage() {
        Log.d(LOGCAT, " backMainPage");
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are finished and that
        // instance gets the intent in onNewIntent instead of being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
        finish();
    }
    /*
	 * 判断当前网络状态
	 */
public boolean checkNetwork(Context context) {

        // 获得网络连接管理器
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which counts as offline; a network that exists but is
        // still connecting also gives false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Checks only the active network's type and is false when there is none; isMobile does the
     * same for cellular.
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }



    public static boolean isWifiSupport24G(Context context) {
        /** 1、获取wifi管理器 */
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        /** 2、拿到WifiInfo类型连接信息 */
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        /** 3、获取SSID */
        String myssid = wifiInfo.getSSID();

        // getSSID wraps a readable name in double quotes, so the first and last characters are
        // dropped; null or a value of two characters or fewer becomes empty.
        if (myssid != null && myssid.length()>2)
            myssid = myssid.substring(1, myssid.length()-1);
        else
        {
            // invalid SSID
            myssid = "";
        }

        /** 4、获取频率 */
        int myfreq = wifiInfo.getFrequency();

        Log.d(LOGCAT, "WIFI SSID=" + myssid);
        Log.d(LOGCAT, "WIFI Freq=" + myfreq);
        // Frequencies strictly between 2400 and 2500 MHz are the 2.4 GHz band: 2437 returns true
        // here, while a 5 GHz link such as 5180 falls through to the scan check.
        if (myfreq > 2400 && myfreq < 2500 ) {
            Log.d(LOGCAT, "You are using a 2.4G wifi router");

            return true;
        }

        // With a 5 GHz link, a cached scan result with the same SSID in the 2.4 GHz band still
        // gives true; the list only reflects the last completed scan, such as one from
        // scanWifiDevice.
        List<ScanResult> scanResults = wifiManager.getScanResults();
        Log.d(LOGCAT, "Scanresult number: " + scanResults.size());
        for (ScanResult sr: scanResults)
        {
            Log.d(LOGCAT, "SSID: " + sr.SSID);
            Log.d(LOGCAT, "Freq: " + sr.frequency);
            if (sr.SSID.equals(myssid))
            {
                if (sr.frequency > 2400 && sr.frequency < 2500) {
                    Log.d(LOGCAT, "This is a 2.4G/5G wifi router");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts a Wi-Fi scan and blocks the calling thread, polling every 100 ms, until the
     * scan-results broadcast sets bScanWifiReady or about 10 seconds pass.
     */
    public static void scanWifiDevice(Context context) {
        //获取WifiManager
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                bScanWifiReady = true;
            }
        };
        // The receiver is registered before startScan so the broadcast for this scan cannot arrive
        // before anything is listening.
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();

        int nCount = 0;
        while (!bScanWifiReady) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            nCount ++;
            // Stops once nCount passes 101, after about 10.2 seconds; each pass counts, even one
            // whose sleep was interrupted.
            if (nCount > 101) {
                Log.d(LOGCAT, "Timeout with wifi scan not ready!");
                break;
            }
        }
        // Unregistered on both success and timeout, so the receiver does not outlive the call.
        context.unregisterReceiver(receiver);
        if (bScanWifiReady)
        {
            // nCount/10 is integer division, so 35 polls log as 3 sec.
            Log.d(LOGCAT, "Wifi scan ready for " + (nCount/10) + " sec");
            // Cleared so the next call waits for a new broadcast.
            bScanWifiReady = false;
        }


    }

    public static boolean isMobile(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    @Override
    public void phoneOnline() {

        if (bPhoneOnline == true)
            return;
        bPhoneOnline = true;

    }

    @Override
    public void phoneOffline() {
        if (bPhoneOnline == false)
            return;
        bPhoneOnline = false;
    }

    public static void doRestart(Context context) {

            // Builds an intent that starts the launcher activity as the root of a new, cleared
            // task, then ends the process so the app starts over with fresh state.
            Intent intent = Intent.makeRestartActivityTask(context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName()).getComponent());
            context.startActivity(intent);
            Runtime.getRuntime().exit(0);

    }

    /** *根据手机的分辨率从 dp 的单位 转成为 px(像素) */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to nearest: 10 dp at density 2.75
        // is 27.5 + 0.5 = 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /*** 根据手机的分辨率从 px(像素) 的单位 转成为 dp */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in reverse: 100 px at density 2.75 is 36.36 + 0.5, cast to 36 dp.
        return (int) (pxValue / scale + 0.5f);
    }




    /**
     * Finds the process named after the package and returns true only when its importance is not
     * IMPORTANCE_FOREGROUND; when no process matches, it returns false.
     */
    public boolean isBackground(Context context) {
        // Get the Activity Manager
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Get the list of running app processes.
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();

        // Find this app's process and check whether it is in the foreground.
        for (ActivityManager.RunningAppProcessInfo appProcess : runningProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                Log.i(context.getPackageName(), "此appimportace ="
                        + appProcess.importance
                        + ",context.getClass().getName()="
                        + context.getClass().getName());
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Log.i(context.getPackageName(), "处于后台"
                            + appProcess.processName);
                    return true;
                } else {
                    Log.i(context.getPackageName(), "处于前台"
                            + appProcess.processName);
                    return false;
                }
            }
        }
        return false;
    }
}
