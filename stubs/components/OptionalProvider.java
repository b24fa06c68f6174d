// Stand-in for the doc store library's OptionalProvider.
package components;

import inject.Deferred;
import inject.ValueProvider;

public final class OptionalProvider {
    public static final ValueProvider<Object> EMPTY = () -> null;
    public volatile ValueProvider<?> delegate = EMPTY;
    public Deferred.DeferredHandler handler;

    public OptionalProvider(Deferred.DeferredHandler handler) {
        this.handler = handler;
    }
}
