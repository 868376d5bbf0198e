/*
 * Shows a robot's maintenance status (water tank, dust box and sensor icons, plus the firmware
 * version) and runs rename, factory reset and a firmware upgrade that is sent to the robot in
 * 522-byte packets. Device reports arrive in didReceiveData, are parsed under the activity lock
 * and forwarded as UPDATE_UI to mHandler, whose updateUI refreshes the icons and drives the
 * otaPhase state machine. An upgrade runs in a fixed order: CheckUpgradeTask reads the version
 * info, checkFWVersion decides, DownloadTask saves the image, and otaProcess checks its length and
 * CRC32. Boot-mode commands, packet acks and timeouts then move otaPhase on until the reboot. One
 * Timer, restarted before every wait with the delay in nOTATimeout, posts otaProcessTimeout back
 * to the main thread.
 */
package com.dralato.hobot;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralato.hobot.publicfile.SharePreference;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.opensource.appkit.utils.HexStrUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSettingActivity extends  NiceControlModuleBaseActivity  {
	
	// 处理接收到的消息
	private enum handler_key {
		/**
		 * Messages are sent with ordinal() as msg.what and decoded with values()[msg.what], so
		 * these constants must keep their order; inserting one in the middle shifts the code of
		 * every later one.
		 */
		UPDATE_UI, TOCONTROL ,DISCONNECT, TOAST,SHOW_Engineering_MODE,TICK_TIME,FW_UPGRADE_SUCCESS,AUTO_OTA,
		OTA_DEVICE_NOT_RESPONSE,OTA_ERR,PROCESS_VIEW_STATE,SEND_CLEAN_SENSOR_COMMAND

	};
	/**
	 * Values of data_status_water_tank: 0 selects the OK icon, 1 the empty icon and 2 the fault
	 * icon; any other value leaves the icon unchanged.
	 */
	private static int WATER_TANK_EMPTY = 1;
	private static int WATER_TANK_FULL = 0;
	private static int WATER_TANK_STUCK = 2;
	
	/**
	 * Values of data_status_trash_can. updateUI changes the icon only for 0 and 1, and
	 * showDustBoxSate opens the full dialog only for 1, so 2 and 3 get the normal dialog.
	 */
	private static int TRASH_CAN_NORMAL = 0;
	private static int TRASH_CAN_FULL = 1;
	private static int TRASH_CAN_STUCK = 2;
	private static int TRASH_CAN_NOHEPA = 3;

	private GizWifiDevice mDevice;
	TextView dailyMaintain,waterboxtx,dusttx,sensortx,toolbar_title; 
	TextView managerRobot,tvDeviceVersionNum,tvUpdateFW,tvReset,tvDeviceVersion,tvRename; 
	ImageView waterboxig,dustig,sensorig;
	Toolbar toolbar;
    SharePreference sharePre;
    NiceProgressDialog otaProgressDialog;

	/**
	 * Model and version text decoded from the raw status bytes. versionData starts empty; updateUI
	 * shows it in tvDeviceVersionNum, and checkFWVersion compares it with the offered version.
	 */
	String modelData ="",versionData ="";
    /**
     * Fields of the upgrade info file, filled by CheckUpgradeTask. otaLength, otaCRC32 and
     * otaCheckSum are hex text parsed in otaProcess, and checkFWVersion overwrites otaVersion with
     * its padded numeric form.
     */
    String otaModel = "",otaVersion ="",latestVersion = "",otaFileName="",otaLength ="",otaCRC32 ="",otaCheckSum ="",otaDate ="";
    /**
     * Upgrade state: -1 none, 0 waiting for the enter-boot ack, 1 waiting for the ping ack, 2
     * sending packets, 3 waiting for the offset reply, 10 waiting for the reboot or stopped after
     * a failure ack, and -99 reboot seen with the success dialog still pending.
     */
    int otaPhase = -1;
    /**
     * Whole-image checksum taken from the info file; it is sent little-endian in the closing
     * packet.
     */
    long appcodeChksum = 0;
    int isFileValid = 0;
    boolean isResponse = false;
    Boolean isEng = false;
    JSONObject otaInfo = null;
    /**
     * Read from isLAN() on each upgrade click and kept for the whole attempt. It decides who sends
     * the ping after the boot-mode ack and how a reboot timeout ends.
     */
    Boolean bOtaLanMode = true;

    int clickCount = 0;

    /**
     * Transfer cursor. packetIndex is the next packet to send, packetIndexMax is the packet count
     * ceil(binFileLength / 522), and allBytes holds the whole image.
     */
    int binFileLength = 0;
    double  packetIndexMax = 0;
    int packetIndex =0;
    int packetLength =0;
    byte[] allBytes = null;
    boolean goNext =false,doneConfirmed = false;
    Boolean bOTAWaitingGetStatus = false;
    boolean online = true;
    ProgressDialog mProgressDialog;
    boolean popup = false;
    boolean bStartClick = false;
    int nClickCount = 0;

    /**
     * At most one OTA timeout is pending at a time; startOTATimer and cancelOTATimer replace or
     * clear it under the activity lock.
     */
    Timer otaProgressTimer = null;
    /**
     * Delay in milliseconds that startOTATimer reads when it schedules, so every caller sets this
     * just before starting the timer.
     */
    int nOTATimeout = 0;
    /**
     * Retries of the current boot-mode command. It is reset when a new upgrade starts and when the
     * device becomes ready or controllable.
     */
    int nRetryCount = 0;
    /**
     * Set true on the done ack, false on a failure ack or at the start of a new upgrade.
     */
    boolean bFWUpgradeSuccess = false;
    boolean bCheckSumSended = false;
    /**
     * bAutoOTA comes from the AutoOTA intent extra. bAutoOTAFirstTime makes the automatic click
     * happen only once for each activity instance.
     */
    boolean bAutoOTA = false;
    boolean bAutoOTAFirstTime = true;
    boolean needOTA = false;
    boolean oneTime = true;

    /**
     * Values of the ota_mcu command and of data_ota_mcu: 2 and 4 are sent to the device, and 3 and
     * 5 are its acks to them.
     */
    protected final int OTA_IDLE = 0;
    protected final int OTA_ENTER_BOOT_MODE = 2;
    protected final int OTA_ENTER_BOOT_MODE_OK = 3;
    protected final int OTA_PING_BOOT_MODE = 4;
    protected final int OTA_PING_BOOT_MODE_OK = 5;
    protected final int OTA_RESULT = 6;
    protected final int OTA_RESULT_DONE = 7;
    protected final int OTA_RESULT_FAIL = 9;
    protected final int OTA_REBOOT = 8;

    /**
     * Device replies in data_ota_mcu while packets are being sent; processSendPacket handles them.
     */
    protected final int OTA_MCU_ACK_DONE = 128;
    protected final int OTA_MCU_ACK_NEXT = 129;
    protected final int OTA_MCU_ACK_CURRENT = 131;
    protected final int OTA_MCU_ACK_PREVIOUS = 133;
    protected final int OTA_MCU_ACK_PACKAGE_FAIL = 135;
    protected final int OTA_MCU_ACK_CRC_FAIL = 137;
    protected final int OTA_MCU_ACK_FLASH_FAIL = 138;
    protected final int OTA_MCU_ACK_OFFSET = 141;
    protected final int OTA_MCU_RESTART_OTA = 143;

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDeviceCanBeControlled()) {
                progressDialog.cancel();
            } else {
                toastDeviceNoReadyAndExit();
            }
        }
    };

    /**
     * Created in the field initializer, so it is bound to the main thread that builds the
     * activity. Data callbacks, worker threads and timers post here whenever they need to touch
     * views.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what must be a handler_key ordinal; a value outside the enum makes values()[...]
            // throw.
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case AUTO_OTA:
                    tvUpdateFW.performClick();
                    break;
                case FW_UPGRADE_SUCCESS:
                    showFWUpgradeSuccess();
                    break;
                case TICK_TIME:
                    updateProgress();
                    break;
                case UPDATE_UI:
                    // isResponse records that at least one data update has reached the UI.
                    isResponse = true;
                    updateUI();
                    break;
                case SHOW_Engineering_MODE:
                    gotoEngineeringMode();
                    break;
                case OTA_DEVICE_NOT_RESPONSE:
                    // The upgrade progress dialog is not cancelable, so it is closed here before
                    // the error dialog appears on top.
                    if (otaProgressDialog.isShowing()) {
                        otaProgressDialog.dismiss();
                    }
                    showOTAError(m_app.getString("A5-300A38") + "\n" + m_app.getString("A5-300A39"));
                    break;
                case OTA_ERR:
                    showOTAError(m_app.getString("A5-300A27"));
                    break;
                case PROCESS_VIEW_STATE:
                    processViewState();
                    break;
                default:
                    break;
            }
        }
    };

    private boolean isDeviceCanBeControlled()
    {
       return isDeviceReady();
    }

    private void toastDeviceNoReadyAndExit()
    {
        Toast.makeText(this, getText(R.string.noreaction), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Shows msg in a full-width alert_msg dialog whose OK area closes it. It is used for upgrade
     * errors and for the checks made before an upgrade starts.
     */
    public void showOTAError(String msg)
    {
        // The throwaway EditText passed to setView makes AlertDialog treat its content as able to
        // take text input, so the soft keyboard is not blocked for fields in the custom layout.
        // The custom layout replaces the content only after show(). Every other dialog in this
        // class uses the same pattern.
        EditText editText = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(editText);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        // Full screen width, with a transparent window background so that only the layout's own
        // drawables show.
        p.width = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(p);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView err_msg = (TextView) window.findViewById(R.id.err_message);
        err_msg.setText(msg);

        LinearLayout sure = (LinearLayout) window.findViewById(R.id.llSure);

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
            }
        });
    }
    /**
     * Builds and sends one frame on a new thread. While packetIndex < packetIndexMax it sends a
     * data packet, otherwise the closing checksum packet. packetIndex is advanced before sending,
     * so a 'next' ack only has to call this again.
     */
    private void sendPacket()
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // handle packet
               if (packetIndex < packetIndexMax) {
                   try {

                       if( packetIndex == 208)
                       {
                           Log.d("XX", "XX");
                       }
                       Log.d("8888", "packetIndex=" + packetIndex);

                       if (packetIndex == 0 || packetIndex == packetIndexMax -1) {
                           SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                           Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                           Log.d("SendPacket", "start time=" + formatter.format(curDate));
                       }
                       // Bytes left from this packet's offset, capped at 522. Example: a 1300-byte
                       // image has packetIndexMax 3, so packets 0 and 1 carry 522 bytes each and
                       // packet 2 carries 1300 - 1044 = 256.
                       packetLength = binFileLength - packetIndex * 522;

                       if (packetLength > 522)
                           packetLength = 522;
                       // Frame layout: 0x7C, then the packet index modulo 256 (index 300 is sent
                       // as 44), then the payload length little-endian (256 gives 0x00, 0x01),
                       // then the payload.
                       byte packet[] = new byte[packetLength + 4];
                       packet[0] = 0x7C;
                       packet[1] = (byte) (packetIndex % 256);
                       packet[2] = (byte) (packetLength % 256);
                       packet[3] = (byte) (packetLength / 256);

                       System.arraycopy(allBytes, packetIndex * 522, packet, 4, packetLength);

                       // Advanced before the send, so an ack asking for the current packet has to
                       // step back one.
                       packetIndex++;
                       sendBinaryCommand(packet);
                   } catch (Exception e) {
                       Log.d("GG", "GG=");
                   }
               }
               else
               {
                   Log.d("8888", "send checksum =" + packetIndex);
                   // The closing frame is 18 bytes: a header with length 14, CRC32 at 4..7, length
                   // 14 again at 8..9, 0xFF at 10..13 and appcodeChksum at 14..17, each value
                   // little-endian.
                   packetLength = 14;
                   byte packet[] = new byte[packetLength + 4];
                   packet[0] = 0x7C;
                   packet[1] = (byte)(packetIndex %256);
                   packet[2] = (byte)(packetLength %256);
                   packet[3] = (byte)(packetLength/256);
                   // checksum len
                   packet[8] = (byte)(packetLength %256);
                   packet[9] = (byte)((packetLength/256) % 256);
                   // [10]..[13] = 0xFF, [4]..[7] = CRC32
                   packet[10] = (byte)0xFF;
                   packet[11] = (byte)0xFF;
                   packet[12] = (byte)0xFF;
                   packet[13] = (byte)0xFF;
                   // CheckSum
                   packet[14] = (byte)(appcodeChksum &0xFF);
                   packet[15] = (byte)( (appcodeChksum &0xFF00)/(256));
                   packet[16] = (byte)( (appcodeChksum &0xFF0000)/(256*256));
                   packet[17] = (byte)( (appcodeChksum &0xFF000000)/(256*256*256));
                   // CRC32  4- 7
                   Checksum  CHK =new CRC32();
                   CHK.update(packet,8,10);
                   long cksum =  CHK.getValue();
                   packet[4] = (byte)(cksum &0xFF);
                   packet[5] = (byte)( (cksum &0xFF00)/(256));
                   packet[6] = (byte)( (cksum &0xFF0000)/(256*256));
                   packet[7] = (byte)( (cksum &0xFF000000)/(256*256*256));

                   packetIndex ++;


                   sendBinaryCommand(packet);
                   // Marks that the final frame has gone out; from here packetIndex equals
                   // packetIndexMax + 1.
                   bCheckSumSended = true;
               }

                // Every frame updates the progress bar and arms a 30 s wait for the device's
                // reply. If no reply comes, otaProcessTimeout in phase 2 reports that the device
                // is not responding.
                mHandler.sendEmptyMessage(handler_key.TICK_TIME.ordinal());
                nOTATimeout = 30000;
                startOTATimer();
            }
        });

        thread.start();
    }

    /**
     * Percentage of packets sent. Example: 2 of 3 packets gives 66.67, which is truncated to 66.
     */
    protected void updateProgress()
    {
        double dPer = packetIndex * 100 / packetIndexMax;
        int nProgress = (int)dPer;

        otaProgressDialog.setProgress(nProgress);

    }
    /**
     * Success dialog. processOTAMcuUpdate posts it in phase -99, once the rebooted device reports
     * again.
     */
    protected void showFWUpgradeSuccess() {
        EditText editText = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(editText);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        Window window = dialog.getWindow();
        window.setContentView(R.layout.show_message);
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(p);

        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView message = (TextView) window.findViewById(R.id.message);
        message.setText(m_app.getString("A5-300A36"));
        LinearLayout sure = (LinearLayout) window.findViewById(R.id.llSure);

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

    }
    /**
     * Runs on the main thread for each data update. It advances the upgrade state first, then
     * decodes the model and version bytes and refreshes the status icons.
     */
    private void updateUI()
    {
        // Uses the same lock as didReceiveData and the timer methods, so ack handling cannot
        // interleave with offset handling or with a timer being replaced.
        synchronized (this) {

            if (isOTAMcuUpdate()) {
                processOTAMcuUpdate();
            }
        }

        if(data_status_model != null) {
            // The raw bytes go through hex text and the helper calls, which turn them into the
            // displayed ASCII string.
            modelData = HexStrUtils.bytesToHexString(data_status_model);
            modelData = HexStrUtils.splitBytesString(modelData);
            modelData = Utilities.hexToASCII(modelData);
        }

        if(data_status_version != null)
        {
            versionData = HexStrUtils.bytesToHexString(data_status_version);
            versionData = HexStrUtils.splitBytesString(versionData);
            versionData = Utilities.hexToASCII(versionData);
        }

        if (versionData != null && versionData.equals("") == false) {

            // versionData is non-empty at this point, so substring(0, 1) stays in range. A leading
            // 'b' or 'B' sets needOTA.
            String sVer = versionData.substring(0, 1).toLowerCase();

             if (sVer.equals("b"))
            {
                needOTA = true;
                oneTime = true;
            }
        }
        // data_status_sensor_health true selects the failure icon, matching the dialog choice in
        // showSensorSate.
        if(data_status_sensor_health == true) {
            sensorig.setImageResource(R.drawable.map_remind_icon_sensor_fail);
        }
        else {
            sensorig.setImageResource(R.drawable.map_remind_icon_sensor_ok);
        }

        if(data_status_water_tank == WATER_TANK_FULL)
        {
            waterboxig.setImageResource(R.drawable.map_remind_icon_water_ok);
        }else if(data_status_water_tank == WATER_TANK_EMPTY)
        {
            waterboxig.setImageResource(R.drawable.map_remind_icon_water_empty);
        }else if(data_status_water_tank == WATER_TANK_STUCK)
        {
            waterboxig.setImageResource(R.drawable.map_remind_icon_water_fail);
        }
        // Only values 0 and 1 change the dust box icon; any other value keeps the previous icon.
        if(data_status_trash_can == TRASH_CAN_NORMAL ) {
            dustig.setImageResource(R.drawable.map_remind_icon_dustbox_normal);
        }
        else
        {
            if (data_status_trash_can == TRASH_CAN_FULL) {
                dustig.setImageResource(R.drawable.map_remind_icon_dustbox_full);
            }
        }
        tvDeviceVersionNum.setText(versionData);

        // The first status reply after a Get_Device_Status request hides the wait dialog. While
        // the automatic upgrade is still pending, the flow goes straight to Do_Main_Job; otherwise
        // it goes to the owner check.
        if (this.view_state == Control_View_State.Get_Device_Status ) {
            hideProgress();
            if( bAutoOTA && bAutoOTAFirstTime)
                view_state = Control_View_State.Do_Main_Job;
            else
                view_state = Control_View_State.Check_Device_Owner;
            processViewState();
        }
    }

    /**
     * Starts the automatic upgrade only once by posting AUTO_OTA. The handler then performs a
     * click on the upgrade button, so the same checks and the same download path run.
     */
    @Override
    public void doMainJob()
    {
       if ( bAutoOTA && bAutoOTAFirstTime) {
            bAutoOTAFirstTime = false;
           mHandler.sendEmptyMessage(handler_key.AUTO_OTA.ordinal());
        }
    }
    /**
     * Called when the device acks the boot-mode ping. It stops the ping timeout, clears retries,
     * moves to phase 2 and sends the packet at packetIndex, which is 0 on a fresh upgrade.
     */
    protected void deviceReadyInBootMode()
    {

        cancelOTATimer();
        nRetryCount = 0;
        otaPhase = OTA_ENTER_BOOT_MODE;
        // send packet 0
        sendPacket();
        goNext = false;
    }
    /**
     * Acts on the latest data_ota_mcu value according to otaPhase. Phases not listed here, such as
     * 3 and 10, ignore the value.
     */
    protected void processOTAMcuUpdate()
    {
        Log.d("upateUI", "data_ota_mcu=" + data_ota_mcu);
        switch (otaPhase)
        {
            // Phase -99 means the device came back after the reboot. The next OTA update shows the
            // success dialog once and returns the state to -1.
            case -99:
                otaPhase = -1;
                mHandler.sendEmptyMessage(handler_key.FW_UPGRADE_SUCCESS.ordinal());
                break;
            case OTA_IDLE:
                // Ack 3 in phase 0 moves to phase 1 and allows up to 20 s for the ping ack. Off
                // LAN the ping is sent here; on LAN, deviceGotoControlled sends it when the device
                // becomes controllable in phase 1.
                if (data_ota_mcu == OTA_ENTER_BOOT_MODE_OK) {
                    cancelOTATimer();
                    otaPhase = 1;
                    nOTATimeout = 20000; // 20 second time out;
                    startOTATimer();
                    if (bOtaLanMode == false)
                    {
                        sendPingDeviceEnterBootMode();
                    }
                }
                // A ping ack seen while still in phase 0 starts the transfer directly, skipping
                // phase 1.
                if (data_ota_mcu == OTA_PING_BOOT_MODE_OK) {
                    deviceReadyInBootMode();
                }
                break;
            case 1:
                if (data_ota_mcu == OTA_PING_BOOT_MODE_OK) {
                    deviceReadyInBootMode();
                }
                break;
            case OTA_ENTER_BOOT_MODE:
                // In phase 2 every value except 1 is handled as a transfer reply; a value of 1 is
                // ignored and leaves the 30 s wait running.
                if( data_ota_mcu != 1)
                {
                    cancelOTATimer();
                    processSendPacket();
                }
                break;
        }

    }

    /**
     * Acts on the device's reply to the last frame. packetIndex already points past the frame just
     * sent, so 'current' steps back one and 'previous' steps back two before resending. Example:
     * after packet 5 the index is 6, so current resends 5 and previous resends 4.
     */
    protected void processSendPacket()
    {
        switch (data_ota_mcu)
        {
            case OTA_MCU_ACK_NEXT:
                Log.d("8888","OTA_MCU_ACK_NEXT Resend for next packet" + data_ota_mcu);
                sendPacket();
                goNext = false;
                break;
            case OTA_MCU_ACK_CURRENT:
                Log.d("8888","OTA_MCU_ACK_CURRENT Resend current packet" + data_ota_mcu);
                packetIndex = packetIndex -1;
                sendPacket();
                goNext = false;
                break;
            case OTA_MCU_ACK_PREVIOUS:
                Log.d("8888","OTA_MCU_ACK_PREVIOUS Resend Resend previouse packet" + data_ota_mcu);
                packetIndex = packetIndex -2;
                sendPacket();
                goNext = false;
                break;
            // All frames were accepted. The code waits up to 21 s for the device to reboot;
            // deviceGotoControlled sees the return, or otaProcessTimeout handles phase 10 if the
            // wait expires.
            case OTA_MCU_ACK_DONE:
                Log.d("8888","OTA_MCU_ACK_DONE " + data_ota_mcu);
                otaProgressDialog.dismiss();
                otaPhase = 10;
                // start 20 second  timer to check reboot
                nOTATimeout = 21000;
                bFWUpgradeSuccess = true;
                startOTATimer();
                showProgress("等待機器人重新開機,請稍候....",20000);
                break;
            // A package, CRC or flash failure ends the transfer: the progress dialog closes and
            // the failure dialog is shown.
            case OTA_MCU_ACK_PACKAGE_FAIL:
            case OTA_MCU_ACK_CRC_FAIL:
            case OTA_MCU_ACK_FLASH_FAIL:
                otaPhase = 10;
                bFWUpgradeSuccess = false;
                otaProgressDialog.dismiss();
                showUpgradeFail();
                break;
            // The device asks where to resume. Phase 3 waits up to 45 s for the user-command
            // reply, which processOTAOffset handles.
            case OTA_MCU_ACK_OFFSET:
                otaPhase = 3;
                sendAskOffsetCommand();
                break;
            // The device asks for a restart. The cursor returns to packet 0 and the ping is sent
            // again; sendPingDeviceEnterBootMode then re-arms the timer with its own 6 s,
            // replacing the 20 s set just before.
            case OTA_MCU_RESTART_OTA:
                Log.d("8888","OTA_MCU_RESTART_OTA");
                cancelOTATimer();
                packetIndex = 0;
                otaPhase = 1;
                nOTATimeout = 20000;
                startOTATimer();
                sendPingDeviceEnterBootMode();
                break;
        }
    }

    /**
     * Sends the fixed user command that requests the resume offset. The 45 s timer is armed before
     * the send, so the reply path in processOTAOffset always has a timer to cancel.
     */
    public void sendAskOffsetCommand()
    {
        nOTATimeout = 45000;   // 45 second
        startOTATimer();
        mLEGEEDevice.sendUserCommand("3F77");
    }


    /**
     * Failure dialog for a package, CRC or flash rejection; it uses the same layout as
     * showOTAError.
     */
    protected  void showUpgradeFail()
    {

        EditText editText = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(editText);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width =WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(p);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView err_msg = (TextView)window.findViewById(R.id.err_message);
        err_msg.setText(m_app.getString("A5-300A38"));

        LinearLayout sure = (LinearLayout)window.findViewById(R.id.llSure);

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Fills the labels from the app's string table by key, so it must run after initView has found
     * the views.
     */
    private void initLanguage(){
        toolbar_title.setText(m_app.getString("A5-300C01"));
        dailyMaintain.setText(m_app.getString("A5-300C02"));
        waterboxtx.setText(m_app.getString("A5-300T03"));
        dusttx.setText(m_app.getString("A5-300T08"));
        sensortx.setText(m_app.getString("A5-300T13"));
        managerRobot.setText(m_app.getString("A5-300C23"));
        tvDeviceVersion.setText(m_app.getString("A5-300T24"));
        tvUpdateFW.setText(m_app.getString("A5-300T25"));
        tvReset.setText(m_app.getString("A5-300T41"));
        tvRename.setText(m_app.getString("A5-300T40"));
    }
    /**
     * Finds the views and installs the toolbar as the action bar with its default title hidden,
     * since toolbar_title shows the title.
     */
    private void initView() {
        dailyMaintain = (TextView) findViewById(R.id.dailyMaintain);
        tvDeviceVersion = (TextView) findViewById(R.id.version);
        tvDeviceVersionNum = (TextView)findViewById(R.id.versionNum);
        managerRobot = (TextView) findViewById(R.id.managerRobot);
        tvUpdateFW = (TextView) findViewById(R.id.update);
        tvReset = (TextView) findViewById(R.id.reset);
        tvRename = (TextView)findViewById(R.id.tvRename);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        waterboxig = (ImageView)findViewById(R.id.waterbox);
        dustig = (ImageView)findViewById(R.id.dust);
        sensorig = (ImageView)findViewById(R.id.sensor);
        waterboxtx = (TextView)findViewById(R.id.waterboxtx);
        dusttx = (TextView)findViewById(R.id.dusttx);
        sensortx = (TextView)findViewById(R.id.sensortx);
        toolbar_title =(TextView)findViewById(R.id.toolbar_title);

    }

    /**
     * Wires up the clicks; online is sampled only once, here. Upgrade, reset and rename share
     * lastClickTime, so a click on any one of them blocks all three for 1000 ms.
     */
    private void initEvent() {
        online = isDeviceCanBeControlled();
        tvUpdateFW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mis-operation prevent.
                long clickTime = System.currentTimeMillis();
                if (clickTime - lastClickTime > 1000) {
                    // valid click
                    lastClickTime = clickTime;
                    Log.d("8888", "perform click!!!");
                    // The label text 'V-.-' is taken to mean that no version is known yet, because
                    // updateUI replaces it with versionData once a report arrives.
                    if( tvDeviceVersionNum.getText().toString().equals("V-.-"))
                    {
                        showOTAError(m_app.getString("A5-300A39"));
                        return;
                    }

                    // The transport mode is captured here and kept for the whole upgrade. A manual
                    // upgrade is then refused when the robot status is 4 and the work state is not
                    // docked; an automatic upgrade skips this check.
                    bOtaLanMode = mLEGEEDevice.isLAN();
                    // check robot status
                    if( bAutoOTA == false && data_status_robot_status == 4 &&
                            data_status_work_state != WORK_STATE_DOCKED ) {
                        showOTAError(m_app.getString("A5-300A33"));
                        return;
                    }

                    // Clears the transfer state from any earlier attempt before fetching the info.
                    // The test-mode check by MAC address selects a separate info file.
                    binFileLength = 0;
                    packetIndexMax = 0;
                    packetIndex =0;
                    packetLength =0;
                    allBytes = null;
                    goNext =false;
                    doneConfirmed = false;
                    bOTAWaitingGetStatus = false;
                    String urlPath = "https://www.firmware-host.example/legee_document/";
                    if (m_app.isFWTestMode(mLEGEEDevice.macAddress) )
                        urlPath += "legee688_ota_info_test.txt";
                    else
                        urlPath +="legee688_ota_info.txt";
                    // The upgrade flow continues asynchronously from
                    // CheckUpgradeTask.onPostExecute on the main thread.
                    new CheckUpgradeTask().execute(urlPath);

                }
            }

        });

        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mis-operation prevent.
                long clickTime = System.currentTimeMillis();
                if (clickTime - lastClickTime > 1000) {
                    // valid click
                    lastClickTime = clickTime;
                    Log.d("8888", "perform click!!!");
                    showResetDefaultConfirm();
                }
            }

        });
        tvRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mis-operation prevent.
                long clickTime = System.currentTimeMillis();
                if (clickTime - lastClickTime > 1000) {
                    // valid click
                    lastClickTime = clickTime;
                    Log.d("8888", "perform click!!!");
                    showRename();
                }
            }

        });

        // The tank text and icon open the same dialog; the dust box and sensor pairs below work
        // the same way.
        waterboxtx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
		showWaterBoxSate();
            }
        });

        waterboxig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
		showWaterBoxSate();
            }
        });

        dusttx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDustBoxSate();
            }
        });
        dustig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDustBoxSate();
            }
        });
        sensortx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSensorSate();
            }
        });
        sensorig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSensorSate();
            }
        });
        // The toolbar back arrow closes only this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Rename dialog. An empty name shows a message. A name that isNameExist reports for this
     * device's MAC shows a visible message. Otherwise the device name is set, saved through the
     * app, and the dialog closes.
     */
    public void showRename()
    {
        EditText editText = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(editText);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
        popup = true;

        Window window = dialog.getWindow();
        window.setContentView(R.layout.rename_robot_layout);
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(p);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvName = (TextView)window.findViewById(R.id.tvName);
        final TextView tvMsg = (TextView)window.findViewById(R.id.tvMsg);
        final EditText nameText = (EditText)window.findViewById(R.id.name_edit);

        tvName.setText(m_app.getString("A5-300A46"));
        nameText.setText(mLEGEEDevice.getName());
        LinearLayout no = (LinearLayout)window.findViewById(R.id.llNo);
        LinearLayout sure = (LinearLayout)window.findViewById(R.id.llSure);

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = nameText.getText().toString();
                if( newName.length() == 0)
                {
                    tvMsg.setText(m_app.getString("A5-300A47"));
                }else if(m_app.isNameExist(newName,mLEGEEDevice.getMacAddress()))
                {
                    tvMsg.setVisibility(View.VISIBLE);
                    tvMsg.setText(m_app.getString("A607A04"));
                }
                else {
                    // change name
                    mLEGEEDevice.setName(newName);
                    m_app.saveLEGEEDevice();
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }

                }
            }
        });
    }

    /**
     * Confirm dialog. Only the confirm area sends mode_reset_default, and the toast is shown right
     * after the send without waiting for a reply.
     */
    public void showResetDefaultConfirm()
    {
        EditText editText = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(editText);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width =WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(p);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView err_msg = (TextView)window.findViewById(R.id.err_message);
        err_msg.setText(m_app.getString("A5-300A42"));

        LinearLayout no = (LinearLayout)window.findViewById(R.id.llNo);
        LinearLayout sure = (LinearLayout)window.findViewById(R.id.llSure);

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                sendCommand("mode_reset_default", true);
                Toast.makeText(DeviceSettingActivity.this, m_app.getString("A5-300A45"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows a 1000 ms wait dialog and then sends the clean-sensor command.
     */
    public void sendCleanSensorCommand()
    {
        this.showProgress("傳送已清潔感應器命令,請稍候....",1000);
        this.cleanSensorCommand();
    }

    /**
     * A health value of false opens the OK layout. A value of true opens the failure layout with a
     * checkbox, and the clean command is sent only if the box is ticked when the user confirms.
     */
    void showSensorSate() {
        if(data_status_sensor_health == false) {
            EditText editText = new EditText(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(editText);
            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
            popup = true;

            Window window = dialog.getWindow();
            window.setContentView(R.layout.sensor_status_ok);
            WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
            p.width =WindowManager.LayoutParams.FILL_PARENT;
            window.setAttributes(p);

            window.setBackgroundDrawableResource(android.R.color.transparent);

            final TextView title = (TextView)window.findViewById(R.id.msg_title);
            TextView sensor_normal_tv = (TextView)window.findViewById(R.id.sensor_normal_tv);

            title.setText(m_app.getString("A5-300T13"));
            sensor_normal_tv.setText(m_app.getString("A5-300A14"));
            LinearLayout sure = (LinearLayout)window.findViewById(R.id.llSure);

            sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
        }else
        {
            EditText editText = new EditText(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(editText);
            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
            popup = true;

            Window window = dialog.getWindow();
            window.setContentView(R.layout.sensor_status_fail);
            WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
            p.width = WindowManager.LayoutParams.FILL_PARENT;
            window.setAttributes(p);

            window.setBackgroundDrawableResource(android.R.color.transparent);

            final TextView title = (TextView) window.findViewById(R.id.msg_title);
            TextView content = (TextView) window.findViewById(R.id.sensor_content);

            title.setText(m_app.getString("A5-300T13"));
            content.setText(m_app.getString("A5-300A18"));
            final CheckBox  checkBox_sensor_clean = (CheckBox)window.findViewById(R.id.checkBox_sensor_clean);
            checkBox_sensor_clean.setText(m_app.getString("A5-300A21"));
            LinearLayout sure = (LinearLayout) window.findViewById(R.id.llSure);

            sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if (checkBox_sensor_clean.isChecked()) {
                        sendCleanSensorCommand();
                    }
                }
            });
        }
    }

    /**
     * Only TRASH_CAN_FULL opens the full dialog; normal, stuck and no-HEPA values all open the OK
     * dialog.
     */
    void showDustBoxSate() {
        if(data_status_trash_can == TRASH_CAN_FULL) {
			showDustBoxFailSate();
			
		}else
        {
            showDustBoxSateOk();
        }

    }

    void showDustBoxSateOk()
    {
            EditText editText = new EditText(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(editText);
            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
			
            dialog.show();
            popup = true;
			
            Window window = dialog.getWindow();
            window.setContentView(R.layout.dustbox_status);
            WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
            p.width = WindowManager.LayoutParams.FILL_PARENT;
            window.setAttributes(p);
			
            window.setBackgroundDrawableResource(android.R.color.transparent);
			
            final TextView title = (TextView) window.findViewById(R.id.msg_title);
            TextView dust_normal_tv = (TextView) window.findViewById(R.id.dust_normal_tv);
			
            title.setText(m_app.getString("A5-300T08"));
            dust_normal_tv.setText(m_app.getString("A5-300A09"));
            LinearLayout sure = (LinearLayout) window.findViewById(R.id.llSure);
			
            sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                        public void onClick(View v) {
                        dialog.cancel();
                    }
                });
        }
    
    void showDustBoxFailSate()
    {
		EditText editText = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(editText);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
			
        dialog.show();
        popup = true;
			
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dustbox_status_fail);
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(p);
			
        window.setBackgroundDrawableResource(android.R.color.transparent);
			
        final TextView title = (TextView) window.findViewById(R.id.msg_title);
        TextView dust_full_tv = (TextView) window.findViewById(R.id.dust_full_tv);
        TextView clean_box = (TextView) window.findViewById(R.id.clean_box);

        final CheckBox  checkBox_dustbox_clean = (CheckBox)window.findViewById(R.id.checkBox_dustbox_clean);
        checkBox_dustbox_clean.setText(m_app.getString("A5-300A21"));
        title.setText(m_app.getString("A5-300T08"));
        dust_full_tv.setText(m_app.getString("A5-300A10"));
        clean_box.setText(m_app.getString("A5-300A11"));
        LinearLayout sure = (LinearLayout) window.findViewById(R.id.llSure);
			
        sure.setOnClickListener(new View.OnClickListener() {
                @Override
                    public void onClick(View v) {
                    dialog.cancel();
                    if( checkBox_dustbox_clean.isChecked()) {
                        sendCleanDustCommand();
                    }

                }
            });
    }

    /**
     * Same flow as sendCleanSensorCommand, but the command is sent through the device object.
     */
    void sendCleanDustCommand()
    {
        this.showProgress("傳送已清潔集塵盒命令,請稍候....",1000);
        mLEGEEDevice.cleanDustCommand();
    }



    /**
     * The water dialog lists the texts for all three tank states, whatever the current value is.
     */
    void showWaterBoxSate() {

        EditText editText = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(editText);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
        popup = true;

        Window window = dialog.getWindow();
        window.setContentView(R.layout.waterbox_status);
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width =WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(p);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        final TextView title = (TextView)window.findViewById(R.id.msg_title);
        TextView water_normal_tv = (TextView)window.findViewById(R.id.water_normal_tv);
        TextView water_empty_tv = (TextView)window.findViewById(R.id.water_empty_tv);
        TextView water_fail_tv = (TextView)window.findViewById(R.id.water_fail_tv);

        title.setText(m_app.getString("A5-300T03"));
        water_normal_tv.setText(m_app.getString("A5-300A04"));
        water_empty_tv.setText(m_app.getString("A5-300A05"));
        water_fail_tv.setText(m_app.getString("A5-300A06"));
        LinearLayout sure = (LinearLayout)window.findViewById(R.id.llSure);

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }
    /**
     * Password dialog. The input is lower-cased before it is compared with a fixed literal, so
     * case is ignored. A match only closes the dialog; a mismatch reveals the incorrect-password
     * text and keeps the dialog open.
     */
    void gotoEngineeringMode()
    {
        EditText editText = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(editText);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
        popup = true;

        Window window = dialog.getWindow();
        window.setContentView(R.layout.password_confirm);
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width =WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(p);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        final TextView incorrectpwd = (TextView)window.findViewById(R.id.incorrectpwd);
        final EditText pwd = (EditText)window.findViewById(R.id.pwd_edit);
        LinearLayout no = (LinearLayout)window.findViewById(R.id.llNo);
        LinearLayout sure = (LinearLayout)window.findViewById(R.id.llSure);

        incorrectpwd.setVisibility(View.INVISIBLE);

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                popup = false;
            }
        });

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwdTxt = pwd.getText().toString();
                pwdTxt = pwdTxt.toLowerCase();
                if (pwdTxt.equals("legee") == true) {
                    if (dialog.isShowing() == true) {
                        dialog.cancel();
                    }
                } else {
                    incorrectpwd.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    /**
     * Cancels the pending OTA timeout so it cannot post otaProcessTimeout after the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy()
    {
        cancelOTATimer();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A non-null saved state means the activity is being recreated. Instead of restoring, it
        // calls doRestart and returns before super.onCreate.
        if (savedInstanceState != null ) {
            HobotAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_setting_page);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // initDevice runs first because initEvent queries device readiness, and initLanguage needs
        // the views that initView finds.
        initDevice();
        initView();
        initEvent();
        initLanguage();
        sharePre = SharePreference.getInstance(this);
        // AutoOTA=Y makes doMainJob click the upgrade button after the first status reply.
        String sAuto = getIntent().getStringExtra("AutoOTA");
        if( sAuto != null && sAuto.equals("Y"))
            bAutoOTA = true;
    }

    /**
     * Receives each device report; reports with an error code are dropped before any state
     * changes.
     */
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device,
                                  ConcurrentHashMap<String, Object> dataMap, int sn) {
        Log.d("8888","DeviceSettingActivity::didReceiveData" + dataMap.toString());
        if (result != GizWifiErrorCode.GIZ_SDK_SUCCESS) {
            return;
        }

        // Parsing and offset handling run under the activity lock, and all UI work is posted to
        // mHandler.
        synchronized (this) {
            getDataFromReceiveDataMap(dataMap);
            super.didReceiveData(result,device, dataMap, sn);

            // A reply to the ask-offset command carries the byte offset from which to resume.
            if (isOTAAskOffsetUserComamndUpdate()) {
                processOTAOffset(data_user_command);
            }

            mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
        }
    }

    /**
     * Bytes 2..5 hold a little-endian byte offset, which integer division by 522 turns into a
     * packet index, so data needs at least 6 bytes. Example: bytes 0x14, 0x04, 0x00, 0x00 give
     * 1044, so sending resumes at packet 2.
     */
    public void processOTAOffset(byte[] data)
    {
        Log.d("8888"," processOTAOffset =" + otaPhase);
        cancelOTATimer();

        packetIndex = (data[2]) & 0xFF;

        int nByte;
        nByte = (data[3]) & 0xFF;
        packetIndex = packetIndex + (nByte << 8);

        nByte = (data[4]) & 0xFF;
        packetIndex = packetIndex + (nByte << 16);

        nByte = (data[5]) & 0xFF;
        packetIndex = packetIndex + (nByte << 24);
        packetIndex /= 522; //522 bytes 1 packetIndex

        // Returns to phase 2 and resumes sending from the computed packet.
        otaPhase = OTA_ENTER_BOOT_MODE;
        // send packet
        sendPacket();
        Log.d("8888", " processOTAOffset =" + otaPhase + "packetIndex= " + packetIndex);
    }
    
	
    /**
     * Compares the device version with the offered one as padded numbers. It then starts the
     * download, reports the firmware as up to date, asks the user, or does nothing.
     */
    protected void checkFWVersion() {

        // A missing or empty version is treated as V1.0.0, and a first letter other than v or t
        // also counts as 1.0.0.
        if (versionData == null) versionData = "V1.0.0";
        if (versionData.equals("")) versionData = "V1.0.0";
        String sVer = versionData.substring(0, 1).toLowerCase();

        String sDevVer;
        if (sVer.equals("v") == false && sVer.equals("t") == false) {
            sDevVer = "1.0.0";
        } else {
            sDevVer = versionData.substring(1);
        }
        // each part as three digits, so that 1.3.0 (1003000) is newer than 1.2.10 (1002010)
        String[] devParts = sDevVer.split("\\.");
        sDevVer = "";
        // Each part must be a decimal number no larger than 999, or the padding breaks the
        // ordering; non-numeric text makes parseInt throw. Three parts give nine digits, which
        // fits in an int at the parse below.
        for (String part : devParts) sDevVer += String.format(Locale.ENGLISH, "%03d", Integer.parseInt(part));

        // The first character of otaVersion is dropped as a prefix, and the field is replaced by
        // its numeric form. Each upgrade click fetches the info again before the next call.
        otaVersion = otaVersion.substring(1);
        String[] otaParts = otaVersion.split("\\.");
        otaVersion = "";
        for (String part : otaParts) otaVersion += String.format(Locale.ENGLISH, "%03d", Integer.parseInt(part));

        int nNewVer = Integer.parseInt(otaVersion);
        int nDevVer = Integer.parseInt(sDevVer);
        // show pop window ask client to do FW upgrade
        if( bAutoOTA) {
            // The automatic upgrade downloads whatever the version is, and the flag is cleared so
            // this happens only once. A device version starting with 't' outside test mode forces
            // the download too.
            bAutoOTA = false;
            startDownloadFW();
        } else if( m_app.isFWTestMode(mLEGEEDevice.macAddress) == false && sVer.equals("t"))
        {
            // Force upgrade FW
            startDownloadFW();
        }
        else if (nNewVer == nDevVer) {
            // Equal versions give the up-to-date message and a newer offer asks first; an older
            // offer shows nothing.
            showDeviceFWisNew();
        } else if (nNewVer > nDevVer) {
            showAskUpgradeNewFW();
        }
    }


    /**
     * Asks whether to upgrade; only the confirm area starts the download. Here the transparent
     * background is applied only below API 23.
     */
    protected void showAskUpgradeNewFW()
    {

        EditText editText = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(editText);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width =WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(p);
        if(Build.VERSION.SDK_INT < 23)
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView err_msg = (TextView)window.findViewById(R.id.err_message);
        err_msg.setText(m_app.getString("A5-300A30"));

        LinearLayout no = (LinearLayout)window.findViewById(R.id.llNo);
        LinearLayout sure = (LinearLayout)window.findViewById(R.id.llSure);

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // start OTA
                startDownloadFW();
            }
        });
    }

    protected  void showDeviceFWisNew()
    {

        EditText editText = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(editText);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        Window window = dialog.getWindow();
        window.setContentView(R.layout.show_message);
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width =WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(p);

        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView message = (TextView)window.findViewById(R.id.message);
        message.setText(m_app.getString("A5-300A28"));
        LinearLayout sure = (LinearLayout)window.findViewById(R.id.llSure);

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

    }

    /**
     * The download URL is the fw_upgrade_url resource followed by otaFileName. The dialog starts
     * as an indeterminate spinner and turns into a percentage bar once progress is known.
     */
    protected void startDownloadFW()
    {
        // Initiate DownloadTask and passing context and url
        mProgressDialog = new ProgressDialog(DeviceSettingActivity.this);

        mProgressDialog.setMessage(m_app.getString("A5-300A26"));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        mProgressDialog.setCancelable(true);
        Resources res = getResources();
        String downloadFileURL = res.getString(R.string.fw_upgrade_url) ;
        downloadFileURL += otaFileName;
        DownloadTask task = new DownloadTask(DeviceSettingActivity.this);
        task.execute(downloadFileURL);
    }

    /**
     * Downloads the image into the app files directory while holding a partial wake lock. A null
     * result means success and hands the file to otaProcess.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String>  {

        private Context context;
        private PowerManager.WakeLock mWakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
            mProgressDialog.show();
        }

        /**
         * Returns null on success, 'Error' for a status other than 200, 'Cancel' when cancelled,
         * or the text of any exception.
         */
        @Override
        protected String doInBackground(String... url) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL downloadURL = new URL(url[0]);
                connection = (HttpURLConnection) downloadURL.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Error";
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                // The file is stored under the last path component of otaFileName, the same name
                // that otaProcess opens.
                File file = new File(getFilesDir(), new File(otaFileName).getName());
                output = new FileOutputStream(file);
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        input.close();
                        return "Cancel";
                    }
                    // The percentage is published before each write, e.g. 2048 of 8192 bytes gives
                    // 25; every chunk that is read is still written.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) {
                        // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }  // end of while
                output.flush();
            } catch (Exception e) {
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);

        }

        /**
         * Runs on the main thread. It releases the wake lock, closes the dialog, and then either
         * shows the download error or starts validation.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mWakeLock.release();

            mProgressDialog.dismiss();
            mProgressDialog = null;
            if (result != null) {
                // Failed to FW download
                EditText editText = new EditText(DeviceSettingActivity.this);
                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSettingActivity.this).setView(editText);
                final AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);

                dialog.show();

                Window window = dialog.getWindow();
                window.setContentView(R.layout.alert_msg);
                WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
                p.width =WindowManager.LayoutParams.FILL_PARENT;
                window.setAttributes(p);

                window.setBackgroundDrawableResource(android.R.color.transparent);

                TextView err_msg = (TextView)window.findViewById(R.id.err_message);
                err_msg.setText(m_app.getString("A5-300A27"));

                LinearLayout sure = (LinearLayout)window.findViewById(R.id.llSure);

                sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
            } else // start OTA process
            {
                otaProcess(otaFileName);
            }
        }

    }
    /**
     * Fetches the upgrade info text. setFollowRedirects(false) is a static setting, so from then
     * on it applies to every HttpURLConnection in the process.
     */
    private class CheckUpgradeTask extends AsyncTask<String, Void, Boolean> {
        int errType = 0;
        String sJsonTxt = "";
        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }
        @Override
        protected Boolean doInBackground(String... path) {
            try {
                HttpURLConnection.setFollowRedirects(false);
                URL downloadURL = new URL(path[0]);
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        downloadURL.openStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line + "\n");
                }
                in.close();
                sJsonTxt =  sb.toString();
                return true;
            } catch (Exception e) {
                errType = R.string.fw_upgrade_info_err;
                return false;   // Failed!
            }
        }
        /**
         * Parses the text as JSON. All seven keys are required, because getString throws on a
         * missing one and the error dialog is shown instead.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.hide();
            if(result) {
                try {
                    otaInfo = new JSONObject(sJsonTxt);
                    otaModel = otaInfo.getString("Model");
                    otaVersion = otaInfo.getString("Version");
                    otaDate = otaInfo.getString("Date");
                    otaLength = otaInfo.getString("Length");
                    otaCRC32 = otaInfo.getString("CRC32");
                    otaCheckSum = otaInfo.getString("Chksum");
                    otaFileName = otaInfo.getString("Filename");
                    checkFWVersion();


                }
                catch (JSONException e) {
                    Log.e("JSONException", "Error: " + e.toString());
                    showOTAError(m_app.getString("A5-300A27"));
                }
            } else {
                // show message to user
                EditText editText = new EditText(DeviceSettingActivity.this);
                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSettingActivity.this).setView(editText);
                final AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);

                dialog.show();

                Window window = dialog.getWindow();
                window.setContentView(R.layout.alert_msg);
                WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
                p.width =WindowManager.LayoutParams.FILL_PARENT;
                window.setAttributes(p);

                window.setBackgroundDrawableResource(android.R.color.transparent);

                TextView err_msg = (TextView)window.findViewById(R.id.err_message);
                err_msg.setText(m_app.getString("A5-300A27"));

                LinearLayout sure = (LinearLayout)window.findViewById(R.id.llSure);

                sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                });
            }
        }


        void parseInfo(String line)
        {
            int nWhich = -1;
            String []sArray = line.split(":");
            String sKey = sArray[0];
            String sValue = sArray[1];
            sKey = sKey.trim();
            sKey = sKey.toLowerCase();
            switch (sKey )
            {
                case "model":
                     nWhich = 0;
                    break;
                case "version":
                    nWhich = 1;
                    break;
                case "date":
                    nWhich = 2;
                    break;
                case "length":
                    nWhich = 3;
                    break;
                case "crc32":
                    nWhich = 4;
                    break;
                case "chksum":
                    nWhich = 5;
                    break;
                case "filename":
                    nWhich = 6;
                    break;
                default:
                    break;
            }

            switch (nWhich)
            {
                case 0:
                    otaModel = sArray[1];
                    otaModel = otaModel.trim();
                    break;
                case 1:
                    otaVersion = sArray[1];
                    otaVersion = otaVersion.trim();
                    break;
                case 2:
                    otaDate = sArray[1];
                    otaDate = otaDate.trim();
                    break;
                case 3:
                    otaLength = sArray[1];
                    otaLength = otaLength.trim();
                    break;
                case 4:
                    otaCRC32 = sArray[1];
                    otaCRC32 = otaCRC32.trim();
                    break;
                case 5:
                    otaCheckSum = sArray[1];
                    otaCheckSum = otaCheckSum.trim();
                    break;
                case 6:
                    otaFileName = sArray[1];
                    otaFileName = otaFileName.trim();
                    break;
            }


        }
    }

    /**
     * Validates the downloaded image and starts the device side. The file is read whole; its
     * length must equal otaLength parsed as hex (e.g. '514' is 1300), and its CRC32 must equal
     * otaCRC32 parsed as hex. On success the state is reset to phase 0, heartbeats stop, and the
     * enter-boot command goes out.
     */
    private void otaProcess(String fileName)
    {
        try {
            // bDoOTA is set for the whole attempt; this method clears it only when validation
            // fails.
            m_app.bDoOTA = true;
            File file = new File(getFilesDir(), new File(fileName).getName());
            InputStream inputStream = new FileInputStream(file);

            // The progress dialog is shown before validation and dismissed if validation fails; it
            // cannot be cancelled during the transfer.
            otaProgressDialog = new NiceProgressDialog(this);
            otaProgressDialog.setMessage(m_app.getString("A5-300A35"));
            otaProgressDialog.setMax(100);
            otaProgressDialog.show();
            otaProgressDialog.setCancelable(false);

            allBytes = new byte[(int)file.length()];
            inputStream.read(allBytes);
            inputStream.close();
            binFileLength = allBytes.length;
            // The packet count rounds up: 1300 / 522 = 2.49 gives 3.
            packetIndexMax = allBytes.length / 522.0;
            packetIndexMax = Math.ceil(packetIndexMax);
            packetIndexMax = Math.round(packetIndexMax);

            int nFileLen = Integer.parseInt(otaLength,16);

            if (nFileLen == binFileLength) {
                // check CRC32 correctness

                long expectedCRC32 = Long.parseLong(otaCRC32,16);
                Checksum checksum = new CRC32();

                checksum.update(allBytes, 0, allBytes.length);
                long actualCRC32 = checksum.getValue();

                if( expectedCRC32 == actualCRC32) {
                    try {
                        appcodeChksum = Long.parseLong(otaCheckSum,16);
                        isFileValid = 1;
                        otaPhase = OTA_IDLE;
                        nRetryCount = 0;
                        bFWUpgradeSuccess = false;
                        bCheckSumSended = false;
                        stopHeartbeat();  // stop heart beat sending
                        // send ota MCU command to enter bootmode
                        sendDeviceEnterBootMode();
                    } catch (Exception e) {
                        Log.d("Excetption in UpgradeFW", "exception=" + e.toString());
                    }
                }
                else  {
                    Log.d("UpgradeFW", "Wrong CRC32");
                    otaProgressDialog.dismiss();
                    m_app.bDoOTA = false;
                    showOTAError(m_app.getString("A5-300A27"));
                }
            }
            else {
                Log.d("UpgradeFW", "Wrong length");
                otaProgressDialog.dismiss();
                m_app.bDoOTA = false;
                showOTAError(m_app.getString("A5-300A27"));
            }

        }  catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each resume restarts the view-state flow from the network status check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();

    }



    /**
     * Called when the device becomes controllable. In phase 1 it sends the boot-mode ping with a
     * fresh retry count. In phase 10 it treats the return as the reboot: it moves to -99 and
     * requests device status, so the next update shows the success dialog.
     */
    @Override
    protected void deviceGotoControlled(LEGEE legee)
    {
        Log.d("8888"," deviceGotoControlled");
        if( otaPhase == 1) {
            Log.d("8888"," deviceGotoControlled::sendPingDeviceEnterBootMode otaPhase=" + otaPhase);
            cancelOTATimer();
            nRetryCount = 0;
            sendPingDeviceEnterBootMode();
        }
            else  if( otaPhase == 10) {
            this.hideProgress();
            cancelOTATimer();
            otaPhase = -99;
            view_state = Control_View_State.Get_Device_Status;
                processViewState();
        }
    }

    /**
     * Brings the existing main page to the top, clearing the activities above it, and then closes
     * this one.
     */
    @Override
    protected  void backMainPage() {
        Log.d("8888", " backMainPage");
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Refreshes the views for the lost device, then shows the disconnect dialog.
     */
    @Override
    protected void processDevicDisconnect()
    {
        this.updateUIByDevice();

        this.showDisconnectDialog(null);
    }
    // OTA process.
    public void startOTATimer()
    {
        // Replaces any pending timeout with a new Timer that fires after nOTATimeout ms. The
        // TimerTask runs on the timer's own thread, so it posts otaProcessTimeout to the main
        // looper.
        synchronized (this) {
            Log.d("8888", " startOTATimer");
            if (otaProgressTimer != null) {
                otaProgressTimer.cancel();
                otaProgressTimer = null;
                Log.d("8888", " startOTATimer !=null" + nOTATimeout);
            } else  Log.d("8888", " startOTATimer ==null" + nOTATimeout);
            otaProgressTimer = new Timer();
            otaProgressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("8888", "startOTATimer on timeout");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            otaProcessTimeout();
                        }
                    });
                }
            }, nOTATimeout);
        }
    }

    /**
     * Drops the pending timeout, if there is one; with none pending, the call does nothing.
     */
    public void cancelOTATimer()
    {
        Log.d("8888", " cancelOTATimer");
        synchronized (this) {
            if (otaProgressTimer != null) {
                otaProgressTimer.cancel();
                otaProgressTimer = null;
            }
        }
    }

    /**
     * Sends ota_mcu 2 with a 3 s wait; otaProcessTimeout in phase 0 resends it up to 6 more times.
     */
    public void sendDeviceEnterBootMode()
    {
        Log.d("8888"," sendDeviceEnterBootMode");

        sendCommand("ota_mcu",OTA_ENTER_BOOT_MODE);
        nOTATimeout = 3000;    // 3 second time out;
        startOTATimer();

    }

    /**
     * Sends ota_mcu 4 with a 6 s wait; in phase 1 a timeout resends it up to 6 more times.
     */
    public void sendPingDeviceEnterBootMode()
    {
        Log.d("8888"," sendPingDeviceEnterBootMode");
        sendCommand("ota_mcu",OTA_PING_BOOT_MODE);
        nOTATimeout = 6000;
        startOTATimer();

    }

    /**
     * Runs on the main thread when the pending wait expires and branches on otaPhase. Other
     * phases, such as -1 and -99, do nothing.
     */
    public void otaProcessTimeout()
    {
        Log.d("8888"," otaProcessTimeout otaPhase=" + otaPhase);

        switch (otaPhase)
        {
            case OTA_IDLE:
                // Six retries after the first send at 3 s each, so phase 0 gives up about 21 s
                // after the first command.
                if( nRetryCount < 6) {
                    nRetryCount++;
                    sendDeviceEnterBootMode();
                }else {
                    processOTADeviceTimeout();
                }
                break;
            case 1:
                // The ping has the same limit, about 42 s at 6 s each, counted from the last reset
                // of nRetryCount.
                if( nRetryCount < 6) {
                    nRetryCount++;
                    sendPingDeviceEnterBootMode();
                }else {
                    processOTADeviceTimeout();
                }
                break;
            case 10: // reboot wait timed out
                // On LAN the reboot counts as failed. Otherwise the code moves to -99 and asks for
                // status, so any later reply shows the success dialog.
                this.hideProgress();
                if( bOtaLanMode == true)
                {
                    showRebootFail();
                }else
                {
                    bOTAWaitingGetStatus = true;
                    otaPhase = -99;
                    view_state = Control_View_State.Get_Device_Status;
                    this.mHandler.sendEmptyMessage(handler_key.PROCESS_VIEW_STATE.ordinal());
                }
                break;
            // No ack during the transfer (30 s) or no offset reply (45 s) aborts the upgrade.
            case OTA_ENTER_BOOT_MODE:
            case 3:
                processOTADeviceTimeout();
                break;

        }
    }

    /**
     * Ends the upgrade at phase -1, so later acks and timeouts are ignored, and posts the
     * not-responding error to the main thread.
     */
    public void processOTADeviceTimeout(){
        Log.d("8888"," processOTADeviceTimeout otaPhase=" + otaPhase);
        otaPhase = -1;
        this.mHandler.sendEmptyMessage(handler_key.OTA_DEVICE_NOT_RESPONSE.ordinal());

    }
    protected  void startWaitReboot() {

        otaProgressDialog.dismiss();
        otaPhase = 10;
        // start 20 second  timer to check reboot
        nOTATimeout = 21000;
        bFWUpgradeSuccess = true;
        startOTATimer();
        showProgress("等待機器人重新開機,請稍候....",20000);

    }
    /**
     * Shows the timeout message and ends the upgrade at phase -1.
     */
    protected  void showRebootFail()
    {
        Log.d("8888"," showRebootFail");
        String sOut = "重新開機逾時";
        if( otaPhase == 1)
            sOut = "進入Bootmode逾時";
        showFailMsg(sOut);
        otaPhase = -1;

    }

    protected  void showUpgradeSelectDialog()
    {

        EditText editText = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(editText);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        Window window = dialog.getWindow();
        window.setContentView(R.layout.show_select_layout);
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width =WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(p);
        if(Build.VERSION.SDK_INT < 23)
            window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView message = (TextView)window.findViewById(R.id.message);
        message.setText(m_app.getString("A5-300A30"));
        LinearLayout no = (LinearLayout)window.findViewById(R.id.llNo);
        LinearLayout sure = (LinearLayout)window.findViewById(R.id.llSure);

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // start OTA
                otaProcess(otaFileName);
            }
        });
    }

}
