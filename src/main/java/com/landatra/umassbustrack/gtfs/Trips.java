/*
 * Collects trips by trip ID and by headsign, and keeps a combined set of their stops and stop
 * times plus the trips with the earliest first stop time and the latest last stop time. addTrip
 * copies the trip's current stops and stop times, so stop times added to a trip afterwards do not
 * appear here.
 */
package com.landatra.umassbustrack.gtfs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class Trips {
    static final String TAG = "Trips";

    private HashMap<String, ArrayList<Trip>> tripsByHeadsigns = new HashMap<>();
    private HashMap<String, Trip> tripsDictionary = new HashMap<>();
    private ArrayList<StopTime> stopTimes = new ArrayList<>();
    private Stops stops = new Stops();
    private Trip firstTrip;
    private Trip lastTrip;

    public void addTrip(Trip trip) {
        // A repeated trip ID replaces the map entry, but the headsign list still gains the new
        // trip.
        tripsDictionary.put(trip.getTripID(), trip);
        ArrayList<Trip> trips = null;
        if (tripsByHeadsigns.containsKey(trip.getHeadsign())) {
            trips = tripsByHeadsigns.get(trip.getHeadsign());
        } else {
            trips = new ArrayList<>();
        }
        trips.add(trip);
        tripsByHeadsigns.put(trip.getHeadsign(), trips);
        stops.addStops(trip.getStops());
        stopTimes.addAll(trip.getStopTimes());
        // If the first trip added has no first stop time, no later trip can replace it, since the
        // comparison needs both sides non-null; lastTrip follows the same rule.
        if (firstTrip == null) {
            firstTrip = trip;
        } else if (trip.getFirstStopTime() != null && firstTrip.getFirstStopTime() != null && firstTrip.getFirstStopTime().getArrivalDate().after(trip.getFirstStopTime().getArrivalDate())) {
            firstTrip = trip;
        }
        if (lastTrip == null) {
            lastTrip = trip;
        } else if (trip.getLastStopTime() != null && lastTrip.getLastStopTime() != null && lastTrip.getLastStopTime().getArrivalDate().before(trip.getLastStopTime().getArrivalDate())) {
            lastTrip = trip;
        }
    }

    public String[] getHeadsigns() {
        // Headsign order follows HashMap iteration and is not sorted.
        String[] headsigns = new String[tripsByHeadsigns.keySet().size()];
        return tripsByHeadsigns.keySet().toArray(headsigns);
    }

    public Trip[] getTrips() {
        Trip[] trips = new Trip[tripsDictionary.size()];
        return tripsDictionary.values().toArray(trips);
    }

    public ArrayList<Trip> getTripsForHeadsign(String headsign) {
        return tripsByHeadsigns.get(headsign);
    }

    public Trip getTrip(String tripID) {
        return tripsDictionary.get(tripID);
    }

    public String[] getTripIDs() {
        String[] tripIDs = new String[tripsDictionary.size()];
        return tripsDictionary.keySet().toArray(tripIDs);
    }

    public ArrayList<String> getShapeIDs() {
        // One entry per trip, so a shape shared by several trips appears several times.
        ArrayList<String> shapeIDs = new ArrayList<>();
        Collection<Trip> trips = tripsDictionary.values();
        for (Trip trip : trips) {
            shapeIDs.add(trip.getShapeID());
        }
        return shapeIDs;
    }

    public ArrayList<Trip> tripsSortedByTime() {
        ArrayList<Trip> trips = new ArrayList<>(tripsDictionary.values());
        Collections.sort(trips, new Comparator<Trip>() {
            @Override
            public int compare(Trip lhs, Trip rhs) {
                // Uses the first arrival time set through Trip.setFirstArrivalTime, which must be
                // non-null for every trip; addStopTime does not set it.
                return lhs.getFirstArrivalTime().compareTo(rhs.getFirstArrivalTime());
            }
        });
        return trips;
    }
}
