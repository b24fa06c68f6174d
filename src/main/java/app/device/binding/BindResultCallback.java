/*
 * Handles the result of connecting to a tapped device that was not yet connected. On success it
 * makes that device current and reads its battery through RebindCallback. On failure it posts
 * DeviceUiTask with mode 1 to the UI thread.
 */
package app.device.binding;

import ble.BleManager;

import callback.ConnectListener;

import com.baichuang.bean.DeviceListBean;
import com.baichuang.bletracker.MapsActivity;

public final class BindResultCallback implements ConnectListener {

    public final MapsActivity activity;
    public final DeviceListBean bean;

    public BindResultCallback(MapsActivity activity, DeviceListBean bean) {
        this.activity = activity;
        this.bean = bean;
    }

    @Override
    public final void onConnectResult(Boolean connected) {
        BleManager manager = activity.bleManager;
        if (manager != null) {
            // The listener field is cleared before either branch runs, so this callback is
            // detached from the manager whatever the outcome.
            manager.connectListener = null;
        }
        if (connected) {
            // currentDevice is set even when bleManager is null, in which case no battery read
            // follows.
            activity.currentDevice = bean;
            if (manager != null) {
                manager.readBattery(new RebindCallback(activity, bean));
            }
        } else {
            activity.runOnUiThread(new DeviceUiTask(activity, bean, 1));
        }
    }

    @Override
    public final void onDisconnected() {
    }
}
