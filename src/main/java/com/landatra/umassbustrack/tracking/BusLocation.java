/*
 * Holds one position report for a vehicle. The coordinates and report time are set at
 * construction, and the name, route, sign, direction and last stop are filled in afterwards
 * through setters. It also keeps a link back to the Bus it was assigned to and can tell how old
 * the report is.
 */
package com.landatra.umassbustrack.tracking;

import java.util.Date;

/**
 * One reported position of a vehicle. The id is its report time as digits; the Bus it belongs to
 * is attached by Bus.addBusLocation.
 */
public class BusLocation {
    private long id;
    private double latitude;
    private double longitude;
    private Date date;
    private String name;
    private String routeName;
    private String sign;
    private String direction;
    private String lastStop;
    /**
     * Null until setBus is called.
     */
    private Bus bus;

    public BusLocation(long id, double latitude, double longitude, Date date) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.date = date;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Seconds from the report time until now.
     */
    public long getPassedSeconds() {
        // Integer division truncates, so a report made 90,500 ms ago gives 90. A report time later
        // than the clock gives a negative value, and a null date throws NullPointerException.
        return (new Date().getTime() - date.getTime()) / 1000;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRouteName() {
        return routeName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setLastStop(String lastStop) {
        this.lastStop = lastStop;
    }

    public Bus getBus() {
        return bus;
    }

    public void setBus(Bus bus) {
        this.bus = bus;
    }
}
