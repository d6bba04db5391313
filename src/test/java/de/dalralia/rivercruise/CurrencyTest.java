package de.dalralia.rivercruise;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;

import de.dalralia.rivercruise.model.Currency;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurrencyTest {

	@ClassRule
	public static final TestRule SERVER = App.serverRule();

	@Test
	public void convertsAmountTimesRateWithTwoDecimals() {
		MainActivity main = App.launch().get();
		ActionBar bar = main.getSupportActionBar();
		bar.selectTab(bar.getTabAt(2));
		App.waitFor(() -> main.findViewById(R.id.spinner1) != null);

		Spinner from = (Spinner) main.findViewById(R.id.spinner1);
		Spinner to = (Spinner) main.findViewById(R.id.spinner2);
		assertEquals(7, from.getCount());
		from.setSelection(1);
		assertEquals("USD", ((Currency) from.getSelectedItem()).getKey());
		assertEquals("CZK", ((Currency) to.getSelectedItem()).getKey());
		((EditText) main.findViewById(R.id.edt_number)).setText("100");
		main.findViewById(R.id.btn_calc).performClick();

		// 100 x 20.7052, the stand-in's USD to CZK rate
		assertEquals("2070.52", ((EditText) main.findViewById(R.id.edt_result)).getText().toString());
	}
}
