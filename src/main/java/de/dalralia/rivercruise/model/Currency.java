/*
 * Builds a currency from one JSON object, keeping its "Name" text, its "ISO4217" code and a map
 * from every other key except "Updated" to an exchange rate.
 */
package de.dalralia.rivercruise.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Currency {

	private String key, name;
	private Map<String, Double> exchangeRates;

	// dont allow instantiation directly 
	private Currency(){
	exchangeRates = new HashMap<String, Double>();
	}

	/**
	 * The key must be one stored by createFromJSON; otherwise the map lookup yields null and
	 * unboxing it throws NullPointerException.
	 */
	public double getExchangeRateForKey(String key) {
		return exchangeRates.get(key);
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public static Currency createFromJSON(JSONObject object) throws JSONException {
		Currency c = new Currency();

		JSONArray names = object.names();
		for (int i = 0; i < names.length(); i++) {
			String key = names.getString(i);
			if ("Name".equals(key)) {
				c.name = object.getString(key);
			} else if ("ISO4217".equals(key)) {
				c.key = object.getString(key);
			} else if ("Updated".equals(key)) {
			} else {
				// Any unexpected key is read as a number, so a non-numeric value throws
				// JSONException; e.g. {"Name":"X","ISO4217":"XXX","USD":1.1} leaves rates
				// {USD=1.1}.
				c.exchangeRates.put(key, object.getDouble(key));
			}

		}

		return c;
	}
}
