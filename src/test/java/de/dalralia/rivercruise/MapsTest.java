/*
 * Robolectric tests of map downloads and the map screen, against the server of stubs/, which also
 * serves the city map files. tapCity walks the Maps tab from the add button through a country to a
 * city. network sets the connection type the app sees, and withMap places a city's map file where
 * downloaded maps lie. The tests cover downloading, a broken-off download, the mobile-data
 * setting, the no-connection dialog, opening a map and deleting one.
 */
package de.dalralia.rivercruise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {

	@ClassRule
	public static final TestRule SERVER = App.serverRule();

	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the type varies; the network is always reported as connected and available.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
	}

	static int row(ListView list, String headline) {
		List<String> rows = RiversTest.rows(list);
		for (int i = 0; i < rows.size(); i++) {
			// Matching the headline plus " |" keeps a name from matching a longer one that starts
			// with it. A result of -1 means the name is not listed.
			if (rows.get(i).startsWith(headline + " |")) {
				return i;
			}
		}
		return -1;
	}

	/** "add", the country, then a tap on the city. */
	static void tapCity(MainActivity main, String country, String city) {
		main.findViewById(R.id.btnadd).performClick();
		ListView countries = (ListView) main.findViewById(R.id.list2);
		// After the country is picked, list2 holds that country's cities, so the list is looked up
		// again.
		countries.getAdapter().getView(row(countries, country), null, countries).performClick();
		ListView cities = (ListView) main.findViewById(R.id.list2);
		int i = row(cities, city);
		cities.performItemClick(null, i, i);
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** The main screen, once the map file of a city, as the tile server gives it, lies where downloaded maps lie. */
	static MainActivity withMap(int id) throws Exception {
		ActivityController<MainActivity> controller = App.launch();
		// Map files are named by city id, and the same file name is fetched from the tile server's
		// path.
		File file = new File(SQLiteMapTileProvider.DB_PATH, id + ".sqlite");
		file.getParentFile().mkdirs();
		try (InputStream in = new URL("http://www.tiles.example/files/maps/sqlite/" + file.getName()).openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Pausing and resuming the screen lets its list of downloaded maps include the new file.
		return controller.pause().resume().get();
	}

	@Test
	public void onWifiAConfirmedCityIsDownloadedAndListed() {
		network(ConnectivityManager.TYPE_WIFI);
		MainActivity main = App.launch().get();
		File file = new File(SQLiteMapTileProvider.DB_PATH, "8.sqlite");
		// The file is removed first, so a file left over from an earlier run cannot satisfy the
		// length check.
		file.delete();
		tapCity(main, "Austria", "Melk");

		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to download the map of \"Melk\"?", message(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.waitFor(() -> main.findViewById(R.id.list1) != null);

		assertTrue(file.length() > 0);
		assertEquals(0, row((ListView) main.findViewById(R.id.list1), "Melk"));
		assertEquals("Download finished", ShadowToast.getTextOfLatestToast());
		file.delete();
	}

	@Test
	public void aDownloadBrokenOffLeavesNoMap() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		MainActivity main = App.launch().get();
		File file = new File(SQLiteMapTileProvider.DB_PATH, "8.sqlite");
		file.delete();
		// The server is stopped so the test can bind port 80 itself; the finally block restarts it
		// for the other tests.
		App.server(false);
		// a tile server that sends the start of the map, then drops the connection
		try (ServerSocket tiles = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try (Socket c = tiles.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(c.getInputStream()));
					while (!request.readLine().isEmpty()) {
					}
					// The reply promises 100000 bytes but sends only a few before the socket
					// closes, which cuts the download short.
					c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\nSQLite format 3".getBytes());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).start();
			tapCity(main, "Austria", "Melk");
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			App.waitFor(() -> main.findViewById(R.id.list1) != null);
		} finally {
			App.server(true);
		}

		// No partial file may remain, and Melk must not be listed as downloaded.
		assertFalse(file.exists());
		assertEquals(-1, row((ListView) main.findViewById(R.id.list1), "Melk"));
	}

	@Test
	public void onMobileDataDownloadsNeedTheSetting() {
		network(ConnectivityManager.TYPE_MOBILE);
		MainActivity main = App.launch().get();
		tapCity(main, "Hungary", "Esztergom");
		// On mobile data with the setting off, a notice replaces the confirm dialog and nothing is
		// downloaded. Once the setting is on and Back has left the city list, the same tap asks to
		// confirm.
		assertEquals("Can't download map because the device is not connected to wifi.",
				message(ShadowAlertDialog.getLatestAlertDialog()));
		assertFalse(new File(SQLiteMapTileProvider.DB_PATH, "12.sqlite").exists());

		Preferences.setShouldDownloadWith3G(main, true);
		main.onBackPressed();
		tapCity(main, "Hungary", "Esztergom");
		assertEquals("Do you want to download the map of \"Esztergom\"?",
				message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void withoutStoredBaseDataTheNoConnectionDialogShows() throws Exception {
		App.server(false);
		try {
			App.launch();
			assertEquals("No internet connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		} finally {
			App.server(true);
		}
	}

	@Test
	public void aDownloadedMapOpensAtItsCentreWithItsMarkers() throws Exception {
		MainActivity main = withMap(6);
		File file = new File(SQLiteMapTileProvider.DB_PATH, "6.sqlite");
		ListView maps = (ListView) main.findViewById(R.id.list1);
		int i = row(maps, "Wien");
		maps.performItemClick(null, i, i);

		MapActivity activity = Robolectric.buildActivity(MapActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		BoundedMapView map = (BoundedMapView) activity.findViewById(R.id.map);
		assertEquals("Wien", activity.getSupportActionBar().getTitle());
		// The map opens on Wien at zoom 17. The E6 coordinates are divided by a million to compare
		// in degrees within 0.001.
		assertEquals(17, map.getZoomLevel());
		assertEquals(48.2082, map.getMapCenter().getLatitudeE6() / 1E6, 0.001);
		assertEquals(16.3738, map.getMapCenter().getLongitudeE6() / 1E6, 0.001);
		List<Overlay> overlays = map.getOverlays();
		// Overlay 0 draws the tiles and overlay 1 holds the markers.
		assertTrue(overlays.get(0) instanceof TilesOverlay);
		MapItemClickHelper markers = (MapItemClickHelper) overlays.get(1);
		// Stephansdom, Hofburg and the State Opera lie inside; the two Budapest entries do not
		assertEquals(3, markers.size());

		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		OverlayItem item = markers.getItem(0);
		Point p = map.getProjection().toMapPixels(item.getPoint(), null);
		// The marker's map-pixel point is turned into view coordinates by removing the scroll and
		// adding half the view size. The tap lands 10 pixels above that point.
		float x = p.x - map.getScrollX() + map.getWidth() / 2, y = p.y - map.getScrollY() + map.getHeight() / 2 - 10;
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at one spot form a single tap. The tap must show the
		// marker's title and snippet in a toast.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(item.getTitle() + "\n" + item.getSnippet(), ShadowToast.getTextOfLatestToast());
		activity.finish();
		file.delete();
	}

	@Test
	public void longPressThenYesDeletesTheMap() throws Exception {
		MainActivity main = withMap(11);
		File file = new File(SQLiteMapTileProvider.DB_PATH, "11.sqlite");
		ListView maps = (ListView) main.findViewById(R.id.list1);
		int i = row(maps, "Budapest");
		// The long-click listener is called directly. After yes, the test waits until the file is
		// gone, then checks the toast and that Budapest has left the list.
		maps.getOnItemLongClickListener().onItemLongClick(maps, null, i, i);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.waitFor(() -> !file.exists());

		assertEquals("Successfully deleted!", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, row((ListView) main.findViewById(R.id.list1), "Budapest"));
	}
}
