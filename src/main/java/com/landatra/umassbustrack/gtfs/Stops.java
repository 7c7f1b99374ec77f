/*
 * Keeps stops keyed by stop ID, with campus stops also in a second map, and builds sorted arrays
 * on request: by name for all, campus or favorite stops, and by cached distance for the nearest
 * stops. updateStopsDistanceForLocation must run before getClosestStops for that order to reflect
 * the current position. Each getter builds a new array, so callers can reorder it without touching
 * the maps.
 */
package com.landatra.umassbustrack.gtfs;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class Stops {
    private HashMap<String, Stop> stops = new HashMap<>();
    private HashMap<String, Stop> umassStops = new HashMap<>();
    private HashMap<String, Stop> favoriteStops = new HashMap<>();

    public void addStop(Stop stop) {
        // A stop whose ID is already present replaces the earlier one.
        stops.put(stop.getStopID(), stop);
        if (stop.isUmassStop()) {
            umassStops.put(stop.getStopID(), stop);
        }
    }

    public void addStops(Stop[] stops) {
        for (Stop stop : stops) {
            addStop(stop);
        }
    }

    public void removeStop(Stop stop) {
        stops.remove(stop.getStopID());
        // Removal is by ID, so it drops whichever stop is stored under that ID, even a different
        // object.
        umassStops.remove(stop.getStopID());
    }

    public int count() {
        return stops.size();
    }

    public Stop getStop(String stopID) {
        return stops.get(stopID);
    }

    public void updateStopsDistanceForLocation(Location location) {
        for (Stop stop : stops.values()) {
            stop.updateDistanceToLocation(location);
        }
    }

    public Stop[] getStops() {
        ArrayList<Stop> stops = new ArrayList<>(this.stops.values());
        Collections.sort(stops, new Comparator<Stop>() {
            @Override
            public int compare(Stop lhs, Stop rhs) {
                // String.compareTo orders by character code, so upper-case names sort before
                // lower-case ones, e.g. "Zeta" before "alpha".
                return lhs.getStopName().compareTo(rhs.getStopName());
            }
        });
        Stop[] s = new Stop[stops.size()];
        return stops.toArray(s);
    }

    public Stop[] getUmassStops() {
        ArrayList<Stop> stops = new ArrayList<>(this.umassStops.values());
        Collections.sort(stops, new Comparator<Stop>() {
            @Override
            public int compare(Stop lhs, Stop rhs) {
                return lhs.getStopName().compareTo(rhs.getStopName());
            }
        });
        Stop[] s = new Stop[stops.size()];
        return stops.toArray(s);
    }

    public Stop[] getFavoriteStops() {
        Collection<Stop> sts = this.stops.values();
        ArrayList<Stop> stops = new ArrayList<Stop>();
        for(Stop s : sts) {
            // Favorites are found from each stop's flag at call time, so a setFavorite call shows
            // up on the next call.
            if(s.isFavorite()) {
                stops.add(s);
            }
        }
        Collections.sort(stops, new Comparator<Stop>() {
            @Override
            public int compare(Stop lhs, Stop rhs) {
                return lhs.getStopName().compareTo(rhs.getStopName());
            }
        });
        Log.d("STOPS", "Favorites Size:" + stops.size());
        Stop[] s = new Stop[stops.size()];
        return stops.toArray(s);
    }

    public Stop[] getClosestStops() {
        ArrayList<Stop> stops = new ArrayList<Stop>(this.stops.values());
        Collections.sort(stops, new Comparator<Stop>() {
            @Override
            public int compare(Stop lhs, Stop rhs) {
                // Stops whose distance was never computed hold 0.0 and sort first.
                return Double.compare(lhs.getDistance(), rhs.getDistance());
            }
        });
        Stop[] s = new Stop[stops.size()];
        return stops.toArray(s);
    }
}
