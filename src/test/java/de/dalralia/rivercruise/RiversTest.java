package de.dalralia.rivercruise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RiversTest {

	@ClassRule
	public static final TestRule SERVER = App.serverRule();

	/** The rows of a list: headline and subline of each. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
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
		App.waitFor(() -> main.findViewById(R.id.switcher_list) != null);
		ListView rivers = (ListView) main.findViewById(R.id.list1);
		rivers.performItemClick(null, row, row);
		return main;
	}

	@Test
	public void riversThenStationsByDistanceThenDiagrams() {
		MainActivity main = openRiver(0);
		ListView rivers = (ListView) main.findViewById(R.id.list1);
		assertEquals(Arrays.asList("Danube | Germany, Austria, Slovakia, Hungary",
				"Elbe | Czech Republic, Germany", "Rhine | Switzerland, France, Germany, Netherlands"), rows(rivers));

		assertEquals(1, ((ViewSwitcher) main.findViewById(R.id.switcher_list)).getDisplayedChild());
		ListView stations = (ListView) main.findViewById(R.id.list2);
		assertEquals(Arrays.asList("Passau | Distance to mouth: 2225.3 km", "Linz | Distance to mouth: 2135.2 km",
				"Wien | Distance to mouth: 1929.0 km", "Bratislava | Distance to mouth: 1869.0 km",
				"Budapest | Distance to mouth: 1646.5 km"), rows(stations));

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
		App.waitFor(() -> pager.getAdapter() != null);

		assertEquals("Elbe", diagrams.getSupportActionBar().getTitle());
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		TreeSet<String> titles = new TreeSet<String>();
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
}
