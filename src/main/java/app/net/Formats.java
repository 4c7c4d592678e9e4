/*
 * Shared helpers: the GMT zone for HTTP dates, locale-fixed formatting, and closing that ignores
 * checked exceptions.
 */
package app.net;

import java.io.Closeable;
import java.util.Locale;
import java.util.TimeZone;

/** Formatting and closing helpers shared by the HTTP classes. */
public final class Formats {
    /** HTTP dates are in GMT. */
    public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("GMT");

    private Formats() {
    }

    /** Formats with {@link String#format}, in the US locale. */
    public static String format(String format, Object... args) {
        // A fixed locale keeps numbers in ASCII digits whatever the device's locale.
        return String.format(Locale.US, format, args);
    }

    /** Closes {@code closeable}, ignoring any checked exception. Does nothing if it is null. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (RuntimeException rethrown) {
            // Runtime exceptions still propagate; only checked ones such as IOException are
            // ignored.
            throw rethrown;
        } catch (Exception ignored) {
        }
    }
}
