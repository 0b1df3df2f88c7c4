/*
 * Loads the demo station graph and the station name list from two serialized app assets into
 * static fields of ItineraryInput, on a background thread. run reports the outcome to an optional
 * Handler: the message's what field starts as OK, becomes NOK if loading throws, and the message
 * is sent from the finally block either way. Without a Handler the load still runs but nothing is
 * reported.
 */
package com.alvinor.parisiti.demo.deserial;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alvinor.parisiti.demo.ItineraryInput;
import com.alvinor.parisiti.demo.dijkstra.VertexMap;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;

public class Deserializing extends Thread {
	
	// Public Constants
	public static final int OK = 0;
	public static final int NOK = 1;

	public static final int DEFAULT_METRO_DURATION = 90;
	public static final int DEFAULT_GOTO_DURATION = 180;
	public static final int DEFAULT_CORRESPONDENCE_DURATION = 120;
	public static final int DEFAULT_CONNEXION_DURATION = 300;

	// Members
	private Context context;
	private Handler handler = null;

	// Constructors
	public Deserializing (Context arg_context) {
		this.context = arg_context;
	}

	public Deserializing (Context arg_context, Handler handler) {
		this.context = arg_context;
		this.handler = handler;
	}

	// Thread methods
	
	@Override
	public void run() {
		Message msg = null;
			
		try {
			
			// The message is obtained before loading starts, so the finally block has a message to
			// send whether or not loading fails.
			if(handler != null) {
				msg = handler.obtainMessage();
				msg.what = OK;
			}
	
			refreshStationsMapDeserial();
		
		} catch (Exception e) {
			e.printStackTrace();
			if (msg != null)
				msg.what = NOK;
			
		} finally {
			
			if(handler != null && msg != null)
				handler.sendMessage(msg);
		}
	}

	// Instance methods

	public void refreshStationsMapDeserial() throws Exception {


		final Date startDeserial = new Date();
		String TAG = "Deserializing";

		Log.i(TAG, "*** START DESERIALIZATION ***");

		// stationsMaps
		try {

			InputStream is = this.context.getResources().getAssets().open("stationsMapDemo");
			ObjectInputStream in = new ObjectInputStream(is);
			// The first asset must deserialize to a VertexMap, otherwise the cast throws; that
			// exception is rethrown and turns the message into NOK.
			ItineraryInput.stationsMap = (VertexMap) in.readObject();
			in.close();


			InputStream is2 = this.context.getResources().getAssets().open("stationsListDemo");
			ObjectInputStream in2 = new ObjectInputStream(is2);
			// stationsMap is assigned before this list is read, so a failure here leaves the new
			// map in place and the list unchanged.
			ItineraryInput.stationsList = (ArrayList<String>) in2.readObject();
			in2.close();


		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}


		Log.i(TAG, "*** END DESERIALIZATION ***");

		// Elapsed time in whole seconds, truncated by integer division: a 1.8 s load logs 1.
		final long deserialDuration = (new Date().getTime() - startDeserial.getTime()) / 1000;
		Log.i(TAG, "deserialDuration: " + deserialDuration);
	}

}
