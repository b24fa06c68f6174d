// Stand-in for the doc store library's ViewChanges.
package local;

import collection.OrderedSet;
import model.DocumentKey;

public final class ViewChanges {
    public final int targetId;
    public final OrderedSet<DocumentKey> addedKeys, removedKeys;
    public final boolean fromCache;

    public ViewChanges(int targetId, OrderedSet<DocumentKey> addedKeys, OrderedSet<DocumentKey> removedKeys, boolean fromCache) {
        this.targetId = targetId;
        this.addedKeys = addedKeys;
        this.removedKeys = removedKeys;
        this.fromCache = fromCache;
    }
}
