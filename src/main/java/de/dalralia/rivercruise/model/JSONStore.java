package de.dalralia.rivercruise.model;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the last downloaded copy of each JSON file in the app's private files, so the app can
 * work with it when there is no network.
 */
public class JSONStore {

	private static String fileName(String name) {
		return name + ".json";
	}

	/**
	 * Stores the object under the given name; a null object (a failed download) leaves the stored
	 * copy as it is.
	 */
	public static void save(Context ctx, String name, JSONObject object) {
		if (object == null) {
			return;
		}
		try {
			FileOutputStream out = ctx.openFileOutput(fileName(name), Context.MODE_PRIVATE);
			try {
				out.write(object.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stored object, or null when none is stored or it can't be read.
	 */
	public static JSONObject load(Context ctx, String name) {
		File file = ctx.getFileStreamPath(fileName(name));
		if (!file.exists()) {
			return null;
		}
		try {
			return new JSONObject(JSONDownloadTask.convertStreamToString(new FileInputStream(file)));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The time of the last save in milliseconds, 0 when the name was never saved.
	 */
	public static long getLastModifiedTime(Context ctx, String name) {
		return ctx.getFileStreamPath(fileName(name)).lastModified();
	}
}
