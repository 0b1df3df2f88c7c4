package com.alvinor.parisiti.demo;

import android.content.Context;

import com.alvinor.parisiti.demo.dijkstra.Vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * Cette classe regroupe les informations représentant une étape d'un parcours.
 * Définit les étapes suivantes :
 * - Choix de sens / de chemin à suivre
 * - Départ
 * - Trajet
 * - Correspondance
 * - Arrivée
 */
class Step {

	private String inconnue = "";
	public boolean isGoTo;
	public boolean isDeparture;
	public boolean isTrip;
	public boolean isCorrespondence;
	public boolean isArrival;
	public boolean isTotalDuration;
	public GoTo goTo;
	public Departure departure;
	public Trip trip;
	public Correspondence correspondence;
	public Arrival arrival;
	/**
	 * Zero stays paired with the "unknown" text in totalDuration until both are set, so a zero
	 * here does not mean an instant trip.
	 */
	public int totalDurationInSecs = 0;
	public String totalDuration;
	
	/**
	 * Constructeur.
	 * @param context
	 */
	public Step(Context context) {
		// Inner objects copy this text into their duration fields when they are built, so it must
		// be set before any GoTo, Trip or Correspondence exists. Being non-static, they always
		// need a Step, and none is created here first.
		inconnue = context.getString(R.string.inconnue);
		totalDuration = inconnue;
	}
		
	/**
	 * Première sélection : détermine le chemin à prendre pour accéder à la bonne ligne.
	 */
	public class GoTo {
		String label;
		String name;
		String duration = inconnue;
		int durationInSecs = 0;
		double longitude = 0d;
    	double latitude = 0d;
    	boolean isKnown = false;
	}
	
	/**
	 * Départ : station de départ.
	 */
	public class Departure {
		String label;
		String name;
		boolean isStation = true;
		String time;
		double longitude = 0d;
    	double latitude = 0d;
	}


	/**
	 * Détail du parcours.
	 */
	public class Trip {
		String mode;
		String departure;
		String arrival;
		String direction;
		String arrivalLabel;
		String directionLabel;
		String lineLabel;
		String lineNb;
		String duration = inconnue;
		int durationInSecs = 0;
		String arrivalTime;
		String departureTime;
		String departureLabel;
		boolean isKnown = false;
		List<Vertex> vertexList;
		
		/**
		 * Every prefix except ORLYVAL ends with a space, so a line number can be appended
		 * directly, e.g. "Metro " + "4" gives "Metro 4".
		 */
		public static final String BUS = "Bus ";
		public static final String OPTILE = "Optile ";
		public static final String METRO = "Metro ";
		public static final String RER = "RER ";
		public static final String NOCTILIEN = "Noctilien ";
		public static final String SNCF = "SNCF ";
		public static final String TRAM = "Tram ";
		public static final String ORLYVAL = "ORLYVAL";
		
		/**
		 * The mode and line number start as the localized "unknown" texts rather than null.
		 */
		public Trip(Context context) {
			mode = context.getString(R.string.unknownMode);
			lineNb = context.getString(R.string.inconnue);
		}
		
		public void addVertex(Vertex vertex) {
			// The list stays null until the first vertex is added, so readers must check for null.
			if (vertexList == null) {
				vertexList = new ArrayList<Vertex>();
			}
			vertexList.add(vertex);
		}
	}
	
	/**
	 * Liaison à pied au sein d'une station : correspondance.
	 */
	public class Correspondence {
		String label;
		String name;
		String duration = inconnue;
		int durationInSecs = 0;
		double latitude = 0d;
	    double longitude = 0d;
	}
	
	/**
	 * Arrivée : station d'arrivée.
	 */
	public class Arrival {
		String label;
		String name;
		boolean isStation = true;
		String time;
		double longitude = 0d;
    	double latitude = 0d;
	}
	
	
}
