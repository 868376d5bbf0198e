/*
 * Edits the hour, minute and clean mode of the schedule object that the app holds. onCreate takes
 * that object and then runs initView, initEvent and initLanguage in that order, because the last
 * two use views that initView finds or adds. Save writes the picked values back into the same
 * shared object, raises the app's change flag and then finishes. The mode buttons are created in
 * code, and a button's child index is the mode value, both when the screen is filled and when it
 * is saved.
 */
package com.dralato.hobot;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Edits the active schedule entry: hour, minute and clean mode. Save marks the schedule as changed,
 * so ScheduleActivity sends it when it is back.
 */
public class TimePickerActivity extends HobotAppCompatActivity {

    NumberPicker hourPicker, minutePicker;
    RadioGroup modeGroup;
    TextView modeTitle;
    Button btnSave;
    ScheduleObj scheduleObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When recreated from saved state, the app restarts instead of restoring this screen.
        if(savedInstanceState != null) {
            HobotAppCompatActivity.doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_time_picker);
        scheduleObj = m_app.getActiveScheduleObj();
        initView();
        initEvent();
        initLanguage();
    }

    private void initView() {
        initToolbarView();

        hourPicker = (NumberPicker) findViewById(R.id.hourPicker);
        // The pickers cover a 24-hour clock: hours 0 to 23 and minutes 0 to 59.
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(scheduleObj.nHour);
        minutePicker = (NumberPicker) findViewById(R.id.minutePicker);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(scheduleObj.nMinute);

        modeTitle = (TextView) findViewById(R.id.modeTitle);
        // The group gets its eight buttons below. The stored nCleanMode then checks one of them by
        // child index, so nCleanMode must be between 0 and 7 for getChildAt to find a button.
        modeGroup = (RadioGroup) findViewById(R.id.modeGroup);
        // One button per clean mode, in mode code order.
        for(int i=0; i<8; i++) {
            modeGroup.addView(new RadioButton(this));
        }
        ((RadioButton) modeGroup.getChildAt(scheduleObj.nCleanMode)).setChecked(true);

        btnSave = (Button) findViewById(R.id.btnSave);
    }

    private void initEvent() {
        initToolbarEvent();
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleObj.nHour = hourPicker.getValue();
                scheduleObj.nMinute = minutePicker.getValue();
                // The checked button is found by its id and turned back into its child position,
                // which is the value stored. For example, checking the third button saves 2.
                scheduleObj.nCleanMode = modeGroup.indexOfChild(findViewById(modeGroup.getCheckedRadioButtonId()));
                m_app.bTimePickerChange = true;
                finish();
            }
        });
    }

    private void initLanguage() {
        toolbar_title.setText(m_app.getString("A001T27"));    // set time
        modeTitle.setText(m_app.getString("A001T26"));        // clean mode
        // Each label key is built from the index: button 0 gets "A500T01" and button 7 gets
        // "A500T08", so the number in the key is the mode value plus one.
        for(int i=0; i<8; i++) {
            ((RadioButton) modeGroup.getChildAt(i)).setText(m_app.getString("A500T0" + (i + 1)));
        }
        btnSave.setText(m_app.getString("A001T25"));          // save
    }
}
