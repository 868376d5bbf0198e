/*
 * Shows the privacy text from the application-supplied URL in a WebView that ignores touch. OK
 * stores the agreement and sets app flags for going on to the main page. Cancel asks for
 * confirmation, then sets the exit flag and closes. Each load is wrapped by the inherited
 * progressDialog, which is shown before loading and dismissed on finish, main-frame error or
 * download. A failed load shows either the no-network prompt or the offline prompt, and reloadHtml
 * and cancelLoadHtml override the base hooks for retrying or abandoning the load.
 */
package com.dralato.hobot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralato.hobot.publicfile.SharePreference;

public class PrivcyActivity extends HobotBaseActivity {
    Toolbar toolbar;
    TextView toolbar_title;
    ImageView imOk,imCancel;
    WebView webView;
    HobotApplication m_app;
    String URL;
    SharePreference sh;
    LinearLayout select_area;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privcy);
        m_app = (HobotApplication)getApplication();
        sh =  SharePreference.getInstance(this);

        initView();
        initEvent();
        initLanguage();


        // Only read here. The first load happens in onResume, which runs after onCreate.
        URL = m_app.getPrivcyFilename();

        // 網頁不接受觸控操作
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });




        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // The second call replaces the first, so ON_DEMAND is the setting in effect.
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

        // Replaced by the client set further down, since a WebView keeps only the last client
        // assigned.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Together with clearCache, this makes every load fetch the page from the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        webView.clearHistory();




        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("8888", " shouldOverrideUrlLoading:  "+url);
                view.loadUrl(url);

                // The isShowing check keeps repeated link loads from calling show again on a
                // dialog already up.
                if(!progressDialog.isShowing())progressDialog.show();
                return false;
            }


            // 如果页面完全载入，执行onPageFinished方法
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("8888", " onPageFinished:  "+url);
                System.out.println("on finish");
                // The isShowing guard keeps this safe when the error path below has already
                // dismissed the dialog.
                if(progressDialog.isShowing())progressDialog.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                // An image or script that fails does not stop the page itself.
                if (!request.isForMainFrame()) return;
                Log.d("8888", " onPageFinished:  "+error.toString());

                if(progressDialog.isShowing())progressDialog.dismiss();

                // checkNetwork separates a device with no connectivity from a connected device
                // whose page load failed, and each case gets its own prompt.
                if(!checkNetwork(PrivcyActivity.this)){
                    showLoadHtmlNoNetwork();
                }
                else{
                    showWebOffline();
                }

            }
        });
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Log.d("8888", " onDownloadStart:  "+url);
                if(progressDialog.isShowing())progressDialog.dismiss();

                // The downloadable URL is handed to whatever external app handles ACTION_VIEW for
                // it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });









    }  // on create closed


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // Unlike Cancel, back closes without asking and leaves bExitApp and bGotoMain untouched.
        // All keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }
        return false;

    }




    protected void initLanguage() {
        toolbar_title.setText(m_app.getString("A100C01"));
    }

    public void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        imOk = (ImageView)findViewById(R.id.btnok);
        imCancel  = (ImageView)findViewById(R.id.btncancel);
        webView  = (WebView)findViewById(R.id.webview);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
    }
    private void initEvent(){

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // 確定按鈕
        imOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Persists the consent. Then bExitApp false and bGotoMain true tell whoever
                // resumes after this finish to continue into the main page.
                sh.setAgree("Y");
                m_app.bExitApp = false;
                m_app.bGotoMain =true;
                finish();
            }
        });
        //取消按鈕
        imCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                showExitConfirm();

            }
        });




    }

    public void showExitConfirm() {
        EditText editText = new EditText(this);
        final Dialog dialog = new AlertDialog.Builder(this).setView(editText).create();
        dialog.setCanceledOnTouchOutside(false);
        // show must come before setContentView, because the window's content is then replaced with
        // alert_confirm. The EditText given to the builder is therefore not displayed, and the
        // message and buttons are looked up in the new layout.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Full screen width, paired with the transparent background set next.
        lp.width=WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent); //去掉外圍空白區
        TextView message = (TextView)window.findViewById(R.id.err_message);
        message.setText(m_app.getString("A101A06"));
        LinearLayout btnNo = (LinearLayout)window.findViewById(R.id.llNo);
        LinearLayout btnSure = (LinearLayout)window.findViewById(R.id.llSure);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is cancelled before finishing, and bExitApp true is the opposite
                // signal to the OK button's.
                dialog.cancel();
                m_app.bExitApp=true;
                finish();
            }
        });



    }
    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, not just the first. Coming back from an external viewer
        // reloads the page with the dialog shown again.
        progressDialog.show();
        webView.loadUrl(URL);
    }

    @Override
    public void reloadHtml(){
        progressDialog.show();
        webView.loadUrl(URL);

    }


    @Override
    public void cancelLoadHtml(){
        // The view is looked up here rather than in initView, and hiding it is the whole response
        // when the user gives up on loading.
        select_area = findViewById(R.id.select_area_privcy);
        select_area.setVisibility(View.GONE);
    }




}
