/*
 * Holds routes both in insertion order, for listing, and keyed by route ID, for lookup; addRoute
 * and removeRoute update both together, so the count and the lookup stay in step.
 */
package com.landatra.umassbustrack.gtfs;

import java.util.ArrayList;
import java.util.HashMap;

public class Routes {
    ArrayList<Route> routes = new ArrayList<Route>();
    HashMap<String, Route> routeDictionary = new HashMap<String, Route>();

    public void addRoute(Route route) {
        routes.add(route);
        // A second route with the same ID replaces the first in the map, but both stay in the
        // list.
        routeDictionary.put(route.getRouteID(), route);
    }

    public void removeRoute(Route route) {
        routes.remove(route);
        routeDictionary.remove(route.getRouteID());
    }

    public int count() {
        return routes.size();
    }

    public Route[] getRoutes() {
        Route[] r = new Route[routes.size()];
        return routes.toArray(r);
    }

    public Route getRoute(String routeID) {
        return routeDictionary.get(routeID);
    }
}
