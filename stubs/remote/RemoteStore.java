// Stand-in for the doc store library's RemoteStore.
package remote;

import core.OnlineState;
import java.util.List;
import rpc.CallStatus;

public final class RemoteStore {
    public volatile boolean networkEnabled;
    public final OnlineStateTracker onlineStateTracker = new OnlineStateTracker();
    private final List<BaseStream> streams;

    public RemoteStore(BaseStream... streams) {
        this.streams = List.of(streams);
    }

    public synchronized void restartNetwork() {
        networkEnabled = false;
        for (BaseStream stream : streams) {
            if (stream.isStarted()) {
                stream.close(StreamState.Initial, CallStatus.OK);
            }
        }
        onlineStateTracker.state = OnlineState.UNKNOWN;
        networkEnabled = true;
        for (BaseStream stream : streams) {
            stream.start();
        }
    }

    public static final class OnlineStateTracker {
        public volatile OnlineState state = OnlineState.UNKNOWN;
    }
}
