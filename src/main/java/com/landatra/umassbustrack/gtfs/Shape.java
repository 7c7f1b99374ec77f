/*
 * One point of a route path: a latitude and longitude wrapped in an Android Location, tagged with
 * the shape ID it belongs to and a sequence number that orders the points along that shape.
 */
package com.landatra.umassbustrack.gtfs;

import android.location.Location;

public class Shape {
    private Location location;
    private int sequence;
    private String shapeID;

    public Shape(String shapeID, double lat, double lng, int sequence) {
        this.shapeID = shapeID;
        location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lng);
        this.sequence = sequence;
    }

    public String getShapeID() {
        return shapeID;
    }

    public Location getLocation() {
        return location;
    }

    public int getSequence() {
        return sequence;
    }

    @Override
    public String toString() {
        return shapeID + " @ " + location.getLatitude() + "," + location.getLongitude() + " (" + sequence + ")";
    }
}
