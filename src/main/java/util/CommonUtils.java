/*
 * Helpers for request fields: the current Unix time in seconds, a random sid prefix with the key
 * derived from it, and a local date-time text.
 */
package util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public final class CommonUtils {

    /** The request's time, in seconds. */
    public static String getTimes() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /** A fresh random prefix for a request's sid. */
    public static String createSidPrefix() {
        // The first 8 characters of a random UUID come before its first dash, so they are all hex
        // digits.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /** The AES-128 key of a sid prefix: the first 16 bytes of its SHA-256. */
    public static byte[] deriveKey(String prefix) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(prefix.getBytes(StandardCharsets.UTF_8));
        // The same prefix always gives the same key, so ResponseCallback needs only the prefix to
        // decrypt.
        return Arrays.copyOf(digest, 16);
    }

    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }
}
