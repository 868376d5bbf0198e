/*
 * Language picker, used both at first start and from settings. onCreate asks for fine location
 * permission, switches to settings-only mode when the intent has a "ShowOnly" extra, and loads two
 * parallel name lists from HobotApplication before wiring views and events. Tapping a row stores
 * its index on the application, reloads the names in the tapped language, retitles the screen and
 * redraws the list. The next button saves the chosen name and then either closes (settings-only
 * mode, raising bLanguageChange) or opens RegionSelectActivity. onResume acts on the app-wide
 * bGotoMain and bExitApp flags.
 */
package com.dralato.hobot;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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

public class LanguageSelectActivity extends HobotAppCompatActivity {
	HobotApplication m_app;
	/**
	 * Set when the intent carries a "ShowOnly" extra; it picks the list source in onCreate and
	 * what the next button does.
	 */
	boolean bLanguageSettingOnly = false;
    private LanguageNameAdapter languageNameAdapter;
    TextView toolbar_title;;
    ImageView btnNext;
    ListView languageNameListView;
    /**
     * Language names written in the current display language; replaced on every row tap.
     * languageSelfNameList holds each language's own name and is loaded once.
     */
    ArrayList<String> languageNameList =null;
    ArrayList<String> languageSelfNameList =null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.language_select_page);
		m_app = (HobotApplication)getApplication();
		m_app.setContext(this);

		Bundle b = getIntent().getExtras();



		// The request is asynchronous and the screen continues whether or not it is granted; 2 is
		// the request code.
		if (ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			try {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		if ( b != null ){
			// Any non-null value, even an empty string, turns on settings-only mode.
			if ( b.getString("ShowOnly") != null ) {
				bLanguageSettingOnly = true;
			}
		}

		if (! bLanguageSettingOnly ) {
			// First-start mode loads the language data, then lists names in the language matching
			// the device's locale.
			m_app.readLanguageData(this);
			languageNameList = m_app.getLanguageNameByExt(m_app.getLocalLanguageExt());
		} else {
			languageNameList = m_app.getCurrentLanguageNameList();
		}

		languageSelfNameList = m_app.getCurrentLanguageSelfNameList();
		// initView must run first because initEvent and initLanguage use the views it finds.
		initView();
		initEvent();
		initLanguage();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // bGotoMain is reset before navigating so a later resume does not repeat it; bExitApp is
        // left set and the process is killed.
        if ( m_app.bGotoMain) {
            m_app.bGotoMain = false;
            Intent in = new Intent(this, MainActivity.class);
            startActivity(in);
            finish();
        } else if ( m_app.bExitApp ) {
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super skips Activity's default key handling, such as
		// Back closing the screen.
		return false;
	}

	protected void initLanguage() {
		// Title text is looked up by key in the app's string table, so it follows the current
		// language.
		toolbar_title.setText(m_app.getString("A000T70"));
	}

	public void initView(){
		languageNameListView = (ListView) findViewById(R.id.list_view_language);
        languageNameAdapter = new LanguageNameAdapter(this);
        languageNameListView.setAdapter(languageNameAdapter);
		btnNext = (ImageView) findViewById(R.id.btnnext);
		toolbar_title =(TextView) findViewById(R.id.toolbar_title);
	}

	private void initEvent(){
		languageNameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, final int nCurrentLanguageIndex, long id) {
				// Stored on the application because the adapter's highlight and the next button
				// both read it.
				m_app.nCurrentLanguageIndex = nCurrentLanguageIndex;
				// The row position is also used as the index into the language extension list, so
				// all lists must share one order.
				languageNameList = m_app.getLanguageNameByExt(m_app.getLanguageExtByIndex(nCurrentLanguageIndex));
				initLanguage();
				updateNameListView();
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//保存语言设置
				m_app.saveLanguageSelect(languageNameList.get(m_app.nCurrentLanguageIndex));
				if ( bLanguageSettingOnly ) {
					// Lets the opening screen know the language changed after this one finishes.
					m_app.bLanguageChange = true;
					finish();
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							Intent in = new Intent(LanguageSelectActivity.this, RegionSelectActivity.class);
							startActivity(in);
						}
					}).start();
				}
			}
		});
	}

    public void updateNameListView(){
        languageNameAdapter.notifyDataSetChanged();
    }

    public class LanguageNameAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        private LanguageSelectActivity mContext;

        public LanguageNameAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            mContext = (LanguageSelectActivity) context;
        }
        @SuppressLint("ResourceAsColor")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            // Rows are inflated once and reused; the Holder travels with the view as its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(LanguageSelectActivity.this).inflate(R.layout.language_list_item, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // These lookups run on every call; only item_name is cached, inside Holder.
            TextView item_name = (TextView) convertView.findViewById(R.id.item_name);
            TextView item_name_self = (TextView) convertView.findViewById(R.id.item_name_self);
            ImageView ivChecked = (ImageView) convertView.findViewById(R.id.ivCheck);

            //当前选中的语言高亮显示
            if (m_app.nCurrentLanguageIndex == position) {
                item_name.setTextColor(getResources().getColor(R.color.text_blue));
                item_name_self.setTextColor(getResources().getColor(R.color.text_blue));
                convertView.setBackgroundColor(0xFFEEEEEE);
            } else {
                item_name.setTextColor(getResources().getColor(R.color.black));
                item_name_self.setTextColor(getResources().getColor(R.color.black));
                convertView.setBackgroundColor(Color.WHITE);
            }


            // Both lists are read at the same position, so languageSelfNameList must be at least
            // as long as languageNameList, which sets getCount.
            holder.getTextView().setText(languageNameList.get(position));
            item_name_self.setText(languageSelfNameList.get(position));
            return convertView;
        }

        @Override
        public int getCount() {
            return languageNameList.size();
        }

        @Override
        public Object getItem(int position) {
            return languageNameList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0, so the list has no stable ids.
            return 0;
        }

        /**
         * Finds the item_name view lazily on first use and caches it.
         */
        class Holder {
            public Holder(View view) {
                this.view = view;
            }
            View view;
            TextView textView;
            public TextView getTextView() {
                if (textView == null) {
                    textView = (TextView) view.findViewById(R.id.item_name);
                }
                return textView;
            }
        }
    }

}
