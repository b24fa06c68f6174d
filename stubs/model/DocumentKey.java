// Stand-in for the doc store library's DocumentKey.
package model;

import collection.OrderedSet;

public record DocumentKey(String path) implements Comparable<DocumentKey> {
    public static final OrderedSet<DocumentKey> EMPTY_SET = new OrderedSet<>();

    @Override
    public int compareTo(DocumentKey other) {
        return path.compareTo(other.path);
    }
}
