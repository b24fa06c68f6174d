/*
 * Sends the tag requests to the server as form POSTs through the shared HttpManager client and
 * reports each answer through an HttpCallback on OkHttp's background thread. reportBattery only
 * logs the outcome, and unbindDevice passes it on to its caller. unbind reads the answer's code
 * field, then moves to the UI thread to close the activity's loading dialog before telling the
 * UnbindStateListener to reset or cancel. unbind uses the activity's currentDevice, so that field
 * must point at the tag before the call.
 */
package api;

import android.content.Context;
import android.util.Log;

import com.baichuang.bean.DeviceListBean;
import com.baichuang.bletracker.MapsActivity;

import dialogs.LoadingDialog;

import http.HttpCallback;
import http.HttpManager;
import http.HttpResponse;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The server's tag requests: plain form fields, JSON answers with code and msg_en.
 */
public final class DeviceApi {

    public interface UnbindStateListener {
        void cancel();

        void reset();
    }

    /**
     * Creates the shared HttpManager on first use. baseUrl is read for every request, so a changed
     * baseUrl applies from the next call.
     */
    private static void post(String path, FormBody form, HttpCallback callback) {
        if (HttpManager.instance == null) {
            HttpManager.instance = new HttpManager();
        }
        HttpManager httpManager = HttpManager.instance;
        Request request = new Request.Builder().url(httpManager.baseUrl + path).post(form).build();
        httpManager.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response once the callback returns, so a callback
                // must read the body before it returns and must not keep it.
                try (response) {
                    callback.onResponse(new HttpResponse(response));
                }
            }
        });
    }

    /** Stores the tag's battery level on the server; "N/A" when the tag is out of range. */
    public static void reportBattery(Context context, String phone, String eq, String devSn) {
        FormBody form = new FormBody.Builder().add("phone", phone).add("eq", eq).add("sn", devSn).build();
        post("/D/Eq", form, new HttpCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                Log.d("TAG", "battery report of " + devSn + ": HTTP " + response.code);
            }

            @Override
            public void onFailure() {
                Log.e("TAG", "battery report of " + devSn + " failed");
            }
        });
    }

    /** Asks the server to release the tag from the account. */
    public static void unbindDevice(DeviceListBean bean, HttpCallback callback) {
        post("/D/Unbind", new FormBody.Builder().add("phone", bean.getPhone()).add("sn", bean.getDevSn()).build(), callback);
    }

    /**
     * Releases the current tag on the server, then resets it over BLE through reset() when the server
     * has released it ("0000", or "1022" when it was already released); any other answer cancels.
     */
    public static void unbind(MapsActivity activity, UnbindStateListener listener) {
        unbindDevice(activity.currentDevice, new HttpCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                // Starts empty so that a non-200 status or an unreadable body falls through to
                // cancel below.
                String code = "";
                try {
                    if (response.code == 200) {
                        code = new JSONObject(response.body.string()).optString("code");
                    }
                } catch (Exception e) {
                    Log.e("TAG", "unbind answer unreadable", e);
                }
                // Example: a 200 answer whose code is "1022" counts as released and leads to
                // reset, while a 500 answer leaves code empty and leads to cancel.
                boolean released = code.equals("0000") || code.equals("1022");
                // The dialog and listener calls run on the UI thread because OkHttp delivers this
                // callback on its own thread.
                activity.runOnUiThread(() -> {
                    dismiss(activity);
                    if (released) {
                        listener.reset();
                    } else {
                        listener.cancel();
                    }
                });
            }

            @Override
            public void onFailure() {
                activity.runOnUiThread(() -> {
                    dismiss(activity);
                    listener.cancel();
                });
            }
        });
    }

    private static void dismiss(MapsActivity activity) {
        LoadingDialog dialog = activity.loadingDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
