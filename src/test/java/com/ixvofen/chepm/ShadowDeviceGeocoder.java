/*
 * Robolectric shadow that answers every Geocoder the app makes. getFromLocation returns the static
 * list set by setAddresses, cut to maxResults, and isPresent always reports true. The list goes
 * back to empty on reset.
 */
package com.ixvofen.chepm;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** Host part for the device's geocoder: the addresses that a run sets, for every Geocoder the app makes. */
@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {
	private static List<Address> addresses = new ArrayList<Address>();

	public static void setAddresses(Address... places) {
		addresses = Arrays.asList(places);
	}

	@Resetter
	public static void reset() {
		addresses = new ArrayList<Address>();
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		// Returns a new list, so a caller cannot change the stored one. With three addresses and
		// maxResults 1, only the first comes back.
		return new ArrayList<Address>(addresses.subList(0, Math.min(maxResults, addresses.size())));
	}
}
