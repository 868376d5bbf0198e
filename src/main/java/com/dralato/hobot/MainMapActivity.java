/*
 * Drives the map page from device reports and from a Hobot instance that builds the map. Each
 * successful report is stored through getDataFromReceiveDataMap, handed to the base class, then
 * applied by UpdateUI: remote_task and work-state changes rebuild or update hobotTask and reach
 * Hobot, user_command frames give Hobot map data or a clean record, and binary bytes go to Hobot
 * as live data. Hobot answers through HobotListener; hobotReadyForNextTask either saves a pending
 * clean record or starts the live cleaning map, and hobotUpdateView posts to the handler so the
 * redraw runs on the main thread.
 */
package com.dralato.hobot;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The map page: Hobot draws the robot's saved map and its live cleaning into the map view, the
 * buttons start, pause or send home the robot, and each cleaning record the robot pushes is saved
 * with its map.
 */
public class MainMapActivity extends NoShowDialogBaseActivity {
    /**
     * The ordinals serve as Message.what codes: hobotUpdateView sends UPDATE_VIEW.ordinal(), which
     * is 0, and handleMessage maps 0 back through values().
     */
    public enum handler_key {
        UPDATE_VIEW,
    }

    /**
     * Each code is matched with byte 0 of a user_command frame through isUserCommandUpdate, and a
     * report holds only one such frame, so at most one of the three branches in UpdateUI runs per
     * report.
     */
    private static final int USER_COMMAND_STATIC_MAP_CONFIG = 0x11;
    private static final int USER_COMMAND_STATIC_MAP_DATA = 0x13;
    private static final int USER_COMMAND_CLEAN_RECORD = 0x15;

    Button btnStart, btnHome;
    CMapView mapView;
    Hobot hobot;
    /** The robot's current task, made from its remote_task reports. */
    HobotTask hobotTask = null;
    /** Set while Hobot fetches the map of this cleaning record; its end saves the record. */
    RecordInfoObj cleanRecord = null;

    /**
     * Created with the activity, so it runs on the main looper; Hobot's drawing thread posts
     * UPDATE_VIEW here.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A what that is no ordinal of handler_key throws ArrayIndexOutOfBoundsException here.
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_VIEW:
                    mapView.invalidate();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With a saved state the page is not built: doRestart is called and onCreate returns at
        // once, before super.onCreate, leaving hobot null.
        if (savedInstanceState != null) {
            HobotAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_map);

        // Hobot is made only after these calls, so it gets mapView as found by initView and
        // mLEGEEDevice as it stands once initDevice has run.
        initView();
        initDevice();
        initEvent();

        hobot = new Hobot(handler, mapView, mLEGEEDevice);
        hobot.setListener(new HobotListener() {
            @Override
            public void showProgress(String title, int nTimeout) {
                MainMapActivity.this.showProgress(title, nTimeout);
            }

            @Override
            public void hideProgress() {
                MainMapActivity.this.hideProgress();
            }

            @Override
            public void hobotUpdateView() {
                handler.sendEmptyMessage(handler_key.UPDATE_VIEW.ordinal());
            }

            // A pending clean record takes priority: its map is saved and the record cleared, and
            // only when none is pending is the live map started for a running cleaning task.
            @Override
            public void hobotReadyForNextTask() {
                if (cleanRecord != null) {
                    saveCleanRecord(cleanRecord);
                    cleanRecord = null;
                } else {
                    doCleanTask();
                }
            }
        });
        // No report has arrived yet and hobotTask is null, so the button starts with the Start
        // text.
        updateStartButton();
    }

    private void initView() {
        initToolbarView();
        toolbar_title.setText(m_app.getString("A001T23"));   // Map

        mapView = (CMapView) findViewById(R.id.map_view);
        btnStart = (Button) findViewById(R.id.btn_start);
        btnHome = (Button) findViewById(R.id.btn_home);
        btnHome.setText(m_app.getString("A001T22"));   // Home
    }

    private void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice follows hobotTask at the moment of the tap, the same test
                // updateStartButton uses for the text after each report.
                if (isCleaningTask()) {
                    pauseCommand();
                } else {
                    autoCleanCommand();
                }
            }
        });

        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeCommand();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume restarts the view-state chain at the network check, even when the page was
        // already set up.
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // hobot is null when onCreate returned early for a saved state.
        if (hobot != null) {
            hobot.exit();
        }
    }

    @Override
    public void doMainJob() {
        // Moving view_state off Get_Device_Status means later reports no longer restart the owner
        // check at the end of UpdateUI.
        view_state = Control_View_State.Quary_Static_Map;
        hobot.queryStaticMap();
    }

    /**
     * Starts the live map when the robot is cleaning and Hobot is free for it.
     */
    private void doCleanTask() {
        // bStart keeps a second live map from starting, e.g. each work-state report during a
        // cleaning calls this again, but nothing happens once Hobot has started.
        if (isTaskRuning() && !hobot.bStart) {
            hobot.doAutoCleanTask(data_remote_task, data_status_work_state);
        }
    }

    /** Home and remote-control tasks, and a paused or finished task, are not cleaning. */
    private boolean isCleaningTask() {
        // A task stops counting as cleaning once its work state reaches WORK_STATE_DOCKED, e.g. an
        // auto-clean that docks turns the button back to Start.
        return hobotTask != null && !hobotTask.isHomeTask() && !hobotTask.isRemoteTask()
                && !hobotTask.isPause() && hobotTask.mWorkState < WORK_STATE_DOCKED;
    }

    /**
     * TASK_HOME gets HomeTask and the four direction codes share Remotetask; any other code, an
     * unknown one included, becomes a plain HobotTask.
     */
    private HobotTask newTask(int nRemoteTask, int nWorkState) {
        switch (nRemoteTask) {
            case TASK_HOME:
                return new HomeTask(nRemoteTask, nWorkState, hobot);
            case TASK_FORWARD:
            case TASK_BACKWARD:
            case TASK_LEFT:
            case TASK_RIGHT:
                return new Remotetask(nRemoteTask, nWorkState, hobot);
            default:
                return new HobotTask(nRemoteTask, nWorkState, hobot);
        }
    }

    private void updateStartButton() {
        btnStart.setText(m_app.getString(isCleaningTask() ? "A001T21" : "A001T20"));   // Pause / Start
    }

    /**
     * Saves the record's map as a PNG in the files folder and the record as a RecordDB row.
     */
    private void saveCleanRecord(RecordInfoObj record) {
        // The name comes from the record, so two records with the same save name write to the same
        // PNG.
        File file = new File(getFilesDir(), record.getSaveNameString() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // A failed write is only logged, and the row below is still inserted with this file's
            // path.
            hobot.getSaveBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            Log.d(LOGCAT, " saveCleanRecord " + e.toString());
        }

        // Values are stored as strings, e.g. an fCleanArea of 12.5 becomes "12.5"; MAPCODE ties
        // the row to the static map that Hobot loaded.
        CleanRecord cr = new CleanRecord();
        cr.setDATETIME(record.getWorkDateTimeString());
        cr.setAREA(String.valueOf(record.fCleanArea));
        cr.setSPENTTIME(String.valueOf(record.nWorkMin));
        cr.setSTATUS(String.valueOf(record.nTaskResult));
        cr.setMAC(mLEGEEDevice.macAddress);
        cr.setMAPCODE(hobot.getStaticMapSN());
        cr.setLOCATION(file.getAbsolutePath());
        RecordDB recordDB = new RecordDB(this);
        recordDB.insertData(recordDB, cr);
        recordDB.close();

        mapView.invalidate();
    }

    private void UpdateUI() {
        // Hobot gets every remote_task report, even before its map query has ended, while work
        // states reach it only after that.
        if (isRemoteTaskUpdate()) {
            hobot.updateRobotRemoteTask(data_remote_task);
        }
        // A new remote_task always makes a fresh task; a work state alone makes one only when none
        // exists and otherwise updates the current task. e.g. if the first report holds only
        // status_work_state, the task is made with data_remote_task still at its default 0.
        if (isRemoteTaskUpdate() || (isWorkStateUpdate() && hobotTask == null)) {
            hobotTask = newTask(data_remote_task, data_status_work_state);
        } else if (isWorkStateUpdate()) {
            hobotTask.updateWorkState(data_status_work_state);
        }
        // Hobot takes work states only once its map query has ended.
        if (isWorkStateUpdate() && hobot.isHobotInitFinished()) {
            hobot.updateRobotWorkState(data_status_work_state);
            doCleanTask();
        }
        updateStartButton();

        if (isUserCommandUpdate(USER_COMMAND_STATIC_MAP_CONFIG)) {
            hobot.addStaticMapConfigData(data_user_command);
        }
        if (isUserCommandUpdate(USER_COMMAND_STATIC_MAP_DATA)) {
            hobot.addStaticMapData(data_user_command);
        }
        if (isUserCommandUpdate(USER_COMMAND_CLEAN_RECORD)) {
            // Setting cleanRecord is what makes the next hobotReadyForNextTask save the record
            // instead of starting the live map.
            cleanRecord = new RecordInfoObj(data_user_command);
            hobot.addCleanRecordConfigData(cleanRecord);
        }
        if (isBinaryUpdate()) {
            hobot.addData(data_binary);
        }

        // The first report that comes in while the status is awaited moves the view-state chain on
        // to the owner check.
        if (view_state == Control_View_State.Get_Device_Status) {
            doHideProgress();
            view_state = Control_View_State.Check_Device_Owner;
            processViewState();
        }
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        // The report must be stored before the base class and UpdateUI see it, since every update
        // check reads the names stored here; an error result leaves the fields and the last
        // report's names unchanged.
        if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
            getDataFromReceiveDataMap(dataMap);
            super.didReceiveData(result, device, dataMap, sn);
            UpdateUI();
        } else {
            Log.d(LOGCAT, "MainMapActivity::didReceiveData error= " + result);
        }
    }
}
