/*
 * Turns point data whose coordinates array holds longitude at index 0 and latitude at index 1 into
 * Android Location objects, and measures the distance from such a Location to the current position
 * kept by the ConfigFactory singleton. The builders catch their own exceptions and return null,
 * and the distance method passes null through.
 */
package com.zenvilin.proxima.utilities;

import android.location.Location;
import android.util.Log;

import com.zenvilin.proxima.factories.ConfigFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class DistanceUtility {


    public static Location buildLocationFromBsonObject(JSONObject locCoords) {
        try {
            // An object without a "coordinates" key gives null without any logging.
            if (locCoords.has("coordinates")) {
                JSONArray coords = locCoords.getJSONArray("coordinates");
                Location loc = new Location("");
                // Each element must already be a Double; any other type makes the cast throw, and
                // the catch returns null.
                loc.setLatitude((Double) coords.get(1));
                loc.setLongitude((Double) coords.get(0));
                return loc;
            }
            return null;
        } catch (Exception e) {
            Log.d("locbuild", "cannot build loc from object " + locCoords.toString() + " => " + e.getMessage());
            return null;
        }
    }

    public static Location buildLocationFromArray(JSONArray locCoords) {
        try {
            Location loc = new Location("");
            loc.setLatitude((Double) locCoords.get(1));
            loc.setLongitude((Double) locCoords.get(0));
            return loc;
        } catch (Exception e) {
            Log.d("locbuildarray", "cannot build loc from object " + locCoords.toString() + " => " + e.getMessage());
            return null;
        }
    }

    /**
     * Gives metres as returned by Location.distanceTo, or null when the given location or the
     * current position is missing.
     */
    public static Double calcDistanceBsonLocObjectToMyPos(Location locCoords) {
        if (locCoords == null) {
            return null;

        }

        Location myPos = ConfigFactory.getInstance().getCurrentLocation();
        if (myPos != null) {
            return new Double(locCoords.distanceTo(myPos));
        }

        return null;

    }


}
