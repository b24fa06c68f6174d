// Stand-in for the doc store library's StoreClient.
package core;

public final class StoreClient {
    public volatile SyncEngine syncEngine;
}
