package com.alvinor.parisiti.demo.dijkstra;

import com.alvinor.parisiti.demo.ItineraryInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Shortest-duration search over the station graph. Edge targets are station names, resolved
 * through ItineraryInput.stationsMap; each vertex reached keeps the edge that reached it.
 */
public class Dijkstra {

	/**
	 * Sets minDuration and previous on every vertex reachable from source; the vertices must have
	 * been reset since any earlier search.
	 */
	public static void computePaths(final Vertex source) {
		// Every other vertex must start with a minDuration above any real path, and with no
		// previous.
		source.setMinDuration(0);
		final PriorityQueue<Vertex> vertexQueue = new PriorityQueue<Vertex>();
		vertexQueue.add(source);

		// Durations must not be negative. Otherwise a vertex already polled could improve and come
		// back.
		while (!vertexQueue.isEmpty()) {
			final Vertex u = vertexQueue.poll();
			for (final Edge e : u.getAdjacencies()) {
				// Targets missing from stationsMap are skipped. The search reads the shared map,
				// not the source's own graph.
				final Vertex v = ItineraryInput.stationsMap.get(e.getTarget());
				final int durationThroughU = u.getMinDuration() + e.getDuration();
				// Strict less-than keeps the first path found among equal durations.
				if (v != null && durationThroughU < v.getMinDuration()) {
					// The queue orders on minDuration, so the vertex leaves it before it changes.
					vertexQueue.remove(v);
					v.setMinDuration(durationThroughU);
					v.setPrevious(u);
					v.setLineToGetAt(e.getLine());
					v.setDurationToGetAt(e.getDuration());
					v.setDirectionsListToGetAt(e.getDirectionsList());
					vertexQueue.add(v);
				}
			}
		}
	}

	/**
	 * The path from the last computePaths source to target, source first; just the target when it
	 * was not reached.
	 */
	public static List<Vertex> getShortestPathTo(final Vertex target) {
		final List<Vertex> path = new ArrayList<Vertex>();
		// The chain ends at the source because the reset leaves its previous null.
		for (Vertex vertex = target; vertex != null; vertex = vertex.getPrevious()) {
			path.add(vertex);
		}
		Collections.reverse(path);
		return path;
	}
}
