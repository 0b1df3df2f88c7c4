/*
 * Opens StepMapActivity from the step list's total-row button after an offline La Défense to
 * Nation search, or builds it directly for one point, and counts the overlays on its MapView.
 * fullMap can first clear every trip's vertex list, and one test turns a trip into an unknown bus,
 * to check how the map copes with trips that lack stations. singlePoint copies the given extras
 * into an intent in goToMode and starts the map through Host.
 */
package com.alvinor.parisiti.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.alvinor.parisiti.demo.maps.LineOverlay;
import com.alvinor.parisiti.demo.maps.LocationOverlay;
import com.alvinor.parisiti.demo.maps.StepItemizedOverlay;
import com.alvinor.parisiti.demo.stubs.GeocoderStandIn;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map of one step and of the whole itinerary. */
@RunWith(RobolectricTestRunner.class)
public class StepMapTest {

	/**
	 * GeoPoint takes degrees times a million, so this is 48.84823, 2.39594, the Nation coordinates
	 * the other tests pass as doubles.
	 */
	private static final GeoPoint NATION = new GeoPoint(48848230, 2395940);

	/** Offline search La Défense to Nation, then the step list's total-row map button. */
	private static StepMapActivity fullMap(final boolean dropVertexLists) throws Exception {
		// Runs a fresh offline search so ItineraryInput.parsedSteps holds this trip's steps before
		// they are altered.
		final ItineraryInput form = Host.start();
		Ui.search(form, "La Défense", "Nation", true);
		final DisplaySteps display = Host.next(Host.next(form, OfflineItinerary.class), DisplaySteps.class);
		for (final Step step : ItineraryInput.parsedSteps) {
			// Only trip steps carry a vertex list. Clearing it leaves the map only each trip's
			// line and direction to draw from.
			if (step.isTrip && dropVertexLists) {
				step.trip.vertexList = null;
			}
		}
		Ui.steps(display).get(0).findViewById(R.id.map).performClick();
		return Host.next(display, StepMapActivity.class);
	}

	/**
	 * Counts instances of a type, including subclasses, among everything the MapView holds.
	 */
	private static int count(final StepMapActivity map, final Class<? extends Overlay> type) {
		int count = 0;
		for (final Overlay overlay : map(map).getOverlays()) {
			count += type.isInstance(overlay) ? 1 : 0;
		}
		return count;
	}

	private static MapView map(final StepMapActivity activity) {
		return (MapView) activity.findViewById(R.id.mapView);
	}

	private static StepMapActivity singlePoint(final Intent extras) {
		// The class name is set on a copy of the extras so the activity can be started for a point
		// without a search before it.
		final Intent intent = new Intent(extras).setClassName("com.alvinor.parisiti.demo", StepMapActivity.class.getName());
		return Host.start(intent.putExtra("mapMode", "goToMode").putExtra("label", "here"), StepMapActivity.class);
	}

	/** 14 + 1 + 2 station-to-station lines, two flags, two correspondences; the menu recentres. */
	@Test
	public void fullMapDrawsTheItinerary() throws Exception {
		final StepMapActivity map = fullMap(false);

		assertEquals(17, count(map, LineOverlay.class));
		// Four markers: the departure and arrival flags and the two changes.
		assertEquals(4, count(map, StepItemizedOverlay.class));
		// A full itinerary places every step, so no warning is shown.
		assertNull(Ui.dialog());
		assertTrue(shadowOf(map).clickMenuItem(4));
		assertEquals(NATION, map(map).getMapCenter());
		assertTrue(shadowOf(map).clickMenuItem(5));
		// Menu item 5 centres on the other end of the trip, at 48.89198, 2.23799.
		assertEquals(new GeoPoint(48891980, 2237990), map(map).getMapCenter());
	}

	/** Trips without stations, as the online parser gives them, follow their direction. */
	@Test
	public void tripsWithoutStationsFollowTheirDirection() throws Exception {
		assertEquals(17, count(fullMap(true), LineOverlay.class));
	}

	@Test
	public void unplacedStepWarnsAndTheMapStays() throws Exception {
		final ItineraryInput form = Host.start();
		Ui.search(form, "La Défense", "Nation", true);
		final DisplaySteps display = Host.next(Host.next(form, OfflineItinerary.class), DisplaySteps.class);
		// Entry 5 of parsedSteps becomes a bus with no known line and no stations, so the map
		// cannot place it.
		final Step.Trip bus = ItineraryInput.parsedSteps.get(5).trip;
		bus.mode = "Bus ";
		bus.isKnown = false;
		bus.vertexList = null;
		Ui.steps(display).get(0).findViewById(R.id.map).performClick();
		final StepMapActivity map = Host.next(display, StepMapActivity.class);

		assertEquals("Certaines étapes n'ont pas pu être placées sur la carte.", Ui.dialog());
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(map.isFinishing());
		// The map stays open and draws one line fewer than the 17 of the complete itinerary.
		assertEquals(16, count(map, LineOverlay.class));
	}

	/** One point from coordinates, from a known address, and an unknown address that closes the map. */
	@Test
	public void singlePointFromCoordinatesOrAddress() throws Exception {
		final StepMapActivity fromPoint = singlePoint(new Intent().putExtra("inputType", "geopoint")
				.putExtra("latitude", 48.84823).putExtra("longitude", 2.39594));
		// The latitude and longitude in degrees become the same E6 point as NATION.
		assertEquals(NATION, map(fromPoint).getMapCenter());
		assertEquals(1, count(fromPoint, LocationOverlay.class));

		GeocoderStandIn.add("5 place de la Nation", "75011", 48.84823, 2.39594);
		final StepMapActivity fromAddress = singlePoint(new Intent().putExtra("inputType", "address")
				.putExtra("address", "5 place de la Nation"));
		assertEquals(NATION, map(fromAddress).getMapCenter());

		final StepMapActivity notFound = singlePoint(new Intent().putExtra("inputType", "address")
				.putExtra("address", "1 rue Inconnue"));
		// For an address the geocoder cannot place, the dialog shows the address itself, and OK
		// closes the map.
		assertEquals("1 rue Inconnue", Ui.dialog());
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(notFound.isFinishing());
	}
}
