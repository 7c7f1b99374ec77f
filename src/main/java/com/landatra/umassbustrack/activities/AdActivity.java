/*
 * Shows a sponsor's ad page in a WebView, with an overlay button. The URLs and the ad id arrive as
 * intent extras. Tapping the button hides it and loads the sponsor's website. After that, back or
 * up reloads the ad and shows the button again instead of leaving. adClicked is the only state
 * that tells the two views apart. Analytics events for the launch and for the button press carry
 * the ad id as their label.
 */
package com.landatra.umassbustrack.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.landatra.umassbustrack.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class AdActivity extends Activity {

	private String TAG = "AdActivity";

	private WebView webView;
	private Button overlayButton;

	private String websiteURL;
	private String adURL;
	/**
	 * The value is 0 when the extra is absent, and in that case onCreate sends no launch event.
	 */
	private int sponsorshipAdID;

	/**
	 * True only while the sponsor website replaces the ad; onBackPressed and the up button read it
	 * to decide whether to restore the ad or leave.
	 */
	private boolean adClicked;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad);
		setTitle("Sponsor");

		adClicked = false;

		webView = (WebView) findViewById(R.id.webView);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser app.
		webView.setWebViewClient(new WebViewClient());

		WebSettings settings = webView.getSettings();
		// Together with the wide viewport, overview mode zooms the page out to fit the screen
		// width.
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);

		overlayButton = (Button) findViewById(R.id.overlayButton);
		overlayButton.setOnClickListener(overlayButtonClickListener);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// Without extras nothing is loaded and both URLs stay null.
		if (extras != null) {
			websiteURL = extras.getString("websiteURL");
			adURL = extras.getString("adURL");
			sponsorshipAdID = extras.getInt("sponsorshipAdID", 0);

			Log.d(TAG, "websiteURL: " + websiteURL);
			Log.d(TAG, "adURL: " + adURL);

			webView.loadUrl(adURL);

			// The id is sent as a string label, so an id of 42 becomes "42".
			if (sponsorshipAdID != 0) {
				EasyTracker easyTracker = EasyTracker.getInstance(this);
				easyTracker.send(MapBuilder.createEvent("activity_launch", TAG, sponsorshipAdID + "", null)
					.build());
			}
		}

		ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	View.OnClickListener overlayButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			overlayButtonPressed();
		}
	};

	private void overlayButtonPressed() {
		// The flag is set before the page swap so that a later back or up restores the ad. The
		// press event is sent even when the id is 0, with the label "0".
		adClicked = true;
		overlayButton.setVisibility(View.GONE);
		webView.loadUrl(websiteURL);

		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent("ui_action", "ad_overlay_button_pressed", sponsorshipAdID + "", null)
				.build());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ad, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {

		case android.R.id.home:
			// This mirrors onBackPressed: the first press from the website restores the ad, and
			// the next one finishes the activity.
			if (adClicked) {
				adClicked = false;
				overlayButton.setVisibility(View.VISIBLE);
				webView.loadUrl(adURL);
			} else {
				finish();
			}
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onBackPressed() {
		// Back from the sponsor website returns to the ad and its overlay, and only back from the
		// ad itself leaves the screen.
		if (adClicked) {
			adClicked = false;
			overlayButton.setVisibility(View.VISIBLE);
			webView.loadUrl(adURL);
		} else {
			super.onBackPressed();
		}
	}
}
