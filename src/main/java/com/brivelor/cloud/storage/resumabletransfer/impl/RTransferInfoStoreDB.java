/*
 * Keeps one SQLite database handle for the whole process, reached through getInstance(). init()
 * must run before insert, update, delete or query, because each of them uses the handle, which
 * stays null until init() opens it. init() opens or creates the database file and the table on its
 * first call. The four data methods hand their arguments to SQLiteDatabase, always on the same
 * fixed table.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The SQLite table behind RTransferInfoStore: one row a stored transfer, direction 0 for an
 * upload and 1 for a download.
 */
public class RTransferInfoStoreDB {

    private static final String TABLE = "rtransfer_info";

    /**
     * Created when the class loads, so every getInstance() call returns this one object.
     */
    private static final RTransferInfoStoreDB INSTANCE = new RTransferInfoStoreDB();

    /**
     * Null until init(); a data method called before then throws NullPointerException.
     */
    private SQLiteDatabase db;

    public static RTransferInfoStoreDB getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized together with the null check so that two threads calling init() at once open
     * only one handle; later calls ignore their context.
     */
    public synchronized void init(Context context) {
        if (db == null) {
            db = context.openOrCreateDatabase("rtransfer.db", Context.MODE_PRIVATE, null);
            // IF NOT EXISTS lets a reopened database keep the transfers it already stores.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "holder_uri TEXT NOT NULL, "
                    + "direction INTEGER NOT NULL, "
                    + "completed_size INTEGER, "
                    + "total_size INTEGER, "
                    + "file_modified_time INTEGER, "
                    + "source_file_path TEXT, "
                    + "dest_file_path TEXT, "
                    + "upload_id TEXT, "
                    + "etag TEXT, "
                    + "initiator_uri TEXT)");
        }
    }

    public long insert(ContentValues values) {
        // Gives the new row's _id, or -1 when SQLite could not insert the row.
        return db.insert(TABLE, null, values);
    }

    public int update(ContentValues values, String whereClause, String[] whereArgs) {
        // Gives the number of rows changed; a null whereClause changes every row.
        return db.update(TABLE, values, whereClause, whereArgs);
    }

    public int delete(String whereClause, String[] whereArgs) {
        // Gives the number of rows deleted; a null whereClause deletes every row.
        return db.delete(TABLE, whereClause, whereArgs);
    }

    public Cursor query(String selection, String[] selectionArgs) {
        // Null columns and no ordering: every column, in an order SQLite chooses; the caller must
        // close the cursor.
        return db.query(TABLE, null, selection, selectionArgs, null, null, null);
    }
}
