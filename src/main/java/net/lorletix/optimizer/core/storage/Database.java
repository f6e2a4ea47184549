package net.lorletix.optimizer.core.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import net.lorletix.optimizer.core.config.ConfigFile;
import net.lorletix.optimizer.core.util.Ids;

import org.bukkit.plugin.Plugin;

/**
 * The plugin's storage: a local H2 file in the data folder by default, or a MySQL/MariaDB server
 * with {@code storage.type: mysql}.
 *
 * <p>One connection, used by one statement at a time (calls come from the async pool and the global
 * thread), opened again when it was lost. A failing statement is logged and answered with nothing:
 * no caller ever sees an exception.
 */
public final class Database {

    /** Reads one row of a result; may throw, the query then answers with no rows. */
    @FunctionalInterface
    public interface RowMapper<T> {
        T map(ResultSet row) throws SQLException;
    }

    /** The minute aggregates of the monitor. */
    public final String tHistory;
    /** One row per cleanup pass. */
    public final String tCleanups;

    private final Logger logger;
    private final boolean local;
    private final String url;
    private final Properties login = new Properties();
    private final String description;
    private final Driver driver;

    private final Object lock = new Object();
    private Connection connection;
    private boolean closed;

    /**
     * Opens the storage and creates the tables that are missing.
     *
     * @param config the main config; {@code null} means every default
     * @throws SQLException when the driver is missing or the database cannot be opened
     */
    public Database(Plugin plugin, ConfigFile config) throws SQLException {
        this.logger = plugin.getLogger();
        String prefix = Ids.tablePrefix(string(config, "storage.table-prefix", "so_"));
        this.tHistory = prefix + "history";
        this.tCleanups = prefix + "cleanups";

        this.local = !"mysql".equals(string(config, "storage.type", "h2").trim().toLowerCase(Locale.ROOT));
        if (local) {
            File file = new File(plugin.getDataFolder(), "history");
            // MySQL mode lets the monitor's ON DUPLICATE KEY UPDATE run as written.
            this.url = "jdbc:h2:file:" + file.getAbsolutePath() + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE";
            this.description = "local H2 file " + file.getName() + ".mv.db";
        } else {
            String host = string(config, "storage.mysql.host", "localhost");
            int port = config == null ? 3306 : config.getInt("storage.mysql.port", 3306, 1, 65535);
            String database = string(config, "storage.mysql.database", "shadowoptimizer");
            this.url = "jdbc:mariadb://" + host + ":" + port + "/" + database;
            login.setProperty("user", string(config, "storage.mysql.user", "root"));
            login.setProperty("password", string(config, "storage.mysql.password", ""));
            this.description = "MySQL " + host + ":" + port + "/" + database;
        }
        // The plugin has its own class loader, so the driver is loaded from it by name rather than
        // looked up through DriverManager.
        try {
            this.driver = (Driver) Class.forName(local ? "org.h2.Driver" : "org.mariadb.jdbc.Driver")
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException missing) {
            throw new SQLException("no JDBC driver for " + (local ? "H2" : "MySQL") + ": " + missing, missing);
        }

        synchronized (lock) {
            try (Statement statement = connection().createStatement()) {
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + tHistory + " ("
                        + "server VARCHAR(64) NOT NULL, minute_key BIGINT NOT NULL,"
                        + " tps DOUBLE NOT NULL, tps_min DOUBLE NOT NULL, mspt DOUBLE NOT NULL, mspt_max DOUBLE NOT NULL,"
                        + " players INT NOT NULL, entities INT NOT NULL, chunks INT NOT NULL,"
                        + " PRIMARY KEY (server, minute_key))");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + tCleanups + " ("
                        + "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                        + " server VARCHAR(64) NOT NULL, at_millis BIGINT NOT NULL, reason VARCHAR(32) NOT NULL,"
                        + " merged INT NOT NULL, items INT NOT NULL, mobs INT NOT NULL, projectiles INT NOT NULL,"
                        + " spared INT NOT NULL, millis INT NOT NULL)");
            } catch (SQLException failure) {
                closeQuietly();
                throw failure;
            }
        }
    }

    private static String string(ConfigFile config, String path, String def) {
        String value = config == null ? def : config.getString(path, def);
        return value == null ? def : value;
    }

    /** The open connection, opened again when it was closed or lost. Called under the lock. */
    private Connection connection() throws SQLException {
        if (connection == null || !connection.isValid(2)) {
            closeQuietly();
            connection = driver.connect(url, login);
            if (connection == null) throw new SQLException("the driver does not take " + url);
        }
        return connection;
    }

    /** Runs one statement; logs a failure. */
    public void update(String sql, Object... values) {
        synchronized (lock) {
            if (closed) return;
            try (PreparedStatement statement = connection().prepareStatement(sql)) {
                bind(statement, values);
                statement.executeUpdate();
            } catch (SQLException failure) {
                fail(sql, failure);
            }
        }
    }

    /** Runs one statement once per row of values; logs a failure. */
    public void batch(String sql, List<Object[]> rows) {
        if (rows.isEmpty()) return;
        synchronized (lock) {
            if (closed) return;
            try (PreparedStatement statement = connection().prepareStatement(sql)) {
                for (Object[] row : rows) {
                    bind(statement, row);
                    statement.addBatch();
                }
                statement.executeBatch();
            } catch (SQLException failure) {
                fail(sql, failure);
            }
        }
    }

    /** The rows of a query, each read by {@code mapper}; no rows when it fails. */
    public <T> List<T> query(String sql, RowMapper<T> mapper, Object... values) {
        List<T> out = new ArrayList<>();
        synchronized (lock) {
            if (closed) return out;
            try (PreparedStatement statement = connection().prepareStatement(sql)) {
                bind(statement, values);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) out.add(mapper.map(rows));
                }
            } catch (SQLException failure) {
                fail(sql, failure);
                return new ArrayList<>();
            }
        }
        return out;
    }

    private static void bind(PreparedStatement statement, Object[] values) throws SQLException {
        for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
    }

    private void fail(String sql, SQLException failure) {
        logger.warning("Storage: a statement failed (" + failure.getMessage() + "): "
                + (sql.length() > 120 ? sql.substring(0, 120) + "..." : sql));
    }

    /** What the storage is, for the banner and the logs. */
    public String description() {
        return description;
    }

    public boolean usingLocalFile() {
        return local;
    }

    /** Closes the connection for good: later statements do nothing. */
    public void close() {
        synchronized (lock) {
            closed = true;
            closeQuietly();
        }
    }

    private void closeQuietly() {
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException ignored) {
        }
        connection = null;
    }
}
