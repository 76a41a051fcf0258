/*
 * Opens one SQLite database for a subclass and caches that connection until it is closed.
 * getWritableDatabase picks where the database lives: an external-storage copy, a fixed folder
 * under the app data directory, or an in-memory database when no name is given. Inside a
 * transaction it calls the subclass's onCreate when the stored version is 0, then sets the version
 * to 1. If opening or setup raises SQLiteException, it falls back to a private database created
 * through the context and runs onCreate again. Both public methods synchronize on the instance,
 * and the initializing flag blocks close() and reentrant opens while setup runs.
 */
package com.garrirex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import com.garrirex.util.AppLog;
import com.garrirex.util.AppUtil;

import java.io.File;

public abstract class DbHandler {
    private static final String tag = DbHandler.class.getSimpleName();
    private final Context context;
    private final SQLiteDatabase.CursorFactory cursorFactory;
    private SQLiteDatabase database = null;
    /**
     * True only while getWritableDatabase is building a connection; both the success and failure
     * paths reset it, so later calls are not locked out.
     */
    private boolean initializing = false;
    private final String name;
    /**
     * Schema version written to every database this class opens; a stored version that differs
     * from it triggers the setup block.
     */
    private final int version = 1;

    /**
     * No cursor factory is supplied, so every open call uses the default cursors.
     */
    public DbHandler(Context context, String dbName) {
        this.context = context;
        name = dbName;
        cursorFactory = null;
    }

    /**
     * Called inside an open transaction on the new database; it must not call back into
     * getWritableDatabase, which would throw while initializing is set.
     */
    public abstract void onCreate(SQLiteDatabase db);

    /**
     * Throws if called during setup, for example from onCreate; otherwise it drops the cached
     * connection so the next getWritableDatabase reopens it. With nothing open it does nothing.
     */
    public final synchronized void close() {
        if (initializing) {
            throw new IllegalStateException("Closed during initialization");
        }

        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }

    public final synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db;
        // Reuses the cached connection unless it is missing, closed or read-only; a read-only
        // connection is replaced.
        if (database == null || !database.isOpen() || database.isReadOnly()) {
            if (initializing) {
                throw new IllegalStateException("getWritableDatabase called recursively");
            }
            db = null;
            try {
                try {
                    initializing = true;
                    if (name == null) {
                        db = SQLiteDatabase.create(null);
                    } else {
                        File dbFile;
                        // Use the copy on external storage if there is one, else the app's private databases folder
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            // The external data path is joined straight to the name, with no
                            // separator added.
                            dbFile = new File(AppUtil.getExternalDataPath(context) + name);
                            if (!dbFile.exists()) {
                                dbFile = new File("/data/data/com.hooge.learn.language.ecdict/databases/" + name);
                            }
                        } else {
                            dbFile = new File("/data/data/com.hooge.learn.language.ecdict/databases/" + name);
                        }
                        db = SQLiteDatabase.openOrCreateDatabase(dbFile.getPath(), cursorFactory);
                    }
                    int version = db.getVersion();
                    AppLog.info("DbHandler", "version =" + version + " ,mNewVersion =" + this.version);
                    // Example: a new file reports 0, so onCreate runs and the version becomes 1; a
                    // file already at 1 skips this block; one at 2 is set back to 1 without
                    // onCreate.
                    if (version != this.version) {
                        db.beginTransaction();
                        try {
                            if (version == 0) {
                                onCreate(db);
                            }
                            db.setVersion(this.version);
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }
                } catch (SQLiteException ex) {
                    // Fall back to a database created through the context, closing the file opened
                    // above if there is one
                    if (db != null) {
                        db.close();
                    }
                    db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, cursorFactory);
                    db.beginTransaction();
                    try {
                        onCreate(db);
                        // This version is the field, which is 1, because the local read in the try
                        // block is out of scope here.
                        db.setVersion(version);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            } catch (Throwable ex) {
                // Any failure, including one in the fallback, clears the flag and closes the
                // half-opened database before rethrowing, and leaves the previous cached
                // connection in place.
                initializing = false;
                if (db != null) {
                    db.close();
                }
                throw ex;
            }

            initializing = false;
            // Closes the connection being replaced, for example a read-only one, and ignores
            // errors so the new one is still installed.
            if (database != null) {
                try {
                    database.close();
                } catch (Exception ex) {
                }
            }
            database = db;
        }
        return database;
    }
}
