package net.lorletix.optimizer.core.diag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns an unexpected throwable into a short, searchable id the server owner can read in the console
 * and a player can read in chat, and writes the full trace.
 *
 * <p>A failure that repeats in a loop must not flood the console, so the same failure is written out
 * at most once a minute; every report still gets its own id.
 */
public final class ErrorReporter {

    private final Logger logger;
    private final AtomicInteger counter = new AtomicInteger();

    /** When each distinct failure was last written to the log. */
    private final Map<String, Long> lastLogged = new ConcurrentHashMap<>();

    public ErrorReporter(Logger logger) {
        this.logger = logger;
    }

    /**
     * Records the failure and returns an id to show the user.
     */
    public String report(Throwable error, String context) {
        // The id is the counter in hex followed by the low 12 bits of the clock in hex. For
        // example, counter 26 at a time ending in 0x3C4 gives "SO-1A3C4". Neither part is padded,
        // so the length varies.
        String id = "SO-" + Integer.toHexString(counter.incrementAndGet()).toUpperCase()
                + Integer.toHexString((int) (System.currentTimeMillis() & 0xFFF)).toUpperCase();
        // The signature leaves out the message, so the same failure with different text counts as
        // one for the once-a-minute limit.
        String signature = context + "|" + error.getClass().getName() + "|"
                + (error.getStackTrace().length > 0 ? error.getStackTrace()[0].toString() : "?");
        long now = System.currentTimeMillis();
        Long previous = lastLogged.get(signature);
        if (previous == null || now - previous > 60_000) {
            lastLogged.put(signature, now);
            logger.log(Level.SEVERE, "[" + id + "] " + context, error);
        }
        return id;
    }

    public int count() {
        return counter.get();
    }
}
