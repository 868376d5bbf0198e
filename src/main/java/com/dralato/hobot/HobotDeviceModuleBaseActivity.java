/*
 * Activity base that turns Gizwits SDK callbacks into overridable methods: two anonymous listeners
 * forward each system and device callback unchanged to a protected method of the same name, and
 * each such method is empty here, so subclasses override only what they need. The system listener
 * is handed to the shared GizWifiSDK instance on every onResume. The device listener is only
 * exposed through getGizWifiDeviceListener, for registering with devices. deviceslist is static
 * and so shared by every instance of every subclass.
 */
package com.dralato.hobot;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class HobotDeviceModuleBaseActivity extends HobotBaseActivity {

    //静态变量,APP管理的设备
    protected static List<GizWifiDevice> deviceslist = new ArrayList<GizWifiDevice>();


    /**
     * Returns the forwarding device listener; device callbacks reach this activity only once it
     * has been registered with a device.
     */
    public GizWifiDeviceListener getGizWifiDeviceListener()
    {
        return gizWifiDeviceListener;
    }
    /**
     * 设备状态监听器.
     */
    protected GizWifiDeviceListener gizWifiDeviceListener = new GizWifiDeviceListener() {
        @Override
        public void didSetSubscribe(GizWifiErrorCode result, GizWifiDevice device, boolean isSubscribed) {
            // The qualified HobotDeviceModuleBaseActivity.this is required: an unqualified call
            // would resolve to the anonymous listener's own method with the same signature and
            // recurse forever.
            HobotDeviceModuleBaseActivity.this.didSetSubscribe(result,device,isSubscribed);
        }

        @Override
        public void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
            HobotDeviceModuleBaseActivity.this.didReceiveData(result, device, dataMap, sn);
        }

        @Override
        public void didGetHardwareInfo(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, String> hardwareInfo) {
            HobotDeviceModuleBaseActivity.this.didGetHardwareInfo(result, device, hardwareInfo);
        }

        @Override
        public void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {
            HobotDeviceModuleBaseActivity.this.didUpdateNetStatus(device, netStatus);
        }
    };

    /**
     * 系统监听器.
     */
    protected GizWifiSDKListener gizWifiSDKListener = new GizWifiSDKListener() {
        // System-level callbacks for discovery, login, bind, unbind, channel binding and cloud
        // service are forwarded the same way.
        @Override
        public void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> deviceList) {
            HobotDeviceModuleBaseActivity.this.didDiscovered(result,deviceList);
        }

        @Override
        public void didUserLogin(GizWifiErrorCode result, String uid, String token) {
            HobotDeviceModuleBaseActivity.this.didUserLogin(result,uid,token);
        }
        @Override
        public void didUnbindDevice(GizWifiErrorCode error, String did) {
            HobotDeviceModuleBaseActivity.this.didUnbindDevice(error,did);
        }

        @Override
        public void didBindDevice(GizWifiErrorCode result, String did) {
            HobotDeviceModuleBaseActivity.this.didBindDevice(result,did);
        }

        @Override
        public void didBindDevice(int error, String errorMessage, String did) {
            // The int-coded bind result goes to its own overload, separate from the
            // GizWifiErrorCode form.
            HobotDeviceModuleBaseActivity.this.didBindDevice(error,errorMessage,did);
        }

        @Override
        public void didChannelIDBind(GizWifiErrorCode result) {
            HobotDeviceModuleBaseActivity.this.didChannelIDBind(result);
        }

        @Override
        public void didGetCurrentCloudService(GizWifiErrorCode result, ConcurrentHashMap<String, String> cloudServiceInfo) {
            HobotDeviceModuleBaseActivity.this.didGetCurrentCloudService(result,cloudServiceInfo);
        }
    };

    @Override
    protected void onResume() {
        // Set on every resume rather than once, so the listener is put back whenever the activity
        // returns to the foreground.
        super.onResume();
        // register the SDK listener so the callbacks reach this activity
        GizWifiSDK.sharedInstance().setListener(this.gizWifiSDKListener);
    }

    /**
     *订阅状态回调.
     *@param result 错误码
     *@param device 返回的设备
     *@param isSubscribed 是否订阅
     */
    protected void didSetSubscribe(GizWifiErrorCode result, GizWifiDevice device, boolean isSubscribed){
        // override by the child component
    }

    /**
     * Device data callback; result, dataMap and sn are passed on as the SDK delivered them, and
     * nothing happens unless overridden.
     */
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        // override by the child component
    }

    protected void didGetHardwareInfo(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, String> hardwareInfo) {
        // override by the child component
    }

    protected void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {
        // override by the child component
    }

    /**
     *更新设备列表.
     *@param result
     *@param deviceList
     */
    protected void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> deviceList){
        // override by the child component
    }

    /**
     * Unbind and channel-bind results arrive here with the SDK's error code; both are no-ops until
     * a subclass overrides them.
     */
    protected void didUnbindDevice(GizWifiErrorCode error, String did){
        // override by the child component
    }
    protected void didChannelIDBind(GizWifiErrorCode result){
        // override by the child component
    }
    /**
     * implement the method defined in the GizWifiSDKListener
     * override by its' sub-class
     * @param result
     * @param cloudServiceInfo
     */
    protected void didGetCurrentCloudService(GizWifiErrorCode result, ConcurrentHashMap<String, String> cloudServiceInfo){

    }

    protected void didUserLogin(GizWifiErrorCode result, String uid, String token) {
        // override by the child component
    }

    protected void didBindDevice(GizWifiErrorCode result, String did) {
        // override by the child component
    }

    protected void didBindDevice(int error, String errorMessage, String did) {
        // override by the child component
    }
}
