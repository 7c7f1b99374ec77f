/*
 * Shows the list of routes from which the user picks the one whose buses are tracked, plus a
 * button that turns tracking on or off. onCreate asks the GTFS database to load all routes in the
 * background, and databaseDidLoadAllRoutes passes the result to showRoutes, which builds the list
 * adapter with the loader's current route highlighted. Tapping a row writes that route's ID into
 * the RouteBusesLoader held by App and moves the highlight. The toggle button flips the loader's
 * enabled flag and relabels itself. Analytics events record launch, route selection, toggle and
 * info presses.
 */
package com.landatra.umassbustrack.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.landatra.umassbustrack.R;
import com.landatra.umassbustrack.ads.GGSponsorshipAdView;
import com.landatra.umassbustrack.database.GTFSDatabase;
import com.landatra.umassbustrack.database.GTFSDatabaseRoutesInterface;
import com.landatra.umassbustrack.gtfs.Route;
import com.landatra.umassbustrack.gtfs.Routes;
import com.landatra.umassbustrack.system.App;
import com.landatra.umassbustrack.tracking.RouteBusesLoader;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdView;

public class SelectTrackingRouteActivity extends GGActivity implements GTFSDatabaseRoutesInterface {
    /**
     * Used both as the log tag and as the label of the launch analytics event.
     */
    private String TAG = "SelectTrackingRouteActivity";

    private App app;

    private AdView adView;
    private GGSponsorshipAdView ggAdView;

    private ListView trackingListView;
    private Button enableDisableTrackingButton;
    private Button infoButton;
    private Button doneButton;

    private RouteBusesLoader routeBusesLoader;

    /**
     * The array last given to showRoutes. Row positions index into it, so it is null until the
     * first load finishes.
     */
    private Route[] currentRoutes;
    private SelectTrackingRouteAdapter selectTrackingRouteAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_tracking_route);

        app = App.getInstance();

        // The loader is held by the App object rather than by this activity, so the route ID and
        // tracking flag written here live on it.
        routeBusesLoader = app.routeBusesLoader;

        trackingListView = (ListView) findViewById(R.id.trackingListView);

        Log.d(TAG, "TrackingListView: " + trackingListView);

        trackingListView.setOnItemClickListener(onItemClickListener);
        trackingListView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        enableDisableTrackingButton = (Button) findViewById(R.id.disableTrackingButton);
        infoButton = (Button) findViewById(R.id.infoButton);
        doneButton = (Button) findViewById(R.id.doneButton);


        // Setup empty adapter.
        Route[] emptyRoutes = new Route[1];

        // A Route with a null ID is what SelectTrackingRouteAdapter draws as a "Loading ..." row.
        emptyRoutes[0] = new Route(null, null, null, null, 0);

        selectTrackingRouteAdapter = new SelectTrackingRouteAdapter(this, emptyRoutes);

        // Set button onClickListeners.
        enableDisableTrackingButton.setOnClickListener(enableDisableButtonOnClickListener);
        infoButton.setOnClickListener(infoButtonOnClickListener);
        doneButton.setOnClickListener(doneButtonOnClickListener);

        // Load routes to list view.
        app.getGtfsManager().getGTFSDatabase().loadAllRoutesInBackground(this);

        // Sets the button label from the loader's state as it is when the screen opens.
        updateEnableDisableTrackingButton();

        // Action bar.
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Analytics: Activity Launch
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createEvent("activity_launch", TAG, null, null).build());

    }

    /**
     * The label names the action a press would take, so the button reads "Disable Tracking" while
     * tracking is on.
     */
    private void updateEnableDisableTrackingButton() {
        if (routeBusesLoader.isRouteTrackingEnabled()) {
            enableDisableTrackingButton.setText("Disable Tracking");
        } else {
            enableDisableTrackingButton.setText("Enable Tracking");
        }

        // Analytics
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        // The event label is read after any toggle, so pressing while tracking is enabled logs
        // "disabled".
        easyTracker.send(MapBuilder.createEvent("ui_action", "toggle_tracking_button_pressed", routeBusesLoader.isRouteTrackingEnabled() ? "enabled" : "disabled", null).build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.select_tracking_route, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                returnValue = true;
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }


    @Override
    protected void onPause() {
        Log.d(TAG, "Pause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Resume");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();


    }

    @Override
    protected void onStart() {
        super.onStart();

        // Analytics
        EasyTracker easyTracker = EasyTracker.getInstance(this);

        // Paired with activityStop in onStop, which runs before super.onStop.
        easyTracker.activityStart(this); // Activity
    }

    @Override
    protected void onStop() {
        // Analytics
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.activityStop(this); // Activity

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the loader's route ID before building the adapter, so a route that is already tracked
     * appears highlighted. A new adapter replaces the old one each time.
     */
    private void showRoutes(Route[] routes) {
        String currentRouteID = routeBusesLoader.getRouteID();

        currentRoutes = routes;

        // Setup adapter to inflate list view.
        selectTrackingRouteAdapter = new SelectTrackingRouteAdapter(this, currentRoutes);
        selectTrackingRouteAdapter.setSelectedRouteID(currentRouteID);

        trackingListView.setAdapter(selectTrackingRouteAdapter);
    }


    // GTFSDatabaseRoutesInterface

    @Override
    public void databaseDidLoadAllRoutes(GTFSDatabase database, Routes routes) {
        // The same array becomes both the adapter data and currentRoutes, which keeps click
        // positions in step with the rows drawn.
        showRoutes(routes.getRoutes());
    }

    @Override
    public void databaseDidFailToLoadAllRoutes(GTFSDatabase database) {

    }


    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Every row, the first included, picks its route and moves the highlight; the list
            // has no header row.
            Route selectedRoute = currentRoutes[position];

            // setSelectedRouteID redraws the list, so the highlight moves as soon as the row is
            // tapped.
            selectTrackingRouteAdapter.setSelectedRouteID(selectedRoute.getRouteID());

            setSelectedRoute(selectedRoute);
        }

    };

    /**
     * A null route clears the loader's route and logs "none". The row click handler only ever
     * passes a route from currentRoutes.
     */
    private void setSelectedRoute(Route route) {
        String selectedRouteID = "none";

        if (route == null) {
            routeBusesLoader.setRouteID(null);
        } else {
            selectedRouteID = route.getRouteID();
            routeBusesLoader.setRouteID(selectedRouteID);
        }

        // Analytics
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createEvent("ui_action", "select_tracking_route", selectedRouteID, null).build());
    }

    View.OnClickListener enableDisableButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleEnableDisableTrackingButtonPressed();
        }
    };

    /**
     * Reads the flag, writes its opposite, then relabels. For example, if tracking is on it
     * becomes off and the button reads "Enable Tracking".
     */
    private void toggleEnableDisableTrackingButtonPressed() {
        boolean currentlyEnabled = routeBusesLoader.isRouteTrackingEnabled();

        routeBusesLoader.setRouteTrackingEnabled(!currentlyEnabled);

        updateEnableDisableTrackingButton();
    }

    View.OnClickListener infoButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            infoButtonPressed();
        }
    };

    /**
     * Only records an analytics event; nothing on screen changes.
     */
    private void infoButtonPressed() {
        // Analytics
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createEvent("ui_action", "info_button_pressed", null, null).build());
    }

    View.OnClickListener doneButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doneButtonPressed();
        }
    };

    private void doneButtonPressed() {
        // The chosen route was already stored in the loader when it was tapped, so closing needs
        // no save step.
        finish();
    }
}
