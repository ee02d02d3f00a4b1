package com.galridex.reader.datamanagers;

import android.database.sqlite.SQLiteDatabase;

/**
 * Received notifications, one JSON row each; _id gives the order of arrival. Added in
 * database version 3.
 */
public class GalridexNotificationTable {

    private static final String TABLE_NAME = "GalridexNotificationTable";
    private static final String KEY_ID = "_id";
    private static final String KEY_DATA_JSON = "data_json";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_DATA_JSON + " TEXT"
                + ");");
    }

    /**
     * The table first appears in version 3, so an upgrade from an older version creates it;
     * any older copy of it is dropped first.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 3) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}
