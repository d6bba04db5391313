/*
 * Shows one bar chart of daily water levels per station, with one station per page of a ViewPager.
 * onStart reads the station ids, names, selected page and river name from the starting intent and
 * calls loadData. loadData either downloads the water level JSON and stores it, or reads the
 * stored copy when offline. loadAndInitData then groups the levels by station id, sorts them by
 * date, fills missing days with zero values, and builds one dataset and renderer per station. The
 * pager adapter turns each into a view on first display and keeps it for reuse.
 */
package de.dalralia.rivercruise;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import de.dalralia.rivercruise.model.JSONDownloadTask;
import de.dalralia.rivercruise.model.JSONDownloadTask.DownloadProgressCallback;
import de.dalralia.rivercruise.model.JSONStore;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart.Type;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagramsActivity extends SherlockActivity {

	public final static String EXTRA_STATIONS = "sation_ids",
					  EXTRA_STATIONS_NAMES = "sation_names",
					  EXTRA_SELECTED_STATION = "selected",
					  EXTRA_SELECTED_RIVER = "selected_river";
	
	private static final int COLOR = Color.rgb(100, 110, 255); // The color of the graph.
	private static final int AXIS_LABELS_COLOR = Color.rgb(0, 0, 25);
	private static final int LABELS_COLOR = Color.rgb(25, 25, 70);
	private static final int AXES_COLOR = Color.rgb(0, 0, 70);
	
	/**
	 * Dates in this pattern compare as strings in the same order as in time, which the sorting of
	 * WaterLevel relies on.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat labelFormat = new SimpleDateFormat("dd.MM");
	
	private ProgressDialog dlg;
	private ArrayList<String> names;
	private ViewPager pager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagrams);
		
		pager = (ViewPager)findViewById(R.id.pager);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		final Intent			 intent		 = getIntent();
		final ArrayList<Integer> ids		 = intent.getIntegerArrayListExtra(EXTRA_STATIONS);
					  // Kept as a field because the pager adapter reads it by page position when
					  // building each view, so its order must match the order of the ids.
					  names		 = intent.getStringArrayListExtra(EXTRA_STATIONS_NAMES);
		final int				 selected	 = intent.getIntExtra(EXTRA_SELECTED_STATION, 0);
		final String			 rName		 = intent.getStringExtra(EXTRA_SELECTED_RIVER);
		
		getSupportActionBar().setTitle(rName);
		getSupportActionBar().setLogo(R.drawable.levels);
		
		loadData(ids, selected);
	}

	private void loadData(final List<Integer> ids, final int selected) {
		final Context aCtx = getApplicationContext();
		
		if (MainActivity.isNetworkAvailable(aCtx)) {
			final DownloadProgressCallback cb = new DownloadProgressCallback() {
				
				@Override
				public void onPreExecute() {
					// The dialog is created here and dismissed in onPostExecute, so onPostExecute
					// relies on this callback having run first.
					dlg = new ProgressDialog(DiagramsActivity.this);
					dlg.setMessage("Loading data...");
					dlg.show();
				}
				
				@Override
				public void onPostExecute(JSONObject result) {
					dlg.dismiss();
					
					JSONStore.save(aCtx, "waterlevels", result);
					
					// A failed download (null) leaves the stored copy, which is shown then.
					loadAndInitData(ids, selected, result != null ? result : JSONStore.load(aCtx, "waterlevels"));
				}
			};
			
			(new JSONDownloadTask(cb)).execute(JSONDownloadTask.WATERLEVELS);
		}
		else {
			final JSONObject js = JSONStore.load(aCtx, "waterlevels");
			loadAndInitData(ids, selected, js);
		}
	}
	
	/**
	 * Whole days between two dates, truncated toward zero by the integer division. Dates 36 hours
	 * apart give 1, and d2 before d1 gives a negative count.
	 */
	public int daysBetween(Date d1, Date d2){
		 return (int)( (d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
	}
	
	private void loadAndInitData(final List<Integer> ids, final int selected, final JSONObject result) {
		final SparseArray<List<WaterLevel>> waterlevels = new SparseArray<List<WaterLevel>>();
		
		// Every requested id gets an empty list before parsing, so waterlevels.get never returns
		// null for them, and the size check below is under 1 only when ids is empty.
		for (int i=0; i<ids.size(); i++)
			waterlevels.put(ids.get(i), new ArrayList<WaterLevel>());
		
		try {
			final JSONArray levels = result.getJSONArray("waterlevels");
			
			for (int i=0; i<levels.length(); i++) {
				final JSONObject lvl = levels.getJSONObject(i);
				final int wId = lvl.getInt("waterlevel_id");
				
				// Levels of stations that were not requested are skipped. A level without a date
				// gets an empty string, which sorts before any date.
				if (ids.contains(wId)) {
					final List<WaterLevel> list = waterlevels.get(wId);
					
					final String date = lvl.optString("date", "");
					
					list.add(new WaterLevel(lvl.optDouble("average", 0), date));
					
					waterlevels.put(wId, list);
				}
			}
		}
		catch (JSONException e) { e.printStackTrace(); }
		
		final Context ctx = getApplicationContext();
		
		if (waterlevels.size() < 1) {
			Toast.makeText(ctx, "There is no data recorded for this river", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		final List<ViewBase> views = new ArrayList<DiagramsActivity.ViewBase>();
		for (final Integer id : ids) {
			final XYMultipleSeriesDataset xy = new XYMultipleSeriesDataset();
			final XYSeries series = new XYSeries("");
			final List<WaterLevel> levels = waterlevels.get(id);
			// Will hold one entry per calendar day from the first level to the last, with
			// zero-value entries for days that have no level.
			final List<WaterLevel> completeLevels = new ArrayList<DiagramsActivity.WaterLevel>();
			
			if (levels != null) {
				Collections.sort(levels);
				
				// Add missing days
				{
					if (levels.size() > 0) {
						WaterLevel last;
						Iterator<WaterLevel> it = levels.iterator();
						
						last = it.next();
						completeLevels.add(last);
						while (it.hasNext()) {
							final WaterLevel lvl = it.next();
							
							try {
								// Only the first level can have a date that does not parse; it
								// then leaves no gap, so the later levels are kept.
								final Date lastDate = dateFormat.parse(last.date, new ParsePosition(0));
								final Date current = dateFormat.parse(lvl.date);
								
								final int  daysBetween = lastDate == null ? 1 : daysBetween(lastDate, current);
								
								// Levels three days apart give daysBetween 3, so two zero entries
								// go in between; levels on the same day or the next day add none.
								// A later level whose date does not parse throws, is skipped, and
								// leaves last unchanged.
								for (int i=0; i<daysBetween-1; i++) {
									completeLevels.add(new WaterLevel(0, ""));
								}
								
								last = lvl;
								completeLevels.add(lvl);
							}
							catch (Exception e) {}
						}
					}
				}
				
				double yMin = Double.MAX_VALUE, yMax = Double.MIN_VALUE;
				// The series starts and ends with a zero bar at x 0 and x size+1, and level i sits
				// at x i+1.
				series.add(0, 0);
				for (int i=0; i<completeLevels.size(); i++) {
					final WaterLevel lvl = completeLevels.get(i);
					final double val = lvl.value;
					series.add(i+1, val);
					yMin = Math.min(yMin, val);
					yMax = Math.max(yMax, val);
				}
				series.add(completeLevels.size() + 1, 0);
				xy.addSeries(series);
				
				final XYMultipleSeriesRenderer ren = getRenderer();
				// Leaves 20 units of headroom. The minimum is clamped at 0 so the axis does not go
				// negative; a station without levels leaves yMin above yMax and gets 0 to 20.
				ren.setYAxisMax(20 + yMax);
				ren.setYAxisMin(Math.max(Math.min(yMin, yMax)-20, 0));
				
				final ViewBase b = new ViewBase();
						b.data = xy;
						b.renderer = ren;
				
				views.add(b);
			}
		}
		
		// Pages follow the order of ids, so the selected index picks the station at that position
		// in the intent's list.
		pager.setAdapter(new PagerAdapter(views));
		pager.setCurrentItem(selected);
	}
	
	/**
	 * Labels x positions 0 to 31 with the days from 30 days ago onward. A date is written only
	 * where i % 7 is 1, that is at 1, 8, 15, 22 and 29, and empty text is written elsewhere. Each
	 * call builds a fresh renderer, so every station's chart gets its own y range.
	 */
	private XYMultipleSeriesRenderer getRenderer() {
		final XYMultipleSeriesRenderer ren = new XYMultipleSeriesRenderer();
		
		ren.setYLabels(6);
		ren.setXLabels(0);

		final Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.DATE, -30);
		for (int i=0; i<32; i++) {
			if ((i%7) == 1) {
				String date = labelFormat.format(lastMonth.getTime());
				ren.addXTextLabel(i, date);
			}
			else
				ren.addXTextLabel(i, "");
			lastMonth.add(Calendar.DATE, 1);
		}
		
		ren.setXAxisMax(31);
		
		ren.setBarSpacing(0.1);
		ren.setXTitle("Day");
		ren.setYTitle("Waterlevel");
		ren.setScale(0.82f);
		ren.setShowLegend(false);
		ren.setPanEnabled(false, false);
		ren.setClickEnabled(true);
		ren.setShowGridX(true);
		ren.setAntialiasing(true);
		ren.setMarginsColor(getResources().getColor(android.R.color.white));
		ren.setAxesColor(AXES_COLOR);
		ren.setLabelsColor(LABELS_COLOR);
		ren.setXLabelsColor(AXIS_LABELS_COLOR);
		ren.setYLabelsColor(0, AXIS_LABELS_COLOR);
		ren.setYLabelsAlign(Align.RIGHT);
		ren.setLabelsTextSize(ren.getLabelsTextSize()*1.5f);
		
		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
						 seriesRenderer.setColor(COLOR);
		
		ren.addSeriesRenderer(seriesRenderer);
		
		return ren;
	}
	
	private class PagerAdapter extends android.support.v4.view.PagerAdapter 	{

		private List<ViewBase> views;
		
		public PagerAdapter(List<ViewBase> l) {
			views = l;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so comparing the view with
			// it is enough.
			return view.equals(object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			final ViewBase base = views.get(position);
			
			// The chart view is built once per page and cached in its ViewBase, and later calls
			// reuse it. destroyItem removes it from the pager, so it has no parent when it is
			// added again.
			if (base.view == null) {
				final ViewGroup group = (ViewGroup)View.inflate(getApplicationContext(), R.layout.adapter_pager, null);
				((TextView)group.findViewById(R.id.tv_station_name)).setText(names.get(position));
				group.addView(ChartFactory.getBarChartView(getApplicationContext(), base.data, base.renderer, Type.DEFAULT));
				base.view = group;
			}
			
			collection.addView(base.view);

			return base.view;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager)collection).removeView((View)view);
		}
	}
	
	/**
	 * Per-page holder for the chart's dataset and renderer, plus the view once instantiateItem has
	 * built it.
	 */
	private class ViewBase {
		View view;
		XYMultipleSeriesDataset data;
		XYMultipleSeriesRenderer renderer;
	}
	
	private class WaterLevel implements Comparable<WaterLevel> {
		final double value;
		final String date;
		
		public WaterLevel(double value, String date) {
			this.value = value;
			this.date = date;
		}

		@Override
		public int compareTo(WaterLevel another) {
			// Compares only the date strings. Since Collections.sort is stable, levels of the same
			// day keep their input order.
			return date.compareTo(another.date);
		}
	}
}
