/*
 * Tests the weekly schedule page against a robot placed through the Robot helper. The robot's
 * mode_scheduling data point holds seven 4-byte entries. The tests check how the page lists them
 * and which bytes it writes back after a switch click, a time picker edit or a malformed report.
 */
package com.dralato.hobot;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.gizwits.opensource.appkit.utils.HexStrUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {
    // Sunday 07:00 standard, Monday off 21:45 strong, Tuesday 09:15 kitchen, the rest 07:00 standard
    static final String REPORT = "01070000" + "00152d01" + "01090f04" + "01070000" + "01070000" + "01070000" + "01070000";

    Robot robot;

    /**
     * Answers the page's hosting request with code 0x3b and result 1. It then clears the written
     * commands, so later sent calls see only writes caused by the test's actions.
     */
    ActivityController<ScheduleActivity> openOwned(String schedule) {
        robot = new Robot("AA0000000006");
        robot.device.setDataPoint("mode_scheduling", HexStrUtils.hexStringToBytes(schedule));
        ActivityController<ScheduleActivity> c = Robolectric.buildActivity(ScheduleActivity.class).setup();
        robot.answerHosting(0x3b, 1);
        Robot.waitFor(() -> c.get().view_state == NiceControlModuleBaseActivity.Control_View_State.Do_Main_Job);
        robot.device.clearWrittenCommands();
        return c;
    }

    static View row(ScheduleActivity a, int i) {
        ListView list = (ListView) a.findViewById(R.id.list_view_inside_nav);
        return list.getAdapter().getView(i, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Polls in real time, up to the Robot helper's 15 second limit, for any mode_scheduling write.
     * It returns the latest one as a hex string to compare with REPORT.
     */
    static String sent(Robot robot) {
        Robot.waitFor(() -> robot.lastSent("mode_scheduling") != null);
        return HexStrUtils.bytesToHexString((byte[]) robot.lastSent("mode_scheduling"));
    }

    @Test
    public void showsTheRobotsScheduleAndSendsASwitchedOffEntry() {
        ActivityController<ScheduleActivity> c = openOwned(REPORT);
        ScheduleActivity a = c.get();
        assertEquals(7, ((ListView) a.findViewById(R.id.list_view_inside_nav)).getCount());
        // Rows start at Sunday, so index 2 is Tuesday and index 1 is the switched-off Monday
        // entry.
        View tuesday = row(a, 2);
        assertEquals("Tuesday", text(tuesday, R.id.weekdayName));
        assertEquals("09:15", text(tuesday, R.id.timeTx));
        assertEquals(R.drawable.talent_mode_kitchen_n, shadowOf(((ImageView) tuesday.findViewById(R.id.clean_mode)).getDrawable()).getCreatedFromResId());
        assertFalse(((Switch) row(a, 1).findViewById(R.id.jobEnableSwitch)).isChecked());

        ListView list = (ListView) a.findViewById(R.id.list_view_inside_nav);
        list.getChildAt(2).findViewById(R.id.jobEnableSwitch).performClick();
        // Switching Tuesday off changes only its first byte from 01 to 00; the other six entries
        // are written back unchanged.
        assertEquals(REPORT.replace("01090f04", "00090f04"), sent(robot));
        tuesday = row(a, 2);
        assertEquals(a.getResources().getColor(R.color.disabledFontcolor), ((TextView) tuesday.findViewById(R.id.timeTx)).getCurrentTextColor());
        // The off state shows as the grey time colour and the _p icon in place of _n.
        assertEquals(R.drawable.talent_mode_kitchen_p, shadowOf(((ImageView) tuesday.findViewById(R.id.clean_mode)).getDrawable()).getCreatedFromResId());
        c.pause().stop().destroy();
    }

    @Test
    public void editedEntryIsSentWhenThePageIsBack() {
        ActivityController<ScheduleActivity> c = openOwned(REPORT);
        ListView list = (ListView) c.get().findViewById(R.id.list_view_inside_nav);
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent intent = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(TimePickerActivity.class.getName(), intent.getComponent().getClassName());
        // The schedule page is stopped while the picker runs, and its write is expected only once
        // it restarts and resumes.
        c.pause().stop();

        TimePickerActivity p = Robolectric.buildActivity(TimePickerActivity.class, intent).setup().get();
        NumberPicker hour = (NumberPicker) p.findViewById(R.id.hourPicker);
        NumberPicker minute = (NumberPicker) p.findViewById(R.id.minutePicker);
        RadioGroup modes = (RadioGroup) p.findViewById(R.id.modeGroup);
        assertEquals(9, hour.getValue());
        assertEquals(15, minute.getValue());
        // Radio child 2 is labelled Eco, and choosing it is expected to set the entry's last byte
        // to 02.
        assertEquals("Eco", ((TextView) modes.getChildAt(2)).getText().toString());
        hour.setValue(8);
        minute.setValue(30);
        modes.getChildAt(2).performClick();
        p.findViewById(R.id.btnSave).performClick();
        assertTrue(p.isFinishing());

        c.restart().resume();
        // 8:30 Eco, still enabled, is expected as 01 08 1e 02: hour 8, minute 0x1e = 30, mode 02.
        assertEquals(REPORT.replace("01090f04", "01081e02"), sent(robot));
        c.pause().stop().destroy();
    }

    @Test
    public void rejectedReportIsAnsweredWithTheAppsSchedule() {
        ((HobotApplication) org.robolectric.RuntimeEnvironment.getApplication()).nCurrentLanguageIndex = 1;   // Traditional Chinese
        ActivityController<ScheduleActivity> c = openOwned(REPORT);
        // Two malformed reports: dropping the first byte leaves 27 bytes instead of 28, and
        // 01190f04 gives Tuesday hour 0x19 = 25.
        for (String bad : new String[]{REPORT.substring(2), REPORT.replace("01090f04", "01190f04")}) {
            // Cleared on each round so sent waits for the reply to this report rather than
            // returning the previous write.
            robot.device.clearWrittenCommands();
            robot.report("mode_scheduling", HexStrUtils.hexStringToBytes(bad));
            assertEquals(REPORT, sent(robot));
        }
        // The rejected reports leave the page's own copy in place, so Tuesday still reads 09:15,
        // with its weekday name in the language set above.
        View tuesday = row(c.get(), 2);
        assertEquals("星期二", text(tuesday, R.id.weekdayName));
        assertEquals("09:15", text(tuesday, R.id.timeTx));
        c.pause().stop().destroy();
    }
}
