/*
 * Connection outcome once services are found, or a later loss of the link.
 */
package callback;

public interface ConnectListener {

    void onConnectResult(Boolean connected);

    void onDisconnected();
}
