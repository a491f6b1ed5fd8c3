/*
 * Creates and versions a local SQLite store with one table, anpacket, holding an integer rowid
 * key, a time value, a target URL and the packet text. On any version change, up or down, the
 * table is dropped and rebuilt, so stored rows are lost.
 */
package org.piwik.sdk.dispatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PacketStoreDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "PacketStore.db";

    private static final String TEXT_TYPE = " TEXT";
    private static final String LONG_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";
    private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS anpacket";
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE anpacket (" +
                    "_id INTEGER PRIMARY KEY," +
                    "rtime" + LONG_TYPE + COMMA_SEP +
                    "targeturl" + TEXT_TYPE + COMMA_SEP +
                    "packet" + TEXT_TYPE +
                    " )";
    public static final int DATABASE_VERSION = 1;

    public PacketStoreDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade policy: discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades reuse the upgrade path; without this override SQLiteOpenHelper throws when
        // the stored version is newer than DATABASE_VERSION.
        onUpgrade(db, oldVersion, newVersion);
    }
}
