/*
 * Lets the user browse the city maps already on the device, pick new ones by country and then
 * city, and download them as SQLite tile files. Three separately inflated views (saved maps,
 * countries, cities) are swapped into one root layout by setFragmentContentView, and currentView
 * records which one is showing. load builds the saved-maps and country lists from the "basisdaten"
 * JSON store. It splits cities by whether "<id>.sqlite" is among MapActivity's downloaded maps.
 * Choosing a city checks the 3G preference or wifi, asks for confirmation, then runs an AsyncTask
 * that streams the file, reports progress to a shared ProgressDialog and, once it completes,
 * returns to the reloaded saved-maps view. onCreateView must run before load, because load fills
 * the list views that onCreateView inflates.
 */
package de.dalralia.rivercruise;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;

import de.dalralia.rivercruise.model.JSONStore;
import de.dalralia.rivercruise.model.Model;
import de.dalralia.rivercruise.model.Model.City;
import de.dalralia.rivercruise.model.Model.Country;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsFragment extends SherlockFragment {
	/**
	 * Template for the download address; downloadMap replaces %d with the city id.
	 */
	private static final String URL = "http://www.tiles.example/files/maps/sqlite/%d.sqlite";
	private static final String TAG = MapsFragment.class.getSimpleName();
	private final Activity act = getActivity();
	private ListView mapsList;
	private ListView countriesList;
	private ListView citiesList;

	private LinearLayout mRootLayout;

	/**
	 * Parsed "basisdaten" store holding "cities" and "countries" arrays; it is loaded once in
	 * onCreate and then read by load and loadCities.
	 */
	private JSONObject basis;

	private View mapsView;
	private View countriesView;
	/**
	 * The view currently attached to mRootLayout; navigateBack compares it with mapsView.
	 */
	private View currentView;
	private View citiesView;

	/**
	 * One progress dialog reused for every download; cancelling it cancels downloadTask.
	 */
	private ProgressDialog dlg;
	private MenuItem menuItem;
	/**
	 * The most recently started download, held so that the dialog's cancel handler and onPause can
	 * stop it.
	 */
	private AsyncTask<String, Integer, Boolean> downloadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		basis = JSONStore.load(getSherlockActivity().getApplicationContext(),
				"basisdaten");
		dlg = new ProgressDialog(getSherlockActivity());
		dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Cancelling the dialog, by its Cancel button or by back, cancels the task with
		// interruption, and the copy loop then deletes the partial file.
		dlg.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				downloadTask.cancel(true);
			}
		});
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		getSherlockActivity().getSupportActionBar().setTitle("Maps");
		// Rebuilds the lists on every resume so the saved list matches the map files present now;
		// a progress dialog left from an earlier download is then dismissed.
		load();
		if (dlg != null) {
			dlg.dismiss();
		}
	}

	@SuppressLint("NewApi")
	private void load() {
		if (menuItem != null) {
			menuItem.setVisible(true);
		}
		List<Model.City> lst = new ArrayList<Model.City>();
		final Context ctx = getSherlockActivity().getApplicationContext();

		// File names such as "12.sqlite" for maps already on the device; a city counts as saved
		// when "<id>.sqlite" is among them.
		String[] dlm = MapActivity.getDownloadedMaps(act);
		ArrayList<String> downloadedMaps = new ArrayList<String>(
				Arrays.asList(dlm));
		ArrayList<City> savedCities = new ArrayList<City>();

		ArrayList<Country> countryList = new ArrayList<Country>();

		try {
			JSONArray cities = basis.getJSONArray("cities");
			JSONArray cs = basis.getJSONArray("countries");

			for (int i = 0; i < cities.length(); i++) {
				JSONObject o = cities.getJSONObject(i);
				String countryName = "";
				int countryId = o.getInt("countries_id");
				// Finds the country name by a linear scan; if no id matches, the name stays "",
				// and if several match, the last one wins.
				for (int j = 0; j < cs.length(); j++) {
					JSONObject r = cs.getJSONObject(j);
					if (r.getInt("id") == countryId) {
						countryName = r.getString("name");
					}
				}
				Model.City city = new Model.City(o.getInt("id"),
						o.getString("name"), countryName);
				// Example: city id 12 goes to savedCities if "12.sqlite" was listed, otherwise to
				// lst.
				if (downloadedMaps.contains(city.id + ".sqlite")) {
					savedCities.add(city);
				} else {
					lst.add(city);
				}
			}
			
			for (int j = 0; j < cs.length(); j++) {
				JSONObject r = cs.getJSONObject(j);
				countryList.add(new Country(r.getInt("id"), r.getString("name"), 0));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 catch (NullPointerException e) {
			 AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			 alertDialog.setTitle("No internet connection");
			 alertDialog.setButton("Close app",
					 new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int which) {
					 int pid = android.os.Process.myPid();
					 android.os.Process.killProcess(pid);
				}
			 }); 
			 
			 alertDialog.setCancelable(false);
			 alertDialog.show();
		 }
		
		 // The adapter sorts countryList in place before showing it.
		 countriesList.setAdapter(new AlphabeticalCountryAdapter(countryList));

		// Sorted by City's natural order; the click listeners below index savedCities directly, so
		// the adapter must hold this same list in this order.
		Collections.sort(savedCities);
		mapsList.setAdapter(new ListAdapter(ctx, savedCities));
		mapsList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Model.City city = savedCities.get(position);
				Intent i = new Intent(getSherlockActivity(),
						MapActivity.class);
				i.putExtra(MapActivity.EXTRA_MAP_ID, city.id);
				i.putExtra(MapActivity.EXTRA_MAP_NAME, city.name);
				startActivity(i);
			}

		});

		mapsList.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Model.City city = savedCities.get(position);
				// Once the user confirms the deletion, selectFirst reloads the list so the removed
				// map drops out.
				MapActivity.showDeleteConfirmationDialog(getSherlockActivity(),
						city.name, city.id, new MapActivity.DlgCallback() {
							@Override
							public void onYes() {
								selectFirst();
							}
						});
				return true;
			}
		});
	}
	
	/**
	 * Shows the cities of one country that are not yet downloaded and switches to the cities view.
	 */
	private void clickCountry(Model.Country c) {

		final Context ctx = getSherlockActivity().getApplicationContext();

		// loadCities already installs an adapter and click listener; the calls below replace them
		// with equivalent ones on the same sorted list.
		List<City> lst = loadCities(ctx, c);
		
		Collections.sort(lst);
		citiesList.setAdapter(new AlphabeticalCityAdapter(lst));
		citiesList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Downloads proceed when the 3G preference is on; otherwise only an active wifi
				// network lets them through, and anything else, including no network, shows the
				// wifi dialog.
				if (Preferences.shouldDownloadWith3G(getSherlockActivity())) {
					showDialogAndDownloadMap(lst.get(position));
				} else {
					ConnectivityManager connectivityManager = (ConnectivityManager) ctx
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetInfo = connectivityManager
							.getActiveNetworkInfo();
					if (activeNetInfo != null
							&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						showDialogAndDownloadMap(lst.get(position));
					} else {
						show3GDialog();
					}
				}
			}
		});
		
		setFragmentContentView(citiesView);
	
	}

	/**
	 * Returns the sorted cities whose countries_id equals c.id and whose map file is not
	 * downloaded, with empty country names; it also sets the adapter and click listener on
	 * citiesList.
	 */
	private List<City> loadCities(Context ctx, Country c) {

		List<Model.City> lst = new ArrayList<Model.City>();
		
		String[] dlm = MapActivity.getDownloadedMaps(getActivity());
		ArrayList<String> downloadedMaps = new ArrayList<String>(
				Arrays.asList(dlm));
		ArrayList<City> savedCities = new ArrayList<City>();
		
		try {
			JSONArray cities = basis.getJSONArray("cities");

			for (int i = 0; i < cities.length(); i++) {
				JSONObject o = cities.getJSONObject(i);
				String countryName = "";
				int countryId = o.getInt("countries_id");
				// Example: with c.id 3, only city objects with "countries_id": 3 are kept.
				if(c.id == countryId){
					Model.City city = new Model.City(o.getInt("id"),
							o.getString("name"), countryName);
					if (downloadedMaps.contains(city.id + ".sqlite")) {
						savedCities.add(city);
					} else {
						lst.add(city);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Collections.sort(lst);
		citiesList.setAdapter(new AlphabeticalCityAdapter(lst));
		citiesList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (Preferences.shouldDownloadWith3G(getSherlockActivity())) {
					showDialogAndDownloadMap(lst.get(position));
				} else {
					ConnectivityManager connectivityManager = (ConnectivityManager) ctx
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetInfo = connectivityManager
							.getActiveNetworkInfo();
					if (activeNetInfo != null
							&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						showDialogAndDownloadMap(lst.get(position));
					} else {
						show3GDialog();
					}
				}
			}
		});
		
		return lst;
		
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mRootLayout is a fresh inflation used only as the container; the three content views are
		// inflated separately and swapped into it.
		mRootLayout = (LinearLayout) inflater.inflate(
				R.layout.fragment_maplist, container, false);

		mapsView = inflater.inflate(R.layout.fragment_maplist, container, false);
		countriesView = inflater
				.inflate(R.layout.fragment_maplist2, container, false);
		
		// Countries and cities share one layout, so each finds its list under R.id.list2.
		citiesView = inflater.inflate(R.layout.fragment_maplist2, container, false);

		mapsList = (ListView) mapsView.findViewById(R.id.list1);
		countriesList = (ListView) countriesView.findViewById(R.id.list2);
		citiesList = (ListView) citiesView.findViewById(R.id.list2);

		View btnAdd = mapsView.findViewById(R.id.btnadd);
		// The add button moves from the saved maps to the country picker.
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFragmentContentView(countriesView);
			}
		});

		setFragmentContentView(mapsView);

		return mRootLayout;
	}

	/**
	 * Adapter for the country list; each row carries its position as its view id and sends clicks
	 * to clickCountry.
	 */
	private class AlphabeticalCountryAdapter extends BaseAdapter implements
			OnClickListener {
		List<Country> countries;

		public AlphabeticalCountryAdapter(List<Model.Country> lst) {
			// Sorts the caller's list in place; getView and onClick index into this same list.
			Collections.sort(lst);
			countries = lst;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getSherlockActivity()
						.getApplicationContext(), R.layout.adapter_list, null);
			}

			Model.Country country = getItem(position);
			String headline = country.getName();

			((TextView) convertView.findViewById(R.id.tv_headline))
					.setText(headline);

			convertView.setOnClickListener(AlphabeticalCountryAdapter.this);
			// The view id holds the row position so that onClick can look up the country; it is
			// set again whenever a recycled row is rebound.
			convertView.setId(position);
			return convertView;
		}

		@Override
		public int getCount() {
			return countries.size();
		}

		@Override
		public Country getItem(int position) {
			return countries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void onClick(View v) {
			Country country = getItem(v.getId());
			clickCountry(country);

		}
	}
	
	
	private class AlphabeticalCityAdapter extends ArrayAdapter<Model.City>
			implements SectionIndexer {

		/**
		 * Maps each first-letter section to the position of the first city starting with that
		 * letter; this relies on the list being sorted, as loadCities ensures.
		 */
		private HashMap<String, Integer> index = new HashMap<String, Integer>();
		private String[] sections;

		public AlphabeticalCityAdapter(List<Model.City> objects) {
			super(getSherlockActivity().getApplicationContext(),
					R.layout.adapter_list, objects);
			for (int i = 0; i < objects.size(); i++) {
				// Headlines must be non-empty, because substring(0, 1) throws on an empty string.
				String section = objects.get(i).getHeadline().substring(0, 1)
						.toUpperCase(Locale.getDefault());

				// Only the first occurrence is kept; for example, with "Basel" and "Bonn" at
				// positions 2 and 3, "B" maps to 2.
				if (!index.containsKey(section)) {
					index.put(section, i);
				}
			}
			ArrayList<String> sectionList = new ArrayList<String>(
					index.keySet());
			// Sorting sections alphabetically makes getPositionForSection(k) return the start of
			// the k-th letter.
			Collections.sort(sectionList);
			sections = new String[sectionList.size()];
			for (int i = 0; i < sectionList.size(); i++) {
				sections[i] = sectionList.get(i);
			}
		}

		@Override
		public int getPositionForSection(int section) {
			return index.get(sections[section]);
		}

		@Override
		public int getSectionForPosition(int position) {
			return 1;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getSherlockActivity()
						.getApplicationContext(), R.layout.adapter_list, null);
			}

			Model.City city = getItem(position);
			String headline = city.getHeadline();
			String subline = city.getSubline();

			((TextView) convertView.findViewById(R.id.tv_headline))
					.setText(headline);
			((TextView) convertView.findViewById(R.id.tv_subline))
					.setText(subline);

			return convertView;
		}
	}

	/**
	 * Replaces whatever the root holds with view, filling it in both directions, and records it as
	 * currentView.
	 */
	private void setFragmentContentView(View view) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		mRootLayout.removeAllViews();
		mRootLayout.addView(view, layoutParams);
		this.currentView = view;
	}

	@Override
	public void onPause() {
		// A running download is cancelled when the fragment pauses, and the copy loop then deletes
		// the partial file.
		if (downloadTask != null
				&& downloadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			downloadTask.cancel(true);
		}
		super.onPause();
	}

	/**
	 * Asks for confirmation before downloadMap starts; "No" only closes the dialog.
	 */
	private void showDialogAndDownloadMap(final City city) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getSherlockActivity());
		builder.setMessage("Do you want to download the map of \"" + city.name
				+ "\"?");

		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadMap(city);
			}
		});

		builder.setNegativeButton("No", null);
		builder.create().show();
	}

	private void show3GDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getSherlockActivity());
		builder.setMessage("Can't download map because the device is not connected to wifi.");
		builder.create().show();
	}

	private void downloadMap(final City city) {
		// Streams the map into DB_PATH/<id>.sqlite off the UI thread while publishing percent
		// progress; it returns true only when the whole stream was written without cancellation.
		downloadTask = new AsyncTask<String, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				HttpClient httpclient = new DefaultHttpClient();
				try {
					HttpGet getReq = new HttpGet(new URI(params[0]));
					getReq.getParams().setParameter(
							CoreProtocolPNames.USE_EXPECT_CONTINUE,
							Boolean.FALSE);
					HttpResponse res = httpclient.execute(getReq);
					HttpEntity entity = res.getEntity();
					long fileSize = entity.getContentLength();

					InputStream is = entity.getContent();
					File sqlite = null;
					FileOutputStream fos = null;
					try {
						if (!isCancelled()) {
							int actual = 0;
							// A 23 KB size, used both for the BufferedInputStream and for the
							// chunk array.
							int bufferSize = 1024 * 23;
							File f = new File(SQLiteMapTileProvider.DB_PATH);
							if (!f.exists()) {
								f.mkdirs();
							}

							sqlite = new File(f, Integer.toString(city.id)
									+ ".sqlite");
							fos = new FileOutputStream(sqlite);
							BufferedInputStream bis = new BufferedInputStream(
									is, bufferSize);

							byte[] buffer = new byte[bufferSize];
							long total = 0;
							// Copy the download into the file; a cancelled or failed download deletes the
							// partial file
							while (true) {

								// actual starts at 0, so the first pass writes nothing; each later
								// pass writes the chunk read on the pass before, and a read
								// returning -1 ends the loop.
								if (actual == -1) {
									break;
								}
								fos.write(buffer, 0, actual);
								actual = bis.read(buffer, 0, bufferSize);
								total += actual;
								Log.i("", "" + total);
								// Percent done from bytes so far and Content-Length; for example,
								// 2,355,200 of 4,710,400 bytes gives 50.
								publishProgress((int) ((total * 100) / fileSize));
								if (isCancelled()) {
									fos.close();
									sqlite.delete();

									getReq.abort();
									Log.i("", "Cancelled!");
									return false;
								}
							}
							fos.flush();
							fos.close();
							return !isCancelled();
						}
					} catch (Exception e) {
						if (fos != null) {
							fos.close();
							sqlite.delete();
						}
						throw e;
					} finally {
						is.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The connection manager is shut down on every path: success, cancellation or
					// error.
					httpclient.getConnectionManager().shutdown();
				}
				return false;
			}

			@Override
			protected void onPreExecute() {
				dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				// Starts the bar at 20 until the first progress update arrives.
				dlg.setProgress(20);
				dlg.setMessage("Downloading the map of \"" + city.name + "\"...");
				dlg.setCanceledOnTouchOutside(false);
				dlg.show();
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				dlg.setProgress(values[0]);
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				Toast.makeText(getSherlockActivity(), "Download cancelled",
						Toast.LENGTH_LONG).show();
				dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				dlg.dismiss();
				if (result) {
					Toast.makeText(getSherlockActivity(), "Download finished",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getSherlockActivity(), "Download failed",
							Toast.LENGTH_LONG).show();
				}
				// Returns to the saved-maps view and reloads it, so a newly downloaded map
				// appears.
				navigateBack();
			}
		};
		// Example: city id 12 fills the template so the address ends in "/12.sqlite".
		downloadTask.execute(String.format(URL, city.id));
	}

	// Returns true when the first view is already showing
	public boolean navigateBack() {
		// From the countries or cities view, it switches to the saved maps and reloads them.
		if (!currentView.equals(mapsView)) {
			setFragmentContentView(mapsView);
			load();
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Always shows and reloads the saved-maps view; the delete confirmation calls it after a map
	 * is removed.
	 */
	public void selectFirst() {
		setFragmentContentView(mapsView);
		load();
	}
}
