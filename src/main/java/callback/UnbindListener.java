/*
 * Outcome of writing the unbind command to the connected tag.
 */
package callback;

public interface UnbindListener {

    void onUnbindSuccess();

    void onUnbindFail();
}
