/*
 * Shows two spinners of currencies and converts an entered amount from the first currency to the
 * second when the calculate button is pressed. The currency data is JSON. It comes from a fresh
 * download when the network is up and the stored copy is old enough, and from the stored copy
 * otherwise. initData turns that JSON into the shared elements list. Both spinner adapters read
 * this list through the fragment, so replacing it and calling notifyDatasetChanged updates them.
 * Data may arrive before or after onCreateView, which is why the notify step checks for the
 * spinners first.
 */
package de.dalralia.rivercruise;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.dalralia.rivercruise.model.Currency;
import de.dalralia.rivercruise.model.JSONDownloadTask;
import de.dalralia.rivercruise.model.JSONDownloadTask.DownloadProgressCallback;
import de.dalralia.rivercruise.model.JSONStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConverterFragment extends SherlockFragment {

	private Spinner fromSpinner, toSpinner;
	
	private List<Currency> elements = new ArrayList<Currency>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Context ac = getSherlockActivity().getApplicationContext();
		final long now = System.currentTimeMillis();
		// Age of the stored currencies copy in milliseconds. The download below runs only when it
		// exceeds 1000*60*24 = 1,440,000 ms, that is 24 minutes.
		final long gap = now-JSONStore.getLastModifiedTime(ac, "currencies");
		
		// Check if the data needs to be updated.
		if (MainActivity.isNetworkAvailable(ac) && (gap > 1000*60*24)) {
			
			final DownloadProgressCallback cb = new DownloadProgressCallback() {
				@Override
				public void onPreExecute() {}
				
				@Override
				public void onPostExecute(JSONObject result) {
					// The result is saved before parsing, so the next start can read it offline. A
					// failed download (null) leaves the stored copy, which is shown then.
					JSONStore.save(ac, "currencies", result);
					initData(result != null ? result : JSONStore.load(ac, "currencies"));
				}
			};

			(new JSONDownloadTask(cb)).execute(JSONDownloadTask.CURRENCIES);
		}
		else {
			initData(JSONStore.load(ac, "currencies"));
		}
	}

	/**
	 * Builds a new list rather than clearing the old one, and the adapters read the field anew on
	 * each call, so they see it. A parse failure keeps the currencies read up to that point. A
	 * null result throws on the first line, is caught, and leaves the list empty.
	 */
	private void initData(JSONObject result) {
		elements = new ArrayList<Currency>();
		try {
			JSONArray cs = result.getJSONArray("currencies");
			for (int i=0; i<cs.length(); i++)
				elements.add(Currency.createFromJSON(cs.getJSONObject(i)));
		}
		catch (Exception e) { e.printStackTrace(); }
		
		notifyDatasetChanged();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getSherlockActivity().getSupportActionBar().setTitle("Currency Converter");
	}
	
	/**
	 * fromSpinner is null until onCreateView has run. Data that arrives earlier is shown when the
	 * adapters are first set.
	 */
	private void notifyDatasetChanged() {
		if (fromSpinner != null) {
			((CurrencySpinnerAdapter)fromSpinner.getAdapter()).notifyDataSetChanged();
			((CurrencySpinnerAdapter)toSpinner.getAdapter()).notifyDataSetChanged();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.activity_currency, container, false);
		
		fromSpinner = (Spinner)mainView.findViewById(R.id.spinner1);
		fromSpinner.setAdapter(new CurrencySpinnerAdapter());
		toSpinner = (Spinner)mainView.findViewById(R.id.spinner2);
		toSpinner.setAdapter(new CurrencySpinnerAdapter());
		toSpinner.setSelection(5);
		
		mainView.findViewById(R.id.btn_calc).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// No result while the list has no currencies to select.
				if (fromSpinner.getSelectedItem() == null || toSpinner.getSelectedItem() == null) {
					return;
				}
				String currency = ((Currency)toSpinner.getSelectedItem()).getKey();
				// The rate is looked up on the source currency with the target's key. An amount of
				// 10 at rate 1.5 gives 15, shown as 15.00 in the default locale's number format.
				double exchangeRate = ((Currency)fromSpinner.getSelectedItem()).getExchangeRateForKey(currency);
				
				// The amount may have decimals; empty text or text that is no number gives no result.
				double value;
				try {
					value = Double.valueOf(((EditText)getSherlockActivity().findViewById(R.id.edt_number)).getText().toString());
				} catch (NumberFormatException e) {
					return;
				}
				double result = value * exchangeRate;
				
				((EditText)getSherlockActivity().findViewById(R.id.edt_result)).setText(String.format("%.2f", result));
			}
		});

		return mainView;
	}
	
	private class CurrencySpinnerAdapter extends BaseAdapter {

		public CurrencySpinnerAdapter() {}
		
		@Override
		public int getCount() {
			return elements.size();
		}

		@Override
		public Object getItem(int position) {
			return elements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The row layout's root is cast to TextView below, so it must be one; recycled
				// views skip inflation and only get new text.
				convertView = View.inflate(getSherlockActivity().getApplicationContext(), R.layout.adapter_currencies, null);
			}
			
			Currency c = (Currency)getItem(position);
			
			((TextView)convertView).setText(c.getName()+" ("+c.getKey()+")");
			
			return convertView;
		}
	}
}
