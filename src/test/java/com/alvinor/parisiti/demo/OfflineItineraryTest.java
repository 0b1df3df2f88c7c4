/*
 * Drives offline searches end to end under Robolectric and checks the step list they produce.
 * searchOffline fills the form with the offline option and presses Search, then follows the form
 * to OfflineItinerary and on to DisplaySteps, and row flattens each step row to its visible texts.
 * Other tests run Dijkstra straight on the static ItineraryInput.stationsMap, rebuild a search
 * screen by hand to test rotation, or remove entries from ItineraryInput.parsedSteps to reach rare
 * cases. The map button tests read the intents DisplaySteps starts and press the warning dialog's
 * button through Ui.
 */
package com.alvinor.parisiti.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.alvinor.parisiti.demo.dijkstra.Dijkstra;
import com.alvinor.parisiti.demo.dijkstra.Vertex;
import com.alvinor.parisiti.demo.stubs.GeocoderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfflineItineraryTest {

	/**
	 * Each screen is reached through Host.next, which takes the activity started by the one before
	 * it: first the form, then OfflineItinerary.
	 */
	private static List<View> searchOffline(final ItineraryInput form, final String from, final String to)
			throws Exception {
		Ui.search(form, from, to, true);
		return Ui.steps(Host.next(Host.next(form, OfflineItinerary.class), DisplaySteps.class));
	}

	/**
	 * Rows are joined by " | " from their visible, non-empty texts, so a hidden view never appears
	 * in the expected strings.
	 */
	private static String row(final List<View> rows, final int i) {
		return Ui.texts(rows.get(i));
	}

	/** Two stations, leaving at 9:05, need lines 1, 14 and 1 again; the search takes one use. */
	@Test
	public void offlineSearchListsEveryStep() throws Exception {
		final ItineraryInput form = Host.start();
		Ui.time(form, 9, 5);
		final List<View> rows = searchOffline(form, "La Défense", "Nation");

		// There are ten rows: the total, the departure, a walk, then three trips with two changes
		// between them, a walk and the arrival.
		assertEquals(10, rows.size());
		assertEquals("Durée totale : | 36min | Carte de l'itinéraire", row(rows, 0));
		assertEquals("Départ : La Défense | (9:05)", row(rows, 1));
		assertEquals("Aller à : La Défense | Durée : 3min | Carte", row(rows, 2));
		// Each time is the time before plus that row's duration: 9:05 plus the 3 min walk gives
		// 9:08, and 9:08 plus 21 min gives 9:29.
		assertEquals("Metro | Ligne | 1 | Direction : | Château de Vincennes | Départ : | La Défense | (9:08) "
				+ "| Arrivée : | Châtelet | (9:29) | Durée : 21min", row(rows, 3));
		assertEquals("Correspondance à : Châtelet | Durée : 2min", row(rows, 4));
		assertEquals("Metro | Ligne | 14 | Direction : | Aéroport d'Orly | Départ : | Châtelet | (9:31) "
				+ "| Arrivée : | Gare de Lyon | (9:32) | Durée : 2min", row(rows, 5));
		assertEquals("Correspondance à : Gare de Lyon | Durée : 2min", row(rows, 6));
		assertEquals("Metro | Ligne | 1 | Direction : | Château de Vincennes | Départ : | Gare de Lyon | (9:34) "
				+ "| Arrivée : | Nation | (9:37) | Durée : 3min", row(rows, 7));
		assertEquals("Aller à : Nation | Durée : 3min | Carte", row(rows, 8));
		assertEquals("Arrivée : Nation | (9:40)", row(rows, 9));
		// Waits until the form's count reads 9. That is one below the 10 searches left that
		// StartTest finds on a new form.
		Host.waitFor(() -> Check.getCheck(form) == 9);
	}

	/** Dijkstra takes line 14's one hop from Châtelet to Gare de Lyon over line 1's four. */
	@Test
	public void dijkstraTakesTheShorterLine() throws Exception {
		Host.start();
		// stationsMap is static and outlives each test, so every vertex is reset before a new
		// source is computed.
		for (final Vertex vertex : ItineraryInput.stationsMap.values()) {
			vertex.reset4Itinerary();
		}
		Dijkstra.computePaths(ItineraryInput.stationsMap.get("Châtelet"));
		final List<Vertex> path = Dijkstra.getShortestPathTo(ItineraryInput.stationsMap.get("Gare de Lyon"));

		assertEquals("[Châtelet, Gare de Lyon]", path.toString());
		// The line, direction and minimum duration are read from the arrival vertex, which records
		// how it was reached.
		assertEquals("M14", path.get(1).getLineToGetAt());
		assertEquals("[Aéroport d'Orly]", path.get(1).getDirectionsListToGetAt().toString());
		assertEquals(90, path.get(1).getMinDuration());
	}

	/** On one line there is a single trip; arriving by 9:05 sets the times back from the arrival. */
	@Test
	public void arriveByOnOneLine() throws Exception {
		final ItineraryInput form = Host.start();
		Ui.time(form, 9, 5);
		// Picks the second entry of spinnerDateStart, which the test's own comment calls arriving
		// by the set time.
		Ui.select(form, R.id.spinnerDateStart, 1);
		final List<View> rows = searchOffline(form, "Bastille", "Nation");

		// The times are counted back from 9:05. Less the 3 min walk gives 9:02 at Nation, less the
		// 5 min trip gives 8:57 at Bastille, and less the first walk gives 8:54 to leave.
		assertEquals(6, rows.size());
		assertEquals("Départ : Bastille | (8:54)", row(rows, 1));
		assertEquals("Metro | Ligne | 1 | Direction : | Château de Vincennes | Départ : | Bastille | (8:57) "
				+ "| Arrivée : | Nation | (9:02) | Durée : 5min", row(rows, 3));
		assertEquals("Arrivée : Nation | (9:05)", row(rows, 5));
	}

	/** A rotation while the search computes: the new screen searches again; the old one hands nothing on. */
	@Test
	public void rotationDuringTheSearch() throws Exception {
		final ItineraryInput form = Host.start();
		Ui.search(form, "Bastille", "Nation", true);
		// Polls until the form has started its next activity, then takes that intent so the screen
		// can be built and rotated by hand.
		Host.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		final Intent search = shadowOf(form).getNextStartedActivity();
		final ActivityController<OfflineItinerary> controller;
		final OfflineItinerary left;
		// Holding the lock on stationsMap through setup and recreate blocks any code that locks
		// the same map until the first instance has been replaced.
		synchronized (ItineraryInput.stationsMap) {
			controller = Robolectric.buildActivity(OfflineItinerary.class, search).setup();
			left = controller.get();
			controller.recreate();
		}
		final List<View> rows = Ui.steps(Host.next(controller.get(), DisplaySteps.class));
		// Only the label is compared, because the arrival time depends on the clock.
		assertEquals("Arrivée : Nation", row(rows, 5).split(" \\| ")[0]);
		// The old instance's worker may still be running, so its threads must end before the test
		// can check that it started nothing.
		Ui.waitForThreads("ComputeItinerary");
		assertNull(shadowOf(left).peekNextStartedActivity());
	}

	@Test
	public void unknownStationShowsTheUnknownDialog() throws Exception {
		final ItineraryInput form = Host.start();
		Ui.search(form, "Opéra", "Nation", true);
		// Opéra is not among the loaded stations, so the search stops at a dialog instead of going
		// on to DisplaySteps.
		final OfflineItinerary offline = Host.next(form, OfflineItinerary.class);

		assertEquals("Point de départ inconnu.\nVérifiez l'orthographe ou choisissez un autre type.", Ui.waitForDialog());
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		// Pressing OK on this dialog finishes the search screen.
		assertTrue(offline.isFinishing());
	}

	/** An address leaves from the station closest to where the geocoder places it. */
	@Test
	public void addressGoesToItsClosestStation() throws Exception {
		// GeocoderStandIn places this address at the given coordinates so the nearest-station
		// choice is repeatable.
		GeocoderStandIn.add("10 rue de Rivoli", "75004", 48.8556, 2.3590);
		final ItineraryInput form = Host.start();
		// The second entry of spinner1 changes the departure's type so the text is not matched
		// against station names.
		Ui.select(form, R.id.spinner1, 1);
		final List<View> rows = searchOffline(form, "10 rue de Rivoli", "Nation");

		assertTrue(row(rows, 1).startsWith("Départ : 10 rue de Rivoli"));
		// The first walk leads to Saint-Paul, the station the search picks as closest to 48.8556,
		// 2.3590.
		assertEquals("Aller à : Saint-Paul", row(rows, 2).split(" \\| ")[0]);
	}

	/**
	 * The total row opens the full map, the first walk a one-point map; the walk to an address
	 * warns, then opens walking directions, and once "don't tell me again" is ticked opens them at
	 * once.
	 */
	@Test
	public void stepMapButtonsAndWalkingDirections() throws Exception {
		GeocoderStandIn.add("5 place de la Nation", "75011", 48.8485, 2.3965);
		final ItineraryInput form = Host.start();
		Ui.select(form, R.id.spinner2, 1);
		Ui.search(form, "Bastille", "5 place de la Nation", true);
		// For this trip the rows are the total, departure, walk to Bastille, trip, walk to the
		// address and arrival, so rows 2 and 4 are the two walks.
		final DisplaySteps display = Host.next(Host.next(form, OfflineItinerary.class), DisplaySteps.class);
		final List<View> rows = Ui.steps(display);

		rows.get(0).findViewById(R.id.map).performClick();
		assertEquals("fullMode", shadowOf(display).getNextStartedActivity().getStringExtra("mapMode"));
		rows.get(2).findViewById(R.id.map).performClick();
		final Intent single = shadowOf(display).getNextStartedActivity();
		assertEquals("goToMode", single.getStringExtra("mapMode"));
		assertEquals("Bastille", single.getStringExtra("label"));

		final View lastWalk = rows.get(4).findViewById(R.id.map);
		lastWalk.performClick();
		// The first click on a walk to an address starts nothing. It only shows the warning
		// dialog.
		assertNull(shadowOf(display).getNextStartedActivity());
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		// saddr is Nation's coordinates, 48.84823 and 2.39594, and daddr is the typed address
		// URL-encoded.
		final String directions = "http://maps.google.com/maps?f=d&dirflg=w&saddr=48.84823+2.39594"
				+ "&daddr=5%20place%20de%20la%20Nation";
		assertEquals(directions, shadowOf(display).getNextStartedActivity().getDataString());

		lastWalk.performClick();
		((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checkbox)).setChecked(true);
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		// Takes the intent from the second click so the next check sees only the third click's
		// intent.
		shadowOf(display).getNextStartedActivity();
		lastWalk.performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(display).getNextStartedActivity().getAction());
	}

	/** A walk-only itinerary, as the service may give one: its walk's map button gives walking directions. */
	@Test
	public void walkOnlyItineraryGivesDirections() throws Exception {
		final ItineraryInput form = Host.start();
		Ui.search(form, "Bastille", "Nation", true);
		final DisplaySteps display = Host.next(Host.next(form, OfflineItinerary.class), DisplaySteps.class);
		// Clears entries 2 and 3 of the shared step list, which the step list's adapter reads when
		// Ui.steps builds the rows again, so no trip is left.
		ItineraryInput.parsedSteps.subList(2, 4).clear();
		Ui.steps(display).get(2).findViewById(R.id.map).performClick();
		// The warning may not be shown, so the button is pressed only when nothing has started
		// yet.
		if (shadowOf(display).peekNextStartedActivity() == null) {
			Ui.press(DialogInterface.BUTTON_POSITIVE);
		}
		// With no address on either side, both ends are given as coordinates: Bastille's, then
		// Nation's.
		assertEquals("http://maps.google.com/maps?f=d&dirflg=w&saddr=48.85306+2.36914&daddr=48.84823+2.39594",
				shadowOf(display).getNextStartedActivity().getDataString());
	}
}
