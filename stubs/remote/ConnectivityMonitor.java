// Stand-in for the doc store library's ConnectivityMonitor.
package remote;

public final class ConnectivityMonitor {
    public enum NetworkStatus {
        REACHABLE, UNREACHABLE
    }
}
