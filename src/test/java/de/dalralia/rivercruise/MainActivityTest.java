package de.dalralia.rivercruise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.actionbarsherlock.app.ActionBar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@BeforeClass
	public static void up() throws Exception {
		App.server(true);
	}

	@AfterClass
	public static void down() throws Exception {
		App.server(false);
	}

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
			App.waitFor(() -> true);
			assertTrue(fragments[i].isInstance(main.getSupportFragmentManager().findFragmentById(R.id.container)));
		}
	}
}
