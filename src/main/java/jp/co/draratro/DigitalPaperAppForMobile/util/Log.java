/*
 * Logging facade in which every method has an empty body, so each call, including trace with its
 * varargs, does nothing beyond evaluating its arguments.
 */
package jp.co.draratro.DigitalPaperAppForMobile.util;

public final class Log {

    public static void info(final String tag, final String message) {
    }

    public static void info(final String tag, final String message, final Exception fail) {
    }

    public static void debug(final String tag, final String message) {
    }

    public static void debug(final String tag, final String message, final Exception fail) {
    }

    public static void error(final String tag, final String message) {
    }

    public static void error(final String tag, final String message, final Exception fail) {
    }

    public static void warn(final String tag, final String message) {
    }

    public static void verbose(final String tag, final String message) {
    }

    public static void trace(Object... vars) {
    }
}
