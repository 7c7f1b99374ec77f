/*
 * Reports whether the online GTFS file is newer than the installed database, or that the check
 * failed.
 */
package com.landatra.umassbustrack.gtfs;

public interface GTFSScheduleUpdateDelegate {
  public void gtfsScheduleUpdateDidCheckUpdateAvailability(GTFSManager manager, boolean update);
  public void gtfsScheduleUpdateDidFailToCheckUpdateAvailability(GTFSManager manager);

}
