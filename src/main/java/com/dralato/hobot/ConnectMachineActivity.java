package com.dralato.hobot;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiConfigureMode;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;

/**
 * With the phone on the robot's access point, sends the home Wi-Fi saved by ChooseDeviceActivity
 * to the robot by the SDK's soft-AP onboarding, then lets ConnectedActivity name the robot.
 */
public class ConnectMachineActivity extends HobotConfigModuleBaseActivity {

    static final int ONBOARDING_TIMEOUT = 60; // seconds

    TextView content;
    String softSSID;

    GizWifiSDKListener gizWifiSDKListener = new GizWifiSDKListener() {
        @Override
        public void didSetDeviceOnboarding(GizWifiErrorCode result, String mac, String did, String productKey) {
            progressDialog.hide();
            if (result != GizWifiErrorCode.GIZ_SDK_SUCCESS) {
                ConnectedActivity.noIDAlert(ConnectMachineActivity.this, m_app.getString("A001T13"));
                return;
            }
            if (TextUtils.isEmpty(did)) {
                ConnectedActivity.noIDAlert(ConnectMachineActivity.this, m_app.getString("A001T12"));
                return;
            }
            Intent intent = new Intent(ConnectMachineActivity.this, ConnectedActivity.class);
            intent.putExtra("softSSID", softSSID);
            intent.putExtra("macAddress", mac);
            intent.putExtra("deviceID", did);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /*
              如果activity被系统回收，启动这个activity之前，必须杀死整个进程
         */
        if (savedInstanceState != null) {
            HobotAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_machine);
        softSSID = getIntent().getStringExtra("softSSID");
        initToolbarView();
        initToolbarEvent();
        content = (TextView) findViewById(R.id.content);
        toolbar_title.setText(m_app.getString("A600C01"));
        content.setText(m_app.getString("A605T01"));

        progressDialog.show();
        GizWifiSDK.sharedInstance().setListener(gizWifiSDKListener);
        GizWifiSDK.sharedInstance().setDeviceOnboarding(spf.getString("workWifi", ""),
                spf.getString("workWifipwd", ""), GizWifiConfigureMode.GizWifiSoftAP, SoftAP_Start,
                ONBOARDING_TIMEOUT);
    }
}
