/*
 * Hosts four action-bar tabs (maps, rivers, currency, review) and shows one fragment per tab in a
 * single container, creating each fragment on first use and reusing it afterwards. Reselecting a
 * tab and pressing back are passed on to the maps or rivers fragment when one of those tabs is
 * active. A first-run routine copies tile files from external storage into the tile database
 * directory on a background thread behind a progress dialog, and another routine fills the app
 * database from bundled data and copies the file out. The class also holds package-visible
 * comparators and small value holders.
 */
package de.dalralia.rivercruise;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.dalralia.rivercruise.model.Model;
import de.dalralia.rivercruise.sql.Database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;

public class MainActivity extends SherlockFragmentActivity implements ActionBar.TabListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    static Comparator<Model> headlineComparator = new Comparator<Model>() {
        @Override
        public int compare(Model lhs, Model rhs) {
            // Sorts alphabetically by headline using String.compareTo, which compares character
            // codes, so it is case-sensitive and "Zurich" sorts before "basel".
            return lhs.getHeadline().compareTo(rhs.getHeadline());
        }
    };

    static Comparator<Model.Station> stationComparator = new Comparator<Model.Station>() {
        @Override
        public int compare(Model.Station lhs, Model.Station rhs) {
            // Orders stations by descending distance to the mouth. For 120 against 80, lhs < rhs
            // is false and rhs < lhs is true, giving -1, so 120 comes first. Equal values, or NaN
            // on either side, make both tests false and give 0.
            return (lhs.getDistanceToMouth() < rhs.getDistanceToMouth()) ? 1 : (rhs.getDistanceToMouth() < lhs.getDistanceToMouth() ? -1 : 0);
        }
    };

    /**
     * These must match the order of addTab in onCreate: maps is added first and gets position 0,
     * rivers second and gets position 1.
     */
    private final static int POS_RIVERS = 1;
    private final static int POS_MAPS = 0;

    /**
     * Filled lazily by onTabSelected and then kept, so switching back to a tab reattaches the same
     * fragment instance.
     */
    private RiversFragment riversFragment;
    private MapsFragment mapsFragment;
    private ConverterFragment converterFragment;
    private WebViewFragment webViewFragment;
    private ProgressDialog progress;
    /**
     * Null until onCreate assigns it, so updating may only run after onCreate.
     */
    private SharedPreferences prefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // A private preferences file holding the "firstrun" flag that updating reads and clears.
        prefs = this.getSharedPreferences("de.dalralia.rivercruise", Context.MODE_PRIVATE);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ActionBar.Tab tabRiver = actionBar.newTab();
        ActionBar.Tab tabMap = actionBar.newTab();
        ActionBar.Tab tabCurrency = actionBar.newTab();
        ActionBar.Tab tabReview = actionBar.newTab();

        tabRiver.setText("Rivers");
        tabMap.setText("Maps");
        tabCurrency.setText("Currency");
        tabReview.setText("Review");

        tabMap.setTabListener(this);
        tabRiver.setTabListener(this);
        tabCurrency.setTabListener(this);
        tabReview.setTabListener(this);

        // The add order fixes the tab positions. Currency ends at 2 and review at 3, which
        // onTabSelected handles as the explicit 2 and the final else.
        actionBar.addTab(tabMap);
        actionBar.addTab(tabRiver);
        actionBar.addTab(tabCurrency);
        actionBar.addTab(tabReview);

        updating();

    }


    /**
     * The database is opened writable before the two imports run on it. It is closed before the
     * raw file is copied, so this helper no longer holds the file open while it is copied from the
     * absolute path under the app's databases directory.
     */
    private void readDatabaseFromFile() throws IOException {
        Context applicationContext = getApplicationContext();
        Database database = new Database(applicationContext);
        database.getWritableDatabase();

        database.readGivenDatabaseWikiGPS(applicationContext);
        database.readGivenDatabaseWikiMedia(applicationContext);

        database.close();

        database.copyDatabaseToSD(applicationContext.getDatabasePath(Database.DATABASE_NAME).getPath());

    }


    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The supplied ft is not used; a separate transaction is begun and committed here,
        // replacing whatever fragment currently sits in the container.
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        int pos = tab.getPosition();
        if (pos == POS_MAPS) {
            if (mapsFragment == null) {
                mapsFragment = new MapsFragment();
            }
            this.getSupportActionBar().setLogo(R.drawable.maps);
            transaction.replace(R.id.container, mapsFragment);
        } else if (pos == POS_RIVERS) {
            if (riversFragment == null) {
                riversFragment = new RiversFragment();
            }
            this.getSupportActionBar().setLogo(R.drawable.levels);
            transaction.replace(R.id.container, riversFragment);
        } else if (pos == 2) {
            // currency converter
            if (converterFragment == null) {
                converterFragment = new ConverterFragment();
            }
            this.getSupportActionBar().setLogo(R.drawable.convert);
            transaction.replace(R.id.container, converterFragment);
        } else {
            if (webViewFragment == null) {

                webViewFragment = new WebViewFragment();
            }
            this.getSupportActionBar().setLogo(R.drawable.review);
            transaction.replace(R.id.container, webViewFragment);
        }
        transaction.commit();
        //hide soft keyboard
        InputMethodManager imm = (InputMethodManager) this.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the window token, so a keyboard left open on the previous
        // tab does not stay over the new one.
        imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(),
                0);

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Reselection fires only for the current tab, which onTabSelected has already
        // instantiated, so the field used here is non-null. The currency and review tabs ignore
        // reselection.
        if (tab.getPosition() == POS_RIVERS) {
            riversFragment.selectFirst();
        } else if (tab.getPosition() == POS_MAPS) {
            mapsFragment.selectFirst();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                // open the settings page
                Intent i = new Intent(getApplicationContext(), PreferencesActivity.class);
                startActivity(i);

                return true;
            default:
                return false;

        }
    }

    @Override
    public void onBackPressed() {
        int selectedNavigationIndex = getSupportActionBar().getSelectedNavigationIndex();

        if (selectedNavigationIndex == POS_RIVERS) {
            // super.onBackPressed runs only when the fragment returns true. A false return means
            // the fragment consumed the back step itself.
            if (riversFragment.onBackPressed()) {
                super.onBackPressed();
            }
        } else if (selectedNavigationIndex == POS_MAPS) {
            if (mapsFragment.navigateBack()) {
                super.onBackPressed();
            }
        } else
            super.onBackPressed();
    }

    /**
     * Returns false both when there is no active network at all (null info) and when one exists
     * but is not connected.
     */
    static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void updating() {
        // A missing key defaults to true, so the body runs on the first launch only.
        if (prefs.getBoolean("firstrun", true)) {
            progress = ProgressDialog.show(this, "Please wait",

                    "updating...", true);
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {

                    moveFile();

                    // The dialog was created on the UI thread, so it is dismissed there via
                    // runOnUiThread after moveFile returns.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            progress.dismiss();
                        }

                    });

                }
            });

            // The flag is written as soon as the thread starts, without waiting for moveFile to
            // finish.
            t.start();

            // Do first run stuff here then set 'firstrun' as false
            try {
                readDatabaseFromFile();
            } catch (IOException e) {
                Log.e("Error", "ERROR_IMPORT");
            }

            // using the following line to edit/commit prefs
            prefs.edit().putBoolean("firstrun", false).commit();
        }
    }


    /**
     * Moves every entry of the external tiles/rivercruise folder into
     * SQLiteMapTileProvider.DB_PATH. All copies are made before any deletion, so an exception
     * during copying jumps to the catch blocks and leaves every source file in place.
     */
    private void moveFile() {
        File sourceLocation = new File(Environment.getExternalStorageDirectory() + "/tiles/rivercruise/");
        File targetLocation = new File(SQLiteMapTileProvider.DB_PATH);

        // Creates the target directory first so that the FileOutputStream calls below have a
        // directory to write into.
        targetLocation.mkdirs();
        if (sourceLocation.exists()) {
            try {
                String[] files = sourceLocation.list();
                for (String file : files) {
                    InputStream in = new FileInputStream(sourceLocation + "/" + file);
                    OutputStream out = new FileOutputStream(targetLocation + "/" + file);

                    // Copy the bits from input stream to output stream
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks. read returns -1 at end of file, and len bytes
                    // are written each pass, so the final short chunk is not padded.
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.flush();
                    out.close();
                }
                for (String file : files) {
                    File file1 = new File(sourceLocation + "/" + file);
                    file1.delete();
                }
                // The folder is removed last, after its files, because File.delete fails on a
                // non-empty directory.
                sourceLocation.delete();
            } catch (FileNotFoundException fnfe1) {
                Log.e("FileNotFound", fnfe1.getMessage());

            } catch (Exception e) {
                Log.e("Error", "ERROR_COPY");
            }

        }
    }


    /**
     * Equality and hash use only countryId, and order is ignored. In a hash set, two entries with
     * the same country but different orders count as one, and the first one added is kept.
     */
    static class CountryOrder {
        final int countryId;
        final int order;

        public CountryOrder(int countryId, int order) {
            this.countryId = countryId;
            this.order = order;
        }

        @Override
        public boolean equals(Object o) {
            return o == this || (o instanceof CountryOrder && ((CountryOrder) o).countryId == countryId);
        }

        @Override
        public int hashCode() {
            return countryId;
        }
    }

    /**
     * As with CountryOrder, identity rests on waterLevelId alone. Two relations to the same
     * station with different km values are equal.
     */
    static class RiverStationRelation {
        final int waterLevelId;
        final double km;

        public RiverStationRelation(int waterLevelId, double km) {
            this.waterLevelId = waterLevelId;
            this.km = km;
        }

        @Override
        public boolean equals(Object o) {
            return o == this || (o instanceof RiverStationRelation && ((RiverStationRelation) o).waterLevelId == waterLevelId);
        }

        @Override
        public int hashCode() {
            return waterLevelId;
        }
    }

    /**
     * A plain latitude and longitude pair without equals or hashCode, so two holders are equal
     * only when they are the same object.
     */
    static class LocationHolder {
        final double lat;
        final double lng;

        public LocationHolder(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }
    }

}
