// Stand-in for the doc store library's Deferred.
package inject;

public interface Deferred {
    interface DeferredHandler {
        void handle(ValueProvider<?> provider);
    }
}
