/*
 * Shows the live ads of the current sponsorship one at a time as web pages and rotates between
 * them. loadCurrentSponsorship asks the backend for a sponsorship, and its callback stores the
 * result on this view and on the app, then shows the first live ad. Each shown ad's impression
 * timer calls back into this view, which moves to the next live ad, pausing the old ad's timer and
 * resuming the new one's. A tap reports a click to the backend and analytics, tells the delegate
 * and opens AdActivity with the ad's URLs and IDs.
 */
package com.landatra.umassbustrack.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.landatra.umassbustrack.R;
import com.landatra.umassbustrack.activities.AdActivity;
import com.landatra.umassbustrack.network.GGSponsorshipBackend;
import com.landatra.umassbustrack.network.GGSponsorshipBackendDelegate;
import com.landatra.umassbustrack.system.App;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

public class GGSponsorshipAdView extends LinearLayout implements GGSponsorshipBackendDelegate, GGSponsorshipAdDelegate {

	private String TAG = "GGSponsorshipAdView";
	private View view;
	private WebView webView;
	private Button overlayButton;
	private boolean bannerLoaded;
	private GGSponsorshipBackend backend;
	private GGSponsorship currentSponsorship;
	private GGSponsorshipAd currentSponsorshipAd;
	private App app;
	public GGSponsorshipAdViewDelegate delegate;
	
	
	public GGSponsorshipAdView(Context context) {
		super(context);
		this.initView(context);
	}
	
	public GGSponsorshipAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView(context);
	}
	
	public GGSponsorshipAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initView(context);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initView(Context context) {
		
		// Load XML, attach view if necessary
		if ( this.view == null ) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService ( Context.LAYOUT_INFLATER_SERVICE );
			// With attachToRoot true, inflate returns this view itself, so the layout's children
			// become children of this LinearLayout.
			this.view = inflater.inflate( R.layout.sponsorship_ad_view, this,true );
		}
		
		// References to a few things in the layout
		this.webView = (WebView) this.view.findViewById(R.id.adWebview);
		
		// Skipped when rendered in the layout editor, so WebView setup only happens at run time.
		if ( !this.view.isInEditMode() ) {
			// Set page load listener
			WebViewClient client = new WebViewClient() {
			    @Override
			    public void onPageFinished(WebView view, String url) {
			        webViewDidLoadPage();
			    }
			};
			this.webView.setWebViewClient(client);
			
			// Web view settings
			WebSettings settings = webView.getSettings();
			settings.setLoadWithOverviewMode(true);
			settings.setUseWideViewPort(true);
			settings.setJavaScriptEnabled(true);
		}
		
		// Button listener
		this.overlayButton = (Button) this.view.findViewById(R.id.overlayButton);
		// clickListener is a field initializer, which runs before any constructor body calls
		// initView, so it is already set here.
		this.overlayButton.setOnClickListener(this.clickListener);
		
		// Get current app instance, instantiate backend
		this.app = App.getInstance();
		// This backend carries the view's sponsorship loads and clicks; each ad builds its own
		// backend for impressions.
		this.backend = new GGSponsorshipBackend(this);
	}
	
	/*** DATA METHODS ***/
	public void loadCurrentSponsorship() {
		if ( this.backend != null ) {
			this.backend.loadCurrentSponsorship();
		}
	}
	
	public boolean hasSponsorship() {
		return this.currentSponsorship != null;
	}
	
	/*** WEB VIEW ***/
	private void webViewDidLoadPage() {
		Log.d(this.TAG, "Page loaded");
		this.bannerLoaded = true;
		if ( this.delegate != null ) {
			this.delegate.sponsorshipAdViewDidFinishLoadingBanner(this, this.currentSponsorshipAd);
		}
		this.setVisibility(View.VISIBLE);
	}
	
	/*** AD BUTTON LISTENER ***/
	OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
    		Log.d(TAG, "ClickListener");
    		adViewPressed();
    	}
    };
	
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
    	super.onVisibilityChanged(changedView, visibility);
    	switch (visibility) {
	    	case View.VISIBLE:
	    		Log.d(TAG, "AdView Visible");
	    		break;
	    	case View.INVISIBLE:
	    		Log.d(TAG, "AdView Invisible");
	    		break;
	    	case View.GONE:
	    		Log.d(TAG, "AdView Gone");
	    		break;
    	}
    }
    
	private void adViewPressed() {
		this.backend.sendClick(this.currentSponsorshipAd);
		if ( this.delegate != null ) {
			this.delegate.sponsorshipAdViewDidTapAd(this, this.currentSponsorshipAd);
		}
		// Report to analytics
		EasyTracker easyTracker = EasyTracker.getInstance(this.app.getContext());
		// The label is the sponsorship ad ID as text, the same label used by the showSponsorship
		// event.
		easyTracker.send(MapBuilder
			.createEvent("gg_ad",		// Category
						 "banner_tapped",	// Action
						 "" + this.currentSponsorshipAd.sponsorshipAdID,
						 null)
			.build()
		);
		// Show ad
		this.showAdActivity();
	}
	
	private void showAdActivity() {
		if ( this.currentSponsorshipAd != null ) {
			Intent intent = new Intent ( this.app.getContext(), AdActivity.class );
			intent.putExtra("websiteURL", this.currentSponsorshipAd.websiteURL);
			intent.putExtra("adURL", this.currentSponsorshipAd.adURL);
			intent.putExtra("sponsorshipAdID", this.currentSponsorshipAd.sponsorshipAdID);
			intent.putExtra("adID", this.currentSponsorshipAd.adID);
	    	this.app.getContext().startActivity(intent);
		}
	}
	
	/*** AD VIEW METHODS ***/
	public void setCurrentSponsorshipAd( GGSponsorshipAd sponsorshipAd ) {
		// The replaced ad stops its impression timer, so only the shown ad counts and rotates.
		if ( this.currentSponsorshipAd != null ) {
			this.currentSponsorshipAd.pause();
		}
		// The previous ad is already paused at this point; a null ad or one without a banner URL
		// still becomes current but loads nothing and starts no timer.
		this.currentSponsorshipAd = sponsorshipAd;
		if ( this.currentSponsorshipAd != null && this.currentSponsorshipAd.bannerURL != null ) {
			// Routing the ad's impression callback here is what drives rotation to the next ad.
			this.currentSponsorshipAd.delegate = this;
			this.bannerLoaded = false;
			this.webView.loadUrl(this.currentSponsorshipAd.bannerURL);
			if ( this.delegate != null ) {
				this.delegate.sponsorshipAdViewIsLoadingBanner(this, this.currentSponsorshipAd);
			}
			// The timer starts as loading begins, not when the page finishes, so the interval
			// includes load time.
			this.currentSponsorshipAd.resume();

			// Report to analytics
			EasyTracker easyTracker = EasyTracker.getInstance(this.app.getContext());
			easyTracker.send(MapBuilder
				.createEvent("gg_ad",			// Category
							 "showSponsorship",	// Action
							 "" + this.currentSponsorshipAd.sponsorshipAdID,	// Label
							 null)				// Value
				.build()
			);
		}
	}
	
	/**
	 * Only the current ad's timer is started or stopped; ads rotated away from were paused in
	 * setCurrentSponsorshipAd.
	 */
	public void resume() {
		if ( this.currentSponsorshipAd != null ) {
			this.currentSponsorshipAd.resume();
		}
	}
	
	public void pause() {
		if ( this.currentSponsorshipAd != null ) {
			this.currentSponsorshipAd.pause();
		}
	}
	
	public void showNextSponsorshipAd() {
		if ( this.currentSponsorship != null ) {
			if ( this.currentSponsorshipAd != null ) {
				ArrayList<GGSponsorshipAd> ads = this.currentSponsorship.currentSponsorshipAds();
				if ( ads.size() > 0 ) {
					// indexOf gives -1 when the current ad is not in this list, such as an ad that
					// is no longer live, so the next index becomes 0 and rotation restarts at the
					// first live ad.
					int adIndex = ads.indexOf(this.currentSponsorshipAd);
					// Wraps around: with 3 live ads and the current one at index 2, (2 + 1) % 3
					// gives 0. With a single live ad the same ad is set again, which reloads its
					// banner and restarts its timer.
					adIndex = (adIndex + 1) % ads.size();
					GGSponsorshipAd nextAd = ads.get(adIndex);
					this.setCurrentSponsorshipAd(nextAd);
				}
			} else {
				ArrayList<GGSponsorshipAd> ads = this.currentSponsorship.currentSponsorshipAds();
				if ( ads.size() > 0 ) {
					// First showing for this sponsorship: start at the first live ad, or show
					// nothing if none is live.
					this.setCurrentSponsorshipAd(ads.get(0));
				}
			}
		}
	}
	
	/*** BACKEND DELEGATE METHODS ***/

	@Override
	public void sponsorshipBackendDidLoadCurrentSponsorship(
			GGSponsorshipBackend backend, GGSponsorship sponsorship) {
		// A null result is ignored, so the previously loaded sponsorship and ad stay in place.
		if ( sponsorship != null ) {
			Log.d(TAG, "Sponsorship loaded! Current Ads: " + sponsorship.currentSponsorshipAds().size());
			this.currentSponsorship = sponsorship;
			this.app.currentSponsorship = this.currentSponsorship;
			// On the first load no ad is current, so this shows the first live ad; on a later load
			// the shown ad is looked up in the new sponsorship's list.
			this.showNextSponsorshipAd();
		}
	}

	@Override
	public void sponsorshipBackendDidSendImpressions(
			GGSponsorshipBackend backend, GGSponsorshipAd sponsorshipAd,
			int impressions) {
		Log.d(TAG, "Impression sent");
	}

	@Override
	public void sponsorshipBackendDidFailToSendImpressions(
			GGSponsorshipBackend backend, GGSponsorshipAd sponsorshipAd,
			int impressions) {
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
	
	/*** AD VIEW DELEGATE METHODS ***/

	@Override
	public void sponsorshipAdDidFireImpression(GGSponsorshipAd ad) {
		if ( this.currentSponsorship != null ) {
			// adCount counts every attached ad, live or not, so with two ads of which one is live,
			// each firing reloads that same ad.
			if ( this.currentSponsorship.adCount() > 1 ) {
				this.showNextSponsorshipAd();
			}
		}
	}
}
