/*
 * Runs online searches against an ItineraryService started once for the class on a port the system
 * picks, with the siteUrl property pointing at its PATH. answer runs one online search that should
 * end in a dialog, presses its OK button and returns the message. Several tests swap the PATH
 * context: one holds every request on a latch, and another removes the context and then stops and
 * restarts the server on the same port. Because server is static, the restart puts a running
 * service back for the tests that follow.
 */
package com.alvinor.parisiti.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvinor.parisiti.demo.stubs.ItineraryService;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Online search, against the itinerary service stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class OnlineItineraryTest {

	/**
	 * The context path the service answers on. It is also used to build siteUrl and to swap the
	 * handler in later tests.
	 */
	private static final String PATH = "/siv/itinerary-list";
	/**
	 * The service's pages come from the app's assets folder, found relative to the project
	 * directory the tests run in.
	 */
	private static final File ASSETS = new File("src/main/assets");
	private static HttpServer server;

	@BeforeClass
	public static void startService() throws Exception {
		// Port 0 asks the system for any free port, so siteUrl is built from the port actually
		// bound.
		server = ItineraryService.start(0, ASSETS);
		// The trailing "?" lets the app add its query parameters directly after it.
		System.setProperty("siteUrl", "http://127.0.0.1:" + server.getAddress().getPort() + PATH + "?");
	}

	@AfterClass
	public static void stopService() {
		// Zero means the server stops without waiting for exchanges still in progress.
		server.stop(0);
	}

	/**
	 * Host.next only moves to the OnlineItinerary screen. The result is read from the dialog that
	 * follows, and it is pressed away so the form can be used again.
	 */
	private static String answer(final ItineraryInput form, final String from, final String to) throws Exception {
		Ui.search(form, from, to, false);
		Host.next(form, OnlineItinerary.class);
		final String message = Ui.waitForDialog();
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		return message;
	}

	/** The service's page becomes the step list, and the search takes one use. */
	@Test
	public void onlineSearchListsTheServicesSteps() throws Exception {
		final ItineraryInput form = Host.start();
		Ui.time(form, 9, 5);
		Ui.search(form, "La Défense", "Nation", false);
		final List<View> rows = Ui.steps(Host.next(Host.next(form, OnlineItinerary.class), DisplaySteps.class));

		// The rows match the offline list in number, but the text comes from the service's page:
		// "36 min", "3 mn", "de" and "à", and an arrival at 9:41 instead of 9:40.
		assertEquals(10, rows.size());
		assertEquals("Durée totale : | 36 min | Carte de l'itinéraire", Ui.texts(rows.get(0)));
		assertEquals("Départ : La Défense | (9:05)", Ui.texts(rows.get(1)));
		assertEquals("Aller à : La Défense | Durée : 3 mn | Carte", Ui.texts(rows.get(2)));
		assertEquals("Metro | Ligne | 1 | Direction : | Château de Vincennes | de | La Défense | (9:08) | à "
				+ "| Châtelet | (9:29) | Durée : 21 mn", Ui.texts(rows.get(3)));
		assertEquals("Correspondance à : Châtelet | Durée : 2 mn", Ui.texts(rows.get(4)));
		assertEquals("Arrivée : Nation | (9:41)", Ui.texts(rows.get(9)));
		// An online search takes one use as well, so the count drops from 10 to 9.
		Host.waitFor(() -> Check.getCheck(form) == 9);
	}

	/**
	 * Downloads held back as on a slow network: one cancelled hands nothing on; one left by a
	 * rotation is done again for the new screen, which shows the steps.
	 */
	@Test
	public void cancelOrRotationDuringTheDownload() throws Exception {
		// Each request waits on this latch, so both downloads below are still pending while their
		// screens are cancelled or recreated.
		final CountDownLatch network = new CountDownLatch(1);
		final ItineraryService service = new ItineraryService(ASSETS);
		server.removeContext(PATH);
		// The new handler waits on the latch and then hands the exchange to a fresh
		// ItineraryService reading the same assets.
		server.createContext(PATH, exchange -> {
			try {
				network.await();
			} catch (InterruptedException e) {
				// An HTTP handler may only throw IOException, so an interrupt is wrapped in one.
				throw new IOException(e);
			}
			service.handle(exchange);
		});
		final ItineraryInput form = Host.start();
		Ui.search(form, "Bastille", "Nation", false);
		Host.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		final Intent search = shadowOf(form).getNextStartedActivity();

		final OnlineItinerary cancelled = Robolectric.buildActivity(OnlineItinerary.class, search).setup().get();
		// The progress dialog shows that the download has started. Cancelling it stands for the
		// user giving up.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		ShadowDialog.getLatestDialog().cancel();
		final ActivityController<OnlineItinerary> rotated = Robolectric.buildActivity(OnlineItinerary.class, search).setup();
		final OnlineItinerary left = rotated.get();
		rotated.recreate();
		// Only after the cancel and the recreate are both done are the held requests let through.
		network.countDown();

		assertEquals("Départ : Bastille", Ui.texts(Ui.steps(Host.next(rotated.get(), DisplaySteps.class)).get(1)).split(" \\| ")[0]);
		// Waits until every download thread has ended, so a late result from either old screen
		// would already have started its activity.
		Ui.waitForThreads("DownloadItinerary");
		assertNull(shadowOf(cancelled).peekNextStartedActivity());
		assertNull(shadowOf(left).peekNextStartedActivity());
	}

	/** A name that fits several stations gives the choice list; a pick queries again. */
	@Test
	public void imprecisePlaceOffersChoices() throws Exception {
		final ItineraryInput form = Host.start();
		Ui.search(form, "Gare", "Nation", false);
		final OnlineItinerary online = Host.next(form, OnlineItinerary.class);
		// The choice list comes from the service's answer, so the test polls until the view
		// exists.
		Host.waitFor(() -> online.findViewById(R.id.unknwDep) != null);
		final ListView choices = (ListView) online.findViewById(R.id.unknwDep);

		final List<String> names = new ArrayList<String>();
		for (final View choice : Ui.rows(choices)) {
			names.add(Ui.texts(choice));
		}
		assertEquals("[Gare de Lyon, Gare du Nord, Gare de l'Est]", names.toString());
		// The arrival, which matched exactly, stays as typed while only the departure is offered
		// as choices.
		assertEquals("Nation", ((TextView) online.findViewById(R.id.unkTxtSelectedArr)).getText().toString());
		// Position 2 is the third name, Gare de l'Est, and picking it sends a new query.
		choices.performItemClick(null, 2, 2);
		final List<View> rows = Ui.steps(Host.next(online, DisplaySteps.class));
		assertEquals("Départ : Gare de l'Est", Ui.texts(rows.get(1)).split(" \\| ")[0]);
	}

	@Test
	public void unknownPlaceShowsTheUnknownDialog() throws Exception {
		assertEquals("Point de départ inconnu.\nVérifiez l'orthographe ou choisissez un autre type.",
				answer(Host.start(), "Opéra", "Nation"));
	}

	/** No route, too many matches and a network the service lacks each have their message. */
	@Test
	public void serviceAnswersShowTheirDialogs() throws Exception {
		final ItineraryInput form = Host.start();
		// The same station at both ends gives no route, and a single letter matches too many
		// places.
		assertEquals("Aucun résultat ne correspond à vos critères.", answer(form, "Nation", "Nation"));
		assertEquals("Trop de réponses : précisez votre recherche.", answer(form, "a", "Nation"));
		// Picks the third entry of spinnerReseau, a network the service gives no itinerary for.
		Ui.select(form, R.id.spinnerReseau, 2);
		assertEquals("Service indisponible, réessayez plus tard.", answer(form, "Bastille", "Nation"));
	}

	/** A path the service does not serve is an HTTP error; a closed port is a network error. */
	@Test
	public void httpAndNetworkErrorsShowTheirDialogs() throws Exception {
		final ItineraryInput form = Host.start();
		final InetSocketAddress address = server.getAddress();
		// Without its context the server still answers on the port, but with an error status,
		// which the app shows as a server error.
		server.removeContext(PATH);
		try {
			assertEquals("Le serveur a répondu par une erreur.", answer(form, "Bastille", "Nation"));
		} finally {
			// Once the server is stopped the port refuses connections, so the next search fails at
			// the network level.
			server.stop(0);
		}
		try {
			assertEquals("Erreur réseau : vérifiez votre connexion.", answer(form, "Bastille", "Nation"));
		} finally {
			// Restarts on the same port so siteUrl, set once for the class, still reaches a
			// service in the tests that follow.
			server = ItineraryService.start(address.getPort(), ASSETS);
		}
		// Neither failed search took a use, so the count is still the 10 a fresh form shows.
		assertTrue(Check.getCheck(form) == 10);
	}
}
