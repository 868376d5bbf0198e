/*
 * Wraps a Gizwits GizWifiDevice together with this app's own record of the machine: name, MAC,
 * did, activation and match flags, and a handshake code. Outgoing commands are packed into a map
 * keyed by a data point name and handed to write, which forwards them to the attached device or
 * only logs them when none is attached. setWifiDevice and write both lock on this object, so
 * replacing the device and sending a command never interleave. Each setWifiDevice call copies net
 * status and subscription from the new device and reports the old and new status to the
 * LEGEEDeviceListener. The handshake code is stored in TinyDB under a key built from the MAC
 * address.
 */
package com.dralato.hobot;

import android.content.Context;
import android.util.Log;

import com.dralato.hobot.publicfile.TinyDB;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.gizwits.opensource.appkit.utils.HexStrUtils;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

import static com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus.GizDeviceControlled;
import static com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus.GizDeviceOffline;
import static com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus.GizDeviceOnline;

public class LEGEE implements Serializable {


    /**
     * Log tag used by getDeviceStatus; write logs under the shorter tag "8888".
     */
    public static final String LOGCAT = "LEGEE 8888";

    String name;        //机器名
    String macAddress;  //mac地址
    String id;          //did
    boolean online;     //是否在线
    boolean activate;   // 是否已激活
    boolean match;

    /**
     * Stays 0xFF until readHandshakeCode replaces it with the stored value for this MAC.
     */
    int nHandshakeCode = 0xFF;

    /**
     * Cached copy that is refreshed only inside setWifiDevice, so it can lag behind the device;
     * the is* queries below read the device directly instead.
     */
    GizWifiDeviceNetStatus deviceStatus = GizDeviceOffline;//记录设备当前状态
    GizWifiDevice wifiDevice = null;
    /**
     * Copied from the device in setWifiDevice; setSubscribe and the subscribe methods do not
     * update it.
     */
    boolean bSubscribe = false;

    int domain = 0;

    protected LEGEEDeviceListener mListener;

    LEGEE(){

    }

    String getName(){
        return name;
    }

    String getMacAddress(){
        return macAddress;
    }

    String getId(){
        return id;
    }

    int getDomain(){
        return domain;
    }

    /**
     * True whenever a device object is attached, whatever its net status; isDeviceOnline checks
     * the actual status.
     */
    boolean getOnline(){
        if (wifiDevice != null) {
            return true;
        }
        else {
            return false;
        }
    }

    boolean getActivate(){
        return activate;
    }

    void setName( String  deviceName){
        name = deviceName;
    }

    void setId(String did){
        id = did;
    }

    void setMacAddress( String mac){
        macAddress = mac;
    }

    void setActivate( boolean bActivate){
        activate = bActivate;
    }

    void setMatch( boolean bMatch){
        match = bMatch;
    }


    boolean isMathc(){
        return match;
    }


    public GizWifiDevice getWifiDevice() {
        return wifiDevice;
    }


    /**
     * 设置wifiDevice，同时兼容更新device的状态属性
     *
     * @param ThewifiDevice
     */
    public void setWifiDevice(GizWifiDevice ThewifiDevice) {

        synchronized (this) {
            // Kept before the overwrite so the listener gets both states, e.g. attaching a device
            // that reports GizDeviceControlled after the cached GizDeviceOffline yields
            // (Controlled, Offline); the callback fires even when the two are equal.
            GizWifiDeviceNetStatus lastState = deviceStatus;

            this.wifiDevice = ThewifiDevice;
            if (wifiDevice != null) {
                deviceStatus = wifiDevice.getNetStatus();
                bSubscribe = wifiDevice.isSubscribed();
            } else {
                deviceStatus = GizDeviceOffline;
                bSubscribe = false;
            }
            // The listener runs while this object's lock is held.
            if ( mListener != null ) {
                mListener.didUpdateNetStatus(this, deviceStatus, lastState);
            }
        }
    }

    public boolean isYourDevice( GizWifiDevice device){
        // Exact, case-sensitive match against this record's MAC; device must not be null.
        return device.getMacAddress().equals(macAddress);
    }

    public boolean isYour(String mac ){
        // mac must not be null; if this record has no MAC the result is false.
        return  mac.equals(macAddress);
    }

    public void sendUserCommand(String strCmd) {
        if (strCmd == null) return;
        ConcurrentHashMap<String, Object> command = new ConcurrentHashMap<String, Object>();
        // Each pair of hex digits in strCmd becomes one byte.
        byte[] data = HexStrUtils.hexStringToBytes(strCmd);
        command.put(KEY_USER_COMMAND, data);
        // Sequence number 5 is used for every command sent through this path.
        write(command, 5);
    }

    public void sendHostingCommand( String strCmd  ){
        if ( strCmd == null ) return ;
        ConcurrentHashMap<String, Object> command = new ConcurrentHashMap<String, Object>();
        byte[] data = HexStrUtils.hexStringToBytes(strCmd);
        command.put(KEY_STATUS_HOSTING, data);
        write(command, 5);
    }

    /**
     * strKey names the data point; null data is dropped without sending.
     */
    protected void sendCommand(String strKey, Object data){
        if ( data == null){
            return;
        }
        ConcurrentHashMap<String, Object> command = new ConcurrentHashMap<String, Object>();
        command.put(strKey, data);
        write(command, 5);
    }

    /**
     * Same as sendCommand, but the caller picks the sequence number.
     */
    protected void sendCommandWithSN(String strKey, Object data, int sn){
        if ( data == null){
            return;
        }
        ConcurrentHashMap<String, Object> command = new ConcurrentHashMap<String, Object>();
        command.put(strKey, data);
        write(command, sn);
    }

    //下发命令
    public void write(ConcurrentHashMap<String, Object> command, int sn ) {
        // Without an attached device the command is logged and discarded, not queued.
        synchronized ( this ){
            if (this.wifiDevice == null) {
                Log.i("8888", "wifiDevice == null" + command.toString());
            } else {
                wifiDevice.write(command, sn);
                Log.i("8888", "下发命令：" + command.toString());
            }
        }
    }

    private static int QUERY_STATIC_MAP = 0x10;
    private static int ASK_STATIC_MAP = 0x12;

    /**
     * Data point names used by sendUserCommand and sendHostingCommand.
     */
    protected static final String KEY_USER_COMMAND = "user_command";
    protected static final String KEY_STATUS_HOSTING = "status_hosting";
    /**
     * 设置是否订阅
     *
     * @param isSubscribe 是否订阅
     */
    public void setSubscribe(boolean isSubscribe) {
        // Does nothing when no device is attached.
        if ( wifiDevice != null ) {
            wifiDevice.setSubscribe(isSubscribe);
        }
    }

    /**
     * 是否能被控制
     *
     * @return true：能，false：不能
     */
    public boolean isDeviceCanBeControlled() {
        if ( wifiDevice == null )  return false;
        // Only GizDeviceControlled counts; a device that is merely GizDeviceOnline cannot be
        // controlled.
        return wifiDevice.getNetStatus() == GizDeviceControlled ? true : false;
    }

    /**
     * 是否是LAN
     *
     * @return true：是，false：否
     */
    public boolean isLAN() {
        if (wifiDevice == null) return false;
        return wifiDevice.isLAN();
    }

    /**
     * 设备是否能够被发现是否在线
     *
     * @return true：能，false：不能
     */
    public boolean isDeviceOnline() {
        if ( wifiDevice == null )  return false;
        // Both GizDeviceOnline and GizDeviceControlled count as online; every other status, or no
        // device, gives false.
        return wifiDevice.getNetStatus() == GizDeviceControlled || wifiDevice.getNetStatus() == GizDeviceOnline ? true : false;
    }

    /**
     * 设备是否被订阅
     *
     * @return true：是，false：否
     */
    public boolean isDeviceSubscibed() {
        if ( wifiDevice == null )  return false;
        return wifiDevice.isSubscribed();
    }

    /**
     * 开始订阅设备
     */
    public void startSubscibeDevice(GizWifiDeviceListener listener) {
        if ( wifiDevice == null )  return;
        // The listener is set before subscribing, so it is in place for the callbacks that
        // subscribing produces.
        wifiDevice.setListener(listener);
        wifiDevice.setSubscribe(true);
    }

    public void setDeviceListener(GizWifiDeviceListener listener) {
        if ( wifiDevice == null )  return;
        wifiDevice.setListener(listener);
    }

    /**
     * 停止订阅设备
     */
    public void stopSubscibeDevice() {
        if ( wifiDevice == null )  return ;
        // Unsubscribes first, then detaches the listener.
        wifiDevice.setSubscribe(false);
        wifiDevice.setListener(null);
    }

    /**
     * This listener is separate from the SDK's GizWifiDeviceListener and only hears status changes
     * made through setWifiDevice.
     */
    public void setListener( LEGEEDeviceListener listener){
        mListener = listener;
    }


    public LEGEEDeviceListener getListener(){
        return mListener;
    }

    //戳一下设备
    public void getDeviceStatus() {
        // Asks the device for its status only when it is controllable; otherwise nothing is sent.
        if ( isDeviceCanBeControlled()) {
            Log.i(LOGCAT, "getDeviceStatus");
            wifiDevice.getDeviceStatus();
        }
    }

    //从文件中恢复握手码
    public void readHandshakeCode(Context context){
        TinyDB tinydb = new TinyDB(context);
        // With a null MAC the key becomes "null-HandshakeCode", shared by all records lacking a
        // MAC.
        nHandshakeCode = tinydb.getInt(getMacAddress() + "-HandshakeCode");
    }

    //保存握手码到文件中
    public void saveHandshakeCode(Context context){
        TinyDB tinydb = new TinyDB(context);
        // Uses the same key as readHandshakeCode, so saving and then reading restores the value.
        tinydb.putInt(getMacAddress() + "-HandshakeCode", nHandshakeCode);
    }

    //开始清扫
    public void cleanDustCommand() {
        // Sent as raw bytes through the user_command data point.
        sendUserCommand("34bb");
    }
}
