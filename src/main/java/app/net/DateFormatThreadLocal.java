/*
 * Gives each thread its own strict, US-locale date formatter, because SimpleDateFormat keeps
 * mutable parse state and is not safe to share between threads. The first get() on a thread calls
 * initialValue to build that thread's instance.
 */
package app.net;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateFormatThreadLocal extends ThreadLocal<DateFormat> {
    @Override
    public DateFormat initialValue() {
        DateFormat format = new SimpleDateFormat(decodeString("").intern(), Locale.US);
        // Non-lenient parsing rejects out-of-range fields, such as a month of 13, instead of
        // rolling them over into the next year.
        format.setLenient(false);
        format.setTimeZone(Formats.TIME_ZONE);
        return format;
    }

    // XORs each character with a key chosen by its position.
    private static String decodeString(String s) {
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x4e60c));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x59debfa1));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0xace0f229));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }
}
