/*
 * Map tile provider that reads tile images from a tiles table in a per-name SQLite file. It looks
 * up each tile by zoom, row and column and decodes the stored image bytes into a drawable. closeDb
 * closes this file and then the tile source's own file.
 */
package de.dalralia.rivercruise;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBasic;

public class SQLiteMapTileProvider extends MapTileProviderBasic {
	private static final String SQL_SELECT = "SELECT * FROM tiles WHERE zoom=? AND row=? AND col=?";
	/**
	 * Computed when the class is first loaded, so SplashScreenActivity.ctx must have been set by
	 * then.
	 */
	public static final String DB_PATH = SplashScreenActivity.ctx.getFilesDir().toString() + "/tiles/rivercruise/";
	public static final String DB_FILE = DB_PATH + "%s";
	
	private SQLiteDatabase db;
	
	public SQLiteMapTileProvider(final Context ctx, final String aName) {
		super(ctx);
		final String path = String.format(DB_FILE, aName);
		this.db = ctx.openOrCreateDatabase(path, Context.MODE_PRIVATE, null);
	}

	@Override
	public Drawable getMapTile(final MapTile t) {
		// Row is the tile's y and col its x; tile x=5, y=9 at zoom 12 queries zoom=12, row=9,
		// col=5.
		final Cursor c = this.db.rawQuery(SQL_SELECT, new String[] {
				Integer.toString(t.getZoomLevel()),
				Integer.toString(t.getY()),
				Integer.toString(t.getX()) });
		final BitmapDrawable drawable;
		if (c.moveToFirst()) {
			final byte[] bytes = c.getBlob(c.getColumnIndex("image"));
			final Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			drawable = new BitmapDrawable(b);
			c.close();
		} else {
			// With no matching row, the tile is returned as null.
			drawable = null;		
			c.close();
		}
		return drawable;
	}

	public void closeDb() {
		if (this.db != null && this.db.isOpen()) {
			this.db.close();
			this.db = null;
		}
		((SQLIteTileSource)this.getTileSource()).closeDb();
	}
}
