/*
 * Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves.
 * Only the members the app calls; no tiles: MapView draws its overlays over a plain background.
 */
package com.google.android.maps;

import android.graphics.Point;

/** Converts a point to screen pixels. */
public interface Projection {

	Point toPixels(GeoPoint in, Point out);
}
