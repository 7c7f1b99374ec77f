/*
 * One scheduled visit of a trip to a stop: IDs from the schedule plus arrival and departure dates,
 * with links to the Stop, Trip and Route objects filled in afterwards through setters. The
 * constructor sets the schedule values, while tripID, stop, trip, route and departure info stay
 * null until set. StopTimes.addStopTime and Stop.addStopTime set the stop link, and Trip and
 * StopTimes index these objects by stop sequence and by route ID.
 */
package com.landatra.umassbustrack.gtfs;

import com.landatra.umassbustrack.network.PVTAStopTimeDeparture;

import java.util.Date;

public class StopTime {
    private String timeID = null;
    private Stop stop = null;
    private Trip trip = null;
    private Route route = null;
    private String stopID = null;
    private String routeID = null;
    private String blockID = null;
    private String tripID = null;
    private String headsign = null;
    private Date arrivalDate = null;
    private Date departureDate = null;
    private int stopSequence = -1;
    private PVTAStopTimeDeparture departureInfo;

    public StopTime(String timeID, String stopID, String routeID, String blockID, Date arrivalDate, Date departureDate, String headsign, int stopSequence) {
        this.timeID = timeID;
        this.stopID = stopID;
        this.routeID = routeID;
        this.blockID = blockID;
        this.arrivalDate = arrivalDate;
        this.departureDate = departureDate;
        this.headsign = headsign;
        this.stopSequence = stopSequence;
    }

    public String getTimeID() {
        return timeID;
    }

    public void setTimeID(String timeID) {
        this.timeID = timeID;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public Trip getTrip() {
        return trip;
    }

    public void setTrip(Trip trip) {
        this.trip = trip;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public String getStopID() {
        return stopID;
    }

    public void setStopID(String stopID) {
        this.stopID = stopID;
    }

    public String getRouteID() {
        return routeID;
    }

    /**
     * StopTimes files a stop time under its route ID when it is added, so changing the ID
     * afterwards leaves it under the old key, and removeStopTime then looks under the new one.
     */
    public void setRouteID(String routeID) {
        this.routeID = routeID;
    }

    public String getBlockID() {
        return blockID;
    }

    public void setBlockID(String blockID) {
        this.blockID = blockID;
    }

    public String getTripID() {
        return tripID;
    }

    public void setTripID(String tripID) {
        this.tripID = tripID;
    }

    public String getHeadsign() {
        return headsign;
    }

    public void setHeadsign(String headsign) {
        this.headsign = headsign;
    }

    public int getStopSequence() {
        return stopSequence;
    }

    /**
     * Trip keys its sequence map by this value when the stop time is added, so changing it later
     * does not move the entry.
     */
    public void setStopSequence(int stopSequence) {
        this.stopSequence = stopSequence;
    }

    public Date getArrivalDate() {
        return arrivalDate;
    }

    public Date getDepartureDate() {
        return departureDate;
    }

    public void setDepartureInfo(PVTAStopTimeDeparture info) {
        departureInfo = info;
    }

    public void setArrivalDate(Date arrivalDate) {
        this.arrivalDate = arrivalDate;
    }

    public PVTAStopTimeDeparture getDepartureInfo() {
        return departureInfo;
    }

    public void setDepartureDate(Date departureDate) {
        this.departureDate = departureDate;
    }

    @Override
    public String toString() {
        // Null fields print as null; a stop time with no headsign shows the route ID, then null,
        // then the arrival date and sequence.
        return routeID + " " + headsign + " " + arrivalDate + " " + stopSequence;
    }
}
