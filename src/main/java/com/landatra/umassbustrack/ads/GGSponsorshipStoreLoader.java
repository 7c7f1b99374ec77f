/*
 * Declares a class with no members, so it holds no state or behavior.
 */
package com.landatra.umassbustrack.ads;

public class GGSponsorshipStoreLoader {
}
