/*
 * Callback through which an ad reports that its impression timer fired.
 */
package com.landatra.umassbustrack.ads;

public interface GGSponsorshipAdDelegate {
	
	void sponsorshipAdDidFireImpression(GGSponsorshipAd ad);

}
