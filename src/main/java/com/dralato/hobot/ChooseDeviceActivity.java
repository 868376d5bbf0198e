package com.dralato.hobot;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gizwits.opensource.appkit.utils.NetUtils;

import java.util.ArrayList;

/**
 * Asks the password of the phone's home Wi-Fi, which the robot is to join, and lists the robots'
 * access points nearby. A tapped one is joined by ConnectWifiActivity; Next leaves the join to the
 * user.
 */
public class ChooseDeviceActivity extends HobotConfigModuleBaseActivity {

    TextView tvSSID;
    EditText edtPassword;
    TextView tvNearby;
    ListView lvDevices;
    ImageView btnNext;
    ArrayList<String> softSSIDList = new ArrayList<String>();
    ArrayAdapter<String> adapter;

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
        setContentView(R.layout.activity_choose_device);
        initView();
        initEvent();
        initLanguage();
    }

    protected void initLanguage() {
        toolbar_title.setText(m_app.getString("A600C01"));
        tvSSID.setText(m_app.getString("A001T16") + ": " + NetUtils.getCurentWifiSSID(this));
        edtPassword.setHint(m_app.getString("A001T07"));
        tvNearby.setText(m_app.getString("A001T11"));
    }

    private void initView() {
        initToolbarView();
        tvSSID = (TextView) findViewById(R.id.tvSSID);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
        tvNearby = (TextView) findViewById(R.id.tvNearby);
        lvDevices = (ListView) findViewById(R.id.list);
        btnNext = (ImageView) findViewById(R.id.btnnext);
        adapter = new ArrayAdapter<String>(this, R.layout.simple_string_list_item, softSSIDList);
        lvDevices.setAdapter(adapter);
    }

    private void initEvent() {
        initToolbarEvent();
        // Enter on the password confirms it and looks for the robots nearby.
        edtPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (saveWorkWifi()) {
                        scanRobots();
                    }
                    return true;
                }
                return false;
            }
        });
        lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (saveWorkWifi()) {
                    openConnectWifi(softSSIDList.get(position));
                }
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveWorkWifi()) {
                    openConnectWifi(null);
                }
            }
        });
    }

    /**
     * Refuses a phone off Wi-Fi, a network without 2.4 GHz and an empty password with an alert;
     * otherwise saves the network and its password for the robot.
     */
    private boolean saveWorkWifi() {
        String password = edtPassword.getText().toString();
        if (!isWifi(this)) {
            ConnectedActivity.noIDAlert(this, m_app.getString("A001T09"));
            return false;
        }
        if (!isWifiSupport24G(this)) {
            ConnectedActivity.noIDAlert(this, m_app.getString("A001T10"));
            return false;
        }
        if (password.equals("")) {
            ConnectedActivity.noIDAlert(this, m_app.getString("A001T08"));
            return false;
        }
        spf.edit().putString("workWifi", NetUtils.getCurentWifiSSID(this))
                .putString("workWifipwd", password).commit();
        return true;
    }

    /** scanWifiDevice waits for the scan broadcast, so it runs off the main thread. */
    private void scanRobots() {
        tvNearby.setText(m_app.getString("A001T14"));
        new Thread(new Runnable() {
            public void run() {
                scanWifiDevice(ChooseDeviceActivity.this);
                runOnUiThread(new Runnable() {
                    public void run() {
                        showRobots();
                    }
                });
            }
        }).start();
    }

    private void showRobots() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        softSSIDList.clear();
        for (ScanResult sr : wifiManager.getScanResults()) {
            if (sr.SSID.startsWith(SoftAP_Start)) {
                softSSIDList.add(sr.SSID);
            }
        }
        tvNearby.setText(m_app.getString("A001T11"));
        adapter.notifyDataSetChanged();
    }

    /** A null softSSID makes ConnectWifiActivity show how to join the robot in settings. */
    private void openConnectWifi(String softSSID) {
        Intent intent = new Intent(ChooseDeviceActivity.this, ConnectWifiActivity.class);
        if (softSSID != null) {
            intent.putExtra("softSSID", softSSID);
        }
        startActivity(intent);
    }
}
