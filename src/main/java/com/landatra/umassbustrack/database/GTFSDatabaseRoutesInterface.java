/*
 * Callback pair through which GTFSDatabase reports that loading all routes succeeded, passing the
 * Routes, or failed.
 */
package com.landatra.umassbustrack.database;

import com.landatra.umassbustrack.gtfs.Routes;

public interface GTFSDatabaseRoutesInterface {

  public void databaseDidLoadAllRoutes(GTFSDatabase manager, Routes routes);
  public void databaseDidFailToLoadAllRoutes(GTFSDatabase manager);

}
