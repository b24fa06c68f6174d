/*
 * Holds the one OkHttp client and the base URL that request paths are appended to. DeviceApi
 * creates instance on its first request.
 */
package http;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;

/**
 * The app's one HTTP client. baseUrl is the setting that points the app at its server.
 */
public class HttpManager {

    public static HttpManager instance;

    public String baseUrl = "http://127.0.0.1:8080";
    public final OkHttpClient client = new OkHttpClient();

    public interface ResultListener {

        void onSuccess(String data) throws IOException, JSONException;

        void onFailure(String data);
    }
}
