/*
 * Lets the user name a device that has just joined and registers it with the application. The
 * intent supplies softSSID, macAddress and deviceID. The button, or Enter in the name field, picks
 * a name, using a default resource when the field is empty, and asks the application whether that
 * name is already taken. A taken name shows an alert and keeps the screen open. Otherwise a LEGEE
 * record is added to the application and MainActivity is brought back. noIDAlert is a separate
 * static helper that shows a one-button dialog with any message.
 */
package com.dralato.hobot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralato.hobot.publicfile.SharePreference;

public class ConnectedActivity extends AppCompatActivity{

    EditText nameText;
    EditText firstname;
    ImageView btnNext;
    TextView content;
	TextView content2;
    String softSSID;
    String macAddress;
    SharePreference sharePreference;
    String sDeviceID;
	 HobotApplication m_app;
	TextView toolbar_title;
    int index=0;
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected);
		m_app = (HobotApplication)getApplication();  
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        nameText = (EditText) findViewById(R.id.edit_namine);
	   content = (TextView) findViewById(R.id.content);
		content2 = (TextView) findViewById(R.id.content2);	   
		toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(m_app.getString("A600C01"));
        content.setText(m_app.getString("A607T01"));
		content2.setText(m_app.getString("A607T02"));        
        softSSID = getIntent().getStringExtra("softSSID");
	        macAddress = getIntent().getStringExtra("macAddress");
	        sDeviceID=getIntent().getStringExtra("deviceID");
        btnNext = (ImageView) findViewById(R.id.next_btn);
        btnNext.setOnClickListener(btnNextClick);
        	// Only the Enter key-down is consumed and turned into a button click, so Enter runs
        	// the same name check as tapping next.
        	nameText.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {

					if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
						btnNext.performClick();
						return true;
					}
					return false;
				}
			});
        initView();
        initLanguage();
	}
	  
	  
	  
    private void initView() {
        content=(TextView)findViewById(R.id.content);
		toolbar_title = (TextView) findViewById(R.id.toolbar_title);
    }

	    protected void initLanguage() {
		toolbar_title.setText(m_app.getString("A600C01"));
		content.setText(m_app.getString("A607T01"));
	}	

	  
	  
    View.OnClickListener btnNextClick=new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // An empty field falls back to the default name. Whitespace is not trimmed, so a name
            // made of spaces is kept as typed.
            String deviceName = nameText.getText().toString().equals("") ? getResources().getString(R.string.default_device_name) : nameText.getText().toString();
			// The application checks the chosen name against its devices, given this device's MAC
			// address.
			if(m_app.isNameExist(deviceName, macAddress)) {
				/*
				创建一个dialog将其显示
				*/
				final AlertDialog dialog = new AlertDialog.Builder(ConnectedActivity.this)
						.setView(new EditText(ConnectedActivity.this))
						.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();

				// After show(), the window content is replaced by the alert_msg layout, so the
				// EditText passed to the builder is not what the user sees.
				Window window = dialog.getWindow();
				window.setContentView(R.layout.alert_msg);

				//一定要在setContentView之后调用，否则无效
				WindowManager.LayoutParams params = window.getAttributes();
				// FILL_PARENT makes the alert span the full screen width; the transparent
				// background below lets the layout draw its own frame.
				params.width = WindowManager.LayoutParams.FILL_PARENT;
				window.setAttributes(params);
				window.setBackgroundDrawableResource(android.R.color.transparent);

            	TextView tvAlert = (TextView)window.findViewById(R.id.err_message);
				tvAlert.setText(m_app.getString("A607A04"));
				
				LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

				// The OK area only closes the dialog; the user stays here to change the name.
				llSure.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(dialog.isShowing()){
							dialog.cancel();
						}
					}
				});

							 // Returning here leaves the screen open and registers nothing.
							 return; 
			} 
            else {
				Intent  intent = new Intent(ConnectedActivity.this,  MainActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and finishes the
				// activities above it, instead of stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("softSSID", softSSID);
                    LEGEE lg = new LEGEE();
               	   	// The name is derived exactly as in the duplicate check, so the registered
               	   	// name is the one that passed it.
               	   	lg.name = nameText.getText().toString().equals("") ? getResources().getString(R.string.default_device_name) : nameText.getText().toString();
  					lg.macAddress= macAddress;
  					lg.id = sDeviceID;
				lg.online = true;
				   	lg.domain = m_app.nCurrentDomain;
				   	// The device is registered with the application before MainActivity starts.
				   	m_app.addDevice(lg);
                    startActivity(intent);
            }
        }
    };
	
	  /**
	   * Static, so any screen can call it with its own Context. The dialog ignores outside touches
	   * and closes only through its button.
	   */
	  public static void noIDAlert(Context context, String message) {
		  final AlertDialog dialog = new AlertDialog.Builder(context)
				   .setView(new EditText(context))
				   .create();
		   dialog.setCanceledOnTouchOutside(false);
		   dialog.show();

		   Window window = dialog.getWindow();
		   window.setContentView(R.layout.alert_gos_no_id);

		   //一定要在setContentView之后调用，否则无效
		   WindowManager.LayoutParams params = window.getAttributes();
		   params.width = WindowManager.LayoutParams.FILL_PARENT;
		   window.setAttributes(params);
		   window.setBackgroundDrawableResource(android.R.color.transparent);

		   LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
		   TextView tvAlert = (TextView)window.findViewById(R.id.tvAlert);
		   tvAlert.setText(message);
		   llSure.setOnClickListener(new View.OnClickListener() {
			   public void onClick(View v) {
			   	dialog.cancel();
			   }
		   });  	
	    }

}
