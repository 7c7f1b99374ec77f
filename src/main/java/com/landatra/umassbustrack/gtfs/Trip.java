/*
 * One scheduled run of a route on a given day, holding its stop times in insertion order and by
 * stop sequence, the stops it serves, and its earliest and latest stop times. addStopTime updates
 * all the stop-time views at once; removeStopTime rebuilds them from the remaining times. The
 * first and last arrival-time fields are separate and change only through their setters, which
 * keep the earliest and latest value passed.
 */
package com.landatra.umassbustrack.gtfs;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public class Trip {
    static final String TAG = "Trip";
    private Route route;
    private String routeID;
    private String shapeID;
    private String blockID;
    private String tripID;
    private String headsign;
    private Date day;
    private Date firstArrivalTime;
    private Date lastArrivalTime;
    private StopTime lastStopTime;
    private StopTime firstStopTime;
    private ArrayList<StopTime> stopTimes;
    /**
     * A TreeMap keeps its keys sorted, so getStopTimesBySequence returns times in sequence order
     * whatever order they were added.
     */
    private TreeMap<Integer, StopTime> timesBySequence;
    private Stops stops;
    private Shapes shapes;

    public Trip(String tripID, String routeID, String shapeID, String headsign, Date day) {
        this.tripID = tripID;
        this.routeID = routeID;
        this.shapeID = shapeID;
        this.headsign = headsign;
        this.day = day;
        stopTimes = new ArrayList<>();
        stops = new Stops();
        timesBySequence = new TreeMap<>();
    }

    public String getTripID() {
        return tripID;
    }

    public String getRouteID() {
        return routeID;
    }

    public String getShapeID() {
        return shapeID;
    }

    public String getBlockID() {
        return blockID;
    }

    public void setBlockID(String blockID) {
        this.blockID = blockID;
    }

    public String getHeadsign() {
        return headsign;
    }

    public Date getDay() {
        return day;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public StopTime getFirstStopTime() {
        return firstStopTime;
    }

    public StopTime getLastStopTime() {
        return lastStopTime;
    }

    public Stop[] getStops() {
        return stops.getStops();
    }

    public ArrayList<StopTime> getStopTimes() {
        return stopTimes;
    }

    public Date getFirstArrivalTime() {
        return firstArrivalTime;
    }

    public void setFirstArrivalTime(Date firstArrivalTime) {
        // The first call stores its argument even if null; after that a null is ignored and only
        // an earlier date replaces the current one, so 8:10, then 8:00, then 8:20 leaves 8:00.
        if (this.firstArrivalTime == null) {
            this.firstArrivalTime = firstArrivalTime;
        } else if (firstArrivalTime != null) {
            if (this.firstArrivalTime.after(firstArrivalTime)) {
                this.firstArrivalTime = firstArrivalTime;
            }
        }
    }

    public Date getLastArrivalTime() {
        return lastArrivalTime;
    }

    public void setLastArrivalTime(Date lastArrivalTime) {
        // Same rule reversed, keeping the latest date: 8:10, 8:00, 8:20 leaves 8:20.
        if (this.lastArrivalTime == null) {
            this.lastArrivalTime = lastArrivalTime;
        } else if (lastArrivalTime != null) {
            if (this.lastArrivalTime.before(lastArrivalTime)) {
                this.lastArrivalTime = lastArrivalTime;
            }
        }
    }

    public Shapes getShapes() {
        return shapes;
    }

    public void setShapes(Shapes shapes) {
        this.shapes = shapes;
    }

    public void addStop(Stop stop) {
        stops.addStop(stop);
    }

    public void addStopTime(StopTime stopTime) {
        stopTimes.add(stopTime);
        // A second stop time with the same sequence replaces the first in the map, but both remain
        // in the list.
        timesBySequence.put(stopTime.getStopSequence(), stopTime);
        if (firstStopTime == null) {
            firstStopTime = stopTime;
        } else if (firstStopTime.getArrivalDate().after(stopTime.getArrivalDate())) {
            firstStopTime = stopTime;
        }
        if (lastStopTime == null) {
            lastStopTime = stopTime;
        } else if (lastStopTime.getArrivalDate().before(stopTime.getArrivalDate())) {
            lastStopTime = stopTime;
        }
    }

    /**
     * The other stop times are added again, so the sequence map and the first and last stop time
     * no longer hold the removed one.
     */
    public void removeStopTime(StopTime stopTime) {
        ArrayList<StopTime> kept = new ArrayList<>(stopTimes);
        // Only the first equal entry is dropped, and re-adding in list order resolves ties as
        // before.
        kept.remove(stopTime);
        stopTimes.clear();
        timesBySequence.clear();
        firstStopTime = null;
        lastStopTime = null;
        for (StopTime time : kept) {
            addStopTime(time);
        }
    }

    public StopTime getStopTimeForStop(Stop stop) {
        for (StopTime stopTime : stopTimes) {
            // Every stop time must have its stop set; the first match in insertion order wins, and
            // null means no stop time of this trip points to that stop.
            if (stopTime.getStop().equals(stop)) {
                return stopTime;
            }
        }
        return null;
    }

    public StopTime[] getStopTimesBySequence() {
        StopTime[] times = new StopTime[timesBySequence.size()];
        return timesBySequence.values().toArray(times);
    }
}
