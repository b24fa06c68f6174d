// Stand-in for the doc store library's BlockingExecutor.
package concurrent;

import java.util.concurrent.Semaphore;

public final class BlockingExecutor {
    public final Semaphore semaphore;

    public BlockingExecutor(int permits) {
        semaphore = new Semaphore(permits);
    }
}
