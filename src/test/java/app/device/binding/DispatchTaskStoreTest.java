/*
 * Runs DispatchTask with various targets, arguments and mode numbers and checks what each run does
 * to its target. The targets are providers and listeners, a sync engine switching users, a local
 * store, stream callbacks, reachability, callables and executors. run builds and runs a task on
 * the calling thread, and log wraps it to capture what it prints. Each test builds its own
 * objects; only keys A and B are shared.
 */
package app.device.binding;

import static org.junit.Assert.*;

import auth.User;
import collection.OrderedSet;
import com.google.firebase.firestore.FirebaseFirestoreException;
import components.*;
import concurrent.*;
import core.*;
import events.ChangeListener;
import inject.ValueProvider;
import java.io.*;
import java.util.*;
import java.util.concurrent.Callable;
import local.*;
import model.*;
import mutation.*;
import org.junit.Test;
import proto.Bytes;
import remote.*;
import remote.ConnectivityMonitor.NetworkStatus;
import rpc.*;
import tasks.TaskSource;

public class DispatchTaskStoreTest {
    /**
     * Two document keys, one per user's batch in the user-change test, where the reads come back
     * as A then B though B's batch was stored first.
     */
    private static final DocumentKey A = new DocumentKey("a"), B = new DocumentKey("b");

    private static void run(Object target, Object argument, int mode) {
        new DispatchTask(target, argument, mode).run();
    }

    /** What the mode logs. */
    private static String log(Object target, Object argument, int mode) {
        // Restores System.out in finally, so a throwing task still leaves it as it was; a task
        // that prints nothing gives an empty string, which the empty-headers check expects.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            run(target, argument, mode);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    public void providersAndListenersAreHandedOn() {
        List<ValueProvider<?>> handled = new ArrayList<>();
        OptionalProvider optional = new OptionalProvider(handled::add);
        ValueProvider<String> provider = () -> "a";
        run(optional, provider, 2);
        assertEquals(List.of(provider), handled);
        assertThrows(IllegalStateException.class, () -> run(optional, provider, 2));

        LazySet<String> set = new LazySet<>();
        run(set, provider, 3);
        // Mode 3 leaves values null until get() reads the provider; once values exists, a later
        // provider's value goes straight into it.
        assertNull(set.values);
        assertEquals(Set.of("a"), set.get());
        run(set, (ValueProvider<String>) () -> "b", 3);
        assertEquals(Set.of("a", "b"), set.values);

        int[] calls = {0};
        // One run with the listener as a map entry's key, and a null argument, calls it exactly
        // once.
        run(Map.entry((ChangeListener) () -> calls[0]++, 0), null, 4);
        assertEquals(1, calls[0]);
    }

    @Test
    public void userChangeFailsCallbacksAndRereadsBothUsersKeys() {
        User alice = new User("alice"), bob = new User("bob");
        LocalStore store = new LocalStore(new LocalStore.Persistence(), alice);
        store.persistence.batches.put(alice, List.of(new MutationBatch(new Mutation(B))));
        store.persistence.batches.put(bob, List.of(new MutationBatch(new Mutation(A))));
        BaseStream stream = new BaseStream();
        StoreClient client = new StoreClient();
        SyncEngine engine = client.syncEngine = new SyncEngine(store, new RemoteStore(stream), alice);
        engine.remoteStore.networkEnabled = true;
        int[] updates = {0};
        engine.views.add(() -> updates[0]++);
        TaskSource<?> pending = new TaskSource<>(), kept = new TaskSource<>();
        engine.pendingCallbacks.put(1, List.of(pending));
        // Switching to the second user fails every pending callback with a
        // FirebaseFirestoreException, clears the map, starts the index manager and restarts the
        // stream.
        run(client, bob, 5);
        assertTrue(pending.getException() instanceof FirebaseFirestoreException);
        assertTrue(engine.pendingCallbacks.isEmpty() && store.indexManager.started && stream.isStarted());
        List<DocumentKey> read = new ArrayList<>();
        store.localDocuments.lastRead.forEach(read::add);
        assertEquals(List.of(A, B), read);

        engine.pendingCallbacks.put(2, List.of(kept));
        // User equality goes by uid, so a new object with the same uid is no change: the kept
        // callback stays pending and the view listener still counts only the first switch.
        run(client, new User("bob"), 5);
        assertFalse(kept.isComplete());
        assertEquals(1, updates[0]);
    }

    @Test
    public void localStoreTakesViewChangesAndStreamToken() {
        LocalStore store = new LocalStore(new LocalStore.Persistence(), new User("u"));
        SnapshotVersion version = new SnapshotVersion(7);
        Bytes token = new Bytes(new byte[1]);
        store.targetDataById.put(3, new TargetData(new Target("rooms"), 3, 9, QueryPurpose.LISTEN, version, null, token));
        OrderedSet<DocumentKey> a = DocumentKey.EMPTY_SET.insert(A), b = DocumentKey.EMPTY_SET.insert(B);
        store.localViewReferences.addReferences(b, 3);
        run(store, List.of(new ViewChanges(3, a, b, false)), 6);
        // Adding A and removing B for target 3 leaves only A referenced and hands B to the
        // reference delegate as orphaned.
        assertEquals(Map.of(3, Set.of(A)), store.localViewReferences.byTarget);
        assertEquals(Set.of(B), store.persistence.getReferenceDelegate().orphaned);
        TargetData data = store.targetDataById.get(3);
        // Id 3, sequence number 9, snapshot version 7 and token are kept, and
        // lastLimboFreeSnapshotVersion ends equal to snapshot version 7.
        assertEquals(List.of(3, 9L, version, version, token), List.of(data.targetId, data.sequenceNumber,
                data.snapshotVersion, data.lastLimboFreeSnapshotVersion, data.resumeToken));
        // Changes for a target the store doesn't hold, 4, throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> run(store, List.of(new ViewChanges(4, a, a, false)), 6));

        run(store, token, 7);
        assertSame(token, store.mutationQueue.streamToken);
    }

    @Test
    public void streamCallbacksHandleMessagesHeadersAndClose() {
        BaseStream stream = new BaseStream();
        BaseStream.StreamCallback callback = new BaseStream.StreamCallback(stream);
        stream.start();
        assertTrue(log(callback, "hi", 9).contains("Stream received: hi"));
        assertEquals(List.of("hi"), stream.received);
        Headers headers = new Headers();
        headers.put("Date", "Mon");
        headers.put("Authorization", "secret");
        // The Authorization header is left out of the logged headers, and empty headers log
        // nothing at all.
        assertTrue(log(callback, headers, 10).contains("headers: {Date=Mon}"));
        assertEquals("", log(callback, new Headers(), 10));
        CallStatus status = new CallStatus(14, "unavailable");
        // A non-OK status logs a warning, keeps the status and puts the stream in Error; closing
        // again with OK then throws.
        assertTrue(log(callback, status, 8).startsWith("WARN BaseStream: ("));
        assertSame(status, stream.closeStatus);
        assertEquals(StreamState.Error, stream.state);
        assertThrows(IllegalStateException.class, () -> run(callback, CallStatus.OK, 8));
    }

    @Test
    public void reachabilityChangeRestartsUnlessStateAgrees() {
        BaseStream stream = new BaseStream();
        RemoteStore remote = new RemoteStore(stream);
        remote.networkEnabled = true;
        remote.onlineStateTracker.state = OnlineState.OFFLINE;
        // While offline, unreachable agrees with the state and leaves the stream stopped;
        // reachable starts it and resets the state to UNKNOWN.
        run(remote, NetworkStatus.UNREACHABLE, 13);
        assertFalse(stream.isStarted());
        run(remote, NetworkStatus.REACHABLE, 13);
        assertTrue(stream.isStarted());
        assertEquals(OnlineState.UNKNOWN, remote.onlineStateTracker.state);
    }

    @Test
    public void callableCompletesTaskOrFailsIt() {
        TaskSource<Object> ok = new TaskSource<>(), failed = new TaskSource<>();
        run(ok, (Callable<Object>) () -> 42, 14);
        assertEquals(42, ok.getResult());
        IOException boom = new IOException();
        Callable<Object> failing = () -> { throw boom; };
        // A failing callable fails the task with its exception and also throws it out of run
        // wrapped in a RuntimeException.
        assertSame(boom, assertThrows(RuntimeException.class, () -> run(failed, failing, 14)).getCause());
        assertSame(boom, failed.getException());
    }

    @Test
    public void executorTasksReleasePermitOrStampStart() {
        BlockingExecutor blocking = new BlockingExecutor(0);
        LimitedExecutor limited = new LimitedExecutor(0);
        TimedExecutor timed = new TimedExecutor();
        long start = System.currentTimeMillis();
        long[] stamp = {0};
        // Both semaphores start at 0 and still read 0inside the task, then 1 after it, so the
        // permit is released once the task has run; the timed executor stamps lastRunTime before
        // running it.
        run(blocking, (Runnable) () -> assertEquals(0, blocking.semaphore.availablePermits()), 15);
        run(limited, (Runnable) () -> assertEquals(0, limited.semaphore.availablePermits()), 11);
        run(timed, (Runnable) () -> stamp[0] = timed.lastRunTime, 16);
        assertEquals(1, blocking.semaphore.availablePermits());
        assertEquals(1, limited.semaphore.availablePermits());
        assertTrue(stamp[0] >= start);
    }
}
