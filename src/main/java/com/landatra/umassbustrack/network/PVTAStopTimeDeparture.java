/*
 * Holds one departure at a stop: route, run, vehicle sign, direction code, scheduled and expected
 * departure times, and deviation, set through the constructor and setters. stopID and stop are not
 * constructor arguments and stay null until their setters are called. getDirectionText maps short
 * direction codes to words, and toString formats both times as short local times for display or
 * logging.
 */
package com.landatra.umassbustrack.network;

import com.landatra.umassbustrack.gtfs.Stop;
import com.landatra.umassbustrack.tools.GGDate;

import java.text.DateFormat;
import java.util.Date;

public class PVTAStopTimeDeparture {

    private String stopID;
    private Stop stop;
    private String routeID = null;
    private int runID;
    private String routeName = null;
    private String vehicleSign = null;
    private String direction = null;
    private Date sdt = null; //scheduled departure time
    private Date edt = null; //expected departure time
    /**
     * Kept as an Integer so that "no deviation given" (null) stays distinct from zero.
     */
    private Integer deviation = null;

    /**
     * Every argument is passed through its setter rather than assigned directly.
     */
    public PVTAStopTimeDeparture(int runID, String routeID, String routeName, String vehicleSign, String direction, Date sdt, Date edt, Integer deviation) {
        setRunID(runID);
        setRouteID(routeID);
        setRouteName(routeName);
        setVehicleSign(vehicleSign);
        setDirection(direction);
        setSdt(sdt);
        setEdt(edt);
        setDeviation(deviation);
    }

    public String getRouteID() {return routeID;}
    public void setRouteID(String routeID) {
        this.routeID = routeID;
    }

    public int getRunID() {return runID;}
    public void setRunID(int runID) {
        this.runID = runID;
    }

    public String getRouteName() {
        return routeName;
    }
    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public String getVehicleSign() {
        return vehicleSign;
    }
    public void setVehicleSign(String vehicleSign) {
        this.vehicleSign = vehicleSign;
    }

    public String getDirection() {
        return direction;
    }
    public void setDirection(String direction) {
        this.direction = direction;
    }

    public Date getSdt() {
        return sdt;
    }
    public void setSdt(Date sdt) {
        this.sdt = sdt;
    }

    public Date getEdt() {
        return edt;
    }
    public void setEdt(Date edt) {
        this.edt = edt;
    }

    public Integer getDeviation() {
        return deviation;
    }
    public void setDeviation(Integer deviation) {
        this.deviation = deviation;
    }

    public String getStopID() { return stopID; }
    public void setStopID(String stopID) {
        this.stopID = stopID;
    }

    public Stop getStop() {
        return stop;
    }
    public void setStop(Stop stop) {
        this.stop = stop;
    }

    /**
     * Matching is exact and case-sensitive: "I" becomes "Inbound", while "i" or an unknown code
     * such as "X" is returned unchanged. A null code returns null.
     */
    public String getDirectionText() {
        String direction = this.getDirection();
        if (direction != null) {
            if (direction.equals("O"))
                direction = "Outbound";
            else if (direction.equals("I"))
                direction = "Inbound";
            else if (direction.equals("E"))
                direction = "Eastbound";
            else if (direction.equals("S"))
                direction = "Southbound";
            else if (direction.equals("W"))
                direction = "Westbound";
            else if (direction.equals("N"))
                direction = "Northbound";
            else if (direction.equals("UPW"))
                direction = "Upwards";
            else if (direction.equals("DOW"))
                direction = "Downwards";
        }
        return direction;
    }

    @Override
    public String toString() {
        // Both dates are wrapped in GGDate and rendered with the locale's SHORT time style.
        String _sdt = new GGDate(this.getSdt()).toLocaleTimeString(DateFormat.SHORT);
        String _edt = new GGDate(this.getEdt()).toLocaleTimeString(DateFormat.SHORT);

        // Prints the raw direction code, not the text from getDirectionText.
        return this.getRouteID() + " SDT: " + _sdt + " EDT: " + _edt + " Direction: " + this.getDirection();
    }
}
