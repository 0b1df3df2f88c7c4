/*
 * Stand-in for the transit operator's WAP itinerary service (OnlineItinerary's siteUrl), which
 * can't be had here. It serves /siv/itinerary-list over HTTP and computes each page from the query
 * over the demo network of the app's assets (made from data/network.txt), in the page format
 * OnlineItinerary's parser reads.
 * Run: java -cp target/classes:target/test-classes com.alvinor.parisiti.demo.stubs.ItineraryService 8765
 */
package com.alvinor.parisiti.demo.stubs;

import com.alvinor.parisiti.demo.deserial.Deserializing;
import com.alvinor.parisiti.demo.dijkstra.Edge;
import com.alvinor.parisiti.demo.dijkstra.VertexMap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItineraryService implements HttpHandler {

	private static final int WALK = Deserializing.DEFAULT_GOTO_DURATION;
	private static final int CORRESPONDENCE = Deserializing.DEFAULT_CORRESPONDENCE_DURATION;
	private static final int TOO_MANY = 8;

	/** A ride from one station to the next, on the edge that leads there. */
	private static class Hop {
		String from;
		Edge edge;
	}

	private final VertexMap map;
	private final List<String> stations;

	@SuppressWarnings("unchecked")
	public ItineraryService(final File assets) throws Exception {
		map = (VertexMap) read(new File(assets, "stationsMapDemo"));
		stations = (List<String>) read(new File(assets, "stationsListDemo"));
	}

	private static Object read(final File file) throws Exception {
		final ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		final Object object = in.readObject();
		in.close();
		return object;
	}

	/** Starts the service on this machine's loopback address. */
	public static HttpServer start(final int port, final File assets) throws Exception {
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/siv/itinerary-list", new ItineraryService(assets));
		server.start();
		return server;
	}

	public static void main(final String[] args) throws Exception {
		final HttpServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "src/main/assets"));
		System.out.println("siteUrl=http://127.0.0.1:" + server.getAddress().getPort() + "/siv/itinerary-list?");
	}

	public void handle(final HttpExchange exchange) throws IOException {
		final Map<String, String> query = new HashMap<String, String>();
		// The query's values are URL-encoded in UTF-8, as a form sends them.
		final String raw = exchange.getRequestURI().getRawQuery();
		for (final String pair : (raw == null ? "" : raw).split("&")) {
			final int equals = pair.indexOf('=');
			if (equals > 0) {
				query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		final byte[] page = page(query).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, page.length);
		final OutputStream out = exchange.getResponseBody();
		out.write(page);
		out.close();
	}

	String page(final Map<String, String> query) {
		if ("bustram".equals(query.get("reseau"))) {
			return body("<div>Service indisponible pour ce réseau</div>");
		}
		final List<String> departures = matches(query.get("name1"));
		final List<String> arrivals = matches(query.get("name2"));
		if (departures.isEmpty() || arrivals.isEmpty()) {
			return body((departures.isEmpty() ? "<div>Point de départ inconnu</div>" : "")
					+ (arrivals.isEmpty() ? "<div>Point d'arrivée inconnu</div>" : ""));
		}
		if (departures.size() > TOO_MANY || arrivals.size() > TOO_MANY) {
			return body("<div>Trop de réponses</div>");
		}
		if (departures.size() > 1 || arrivals.size() > 1) {
			return imprecise(departures, arrivals);
		}
		final List<Hop> path = route(departures.get(0), arrivals.get(0));
		if (path == null || path.isEmpty()) {
			return body("<div>Aucun résultat ne correspond à votre recherche</div>");
		}
		return itinerary(path, query);
	}

	private static String body(final String content) {
		return "<html><body>" + content + "</body></html>";
	}

	/** The stations named exactly, else those whose name holds the text. */
	private List<String> matches(final String name) {
		final List<String> found = new ArrayList<String>();
		if (name == null || name.trim().isEmpty()) {
			return found;
		}
		final String wanted = VertexMap.stripToSimple(name.trim());
		for (final String station : stations) {
			final String simple = VertexMap.stripToSimple(station);
			if (simple.equals(wanted) || simple.replaceAll(" \\(.+\\)", "").equals(wanted)) {
				found.clear();
				found.add(station);
				return found;
			}
			if (simple.contains(wanted)) {
				found.add(station);
			}
		}
		return found;
	}

	private static String imprecise(final List<String> departures, final List<String> arrivals) {
		final StringBuilder page = new StringBuilder("<div>");
		page.append(departures.size() > 1 ? "Lieu de départ imprécis " : "");
		page.append(arrivals.size() > 1 ? "Lieu d'arrivée imprécis" : "").append("</div><div>Précisez votre choix :</div>");
		choices(page, departures);
		page.append("<div>Lieu d'arrivée :</div>");
		choices(page, arrivals);
		page.append("<div>Nouvelle recherche</div><div>Horaires</div><div>Plan</div><div>Info trafic</div><div>Accueil</div>");
		return body(page.toString());
	}

	private static void choices(final StringBuilder page, final List<String> names) {
		for (final String name : names) {
			page.append(names.size() > 1 ? "<div>- <a href=\"#\">" + name + "</a></div>" : "<div>" + name + "</div>");
		}
	}

	/** Fewest hops from one station to another, by breadth-first search; null when unreachable. */
	private List<Hop> route(final String from, final String to) {
		final Map<String, Hop> reachedBy = new HashMap<String, Hop>();
		final ArrayDeque<String> queue = new ArrayDeque<String>();
		reachedBy.put(from, null);
		queue.add(from);
		while (!queue.isEmpty() && !reachedBy.containsKey(to)) {
			final String station = queue.poll();
			for (final Edge edge : map.get(station).getAdjacencies()) {
				if (!reachedBy.containsKey(edge.getTarget())) {
					final Hop hop = new Hop();
					hop.from = station;
					hop.edge = edge;
					reachedBy.put(edge.getTarget(), hop);
					queue.add(edge.getTarget());
				}
			}
		}
		if (!reachedBy.containsKey(to)) {
			return null;
		}
		final List<Hop> path = new ArrayList<Hop>();
		for (Hop hop = reachedBy.get(to); hop != null; hop = reachedBy.get(hop.from)) {
			path.add(0, hop);
		}
		return path;
	}

	/**
	 * The detailed page: one table row per line of the itinerary, a separator row before each
	 * step, then six rows of links.
	 */
	private static String itinerary(final List<Hop> path, final Map<String, String> query) {
		final List<List<Hop>> trips = new ArrayList<List<Hop>>();
		for (final Hop hop : path) {
			if (trips.isEmpty() || !trips.get(trips.size() - 1).get(0).edge.getLine().equals(hop.edge.getLine())) {
				trips.add(new ArrayList<Hop>());
			}
			trips.get(trips.size() - 1).add(hop);
		}
		final int total = 2 * WALK + duration(path) + (trips.size() - 1) * CORRESPONDENCE;
		int time = Integer.parseInt(query.get("datehour")) * 3600 + Integer.parseInt(query.get("dateminute")) * 60;
		if (!"true".equals(query.get("datestart"))) {
			time -= total;
		}
		final String first = path.get(0).from;
		final String last = path.get(path.size() - 1).edge.getTarget();
		final StringBuilder page = new StringBuilder("<html><body><table>");
		row(page, "Itinéraire de " + minutes(total) + "mn<br/>");
		step(page, "<img src=\"static/public/image/i/depart.gif\"/> Départ: " + first + " (" + clock(time) + ")<br/>");
		step(page, "<img src=\"static/public/image/i/marche.gif\"/> Aller à " + first);
		row(page, minutes(WALK) + " mn");
		time += WALK;
		for (final List<Hop> trip : trips) {
			if (trip != trips.get(0)) {
				step(page, "<img src=\"static/public/image/i/correspondance.gif\"/> Correspondance à " + trip.get(0).from);
				row(page, minutes(CORRESPONDENCE) + " mn");
				time += CORRESPONDENCE;
			}
			final String line = trip.get(0).edge.getLine().substring(1).toLowerCase();
			step(page, "<img src=\"static/public/image/i/metro_3.gif\"/> <b>dir</b> "
					+ trip.get(0).edge.getDirectionsList().get(0));
			row(page, "<img src=\"static/public/image/i/metro/m" + line + "_3.gif\"/> de " + trip.get(0).from + " ("
					+ clock(time) + ")");
			time += duration(trip);
			row(page, "à " + trip.get(trip.size() - 1).edge.getTarget() + " (" + clock(time) + ")");
			row(page, minutes(duration(trip)) + " mn");
		}
		step(page, "<img src=\"static/public/image/i/marche.gif\"/> Aller à " + last);
		row(page, minutes(WALK) + " mn");
		time += WALK;
		step(page, "<img src=\"static/public/image/i/arrivee.gif\"/> Arrivée: " + last + " (" + clock(time) + ")<br/>");
		for (final String link : new String[] { "Itinéraire retour", "Nouvelle recherche", "Horaires", "Plan",
				"Info trafic", "Accueil" }) {
			row(page, "<a href=\"#\">" + link + "</a>");
		}
		return page.append("</table></body></html>").toString();
	}

	private static int duration(final List<Hop> hops) {
		int seconds = 0;
		for (final Hop hop : hops) {
			seconds += hop.edge.getDuration();
		}
		return seconds;
	}

	private static void row(final StringBuilder page, final String cell) {
		page.append("<tr><td>").append(cell).append("</td></tr>");
	}

	private static void step(final StringBuilder page, final String cell) {
		row(page, "<img src=\"static/public/image/seppage.gif\"/>");
		row(page, cell);
	}

	private static int minutes(final int seconds) {
		return (seconds + 30) / 60;
	}

	private static String clock(final int seconds) {
		final int minutes = ((seconds + 30) / 60 + 24 * 60) % (24 * 60);
		return String.format("%d:%02d", minutes / 60, minutes % 60);
	}
}
