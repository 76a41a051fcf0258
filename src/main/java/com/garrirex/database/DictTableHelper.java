/*
 * Supplies the dictionary schema to DbHandler: the prefix given at construction names the database
 * and also chooses which table set onCreate builds. For ".e2c" or ".c2e", compared without regard
 * to case, onCreate creates 26 tables, one for each letter a to z. Each table has a word VARCHAR
 * column and description and sentence BLOB columns. Any other prefix gets no tables. DbHandler
 * calls onCreate inside a transaction, either on a fresh file whose version is 0 or, after an open
 * failure, on a database created through the context.
 */
package com.garrirex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class DictTableHelper extends DbHandler {
    /**
     * The constructor always replaces this initial value with its argument; only onCreate reads
     * the field.
     */
    private String prefix = ".e2c";

    public DictTableHelper(Context context,String prefix) {
        // The prefix is also the database name, so ".e2c" opens a file named ".e2c" in whichever
        // folder DbHandler picks.
        super(context, prefix);
        this.prefix = prefix;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // The match ignores case, so ".E2C" also selects this branch.
        if (prefix.equalsIgnoreCase(".e2c")) {
            // Each table name is the prefix without its dot, then an underscore and one letter,
            // e.g. e2c_a. IF NOT EXISTS lets the fallback path rerun these statements on a file
            // that already has the tables without an error.
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_a (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_b (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_c (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_d (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_e (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_f (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_g (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_h (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_i (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_j (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_k (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_l (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_m (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_n (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_o (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_p (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_q (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_r (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_s (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_t (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_u (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_v (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_w (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_x (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_y (word VARCHAR,description BLOB,sentence BLOB);");
            // Last table of this set. Only letters a to z are created, so a table name outside
            // e2c_a to e2c_z does not come from this method.
            db.execSQL("CREATE TABLE IF NOT EXISTS e2c_z (word VARCHAR,description BLOB,sentence BLOB);");
        } else if (prefix.equalsIgnoreCase(".c2e")){
            // e.g. c2e_a; as above, tables that already exist are left unchanged.
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_a (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_b (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_c (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_d (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_e (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_f (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_g (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_h (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_i (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_j (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_k (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_l (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_m (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_n (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_o (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_p (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_q (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_r (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_s (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_t (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_u (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_v (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_w (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_x (word VARCHAR,description BLOB,sentence BLOB);");
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_y (word VARCHAR,description BLOB,sentence BLOB);");
            // No else branch follows: any other prefix creates nothing, yet DbHandler still sets
            // the version to 1, so onCreate is not called again for that file.
            db.execSQL("CREATE TABLE IF NOT EXISTS c2e_z (word VARCHAR,description BLOB,sentence BLOB);");
        }
    }
}
