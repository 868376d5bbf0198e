/*
 * Drives the device's main control page: status reports pushed by the Gizwits SDK are parsed into
 * base-class fields, and an UPDATE_UI message is posted to a main-thread Handler. UpdateUI then
 * raises error and firmware-upgrade dialogs, redraws the clean-mode wheel and advances the
 * base-class view-state machine. Touches on the wheel image are scaled into a 1080-pixel square
 * and tested against nine quadrilaterals built in setupPolygonArray. Indices 0–7 send
 * mode_set_cleanability, and index 8 counts taps toward engineering mode. The flags
 * bStatusErrorCode, needOTA, oneTime, bHitFW and bStopUpdate are shared by the data path and the
 * dialogs, and updateUIByDevice uses them to decide which controls are enabled.
 */
package com.dralato.hobot;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralato.hobot.publicfile.SharePreference;
import com.dralato.hobot.publicfile.TinyDB;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.utils.HexStrUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 設備詳細頁，可對設備進行控制、狀態查詢
 * The page of devices detailed, where you can control and query the status for devices.
 */
public class MainControlActivity extends NoShowDialogBaseActivity {

    /**
     * Message codes for handler; each is sent as its ordinal in msg.what and mapped back through
     * values(), so reordering the constants changes which action a pending message triggers.
     */
    private enum handler_key {
        UPDATE_UI,
        DISCONNECT,
        UNBOUND,
        TOCONTROL,
        SHOW_ERROR_CODE,
        SHOW_UPGRADE_FW,
        SHOW_HIT_UPGRADE_FW,
        SHOW_HIT_SUGGEST_UPGRADE_FW,
        SHOW_Engineering_MODE,
        DIRECT_SHOW_Engineering_MODE,
        TOAST
    }

    /**
     * Values of data_mode_set_cleanability matched in updateCleanMode; they equal the region
     * indices 0–7 returned by getModeCleanSelect, so a touched region's index is sent as the mode
     * unchanged.
     */
    private static final int CLEAN_MODE_STANDARD = 0;
    private static final int CLEAN_MODE_STRONG = 1;
    private static final int CLEAN_MODE_ECO = 2;
    private static final int CLEAN_MODE_PET = 3;
    private static final int CLEAN_MODE_KITCHEN = 4;
    private static final int CLEAN_MODE_POLISH = 5;
    private static final int CLEAN_MODE_RUG = 6;
    private static final int CLEAN_MODE_CUSTOMER = 7;


    SharePreference sh;
    private TextView deviceName;
    TextView device,deviceStatus;
    int type = -1;
    ImageView imSchedule,imHistory,imSetting ,imStart,btnNext;
    Intent intent;
    int mMainImageViewHeight,mMainImageViewWidth;
    Toolbar toolbar;
    String token,uid;
    boolean bStartClick = false;
    int nClickCount = 0;
    ArrayList<LEGEE> deviceList = null;
    /**
     * Recomputed on every updateUIByDevice; it is also false while an upgrade is pending or an
     * error code is active, and it gates btnNext and imSchedule.
     */
    boolean  online = true; //不是online 就是控制離線
    /**
     * Decoded image currently shown in imStart, kept so updateCleanMode can recycle it before
     * decoding the next one.
     */
    Bitmap cleanModeBitmap = null;
    /**
     * Rendered size of imStart divided by 1080, set in onWindowFocusChanged; both stay 1.0 until
     * then, so a touch before the first focus change is taken as already in image coordinates.
     */
    float fWidthRatio = 1.0f;
    float fHeightRatio = 1.0f;
    /**
     * Nine hit regions in 1080-pixel image space: index i is clean mode i for 0–7, and index 8 is
     * the centre region used for the engineering tap sequence.
     */
    public List<CurvePoints> itemscurveLastPoints = new ArrayList<>();
    String modelData = "";
    String versionData = "";
    /**
     * Set by a version starting with b or c, or by firmware test mode; keeps the controls locked
     * in updateUIByDevice until an upgrade is started.
     */
    boolean needOTA = false ;
    /**
     * Lets SHOW_UPGRADE_FW be posted once per resume; onResume sets it back to true and
     * gotoUpgradeFW clears it.
     */
    boolean oneTime = true;
    /**
     * True while the last reported error code is non-zero; blocks mode changes but leaves imStart
     * touchable.
     */
    boolean bStatusErrorCode = false;
    /**
     * Becomes true on the first status update; until then updateUIByDevice takes the offline
     * branch even when the device is ready.
     */
    boolean bGetStatusOK = false;
    /**
     * Limits the required/suggested firmware check to the first v-version report handled by this
     * page instance.
     */
    boolean bHitFW = false;
    /**
     * Once set by a c-version report, didReceiveData drops every later report; nothing in this
     * class clears it.
     */
    boolean bStopUpdate = false;
    /**
     * Makes the language command go out only once, on the first successful report that is not
     * dropped.
     */
    boolean bSendLanguage = false;

    /**
     * Created on the main thread, so each action runs there; the engineering-tap timer and the
     * data callback reach the UI only through it. msg.what must be a valid handler_key ordinal.
     */
    Handler handler = new Handler()
    {
        private TextView dialog_name;
        private AlertDialog myDialog;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_UI:
                    UpdateUI();
                    break;
                case SHOW_UPGRADE_FW:
                    showUpgradeFW();
                    break;
                case SHOW_HIT_UPGRADE_FW:
                        showHitUpgradeFW();
                    break;
                case SHOW_HIT_SUGGEST_UPGRADE_FW:
                    showHitSuggestUpgradeFW();
                    break;
                case SHOW_ERROR_CODE:
                    showErrorCode();
                    break;
                case TOAST:
                    // msg.obj must be non-null for a TOAST message.
                    Toast.makeText(MainControlActivity.this,msg.obj.toString() , Toast.LENGTH_SHORT).show();
                    break;
                case SHOW_Engineering_MODE:
                    gotoEngineeringMode();
                    break;
                case DIRECT_SHOW_Engineering_MODE:
                    onEngineeringMode();
                    break;
            }
        }
    };

    /**
     * Shows a password dialog over the page. The placeholder EditText given to the builder lets
     * the dialog window accept keyboard input, and the real layout is installed with
     * setContentView after show() so the AlertDialog's own setup, which runs on show, does not
     * replace it.
     */
    void gotoEngineeringMode()
    {
        EditText et = new EditText(this);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(et).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Window win = dialog.getWindow();
        win.setContentView(R.layout.password_confirm);

        WindowManager.LayoutParams attributes = win.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        win.setAttributes(attributes);
        win.setBackgroundDrawableResource(android.R.color.transparent);
        final TextView incorrectPwd = (TextView) win.findViewById(R.id.incorrectpwd);
        final EditText pwdEdit = (EditText) win.findViewById(R.id.pwd_edit);
        LinearLayout llNo = (LinearLayout) win.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) win.findViewById(R.id.llSure);
        incorrectPwd.setVisibility(View.INVISIBLE);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is lowercased before comparing, so the match ignores case; a wrong entry
                // only reveals the incorrect-password text and keeps the dialog open.
                String sPwd = pwdEdit.getText().toString().toLowerCase();
                if(sPwd.equals("legee"))
                {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                    // onEngineeringMode stores the mode flag, so later tap sequences in onEngClick
                    // skip this dialog.
                    onEngineeringMode();
                }
                else
                {
                   incorrectPwd.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Prompt for a required upgrade, posted when doCheckFWVersion finds a newer version. Declining
     * closes this page; accepting records the prompt for the device MAC and opens the settings
     * page in auto-OTA mode.
     */
    public void showHitUpgradeFW()
    {
        EditText et = new EditText(this);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(et).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window win = dialog.getWindow();
        win.setContentView(R.layout.alert_confirm);

        WindowManager.LayoutParams attributes = win.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        win.setAttributes(attributes);
        win.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvTitle = (TextView) win.findViewById(R.id.tvTitle);
        tvTitle.setText("");
        TextView textView = (TextView) win.findViewById(R.id.err_message);
        textView.setText(m_app.getString("A5-300A31"));
        LinearLayout llNo = (LinearLayout) win.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) win.findViewById(R.id.llSure);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                finish();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                m_app.addHitUpgradeFWCount(mLEGEEDevice.macAddress);
                gotoUpgradeFW();
            }
        });
    }

    /**
     * Same dialog for a suggested upgrade. Both buttons record the prompt through
     * addHitUpgradeFWCount, but only the confirm button starts the upgrade, and declining keeps
     * the page open.
     */
    public void showHitSuggestUpgradeFW()
    {
        EditText et = new EditText(this);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(et).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window win = dialog.getWindow();
        win.setContentView(R.layout.alert_confirm);

        WindowManager.LayoutParams attributes = win.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        win.setAttributes(attributes);
        win.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvTitle = (TextView) win.findViewById(R.id.tvTitle);
        tvTitle.setText("");
        TextView textView = (TextView) win.findViewById(R.id.err_message);
        textView.setText(m_app.getString("A5-300A31"));
        LinearLayout llNo = (LinearLayout) win.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) win.findViewById(R.id.llSure);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                m_app.addHitUpgradeFWCount(mLEGEEDevice.macAddress);
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                m_app.addHitUpgradeFWCount(mLEGEEDevice.macAddress);
                gotoUpgradeFW();
            }
        });
    }

    /**
     * Appends the error code in lowercase hex to the localized message; for example, a code of 26
     * gives the message followed by " 0x1a".
     */
    private void showErrorCode()
    {
        Log.d("8888"," showErrorCode");
        String s = m_app.getString("A9900T02");

        String es = String.format(Locale.ENGLISH, "%s 0x%x", s, data_status_error_code);
        showFailMsg(es);
    }

    /**
     * Chooses one of four looks. It shows offline when the device is not ready, no status has
     * arrived or the network is down. A pending upgrade locks the page but keeps maintenance
     * usable so the upgrade can be reached. An active error code locks the page with maintenance
     * disabled. Otherwise it restores the controls; the wheel image itself is left to
     * updateCleanMode.
     */
    @Override
    protected void updateUIByDevice() {
        if (isDeviceReady() && bGetStatusOK && isNetworkConnectionFine()) {
            online = true;//Control online
            if(needOTA)
            {
                online = false;
                imStart.setImageResource(R.drawable.talent_clean_disable);
                imSchedule.setImageResource(R.drawable.top_bar_scheduler_disable);
                deviceName.setTextColor(getResources().getColor(R.color.disabledFontcolor));
                btnNext.setImageResource(R.drawable.button_next_dis);
                imSetting.setImageResource(R.drawable.top_bar_maintenance);
                imSetting.setEnabled(true);
            }
            else if(bStatusErrorCode) // error code
            {
                online = false;
                imStart.setImageResource(R.drawable.talent_clean_disable);
                imSchedule.setImageResource(R.drawable.top_bar_scheduler_disable);
                deviceName.setTextColor(getResources().getColor(R.color.disabledFontcolor));
                btnNext.setImageResource(R.drawable.button_next_dis);
                imSetting.setImageResource(R.drawable.top_bar_maintenance_disable);
                imSetting.setEnabled(false);
            }
            else{
                imSchedule.setImageResource(R.drawable.top_bar_scheduler);
                imSetting.setImageResource(R.drawable.top_bar_maintenance);
                deviceName.setTextColor(getResources().getColor(R.color.fontcolor));
                btnNext.setImageResource(R.drawable.button_next_n);
                imSetting.setEnabled(true);
            }
        } else { //Control offline
            online = false;
            imStart.setImageResource(R.drawable.talent_clean_disable);
            imSchedule.setImageResource(R.drawable.top_bar_scheduler_disable);
            imSetting.setImageResource(R.drawable.top_bar_maintenance_disable);
            deviceName.setTextColor(getResources().getColor(R.color.disabledFontcolor));
            btnNext.setImageResource(R.drawable.button_next_dis);
            imSetting.setEnabled(false);

        }
        // imStart stays touchable in the error state so the centre tap toward engineering mode
        // still works; processCleanModeChange itself refuses mode changes while bStatusErrorCode
        // is set.
        if(bStatusErrorCode) // error code
        {
            imStart.setEnabled(true);
        }
        else
            imStart.setEnabled(online);

        btnNext.setEnabled(online);
        imSchedule.setEnabled(online);
        deviceName.setText(mLEGEEDevice.name);

    }

    /**
     * Binds the views that every other method uses, so it must run before initDevice and
     * initEvent; the schedule button is hidden when m_app.isUSArea() is true.
     */
    public void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        imSchedule = (ImageView) findViewById(R.id.schedule);
        imHistory = (ImageView) findViewById(R.id.history);
        imSetting = (ImageView) findViewById(R.id.setting);
        imStart = (ImageView) findViewById(R.id.im_startclean);
        deviceName = (TextView) findViewById(R.id.device_name);
        deviceStatus = (TextView) findViewById(R.id.clean_mode);
        btnNext = (ImageView) findViewById(R.id.btnnext);

        if(m_app.isUSArea()) {
            imSchedule.setVisibility(View.GONE);
        }

    }


    /**
     * Persists EngineeringMode = 1 in TinyDB before opening the engineering page; onEngClick reads
     * this value to skip the password dialog on later tap sequences.
     */
    public void onEngineeringMode()
    {
        TinyDB tinydb = new TinyDB(this);
        tinydb.putInt("EngineeringMode",1);
        Intent intent = new Intent(this, NewEngineeringActivity.class);
        startActivity(intent);
    }

    /**
     * Wires the toolbar back arrow and the four buttons. All four button listeners share
     * lastClickTime, so a click on any of them within one second of an accepted click on another
     * is dropped.
     */
    private void initEvent() {

         toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 0;
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 1000L) {
                    lastClickTime = currentTime;
                    Log.d("8888", "perform click!!!");
                    progressDialog.show();
                    // This listener already runs on the UI thread, so runOnUiThread runs the block
                    // at once, and the progress dialog is hidden as soon as startActivity returns.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            intent = new Intent(MainControlActivity.this, MainMapActivity.class);
                            Bundle bundle = new Bundle();
                            intent.putExtra("LEGEEList", deviceList);
                            // Token and Uid come from the launching intent read in onCreate.
                            intent.putExtra("Token", token);
                            intent.putExtra("Uid", uid);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            progressDialog.hide();
                        }
                    });
                } else {
                    Log.d("8888", "click twices!!!");
                }
            }
        });

        // Only ACTION_DOWN is acted on. Returning true for every event consumes the whole gesture,
        // so imStart gets no click handling.
        imStart.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int[] location = new int[2];
                    imStart.getLocationOnScreen(location);
                    final int x = (int) event.getX();
                    final int y = (int) event.getY();
                    // map the touch position into the 1080x1080 source image space
                    final int imageX = (int) (x / fWidthRatio);
                    // Example: with imStart laid out at 540×540 both ratios are 0.5, so a touch at
                    // (270,100) maps to (540,200).
                    final int imageY = (int) (y / fHeightRatio);
                    Log.d("8888", " imageX=" + imageX + " imageY=" + imageY);
                    processCleanModeChange(new Point(imageX, imageY));

                }
                return true;
           }
        });

        imSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 1000L) {
                    lastClickTime = currentTime;
                    Log.d("8888", "perform click!!!");
                    intent = new Intent(MainControlActivity.this, ScheduleActivity.class);
                    Bundle bundle = new Bundle();
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        imHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 1000L) {
                    lastClickTime = currentTime;
                    Log.d("8888", "perform click!!!");
                    Intent intentHistory = new Intent(MainControlActivity.this, RecordListActivity.class);
                    startActivity(intentHistory);
                }
            }
        });

        imSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 1000L) {
                    lastClickTime = currentTime;
                    Log.d("8888", "perform click!!!");
                    intent = new Intent(MainControlActivity.this, DeviceSettingActivity.class);
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * A non-null savedInstanceState means the system recreated this page, and the app is restarted
     * through doRestart instead of rebuilding it. Otherwise the views are bound first, initDevice
     * refreshes them, initEvent wires the listeners and setupPolygonArray prepares the touch
     * regions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(savedInstanceState != null)
        {
            HobotAppCompatActivity.doRestart(this);
            return;
        }
        sh = SharePreference.getInstance(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_page);
        m_app.bNoneNetworkBack = false;

        initView();
        sh = SharePreference.getInstance(MainControlActivity.this);
        token = getIntent().getStringExtra("Token");
        uid = getIntent().getStringExtra("Uid");

        initDevice();
        initEvent();
        initData();
        setupPolygonArray();
    }

    /**
     * Refreshes the controls right after the base class sets up the device. bGetStatusOK is still
     * false at that point, so the page starts in the offline look.
     */
    @Override
    protected void initDevice()
    {
        super.initDevice();
        updateUIByDevice();
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Recomputes the scale on each focus change, because the view's size is known only after
     * layout; for example, a 540-pixel-wide imStart gives fWidthRatio 0.5.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mMainImageViewWidth = imStart.getWidth();
        mMainImageViewHeight = imStart.getHeight();
        fWidthRatio = ((float)mMainImageViewWidth)/1080.0f;
        fHeightRatio = ((float)mMainImageViewHeight)/1080.0f;
    }

    /**
     * Each time the page returns to the foreground, for example from the settings page, this
     * re-arms the one-shot upgrade notice and restarts the base-class state machine from the
     * network check.
     */
    @Override
    protected void onResume() {
        SDKLog.c("MainControl::onResume>>");
        super.onResume();

        oneTime = true;
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
        SDKLog.c("MainControl::onResume<<");
    }

    /**
     * Stops the subscription and detaches both listeners so SDK callbacks no longer reach this
     * finished page.
     */
    @Override
    public void onDestroy()
    {
        SDKLog.c("MainControl::onDestroy>>");
        super.onDestroy();
        if ( mLEGEEDevice != null) {
            mLEGEEDevice.setSubscribe(false);
            mLEGEEDevice.setListener(null);
            mLEGEEDevice.setDeviceListener(null);
        }
        Runtime.getRuntime().gc();
        System.gc();
    }


    /**
     * Single-button notice for a pending upgrade; confirming clears needOTA and the stored version
     * bytes, then opens the settings page with AutoOTA set to Y.
     */
    private void showUpgradeFW()
    {
        EditText et = new EditText(MainControlActivity.this);
        final AlertDialog dialog = new AlertDialog.Builder(MainControlActivity.this).setView(et).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window win = dialog.getWindow();
        win.setContentView(R.layout.alert_msg);

        WindowManager.LayoutParams attributes = win.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        win.setAttributes(attributes);
        win.setBackgroundDrawableResource(android.R.color.transparent);
        TextView textView = (TextView) win.findViewById(R.id.err_message);
        textView.setText(m_app.getString("A5-300A48"));
        LinearLayout llSure = (LinearLayout) win.findViewById(R.id.llSure);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
                Intent intent = new Intent(MainControlActivity.this, DeviceSettingActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtra("AutoOTA","Y");
                needOTA = false;
                data_status_version = null;
                startActivity(intent);
            }
        });
    }

    /**
     * Same navigation as the notice's confirm button. It also clears oneTime, so no further
     * upgrade notice is posted until onResume re-arms it.
     */
    public void gotoUpgradeFW()
    {
        oneTime = false;
        Intent intent = new Intent(MainControlActivity.this, DeviceSettingActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtra("AutoOTA","Y");
        needOTA = false;
        data_status_version = null;
        startActivity(intent);
    }

    /**
     * Marks status as received and refreshes the controls. It moves the state machine on only when
     * it is exactly at Get_Device_Status, whereas UpdateUI also advances earlier states.
     */
    public void gotoNextState()
    {
        bGetStatusOK = true;
        updateUIByDevice();
        if(view_state == Control_View_State.Get_Device_Status) {
            view_state = Control_View_State.Check_Device_Owner;
            processViewState();
        }
    }

    /**
     * Versions are compared after dropping the leading letter, with each part as three digits. For
     * example, "v1.2.3" gives 1002003 and "v1.2.10" gives 1002010, so 1002010 > 1002003 returns
     * true. versionData must be non-empty.
     * A segment with non-digits makes Integer.parseInt throw NumberFormatException.
     */
    public boolean doCheckFWVersion()
    {
        // Returns false without parsing when no required version is known.
        if(m_app.sFWVersion == null)
            return false;

        String now = versionData.substring(1);
        String[] nowArray = now.split("\\.");
        now = "";
        for(int i = 0;i<nowArray.length;i++)
            now = now + String.format(Locale.ENGLISH, "%03d", Integer.parseInt(nowArray[i]));
        String ota = m_app.sFWVersion.substring(1);
        String[] otaArray = ota.split("\\.");
        ota = "";
        for(int i = 0;i<otaArray.length;i++)
            ota = ota + String.format(Locale.ENGLISH, "%03d", Integer.parseInt(otaArray[i]));

        // Both strings must have the same number of parts: "v1.2" becomes 1002 and compares below
        // "v0.9.9" (9009). Four parts with a non-zero first part give twelve digits, beyond the
        // int range, and parseInt throws NumberFormatException.
        int nOta = Integer.parseInt(ota);
        int nNow = Integer.parseInt(now);

        Log.d("8888","OTA version " + ota +"now="+now);

        if(nOta > nNow)
            return true;
        else
            return false;
    }


    /**
     * Same padded comparison as doCheckFWVersion, made against m_app.sTestFWVersion; returns false
     * when that value is null.
     */
    public boolean doCheckTestFWVersion()
    {
        if(m_app.sTestFWVersion == null)
            return false;

        String now = versionData.substring(1);
        String[] nowArray = now.split("\\.");
        now = "";
        for(int i = 0;i<nowArray.length;i++)
            now = now + String.format(Locale.ENGLISH, "%03d", Integer.parseInt(nowArray[i]));
        String ota = m_app.sTestFWVersion.substring(1);
        String[] otaArray = ota.split("\\.");
        ota = "";
        for(int i = 0;i<otaArray.length;i++)
            ota = ota + String.format(Locale.ENGLISH, "%03d", Integer.parseInt(otaArray[i]));

        int nOta = Integer.parseInt(ota);
        int nNow = Integer.parseInt(now);

        Log.d("8888","OTA version " + ota +"now="+now);

        if(nOta > nNow)
            return true;
        else
            return false;
    }

    /**
     * Same padded comparison against the suggested version; UpdateUI consults it only after the
     * required-version check returns false.
     */
    public boolean doCheckFWSuggestVersion()
    {
        if(m_app.sFWSuggestVersion == null)
            return false;

        String now = versionData.substring(1);
        String[] nowArray = now.split("\\.");
        now = "";
        for(int i = 0;i<nowArray.length;i++)
            now = now + String.format(Locale.ENGLISH, "%03d", Integer.parseInt(nowArray[i]));
        String ota = m_app.sFWSuggestVersion.substring(1);
        String[] otaArray = ota.split("\\.");
        ota = "";
        for(int i = 0;i<otaArray.length;i++)
            ota = ota + String.format(Locale.ENGLISH, "%03d", Integer.parseInt(otaArray[i]));

        int nOta = Integer.parseInt(ota);
        int nNow = Integer.parseInt(now);

        Log.d("8888","OTA suggest version " + ota +"now="+now);

        if(nOta > nNow)
            return true;
        else
            return false;
    }

    /**
     * Runs on the main thread for each UPDATE_UI message and reads the fields the base class
     * filled from the latest report. Order matters: the error state is settled first so
     * updateUIByDevice sees it. The version branch may return early, which skips the clean-mode
     * redraw and the state-machine step for that message.
     */
    private void UpdateUI()
    {
        synchronized (MainControlActivity.this) {

            // The progress indicator shown while waiting for the first status is hidden once data
            // arrives in that state.
            if(view_state == Control_View_State.Get_Device_Status)
                doHideProgress();

            // The error dialog is raised only on the transition into an error state. While
            // bStatusErrorCode stays true, later non-zero codes do not show it again; a code of
            // zero clears it.
            if(isStatusErrorCodeUpdate() && (data_status_error_code != 0) && !bStatusErrorCode)
            {
                bStatusErrorCode = true;
                handler.sendEmptyMessage(handler_key.SHOW_ERROR_CODE.ordinal());
            }
            else if(isStatusErrorCodeUpdate() && (data_status_error_code == 0))
                bStatusErrorCode = false;

            if (isModelUpdate())
            {
                if ( data_status_model != null)
                {
                    // The model bytes are rendered as hex and then read back as ASCII characters.
                    modelData = HexStrUtils.splitBytesString(HexStrUtils.bytesToHexString(data_status_model));
                    modelData = Utilities.hexToASCII(modelData);
                }
            }

            if (isVersionUpdate())
            {
                Log.d("8888"," updateUI isVersionUpdate()");
                if ( data_status_version != null)
                {
                    versionData = HexStrUtils.splitBytesString(HexStrUtils.bytesToHexString(data_status_version));
                    versionData = Utilities.hexToASCII(versionData);
                }
                // The first character picks the branch: c and b both mark an upgrade as needed,
                // and v is a normal release compared with the versions held by m_app.
                if((versionData != null) && !versionData.equals(""))
                {
                    String vfirst = versionData.substring(0,1).toLowerCase();
                    if(vfirst.equals("c"))//ota
                    {
                        // For a c version when m_app.bDoOTA is false, updates stop and
                        // showDeviceInUsed runs. When bDoOTA is true, the flag is consumed, so the
                        // next c report takes the other path.
                        if (!m_app.bDoOTA)
                        {
                            bStopUpdate = true;
                            showDeviceInUsed();
                            return;
                        }
                        m_app.bDoOTA = false;
                        needOTA = true;
                        bStopUpdate = true;
                        if (oneTime) {
                            oneTime = false;
                            handler.sendEmptyMessage(handler_key.SHOW_UPGRADE_FW.ordinal());
                            return;
                        }
                    } else if(vfirst.equals("b"))
                    {
                        // Unlike c, a b version leaves bStopUpdate unset, so reports keep flowing
                        // while needOTA keeps the controls locked.
                        needOTA = true;
                        if (oneTime) {
                            oneTime = false;
                            handler.sendEmptyMessage(handler_key.SHOW_UPGRADE_FW.ordinal());
                            return;
                        }
                    }
                    else if(vfirst.equals("v"))
                    {
                        // A MAC flagged for firmware test mode skips the version comparison and
                        // goes through forceUpgradeFW on each v report.
                        if(m_app.isFWTestMode(mLEGEEDevice.macAddress)) {
                           forceUpgradeFW();
                           return;
                        }

                        // Example: with versionData v1.2.3 and a required v1.3.0, 1003000 >
                        // 1002003, so the required dialog is posted. If the required version is
                        // v1.2.0 instead, the suggested version and isNeedHitUpgradeFW decide.
                        if (!bHitFW) {
                            bHitFW = true;
                            if(doCheckFWVersion()) {
                                handler.sendEmptyMessage(handler_key.SHOW_HIT_UPGRADE_FW.ordinal());
                            }
                            else {
                                if(doCheckFWSuggestVersion() && m_app.isNeedHitUpgradeFW(mLEGEEDevice.macAddress)) {
                                    handler.sendEmptyMessage(handler_key.SHOW_HIT_SUGGEST_UPGRADE_FW.ordinal());
                                }
                            }
                        }
                    }
                }
            }

            if (isModeSetCleanabilityUpdate())
            {
                doHideProgress();
                updateCleanMode();
            }
            // Reaching this point means status was read, so the page can leave the offline look;
            // any state at or before Get_Device_Status is advanced to Check_Device_Owner.
            bGetStatusOK = true;
            updateUIByDevice();
            if(view_state.ordinal() <= Control_View_State.Get_Device_Status.ordinal()) {
                view_state = Control_View_State.Check_Device_Owner;
                processViewState();
            }

        }

    }
    /**
     * Marks an upgrade as needed and posts the notice only if it has not been posted since the
     * last resume.
     */
    public void forceUpgradeFW()
    {
        needOTA = true;
        if (oneTime) {
            oneTime = false;
            handler.sendEmptyMessage(handler_key.SHOW_UPGRADE_FW.ordinal());
        }
    }

    /**
     * Maps the reported mode to a wheel image and a text key; for example, mode 4 selects
     * press_kitchen and key A500T05. An unknown mode leaves the image and text unchanged but still
     * becomes nLastCleanMode.
     */
    public void updateCleanMode()
    {
        int resourceId = -1;
        String equipmentState = "";


        switch (data_mode_set_cleanability) {
            case CLEAN_MODE_STANDARD :
                resourceId = R.drawable.press_standard;
                equipmentState = "A500T01";
                break;
            case CLEAN_MODE_STRONG:
                resourceId = R.drawable.press_strong;
                equipmentState = "A500T02";
                break;
            case CLEAN_MODE_ECO :
                resourceId = R.drawable.press_eco;
                equipmentState = "A500T03";
                break;
            case CLEAN_MODE_PET :
                resourceId = R.drawable.press_pet;
                equipmentState = "A500T04";
                break;
            case CLEAN_MODE_KITCHEN:
                resourceId = R.drawable.press_kitchen;
                equipmentState = "A500T05";
                break;
            case CLEAN_MODE_POLISH :
                resourceId = R.drawable.press_polish;
                equipmentState = "A500T06";
                break;
            case CLEAN_MODE_RUG :
                resourceId = R.drawable.press_dry;
                equipmentState = "A500T07";
                break;
            case CLEAN_MODE_CUSTOMER :
                resourceId = R.drawable.press_custom;
                equipmentState = "A500T08";
                break;
            default:
                break;
        }

        if(equipmentState.length() > 0)
           deviceStatus.setText(m_app.getString(equipmentState));
        if(resourceId != -1)  {
            // The previous bitmap is recycled before the next one is decoded, so only one decoded
            // wheel image is held at a time.
            if(cleanModeBitmap != null) {
                cleanModeBitmap.recycle();
                cleanModeBitmap = null;
            }
            cleanModeBitmap = BitmapFactory.decodeResource(getResources(), resourceId);
            imStart.setImageBitmap(cleanModeBitmap);
            Runtime.getRuntime().gc();
            System.gc();
        }

        // processCleanModeChange compares against this value so the mode already active is not
        // sent again.
        nLastCleanMode = data_mode_set_cleanability;
    }



    /**
     * The back key finishes the page; returning false for every key lets the framework continue
     * its own handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    /**
     * Exposes the main-thread handler so other code can post handler_key ordinals to this page.
     */
    public Handler getMyHandler()
    {
        return handler;
    }


    /**
     * Replaces the stored intent so later getIntent calls see the newest launch extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * When the device comes online, the base handler is asked to subscribe to it.
     */
    @Override
    protected void deviceGotoOnline(LEGEE device) {
        Log.d("8888"," deviceGotoOnline");
        super.deviceGotoOnline(device);
        handlerNice.sendEmptyMessage(NiceControlModuleBaseActivity.ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    /**
     * Does not call the base implementation; a device coming back online only logs here.
     */
    @Override
    protected void deviceBackOnline(LEGEE device)
    {
        Log.d("8888"," deviceBackOnline");
    }

    /**
     * When the device goes offline, the base handler is asked to disconnect after the base
     * reaction runs.
     */
    @Override
    protected void deviceGotoOffline(LEGEE device) {
        Log.d("8888", " deviceGotoOffline");
        super.deviceGotoOffline(device);
        handlerNice.sendEmptyMessage(NiceControlModuleBaseActivity.ActionKey.DISCONNECT.ordinal());
    }


    /**
     * Does not call the base implementation and only logs.
     */
    @Override
    protected void deviceGotoControlled(LEGEE device) {
        Log.d("8888"," deviceGotoControlled");

    }

    /**
     * Base-class request to leave the page; this page simply finishes.
     */
    @Override
    protected void backMainPage() {
        Log.d("8888","mainControl:: backMainPage");
        finish();
    }

    @Override
    public void doMainJob()
    {

    }

    private void initData() {

    }

    /**
     * Records the failed control state in network_state, then refreshes the controls.
     */
    @Override
    protected void deviceNotReadyForControl() {
        Log.d("8888"," MainControlActivity:deviceNotReadyForControl");
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }


    /**
     * Builds nine four-corner regions in the 1080×1080 image space. Regions 0 to 3 run clockwise
     * from the top to the lower right, and 4 to 7 run counter-clockwise from the upper left to the
     * bottom. Index 8 is a centre rectangle spanning x 360–708 and y 407–666, which contains the
     * image centre (540,540). Neighbours share corners; for example, (711,100) ends region 0 and
     * starts region 1.
     */
    public void setupPolygonArray()
    {
        for(int i = 0;i<9;i++)
        {
            CurvePoints point = new CurvePoints();
            itemscurveLastPoints.add(point);
        }

        CurvePoints point = itemscurveLastPoints.get(0);
        point.curveLastPoints[0].x = 366;point.curveLastPoints[0].y = 100;
        point.curveLastPoints[1].x = 711;point.curveLastPoints[1].y = 100;
        point.curveLastPoints[2].x = 616;point.curveLastPoints[2].y = 331;
        point.curveLastPoints[3].x = 460;point.curveLastPoints[3].y = 331;

        point = itemscurveLastPoints.get(1);
        point.curveLastPoints[0].x = 711;point.curveLastPoints[0].y = 100;
        point.curveLastPoints[1].x = 966;point.curveLastPoints[1].y = 350;
        point.curveLastPoints[2].x = 738;point.curveLastPoints[2].y = 446;
        point.curveLastPoints[3].x = 616;point.curveLastPoints[3].y = 331;

        point = itemscurveLastPoints.get(2);
        point.curveLastPoints[0].x = 966;point.curveLastPoints[0].y = 350;
        point.curveLastPoints[1].x = 974;point.curveLastPoints[1].y = 708;
        point.curveLastPoints[2].x = 748;point.curveLastPoints[2].y = 612;
        point.curveLastPoints[3].x = 738;point.curveLastPoints[3].y = 446;

        point = itemscurveLastPoints.get(3);
        point.curveLastPoints[0].x = 974;point.curveLastPoints[0].y = 708;
        point.curveLastPoints[1].x = 726;point.curveLastPoints[1].y = 962;
        point.curveLastPoints[2].x = 632;point.curveLastPoints[2].y = 734;
        point.curveLastPoints[3].x = 748;point.curveLastPoints[3].y = 612;

        point = itemscurveLastPoints.get(4);
        point.curveLastPoints[0].x = 102;point.curveLastPoints[0].y = 360;
        point.curveLastPoints[1].x = 366;point.curveLastPoints[1].y = 100;
        point.curveLastPoints[2].x = 460;point.curveLastPoints[2].y = 331;
        point.curveLastPoints[3].x = 334;point.curveLastPoints[3].y = 456;

        point = itemscurveLastPoints.get(5);
        point.curveLastPoints[0].x = 112;point.curveLastPoints[0].y = 716;
        point.curveLastPoints[1].x = 102;point.curveLastPoints[1].y = 360;
        point.curveLastPoints[2].x = 334;point.curveLastPoints[2].y = 456;
        point.curveLastPoints[3].x = 340;point.curveLastPoints[3].y = 620;

        point = itemscurveLastPoints.get(6);
        point.curveLastPoints[0].x = 364;point.curveLastPoints[0].y = 908;
        point.curveLastPoints[1].x = 112;point.curveLastPoints[1].y = 716;
        point.curveLastPoints[2].x = 340;point.curveLastPoints[2].y = 620;
        point.curveLastPoints[3].x = 460;point.curveLastPoints[3].y = 740;

        point = itemscurveLastPoints.get(7);
        point.curveLastPoints[0].x = 726;point.curveLastPoints[0].y = 962;
        point.curveLastPoints[1].x = 364;point.curveLastPoints[1].y = 968;
        point.curveLastPoints[2].x = 460;point.curveLastPoints[2].y = 740;
        point.curveLastPoints[3].x = 632;point.curveLastPoints[3].y = 734;

        point = itemscurveLastPoints.get(8);
        point.curveLastPoints[0].x = 360;point.curveLastPoints[0].y = 407;
        point.curveLastPoints[1].x = 360;point.curveLastPoints[1].y = 666;
        point.curveLastPoints[2].x = 708;point.curveLastPoints[2].y = 666;
        point.curveLastPoints[3].x = 708;point.curveLastPoints[3].y = 407;
    }


    /**
     * The first tap starts a two-second window, and later taps inside it are only counted. When
     * the timer fires, more than three counted taps, meaning at least five taps in all, open
     * engineering mode. The timer runs on its own thread, so it posts to handler rather than
     * touching views.
     */
    public void onEngClick()
    {
        if(!bStartClick)
        {
            bStartClick = true;
            nClickCount = 0;
            final Timer mtimer = new Timer();
            mtimer.schedule(new TimerTask()
            {
                @Override
                public void run() {
                    mtimer.cancel();
                    bStartClick = false;

                    if(nClickCount > 3)
                    {
                        TinyDB tinydb = new TinyDB(MainControlActivity.this);
                        int EngMode = tinydb.getInt("EngineeringMode");
                        // A stored EngineeringMode of 1 opens the page directly; any other value
                        // shows the password dialog first.
                        if(EngMode == 1) {
                            handler.sendEmptyMessage(handler_key.DIRECT_SHOW_Engineering_MODE.ordinal());
                        }
                        else
                        {
                            handler.sendEmptyMessage(handler_key.SHOW_Engineering_MODE.ordinal());
                        }

                    }
                    nClickCount = 0;
                }
            }, 2000);
        }
        else
        {
            nClickCount++;
        }
    }

    /**
     * Centre taps go to onEngClick even in the error state. Ring taps send a new mode only when it
     * differs from nLastCleanMode, so tapping region 2 while mode 2 is active sends nothing; a
     * touch outside all regions (-1) is ignored.
     */
    public void processCleanModeChange(Point point)
    {
        int nMode =  getModeCleanSelect(point);
        if(nMode == 8 ) {
            onEngClick();
            return;
        }
        if(bStatusErrorCode) // error code
            return;

        if((nMode != -1) && (nLastCleanMode !=  nMode)) {

            showProgress("執行命令,請稍候....",2000);
            // The command is sent 300 ms later: the timer thread posts it back to the main looper
            // so sendCommand runs on the UI thread.
            final Timer timerc = new Timer();
            timerc.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerc.cancel();
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendCommand("mode_set_cleanability",nMode);
                        }
                    });
                }
            }, 300);

        }
    }


    /**
     * Returns the index of the first region whose ptInPolygon accepts the point, or -1. Setting i
     * to nCount ends the loop at the first match, so if two regions both accept a point on a
     * shared edge, the lower index wins.
     */
    public int getModeCleanSelect(Point point)
    {
        int nCount = 9;
        int nResult = -1;
        for(int i = 0;i<nCount;i++)
        {
            CurvePoints ps = itemscurveLastPoints.get(i);
            if(ps.ptInPolygon(point))
            {
                nResult = i;
                i = nCount;
            }
        }
        return nResult;
    }


    /**
     * Only successful reports are used, and once bStopUpdate is set every report is dropped here.
     * The report is parsed into base-class fields before super runs and before UPDATE_UI is
     * posted, so UpdateUI on the main thread reads values from this report.
     */
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {

        if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
            Log.d("8888", "updateUIByDevice::didReceiveData" + dataMap.toString());
            if(bStopUpdate)
                return;

            // The language command goes out on the first successful report that is not dropped,
            // before that report is parsed.
            if(!bSendLanguage)
                sendLanguageToDevice();

            getDataFromReceiveDataMap(dataMap);
            super.didReceiveData(result, device, dataMap, sn);
            handler.sendEmptyMessage( handler_key.UPDATE_UI.ordinal());

        } else {
            Log.d("8888", "MainControlActivity::didReceiveData error= " + result);
        }
    }

    /**
     * Example: language index 2 gives 103, which is 0x67, so the hex string is 419967. The flag is
     * set before sending, so a failing send is not repeated. %02x gives two digits only up to an
     * index of 154; a larger index adds a digit.
     */
    protected void sendLanguageToDevice()
    {
        bSendLanguage = true;
        // user command 0x4199 with the language index + 101, sent with sn 153
        String sLanguage =  String.format(Locale.ENGLISH, "4199%02x",m_app.nCurrentLanguageIndex + 1 + 100);
        mLEGEEDevice.sendCommandWithSN("user_command", HexStrUtils.hexStringToBytes(sLanguage), 153);
    }
}
