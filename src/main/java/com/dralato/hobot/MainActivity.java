/*
 * Lists the robots in m_app's LEGEE list and opens the control page for the one tapped. Unless the
 * stored agreement flag equals "Y", onCreate hands off to the language page and finishes before
 * any view exists. Each resume logs in anonymously through the Gizwits SDK; a successful login
 * stores uid and token and asks for bound devices, and didDiscovered matches those devices to the
 * list entries so the adapter can show each robot's online state. The adapter reads the list
 * directly, so it has to be told to redraw whenever the list or its devices change.
 */
package com.dralato.hobot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dralato.hobot.publicfile.SharePreference;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

import java.util.List;

/**
 * The main page: the saved robots with their online state, and the ways to add a robot, read the
 * help and change the language. Without a stored agreement it starts the first-run setup instead.
 */
public class MainActivity extends HobotDeviceModuleBaseActivity {
    TextView toolbar_title;
    TextView tvAddRobot, tvHelp, tvLanguage;
    ListView deviceListView;
    DeviceAdapter deviceAdapter;
    /**
     * Set only by a successful didUserLogin and passed to the control page; both are still null if
     * a robot is tapped before any login has succeeded.
     */
    String uid, token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning right after finish keeps the rest of onCreate, setContentView included, from
        // running, which is why onResume also checks isFinishing before touching the views.
        if (!"Y".equals(SharePreference.getInstance(this).getAgree())) {
            startActivity(new Intent(this, LanguageSelectActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        m_app.setContext(this);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        deviceListView = (ListView) findViewById(R.id.list_devices);
        tvAddRobot = (TextView) findViewById(R.id.tvAddRobot);
        tvHelp = (TextView) findViewById(R.id.tvHelp);
        tvLanguage = (TextView) findViewById(R.id.tvLanguage);
        deviceAdapter = new DeviceAdapter(this);
        deviceListView.setAdapter(deviceAdapter);
        // Both calls need the views found above, and initLanguage also needs the adapter because
        // it redraws the list.
        initEvent();
        initLanguage();
    }

    /**
     * The list is redrawn too, because each row's online or offline label is also read from
     * m_app's strings.
     */
    protected void initLanguage() {
        toolbar_title.setText(m_app.getString("A001T01"));
        tvAddRobot.setText(m_app.getString("A001T02"));
        tvHelp.setText(m_app.getString("A001T03"));
        tvLanguage.setText(m_app.getString("A001T04"));
        deviceAdapter.notifyDataSetChanged();
    }

    private void initEvent() {
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes the same LEGEE list that the adapter counts, so rows
                // and entries line up as long as that list has not changed since the last redraw.
                m_app.activeLEGEEDevice = m_app.getLEGEEList().get(position);
                Intent intent = new Intent(MainActivity.this, MainControlActivity.class);
                intent.putExtra("Token", token);
                intent.putExtra("Uid", uid);
                startActivity(intent);
            }
        });
        tvAddRobot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, OpenMachineActivity.class));
            }
        });
        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, InstructionActivity.class));
            }
        });
        tvLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, LanguageSelectActivity.class);
                // The first-run start in onCreate carries no extra, while this one passes ShowOnly
                // set to "Y".
                intent.putExtra("ShowOnly", "Y");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A finishing activity skipped its view setup in onCreate, so the code below would find
        // null views.
        if (isFinishing()) return;
        // The flag is cleared before the texts are reloaded, so a single language change reloads
        // them only once.
        if (m_app.bLanguageChange) {
            m_app.bLanguageChange = false;
            initLanguage();
        }
        deviceAdapter.notifyDataSetChanged();
        // Logging in again on every resume refreshes uid, token and the bound devices; the answer
        // comes back through didUserLogin.
        GizWifiSDK.sharedInstance().userLoginAnonymous();
    }

    @Override
    protected void didUserLogin(GizWifiErrorCode result, String uid, String token) {
        // A failed login keeps the uid and token from an earlier success.
        if (result != GizWifiErrorCode.GIZ_SDK_SUCCESS) return;
        this.uid = uid;
        this.token = token;
        GizWifiSDK.sharedInstance().getBoundDevices(uid, token);
    }

    @Override
    protected void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> deviceList) {
        if (result != GizWifiErrorCode.GIZ_SDK_SUCCESS) return;
        // Every entry is checked against every discovered device, so an entry matched by two
        // devices keeps the later one, and an entry with no match keeps the device it had before.
        for (LEGEE lg : m_app.getLEGEEList()) {
            for (GizWifiDevice device : deviceList) {
                if (lg.isYourDevice(device)) {
                    lg.setWifiDevice(device);
                }
            }
        }
        deviceAdapter.notifyDataSetChanged();
    }

    public class DeviceAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public DeviceAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return m_app.getLEGEEList().size();
        }

        @Override
        public Object getItem(int position) {
            return m_app.getLEGEEList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and a new one is inflated only when the list passes none
            // back.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.device_list_item, parent, false);
            }
            LEGEE lg = m_app.getLEGEEList().get(position);
            ((TextView) convertView.findViewById(R.id.tvName)).setText(lg.getName());
            TextView tvOnline = (TextView) convertView.findViewById(R.id.tvOnline);
            // The one flag picks both the label and its color, e.g. an online robot shows the
            // A001T05 string in text_blue and an offline one shows A001T06 in text_gray.
            boolean online = lg.isDeviceOnline();
            tvOnline.setText(m_app.getString(online ? "A001T05" : "A001T06"));
            tvOnline.setTextColor(getResources().getColor(online ? R.color.text_blue : R.color.text_gray));
            return convertView;
        }
    }
}
