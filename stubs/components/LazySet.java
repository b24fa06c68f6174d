// Stand-in for the doc store library's LazySet.
package components;

import inject.ValueProvider;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class LazySet<T> implements ValueProvider<Set<T>> {
    public Set<T> values;
    public final Set<ValueProvider<T>> providers = new HashSet<>();

    @Override
    public synchronized Set<T> get() {
        if (values == null) {
            values = new HashSet<>();
            for (ValueProvider<T> p : providers) {
                values.add(p.get());
            }
            providers.clear();
        }
        return Collections.unmodifiableSet(values);
    }
}
