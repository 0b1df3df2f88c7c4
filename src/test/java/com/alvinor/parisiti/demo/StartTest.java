/*
 * Starts the app through Host.start and checks the state the rest of the tests rely on: the
 * station list and map loaded once into static fields of ItineraryInput, the departure field's
 * suggestions built from that list, and the form showing its demo counter and the Search button.
 */
package com.alvinor.parisiti.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The splash loads the stations, Check lets the demo run, the form shows the uses left. */
	@Test
	public void startLoadsStationsAndOpensTheForm() throws Exception {
		final ItineraryInput form = Host.start();

		assertEquals(72, ItineraryInput.stationsList.size());
		// The map is keyed by the lower-case name, and the vertex keeps the capitalised display
		// name.
		assertEquals("Nation", ItineraryInput.stationsMap.get("nation").getName());
		assertEquals(72, ((AutoCompleteTextView) form.findViewById(R.id.departureTV)).getAdapter().getCount());
		assertEquals("Recherches restantes : 10", ((TextView) form.findViewById(R.id.demoNbLeft)).getText().toString());
		assertTrue(form.findViewById(R.id.search).isShown());
	}
}
