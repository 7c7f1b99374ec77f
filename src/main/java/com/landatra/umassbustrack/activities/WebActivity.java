/*
 * Shows a single page in a full-screen WebView. The address comes from the "url" extra and the
 * window title from the "title" extra, and the screen closes when Up is pressed. Both extras are
 * optional: a missing title keeps the activity's default label, and a missing address leaves the
 * view empty.
 */
package com.landatra.umassbustrack.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one web page, given in the "url" extra, under the title given in the "title" extra. Up
 * closes it.
 */
public class WebActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        // Links open inside this WebView rather than in the browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        if (url != null) {
            webView.loadUrl(url);
        }

        // getActionBar returns null under a theme without an action bar, so Up is offered only
        // when one exists.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up arrives as the home item, and finish returns to whatever started this screen; any
        // other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
