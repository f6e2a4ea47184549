package net.lorletix.optimizer.core.text;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the short durations written in the YAML files, such as {@code 5s}, {@code 500ms} or {@code 2m}. */
public final class TimeUtil {

    /** A number, whole or decimal, then an optional unit; a bare number counts as seconds. */
    private static final Pattern DURATION = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(ms|s|m|h|d)?");

    private TimeUtil() {
    }

    /**
     * The duration written in {@code text}: "0", "30" (seconds), "1.5s", "250ms", "10m", "2h", "1d".
     * Case and surrounding spaces are ignored.
     *
     * @return the duration, or {@code null} when the text cannot be read
     */
    public static Duration parse(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = DURATION.matcher(text.trim().toLowerCase(Locale.ROOT));
        if (!m.matches()) {
            return null;
        }
        String unit = m.group(2) == null ? "s" : m.group(2);
        long perUnit = switch (unit) {
            case "ms" -> 1L;
            case "m" -> 60_000L;
            case "h" -> 3_600_000L;
            case "d" -> 86_400_000L;
            default -> 1_000L;
        };
        // For example, 1.5s gives 1500 ms.
        return Duration.ofMillis(Math.round(Double.parseDouble(m.group(1)) * perUnit));
    }
}
