/*
 * Receives the outcome of the unbind that UnbindCallback.onConnectResult hands to DeviceApi.unbind
 * once a connection succeeds. Success, failure and cancel each stop the manager first when it
 * exists. Success finishes through MapsActivity.onDeviceUnbound, failure posts MapsUiTask mode 8
 * and cancel mode 7, and reset retries with a fresh UnbindHandler.
 */
package app.device.binding;

import android.util.Log;

import api.DeviceApi;

import ble.BleManager;

import callback.UnbindListener;

import com.baichuang.bean.DeviceListBean;
import com.baichuang.bletracker.MapsActivity;

public final class UnbindHandler
        implements UnbindListener, DeviceApi.UnbindStateListener {

    public final MapsActivity activity;
    public final DeviceListBean bean;

    public UnbindHandler(MapsActivity activity, DeviceListBean bean) {
        this.activity = activity;
        this.bean = bean;
    }

    // -------------------------------------------------------------------------
    // UnbindListener 回调实现
    // -------------------------------------------------------------------------

    @Override
    public void onUnbindSuccess() {
        BleManager manager = activity.bleManager;
        if (manager != null) {
            manager.stop();
        }
        Log.e("TAG", "解绑成功");
        MapsActivity.onDeviceUnbound(activity, bean);
    }

    @Override
    public void onUnbindFail() {
        BleManager manager = activity.bleManager;
        if (manager != null) {
            manager.stop();
        }
        MapsActivity current = activity;
        current.runOnUiThread(new MapsUiTask(current, 8));
        Log.e("TAG", "解绑失败");
    }

    @Override
    public void cancel() {
        BleManager manager = activity.bleManager;
        if (manager != null) {
            manager.stop();
        }
        MapsActivity current = activity;
        current.runOnUiThread(new MapsUiTask(current, 7));
    }


    @Override
    public void reset() {
        BleManager manager = activity.bleManager;
        // Unlike the other three methods, this one has no null check, so bleManager must exist.
        // The loading dialog is not shown again here, unlike in UnbindCallback.reset.
        manager.unbind(new UnbindHandler(activity, bean));
    }

}
