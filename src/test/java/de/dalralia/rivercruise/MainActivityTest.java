/*
 * Robolectric tests of the main screen reached through the splash screen, with the server of
 * stubs/ up for the whole class. They cover the four tabs and the fragment each puts in the
 * container, and how Back and reselecting a tab step out of the inner lists. They also cover the
 * first-run work on tiles, wiki data and the database copy, the settings menu and the Review tab.
 */
package de.dalralia.rivercruise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.ActionBar;

import de.dalralia.rivercruise.sql.Database;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@ClassRule
	public static final TestRule SERVER = App.serverRule();

	@Test
	public void tabsShowTheirFragments() {
		MainActivity main = App.launch().get();
		ActionBar bar = main.getSupportActionBar();
		assertEquals(4, bar.getTabCount());
		String[] names = { "Maps", "Rivers", "Currency", "Review" };
		Class<?>[] fragments = { MapsFragment.class, RiversFragment.class, ConverterFragment.class, WebViewFragment.class };
		assertEquals(0, bar.getSelectedNavigationIndex());
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], bar.getTabAt(i).getText());
			bar.selectTab(bar.getTabAt(i));
			// A condition that already holds still makes waitFor idle the main looper once, which
			// lets the tab's fragment transaction run before the check.
			App.waitFor(() -> true);
			assertTrue(fragments[i].isInstance(main.getSupportFragmentManager().findFragmentById(R.id.container)));
		}
	}

	@Test
	public void reselectAndBackStepBackInsideMapsAndRivers() {
		MainActivity main = RiversTest.openRiver(0);
		ViewSwitcher switcher = (ViewSwitcher) main.findViewById(R.id.switcher_list);
		// openRiver leaves the switcher on child 1, the stations list. Back returns to the rivers
		// list without finishing the activity.
		assertEquals(1, switcher.getDisplayedChild());
		main.onBackPressed();
		assertEquals(0, switcher.getDisplayedChild());
		assertFalse(main.isFinishing());
		// Reselecting the current Rivers tab also returns to child 0. The next Back then has
		// nothing to step out of and finishes the activity.
		switcher.showNext();
		ActionBar bar = main.getSupportActionBar();
		bar.selectTab(bar.getTabAt(1));
		assertEquals(0, switcher.getDisplayedChild());
		main.onBackPressed();
		assertTrue(main.isFinishing());

		main = App.launch().get();
		bar = main.getSupportActionBar();
		// On the Maps tab, btnadd swaps in a list that has no add button. Reselecting Maps brings
		// the button back, and after a second press Back does too, without finishing.
		main.findViewById(R.id.btnadd).performClick();
		assertTrue(main.findViewById(R.id.btnadd) == null);
		bar.selectTab(bar.getTabAt(0));
		assertTrue(main.findViewById(R.id.btnadd) != null);
		main.findViewById(R.id.btnadd).performClick();
		main.onBackPressed();
		assertTrue(main.findViewById(R.id.btnadd) != null);
		assertFalse(main.isFinishing());
	}

	static long count(SQLiteDatabase db, String table) {
		return android.database.DatabaseUtils.queryNumEntries(db, table);
	}

	@Test
	public void firstRunMovesTilesImportsWikiDataAndCopiesTheDatabaseOnce() throws Exception {
		// A file in the old tiles folder must be moved to SQLiteMapTileProvider.DB_PATH and the
		// folder removed. The database must also be copied to external storage, and each wiki
		// table then holds 5 rows.
		File external = Environment.getExternalStorageDirectory();
		File source = new File(external, "tiles/rivercruise");
		source.mkdirs();
		new FileOutputStream(new File(source, "77.sqlite")).close();

		MainActivity main = App.launch().get();
		File moved = new File(SQLiteMapTileProvider.DB_PATH, "77.sqlite");
		File copy = new File(external, "RIVERCRUISE/" + Database.DATABASE_NAME);
		App.waitFor(() -> moved.exists() && !source.exists() && copy.length() > 0);
		moved.delete();
		SQLiteDatabase db = new Database(main).getReadableDatabase();
		assertEquals(5, count(db, "wiki_gps"));
		assertEquals(5, count(db, "wiki_media"));

		// A second start leaves a new file in the old folder in place and adds no wiki rows, so
		// these steps run only on the first start.
		source.mkdirs();
		new FileOutputStream(new File(source, "78.sqlite")).close();
		Robolectric.buildActivity(MainActivity.class).setup();
		App.waitFor(() -> true);
		assertTrue(new File(source, "78.sqlite").exists());
		assertEquals(5, count(db, "wiki_gps"));
		db.close();
	}

	@Test
	public void settingsMenuOpensPreferencesThatStoreEachChange() {
		MainActivity main = App.launch().get();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());

		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		assertEquals("Settings", prefs.getSupportActionBar().getTitle());
		CheckBox unit = (CheckBox) prefs.findViewById(R.id.chk_unit);
		CheckBox mobile = (CheckBox) prefs.findViewById(R.id.chk_3g);
		// The defaults are km and no downloads over mobile data. One click on each box flips both,
		// and the new values can be read at once.
		assertTrue(unit.isChecked());
		assertFalse(mobile.isChecked());
		unit.performClick();
		mobile.performClick();
		assertFalse(Preferences.shouldDisplayDistancesInKm(main));
		assertTrue(Preferences.shouldDownloadWith3G(main));

		// With miles chosen, Passau's 2225.3 km (see RiversTest) shows as 1382.74 miles.
		main = RiversTest.openRiver(0);
		assertEquals("Passau | Distance to mouth: 1382.74 miles",
				RiversTest.rows((ListView) main.findViewById(R.id.list2)).get(0));
	}

	@Test
	public void reviewTabLoadsTheReviewPage() {
		MainActivity main = App.launch().get();
		ActionBar bar = main.getSupportActionBar();
		bar.selectTab(bar.getTabAt(3));
		App.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WebViewFragment);

		// support-v4 wraps a fragment's view in a frame
		WebView web = (WebView) ((ViewGroup) main.getSupportFragmentManager().findFragmentById(R.id.container).getView()).getChildAt(0);
		assertEquals("https://play.google.com/store/apps/details?id=de.dalralia.rivercruise",
				shadowOf(web).getLastLoadedUrl());
		assertEquals("Review", bar.getTitle());
	}
}
