package com.alvinor.parisiti.demo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.alvinor.parisiti.demo.dijkstra.Edge;
import com.alvinor.parisiti.demo.dijkstra.Vertex;
import com.alvinor.parisiti.demo.dijkstra.VertexMap;
import com.alvinor.parisiti.demo.maps.LineOverlay;
import com.alvinor.parisiti.demo.maps.LocationOverlay;
import com.alvinor.parisiti.demo.maps.StepItemizedOverlay;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Displays either a single location or all the steps of an itinerary on a map.
 */
public class StepMapActivity extends MapActivity {
	
	// IDs to identify the dialog to be displayed
	private static final int LOCALISATION_NOT_FOUND = 1;
	private static final int ERROR_DIALOG = 2;
	private static final int WARN_STEP_UNKNOWN = 3;
	private static final int MOVE_TO_ARRIVAL = 4;
	private static final int MOVE_TO_DEPARTURE = 5;
	
	// Indicates the address not found
	private String locationNotFound = "";
	private String errorReport = "";
	private int mapColor;
	private MapController mapController;
	private LocationOverlay locationOverlay;	
	
	
	/**
	 * The {@link android.content.Intent} key for the type of input in single point mode: address or geopoint
	 */
	public static final String MAP_INPUT_TYPE = "inputType";
	/**
	 * Input type value: the location is given as an address
	 */
	public static final String MAP_INPUT_TYPE_ADDRESS = "address";
	/**
	 * Input type value: the location is given as latitude and longitude
	 */
	public static final String MAP_INPUT_TYPE_GEOPOINT = "geopoint";
	/**
	 * The key for the label of the point to be displayed: 
	 * - the {@link android.content.Intent} key to set parameters
	 */
	public static final String MAP_GOTO_LABEL = "label";
	/**
	 * Mode to display only one point on the map
	 */
	public static final String MAP_MODE_GOTO_SINGLE = "goToMode";
	/**
	 * Mode to displays all the steps of an itinerary
	 */
	public static final String MAP_MODE_FULL = "fullMode";
	/**
	 * The key for specifying the display mode of the map: full mode => each steps of the itinerary
	 * is showed. 
	 */
	public static final String MAP_MODE_KEY = "mapMode";
	/**
	 * The key for the address when the map displays only one point.
	 */
	public static final String MAP_GOTO_ADDRESS = "address";
	/**
	 * The key for the latitude, in degrees, when the map displays only one point.
	 */
	public static final String MAP_GOTO_LAT = "latitude";
	/**
	 * The key for the longitude, in degrees, when the map displays only one point.
	 */
	public static final String MAP_GOTO_LONG = "longitude";

	// departure point in full mode
	private GeoPoint fullModeDepGeoPoint;
	
	// arrival point in full mode
	private GeoPoint fullModeArrGeoPoint;
	
	private String mapMode;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set the map layout
		setContentView(R.layout.stepmapview);
		
		mapColor = getResources().getColor(R.color.red);
		
		try {
			// get the map view
	        MapView mapView = (MapView) findViewById(R.id.mapView);
	        mapController = mapView.getController();    
	        
	        // The view is set to cartographic mode
	        mapView.setSatellite(false);
	        
	        locationOverlay = new LocationOverlay();
			List<Overlay> overlays = mapView.getOverlays();
	        overlays.add(locationOverlay);
	    		        
	        // Zoom controls
	        View zoomControls = mapView.getZoomControls();
	        mapView.addView(zoomControls, new MapView.LayoutParams(
	                        LayoutParams.WRAP_CONTENT, 
	                        LayoutParams.WRAP_CONTENT, 
	                        0, 
	                        0, 
	                        Gravity.LEFT | Gravity.TOP));
	        mapView.displayZoomControls(true);
	        
	               
	        mapController.setZoom(17);
			
	        // Get the display mode from the intent
	        mapMode = getIntent().getStringExtra(MAP_MODE_KEY);
			
			// get the input type
			String inputType = getIntent().getStringExtra(MAP_INPUT_TYPE);
						
			if (MAP_MODE_GOTO_SINGLE.equals(mapMode)) {	
				String label = getIntent().getStringExtra(MAP_GOTO_LABEL);
				if (MAP_INPUT_TYPE_GEOPOINT.equalsIgnoreCase(inputType)) {
					// by default longitude and latitude equals to 0 => address not found
					// Geopoint
					Double longitude = getIntent().getDoubleExtra(MAP_GOTO_LONG, 0);
					Double latitude = getIntent().getDoubleExtra(MAP_GOTO_LAT, 0);
					
					// A zero latitude or longitude is treated as "not given", so a real point on
					// the equator or on the Greenwich meridian is reported as not found.
					if (longitude != 0 && latitude != 0) {
						// convert to microdegrees for display in the map
						latitude = latitude * 1E6;
						longitude = longitude * 1E6;
						
						GeoPoint gp = new GeoPoint(latitude.intValue(), longitude.intValue());
						
						locationOverlay.setGeoPoint(label, gp, mapColor);
						
						mapController.setZoom(17);
	        			mapController.animateTo(gp);
					} else {
						showDialog(LOCALISATION_NOT_FOUND);
					}
				
				// Address	
				} else {
					// Show the localization at address position 
					String address = getIntent().getStringExtra(MAP_GOTO_ADDRESS);
		
					if(null != address) {
						// Try to get the point from an address
						Geocoder geocoder = new Geocoder(this, Locale.FRANCE);
						List<Address> addresses = null;
						
						try {
							address = formatParisAddress(address);
		
							addresses = geocoder.getFromLocationName(address , 1);
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						if (null != addresses && !addresses.isEmpty()) {
							// convert to microdegrees for display in the map
							Address recherche = addresses.get(0);
							Double latitude = recherche.getLatitude() * 1E6;
							Double longitude = recherche.getLongitude() * 1E6;
		        			
							GeoPoint gp = new GeoPoint(latitude.intValue(), longitude.intValue());
							locationOverlay.setGeoPoint(label, gp, mapColor);
							
							mapController.setZoom(17);
		        			mapController.animateTo(gp);
						} else {
							// Address not found
							// Display a dialog indicating the address not found and call finish() when dismissed
							locationNotFound = address;
							// The dialog's OK button calls finish(), so an address that cannot be
							// located closes the activity.
							showDialog(LOCALISATION_NOT_FOUND);
						}					
					}
				}
			} else if (MAP_MODE_FULL.equals(mapMode)) {
				if (ItineraryInput.parsedSteps != null) {
					
					fullModeDepGeoPoint = null;
					fullModeArrGeoPoint = null;
					
					boolean allStepsAreKnown = true;
					
					for (Step step : ItineraryInput.parsedSteps) {
						if (step.isDeparture) {
							
							
							String name = step.departure.name;
							
							// coordinates of the departure, looked up in the stationsMap if not set
							double longitude = 0;
							double latitude = 0;
							
							if (step.departure.isStation) {
								
								longitude = step.departure.longitude;
								latitude = step.departure.latitude;
								
								if (longitude == 0 && latitude == 0) {
									
									// no coordinates: look the station up by name
									Vertex station = null;
									if (ItineraryInput.stationsMap != null && step.departure != null) {
										station = ItineraryInput.stationsMap.get(step.departure.name);
									}
									if (station != null) {
										longitude = station.getLongitude();
										latitude = station.getLatitude();
									} else {
										allStepsAreKnown = false;
										System.out.println("station wasn't found: "+step.departure.name);
									}
								}
							} else {
								// Try to get the point from the address
								Geocoder geocoder = new Geocoder(this, Locale.FRANCE);
								List<Address> addresses = null;
								
								try {
									String address = formatParisAddress(step.departure.name);
									addresses = geocoder.getFromLocationName(address , 1);
								} catch (IOException e) {
									e.printStackTrace();
								}
								
								if (null != addresses && !addresses.isEmpty()) {
									Address recherche = addresses.get(0);
									latitude = recherche.getLatitude();
									longitude = recherche.getLongitude();
								} else {
									// Address not found
									// Display a dialog indicating the address not found and call finish() when dismissed
									if (step.departure != null) {
										locationNotFound = step.departure.name;
									}
									// The not-found dialog is shown from inside the loop; the
									// dialog id is the same each time, so the text set for the
									// last failing step is what a newly created dialog displays.
									showDialog(LOCALISATION_NOT_FOUND);
								}
							}
														
							// Same zero test as in single mode: coordinates stay at 0 when the
							// station lookup or geocoding failed, and then no departure marker is
							// drawn.
							if (longitude != 0 && latitude != 0) {
								
								// convert to microdegrees for display in the map
								latitude *= 1E6;
								longitude *= 1E6;
								
			        			fullModeDepGeoPoint = new GeoPoint((int) latitude, (int) longitude);
								
								Drawable departureDrawable = getResources().getDrawable(R.drawable.departureflag);
								StepItemizedOverlay loc = new StepItemizedOverlay(departureDrawable, step.departure.name, mapColor);
			
								loc.addOverlay(new OverlayItem(fullModeDepGeoPoint, "Title", step.departure.name));
								mapView.getOverlays().add(loc);
							} else {
								allStepsAreKnown = false;
							}
						} else if (!step.isGoTo) {
							if (step.isTrip) {
								// compute the stations of the trip if they are not known yet
								if (step.trip.vertexList == null || step.trip.vertexList.size() == 0) {
									if (step.trip.isKnown) {
										
										Vertex dep = null;
										Vertex arr = null;
										if (ItineraryInput.stationsMap != null && step.trip != null) {
											dep = ItineraryInput.stationsMap.get(step.trip.departure);
											arr = ItineraryInput.stationsMap.get(step.trip.arrival);
										}
										if (dep != null && arr != null) {
											step.trip.vertexList = getVertexListBetween(dep, arr, step.trip.direction);
										} else {
											System.out.println("Unknown departure or arrival: "+step.trip.departure + " " + step.trip.arrival);
										}
									} else {
										allStepsAreKnown = false;
									}
								}
								
								// draw a line between each pair of consecutive stations
								if (step.trip.vertexList != null && 
										step.trip.vertexList.size() >= 1) {
									// Draws size - 1 segments, so a list with a single station
									// draws nothing.
									for (int i= 0; i < step.trip.vertexList.size() - 1; i++) {
										
										Vertex v1 = step.trip.vertexList.get(i);
										
										// convert to microdegrees for display in the map
										Double latitude = v1.getLatitude() * 1E6;
										Double longitude = v1.getLongitude() * 1E6;	
			        					
										GeoPoint gp1 = new GeoPoint(latitude.intValue(), longitude.intValue());
			        					
			        					
			        					// convert to microdegrees for display in the map
										Vertex v2 = step.trip.vertexList.get(i + 1);
										latitude = v2.getLatitude() * 1E6;
										longitude = v2.getLongitude() * 1E6;	
			        					        					
			        					GeoPoint gp2 = new GeoPoint(latitude.intValue(), longitude.intValue());
			        					        					
			        					LineOverlay lineOverlay = new LineOverlay(gp1, gp2, mapColor);
			        					mapView.getOverlays().add(lineOverlay);
									}
								}
									
			        					
			        			} else if (step.isCorrespondence) {
						        				        			
							double longitude = step.correspondence.longitude;
							double latitude = step.correspondence.latitude;
							
							if (longitude == 0 && latitude == 0) {
								// Unlike the departure branch, stationsMap is not checked for null
								// here, so a missing map throws and ends in the error dialog.
								Vertex station = ItineraryInput.stationsMap.get(step.correspondence.name);
								if (station != null) {
									longitude = station.getLongitude();
									latitude = station.getLatitude();
								} else {
									allStepsAreKnown = false;
									System.out.println("station wasn't found: "+step.correspondence.name);
								}
							}
							
							if (longitude != 0 && latitude != 0) {
								
								// convert to microdegrees for display in the map
								latitude *= 1E6;
								longitude *= 1E6;
								
								GeoPoint gp = new GeoPoint((int) latitude, (int) longitude);
								Drawable correspDrawable = getResources().getDrawable(R.drawable.corresp);
								StepItemizedOverlay loc = new StepItemizedOverlay(correspDrawable, step.correspondence.name, mapColor);
			
								loc.addOverlay(new OverlayItem(gp, "Title", step.correspondence.name));
								mapView.getOverlays().add(loc);
							} else {
								allStepsAreKnown = false;
							}
							
			        	} else if (step.isArrival) {
			        		
							double longitude = 0;
							double latitude = 0;
							
							if (step.arrival.isStation) {
								
								longitude = step.arrival.longitude;
								latitude = step.arrival.latitude;
								
								// An arrival station that cannot be found leaves its coordinates
								// at zero, and the zero test below then marks the steps as
								// incomplete.
								if (longitude == 0 && latitude == 0) {
									Vertex station = ItineraryInput.stationsMap.get(step.arrival.name);
									if (station != null) {
										longitude = station.getLongitude();
										latitude = station.getLatitude();
									} else {
										System.out.println("station wasn't found: "+step.arrival.name);
									}
								}
							} else {
								// Try to get the point from the address
								Geocoder geocoder = new Geocoder(this, Locale.FRANCE);
								List<Address> addresses = null;
								try {
									String address = formatParisAddress(step.arrival.name);
									addresses = geocoder.getFromLocationName(address , 1);
								} catch (IOException e) {
									e.printStackTrace();
								}
								
								if (null != addresses && !addresses.isEmpty()) {
									Address recherche = addresses.get(0);
									latitude = recherche.getLatitude();
									longitude = recherche.getLongitude();
								} else {
									// Address not found
									// Display a dialog indicating the address not found and call finish() when dismissed
									if (step.arrival != null) {
										locationNotFound = step.arrival.name;
									}
									showDialog(LOCALISATION_NOT_FOUND);
								}
							}
								
							if (longitude != 0 && latitude != 0) {
				        			
								// convert to microdegrees for display in the map
								latitude *= 1E6;
								longitude *= 1E6;
								
			        			fullModeArrGeoPoint = new GeoPoint((int) latitude, (int) longitude);
								
								Drawable arrivalDrawable = getResources().getDrawable(R.drawable.endflag);
								StepItemizedOverlay loc = new StepItemizedOverlay(arrivalDrawable, step.arrival.name, mapColor);
			
								loc.addOverlay(new OverlayItem(fullModeArrGeoPoint, "Title", step.arrival.name));
								mapView.getOverlays().add(loc);
							} else {
								allStepsAreKnown = false;
							}
			        	}
						}
					}
					
					GeoPoint depGoToGeoPoint = null;
					GeoPoint arrGoToGeoPoint = null;
					
					// Reads the fourth parsed step, index 3, as the first trip, so full mode needs
					// at least four steps; a shorter list throws here and ends in the error
					// dialog.
					Step firstTrip = ItineraryInput.parsedSteps.get(3);
										
					if (firstTrip.isTrip) {
						if (firstTrip.trip.vertexList != null && firstTrip.trip.vertexList.size() >= 1) {
							
							Vertex v1 = firstTrip.trip.vertexList.get(0);
							
							// convert to microdegrees for display in the map
							Double latitude = v1.getLatitude() * 1E6;
							Double longitude = v1.getLongitude() * 1E6;	
							
							depGoToGeoPoint = new GeoPoint(latitude.intValue(), longitude.intValue());
						}
					}
					
					// Reads the step three places from the end as the last trip, mirroring the
					// fixed offset used for the first trip; with fewer than three steps the index
					// is negative and throws.
					Step lastTrip = ItineraryInput.parsedSteps.get(ItineraryInput.parsedSteps.size() - 3);
					
					
					List<Vertex> vertexList = null;
					if (lastTrip.isTrip) {
						vertexList = lastTrip.trip.vertexList;
					}
					
					if (vertexList != null && vertexList.size() >= 1) {
						
						// convert to microdegrees for display in the map
						int lastVertexIndex = vertexList.size() - 1;
						Vertex v2 = vertexList.get(lastVertexIndex);
						Double latitude = v2.getLatitude() * 1E6;
						Double longitude = v2.getLongitude() * 1E6;	
											
						arrGoToGeoPoint = new GeoPoint(latitude.intValue(), longitude.intValue());
	        		}
					
	        		// Links the departure flag to the first station of the first trip only when
	        		// the two points differ; if either point is missing, the user is warned.
	        		if (fullModeDepGeoPoint != null && depGoToGeoPoint != null) {
	        			if (!fullModeDepGeoPoint.equals(depGoToGeoPoint)) {
			        		LineOverlay lineOverlay = new LineOverlay(fullModeDepGeoPoint, depGoToGeoPoint, mapColor);
	    					mapView.getOverlays().add(lineOverlay);
	    					
	    					Drawable goToDrawable = getResources().getDrawable(R.drawable.go);
	    					StepItemizedOverlay loc = new StepItemizedOverlay(goToDrawable, firstTrip.trip.departure, mapColor);
	    		
	    					loc.addOverlay(new OverlayItem(depGoToGeoPoint, "Title", firstTrip.trip.departure));
	    					mapView.getOverlays().add(loc);
	        			}
	        		} else {
	        			allStepsAreKnown = false;
	        		}
	        		
					// Same link for the arrival flag and the last station of the last trip.
					if (fullModeArrGeoPoint != null && arrGoToGeoPoint != null) {
						if (!fullModeArrGeoPoint.equals(arrGoToGeoPoint)) {
		        			LineOverlay lineOverlay = new LineOverlay(fullModeArrGeoPoint, arrGoToGeoPoint, mapColor);
		        			mapView.getOverlays().add(lineOverlay);
		        			
		        			Drawable goToDrawable = getResources().getDrawable(R.drawable.go);
		    				StepItemizedOverlay loc = new StepItemizedOverlay(goToDrawable, lastTrip.trip.arrival, mapColor);
		    		
		    				loc.addOverlay(new OverlayItem(arrGoToGeoPoint, "Title", lastTrip.trip.arrival));
		    				mapView.getOverlays().add(loc);
						}
	        		} else {
	        			allStepsAreKnown = false;
	        		}
	        		
	        		// Uses a wider zoom than single mode so more of the route is in view; the map
	        		// centres on the departure, or on the arrival if there is no departure.
	        		mapController.setZoom(15);
					if (fullModeDepGeoPoint != null) {
	        			mapController.animateTo(fullModeDepGeoPoint);
	        		} else if (fullModeArrGeoPoint != null) {
	        			mapController.animateTo(fullModeArrGeoPoint);
	        		}
					
					// Shown after drawing, so the warning sits over a map that may be only partly
					// drawn; dismissing it keeps the activity open.
					if (!allStepsAreKnown) {
						showDialog(WARN_STEP_UNKNOWN);
					}
				}			        								
	        }
		} catch (Throwable e) {
			generateBugReport(e);
        	showDialog(ERROR_DIALOG);
		}
	}
	
	
	private List<Vertex> getVertexListBetween(Vertex departure, Vertex arrival, String direction) {

		List<Vertex> toReturn = new ArrayList<Vertex>();
		toReturn.add(departure);
		
		
		Vertex vertex = departure;

		// follow the edges going in the given direction until the arrival is reached
		while (vertex != null && !vertex.equals(arrival)) {

			Vertex next = null;
			for (Edge edge : vertex.getAdjacencies()) {
				List<String> directionsList = edge.getDirectionsList();
				
				if (directionsList != null && 
					new DirectionsList(directionsList).contains(direction)) {

					// A target missing from stationsMap is logged and not added, and the walk
					// stops there because the next vertex is null.
					next = ItineraryInput.stationsMap.get(edge.getTarget());
					if (next == null) {
						Log.e("StepMapActivity", "Could not get vertex: " + edge.getTarget());
					} else {
						toReturn.add(next);
					}
					break;
				}
			}
			vertex = next;
		}
		
		return toReturn;
	}


	/**
	 * Create a menu based on the current display mode.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		boolean res;
		
		// In full mode the menu offers moving to the arrival or the departure; in other modes the
		// default menu is used.
		if (MAP_MODE_FULL.equals(mapMode)) {
			menu.add(0, MOVE_TO_ARRIVAL, 0, getString(R.string.moveToArrival));
			menu.add(0, MOVE_TO_DEPARTURE, 0, getString(R.string.moveToDeparture));
			res = true;
		} else {
			res = super.onCreateOptionsMenu(menu);
		}
		
		return res;
	}
	
	/**
	 * Handle interaction with the menu elements
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		
		switch (item.getItemId()) {
			case MOVE_TO_DEPARTURE:
				// Does nothing if that end point could not be located.
				if (fullModeDepGeoPoint != null && mapController != null) {
					mapController.animateTo(fullModeDepGeoPoint);
				}
				res = true;
				break;
			case MOVE_TO_ARRIVAL:
				if (fullModeArrGeoPoint != null && mapController != null) {
					mapController.animateTo(fullModeArrGeoPoint);
				}
				res = true;
				break;
			default:
				res = false;
			}

		return res;
	}
	

	/**
	 * Required method for map
	 * @see com.google.android.maps.MapActivity#isRouteDisplayed()
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
    	
		Dialog dialog;
		switch (id) {
		case LOCALISATION_NOT_FOUND:
			
			String locNotFound = "";
			if (locationNotFound != null) {
				locNotFound = locationNotFound;
			}
			dialog = new AlertDialog.Builder(StepMapActivity.this)
			.setTitle(R.string.localisationNotFound)
			.setMessage(locNotFound)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					finish();
				}
			})
			.create();
			
			break;
		case ERROR_DIALOG:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.unexpectedErrorMsg)
				.setMessage(R.string.sendBugMessage)
				.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				})
				.setNegativeButton(getString(R.string.sendButton), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String emailBody= "";
						// An empty report gives an empty mail body.
						if (errorReport == null || "".equals(errorReport)) {
							// do nothing
						} else {
							emailBody= errorReport;
						}
						
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
						emailIntent.setType("text/plain");  
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"bugs@mail.example"});  
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "BugReport");  
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);  
						startActivity(Intent.createChooser(emailIntent, "Email"));
						// Finishes right after starting the chooser, so the map closes whether or
						// not a mail is sent.
						finish();
					}
				}).create();
			break;
		
		case WARN_STEP_UNKNOWN:
			dialog = new AlertDialog.Builder(StepMapActivity.this)
			.setMessage(R.string.warnStepUnknown)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// only dismisses the warning
				}
			})
			.create();
			
			break;		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
	
		return dialog;
	}
	
	public static String formatParisAddress(String address) {
		
		String res = address;
		// The address must not be null; the check is case sensitive, so lowercase "paris" is left
		// unchanged.
		if (address.contains("PARIS")) {
			if (address.contains("EME")) {
				// Replaces "PARIS-" followed by any two characters and "EME" with plain "Paris";
				// for example "PARIS-15EME" becomes "Paris". Other text is left unchanged.
				res = address.replaceAll("PARIS-..EME", "Paris");
			}
		}
		
		return res;
	}
	
	private void generateBugReport(String report) {
		
		addVersionBugReport();
		
		errorReport += report+"\n";
	}

	/**
	 * Appends to the existing report, so each call adds the version line again along with the
	 * exception class, message, cause and full stack trace.
	 */
	private void generateBugReport(Throwable e) {

		addVersionBugReport();
		
		errorReport += e.getClass()+"\n";
		errorReport += "Msg: "+e.getMessage()+"\n";
		errorReport += "Cause: "+e.getCause()+"\n";
		StackTraceElement[] stack = e.getStackTrace();
		for (StackTraceElement elem : stack) {
			errorReport += elem.toString()+ "\n";
		}
	}

	/**
	 * Adds the package versionCode to the report; if the lookup fails, the failure is only logged
	 * and the report has no version line.
	 */
	private void addVersionBugReport() {

		PackageManager manager = getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(getPackageName(), 0);
			errorReport += "Version: "+ info.versionCode + "\n";
		} catch (PackageManager.NameNotFoundException e1) {
			Log.e("Check", e1.getMessage(), e1);
		} catch (Exception e) {
			Log.e("Check", e.getMessage(), e);
		}
	}
	
	/**
	 * 
	 * This subclass recreates the contains() method of its superclass; it makes a "simplified"
	 * comparison between the provided String and the one in the DirectionsList object.
	 */
	class DirectionsList extends ArrayList<String> {

		/**
		 * Copies the given list so that contains() can be changed without altering the edge's own
		 * list.
		 */
		public DirectionsList(List<String> list) {
			super(list);
		}


		@Override
		public boolean contains(Object object) {

			// Each direction is reduced with VertexMap.stripToSimple before comparing, so
			// differences it removes do not prevent a match.
			String stObject = VertexMap.stripToSimple((String)object);

			boolean toReturn = false;
			
			for (int i = 0; i < this.size(); i++) {
				String st = this.get(i);
				String strippedSt = VertexMap.stripToSimple(st);
				
				// Matches when the stripped requested direction contains the stripped entry as a
				// substring, not by equality, so a short entry can match several directions.
				if (stObject.contains(strippedSt)) {
					toReturn = true;
				}
			}
			
			return toReturn;
		}

	}
}
