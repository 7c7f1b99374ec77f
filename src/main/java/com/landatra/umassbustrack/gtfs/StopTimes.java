/*
 * Collects the stop times serving one stop, both as a single list and grouped per route ID, and
 * stamps each added time with that stop. addStopTime and removeStopTime keep the two views in
 * step; sortStopTimesByTime reorders only the full list, and the per-route lists keep insertion
 * order.
 */
package com.landatra.umassbustrack.gtfs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class StopTimes {
    private Stop stop;
    private ArrayList<StopTime> times;
    private HashMap<String, ArrayList<StopTime>> timesMap;

    public StopTimes(Stop stop) {
        setStop(stop);
        times = new ArrayList<>();
        timesMap = new HashMap<>();
    }

    public Stop getStop() {
        return stop;
    }

    public ArrayList<StopTime> getStopTimes() {
        return times;
    }

    public HashMap<String, ArrayList<StopTime>> getStopTimesMap() {
        return timesMap;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public void addStopTime(StopTime stopTime) {
        stopTime.setStop(stop);
        times.add(stopTime);
        ArrayList<StopTime> ts = null;
        // The first time seen for a route ID creates that route's list; later times with the same
        // route ID, a null one included, join it.
        if (timesMap.containsKey(stopTime.getRouteID())) {
            ts = timesMap.get(stopTime.getRouteID());
        } else {
            ts = new ArrayList<>();
            timesMap.put(stopTime.getRouteID(), ts);
        }
        ts.add(stopTime);
    }

    public void removeStopTime(StopTime stopTime) {
        times.remove(stopTime);
        // A route's list stays in the map even once it is empty.
        if (timesMap.containsKey(stopTime.getRouteID())) {
            ArrayList<StopTime> ts = timesMap.get(stopTime.getRouteID());
            ts.remove(stopTime);
        }
    }

    public int count() {
        return times.size();
    }

    public StopTime[] toArray() {
        StopTime[] t = new StopTime[times.size()];
        t = times.toArray(t);
        return t;
    }

    /**
     * Both ends follow the list's current order, so they are the earliest and latest only after
     * sortStopTimesByTime; on an empty list they throw IndexOutOfBoundsException.
     */
    public StopTime firstTime() {
        return times.get(0);
    }

    public StopTime lastTime() {
        return times.get(times.size() - 1);
    }

    public void sortStopTimesByTime() {
        Collections.sort(times, new Comparator<StopTime>() {
            @Override
            public int compare(StopTime t1, StopTime t2) {
                // Every arrival date must be non-null for this comparison.
                return t1.getArrivalDate().compareTo(t2.getArrivalDate());
            }
        });
    }

}
