// Stand-in for the doc store library's BaseStream.
package remote;

import java.util.ArrayList;
import java.util.List;
import rpc.CallStatus;

public class BaseStream {
    public volatile StreamState state = StreamState.Initial;
    public volatile CallStatus closeStatus;
    public final List<Object> received = new ArrayList<>();

    public boolean isStarted() {
        return state == StreamState.Open;
    }

    public synchronized void start() {
        if (isStarted()) {
            throw new IllegalStateException("Stream already started");
        }
        state = StreamState.Open;
    }

    public synchronized void close(StreamState finalState, CallStatus status) {
        state = finalState;
        closeStatus = status;
    }

    public synchronized void handleMessage(Object message) {
        received.add(message);
    }

    public static final class StreamCallback {
        public final BaseStream outer;

        public StreamCallback(BaseStream outer) {
            this.outer = outer;
        }
    }
}
