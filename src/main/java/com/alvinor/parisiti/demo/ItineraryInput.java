/*
 * Collects an itinerary query and starts OnlineItinerary or OfflineItinerary with it as string
 * extras: departure and arrival text, each with its own type spinner, plus network, travel-type,
 * date-start, time and online/offline choices. The type spinners can also fill a field from a
 * reverse-geocoded location fix, from a postal contact, or from a favorite stored through
 * DbAdapter. Blocking work runs on plain threads that post their results through one Handler to
 * the UI thread, where dialogs open by id via showDialog. dbAdapter is open between onStart and
 * onStop, and the location objects and contact cache survive a rotation.
 */
package com.alvinor.parisiti.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Contacts;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.alvinor.parisiti.demo.dijkstra.VertexMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ItineraryInput extends Activity {
	
	/**
	 * Intent action used twice: isBarCodeIntentAvailable checks that some installed app answers
	 * it, and recommendByQrCode starts that app.
	 */
	private static final String ZXING_ENCODE_ACTION = "com.google.zxing.client.android.ENCODE";
	/**
	 * Text handed to the encoder app by recommendByQrCode, so the QR code it shows carries this
	 * market search.
	 */
	private static final String MARKET_URI_PARISITI_DEMO = "market://search?q=pname:com.alvinor.parisiti.demo";
	
	/**
	 * Values sent as the "type1"/"type2" extras; getTypeValue maps spinner positions 0 to 4 to
	 * these, and launchItinerary turns gps and contact into adresse before sending.
	 */
	private static final String STATION_KEYWORD = "station";
	private static final String ADRESSE_KEYWORD = "adresse";
	private static final String LIEU_KEYWORD = "lieu";
	private static final String GPS_KEYWORD = "gps";
	private static final String CONTACT_KEYWORD = "contact";
	/**
	 * Values for the "reseau" extra, chosen by reseauSpin position in getReseauValue. RESEAU_NULL
	 * is also sent as the id1/id2 extras.
	 */
	private static final String RESEAU_NULL = "null";
	private static final String RESEAU_FERRE = "ferre";
	private static final String RESEAU_BUSTRAM = "bustram";

	
	private static final String BLANK = "";
	
	/**
	 * Keys of the single saved departure/arrival pair written by the "save" menu item and read
	 * back by the "set" item, both in the PARIS_ITI_PREFS preferences file.
	 */
	private static final String PREF_DEP_KEY = "prefDepKey";
	private static final String PREF_ARR_KEY = "prefArrKey";
	public static final String PARIS_ITI_PREFS = "ParisItiPrefs";
	/**
	 * Values of favoriteKind, telling the favorite dialog, its OK handler and onActivityResult
	 * which side (departure or arrival) to read or fill.
	 */
	private static final int FAVORITE_DEPARTURE_KIND = 0;
	private static final int FAVORITE_ARRIVAL_KIND = 1; 
	/**
	 * Request code for FavoritesListActivity; onActivityResult only reacts to this code.
	 */
	private static final int PICK_FAVORITE = 0;
    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog once per activity instance and
     * reuses it, so any text that changes between opens must be set in onPrepareDialog.
     */
    static final int MISSING_DIALOG_ID = 1;
    static final int TIME_DIALOG_ID = 0;
    static final int WAITING_GPS_ID = 2;
    static final int WAITING_DIALOG = 4;
    static final int ERROR_DIALOG = 5;
    static final int ENABLE_LOCATION_ID = 3;
    static final int DELETE_ID = 6;
    static final int UPGRADE_GMAPS_DIALOG = 7;
    static final int INACCURATE_ADDRESS_DIALOG = 8;
    static final int EXPIRED_DIALOG = 9;
    static final int FAVORITE_SAVE_DIALOG = 10;
    static final int SHARE_APP_DIALOG = 11;
    /**
     * Options-menu item ids. They sit in a separate id space from the dialog ids, so equal values
     * such as 10 and 11 do not clash; each switch only sees its own kind.
     */
    static final int SAVE_PREF_STATIONS = 10;
    static final int SET_PREF_STATIONS = 11;
    static final int SWITCH_PREF_STATIONS = 12;
    static final int CLEAR_PREF_STATIONS = 13;
    static final int SHARE_APP = 14;
    static final int BUY_UNLIMITED = 15;
    
    /**
     * Message for ENABLE_LOCATION_ID. It is set just before each showDialog, and onPrepareDialog
     * copies it into the cached dialog, because that dialog is built only once.
     */
    private String enableLocationMsg  = BLANK; 
    
    /**
     * Static station data that this class only reads. The list feeds autocompletion, and the map
     * is used as a lookup to tell station names from typed addresses in inputContainsAddress.
     */
    public static VertexMap stationsMap = new VertexMap();
    public static List<String> stationsList = new ArrayList<String>();
    /**
     * Each field gets its own adapter over the same list, so filtering while typing in one field
     * does not change the suggestions shown for the other.
     */
    private ArrayAdapter<String> dAdapter;
    private ArrayAdapter<String> aAdapter;
    private DbAdapter dbAdapter;
    /**
     * Postal contacts loaded and sorted on the first contact pick, then reused for later picks and
     * across rotations; null means they have not been loaded yet.
     */
    private List<ContactHolder> contactsList;
	private MyLocationListener locationListener;
    
    /**
     * Search time as 24-hour hour and minute. They start at the current time and are changed by
     * the time picker; launchItinerary sends them unpadded.
     */
    private int mHour;
    private int mMinute;
    
    private Handler handler;
    
    /**
     * Static so that answering "No" to the Maps upgrade prompt holds for the rest of the process,
     * even when this activity is recreated.
     */
    private static boolean dontUpgradeGmaps = false;

	private Spinner type1Spin;
	private Spinner type2Spin;
	
	private Button saveDepartureFavorite;
	private Button saveArrivalFavorite;
		
	private Spinner reseauSpin;
	private Spinner travelTypeSpin;
	private Spinner dateStartSpin;
	private TextView time;
	
	private AutoCompleteTextView departTV;
	private AutoCompleteTextView arrivalTV;
	
	private RadioButton radioOnline;
	private RadioButton radioOffline;
	
	/**
	 * Set to the departure or arrival kind before the save-favorite dialog or the favorites picker
	 * opens, and read once it closes.
	 */
	private int favoriteKind;
	
	/**
	 * The type spinner that started the current location search; cancelling the waiting dialog
	 * moves it back to position 0.
	 */
	private Spinner waitingGpsSpinner;
	
	public static List<Step> parsedSteps;
	
	private LocationManager locationManager;
	private Criteria criteria;
	
	/**
	 * Lower-case street words, each ending in a space so that only whole words match: "rue "
	 * matches "12 rue x" but not "ruelle". inputContainsAddress tests input that starts with one
	 * of them, or holds one right after a blank.
	 */
	private final String[] addressIndicator = new String[] { "rue ", "bd ", "boulevard ", "allée ", "allee ", "impasse ", "route ", "chemin ", "quai ", "place ", "pl ", "passage ", "villa ", "avenue ", "square ", "cour "};
	private String errorMsg;
	/**
	 * Bug-report text that generateBugReport keeps appending to; the error dialog's send button
	 * mails whatever has built up.
	 */
	private String errorReport = "";
	
    /**
     * Created on first use with the France locale, and shared by the reverse lookup for location
     * fixes and by the uniqueness check in isAddressUnique.
     */
    private Geocoder geocoder = null;

    // the callback received when the user "sets" the time in the dialog
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            // launchItinerary reads mHour and mMinute when the search starts; the label is
            // refreshed here so it shows what will be sent.
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMinute = minute;
                updateDisplay();
            }
        };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before any findViewById, and handler is created
        // here on the UI thread so posts from worker threads run on it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.itinerary);
        
        handler = new Handler();
        
        // Database management
        dbAdapter = new DbAdapter(this);
           
        // Check if the activity has been destroyed by an orientation change in order
        // to retrieve the LocationManager and LocationListener used for GPS location
        ChangeOrientationObjects retainedObjects = (ChangeOrientationObjects)getLastNonConfigurationInstance();
        // Present only after a configuration change. It restores the location manager, criteria,
        // listener and contact cache so that a rotation does not reload contacts or lose a pending
        // Cancel.
        if(retainedObjects != null) {
        	locationManager = retainedObjects.locationManager;
        	locationListener = retainedObjects.locationListener;
        	criteria = retainedObjects.criteria;
        	contactsList = retainedObjects.contactsList;
        }
        
        // Empty adapter used when the selected type is not a station
        final ArrayAdapter<String> emptyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, new String[0]);
        
    	// Departure AutoCompleteTextView management
        departTV = (AutoCompleteTextView) findViewById(R.id.departureTV);
        // A long press empties the field; returning true keeps the default long-press handling
        // from running as well.
        departTV.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
            	departTV.setText(BLANK);
            	return true;
            }
        });
        // Set favorite departure
        saveDepartureFavorite = (Button) findViewById(R.id.favoriteDeparture);
        saveDepartureFavorite.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	favoriteKind = FAVORITE_DEPARTURE_KIND;
            	showDialog(FAVORITE_SAVE_DIALOG);
            }
        });
        
    	// Arrival AutoCompleteTextView management
        arrivalTV = (AutoCompleteTextView) findViewById(R.id.arrivalTV);
           
	    // Autocompletion only exists when stations are loaded; otherwise dAdapter and aAdapter
	    // stay null, which the spinner listeners check before restoring them.
	    if(stationsList != null && !stationsList.isEmpty()) {
			dAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, stationsList);
			departTV.setAdapter(dAdapter);
			aAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, stationsList);
			arrivalTV.setAdapter(aAdapter);
	    }
	    
        arrivalTV.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
            	arrivalTV.setText(BLANK);
            	return true;
            }
        });
        // Set favorite arrival
        saveArrivalFavorite = (Button) findViewById(R.id.favoriteArrival);
        saveArrivalFavorite.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	favoriteKind = FAVORITE_ARRIVAL_KIND;
            	showDialog(FAVORITE_SAVE_DIALOG);
            }
        });
        
    	// Type1 spinner management
        type1Spin = (Spinner) findViewById(R.id.spinner1);
        // Spinner positions of R.array.types are read as numbers throughout: 0 station, 1 adresse,
        // 2 lieu, 3 GPS, 4 contact, 5 favorite.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.types, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        type1Spin.setAdapter(adapter);
        
        // The listener also runs when code calls setSelection with a new position, for example
        // when a GPS or contact result moves the spinner to 1, which only swaps the adapter. A
        // choice runs again only when the position changes.
        type1Spin.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Manage autocomplete popup list for station
            	if(position != 0) {
            		departTV.dismissDropDown();
            		departTV.setAdapter(emptyAdapter);
            	} else {
            		if(dAdapter != null)
            			departTV.setAdapter(dAdapter);
            	}
                // GPS clears the field first; the address found later is written into it and the
                // spinner moves to adresse.
                if(position == 3) { //GPS
					departTV.setText(BLANK);
					startListenLocation(departTV, type1Spin);
			    } else if(position == 4) { //CONTACT
			    	// Any failure while starting the contact load ends in the error dialog, with
			    	// the throwable's message kept in errorMsg and its details added to the bug
			    	// report.
			    	try {
			    		chooseContact(departTV, type1Spin);
			    	} catch(Throwable e) {
	        			if(e != null)
	        				errorMsg = e.getMessage() + "\n" + e.getCause();
	        			generateBugReport(e);
	        			showDialog(ERROR_DIALOG);
					}
			    } else if(position == 5) { // FAVORITE
			    	// Remembers the side before starting the picker, because onActivityResult only
			    	// gets the type and value back.
			    	favoriteKind = FAVORITE_DEPARTURE_KIND;
		    		startActivityForResult(new Intent(ItineraryInput.this, FavoritesListActivity.class), PICK_FAVORITE);
			    	
			    }
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}    	
        });
        type2Spin = (Spinner) findViewById(R.id.spinner2);
        // type2Spin reuses the type1 adapter, so both spinners list the same entries at the same
        // positions, which getTypeValue and the favorite type index rely on.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        type2Spin.setAdapter(adapter);
        
        type2Spin.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Manage autocomplete popup list for station
            	if(position != 0) {
            		arrivalTV.dismissDropDown();
            		arrivalTV.setAdapter(emptyAdapter);
            	} else {
            		if(aAdapter != null)
            			arrivalTV.setAdapter(aAdapter);
            	}
                if(position == 3) { //GPS
                	arrivalTV.setText(BLANK);
                	startListenLocation(arrivalTV, type2Spin);
			    }  else if(position == 4) { //CONTACT
			    	try {
			    		chooseContact(arrivalTV, type2Spin);
			    	} catch(Throwable e) {
	        			if(e != null)
	        				errorMsg = e.getMessage() + "\n" + e.getCause();
	        			generateBugReport(e);
	        			showDialog(ERROR_DIALOG);
					}
			    } else if(position == 5) { // FAVORITE
			    	favoriteKind = FAVORITE_ARRIVAL_KIND;
			    	startActivityForResult(new Intent(ItineraryInput.this, FavoritesListActivity.class), PICK_FAVORITE);
			    } 
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}    	
        });
        
    	// Network spinner management
        reseauSpin = (Spinner) findViewById(R.id.spinnerReseau);
        ArrayAdapter<CharSequence> reseauAdapter = ArrayAdapter.createFromResource(
                this, R.array.reseaux, android.R.layout.simple_spinner_item);
        reseauAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reseauSpin.setAdapter(reseauAdapter);
        // Default network is position 1, which getReseauValue sends as "ferre".
        reseauSpin.setSelection(1);
        
    	// TravelType spinner management
        travelTypeSpin = (Spinner) findViewById(R.id.spinnerTravelType);
        ArrayAdapter<CharSequence> travelTypeAdapter = ArrayAdapter.createFromResource(
                this, R.array.travelTypes, android.R.layout.simple_spinner_item);
        travelTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        travelTypeSpin.setAdapter(travelTypeAdapter);
        
    	// DateStart spinner management
        dateStartSpin = (Spinner) findViewById(R.id.spinnerDateStart);
        ArrayAdapter<CharSequence> dateStartAdapter = ArrayAdapter.createFromResource(
                this, R.array.dateStarts, android.R.layout.simple_spinner_item);
        dateStartAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateStartSpin.setAdapter(dateStartAdapter);
        
    	// Hour management
    	time = (TextView) findViewById(R.id.time);
 
        // get the current time
    	Calendar c = Calendar.getInstance(new Locale("FR", "FR"));
        c.setTime(new Date());

        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);
        
        // display the current time
        updateDisplay();
        
        ImageButton changeTime = (ImageButton) findViewById(R.id.changeTime);
            changeTime.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showDialog(TIME_DIALOG_ID);
            }
        });
        
        // RadioButton management
        radioOnline = (RadioButton) findViewById(R.id.radio_online);
        radioOffline = (RadioButton) findViewById(R.id.radio_offline);
        radioOnline.setChecked(true);
        radioOffline.setChecked(false);
        // One listener serves both radio buttons, so it reads radioOffline's state instead of the
        // isChecked argument. Offline hides the network and travel-type rows, though
        // launchItinerary still reads and sends their values.
        class DisableUnsupported implements CompoundButton.OnCheckedChangeListener {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(radioOffline.isChecked()) {
					findViewById(R.id.reseauLabel).setVisibility(View.GONE);
					reseauSpin.setVisibility(View.GONE);
					findViewById(R.id.travelTypeLabel).setVisibility(View.GONE);
					travelTypeSpin.setVisibility(View.GONE);
				} else {
					findViewById(R.id.reseauLabel).setVisibility(View.VISIBLE);
					reseauSpin.setVisibility(View.VISIBLE);
					findViewById(R.id.travelTypeLabel).setVisibility(View.VISIBLE);
					travelTypeSpin.setVisibility(View.VISIBLE);
				}
			}
        };
        DisableUnsupported disable = new DisableUnsupported();
        radioOffline.setOnCheckedChangeListener(disable);
        radioOnline.setOnCheckedChangeListener(disable);
        
        // Search button management
        Button button = (Button) findViewById(R.id.search);
        button.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		// Check.getCheck returns a count; zero or below opens the expired dialog instead
        		// of searching. The same count is shown by updateDemoLeft.
        		if (Check.getCheck(ItineraryInput.this) <= 0) {
        			showDialog(EXPIRED_DIALOG);
        			return;
        		}
       			// false: the address heuristics and geocoder checks run before the itinerary
       			// activity starts.
       			launchItineraryInBackground(false);
        	}
        });
        
        // Both calls run on each creation. The demo counter is refreshed again in onRestart so it
        // follows searches made from the next screen.
        checkGoogleMapsVersion();
        
        updateDemoLeft();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Built on the first showDialog for an id and cached by the activity; an unknown id
        // returns null.
        Dialog dialog;
        switch(id) { 
        case TIME_DIALOG_ID:
            dialog = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, true);
            break;
        case MISSING_DIALOG_ID:
            dialog = new AlertDialog.Builder(this)
            .setMessage(getString(R.string.missingCriteria))
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                 public void onClick(DialogInterface dialog, int whichButton)
                 {
                 }

            })
            .create();
            break;
        case WAITING_GPS_ID: {
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	progressDialog.setMessage(getString(R.string.waitGPSMsg));
        	progressDialog.setIndeterminate(true);
        	// Back cannot close this dialog; only its Cancel button does, which stops location
        	// updates and moves the spinner back to station. That selection restores the station
        	// adapter through the spinner listener.
        	progressDialog.setCancelable(false);
        	progressDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        		@Override
            	public void onClick(DialogInterface dialog, int which) {
        			if(locationManager != null && locationListener != null) {
        				locationManager.removeUpdates(locationListener);
        			}
        			if(waitingGpsSpinner != null) {
        				waitingGpsSpinner.setSelection(0, true);
        			}
        		}
            });
        	dialog = progressDialog;
        	break;
        }
        case ENABLE_LOCATION_ID: 	
        	// Falls back to the general "enable location" text when startListenLocation has not
        	// set a message.
        	if(enableLocationMsg == null || BLANK.equals(enableLocationMsg))
        		enableLocationMsg = getString(R.string.enableLocation);
            dialog = new AlertDialog.Builder(this)
        	.setMessage(enableLocationMsg)
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                 public void onClick(DialogInterface dialog, int whichButton)
                 {
                 }

            })
            .create();
        	break;
        case WAITING_DIALOG: {
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	progressDialog.setMessage(getString(R.string.waitingMsg));
        	progressDialog.setIndeterminate(true);
        	progressDialog.setCancelable(true);
        	dialog = progressDialog;
        	break;
        }
        case ERROR_DIALOG:
        	// Both buttons finish the activity; "send" first opens a mail chooser with the
        	// accumulated errorReport as a plain-text body.
        	dialog = new AlertDialog.Builder(this)
             .setTitle(R.string.unexpectedErrorMsg)
             .setMessage(R.string.sendBugMessage)
             .setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
            	{
                 public void onClick(DialogInterface dialog, int whichButton)
                 {
                	 finish();
                 }

            }).setNegativeButton(getString(R.string.sendButton), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String body = BLANK;
					if(errorReport != null && !BLANK.equals(errorReport))
						body = errorReport;
					
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "bugs@mail.example" });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "BugReport");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
					startActivity(Intent.createChooser(emailIntent, "Email"));
					finish();
				}
			}).create();
             break;
        case UPGRADE_GMAPS_DIALOG:
        	dialog = new AlertDialog.Builder(this)
        	.setMessage(getString(R.string.upgradeGoogleMaps))
        	.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.google.android.apps.maps"));
					startActivity(i);
				}
			}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only stops the prompt for later checks in this process; the static flag is
					// not saved.
					dontUpgradeGmaps = true;
				}
			})
			.create();
        	break;
        case INACCURATE_ADDRESS_DIALOG:
        	dialog = new AlertDialog.Builder(this)
        	.setMessage(getString(R.string.inaccurateAddress))
        	.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Relaunches with the bypass flag, which skips both the address-word check and
					// the geocoder check, so the typed text is sent as it is.
					launchItineraryInBackground(true);
				}
			}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Nothing more to do
				}
			})
			.create();
        	break;
        case EXPIRED_DIALOG:
        	dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.expiredDialogTitle)
            .setMessage(R.string.expiredDialogMessage)
            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// "Yes" opens a market search; "No" closes this screen, since no search is
					// possible when the count is used up.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.alvinor.parisiti"));
					startActivity(i);
				}
			}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			})
			.create();
        	break;
        case FAVORITE_SAVE_DIALOG: {
        	LayoutInflater factory = LayoutInflater.from(this);
        	// Inflated once with the dialog; onPrepareDialog refills its fields before each
        	// showing.
        	final View saveFavoriteView = factory.inflate(R.layout.savefavorite, null);
            
        	dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.newfavorite)
            .setView(saveFavoriteView)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    /* User clicked OK: save the favorite if every field is filled */
                	TextView titleTV = (TextView)saveFavoriteView.findViewById(R.id.title);
                	String title = titleTV.getText().toString();
                	TextView valueTV = (TextView)saveFavoriteView.findViewById(R.id.value);
                	String value = valueTV.getText().toString();
                	// The stored type is the spinner position, not a keyword, so onActivityResult
                	// can give it straight back to setSelection. typeIndex stays -1 only if
                	// favoriteKind holds neither known value.
                	int typeIndex = -1;
                	if(favoriteKind == FAVORITE_DEPARTURE_KIND)
                		typeIndex = type1Spin.getSelectedItemPosition();
                	else if(favoriteKind == FAVORITE_ARRIVAL_KIND)
                		typeIndex = type2Spin.getSelectedItemPosition();
                		
                	// A favorite is saved only when both title and value are non-empty; otherwise
                	// a short toast asks for the missing field and nothing is stored.
                	if(title != null && !BLANK.equals(title) &&
                			value != null && !BLANK.equals(value) &&
                			typeIndex != -1) {
                		dbAdapter.createFavorite(title, typeIndex, value);
                	} else {
                		 Toast.makeText(ItineraryInput.this, getString(R.string.emptyfield), Toast.LENGTH_SHORT).show();
                	}
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .create();
        	break;
        }
        case SHARE_APP_DIALOG:
        	String[] sharingMethods;
        	// Whether the QR option is offered is decided when the dialog is first built, so the
        	// list stays as it is for this activity instance.
        	if(isBarCodeIntentAvailable()) {
        		sharingMethods = new String[] { getString(R.string.recommendAppByMail), getString(R.string.recommendAppByQRCode) };
        	} else {
        		sharingMethods = new String[] { getString(R.string.recommendAppByMail) };
        	}
        	dialog = new AlertDialog.Builder(this)
        	.setTitle(getString(R.string.chooseSharingMethod))
        	.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {}
			})
			.setItems(sharingMethods, new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int which) {
        	        // which follows the list order above: 0 is mail and 1 is QR code, which only
        	        // exists when an encoder app was found.
        	        if(which == 0) {
        	        	recommendByMail();
        	        } else if(which == 1) {
        	        	recommendByQrCode();
        	        }
        	          		
        	    }
        	}).create();
        	break;
        default:
            dialog = null;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
     // Runs before every showing of a cached dialog, so per-use content goes here rather than in
     // onCreateDialog.
     switch (id) {
        case FAVORITE_SAVE_DIALOG:
        	final TextView typeTV = (TextView)dialog.findViewById(R.id.type);
        	final EditText titleTV = (EditText)dialog.findViewById(R.id.title);
        	final EditText valueTV = (EditText)dialog.findViewById(R.id.value);
        	// The title starts empty each time, while the type label and value come from the
        	// side's current spinner choice and text.
        	titleTV.setText(BLANK);
        	
        	if(favoriteKind == FAVORITE_DEPARTURE_KIND) {
        		typeTV.setText( (String)type1Spin.getSelectedItem() );
        	
        		String alreadyTyped  = departTV.getText().toString();
        		if(alreadyTyped != null) {
        			valueTV.setText(alreadyTyped);
        		} else {
        			valueTV.setText(BLANK);
        		}
        	} else if(favoriteKind == FAVORITE_ARRIVAL_KIND) {
        		typeTV.setText( (String)type2Spin.getSelectedItem());
				
        		String alreadyTyped  = arrivalTV.getText().toString();
				if(alreadyTyped != null) {
					valueTV.setText(alreadyTyped);
				} else {
        			valueTV.setText(BLANK);
        		}
			}
        	break;
        case ENABLE_LOCATION_ID:
        	// The dialog is kept between opens: its text follows the current advice.
        	((AlertDialog)dialog).setMessage(enableLocationMsg);
        	break;
        }
    }
    
    private boolean checkInputContainsAddress(String nameValue, final Spinner spinner, final boolean departure) {
		// A side typed as anything but adresse (position 1) whose text looks like a street address
		// gets a question dialog instead of a search. True is returned so the caller stops and the
		// choice relaunches the search.
		if(inputContainsAddress(nameValue) && spinner.getSelectedItemPosition() != 1) {
			final String depOrArrival = departure ? getString(R.string.depSeemsLikeAddress) : getString(R.string.arrSeemsLikeAddress); 
			// Called from the search worker thread, so the dialog is built and shown from a
			// Runnable posted to the UI thread.
			handler.post(new Runnable(){
				public void run() {
					AlertDialog dialog = new AlertDialog.Builder(ItineraryInput.this)
					.setMessage(depOrArrival + getString(R.string.seemsLikeAddress))
					.setPositiveButton(getString(R.string.yes),
				            new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                	// "Yes" marks the side as adresse and searches again without
				                	// bypass, so the other side is still checked; "No" searches
				                	// with bypass, which also skips the geocoder check.
				                	spinner.setSelection(1);
				                	launchItineraryInBackground(false);
				                }
				            })
				    .setNegativeButton(getString(R.string.no),
				            new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                	launchItineraryInBackground(true);
				                }
				            })
				    .create();
					dialog.setOwnerActivity(ItineraryInput.this);
					dialog.show();
				}
			});
			return true;
		}
		return false;
    }
    
    private boolean inputContainsAddress(String nameValue) {
    	// Station names are looked up by their exact typed text, and only non-stations are
    	// scanned. Example: "avenue foch" starts with "avenue ", and "12 rue x" holds " rue ", so
    	// both count as addresses unless that exact text is a station key.
    	String input = nameValue.toLowerCase();
    	if(stationsMap.get(nameValue) == null) { //It means it is not a station
    		for(String indic : addressIndicator) {
    			String indicBlankPrefix = " "+indic;
    			if(input.startsWith(indic) || input.contains(indicBlankPrefix)) { // Input starts with an address word, or contains it after a blank
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
    // Shows the chosen time as HH:mm
    private void updateDisplay() {
        // Builds HH:mm with zero-padding: hour 9, minute 5 shows "09:05".
        this.time.setText(
            new StringBuilder().append(pad(mHour)).append(":")
                    .append(pad(mMinute)));
    }

    /** Converts the incoming integer into a
     *  string, and prepends a "0" if the integer is less than 10 */
    private static String pad(int c) {
        // Only values below 10 get a leading zero: 7 gives "07", 12 gives "12". A negative value
        // would also get a "0" in front.
        return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
    }
    
    private void setCurrentAddressToTextView(final Location location, final TextView tView, final Spinner spinner) {
    	// The blocking lookup runs on its own thread; the form is updated on the UI thread.
    	new Thread(new Runnable(){
    		public void run() {
    			final List<Address> myAddresses = getCurrentAddresses(location);
    			handler.post(new Runnable(){
    				public void run() {
				        // Uses only the first match, written as its first address line plus the
				        // locality. Moving the spinner to 1 then has the search treat the text as
				        // an address.
				        if(myAddresses != null && !myAddresses.isEmpty()) {
					        Address myAddress = myAddresses.get(0);
					        String myPos = myAddress.getAddressLine(0) + " " + myAddress.getLocality();
					        System.out.println("address setcurrentAdress: " + myPos);
	        
					        tView.setText(BLANK);
					        tView.setText(myPos);
					        spinner.setSelection(1, true);
				        } else {
				        	// With no address found, the spinner goes back to station, so choosing
				        	// GPS again starts a new search.
				        	spinner.setSelection(0, true);
				        }
				        // Closes the waiting dialog that startListenLocation opened before it
				        // asked for updates.
				        dismissDialog(WAITING_GPS_ID);
    				}
    			});
    		}
    	}).start();
    }
    
    private void startListenLocation(TextView tView, Spinner spin) {
		// Get the location manager
		if(locationManager == null)
			locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		if(locationManager != null) {
			if(criteria == null) {
				criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setCostAllowed(true);
				criteria.setPowerRequirement(Criteria.POWER_LOW);
			}
			String provider = locationManager.getBestProvider(criteria, true);
			if(provider == null) {
				// No location provider is enabled
				enableLocationMsg = getString(R.string.enableLocation);
				showDialog(ENABLE_LOCATION_ID);
			} else {
				// A non-GPS provider is used when GPS exists but is off; the advice dialog opens,
				// and the search still goes on with the other provider.
				if(!provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER) && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
					enableLocationMsg = getString(R.string.enableGPS);
					showDialog(ENABLE_LOCATION_ID);
				}
				
				waitingGpsSpinner = spin;
				showDialog(WAITING_GPS_ID);
				// A listener kept across a rotation calls back the screen that made it, so each
				// search gets a new one of this screen's, and the old one stops listening.
				if(locationListener != null)
					locationManager.removeUpdates(locationListener);
				locationListener  = new MyLocationListener();
				locationListener.setTextView(tView);
				locationListener.setSpinner(spin);
				// Requests updates at most every 1000 ms and every 10 m. Called on the UI thread,
				// so the callbacks arrive there; the listener stops updates after the first fix.
				locationManager.requestLocationUpdates(provider, 1000, 10, locationListener);
			}
		}
    }
    
    /**
     * Blocking reverse geocoder lookup for a single result, run from a worker thread. It returns
     * null for a null location or when the lookup throws IOException.
     */
    List<Address> getCurrentAddresses(Location currentLocation) {
    	 if (geocoder == null) {
             geocoder = new Geocoder(this, Locale.FRANCE);
         }
         List<Address> addresses = null;
         
         if(currentLocation != null) {
	         try {
	             addresses = geocoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
	         } catch (IOException e) {
	             e.printStackTrace();
	         }
         }
         return addresses;
    }
    
    /**
     * Listens for a single fix. It remembers which field and spinner to fill, stops the activity's
     * current listener on the first location, and hands that location to
     * setCurrentAddressToTextView.
     */
    private class MyLocationListener implements LocationListener {
    	private TextView tView;
    	private Spinner spinner;
    	
    	public void setTextView(TextView tView) {
    		this.tView = tView;
    	}
    	
    	public void setSpinner(Spinner spinner) {
    		this.spinner = spinner;
    	}
    	
		@Override
		public void onLocationChanged(Location location) {
			 if(locationManager != null && locationListener != null) {
				 locationManager.removeUpdates(locationListener);
			 }
			 setCurrentAddressToTextView(location, tView, spinner);
		}

		@Override
		public void onProviderDisabled(String provider) {			
		}

		@Override
		public void onProviderEnabled(String provider) {			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {			
		}
    }
    
    private class ChangeOrientationObjects {
    	
    	/**
    	 * Plain holder passed from onRetainNonConfigurationInstance to
    	 * getLastNonConfigurationInstance in the next onCreate.
    	 */
    	public ChangeOrientationObjects(Criteria criteria, MyLocationListener locationListener, LocationManager locationManager, List<ContactHolder> contactsList) {
			super();
			this.criteria = criteria;
			this.locationListener = locationListener;
			this.locationManager = locationManager;
			this.contactsList = contactsList;
		}

		public Criteria criteria;
    	public MyLocationListener locationListener;
    	public LocationManager locationManager;
    	public List<ContactHolder> contactsList;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenuInfo menuInfo) {
      menu.clear();
      // The menu is cleared first, then holds a single delete entry with id DELETE_ID.
      menu.add(0, DELETE_ID, 0, R.string.deleteMenu);
    }
    
    @Override
	public Object onRetainNonConfigurationInstance() {
		// The retained listener is kept only so that Cancel can stop it; startListenLocation
		// replaces it with one of the new activity.
		return new ChangeOrientationObjects(criteria, locationListener, locationManager, contactsList);
	}
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	updateDemoLeft();
    }
    
    /**
     * A contact's postal address with its display name and type label. toString is the row text of
     * the picker list, for example "Name (type)" followed by the address on the next line.
     */
    private class ContactHolder implements Comparable<ContactHolder> {
    	
    	public String type;

		public String name;

		public String address;
    	
    	@Override
		public String toString() {
			return name + " (" + type + ")" + "\n" + address;
		}
    	
    	@Override
		public int compareTo(ContactHolder other) {
    		// Sorts by name; when either name is null it falls back to comparing the full row
    		// text. Names are never null here, as chooseContact puts in a placeholder for blank
    		// ones.
    		if(name != null && other.name != null)
    			return name.compareTo(other.name);
    		
    		return toString().compareTo(other.toString());
		}
    }
    
    private void chooseContact(final TextView textView, final Spinner spinner) {
    	// Opens the waiting dialog on the UI thread; the worker thread below closes it through the
    	// handler once the list is ready.
    	showDialog(WAITING_DIALOG);
		Thread getContactsThread = new Thread(new Runnable() {
			public void run() {
				try {		
					// Selects contact methods of postal kind through the legacy Contacts provider;
					// each row gives address text, a type code and a person id.
					String where = Contacts.ContactMethodsColumns.KIND+" == "+Contacts.KIND_POSTAL;
					// Cursor of contact methods holding a postal address
					Cursor addressCursor = getContentResolver().query(Contacts.ContactMethods.CONTENT_URI, null, where, null, null);
					startManagingCursor(addressCursor);
					
					// The contact rows are read only when no cache exists, but the address cursor
					// is queried on every call.
					if(contactsList == null) {
						contactsList = new ArrayList<ContactHolder>();
						if (addressCursor.moveToFirst()) {
							int postalAddress = addressCursor.getColumnIndexOrThrow(Contacts.ContactMethods.DATA);
							int postalType = addressCursor.getColumnIndexOrThrow(Contacts.ContactMethods.TYPE);
							int personID = addressCursor.getColumnIndexOrThrow(Contacts.ContactMethods.PERSON_ID);
							
							do {
								//Retrieving address, type and person name
								String address = addressCursor.getString(postalAddress);
								String type = addressCursor.getString(postalType);
								String id = addressCursor.getString(personID);
								
								// One people query per address row, to fetch the owner's name.
								// Rows whose person is not found are left out of the list.
								String where2 = "people._id=="+id;
								Cursor pContacts = getContentResolver().query(Contacts.People.CONTENT_URI, null, where2, null, null); 
								if(pContacts.moveToFirst()) {
									String name = pContacts.getString(pContacts.getColumnIndexOrThrow(Contacts.PeopleColumns.NAME));
									if(name == null || BLANK.equals(name))
										name = getString(R.string.noNameContact);
									
									ContactHolder contact = new ContactHolder();
									contact.name = name;
									contact.address = address;
									try {
										// The type column arrives as a string; home and work get
										// their own labels, while other or unknown codes and
										// unparsable text all get the "other" label.
										int intType = Integer.parseInt(type);
										if(intType == Contacts.ContactMethodsColumns.TYPE_HOME) {
											contact.type = getString(R.string.homeAddressType);
										} else if(intType == Contacts.ContactMethodsColumns.TYPE_WORK) {
											contact.type = getString(R.string.workAddressType);
										} else if(intType == Contacts.ContactMethodsColumns.TYPE_OTHER) {
											contact.type = getString(R.string.otherAddressType);
										} else {
											contact.type = getString(R.string.otherAddressType);
										}	
									} catch(NumberFormatException e) {
										e.printStackTrace();
										contact.type = getString(R.string.otherAddressType);
									}
									contactsList.add(contact);
								}
								pContacts.close();
							} while (addressCursor.moveToNext());
						}
						addressCursor.close();
						// Sorted once, so later picks reuse the order; the click handler indexes
						// contactsList by position, which matches the adapter built over that same
						// list.
						Collections.sort(contactsList);
					}
					ArrayAdapter<ContactHolder> adapter = new ArrayAdapter<ContactHolder>(ItineraryInput.this, android.R.layout.simple_list_item_1, contactsList);
					handler.post(new Runnable(){
						public void run() {
							dismissDialog(WAITING_DIALOG);
							final Dialog dialog = new Dialog(ItineraryInput.this);
		    				dialog.setTitle(R.string.chooseContact);
		    				ListView lv = new ListView(ItineraryInput.this);
		    				lv.setOnItemClickListener(new OnItemClickListener(){
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									// A pick puts the address in the field and marks the side as
									// adresse; cancelling the dialog moves the side back to
									// station.
									textView.setText(contactsList.get(position).address);
									dialog.dismiss();
									spinner.setSelection(1, true);
								}
		    				});
		    				lv.setAdapter(adapter);
		    				dialog.setContentView(lv);
		    				dialog.setOnCancelListener(new OnCancelListener(){
		    					@Override
								public void onCancel(DialogInterface dialog) {
									spinner.setSelection(0, true);
								}
		    				});
		    				dialog.show();
		    				// Runs right after the list opens, so the side reads as station until
		    				// a contact is picked. It also lets the user choose Contact again
		    				// later and fire the listener once more.
		    				spinner.setSelection(0);
						}
					});
				} catch(Throwable e) {
        			// The bug report is added on the worker thread; only the dialog itself is
        			// posted to the UI thread.
        			generateBugReport(e);
        			handler.post(new Runnable(){
        				public void run() {
        					if(e != null)
        						errorMsg = e.getMessage() + "\n" + e.getCause();
        					showDialog(ERROR_DIALOG);
        				}
        			});
				}
			}
		});
		getContactsThread.start();
    }
    
    /**
     * The search runs off the UI thread because its checks may call the geocoder, which blocks;
     * every dialog it needs is posted back through handler.
     */
    private void launchItineraryInBackground(final boolean bypassAddressCheck) {
    	new Thread(new Runnable() {
    		public void run() {
    			launchItinerary(bypassAddressCheck);
    		}
    	}).start();
    }
    
    // launch itinerary calculation
    private void launchItinerary(boolean bypassAddressCheck) {
     	//Getting details
		String name1Value = departTV.getText().toString().trim();
		String id1Value= RESEAU_NULL;
		String type1Value = getTypeValue(type1Spin);
		String name2Value = arrivalTV.getText().toString().trim();
		String id2Value = RESEAU_NULL;
		String type2Value = getTypeValue(type2Spin);
		
		// Both names must be non-empty after trimming; otherwise the missing-criteria dialog is
		// posted and nothing is launched.
		if( !(name1Value == null || BLANK.equals(name1Value) || name2Value == null || BLANK.equals(name2Value)) ) {
			
			//Check if default input contains address : if yes and not wanted, switch spinner to adresse option
    		if(name1Value != null && name2Value != null && !bypassAddressCheck) {
				// The departure is checked first, and if it triggers a question the arrival is not
				// checked until that question has been answered.
				if( checkInputContainsAddress(name1Value, type1Spin, true) || checkInputContainsAddress(name2Value, type2Spin, false)){
					return;
				}
			}
    		
			// GPS location and contact option concern only departue or arrival address, for Paris Iti, they seem like an address 
			if(GPS_KEYWORD.equalsIgnoreCase(type1Value))
				type1Value = ADRESSE_KEYWORD;
			if(CONTACT_KEYWORD.equalsIgnoreCase(type1Value))
				type1Value = ADRESSE_KEYWORD;
			if(GPS_KEYWORD.equalsIgnoreCase(type2Value))
				type2Value = ADRESSE_KEYWORD;
			if(CONTACT_KEYWORD.equalsIgnoreCase(type2Value))
				type2Value = ADRESSE_KEYWORD;
			
			// Each adresse side is geocoded; if either does not resolve to one place, the
			// inaccurate-address dialog is posted, and "yes" there searches again with bypass.
			if(!bypassAddressCheck && (ADRESSE_KEYWORD.equalsIgnoreCase(type1Value) || ADRESSE_KEYWORD.equalsIgnoreCase(type2Value))) {
				boolean areAddressesUnique = true;
				// Check if address is the right one using geocoder
				if(ADRESSE_KEYWORD.equalsIgnoreCase(type1Value) && !isAddressUnique(name1Value))
					areAddressesUnique = false;
				if(ADRESSE_KEYWORD.equalsIgnoreCase(type2Value) && !isAddressUnique(name2Value))
					areAddressesUnique = false;
				
				// Either one is not unique
				if(!areAddressesUnique) {
					handler.post(new Runnable(){
						public void run() {
							showDialog(INACCURATE_ADDRESS_DIALOG);
						}
					});
					return;
				}
			}
			
			// These extras are fixed strings; id1 and id2 above are also always RESEAU_NULL.
			String advancedValue = "true";
			String reseauValue = getReseauValue(reseauSpin);
			String travelTypeValue = getTravelValue(travelTypeSpin);
			String dateStartValue = getDateStartValue(dateStartSpin);
			// Sent without padding: a time of 09:05 goes out as "9" and "5".
			String dateHourValue = Integer.toString(mHour);
			String dateMinuteValue = Integer.toString(mMinute);
			String submitValue = "Valider";
			
			//Calling activity...
			Intent i;
        	// The online radio chooses OnlineItinerary; otherwise OfflineItinerary gets the same
        	// extras.
        	if(radioOnline.isChecked())
        		i = new Intent(ItineraryInput.this, OnlineItinerary.class);
        	else
        		i = new Intent(ItineraryInput.this, OfflineItinerary.class);
        	i.putExtra("name1", name1Value);
			i.putExtra("id1", id1Value);
			i.putExtra("type1", type1Value);
			i.putExtra("name2", name2Value);
			i.putExtra("id2", id2Value);
			i.putExtra("type2", type2Value);
			i.putExtra("advanced", advancedValue);
			i.putExtra("reseau", reseauValue);
			i.putExtra("traveltype", travelTypeValue);
			i.putExtra("datestart", dateStartValue);
			i.putExtra("datehour", dateHourValue); 
			i.putExtra("dateminute", dateMinuteValue);
			i.putExtra("submitAction", submitValue);
			startActivity(i);
			
		} else {
			handler.post(new Runnable(){
				public void run() {
					showDialog(MISSING_DIALOG_ID);
				}
			});
		}
    }
    
    // get departure or arrival type value
    private String getTypeValue(Spinner typeSpinner) {
    	// Position 5 (favorite) and any unknown position give an empty type. A favorite pick
    	// normally replaces that position through onActivityResult.
    	switch(typeSpinner.getSelectedItemPosition()){
             case 0:
                     return STATION_KEYWORD;
             case 1:
                     return ADRESSE_KEYWORD;
             case 2:
                     return LIEU_KEYWORD;
             case 3:
                     return GPS_KEYWORD;
             case 4:
                     return CONTACT_KEYWORD;
             default:
                     return BLANK;
     }
    }
    
    // Get network array value
    private String getReseauValue(Spinner reseauSpinner) {
    	// Position 0 sends "null", 1 "ferre", 2 "bustram"; any other position sends an empty
    	// value.
    	switch(reseauSpinner.getSelectedItemPosition()){
             case 0:
                     return RESEAU_NULL;
             case 1:
                     return RESEAU_FERRE;
             case 2:
                     return RESEAU_BUSTRAM;
             default:
                     return BLANK;
    	 }
    }
    
    // Get travel type value
    private String getTravelValue(Spinner travelSpinner) {
   	 // The three travel-type positions map to fixed request values; any other position sends an
   	 // empty value.
   	 switch(travelSpinner.getSelectedItemPosition()){
            case 0:
                    return "plus_rapide";
            case 1:
                    return "minimum_de_changement";
            case 2:
                    return "minimum_de_marche";
            default:
                    return BLANK;
    	 }
   }

   // Get date start value
    private String getDateStartValue(Spinner dateStartSpinner) {
   	// Position 0 sends "true", position 1 "false", any other position an empty value.
   	switch(dateStartSpinner.getSelectedItemPosition()){
            case 0:
                    return "true";
            case 1:
                    return "false";
            default:
                    return BLANK;
    	}
    }
    
    private void updateDemoLeft() {
    	// A negative count is shown as 0, so the label never displays a minus sign.
    	int check = Check.getCheck(this);
    	if(check < 0)
    		check=0;
    	TextView tv = (TextView)findViewById(R.id.demoNbLeft);
    	tv.setText(new StringBuilder(getString(R.string.demoNbLeft)).append(check).toString());
    }
    
    private void checkGoogleMapsVersion() {
    	// Reads the installed Maps version name. A missing Maps package ends in the
    	// NameNotFoundException branch, which only logs and shows no dialog.
    	PackageManager pManager = this.getPackageManager();
    	if(pManager != null) {
    		try {
				PackageInfo pInfo = pManager.getPackageInfo("com.google.android.apps.maps", 0);
				if(pInfo != null) {
					int versionCode = pInfo.versionCode;
		            String versionName = pInfo.versionName;
		            Log.i("ItineraryInput", "VersionCode: "+versionCode);
		            Log.i("ItineraryInput", "VersionName: "+versionName);
		            if(versionName != null) {
		            	String[] versionParts = versionName.split("\\.");
		            	// The reference version 3.1.2, compared part by part by the loop below.
		            	int[] upToDate = {3, 1, 2};
		            	try {
		            		// Version names are compared part by part with 3.1.2, a missing part
		            		// counting as 0: "3.0.9" triggers the dialog, "3.12" and "10.0" pass.
		            		// A name holding letters fails parsing and is only logged.
		            		int compare = 0;
		            		for(int i = 0; i < upToDate.length && compare == 0; i++)
		            			compare = (i < versionParts.length ? Integer.parseInt(versionParts[i]) : 0) - upToDate[i];
		            		if(compare < 0 && !dontUpgradeGmaps) {
		            			showDialog(UPGRADE_GMAPS_DIALOG);
		            		}
		            	} catch(NumberFormatException e) {
		            		if(e != null)
		            			Log.e("ItineraryInput", e.getMessage(), e);
		            	}
		            }
				}
			} catch (NameNotFoundException e) {
				if(e != null)
					Log.e("ItineraryInput", e.getMessage(), e);
			} catch (Exception e) {
				if(e != null)
					Log.e("ItineraryInput", e.getMessage(), e);
			}
    	}
    }
    
    /**
     * Asks the geocoder for at most two matches. None, or a failed lookup, gives false; one match
     * gives true; two matches give true only when their postal codes are equal, e.g. 75001 and
     * 75001, not 75001 and 75015.
     */
    private boolean isAddressUnique(String address) {
    	// Check if address is the right one using geocoder
    	if(geocoder == null) {
    		geocoder = new Geocoder(ItineraryInput.this, Locale.FRANCE);
    	}
		try {
			List<Address> addresses = null;
			if(address != null && !BLANK.equals(address)) {
				try {
					addresses = geocoder.getFromLocationName(address, 2);
				} catch (IOException e) {
					if(e != null)
						Log.e("ItineraryInput", e.getMessage(), e);
				}
			}
			
			if(addresses == null || addresses.isEmpty())
				return false;
			else if(addresses.size() > 1) {
				String postalCode1 = addresses.get(0).getPostalCode();
				String postalCode2 = addresses.get(1).getPostalCode();
				
				// A match without a postal code ends in the outer catch, so the method returns
				// false and the address is reported as inaccurate.
				boolean areSamePostalCodes = postalCode1.compareTo(postalCode2) == 0;
				if(areSamePostalCodes) //If neighbours postal codes
					return true;
				else return false;
			}
			return true;
		} catch (Exception e) {
			if(e != null)
				Log.e("ItineraryInput", e.getMessage(), e);
		}
		return false;
    }
    
    private void generateBugReport(String msg) {
    	// Every call adds a version line before its own text.
    	addVersionBugReport();
    	errorReport += msg+"\n";
    }
    
    private void generateBugReport(Throwable e) {
    	addVersionBugReport();
    	// Writes the class, message and cause, then one stack frame per line.
    	errorReport += e.getClass()+"\n";
		errorReport += "Msg: "+e.getMessage()+"\n";
		errorReport += "Cause: "+e.getCause()+"\n";
		StackTraceElement[] stackTrace = e.getStackTrace();
		for(StackTraceElement se : stackTrace) {
			errorReport+=se.toString()+"\n";
		}
    }
    
    private void addVersionBugReport() {
    	PackageManager pManager = this.getPackageManager();
    	PackageInfo pInfo;
		try {
			// Reads this app's own version code; if that fails, the failure is only logged and no
			// version line is written.
			pInfo = pManager.getPackageInfo(this.getPackageName(), 0);
			errorReport+="Version: "+pInfo.versionCode+"\n";
		} catch (NameNotFoundException e1) {
			Log.e("Check", e1.getMessage(), e1);
		} catch (Exception e1) {
			Log.e("Check", e1.getMessage(), e1);
		} 
    }

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The ids are the menu constants above; onOptionsItemSelected handles them by the same
        // values.
        menu.add(0, SAVE_PREF_STATIONS, 0, getString(R.string.savePrefStations));
        menu.add(0, SET_PREF_STATIONS, 0, getString(R.string.setPrefStations));
        menu.add(0, SWITCH_PREF_STATIONS, 0, getString(R.string.switchPrefStations));
        menu.add(0, CLEAR_PREF_STATIONS, 0, getString(R.string.clearPrefStations));
        menu.add(0, SHARE_APP, 0, getString(R.string.shareApplication));
        menu.add(0, BUY_UNLIMITED, 0, getString(R.string.buyUnlimited));
        return true;
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case SAVE_PREF_STATIONS: {
        	String dep = BLANK;
        	if(departTV != null)
        		dep = departTV.getText().toString();
        	String arr = BLANK;
        	if(arrivalTV != null)
        		arr = arrivalTV.getText().toString();
        	
        	// Saves only when at least one field has text; both keys are then written, so an empty
        	// field overwrites the stored value for that side.
        	if(!BLANK.equals(dep) || !BLANK.equals(arr)) {
        		SharedPreferences settings = getSharedPreferences(PARIS_ITI_PREFS, Context.MODE_PRIVATE);
            	SharedPreferences.Editor editor = settings.edit();
            	editor.putString(PREF_DEP_KEY, dep);
            	editor.putString(PREF_ARR_KEY, arr);
            	editor.commit();
        	}
        	return true;
        }
        case SET_PREF_STATIONS: {
        	SharedPreferences prefs = getSharedPreferences(PARIS_ITI_PREFS, Context.MODE_PRIVATE);
        	if(prefs != null) {
        		if(departTV != null && arrivalTV != null) {
	        		// Missing keys restore as empty text. The drop-downs are dismissed because
	        		// setting text on an AutoCompleteTextView starts filtering and can open the
	        		// suggestion popup.
	        		departTV.setText(prefs.getString(PREF_DEP_KEY, BLANK));
	        		arrivalTV.setText(prefs.getString(PREF_ARR_KEY, BLANK));
	        		departTV.dismissDropDown();
	        		arrivalTV.dismissDropDown();
        		}
        	}
        	return true;
        }
        case SWITCH_PREF_STATIONS: {
        	if(departTV != null && arrivalTV != null) {
	        	// Swaps both the texts and the type positions. When the positions differ, each
	        	// setSelection fires its listener, so a side moved onto GPS, contact or favorite
	        	// starts that flow again.
	        	String tmp = departTV.getText().toString();
	        	int typeTmp = type1Spin.getSelectedItemPosition();
	        	departTV.setText(arrivalTV.getText());
	        	arrivalTV.setText(tmp);
	        	departTV.dismissDropDown();
	        	arrivalTV.dismissDropDown();
	       		type1Spin.setSelection(type2Spin.getSelectedItemPosition());
	        	type2Spin.setSelection(typeTmp);
        	}
        	return true;
        }
        case CLEAR_PREF_STATIONS: {
        	// Only the text is cleared; the type spinners keep their positions.
        	departTV.setText(BLANK);
        	arrivalTV.setText(BLANK);
        	departTV.dismissDropDown();
        	arrivalTV.dismissDropDown();
        	return true;
        }
        case SHARE_APP: {
        	showDialog(SHARE_APP_DIALOG);
        	return true;
        }
        case BUY_UNLIMITED: {
        	// Opens the same market search as the expired dialog's "yes" button.
        	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.alvinor.parisiti"));
			startActivity(i);
        	return true;
        }
        }
        return false;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Opened here and closed in onStop, so the favorite save, which needs the adapter open,
        // only happens while the activity is visible.
        dbAdapter.open();
    }
    
    @Override
    protected void onStop() {
    	dbAdapter.close();
        super.onStop();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 // See which child activity is calling us back.
        switch (requestCode) {
            case PICK_FAVORITE:
                if (resultCode == RESULT_OK) {
                	// The "type" extra is a spinner position, as stored by the save dialog, and it
                	// is applied to the side recorded in favoriteKind together with the value
                	// text.
                	int type = data.getExtras().getInt("type");
                	String value = data.getExtras().getString("value");
                	if (favoriteKind == FAVORITE_DEPARTURE_KIND) {
                		type1Spin.setSelection(type);
                		departTV.setText(value);
                	} else if(favoriteKind == FAVORITE_ARRIVAL_KIND) {
                		type2Spin.setSelection(type);
                		arrivalTV.setText(value);
                	}
                } else {
                	// When the picker is left without a result, the side goes back to station so
                	// that the spinner no longer shows the favorite entry.
                	if (favoriteKind == FAVORITE_DEPARTURE_KIND) {
                		type1Spin.setSelection(0);
                	} else if(favoriteKind == FAVORITE_ARRIVAL_KIND) {
                		type2Spin.setSelection(0);
                	}
                }
        }
    }
    
    private boolean isBarCodeIntentAvailable() {
    	final PackageManager packageManager = getPackageManager();
    	final Intent intent = new Intent(ZXING_ENCODE_ACTION);
    	// True when at least one activity accepts the encode action with the default category.
    	List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    	return list.size() > 0;
    }
    
    private void recommendByMail() {
    	Intent emailIntent = new Intent(Intent.ACTION_SEND); 
		emailIntent.setType("text/html");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.recommendTitle));
		
		// Reads the raw HTML body line by line and joins the lines without separators, which suits
		// HTML since it ignores line breaks; Html.fromHtml turns the result into styled text for
		// the mail.
		InputStream is = getResources().openRawResource(R.raw.invitation_mail_body);
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer();
			
			String line;
			while ((line = br.readLine()) != null) {
			  sb.append(line);
			}
			
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sb.toString()));
			
			startActivity(Intent.createChooser(emailIntent, getString(R.string.inviteMailPrompt)));
			// The reader is closed after the chooser starts; on a read error the stack trace is
			// printed and no mail is sent.
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    private void recommendByQrCode() {
    	Intent intentForQrCode = new Intent(ZXING_ENCODE_ACTION);
    	// Asks the encoder app to show the market search text as a QR code on screen.
    	intentForQrCode.putExtra("ENCODE_TYPE", "TEXT_TYPE");
    	intentForQrCode.putExtra("ENCODE_DATA", MARKET_URI_PARISITI_DEMO);
    	startActivity(intentForQrCode);
    }
}
