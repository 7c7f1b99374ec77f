/*
 * Callbacks a GGSponsorshipBackend uses to report results. Each passes the backend itself and, for
 * impressions and clicks, the ad the request was about.
 */
package com.landatra.umassbustrack.network;

import com.landatra.umassbustrack.ads.GGSponsorship;
import com.landatra.umassbustrack.ads.GGSponsorshipAd;

public interface GGSponsorshipBackendDelegate {

    /**
     * sponsorship may be null when the server reports none or the response cannot be parsed.
     */
    void sponsorshipBackendDidLoadCurrentSponsorship(GGSponsorshipBackend backend, GGSponsorship sponsorship);
    void sponsorshipBackendDidFailToSendImpressions(GGSponsorshipBackend backend, GGSponsorshipAd sponsorshipAd, int impressionCount);
    void sponsorshipBackendDidSendImpressions(GGSponsorshipBackend backend, GGSponsorshipAd sponsorshipAd, int impressionCount);
    void sponsorshipBackendDidFailToSendClick(GGSponsorshipBackend backend, GGSponsorshipAd sponsorshipAd);
    void sponsorshipBackendDidSendClick(GGSponsorshipBackend backend, GGSponsorshipAd sponsorshipAd);

}
