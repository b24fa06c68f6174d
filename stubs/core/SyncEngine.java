// Stand-in for the doc store library's SyncEngine.
package core;

import auth.User;
import events.ChangeListener;
import java.util.*;
import local.LocalStore;
import remote.RemoteStore;
import tasks.TaskSource;

public final class SyncEngine {
    public User currentUser;
    public final Map<Integer, List<TaskSource<?>>> pendingCallbacks = new HashMap<>();
    public final List<ChangeListener> views = new ArrayList<>();
    public final LocalStore localStore;
    public final RemoteStore remoteStore;

    public SyncEngine(LocalStore localStore, RemoteStore remoteStore, User user) {
        this.localStore = localStore;
        this.remoteStore = remoteStore;
        this.currentUser = user;
    }

    public void updateViews() {
        views.forEach(ChangeListener::onChange);
    }
}
