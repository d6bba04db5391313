/*
 * Holds one row of the GPS table as the cursor mapper in Database fills it.
 */
package de.dalralia.rivercruise.sql;

public class WikipediaGPS {

	/**
	 * Generated _id of the row; it is 0 until set.
	 */
	private long id;

	private int page_id;

	/**
	 * Single-precision copies of the REAL latitude and longitude columns.
	 */
	private float gps_lat, gps_lng;

	private String cur_timestamp;

	public String getCur_timestamp() {
		return cur_timestamp;
	}

	public void setCur_timestamp(String cur_timestamp) {
		this.cur_timestamp = cur_timestamp;
	}

	public float getGps_lng() {
		return gps_lng;
	}

	public void setGps_lng(float gps_lng) {
		this.gps_lng = gps_lng;
	}

	public float getGps_lat() {
		return gps_lat;
	}

	public void setGps_lat(float gps_lat) {
		this.gps_lat = gps_lat;
	}

	public int getPage_id() {
		return page_id;
	}

	public void setPage_id(int page_id) {
		this.page_id = page_id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
