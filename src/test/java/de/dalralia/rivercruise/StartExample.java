package de.dalralia.rivercruise;

import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone's launcher does, against the stand-in server of stubs/, and prints
 * what the main screen shows. Not a test (the test run leaves it out): the README's start command
 * runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		App.server(true);
		try {
			MainActivity main = App.launch().get();
			ActionBar bar = main.getSupportActionBar();
			System.out.println("== " + main.getString(R.string.app_name) + ": " + bar.getTitle() + " ==");
			for (int i = 0; i < bar.getTabCount(); i++) {
				System.out.println((i == bar.getSelectedNavigationIndex() ? "[" : " ")
						+ bar.getTabAt(i).getText() + (i == bar.getSelectedNavigationIndex() ? "]" : " "));
			}
			ListView list = (ListView) main.findViewById(R.id.list1);
			System.out.println("Downloaded maps: " + list.getAdapter().getCount());
			for (String row : RiversTest.rows(list)) {
				System.out.println("  " + row);
			}
			System.out.println("Button: " + ((Button) main.findViewById(R.id.btnadd)).getText());
		} finally {
			App.server(false);
		}
	}
}
