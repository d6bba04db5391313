/*
 * Checks the splash step that App.splash() runs before the main screen. With App.server(true) it
 * downloads basisdaten, waterlevels and currencies into JSONStore, then returns an intent for
 * MainActivity. With the server off it still returns that intent, and what was already stored
 * stays as it was.
 */
package de.dalralia.rivercruise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;


import de.dalralia.rivercruise.model.JSONStore;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Both tests share the server switch, and the first test leaves it on, so this switches it off
	 * once after the whole class.
	 */
	@AfterClass
	public static void down() throws Exception {
		App.server(false);
	}

	@Test
	public void splashStoresTheThreeFilesThenStartsMain() throws Exception {
		App.server(true);
		Context ctx = RuntimeEnvironment.getApplication();
		// The store starts empty, so the checks after splash can only pass if splash wrote these
		// files itself.
		assertNull(JSONStore.load(ctx, "basisdaten"));
		assertEquals(0, JSONStore.getLastModifiedTime(ctx, "currencies"));

		Intent main = App.splash();

		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(3, JSONStore.load(ctx, "basisdaten").getJSONArray("rivers").length());
		assertEquals("2026-11-26", JSONStore.load(ctx, "waterlevels").getJSONArray("waterlevels")
				.getJSONObject(0).getString("date"));
		assertEquals(7, JSONStore.load(ctx, "currencies").getJSONArray("currencies").length());
	}

	@Test
	public void withoutTheServerMainStartsAndTheStoredCopyStays() throws Exception {
		App.server(false);
		Context ctx = RuntimeEnvironment.getApplication();
		// Seeds a stored copy that splash must leave as it is when nothing can be downloaded.
		JSONStore.save(ctx, "currencies", new JSONObject("{\"currencies\":[]}"));

		Intent main = App.splash();

		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("{\"currencies\":[]}", JSONStore.load(ctx, "currencies").toString());
		// With the server off, nothing new is written either.
		assertNull(JSONStore.load(ctx, "basisdaten"));
	}
}
