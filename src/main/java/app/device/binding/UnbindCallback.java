/*
 * Drives a device unbind through four listener interfaces on one object. A connection result
 * either makes the device current and starts the server unbind via DeviceApi with an
 * UnbindHandler, or posts a failure task. An HTTP response is parsed on the calling thread and its
 * outcome posted to the UI thread. The unbind listener methods finish through
 * MapsActivity.onDeviceUnbound or post a UI task, and reset retries with a fresh instance.
 */
package app.device.binding;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import api.DeviceApi;

import ble.BleManager;

import callback.ConnectListener;
import callback.UnbindListener;

import com.baichuang.bean.DeviceListBean;
import com.baichuang.bletracker.MapsActivity;

import http.HttpCallback;
import http.HttpResponse;

import org.json.JSONObject;

public final class UnbindCallback
        implements HttpCallback, UnbindListener, DeviceApi.UnbindStateListener, ConnectListener {

    public final MapsActivity activity;
    public final DeviceListBean bean;

    public UnbindCallback(MapsActivity activity, DeviceListBean bean) {
        this.activity = activity;
        this.bean = bean;
    }

    // -------------------------------------------------------------------------
    // UnbindListener 回调实现
    // -------------------------------------------------------------------------

    @Override
    public void onUnbindSuccess() {
        Log.e("TAG", "解绑成功");
        MapsActivity.onDeviceUnbound(activity, bean);
    }

    @Override
    public void onUnbindFail() {
        MapsActivity current = activity;
        current.runOnUiThread(new MapsUiTask(current, 4));
        Log.e("TAG", "解绑失败");
    }

    @Override
    public void cancel() {
        // Only stops the manager; unlike UnbindHandler.cancel, it posts no UI task.
        BleManager manager = activity.bleManager;
        if (manager != null) {
            manager.stop();
        }
    }

    @Override
    public void reset() {
        Dialog dialog = activity.loadingDialog;
        if (dialog != null) {
            dialog.show();
        }
        BleManager manager = activity.bleManager;
        // bleManager must be non-null here, since there is no check as in cancel; a fresh
        // UnbindCallback receives the retried result.
        manager.unbind(new UnbindCallback(activity, bean));
    }

    // -------------------------------------------------------------------------
    // ConnectListener 回调实现
    // -------------------------------------------------------------------------

    @Override
    public void onConnectResult(Boolean connected) {
        MapsActivity current = activity;
        BleManager manager = current.bleManager;
        if (manager != null) {
            // As in BindResultCallback, the listener is cleared before the result is acted on.
            manager.connectListener = null;
        }
        if (connected) {
            current.currentDevice = bean;
            DeviceApi.unbind(current, new UnbindHandler(current, bean));
        } else {
            current.runOnUiThread(new MapsUiTask(current, 5));
        }
    }

    @Override
    public void onDisconnected() {
        MapsActivity current = activity;
        current.runOnUiThread(new MapsUiTask(current, 6));
    }

    // -------------------------------------------------------------------------
    // HttpCallback 回调实现
    // -------------------------------------------------------------------------

    @Override
    public void onResponse(HttpResponse response) {
        try {
            // A non-200 reply posts MapsUiTask with mode 3 without reading the body. For 200,
            // "0000" and "1022" both count as success. Any other code, including an empty one when
            // optString finds no field, shows msg_en through DispatchTask mode 0.
            if (response.code == 200) {
                String body = response.body.string();
                JSONObject json = new JSONObject(body);
                String code = json.optString("code");
                if (!code.equals("0000") && !code.equals("1022")) {
                    String msg = json.optString("msg_en");
                    Activity current = activity;
                    current.runOnUiThread(new DispatchTask(current, msg, 0));
                } else {
                    MapsActivity current = activity;
                    current.runOnUiThread(new DeviceUiTask(bean, current));
                }
            } else {
                MapsActivity current = activity;
                current.runOnUiThread(new MapsUiTask(current, 3));
            }
        } catch (Throwable thrown) {
            // A failure while reading or parsing the body, such as malformed JSON, propagates
            // unchanged; the throw keyword lets the compiler treat this branch as ending.
            throw rethrow(thrown);
        }
    }

    @Override
    public void onFailure() {
        MapsActivity current = activity;
        current.runOnUiThread(new MapsUiTask(current, 2));
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased and never checked, and T is inferred as RuntimeException at the
        // call site, so a checked exception passes out as itself.
        throw (T) thrown;
    }
}
