/*
 * Callback pair through which GTFSDatabase reports that loading all stops succeeded, passing the
 * Stops, or failed.
 */
package com.landatra.umassbustrack.database;

import com.landatra.umassbustrack.gtfs.Stops;

public interface GTFSDatabaseStopsInterface {

  public void databaseDidLoadAllStops(GTFSDatabase manager, Stops stops);
  public void databaseDidFailToLoadAllStops(GTFSDatabase manager);

}
