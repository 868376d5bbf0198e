/*
 * Shows the map image of one saved cleaning record, found in RecordDB by the "id" extra, and
 * shares that image through a chooser. Sharing is enabled only while bPhoneOnline is true.
 * phoneOnline and phoneOffline change the flag only on a real transition and post UPDATE_UI, so
 * the redraw runs on the handler's thread. When restored from saved state, the screen hands off to
 * doRestart instead.
 */
package com.dralato.hobot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class RecordActivity extends HobotAppCompatActivity {
    ImageView mapView,btnShare;
    TextView tx_share,toolbar_title;;
    String path;
    /**
     * The ordinal is used as msg.what and mapped back with values()[what], so only 0 (UPDATE_UI)
     * is a valid message code.
     */
    private enum handler_key {
        UPDATE_UI
    }
    RecordDB recordDB;
    /**
     * Created in a field initializer, so it binds to the looper of the thread constructing the
     * activity.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (handler_key.values()[msg.what]) {
                case UPDATE_UI:
                    updateUIByDevice();
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

       if (savedInstanceState != null) {
           HobotAppCompatActivity.doRestart(this);
           return;
       }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        // 接收传来的 Bundle 数据
        Bundle bundle = this.getIntent().getExtras();
        // getLong yields 0 when the key is absent. getData then returns null because AUTOINCREMENT
        // ids start at 1, and cr.getLOCATION() inside the try throws, which the catch only logs.
        long id = bundle.getLong("id");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText( m_app.getString("A5-100C01"));

        recordDB = new RecordDB(this);
        mapView =(ImageView)findViewById(R.id.im_cleaning);
        tx_share=(TextView)findViewById(R.id.tx_share);
        tx_share.setText(m_app.getString("A5-1-100T05"));// 分享
        btnShare = (ImageView) findViewById(R.id.btnshare);
        btnShare.setOnClickListener(new ShareSingleImage());

        CleanRecord cr=recordDB.getData(recordDB,id);
        // The helper is closed right after its single read. From here on only the stored path is
        // used.
        recordDB.close();
        try
        {
            File file = new File(cr.getLOCATION());
            // path is kept even if the file does not exist, so the share button still builds an
            // intent for it.
            path = cr.getLOCATION();

            if (file.exists())
            {
                // decodeFile returns null for an unreadable image, which leaves the ImageView
                // empty.
                Bitmap bitmap= BitmapFactory.decodeFile(file.getAbsolutePath ());
                mapView.setImageBitmap(bitmap);
            }
        }
        catch (Exception e)
        {
            Log.d("RecordActivitu",e.toString());
        }

        // The first draw uses whatever bPhoneOnline already holds from the base class.
        updateUIByDevice();

    } // close oncreat


    @Override
    public void phoneOnline() {

        // Repeated online notices return early, so only an offline-to-online change posts a
        // redraw.
        if (bPhoneOnline == true) {
            return;
        }

        bPhoneOnline = true;
        handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
    }

    @Override
    public void phoneOffline() {

        if (bPhoneOnline == false) {
            return;
        }

        bPhoneOnline = false;
        handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
    }

    protected void updateUIByDevice() {

        if (bPhoneOnline == true) {
            tx_share.setTextColor(getResources().getColor(R.color.fontcolor));
            btnShare.setImageResource(R.drawable.history_icon_share_n);
        } else {
            tx_share.setTextColor(getResources().getColor(R.color.disabledFontcolor));
            btnShare.setImageResource(R.drawable.history_icon_share_d);
        }
        // Disabling the button blocks shares while offline. The color and icon above only show
        // that state.
        btnShare.setEnabled(bPhoneOnline);



        return;
    }
    //分享
    public class ShareSingleImage implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String saveImagePath = path;
            if (saveImagePath == null) {
                return;
            }

            Uri imageUri = Uri.fromFile(new File(saveImagePath));
            if (imageUri != null && imageUri.toString().startsWith("file:///")) {
                imageUri = FileProvider.getUriForFile(getApplicationContext(), "com.dralato.hobot.FileProvider", new File(imageUri.getPath()));
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Hobot");
            sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            sendIntent.setType("image/png");
            // Without this grant the receiving app cannot open the content URI passed in
            // EXTRA_STREAM.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(sendIntent, "send"));

        }

    }


}
