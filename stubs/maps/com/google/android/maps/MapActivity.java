/*
 * Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves.
 * Only the members the app calls; no tiles: MapView draws its overlays over a plain background.
 */
package com.google.android.maps;

import android.app.Activity;

/** The activity a MapView lives in. */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
