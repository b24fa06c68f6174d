// Stand-in for the doc store library's OrderedSet.
package collection;

import java.util.Iterator;
import java.util.TreeSet;

public final class OrderedSet<T extends Comparable<T>> implements Iterable<T> {
    private final TreeSet<T> items = new TreeSet<>();

    public OrderedSet<T> insert(T item) {
        OrderedSet<T> copy = new OrderedSet<>();
        copy.items.addAll(items);
        copy.items.add(item);
        return copy;
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
