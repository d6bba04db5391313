/*
 * Shows a list of rivers and, after a tap, the stations along that river, then opens
 * DiagramsActivity for the tapped station. Each onResume calls loadData. When the network is up
 * and the stored base data is older than six minutes, loadData downloads it again; otherwise it
 * loads the stored copy. Both paths end in loadAndInitData, which fills three id-keyed lookup
 * tables held in fields, builds River objects from them and wires the rivers list. A ViewSwitcher
 * holds the rivers list as child 0 and the stations list as child 1, and onBackPressed and
 * selectFirst move it back.
 */
package de.dalralia.rivercruise;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockFragment;

import de.dalralia.rivercruise.MainActivity.CountryOrder;
import de.dalralia.rivercruise.MainActivity.RiverStationRelation;
import de.dalralia.rivercruise.model.JSONDownloadTask;
import de.dalralia.rivercruise.model.JSONDownloadTask.DownloadProgressCallback;
import de.dalralia.rivercruise.model.JSONStore;
import de.dalralia.rivercruise.model.Model;
import de.dalralia.rivercruise.model.Model.Country;
import de.dalralia.rivercruise.model.Model.River;
import de.dalralia.rivercruise.model.Model.Station;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiversFragment extends SherlockFragment {
	private ListView riversList;
	private ListView stationsList;
	private ViewSwitcher switcher;
	/**
	 * River id to its set of station links with km, built from the river_stations array in
	 * loadAndInitData.
	 */
	private SparseArray<Set<RiverStationRelation>> riverStationRelations = new SparseArray<Set<RiverStationRelation>>();
	/**
	 * River id to its country ids with their order values, built from the river_countries array.
	 */
	private SparseArray<Set<CountryOrder>> riverCountryRelations = new SparseArray<Set<CountryOrder>>();
	/**
	 * Station id to station name from the stations array; a river's station is shown only if its
	 * id has a name here.
	 */
	private SparseArray<String> stationNames = new SparseArray<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_list, container, false);
		riversList = (ListView) v.findViewById(R.id.list1);
		stationsList = (ListView) v.findViewById(R.id.list2);
		switcher = (ViewSwitcher) v.findViewById(R.id.switcher_list);
		// Fades in whichever list the switcher shows next.
		switcher.setInAnimation(AnimationUtils.loadAnimation(getSherlockActivity(),
				android.R.anim.fade_in));
		setHasOptionsMenu(true);
		return v;
	}
	
	private void loadData() {
		long now = System.currentTimeMillis();
		final Context aCtx = getSherlockActivity()
				.getApplicationContext();
		// Milliseconds since the stored base data was last modified, as JSONStore reports it.
		long gap = now - JSONStore.getLastModifiedTime(aCtx, "basisdaten");
		// 360000 ms is six minutes. A copy stored 10 minutes ago (gap 600000) is downloaded again
		// when online, while one stored 2 minutes ago (gap 120000) is read from storage.
		if (MainActivity.isNetworkAvailable(aCtx) && gap > 360000) {
			new JSONDownloadTask(new DownloadProgressCallback() {
				@Override
				public void onPreExecute() {
					
				}
				public void onPostExecute(JSONObject result) {
					JSONStore.save(aCtx, "basisdaten",
							result);
					// A tab left before the download ended loads the stored copy in onResume. A
					// failed download (null) leaves the stored copy, which is shown then.
					if (isAdded()) {
						loadAndInitData(result != null ? result : JSONStore.load(aCtx, "basisdaten"));
					}
				}
			}).execute(JSONDownloadTask.BASISDATEN);
		} else {
			// Offline or fresh enough: the stored copy is shown without a download.
			final JSONObject result = JSONStore.load(aCtx, "basisdaten");
			loadAndInitData(result);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Loading here rather than in onCreateView refreshes the lists each time the fragment
		// resumes.
		loadData();
		getSherlockActivity().getSupportActionBar().setTitle("Rivers");
	}

	public boolean onBackPressed() {
		// Child 0 is the rivers list, so this returns true there and changes nothing; otherwise it
		// steps back from the stations list and returns false.
		if (switcher.getDisplayedChild() == 0) {
			return true;
		}
		switcher.showPrevious();
		return false;
	}
	
	/**
	 * Reads the arrays in a fixed order so that the country list, station names and both relation
	 * tables exist before the rivers loop looks them up. Each array has its own try block, so a
	 * missing or malformed array stops only its own loop and the later ones still run.
	 */
	private void loadAndInitData(final JSONObject result) {
		List<River> allRivers = new ArrayList<River>();
		List<Country> allCountries = new ArrayList<Country>();
		try {
			JSONArray cs = result.getJSONArray("countries");
			for (int i = 0; i < cs.length(); i++) {
				JSONObject r = cs.getJSONObject(i);
				// The third Country argument is the order value; the plain country list uses 0,
				// and the per-river copies below carry the real order.
				allCountries.add(new Country(r.getInt("id"), r
						.getString("name"), 0));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			JSONArray stationsA = result.getJSONArray("stations");
			for (int i = 0; i < stationsA.length(); i++) {
				JSONObject r = stationsA.getJSONObject(i);
				stationNames.put(r.getInt("id"), r.getString("name"));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			JSONArray rs = result.getJSONArray("river_stations");
			for (int i = 0; i < rs.length(); i++) {
				JSONObject r = rs.getJSONObject(i);
				int stationId = r.getInt("waterlevelstation_id");
				int riverId = r.getInt("river_id");
				Set<RiverStationRelation> set = riverStationRelations.get(riverId);
				if (set == null) {
					set = new HashSet<RiverStationRelation>();
				}
				// A relation without km gets 0.
				set.add(new RiverStationRelation(stationId, r.optDouble("km", 0)));
				// Put back on every pass so that a newly created set gets stored; for an existing
				// set it stores the same set again.
				riverStationRelations.put(riverId, set);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			JSONArray rc = result.getJSONArray("river_countries");
			for (int i = 0; i < rc.length(); i++) {
				JSONObject r = rc.getJSONObject(i);
				int countryId = r.getInt("countries_id");
				int riverId = r.getInt("river_id");
				Set<CountryOrder> set = riverCountryRelations.get(riverId);
				if (set == null) {
					set = new HashSet<CountryOrder>();
				}
				set.add(new CountryOrder(countryId, r.getInt("order")));
				riverCountryRelations.put(riverId, set);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			JSONArray rivers = result.getJSONArray("rivers");
			for (int i = 0; i < rivers.length(); i++) {
				JSONObject r = rivers.getJSONObject(i);
				int id = r.getInt("id");
				// Rivers with no country relation get an empty set instead of null.
				Set<CountryOrder> set = riverCountryRelations.get(id, new HashSet<CountryOrder>());
				Set<Country> countrySet = new HashSet<Country>();
				Set<Station> stationSet = new HashSet<Station>();
				for (CountryOrder co : set) {
					Country c = new Country(co.countryId, "",
							co.order);
					// Finds the parsed country that this id-only copy matches by Country.equals
					// and takes its name; the copy keeps the per-river order.
					String name = allCountries.get(allCountries.indexOf(c))
							.getName();
					c.setName(name);
					countrySet.add(c);
				}
				// Only rivers with a station relation set are added; a river whose set is null is
				// left out of the list. A relation whose station id has no name is skipped, so a
				// river can still appear with fewer stations.
				Set<RiverStationRelation> rsl = riverStationRelations.get(id);
				if (rsl != null) {
					for (RiverStationRelation rs : rsl) {
						String name = stationNames.get(rs.waterLevelId);
						if (name != null) {
							Station st = new Station(rs.km,
									rs.waterLevelId, name);
							stationSet.add(st);
						}
					}
					allRivers.add(new River(id, r.getString("name"),
							countrySet, stationSet));
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Copied into a List<Model> so the shared headline comparator and ListAdapter can take it.
		List<Model> list = new ArrayList<Model>(allRivers);
		Collections.sort(list, MainActivity.headlineComparator);

		final Context ctx = getSherlockActivity()
				.getApplicationContext();
		riversList.setAdapter(new ListAdapter(ctx, list));
		riversList.setOnItemClickListener(new OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Items come from the ListAdapter built on the sorted river list, so each is a
				// River.
				final River river = (River) parent.getItemAtPosition(position);
				final List<Station> list = new ArrayList<Station>();
				list.addAll(river.getStations());
				// This one sorted list feeds both the adapter and the click handler, so adapter
				// positions equal indexes into list.
				Collections.sort(list, MainActivity.stationComparator);
				stationsList.setAdapter(new ListAdapter(ctx, list));
				stationsList.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Builds id and name lists for every station of the river, not only the
						// tapped one, so DiagramsActivity receives the whole river plus the tapped
						// index.
						ArrayList<Integer> ids = new ArrayList<Integer>();
						ArrayList<String> names = new ArrayList<String>();
						for (Station s : list) {
							ids.add(s.getId());
							String name = s.getHeadline();
							// A station without a name gets an empty one, so names stay parallel to ids.
							names.add(TextUtils.isEmpty(name) ? "" : name);
						}
						Intent i = new Intent(ctx, DiagramsActivity.class);
						i.putIntegerArrayListExtra(DiagramsActivity.EXTRA_STATIONS, ids);
						i.putStringArrayListExtra(DiagramsActivity.EXTRA_STATIONS_NAMES, names);
						// position indexes into ids and names because both were built from list in
						// adapter order; tapping the third row passes 2, and ids.get(2) is that
						// station's id.
						i.putExtra(DiagramsActivity.EXTRA_SELECTED_STATION, position);
						i.putExtra(DiagramsActivity.EXTRA_SELECTED_RIVER, river.getHeadline());
						Log.d("", "sizes: names=" + names.size() + " ids=" + ids.size() + " pos: " + position + " id:" + ids.get(position) + " n:" + names.get(position));
						startActivity(i);
					}
				});
				// Shows the stations list (child 1) once its adapter and click handler are set.
				switcher.showNext();
			}
		});
	}

	public void selectFirst() {
		// Shows the rivers list, whichever list is current.
		switcher.setDisplayedChild(0);
	}
}
