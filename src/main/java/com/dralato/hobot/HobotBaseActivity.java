package com.dralato.hobot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Adds the shared progress HUD and the dialogs that web-page screens show when a page cannot be
 * loaded; subclasses override reloadHtml and cancelLoadHtml.
 */
public class HobotBaseActivity extends HobotAppCompatActivity {

    protected HobotProgressHUD progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = HobotProgressHUD.create(this);
    }

    /** The phone has no network: tells so, and OK gives up loading. */
    protected void showLoadHtmlNoNetwork() {
        final Dialog dialog = showMessageDialog(R.layout.alert_msg, m_app.getString("A206A01"));
        dialog.getWindow().findViewById(R.id.llSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                cancelLoadHtml();
            }
        });
    }

    /** The page's server did not answer: retry reloads it, the other button gives up. */
    protected void showWebOffline() {
        final Dialog dialog = showMessageDialog(R.layout.alert_confirm, m_app.getString("A100A01"));
        Window window = dialog.getWindow();
        window.findViewById(R.id.llSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                reloadHtml();
            }
        });
        window.findViewById(R.id.llNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                cancelLoadHtml();
            }
        });
    }

    protected Dialog showMessageDialog(int layout, String message) {
        Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(layout);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        ((TextView) window.findViewById(R.id.err_message)).setText(message);
        return dialog;
    }

    public void reloadHtml() {
    }

    public void cancelLoadHtml() {
    }
}
