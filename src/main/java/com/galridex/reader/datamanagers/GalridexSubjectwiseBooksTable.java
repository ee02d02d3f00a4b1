package com.galridex.reader.datamanagers;

import android.database.sqlite.SQLiteDatabase;

/**
 * Cache of the books of one subject, one row per user and subject name.
 */
public class GalridexSubjectwiseBooksTable {

    private static final String TABLE_NAME = "GalridexSubjectWiseBooksTable";
    private static final String KEY_ID = "_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_SUBJECT_NAME = "subject_name";
    private static final String KEY_SUBJECT_JSON = "subject_json";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_USER_ID + " TEXT NOT NULL, "
                + KEY_SUBJECT_NAME + " TEXT, "
                + KEY_SUBJECT_JSON + " TEXT"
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
