// Stand-in for the doc store library's LimitedExecutor.
package concurrent;

import java.util.concurrent.Semaphore;

public final class LimitedExecutor {
    public final Semaphore semaphore;

    public LimitedExecutor(int permits) {
        semaphore = new Semaphore(permits);
    }
}
