/*
 * Reaches the device through its base's view-state chain and, when that chain calls doMainJob,
 * sends the engineering request. Each report is stored through getDataFromReceiveDataMap before
 * anything reads it; a status reply moves the chain forward, and an engineering reply is parsed
 * into the single engData object, after which the text view is rebuilt from that object's fields
 * by reflection.
 */
package com.dralato.hobot;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.opensource.appkit.utils.HexStrUtils;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Engineering page: once the device is owned it asks for engineering data (user_command 0x16)
 * and shows the fields of each 0x17 reply as "name: value" lines.
 */
public class NewEngineeringActivity extends NiceControlModuleBaseActivity {

    private static final int USER_COMMAND_ENGINEERING_DATA = 0x17;

    TextView tvData;
    EnginerringData engData = new EnginerringData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engineering);
        tvData = (TextView) findViewById(R.id.engineering_data);
        initDevice();
    }

    @Override
    protected void onResume() {
        super.onResume();
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    public void doMainJob() {
        // hexStringToBytes("16") gives the one-byte frame {0x16}, which is the whole request.
        sendCommand("user_command", HexStrUtils.hexStringToBytes("16"));
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
            getDataFromReceiveDataMap(dataMap);
            super.didReceiveData(result, device, dataMap, sn);

            // A status reply while waiting for status moves the chain on to the owner check.
            if (view_state == Control_View_State.Get_Device_Status) {
                doHideProgress();
                view_state = Control_View_State.Check_Device_Owner;
                processViewState();
            }

            // This is checked after the state step, so one report may both move the chain on and
            // carry engineering data.
            if (isUserCommandUpdate(USER_COMMAND_ENGINEERING_DATA)) {
                engData.parserData(data_user_command);
                showEngineeringData();
            }
        } else {
            Log.d(LOGCAT, "NewEngineeringActivity::didReceiveData error= " + result);
        }
    }

    private void showEngineeringData() {
        StringBuilder sb = new StringBuilder();
        try {
            // getDeclaredFields has no fixed order, and getInt needs each field to be an int or a
            // narrower primitive. An IllegalAccessException, e.g. from a private field, ends the
            // loop, and the lines built so far are still shown.
            for (Field field : EnginerringData.class.getDeclaredFields()) {
                sb.append(field.getName()).append(": ").append(field.getInt(engData)).append("\n");
            }
        } catch (IllegalAccessException e) {
            Log.d(LOGCAT, "showEngineeringData " + e);
        }
        tvData.setText(sb.toString());
    }
}
