/*
 * Checks that ErrorReporter gives every report its own id, yet writes a failure repeated with the
 * same context and exception type to the log only once, while still counting each report. A
 * private anonymous logger collects the records in a list, so the test counts exactly what was
 * written.
 */
package net.lorletix.optimizer.core.diag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/** Incident ids: one per report, searchable in the log, a repeated failure written once a minute. */
class ErrorReporterTest {

    @Test
    void everyReportGetsItsOwnIdAndARepeatedFailureIsLoggedOnce() {
        Logger logger = Logger.getAnonymousLogger();
        // Without this the records would also go to the parent handlers and clutter the test
        // output.
        logger.setUseParentHandlers(false);
        List<LogRecord> logged = new ArrayList<>();
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        ErrorReporter reporter = new ErrorReporter(logger);

        Set<String> ids = new HashSet<>();
        List<Throwable> errors = new ArrayList<>();
        for (int i = 1; i <= 26; i++) {
            // Same place, same type, another message: one failure.
            errors.add(new IllegalStateException("tick " + i));
            String id = reporter.report(errors.get(i - 1), "sampler");
            // The id is SO-, then the report number in upper-case hex, then one to three more hex
            // digits; for i = 26 it starts SO-1A.
            assertTrue(id.matches("SO-" + Integer.toHexString(i).toUpperCase() + "[0-9A-F]{1,3}"), id);
            ids.add(id);
        }
        assertEquals(26, ids.size());
        assertEquals(1, logged.size());
        // Only the first of the 26 was written: its message is the bracketed id followed by the
        // context, and it carries the exception object itself.
        assertTrue(logged.get(0).getMessage().startsWith("[SO-1") && logged.get(0).getMessage().endsWith("] sampler"));
        assertSame(errors.get(0), logged.get(0).getThrown());

        // Another context, or another type of failure, is written too.
        reporter.report(errors.get(0), "chat-prompt");
        reporter.report(new IllegalArgumentException(), "sampler");
        assertEquals(3, logged.size());
        // 26 + 2 = 28: the count includes the reports that were kept out of the log.
        assertEquals(28, reporter.count());
    }
}
