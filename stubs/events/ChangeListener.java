// Stand-in for the doc store library's ChangeListener.
package events;

public interface ChangeListener {
    void onChange();
}
