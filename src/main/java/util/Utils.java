/*
 * UI and check helpers: a short toast, the current date text, and a check that throws
 * IllegalStateException with a formatted message.
 */
package util;

import android.content.Context;
import android.widget.Toast;

public final class Utils {

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** The date text stored in a tag's eqdate. */
    public static String currentDate() {
        return CommonUtils.formatTime(System.currentTimeMillis());
    }

    public static void assertState(boolean condition, String format, Object... args) {
        if (!condition) {
            // The message is only formatted when the check fails.
            throw new IllegalStateException(String.format(format, args));
        }
    }
}
