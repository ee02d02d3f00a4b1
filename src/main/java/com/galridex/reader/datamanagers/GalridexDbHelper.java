/*
 * Keeps one shared SQLiteOpenHelper for the app's database at schema version 3 and
 * reference-counts a single writable handle so that many callers can share it. Each openDatabase
 * call must be paired with one closeDatabase call; the handle opens on the first open and closes
 * only when the count drops back to zero. On a fresh install onCreate builds every table; on a
 * version change onUpgrade picks the table upgrades by the target version.
 */
package com.galridex.reader.datamanagers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GalridexDbHelper extends SQLiteOpenHelper {

    /**
     * Process-wide singleton, created lazily under the class lock in getInstance.
     */
    private static GalridexDbHelper sInstance;
    /**
     * Number of callers holding mDatabase; the handle is opened when it goes from 0 to 1 and
     * closed when it returns to 0.
     */
    private int mOpenCounter = 0;
    private SQLiteDatabase mDatabase;

    /**
     * The constructor of class GalridexDbHelper ,to create the database for galridex app and creating tables
     *
     * @param context
     */
    public GalridexDbHelper(Context context) {
        // SQLiteOpenHelper compares this version 3 with the stored one to decide whether onCreate
        // or onUpgrade runs.
        super(context, GalridexDbConstants.GALRIDEX_DATABASE_NAME, null, 3);
    }

    public static synchronized GalridexDbHelper getInstance(Context context) {
        if (sInstance == null) {
            // Holds the application context rather than the caller's, so the singleton does not
            // keep the caller's context alive.
            sInstance = new GalridexDbHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        // Both methods are synchronized on the helper, so the counter and the handle change
        // together.
        mOpenCounter++;
        if (mOpenCounter == 1) {
            // Opening new database
            mDatabase = getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        mOpenCounter--;
        if (mOpenCounter == 0 && mDatabase != null && mDatabase.isOpen()) {
            // Closing database
            mDatabase.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        GalridexMyCoursesTable.onCreate(db);
        GalridexMyPackageCoursesTable.onCreate(db);
        GalridexBookContentTable.onCreate(db);
        GalridexLibraryBooksTable.onCreate(db);
        GalridexLibraryAssessmentsTable.onCreate(db);
        GalridexSubjectwiseBooksTable.onCreate(db);
        GalridexNotificationTable.onCreate(db);//added in version 3
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Chooses work by target version, not by the old one: going from 1 to 3 runs the
        // notification upgrade plus the package courses upgrade, while going from 2 to 3 runs only
        // the notification upgrade.
        switch (newVersion) {
            case 1:
                GalridexMyCoursesTable.onUpgrade(db, oldVersion, newVersion);
                GalridexBookContentTable.onUpgrade(db, oldVersion, newVersion);
                GalridexLibraryBooksTable.onUpgrade(db, oldVersion, newVersion);
                GalridexLibraryAssessmentsTable.onUpgrade(db, oldVersion, newVersion);
                GalridexSubjectwiseBooksTable.onUpgrade(db, oldVersion, newVersion);
                break;
            case 2:
                GalridexMyPackageCoursesTable.onUpgrade(db, oldVersion, newVersion);
                break;
            case 3:
                GalridexNotificationTable.onUpgrade(db, oldVersion, newVersion);
                if (oldVersion == 1) {
                    GalridexMyPackageCoursesTable.onUpgrade(db, oldVersion, newVersion);
                }
                break;
            default:
                break;
        }

    }
}
