/*
 * Activity that shows a Google Mobile Ads banner and a sponsorship banner, and prefers the
 * sponsorship. Both start in onPostCreate, only when the showAds field and App.showAds() are true.
 * A finished sponsorship load then tears down the AdView, and the activity's pause, resume and
 * destroy steps are forwarded to whichever views remain. The AdListener hides the banner when a
 * load fails and shows it when one loads or an opened ad closes.
 */
package com.landatra.umassbustrack.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.landatra.umassbustrack.R;
import com.landatra.umassbustrack.ads.GGSponsorshipAd;
import com.landatra.umassbustrack.ads.GGSponsorshipAdView;
import com.landatra.umassbustrack.ads.GGSponsorshipAdViewDelegate;
import com.landatra.umassbustrack.system.App;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class GGActivity extends Activity implements GGSponsorshipAdViewDelegate {
	static final String TAG = "GGActivity";
	
	/**
	 * Null until startAdView and again after removeAdView, so every lifecycle step checks it
	 * first.
	 */
	private AdView adView;
	private GGSponsorshipAdView ggAdView;
	
	/**
	 * Combined with App.showAds(); nothing in this class changes it.
	 */
	private boolean showAds = true;
    
    AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
        	Log.d(TAG, "onAdClosed");
        	adView.setVisibility(View.VISIBLE);
        }
        
        @Override
        public void onAdFailedToLoad(int errorCode) {
        	// Stays empty for any code not listed below; the banner is hidden either way.
        	String reason = "";
            switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                reason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
            	reason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
            	reason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
            	reason = "No fill";
                break;
            }
        	Log.d(TAG, "onAdFailedToLoad: " + reason);
        	adView.setVisibility(View.GONE);
        }

        @Override
        public void onAdLeftApplication() {
        	Log.d(TAG, "onAdLeftApplication");
        }

        @Override
        public void onAdOpened() {
        	Log.d(TAG, "onAdOpened");
        }

        @Override
        public void onAdLoaded() {
        	Log.d(TAG, "onAdLoaded");
        	adView.setVisibility(View.VISIBLE);
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gg);
		
		Log.d(TAG, "onCreate");
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Log.d(TAG, "onPostCreate");
		
		// Runs after setContentView in onCreate, so both views can be found in the layout.
		if (showAds && App.showAds()) {
	        startAdView();
	        
			ggAdView = (GGSponsorshipAdView) findViewById(R.id.ggAdView);
			if (ggAdView != null) {
				ggAdView.delegate = this;
				// Sponsorship results come back through the delegate methods below.
				ggAdView.loadCurrentSponsorship();
			}
		}
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	if(adView != null){
    		adView.setVisibility(View.VISIBLE);
            adView.resume();
    	}
    }
    
    @Override
    protected void onPostResume() {
    	super.onPostResume();
    	
    	// The sponsorship view is only shown and resumed once it has a sponsorship.
    	if (ggAdView != null && ggAdView.hasSponsorship()) {
    		Log.d(TAG, "GGAD Resume");
    		ggAdView.setVisibility(View.VISIBLE);
    		ggAdView.resume();
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	Log.d(TAG, "Pause");
    	if (adView != null) {
    		adView.pause();
    	}
    	
    	if (ggAdView != null && ggAdView.hasSponsorship()) {
    		Log.d(TAG, "GGAD Pause");
    		ggAdView.pause();
    	}
    }
    
    @Override
    protected void onDestroy() {
    	if (adView != null) {
    		adView.destroy();
    	}
    	super.onDestroy();
    }
    
	private void startAdView() {
        
        // The layout set in onCreate must contain this view; the lookup result is used without a
        // null check.
        adView = (AdView) findViewById(R.id.adView);
        adView.setAdListener(adListener);
        
        // The emulator and the listed device receive test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        .addTestDevice("C2CB3B1ABB02448B3ED6BB96F70F59B4")
        .build();
        
        adView.loadAd(adRequest);
	}
    
    /**
     * Stops and releases the banner, detaches its listener and clears the field, so later pause,
     * resume and destroy calls skip it.
     */
    private void removeAdView() {
    	if (adView != null) {
    		adView.setVisibility(View.GONE);
        	adView.pause();
        	adView.destroy();
        	adView.setAdListener(null);
        	adView = null;
    	}
    }
    
    // GGSponsorshipAdViewDelegate
    
	@Override
	public void sponsorshipAdViewIsLoadingBanner(GGSponsorshipAdView adView,
			GGSponsorshipAd ad) {
		Log.d(TAG, "loading Banner");
	}

	@Override
	public void sponsorshipAdViewDidFinishLoadingBanner(
			GGSponsorshipAdView adView, GGSponsorshipAd ad) {
		// A loaded sponsorship replaces the banner for the life of this activity instance, since
		// startAdView is not called again.
		if (ad != null) {
			// Show GGAd
			this.removeAdView();
			Log.d(TAG, "GGAd loaded, hide normal ad");
		}
	}

	@Override
	public void sponsorshipAdViewDidFailToLoadBanner(
			GGSponsorshipAdView adView, GGSponsorshipAd ad) {
		Log.d(TAG, "Failed to load Banner");
	}

	@Override
	public void sponsorshipAdViewDidTapAd(GGSponsorshipAdView adView,
			GGSponsorshipAd ad) {
		Log.d(TAG, "Banner tapped");
	}
}
