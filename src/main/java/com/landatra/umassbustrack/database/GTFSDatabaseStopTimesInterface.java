/*
 * Single callback through which GTFSDatabase hands back the StopTimes loaded for one stop and one
 * date.
 */
package com.landatra.umassbustrack.database;

import com.landatra.umassbustrack.gtfs.Stop;
import com.landatra.umassbustrack.gtfs.StopTimes;

import java.util.Date;

public interface GTFSDatabaseStopTimesInterface {

  public void databaseDidLoadStopTimes(GTFSDatabase manager, StopTimes stopTimes, Stop stop, Date date);
}
