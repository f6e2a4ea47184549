// Stand-in server part: loggers that print "[HH:mm:ss INFO]: [Plugin] message" through StandInServer.out.
package io.papermc.standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class Log {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private Log() {
    }

    /** A logger for a plugin, or for the server itself when {@code plugin} is null. */
    public static Logger create(String plugin) {
        Logger logger = new Logger(plugin == null ? "Minecraft" : plugin, null) {
        };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                int level = record.getLevel().intValue();
                String name = level >= Level.SEVERE.intValue() ? "ERROR" : level >= Level.WARNING.intValue() ? "WARN" : "INFO";
                StringBuilder text = new StringBuilder("[").append(LocalTime.now().format(TIME)).append(' ').append(name)
                        .append("]: ").append(plugin == null ? "" : "[" + plugin + "] ").append(formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text.append('\n').append(trace.toString().stripTrailing());
                }
                print(text.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    static void print(String text) {
        StandInServer server = StandInServer.get();
        if (server != null) {
            server.out(text);
        } else {
            System.out.println(text);
        }
    }
}
