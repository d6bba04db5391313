/*
 * Fetches one JSON document on a background thread and hands it to a caller-supplied callback. The
 * first execute argument is a file name, usually one of the three constants, which is put into the
 * fixed download address. The callback's onPreExecute runs before the request, and its
 * onPostExecute receives the parsed object, or null when the request, reading or parsing fails.
 */
package de.dalralia.rivercruise.model;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/* --- *** ---- JSON HANDLING ---- ** ---- */
public class JSONDownloadTask extends AsyncTask<String, Void, JSONObject> {
	/**
	 * File names passed as the task argument to pick which document is fetched.
	 */
	public static final String BASISDATEN    = "BasisDaten.py";
	public static final String CURRENCIES    = "Currencies.py";
	public static final String WATERLEVELS   = "Waterlevels.py";
	public interface DownloadProgressCallback{
		void onPreExecute();

		void onPostExecute(JSONObject result);
	}
	private static final String DOWNLOAD_URL = "http://www.download.example/json/%s";

	private final DownloadProgressCallback callback;

	public JSONDownloadTask(DownloadProgressCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		callback.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		// Only params[0] is used; String.format puts it in place of %s in the address.
		final String url = String.format(DOWNLOAD_URL, params[0]);
		final HttpClient client = new DefaultHttpClient();
		try {
			final HttpGet get = new HttpGet(new URI(url));
			final HttpResponse responseGet = client.execute(get);
			String jsonString = null;
			if (responseGet != null) {
				jsonString = convertStreamToString(responseGet.getEntity().getContent());
			}

			try {
				return new JSONObject(jsonString);
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			// Runs after success and failure alike and releases the connections of the client,
			// which is created anew for each call.
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Reads with the platform default charset and ends every line with "\n", so "a\r\nb" becomes
	 * "a\nb\n". An IOException stops reading and returns the text read so far, and the stream is
	 * closed in every case.
	 */
	public static String convertStreamToString(final InputStream is) {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		final StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		callback.onPostExecute(result);
	}
}
