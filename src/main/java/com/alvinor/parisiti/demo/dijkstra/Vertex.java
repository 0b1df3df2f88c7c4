/*
 * Graph node for a station, holding its name, its coordinates, its outgoing edges and the working
 * state of a shortest-duration search. compareTo orders vertices by minDuration, the best duration
 * found so far. equals and hashCode use the name case-insensitively, so "Nation" and "nation" are
 * the same vertex. reset4Itinerary restores the unreached state before a new search.
 */
package com.alvinor.parisiti.demo.dijkstra;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Vertex implements Comparable<Vertex>, Serializable {

	private static final long serialVersionUID = -8305458032133100088L;

	public Vertex(final String argName, final double argLatitude, final double argLongitude) {
		this.name = argName;
		this.latitude = argLatitude;
		this.longitude = argLongitude;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public int compareTo(final Vertex other) {
		// Vertices not yet reached keep Integer.MAX_VALUE and so sort after every reached one.
		return Double.compare(minDuration, other.minDuration);
	}

	@Override
	public boolean equals(final Object other) {
		return other != null && this.name != null && other instanceof Vertex
				&& this.name.equalsIgnoreCase(((Vertex) other).getName());
	}

	@Override
	public int hashCode() {
		// Lowercasing keeps the hash consistent with equalsIgnoreCase; a null name throws
		// NullPointerException here.
		return name.toLowerCase().hashCode();
	}

	public void addEdge(final Edge e) {
		// Recreates the list if it is null, with room for six edges before it has to grow.
		if (this.adjacencies == null) {
			this.adjacencies = new ArrayList<Edge>(6);
		}
		this.adjacencies.add(e);
	}

	public List<Edge> getAdjacencies() {
		return adjacencies;
	}

	public Vertex getPrevious() {
		return previous;
	}

	public void setPrevious(final Vertex argPrevious) {
		this.previous = argPrevious;
	}

	public int getMinDuration() {
		return minDuration;
	}

	public void setMinDuration(final int argMinDuration) {
		this.minDuration = argMinDuration;
	}

	public String getName() {
		return name;
	}

	// Members
	private List<Edge> adjacencies = new ArrayList<Edge>(6);

	/**
	 * previous is transient and comes back null after deserialization, while minDuration is
	 * serialized and keeps whatever value it had when written.
	 */
	private transient Vertex previous;

	private int minDuration = Integer.MAX_VALUE;

	private final String name; // Invariable.

	private double latitude;
	private double longitude;

	/**
	 * These two are transient, so after deserialization lineToGetAt is null and durationToGetAt is
	 * 0; directionsListToGetAt is serialized.
	 */
	private transient String lineToGetAt;
	private transient int durationToGetAt;
	private List<String> directionsListToGetAt;

	/**
	 * Clears only the search state; the line, duration and directions to get at are left as they
	 * were.
	 */
	public void reset4Itinerary() {
		this.minDuration = Integer.MAX_VALUE;
		this.previous = null;
	}

	public String getLineToGetAt() {
		return lineToGetAt;
	}

	public void setLineToGetAt(final String argLineToGetAt) {
		this.lineToGetAt = argLineToGetAt;
	}

	public List<String> getDirectionsListToGetAt() {
		return directionsListToGetAt;
	}

	public void setDirectionsListToGetAt(final List<String> argDirectionsListToGetAt) {
		this.directionsListToGetAt = argDirectionsListToGetAt;
	}

	public int getDurationToGetAt() {
		return durationToGetAt;
	}

	public void setDurationToGetAt(final int argDurationToGetAt) {
		this.durationToGetAt = argDurationToGetAt;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(final double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(final double longitude) {
		this.longitude = longitude;
	}
}
