// Stand-in for the doc store library's CallStatus.
package rpc;

public record CallStatus(int code, String description) {
    public static final CallStatus OK = new CallStatus(0, null);

    public boolean isOk() {
        return code == 0;
    }
}
