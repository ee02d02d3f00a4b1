/*
 * Stores and reads per-user JSON strings in the app's SQLite tables through the shared
 * GalridexDbHelper. Every method opens the handle with openDatabase and releases it with
 * closeDatabase, which keeps the helper's counter balanced. Reads return an empty string when no
 * row matches. Writes run in a transaction that is rolled back on any exception; the exception is
 * printed and -1 or the partial result is returned. The downloaded-book lookup combines these
 * tables with a scan of the per-user download folder.
 */
package com.galridex.reader.datamanagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galridex.reader.utility.SessionUtility;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalridexDbUtility {

    /**
     * Removes the book content row whose key equals bookId exactly, so keys with suffixes such as
     * "_toc" or "_css" are not touched.
     */
    public static boolean deleteBookDataRow(String bookId, Context context) {
        String where = "book_content_id = ?";
        SQLiteDatabase db = GalridexDbHelper.getInstance(context).openDatabase();
        try {
            db.beginTransaction();
            db.delete("GalridexBookContentTable", where, new String[]{bookId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached and otherwise
            // rolls back; it sits in finally so the handle is also released on failure.
            db.endTransaction();
            GalridexDbHelper.getInstance(context).closeDatabase();
        }

        return false;
    }

    public static String loadBookTocFromDb(String bookId, Context context) {
        String bookToc = "";
        SQLiteDatabase db = GalridexDbHelper.getInstance(context).openDatabase();


        // The table of contents is stored under the book id plus a suffix, so "b42" is looked up
        // as "b42_toc".
        bookId = bookId + "_toc";

        Cursor cursor = db.query("GalridexBookContentTable", new String[]{"book_content_json"},
                "book_content_id=?", new String[]{bookId}, null, null, null);

        if (null != cursor && cursor.getCount() > 0) {
            // A new cursor is positioned before the first row; only the first matching row is
            // read.
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex("book_content_json");
            bookToc = cursor.getString(idx);
        }
        if (null != cursor) {
            cursor.close();
        }
        GalridexDbHelper.getInstance(context).closeDatabase();
        return bookToc;
    }


    /**
     * Returns the user's stored course JSON, or "" when the user has no row.
     */
    public static String getMyCoursesJsonFromDb(String userId, Context context) {
        String mycourse = "";
        SQLiteDatabase db = GalridexDbHelper.getInstance(context).openDatabase();
        Cursor cursor = db.query("GalridexMyCoursesTable", new String[]{"my_courses_json"},
                "user_id=?", new String[]{userId}, null, null, null);

        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex("my_courses_json");
            mycourse = cursor.getString(idx);
        }
        if (null != cursor) {
            cursor.close();
        }
        GalridexDbHelper.getInstance(context).closeDatabase();
        return mycourse;
    }


    /**
     * Same lookup as getMyCoursesJsonFromDb, but on the package courses table, which uses the same
     * my_courses_json column.
     */
    public static String getMyPackageCoursesJsonFromDb(String userId, Context context) {
        String mycourse = "";
        SQLiteDatabase db = GalridexDbHelper.getInstance(context).openDatabase();
        Cursor cursor = db.query("GalridexMyPackageCoursesTable", new String[]{"my_courses_json"},
                "user_id=?", new String[]{userId}, null, null, null);

        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex("my_courses_json");
            mycourse = cursor.getString(idx);
        }
        if (null != cursor) {
            cursor.close();
        }
        GalridexDbHelper.getInstance(context).closeDatabase();
        return mycourse;
    }


    /**
     * Upsert by user: the row is updated first and inserted only if no row matched. The result is
     * the number of updated rows (for example 1 for a known user), or the new row id for an
     * insert, or -1 if the insert or transaction failed.
     */
    public static long insertUpdateMyPackageCoursesTable(String userId, Context context, String data) {
        SQLiteDatabase db = GalridexDbHelper.getInstance(context).openDatabase();
        String where = "user_id=?";
        ContentValues values = new ContentValues();
        values.put("my_courses_json", data);
        long resp = -1;
        try {
            db.beginTransaction();
            resp = db.update("GalridexMyPackageCoursesTable", values, where, new String[]{userId});
            if (resp == 0) {
                // user_id is added only for the insert, because the update already selects the row
                // by that value.
                values.put("user_id", userId);
                resp = db.insert("GalridexMyPackageCoursesTable", null, values);
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            GalridexDbHelper.getInstance(context).closeDatabase();
        }

        return resp;
    }


    /**
     * Same update-then-insert as insertUpdateMyPackageCoursesTable, applied to the courses table.
     */
    public static long insertUpdateMyCoursesTable(String userId, Context context, String data) {
        SQLiteDatabase db = GalridexDbHelper.getInstance(context).openDatabase();
        String where = "user_id=?";
        ContentValues values = new ContentValues();
        values.put("my_courses_json", data);
        long resp = -1;
        try {
            db.beginTransaction();
            resp = db.update("GalridexMyCoursesTable", values, where, new String[]{userId});
            if (resp == 0) {
                values.put("user_id", userId);
                resp = db.insert("GalridexMyCoursesTable", null, values);
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            GalridexDbHelper.getInstance(context).closeDatabase();
        }

        return resp;
    }


    /**
     * Returns the library JSON stored for the user, or "" when there is none.
     */
    public static String getLibraryBooksDataFromDb(String userId, Context context) {
        String LibraryBooksjson = "";
        SQLiteDatabase db = GalridexDbHelper.getInstance(context).openDatabase();
        Cursor cursor = db.query("GalridexLibraryBooksTable", new String[]{"library_book_json"},
                "user_id=?", new String[]{userId}, null, null, null);

        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex("library_book_json");
            LibraryBooksjson = cursor.getString(idx);
        }
        if (null != cursor) {
            cursor.close();
        }
        GalridexDbHelper.getInstance(context).closeDatabase();
        return LibraryBooksjson;
    }


    /**
     * Upsert by user on the library table, with the same return values as the other insertUpdate
     * methods.
     */
    public static long insertUpdateLibraryBooksTable(String userId, Context context, String data) {
        SQLiteDatabase db = GalridexDbHelper.getInstance(context).openDatabase();
        String where = "user_id=?";
        ContentValues values = new ContentValues();
        values.put("library_book_json", data);
        long resp = -1;
        try {
            db.beginTransaction();
            resp = db.update("GalridexLibraryBooksTable", values, where, new String[]{userId});
            if (resp == 0) {
                values.put("user_id", userId);
                resp = db.insert("GalridexLibraryBooksTable", null, values);
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            GalridexDbHelper.getInstance(context).closeDatabase();
        }

        return resp;
    }


    /**
     * Rows are keyed by both user and subject name, so each subject has its own JSON string.
     */
    public static String getSubjectWiseBooksDataFromDb(String userId, Context context, String subjectName) {
        String subjectWiseBooksjson = "";
        SQLiteDatabase db = GalridexDbHelper.getInstance(context).openDatabase();
        Cursor cursor = db.query("GalridexSubjectWiseBooksTable", new String[]{"subject_json"},
                "user_id=? AND subject_name=?", new String[]{userId, subjectName}, null, null, null);

        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex("subject_json");
            subjectWiseBooksjson = cursor.getString(idx);
        }
        if (null != cursor) {
            cursor.close();
        }


        GalridexDbHelper.getInstance(context).closeDatabase();
        return subjectWiseBooksjson;
    }


    /**
     * Collects book ids from every subject row of the user. It keeps the ids that have a
     * "<id>_css" content row, then adds the name of each entry in the user's download folder. All
     * database work is done before the handle is released, and the folder scan runs after that.
     */
    public static ArrayList<String> getDownloadedBookListByUserId(String userId, Context context) {
        SQLiteDatabase db = GalridexDbHelper.getInstance(context).openDatabase();

        Cursor cursor = db.query("GalridexSubjectWiseBooksTable", new String[]{"subject_json"},
                "user_id=?", new String[]{userId}, null, null, null);
        ArrayList<String> array = new ArrayList<>();
        ArrayList<String> bookList = new ArrayList<>();

        if (null != cursor && cursor.getCount() > 0) {
            // Starting from before the first row, moveToNext visits each row in turn.
            while (cursor.moveToNext()) {
                String jsonString = cursor.getString(cursor.getColumnIndex("subject_json"));

                // Empty JSON strings are skipped rather than parsed.
                if (jsonString.length() > 0) {
                    ArrayList<String> temp = getBookIdFromSubjectWiseBooksJson(jsonString);
                    array.addAll(temp);
                }
            }
        }
        if (null != cursor) {
            cursor.close();
        }


        if (array.size() > 0) {
            String[] contentProjection = {"book_content_id"};

            // A book counts as downloaded when its "_css" content row exists
            for (int i = 0; i < array.size(); i++) {
                // One query per candidate id: for ids "b1" and "b2" this checks "b1_css" and then
                // "b2_css".
                Cursor contentCursor = db.query("GalridexBookContentTable", contentProjection,
                        "book_content_id=?", new String[]{array.get(i) + "_css"}, null, null, null);
                if (null != contentCursor && contentCursor.getCount() > 0) {
                    bookList.add(array.get(i));
                }
                if (null != contentCursor) {
                    contentCursor.close();
                }
            }
        }
        // Released only after the content checks, because they reuse the same handle.
        GalridexDbHelper.getInstance(context).closeDatabase();


        // An empty base path skips the folder scan, so only the ids found in the database are
        // returned.
        String basePath = SessionUtility.getInstance(context).getDownloadedBooksBasePath("");

        if (basePath.length() > 0) {

            File directory = new File(basePath + "/" + userId);

            // listFiles returns null when the folder does not exist or is not a directory, which
            // the next check handles.
            File[] files = directory.listFiles();

            if (files != null && files.length > 0) {
                for (File file : files) {
                    String bId = file.getName();
                    if (bId.endsWith(".spk")) {
                        // Drops the four-character ".spk" extension, so "b7.spk" becomes "b7".
                        bId = bId.substring(0, bId.length() - 4);
                        bookList.add(bId);
                    } else {
                        // Any other entry, including subfolders, is added under its full name.
                        bookList.add(bId);
                    }
                }
            }
        }

        return bookList;
    }


    /**
     * Expects a top-level "data" array whose items hold an "id" inside "galridex:resource"; a
     * malformed item stops parsing and the ids read so far are returned.
     */
    private static ArrayList<String> getBookIdFromSubjectWiseBooksJson(String jsonString) {
        ArrayList<String> bookIdList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray temp = jsonObject.getJSONArray("data");
            for (int i = 0; i < temp.length(); i++) {
                // A missing "galridex:resource" or "id" throws JSONException and ends the loop at
                // that item.
                String bookId = temp.getJSONObject(i).getJSONObject("galridex:resource").getString("id");
                bookIdList.add(bookId);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bookIdList;
    }


    /**
     * Appends a new row on every call, with no lookup for an existing one; returns the new row id
     * or -1.
     */
    public static long saveDataInNotificationTable(Context context, String json) {
        SQLiteDatabase db = GalridexDbHelper.getInstance(context).openDatabase();

        ContentValues values = new ContentValues();
        values.put("data_json", json);
        long resp = -1;
        try {
            db.beginTransaction();
            resp = db.insert("GalridexNotificationTable", null, values);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            GalridexDbHelper.getInstance(context).closeDatabase();
        }

        return resp;
    }


    /**
     * Returns up to 12 notification JSON strings, newest first by _id, with empty strings left
     * out.
     */
    public static ArrayList<String> getNotificationsFromDb(Context context, int page) {
        SQLiteDatabase db = GalridexDbHelper.getInstance(context).openDatabase();
        // page is added to the order clause as a row offset, not a page number: 0 returns rows 1
        // to 12 and 12 returns rows 13 to 24.
        Cursor cursor = db.query("GalridexNotificationTable", new String[]{"data_json"},
                null, null, null, null, "_id DESC LIMIT 12 OFFSET " + page);

        ArrayList<String> jsonArrayList = new ArrayList<>();


        if (null != cursor && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String jsonString = cursor.getString(cursor.getColumnIndex("data_json"));
                if (jsonString.length() > 0) {
                    jsonArrayList.add(jsonString);
                }
            }
        }
        if (null != cursor) {
            cursor.close();
        }
        // The shared handle is released here, keeping the open counter balanced.
        GalridexDbHelper.getInstance(context).closeDatabase();
        return jsonArrayList;
    }
}
