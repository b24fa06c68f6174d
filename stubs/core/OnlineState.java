// Stand-in for the doc store library's OnlineState.
package core;

public enum OnlineState {
    UNKNOWN, ONLINE, OFFLINE
}
