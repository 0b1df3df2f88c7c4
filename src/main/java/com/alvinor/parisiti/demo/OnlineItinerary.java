/*
 * Fetches a public-transport itinerary from a remote web service on a worker thread and turns the
 * returned HTML into Step objects by plain string searches. The request parameters come from the
 * launching intent's extras, apart from endpoint names already held in fields. The reply decides
 * the outcome: a message dialog, a screen of candidate names for an imprecise start or end point,
 * or a hand-off of the parsed steps to DisplaySteps through the static ItineraryInput.parsedSteps.
 * The worker and the UI thread share the activity's fields, and the worker posts every view and
 * dialog change through the handler. The volatile itinerary field marks which download is current,
 * and a rotation carries the parsed state across through onRetainNonConfigurationInstance and
 * onCreate.
 */
package com.alvinor.parisiti.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

/**
 * Activity that runs one itinerary query, lets the user pick among candidate names when the
 * service answers with an imprecise point, and then hands the result on.
 */
public class OnlineItinerary extends Activity {

	/**
	 * Intent extra keys. Each value read under one of these keys is sent as the query parameter of
	 * the same name, though the URL builder writes the parameter names out as literals.
	 */
	public static final String SUBMIT_KEY = "submitAction";
	public static final String NAME1_KEY = "name1";
	public static final String ID1_KEY = "id1";
	public static final String NAME2_KEY = "name2";
	public static final String ID2_KEY = "id2";
	public static final String ADVANCED_KEY = "advanced";
	public static final String DATESTART_KEY = "datestart";
	public static final String DATEMINUTE_KEY = "dateminute";
	public static final String RESEAU_KEY = "reseau";
	public static final String TRAVELTYPE_KEY = "traveltype";
	public static final String TYPE1_KEY = "type1";
	public static final String TYPE2_KEY = "type2";
	public static final String DATEHOUR_KEY = "datehour";
	public static final String ITINERARY_RESULT = "ItineraryResult";
	/**
	 * Used to URL-encode the two place names. ISO-8859-1 decodes the reply when its content-type
	 * header carries no charset.
	 */
	public static final String UTF8_ENCODING = "UTF-8";
	public static final String ISO_ENCODING = "ISO-8859-1";

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog. Android creates a managed
	 * dialog once per id and reuses it, so a message read at creation is the one set before the
	 * first showing.
	 */
	private static final int WAITING_DIALOG = 0;
	private static final int ERROR_DIALOG = 1;
	private static final int GENERIC_ANSWER_DIALOG = 2;
	private static final int UNKNOWN_DIALOG = 3;
	/**
	 * Base address ending in a query separator, so the parameters are appended directly starting
	 * with "type1=". A "siteUrl" system property replaces it when set.
	 */
	private static final String siteUrl = System.getProperty("siteUrl", "http://wap.ratp.fr/siv/itinerary-list?");
	/**
	 * Endpoint names and types. They are null on a fresh start, so the worker fills them from the
	 * extras. A name chosen in a candidate list stays set, so the next download sends the chosen
	 * name instead of the extra.
	 */
	private String name1Value;
	private String type1Value;
	private String name2Value;
	private String type2Value;
	/**
	 * Set just before showDialog(GENERIC_ANSWER_DIALOG) and read when that dialog is built.
	 */
	private String genericAnswerMessage = "";
	/**
	 * Accumulates text from generateBugReport and is never cleared. The error dialog's send button
	 * mails whatever has gathered.
	 */
	private String errorReport = "";
	/**
	 * True while the service still offers several candidates for that end. Set from the first
	 * parsed token and cleared when the user picks an item.
	 */
	private boolean inaccurateDep;
	private boolean inaccurateArr;
	/**
	 * Set when the reply says the start or end point is unknown. Read only when building
	 * UNKNOWN_DIALOG.
	 */
	private boolean unknownDep;
	private boolean unknownArr;
	/**
	 * Candidate names shown in the two lists of the imprecise screen.
	 */
	private List<String> departureProps;
	private List<String> arrProps;
	/**
	 * Plain text of each token the parser handled, used afterwards to pull out the candidate
	 * names.
	 */
	private List<String> steps;
	/**
	 * Structured steps handed to DisplaySteps and kept across a rotation.
	 */
	private List<Step> parsedSteps;

	/**
	 * Created in onCreate on the UI thread. The worker posts all dialog and view work through it.
	 */
	private Handler handler;

	/**
	 * Working copy of the reply, trimmed down to the table or body content before it is split into
	 * tokens.
	 */
	private StringBuffer sb;

	/**
	 * Identifies the download whose result may still be used. A thread compares itself with this
	 * field before acting, and setting it to null makes the running thread drop its result. It is
	 * volatile because the UI thread writes it while the worker reads it.
	 */
	private volatile DownloadItinerary itinerary;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();

		// Non-null means the activity was rebuilt after a configuration change. Only the
		// "inaccurate" mode shows its screen again; in the steps mode nothing is displayed and no
		// download starts. A rotation during a download gives null, and the download starts again.
		Object changeOrientation = getLastNonConfigurationInstance();
		if (changeOrientation == null) {
			// démarrage de l'application
			name1Value = null;
			name2Value = null;
			type1Value = null;
			type2Value = null;
			// With the name and type fields reset, the new thread takes every value from the
			// intent extras.
			itinerary = new DownloadItinerary();
			itinerary.start();
		} else {
			// atravers une changement d'orientation
			ChangeOrientationObjects objects = (ChangeOrientationObjects) changeOrientation;
			if (objects.mode.equals("inaccurate")) {
				departureProps = objects.departureProps;
				arrProps = objects.arrProps;
				inaccurateDep = objects.inaccurateDep;
				inaccurateArr = objects.inaccurateArr;
				name1Value = objects.name1Value;
				name2Value = objects.name2Value;
				type1Value = objects.type1Value;
				type2Value = objects.type2Value;
				// Rebuilds the candidate-list screen from the restored lists instead of
				// downloading again.
				handler.post(updateUnknownView);
			} else {
				parsedSteps = objects.parsedSteps;
				type1Value = objects.type1Value;
				type2Value = objects.type2Value;
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case WAITING_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.waitingMsg));
			progressDialog.setIndeterminate(true);
			// Cancelable so that the back key reaches the cancel listener below and stops the
			// wait.
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				// Dropping the reference makes the thread hand nothing on once the reply arrives.
				public void onCancel(DialogInterface dialog) {
					itinerary = null;
					OnlineItinerary.this.finish();
				}
			});
			dialog = progressDialog;
			break;
		case ERROR_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.unexpectedErrorMsg)
					.setMessage(R.string.sendBugMessage).setPositiveButton(R.string.close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									OnlineItinerary.this.finish();
								}
							}).setNegativeButton(getString(R.string.sendButton), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Without a collected report the mail body stays empty.
					String emailBody = "";
					if (errorReport != null && !"".equals(errorReport)) {
						emailBody = errorReport;
					}

					// A plain-text ACTION_SEND wrapped in a chooser lets the user pick any mail
					// app. The collected report goes into the body.
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "BugReport");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);

					OnlineItinerary.this.startActivity(Intent.createChooser(emailIntent, "Email"));

					OnlineItinerary.this.finish();
				}
			}).create();

			break;
		case GENERIC_ANSWER_DIALOG:
			dialog = new AlertDialog.Builder(this).setMessage(genericAnswerMessage)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							OnlineItinerary.this.finish();
						}
					}).create();
			break;
		case UNKNOWN_DIALOG:
			// One line for each unknown end, then the complementary hint. With both flags set, the
			// message has three lines.
			String message = "";
			if (unknownDep) {
				message += getString(R.string.unknownDepartMsg) + "\n";
			}
			if (unknownArr) {
				message += getString(R.string.unknownArrivalMsg) + "\n";
			}
			message += getString(R.string.unknownComplementaryMsg);
			dialog = new AlertDialog.Builder(this).setMessage(message)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							OnlineItinerary.this.finish();
						}
					}).create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Worker that downloads and parses one itinerary. It ends in exactly one of these outcomes: a
	 * posted dialog, a posted candidate screen, or starting DisplaySteps and finishing.
	 */
	private class DownloadItinerary extends Thread {
		@Override
		public void run() {
			// showDialog has to run on the UI thread, so the waiting dialog is posted instead of
			// being shown here.
			handler.post(new Runnable() {

				public void run() {
					showDialog(WAITING_DIALOG);
				}
			});
			StringBuilder webAddress = new StringBuilder(siteUrl);

			// A value whose extra is absent stays null. String concatenation then appends it to
			// the URL as the text "null".
			String id1Value = null;
			String id2Value = null;
			String advancedValue = null;
			String reseauValue = null;
			String travelTypeValue = null;
			String dateStartValue = null;
			String dateMinuteValue = null;
			String dateHourValue = null;
			String submitValue = null;
			HttpURLConnection connection = null;

			try {

				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					// Gestion du depuis.
					if (OnlineItinerary.this.name1Value == null) {
						// point de départ court.
						name1Value = extras.getString(NAME1_KEY);
						// Line breaks in the display name become spaces before the name is
						// URL-encoded.
						name1Value = name1Value.replaceAll("\n", " ");
					}
					// The ids are always read again from the extras, even after the user has
					// picked a new name.
					id1Value = extras.getString(ID1_KEY);

					// type de point de départ.
					if (OnlineItinerary.this.type1Value == null) {
						type1Value = extras.getString(TYPE1_KEY);
					}

					// Gestion du vers.
					// point d'arrivée court.
					if (OnlineItinerary.this.name2Value == null) {
						name2Value = extras.getString(NAME2_KEY);
						name2Value = name2Value.replaceAll("\n", " ");
					}

					id2Value = extras.getString(ID2_KEY);
					// type de point d'arrivée.
					if (OnlineItinerary.this.type2Value == null) {
						type2Value = extras.getString(TYPE2_KEY);
					}

					// les autres données.
					advancedValue = extras.getString(ADVANCED_KEY);
					reseauValue = extras.getString(RESEAU_KEY);
					travelTypeValue = extras.getString(TRAVELTYPE_KEY);
					dateStartValue = extras.getString(DATESTART_KEY);
					dateHourValue = extras.getString(DATEHOUR_KEY);
					dateMinuteValue = extras.getString(DATEMINUTE_KEY);
					submitValue = extras.getString(SUBMIT_KEY);
				}

				// The names are URL-encoded in UTF-8 (a space gives '+'); the fields keep them as
				// typed or picked.
				webAddress.append("type1=" + type1Value);
				webAddress.append("&name1=" + URLEncoder.encode(name1Value, UTF8_ENCODING));
				// The ids and the other parameters are appended as they are, without encoding.
				webAddress.append("&id1=" + id1Value);
				webAddress.append("&type2=" + type2Value);
				webAddress.append("&name2=" + URLEncoder.encode(name2Value, UTF8_ENCODING));
				webAddress.append("&id2=" + id2Value);
				webAddress.append("&advanced=" + advancedValue);
				webAddress.append("&reseau=" + reseauValue);
				webAddress.append("&traveltype=" + travelTypeValue);
				webAddress.append("&datestart=" + dateStartValue);
				webAddress.append("&datehour=" + dateHourValue);
				webAddress.append("&dateminute=" + dateMinuteValue);
				webAddress.append("&submitAction=" + submitValue);

				URL url = new URL(webAddress.toString());

				connection = (HttpURLConnection) url.openConnection();

				connection.setDoInput(true);
				connection.setDoOutput(false);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;");

				// Blocks until the reply headers arrive. This is where a long wait happens on this
				// thread.
				int responseCode = connection.getResponseCode();
				// A download cancelled, or left by a rotation, hands nothing on.
				if (OnlineItinerary.this.itinerary != this) {
					return;
				}

				if (responseCode == HttpURLConnection.HTTP_OK) {

					InputStream is = connection.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);

					// Reads the body one byte at a time through the buffered stream into a growing
					// byte buffer that starts with room for 50 bytes.
					ByteArrayBuffer baf = new ByteArrayBuffer(50);
					int current;
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
					// Takes the charset parameter from the header. For example, "text/html;
					// charset=UTF-8" splits on ';' into "text/html" and "charset=UTF-8", and the
					// text after "charset=" gives "UTF-8". The match is case-sensitive.
					String charset = null;
					String contentType = connection.getHeaderField("content-type");
					if (contentType != null) {
						String[] values = contentType.split(";");
						for (String value : values) {
							value = value.trim();
							if (value.startsWith("charset=")) {
								int index = value.indexOf("charset=");
								index += "charset=".length();
								charset = value.substring(index);
							}
						}
					}
					String wholeContent = null;
					if (charset != null) {
						wholeContent = EncodingUtils.getString(baf.toByteArray(), charset);
					} else {
						wholeContent = EncodingUtils.getString(baf.toByteArray(), ISO_ENCODING);
					}
					bis.close();
					// Checked again because a cancel or rotation may have happened while the body
					// was being read.
					if (OnlineItinerary.this.itinerary != this) {
						return;
					}

					// Stays true only when none of the message phrases below is found. Only then
					// is the page parsed as an itinerary.
					boolean displayHelpScreen = true;
					// Each phrase test stands alone, so more than one answer dialog can be posted
					// for a single page.
					if (wholeContent.contains("Trop de réponses")) {
						displayHelpScreen = false;
						handler.post(new Runnable() {

							public void run() {
								OnlineItinerary.this.genericAnswerMessage = OnlineItinerary.this
										.getString(R.string.tooManyAnswersMsg);
								showDialog(GENERIC_ANSWER_DIALOG);
							}
						});
					}
					if (wholeContent.contains("Aucun résultat ne correspond")) {
						displayHelpScreen = false;
						handler.post(new Runnable() {

							public void run() {
								OnlineItinerary.this.genericAnswerMessage = OnlineItinerary.this
										.getString(R.string.noResultCriteriasMsg);
								showDialog(GENERIC_ANSWER_DIALOG);
							}
						});
					}
					if (wholeContent.contains("Service indisponible")) {
						displayHelpScreen = false;
						handler.post(new Runnable() {

							public void run() {
								OnlineItinerary.this.genericAnswerMessage = OnlineItinerary.this
										.getString(R.string.unavailableServiceMsg);
								showDialog(GENERIC_ANSWER_DIALOG);
							}
						});
					}

					if (wholeContent.contains("de départ inconnu")) {
						unknownDep = true;
					}
					if (wholeContent.contains("d'arrivée inconnu")) {
						unknownArr = true;
					}
					// An unknown end point is reported as a dialog, and no parsing takes place.
					if (unknownDep || unknownArr) {
						displayHelpScreen = false;
						handler.post(new Runnable() {

							public void run() {
								showDialog(UNKNOWN_DIALOG);
							}

						});
					}

					if (displayHelpScreen) {
						sb = new StringBuffer(wholeContent);

						// Table layout: keeps the text between the '>' of the first table tag and
						// "</table>", and each "</tr>" ends one token.
						int tableTagBegin = sb.indexOf("<table");
						boolean divMode = false;
						String[] tokens;
						if (tableTagBegin != -1) {
							// Il n'a pas défilé le lien itinéraire simple.
							int tableBegin = sb.indexOf(">", tableTagBegin) + 1;
							sb.delete(0, tableBegin);
							int tableEnd = sb.indexOf("</table>");
							// Only cut when a closing tag remains. Without one, everything after
							// the table start is kept.
							if (tableEnd > 0 && tableEnd <= sb.length()) {
								sb.delete(tableEnd, sb.length());
							}

							tokens = sb.toString().split("</tr>");
						} else {
							// Il a défilé le lien itinéraire simple ou il s'agit
							// d'un itinéraire
							// inaccurate.
							divMode = true;
							// Div layout: keeps the body content, and each "</div>" ends one
							// token.
							int bodyTagBegin = sb.indexOf("<body>");
							int bodyBegin = sb.indexOf(">", bodyTagBegin) + 1;
							sb.delete(0, bodyBegin);
							int bodyEnd = sb.indexOf("</body>");
							if (bodyEnd > 0 && bodyEnd <= sb.length()) {
								sb.delete(bodyEnd, sb.length());
							}

							tokens = sb.toString().split("</div>");
						}

						steps = new ArrayList<String>();

						String firstStep = "";
						if (tokens.length > 0) {
							firstStep = tokens[0];
						}
						// Only the first token is checked for the imprecise-point phrases.
						inaccurateDep = firstStep.contains("de départ imprécis");
						inaccurateArr = firstStep.contains("d'arrivée imprécis");

						boolean noDropToken = false;
						// Precise itinerary: in each token, everything up to the end of a tag
						// carrying class= is removed, everything from the first link onward is cut
						// off, and page separators ("seppage") are dropped. For example, '<div
						// class="x">Départ: A (10h)<a href=...' becomes 'Départ: A (10h)'.
						if (!inaccurateDep && !inaccurateArr) {
							ArrayList<String> newTokens = new ArrayList<String>();
							for (String token : tokens) {
								int classBegin = token.indexOf("class=");
								if (classBegin != -1) {
									token = token.substring(token.indexOf('>', classBegin) + 1, token.length());
								}
								int ahrefBegin= token.indexOf("<a href=");
								if(ahrefBegin != -1){
									token = token.substring(0, ahrefBegin);
								}
								if (!token.contains("seppage")) {
									newTokens.add(token);
								}
							}
							tokens = new String[newTokens.size()];
							tokens = newTokens.toArray(tokens);
						} else if (divMode) {
							// La version simple du site renvoie les div
							ArrayList<String> newTokens = new ArrayList<String>();
							for (String token : tokens) {
								token = removeHtmlTag(token, "<div>");
								if (token.contains("seppage") || "".equals(token) || " ".equals(token)) {
									continue;
								} else if (token.contains("<img")) {
									noDropToken = true;
									break;
								}
								newTokens.add(token);
							}
							tokens = new String[newTokens.size()];
							tokens = newTokens.toArray(tokens);
						}
						// Nombre d'entrées finales ignorées.
						int dropTokens;
						// Imprecise replies end with 5 trailing tokens and precise ones with 6.
						// For example, 20 precise tokens give 14 parsed ones. If there are fewer
						// tokens than the cut, tokensLength is negative and the loop does not run.
						if (inaccurateDep || inaccurateArr) {
							dropTokens = 5;
						} else {
							dropTokens = 6;
						}
						if (noDropToken) {
							dropTokens = 0;
						}
						int tokensLength = tokens.length - dropTokens;

						// Parser state. A step that spans several tokens sets a flag so that the
						// next token completes the same Step. A trip spans four tokens: direction,
						// line and departure, arrival, and duration.
						boolean isGoTo = false;
						boolean isCorrespondence = false;
						boolean isTrip = false;
						boolean isTrip2 = false;
						boolean isTrip3 = false;
						boolean isTrip4 = false;

						parsedSteps = new ArrayList<Step>();
						Step parsedStep = null;
						// A new Step is created only after the previous one is complete. The first
						// token of a multi-token step sets this to false so that the following
						// tokens fill the same object.
						boolean startNewStep = true;

						// Parcourir les tokens.
						for (int i = 0; i < tokensLength; i++) {
							String token = tokens[i];
							// Dropper l'image inutile uniquement pour les
							// itinéraires complexes.
							if (token.contains("static/public/image/dot.gif")) {
								continue;
							}
							if (token.contains("<tr>")) {
								token = token.substring("<tr>".length());
							}
							token = removeHtmlTag(token, "<td>");
							token = removeHtmlTag(token, "<font>");

							// drop espaces
							String newToken = token.replaceAll(" ", "");
							// si le token contient <b>dir</b> c'est un trip.
							if (newToken.contains("<b>dir</b>")) {
								isTrip = true;
							}
							token = removeHtmlTag(token, "<b>");

							if (startNewStep) {
								parsedStep = new Step(OnlineItinerary.this);
							}
							// Two phrasings introduce the total duration. The value is the text
							// between the phrase and the first "<br/>". For example, "Itinéraire
							// de 35mn<br/>" gives "35mn", which becomes "35 min". Only the first
							// phrasing gets the "mn" rewrite.
							String totalDuration1 = "Itinéraire de ";
							String totalDuration2 = "L'itinéraire demandé est estimé à ";

							if (token.contains(totalDuration1)) {
								int begin = token.indexOf(totalDuration1) + totalDuration1.length();
								int end = token.indexOf("<br/>");
								// The step is added only when a "<br/>" follows the phrase. Either
								// way the next token starts a fresh Step.
								if (begin != -1 && end != -1 && begin <= end) {
									parsedStep.isTotalDuration = true;
									parsedStep.totalDuration = token.substring(begin, end);
									if (parsedStep.totalDuration != null && parsedStep.totalDuration.contains("mn")) {
										parsedStep.totalDuration = parsedStep.totalDuration
												.replaceFirst("mn", " min");
									}
									parsedSteps.add(parsedStep);
								}
								startNewStep = true;
							} else if (token.contains(totalDuration2)) {
								int begin = token.indexOf(totalDuration2) + totalDuration2.length();
								int end = token.indexOf("<br/>");
								if (begin != -1 && end != -1 && begin <= end) {
									parsedStep.isTotalDuration = true;
									parsedStep.totalDuration = token.substring(begin, end);
									parsedSteps.add(parsedStep);
								}
								startNewStep = true;
							}
							// Départ
							else if (token.contains("Départ")) {
								parsedStep.isDeparture = true;
								parsedStep.departure = parsedStep.new Departure();
								parsedStep.departure.label = getString(R.string.departure);
								token = removeHtmlTag(token, "<img>");
								token = removeHtmlTag(token, "<br/>");
								token = token.trim();
								// When a space follows the word, the token's first space is
								// removed; for a token that begins "Départ :", that is the space
								// before the colon, so the "Départ:" removal below still matches.
								int sBegin = token.indexOf("Départ") + "Départ".length();
								if (token.charAt(sBegin) == ' ') {
									token = token.replaceFirst(" ", "");
								}

								token = token.replaceAll("Départ:", "");

								// The last parenthesised part, parentheses included, is the time,
								// and the text before it is the name. For example, "Gare (10h05)"
								// gives time "(10h05)" and name "Gare".
								int begin = token.lastIndexOf('(');
								int end = token.lastIndexOf(')');
								if (begin != -1 && end != -1) {
									parsedStep.departure.time = token.substring(begin, end + 1).trim();
								}
								parsedStep.departure.name = token.substring(0, begin).trim();

								// Marked as a station when the departure type equals the localized
								// station type, ignoring case.
								if (getString(R.string.typeStation).equalsIgnoreCase(type1Value)) {
									parsedStep.departure.isStation = true;
								} else {
									parsedStep.departure.isStation = false;
								}

								parsedSteps.add(parsedStep);
								startNewStep = true;
							}
							// Arrivée.
							else if (token.contains("Arrivée")) {
								parsedStep.isArrival = true;
								parsedStep.arrival = parsedStep.new Arrival();
								parsedStep.arrival.label = getString(R.string.arrival);
								token = token.trim();
								int aBegin = token.indexOf("Arrivée") + "Arrivée".length();
								if (token.charAt(aBegin) == ' ') {
									token = token.replaceFirst(" ", "");
								}
								// Unlike the departure branch, the label is removed before the
								// image and line-break tags.
								token = token.replaceAll("Arrivée:", "");
								token = removeHtmlTag(token, "<img>");
								token = removeHtmlTag(token, "<br/>");

								int begin = token.lastIndexOf('(');
								int end = token.lastIndexOf(')');
								if (begin != -1 && end != -1) {
									parsedStep.arrival.time = token.substring(begin, end + 1).trim();
								}
								parsedStep.arrival.name = token.substring(0, begin).trim();
								if (getString(R.string.typeStation).equalsIgnoreCase(type2Value)) {
									parsedStep.arrival.isStation = true;
								} else {
									parsedStep.arrival.isStation = false;
								}

								parsedSteps.add(parsedStep);
								startNewStep = true;
							}
							// Aller à
							else if (token.contains("static/public/image/i/marche")) {
								token = removeHtmlTag(token, "<img>");
								token = token.replaceAll("<br/>", "\n");
								parsedStep.isGoTo = true;
								parsedStep.goTo = parsedStep.new GoTo();
								token = token.replaceAll("&gt;", "");
								token = token.replaceAll("Aller à ", "");
								parsedStep.goTo.label = getString(R.string.goTo);
								parsedStep.goTo.name = token.trim();
								isGoTo = true;
								startNewStep = false;
								steps.add(token);
							} else if (isGoTo) {
								token = removeHtmlTag(token, "<img>");
								token = token.replaceAll("<br/>", "\n");
								parsedStep.goTo.duration = token.trim();
								parsedSteps.add(parsedStep);
								isGoTo = false;
								startNewStep = true;
								steps.add(token);
							}
							// Correspondance à
							else if (token.contains("static/public/image/i/correspondance")) {
								token = removeHtmlTag(token, "<img>");
								token = token.replaceAll("<br/>", "\n");
								parsedStep.isCorrespondence = true;
								parsedStep.correspondence = parsedStep.new Correspondence();
								token = token.replaceAll("&gt;", "");
								token = token.replaceAll("Correspondance à ", "");
								parsedStep.correspondence.label = getString(R.string.corresp);
								parsedStep.correspondence.name = token.trim();
								startNewStep = false;
								isCorrespondence = true;
								steps.add(token);
							} else if (isCorrespondence) {
								token = removeHtmlTag(token, "<img>");
								token = token.replaceAll("<br/>", "\n");
								parsedStep.correspondence.duration = token.trim();
								parsedSteps.add(parsedStep);
								isCorrespondence = false;
								startNewStep = true;
								steps.add(token);
							}
							// Trip début.
							else if (isTrip) {
								parsedStep.isTrip = true;
								parsedStep.trip = parsedStep.new Trip(OnlineItinerary.this);
								// recherche du trip mode.
								if (token.contains("metro_3.gif")) {
									parsedStep.trip.mode = "Metro ";
								} else if (token.contains("rer_3.gif")) {
									parsedStep.trip.mode = "RER ";
								} else if (token.contains("busratp_3.gif")) {
									parsedStep.trip.mode = "Bus ";
								} else if (token.contains("tram_3.gif")) {
									parsedStep.trip.mode = "Tram ";
								} else if (token.contains("sncf_3.gif")) {
									parsedStep.trip.mode = "SNCF ";
								} else if (token.contains("noctilienratp_3")) {
									parsedStep.trip.mode = "Noctilien ";
								} else if (token.contains("optile_3")) {
									parsedStep.trip.mode = "Optile ";
								}

								if (DisplaySteps.isUnknownMode(parsedStep.trip.mode)) {
									parsedStep.trip.isKnown = false;
								} else {
									parsedStep.trip.isKnown = true;
								}
								parsedStep.trip.directionLabel = getString(R.string.direction);
								token = removeHtmlTag(token, "<img>");
								// After the images are removed, the first "dir" is dropped and the
								// rest is kept as the direction.
								token = token.replaceFirst("dir", "");
								parsedStep.trip.direction = token.trim();
								isTrip = false;
								isTrip2 = true;
								startNewStep = false;
								token = removeHtmlTag(token, "<img>");
								token = token.replaceAll("<br/>", "\n");
								steps.add(token);
							}
							// Trip direction (suite).
							else if (isTrip2) {
								if ("SNCF ".equals(parsedStep.trip.mode) || "Optile ".equals(parsedStep.trip.mode)) {
									token = removeHtmlTag(token, "<img>");
									token = token.replaceAll("<br/>", "\n");
									int codeBegin = token.indexOf('[');
									String code = token.substring(codeBegin, token.indexOf(']') + 1).trim();
									parsedStep.trip.lineNb = code.trim().toUpperCase();
									token = token.replace(code, "");
								} else if ("Bus ".equals(parsedStep.trip.mode)) {
									// Bus: the number lies between the line-icon prefix and
									// ".gif", for example ".../static/line/b38.gif" gives "38". A
									// second icon path is tried when the first is absent.
									parsedStep.trip.lineLabel = getString(R.string.lineLabel);
									String busCode = "static/line/b";
									String busCode2 = ".gif";
									int begin = token.indexOf(busCode);
									if (begin == -1) {
										busCode = "static/public/image/i/bus/b";
										begin = token.indexOf(busCode) + busCode.length();
									} else {
										begin += busCode.length();
									}

									int end = token.indexOf(busCode2);
									if (begin != -1 && end != -1) {
										parsedStep.trip.lineNb = token.substring(begin, end).trim().toUpperCase();
									}
								} else if ("Metro ".equals(parsedStep.trip.mode)) {
									// Metro: one icon stands for Orlyval and gets no line label.
									// Otherwise the number lies between the metro prefix and
									// "_3.gif", so ".../metro/m14_3.gif" gives "14".
									if (token.contains("metro/morv_3.gif")) {
										parsedStep.trip.lineLabel = "";
										parsedStep.trip.lineNb = "ORLYVAL";
									} else {
										String metroCode = "static/public/image/i/metro/m";
										String metroCode2 = "_3.gif";
										int begin = token.indexOf(metroCode) + metroCode.length();
										int end = token.indexOf(metroCode2);
										parsedStep.trip.lineNb = token.substring(begin, end).trim().toUpperCase();
										parsedStep.trip.lineLabel = getString(R.string.lineLabel);
									}
								} else {

									// Tram, RER and Noctilien each have their own prefix and
									// suffix around the line number. Any other mode keeps both
									// markers empty.
									String lineCode = "";
									String lineCode2 = "";
									parsedStep.trip.lineLabel = getString(R.string.lineLabel);
									if ("Tram ".equals(parsedStep.trip.mode)) {
										lineCode = "static/public/image/i/tram/tram_";
										lineCode2 = "_3.gif";
									} else if ("RER ".equals(parsedStep.trip.mode)) {
										lineCode = "static/public/image/i/rer/p_rer_";
										lineCode2 = "_3.gif";
									} else if ("Noctilien ".equals(parsedStep.trip.mode)) {
										lineCode = "static/line/bn";
										lineCode2 = ".gif";
									}
									int begin = token.indexOf(lineCode) + lineCode.length();
									int end = token.indexOf(lineCode2);
									parsedStep.trip.lineNb = token.substring(begin, end).trim().toUpperCase();
								}
								token = removeHtmlTag(token, "<img>");
								parsedStep.trip.departureLabel = getString(R.string.from);
								// The first "de" is removed. Then the last parenthesised part is
								// the departure time and the text before it is the stop.
								token = token.replaceFirst("de", "");

								int sBegin = token.lastIndexOf('(');
								int sEnd = token.lastIndexOf(')');
								if (sBegin != -1 && sEnd != -1) {
									parsedStep.trip.departureTime = token.substring(sBegin, sEnd + 1).trim();
								}
								parsedStep.trip.departure = token.substring(0, sBegin).trim();

								isTrip2 = false;
								isTrip3 = true;
								startNewStep = false;
								token = removeHtmlTag(token, "<img>");
								token = token.replaceAll("<br/>", "\n");
								steps.add(token);
							}
							// Trip direction (suite ++).
							else if (isTrip3) {
								token = removeHtmlTag(token, "<img>");
								parsedStep.trip.arrivalLabel = getString(R.string.to);
								token = token.replaceFirst("à", "");

								int sBegin = token.lastIndexOf('(');
								int sEnd = token.lastIndexOf(')');
								if (sBegin != -1 && sEnd != -1) {
									parsedStep.trip.arrivalTime = token.substring(sBegin, sEnd + 1).trim();
								}
								parsedStep.trip.arrival = token.substring(0, sBegin).trim();

								isTrip3 = false;
								isTrip4 = true;
								startNewStep = false;
								token = removeHtmlTag(token, "<img>");
								token = token.replaceAll("<br/>", "\n");
								steps.add(token);
							}
							// Trip direction (suite +++).
							else if (isTrip4) {
								token = removeHtmlTag(token, "<img>");
								parsedStep.trip.duration = token.trim();
								isTrip4 = false;
								parsedSteps.add(parsedStep);
								startNewStep = true;
								token = removeHtmlTag(token, "<img>");
								token = removeHtmlTag(token, "<br/>");
								steps.add(token);
							}
							// Le texte guidé.
							else {
								token = removeHtmlTag(token, "<img>");
								token = removeHtmlTag(token, "<br/>");
								steps.add(token);
							}
						}

						// In steps, the first two entries are headers. The entries up to the one
						// that contains "d'arrivée" belong to the departure, and those after it
						// belong to the arrival. For an imprecise end, each entry loses its first
						// two characters and its link tags and becomes a candidate. For a precise
						// end, its entry becomes the name.
						if (inaccurateDep || inaccurateArr) {
							departureProps = new ArrayList<String>();
							arrProps = new ArrayList<String>();

							steps.remove(0);
							steps.remove(0);
							String nextGuid = steps.get(0);
							// De départ.
							while (!nextGuid.contains("d'arrivée")) {
								if (!inaccurateDep) {
									name1Value = nextGuid;
								} else {
									nextGuid = nextGuid.substring(2);
									departureProps.add(removeHtmlTag(nextGuid, "<a>"));
								}
								steps.remove(0);
								nextGuid = steps.get(0);
							}
							// Vers.
							steps.remove(0);
							for (String s1 : steps) {
								if (!inaccurateArr) {
									name2Value = s1;
								} else {
									s1 = s1.substring(2);
									arrProps.add(removeHtmlTag(s1, "<a>"));
								}
							}
							handler.post(updateUnknownView);
						} else {

							// The parsed steps are passed to DisplaySteps through a static field,
							// and only the two types go as extras. This activity then finishes.
							ItineraryInput.parsedSteps = parsedSteps;

							Check.checkMinus(OnlineItinerary.this);

							Intent dispStepsIntent = new Intent(OnlineItinerary.this, DisplaySteps.class);
							dispStepsIntent.putExtra(TYPE1_KEY, type1Value);
							dispStepsIntent.putExtra(TYPE2_KEY, type2Value);
							OnlineItinerary.this.startActivity(dispStepsIntent);
							OnlineItinerary.this.finish();
						}
					}
				} else {
					handler.post(new Runnable() {

						public void run() {
							genericAnswerMessage = getString(R.string.httpNokMsg);
							showDialog(GENERIC_ANSWER_DIALOG);
						}
					});
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				generateBugReport(e);
				handler.post(new Runnable() {

					public void run() {
						showDialog(ERROR_DIALOG);
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
				// A network failure on a download that was cancelled or replaced shows nothing.
				if (OnlineItinerary.this.itinerary != this) {
					return;
				}
				handler.post(new Runnable() {

					public void run() {
						genericAnswerMessage = getString(R.string.networkErrorMsg);
						showDialog(GENERIC_ANSWER_DIALOG);
					}
				});
			} catch (Throwable th) {
				th.printStackTrace();
				generateBugReport(th);
				handler.post(new Runnable() {

					public void run() {
						showDialog(ERROR_DIALOG);
					}
				});
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
				// dismissDialog throws IllegalArgumentException for a dialog id that was never
				// shown, and that case is only logged.
				try {
					OnlineItinerary.this.dismissDialog(WAITING_DIALOG);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}

		}
	}

	private Runnable updateListView = new Runnable() {

		public void run() {

			try {
				setContentView(R.layout.stepslist);

				ListView lview = (ListView) findViewById(R.id.stepsListView);
				// Affichage de la liste des etapes à partir l'ArrayList.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(OnlineItinerary.this, R.layout.basicstep, steps);
				lview.setAdapter(adapter);
			} catch (Throwable e) {
				e.printStackTrace();
				generateBugReport(e);
				handler.post(new Runnable() {

					public void run() {
						showDialog(ERROR_DIALOG);
					}
				});
			}
		}

	};
	/**
	 * Shows the candidate screen. For an end that is already precise, it shows the label and the
	 * chosen name instead of candidates; that end's candidate list is empty.
	 */
	private Runnable updateUnknownView = new Runnable() {

		public void run() {
			try {
				setContentView(R.layout.unknownlist);

				if (!inaccurateDep) {
					TextView unkTxtDep = (TextView) findViewById(R.id.unkTxtDep);
					unkTxtDep.setText(R.string.departure);
					final TextView unkTxtSelectedDep = (TextView) findViewById(R.id.unkTxtSelectedDep);
					unkTxtSelectedDep.setText(name1Value);
				}
				if (!inaccurateArr) {
					TextView unkTxtArr = (TextView) findViewById(R.id.unkTxtArr);
					unkTxtArr.setText(R.string.arrival);
					final TextView unkTxtSelectedArr = (TextView) findViewById(R.id.unkTxtSelectedArr);
					unkTxtSelectedArr.setText(name2Value);
				}

				ListView lviewDep = (ListView) findViewById(R.id.unknwDep);
				final ArrayAdapter adapterDep = new ArrayAdapter<String>(OnlineItinerary.this, R.layout.basicstep,
						departureProps);
				final TextView unkTxtDepSelected = (TextView) findViewById(R.id.unkTxtSelectedDep);

				lviewDep.setAdapter(adapterDep);
				lviewDep.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					// A new download starts only once both ends have been chosen. The new run reads
					// only the fields, so a name chosen here is the one sent.
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						String item = ((String) parent.getAdapter().getItem(position)).trim();
						unkTxtDepSelected.setText(item);
						name1Value = item;
						inaccurateDep = false;

						if (!inaccurateDep && !inaccurateArr) {
							showDialog(WAITING_DIALOG);
							itinerary = new DownloadItinerary();
							itinerary.start();
						}
					}
				});

				ListView lviewArr = (ListView) findViewById(R.id.unknwArr);
				final ArrayAdapter adapterArr = new ArrayAdapter<String>(OnlineItinerary.this, R.layout.basicstep,
						arrProps);
				final TextView unkTxtSelectedArr = (TextView) findViewById(R.id.unkTxtSelectedArr);

				lviewArr.setAdapter(adapterArr);
				lviewArr.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Same handling as the departure list, for the arrival end.
						String item = ((String) adapterArr.getItem(position)).trim();
						unkTxtSelectedArr.setText(item);
						name2Value = item;
						inaccurateArr = false;

						if (!inaccurateDep && !inaccurateArr) {
							showDialog(WAITING_DIALOG);
							itinerary = new DownloadItinerary();
							itinerary.start();
						}
					}
				});
			} catch (Throwable th) {
				th.printStackTrace();
				generateBugReport(th);
				handler.post(new Runnable() {

					public void run() {
						showDialog(ERROR_DIALOG);
					}
				});
			}

		}

	};

	/**
	 * Removes every occurrence of the given tag from the string and returns the result. Each
	 * opening tag is removed with its attributes. A self-closing tag is removed whole. A paired
	 * tag also loses the first closing tag found after it. For example, removeHtmlTag("<b>dir</b>
	 * X", "<b>") gives "dir X".
	 */
	private static String removeHtmlTag(final String str, final String tag) {

		// Tag begin, the only necessary information to compare.
		String beginTagLabel = tag.substring(0, tag.length() - 1);

		String newToken = str;
		int begTagIndex;
		int endTagIndex;

		int nextTagIndex = newToken.indexOf(beginTagLabel);
		while (nextTagIndex != -1) {
			// A match counts only when the label is followed by a space or '>', so "<b" does not
			// match inside "<br/>".
			char nextChar = newToken.charAt(beginTagLabel.length() + nextTagIndex);
			if (nextChar == ' ' || nextChar == '>') {
				begTagIndex = nextTagIndex;
				endTagIndex = newToken.indexOf(">", begTagIndex);
				StringBuffer sb = new StringBuffer(newToken);
				if (endTagIndex != -1) {
					// Eliminer le tag auto-fermé
					if ('/' == newToken.charAt(endTagIndex - 1)) {
						newToken = sb.delete(begTagIndex, endTagIndex + 1).toString();
					} else {
						// Eliminer le tag begin
						sb.delete(begTagIndex, endTagIndex + 1);
						String endTagLabel = tag.replaceFirst("<", "</");

						int endLabel = sb.indexOf(endTagLabel);

						if (endLabel != -1) {
							// Eliminer le tag end
							sb.delete(endLabel, endLabel + endTagLabel.length());
						}
						newToken = sb.toString();
					}
				} else {
					// Le tag html se termine à la fin de la chaine, pas normal
					// !!!!!
					newToken = sb.delete(begTagIndex, newToken.length()).toString();
				}
				// The search starts again from the beginning because the removal shifted the
				// string.
				nextTagIndex = newToken.indexOf(beginTagLabel);
			} else {
				// Not the tag: the search continues past this occurrence.
				nextTagIndex = newToken.indexOf(beginTagLabel, nextTagIndex + beginTagLabel.length() + 1);
				continue;
			}
		}

		return newToken;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// l'objectif d'éviter de charger les pages à partire d'internet à
		// chaque changement d'orientation. A download still running is started again by the new
		// instance.
		boolean downloading = itinerary != null && itinerary.isAlive();
		itinerary = null;
		if (downloading) {
			return null;
		}
		// The mode string tells onCreate which fields to restore: the candidate lists and names
		// for "inaccurate", only the parsed steps for "steps".
		if (inaccurateDep || inaccurateArr) {
			return new ChangeOrientationObjects(arrProps, departureProps, inaccurateDep, inaccurateArr, name1Value,
					name2Value, "inaccurate", type1Value, type2Value);
		} else {
			return new ChangeOrientationObjects("steps", parsedSteps, type1Value, type2Value);
		}
	}

	private void generateBugReport(String customMsg) {
		addVersionBugReport();
		errorReport += customMsg + "\n";
	}

	/**
	 * Appends the version, the exception class, its message, its cause and one line per stack
	 * frame to the collected report.
	 */
	private void generateBugReport(Throwable th) {
		addVersionBugReport();
		errorReport += th.getClass() + "\n";
		errorReport += "Msg: " + th.getMessage() + "\n";
		errorReport += "Cause: " + th.getCause() + "\n";
		StackTraceElement[] stackTrace = th.getStackTrace();
		for (StackTraceElement elem : stackTrace) {
			errorReport += elem.toString() + "\n";
		}
	}

	/**
	 * Adds the installed version code. If it cannot be read, the error is logged and no version
	 * line is added.
	 */
	private void addVersionBugReport() {
		PackageManager pm = getPackageManager();
		PackageInfo pi = null;
		try {

			pi = pm.getPackageInfo(this.getPackageName(), 0);
			errorReport += "Version: " + pi.versionCode + "\n";
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Check", e.getMessage(), e);
		} catch (Exception e) {
			Log.e("Check", e.getMessage(), e);
		}
	}
	
}
