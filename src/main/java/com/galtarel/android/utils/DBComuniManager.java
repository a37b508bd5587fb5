/*
 * Builds and queries a local SQLite table of comuni with their coordinates. SQLiteOpenHelper runs
 * onCreate the first time the database is opened, which creates the table and inserts one row for
 * each CSV line, and createDatabase forces that first open. After that, openDatabase keeps a
 * readable handle in mDataBase, searchComune runs prefix queries on it and closeDataBase releases
 * it, so openDatabase has to come before any search.
 */
package com.galtarel.android.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Local SQLite database of Italian comuni. It is created once and filled from the asset
 * comuni.csv, one "name;lat;lng" per line.
 */
public class DBComuniManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "comuni.db";
    private static final String TABLE = "comuni";

    private final Context mContext;
    private SQLiteDatabase mDataBase;

    public DBComuniManager(Context context) {
        // Version 1; raising it makes the helper call onUpgrade, which drops the table and
        // rebuilds it from the asset.
        super(context, DB_NAME, null, 1);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, lat REAL, lng REAL, name TEXT)");
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open("comuni.csv"), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line splits on ";" into name, latitude and longitude, e.g.
                    // "Roma;41.9;12.5" inserts name Roma, lat 41.9, lng 12.5.
                    String[] fields = line.split(";");
                    ContentValues values = new ContentValues();
                    values.put("name", fields[0]);
                    values.put("lat", Double.parseDouble(fields[1]));
                    values.put("lng", Double.parseDouble(fields[2]));
                    db.insert(TABLE, null, values);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // An unreadable asset fails creation with an unchecked exception, since onCreate
            // cannot throw IOException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Creates and fills the database when it does not exist yet. */
    public void createDatabase() {
        getWritableDatabase();
        close();
    }

    public void openDatabase() {
        mDataBase = getReadableDatabase();
    }

    /** Comuni whose name starts with the query, by name: columns id, lat, lng, name. */
    public Cursor searchComune(String query) {
        // The query is bound as a parameter with % appended, so "Ro" matches every name beginning
        // with Ro, sorted by name.
        return mDataBase.query(TABLE, new String[]{"id", "lat", "lng", "name"}, "name LIKE ?",
                new String[]{query + "%"}, null, null, "name");
    }

    public void closeDataBase() {
        close();
    }
}
