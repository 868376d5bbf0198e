/*
 * Wraps a KProgressHUD indicator and keeps the creating context so it is dismissed only while that
 * activity is neither finishing nor destroyed; setMessage maps onto the label and setText does
 * nothing.
 */
package com.dralato.hobot;

import android.app.Activity;
import android.content.Context;

import com.kaopiz.kprogresshud.KProgressHUD;

public class HobotProgressHUD  extends KProgressHUD
{
    private Context niceContext;

    public static HobotProgressHUD create(Context context){
        return new HobotProgressHUD(context);
    }

    public HobotProgressHUD(Context context) {
        super(context);
        niceContext = context;
    }
    public void setMessage( String message)
    {
        setLabel(message);
    }

    public void setText( String message)
    {

    }



    public void cancel()
    {
        // The cast requires the constructor's context to be an Activity; any other context throws
        // ClassCastException here.
        if (!((Activity)niceContext).isFinishing() && !((Activity)niceContext).isDestroyed())
            dismiss();
    }

    public void hide() {
        if (!((Activity)niceContext).isFinishing() && !((Activity)niceContext).isDestroyed())
            dismiss();
    }


}
