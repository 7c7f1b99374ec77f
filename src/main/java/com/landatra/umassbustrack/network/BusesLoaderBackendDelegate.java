/*
 * Declares no methods; BusesLoaderBackend only checks its delegate for null.
 */
package com.landatra.umassbustrack.network;

public interface BusesLoaderBackendDelegate {

}
