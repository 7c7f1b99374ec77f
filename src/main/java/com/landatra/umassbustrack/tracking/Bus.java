package com.landatra.umassbustrack.tracking;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * A named bus on a route, holding its recently reported locations.
 */
public class Bus {

    private String name;
    private String routeID;

    private final String TAG = "Bus";

    ArrayList<BusLocation> busLocations;

    public Bus(String name, String routeID){
        // Init vars
        busLocations = new ArrayList<BusLocation>();
        // Set the name and the routID
        this.name = name;
        this.routeID = routeID;
    }


    // Getters & Setters
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getRouteID() {
        return routeID;
    }
    public void setRouteID(String routeID) {
        this.routeID = routeID;
    }
    public ArrayList<BusLocation> getBusLocations() {
        return busLocations;
    }


    // Functionnal
    public void addBusLocation(BusLocation busLocation) {
        // Adding also prunes anything older than 4 minutes, so a stale new location is dropped
        // right away, though it still gets this bus attached.
        this.busLocations.add(busLocation);
        // Remove old locations
        busLocations = removeOldLocations(busLocations);
        // Attach the bus
        busLocation.setBus(this);
    }

    public void addBusLocations(BusLocation[] busLocations) {
        for(BusLocation busLocation: busLocations) {
            this.busLocations.add(busLocation);
            // Attach the bus
            busLocation.setBus(this);
        }
        // Remove old locations
        this.busLocations = removeOldLocations(this.busLocations);
    }

    /**
     * Keeps locations within 4 minutes of now in either direction. Because of abs, a timestamp 250
     * s in the future is also dropped. Returns a new list and leaves the argument unchanged.
     */
    public ArrayList<BusLocation> removeOldLocations(ArrayList<BusLocation> busLocations){
        // Current date
        Date now = new Date();
        // New array
        ArrayList<BusLocation> finalBusLocations = new ArrayList<BusLocation>();

        // Based on passed time
        for(BusLocation location: busLocations){
            // Get the passed time in seconds
            long passedSeconds = Math.abs(now.getTime() - location.getDate().getTime()) / 1000;

            // Allow to pass only if the bus is shown in realtime
            Log.d(TAG, "Now: " + now.toString() + " <> " + location.getDate().toString());
            Log.d(TAG, "Location passed Seconds: " + passedSeconds + " (" + (passedSeconds / 60) + "m)");

            // 4m max
            if(passedSeconds <= 4*60){
                Log.d(TAG, "=> still allowed");
                finalBusLocations.add(location);
            }
        }

        return finalBusLocations;
    }

    public BusLocation getLatestBusLocation(){

        // Sorting reorders the stored list in place, oldest first.
        ArrayList<BusLocation> busLocations = this.busLocations;

        if(busLocations.size() > 0){
            // Sort list of bus locations so we get the latest saved one
            Collections.sort(busLocations, new Comparator<BusLocation>() {
                @Override
                public int compare(BusLocation location1, BusLocation location2) {
                    return location1.getDate().compareTo(location2.getDate());
                }
            });
        }

        // Requires at least one location; on an empty list get(-1) throws.
        BusLocation latestBusLocation = busLocations.get(busLocations.size() - 1);

        return latestBusLocation;
    }
}
