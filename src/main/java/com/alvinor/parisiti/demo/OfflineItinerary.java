/*
 * Plans a public-transport route offline and turns it into a timed list of steps. A worker thread
 * reads the endpoints and the time from the intent extras, loads the station graph if it is not
 * loaded yet, and maps address endpoints to their nearest station. It then runs a shortest-path
 * search and stores the converted steps in ItineraryInput.parsedSteps before opening DisplaySteps.
 * UI work is posted through a Handler. Dialogs cover waiting, no result, unknown stations and
 * errors, and the error dialog can mail a bug report. A retained object carries results or pending
 * name choices across rotation, and the worker field's identity decides which thread may publish.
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
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvinor.parisiti.demo.deserial.Deserializing;
import com.alvinor.parisiti.demo.dijkstra.Dijkstra;
import com.alvinor.parisiti.demo.dijkstra.Vertex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shows a waiting dialog while a ComputeItinerary worker runs; on success it starts DisplaySteps
 * and finishes itself, otherwise it stays for a dialog or for the candidate-name lists.
 */
public class OfflineItinerary extends Activity {

    public static final String ITINERARY_RESULT = "ItineraryResult";

    /**
     * Intent extra keys. The worker reads DATESTART, DATEHOUR, DATEMINUTE, NAME1, TYPE1, NAME2 and
     * TYPE2 from the extras, and TYPE1 and TYPE2 are passed on to DisplaySteps.
     */
    public final static String DATESTART_KEY = "datestart";
    public final static String DATEHOUR_KEY = "datehour";
    public final static String DATEMINUTE_KEY = "dateminute";
    public final static String TRAVELTYPE_KEY = "traveltype";
    public final static String ADVANCED_KEY = "advanced";
    public final static String RESEAU_KEY = "reseau";
    public final static String SUBMIT_KEY = "submitAction";
    public final static String NAME1_KEY = "name1";
    public final static String ID1_KEY = "id1";
    public final static String TYPE1_KEY = "type1";
    public final static String NAME2_KEY = "name2";
    public final static String ID2_KEY = "id2";
    public final static String TYPE2_KEY = "type2";

    public static final String STEP_DEPARTURE_IS_ADDRESS = "stepDepartureIsAddress";
    public static final String STEP_DEPARTURE_NAME = "stepDepartureName";
    public static final String STEP_DEPARTURE_TYPE = "stepDepartureType";
    public static final String STEP_GOTO_IS_ADDRESS = "stepGoToIsAddress";
    public static final String STEP_GOTO_NAME = "stepGoToName";
    public static final String STEP_GOTO_TYPE = "stepGoToType";
    public static final String STEP_ARRIVAL_IS_ADDRESS = "stepArrivalIsAddress";
    public static final String STEP_ARRIVAL_NAME = "stepArrivalName";
    public static final String STEP_ARRIVAL_TYPE = "stepArrivalType";

    public static final String ISO_ENCODING = "ISO-8859-1";
    public static final String UTF8_ENCODING = "UTF-8";

    /**
     * Ids passed to showDialog and resolved in onCreateDialog; any other id falls through to the
     * superclass.
     */
    private static final int WAITING_DIALOG = 0;
    private static final int ERROR_DIALOG = 1;
    private static final int GENERIC_ANSWER_DIALOG = 2;
    private static final int UNKNOWN_DIALOG = 3;

    /**
     * True while that end's name still has to be picked from its candidate list. Both must be
     * false before a list click starts a new search, and either being true makes a rotation retain
     * the candidate lists instead of the steps.
     */
    private boolean inaccurateDep;
    private boolean inaccurateArr;

    /**
     * Set when computePath cannot find that end's name in the station map; read when the
     * unknown-station dialog message is built.
     */
    private boolean unknownDep;
    private boolean unknownArr;

    /**
     * Steps kept across rotation in "steps" mode; convertToSteps hands its result to
     * ItineraryInput.parsedSteps, not to this field.
     */
    private List<Step> parsedSteps;

    /**
     * Text rows for updateListView; arrProps and departureProps are the candidate names listed by
     * updateUnknownView.
     */
    private List<String> steps;
    private List<String> arrProps;
    private List<String> departureProps;
    private StringBuffer sb;

    /**
     * Endpoint names and types. Null means the worker fills them from the intent extras, so a
     * value kept across a restart or set by a list click is reused. A type equal, ignoring case,
     * to R.string.typeStation marks a station; any other type is handled as an address.
     */
    private String name1Value;
    private String name2Value;
    private String type1Value;
    private String type2Value;
    /**
     * Date values from the extras: dateStartValue is compared with "true" and "false", and hour
     * and minute are parsed as integers.
     */
    private String dateStartValue;
    private String dateHourValue;
    private String dateMinuteValue;

    /**
     * Message for GENERIC_ANSWER_DIALOG, set on the UI thread just before that dialog is shown.
     */
    private String genericAnswerMessage = "";

    /**
     * Collects version lines and failure text through generateBugReport and becomes the body of
     * the mail sent from the error dialog.
     */
    private String errorReport = "";

    /**
     * Static so it outlives instances: once any search has run, each later one resets every vertex
     * in the shared station map before Dijkstra runs again.
     */
    private static boolean aPathWasAlreadyDone = false;

    /**
     * Current worker; a worker publishes its path only while this field still points at it. It is
     * volatile because the UI thread clears or replaces it while workers read it.
     */
    private volatile ComputeItinerary itinerary;

    /**
     * Created in onCreate on the UI thread, so runnables posted from the worker run there and may
     * touch views and dialogs.
     */
    private Handler handler;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();
        // With no retained object this is a fresh start, or a rotation during a computation, and
        // names and types are cleared so the worker reads them from the intent extras. With a
        // retained object, the state is restored and no new computation is started.
        Object changeOrientation = getLastNonConfigurationInstance();
        if (changeOrientation == null) {
            name1Value = null;
            name2Value = null;
            type1Value = null;
            type2Value = null;

            // The worker starts only after handler is assigned, because its first action is to
            // post the waiting dialog through it.
            this.itinerary = new ComputeItinerary();
            this.itinerary.start();
        } else {
            ChangeOrientationObjects objects = ((ChangeOrientationObjects) changeOrientation);
            // The mode text comes from onRetainNonConfigurationInstance. "inaccurate" brings back
            // the candidate lists and redraws them through updateUnknownView; any other mode
            // brings back the steps and the two types.
            if (objects.mode.equals("inaccurate")) {
                this.departureProps = objects.departureProps;
                this.arrProps = objects.arrProps;
                this.inaccurateDep = objects.inaccurateDep;
                this.inaccurateArr = objects.inaccurateArr;
                this.name1Value = objects.name1Value;
                this.name2Value = objects.name2Value;
                this.type1Value = objects.type1Value;
                this.type2Value = objects.type2Value;

                handler.post(updateUnknownView);
            } else {
                this.parsedSteps = objects.parsedSteps;
                this.type1Value = objects.type1Value;
                this.type2Value = objects.type2Value;
            }
        }
    }

    /**
     * Turns a Dijkstra path of at least two vertices, as computePath checks, into display steps in
     * travel order. The order is departure, a go-to to the first station, one trip per run of
     * vertices on the same line with a correspondence between runs, a go-to to the destination,
     * and the arrival. Times are then filled from the requested hour and minute, forward from the
     * departure or backward from the arrival, and a total-duration step is put first.
     */
    private List<Step> convertToSteps(List<Vertex> path, String dateStartValue, String dateHourValue,
                                      String dateMinuteValue) {
        List<Step> steps = new ArrayList<Step>();

        Step departure = new Step(this);
        departure.departure = departure.new Departure();
        departure.isDeparture = true;
        departure.departure.label = getString(R.string.departure);
        // A station departure shows the first path vertex with its coordinates; an address
        // departure shows the typed name without coordinates.
        if (getString(R.string.typeStation).equalsIgnoreCase(this.type1Value)) {
            departure.departure.name = path.get(0).getName();
            departure.departure.isStation = true;
            departure.departure.longitude = path.get(0).getLongitude();
            departure.departure.latitude = path.get(0).getLatitude();
        } else {
            departure.departure.name = name1Value;
            departure.departure.isStation = false;
        }
        steps.add(departure);

        Step step = new Step(this);
        // The GoTo is created as an inner instance of the departure step but is stored in a new
        // Step; this first go-to leads to path vertex 0.
        step.goTo = departure.new GoTo();
        step.isGoTo = true;
        step.goTo.label = getString(R.string.goTo);
        step.goTo.name = path.get(0).getName();
        step.goTo.longitude = path.get(0).getLongitude();
        step.goTo.latitude = path.get(0).getLatitude();
        step.goTo.isKnown = true;
        step.goTo.durationInSecs = Deserializing.DEFAULT_GOTO_DURATION; // 3 minutes to go to the station
        step.goTo.duration = convertSecondsToStringDuration(step.goTo.durationInSecs);
        steps.add(step);

        // State for the walk below: the previous vertex's line, directions, coordinates and
        // vertex, and the seconds counted on the current trip.
        String lineToGetAt;
        String prevLineToGetAt = "";
        List<String> directionsListToGetAt;
        List<String> prevDirectionsListToGetAt = null;
        double previousLongitude = 0.0;
        double previousLatitude = 0.0;
        Vertex previousVertex = null;
        int nbOfSecs = 0;

        // The first trip starts at path vertex 0, whose own line is never read. The line of vertex
        // i is the line used to reach it, and its getDurationToGetAt is added to nbOfSecs.
        Step trip = new Step(this);
        trip.trip = trip.new Trip(this);
        trip.isTrip = true;
        trip.trip.departureLabel = getString(R.string.departure);
        trip.trip.departure = path.get(0).getName();
        trip.trip.isKnown = true;
        trip.trip.addVertex(path.get(0));

        Vertex vertex;
        // add up all the departures/arrivals
        for (int i = 1; i < path.size(); i++) {
            vertex = path.get(i);
            // Line codes are upper-cased, so the comparison and the prefix tests below treat, for
            // example, "m4" and "M4" as the same line.
            lineToGetAt = vertex.getLineToGetAt().toUpperCase();
            directionsListToGetAt = vertex.getDirectionsListToGetAt();
            if ((prevLineToGetAt != "") && (!prevLineToGetAt.equals(lineToGetAt))) { // we have changed line
                // On a change, the trip ends at the vertex before the current one, which is also
                // where the correspondence happens. Example: for path A, B(M1), C(M4), at C the
                // line changes from M1 to M4, so an M1 trip A to B is closed, a correspondence at
                // B is added, and an M4 trip starts at B.
                String previous = vertex.getPrevious().getName();
                trip.trip.arrivalLabel = getString(R.string.arrival);
                trip.trip.arrival = previous;
                trip.trip.durationInSecs = nbOfSecs;
                trip.trip.duration = convertSecondsToStringDuration(nbOfSecs);
                trip.trip.directionLabel = getString(R.string.direction);
                // Only the first listed direction is shown; a null list leaves the direction
                // unset.
                if (prevDirectionsListToGetAt != null)
                    trip.trip.direction = prevDirectionsListToGetAt.get(0);
                trip.trip.lineLabel = getString(R.string.lineLabel);
                // The prefix of the line code picks the mode and is stripped once to give the
                // number, so "RERA" gives "RER " and "A", and "M14" gives "Metro " and "14".
                // OrlyVal is tested before the "O" prefix. A code that matches no branch leaves
                // mode and lineNb unset.
                if (prevLineToGetAt.startsWith("M")) {
                    trip.trip.mode = "Metro ";
                    trip.trip.lineNb = prevLineToGetAt.replaceFirst("M", "").toUpperCase();
                } else if (prevLineToGetAt.startsWith("RER")) {
                    trip.trip.mode = "RER ";
                    trip.trip.lineNb = prevLineToGetAt.replaceFirst("RER", "").toUpperCase();
                } else if (prevLineToGetAt.startsWith("B")) {
                    trip.trip.mode = "Bus ";
                    trip.trip.lineNb = prevLineToGetAt.replaceFirst("B", "").toUpperCase();
                } else if (prevLineToGetAt.startsWith("T")) {
                    trip.trip.mode = "Tram ";
                    trip.trip.lineNb = prevLineToGetAt.replaceFirst("T", "").toUpperCase();
                } else if (prevLineToGetAt.startsWith("S")) {
                    trip.trip.mode = "SNCF ";
                    trip.trip.lineNb = prevLineToGetAt.replaceFirst("S", "").toUpperCase();
                } else if (prevLineToGetAt.startsWith("N")) {
                    trip.trip.mode = "Noctilien ";
                    trip.trip.lineNb = prevLineToGetAt.replaceFirst("N", "").toUpperCase();
                } else if (prevLineToGetAt.equalsIgnoreCase("OrlyVal")) {
                    trip.trip.mode = "Metro ";
                    trip.trip.lineNb = "ORLYVAL";
                    trip.trip.lineLabel = " ";
                } else if (prevLineToGetAt.startsWith("O")) {
                    trip.trip.mode = "Optile ";
                    trip.trip.lineNb = prevLineToGetAt.replaceFirst("O", "").toUpperCase();
                }
                steps.add(trip);

                // add a correspondence step between the 2 lines
                step = new Step(this);
                step.correspondence = step.new Correspondence();
                step.isCorrespondence = true;
                step.correspondence.label = getString(R.string.corresp);
                step.correspondence.name = previous;
                step.correspondence.longitude = previousLongitude;
                step.correspondence.latitude = previousLatitude;
                step.correspondence.durationInSecs = Deserializing.DEFAULT_CORRESPONDENCE_DURATION; // 2 minutes
                step.correspondence.duration = convertSecondsToStringDuration(step.correspondence.durationInSecs);
                steps.add(step);

                // The next trip begins at that same station, added as its first vertex, and the
                // counter restarts at zero; the current vertex's duration is then added by the
                // shared lines after this block.
                trip = new Step(this);
                trip.trip = trip.new Trip(this);
                trip.isTrip = true;
                trip.trip.departureLabel = getString(R.string.departure);
                trip.trip.departure = previous;
                trip.trip.isKnown = true;
                nbOfSecs = 0;
                trip.trip.addVertex(previousVertex);
            }
            trip.trip.addVertex(vertex); //add a listing of all the vertices
            prevLineToGetAt = lineToGetAt;
            prevDirectionsListToGetAt = directionsListToGetAt;
            nbOfSecs += vertex.getDurationToGetAt();
            previousLongitude = vertex.getLongitude();
            previousLatitude = vertex.getLatitude();
            previousVertex = vertex;
        }

        // add the last vertex
        vertex = path.get(path.size() - 1);
        trip.trip.arrival = vertex.getName();
        trip.trip.arrivalLabel = getString(R.string.arrival);
        trip.trip.durationInSecs = nbOfSecs;
        trip.trip.duration = convertSecondsToStringDuration(nbOfSecs);
        directionsListToGetAt = vertex.getDirectionsListToGetAt();
        if (directionsListToGetAt != null)
            trip.trip.direction = directionsListToGetAt.get(0);
        trip.trip.directionLabel = getString(R.string.direction);
        trip.trip.lineLabel = getString(R.string.lineLabel);
        lineToGetAt = vertex.getLineToGetAt();
        // Same prefix mapping as in the loop, applied to the line used to reach the destination;
        // here the code is not upper-cased first.
        if (lineToGetAt.startsWith("M")) {
            trip.trip.mode = "Metro ";
            trip.trip.lineNb = lineToGetAt.replaceFirst("M", "").toUpperCase();
        } else if (lineToGetAt.startsWith("RER")) {
            trip.trip.mode = "RER ";
            trip.trip.lineNb = lineToGetAt.replaceFirst("RER", "").toUpperCase();
        } else if (lineToGetAt.startsWith("B")) {
            trip.trip.mode = "Bus ";
            trip.trip.lineNb = lineToGetAt.replaceFirst("B", "").toUpperCase();
        } else if (lineToGetAt.startsWith("T")) {
            trip.trip.mode = "Tram ";
            trip.trip.lineNb = lineToGetAt.replaceFirst("T", "").toUpperCase();
        } else if (lineToGetAt.startsWith("S")) {
            trip.trip.mode = "SNCF ";
            trip.trip.lineNb = lineToGetAt.replaceFirst("S", "").toUpperCase();
        } else if (lineToGetAt.startsWith("N")) {
            trip.trip.mode = "Noctilien ";
            trip.trip.lineNb = lineToGetAt.replaceFirst("N", "").toUpperCase();
        } else if (prevLineToGetAt.equalsIgnoreCase("OrlyVal")) {
            trip.trip.mode = "Metro ";
            trip.trip.lineNb = "ORLYVAL";
            trip.trip.lineLabel = " ";
        } else if (lineToGetAt.startsWith("O")) {
            trip.trip.mode = "Optile ";
            trip.trip.lineNb = lineToGetAt.replaceFirst("O", "").toUpperCase();
        }

        steps.add(trip);

        // add a Step "Goto"
        step = new Step(this);
        step.goTo = departure.new GoTo();
        step.isGoTo = true;
        step.goTo.label = getString(R.string.goTo);
        String arrTmp = vertex.getName();
        if (!getString(R.string.typeStation).equalsIgnoreCase(this.type2Value))
            arrTmp = name2Value;

        step.goTo.name = arrTmp;
        step.goTo.durationInSecs = Deserializing.DEFAULT_GOTO_DURATION;
        step.goTo.duration = convertSecondsToStringDuration(step.goTo.durationInSecs);
        steps.add(step);

        // and an arrival step
        step = new Step(this);
        step.isArrival = true;
        step.arrival = step.new Arrival();
        step.arrival.label = getString(R.string.arrival);
        step.arrival.name = arrTmp;
        if (getString(R.string.typeStation).equalsIgnoreCase(this.type2Value)) {
            step.arrival.isStation = true;
            step.arrival.longitude = vertex.getLongitude();
            step.arrival.latitude = vertex.getLatitude();
        } else
            step.arrival.isStation = false;

        if (dateStartValue.equals("true"))
            trip.trip.departureTime = "(" + dateHourValue + ":" + dateMinuteValue + ")";
        steps.add(step);

        Step depStep;
        int coeff;
        boolean invertOrder;
        // Forward case: times run from the departure, which holds the requested time, so it is
        // taken off before the loop. Backward case: the list is reversed so the arrival, which
        // holds the requested time, comes first and is taken off, and coeff -1 makes the loop
        // subtract each duration.
        if (dateStartValue.equals("true")) {
            coeff = 1;
            invertOrder = false;
            departure.departure.time = format(dateHourValue, dateMinuteValue);
            depStep = steps.remove(0);
        } else {
            coeff = -1;
            invertOrder = true;
            step.arrival.time = format(dateHourValue, dateMinuteValue);
            Collections.reverse(steps);
            depStep = steps.remove(0);
        }


        // fill in the times
        Calendar timeCal = Calendar.getInstance(Locale.FRANCE);
        timeCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateHourValue));
        timeCal.set(Calendar.MINUTE, Integer.parseInt(dateMinuteValue));
        timeCal.set(Calendar.SECOND, 0);
        int totalDuration = 0;
        for (Step s : steps) {
            if (s.isGoTo || s.isCorrespondence) {
                int duration = s.isGoTo ? s.goTo.durationInSecs : s.correspondence.durationInSecs;
                totalDuration += duration;
                timeCal.add(Calendar.SECOND, coeff * duration);
            } else if (s.isTrip) {
                String depTime = format(timeCal);
                int duration = s.trip.durationInSecs;
                totalDuration += duration;
                timeCal.add(Calendar.SECOND, coeff * duration);
                String arrTime = format(timeCal);
                // When walking backward, the time read before subtracting is the trip's end, so
                // the two times are swapped.
                if (!invertOrder) {
                    s.trip.departureTime = depTime;
                    s.trip.arrivalTime = arrTime;
                } else {
                    s.trip.departureTime = arrTime;
                    s.trip.arrivalTime = depTime;
                }
            } else if (s.isArrival) {
                s.arrival.time = format(timeCal);
            } else if (s.isDeparture) {
                s.departure.time = format(timeCal);
            }
        }

        // The fixed step goes back to the front, and the backward case reverses the list again to
        // restore travel order.
        steps.add(0, depStep);
        if (dateStartValue.equals("false"))
            Collections.reverse(steps);

        // The total-duration step goes in at index 0 only after the reversals, so it always comes
        // first.
        step = new Step(this);
        step.isTotalDuration = true;
        step.totalDurationInSecs = totalDuration;
        step.totalDuration = convertSecondsToStringDuration(totalDuration);
        steps.add(0, step);

        return steps;
    }

    /**
     * Formats a time as "(H:MM)". The hour is not padded, so 9:05 gives "(9:05)" and 23:40 gives
     * "(23:40)".
     */
    private String format(Calendar timeCal) {
        int min = timeCal.get(Calendar.MINUTE);
        String minString = "";
        if (min < 10)
            minString = "0";
        minString += min;
        return "(" + timeCal.get(Calendar.HOUR_OF_DAY) + ":" + minString + ")";
    }

    /**
     * Same layout built from the raw extra strings. A "0" is put before the minute text when its
     * numeric value is below 10, so hour "8" and minute "5" give "(8:05)". A non-numeric minute
     * throws NumberFormatException.
     */
    private String format(String hour, String min) {
        String minString = "";
        if (Integer.parseInt(min) < 10)
            minString = "0";
        minString += min;
        return "(" + hour + ":" + minString + ")";
    }

    /**
     * Below 60 s the count is shown as is, so 45 gives "45 s". Otherwise whole hours become "Nh",
     * and the minutes are rounded half up on the leftover seconds and zero-padded after an hour:
     * 3725 gives "1h02min", 90 gives "2min" and 89 gives "1min". Zero minutes are dropped, so 3629
     * gives "1h", and 3599 gives "60min" because rounding happens after the hour split.
     */
    private static String convertSecondsToStringDuration(int nbOfSecs) {
        String toReturn;
        if (nbOfSecs < 60) {
            toReturn = nbOfSecs + " s";
        } else {
            toReturn = "";
            int nbOfHours = nbOfSecs / 3600;
            if (nbOfHours >= 1)
                toReturn = nbOfHours + "h";

            int secsRemain = nbOfSecs % 3600;
            int nbOfMinutes = secsRemain / 60;

            if (nbOfMinutes > 0) {
                int rest = secsRemain % 60;
                if (rest >= 30)
                    nbOfMinutes++;

                if (nbOfMinutes < 10 && nbOfHours >= 1)
                    toReturn += "0";

                toReturn += nbOfMinutes + "min";
            }
        }

        return toReturn;
    }

    /**
     * Builds each managed dialog on first use; Android reuses it for later showDialog calls with
     * the same id. Text read here, such as genericAnswerMessage or the unknown flags, is therefore
     * taken when the dialog is first built. Every button, and cancelling the wait, finishes the
     * activity.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case WAITING_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.waitingMsg));
                progress.setIndeterminate(true);
                progress.setCancelable(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait drops the reference to the worker before finishing;
                        // the worker then hands nothing on.
                        OfflineItinerary.this.itinerary = null;
                        OfflineItinerary.this.finish();
                    }
                });
                result = progress;
                break;
            case GENERIC_ANSWER_DIALOG:

                result = new AlertDialog.Builder(this)
                        .setMessage(this.genericAnswerMessage)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .create();
                break;
            case ERROR_DIALOG:
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.unexpectedErrorMsg)
                        .setMessage(R.string.sendBugMessage)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .setNegativeButton(getString(R.string.sendButton), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The mail body is the collected report, or empty when nothing was
                                // collected. The chooser lets the user pick a mail app before the
                                // activity finishes.
                                String emailBody = "";
                                if (errorReport != null && !"".equals(errorReport))
                                    emailBody = errorReport;
                                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                emailIntent.setType("text/plain");
                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                        new String[]{"bugreport@mail.example"});
                                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "BugReport");
                                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
                                startActivity(Intent.createChooser(emailIntent, "Email"));
                                finish();
                            }
                        })
                        .create();
                break;
            case UNKNOWN_DIALOG:

                // Lists each end that was not found on its own line, followed by a general hint.
                String messageUnknown = "";
                if (this.unknownDep)
                    messageUnknown += getString(R.string.unknownDepartMsg) + "\n";
                if (this.unknownArr)
                    messageUnknown += getString(R.string.unknownArrivalMsg) + "\n";
                messageUnknown += getString(R.string.unknownComplementaryMsg);

                result = new AlertDialog.Builder(this)
                        .setMessage(messageUnknown)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .create();
                break;
            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Keeps the computed steps, or the pending choice lists, across a configuration change so the
     * work is not redone. Dropping the worker reference makes this thread hand nothing on; a
     * computation still running is started again by the new instance.
     */
    public Object onRetainNonConfigurationInstance() {
        // A live worker means no finished state exists yet. Null is returned so the new instance
        // starts its own worker, and the old worker sees the field cleared and publishes nothing.
        boolean computing = (this.itinerary != null) && this.itinerary.isAlive();
        this.itinerary = null;
        if (computing)
            return null;

        Object result;
        // With both names settled, the steps are kept. If either name still awaits a choice, the
        // candidate lists and names are kept under mode "inaccurate", which onCreate uses to
        // redraw them.
        if ((!this.inaccurateDep) && (!this.inaccurateArr)) {
            result = new ChangeOrientationObjects("steps", this.parsedSteps, this.type1Value, this.type2Value);
        } else {
            result = new ChangeOrientationObjects(this.arrProps, this.departureProps,
                    this.inaccurateDep, this.inaccurateArr, this.name1Value, this.name2Value,
                    "inaccurate", this.type1Value, this.type2Value);
        }
        return result;
    }

    /**
     * Runs on the worker thread while holding the stationsMap lock. Both names must be keys of the
     * station map; Dijkstra runs from the source over the shared vertex graph, and the path to the
     * target is turned into steps for DisplaySteps. Dialogs are posted to the UI thread through
     * handler.
     */
    private void computePath(String departureStation, String arrivalStation) {
        Vertex source = ItineraryInput.stationsMap.get(departureStation);
        Vertex target = ItineraryInput.stationsMap.get(arrivalStation);
        if ((source != null) && (target != null)) {
            // check that we have no reference of the previous run
            if (aPathWasAlreadyDone) {
                for (Map.Entry<String, Vertex> entry : ItineraryInput.stationsMap.entrySet()) {
                    entry.getValue().reset4Itinerary();
                }
            }
            // computePaths is given only the source, so the result is read back through
            // getShortestPathTo on the target.
            Dijkstra.computePaths(source); // run Dijkstra
            List<Vertex> path = Dijkstra.getShortestPathTo(target); // get the shortest path to a specific station
            aPathWasAlreadyDone = true;

            System.out.println("Path " + source.getName() + " > " + target.getName() + "\n");
            System.out.println(path + "\n");
            // A path with fewer than two vertices has no trip to show, so the no-result message is
            // posted instead.
            if (path.size() > 1) {
                // The steps are stored in the static ItineraryInput.parsedSteps rather than in the
                // intent; only the two types go into the extras.
                ItineraryInput.parsedSteps = convertToSteps(path, this.dateStartValue, this.dateHourValue, this.dateMinuteValue);
                Check.checkMinus(this);


                Intent i = new Intent(this, DisplaySteps.class);
                i.putExtra(TYPE1_KEY, this.type1Value);
                i.putExtra(TYPE2_KEY, this.type2Value);

                startActivity(i);
                // finish runs right after DisplaySteps is started, so going back from the steps
                // does not return to this screen.
                finish();

            } else {
                // Found nothing
                handler.post(new Runnable() {
                    public void run() {
                        OfflineItinerary.this.genericAnswerMessage = getString(R.string.noResultCriteriasMsg);
                        showDialog(GENERIC_ANSWER_DIALOG);
                    }
                });
            }
        } else {
            // Either or both flags are set before the dialog is posted, so its message names each
            // end that was not found.
            if (source == null) {
                unknownDep = true;
            }
            if (target == null) {
                unknownArr = true;
            }
            handler.post(new Runnable() {
                public void run() {
                    showDialog(UNKNOWN_DIALOG);
                }
            });
        }

    }

    /**
     * Geocodes the text with a French locale, keeps the first match and scans every station for
     * the smallest straight-line distance in metres via Location.distanceTo. A null or empty name,
     * no match or an IOException returns the empty string, which computePath then looks up as a
     * station name.
     */
    private String getClosestStation(String addressName) {
        Geocoder gc = new Geocoder(this, Locale.FRANCE);
        String toReturn = "";
        List<Address> addresses = null;
        try {
            if ((addressName != null) && (!"".equals(addressName)))
                addresses = gc.getFromLocationName(addressName, 1);

            if ((addresses != null) && (!addresses.isEmpty())) {
                Double latitude = addresses.get(0).getLatitude();
                Double longitude = addresses.get(0).getLongitude();

                // The provider text is only a label; these Location objects just carry coordinates
                // for distanceTo, and oneStation is reused for each vertex.
                Location currentLocation = new Location("test");
                currentLocation.setLatitude(latitude);
                currentLocation.setLongitude(longitude);

                Location oneStation = new Location("test");
                float distance;
                float minDistance = Float.POSITIVE_INFINITY;
                Vertex closestStation = null;
                // Linear scan over all stations. A tie keeps the station met first, since only a
                // strictly smaller distance replaces the current best.
                for (Vertex vertex : ItineraryInput.stationsMap.values()) {
                    oneStation.setLatitude(vertex.getLatitude());
                    oneStation.setLongitude(vertex.getLongitude());
                    distance = currentLocation.distanceTo(oneStation);
                    if (distance < minDistance) {
                        minDistance = distance;
                        closestStation = vertex;
                    }
                }
                System.out.println("Closest station: " + closestStation.getName());
                toReturn = closestStation.getName();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return toReturn;

    }

    /**
     * Each call appends the version line first, so a report built from two calls shows the version
     * twice.
     */
    private void generateBugReport(String s) {
        addVersionBugReport();
        this.errorReport += s + "\n";
    }

    /**
     * Appends the class, message and cause, then one line per stack frame, to errorReport.
     */
    private void generateBugReport(Throwable t) {
        addVersionBugReport();
        this.errorReport += t.getClass() + "\n";
        this.errorReport += "Msg: " + t.getMessage() + "\n";
        this.errorReport += "Cause: " + t.getCause() + "\n";
        StackTraceElement[] stackTrace = t.getStackTrace();
        for (StackTraceElement e : stackTrace) {
            this.errorReport += e.toString() + "\n";
        }
    }

    /**
     * Looks up this app's own package info for versionCode. A failure is logged, and the report
     * then gets no version line.
     */
    private void addVersionBugReport() {
        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            this.errorReport += "Version: " + info.versionCode + "\n";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Check", e.getMessage(), e);
        } catch (Exception e) {
            Log.e("Check", e.getMessage(), e);
        }
    }


    /**
     * Replaces the content with a plain list of the text rows in steps; any failure is recorded
     * and the error dialog is posted.
     */
    private Runnable updateListView = new Runnable() {
        public void run() {
            try {
                setContentView(R.layout.stepslist);
                ListView stepsListView = (ListView) findViewById(R.id.stepsListView);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(OfflineItinerary.this, R.layout.basicstep,
                        steps);
                stepsListView.setAdapter(adapter);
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
     * Shows the screen for choosing among candidate names. A side already settled shows its label
     * and chosen name. Each list click settles its side, and once both sides are settled the
     * waiting dialog is shown and a new worker starts. Because name1Value and name2Value are then
     * non-null, that worker keeps these choices instead of reading the extras again.
     */
    private Runnable updateUnknownView = new Runnable() {
        public void run() {
            try {
                setContentView(R.layout.unknownlist);

                if (!inaccurateDep) {
                    TextView tx = (TextView) findViewById(R.id.unkTxtDep);
                    tx.setText(R.string.departure);
                    TextView txSel = (TextView) findViewById(R.id.unkTxtSelectedDep);
                    txSel.setText(name1Value);
                }

                if (!inaccurateArr) {
                    TextView tx = (TextView) findViewById(R.id.unkTxtArr);
                    tx.setText(R.string.arrival);
                    TextView txSel = (TextView) findViewById(R.id.unkTxtSelectedArr);
                    txSel.setText(name2Value);
                }

                final ListView unkDepLView = (ListView) findViewById(R.id.unknwDep);
                ArrayAdapter adapterDep = new ArrayAdapter(OfflineItinerary.this, R.layout.basicstep,
                        departureProps);
                final TextView unkTxtDepSelected = (TextView) findViewById(R.id.unkTxtSelectedDep);
                unkDepLView.setAdapter(adapterDep);
                unkDepLView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @SuppressWarnings("unchecked")
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The item text is trimmed before it is used as a station or address name.
                        String selected = (String) parent.getAdapter().getItem(position);

                        selected = selected.trim();
                        unkTxtDepSelected.setText(selected);
                        OfflineItinerary.this.name1Value = selected;
                        OfflineItinerary.this.inaccurateDep = false;
                        if ((!OfflineItinerary.this.inaccurateDep) && (!OfflineItinerary.this.inaccurateArr)) {
                            showDialog(WAITING_DIALOG);
                            OfflineItinerary.this.itinerary = new ComputeItinerary();
                            itinerary.start();
                        }
                    }
                });

                final ListView unkArrLView = (ListView) findViewById(R.id.unknwArr);
                ArrayAdapter adapterArr = new ArrayAdapter(OfflineItinerary.this, R.layout.basicstep,
                        arrProps);
                final TextView unkTxtSelectedArr = (TextView) findViewById(R.id.unkTxtSelectedArr);
                unkArrLView.setAdapter(adapterArr);
                unkArrLView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @SuppressWarnings("unchecked")
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String selected = (String) adapterArr.getItem(position);

                        selected = selected.trim();
                        System.out.println("selected: " + selected);
                        unkTxtSelectedArr.setText(selected);
                        OfflineItinerary.this.name2Value = selected;
                        OfflineItinerary.this.inaccurateArr = false;
                        if ((!OfflineItinerary.this.inaccurateDep) && (!OfflineItinerary.this.inaccurateArr)) {
                            showDialog(WAITING_DIALOG);
                            OfflineItinerary.this.itinerary = new ComputeItinerary();
                            itinerary.start();
                        }
                    }
                });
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
     * Worker thread for one search. It resolves names and date values, makes sure the station
     * graph is loaded, turns address endpoints into nearest stations and runs computePath under
     * the station map lock. Its finally block dismisses the waiting dialog whatever the outcome.
     */
    private class ComputeItinerary extends Thread {
        public void run() {
            OfflineItinerary.this.handler.post(new Runnable() {
                public void run() {
                    showDialog(WAITING_DIALOG);
                }
            });
            try {// Do the long task here....
                // Date values are cleared and read again from the extras on each run; with no
                // extras they stay null.
                OfflineItinerary.this.dateStartValue = null;
                OfflineItinerary.this.dateHourValue = null;
                OfflineItinerary.this.dateMinuteValue = null;

                Bundle extras = OfflineItinerary.this.getIntent().getExtras();

                if (extras != null) {
                    // A name or type is taken from the extras only while it is still null, so
                    // values kept from a rotation or a list click win. Newlines in names become
                    // spaces. A missing name extra makes replaceAll throw, which ends in the error
                    // dialog below.
                    if (OfflineItinerary.this.name1Value == null) {
                        OfflineItinerary.this.name1Value = extras.getString(NAME1_KEY);
                        OfflineItinerary.this.name1Value = OfflineItinerary.this.name1Value.replaceAll("\n", " ");
                    }

                    if (OfflineItinerary.this.type1Value == null) {
                        OfflineItinerary.this.type1Value = extras.getString(TYPE1_KEY);
                    }

                    if (OfflineItinerary.this.name2Value == null) {
                        OfflineItinerary.this.name2Value = extras.getString(NAME2_KEY);
                        OfflineItinerary.this.name2Value = OfflineItinerary.this.name2Value.replaceAll("\n", " ");
                    }

                    if (OfflineItinerary.this.type2Value == null) {
                        OfflineItinerary.this.type2Value = extras.getString(TYPE2_KEY);
                    }

                    OfflineItinerary.this.dateStartValue = extras.getString(DATESTART_KEY);
                    OfflineItinerary.this.dateHourValue = extras.getString(DATEHOUR_KEY);
                    OfflineItinerary.this.dateMinuteValue = extras.getString(DATEMINUTE_KEY);
                }

                // When no graph is loaded yet, a Deserializing thread is started and joined, so
                // this worker waits for loading to finish. A map still empty after that is treated
                // as an error.
                if ((ItineraryInput.stationsMap == null) || (ItineraryInput.stationsMap.isEmpty())) {
                    Deserializing deserializing = new Deserializing(OfflineItinerary.this);
                    deserializing.start();
                    deserializing.join();
                    if ((ItineraryInput.stationsMap == null) || (ItineraryInput.stationsMap.isEmpty())) throw new Exception
                            ("DeserializingException");
                }

                // A station type uses the name directly as the station key; any other type is
                // geocoded to the nearest station.
                String depStation;
                if (getString(R.string.typeStation).equalsIgnoreCase(OfflineItinerary.this.type1Value))
                    depStation = OfflineItinerary.this.name1Value;
                else {
                    depStation = getClosestStation(OfflineItinerary.this.name1Value);
                }
                String arrStation;
                if (getString(R.string.typeStation).equalsIgnoreCase(OfflineItinerary.this.type2Value))
                    arrStation = OfflineItinerary.this.name2Value;
                else {
                    arrStation = getClosestStation(OfflineItinerary.this.name2Value);
                }

                // One search at a time over the shared station graph; a worker cancelled or left
                // by a rotation hands nothing on.
                synchronized (ItineraryInput.stationsMap) {
                    if (OfflineItinerary.this.itinerary == this)
                        computePath(depStation, arrStation);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                generateBugReport(e);
                handler.post(new Runnable() {
                    public void run() {
                        showDialog(ERROR_DIALOG);
                    }
                });
            } finally {
                try {
                    // dismissDialog throws IllegalArgumentException when the waiting dialog was
                    // never shown, for instance if the posted show has not run yet; that case is
                    // only printed.
                    OfflineItinerary.this.dismissDialog(WAITING_DIALOG);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
