/*
 * Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves.
 * Only the members the app calls; no tiles: MapView draws its overlays over a plain background.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn over the map, twice a frame: the shadow pass, then the plain one. */
public abstract class Overlay {

	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
	}

	public boolean onTap(final GeoPoint p, final MapView mapView) {
		return false;
	}
}
