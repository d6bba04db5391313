/*
 * Robolectric tests of the Currency tab, run against the server of stubs/ that App.serverRule
 * keeps up for the class. currencyTab selects the third action-bar tab and waits for its spinners.
 * The tests then pick currencies, type an amount and press the calculate button, checking the
 * result field, also when the stored currency list is empty.
 */
package de.dalralia.rivercruise;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;

import de.dalralia.rivercruise.model.Currency;
import de.dalralia.rivercruise.model.JSONStore;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurrencyTest {

	@ClassRule
	public static final TestRule SERVER = App.serverRule();

	/** The Currency tab of the given main screen. */
	static MainActivity currencyTab(MainActivity main) {
		ActionBar bar = main.getSupportActionBar();
		// Index 2 is the Currency tab. Its views exist only after the main looper has run, hence
		// the wait.
		bar.selectTab(bar.getTabAt(2));
		App.waitFor(() -> main.findViewById(R.id.spinner1) != null);
		return main;
	}

	@Test
	public void convertsAmountTimesRateWithTwoDecimals() {
		MainActivity main = currencyTab(App.launch().get());

		Spinner from = (Spinner) main.findViewById(R.id.spinner1);
		Spinner to = (Spinner) main.findViewById(R.id.spinner2);
		assertEquals(7, from.getCount());
		from.setSelection(1);
		// The first spinner lists 7 currencies and index 1 is USD. The second spinner starts on
		// CZK, which fixes the rate the expected result is built from.
		assertEquals("USD", ((Currency) from.getSelectedItem()).getKey());
		assertEquals("CZK", ((Currency) to.getSelectedItem()).getKey());
		((EditText) main.findViewById(R.id.edt_number)).setText("100");
		main.findViewById(R.id.btn_calc).performClick();

		// 100 x 20.7052, the stand-in's USD to CZK rate
		assertEquals("2070.52", ((EditText) main.findViewById(R.id.edt_result)).getText().toString());
	}

	@Test
	public void calculateTakesADecimalAmountAndPassesOverAnEmptyOneOrMissingRates() throws Exception {
		MainActivity main = currencyTab(App.launch().get());
		((Spinner) main.findViewById(R.id.spinner1)).setSelection(1);
		EditText amount = (EditText) main.findViewById(R.id.edt_number);
		amount.setText("2.5");
		main.findViewById(R.id.btn_calc).performClick();
		// 2.5 x 20.7052
		assertEquals("51.76", ((EditText) main.findViewById(R.id.edt_result)).getText().toString());
		// Pressing calculate with an empty amount must not throw; nothing is asserted about the
		// result here.
		amount.setText("");
		main.findViewById(R.id.btn_calc).performClick();

		// With an empty currency list stored, a new main screen built without the splash shows
		// zero spinner entries, and calculating then leaves the result field empty.
		JSONStore.save(main, "currencies", new JSONObject("{\"currencies\":[]}"));
		main = currencyTab(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals(0, ((Spinner) main.findViewById(R.id.spinner1)).getCount());
		((EditText) main.findViewById(R.id.edt_number)).setText("100");
		main.findViewById(R.id.btn_calc).performClick();
		assertEquals("", ((EditText) main.findViewById(R.id.edt_result)).getText().toString());
	}
}
