package com.dralato.hobot;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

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

    /** Shows the message in an alert_msg dialog that OK closes. */
    protected void showAlert(String message) {
        final Dialog dialog = showMessageDialog(R.layout.alert_msg, message);
        dialog.getWindow().findViewById(R.id.llSure).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }
}
