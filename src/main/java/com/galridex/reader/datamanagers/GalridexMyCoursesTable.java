package com.galridex.reader.datamanagers;

import android.database.sqlite.SQLiteDatabase;

/**
 * Cache of the "My Courses" response JSON, one row per user.
 */
public class GalridexMyCoursesTable {

    private static final String TABLE_NAME = "GalridexMyCoursesTable";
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
     * The table only caches server data, so an upgrade drops it and creates it again.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
