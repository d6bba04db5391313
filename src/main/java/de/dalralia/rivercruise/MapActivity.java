/*
 * Shows one downloaded offline map. The map id taken from the intent selects a "<id>.sqlite" tile
 * database, tiles come only from that local file, and the view is centred on and limited to the
 * tile source's extent. Markers are then placed for Wikipedia GPS entries inside that extent. The
 * tile provider's database is closed in onDestroy. Static helpers manage the map files in DB_PATH:
 * they list them, delete one after a confirmation dialog, create an empty file for map 10, and
 * copy a bundled asset of that name.
 */
package de.dalralia.rivercruise;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import de.dalralia.rivercruise.sql.Database;
import de.dalralia.rivercruise.sql.WikipediaGPS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.TilesOverlay;

public class MapActivity extends SherlockActivity {
    private static final String TAG = MapActivity.class.getSimpleName();
    private BoundedMapView map;
    private Database db;
    private int mapid;
    MyLocationOverlay ov;
    private MapTileProviderBasic mProvider;
    private TilesOverlay mTilesOverlay;
    private String name;
    private ArrayList<OverlayItem> overlayItemArray;
    public final static String EXTRA_MAP_ID = "mapid";
    public final static String EXTRA_MAP_NAME = "mapname";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        db = new Database(getApplicationContext());

        map = (BoundedMapView) this.findViewById(R.id.map);
        Intent intent = getIntent();
        // -1 marks a missing extra. The activity finishes at once, which leaves mProvider null;
        // onDestroy allows for that.
        mapid = intent.getIntExtra(EXTRA_MAP_ID, -1);
        if (mapid == -1) {
            // no map id given
            finish();
            return;
        }
        name = intent.getStringExtra(EXTRA_MAP_NAME);
        // For example, id 7 becomes "7.sqlite", the same name scheme that
        // showDeleteConfirmationDialog deletes.
        String mapFileName = String.format("%d.sqlite", mapid);

        mProvider = new SQLiteMapTileProvider(getApplicationContext(), mapFileName);

        SQLIteTileSource ts = new SQLIteTileSource(getApplicationContext(), mapFileName, null, 0, 0, 0, "");
        // Turning off the data connection keeps the provider from fetching tiles over the network,
        // so only tiles in the local file are drawn.
        mProvider.setUseDataConnection(false);
        mProvider.setTileSource(ts);
        mTilesOverlay = new TilesOverlay(mProvider, getBaseContext());
        map.getOverlays().add(mTilesOverlay);

        // The zoom is set before the centre, and zoomOut then drops one level, so the map opens at
        // 17.
        map.getController().setZoom(18);
        map.getController().setCenter(ts.getCenter());
        map.setMultiTouchControls(true);

        map.getController().zoomOut();

        GeoPoint topLeft = ts.getTopLeft();
        GeoPoint bottomRight = ts.getBottomRight();
        // BoundingBoxE6 takes north, east, south, west. The top-left point supplies north and
        // west, and the bottom-right point supplies south and east.
        BoundingBoxE6 bb = new BoundingBoxE6(topLeft.getLatitudeE6(), bottomRight.getLongitudeE6(), bottomRight.getLatitudeE6(), topLeft.getLongitudeE6());
        map.setScrollableAreaLimit(bb);

        setMarkers(topLeft, bottomRight);

    }

    private void setMarkers(GeoPoint topLeft, GeoPoint bottomRight) {
        overlayItemArray = new ArrayList<OverlayItem>();
        String[] topLeftFields = topLeft.toDoubleString().split(",");
        String[] bottomRightFields = bottomRight.toDoubleString().split(",");
        float north = Float.parseFloat(topLeftFields[0]);
        float south = Float.parseFloat(bottomRightFields[0]);
        float west = Float.parseFloat(topLeftFields[1]);
        float east = Float.parseFloat(bottomRightFields[1]);
        // Each returned entry becomes an overlay item at its own stored latitude and longitude.
        // All items share the same fixed title and snippet strings.
        final List<WikipediaGPS> wikiGpsItems = db.getWikipediaGPS_DataInRange(south, north, west, east);
        Log.e(TAG, wikiGpsItems.size() + "");

        for (WikipediaGPS wiki : wikiGpsItems) {
            overlayItemArray.add(new OverlayItem("Lier", "Beglium", new GeoPoint(wiki.getGps_lat(), wiki.getGps_lng())));
        }

        MapItemClickHelper itemizedIconOverlay = new MapItemClickHelper(this, overlayItemArray);
        // Added after the tile overlay, so the markers are drawn on top of the tiles.
        map.getOverlays().add(itemizedIconOverlay);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Falls back to "Map" when the intent carried no name.
        getSupportActionBar().setTitle(name==null ? "Map" : name);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The provider database is closed only when onCreate got far enough to create the provider.
        if (mProvider instanceof SQLiteMapTileProvider) {
            ((SQLiteMapTileProvider) mProvider).closeDb();
        }
    }

    interface DlgCallback {
        void onYes();
    }

    /**
     * Yes ensures DB_PATH exists and deletes "<mapId>.sqlite". The callback runs only when the
     * delete succeeds; a missing file or a failed delete shows the error toast instead. No has a
     * null listener and only dismisses the dialog.
     */
    static void showDeleteConfirmationDialog(final Activity activity, String mapName, final int mapId, final DlgCallback cb) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        TextView tv = new TextView(activity);
        tv.setText("Do you want to delete the map of " + mapName + "?");
        tv.setPadding(10, 25, 10, 25);
        builder.setView(tv);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //delete map here
                final File dbDir = new File(SQLiteMapTileProvider.DB_PATH);
                if (!dbDir.exists()) {
                    dbDir.mkdirs();
                }
                File sqlite = new File(dbDir, mapId + ".sqlite");
                boolean mapFileDeleted = sqlite.delete();
                if (mapFileDeleted) {
                    Toast.makeText(activity, "Successfully deleted!", Toast.LENGTH_LONG).show();
                    cb.onYes();
                } else {
                    Toast.makeText(activity, "Unknown error!", Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton("No", null);
        builder.create().show();
    }


    /**
     * Returns bare file names, not paths. File.list returns null if the directory is missing or
     * unreadable.
     */
    static String[] getDownloadedMaps(Context ctx) {
        File dir = new File(SQLiteMapTileProvider.DB_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.list();
    }

    public static String[] downloadInitialmap(Context ctx) {
        File dir = new File(SQLiteMapTileProvider.DB_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The name is built by appending 10 and ".sqlite" to DB_PATH. createNewFile returns false
        // when the file already exists and leaves it untouched.
        File f = new File(SQLiteMapTileProvider.DB_PATH + 10 + ".sqlite");
        try {
            if (f.createNewFile()) {

            } else {
                dir = new File(SQLiteMapTileProvider.DB_PATH);
            }
        } catch (IOException e1) {

            e1.printStackTrace();
        }
        dir = new File(SQLiteMapTileProvider.DB_PATH);
        // The returned listing includes the "10.sqlite" entry whenever creating it succeeded or it
        // already existed.
        return dir.list();
    }

    /**
     * Writes the bundled asset to the same "10.sqlite" path that downloadInitialmap creates,
     * overwriting it. The loop stops once read returns 0 or -1.
     */
    private static void copyDataBase(Context ctx) throws IOException {
        //Open your local db as the input stream
        InputStream mInput = ctx.getAssets().open("10.sqlite");
        // Path to the just created empty db
        String outFileName = SQLiteMapTileProvider.DB_PATH + 10 + ".sqlite";
        //Open the empty db as the output stream
        OutputStream mOutput = new FileOutputStream(outFileName);
        //transfer bytes from the inputfile to the outputfile
        byte[] mBuffer = new byte[1024];
        int mLength;
        while ((mLength = mInput.read(mBuffer)) > 0) {
            mOutput.write(mBuffer, 0, mLength);
        }
        //Close the streams
        mOutput.flush();
        mOutput.close();
        mInput.close();
    }
}
