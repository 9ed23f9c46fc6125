package app.support.text.util;

import android.util.Log;

/**
 * Builds log messages from parts.
 */
public final class MessageBuilder {

    private MessageBuilder() {
    }

    /**
     * Logs the parts before the last one, joined, as an error under the last part as tag; for
     * example ("Argument error.(", 5, ")", tag) logs "Argument error.(5)".
     */
    public static void logMessage(Object... parts) {
        Log.e(String.valueOf(parts[parts.length - 1]), concat(java.util.Arrays.copyOf(parts, parts.length - 1)));
    }

    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }

    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
