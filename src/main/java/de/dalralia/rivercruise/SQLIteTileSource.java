/*
 * Map tile source whose zoom range, tile size and bounds come from a preferences table in a
 * per-name SQLite file in the app's tile folder. The constructor opens the file, reads the
 * name/value rows once and keeps the results for the getters; closeDb releases the file. The path
 * comes from SQLiteMapTileProvider.DB_FILE, so SplashScreenActivity.ctx must already be set when
 * this class is first used.
 */
package de.dalralia.rivercruise;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.util.Log;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.util.GeoPoint;

public class SQLIteTileSource extends BitmapTileSourceBase {
	private static final String SQL_SELECT = "SELECT * FROM preferences";
	
	private SQLiteDatabase db;
	private GeoPoint center;
	private GeoPoint topLeft;
	private GeoPoint bottomRight;
	private int maxZoom;
	private int minZoom;
	private int tileSize;
	
	public SQLIteTileSource(final Context ctx, final String aName,
			final ResourceProxy.string aResourceId, final int aZoomMinLevel,
			final int aZoomMaxLevel, final int aTileSizePixels,
			final String aImageFilenameEnding) {
		super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding);
		final String path = String.format(SQLiteMapTileProvider.DB_FILE, aName);
		// aName picks the file under SQLiteMapTileProvider.DB_PATH.
		this.db = ctx.openOrCreateDatabase(path, Context.MODE_PRIVATE, null);

		final Cursor c = this.db.rawQuery(SQL_SELECT, new String[] {});
		c.moveToFirst();
		
		double lat = 0;
		double lon = 0;
		double latLeft = 0;
		double lonLeft = 0;
		double latRight = 0;
		double lonRight = 0;
		
		// Matches each row by the end of its name, so any prefix before minZoom, center.latitude
		// and the like is accepted. A key that never appears leaves its value at 0.
		while (!c.isAfterLast()) {
			String name = c.getString(c.getColumnIndex("name"));
			if (name.endsWith("minZoom")) {
				this.minZoom = c.getInt(c.getColumnIndex("value"));
			} else if (name.endsWith("maxZoom")) {
				this.maxZoom = c.getInt(c.getColumnIndex("value"));
			} else if (name.endsWith("Length")) {
				// Any name ending in Length sets the tile size.
				this.tileSize = c.getInt(c.getColumnIndex("value"));
			} else if (name.endsWith("center.latitude")) {
				lat = c.getDouble(c.getColumnIndex("value"));
			} else if (name.endsWith("center.longitude")) {
				lon = c.getDouble(c.getColumnIndex("value"));
			} else if (name.endsWith("topLeft.longitude")) {
				lonLeft = c.getDouble(c.getColumnIndex("value"));
			} else if (name.endsWith("topLeft.latitude")) {
				latLeft = c.getDouble(c.getColumnIndex("value"));
			} else if (name.endsWith("bottomRight.longitude")) {
				lonRight = c.getDouble(c.getColumnIndex("value"));
			} else if (name.endsWith("bottomRight.latitude")) {
				latRight = c.getDouble(c.getColumnIndex("value"));
			}
			c.moveToNext();
		}
		// Points are built after the loop because each latitude and longitude arrives in its own
		// row, in any order.
		this.center = new GeoPoint(lat, lon);
		this.topLeft = new GeoPoint(latLeft, lonLeft);
		this.bottomRight = new GeoPoint(latRight, lonRight);
		c.close();
	}
	
	public GeoPoint getCenter() {
		return center;
	}
	
	public GeoPoint getTopLeft() {
		return topLeft;
	}
	
	public GeoPoint getBottomRight() {
		return bottomRight;
	}
	
	/**
	 * These three getters return the values read from the table, not the ones passed to the
	 * constructor; with no maxZoom row, getMaximumZoomLevel returns 0 whatever aZoomMaxLevel was.
	 */
	@Override
	public int getTileSizePixels() {
		return this.tileSize;
	}
	
	@Override
	public int getMaximumZoomLevel() {
		return this.maxZoom;
	}
	
	@Override
	public int getMinimumZoomLevel() {
		return this.minZoom;
	}
	
	@Override
	public Drawable getDrawable(final String path) {
		Log.d("", "PATH " + path);
		return null;
	}
	
	public void closeDb() {
		if (this.db != null && this.db.isOpen()) {
			this.db.close();
			// Cleared so that a second closeDb call does nothing.
			this.db = null;
		}
	}
}
