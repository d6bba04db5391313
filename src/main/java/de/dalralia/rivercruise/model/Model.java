/*
 * Defines items that each supply a headline and a subline text: cities, rivers and stations, plus
 * the countries that a river groups. Equality for rivers, stations and countries rests only on the
 * integer id. Cities and countries sort by name, while a river's subline orders its countries by
 * their order field through the shared countryComparator.
 */
package de.dalralia.rivercruise.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

public abstract class Model {

	public abstract String getHeadline();

	public abstract String getSubline();

	public static class City extends Model implements Comparable<City> {

		public final int id;
		public final String name;
		public final String country;

		public City(int id, String name, String country) {
			this.id = id;
			this.name = name;
			this.country = country;
		}

		/**
		 * Compares by name alone with String.compareTo, which is case-sensitive, so "Z" sorts
		 * before "a".
		 */
		@Override
		public int compareTo(City another) {
			return this.name.compareTo(another.name);
		}

		@Override
		public String getSubline() {
			return country;
		}

		@Override
		public String getHeadline() {
			return name;
		}
	}

	/**
	 * Not a Model subclass. Because equals and hashCode use only id, renaming through setName
	 * leaves hashing unchanged. compareTo uses the name, though, so two ids with equal names
	 * compare as 0.
	 */
	public static class Country implements Comparable<Country> {

		public final int id;
		public String name;
		public final int order;

		public Country(int id, String name, int order) {
			this.id = id;
			this.name = name;
			this.order = order;
		}

		@Override
		public boolean equals(final Object other) {
			return (other == this) || ((other instanceof Country) && ((Country) other).id == this.id);
		}

		@Override
		public int hashCode() {
			return this.id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@Override
		public int compareTo(Country another) {
			return this.name.compareTo(another.name);
		}
	}

	public static class River extends Model {
		public River(int id, String name, Set<Country> countries, Set<Station> stations) {
			this.id = id;
			this.name = name;
			this.countries = countries;
			this.stations = stations;
		}

		@Override
		public boolean equals(final Object other) {
			return (other == this) || ((other instanceof River) && ((River) other).id == this.id);
		}

		@Override
		public int hashCode() {
			return this.id;
		}

		public Set<Station> getStations() {
			return this.stations;
		}

		final int id;
		final String name;
		final Set<Country> countries;
		final Set<Station> stations;

		@Override
		public String getSubline() {
			// Joins the country names with ", " in ascending order value; e.g. A (order 2) and B
			// (order 1) give "B, A", and an empty set gives "".
			final StringBuilder builder = new StringBuilder();
			final ArrayList<Country> arrayList = new ArrayList<Country>(this.countries);
			Collections.sort(arrayList, countryComparator);
			final Iterator<Country> iterator = arrayList.iterator();
			while (iterator.hasNext()) {
				builder.append(iterator.next().getName());
				if (iterator.hasNext()) {
					builder.append(',');
					builder.append(' ');
				}
			}
			return builder.toString();
		}

		@Override
		public String getHeadline() {
			return this.name;
		}
	}

	private static Comparator<Country> countryComparator = new Comparator<Country>() {
		@Override
		public int compare(Country lhs, Country rhs) {
			// Ascending by order, and equal orders return 0. Because Collections.sort is stable,
			// ties keep the set's iteration order.
			return (lhs.order < rhs.order ? -1 : (rhs.order < lhs.order ? 1 : 0));
		}
	};

	public static class Station extends Model {

		final int id;
		final String name;
		// kilometer to mouth
		private final double distanceToMouth;

		public Station(double km, int id, String name) {
			this.distanceToMouth = km;
			this.id = id;
			this.name = name;
		}

		@Override
		public boolean equals(final Object other) {
			return (other == this) || ((other instanceof Station) && ((Station) other).id == this.id);
		}

		@Override
		public int hashCode() {
			return this.id;
		}

		@Override
		public String getSubline() {
			// Double formatting gives e.g. 12.5 -> "Distance to mouth 12.5km" and 100 -> "Distance
			// to mouth 100.0km".
			return "Distance to mouth " + getDistanceToMouth() + "km";
		}

		@Override
		public String getHeadline() {
			// Swaps two fixed substrings of the name for fixed replacement text; any other name
			// comes back unchanged.
			return this.name.replace("H?ensko", "Hrensko").replace("D??\u00edn", "Decin");
		}

		public int getId() {
			return id;
		}

		public double getDistanceToMouth() {
			return distanceToMouth;
		}
	}
}
