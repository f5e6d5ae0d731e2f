// Stands in for the phone's geocoding service (android.location.Geocoder, a Robolectric shadow):
// keeps the places it was given and answers a position with the addresses of the nearest ones.
package com.vallalor.tti.run;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@Implements(Geocoder.class)
public class GeocoderStandIn {
    private static final List<Address> places = new ArrayList<>();

    public static void addPlace(Address place) {
        places.add(place);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Out-of-range coordinates are answered here, whereas Geocoder throws
        // IllegalArgumentException for them.
        List<Address> found = new ArrayList<>(places);
        found.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude)));
        return found.subList(0, Math.min(maxResults, found.size()));
    }

    @Resetter
    public static void reset() {
        places.clear();
    }
}
