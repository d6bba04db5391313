/*
 * Keeps two tables in a local SQLite file: page records keyed by page id, and GPS points that
 * point to a page id and have an auto-incremented row id. SQLiteOpenHelper calls onCreate the
 * first time the file is opened and onUpgrade when DATABASE_VERSION rises. The create methods
 * insert a row and read it back into a WikipediaMedia or WikipediaGPS object through mappers that
 * read columns by position. getWikipediaGPS_DataInRange returns the points inside a
 * latitude/longitude box, the two read methods fill the tables from bundled asset files, and
 * copyDatabaseToSD copies the file to external storage.
 */
package de.dalralia.rivercruise.sql;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Database extends SQLiteOpenHelper {

	// Database
	private static final int DATABASE_VERSION  = 1;
	public static final String DATABASE_NAME   = "rivercruise.db";
	private static final String TAG            = Database.class.getSimpleName();

	// Table
	private static final String TABLE_MEDIA = "wiki_media";
	private static final String TABLE_GPS   = "wiki_gps";

	public static final String COLUMN_ID             = "_id";

	public static final String COLUMN_PAGE_ID        = "page_id";

	public static final String COLUMN_PAGE_LATEST    = "page_latest";

	public static final String COLUMN_PAGE_NAMESPACE = "page_namespace";

	public static final String COLUMN_PAGE_TITLE     = "page_title";

	public static final String COLUMN_PAGE_RESTRICTIONS = "page_restrictions";

	public static final String COLUMN_PAGE_COUNTER   = "page_is_counter";

	public static final String COLUMN_PAGE_IS_REDIRECT = "page_is_redirect";

	public static final String COLUMN_PAGE_IS_NEW = "page_is_new";

	public static final String COLUMN_PAGE_RANDOM    = "page_random";

	public static final String COLUMN_PAGE_TOUCHED   = "page_touched";

	public static final String COLUMN_PAGE_LINKS_UPDATED   = "page_links_updated";

	public static final String COLUMN_PAGE_LEN       = "page_len";

	public static final String COLUMN_PAGE_CONTENT_MODEL = "page_content_model";

	public static final String COLUMN_PAGE_LANG   = "page_lang";

	///////
	//  GPS Positions
	//////

	public static final String COLUMN_GPS_LAT = "gps_latitude";

	public static final String COLUMN_GPS_LNG = "gps_longitude";

	public static final String COLUMN_CUR_TIMESTAMP = "cur_timestamp";

	/**
	 * cursorToPositionGPS reads indexes 0 to 4 in this order. That is also the column order of
	 * CREATE_TABLE_GPS, so rows from SELECT * map the same way.
	 */
	public static final String[] ALL_COLUMNS_GPS = { COLUMN_ID, COLUMN_PAGE_ID, COLUMN_GPS_LAT, COLUMN_GPS_LNG, COLUMN_CUR_TIMESTAMP };
	/**
	 * Listed in the same order as CREATE_TABLE_MEDIA, because cursorToPositionMedia reads indexes
	 * 0 to 13 by position; reordering either one breaks the mapping.
	 */
	private static final String[] ALL_COLUMNS_MEDIA = { COLUMN_PAGE_ID, COLUMN_PAGE_NAMESPACE, COLUMN_PAGE_TITLE, COLUMN_PAGE_RESTRICTIONS, COLUMN_PAGE_COUNTER, COLUMN_PAGE_IS_REDIRECT, COLUMN_PAGE_IS_NEW, COLUMN_PAGE_RANDOM, COLUMN_PAGE_TOUCHED, COLUMN_PAGE_LINKS_UPDATED, COLUMN_PAGE_LATEST, COLUMN_PAGE_LEN, COLUMN_PAGE_CONTENT_MODEL, COLUMN_PAGE_LANG };

	// Database creation sql statement
	private static final String CREATE_TABLE_MEDIA = "CREATE TABLE " + TABLE_MEDIA + " ( " //
			+ COLUMN_PAGE_ID      + " INTEGER PRIMARY KEY, " //
			+ COLUMN_PAGE_NAMESPACE + " INTEGER, " //
			+ COLUMN_PAGE_TITLE   + " TEXT, " //
			+ COLUMN_PAGE_RESTRICTIONS   + " BLOB, " //
			+ COLUMN_PAGE_COUNTER   + " INTEGER, " //
			+ COLUMN_PAGE_IS_REDIRECT + " INTEGER, " //
			+ COLUMN_PAGE_IS_NEW + " INTEGER, " //
			+ COLUMN_PAGE_RANDOM + " REAL, " //
			+ COLUMN_PAGE_TOUCHED + " TEXT, " //
			+ COLUMN_PAGE_LINKS_UPDATED + " TEXT, " //
			+ COLUMN_PAGE_LATEST  + " INTEGER, " //
			+ COLUMN_PAGE_LEN     + " INTEGER, " //
			+ COLUMN_PAGE_CONTENT_MODEL + " TEXT, " //
			+ COLUMN_PAGE_LANG + " TEXT"
			+ ");";

	/**
	 * _id comes from AUTOINCREMENT, so several points may share one page_id, and every other
	 * column rejects null.
	 */
	private static final String CREATE_TABLE_GPS = "CREATE TABLE " + TABLE_GPS + " ( " //
		+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " //
		+ COLUMN_PAGE_ID + " INTEGER NOT NULL, " //
		+ COLUMN_GPS_LAT + " REAL NOT NULL, " //
		+ COLUMN_GPS_LNG + " REAL NOT NULL, " //
		+ COLUMN_CUR_TIMESTAMP + " TEXT NOT NULL" //
		+ ");";

	public Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		Log.e(TAG, "onCreate");
		database.execSQL(CREATE_TABLE_MEDIA);
		database.execSQL(CREATE_TABLE_GPS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops both tables and recreates them empty, so all stored points and
		// pages are lost.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GPS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDIA);
		onCreate(db);
	}

	/**
	 * Close the database if it is open
	 */
	public void closeDB() {
		// getReadableDatabase opens the file if it is not open yet, so this call may open the
		// database only to close it.
		SQLiteDatabase db = this.getReadableDatabase();
		if (db != null && db.isOpen())
			db.close();
	}

	////////////////
	// CRUD Database methods
	///////////////

	public WikipediaGPS createWikipediaGPS(int page_id, float lat, float lng, String cur_timestamp){
		// Inserts one point and returns it as read back from the table, so the result carries the
		// generated _id. If the insert fails, insert returns -1, the query matches no row, and
		// reading the empty cursor throws.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(this.COLUMN_PAGE_ID, page_id);
		values.put(this.COLUMN_GPS_LAT, lat);
		values.put(this.COLUMN_GPS_LNG, lng);
		values.put(this.COLUMN_CUR_TIMESTAMP, cur_timestamp);

		// insert into Database
		long insertId = db.insert(TABLE_GPS, null,
				values);

		// selecting the data by ID to check if they really are in the DB
		Cursor cursor = db.query(TABLE_GPS,
				ALL_COLUMNS_GPS, this.COLUMN_ID + " = " + insertId, null, null, null, null);

		cursor.moveToFirst();
		WikipediaGPS newWikipediaGPS = cursorToPositionGPS(cursor);
		cursor.close();

		return newWikipediaGPS;
	}


	public WikipediaMedia createWikipediaMedia(int page_id, int page_namespace, String page_title, String page_restrictions, int page_counter, int page_is_redirect, int page_is_new, double page_random, String page_touched, String page_links_updated, int page_latest, int page_len, String page_content_model, String page_lang){
		// page_id is the primary key. Inserting an id that is already stored makes insert return
		// -1 without throwing, and the query below then returns the earlier row rather than these
		// values.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(this.COLUMN_PAGE_ID, page_id);
		values.put(this.COLUMN_PAGE_NAMESPACE, page_namespace);
		values.put(this.COLUMN_PAGE_TITLE, page_title);
		values.put(this.COLUMN_PAGE_RESTRICTIONS, page_restrictions);
		values.put(this.COLUMN_PAGE_COUNTER, page_counter);
		values.put(this.COLUMN_PAGE_IS_REDIRECT, page_is_redirect);
		values.put(this.COLUMN_PAGE_IS_NEW, page_is_new);
		values.put(this.COLUMN_PAGE_RANDOM, page_random);
		values.put(this.COLUMN_PAGE_TOUCHED, page_touched);
		values.put(this.COLUMN_PAGE_LINKS_UPDATED, page_links_updated);
		values.put(this.COLUMN_PAGE_LATEST, page_latest);
		values.put(this.COLUMN_PAGE_LEN, page_len);
		values.put(this.COLUMN_PAGE_CONTENT_MODEL, page_content_model);
		values.put(this.COLUMN_PAGE_LANG, page_lang);

		// insert into Database
		db.insert(TABLE_MEDIA, null,
				values);

		// selecting the data by ID to check if they really are in the DB
		Cursor cursor = db.query(TABLE_MEDIA,
				ALL_COLUMNS_MEDIA, this.COLUMN_PAGE_ID + " = " + page_id, null, null, null, null);

		cursor.moveToFirst();
		WikipediaMedia newWikipediaMedia = cursorToPositionMedia(cursor);
		cursor.close();

		return newWikipediaMedia;
	}

	// Creating mapped object
	private WikipediaGPS cursorToPositionGPS(Cursor cursor) {
		// Column indexes follow the ALL_COLUMNS_GPS order, and the float getters narrow the stored
		// REAL values.
		WikipediaGPS wikipediaGPS = new WikipediaGPS();
		wikipediaGPS.setId(cursor.getLong(0));
		wikipediaGPS.setPage_id(cursor.getInt(1));
		wikipediaGPS.setGps_lat(cursor.getFloat(2));
		wikipediaGPS.setGps_lng(cursor.getFloat(3));
		wikipediaGPS.setCur_timestamp(cursor.getString(4));
		return wikipediaGPS;
	}

	// Creating mapped object
		private WikipediaMedia cursorToPositionMedia(Cursor cursor) {
			// The page table has no _id column, so the returned object's id stays at its default
			// 0.
			WikipediaMedia wikipediaMedia = new WikipediaMedia();
			wikipediaMedia.setPage_id(cursor.getInt(0));
			Log.e(TAG, "cursorToPositionMedia");
			wikipediaMedia.setPage_namespace(cursor.getInt(1));
			wikipediaMedia.setPage_title(cursor.getString(2));
			wikipediaMedia.setPage_restrictions(cursor.getString(3));
			wikipediaMedia.setPage_counter(cursor.getInt(4));
			wikipediaMedia.setPage_is_redirect(cursor.getInt(5));
			wikipediaMedia.setPage_is_new(cursor.getInt(6));
			wikipediaMedia.setPage_random(cursor.getDouble(7));
			wikipediaMedia.setPage_touched(cursor.getString(8));
			wikipediaMedia.setPage_links_updated(cursor.getString(9));
			wikipediaMedia.setPage_latest(cursor.getInt(10));
			wikipediaMedia.setPage_len(cursor.getInt(11));
			wikipediaMedia.setPage_content_model(cursor.getString(12));
			wikipediaMedia.setPage_lang(cursor.getString(13));
			return wikipediaMedia;
		}

		/**
		 * Return a List of WikipediaGPS data in a given area
		 */
	public List<WikipediaGPS> getWikipediaGPS_DataInRange(float south, float north, float west, float east) {
		SQLiteDatabase db = this.getWritableDatabase();
		List<WikipediaGPS> wikis = new ArrayList<WikipediaGPS>();

		// Latitude lies between south and north, longitude between west and east; the checks are
		// strict, so points exactly on an edge are excluded.
		String where = "gps_latitude > " + south + " AND gps_latitude < " + north + " AND gps_longitude > " + west + " AND gps_longitude < " + east;

		// Floats print with a decimal point in the string. For example, south 50, north 51, west
		// 13, east 14 matches a point at 50.5/13.2 but not one at 51.0/13.2. When west is not
		// below east, no row can match.
		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_GPS + " WHERE "+where,null);

		// On an empty result the cursor counts as after the last row, so the loop adds nothing and
		// an empty list comes back.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			WikipediaGPS wiki = cursorToPositionGPS(c);
			wikis.add(wiki);
			c.moveToNext();
		}

		// Make sure to close the cursor
		c.close();
		return wikis;
	}

	public void copyDatabaseToSD(final String path){
		// Opening the database for writing first makes the helper create the file and its tables
		// if they do not exist yet.
		this.getWritableDatabase();

		Thread t = new Thread(){
			public void run(){
				File f = new File(path);
				// The copy goes to a RIVERCRUISE folder under external storage, created if
				// missing, under the same file name; an earlier copy there is overwritten.
				File exportFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RIVERCRUISE/");
				if (!exportFile.exists()) {
					exportFile.mkdirs();
				}

				// path names the source file, and nothing is copied when that file does not exist.
				if(f.exists()){
					try {
						BufferedOutputStream  fos = new  BufferedOutputStream(new  FileOutputStream (new File(exportFile, DATABASE_NAME) ));
						BufferedInputStream fis = new  BufferedInputStream(new  FileInputStream (f));
						byte[] data = new  byte [32*1024];
						int read;
						// Copies in 32 KiB chunks until read returns -1; any exception is only
						// printed.
						while ((read = fis.read(data)) > 0) {
							fos.write(data, 0, read);
						}
						fos.flush();

						fos.close();
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};

		t.start();
		// close() runs on the calling thread as soon as the copy thread starts, while the copy
		// reads the file directly rather than through the helper.
		close();
	}

	////////////////////////
	// OPEN SOME TESTING METHODS
	////////////////////

	public void readGivenDatabaseWikiGPS(Context ctx) throws IOException{

		// Reads only the first five lines of the asset, so it must hold at least five. Each line
		// loses its parentheses and is split on commas with field 0 ignored; e.g.
		// "(1,42,50.5,13.2)" gives page 42 at 50.5, 13.2.
		InputStream  is = ctx.getAssets().open("wikipedia_has_gps_entrys");

		StringBuilder inputStringBuilder = new StringBuilder();

		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String line = bufferedReader.readLine();
		for(int i = 0; i < 5; i++) {
			line = line.replaceAll("[()]", "");
			String[] split = line.split(",");
			int page_id = Integer.parseInt(split[1]);
			float lat = Float.parseFloat(split[2]);
			float lng = Float.parseFloat(split[3]);

			// Each point gets the current Date.toString() text as its timestamp at insert time.
			this.createWikipediaGPS(page_id, lat, lng, new Date().toString());

			Log.e(TAG, line);
			inputStringBuilder.append(line);
			inputStringBuilder.append('\n');

			line = bufferedReader.readLine();
		}
	}

	public void readGivenDatabaseWikiMedia(Context ctx) throws IOException{
		AssetManager  am = ctx.getAssets();
		// Also reads only the first five lines. Parentheses, tabs and both kinds of quote are
		// removed before splitting on commas, so no value may contain a comma, and fields 0 to 13
		// must follow the table's column order.
		InputStream  is = am.open("wikipedia_media");

		StringBuilder inputStringBuilder = new StringBuilder();

		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String line = bufferedReader.readLine();
		for(int i = 0; i < 5; i++) {
			line = line.replaceAll("[()\\t'\"]", "");
			String[] split = line.split(",");
			int page_id = Integer.parseInt(split[0]);
			int page_namespace = Integer.parseInt(split[1]);
			String page_title = split[2];
			String page_restrictions = split[3];
			int page_counter = Integer.parseInt(split[4]);
			int page_is_redirect = Integer.parseInt(split[5]);
			int page_is_new = Integer.parseInt(split[6]);
			double page_random = Double.parseDouble(split[7]);
			String page_touched = split[8];
			String page_links_updated = split[9];
			int page_latest = Integer.parseInt(split[10]);
			int page_len = Integer.parseInt(split[11]);
			String page_content_model = split[12];
			String page_lang = split[13];

			this.createWikipediaMedia(page_id, page_namespace, page_title, page_restrictions, page_counter, page_is_redirect, page_is_new, page_random, page_touched, page_links_updated, page_latest, page_len, page_content_model, page_lang);

			Log.e(TAG, line);
			inputStringBuilder.append(line);
			inputStringBuilder.append('\n');

			line = bufferedReader.readLine();
		}
	}
}
