/*
 * Declares no fields or methods, so an Agency instance holds no data.
 */
package com.landatra.umassbustrack.gtfs;

public class Agency {
}
