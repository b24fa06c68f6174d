/*
 * Result of one battery read: an unsigned level from 0 to 255, or a failure.
 */
package callback;

public interface BatteryListener {

    void onReadFailed();

    void onBatteryRead(int level);
}
