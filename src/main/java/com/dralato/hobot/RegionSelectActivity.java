/*
 * Lists region names for the user to pick one, then saves the pick and moves on to PrivcyActivity.
 * onCreate loads region data into the shared HobotApplication and takes its name list; the adapter
 * renders that list and marks the row whose index equals m_app.nCurrentRegionIndex. A row tap
 * writes the new index to the application and redraws, and the next button saves the selection on
 * a worker thread before starting the next screen. The activity closes itself on resume when the
 * application flags an exit or a return to the main page.
 */
package com.dralato.hobot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class RegionSelectActivity extends HobotAppCompatActivity {
    Toolbar toolbar;
    HobotApplication m_app;
    ListView regionNameListView;
    ArrayList<String> regionNameList = null;
    private RegionNameAdapter regionNameAdapter; // Obj List Adapter
    ImageView btnNext;
    TextView toolbar_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region_select);
        m_app = (HobotApplication)getApplication();
        m_app.setContext(this);
        // Region data must be read before the name list is requested from it, and the list must
        // exist before initView attaches the adapter that reads it.
        m_app.readRegionData(this);

        regionNameList = m_app.getRegionNameByExt("");

        // initView comes first because initEvent and initLanguage use the views it looks up.
        initView();
        initEvent();
        initLanguage();
    }

    protected void initLanguage() {

        toolbar_title.setText(m_app.getString("A000T02"));

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity; false is returned for every key, back included.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }
    public void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        regionNameListView = (ListView) findViewById(R.id.list_view_region);

        regionNameAdapter = new RegionNameAdapter(this);
        regionNameListView.setAdapter(regionNameAdapter);

        btnNext = (ImageView) findViewById(R.id.btnnext);
        toolbar_title = (TextView)findViewById(R.id.toolbar_title);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Lets a later screen unwind this one through flags set on the shared application object.
        if(m_app.bExitApp || m_app.bGotoMain) {
            finish();
        }
    }

    private void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        regionNameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection lives only in the application field; notifying the adapter redraws
                // rows so the highlight moves to the tapped one.
                m_app.nCurrentRegionIndex = position;
                updateNameListView();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // saveRegionSelect runs before the next screen is started, both off the UI
                        // thread.
                        m_app.saveRegionSelect();

                        Intent intent = new Intent(RegionSelectActivity.this, PrivcyActivity.class);
                        startActivity(intent);
                    }
                });

                t.start();
            }
        });
    }

    public void updateNameListView() {
        regionNameAdapter.notifyDataSetChanged();
    }

    public class RegionNameAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private RegionSelectActivity mContext;

        public RegionNameAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
            mContext = (RegionSelectActivity)c;
        }

        @Override
        public int getCount() {
            return regionNameList.size();
        }

        @Override
        public Object getItem(int i) {
            return regionNameList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so rows are told apart only by position.
            return 0;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Holder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(RegionSelectActivity.this).inflate(R.layout.string_list_item, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else{
                holder = (Holder)convertView.getTag();
            }

            TextView itemNameView = (TextView)convertView.findViewById(R.id.item_name);
            ImageView statusImageView = (ImageView)convertView.findViewById(R.id.ivCheck);
            // Both branches set text and background colours because a recycled row view keeps the
            // colours of the row it showed before.
            if(m_app.nCurrentRegionIndex == position) {
                itemNameView.setTextColor(getResources().getColor(R.color.text_blue));
                convertView.setBackgroundColor(0xffeeeeee);
            } else {
                itemNameView.setTextColor(getResources().getColor(R.color.black));
                convertView.setBackgroundColor(0xffffffff);
            }

            holder.getTextView().setText(regionNameList.get(position));

            return convertView;
        }

        class Holder  {
            View view;
            TextView textView;
            public Holder(View view){
                this.view=view;
            }
            public TextView getTextView(){
                // Looks up the text view once per row view and reuses it on later binds.
                if(textView==null){
                    textView = (TextView)view.findViewById(R.id.item_name);
                }
                return textView;
            }
        }
    }
}
