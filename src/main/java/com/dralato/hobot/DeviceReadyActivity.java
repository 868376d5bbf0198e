/*
 * Shows the instruction screen that comes before device selection: its next button opens
 * ChooseDeviceActivity and Back closes it. Restoring from saved state restarts the whole app
 * through doRestart instead of rebuilding the screen. The title and body text come from the
 * application's string lookup.
 */
package com.dralato.hobot;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

@SuppressLint({"InflateParams", "HandlerLeak"})
public class DeviceReadyActivity extends HobotAppCompatActivity {

	ImageView btnNext;
	TextView tvNoRedLight;
	TextView tvSelect;
	CheckBox cbSelect;
	TextView content;
	boolean flag=false;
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
		setContentView(R.layout.activity_device_ready);
		initView();
		initEvent();
		initLanguage();
	}
	protected void initLanguage() {
		toolbar_title.setText(m_app.getString("A600C01"));
		content.setText(m_app.getString("A604T01"));
	}
	private void initView() {
		initToolbarView();
		btnNext=(ImageView)findViewById(R.id.btnnext);
		content=(TextView)findViewById(R.id.content);
	}
	private void initEvent() {
		initToolbarEvent();
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This screen is not finished, so Back from ChooseDeviceActivity returns here.
				Intent intent=new Intent(DeviceReadyActivity.this, ChooseDeviceActivity.class);
				startActivity(intent);
			}
		});
	}
	// Back finishes this screen; every other key returns false without reaching the superclass.
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return false;
	}
}
