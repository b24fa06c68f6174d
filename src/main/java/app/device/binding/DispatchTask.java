/*
 * Packs many unrelated deferred actions into one Runnable. The constructor captures a target, an
 * argument and a mode. run() casts both objects to the types that mode expects and performs one
 * action, so a caller must pair each mode with matching types or run() throws ClassCastException.
 * The actions cover UI updates on MapsActivity and DeviceMapFragment, one-shot and lazy providers,
 * credential, view-reference and stream handling for the store client, and executor wrappers.
 * Apart from the three final fields no state is kept between runs.
 */
package app.device.binding;

import auth.User;

import collection.OrderedSet;

import com.baichuang.bean.DeviceListBean;
import com.baichuang.bletracker.MapsActivity;
import com.google.firebase.firestore.FirebaseFirestoreException;

import components.LazySet;
import components.OptionalProvider;

import concurrent.BlockingExecutor;
import concurrent.LimitedExecutor;
import concurrent.TimedExecutor;

import core.OnlineState;
import core.StoreClient;
import core.SyncEngine;
import core.Target;

import dialogs.LoadingDialog;

import events.ChangeListener;

import inject.Deferred;
import inject.ValueProvider;

import local.LocalStore;
import local.LocalStoreTask;
import local.QueryPurpose;
import local.TargetData;
import local.ViewChanges;

import logging.Logger;

import map.DeviceMapFragment;

import model.DocumentKey;
import model.SnapshotVersion;

import mutation.Mutation;
import mutation.MutationBatch;

import proto.Bytes;

import remote.BaseStream;
import remote.ConnectivityMonitor;
import remote.HeaderWhitelist;
import remote.RemoteStore;
import remote.StreamState;

import rpc.CallStatus;
import rpc.Headers;

import tasks.TaskSource;

import util.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Runnable shared by several call sites; {@code mode} selects which action runs on the two captured objects.
 */
public final class DispatchTask implements Runnable {
    /**
     * Any value without its own case, such as 11 or 12, runs the default LimitedExecutor branch.
     */
    public final int mode;
    public final Object target;
    /**
     * Cast per mode like target; mode 4 never reads it.
     */
    public final Object argument;

    @Override
    public final void run() {
        switch (mode) {
            // Mode 0 dismisses the activity's loading dialog if present, then shows the text;
            // UnbindCallback posts it with the server's msg_en value.
            case 0: {
                MapsActivity activity = (MapsActivity) target;
                String msg = (String) argument;
                LoadingDialog it = activity.loadingDialog;
                if (it != null) {
                    it.dismiss();
                }
                Utils.showMessage(activity, msg);
                return;
            }
            case 1: {
                DeviceMapFragment fragment = (DeviceMapFragment) target;
                String msg = (String) argument;
                LoadingDialog dialog = fragment.loadingDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                // A null message only skips the toast. The dialog is still dismissed and the
                // current device's location shown, unless the fragment has no activity or that
                // activity has no current device.
                if (msg != null) {
                    Utils.showMessage(fragment.getContext(), msg);
                }
                MapsActivity activity = fragment.activity;
                if (activity != null) {
                    DeviceListBean bean = activity.currentDevice;
                    if (bean != null) {
                        fragment.showDeviceLocation(bean);
                    }
                }
                return;
            }
            case 2: {
                OptionalProvider optionalProvider = (OptionalProvider) target;
                ValueProvider provider = (ValueProvider) argument;
                // A provider can be installed only once: any delegate other than the EMPTY
                // sentinel means an earlier call already set one.
                if (optionalProvider.delegate != OptionalProvider.EMPTY) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                Deferred.DeferredHandler handler;
                // The handler is taken and cleared and the delegate installed together under the
                // provider's monitor. The handler is then called after the lock is released, so
                // its code never runs while holding that monitor.
                synchronized (optionalProvider) {
                    handler = optionalProvider.handler;
                    optionalProvider.handler = null;
                    optionalProvider.delegate = provider;
                }
                handler.handle(provider);
                return;
            }
            case 3: {
                LazySet lazySet = (LazySet) target;
                ValueProvider provider = (ValueProvider) argument;
                Object item = provider;
                synchronized (lazySet) {
                    Set set;
                    // While values is null the set is not yet materialized, so the unresolved
                    // provider itself is queued in providers. Once values exists the provider is
                    // resolved with get() immediately and its value added, all under the LazySet's
                    // own monitor.
                    if (lazySet.values == null) {
                        set = lazySet.providers;
                    } else {
                        set = lazySet.values;
                        item = provider.get();
                    }
                    set.add(item);
                }
                return;
            }
            case 4:
                ((ChangeListener) ((Map.Entry) target).getKey()).onChange();
                return;
            case 5: {
                StoreClient client = (StoreClient) target;
                User user = (User) argument;
                // Mode 5 needs the sync engine; if it does not exist yet, assertState fails before
                // anything changes.
                Utils.assertState(client.syncEngine != null, "SyncEngine not yet initialized");
                Logger.log(1, "FirestoreClient", "Credential changed. Current user: %s", user.uid);
                SyncEngine syncEngine = client.syncEngine;
                boolean userChanged = !syncEngine.currentUser.equals(user);
                syncEngine.currentUser = user;
                // Only a real change of user does the heavy work. Every pending callback is failed
                // with FirebaseFirestoreException and the map cleared, so none completes under the
                // new user.
                if (userChanged) {
                    for (List<TaskSource<?>> sources : syncEngine.pendingCallbacks.values()) {
                        for (TaskSource<?> source : sources) {
                            source.setException(new FirebaseFirestoreException());
                        }
                    }
                    syncEngine.pendingCallbacks.clear();
                    LocalStore localStore = syncEngine.localStore;
                    // The batch list is read once before switchUser and once after both start
                    // transactions, so the two lists reflect the queue before and after the
                    // switch.
                    List<MutationBatch> oldBatches = localStore.mutationQueue.getAllBatches();
                    localStore.switchUser(user);
                    localStore.persistence.runTransaction("Start IndexManager", new LocalStoreTask(localStore, 0));
                    localStore.persistence.runTransaction("Start MutationQueue", new LocalStoreTask(localStore, 1));
                    List<MutationBatch> newBatches = localStore.mutationQueue.getAllBatches();
                    // Collect every key touched by the old and the new user's batches.
                    OrderedSet<DocumentKey> changedKeys = DocumentKey.EMPTY_SET;
                    // Example: old batches touching A and B, plus new ones touching B and C, feed
                    // A, B, B, C to insert. Each call's returned set is kept, and the documents
                    // for the collected keys are reloaded before views are updated.
                    for (List<MutationBatch> batches : Arrays.asList(oldBatches, newBatches)) {
                        for (MutationBatch batch : batches) {
                            for (Mutation mutation : batch.mutations) {
                                changedKeys = changedKeys.insert(mutation.key);
                            }
                        }
                    }
                    localStore.localDocuments.getDocuments(changedKeys);
                    syncEngine.updateViews();
                }
                // The network restart happens whether or not the user changed, but only while
                // networkEnabled is true.
                RemoteStore remoteStore = syncEngine.remoteStore;
                if (remoteStore.networkEnabled) {
                    Logger.log(1, "RemoteStore", "Restarting streams for new credential.");
                    remoteStore.restartNetwork();
                }
                return;
            }
            case 6: {
                LocalStore localStore = (LocalStore) target;
                // Each ViewChanges entry is applied for its own target id, in list order. Added
                // keys gain local view references. Each removed key is first dropped from the
                // persistence reference delegate, then the whole removed set from the local view
                // references.
                for (ViewChanges changes : (List<ViewChanges>) argument) {
                    int targetId = changes.targetId;
                    localStore.localViewReferences.addReferences(changes.addedKeys, targetId);
                    OrderedSet<DocumentKey> removedKeys = changes.removedKeys;
                    for (DocumentKey key : removedKeys) {
                        localStore.persistence.getReferenceDelegate().removeReference(key);
                    }
                    localStore.localViewReferences.removeReferences(removedKeys, targetId);
                    // Only changes not served from cache touch the target record, and an id
                    // missing from targetDataById fails the assertion. The TargetData is rebuilt
                    // with every field copied and the current snapshotVersion passed in both
                    // version slots, recording it as the limbo-free version.
                    if (!changes.fromCache) {
                        TargetData targetData = localStore.targetDataById.get(targetId);
                        Utils.assertState(targetData != null, "Can't set limbo-free snapshot version for unknown target: %s", targetId);
                        SnapshotVersion snapshotVersion = targetData.snapshotVersion;
                        Target queryTarget = targetData.target;
                        int dataTargetId = targetData.targetId;
                        long sequenceNumber = targetData.sequenceNumber;
                        QueryPurpose purpose = targetData.purpose;
                        Bytes resumeToken = targetData.resumeToken;
                        TargetData updated = new TargetData(queryTarget, dataTargetId, sequenceNumber, purpose, snapshotVersion, snapshotVersion, resumeToken);
                        localStore.targetDataById.put(targetId, updated);
                    }
                }
                return;
            }
            case 7: {
                LocalStore localStore = (LocalStore) target;
                Bytes token = (Bytes) argument;
                // Mode 7 stores the stream token in the mutation queue.
                localStore.mutationQueue.setStreamToken(token);
                return;
            }
            case 8: {
                BaseStream.StreamCallback callback = (BaseStream.StreamCallback) target;
                CallStatus status = (CallStatus) argument;
                // A clean status logs at level 1 and any other at level 2; the %x of
                // identityHashCode tells stream instances apart. The stream must already be
                // started, and is closed in the Error state even for an OK status.
                if (status.isOk()) {
                    Logger.log(1, callback.outer.getClass().getSimpleName(), "(%x) Stream closed.",
                            System.identityHashCode(callback.outer));
                } else {
                    Logger.log(2, callback.outer.getClass().getSimpleName(), "(%x) Stream closed with status: %s.",
                            System.identityHashCode(callback.outer), status);
                }
                BaseStream stream = callback.outer;
                Utils.assertState(stream.isStarted(), "Can't handle server close on non-started stream!");
                stream.close(StreamState.Error, status);
                return;
            }
            case 9: {
                BaseStream.StreamCallback callback = (BaseStream.StreamCallback) target;
                Object message = argument;
                Logger.log(1, callback.outer.getClass().getSimpleName(), "(%x) Stream received: %s",
                        System.identityHashCode(callback.outer), message);
                // Mode 9 logs every message at level 1 before handing it to the stream.
                callback.outer.handleMessage(message);
                return;
            }
            case 10: {
                BaseStream.StreamCallback callback = (BaseStream.StreamCallback) target;
                Headers headers = (Headers) argument;
                HashMap hashMap = new HashMap<>();
                Set names;
                // Mode 10 only logs and changes no state. Names are gathered into an unmodifiable
                // set, each decoded with String(byte[], int); with a high byte of 0, every byte
                // maps to the char of the same value.
                if (headers.isEmpty()) {
                    names = Collections.emptySet();
                } else {
                    int size = headers.size;
                    HashSet nameSet = new HashSet<>(size);
                    for (int i = 0; i < headers.size; i++) {
                        byte[] bs = headers.nameAt(i);
                        nameSet.add(new String(bs, 0));
                    }
                    names = Collections.unmodifiableSet(nameSet);
                }
                for (String name : (Set<String>) names) {
                    // Lowercasing with Locale.ENGLISH keeps the whitelist check independent of the
                    // device locale. The original-case name is still used as the map key, and
                    // nothing is logged when no header passes.
                    if (HeaderWhitelist.NAMES.contains(name.toLowerCase(Locale.ENGLISH))) {
                        Headers.AsciiMarshaller marshaller = Headers.ASCII_MARSHALLER;
                        hashMap.put(name, (String) headers.get(new Headers.AsciiKey<>(name, marshaller)));
                    }
                }
                if (!hashMap.isEmpty()) {
                    Logger.log(1, callback.outer.getClass().getSimpleName(), "(%x) Stream received headers: %s",
                            System.identityHashCode(callback.outer), hashMap);
                }
                return;
            }
            case 13: {
                RemoteStore remoteStore = (RemoteStore) target;
                ConnectivityMonitor.NetworkStatus status = (ConnectivityMonitor.NetworkStatus) argument;
                // Mode 13 restarts only while networkEnabled is true and the status disagrees with
                // the tracked state. REACHABLE while ONLINE, or UNREACHABLE while OFFLINE, leaves
                // streams alone. REACHABLE while OFFLINE, or any other status, restarts them.
                if ((!status.equals(ConnectivityMonitor.NetworkStatus.REACHABLE) || !remoteStore.onlineStateTracker.state.equals(OnlineState.ONLINE))
                        && ((!status.equals(ConnectivityMonitor.NetworkStatus.UNREACHABLE) || !remoteStore.onlineStateTracker.state.equals(OnlineState.OFFLINE)) && remoteStore.networkEnabled)) {
                    Logger.log(1, "RemoteStore", "Restarting streams for network reachability change.");
                    remoteStore.restartNetwork();
                }
                return;
            }
            case 14: {
                TaskSource source = (TaskSource) target;
                Callable callable = (Callable) argument;
                try {
                    // Mode 14 completes the source with the callable's result. On an exception the
                    // source is failed first, then the exception is rethrown wrapped in
                    // RuntimeException, so the running thread sees it too.
                    source.setResult(callable.call());
                    return;
                } catch (Exception e) {
                    source.setException(e);
                    throw new RuntimeException(e);
                }
            }
            case 15: {
                BlockingExecutor executor = (BlockingExecutor) target;
                Runnable runnable = (Runnable) argument;
                // Mode 15 releases the permit only after the runnable returns; a throwing runnable
                // skips the release.
                runnable.run();
                executor.semaphore.release();
                return;
            }
            case 16: {
                TimedExecutor executor = (TimedExecutor) target;
                Runnable runnable = (Runnable) argument;
                // Mode 16 stamps lastRunTime in epoch milliseconds before the runnable starts, so
                // it records the start rather than the end.
                executor.lastRunTime = new Date().getTime();
                runnable.run();
                return;
            }
            default: {
                LimitedExecutor executor = (LimitedExecutor) target;
                Runnable runnable = (Runnable) argument;
                // Same steps as mode 15, for LimitedExecutor and for every mode number without its
                // own case.
                runnable.run();
                executor.semaphore.release();
                return;
            }
        }
    }

    /**
     * The parameter order (target, argument, mode) differs from the field order, as in new
     * DispatchTask(activity, msg, 0) from UnbindCallback.
     */
    public DispatchTask(Object target, Object argument, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }
}
