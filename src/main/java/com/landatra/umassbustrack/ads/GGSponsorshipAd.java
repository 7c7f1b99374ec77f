/*
 * Models one banner ad and counts its impressions. A timer built with the sponsorship's interval
 * fires, and each firing adds one impression and sends the whole unsent count through a backend.
 * The backend's success callback then subtracts what was sent. After that the ad tells its
 * delegate, which the ad view uses to rotate banners. resume and pause start and stop that timer,
 * and isLive decides from the begin and end dates whether the ad may be shown.
 */
package com.landatra.umassbustrack.ads;

import android.util.Log;

import com.landatra.umassbustrack.network.GGSponsorshipBackend;
import com.landatra.umassbustrack.network.GGSponsorshipBackendDelegate;
import com.landatra.umassbustrack.tools.GGDate;
import com.landatra.umassbustrack.tools.GGTimer;

import java.util.Date;

public class GGSponsorshipAd implements GGTimer.GGTimerListener, GGSponsorshipBackendDelegate {
	
	public GGSponsorshipAdDelegate delegate;
	private String TAG = "GGSponsorshipAd"; 
	private int impressions = 0;
	public int sponsorshipAdID;
	public int adID;
	public Date beginDate;
	public Date endDate;
	public String bannerURL;
	public String adURL;
	public String websiteURL;
	public GGSponsorship sponsorship;
	private GGTimer timer;
	private GGSponsorshipBackend backend;
	
	public GGSponsorshipAd( int sponsorshipAdID, int adID, Date beginDate, Date endDate, String bannerURL, String adURL, String websiteURL, GGSponsorship sponsorship ) {
		this.sponsorshipAdID = sponsorshipAdID;
		this.adID = adID;
		this.beginDate = beginDate;
		this.endDate = endDate;
		this.bannerURL = bannerURL;
		this.adURL = adURL;
		this.websiteURL = websiteURL;
		this.sponsorship = sponsorship;
		
		// The sponsorship must be non-null here, since its impressionInterval sets the timer
		// period.
		this.timer = new GGTimer(this.sponsorship.impressionInterval);
		this.timer.delegate = this;
		// Passing this makes the ad itself receive the backend's impression and click callbacks.
		this.backend = new GGSponsorshipBackend(this);
	}
	
	// An ad without any dates is always live; one with only one date never is
	public boolean isLive() {
		GGDate now = new GGDate();
		Log.d(TAG, now.toString());
		if ( this.beginDate != null || this.endDate != null ) {
			if ( this.beginDate != null && this.endDate != null ) {
				Log.d(TAG, this.beginDate.toString());
				Log.d(TAG, this.endDate.toString());
		    	if ( now.after(this.beginDate) && now.before(this.endDate) ) {
		    		return true;
		    	}
		    }
			return false;
	    }
		return true;
	}
	
	public void resume() {
		if ( this.timer != null ) {
			this.timer.startTimer();
		}
	}
	
	public void pause() {
		if ( this.timer != null ) {
			this.timer.stopTimer();
		}
	}
	
	public void increaseImpression() {
		this.impressions++;
		// Sends the running total of unsent impressions, not just this one; e.g. after a failed
		// send of 2, the next firing sends 3.
		this.sendImpressions();
	}
	
	public void sendImpressions() {
		this.backend.sendImpressions(this, this.impressions);
	}
	
	/*** TIMER DELEGATE METHODS ***/
	
	@Override
	public void timerDidStart() {
		Log.d(TAG, "TimerDidStart");
	}

	@Override
	public void timerDidFire() {
		Log.d(TAG, "TimerDidFire");
		// The impression is counted and sent before the delegate reacts, so a rotation triggered
		// there does not drop it.
		this.increaseImpression();
		if ( this.delegate != null ) {
			this.delegate.sponsorshipAdDidFireImpression(this);
		}
	}

	@Override
	public void timerDidStop() {
		Log.d(TAG, "TimerDidStop");
	}
	
	/*** BACKEND DELEGATE METHODS ***/

	@Override
	public void sponsorshipBackendDidLoadCurrentSponsorship(
			GGSponsorshipBackend backend, GGSponsorship sponsorship) {
		
	}

	@Override
	public void sponsorshipBackendDidSendImpressions(
			GGSponsorshipBackend backend, GGSponsorshipAd sponsorshipAd,
			int impressions) {
		Log.d(TAG, "Impression sent: " + impressions);
		// Subtracts only what this send covered, so impressions added while it was in flight stay
		// pending; e.g. 4 pending with 3 confirmed leaves 1, and the floor of 0 keeps the count
		// from going negative.
		this.impressions = Math.max(this.impressions - impressions, 0);
	}

	@Override
	public void sponsorshipBackendDidFailToSendImpressions(
			GGSponsorshipBackend backend, GGSponsorshipAd sponsorshipAd,
			int impressions) {
		// The count is left unchanged, so these impressions go out again with the next send.
		Log.d(TAG, "Impression failed to send");
	}

	@Override
	public void sponsorshipBackendDidSendClick(GGSponsorshipBackend backend,
			GGSponsorshipAd sponsorshipAd) {
		Log.d(TAG, "Click sent");
	}

	@Override
	public void sponsorshipBackendDidFailToSendClick(GGSponsorshipBackend backend,
			GGSponsorshipAd sponsorshipAd) {
		Log.d(TAG, "Click failed to send");
	}
}
