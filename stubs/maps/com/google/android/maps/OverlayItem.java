/*
 * Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves.
 * Only the members the app calls; no tiles: MapView draws its overlays over a plain background.
 */
package com.google.android.maps;

/** A marked point of an ItemizedOverlay. */
public class OverlayItem {

	private final GeoPoint point;

	public OverlayItem(final GeoPoint point, final String title, final String snippet) {
		// The title and snippet are dropped, unlike Maps v1, which keeps them for getTitle and
		// getSnippet.
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
