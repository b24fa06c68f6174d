// Stand-in for the doc store library's StreamState.
package remote;

public enum StreamState {
    Initial, Open, Error
}
