/*
 * Result of one DeviceApi POST: the status and body, or a transport failure.
 */
package http;

public interface HttpCallback {

    void onResponse(HttpResponse response);

    void onFailure();
}
