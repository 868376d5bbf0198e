package com.dralato.hobot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Base of the add-robot screens: spf keeps the home Wi-Fi ("workWifi", "workWifipwd"), and the
 * robot's own access point is named with the SoftAP_Start prefix and joined with SoftAP_PSW.
 */
public class HobotConfigModuleBaseActivity extends HobotBaseActivity {

    protected static final String SoftAP_Start = "LEGEE_";
    protected static final String SoftAP_PSW = "123456789";

    protected SharedPreferences spf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spf = getSharedPreferences("hobot_config", Context.MODE_PRIVATE);
    }
}
