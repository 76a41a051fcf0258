/*
 * Runs word lookups against named dictionary tables in one database opened through
 * DictTableHelper. open() must be called first: it fetches the helper's writable connection and
 * stores it, and every query method reads from that stored reference. Each query returns a cursor
 * with the word column aliased to _id. User text is bound as parameters and table names are
 * quoted; an empty trimmed search uses a fixed literal pattern instead. close() closes the
 * helper's connection and clears the opened flag.
 */
package com.garrirex.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.garrirex.util.AppLog;

public final class DictQuery {
    private SQLiteDatabase database;
    private DictTableHelper helper;
    /**
     * Set by open and cleared by close; isOpen reports this flag, not the connection's own state.
     */
    private boolean opened = false;

    public DictQuery(Context context, String prefix) {
        this.helper = new DictTableHelper(context, prefix);
    }

    // Doubles single quotes so the text can sit inside an SQL string literal
    private static String escape(String text) {
        return text.replace("'", "''");
    }

    // Quotes a table name so it is read as a single identifier
    private static String quoteName(String name) {
        // Example: e2c_a becomes "e2c_a", and a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public final void close() {
        // The stored database reference is kept after this, so open() must be called again before
        // any query.
        this.helper.close();
        this.opened = false;
    }

    /**
     * text must be non-null. Returns up to 60 rows whose word starts with text or, when altText is
     * non-empty, with either string; on SQLiteException it returns null instead of throwing.
     */
    public final Cursor searchWords(String text, String altText, String tableName)
            throws SQLException {
        try {
            String trimmed = text.trim();
            String orderBy = "word";
            String whereClause = "";
            String[] args = null;
            if (trimmed.equals("")) {
                whereClause = " word like '%weikong%' ";
            } else {
                if (!TextUtils.isEmpty(altText)) {
                    altText = altText.trim();
                    whereClause = " word like ? || '%' OR word like ? || '%' ";
                    // Ordering strips the search strings out of each word, so closer matches come
                    // first: for text "ab", the words ab, abc and abd get keys "", "c" and "d".
                    orderBy = "replace(replace(word,?,''),?,'')";
                    // Arguments bind in placeholder order: the two WHERE values first, then the
                    // two ORDER BY values.
                    args = new String[] { trimmed, altText, trimmed, altText };
                } else {
                    whereClause = " word like ? || '%' ";
                    orderBy = "replace(word,?,'')";
                    args = new String[] { trimmed, trimmed };
                }
            }

            // COLLATE NOCASE applies to the ORDER BY key; limit 0,60 means offset 0 and at most 60
            // rows.
            String query = "SELECT word AS _id , description ,sentence FROM " + quoteName(tableName) + " WHERE " + whereClause
                    + " ORDER BY " + orderBy + " COLLATE NOCASE limit 0,60 ";
            AppLog.info("DailyEnglish", "querySql=" + query);
            return database.rawQuery(query, args);
        } catch (SQLiteException ex) {
            return null;
        }
    }

    public final boolean isOpen() {
        return this.opened;
    }

    /**
     * Returns at most one row whose word equals the trimmed text; a null text throws before any
     * query runs.
     */
    public final Cursor queryExact(String text, String tableName) throws SQLException {
        text = text.trim();

        String whereClause;
        String[] args = null;
        if (text.equals("")) {
            whereClause = "word = 'weikong' ";
        } else {
            whereClause = "word = ? ";
            args = new String[] { text };
        }

        String query = "SELECT word AS _id , description ,sentence FROM " + quoteName(tableName) + " WHERE " + whereClause
                + "limit 0,1 ";
        AppLog.info("DailyEnglish", "querySql=" + query);
        return this.database.rawQuery(query, args);
    }

    /**
     * Non-empty text is matched by equality and returns at most one row; empty text uses LIKE on
     * the fixed literal with no wildcards.
     */
    public final Cursor queryLike(String text, String tableName)
            throws SQLException {
        String trimmed = text.trim();
        String whereClause = "";
        String[] args = null;
        if (trimmed.equals("")) {
            whereClause = "word like 'weikong' ";
        } else {
            whereClause = "word = ? ";
            args = new String[] { trimmed };
        }
        String query = "SELECT word AS _id , description , sentence FROM " + quoteName(tableName) + " WHERE " + whereClause
                + " limit 0,1 ";
        AppLog.info("DailyEnglish", "querySql=" + query);
        return this.database.rawQuery(query, args);
    }

    /**
     * Returns up to 40 words that start with the trimmed text; there is no ORDER BY, so SQLite
     * decides the row order.
     */
    public final Cursor queryPrefix(String text, String tableName) throws SQLException {
        String trimmed = text.trim();
        String whereClause = "";
        String[] args = null;
        if (trimmed.equals("")) {
            whereClause = " word like '%weikong%' ";
        } else {
            whereClause = " word like ? || '%' ";
            args = new String[] { trimmed };
        }
        String query = "SELECT word AS _id , description , sentence FROM " + quoteName(tableName) + " WHERE " + whereClause
                + " limit 0,40 ";
        AppLog.info("DailyEnglish", "querySql=" + query);
        return this.database.rawQuery(query, args);
    }
    /**
     * Opens or reuses the helper's connection and returns this, so calls can be chained, e.g. new
     * DictQuery(ctx, ".e2c").open().
     */
    public final DictQuery open() throws SQLException {
        this.database = this.helper.getWritableDatabase();
        this.opened = true;
        return this;
    }
}
