package com.galridex.reader.datamanagers;

import android.database.sqlite.SQLiteDatabase;

/**
 * Cache of the course list of a package, one row per package id (kept in the user_id column).
 * Added in database version 2.
 */
public class GalridexMyPackageCoursesTable {

    private static final String TABLE_NAME = "GalridexMyPackageCoursesTable";
    private static final String KEY_ID = "_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_MY_COURSES_JSON = "my_courses_json";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_USER_ID + " TEXT NOT NULL, "
                + KEY_MY_COURSES_JSON + " TEXT"
                + ");");
    }

    /**
     * The table first appears in version 2, so an upgrade from an older version creates it;
     * any older copy of it is dropped first.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
