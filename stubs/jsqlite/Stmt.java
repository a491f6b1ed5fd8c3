/*
 * Stand-in for the jsqlite binding of SpatiaLite for Android, which no registry serves: a prepared
 * query over org.xerial:sqlite-jdbc.
 */
package jsqlite;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Stmt {

    private final PreparedStatement statement;
    private ResultSet resultSet;

    Stmt(PreparedStatement statement) {
        this.statement = statement;
    }

    /**
     * Moves to the next row; false when there is none.
     */
    public boolean step() throws Exception {
        try {
            if (resultSet == null) {
                if (!statement.execute()) {
                    return false;
                }
                resultSet = statement.getResultSet();
            }
            return resultSet.next();
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    /**
     * Columns count from 0; SQL NULL gives null.
     */
    public String column_string(int column) throws Exception {
        try {
            return resultSet.getString(column + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public int column_int(int column) throws Exception {
        try {
            return resultSet.getInt(column + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public double column_double(int column) throws Exception {
        try {
            return resultSet.getDouble(column + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public void close() throws Exception {
        try {
            statement.close();
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }
}
