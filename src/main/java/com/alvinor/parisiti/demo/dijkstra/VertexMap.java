/*
 * A HashMap of stations keyed by normalized names, so lookups tolerate differences in case, in the
 * accents listed in removeAccents, and in hyphens. put and get both pass the key through
 * stripToSimple, and get retries once with any " (...)" part removed. stripToSimple lowercases,
 * strips accents, drops a few known name variants, then turns hyphens into spaces.
 */
package com.alvinor.parisiti.demo.dijkstra;

import java.io.Serializable;
import java.util.HashMap;

public class VertexMap extends HashMap<String, Vertex> implements Serializable {

	private static final long serialVersionUID = 1L;

	public Vertex put(String key, Vertex v) {
		return super.put(stripToSimple(key), v);
	}

	public Vertex get(Object key) {

		// The cast means any non-String key throws ClassCastException. Methods not overridden
		// here, such as containsKey and remove, take the key as given. Example: if "gare du nord
		// (rer b)" is not stored, the retry looks up "gare du nord".
		Vertex toReturn = super.get(stripToSimple((String) key));
		if (toReturn == null) {
			toReturn = super.get(stripToSimple((String) key).replaceAll(" \\(.+\\)", ""));
		}

		return toReturn;
	}

	/*
	 * Cette méthode de classe a pour but de formatter les noms de stations à une
	 * même norme afin de pouvoir pallier aux incohérences de noms.
	 */
	public static String stripToSimple(String argNomStation) {

		// Lowercasing runs before accent removal and handleSpecials, whose patterns are all
		// lowercase.
		argNomStation = removeAccents(argNomStation.toLowerCase());

		argNomStation = handleSpecials(argNomStation);

		// " - " is collapsed first so a spaced dash becomes one space rather than three. Example:
		// "Châtelet-Les Halles" becomes "chatelet les halles".
		if (argNomStation.indexOf(" - ") != -1) {
			argNomStation = argNomStation.replaceAll(" - ", " ");
		}

		if (argNomStation.indexOf("-") != -1) {
			argNomStation = argNomStation.replaceAll("-", " ");
		}

		return argNomStation;
	}

	private static String handleSpecials(String argNomStation) {

		// These run while hyphens are still present, so "opera-metro" becomes "opera"; the same
		// words without a hyphen are kept.
		if (argNomStation.indexOf("-metro") != -1) {
			argNomStation = argNomStation.replace("-metro", "");
		}

		if (argNomStation.indexOf("-rer") != -1) {
			argNomStation = argNomStation.replace("-rer", "");
		}

		if (argNomStation.indexOf("-grande arche") != -1) {
			argNomStation = argNomStation.replace("-grande arche", "");
		}

		// Only in names containing "franklin d. roosevelt" is every " d." removed, giving
		// "franklin roosevelt".
		if (argNomStation.indexOf("franklin d. roosevelt") != -1) {
			argNomStation = argNomStation.replace(" d.", "");
		}

		return argNomStation;

	}

	/**
	 * Only the listed characters are mapped; any other accented letter passes through unchanged.
	 */
	private static String removeAccents(String str) {
		
		str = replaceAll(str, 'à', 'a');
		str = replaceAll(str, 'À', 'a');

		str = replaceAll(str, 'â', 'a');

		str = replaceAll(str, 'ç', 'c');

		str = replaceAll(str, 'é', 'e');
		str = replaceAll(str, 'É', 'e');

		str = replaceAll(str, 'è', 'e');

		str = replaceAll(str, 'ê', 'e');

		str = replaceAll(str, 'ë', 'e');

		str = replaceAll(str, 'î', 'i');

		str = replaceAll(str, 'ï', 'i');

		str = replaceAll(str, 'ô', 'o');

		str = replaceAll(str, 'ü', 'u');
		str = replaceAll(str, 'ù', 'u');

		str = replaceAll(str, 'û', 'u');

		return str;

	}

	private static String replaceAll(String str, char toReplace, char replacement) {
		
		// The indexOf check skips the regex replaceAll when the character is absent; each single
		// accented character matches itself literally as a pattern.
		if (str.indexOf(toReplace) != -1) {
			str = str.replaceAll(Character.toString(toReplace), Character.toString(replacement));
		}
		
		return str;
		
	}

	@SuppressWarnings("unused")
	private static String removeAccentsComplete(String str) {
		
		str = replaceAll(str, 'à', 'a');
		str = replaceAll(str, 'À', 'a');

		str = replaceAll(str, 'â', 'a');
		str = replaceAll(str, 'Â', 'a');

		str = replaceAll(str, 'ç', 'c');
		str = replaceAll(str, 'Ç', 'c');

		str = replaceAll(str, 'é', 'e');
		str = replaceAll(str, 'É', 'e');

		str = replaceAll(str, 'è', 'e');
		str = replaceAll(str, 'È', 'e');

		str = replaceAll(str, 'ê', 'e');
		str = replaceAll(str, 'Ê', 'e');

		str = replaceAll(str, 'ë', 'e');
		str = replaceAll(str, 'Ë', 'e');

		str = replaceAll(str, 'î', 'i');
		str = replaceAll(str, 'Î', 'i');

		str = replaceAll(str, 'ï', 'i');
		str = replaceAll(str, 'Ï', 'i');

		str = replaceAll(str, 'ô', 'o');
		str = replaceAll(str, 'Ô', 'o');
		str = replaceAll(str, 'ò', 'o');
		str = replaceAll(str, 'Ò', 'o');

		str = replaceAll(str, 'ü', 'u');
		str = replaceAll(str, 'Ü', 'u');
		str = replaceAll(str, 'ù', 'u');
		str = replaceAll(str, 'Ù', 'u');
		str = replaceAll(str, 'û', 'u');
		str = replaceAll(str, 'Û', 'u');

		str = replaceAll(str, 'ÿ', 'y');
		return str;
		
	}

}
