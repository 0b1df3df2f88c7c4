/*
 * Shows the steps of an itinerary, taken from the static ItineraryInput.parsedSteps, as a list in
 * which each kind of step gets its own row layout. From a row the user can open a map of the whole
 * itinerary or of one walking (go-to) leg. For a walking leg, showMap looks at the neighbouring
 * steps and at the departure and arrival types passed as extras. From these it either shows a
 * single point in StepMapActivity or opens a directions URL through an ACTION_VIEW intent. A
 * directions request first stores its endpoints in fields and may show a warning dialog, whose OK
 * button later reads those fields to finish the request.
 */
package com.alvinor.parisiti.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvinor.parisiti.demo.dijkstra.Vertex;

import java.util.List;

public class DisplaySteps extends Activity {

	public static final String STEP_DEPARTURE_NAME = "stepDepartureName";
	public static final String STEP_DEPARTURE_IS_ADDRESS = "stepDepartureIsAddress";
	public static final String STEP_DEPARTURE_TYPE = "stepDepartureType";
	public static final String STEP_GOTO_NAME = "stepGoToName";
	public static final String STEP_GOTO_IS_ADDRESS ="stepGoToIsAddress";
	public static final String STEP_GOTO_TYPE = "stepGoToType";
	public static final String STEP_ARRIVAL_NAME = "stepArrivalName";
	public static final String STEP_ARRIVAL_IS_ADDRESS = "stepArrivalIsAddress";
	public static final String STEP_ARRIVAL_TYPE = "stepArrivalType";

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog, so the two values must
	 * stay distinct.
	 */
	private static final int LOCALISATION_NOT_FOUND = 0;

	private static final int WARNING_DIRECTIONS = 1;
	/**
	 * Static, so a "don't warn again" choice lasts across instances of this activity for the life
	 * of the process; it is cleared by the checkbox in the warning dialog.
	 */
	private static boolean warnDirections = true;

	/**
	 * Base of the directions query; showDirections(String, String) appends the source and
	 * destination parameters to it in that order.
	 */
	private static final String MAPS_DIRECTIONS_QUERY_TAG = "http://maps.google.com/maps?f=d&dirflg=w";
	private static final String SOURCE_ADDR_TAG = "&saddr=";
	private static final String DEST_ADDR_TAG = "&daddr=";

	/**
	 * Endpoints of the latest directions request, each either "latitude+longitude" or a
	 * URL-encoded address. They are kept in fields so the warning dialog's OK button can still
	 * open them after showDirections has returned.
	 */
	private String sourceDirections = null;
	private String destinationDirections = null;
	
	/**
	 * Departure (type1) and arrival (type2) types from the intent extras; showMap compares them
	 * case-insensitively to "station" and treats any other value as an address. Both stay null
	 * when the intent carries no extras.
	 */
	private String type1Value;
	private String type2Value;


	/**
	 * Created in onCreate on the UI thread; showMap uses it to post the "not found" dialog so the
	 * dialog opens after the click handler returns.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stepslist);

		ListView stepsListView = (ListView) findViewById(R.id.stepsListView);

		handler = new Handler();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			type1Value = extras.getString("type1");
			type2Value = extras.getString("type2"); 
		}

		// If ItineraryInput has not filled parsedSteps, no adapter is set and the list stays
		// empty.
		if (ItineraryInput.parsedSteps != null) {
			// The layout id given here is only the ArrayAdapter default; getView inflates its own
			// layout for each kind of step.
			StepsAdapter adapter = new StepsAdapter(this, R.layout.departureview, ItineraryInput.parsedSteps);
			stepsListView.setAdapter(adapter);
		}

	}

	/**
	 * Maps each Step to a row by checking its flags in a fixed order: total duration, departure,
	 * arrival, go-to, trip, correspondence. The first flag that is set decides the layout, and a
	 * step with none of them set yields a null row.
	 */
	class StepsAdapter extends ArrayAdapter<Step>{

		private Activity contextActivity;
		private List<Step> steps;
		private View tripView;

		public StepsAdapter(Activity contextActivity, int textViewResourceId, List<Step> steps) {
			super(contextActivity, textViewResourceId, steps);
			this.contextActivity = contextActivity;
			this.steps = steps;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = contextActivity.getLayoutInflater();
			final Step step = steps.get(position);
			View row = null;

			if (step.isTotalDuration) {

				row = inflater.inflate(R.layout.totaldurationview, null, false);

				TextView label = (TextView) row.findViewById(R.id.totalduration); 
				label.setText(step.totalDuration);

				ImageButton img = (ImageButton) row.findViewById(R.id.map);

				img.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(DisplaySteps.this, StepMapActivity.class);
						// "fullMode" asks StepMapActivity for the whole itinerary rather than a
						// single point.
						intent.putExtra("mapMode", "fullMode");

						startActivity(intent);

					}

				});

			} else if (step.isDeparture) {

				row = inflater.inflate(R.layout.departureview, null, false);

				TextView label = (TextView) row.findViewById(R.id.deplabel); 
				label.setText(step.departure.label + step.departure.name);
				TextView time = (TextView) row.findViewById(R.id.deptime);
				time.setText(step.departure.time);

			} else if (step.isArrival) {

				// An arrival reuses the departure layout and changes only the icon, to the end
				// flag.
				row = inflater.inflate(R.layout.departureview, null, false);

				TextView label = (TextView) row.findViewById(R.id.deplabel); 
				label.setText(step.arrival.label + step.arrival.name);
				TextView time = (TextView) row.findViewById(R.id.deptime);
				time.setText(step.arrival.time);
				ImageView img = (ImageView) row.findViewById(R.id.depicon);
				img.setImageResource(R.drawable.endflag);

			} else if (step.isGoTo) {

				row = inflater.inflate(R.layout.gotoview, null, false);

				TextView label = (TextView) row.findViewById(R.id.golabel); 
				label.setText(step.goTo.label + step.goTo.name);
				TextView duration = (TextView) row.findViewById(R.id.goduration);
				duration.setText(getString(R.string.duration) + step.goTo.duration);

				// A go-to row reads the steps on both sides of it, so a go-to step is expected to
				// sit between two other steps in the list.
				final Step previous = steps.get(position - 1);
				final Step next = steps.get(position + 1);

				ImageButton img = (ImageButton) row.findViewById(R.id.map);
				TextView imgLabel = (TextView) row.findViewById(R.id.mapLabel);

				// The map button is hidden only when both neighbours are trips in a mode listed by
				// isUnknownMode. For example, a walk between a "Bus " leg and an "SNCF " leg gets
				// no button.
				if (next.isTrip && isUnknownMode(next.trip.mode) && previous.isTrip && isUnknownMode(previous.trip.mode)) {
					img.setVisibility(View.GONE);
					imgLabel.setVisibility(View.GONE);

				}
				img.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The neighbours are read again from the adapter's list when the click
						// happens and passed to showMap.
						showMap(step, steps.get(position - 1), steps.get(position + 1));

					}

				});

			} else if (step.isTrip) {

				row = inflater.inflate(R.layout.tripview, null, false);

				TextView mode = (TextView) row.findViewById(R.id.tripmode);
				mode.setText(step.trip.mode);

				ImageView modeIcon = (ImageView) row.findViewById(R.id.modeicon);
				// Mode strings carry a trailing space, as in "Metro ". A mode that matches none of
				// these keeps the icon set in the layout.
				if ("Metro ".equals(step.trip.mode)) {
					modeIcon.setImageResource(R.drawable.metro);
				} else if ("Bus ".equals(step.trip.mode)) {
					modeIcon.setImageResource(R.drawable.bus);
				} else if ("RER ".equals(step.trip.mode)) {
					modeIcon.setImageResource(R.drawable.rer);
				} else if ("Tram ".equals(step.trip.mode)) {
					modeIcon.setImageResource(R.drawable.tram);
				} else if ("Noctilien ".equals(step.trip.mode)) {
					modeIcon.setImageResource(R.drawable.noctilien);
				}
				
				TextView directionLabel = (TextView) row.findViewById(R.id.tripdirectionlabel);
				directionLabel.setText(step.trip.directionLabel);
				TextView direction = (TextView) row.findViewById(R.id.tripdirection);
				direction.setText(step.trip.direction);

				TextView lineLabel = (TextView) row.findViewById(R.id.triplineLabel);
				lineLabel.setText(step.trip.lineLabel);
				TextView linenb = (TextView) row.findViewById(R.id.triplinenb);
				// An empty or missing line number is replaced in the Step itself by the "unknown"
				// string, so later redraws show the same text without checking again.
				if (step.trip.lineNb == null || "".equals(step.trip.lineNb)) {
					step.trip.lineNb = getString(R.string.inconnue);
				}
				linenb.setText(step.trip.lineNb);

				TextView departureLabel = (TextView) row.findViewById(R.id.tripdeparturelabel);
				departureLabel.setText(step.trip.departureLabel);
				TextView departure = (TextView) row.findViewById(R.id.tripdeparture);
				departure.setText(step.trip.departure);
				TextView departureTime = (TextView) row.findViewById(R.id.tripdeparturetime);
				departureTime.setText(step.trip.departureTime);

				TextView arrivalLabel = (TextView) row.findViewById(R.id.triparrivallabel);
				arrivalLabel.setText(step.trip.arrivalLabel);
				TextView arrival = (TextView) row.findViewById(R.id.triparrival);
				arrival.setText(step.trip.arrival);
				TextView arrivalTime = (TextView) row.findViewById(R.id.triparrivaltime);
				arrivalTime.setText(step.trip.arrivalTime);

				TextView duration = (TextView) row.findViewById(R.id.tripduration);
				duration.setText(getString(R.string.duration) + step.trip.duration);

			} else if (step.isCorrespondence) {

				row = inflater.inflate(R.layout.correspview, null, false);

				TextView label = (TextView) row.findViewById(R.id.corresplabel); 
				label.setText(step.correspondence.label + step.correspondence.name);
				TextView duration = (TextView) row.findViewById(R.id.correspduration);
				duration.setText(getString(R.string.duration) + step.correspondence.duration);
			}

			return row;
		}

		/**
		 * Only go-to steps act here. The branches depend on whether the walk ends at the arrival
		 * after a trip, starts at the departure, or sits between trips. Within each, a neighbour
		 * in a mode listed by isUnknownMode, or a go-to name equal to the endpoint name, leads to
		 * a single point in StepMapActivity; otherwise external directions are opened. A station
		 * that is missing from stationsMap logs an error and posts the LOCALISATION_NOT_FOUND
		 * dialog.
		 */
		private void showMap(Step step, Step previous, Step next) {

			if (step.isGoTo) {
				// A walk to the arrival after a trip starts at the trip's arrival; a walk straight
				// from the departure (a walk-only itinerary) is handled with the departure below.
				if (next != null && next.isArrival && previous != null && previous.isTrip) {
					// The walk to the arrival starts where the trip stops. A station arrival is
					// shown at that stop's coordinates, and an address arrival is shown as the
					// arrival address.
					if (step.goTo.name.equalsIgnoreCase(previous.trip.arrival)) {
						if (type2Value.equalsIgnoreCase("station")) {
							Vertex station = ItineraryInput.stationsMap.get(previous.trip.arrival);
							if (station != null) {
								Intent intent = new Intent(DisplaySteps.this, StepMapActivity.class);
								intent.putExtra("mapMode", "goToMode");
								intent.putExtra("inputType", "geopoint");
								intent.putExtra("longitude", station.getLongitude());
								intent.putExtra("latitude", station.getLatitude());
								intent.putExtra("label", previous.trip.arrival);
								
								startActivity(intent);

							} else {
								Log.e("DisplaySteps", "Station was not found: " + previous.trip.arrival);
								handler.post(new Runnable() {
									@Override
									public void run() {
										showDialog(LOCALISATION_NOT_FOUND);
									}
								});
							}

						} else {
							Intent intent = new Intent(DisplaySteps.this, StepMapActivity.class);
							intent.putExtra("mapMode", "goToMode");
							intent.putExtra("inputType", "address");
							intent.putExtra("address", next.arrival.name);
							intent.putExtra("label", next.arrival.name);
							
							startActivity(intent);

						}
					} else if (previous != null && previous.isTrip && isUnknownMode(previous.trip.mode)) {
						if (type2Value.equalsIgnoreCase("station")) {
							Vertex station = ItineraryInput.stationsMap.get(step.goTo.name);
							if (station != null) {
								Intent intent = new Intent(DisplaySteps.this, StepMapActivity.class);
								intent.putExtra("mapMode", "goToMode");
								intent.putExtra("inputType", "geopoint");
								intent.putExtra("longitude", station.getLongitude());
								intent.putExtra("latitude", station.getLatitude());
								intent.putExtra("label", step.goTo.name);
								
								startActivity(intent);

							} else {
								Log.e("DisplaySteps", "Station was not found: " + step.goTo.name);
								handler.post(new Runnable() {
									@Override
									public void run() {
										showDialog(LOCALISATION_NOT_FOUND);
									}
								});
							}

						} else {
							Intent intent = new Intent(DisplaySteps.this, StepMapActivity.class);
							intent.putExtra("mapMode", "goToMode");
							intent.putExtra("inputType", "address");
							intent.putExtra("address", next.arrival.name);
							intent.putExtra("label", next.arrival.name);
							
							startActivity(intent);

						}
					} else {

						// Otherwise directions run from the stop where the trip ends. For an
						// address arrival, the go-to name is the destination address (false means
						// the address is the destination); for a station arrival, both ends are
						// station coordinates.
						Vertex station = ItineraryInput.stationsMap.get(previous.trip.arrival);
						if (! type2Value.equalsIgnoreCase("station")) {
							if (station != null) {

								showDirections(step.goTo.name, station.getLongitude(), station.getLatitude(), false);

							} else {
								Log.e("DisplaySteps", "Station was not found: " + previous.trip.arrival);
								handler.post(new Runnable() {
									@Override
									public void run() {
										showDialog(LOCALISATION_NOT_FOUND);
									}
								});
							}
						} else {
							Vertex stationDest = ItineraryInput.stationsMap.get(step.goTo.name);
							if (stationDest != null && station != null) {
								showDirections(station.getLongitude(), station.getLatitude(), stationDest.getLongitude(), stationDest.getLatitude());
							} else {
								Log.e("DisplaySteps", "Stations were not found: " + previous.trip.arrival + ' ' + step.goTo.name);
								handler.post(new Runnable() {
									@Override
									public void run() {
										showDialog(LOCALISATION_NOT_FOUND);
									}
								});
							}

						}
					}
				} else if (previous != null && previous.isDeparture) {
					// A walk whose go-to name equals the departure name is shown as that single
					// station, whatever type1 says.
					if (step.goTo.name.equalsIgnoreCase(previous.departure.name)) {
						Vertex station = ItineraryInput.stationsMap.get(step.goTo.name);

						if (station != null) {
							Intent intent = new Intent(DisplaySteps.this, StepMapActivity.class);
							intent.putExtra("mapMode", "goToMode");
							intent.putExtra("inputType", "geopoint");
							intent.putExtra("longitude", station.getLongitude());
							intent.putExtra("latitude", station.getLatitude());
							intent.putExtra("label", previous.departure.name);
							
							startActivity(intent);

						} else {
							Log.e("DisplaySteps", "Station was not found: " + step.goTo.name);
							handler.post(new Runnable() {
								@Override
								public void run() {
									showDialog(LOCALISATION_NOT_FOUND);
								}
							});
						}

					} else if (next != null && next.isTrip && isUnknownMode(next.trip.mode)) {
						// When the next trip is in an unknown mode, only the departure is shown:
						// as station coordinates if it is a station, or else as its address.
						if (type1Value.equalsIgnoreCase("station")) {
							Vertex station = ItineraryInput.stationsMap.get(previous.departure.name);

							if (station != null) {
								Intent intent = new Intent(DisplaySteps.this, StepMapActivity.class);
								intent.putExtra("mapMode", "goToMode");
								intent.putExtra("inputType", "geopoint");
								intent.putExtra("longitude", station.getLongitude());
								intent.putExtra("latitude", station.getLatitude());
								intent.putExtra("label", previous.departure.name);
								
								startActivity(intent);

							} else {
								Log.e("DisplaySteps", "Station was not found: " + previous.departure.name);
								handler.post(new Runnable() {
									@Override
									public void run() {
										showDialog(LOCALISATION_NOT_FOUND);
									}
								});
							}
						} else {
							Intent intent = new Intent(DisplaySteps.this, StepMapActivity.class);
							intent.putExtra("mapMode", "goToMode");
							intent.putExtra("inputType", "address");							
							intent.putExtra("address", previous.departure.name);
							intent.putExtra("label", previous.departure.name);
							
							startActivity(intent);
						}

					} else {

						// Otherwise directions run from the departure to the go-to station. The
						// departure is the source address (true) unless it is itself a station, in
						// which case both ends are coordinates.
						Vertex station = ItineraryInput.stationsMap.get(step.goTo.name);
						if (! type1Value.equalsIgnoreCase("station")) {
							if (station != null) {

								showDirections(previous.departure.name, station.getLongitude(), station.getLatitude(), true);

							} else {
								Log.e("DisplaySteps", "Station was not found: " + step.goTo.name);
								handler.post(new Runnable() {
									@Override
									public void run() {
										showDialog(LOCALISATION_NOT_FOUND);
									}
								});
							}
						} else {

							Vertex srcStation = ItineraryInput.stationsMap.get(previous.departure.name);
							if (srcStation != null && station != null) {
								showDirections(srcStation.getLongitude(), srcStation.getLatitude(), station.getLongitude(), station.getLatitude());
							} else {
								Log.e("DisplaySteps", "Stations were not found: " + step.goTo.name);
								handler.post(new Runnable() {
									@Override
									public void run() {
										showDialog(LOCALISATION_NOT_FOUND);
									}
								});
							}
						}
					}
				} else if (previous != null && previous.isTrip && isUnknownMode(previous.trip.mode)) {

					// A walk after a trip in an unknown mode, not ending at the arrival, is shown
					// as the single go-to station.
					Vertex station = ItineraryInput.stationsMap.get(step.goTo.name);

					if (station != null) {
						Intent intent = new Intent(DisplaySteps.this, StepMapActivity.class);
						intent.putExtra("mapMode", "goToMode");
						intent.putExtra("inputType", "geopoint");
						intent.putExtra("longitude", station.getLongitude());
						intent.putExtra("latitude", station.getLatitude());
						intent.putExtra("label", step.goTo.name);
						
						startActivity(intent);

					} else {
						Log.e("DisplaySteps", "Station was not found: " + step.goTo.name);
						handler.post(new Runnable() {
							@Override
							public void run() {
								showDialog(LOCALISATION_NOT_FOUND);
							}
						});
					}

				} else if (next != null && next.isTrip && isUnknownMode(next.trip.mode)) {

					// This branch is reached when the next trip is in an unknown mode; the point
					// shown is looked up from the previous step's trip arrival.
					Vertex station = ItineraryInput.stationsMap.get(previous.trip.arrival);

					if (station != null) {
						Intent intent = new Intent(DisplaySteps.this, StepMapActivity.class);
						intent.putExtra("mapMode", "goToMode");
						intent.putExtra("inputType", "geopoint");
						intent.putExtra("longitude", station.getLongitude());
						intent.putExtra("latitude", station.getLatitude());
						intent.putExtra("label", previous.trip.arrival);
						
						startActivity(intent);

					} else {
						Log.e("DisplaySteps", "Station was not found: " + previous.trip.arrival);
						handler.post(new Runnable() {
							@Override
							public void run() {
								showDialog(LOCALISATION_NOT_FOUND);
							}
						});
					}

				} else {

					// A walk between two trips runs from the stop where the previous trip ends to
					// the stop where the next one begins. Both stops must be in stationsMap.
					Vertex source = ItineraryInput.stationsMap.get(previous.trip.arrival);

					Vertex destination = ItineraryInput.stationsMap.get(next.trip.departure);

					if (source != null && destination != null) {

						showDirections(source.getLongitude(), source.getLatitude(), destination.getLongitude(), destination.getLatitude());
					} else {
						Log.e("DisplaySteps", "Stations were not found: " + previous.trip.arrival + ' ' + next.trip.departure);
						handler.post(new Runnable() {
							@Override
							public void run() {
								showDialog(LOCALISATION_NOT_FOUND);
							}
						});

					}
				}
			} else if (step.isTotalDuration) {

				Intent intent = new Intent(DisplaySteps.this, StepMapActivity.class);
				intent.putExtra("mapMode", "fullMode");

			}

		}
	}

	/**
	 * Coordinates are written latitude first. For example, latitude 48.85 and longitude 2.35 give
	 * "48.85+2.35". The endpoints are stored before any dialog is shown, so the warning's OK
	 * button can still send them.
	 */
	private void showDirections(double longitude1, double latitude1, double longitude2, double latitude2) {

		String source = latitude1 + "+" + longitude1;
		String destination = latitude2 + "+" + longitude2;

		sourceDirections = source;
		destinationDirections = destination;

		if (warnDirections) {
			showDialog(WARNING_DIRECTIONS);
		} else {
			showDirections(source, destination);
		}
	}

	/**
	 * Directions between an address and a geopoint; address2Geopoint tells
	 * whether the address is the source (true) or the destination (false).
	 */
	private void showDirections(String address, double longitude, double latitude, boolean address2Geopoint) {

		// The address is URL-encoded so that spaces or '&' in it cannot break the query string;
		// the coordinate string is added as it is.
		String encodedAddress = Uri.encode(address);
		String geopoint = latitude + "+" + longitude;

		// address2Geopoint decides which end the encoded address fills; the same choice is
		// repeated below when no warning is needed.
		if (address2Geopoint) {
			sourceDirections = encodedAddress;
			destinationDirections = geopoint;
		} else {
			sourceDirections = geopoint;
			destinationDirections = encodedAddress;
		}

		if (warnDirections) {
			showDialog(WARNING_DIRECTIONS);
		} else {
			if (address2Geopoint) {
				showDirections(encodedAddress, geopoint);
			} else {
				showDirections(geopoint, encodedAddress);
			}
		}
	}

	private void showDirections(String source, String destination) {

		// The result is the base query followed by "&saddr=" plus the source and "&daddr=" plus
		// the destination. For example, a source of "48.85+2.35" becomes "&saddr=48.85+2.35".
		String uriString = MAPS_DIRECTIONS_QUERY_TAG;
		uriString += SOURCE_ADDR_TAG + source;
		uriString += DEST_ADDR_TAG + destination;
		// ACTION_VIEW on this URL hands it to whatever installed app handles such links.
		Intent geoIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriString));
		startActivity(geoIntent);
	}

	/**
	 * Exact, case-sensitive match including the trailing space, so "Bus" without the space or a
	 * null mode returns false. A neighbouring trip in one of these four modes makes showMap show a
	 * single point instead of directions, and makes getView hide the map button when it is on both
	 * sides.
	 */
	public static boolean isUnknownMode(String mode) {
		if ("Bus ".equals(mode)) {
			return true;
		} else if ("Noctilien ".equals(mode)) {
			return true;
		} else if ("Optile ".equals(mode)) {
			return true;
		} else if ("SNCF ".equals(mode)) {
			return true;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater factory;
		View view;
		final CheckBox checkbox;

		switch(id) {

		case LOCALISATION_NOT_FOUND:

			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.localisationNotFound)
			.setPositiveButton(
					"OK",
					new DialogInterface.OnClickListener() {

						// The button only needs to exist: AlertDialog closes itself when any of
						// its buttons is pressed.
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					}).create();

			break;

		case WARNING_DIRECTIONS:

			factory = LayoutInflater.from(this);

			view = factory.inflate(R.layout.directionswarningview, null);

			checkbox = (CheckBox) view.findViewById(R.id.checkbox);
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Ticking the box turns the warning off for later requests; unticking it
					// before leaving turns the warning back on.
					warnDirections = !isChecked;

				}
			});

			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.information)
			.setView(view)
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {

							// Directions open only when both stored endpoints are present and
							// non-empty.
							if (sourceDirections != null && ! "".equals(sourceDirections) 
									&& destinationDirections != null && ! "".equals(destinationDirections)) {
								showDirections(sourceDirections, destinationDirections);
							}
						}
					}).create();

			break;

		default:
			// Any other id is left to the Activity default.
			dialog = super.onCreateDialog(id);

		}

		return dialog;
	}

}
