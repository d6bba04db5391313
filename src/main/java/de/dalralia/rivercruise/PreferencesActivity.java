/*
 * Shows two check boxes, each seeded from its stored setting and writing its new state back
 * through Preferences as soon as it is toggled. There is no separate save step, so leaving the
 * screen loses nothing.
 */
package de.dalralia.rivercruise;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * The settings page: distances in km or miles, and map downloads over mobile data. Each change is
 * stored at once through Preferences.
 */
public class PreferencesActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences);
		getSupportActionBar().setTitle("Settings");

		// The listener is attached after setChecked, so seeding the box from the stored value does
		// not write that value back.
		CheckBox unit = (CheckBox) findViewById(R.id.chk_unit);
		unit.setChecked(Preferences.shouldDisplayDistancesInKm(this));
		unit.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Preferences.setShouldDisplayDistancesInKm(PreferencesActivity.this, isChecked);
			}
		});

		CheckBox mobile = (CheckBox) findViewById(R.id.chk_3g);
		mobile.setChecked(Preferences.shouldDownloadWith3G(this));
		mobile.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Preferences.setShouldDownloadWith3G(PreferencesActivity.this, isChecked);
			}
		});
	}
}
