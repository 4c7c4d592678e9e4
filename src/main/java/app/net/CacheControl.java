package app.net;

/** The directives of a message's Cache-Control (and Pragma) headers, RFC 7234 section 5.2. */
public final class CacheControl {
    public final boolean noCache;
    public final boolean noStore;
    public final int maxAgeSeconds;
    public final int sMaxAgeSeconds;
    public final boolean isPrivate;
    public final boolean isPublic;
    public final boolean mustRevalidate;
    public final int maxStaleSeconds;
    public final int minFreshSeconds;
    public final boolean onlyIfCached;
    public final boolean noTransform;

    private CacheControl(boolean noCache, boolean noStore, int maxAgeSeconds, int sMaxAgeSeconds,
                         boolean isPrivate, boolean isPublic, boolean mustRevalidate, int maxStaleSeconds,
                         int minFreshSeconds, boolean onlyIfCached, boolean noTransform) {
        this.noCache = noCache;
        this.noStore = noStore;
        this.maxAgeSeconds = maxAgeSeconds;
        this.sMaxAgeSeconds = sMaxAgeSeconds;
        this.isPrivate = isPrivate;
        this.isPublic = isPublic;
        this.mustRevalidate = mustRevalidate;
        this.maxStaleSeconds = maxStaleSeconds;
        this.minFreshSeconds = minFreshSeconds;
        this.onlyIfCached = onlyIfCached;
        this.noTransform = noTransform;
    }

    /** Reads the directives of every Cache-Control and Pragma header; absent ages are -1. */
    public static CacheControl parse(Headers headers) {
        boolean noCache = false, noStore = false, isPrivate = false, isPublic = false;
        boolean mustRevalidate = false, onlyIfCached = false, noTransform = false;
        int maxAgeSeconds = -1, sMaxAgeSeconds = -1, maxStaleSeconds = -1, minFreshSeconds = -1;

        // Every matching field is read, so directives spread over several headers combine.
        for (int i = 0, size = headers.size(); i < size; i++) {
            String name = headers.name(i);
            if (!name.equalsIgnoreCase("Cache-Control") && !name.equalsIgnoreCase("Pragma")) continue;
            String value = headers.value(i);
            int pos = 0;
            while (pos < value.length()) {
                int tokenStart = pos;
                pos = skipUntil(value, pos, "=,;");
                String directive = value.substring(tokenStart, pos).trim();
                String parameter = null;
                if (pos < value.length() && value.charAt(pos) == '=') {
                    pos++;
                    while (pos < value.length() && (value.charAt(pos) == ' ' || value.charAt(pos) == '\t')) pos++;
                    if (pos < value.length() && value.charAt(pos) == '"') {
                        // A quoted parameter runs to the next quote, so commas inside it stay in
                        // it; anything after the closing quote up to the next separator is
                        // skipped.
                        int parameterStart = ++pos;
                        pos = skipUntil(value, pos, "\"");
                        parameter = value.substring(parameterStart, pos);
                        pos = skipUntil(value, pos + 1, ",;");
                    } else {
                        int parameterStart = pos;
                        pos = skipUntil(value, pos, ",;");
                        parameter = value.substring(parameterStart, pos).trim();
                    }
                }
                // At the end of the value this steps past its length, which ends the loop.
                pos++; // The ',' or ';' after the directive.

                // Directive names match case-insensitively.
                if ("no-cache".equalsIgnoreCase(directive)) {
                    noCache = true;
                } else if ("no-store".equalsIgnoreCase(directive)) {
                    noStore = true;
                } else if ("max-age".equalsIgnoreCase(directive)) {
                    maxAgeSeconds = parseSeconds(parameter, -1);
                } else if ("s-maxage".equalsIgnoreCase(directive)) {
                    sMaxAgeSeconds = parseSeconds(parameter, -1);
                } else if ("private".equalsIgnoreCase(directive)) {
                    isPrivate = true;
                } else if ("public".equalsIgnoreCase(directive)) {
                    isPublic = true;
                } else if ("must-revalidate".equalsIgnoreCase(directive)) {
                    mustRevalidate = true;
                } else if ("max-stale".equalsIgnoreCase(directive)) {
                    // A bare max-stale gives Integer.MAX_VALUE, while max-stale=30 gives 30.
                    maxStaleSeconds = parseSeconds(parameter, Integer.MAX_VALUE);
                } else if ("min-fresh".equalsIgnoreCase(directive)) {
                    minFreshSeconds = parseSeconds(parameter, -1);
                } else if ("only-if-cached".equalsIgnoreCase(directive)) {
                    onlyIfCached = true;
                } else if ("no-transform".equalsIgnoreCase(directive)) {
                    noTransform = true;
                }
            }
        }
        return new CacheControl(noCache, noStore, maxAgeSeconds, sMaxAgeSeconds, isPrivate, isPublic,
                mustRevalidate, maxStaleSeconds, minFreshSeconds, onlyIfCached, noTransform);
    }

    /**
     * Returns the index of the first char found in characters, or input.length() if none.
     */
    private static int skipUntil(String input, int pos, String characters) {
        while (pos < input.length() && characters.indexOf(input.charAt(pos)) == -1) pos++;
        return pos;
    }

    /** Delta-seconds: a missing or malformed value gives {@code defaultValue}; large ones are capped. */
    private static int parseSeconds(String value, int defaultValue) {
        if (value == null) return defaultValue;
        try {
            long seconds = Long.parseLong(value);
            // Negative becomes 0 and big values cap: "9999999999" gives 2147483647; a number
            // beyond long range throws and gives defaultValue.
            return seconds < 0 ? 0 : (int) Math.min(seconds, Integer.MAX_VALUE);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
