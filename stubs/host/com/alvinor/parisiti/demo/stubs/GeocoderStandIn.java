/*
 * Stand-in for the platform geocoder, which Robolectric's SDK 35 does not answer: a Robolectric
 * shadow of android.location.Geocoder, registered in robolectric.properties. It knows only the
 * addresses its caller has given it through add(), and answers one caller at a time: a test that
 * holds this class's lock holds the app's lookups back, as a slow network would.
 */
package com.alvinor.parisiti.demo.stubs;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class GeocoderStandIn {

	private static final List<Address> known = new ArrayList<Address>();

	/** Makes an address known: its street line, postal code and position. */
	public static synchronized void add(final String line, final String postalCode, final double latitude, final double longitude) {
		final Address address = new Address(Locale.FRANCE);
		address.setAddressLine(0, line);
		address.setPostalCode(postalCode);
		address.setLocality("Paris");
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		known.add(address);
	}

	@Resetter
	public static synchronized void reset() {
		known.clear();
	}

	/** The known addresses whose line, postal code and locality hold every word of the name. */
	@Implementation
	protected List<Address> getFromLocationName(final String name, final int maxResults) {
		synchronized (GeocoderStandIn.class) {
			final List<Address> found = new ArrayList<Address>();
			for (final Address address : known) {
				final String text = (address.getAddressLine(0) + " " + address.getPostalCode() + " "
						+ address.getLocality()).toLowerCase(Locale.FRANCE);
				boolean all = true;
				for (final String word : name.toLowerCase(Locale.FRANCE).split("[\\s,]+")) {
					all &= text.contains(word);
				}
				if (all && found.size() < maxResults) {
					found.add(address);
				}
			}
			return found;
		}
	}

	/** The known addresses nearest to the point, nearest first. */
	@Implementation
	protected List<Address> getFromLocation(final double latitude, final double longitude, final int maxResults) {
		// No latitude or longitude range check here, unlike Android's Geocoder, which throws
		// IllegalArgumentException for values outside ±90 and ±180.
		final List<Address> sorted;
		synchronized (GeocoderStandIn.class) {
			sorted = new ArrayList<Address>(known);
		}
		Collections.sort(sorted, new Comparator<Address>() {
			public int compare(final Address a, final Address b) {
				return Float.compare(distance(a, latitude, longitude), distance(b, latitude, longitude));
			}
		});
		return sorted.subList(0, Math.min(maxResults, sorted.size()));
	}

	private static float distance(final Address address, final double latitude, final double longitude) {
		final float[] result = new float[1];
		Location.distanceBetween(address.getLatitude(), address.getLongitude(), latitude, longitude, result);
		return result[0];
	}
}
