package app.net;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class HttpDate {
    public static final ThreadLocal<DateFormat> STANDARD_DATE_FORMAT = new DateFormatThreadLocal();

    /**
     * If we fail to parse a date in the standard format, try each of these formats in sequence.
     */
    public static final String[] BROWSER_COMPATIBLE_DATE_FORMAT_PATTERNS = new String[]{
            decodeString("").intern(),
            decodeString("").intern(),
            decodeString("").intern(),
            decodeString("").intern(),
            decodeString("").intern(),
            decodeString("").intern(),
            decodeString("").intern(),
            decodeString("").intern(),
            decodeString("").intern(),
            decodeString("").intern(),
            decodeString("").intern(),
            decodeString("").intern(),
            decodeString("").intern(),
            decodeString("").intern(),
            decodeString("").intern(),
    };

    public static final DateFormat[] BROWSER_COMPATIBLE_DATE_FORMATS =
            new DateFormat[BROWSER_COMPATIBLE_DATE_FORMAT_PATTERNS.length];

    /**
     * Returns the date for {@code value}. Returns null if the value couldn't be parsed.
     */
    public static Date parseDate(String value) {
        if (value.length() == 0) return null;
        ParsePosition position = new ParsePosition(0);
        Date date = STANDARD_DATE_FORMAT.get().parse(value, position);
        if (position.getIndex() == value.length()) {
            // STANDARD_DATE_FORMAT must match exactly; all text must be consumed.
            return date;
        }

        synchronized (BROWSER_COMPATIBLE_DATE_FORMAT_PATTERNS) {
            for (int i = 0, count = BROWSER_COMPATIBLE_DATE_FORMAT_PATTERNS.length; i < count; i++) {
                DateFormat format = BROWSER_COMPATIBLE_DATE_FORMATS[i];
                if (format == null) {
                    format = new SimpleDateFormat(BROWSER_COMPATIBLE_DATE_FORMAT_PATTERNS[i], Locale.US);
                    // Set the timezone to use when interpreting formatless dates.
                    format.setTimeZone(Formats.TIME_ZONE);
                    BROWSER_COMPATIBLE_DATE_FORMATS[i] = format;
                }
                position.setIndex(0);
                date = format.parse(value, position);
                if (position.getIndex() != 0) {
                    // The pattern matched, but not necessarily the entire string! Assume that trailing
                    // characters are ignorable.
                    return date;
                }
            }
        }

        return null;
    }

    // XORs each character with a key chosen by its position.
    private static String decodeString(String s) {
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x17715));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x33c8232));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0x98f19ce5));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }
}
