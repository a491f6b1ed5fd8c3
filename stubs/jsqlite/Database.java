/*
 * Stand-in for the jsqlite binding of SpatiaLite for Android, which no registry serves: a database
 * connection of org.xerial:sqlite-jdbc with Debian's mod_spatialite loaded, so MakePoint, Transform,
 * Distance, JSON1 and FTS4 run for real.
 */
package jsqlite;

import org.sqlite.SQLiteConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class Database {

    /**
     * Open flags as in SQLite: 1 read only, 2 read and write, 4 create.
     */
    private static final int OPEN_READWRITE = 2;
    private static final int OPEN_CREATE = 4;

    private Connection connection;

    /**
     * Opens the database file; without the create flag the file must exist.
     */
    public void open(String path, int mode) throws Exception {
        if ((mode & OPEN_CREATE) == 0 && !new File(path).isFile()) {
            throw new Exception("unable to open database file: " + path);
        }
        SQLiteConfig config = new SQLiteConfig();
        config.enableLoadExtension(true);
        config.setReadOnly((mode & OPEN_READWRITE) == 0);
        try {
            connection = config.createConnection("jdbc:sqlite:" + path);
            try (Statement statement = connection.createStatement()) {
                statement.execute("SELECT load_extension('mod_spatialite')");
            }
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    private Connection connection() throws Exception {
        if (connection == null) {
            throw new Exception("database not open");
        }
        return connection;
    }

    public void close() throws Exception {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public Stmt prepare(String sql) throws Exception {
        try {
            return new Stmt(connection().prepareStatement(sql));
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    /**
     * Runs one or more statements. Each %q in the SQL is replaced, in order, by the next argument
     * with its single quotes doubled; the SQL supplies the surrounding quotes.
     */
    public void exec(String sql, Callback callback, String[] args) throws Exception {
        StringBuilder filled = new StringBuilder();
        int next = 0;
        for (int i = 0; i < sql.length(); i++) {
            if (sql.startsWith("%q", i) && args != null && next < args.length) {
                filled.append(args[next] == null ? "" : args[next].replace("'", "''"));
                next++;
                i++;
            } else {
                filled.append(sql.charAt(i));
            }
        }
        try (Statement statement = connection().createStatement()) {
            statement.executeUpdate(filled.toString());
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }
}
