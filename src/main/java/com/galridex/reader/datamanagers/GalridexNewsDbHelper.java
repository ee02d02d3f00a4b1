/*
 * Stores news items in a single SQLite table keyed by URL and reads them back as URL lists or
 * RSSItem objects. One process-wide helper hands out a single shared connection, and a reference
 * count decides when that connection really closes. Each static helper calls openDatabase, does
 * its work and then calls closeDatabase, so calls that overlap reuse the same handle and only the
 * last close shuts it. Every openDatabase must be matched by exactly one closeDatabase, or the
 * count drifts and the connection is either closed early or never closed.
 */
package com.galridex.reader.datamanagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galridex.reader.entities.RSSItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GalridexNewsDbHelper extends SQLiteOpenHelper {

	public static final String KEY_NEWS_URL = "news_url";
	public static final String KEY_NEWS_DESCRIPTION = "news_description";
	public static final String KEY_NEWS_TITLE = "news_title";
	public static final String KEY_NEWS_DATE = "news_date";
	public static final String KEY_NEWS_CLEAN_REGEX = "news_clean_regex";

	public static final String KEY_ID = "_id";
	/**
	 * The shared instance is created lazily by getInstance and then reused for the life of the
	 * process.
	 */
	private static GalridexNewsDbHelper sInstance;
	/**
	 * Counts openDatabase calls not yet matched by closeDatabase; the connection is opened when it
	 * goes from 0 to 1 and closed when it returns to 0.
	 */
	private int mOpenCounter = 0;
	/**
	 * Handle shared by every caller between the first open and the last close.
	 */
	private SQLiteDatabase mDatabase;
	public static String GALRIDEX_DATABASE_NAME = "GalridexNewsDb";
	public static final String GALRIDEX_NEWS_TABLE = "GalridexNewsTable";
	public static final int GALRIDEX_DATABASE_VERSION = 1;

	public GalridexNewsDbHelper(Context context) {
		super(context, GALRIDEX_DATABASE_NAME, null, GALRIDEX_DATABASE_VERSION);
	}

	/**
	 * Keeps only the application context, so the shared instance never holds a shorter-lived
	 * context passed in by a caller.
	 */
	public static synchronized GalridexNewsDbHelper getInstance(Context context) {

		if (sInstance == null) {
			sInstance = new GalridexNewsDbHelper(
					context.getApplicationContext());
		}

		return sInstance;
	}

	public synchronized SQLiteDatabase openDatabase() {

		mOpenCounter++;
		// Only the first caller opens the handle; a later caller gets the same one while the count
		// is above zero.
		if (mOpenCounter == 1) {
			mDatabase = getWritableDatabase();
		}
		return mDatabase;

	}

	public synchronized void closeDatabase() {
		mOpenCounter--;
		// Closing only at zero means one caller finishing cannot close the handle under another
		// caller that is still using it.
		if (mOpenCounter == 0 && mDatabase != null && mDatabase.isOpen()) {
			mDatabase.close();
		}

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Every data column is NOT NULL, so an insert whose values hold a null string fails, and
		// insert then returns -1 instead of a row id.
		String CREATE_GALRIDEX_NEWS_TABLE = "CREATE TABLE " + GALRIDEX_NEWS_TABLE
				+ " (" + KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_NEWS_URL
				+ " TEXT NOT NULL," + KEY_NEWS_DESCRIPTION+ " TEXT NOT NULL,"
				+ KEY_NEWS_TITLE + " TEXT NOT NULL," + KEY_NEWS_CLEAN_REGEX
				+ " TEXT NOT NULL,"
				+ KEY_NEWS_DATE + " TEXT NOT NULL" + ");";
		db.execSQL(CREATE_GALRIDEX_NEWS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + GALRIDEX_NEWS_TABLE);

		// Create tables again
		onCreate(db);

	}

	/**
	 * Returns the row _id of the item stored under newsUrl, or -1 if nothing could be written or
	 * read back; a URL already present is updated in place rather than added a second time.
	 */
	public static int insertUpdateNews(Context context, String newsUrl,
			String newsDescription, String newsDate, String newsTitle,String cleanRegex) {

		int id = -1;
		String whereClause = KEY_NEWS_URL + "=?";
		SQLiteDatabase mDatabase = GalridexNewsDbHelper.getInstance(context)
				.openDatabase();
		String[] whereArgs = new String[] { newsUrl };

		ContentValues newsValues = new ContentValues();
		newsValues.put(KEY_NEWS_DESCRIPTION, newsDescription);
		newsValues.put(KEY_NEWS_DATE, newsDate);
	    newsValues.put(KEY_NEWS_TITLE, newsTitle);
		newsValues.put(KEY_NEWS_CLEAN_REGEX,cleanRegex);
		try {
			mDatabase.beginTransaction();

			// update returns the number of matching rows, so 0 means this URL is not stored yet.
			long affected = mDatabase.update(GALRIDEX_NEWS_TABLE, newsValues,
					whereClause, whereArgs);
			if (affected == 0) {
				// The URL goes into the values only for the insert, because on update it is
				// already fixed by the where clause.
				newsValues.put(KEY_NEWS_URL,newsUrl);
				// insert returns the new row id, which is at least 1, or -1 on failure, so the
				// same "> 0" test below covers both the update path and the insert path.
				affected = mDatabase.insert(GALRIDEX_NEWS_TABLE, null, newsValues);
			}

			if (affected > 0) {
				// Reads the _id back by URL, because update does not return the id of the row it
				// changed.
				Cursor cursor = mDatabase.query(GALRIDEX_NEWS_TABLE,
						new String[] { KEY_ID }, whereClause, whereArgs, null,
						null, null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
				}
				if (cursor != null)
					cursor.close();
			}

			// When an exception is thrown this line is skipped, so endTransaction rolls back the
			// update or insert and the method returns -1.
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDatabase.endTransaction();
			GalridexNewsDbHelper.getInstance(context).closeDatabase();
		}
		return id;
	}
	
	
	/**
	 * Returns the URL of every stored row in the order SQLite hands them back, since no ORDER BY
	 * is given, or an empty list when the table is empty.
	 */
	public static ArrayList<String> getOfflineNewsUrls(Context context) {

		Cursor newsCursor = null;
		 ArrayList<String> news = new ArrayList<String>();
		String[] columns = { KEY_ID, KEY_NEWS_TITLE, KEY_NEWS_DATE,
				KEY_NEWS_DESCRIPTION, KEY_NEWS_URL, KEY_NEWS_CLEAN_REGEX };
		SQLiteDatabase mDatabase = GalridexNewsDbHelper.getInstance(context)
				.openDatabase();
		newsCursor = mDatabase.query(GALRIDEX_NEWS_TABLE, columns, null, null,
				null, null, null);
		if (newsCursor != null && newsCursor.getCount() > 0) {
			newsCursor.moveToFirst();
			while (!newsCursor.isAfterLast()) {
				news.add(newsCursor
						.getString(newsCursor.getColumnIndex(KEY_NEWS_URL)));
				newsCursor.moveToNext();
			}
		}
		if (newsCursor != null)
			newsCursor.close();

		GalridexNewsDbHelper.getInstance(context).closeDatabase();
		return news;
	}
	
	
/**
 * Builds one RSSItem per stored row; the clean-regex column decides whether the item is a cover
 * and where its id and image size come from.
 */
public static ArrayList<RSSItem> loadNewsFromDb( Context context) {


	Cursor newsCursor = null;
	ArrayList<RSSItem> news = new ArrayList<RSSItem>();
	String[] columns = {KEY_ID,KEY_NEWS_TITLE,KEY_NEWS_DATE,KEY_NEWS_DESCRIPTION,KEY_NEWS_URL,KEY_NEWS_CLEAN_REGEX};
	SQLiteDatabase mDatabase = GalridexNewsDbHelper.getInstance(context).openDatabase();
	newsCursor = mDatabase.query(GALRIDEX_NEWS_TABLE, columns,null, null, null, null,null);
	if(newsCursor != null && newsCursor.getCount() > 0){
		newsCursor.moveToFirst();
		while(!newsCursor.isAfterLast()){
			RSSItem item = new RSSItem();
			item.setDescription(newsCursor.getString(newsCursor.getColumnIndex(KEY_NEWS_DESCRIPTION)));
			item.setPubdate(newsCursor.getString(newsCursor.getColumnIndex(KEY_NEWS_DATE)));
			item.setTitle(newsCursor.getString(newsCursor.getColumnIndex(KEY_NEWS_TITLE)));
			item.setLink(newsCursor.getString(newsCursor.getColumnIndex(KEY_NEWS_URL)));	
			item.setCleanRegex(newsCursor.getString(newsCursor.getColumnIndex(KEY_NEWS_CLEAN_REGEX)));
			// The "true" test runs before the "{" test, so even a JSON value that contains "true"
			// takes this branch; for example "true#42" gives the id "42", taken from the text
			// after the first '#', and a fixed size of 600 by 400.
			if(newsCursor.getString(newsCursor.getColumnIndex(KEY_NEWS_CLEAN_REGEX)).contains("true"))
			{
				item.setCover(true);
				item.setId(newsCursor.getString(newsCursor.getColumnIndex(KEY_NEWS_CLEAN_REGEX)).split("#")[1]);
				item.setImgHeight(600);
				item.setImgWidth(400);
			}else
			{
				if(newsCursor.getString(newsCursor.getColumnIndex(KEY_NEWS_CLEAN_REGEX)).startsWith("{"))
				{
					item.setCover(true);
					try {
						// A JSON value supplies the id, height and width; if parsing or a key
						// lookup throws, the item stays a cover, keeps any fields set before the
						// failure, and is still added to the list.
						JSONObject cleanRexObj=new JSONObject(newsCursor.getString(newsCursor.getColumnIndex(KEY_NEWS_CLEAN_REGEX)));
						item.setId(cleanRexObj.getString("id"));
						item.setImgHeight(cleanRexObj.getInt("height"));
						item.setImgWidth(cleanRexObj.getInt("width"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else
				item.setCover(false);
			}
			news.add(item);
			newsCursor.moveToNext();
		}
	}
	if (newsCursor != null)
		newsCursor.close();

	GalridexNewsDbHelper.getInstance(context).closeDatabase();
	return news;
}	

/**
 * Returns true when at least one row with this URL was removed; every row matching the URL is
 * deleted, not just the first.
 */
public static  boolean deleteNewsItem(String link, Context context) {

	boolean deleteSuccessful = false;
	
	SQLiteDatabase mDatabase = GalridexNewsDbHelper.getInstance(context).openDatabase();
	try
	{
	mDatabase.beginTransaction();
	String whereClause = "news_url" + " = ?";
	String[] whereArgs = new String[] { link };

	if(mDatabase.delete(GALRIDEX_NEWS_TABLE, whereClause, whereArgs) > 0){
		deleteSuccessful = true;
	}
	mDatabase.setTransactionSuccessful();
	
}catch (Exception e) {
	e.printStackTrace();
}finally {
	mDatabase.endTransaction();
	GalridexNewsDbHelper.getInstance(context).closeDatabase();
}
return deleteSuccessful;
}


/**
 * Returns the _id of the first row stored under this link as a string, or an empty string when no
 * row matches.
 */
public static String CheckIsNewsAlreadyInDBorNot(Context context, String link) {
	int id = -1;
	
	Cursor myCursor = null;
	SQLiteDatabase mDatabase = GalridexNewsDbHelper.getInstance(context).openDatabase();
	myCursor = mDatabase.query(GalridexNewsDbHelper.GALRIDEX_NEWS_TABLE, new String[]{KEY_ID,KEY_NEWS_URL}, KEY_NEWS_URL+" =?", new String[]{link},
			null, null, null, "1");
	if(myCursor.getCount() > 0){
		myCursor.moveToFirst();
		id = myCursor.getInt(myCursor.getColumnIndex(KEY_ID));
	}
	myCursor.close();
	GalridexNewsDbHelper.getInstance(context).closeDatabase();

	if (id != -1) {
		return "" + id;
	} else {
		return "";
	}
}
}
