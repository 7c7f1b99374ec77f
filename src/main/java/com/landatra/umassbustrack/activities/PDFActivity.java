/*
 * Screen that sets the PDF layout and builds a path to "G30.pdf" inside the app's private "pdfs"
 * directory, then inflates an options menu whose item selection goes to the superclass.
 */
package com.landatra.umassbustrack.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.landatra.umassbustrack.R;

import java.io.File;

public class PDFActivity extends GGActivity {

    private WebView pdfWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);

        // getDir creates the private directory if it does not exist and returns it.
        File pdfsDir = getDir("pdfs", MODE_PRIVATE);
        File filePath = new File(pdfsDir.getAbsolutePath() + "/G30.pdf");


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pd, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
