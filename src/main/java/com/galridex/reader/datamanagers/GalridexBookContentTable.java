package com.galridex.reader.datamanagers;

import android.database.sqlite.SQLiteDatabase;

/**
 * Stored content of a book, keyed by content id (the book id with a suffix such as "_toc" or
 * "_css").
 */
public class GalridexBookContentTable {

    private static final String TABLE_NAME = "GalridexBookContentTable";
    private static final String KEY_ID = "_id";
    private static final String KEY_BOOK_CONTENT_ID = "book_content_id";
    private static final String KEY_BOOK_CONTENT_JSON = "book_content_json";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_BOOK_CONTENT_ID + " TEXT NOT NULL, "
                + KEY_BOOK_CONTENT_JSON + " TEXT"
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
