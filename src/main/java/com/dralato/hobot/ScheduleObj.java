package com.dralato.hobot;

import java.util.Locale;

public class ScheduleObj {
    public String sWeekday;
    public int nWeekDay = 0;
    public int nHour = 0;
    public int nMinute = 0;
    public boolean bEnable = false;
    public int nCleanMode = 0;
    public int nIndex = 0;
    /**
     * nMinute fills the second field of the time.
     */
    public String getTimeString() {
        return String.format(Locale.ENGLISH, "%02d:%02d", nHour, nMinute);
    }
    public String getWeekdayName() {
        return sWeekday;
    }
    public int getCleanMode() {
        return nCleanMode;
    }

    /**
     * Packs enable, hour, minute and mode as two hex digits each. For example, enabled, 8, 30, mode
     * 2 gives "01081e02".
     */
    public String getSettingString() {
        int nEnable = bEnable?1:0;

        return String.format(Locale.ENGLISH, "%02x%02x%02x%02x", nEnable, nHour, nMinute, nCleanMode);
    }
}
