/*
 * Static accessors for two boolean settings kept in the private "rcprefs" SharedPreferences file:
 * distances in km (key "unit", default true) and downloading over mobile data (key "3g", default
 * false). Each setter writes synchronously with commit.
 */
package de.dalralia.rivercruise;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
	private static final String PREF_NAME = "rcprefs";
	
	public static boolean shouldDisplayDistancesInKm(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
		return pref.getBoolean("unit", true);
	}
	
	public static void setShouldDisplayDistancesInKm(Context ctx, boolean inKm) {
		SharedPreferences pref = ctx.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
		pref.edit().putBoolean("unit", inKm).commit();
	}
	
	public static boolean shouldDownloadWith3G(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
		// Off by default, so MapsFragment requires wifi until the setting is switched on.
		return pref.getBoolean("3g", false);
	}

	public static void setShouldDownloadWith3G(Context ctx, boolean download) {
		SharedPreferences pref = ctx.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
		pref.edit().putBoolean("3g", download).commit();
	}
}
