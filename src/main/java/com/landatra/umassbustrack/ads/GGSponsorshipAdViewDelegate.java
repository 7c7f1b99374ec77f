/*
 * Callbacks from the ad view to its owner. Banner load start and finish carry the ad being shown,
 * and a tap reports the current ad before AdActivity is started.
 */
package com.landatra.umassbustrack.ads;

public interface GGSponsorshipAdViewDelegate {
	
	public void sponsorshipAdViewIsLoadingBanner( GGSponsorshipAdView sponsorshipAdView, GGSponsorshipAd sponsorshipAd );
	public void sponsorshipAdViewDidFinishLoadingBanner( GGSponsorshipAdView sponsorshipAdView, GGSponsorshipAd sponsorshipAd );
	public void sponsorshipAdViewDidFailToLoadBanner( GGSponsorshipAdView sponsorshipAdView, GGSponsorshipAd sponsorshipAd );
	public void sponsorshipAdViewDidTapAd(GGSponsorshipAdView sponsorshipAdView, GGSponsorshipAd sponsorshipAd );

}
