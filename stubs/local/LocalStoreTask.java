// Stand-in for the doc store library's LocalStoreTask.
package local;

public record LocalStoreTask(LocalStore store, int mode) implements Runnable {
    @Override
    public void run() {
        if (mode == 0) {
            store.indexManager.start();
        } else {
            store.mutationQueue.start();
        }
    }
}
