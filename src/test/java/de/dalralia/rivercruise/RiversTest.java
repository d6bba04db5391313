/*
 * Robolectric tests of the Rivers tab and the diagrams screen it opens, against the server of
 * stubs/. rows reads each list row as "headline | subline", openRiver launches the app and taps a
 * river on the Rivers tab, and riversShown waits until the rivers list has its adapter. The tests
 * check the lists and the extras passed to DiagramsActivity, including with a nameless station or
 * a river without countries. They also cover its pages, the fall back to stored JSON, and data
 * arriving after the tab is left.
 */
package de.dalralia.rivercruise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.ActionBar;

import de.dalralia.rivercruise.model.JSONStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RiversTest {

	@ClassRule
	public static final TestRule SERVER = App.serverRule();

	/** The rows of a list: headline and subline of each. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A row view is built for each position rather than read from the list's children, so
			// rows that are not laid out are read too.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.tv_headline)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.tv_subline)).getText());
		}
		return rows;
	}

	/** Opens the Rivers tab and taps the river in the given row. */
	static MainActivity openRiver(int row) {
		MainActivity main = App.launch().get();
		ActionBar bar = main.getSupportActionBar();
		bar.selectTab(bar.getTabAt(1));
		// The view argument is null; only the position and id are given, both set to the row
		// index.
		riversShown(main).performItemClick(null, row, row);
		return main;
	}

	@Test
	public void riversThenStationsByDistanceThenDiagrams() {
		MainActivity main = openRiver(0);
		ListView rivers = (ListView) main.findViewById(R.id.list1);
		assertEquals(Arrays.asList("Danube | Germany, Austria, Slovakia, Hungary",
				"Elbe | Czech Republic, Germany", "Rhine | Switzerland, France, Germany, Netherlands"), rows(rivers));

		// Child 1 is the chosen river's stations, ordered by falling distance to mouth.
		assertEquals(1, ((ViewSwitcher) main.findViewById(R.id.switcher_list)).getDisplayedChild());
		ListView stations = (ListView) main.findViewById(R.id.list2);
		assertEquals(Arrays.asList("Passau | Distance to mouth: 2225.3 km", "Linz | Distance to mouth: 2135.2 km",
				"Wien | Distance to mouth: 1929.0 km", "Bratislava | Distance to mouth: 1869.0 km",
				"Budapest | Distance to mouth: 1646.5 km"), rows(stations));

		// Tapping Wien (row 2) starts DiagramsActivity with the ids and names of all the river's
		// stations, the tapped index and the river name.
		stations.performItemClick(null, 2, 2);
		Intent diagrams = shadowOf(main).getNextStartedActivity();
		assertEquals(DiagramsActivity.class.getName(), diagrams.getComponent().getClassName());
		assertEquals(Arrays.asList(101, 102, 103, 104, 105),
				diagrams.getIntegerArrayListExtra(DiagramsActivity.EXTRA_STATIONS));
		assertEquals(Arrays.asList("Passau", "Linz", "Wien", "Bratislava", "Budapest"),
				diagrams.getStringArrayListExtra(DiagramsActivity.EXTRA_STATIONS_NAMES));
		assertEquals(2, diagrams.getIntExtra(DiagramsActivity.EXTRA_SELECTED_STATION, -1));
		assertEquals("Danube", diagrams.getStringExtra(DiagramsActivity.EXTRA_SELECTED_RIVER));
	}

	@Test
	public void diagramsShowOnePagePerStationOpenedAtTheSelectedOne() {
		Intent intent = new Intent(null, null, org.robolectric.RuntimeEnvironment.getApplication(), DiagramsActivity.class);
		intent.putIntegerArrayListExtra(DiagramsActivity.EXTRA_STATIONS, new ArrayList<Integer>(Arrays.asList(301, 302, 303, 304)));
		intent.putStringArrayListExtra(DiagramsActivity.EXTRA_STATIONS_NAMES,
				new ArrayList<String>(Arrays.asList("D\u011b\u010d\u00edn", "Dresden", "Magdeburg", "Hamburg")));
		intent.putExtra(DiagramsActivity.EXTRA_SELECTED_STATION, 1);
		intent.putExtra(DiagramsActivity.EXTRA_SELECTED_RIVER, "Elbe");
		DiagramsActivity diagrams = Robolectric.buildActivity(DiagramsActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) diagrams.findViewById(R.id.pager);
		// The pager's adapter is set only after the main looper runs, so the test waits for it.
		App.waitFor(() -> pager.getAdapter() != null);

		assertEquals("Elbe", diagrams.getSupportActionBar().getTitle());
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		TreeSet<String> titles = new TreeSet<String>();
		// A ViewPager holds only some pages as children at a time, so each page is selected in
		// turn and the names are collected into a set, which must end up with all four.
		for (int page = 0; page < 4; page++) {
			pager.setCurrentItem(page);
			App.waitFor(() -> true);
			for (int i = 0; i < pager.getChildCount(); i++) {
				titles.add(((TextView) pager.getChildAt(i).findViewById(R.id.tv_station_name)).getText().toString());
			}
		}
		assertEquals(new TreeSet<String>(Arrays.asList("D\u011b\u010d\u00edn", "Dresden", "Magdeburg", "Hamburg")), titles);
		assertFalse(diagrams.isFinishing());
	}

	/** The rivers that the Rivers tab lists once its data has come. */
	static ListView riversShown(MainActivity main) {
		App.waitFor(() -> main.findViewById(R.id.switcher_list) != null
				&& ((ListView) main.findViewById(R.id.list1)).getAdapter() != null);
		return (ListView) main.findViewById(R.id.list1);
	}

	@Test
	public void aStationWithoutNameAndARiverWithoutCountriesKeepTheListsRight() throws Exception {
		MainActivity main = App.launch().get();
		JSONObject basis = JSONStore.load(main, "basisdaten");
		// The fourth station gets an empty name, and every river_countries link of river_id 3
		// (Elbe) is removed. The loop runs backwards so a removal does not shift indexes still to
		// visit. The copy is saved before the tab opens.
		basis.getJSONArray("stations").getJSONObject(3).put("name", "");
		JSONArray relations = basis.getJSONArray("river_countries");
		for (int i = relations.length() - 1; i >= 0; i--) {
			if (relations.getJSONObject(i).getInt("river_id") == 3) {
				relations.remove(i);
			}
		}
		JSONStore.save(main, "basisdaten", basis);
		ActionBar bar = main.getSupportActionBar();
		bar.selectTab(bar.getTabAt(1));

		ListView rivers = riversShown(main);
		// Elbe keeps its row with an empty subline. The nameless station stays in the names extra
		// as "", so names still line up with station positions.
		assertEquals(Arrays.asList("Danube | Germany, Austria, Slovakia, Hungary", "Elbe | ",
				"Rhine | Switzerland, France, Germany, Netherlands"), rows(rivers));
		rivers.performItemClick(null, 0, 0);
		((ListView) main.findViewById(R.id.list2)).performItemClick(null, 4, 4);
		Intent diagrams = shadowOf(main).getNextStartedActivity();
		assertEquals(Arrays.asList("Passau", "Linz", "Wien", "", "Budapest"),
				diagrams.getStringArrayListExtra(DiagramsActivity.EXTRA_STATIONS_NAMES));
	}

	@Test
	public void failedDownloadsFallBackToTheStoredCopies() throws Exception {
		MainActivity main = App.launch().get();
		// old stored copies, so the tabs download anew, from a server that is down
		main.getFileStreamPath("basisdaten.json").setLastModified(0);
		main.getFileStreamPath("currencies.json").setLastModified(0);
		App.server(false);
		try {
			ActionBar bar = main.getSupportActionBar();
			bar.selectTab(bar.getTabAt(1));
			ListView rivers = riversShown(main);
			assertEquals(3, rivers.getCount());
			rivers.performItemClick(null, 0, 0);
			((ListView) main.findViewById(R.id.list2)).performItemClick(null, 2, 2);
			DiagramsActivity diagrams = Robolectric.buildActivity(DiagramsActivity.class,
					shadowOf(main).getNextStartedActivity()).setup().get();
			ViewPager pager = (ViewPager) diagrams.findViewById(R.id.pager);
			App.waitFor(() -> pager.getAdapter() != null);
			// There is one page for each of the five Danube stations.
			assertEquals(5, pager.getAdapter().getCount());

			CurrencyTest.currencyTab(main);
			App.waitFor(() -> ((Spinner) main.findViewById(R.id.spinner1)).getCount() == 7);
		} finally {
			App.server(true);
		}
	}

	@Test
	public void riversThatComeAfterTheTabIsLeftShowOnReturn() {
		MainActivity main = App.launch().get();
		// an old stored copy, so the tab downloads anew; the download runs once the tab is left
		main.getFileStreamPath("basisdaten.json").setLastModified(0);
		// A paused executor holds the AsyncTask downloads. The Rivers tab starts one, the Maps tab
		// is selected, and only then does runAll run it; exactly one task must have been queued.
		PausedExecutorService downloads = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(downloads);
		ActionBar bar = main.getSupportActionBar();
		bar.selectTab(bar.getTabAt(1));
		App.waitFor(() -> true);
		bar.selectTab(bar.getTabAt(0));
		App.waitFor(() -> true);
		assertEquals(1, downloads.runAll());
		App.waitFor(() -> true);

		// On return to the Rivers tab, the data that came in meanwhile lists all three rivers.
		bar.selectTab(bar.getTabAt(1));
		assertEquals(3, riversShown(main).getCount());
	}
}
