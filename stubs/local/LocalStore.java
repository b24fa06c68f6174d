// Stand-in for the doc store library's LocalStore.
package local;

import auth.User;
import collection.OrderedSet;
import java.util.*;
import model.DocumentKey;
import mutation.MutationBatch;
import proto.Bytes;

public final class LocalStore {
    public final Persistence persistence;
    public final Map<Integer, TargetData> targetDataById = new HashMap<>();
    public final ReferenceSet localViewReferences = new ReferenceSet();
    public final LocalDocuments localDocuments = new LocalDocuments();
    public MutationQueue mutationQueue;
    public IndexManager indexManager;

    public LocalStore(Persistence persistence, User user) {
        this.persistence = persistence;
        switchUser(user);
        new LocalStoreTask(this, 0).run();
        new LocalStoreTask(this, 1).run();
    }

    public void switchUser(User user) {
        mutationQueue = new MutationQueue(user);
        indexManager = new IndexManager();
    }

    public static final class Persistence {
        public final Map<User, List<MutationBatch>> batches = new HashMap<>();
        private final ReferenceDelegate referenceDelegate = new ReferenceDelegate();

        public synchronized void runTransaction(String name, Runnable action) {
            action.run();
        }

        public ReferenceDelegate getReferenceDelegate() {
            return referenceDelegate;
        }
    }

    public static final class ReferenceDelegate {
        public final Set<DocumentKey> orphaned = new HashSet<>();

        public synchronized void removeReference(DocumentKey key) {
            orphaned.add(key);
        }
    }

    public static final class IndexManager {
        public boolean started;

        public void start() {
            started = true;
        }
    }

    public final class MutationQueue {
        public final User user;
        public volatile Bytes streamToken;
        private volatile boolean started;

        MutationQueue(User user) {
            this.user = user;
        }

        public void start() {
            started = true;
        }

        public List<MutationBatch> getAllBatches() {
            if (!started) {
                throw new IllegalStateException("Mutation queue not started");
            }
            return List.copyOf(persistence.batches.getOrDefault(user, List.of()));
        }

        public void setStreamToken(Bytes token) {
            streamToken = token;
        }
    }

    public static final class ReferenceSet {
        public final Map<Integer, Set<DocumentKey>> byTarget = new HashMap<>();

        public synchronized void addReferences(OrderedSet<DocumentKey> keys, int targetId) {
            for (DocumentKey key : keys) {
                byTarget.computeIfAbsent(targetId, t -> new HashSet<>()).add(key);
            }
        }

        public synchronized void removeReferences(OrderedSet<DocumentKey> keys, int targetId) {
            Set<DocumentKey> refs = byTarget.getOrDefault(targetId, new HashSet<>());
            keys.forEach(refs::remove);
            if (refs.isEmpty()) {
                byTarget.remove(targetId);
            }
        }
    }

    public static final class LocalDocuments {
        public final Map<DocumentKey, Object> documents = new HashMap<>();
        public OrderedSet<DocumentKey> lastRead;

        public Map<DocumentKey, Object> getDocuments(OrderedSet<DocumentKey> keys) {
            lastRead = keys;
            Map<DocumentKey, Object> found = new HashMap<>();
            keys.forEach(key -> found.put(key, documents.get(key)));
            return found;
        }
    }
}
