/*
 * Keeps the robot's latest data points in the data_ fields and tracks which of them the most
 * recent report carried. Each report goes through getDataFromReceiveDataMap, which copies known
 * entries of its "data" map and its "binary" bytes into the fields and then replaces the set of
 * updated names. The is...Update checks read only that set, so they describe the last report alone
 * and mean nothing until a report has been stored. Fields that a report omits keep their earlier
 * values.
 */
package com.dralato.hobot;

import android.widget.Toast;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the robot's data points as data_ fields. getDataFromReceiveDataMap copies a report into
 * them and records which names that report held, so the is...Update methods tell what the last
 * report changed.
 */
public class LegeeBase extends HobotDeviceModuleBaseActivity {

    /**
     * Compared with byte 0 of a status_hosting frame by isHostingUpdate; USER_COMMAND_OTA_OFFSET
     * is compared with byte 0 of a user_command frame instead.
     */
    protected static final int HOSTING_SET_KEY = 0x3b;
    protected static final int HOSTING_HEARTBEAT = 0x3d;
    protected static final int USER_COMMAND_OTA_OFFSET = 0x40;

    protected int data_remote_task;
    protected int data_status_work_state;
    protected int data_status_robot_status;
    protected byte[] data_status_hosting;
    protected byte[] data_mode_scheduling;
    protected int data_mode_set_cleanability;
    protected int data_status_error_code;
    protected byte[] data_status_model;
    protected byte[] data_status_version;
    protected boolean data_status_sensor_health;
    protected int data_status_water_tank;
    protected int data_status_trash_can;
    protected int data_ota_mcu;
    protected byte[] data_user_command;
    protected byte[] data_binary;

    /** Names held by the last report; "binary" stands for the top-level binary bytes. */
    private Set<String> updatedNames = new HashSet<String>();

    /**
     * A new name set is built and swapped in at the end, so names from an earlier report never
     * carry over. A report with neither a data map nor binary bytes leaves the set empty, and
     * every is...Update then returns false, although the data_ fields still hold older values.
     */
    protected void getDataFromReceiveDataMap(ConcurrentHashMap<String, Object> dataMap) {
        Set<String> names = new HashSet<String>();
        Object data = dataMap.get("data");
        if (data instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                String name = entry.getKey().toString();
                // Only names that setDataPoint knows and whose value is non-null count as updated;
                // unknown names are dropped without notice.
                if (setDataPoint(name, entry.getValue())) {
                    names.add(name);
                }
            }
        }
        Object binary = dataMap.get("binary");
        if (binary instanceof byte[]) {
            data_binary = (byte[]) binary;
            names.add("binary");
        }
        updatedNames = names;
    }

    /**
     * Returns true once the value is stored in the matching field. A value of another type than
     * the field expects makes a cast throw ClassCastException, which leaves
     * getDataFromReceiveDataMap before it swaps in the new name set, with earlier entries of that
     * report already written.
     */
    private boolean setDataPoint(String name, Object value) {
        if (value == null) return false;
        switch (name) {
            case "remote_task": data_remote_task = toInt(value); break;
            case "status_work_state": data_status_work_state = toInt(value); break;
            case "status_robot_status": data_status_robot_status = toInt(value); break;
            case "status_hosting": data_status_hosting = (byte[]) value; break;
            case "mode_scheduling": data_mode_scheduling = (byte[]) value; break;
            case "mode_set_cleanability": data_mode_set_cleanability = toInt(value); break;
            case "status_error_code": data_status_error_code = toInt(value); break;
            case "status_model": data_status_model = (byte[]) value; break;
            case "status_version": data_status_version = (byte[]) value; break;
            case "status_sensor_health": data_status_sensor_health = toBoolean(value); break;
            case "status_water_tank": data_status_water_tank = toInt(value); break;
            case "status_trash_can": data_status_trash_can = toInt(value); break;
            case "ota_mcu": data_ota_mcu = toInt(value); break;
            case "user_command": data_user_command = (byte[]) value; break;
            default: return false;
        }
        return true;
    }

    /**
     * Takes a Boolean as 1 or 0 and any Number through intValue, e.g. 2.7 becomes 2; any other
     * type throws ClassCastException.
     */
    private static int toInt(Object value) {
        if (value instanceof Boolean) return ((Boolean) value) ? 1 : 0;
        return ((Number) value).intValue();
    }

    /**
     * The reverse of toInt: any non-zero Number is true, e.g. 2 gives true and 0 gives false, and
     * a Boolean is unboxed as it is.
     */
    private static boolean toBoolean(Object value) {
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        return (Boolean) value;
    }

    /**
     * Before any report has arrived the set is empty, so every check built on this returns false.
     */
    protected boolean isUpdate(String name) {
        return updatedNames.contains(name);
    }

    /** True when the last report held a user_command frame whose first byte is code. */
    protected boolean isUserCommandUpdate(int code) {
        return isUpdate("user_command") && data_user_command != null && data_user_command.length > 0
                && (data_user_command[0] & 0xff) == code;
    }

    /**
     * Counts only when the last report held status_hosting and the frame has at least three bytes
     * with byte 0 equal to code, e.g. a three-byte frame starting 0x3d is a heartbeat while a
     * two-byte one is not.
     */
    private boolean isHostingUpdate(int code) {
        return isUpdate("status_hosting") && data_status_hosting != null && data_status_hosting.length > 2
                && (data_status_hosting[0] & 0xff) == code;
    }

    /** Code byte (byte 1) of the last hosting reply, or -1 when there is none. */
    protected int getHostingNum() {
        // Unlike isHostingUpdate, this ignores whether the last report held a hosting frame and
        // accepts two bytes. The & 0xff reads the signed byte as unsigned, e.g. -1 becomes 255.
        if (data_status_hosting == null || data_status_hosting.length < 2) return -1;
        return data_status_hosting[1] & 0xff;
    }

    /**
     * Each of these wraps isUpdate, isHostingUpdate or isUserCommandUpdate with the report key or
     * code of one data point.
     */
    public boolean isSetKeyHostingUpdate() { return isHostingUpdate(HOSTING_SET_KEY); }
    public boolean isHeartBeatHostingUpdate() { return isHostingUpdate(HOSTING_HEARTBEAT); }
    public boolean isOTAAskOffsetUserComamndUpdate() { return isUserCommandUpdate(USER_COMMAND_OTA_OFFSET); }
    public boolean isRemoteTaskUpdate() { return isUpdate("remote_task"); }
    public boolean isWorkStateUpdate() { return isUpdate("status_work_state"); }
    public boolean isModeSchedulingUpdate() { return isUpdate("mode_scheduling"); }
    public boolean isModeSetCleanabilityUpdate() { return isUpdate("mode_set_cleanability"); }
    public boolean isStatusErrorCodeUpdate() { return isUpdate("status_error_code"); }
    public boolean isModelUpdate() { return isUpdate("status_model"); }
    public boolean isVersionUpdate() { return isUpdate("status_version"); }
    public boolean isOTAMcuUpdate() { return isUpdate("ota_mcu"); }
    public boolean isBinaryUpdate() { return isUpdate("binary"); }

    protected void myToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
