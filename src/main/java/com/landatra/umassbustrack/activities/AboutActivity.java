package com.landatra.umassbustrack.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landatra.umassbustrack.R;
import com.landatra.umassbustrack.system.App;
import com.landatra.umassbustrack.tools.GGDate;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class AboutActivity extends Activity {
	/**
	 * Used as the label of the launch analytics event sent at the end of onCreate.
	 */
	static final String TAG = "AboutActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		App app = App.getInstance();
		String version = app.getAppVersion();
		// The title is "About " followed by whatever version string the App singleton reports.
		setTitle("About " + version);
		
		ActionBar actionBar = getActionBar();

		// getActionBar returns null when the window has no action bar, so the up arrow is only
		// enabled when one exists.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		String aboutDescription = getResources().getString(
				R.string.about_description);

		GGDate date = new GGDate();
		int year = date.getCalenderYear();

		// The year is read when the screen is created, so the notice follows the device clock and
		// is never fixed at build time.
		aboutDescription += "\n\nCopyright © " + year
				+ " Alex Maker\nAll rights reserved.";

		TextView aboutTextView = (TextView) findViewById(R.id.aboutDescription);
		aboutTextView.setText(aboutDescription);

		Button gucluWebsite = (Button) findViewById(R.id.gucluMeWebsite);
		Button facebookWebsite = (Button) findViewById(R.id.facebookWebsite);
		Button twitterWebsite = (Button) findViewById(R.id.twitterWebsite);
		Button tumblrWebsite = (Button) findViewById(R.id.tumblrWebsite);
		Button eliSchiff = (Button) findViewById(R.id.eliSchiffWebsite);
		Button eliDribbleWebsite = (Button) findViewById(R.id.eliDribbleWebsite);
		Button eliTwitterWebsite = (Button) findViewById(R.id.eliTwitterWebsite);
		
		
		// All seven listeners below follow the same pattern: only the URL and the title passed to
		// showWebActivity differ.
		gucluWebsite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWebActivity("http://www.alexmaker.example", "AlexMaker.example");
				
			}
		});
		
		facebookWebsite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWebActivity("http://www.facebook.com/alexmaker", "Facebook");
			}
		});
		
		twitterWebsite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWebActivity("http://mobile.twitter.com/alexmaker", "@alexmaker");
			}
		});

		tumblrWebsite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWebActivity("http://blog.alexmaker.example", "Tumblr");
			}
		});
		
		
		eliSchiff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWebActivity("http://www.samdesigner.example", "Sam Designer");
			}
		});
		
		eliDribbleWebsite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWebActivity("http://www.dribbble.com/samdesigner", "Dribbble");
			}
		});
		
		eliTwitterWebsite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWebActivity("http://mobile.twitter.com/samdesigner", "@samdesigner");
			}
		});

		// onCreate runs again when the activity is recreated, so each recreation also sends
		// another "activity_launch" event.
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent("activity_launch", TAG, null, null).build());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.about, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {

		// This is the up arrow enabled in onCreate, and finishing returns to the screen underneath
		// without starting a new one.
		case android.R.id.home:
			finish();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
	
	
	/**
	 * The page and its title travel as string extras under the keys "url" and "title", so renaming
	 * a key here means changing the reader too.
	 */
	private void showWebActivity(String url, String title) {

		Intent intent = new Intent(AboutActivity.this, WebActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);

		startActivity(intent);

	}
	
}
