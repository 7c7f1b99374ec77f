/*
 * Callbacks a RouteBusesLoader makes to its single listener: before a request, after parsing, on
 * each timer tick with a countdown, on failure, and while tracking is disabled.
 */
package com.landatra.umassbustrack.tracking;

public interface RouteBusesLoaderListener {

    void busesLoaderWillStartLoadingBusesForRoute(RouteBusesLoader loader, String routeID);
    void busesLoaderDidLoadBusesForRoute(RouteBusesLoader loader, BusLocation[] locations, String routeID);
    void busesLoaderWillLoadBusesInSeconds(RouteBusesLoader loader, long seconds);
    void busesLoaderDidFailToLoadBusesForRoute(RouteBusesLoader loader, String routeID);
    void busesLoaderIsDisabled(RouteBusesLoader loader);
}
