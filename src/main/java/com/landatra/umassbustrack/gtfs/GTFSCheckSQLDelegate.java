/*
 * Progress callbacks for GTFSManager's SQL check. checkSQLFile sends them in order: before and
 * after the stops load, before and after the routes load, then a final success or failure.
 */
package com.landatra.umassbustrack.gtfs;

public interface GTFSCheckSQLDelegate {
  /*
  * checkSQLWillLoadAllStops
  * checkSQLDidLoadAllStops
  * checkSQLWillLoadAllRoutes
  * checkSQLDidLoadAllRoutes
  * checkSQLDidSuccessfullyCheckSQL
  * checkSQLDidFailToCheckSQL
  */
  public void checkSQLWillLoadAllStops(GTFSManager manager);
  public void checkSQLDidLoadAllStops(GTFSManager manager);
  public void checkSQLWillLoadAllRoutes(GTFSManager manager);
  public void checkSQLDidLoadAllRoutes(GTFSManager manager);
  public void checkSQLDidSuccessfullyCheckSQL(GTFSManager manager);
  public void checkSQLDidFailToCheckSQL(GTFSManager manager);

}
