/*
 * A transit stop with its position, the stop times that serve it, and two flags used by the
 * campus-stop and favorite filters. The distance field is a cache: it stays 0.0 until
 * updateDistanceToLocation is called, and Stops sorts on it for the nearest-stop list.
 */
package com.landatra.umassbustrack.gtfs;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class Stop {
    private String stopID;
    private String stopName;
    private Location location;
    private StopTimes stopTimes;
    private double distance;
    private boolean isUmassStop;
    private boolean isFavorite;

    public Stop(String stopID, String stopName, boolean isUmassStop, double lat, double lng) {
        // The StopTimes gets this stop before the fields below are set; its constructor only
        // stores the reference, so nothing reads the unset fields yet.
        setStopTimes(new StopTimes(this));
        this.stopID = stopID;
        this.stopName = stopName;
        this.isUmassStop = isUmassStop;
        this.location = new Location("");
        this.location.setLatitude(lat);
        this.location.setLongitude(lng);
    }

    public String getStopID() {
        return stopID;
    }

    public String getStopName() {
        return stopName;
    }

    public boolean isUmassStop() {
        return isUmassStop;
    }

    public Location getLocation() {
        return location;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * The distance is in meters, as Location.distanceTo returns; 1609.344 meters make one mile, so
     * 3218.688 gives 2.0.
     */
    public double getDistanceInMiles() {
        return distance/1609.344;
    }

    public void updateDistanceToLocation(Location location) {
        // A null location leaves the previous distance untouched.
        if(location == null) {
            return;
        }
        this.distance = this.location.distanceTo(location);
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public StopTimes getStopTimes() {
        return stopTimes;
    }

    public void setStopTimes(StopTimes stopTimes) {
        this.stopTimes = stopTimes;
    }

    public void addStopTime(StopTime stopTime) {
        this.stopTimes.addStopTime(stopTime);
        stopTime.setStop(this);
    }

    public void removeStopTime(StopTime stopTime) {
        stopTime.setStop(null);
        this.stopTimes.removeStopTime(stopTime);
    }

    public LatLng getLatLng() {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }
}
