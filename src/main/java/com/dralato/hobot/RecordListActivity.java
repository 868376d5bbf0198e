/*
 * Lists the active robot's saved cleaning records and opens one when its row is tapped. onCreate
 * reads every record for the active device's MAC address from RecordDB into the records field,
 * closes the database, and gives the list to RecordAdapter. The adapter and the click listener
 * both index that same list by row position, so the list must not change while it is shown.
 */
package com.dralato.hobot;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The cleaning records of the active robot, newest first, as date, area and time; a tapped one
 * opens RecordActivity with its "id".
 */
public class RecordListActivity extends HobotAppCompatActivity {
    ArrayList<CleanRecord> records;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated instance restarts the app through doRestart and returns before
        // super.onCreate and setContentView, so none of the setup below runs.
        if (savedInstanceState != null) {
            HobotAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_list);

        initToolbarView();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar_title.setText(m_app.getString("A5-100C01"));

        RecordDB recordDB = new RecordDB(this);
        // The records are read only here, so records stored while this screen is open appear only
        // after it is opened again.
        records = recordDB.getAllDataByMac(recordDB, m_app.activeLEGEEDevice.getMacAddress());
        recordDB.close();

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new RecordAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(RecordListActivity.this, RecordActivity.class);
                // The row position indexes records directly, so RecordActivity receives the id of
                // the tapped row's record.
                intent.putExtra("id", records.get(position).getID());
                startActivity(intent);
            }
        });
    }

    public class RecordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the row position, which matches the position the click listener
            // receives.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows recycled by the ListView are reused, and only a missing row is inflated. All
            // three texts are set again either way, so no text from an earlier record remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(RecordListActivity.this).inflate(R.layout.record_list_item, parent, false);
            }
            CleanRecord cr = records.get(position);
            ((TextView) convertView.findViewById(R.id.tvDate)).setText(cr.getDATETIME());
            ((TextView) convertView.findViewById(R.id.tvArea)).setText(m_app.getString("A001T18") + " " + cr.getAREA());
            ((TextView) convertView.findViewById(R.id.tvTime)).setText(m_app.getString("A001T19") + " " + cr.getSPENTTIME());
            return convertView;
        }
    }
}
