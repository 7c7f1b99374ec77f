/*
 * Holds one row of the routes table (its ID, names, description and type) and collects, through
 * addTrip, the trips loaded for it in the order they are added. Only the ID and the long name are
 * read back here.
 */
package com.landatra.umassbustrack.gtfs;

import java.util.ArrayList;

/**
 * One line of the schedule, as a row of the routes table. Trips loaded for it are gathered in
 * addTrip.
 */
public class Route {
    private String routeID;
    private String routeShortName;
    private String routeLongName;
    private String routeDesc;
    private int routeType;
    /**
     * Starts empty and is never replaced, so addTrip can append from the first call; duplicates
     * are kept.
     */
    private ArrayList<Trip> trips = new ArrayList<>();

    public Route(String routeID, String routeShortName, String routeLongName, String routeDesc, int routeType) {
        this.routeID = routeID;
        this.routeShortName = routeShortName;
        this.routeLongName = routeLongName;
        this.routeDesc = routeDesc;
        this.routeType = routeType;
    }

    public String getRouteID() {
        return routeID;
    }

    public String getRouteLongName() {
        return routeLongName;
    }

    public void addTrip(Trip trip) {
        trips.add(trip);
    }
}
