/*
 * Callbacks through which GTFSDatabase returns trip data: trips of a route for one date or a date
 * range, stop times for trips by date range or by trip ids, and loaded shapes. Unlike the stop and
 * route interfaces, no failure callback is declared.
 */
package com.landatra.umassbustrack.database;

import com.landatra.umassbustrack.gtfs.Route;
import com.landatra.umassbustrack.gtfs.Trips;

import java.util.ArrayList;
import java.util.Date;

public interface GTFSDatabaseTripsInterface {

  public void databaseDidLoadTrips(GTFSDatabase manager, Trips trips, Route route, Date date);
  public void databaseDidLoadTrips(GTFSDatabase manager, Trips trips, Route route, Date start, Date end); // start <= date <= end
  public void databaseDidLoadStopTimes(GTFSDatabase manager, Trips trips, Date date, Date start, Date end); // start <= date <= end
  public void databaseDidLoadShapes(GTFSDatabase manager, Trips trips);

  public void databaseDidLoadStopTimes(GTFSDatabase manager, Trips trips, ArrayList<String> trip_ids, Date now);
}
