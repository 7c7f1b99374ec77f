/*
 * Downloads and installs schedule data through a GTFSManager and shows each stage of the update on
 * screen, with this activity acting as the manager's delegate. onCreate reads the "forceUpdate"
 * extra, which sets the button and title text and decides whether the Up button and back key can
 * leave the screen. It then shows the date of the installed data and asks the manager for the
 * online file's date and size, which come back through managerDidCheckOnlineFile. Pressing the
 * button disables it and starts the update, and each stage callback moves two progress bars.
 * Cancel and failure callbacks hide the bars, clear updateInProgress and re-enable the button. On
 * success the manager is handed to App and the screen closes after 1.5 seconds.
 */
package com.landatra.umassbustrack.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landatra.umassbustrack.R;
import com.landatra.umassbustrack.gtfs.GTFSManager;
import com.landatra.umassbustrack.gtfs.GTFSUpdateDelegate;
import com.landatra.umassbustrack.system.App;
import com.landatra.umassbustrack.tools.GGDate;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class GTFSUpdateActivity extends Activity implements GTFSUpdateDelegate {

    final static String TAG = "GTFSUpdateActivity";

    /**
     * Created in onCreate and used by every stage callback. On success it becomes the app-wide
     * manager, and closeActivity then drops this reference.
     */
    private GTFSManager gtfsManager;
    /**
     * When true, onBackPressed does nothing and the Up button is never enabled, so the success
     * path's finish() is the way this screen closes itself.
     */
    private boolean forceUpdate = false;
    /**
     * Set by startUpdate and managerDidStartUpdate, and cleared by managerDidFinishUpdate,
     * finishUpdate and each cancel or failure callback. While it is true the back key is ignored.
     */
    private boolean updateInProgress = false;
    /**
     * True only between onResume and onPause.
     */
    private boolean isActivityAlive = false;

    /**
     * The current step's progress, for example the download percentage, which restarts at each
     * stage.
     */
    public ProgressBar updateProgressBar;
    /**
     * The whole run's progress. It steps 10, 20, 30, 40, 50, 60, 70 and then 100 as the stage
     * callbacks arrive.
     */
    public ProgressBar totalProgressBar;
    public ProgressBar circleProgressBar;
    public TextView updateProgressTextView;

    public TextView titleTextView;
    public Button updateButton;
    public TextView installDateTextView;
    public TextView onlineUpdatedDateTextView;
    public TextView onlineFileSizeDateTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls, which return null until the layout is set.
        setContentView(R.layout.gtfs_update_activity);

        // Init views
        updateProgressBar = (ProgressBar)findViewById(R.id.updateProgressBar);
        totalProgressBar = (ProgressBar)findViewById(R.id.totalProgressBar);
        circleProgressBar = (ProgressBar)findViewById(R.id.circleProgressBar);
        updateProgressTextView = (TextView)findViewById(R.id.updateProgressTextView);
        titleTextView = (TextView)findViewById(R.id.titleTextView);
        updateButton = (Button)findViewById(R.id.updateButton);
        installDateTextView = (TextView)findViewById(R.id.currentInstallDateTextView);
        onlineUpdatedDateTextView = (TextView)findViewById(R.id.onlineUpdatedDateTextView);
        onlineFileSizeDateTextView = (TextView)findViewById(R.id.onlineFileSizeDateTextView);

        // The bars stay hidden until the manager reports that an update has started.
        circleProgressBar.setVisibility(View.INVISIBLE);
        updateProgressBar.setVisibility(View.INVISIBLE);
        totalProgressBar.setVisibility(View.INVISIBLE);

        // Get forceUpdate value
        boolean fUpdate = getIntent().getBooleanExtra("forceUpdate", false);
        // setForceUpdate writes to updateButton and titleTextView, so it has to run after those
        // views are looked up.
        setForceUpdate(fUpdate);

        // Enable ActionBar back button if NOT force updating and display is ACTUALLY Honeycomb+
        if (!isForceUpdate() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        //-----------
        // Analytics
        EasyTracker.getInstance(this).send(MapBuilder.createEvent("activity_launch",     // Event category (required)
                "GTFSUpdateActivity",               // Event action (required)
                (fUpdate)?("forced"):("manually"),      // Event label
                null)           // Event value
                .build()
        );

        // GTFS Manager
        gtfsManager = new GTFSManager(getApplicationContext());

        // Date of installed files
        Date installedDate = gtfsManager.getInstalledGTFSDate();
        Log.d(TAG, "installedDate: " + installedDate);
        gtfsManager.printAgencyFolder();

        // Overwrites the value logged above; only this second date is displayed. When it is null,
        // the text view keeps the text from the layout.
        installedDate = gtfsManager.getDateOfInstalledGTFS();
        if (installedDate != null) {
            GGDate installGGDate = new GGDate(installedDate);
            // Shows the installed date in the device locale, as a medium-style date followed by a
            // short time.
            String installDateText =  installGGDate.toLocaleDateString(DateFormat.MEDIUM) + " " +
                                      installGGDate.toLocaleTimeString(DateFormat.SHORT);
            installDateTextView.setText(installDateText);
        }

       // Passes this activity so the result reaches managerDidCheckOnlineFile or
       // managerDidFailToCheckOnlineFileDate below.
       gtfsManager.getDateOfOnlineGTFS(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityAlive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityAlive = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so analytics sees how long the screen was visible.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
     public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow, which is enabled only when the update is not forced.
            case android.R.id.home:
                finish();
                return true;
       }
        return super.onOptionsItemSelected(item);
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    /**
     * Called once from onCreate, and it relabels the button and title for a first install or a
     * reinstall.
     */
    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
        Log.d(TAG, "ForceUpdate: " + forceUpdate);

        if (this.forceUpdate) {
            updateButton.setText("Start");
            titleTextView.setText("Install Schedule Data");
        } else {
            updateButton.setText("Update");
            titleTextView.setText("Reinstall Schedule Data");
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while an update runs or when the install is forced.
        if (!updateInProgress && !forceUpdate) {
            super.onBackPressed();
        }
    }

    public void updateButtonPressed(View v) {
        // Stays disabled so a second update cannot be started; the cancel, failure and finish
        // callbacks enable it again.
        updateButton.setEnabled(false);
        startUpdate();
    }


    public void startUpdate() {
        updateInProgress = true;
        // The delegate must be set before startUpdate so that the stage callbacks reach this
        // activity.
        gtfsManager.updateDelegate = this;
        gtfsManager.startUpdate();
    }

    /**
     * Shows the success text, hides the button and schedules closeActivity for 1.5 seconds later.
     */
    public void finishUpdate() {
        updateInProgress = false;
        this.updateButton.setVisibility(View.INVISIBLE);
        this.updateProgressTextView.setText("Update finished successfully!\nYou're all set");

        // The Handler binds to the looper of the thread that calls finishUpdate. The TimerTask
        // runs on the Timer's own thread, so the close is posted back through this Handler instead
        // of calling finish there.
        final Handler handler = new Handler();
        final Timer timer = new Timer();

        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Runnable timerFireRunnable = new Runnable() {
                    @Override
                    public void run() {
                        closeActivity();
                    }
                };

                handler.post(timerFireRunnable);
                // The task runs once, so its thread ends here.
                timer.cancel();
            }
        };

        // A 1500 ms delay, which keeps the success message visible for 1.5 seconds before the
        // screen closes.
        timer.schedule(timerTask, 1500);
    }

    public void closeActivity() {
        // App keeps its own reference from managerDidFinishUpdate, so only this activity's
        // reference is dropped.
        gtfsManager = null;
        finish();
        if (isActivityAlive) {
        }
    }

    /**
     * Offers a dialog whose Restart button runs startUpdate again with this activity as delegate;
     * Cancel only dismisses it.
     */
    public void restartUpdate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Update finished successfully!\nYou're all set");
        builder.setTitle("Error");
        builder.setPositiveButton("Restart", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startUpdate();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    //---------------------
    // GTFS Update Delegate

    @Override
    public void managerDidCheckOnlineFile(GTFSManager manager, Date modificationDate, int sizeInBytes) {
        // A null date leaves the text view unchanged.
        if (modificationDate != null) {
            GGDate modificationGGDate = new GGDate(modificationDate);
            String modificationDateString =  modificationGGDate.toLocaleDateString(DateFormat.MEDIUM) + " " +
                    modificationGGDate.toLocaleTimeString(DateFormat.SHORT);

            onlineUpdatedDateTextView.setText(modificationDateString);
        }

        // A size of -1 or less is treated as unknown and leaves the text unchanged. Integer
        // division truncates: 5,500,000 bytes gives 5371 KB, then 5, shown as "5MB". Files under 1
        // MB show "0MB".
        if (sizeInBytes > -1) {
            String sizeText = (sizeInBytes / 1024 / 1024) + "MB";
            onlineFileSizeDateTextView.setText(sizeText);
        }

    }

    @Override
    public void managerDidFailToCheckOnlineFileDate(GTFSManager manager) {
    }


    @Override
    public void managerDidStartUpdate(GTFSManager manager) {
        // Setting the flag here as well keeps the back key blocked from the manager's first
        // callback on.
        updateInProgress = true;

        circleProgressBar.setVisibility(View.VISIBLE);
        updateProgressBar.setVisibility(View.VISIBLE);
        totalProgressBar.setVisibility(View.VISIBLE);

        Log.d(TAG, "managerDidStartUpdate");
        updateProgressTextView.setText("Start Download ...");
        updateProgressBar.setProgress(0);
        totalProgressBar.setProgress(0);
        gtfsManager.printAgencyFolder();
    }

    @Override
    public void managerWillStartGTFSFileDownload(GTFSManager manager) {
        Log.d(TAG, "managerWillStartGTFSFileDownload");
        circleProgressBar.setVisibility(View.VISIBLE);
        updateProgressBar.setVisibility(View.VISIBLE);
        totalProgressBar.setVisibility(View.VISIBLE);
        updateProgressTextView.setText("Start Download ...");
        updateProgressBar.setProgress(0);
        totalProgressBar.setProgress(10);
        gtfsManager.printAgencyFolder();
    }

    @Override
    public void managerIsDownloadingGTFSFile(GTFSManager manager, int percentage) {
        circleProgressBar.setVisibility(View.VISIBLE);
        updateProgressBar.setVisibility(View.VISIBLE);
        totalProgressBar.setVisibility(View.VISIBLE);
        updateProgressTextView.setText("Downloading ...");
        updateProgressBar.setProgress(percentage);
        totalProgressBar.setProgress((percentage/10)+10);
    }

    @Override
    public void managerDidFinishGTFSFileDownload(GTFSManager manager) {
        Log.d(TAG, "managerDidFinishGTFSFileDownload");
        circleProgressBar.setVisibility(View.VISIBLE);
        updateProgressBar.setVisibility(View.VISIBLE);
        totalProgressBar.setVisibility(View.VISIBLE);
        updateProgressTextView.setText("Download Done!");
        updateProgressBar.setProgress(100);
        totalProgressBar.setProgress(20);
        gtfsManager.printAgencyFolder();
    }

    @Override
    public void managerDidBackupCurrentGTFSFile(GTFSManager manager) {
        Log.d(TAG, "managerDidBackupCurrentGTFSFile");
        updateProgressTextView.setText("Unpacking ...");
        updateProgressBar.setProgress(50);
        totalProgressBar.setProgress(30);
        gtfsManager.printAgencyFolder();
    }

    @Override
    public void managerWillUnzipGTFSFile(GTFSManager manager) {
        Log.d(TAG, "managerWillUnzipGTFSFile");
        updateProgressTextView.setText("Unpacking ...");
        updateProgressBar.setProgress(50);
        totalProgressBar.setProgress(40);
        gtfsManager.printAgencyFolder();
    }

    @Override
    public void managerDidUnzipGTFSFile(GTFSManager manager) {
        Log.d(TAG, "managerDidUnzipGTFSFile");
        updateProgressTextView.setText("Unpacked!");
        updateProgressBar.setProgress(100);
        totalProgressBar.setProgress(40);
        gtfsManager.printAgencyFolder();
    }

    @Override
    public void managerWillCheckSQLFile(GTFSManager manager) {
        Log.d(TAG, "managerWillCheckGTFSFile");
        updateProgressTextView.setText("Checking Data ...");
        updateProgressBar.setProgress(0);
        totalProgressBar.setProgress(50);
        gtfsManager.printAgencyFolder();
    }

    @Override
    public void managerDidCheckSQLFile(GTFSManager manager) {
        Log.d(TAG, "managerDidCheckGTFSFile");
        updateProgressTextView.setText("Data OK!");
        updateProgressBar.setProgress(50);
        totalProgressBar.setProgress(50);
        gtfsManager.printAgencyFolder();
    }

    @Override
    public void managerDidDeleteBackupGTFSFile(GTFSManager manager) {
        Log.d(TAG, "managerDidFinishUpdate");
        updateProgressBar.setProgress(50);
        totalProgressBar.setProgress(60);
        gtfsManager.printAgencyFolder();
    }

    @Override
    public void managerDidDeleteGTFSFile(GTFSManager manager) {
        Log.d(TAG, "managerDidFinishUpdate");
        updateProgressBar.setProgress(50);
        totalProgressBar.setProgress(70);
        gtfsManager.printAgencyFolder();
    }

    @Override
    public void managerDidFinishUpdate(GTFSManager manager) {
        Log.d(TAG, "managerDidFinishUpdate");
        circleProgressBar.setVisibility(View.INVISIBLE);
        updateProgressBar.setVisibility(View.INVISIBLE);
        totalProgressBar.setVisibility(View.INVISIBLE);
        updateInProgress = false;
        updateProgressTextView.setText("Done!");
        updateProgressBar.setProgress(100);
        totalProgressBar.setProgress(100);
        gtfsManager.printAgencyFolder();

        updateButton.setEnabled(true);

        // The app reads the new data through this manager from now on.
        App.getInstance().setGtfsManager(gtfsManager);

        // Runs after setGtfsManager, so the app already holds the manager before closeActivity
        // clears this activity's reference.
        finishUpdate();
    }

    @Override
    public void managerDidCancelGTFSFileDownload(GTFSManager manager) {
        updateInProgress = false;
        circleProgressBar.setVisibility(View.INVISIBLE);
        updateProgressBar.setVisibility(View.INVISIBLE);
        totalProgressBar.setVisibility(View.INVISIBLE);
        Log.d(TAG, "managerDidCancelGTFSFileDownload");
        updateProgressTextView.setText("Download canceled.\nPlease try again.\nRequires Internet.");

        gtfsManager.printAgencyFolder();
        updateButton.setEnabled(true);
    }

    @Override
    public void managerDidFailToUnzipGTFSFile(GTFSManager manager) {
        updateInProgress = false;
        circleProgressBar.setVisibility(View.INVISIBLE);
        updateProgressBar.setVisibility(View.INVISIBLE);
        totalProgressBar.setVisibility(View.INVISIBLE);
        Log.d(TAG, "managerDidFailToUnzipGTFSFile");
        updateProgressTextView.setText("Failed to unzip. Please download again.");

        gtfsManager.printAgencyFolder();
        updateButton.setEnabled(true);
    }

    @Override
    public void managerDidFailToDownloadGTFSFile(GTFSManager manager) {
        updateInProgress = false;
        circleProgressBar.setVisibility(View.INVISIBLE);
        updateProgressBar.setVisibility(View.INVISIBLE);
        totalProgressBar.setVisibility(View.INVISIBLE);
        Log.d(TAG, "managerDidFailToUnzipGTFSFile");
        updateProgressTextView.setText("Download failed. Please try again. Requires Internet.");

        gtfsManager.printAgencyFolder();
        updateButton.setEnabled(true);
    }

    @Override
    public void managerDidFailToCheckSQL(GTFSManager manager) {
        updateInProgress = false;
        circleProgressBar.setVisibility(View.INVISIBLE);
        updateProgressBar.setVisibility(View.INVISIBLE);
        totalProgressBar.setVisibility(View.INVISIBLE);
        Log.d(TAG, "managerDidFailToCheckSQL");
        updateProgressTextView.setText("Data is corrupt. Please download again.");

        gtfsManager.printAgencyFolder();
        updateButton.setEnabled(true);
    }
}
