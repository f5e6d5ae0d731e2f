/*
 * Opens one SQLite database file and builds its tables from a caller-supplied list of statements
 * the first time the file is created. Every writable connection switches on foreign-key
 * enforcement as it opens, and onUpgrade brings older files forward by adding columns. readAll
 * turns a cursor into a list of string-valued rows for subclasses to hand back to their callers.
 */
package com.vallalor.tti.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper implements DatabaseSchema {

    /**
     * Run in array order by onCreate, which fires only when the file does not exist yet; edits
     * here never reach an existing database, which changes only through onUpgrade.
     */
    private final String[] schemaStatements;


    public DatabaseHelper(Context context, String name, int version, String[] schemaStatements) {
        super(context, name, null, version);

        this.schemaStatements = schemaStatements;
    }

    /**
     * Walks the cursor from the first row to the last, storing each column under its name as a
     * string and SQL NULL as an empty string, so callers cannot tell NULL from empty text. A
     * cursor with no rows gives null, not an empty list; the cursor is moved but left open for the
     * caller to close.
     */
    protected ArrayList<ContentValues> readAll(Cursor cursor) {
        if (cursor.getCount() > 0) {
            ArrayList<ContentValues> vals = new ArrayList<ContentValues>();
            cursor.moveToFirst();
            if (cursor.isFirst()) {
                do {
                    int noCols = cursor.getColumnCount();
                    ContentValues val = new ContentValues();
                    for (int i = 0; i < noCols; i++) {
                        if (cursor.getColumnName(i) != null) {
                            if (cursor.getString(i) != null) {
                                val.put(cursor.getColumnName(i), cursor.getString(i));
                            } else {
                                val.put(cursor.getColumnName(i), "");
                            }
                        }
                    }
                    vals.add(val);
                } while (cursor.moveToNext());
            }
            return vals;
        }
        return null;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String schemaStatement : this.schemaStatements) {
            db.execSQL(schemaStatement);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // SQLite leaves foreign keys off on each new connection, so without this the schema's
            // ON DELETE CASCADE rules would not remove a project's measurement rows; read-only
            // connections skip it.
            db.execSQL("PRAGMA FOREIGN_KEYS=ON");
        }

    }

    /**
     * Each migration step runs when the old version is below its version and the new one reaches
     * it, so a jump such as 1 to 3 runs both steps in order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String log = "onUpgrade: oldVersion: " + oldVersion + " newVersion: " + newVersion;

        if (oldVersion < 2 && newVersion >= 2) {
            // Existing project rows read 0 in the new column.
            db.execSQL("ALTER TABLE Projects ADD COLUMN accessedTimestamp LONG DEFAULT 0");
        }

        // Both tables get the column with default 0, so recordings saved before the upgrade report
        // a length of 0.
        if(oldVersion < 3 && newVersion >= 3){
            String sqlStatement = "ALTER TABLE HeadPhones ADD COLUMN length INTEGER DEFAULT 0";

            db.execSQL(sqlStatement);

            sqlStatement = "ALTER TABLE Scope ADD COLUMN length INTEGER DEFAULT 0";

            db.execSQL(sqlStatement);

            log = "onUpgrade: executed: " + sqlStatement;
        }
    }
}
