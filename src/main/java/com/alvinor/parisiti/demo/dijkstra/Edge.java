/*
 * Holds one directed link in the station graph: the target station name, a duration, a line name
 * and its list of directions, plus a connexion flag. Only that flag can change after construction,
 * through setConnexion. It is Serializable so it can be stored inside a Vertex's adjacency list.
 */
package com.alvinor.parisiti.demo.dijkstra;

import java.io.Serializable;
import java.util.List;

public class Edge implements Serializable {

	private static final long serialVersionUID = -3344352093239213473L;

	private final String target;
	private final int duration;
	private final String line;
	private final List<String> directionsList;
	private boolean connexion = false;

	public Edge(final String argTarget, final int duration, final String argLine, final List<String> directionsList,
			final boolean isConnexion) {
		this.target = argTarget;
		this.duration = duration;
		this.line = argLine;
		// The caller's list is stored as given, so later changes the caller makes to it show
		// through getDirectionsList.
		this.directionsList = directionsList;
		this.connexion = isConnexion;
	}

	public String getTarget() {
		return target;
	}

	public int getDuration() {
		return duration;
	}

	public String getLine() {
		return line;
	}

	public List<String> getDirectionsList() {
		return directionsList;
	}

	public boolean isConnexion() {
		return connexion;
	}

	public void setConnexion(final boolean argConnexion) {
		this.connexion = argConnexion;
	}

}
