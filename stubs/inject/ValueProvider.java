// Stand-in for the doc store library's ValueProvider.
package inject;

public interface ValueProvider<T> {
    T get();
}
