/*
 * Wraps a plain Dialog built from the progress_bar_dialog layout, which holds a message, a
 * progress bar, a count label and a percent label. Setters change the ProgressBar first and then
 * queue message 0 to a Handler, which reads progress and max back from the bar and rewrites both
 * labels. The bar is the single source of progress and max once it exists. bShowing changes only
 * through show() and dismiss() on this wrapper.
 */
package com.dralato.hobot;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;

public class NiceProgressDialog {

    private Dialog mDialog;
    private ProgressBar mProgress;
    private TextView mProgressNumber;
    private TextView mProgressPercent;
    private TextView mMessageView;
    private String mProgressNumberFormat;
    private NumberFormat mProgressPercentFormat;
    /**
     * Applied to the bar in the constructor. After that, getMax and setMax use the bar, and this
     * field is read only when mProgress is null.
     */
    private int mMax = 100;
    private int mProgressVal;
    private boolean bShowing = false;
    private Handler mViewUpdateHandler;

    public  NiceProgressDialog(Context context) {
        super();
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.progress_bar_dialog);

        // A Handler built with no Looper binds to the thread running the constructor, so label
        // rewrites run on that thread's queue.
        mViewUpdateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                    // Update the number and percent
                    int progress = mProgress.getProgress();
                    int max = mProgress.getMax();
                    if (mProgressNumberFormat != null) {
                        String format = mProgressNumberFormat;
                        // With progress 7 and max 100 this prints "7/100".
                        mProgressNumber.setText(String.format(format, progress, max));
                    } else {
                        mProgressNumber.setText("");
                    }
                    if (mProgressPercentFormat != null) {
                        // Example: progress 1 of max 3 gives 0.333..., which the percent format
                        // with no fraction digits turns into "33%" and then renders in bold.
                        double percent = (double) progress / (double) max;
                        SpannableString tmp = new SpannableString(mProgressPercentFormat.format(percent));
                        tmp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                                0, tmp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mProgressPercent.setText(tmp);
                    } else {
                        mProgressPercent.setText("");
                    }

            }
        };
        mMessageView  = mDialog.findViewById(R.id.progress_text);
        mProgress = mDialog.findViewById(R.id.progress_bar);
        mProgressNumber =  mDialog.findViewById(R.id.progress_number);
        mProgressPercent =  mDialog.findViewById(R.id.progress_percent);
        mProgress.setMax(mMax);
        mProgress.setProgressTintList(ColorStateList.valueOf(0xFF03A9F4));
        initFormats();
    }

    private void initFormats() {
        // "%1d" and "%2d" are minimum widths, not argument indexes. So 3 of 5 prints "3/ 5" and 7
        // of 100 prints "7/100".
        mProgressNumberFormat = "%1d/%2d";
        mProgressPercentFormat = NumberFormat.getPercentInstance();
        // Whole percents only, such as "45%" and not "45.3%".
        mProgressPercentFormat.setMaximumFractionDigits(0);
    }

    public void setMessage(CharSequence message) {
        mMessageView.setText(message);
    }

    public void setMax(int max) {
        if (mProgress != null) {
            mProgress.setMax(max);
        } else {
            mMax = max;
        }
    }

    public int getProgress() {

        if (mProgress != null) {
            return mProgress.getProgress();
        } else {
            return 0;
        }
    }

    public void setCancelable(boolean flag) {
        mDialog.setCancelable(flag);
    }

    public void show() {
        mDialog.show();
        bShowing = true;
    }

    public boolean isShowing()
    {
        return bShowing;
    }

    public void dismiss() {
        mDialog.dismiss();
        bShowing = false;
    }

    /**
     * ProgressBar clamps the value into 0..max before the labels are queued for refresh.
     */
    public void setProgress(int value) {
        mProgress.setProgress(value);
        onProgressChanged();
    }

    public void incrementProgressBy(int diff) {
        if (mProgress != null) {
            mProgress.incrementProgressBy(diff);
            onProgressChanged();
        }
    }

    public int getMax() {
        if (mProgress != null) {
            return mProgress.getMax();
        } else {
            return mMax;
        }
    }


    /**
     * A message is posted only when none is pending. Several progress changes made before the
     * handler runs therefore collapse into one relabel, which shows the bar's value at that
     * moment.
     */
    private void onProgressChanged() {
        if (mViewUpdateHandler != null && !mViewUpdateHandler.hasMessages(0)) {
            mViewUpdateHandler.sendEmptyMessage(0);
        }
    }
}
