// Stand-in for the doc store library's TimedExecutor.
package concurrent;

public final class TimedExecutor {
    public volatile long lastRunTime;
}
