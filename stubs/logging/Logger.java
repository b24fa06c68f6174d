// Stand-in for the doc store library's Logger.
package logging;

public final class Logger {
    private static final String[] LEVELS = {"VERBOSE", "DEBUG", "WARN", "ERROR"};

    public static void log(int level, String tag, String format, Object... args) {
        System.out.println(LEVELS[level] + " " + tag + ": " + String.format(format, args));
    }
}
