/*
 * Turns a coordinate into the first address line the platform Geocoder finds for it, and tells
 * whether that place's country code is CN.
 */
package geo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class GeocodeUtils {

    /** The address line, empty when there is none, and whether the place is in China. */
    public static final class Result {
        public final String address;
        public final boolean inChina;

        Result(String address, boolean inChina) {
            this.address = address;
            this.inChina = inChina;
        }
    }

    public static Result getAddress(Context context, double lat, double lon) {
        try {
            // A blocking lookup that asks for at most one result.
            List<Address> list = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lon, 1);
            if (list != null && !list.isEmpty()) {
                Address address = list.get(0);
                String line = address.getAddressLine(0);
                return new Result(line == null ? "" : line, "CN".equalsIgnoreCase(address.getCountryCode()));
            }
        } catch (IOException e) {
            Log.e("TAG", "geocoder failed", e);
        }
        // Reached when nothing is found or the lookup throws IOException, so callers cannot tell a
        // failure from a place without an address.
        return new Result("", false);
    }
}
