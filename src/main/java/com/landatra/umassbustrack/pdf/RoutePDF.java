/*
 * Declares an empty public class that has no fields and no methods.
 */
package com.landatra.umassbustrack.pdf;

public class RoutePDF {
}
