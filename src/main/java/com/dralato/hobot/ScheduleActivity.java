/*
 * Shows the device's schedule entries held by the shared application, lets the user switch each on
 * or off or open TimePickerActivity to edit one, and sends the whole schedule to the device as the
 * "mode_scheduling" command. Device data reaches didReceiveData, which posts messages to mHandler;
 * handling UPDATE_SCHEDULE parses the received scheduling bytes and either refreshes the list or
 * sends the app's schedule back. The inherited view_state machine is restarted on every resume,
 * and UpdateUI advances it once device status arrives. When the device becomes ready after the
 * picker changed an entry, the schedule is sent.
 */
package com.dralato.hobot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.opensource.appkit.utils.HexStrUtils;

import java.util.concurrent.ConcurrentHashMap;

public class ScheduleActivity extends NiceControlModuleBaseActivity {
    /**
     * Mode numbers mapped to icons in getDeviceStatusImageId; any other value yields -1 there.
     */
    private static final int CLEAN_MODE_STANDARD = 0;
    private static final int CLEAN_MODE_STRONG = 1;
    private static final int CLEAN_MODE_ECO = 2;
    private static final int CLEAN_MODE_PET = 3;
    private static final int CLEAN_MODE_KITCHEN = 4;
    private static final int CLEAN_MODE_POLISH = 5;
    private static final int CLEAN_MODE_RUG = 6;
    private static final int CLEAN_MODE_CUSTOMER = 7;

    private ScheduleObjAdapter scheduleObjAdapter; // Obj List Adapter
    ListView scheduleObjList;

    int nGetStatusCount = 0;
    /**
     * Hex form of the last schedule bytes that parsed successfully.
     */
    String sCurrentSchedule = "";

    /**
     * True from sendScheduleCommand until the next schedule update, which then hides the progress
     * indicator.
     */
    boolean bSendCommand = false;

    /**
     * The no-argument Handler binds to the looper of the thread creating the activity, so list and
     * progress updates run there. msg.what must be a handler_key ordinal, since values()[what]
     * throws ArrayIndexOutOfBoundsException otherwise.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handler_key key = handler_key.values()[msg.what];

            switch (key) {
                case UPDATE_UI:
                    UpdateUI();
                    break;
                case SEND_SCHEDULE:
                    sendScheduleCommand();
                    break;
                case UPDATE_SCHEDULE:
                    updateScheduleData();
                default:
                    break;
            }
        }
    };

    private void updateScheduleData() {
        if(bSendCommand) {
            hideProgress();
            bSendCommand = false;
        }
        String sSchedule = HexStrUtils.bytesToHexString(data_mode_scheduling);

        // A false parse result sends the app's current list to the device; a true result only
        // refreshes the rows.
        if(!(m_app.parserScheduleData(data_mode_scheduling))) {
           sendScheduleCommand();
        } else {
            updateListView();
            if(!sCurrentSchedule.equals(sSchedule)) {
                sCurrentSchedule = sSchedule;
            }
        }
    }

    private enum handler_key {
        UPDATE_UI,
        DISCONNECT,
        SEND_SCHEDULE,
        UPDATE_SCHEDULE
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated activity hands over to HobotAppCompatActivity.doRestart and sets up nothing
        // here.
        if(savedInstanceState != null) {
            HobotAppCompatActivity.doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_schedule);
        m_app = (HobotApplication) getApplication();
        // Schedule data is reset before the device and views are initialised so the list starts
        // from the application's reset state.
        m_app.resetScheduleData();
        initDevice();
        initView();
        initEvent();
        initLanguage();
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // top bar
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar just installed, so the default title is hidden
        // and toolbar_title shows the text instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar_title = (TextView) findViewById(R.id.toolbar_title);

        scheduleObjList = (ListView) findViewById(R.id.list_view_inside_nav);

        scheduleObjAdapter = new ScheduleObjAdapter(this);
        scheduleObjList.setAdapter(scheduleObjAdapter);
    }

    private void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScheduleActivity.this.finish();
            }
        });

        scheduleObjList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long t = System.currentTimeMillis();
                // Ignores taps within 1000 ms of the last accepted one, e.g. taps at 5000 and 5800
                // ms: 800 is not above 1000, so the second opens nothing.
                if(t - lastClickTime > 1000) {
                    lastClickTime = t;
                    Log.d("8888","perform click!!!");
                    // The active entry is set first so the picker edits the tapped row.
                    m_app.setActiveScheduleObj(position);
                    gotoSettingPage();

                }
            }
        });
    }

    private void gotoSettingPage() {
        // Cleared here so that only a change made in the picker sets it again and triggers a send
        // in deviceIsReadyForControl.
        m_app.bTimePickerChange = false;
        Intent intent = new Intent(this, TimePickerActivity.class);
        startActivity(intent);
    }

    private void initLanguage() {
        toolbar_title.setText(m_app.getString("A5-200C01"));    // schedule

    }

    public void updateListView() {
        scheduleObjAdapter.notifyDataSetChanged();
    }

    public void sendScheduleCommand() {
        bSendCommand = true;
        showProgress("傳送定時命令,請稍候....", 2000);
        // The payload is each entry's 8-hex-digit setting string in list order, so two entries
        // give 16 hex digits, i.e. 8 bytes.
        sendCommand("mode_scheduling", HexStrUtils.hexStringToBytes(getScheduleString()));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each return to the screen, including from the picker, restarts the device checks from
        // the network status step.
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void UpdateUI() {
        // Acts only while waiting for device status: hides progress and moves on to the owner
        // check.
        if(view_state == Control_View_State.Get_Device_Status) {
            doHideProgress();
            view_state = Control_View_State.Check_Device_Owner;
            processViewState();
        }
    }

    @Override
    public void doMainJob() {
        // Re-reads the last received scheduling bytes through the same handler path used for
        // device updates.
        mHandler.sendEmptyMessage(handler_key.UPDATE_SCHEDULE.ordinal());
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        Log.i("liang", "接收到数据");
        if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS && dataMap.get("data") != null) {
            // Extracts fields first so data_mode_scheduling and isModeSchedulingUpdate reflect
            // this packet before the base class and the handler see it.
            getDataFromReceiveDataMap(dataMap);

            super.didReceiveData(result, device, dataMap, sn);

            if(isModeSchedulingUpdate()) {
                // Posted before UPDATE_UI, so this handler processes the schedule update first.
                mHandler.sendEmptyMessage(handler_key.UPDATE_SCHEDULE.ordinal());
            }

            mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
        }
    }

    @Override
    protected void backMainPage() {
        Log.d("8888"," backMainPage");
        Intent intent = new Intent(ScheduleActivity.this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and closes the
        // activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void deviceIsReadyForControl() {
        Log.d("8888"," MainControlActivity:deviceIsReadyForControl");
        if(m_app.bTimePickerChange) {
            mHandler.sendEmptyMessage(handler_key.SEND_SCHEDULE.ordinal());
            // Cleared after posting so a later ready event does not send the same change twice.
            m_app.bTimePickerChange = false;
        }

        super.deviceIsReadyForControl();
    }

    public void changeScheduleEnable(int nIndex, boolean isChecked) {
        ScheduleObj scheduleObj = m_app.getScheduleObjList().get(nIndex);
        // Returning early when nothing changed matters: setChecked in getView on a recycled row
        // fires the previous listener, which reads holder.nIndex already set to the new position
        // and passes that entry's current value, so no command is sent.
        if(scheduleObj.bEnable == isChecked) {
            return;
        }
        scheduleObj.bEnable = isChecked;
        updateListView();
        sendScheduleCommand();
    }

    public String getScheduleString() {
        String sResult = "";
        // Entry order in the list sets the order of entries in the device payload.
        for(int i=0; i<m_app.getScheduleObjList().size(); i++) {
            sResult += m_app.getScheduleObjList().get(i).getSettingString();
        }

        return sResult;
    }

    public class ScheduleObjAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private ScheduleActivity mContext;

        public ScheduleObjAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
            mContext = (ScheduleActivity)c;
        }

        @Override
        public int getCount() {
            return m_app.getScheduleObjList().size();
        }

        @Override
        public Object getItem(int i) {
            return m_app.getScheduleObjList().get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Holder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(ScheduleActivity.this).inflate(R.layout.schedule_list, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else{
                holder = (Holder)convertView.getTag();
            }

            // The holder is stored as the switch's tag so the shared listener can read the row's
            // current index at click time instead of a fixed position.
            final ScheduleObj scheduleObj = m_app.getScheduleObjList().get(position);
            holder.jobEnableSwitch = holder.getJobEnableSwitch();
            holder.nIndex = position;
            holder.jobEnableSwitch.setTag(holder);

            holder.jobEnableSwitch.setChecked(scheduleObj.bEnable);
            holder.jobEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Holder holder = (Holder)buttonView.getTag();
                    mContext.changeScheduleEnable(holder.nIndex, isChecked);
                }
            });
            holder.gettimeTx().setText(scheduleObj.getTimeString());
            holder.getWeekdayName().setText(scheduleObj.getWeekdayName());

            // Disabled entries use the disabled colour for both texts, enabled ones grey time and
            // blue weekday.
            if(!scheduleObj.bEnable) {
                holder.gettimeTx().setTextColor(getResources().getColor(R.color.disabledFontcolor));
                holder.getWeekdayName().setTextColor(getResources().getColor(R.color.disabledFontcolor));
            } else {
                holder.gettimeTx().setTextColor(getResources().getColor(R.color.text_gray));
                holder.getWeekdayName().setTextColor(getResources().getColor(R.color.alert_blue));
            }

            int imageId = getDeviceStatusImageId(scheduleObj.getCleanMode(), scheduleObj.bEnable);
            holder.getCleanModeImageView().setImageResource(imageId);



            return convertView;
        }
        int getDeviceStatusImageId(int nCleanMode, boolean bEnable) {

            // Enabled entries get the _n icon set and disabled entries the _p set.
            if(bEnable) {
                switch (nCleanMode) {
                    case CLEAN_MODE_PET:
                        return R.drawable.talent_mode_pet_n;
                    case CLEAN_MODE_ECO:
                        return R.drawable.talent_mode_eco_n;
                    case CLEAN_MODE_CUSTOMER:
                        return R.drawable.talent_mode_customer_n;
                    case CLEAN_MODE_KITCHEN:
                        return R.drawable.talent_mode_kitchen_n;
                    case CLEAN_MODE_STANDARD:
                        return R.drawable.talent_mode_standard_n;
                    case CLEAN_MODE_POLISH:
                        return R.drawable.talent_mode_polish_n;
                    case CLEAN_MODE_RUG:
                        return R.drawable.talent_mode_dry_clean_n;
                    case CLEAN_MODE_STRONG:
                        return R.drawable.talent_mode_strong_n;
                    default:
                        break;
                }
            } else {
                switch (nCleanMode) {
                    case CLEAN_MODE_PET:
                        return R.drawable.talent_mode_pet_p;
                    case CLEAN_MODE_ECO:
                        return R.drawable.talent_mode_eco_p;
                    case CLEAN_MODE_CUSTOMER:
                        return R.drawable.talent_mode_customer_p;
                    case CLEAN_MODE_KITCHEN:
                        return R.drawable.talent_mode_kitchen_p;
                    case CLEAN_MODE_STANDARD:
                        return R.drawable.talent_mode_standard_p;
                    case CLEAN_MODE_POLISH:
                        return R.drawable.talent_mode_polish_p;
                    case CLEAN_MODE_RUG:
                        return R.drawable.talent_mode_dry_clean_p;
                    case CLEAN_MODE_STRONG:
                        return R.drawable.talent_mode_strong_p;
                    default:
                        break;
                }
            }
            return -1;
        }

        class Holder  {
            View view;
            TextView timeTx;
            TextView weekdayName;
            ImageView clean_mode;
            Switch jobEnableSwitch;
            int nIndex;

            /**
             * Each view lookup below happens once per row view and is cached for later binds.
             */
            public Holder(View view){
                this.view=view;
            }
            public TextView getWeekdayName(){
                if(weekdayName==null){
                    weekdayName = (TextView)view.findViewById(R.id.weekdayName);
                }
                return weekdayName;
            }

            public TextView gettimeTx(){
                if(timeTx==null){
                    timeTx = (TextView)view.findViewById(R.id.timeTx);
                }
                return timeTx;
            }

            public ImageView getCleanModeImageView(){
                if(clean_mode==null){
                    clean_mode = (ImageView)view.findViewById(R.id.clean_mode);
                }
                return clean_mode;
            }

            public Switch getJobEnableSwitch(){
                if(jobEnableSwitch==null){
                    jobEnableSwitch = (Switch)view.findViewById(R.id.jobEnableSwitch);
                }
                return jobEnableSwitch;
            }
        }
    }
}
