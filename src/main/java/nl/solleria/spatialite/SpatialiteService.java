/*
 * Wraps one SpatiaLite connection that is opened at construction and shared by every query method
 * until destroy() closes it and sets it to null. createQuery assembles plain SQL strings from
 * lists or sets of clauses. performQuery feeds each row of a prepared statement to a
 * ResultSetCallback, while executeQuery passes parameters and a jsqlite Callback to the database's
 * exec. The query methods and destroy() synchronize on the instance, so each query runs alone on
 * the connection.
 */
package nl.solleria.spatialite;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import jsqlite.Callback;
import jsqlite.Database;
import jsqlite.Stmt;

public class SpatialiteService {

	protected static final String TAG = "spatialite_service";

	/**
	 * Called once per row with the statement on the current row; performQuery closes the statement
	 * afterwards, so values must be read before returning.
	 */
	public interface ResultSetCallback {
		public void handleResult(Stmt stmt) throws jsqlite.Exception;
	}

	protected Database database;

	protected boolean logSQL = true;

	public SpatialiteService(String pDatabasePath) {
		synchronized (this) {
			try {
				database = new jsqlite.Database();
				// open read-write
				database.open(pDatabasePath, 2);
			} catch (jsqlite.Exception e) {
				// A failed open is only logged: the object is still built and later queries run
				// against the unopened database.
				Log.e(TAG, "Exception opening database", e);
			}
		}
	}

	/**
	 * Setting database to null after closing makes a second destroy() call do nothing. It waits for a
	 * query that another thread is running, so the connection is not closed under it.
	 */
	public synchronized void destroy() {
		if (database != null) {
			try {
				database.close();
			} catch (jsqlite.Exception e) {
				Log.e(TAG, "Error closing database", e);
			}
		}
		database = null;

	}

	protected synchronized void performQuery(String pSQL, ResultSetCallback pCallback) throws jsqlite.Exception {
		Stmt stmt = null;
		try {
			if (logSQL) {
				Log.d(TAG, "[SQL] Executing: '" + pSQL + "'.");
			}
			stmt = database.prepare(pSQL);
			while (stmt.step()) {
				pCallback.handleResult(stmt);
			}
		} finally {
			// prepare may throw before stmt is assigned, hence the null check; the finally block
			// also closes the statement when the callback throws.
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	protected synchronized void executeQuery(String pSQL, Callback pCallback, String[] pParameters) throws jsqlite.Exception {
		if (logSQL) {
			Log.d(TAG, "[SQL] Executing: '" + pSQL + "' with parameters '" + Arrays.toString(pParameters) + "'.");
		}
		database.exec(pSQL, pCallback, pParameters);
	}

	protected String createQuery(List<String> columns, List<String> tables, List<String> conditions, List<String> orderBy,
			List<String> groupBy) {

		// no columns selects all
		List<String> noEmptyColumns = columns;
		// Example: empty columns, tables ["t"] and empty other lists yield "select * from t;".
		if (noEmptyColumns.size() == 0) {
			noEmptyColumns = new ArrayList<String>(Collections.singletonList("*"));
		}

		final String columnNames = TextUtils.join(", ", noEmptyColumns);
		final String tableNames = TextUtils.join(", ", tables);
		final String whereClause = TextUtils.join(" and ", conditions);
		final String orderByClause = TextUtils.join(", ", orderBy);
		final String groupByClause = TextUtils.join(", ", groupBy);

		String sql = "select " + columnNames + " from " + tableNames;

		if ((whereClause != null) && (whereClause.length() > 0)) {
			sql += " where " + whereClause;
		}

		if ((groupByClause != null) && (groupByClause.length() > 0)) {
			sql += " group by " + groupByClause;
		}

		if ((orderByClause != null) && (orderByClause.length() > 0)) {
			sql += " order by " + orderByClause;
		}

		sql += ";";

		return sql;
	}

	protected String createQuery(Set<String> columns, Set<String> tables, Set<String> conditions, Set<String> orderBy,
			Set<String> groupBy) {
		return createQuery(new ArrayList<String>(columns), new ArrayList<String>(tables), new ArrayList<String>(conditions),
				new ArrayList<String>(orderBy), new ArrayList<String>(groupBy));
	}
}
