/*
 * Holds one row of the page table as Database.cursorToPositionMedia fills it, with one field per
 * table column, plus an id that the table does not have.
 */
package de.dalralia.rivercruise.sql;

public class WikipediaMedia {

	/**
	 * The page table has no matching column, so Database never sets this and it stays 0.
	 */
	private long id;

	/**
	 * page_id mirrors the primary key, so the table holds at most one row per value. The redirect
	 * and new flags are kept as plain ints, exactly as parsed from the asset or read from the
	 * cursor.
	 */
	private int page_id, page_namespace, page_counter, page_is_redirect, page_is_new,page_latest,page_len;

	/**
	 * Read from the REAL page_random column with getDouble, so it keeps full double precision.
	 */
	private double page_random;
	/**
	 * Text columns. page_restrictions is declared BLOB in the table but is written and read as a
	 * string.
	 */
	private String page_title, page_restrictions, page_touched, page_links_updated, page_content_model, page_lang;

	public int getPage_id() {
		return page_id;
	}

	public void setPage_id(int page_id) {
		this.page_id = page_id;
	}

	public int getPage_namespace() {
		return page_namespace;
	}

	public void setPage_namespace(int page_namespace) {
		this.page_namespace = page_namespace;
	}

	public String getPage_title() {
		return page_title;
	}

	public void setPage_title(String page_title) {
		this.page_title = page_title;
	}

	public String getPage_restrictions() {
		return page_restrictions;
	}

	public void setPage_restrictions(String page_restrictions) {
		this.page_restrictions = page_restrictions;
	}

	public int getPage_counter() {
		return page_counter;
	}

	public void setPage_counter(int page_counter) {
		this.page_counter = page_counter;
	}

	public int getPage_is_redirect() {
		return page_is_redirect;
	}

	public void setPage_is_redirect(int page_is_redirect) {
		this.page_is_redirect = page_is_redirect;
	}

	public int getPage_is_new() {
		return page_is_new;
	}

	public void setPage_is_new(int page_is_new) {
		this.page_is_new = page_is_new;
	}

	public double getPage_random() {
		return page_random;
	}

	public void setPage_random(double page_random) {
		this.page_random = page_random;
	}

	public String getPage_touched() {
		return page_touched;
	}

	public void setPage_touched(String page_touched) {
		this.page_touched = page_touched;
	}

	public String getPage_links_updated() {
		return page_links_updated;
	}

	public void setPage_links_updated(String page_links_updated) {
		this.page_links_updated = page_links_updated;
	}

	public int getPage_latest() {
		return page_latest;
	}

	public void setPage_latest(int page_latest) {
		this.page_latest = page_latest;
	}

	public int getPage_len() {
		return page_len;
	}

	public void setPage_len(int page_len) {
		this.page_len = page_len;
	}

	public String getPage_content_model() {
		return page_content_model;
	}

	public void setPage_content_model(String page_content_model) {
		this.page_content_model = page_content_model;
	}

	public String getPage_lang() {
		return page_lang;
	}

	public void setPage_lang(String page_lang) {
		this.page_lang = page_lang;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
