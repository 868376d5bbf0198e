/*
 * Walks the user through joining the robot's own Wi-Fi access point and moves on to
 * ConnectMachineActivity once the phone is connected to it. On the first onResume it either joins
 * softSSID straight away, when the intent supplied one, or starts a one-second timer that cycles
 * the teaching pictures. The button stops that timer and opens the system Wi-Fi settings, and
 * every later onResume calls connectToRobotAp. That method starts a background thread that polls
 * the current SSID and reports success or failure to the handler, which runs on the main thread
 * and either launches the next screen or restarts the animation. The timer is stopped on pause, on
 * the button and on success.
 */
package com.dralato.hobot;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gizwits.opensource.appkit.CommonModule.WifiAutoConnectManager;
import com.gizwits.opensource.appkit.utils.NetUtils;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectWifiActivity extends HobotConfigModuleBaseActivity {

    String softSSID;
    String presentSSID;
    ImageView btnNext;
    TextView content;
    boolean isChecked = false;
	boolean bWifiFromChooseDevice = false;
	String workSSID;
	String workSSIDPsw;
	/**
	 * The button sets this before opening Wi-Fi settings. The next connectToRobotAp clears it and
	 * skips its own join attempt once, relying on the network the user picked.
	 */
	boolean bBackFromWifiSetting = false;
	private Timer timer = null;
    private TimerTask timerTask = null;
	ImageView tvTipImage;
	int imageIndex = 0;
	/**
	 * Guards startTimer, so repeated START_TIMER or failure messages never schedule a second
	 * timer.
	 */
	boolean bStartTimer = false;
	/**
	 * Only the first onResume takes the auto-join or animation branch; every later resume goes
	 * straight to connectToRobotAp.
	 */
	boolean bFirstTime = true;
	/**
	 * Shows the frame for imageIndex and advances the index once per TICK_TIME. Indexes 0 to 12
	 * pick frames 01 to 13. Index 13 matches no case and keeps the default frame 01, then the
	 * index passes 13 and resets to 0.
	 */
	public void changeImage() {
		int imageID = R.drawable.app_ui_wifi_teaching_android_01;
		switch(imageIndex) {
		case 0:
			imageID = R.drawable.app_ui_wifi_teaching_android_01;
			break;
		case 1:
			imageID = R.drawable.app_ui_wifi_teaching_android_02;
			break;
		case 2:
			imageID = R.drawable.app_ui_wifi_teaching_android_03;
			break;
		case 3:
			imageID = R.drawable.app_ui_wifi_teaching_android_04;
			break;
		case 4:
			imageID = R.drawable.app_ui_wifi_teaching_android_05;
			break;
		case 5:
			imageID = R.drawable.app_ui_wifi_teaching_android_06;
			break;
		case 6:
			imageID = R.drawable.app_ui_wifi_teaching_android_07;
			break;
		case 7:
			imageID = R.drawable.app_ui_wifi_teaching_android_08;
			break;
		case 8:
			imageID = R.drawable.app_ui_wifi_teaching_android_09;
			break;
		case 9:
			imageID = R.drawable.app_ui_wifi_teaching_android_10;
			break;
		case 10:
			imageID = R.drawable.app_ui_wifi_teaching_android_11;
			break;
		case 11:
			imageID = R.drawable.app_ui_wifi_teaching_android_12;
			break;
		case 12:
			imageID = R.drawable.app_ui_wifi_teaching_android_13;
			break;
		}
		tvTipImage.setImageResource(imageID);
		imageIndex++;
		if(imageIndex > 13) {
			imageIndex = 0;
		}
	}	
    /**
     * Both the Timer and its task are cancelled and dropped, because a cancelled Timer cannot
     * schedule again and startTimer builds new ones. Calling this when nothing is running does
     * nothing.
     */
    public void EndTimer() {
		if (null != timer && null != timerTask) {
	        timer.cancel();  
	        timerTask.cancel();  
	        timer = null;  
	        timerTask = null;
			bStartTimer = false;
		}
    }
	/**
	 * The prompt text is set on every call, even when the guard below returns because a timer is
	 * already running.
	 */
	public void startTimer() {	
		content.setText(m_app.getString("A608B01"));
		if(bStartTimer) {
			return;
		}
		imageIndex = 0;
		timer = new Timer();
		// The task runs on the Timer's own thread, so it only posts TICK_TIME, and the handler
		// changes the image on the main thread.
		timerTask = new TimerTask() {
        	@Override
            public void run() {
        		handler.sendEmptyMessage(handler_key.TICK_TIME.ordinal());
        	}
        };
        // The first tick comes after 1000 ms and then one every 1000 ms, so a full 14-step
        // changeImage cycle takes about 14 s.
        timer.schedule(timerTask, 1000, 1000);
		bStartTimer = true;
	}    
    /**
     * Message codes travel as ordinal() in msg.what and are decoded with values(), so senders and
     * the handler must both use this enum.
     */
    private enum handler_key {

        WIFI_CONNECTED_FAILED,
        WIFI_CONNECTED,
		START_TIMER,
		TICK_TIME
      }
    Handler handler=new Handler(){

        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            // A what value outside the enum's range makes this lookup throw.
            handler_key key=handler_key.values()[msg.what];
            switch(key){
            case WIFI_CONNECTED:
				EndTimer();
				Intent intent = new Intent(ConnectWifiActivity.this, ConnectMachineActivity.class);
				intent.putExtra("softSSID", softSSID);
				startActivity(intent);
                break;
            // A failed poll falls back to the teaching animation so the user can join the network
            // manually.
            case WIFI_CONNECTED_FAILED:
				startTimer();	
                break;
			case START_TIMER:
				startTimer();	
                break;
			case TICK_TIME:
				changeImage();
				break;
            }
        }
    };
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	      /*
	          如果activity被系统回收，启动这个activity之前，必须杀死整个进程
	       */
	      if (savedInstanceState != null){
	    	  HobotAppCompatActivity.doRestart(this);
	          return;
	      }
	      super.onCreate(savedInstanceState);
	      setContentView(R.layout.activity_connect_wifi);
	          // A softSSID extra sets bWifiFromChooseDevice, which makes the first onResume join
	          // that access point directly.
	          softSSID=getIntent().getStringExtra("softSSID");
	      if (softSSID!=null) {
              bWifiFromChooseDevice = true;
          }
	      initView();
	      initEvent();
		  initLanguage();        
	  }
	protected void initLanguage() {
		toolbar_title.setText(m_app.getString("A600C01"));
		content.setText(m_app.getString("A606T01"));
	}	  
    private void initView() {
        initToolbarView();
        btnNext=(ImageView)findViewById(R.id.btnnext);
		tvTipImage = (ImageView)findViewById(R.id.tvTipImage);
        content=(TextView)findViewById(R.id.content);
    }

   private void initEvent() {
       initToolbarEvent();
       btnNext.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
			EndTimer();
			bBackFromWifiSetting = true;
			wifiSetting();
           }
       });
   }	
    @Override
    protected void onResume() {
        super.onResume();
		Log.d("readyToSoftAP", " onResume");
		if(bFirstTime) {
			bFirstTime = false;
	        	if(bWifiFromChooseDevice) {
	        	connectToRobotAp();
	        } else {
				handler.sendEmptyMessage(handler_key.START_TIMER.ordinal());
	        }
		} else {
			// Reached on every resume after the first, including the return from Wi-Fi settings.
			connectToRobotAp();
		}
    }
	@Override 
	public void onPause(){ 
		super.onPause(); 			
		Log.d("readyToSoftAP", " onPause");
		// Stops the picture ticks while the screen is hidden; the next onResume starts polling
		// again.
		EndTimer();
	}
    /**
     * Reads the phone's hotspot configuration through reflection, replaces its SSID and key with
     * the stored work network values and writes it back. Success and any exception end the same
     * way, hiding the progress dialog and returning to the main page, with only a stack trace on
     * failure. workSSID and workSSIDPsw are only loaded by connectToRobotAp.
     */
    public void setSsidAndPassword(Context context){
        try {
            //获取当前wifi 管理器
            WifiManager wifimanager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            //获取当前wifi
            Method getConfigMethod = wifimanager.getClass().getMethod(
                    "getWifiApConfiguration");
            WifiConfiguration wifiConfig = (WifiConfiguration) getConfigMethod
                    .invoke(wifimanager);

            //修改参数
            wifiConfig.SSID =  workSSID;
            wifiConfig.preSharedKey = workSSIDPsw;
            Method setConfigMethod = wifimanager.getClass().getMethod(
                    "setWifiApConfiguration", WifiConfiguration.class);
            setConfigMethod.invoke(wifimanager, wifiConfig);
			progressDialog.hide();
			backMainPage();
        } catch (Exception e){
            e.printStackTrace();
			progressDialog.hide();
			backMainPage();
        }
    }	
	/**
	 * Shows the progress dialog and joins softSSID with SoftAP_PSW, unless the user has just come
	 * back from Wi-Fi settings. It then loads the stored work network name and password,
	 * defaulting each to an empty string, and starts the polling thread.
	 */
	private void connectToRobotAp() {
		content.setText(m_app.getString("A606T01"));
		progressDialog.show();
		if(Looper.myLooper() == Looper.getMainLooper()) {
			Log.d("readyToSoftAP", " readyToSoftAP = mainthread");
		} else {
			Log.d("readyToSoftAP", " readyToSoftAP != mainthread");
		}
		if(bBackFromWifiSetting) {
			Log.d("readyToSoftAP", " bBackFromWifiSetting");
			bBackFromWifiSetting = false;
		} else {
			bWifiFromChooseDevice = false;
			WifiManager mWifiManager = (WifiManager) this.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
			// The cipher type for softSSID is looked up first so the connect call can use the
			// matching security.
			WifiAutoConnectManager.WifiCipherType type=WifiAutoConnectManager.getCipherType(ConnectWifiActivity.this, softSSID);
			WifiAutoConnectManager wifi = new WifiAutoConnectManager(mWifiManager);
			wifi.connect(softSSID, SoftAP_PSW, type);			
		}

		workSSID =spf.getString("workWifi", "");
		workSSIDPsw = spf.getString("workWifipwd", "");

		 // poll the current SSID every 500 ms, at most 20 times
		 new Thread(new Runnable() {
			 public void run() {
				 boolean connected = false;
				  int count = 0;
				  // Success needs both a current SSID containing SoftAP_Start and a passing
				  // checkNetwork; 20 rounds of 500 ms wait about 10 s in all.
				  while(connected == false && count < 20) {
					 String psSSID=NetUtils.getCurentWifiSSID(ConnectWifiActivity.this);
					 Log.d("readyToSoftAP", " presentSSID = " + psSSID);
					 if(!TextUtils.isEmpty(psSSID) && psSSID.contains(SoftAP_Start) )  {
						 Log.d("readyToSoftAP", "TextUtils.isEmpty(presentSSID) && presentSSID.contains(SoftAP_Start)");
						  if (checkNetwork(ConnectWifiActivity.this)) {
							  Log.d("readyToSoftAP", "checkNetwork(ConnectLegee7Activity.this)");
							  progressDialog.cancel();
							  handler.sendEmptyMessage(handler_key.WIFI_CONNECTED.ordinal());
							  // The loop still sleeps once more before the condition is checked
							  // again.
							  connected = true;
						 }
					}
					
					try {
						Thread.sleep(500);
						count ++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// After 20 rounds without a match the dialog is dismissed and
				// WIFI_CONNECTED_FAILED restarts the teaching animation.
				if(connected == false) {
					progressDialog.cancel();
					handler.sendEmptyMessage(handler_key.WIFI_CONNECTED_FAILED.ordinal());
				}	
			 } 
		 }).start();


	}	
    /**
     * Opens the system Wi-Fi settings screen when some activity handles that action; if none does,
     * nothing opens.
     */
    public void wifiSetting(){
        Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
        if (wifiSettingsIntent.resolveActivity(this.getPackageManager()) != null){
            wifiSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(wifiSettingsIntent);
        }
        else {
            wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
            if (wifiSettingsIntent.resolveActivity(this.getPackageManager()) != null){
                this.startActivity(wifiSettingsIntent);
            }
        }
    }  

  	/**
  	 * Back is consumed so the user cannot leave this screen with it; every other key returns false
  	 * without reaching the superclass.
  	 */
  	public boolean onKeyDown(int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
          return true;
      }
      return false;
  }
}
