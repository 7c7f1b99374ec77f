/*
 * Groups the ads of one sponsorship and keeps each ad's back-reference to it in step with its
 * membership. Callers ask it for the ads that are live right now, and each ad reads its impression
 * timer period from it when the ad is built.
 */
package com.landatra.umassbustrack.ads;

import java.util.ArrayList;
import java.util.Date;

public class GGSponsorship {
    private int sponsorshipID;
    private Date beginDate;
    private Date endDate;
    private ArrayList<GGSponsorshipAd> ads;
    /**
     * Each ad's constructor reads this once, so changing it later does not retime ads already
     * built.
     */
    public int impressionInterval = 20;
    
    public GGSponsorship( int sponsorshipID, Date beginDate, Date endDate ) {
    	this.sponsorshipID = sponsorshipID;
    	this.beginDate = beginDate;
    	this.endDate = endDate;
    	
    	this.ads = new ArrayList<GGSponsorshipAd>();
    }
    
    public int adCount() {
    	return this.ads.size();
    }
    
    public void addSponsorshipAd( GGSponsorshipAd sponsorshipAd ) {
		this.ads.add(sponsorshipAd);
		sponsorshipAd.sponsorship = this;
    }
    
    public void removeSponsorshipAd( GGSponsorshipAd sponsorshipAd ) {
    	this.ads.remove(sponsorshipAd);
		sponsorshipAd.sponsorship = null;
    }
    
    public ArrayList<GGSponsorshipAd> currentSponsorshipAds() {
    	// A fresh list in insertion order, filtered by each ad's isLive at call time, so changes
    	// to it do not touch this.ads.
    	ArrayList<GGSponsorshipAd> ads = new ArrayList<GGSponsorshipAd>();
    	for ( GGSponsorshipAd ad : this.ads ) {
    		if ( ad.isLive() ) {
    			ads.add(ad);
    		}
    	}
    	
    	return ads;
    }
}
