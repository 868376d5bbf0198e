/*
 * Base activity for robot control screens built on the device SDK. It follows the device's
 * connection, runs a connect, subscribe, status and ownership sequence, and sends remote task
 * commands. Most background threads and timers post ActionKey ordinals to handlerNice, whose
 * handleMessage calls the methods that show dialogs, subscribe or advance view_state. The normal
 * path runs from checkDeviceConnect through deviceIsReadyForControl and doGetDeviceStatus to
 * processSetKey, then to beDeviceOwner, which starts a 5 second heartbeat and calls doMainJob.
 * Timeouts, missed heartbeats and subscribe failures lead to showDisconnectDialog, which schedules
 * reconnects. Subclasses fill in hooks such as doMainJob, updateUIByDevice and the deviceGoto
 * methods.
 */
package com.dralato.hobot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.utils.HexStrUtils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class NiceControlModuleBaseActivity extends LegeeBase {
	
	 /**
	  * Taken from the application's activeLEGEEDevice in initDevice. The polling threads and
	  * hosting-command methods use it without a null check, so initDevice must run before any of
	  * them.
	  */
	 protected LEGEE mLEGEEDevice;
	 HobotApplication m_app;
	 /**
	  * Last known outcome of the connection sequence. onCreate sets it to State_Device_Offline,
	  * any successful data report sets State_Online, and timeouts set a specific failure value.
	  */
	 Network_State network_state; 

	
	/**
	 * Values sent under "remote_task". The autoClean, stop, home, pause and scan command methods
	 * each send one of them.
	 */
	protected final int 				TASK_AUTOCLEAN 					= 0;
	protected final int 				TASK_SCAN 						= 1;
	protected final int 				TASK_COAST 						= 2;
	protected final int 				TASK_SPOT 						= 3;
	protected final int 				TASK_HOME 						= 4;
	protected final int 				TASK_FORWARD 					= 5;
	protected final int 				TASK_BACKWARD 					= 6;
	protected final int 				TASK_LEFT 						= 7;
	protected final int 				TASK_RIGHT 						= 8;
	protected final int 				TASK_PAUSE 						= 9;
	protected final int 				TASK_STOP 						= 10;
	
	/**
	 * Senders pass ordinal() as msg.what, and handleMessage turns it back with values(), so a what
	 * outside this range throws ArrayIndexOutOfBoundsException.
	 */
	protected enum ActionKey {
		DISCONNECT,
		SUBSCRIBE_DEVICE,
		PULL_TO_REFRESH,
		DEVICE_IS_READY_CONTROL,
		DEVICE_NOT_READY_CONTROL,
		UPDATE_UI_BY_DEVICE,
		CHECK_DEVICE_CONTROL,
		RETRY_CONNECT_TIMEOUT,
		SHOW_GOTO_OFFLINE,
		SHOW_PROGRESS,
		SHOW_MSG,
		SHOW_HEARTBEAT_BREAK,
		SHOW_DISCONNECT ,
		SHOW_NONE_NETWORK ,
		DO_CHECK_NETWORK_STATUS,
		RETRY_CONNECT,
		CHECK_DEVICE_RECONNECT,
		HIDE_PROGRESS
    } ;
	
	/**
	 * Only State_Online together with bPhoneOnline makes isNetworkConnectionFine return true.
	 */
	public enum Network_State {
		State_Online,
		State_Get_Control_Fail,
		Stat_Get_Status_Fail,
		Stat_Get_Owner_Fail,
		State_Heartbeat_Fail,
		State_Phone_None_Network,
		State_Device_Offline,
		Do_Main_Job_Fail
		} ;
	
	/**
	 * Step of the connection sequence. processViewState starts work only for
	 * Check_Device_Network_Status, Get_Device_Status, Check_Device_Owner and Do_Main_Job.
	 * doProcessJobTimeout turns four steps into failures. Exit_Activity, set in onPause and
	 * onStop, stops the disconnect countdown.
	 */
	public enum Control_View_State {
		State_None,
		Phone_Offline,
		Device_Offline,
		Device_Online,
		Check_Phone_Network_Status,
		Check_Device_Network_Status,
		Subscibe_Device_For_Disconnect,
		Subscibe_Device,
		Subscibe_Device_SDK_Disconnect,
		Subscibe_Device_Timeout,
		Subscibe_Device_Fail,
		Get_Device_Status,
		Check_Device_Owner,
		Do_Main_Job,
		Quary_Static_Map,
		Get_Static_Map_Data,
		Waiting_Reboot,
		Init_Done,
		Exit_Activity,
		Reconnect_Handshake
	};
	
	/**
	 * Compared with data_status_work_state. isTaskRuning counts every value below
	 * WORK_STATE_DOCKED, so aligning through homing, as running, and isTaskPause matches
	 * WORK_STATE_PAUSE.
	 */
	protected static final int WORK_STATE_ALIGNING = 0;
	protected static final int WORK_STATE_SCANNING = 1;
	protected static final int WORK_STATE_COASTING = 2;
	protected static final int WORK_STATE_SPOTING = 3;
	protected static final int WORK_STATE_HOMING = 4;
	protected static final int WORK_STATE_DOCKED = 5;
	protected static final int WORK_STATE_PAUSE = 6;
	protected static final int WORK_STATE_STOP = 7;
	protected static final int WORK_STATE_REMOTING = 8;
	
	Control_View_State 					view_state = Control_View_State.State_None; 
	boolean 							bRetryConnect = false;
	Dialog 								dialog = null;
	/**
	 * Loop flag shared by the polling threads of checkConnectThread and checkDeviceNetState. Each
	 * sets it false when it starts, and onStop sets it true, which ends any loop still running.
	 */
	boolean 							m_done = false;
	String 								sProgressText = "";
	/**
	 * Milliseconds before the progress dialog hides itself and onTimeout runs. showProgress sets
	 * it and doShowProgress reads it.
	 */
	int 								nProgressTimeOut = 10000;
	boolean 							bTimerIsSchedule = false ;
	Timer 								hideProgressTimer = null ;
	Timer 								disconnectTimer = null ;
	Timer 								heartBeatTimer = null ;
	int 								nLastCleanMode = -1 ;
	boolean 							bGetDeviceStatusFirstTime = true ;
	boolean 							bGetStatusOK = false ;
	/**
	 * Code in 1..253, chosen once per activity in onCreate and sent in set-key and heartbeat
	 * commands. A reply whose second byte differs is ignored.
	 */
	int									nRandomCode = 0 ;
	boolean 							bHeartBeatUpdate = false ;
	/**
	 * Heartbeat ticks in a row with no confirming reply. A count above Handshake_Timeout_Times
	 * ends the heartbeat as a failure.
	 */
	int 								nHeartBeatNoResponseCount = 0 ;
	/**
	 * bSendSetKey and bSendHeartBeat are true while a command waits for its reply. didReceiveData
	 * passes hosting data to the matching handler only while its flag is set.
	 */
	boolean 							bSendSetKey = false ;
	boolean 							bSendHeartBeat = false ;	
	int 								nGetStatusCount = 0 ;
	String 								sShowMsg = "" ;
	/**
	 * Failed subscribe attempts in the current round, reset by subscribe and retryConnect.
	 * Failures one to three each schedule a retry, and the fourth ends the round.
	 */
	int 								nRetrySubscibe = 0 ;
	/**
	 * Chooses between an immediate retry and the 15 second countdown in showDisconnectDialog.
	 * showDisconnectDialog and retryConnectTimeout clear it, and every successful data report sets
	 * it again.
	 */
	boolean 							bFirstDisconnect = true ;
	/**
	 * Set by showDisconnectDialog and cleared in onResume. doGetDeviceStatus uses it to shorten
	 * the status progress timeout from 10 s to 5 s.
	 */
	boolean 							bFromDisconnect = false ;
	/**
	 * Seconds left in the disconnect countdown. showDisconnectDialog resets it to 15 before each
	 * countdown.
	 */
	int 								nRetryTotalSec = 15 ;
	public final static String 			LOGCAT = "8888";
	public final static int				Handshake_Interval = 5 ;
	public final static int				Handshake_Timeout_Times = 4 ; 
	
	/**
	 * The no-argument Handler constructor binds it to the looper of the thread that creates the
	 * activity, the main thread. Messages posted from timer and polling threads therefore run
	 * their dialogs and state changes on that thread.
	 */
	Handler handlerNice = new Handler(){
		 
		 public void handleMessage(Message msg) {
		    	super.handleMessage(msg);
		    	// Turns the posted ordinal back into its ActionKey. Keys without a case, such as
		    	// PULL_TO_REFRESH, fall to default and are ignored.
		    	ActionKey key = ActionKey.values()[msg.what]; 
		    	switch (key) {
				case SUBSCRIBE_DEVICE:
					subscribe();
					break;	
				case SHOW_DISCONNECT:
	    			showDisconnectDialog(null);
	    			break;		
				case SHOW_HEARTBEAT_BREAK:
	    			showDisconnectDialog(null);
	    			break;		
				case DEVICE_IS_READY_CONTROL:
					// The spinner shown by checkDeviceConnect or getStatusOfDevice is cancelled
					// before the ready, update and not-ready hooks run.
					progressDialog.cancel();
					deviceIsReadyForControl() ;
					break;	
				case RETRY_CONNECT_TIMEOUT:
					retryConnectTimeout();
					break;	
				case UPDATE_UI_BY_DEVICE:
					progressDialog.cancel();
					updateUIByDevice();
					break;
				case DEVICE_NOT_READY_CONTROL:
					progressDialog.cancel();				
					deviceNotReadyForControl() ;					
					break;	
				case SHOW_GOTO_OFFLINE:			
					deviceGotoOffline(mLEGEEDevice) ;
					break;		
				case CHECK_DEVICE_CONTROL:
					 getStatusOfDevice();
					break;	
			    case SHOW_NONE_NETWORK:
			    	showNoneNetworkAndBackMainPage() ;
			    	break;		
			    case SHOW_PROGRESS:
			    	doShowProgress() ;
			    	break;
			    case DO_CHECK_NETWORK_STATUS:
			    	doCheckDeviceNetworkStatus() ;
			    	break;	
			    case CHECK_DEVICE_RECONNECT:
			    	// Uses the same 5000 ms that retryConnect passes.
			    	checkDeviceConnect(5000) ;
			    	break;
			    case SHOW_MSG:
			    	showMessage() ;
			    	break;		
			    case HIDE_PROGRESS:
			    	Log.d(LOGCAT, " HIDE_PROGRESS==>doHideProgress") ;
			    	doHideProgress() ;
			    	break;	
			    case RETRY_CONNECT:
			    	// A retry queued by the countdown or by a first disconnect is dropped once the
			    	// activity is finishing.
			    	if(!isFinishing()){
			    		retryConnect() ;
			    	}
			    	break;	
			    case DISCONNECT: 
			    	processDevicDisconnect();
					break;	
				default:
				break;
			}
		 };
	};
	
	/**
	 * Passes LEGEE status changes to didUpdateNetStatus below. initDevice and onResume install it,
	 * and onStop removes it when the app goes to the background.
	 */
	public LEGEEDeviceListener legeeDeviceListener = new LEGEEDeviceListener() {
		@Override
		public void didUpdateNetStatus(LEGEE device, GizWifiDeviceNetStatus netStatusNew, GizWifiDeviceNetStatus netStatusOld) {
			NiceControlModuleBaseActivity.this.didUpdateNetStatus(device, netStatusNew, netStatusOld);
		}
	};
	
	/**
	 * Runs on the timer thread 5 s after an offline report, when no later status change has
	 * cancelled the timer. The base version only clears the timer, and subclasses can override it
	 * to react to a lasting offline state.
	 */
	protected void onDisconnectTimeout() {
		Log.d(LOGCAT, " onDisconnectTimeout") ;
		cancelDisconnectTimer() ;
	}
	
	 /**
	  * Does nothing when no timer is pending. A cancelled Timer cannot take new tasks, so the
	  * field is set to null and the next offline report creates a new Timer.
	  */
	 public void cancelDisconnectTimer() {
		 if (disconnectTimer != null) {
    		Log.d(LOGCAT, " cancelDisconnectTimer") ;
    		disconnectTimer.cancel();
    		disconnectTimer = null;
 		}
	 }
	 
	 /**
	  * Any status other than offline cancels the pending offline timer. The old and new statuses
	  * are then routed to one of three handlers: for example, controlled to online calls
	  * deviceBackOnline, and offline to controlled calls deviceGotoControlled.
	  */
	 public void didUpdateNetStatus(LEGEE device, GizWifiDeviceNetStatus netStatusNew , GizWifiDeviceNetStatus netStatusOld) {
		 Log.d(LOGCAT, " didUpdateNetStatus" +
         	" netStatusOld" + netStatusOld +
         	" netStatusNew: " + netStatusNew) ;
		 
		 // Going offline is only reported after a 5 second grace period
		 if (netStatusNew == GizWifiDeviceNetStatus.GizDeviceOffline) {
			 // A second offline report while the timer is pending does not restart it, so the 5 s
			 // count from the first report.
			 if (disconnectTimer == null) {
				 Log.d(LOGCAT, " NiceControlModuleBaseActivity:didUpdateNetStatus.schedule") ;
				 disconnectTimer = new Timer();
				 disconnectTimer.schedule(new TimerTask() {
					 @Override
					 public void run() {
						 onDisconnectTimeout();
				 	}
				 }, 5000);
			 }
			
			 return;
		 }
	 
     	 cancelDisconnectTimer() ;

		 switch (netStatusOld) {
		     case GizDeviceOffline:
		     processOffLineChange(device, netStatusNew);
		         break;
		     case GizDeviceOnline:
		    	 processOnLineChange(device, netStatusNew) ;
		         break;
		     case GizDeviceControlled:
		    	processDeviceControlledChange(device, netStatusNew) ;
		         break;
		     default:
		         break;
		 }
  }
	 
	 /**
	  * SDK-level status callback. It only passes the raw device to mLEGEEDevice through
	  * setWifiDevice, and the LEGEE overload above handles the transitions.
	  */
	 @Override
	 protected void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {
		 if (mLEGEEDevice != null) {
			 mLEGEEDevice.setWifiDevice(device);
		 }
	 }

	 /**
	  * Handles transitions out of offline, to online or to controlled. Other new statuses are
	  * ignored, as they are in the two methods below.
	  */
	 protected void processOffLineChange(LEGEE device, GizWifiDeviceNetStatus netStatusNew ) {
		 switch (netStatusNew) {
	     case GizDeviceOnline:
	    	 deviceGotoOnline(device) ;
	         break;
	     case GizDeviceControlled:
	    	 deviceGotoControlled(device) ;
	         break;
	     default:
	         break;
	 }
	 }
	 
	 protected void processOnLineChange(LEGEE device, GizWifiDeviceNetStatus netStatusNew) {					 
		 switch (netStatusNew) {
		     case GizDeviceOffline:
		    	 deviceGotoOffline(device) ;				    	
		    	 break;
		     case GizDeviceControlled:
		    	 deviceGotoControlled(device) ;	
		    	 break;
		     default:
		    	 break;
		 }
	 }
	 
	 protected void processDeviceControlledChange(LEGEE device, GizWifiDeviceNetStatus netStatusNew ) {
		 switch (netStatusNew) {
		     case GizDeviceOffline:
		    	 deviceGotoOffline(device) ;
		    	 break;
		     case GizDeviceOnline:
		    	 deviceBackOnline(device) ;		    			
		    	 break;
		     default:
		    	 break;
		 }
	}
	 
	 /**
	  * Hooks for subclasses. The base versions only log or do nothing.
	  */
	 protected void deviceGotoOnline(LEGEE device) {
		 Log.d(LOGCAT, " NiceControlModuleBaseActivity:deviceGotoOnline") ;
	 }
	 
	 protected void deviceGotoControlled(LEGEE device) {			
    }

	protected void deviceBackOnline(LEGEE device) {			
	}

	protected void deviceGotoOffline(LEGEE device) {	
		Log.d(LOGCAT, " NiceControlModuleBaseActivity:deviceGotoOffline") ;
	}
	 
	/**
	 * Draws the random code that set-key and heartbeat replies must echo for the life of this
	 * activity. The device is attached separately by initDevice.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_app = (HobotApplication)this.getApplication();	
		nRandomCode = randomValueBetween(1,253) ;
		bPhoneOnline = checkNetwork(this) ;
		network_state = Network_State.State_Device_Offline ;		
	 }
	
	 /**
	  * Copies the application's active device and installs both listeners. If there is no active
	  * device, mLEGEEDevice stays null and no listener is set.
	  */
	 protected void initDevice() {		
		 this.mLEGEEDevice = m_app.activeLEGEEDevice;			
		 if(this.mLEGEEDevice != null) {
			this.mLEGEEDevice.setListener(legeeDeviceListener);
			this.mLEGEEDevice.setDeviceListener(gizWifiDeviceListener);
		 }
	 }
	
	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
	 }
	 
	 /**
	  * Installs both listeners again, because onStop removes the LEGEE listener when the app goes
	  * to the background. It also clears bFromDisconnect so a status fetch after resuming uses the
	  * full 10 s timeout.
	  */
	 @Override
	 protected void onResume() {
			SDKLog.c("nicesoft:NiceControl::onResume >>");
			
			super.onResume();
			
			bFromDisconnect = false ;
			
			Log.d(LOGCAT, " onResume") ;
			 
			if (this.mLEGEEDevice != null )	{
				this.mLEGEEDevice.setListener(legeeDeviceListener);
				this.mLEGEEDevice.setDeviceListener(gizWifiDeviceListener);
			}
				 

			SDKLog.c("nicesoft:NiceControl::onResume <<");
	 }
	
	 /**
	  * Marks the screen as leaving, which stops countdowns, ends polling loops through m_done and
	  * stops the heartbeat. The device is unsubscribed and its listener removed only when the
	  * whole app is in the background, so moving to another screen of the app keeps the
	  * subscription.
	  */
	 @Override
	 protected void onStop() {
		 super.onStop();
		 SDKLog.c("nicesoft:NiceControl::onStop >>");
		 Log.d(LOGCAT, " onStop") ;
		 
		 view_state = Control_View_State.Exit_Activity ;
		 
		 if (!m_done) {
	        m_done = true ;		        
	    }
		 
		 stopHeartbeat() ;		 

		 if (isBackground(this)) {
			 Log.d(LOGCAT, " onStop isBackground=" + isBackground(this)) ;
	    	 if (this.mLEGEEDevice != null )	{			
			    this.mLEGEEDevice.stopSubscibeDevice(); 
	    		this.mLEGEEDevice.setListener(null);
	    	 }
		 }
		 
		 SDKLog.c("nicesoft:NiceControl::onStop <<");
	 }
	 
	 /**
	  * Exit_Activity also makes didSetSubscribe ignore subscribe results and makes a running
	  * disconnect countdown cancel itself.
	  */
	 @Override
	 protected void onPause() {
		 super.onPause();
		 SDKLog.c("nicesoft:NiceControl::onPause >>");
		 
		 view_state = Control_View_State.Exit_Activity ;
	 }

	 /**
	  * CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and finishes the activities
	  * above it, instead of starting a new instance.
	  */
	 @Override
	 protected void backMainPage() {
		 	Log.d(LOGCAT, " backMainPage") ;
	        Intent intent = new Intent(this, MainActivity.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        startActivity(intent);
	 };
	 
	 /**
	  * Reconnect path for the countdown, the first disconnect and the no-network dialog's Sure
	  * button. It polls controllability and starts a new subscribe round at the same time.
	  */
	 protected void retryConnect() {
			Log.d(LOGCAT, " retryConnect") ;
			if(isFinishing()){
				Log.d(LOGCAT, " retryConnect::isFinishing") ;
				return ;
			}
			
			checkDeviceConnect(5000) ;
			// This state lets didSetSubscribe accept the subscribe result started here, so it is
			// set after checkDeviceConnect, which sets its own.
			view_state = Control_View_State.Subscibe_Device_For_Disconnect ;
			nRetrySubscibe = 0 ;
			if (this.mLEGEEDevice != null ){ 
				mLEGEEDevice.startSubscibeDevice(gizWifiDeviceListener);
			}		
	 }
	 
	 /**
	  * Reached when checkConnectThread gives up. It separates a phone without network, which gets
	  * the confirm dialog, from a device that stays unreachable. Clearing bFirstDisconnect makes
	  * showDisconnectDialog use the countdown path instead of an immediate retry.
	  */
	 protected void retryConnectTimeout() {
		 	Log.d(LOGCAT, " retryConnectTimeout") ;			 
			if(!checkNetwork(this)){
				 view_state = Control_View_State.Phone_Offline ;
				 Log.d(LOGCAT, " retryConnectTimeout::showNoneNetworkAndBackMainPage") ;	
				 showNoneNetworkAndBackMainPage() ;
			}
			else {
				bFirstDisconnect = false ;	
				view_state = Control_View_State.Device_Offline ;
				showDisconnectDialog("retryConnectTimeout") ;
			}		 
	 }	
	 
	 /**
	  * If the device can already be controlled and the phone has network, it posts
	  * DEVICE_IS_READY_CONTROL at once. Otherwise it shows the progress dialog and starts
	  * checkConnectThread with a 5000 ms window.
	  */
	 public void checkDeviceConnect(int timeout ) {
			Log.d(LOGCAT, " checkDeviceConnect") ;
			view_state = Control_View_State.Check_Device_Network_Status ;
			
			if(this.mLEGEEDevice == null) {
				return ;
			}

			if(this.mLEGEEDevice.isDeviceCanBeControlled() && checkNetwork(this)){
				Log.d(LOGCAT, " checkDeviceConnect sendEmptyMessage DEVICE_IS_READY_CONTROL") ;	
				handlerNice.sendEmptyMessage(ActionKey.DEVICE_IS_READY_CONTROL.ordinal());
				return ;
			}	
			
			Log.d(LOGCAT, " checkDeviceConnect progressDialog.show") ;
			progressDialog.show();	
			if(this.mLEGEEDevice.isLAN()){
				checkConnectThread(5000) ;
			}else{
			   checkConnectThread(5000) ;
			}	
		}	
	 
	 /**
	  * Polls on a new thread until m_done is set or one of three messages is posted:
	  * DEVICE_IS_READY_CONTROL when the device is controllable, DO_CHECK_NETWORK_STATUS when it is
	  * only online, or RETRY_CONNECT_TIMEOUT when nMillSec runs out. With 5000, checks run at 0,
	  * 1, 2, 3 and 4 s, and after the fifth miss nCount reaches 5000, so the timeout is posted
	  * after about 4 s.
	  */
	 protected void checkConnectThread(final int nMillSec) {
		 	Log.d(LOGCAT, " checkConnectThread") ;
			m_done = false;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() { 
					int nCount = 0;
				    while (!m_done) {	
				    		Log.d(LOGCAT, " checkConnectThread()=>>") ;
							if(mLEGEEDevice.isDeviceCanBeControlled() && checkNetwork(NiceControlModuleBaseActivity.this)){
								Log.d(LOGCAT, " checkConnectThread isDeviceCanBeControlled()=>>") ;	
		    					handlerNice.sendEmptyMessage(ActionKey.DEVICE_IS_READY_CONTROL.ordinal());								
								return ;
							} else if(mLEGEEDevice.isDeviceOnline() && checkNetwork(NiceControlModuleBaseActivity.this)){
								Log.d(LOGCAT, " checkConnectThread mLEGEEDevice.isDeviceOnline() && checkNetwork=>>") ;	
								handlerNice.sendEmptyMessage(ActionKey.DO_CHECK_NETWORK_STATUS.ordinal());
								return ;
							}	
							
							nCount +=  1000 ;
							if(nCount < nMillSec)
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							else {
								Log.d(LOGCAT, " checkConnectThread nCount>=nMillSec()=>>") ;
				    			handlerNice.sendEmptyMessage(ActionKey.RETRY_CONNECT_TIMEOUT.ordinal());
				    			break;
							}
					}					
				
		    }
		});		
		
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();	
	}	
	 
	public void setProgressDialogMsg(String msg) {
		if (progressDialog != null) {
			progressDialog.setMessage(msg);
		}
	}
	 
	/**
	 * Shows no dialog itself. It marks the device offline and schedules a reconnect: the first
	 * call after a successful data report posts RETRY_CONNECT at once, and later calls start a
	 * once-a-second countdown.
	 */
	protected void showDisconnectDialog(String sLog){			 
		 if(sLog != null){
			 Log.d(LOGCAT, " showDisconnectDialog" + sLog) ;
		 }
		 if(isFinishing()){
			 return ;
		 }
		 
		 Log.d(LOGCAT, " showDisconnectDialog") ;
		  
		 view_state = Control_View_State.Device_Offline ;
		 bFromDisconnect = true ;
		 
		 if(bFirstDisconnect){
			 Log.d(LOGCAT, " showDisconnectDialog::bFirstDisconnect") ;
			 bFirstDisconnect = false ;
			 handlerNice.sendEmptyMessage(ActionKey.RETRY_CONNECT.ordinal());
		 } else {
			 Log.d(LOGCAT, " showDisconnectDialog:: not bFirstDisconnect") ;
			 // Each countdown starts again from 15, whatever a previous countdown reached.
			 nRetryTotalSec = 15 ;
			 
			 // Count down once a second, then retry unless the activity is leaving
			 final Timer tsTimer = new Timer();
			 tsTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						
						// Runs on the timer thread, first after 1 s. Starting from 15, the count
						// reaches 0 on the fifteenth tick, about 15 s later. A data report that
						// sets Device_Online ends the countdown earlier.
						nRetryTotalSec-- ;
						Log.d(LOGCAT, " showDisconnectDialog:: nRetryTotalSec=" + nRetryTotalSec) ;
						
						if (view_state == Control_View_State.Exit_Activity) {
							Log.d(LOGCAT, " showDisconnectDialog:: view_state == Exit_Activity") ;
							tsTimer.cancel();
							return ;
						}
							
						if ((nRetryTotalSec <= 0) || (view_state == Control_View_State.Device_Online)) {
							tsTimer.cancel();

							Log.d(LOGCAT, " showDisconnectDialog:: not bFirstDisconnect sendEmptyMessage(ActionKey.RETRY_CONNECT nRetryTotalSec=" + nRetryTotalSec) ;	
							handlerNice.sendEmptyMessage(ActionKey.RETRY_CONNECT.ordinal());
						}
					}
				}, 1000, 1000);
		 }		 
 }
	 
	 /**
	  * Handles DISCONNECT, which deviceNotReadyForControl posts. It refreshes the UI hook, then
	  * starts the reconnect logic.
	  */
	 protected void processDevicDisconnect() {
		 updateUIByDevice() ;
		 showDisconnectDialog(null) ;
	 }
	 
	 protected boolean isDeviceReady(){
			if (this.mLEGEEDevice == null) {	
				return false ;					
			} 
			else{
				return this.mLEGEEDevice.isDeviceCanBeControlled() ;
			}
		 }
		
		/**
		 * Handles CHECK_DEVICE_CONTROL, posted after a successful subscribe, or by
		 * doCheckDeviceNetworkStatus when the device is already subscribed. A device that is not
		 * yet controllable is polled for 15 s on LAN or 20 s otherwise.
		 */
		protected void getStatusOfDevice(){		
			if (this.mLEGEEDevice == null) {					
				return ;										
			}			
			if(this.mLEGEEDevice.isDeviceCanBeControlled()){
				 Log.d(LOGCAT, " getStatusOfDevice sendEmptyMessage DEVICE_IS_READY_CONTROL") ;	
				 handlerNice.sendEmptyMessage(ActionKey.DEVICE_IS_READY_CONTROL.ordinal());
				 return ;
			}
			
			Log.d(LOGCAT, " getStatusOfDevice progressDialog.show") ;
			progressDialog.show();			
			  new Thread(new Runnable() {
				@Override
				public void run() {
						if(mLEGEEDevice.isLAN()){
							checkDeviceNetState(15000) ;
						}else{
							checkDeviceNetState(20000) ;
						}	
				}
			}).start();
			
		}
		
		/**
		 * Same loop shape as checkConnectThread, but it checks every 2 s, checks only
		 * controllability and ignores the phone network. With 15000 it checks at 0, 2, … 14 s,
		 * eight times, and after the eighth miss nCount is 16000, so it posts
		 * DEVICE_NOT_READY_CONTROL. With 20000 it checks ten times.
		 */
		protected void checkDeviceNetState(final int nMillSec) {
			Log.d(LOGCAT, " checkDeviceNetState") ;
			m_done = false;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() { 
					int nCount = 0;
				    while (!m_done) {	
							Log.d(LOGCAT, " checkDeviceNetState()=>>") ;
							if(mLEGEEDevice.isDeviceCanBeControlled()){
								Log.d(LOGCAT, " isDeviceCanBeControlled()=>>") ;	
		    					handlerNice.sendEmptyMessage(ActionKey.DEVICE_IS_READY_CONTROL.ordinal());					
								break ;
							}
							nCount +=  2000 ;
							if(nCount < nMillSec)
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							else {
								Log.d(LOGCAT, " nCount>=nMillSec()=>>") ;	
								handlerNice.sendEmptyMessage(ActionKey.DEVICE_NOT_READY_CONTROL.ordinal());
				    			break;
							}
					}					
				
		    }
		});		
		
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();	
	}	
		
		 /**
		  * Starts a new subscribe round. The Subscibe_Device state lets didSetSubscribe act on the
		  * result.
		  */
		 protected void subscribe() {
			Log.d(LOGCAT, " subscribe") ;
			  nRetrySubscibe = 0 ;
			  view_state = Control_View_State.Subscibe_Device ;
			  
			  if (this.mLEGEEDevice != null ){ 
		        mLEGEEDevice.startSubscibeDevice(gizWifiDeviceListener);
			  }
		}
		 
		/**
		 * Start of the status step: with Get_Device_Status set, processViewState calls
		 * doGetDeviceStatus.
		 */
		protected void deviceIsReadyForControl() {
				Log.d(LOGCAT, " NiceControlModuleBaseActivity:deviceIsReadyForControl") ;
				view_state = Control_View_State.Get_Device_Status ;
				processViewState() ;
		}
		 			
		/**
		 * Records the failed controllability poll and posts DISCONNECT, which runs
		 * processDevicDisconnect on the handler's thread.
		 */
		protected void deviceNotReadyForControl() {
			Log.d(LOGCAT, " NiceControlModuleBaseActivity:deviceNotReadyForControl") ;
			network_state = Network_State.State_Get_Control_Fail ;
			handlerNice.sendEmptyMessage(ActionKey.DISCONNECT.ordinal());
		 }			
		 
		protected void sendBinaryCommand(byte[] cmdBinary){
			sendCommand("binary", cmdBinary);
			Log.d("sendBinaryCommand", "sendBinaryCommand");
		}
		
		/**
		 * A null value or a missing device means nothing is sent, and the caller gets no sign of
		 * it. The field is read once into a local, so the null check and the call use the same
		 * reference.
		 */
		protected void sendCommand(String cmdName, Object cmdValue){
			if (cmdValue == null) {
				return;
			}
			LEGEE device = mLEGEEDevice;
			if(device != null){
				
				device.sendCommand(cmdName, cmdValue);	
				
			}
		}
		
		protected void sendCommandWithSN(String cmdName, Object cmdValue, int SN){
			if (cmdValue == null) {
				return;
			}
			LEGEE device = mLEGEEDevice;
			if(device != null){	
				
				device.sendCommandWithSN(cmdName, cmdValue, SN);		
				
			}
		}
		
		/**
		 * Acts only while the activity is not finishing and a round started by subscribe or
		 * retryConnect is pending. Success with isSubscribed attaches the data listener and posts
		 * CHECK_DEVICE_CONTROL. Success with isSubscribed false does nothing. A failure retries
		 * after 3 s; a closed connection first calls the application's startServer.
		 */
		@Override
		protected void didSetSubscribe(GizWifiErrorCode result, GizWifiDevice device, boolean isSubscribed) {
			Log.d(LOGCAT, " didSetSubscribe") ;
			SDKLog.c("nicesoft:NiceControl::didSetSubscribe");
			if(isFinishing()){
				Log.d(LOGCAT, " didSetSubscribe::isFinishing") ;
				return ;
			}
			
			if(this.view_state != Control_View_State.Subscibe_Device && this.view_state != Control_View_State.Subscibe_Device_For_Disconnect){
				Log.d(LOGCAT, " view_state!= Subscibe_Device") ;
				return ;
				
			}
			if (GizWifiErrorCode.GIZ_SDK_SUCCESS == result) {
				Log.d(LOGCAT, " didSetSubscribe isSubscribed" + isSubscribed) ;
				SDKLog.c(" didSetSubscribe isSubscribed" + isSubscribed);
	        	if (isSubscribed) {
	        		mLEGEEDevice.setDeviceListener(gizWifiDeviceListener);
	        		handlerNice.sendEmptyMessage(ActionKey.CHECK_DEVICE_CONTROL.ordinal());
	        	} 	        	
	        }else {
	        	Log.d(LOGCAT, " GIZ_SDK_SUCCESS != result.code ,code=" + result) ;						
				SDKLog.c("nicesoft:NiceControl::didSetSubscribe" + " GIZ_SDK_SUCCESS != result.code ,code=" + result);
				if (result == GizWifiErrorCode.GIZ_SDK_CONNECTION_CLOSED) {
					m_app.startServer(this) ;
			    }
				
				if (nRetrySubscibe < 3 ) {
					nRetrySubscibe++;
				} else {
					SDKLog.c(" nRetrySubscibe > 3");	
					Log.d(LOGCAT, " nRetrySubscibe > 3") ;
					// The state change makes didSetSubscribe ignore later results, and
					// SHOW_DISCONNECT is posted only on the first change.
					if(view_state != Control_View_State.Subscibe_Device_Fail){
						view_state = Control_View_State.Subscibe_Device_Fail ;
						handlerNice.sendEmptyMessage(ActionKey.SHOW_DISCONNECT.ordinal());
					}
					
					return;
				}
				
	        	// One-shot timer that cancels itself when it runs, so its thread ends after the
	        	// retry.
	        	final Timer mtimer = new Timer();
	    		mtimer.schedule(new TimerTask() {
	    		@Override
	    		public void run() {
	    			mtimer.cancel();
	    			if (mLEGEEDevice != null) {            			
		            	mLEGEEDevice.startSubscibeDevice(gizWifiDeviceListener);
	            	} 
	            }
	        }, 3000);			
	        }
		}
		
		/**
		 * On success it builds a text of module versions, product key and device ids. On failure
		 * it shows a toast with the error name, and the text stays empty.
		 */
		@Override
		protected void didGetHardwareInfo(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, String> hardwareInfo) {
			super.didGetHardwareInfo(result, device, hardwareInfo);
			StringBuffer sb = new StringBuffer();
			if (GizWifiErrorCode.GIZ_SDK_SUCCESS != result) {
				myToast("获取设备硬件信息失败：" + result.name());
				
			} else {

				sb.append("Wifi Hardware Version:" + hardwareInfo.get("wifiHardVersion") + "\r\n");
				sb.append("Wifi Software Version:" + hardwareInfo.get("wifiSoftVersion") + "\r\n");
				sb.append("MCU Hardware Version:" + hardwareInfo.get("mcuHardVersion") + "\r\n");
				sb.append("MCU Software Version:" + hardwareInfo.get("mcuSoftVersion") + "\r\n");
				sb.append("Wifi Firmware Id:" + hardwareInfo.get("wifiFirmwareId") + "\r\n");
				sb.append("Wifi Firmware Version:" + hardwareInfo.get("wifiFirmwareVer") + "\r\n");
				sb.append("Product Key:\r\n" + hardwareInfo.get("productKey") + "\r\n");
				sb.append("Device ID:\r\n" + device.getDid() + "\r\n");
				sb.append("Device IP:" + device.getIPAddress() + "\r\n");
				sb.append("Device MAC:" + device.getMacAddress() + "\r\n");

			}
			showHardwareInfo(sb.toString());
		}
		
		private void showHardwareInfo(String info){

		}

		/**
		 * The task command methods below each send one TASK_ value under "remote_task". The water
		 * command sends a boolean and the echo command sends true.
		 */
		public void autoCleanCommand(){
			sendCommand("remote_task", TASK_AUTOCLEAN);
		}
		
		public void stopCleanCommand(){
			sendCommand("remote_task", TASK_STOP);
		}
		
		public void echoCommand(){
			 sendCommand("remote_echo", true) ;
		}
		
		public void homeCommand(){
			sendCommand("remote_task", TASK_HOME);
		}
		
		public void pauseCommand(){
			sendCommand("remote_task", TASK_PAUSE);
			
		}

		public void scanCommand(){
			sendCommand("remote_task", TASK_SCAN);
		}
		
		public void waterCommand(boolean onOff){
			 sendCommand("remote_water", onOff) ;					
		}
		
		/**
		 * Sends the bytes of a fixed hex string as user_command.
		 */
		public void sparyCommand() {
			Log.d(LOGCAT, " getStaticMap ") ; 
			sendCommand("user_command",HexStrUtils.hexStringToBytes("3188"));
		}
		/**
		 * Sends 0 under status_sensor_health.
		 */
		public void cleanSensorCommand() {
			sendCommand("status_sensor_health",0);
		}
		
		
		
		public boolean isTaskPause() {			
			return  data_status_work_state == WORK_STATE_PAUSE ;
		}
		
		/**
		 * True when nTask equals the last reported remote task.
		 */
		public boolean isTaskResume(int nTask ) {
			return  ( nTask == data_remote_task) ?  true : false ;
		}
		
		/**
		 * Depends on the WORK_STATE ordering: values 0 to 4 count as running, and docked, pause,
		 * stop and remoting do not.
		 */
		public boolean isTaskRuning() {			
			return  data_status_work_state < WORK_STATE_DOCKED ;
		}	
		
		/**
		 * Callable from any thread, since it only stores the text and timeout and posts
		 * SHOW_PROGRESS. If two calls arrive before the handler runs, the later values win.
		 */
		public void showProgress(String s,int nTimeout){ 
			Log.d(LOGCAT, " NiceControlModuleBaseActivity:showProgress " + s ) ; 
			nProgressTimeOut = nTimeout ;
			sProgressText = s ;
			 handlerNice.sendEmptyMessage(ActionKey.SHOW_PROGRESS.ordinal());
		}
		
		public void hideProgress(){
			Log.d(LOGCAT, " NiceControlModuleBaseActivity:hideProgress " ) ; 
			handlerNice.sendEmptyMessage(ActionKey.HIDE_PROGRESS.ordinal());
		}
		
		/**
		 * Each call restarts the timeout: a pending hide timer is cancelled and a new Timer is
		 * created, because a cancelled Timer cannot take new tasks. When the timer fires on its
		 * thread it hides the dialog and calls onTimeout. The lock on the activity keeps this from
		 * interleaving with doHideProgress.
		 */
		public void doShowProgress(){
			Log.d(LOGCAT, " NiceControlModuleBaseActivity:doShowProgress" ) ; 
			if(isFinishing()){
				Log.d(LOGCAT, " doShowProgress::isFinishing") ;
				return ;
			}
			
			synchronized(this) {
				if(hideProgressTimer != null){
					hideProgressTimer.cancel();
					hideProgressTimer = null;
				}
				
				this.setProgressDialogMsg(sProgressText) ;
				progressDialog.show();	
				
				if (hideProgressTimer == null) {
					hideProgressTimer = new Timer();
				}
				hideProgressTimer.schedule(new TimerTask() {
				@Override
				public void run() 
				{	
					Log.d(LOGCAT, " NiceControlModuleBaseActivity:hideProgressTimer.schedule==>doHideProgress") ; 
					doHideProgress();
					onTimeout();
				} 	
				}, nProgressTimeOut) ; 
			}
		}
		
		/**
		 * Runs on the handler's thread for HIDE_PROGRESS and on the timer thread at timeout.
		 * Cancelling the timer here means a hide that arrives before the timeout also stops
		 * onTimeout, which is how a timely set-key reply avoids a failure.
		 */
		protected void doHideProgress(){
			Log.d(LOGCAT, " NiceControlModuleBaseActivity:dohideProgress" + hideProgressTimer) ; 
			
			synchronized(this) {	
				if(hideProgressTimer != null){
						
					hideProgressTimer.cancel();
					hideProgressTimer = null;
						
				}
				if(progressDialog.isShowing()){
					progressDialog.cancel() ;
				}	
			}
		}
		
		/**
		 * Lets the current view_state decide whether the expired progress counts as a failed step.
		 */
		protected void onTimeout(){	
			Log.d(LOGCAT, " NiceControlModuleBaseActivity:dohideProgress") ; 
			doProcessJobTimeout() ;
		}
		
		/**
		 * Shows sShowMsg in the alert_msg layout. setContentView is called after show, so the
		 * layout replaces the content the dialog set up when shown, and the Sure button only
		 * closes it.
		 */
		protected void showMessage( ) {
			Log.d(LOGCAT, " showRebootFail") ;
		
			final Dialog dialog = new AlertDialog.Builder(this)
	        .setView(new EditText(this)).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.alert_msg);

			WindowManager.LayoutParams params = window.getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			window.setAttributes(params) ;

			window.setBackgroundDrawableResource(android.R.color.transparent);

		  	TextView errmsg = (TextView)window.findViewById(R.id.err_message);
		  	errmsg.setText(sShowMsg);
		  	LinearLayout sure_button = (LinearLayout)window.findViewById(R.id.llSure);
		
		  	sure_button.setOnClickListener(new View.OnClickListener(){
		  		@Override
		  			public void onClick(View v){
		  				dialog.cancel();
		  				
	  		}
	  	});	  	
		}
		
		
		/**
		 * Stores the text for showMessage and posts SHOW_MSG, so the dialog is built on the
		 * handler's thread.
		 */
		protected void showFailMsg(String msg) {
			sShowMsg = msg ;
			handlerNice.sendEmptyMessage(ActionKey.SHOW_MSG.ordinal());		
		}
		
		/**
		 * A successful report marks the link as live: it turns the immediate retry back on and
		 * sets the network online. During a disconnect countdown, a report that updated the remote
		 * task sets Device_Online, so the countdown retries at once. Hosting replies go to
		 * processSetKey or processHeartBeatCode only while the matching command is pending.
		 */
		@Override
		protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
			if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS ) {			
					bFirstDisconnect = true ; 	
					
					network_state = Network_State.State_Online ;
						
					if( view_state == Control_View_State.Device_Offline  && isRemoteTaskUpdate()) {
						view_state = Control_View_State.Device_Online ;
					}
					
					
					 if(isSetKeyHostingUpdate() && bSendSetKey) {
						processSetKey(data_status_hosting) ;
					 } 
						
					 if(isHeartBeatHostingUpdate() && bSendHeartBeat) {	
						processHeartBeatCode(data_status_hosting) ;
					 }					 
			} else {
				Log.d(LOGCAT, "NiceControlModuleBaseActivity::didReceiveData error= "+ result) ;				
			} 
		}
		
		/**
		 * Compares the hosting number from the latest data with the device's handshake code.
		 */
		public boolean isDeviceOwner() {
			int nCode = this.getHostingNum() ;
			return (nCode == mLEGEEDevice.nHandshakeCode ) ?  true : false ; 
		}

		/**
		 * byData needs at least three bytes. Byte 1 must equal nRandomCode; if not, the reply is
		 * ignored and bSendHeartBeat stays set. Byte 2 of 1 confirms the heartbeat and resets the
		 * miss count, 0 starts a set-key handshake in the Reconnect_Handshake state, and any other
		 * value only clears the pending flag.
		 */
		public void processHeartBeatCode(byte[] byData) {	
			int nCode = byData[1] & 0xff ; 
			if(nCode != nRandomCode) {
				Log.d(LOGCAT, " nCode is not match") ;
				return ;
			}
			bSendHeartBeat = false ;
			int nHeartBeatCode = byData[2] & 0xff ; 		 
			if(nHeartBeatCode == 1){
				bHeartBeatUpdate = true ;		
				nHeartBeatNoResponseCount = 0 ;
			} else if(nHeartBeatCode == 0){
				view_state = Control_View_State.Reconnect_Handshake ;
				doCheckDeviceOwner() ;
			}	
		}
		
		// Heartbeat hosting command: "3d" + random code + unique key
		public void sendHeartBeatCommand() {			
			// With nRandomCode 5 and nUniKey 300 this gives "3d05012c". %04x pads to four digits
			// but does not cut longer values, so a key above 0xffff makes the command longer.
			String sCommand = String.format(Locale.ENGLISH,"3d%02x%04x",nRandomCode,m_app.nUniKey);
			bSendHeartBeat = true ;
			bHeartBeatUpdate = false ;
			mLEGEEDevice.sendHostingCommand(sCommand); 

		}
		
		/**
		 * Runs on the heartbeat timer thread. If the phone has no network, it stops the heartbeat,
		 * calls the hobotDisconnectProces hook and posts SHOW_NONE_NETWORK.
		 */
		public void sendHeartBeat() {	
			if(!checkNetwork(this)){
				stopHeartbeat() ;
				view_state = Control_View_State.Phone_Offline ;
				hobotDisconnectProces() ;
				Log.d(LOGCAT, "sendHeartBeat::SHOW_NONE_NETWORK") ;
				handlerNice.sendEmptyMessage(ActionKey.SHOW_NONE_NETWORK.ordinal());
				return ;
			}
			
			if(!bHeartBeatUpdate){
				nHeartBeatNoResponseCount ++ ;				
			}	
			
			// No tick has a reply before it, so the first always counts a miss. If no reply ever
			// arrives, the counts go 1, 2, 3, 4, 5, and the fifth tick, about 21 s after start,
			// fails the link with State_Heartbeat_Fail.
			if(nHeartBeatNoResponseCount > Handshake_Timeout_Times ){			
				  stopHeartbeat() ;	
				  hobotDisconnectProces() ;
				  network_state = Network_State.State_Heartbeat_Fail ;
				  handlerNice.sendEmptyMessage(ActionKey.SHOW_HEARTBEAT_BREAK.ordinal());
			}
			else{					
				sendHeartBeatCommand() ;				
			}
		}
		
		/**
		 * Does nothing while a heartbeat timer exists, so repeated ownership confirmations do not
		 * add more timers. The first tick comes after 1 s, then one every 5 s.
		 */
		public void startHeartbeat() {
			Log.d(LOGCAT, "startHeartbeat") ;	
			if(heartBeatTimer != null) return ; 
			
			bHeartBeatUpdate = false ;
			nHeartBeatNoResponseCount = 0 ;
			
			if (heartBeatTimer == null) {
				heartBeatTimer = new Timer();
			}
			
			heartBeatTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Log.d(LOGCAT, " NiceControlModuleBaseActivity:sendHeartBeat") ;	
					sendHeartBeat() ;
				}
			}, 1000, 5000);
			
		}
		
		public void hobotDisconnectProces() {
		}
		
		/**
		 * Cancelling ends the timer thread, and the null field lets startHeartbeat create a new
		 * timer.
		 */
		public void stopHeartbeat() {
			Log.d(LOGCAT, "stopHeartbeat") ;
			if(heartBeatTimer != null){				 
				heartBeatTimer.cancel();
				heartBeatTimer = null;				
			} 			
		}
		
		/**
		 * Math.random is in [0,1), so the result lies in start..end inclusive. For 1 and 253 there
		 * are 253 values; for example, 0.5 gives 1 + (int)126.5 = 127.
		 */
		public int randomValueBetween(int start,int end) {
		    return start + (int)(Math.random() * ((end - start) + 1));
		}
		
		public void doCheckDeviceOwner() {
			Log.d(LOGCAT, "doCheckDeviceOwner") ;	
			sendSetKeyCommand() ; 
		}
		
		// Set-key hosting command: "3b" + random code + unique key
		public void sendSetKeyCommand() {
			// The reply is marked as awaited before the command is sent. The 10 s progress shown
			// here ends through processSetKey's hide, or through doProcessJobTimeout with whatever
			// view_state holds at that time.
			bSendSetKey = true ;
			String sCommand = String.format(Locale.ENGLISH,"3b%02x%04x",nRandomCode,m_app.nUniKey);
			Log.d(LOGCAT, "sendSetKeyCommand -" + sCommand) ;	
			showProgress( "sendSetKeyCommand....",10000) ;		
			mLEGEEDevice.sendHostingCommand(sCommand); 
		}
		
		/**
		 * Reconnect_Handshake is set only by a heartbeat reply, so ownership was already won. In
		 * that case only the heartbeat carries on, and the state does not move to Do_Main_Job
		 * again.
		 */
		public void beDeviceOwner() {
			Log.d(LOGCAT, " beDeviceOwner" ) ;
			this.startHeartbeat() ;		
			
			if(view_state != Control_View_State.Reconnect_Handshake){
				view_state = Control_View_State.Do_Main_Job ; 
				this.processViewState() ;
			}
			
		}
		
		/**
		 * Same format as heartbeat replies: byte 1 must match nRandomCode and byte 2 is the
		 * result. A match clears the pending flag and hides the progress before acting, which also
		 * keeps the 10 s timeout from firing. 1 makes this phone the owner, and 0 shows the in-use
		 * dialog.
		 */
		public void processSetKey(byte[] byData) {	
			Log.d(LOGCAT, " processSetKey") ;
			
			int nCode = byData[1] & 0xff ; 
			if(nCode != nRandomCode) {
				Log.d(LOGCAT, " nCode is not match") ;
				return ;
			}
			
			bSendSetKey = false ;
			hideProgress() ;
			
			int nSetKeyResult = byData[2] & 0xff ; 
			if(nSetKeyResult == 1){
				Log.d(LOGCAT, " nSetKeyResult==1") ;
				beDeviceOwner() ;
			}else if(nSetKeyResult == 0){
				this.showDeviceInUsed() ;
				Log.d(LOGCAT, " nSetKeyResult==0") ;
			}	
		}
		
		/**
		 * Gets its text from the application by key. Confirming closes the dialog and returns to
		 * the main page.
		 */
		public void showDeviceInUsed() {
			final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
			
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.alert_msg);

		    WindowManager.LayoutParams params = window.getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
		
			window.setAttributes(params) ;
		
			window.setBackgroundDrawableResource(android.R.color.transparent);
	  	
			TextView errmsg = (TextView)window.findViewById(R.id.err_message);
			errmsg.setText(m_app.getString("A500T10"));
					
			LinearLayout sure_button = (LinearLayout)window.findViewById(R.id.llSure);
	  	
		  	sure_button.setOnClickListener(new View.OnClickListener(){
		  	@Override
		  	public void onClick(View v){
		  		dialog.cancel();
		  		backMainPage() ;
			}
		});
	}
	
	/**
	 * Starts work for four steps; every other state is a waiting state and does nothing here.
	 * Check_Device_Owner and Do_Main_Job also mark the network online.
	 */
	public void processViewState() {
		Log.d(LOGCAT, " processViewState=" + view_state) ;
		switch (view_state) {				
		 		case Check_Device_Network_Status :
		 			doCheckDeviceNetworkStatus() ;
		 			break;	
		 			
		 		case Get_Device_Status :
		 			doGetDeviceStatus() ;
		 			break;		
		 		
		 		case Check_Device_Owner :
		 			network_state = Network_State.State_Online ;
		 			doCheckDeviceOwner() ;
		 			break;	
		 			
		 		case Do_Main_Job: 
		 			network_state = Network_State.State_Online ;
		 			doMainJob() ;
		 			break;	
		 			
		 		default:
		 			break;
		
		}
	}
	
	/**
	 * Shows progress for 5 s after a disconnect and 10 s otherwise, resets the status counters and
	 * asks the device for its status. If no hide arrives in time, doProcessJobTimeout turns the
	 * Get_Device_Status step into SHOW_DISCONNECT.
	 */
	public void doGetDeviceStatus() {
		if(bFromDisconnect){
			showProgress("更新機器人狀態中,請稍候....", 5000) ; 
		} else{
		    showProgress("更新機器人狀態中,請稍候....",10000) ; 
		}
		
		bGetDeviceStatusFirstTime = true ;
		nGetStatusCount = 0;
		bGetStatusOK = false ;
		mLEGEEDevice.getDeviceStatus(); 
		updateUIByDevice() ;
	}
	
	/**
	 * Reached through DO_CHECK_NETWORK_STATUS when the device is online but not controllable.
	 * Without phone network it shows the confirm dialog. With network, an online device is
	 * subscribed first if needed, and otherwise goes straight to the controllability check.
	 */
	public void doCheckDeviceNetworkStatus() {
		Log.d(LOGCAT, " doCheckDeviceNetworkStatus") ;
		if(!checkNetwork(this)){
			view_state = Control_View_State.Phone_Offline ;
			Log.d(LOGCAT, " doCheckDeviceNetworkStatus::showNoneNetworkAndBackMainPage") ;
			showNoneNetworkAndBackMainPage() ;
			return ;
		}
		
		updateUIByDevice() ;
		 
		if(mLEGEEDevice.isDeviceOnline()){		
			if(!mLEGEEDevice.isDeviceSubscibed()){
				handlerNice.sendEmptyMessage(ActionKey.SUBSCRIBE_DEVICE.ordinal());
			} else {
				handlerNice.sendEmptyMessage(ActionKey.CHECK_DEVICE_CONTROL.ordinal());		 
			}
		}
				
	}
	
	public boolean isNetworkConnectionFine() { 
		if(this.network_state == Network_State.State_Online && bPhoneOnline) {	 
			return true ;
		} else {
			return false ;
		}
	} 
	
	/**
	 * Hook that processViewState calls for Do_Main_Job. The base version only logs.
	 */
	public void doMainJob() {
		Log.d(LOGCAT, " doMainJob") ;
	}
	
	protected void updateUIByDevice() {
	}
	
	/**
	 * The application flag is set even when the activity is finishing and no dialog appears. The
	 * dialog object is created once and reused, so each call shows it again and sets its layout
	 * and listeners again. No returns to the main page, and Sure closes the dialog and retries the
	 * connection.
	 */
	public void showNoneNetworkAndBackMainPage() {
		Log.d(LOGCAT, " showNoneNetworkAndBackMainPage" ) ; 
		m_app.bNoneNetworkBack = true ;
		if(isFinishing()){
			return ;
		}
		
		if(dialog == null){
			dialog = new AlertDialog.Builder(this)
	        .setView(new EditText(this)).create();
			dialog.setCanceledOnTouchOutside(false);
		}
		
		
		dialog.show();
		
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_confirm);

	    WindowManager.LayoutParams params = window.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
	
		window.setAttributes(params) ;
	
		window.setBackgroundDrawableResource(android.R.color.transparent);
	
		LinearLayout cancel_button = (LinearLayout)window.findViewById(R.id.llNo);
		LinearLayout sure_button = (LinearLayout)window.findViewById(R.id.llSure);
		TextView errmsg = (TextView)window.findViewById(R.id.err_message);
		
		errmsg.setText(m_app.getString("A206A01"));
		
		cancel_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.cancel();
				backMainPage() ;
				}
			});
	  	
			sure_button.setOnClickListener(new View.OnClickListener(){
		  	@Override
		  	public void onClick(View v){
		  		if(dialog.isShowing()){
		  			dialog.cancel();
		  		}		  		
		  		retryConnect() ;	
			}
		});		
	}
	
	/**
	 * Runs on the progress timer thread. Four steps fail the same way: record the reason, set
	 * Device_Offline and post SHOW_DISCONNECT. Any other state, such as Reconnect_Handshake or
	 * Do_Main_Job, lets the timeout pass with no effect. For example, a set-key sent during
	 * Check_Device_Owner that gets no reply within 10 s ends with Stat_Get_Owner_Fail.
	 */
	public void doProcessJobTimeout() {
		Log.d(LOGCAT, " NiceControlModuleBaseActivity:doProcessJobTimeout" ) ;
		switch (view_state) {				
 		 	case Get_Device_Status :	 					 			
 		 		network_state = Network_State.Stat_Get_Status_Fail ;
 		 		view_state = Control_View_State.Device_Offline ;
 		 		handlerNice.sendEmptyMessage(ActionKey.SHOW_DISCONNECT.ordinal());
 		 		break;	
 		 			
	 		case Check_Device_Owner :
	 			network_state = Network_State.Stat_Get_Owner_Fail ;
	 			view_state = Control_View_State.Device_Offline ;
	 			handlerNice.sendEmptyMessage(ActionKey.SHOW_DISCONNECT.ordinal());
	 			break;	
	 			
	 		case Quary_Static_Map: 
	 			network_state = Network_State.Do_Main_Job_Fail ;
	 			view_state = Control_View_State.Device_Offline ;
	 			handlerNice.sendEmptyMessage(ActionKey.SHOW_DISCONNECT.ordinal());
	 			break;	
	 			
	 		case Get_Static_Map_Data: 
	 			network_state = Network_State.Do_Main_Job_Fail ;
	 			view_state = Control_View_State.Device_Offline ;
	 			handlerNice.sendEmptyMessage(ActionKey.SHOW_DISCONNECT.ordinal());
	 			break;	
	 			
	 		default:
	 			break;
		}
	}
}
