/*
 * Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves.
 * Only the members the app calls; no tiles: MapView draws its overlays over a plain background.
 */
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {

	private final MapView mapView;

	MapController(final MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(final int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
		mapView.invalidate();
		return mapView.zoom;
	}

	public void animateTo(final GeoPoint point) {
		// Jumps to the point at once, where Maps v1 animated the pan.
		mapView.center = point;
		mapView.invalidate();
	}
}
