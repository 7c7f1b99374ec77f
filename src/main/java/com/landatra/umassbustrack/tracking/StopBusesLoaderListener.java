/*
 * Callbacks through which StopBusesLoader reports a stop's departures, a disabled state, the start
 * of a request, a failed request and the countdown to the next load.
 */
package com.landatra.umassbustrack.tracking;

import com.landatra.umassbustrack.network.PVTAStopTimeDeparture;

public interface StopBusesLoaderListener {
	void busesLoaderDidLoadBusesForStop(StopBusesLoader stopBusesLoader, String stopID, PVTAStopTimeDeparture[] departures);
	void busesLoaderIsDisabled(StopBusesLoader stopBusesLoader, String stopID);
	void busesLoaderWillStartLoadingBusesForStop(StopBusesLoader stopBusesLoader, String stopID);
	void busesLoaderDidFailToLoadBusesForStop(StopBusesLoader stopBusesLoader, String stopID);
	void busesLoaderWillLoadBusesInSeconds(StopBusesLoader stopBusesLoader, long seconds);
}
