/*
 * Shows one instruction screen with a localized title and text. The next button opens
 * DeviceReadyActivity, and the back key closes this screen. When restored from saved state, it
 * hands off to doRestart instead of building any views.
 */
package com.dralato.hobot;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class OpenMachineActivity extends HobotAppCompatActivity {

    private View viewStep2,viewStep3;
    Button btnStep1;
    ImageView btnNext;
    TextView content;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            //app被長時間砍掉回來狀態會重繪(activity會變多個繪畫層)
            //千萬不能再寫任何初始化動作
            HobotAppCompatActivity.doRestart(this);
            return;
        }
        else{
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_open_machine);
            // Must run before initEvent and initLanguage, because both use the content and btnNext
            // fields assigned here.
            initView();
            initEvent();
            initLanguage();

        }
    }


    protected void initLanguage() {
        toolbar_title.setText(m_app.getString("A600C01"));
        content.setText(m_app.getString("A602T01"));
    }

    public void initView() {
        initToolbarView();
        content = (TextView)findViewById(R.id.content);
        btnNext = (ImageView)findViewById(R.id.btnnext);
    }
    private void initEvent(){
        initToolbarEvent();
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is not finished here, so returning from DeviceReadyActivity lands
                // back on this screen.
                Intent intent = new Intent(OpenMachineActivity.this, DeviceReadyActivity.class);
                startActivity(intent);
            }
        });



    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and closes the screen. Every other key returns false without reaching
        // the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
        }
        return false;
    }




}
