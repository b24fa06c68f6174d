/*
 * OkHttp callback for encrypted answers. The body of a successful response is decrypted with the
 * key derived from sidPrefix and passed to onSuccess. A failed status, a network error or any
 * exception goes to onFailure with a text.
 */
package http;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import security.CryptoUtils;

import util.CommonUtils;

/**
 * Decrypts an encrypted answer with the key of the request's sid prefix and hands the JSON on.
 */
public final class ResponseCallback implements Callback {

    public final HttpManager.ResultListener listener;
    public final HttpManager httpManager;
    public final String sidPrefix;

    public ResponseCallback(HttpManager.ResultListener listener, HttpManager httpManager, String sidPrefix) {
        this.listener = listener;
        this.httpManager = httpManager;
        this.sidPrefix = sidPrefix;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // String.valueOf turns a null exception message into the text "null".
        listener.onFailure(String.valueOf(e.getMessage()));
    }

    @Override
    public void onResponse(Call call, Response response) {
        try (response) {
            if (!response.isSuccessful()) {
                listener.onFailure("HTTP " + response.code());
                return;
            }
            String data = CryptoUtils.decrypt(CommonUtils.deriveKey(sidPrefix), response.body().string());
            listener.onSuccess(data);
        } catch (Exception e) {
            listener.onFailure(String.valueOf(e.getMessage()));
        }
    }
}
