/*
 * Strips dashes and upper-cases with the root locale, so the result does not depend on the device
 * language.
 */
package text;

import java.util.Locale;

public final class GuidFormatter {

    /** The guid as the server takes it: 32 upper-case hex digits, no dashes. */
    public static String format(String guid) {
        return guid.replace("-", "").toUpperCase(Locale.ROOT);
    }
}
