/*
 * Runs the app's main screen: an action bar with tabs that swap a stop list fragment and a map
 * fragment in one container, plus an options menu for search, stop filters, bus tracking, news
 * pages, rating and schedule updates. On creation it takes the shared GTFSManager from the App
 * singleton. It then either checks the existing schedule database in the background or opens the
 * update screen with a forced update, registers for GPS fixes, builds the tabs, and starts app and
 * schedule update checks whose callbacks show or hide two notification banners. Search text from
 * the SearchView goes to the departures fragment, and the activity's search flag is mirrored into
 * that fragment. Fragment callbacks open stop details and reapply the menu items that fit the
 * shown tab, while many database and bus loader callbacks only write log lines.
 */
package com.landatra.umassbustrack.activities;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.SearchView;

import com.landatra.umassbustrack.R;
import com.landatra.umassbustrack.database.GTFSDatabase;
import com.landatra.umassbustrack.database.GTFSDatabaseRoutesInterface;
import com.landatra.umassbustrack.database.GTFSDatabaseStopTimesInterface;
import com.landatra.umassbustrack.database.GTFSDatabaseStopsInterface;
import com.landatra.umassbustrack.database.GTFSDatabaseTripsInterface;
import com.landatra.umassbustrack.gtfs.GTFSCheckSQLDelegate;
import com.landatra.umassbustrack.gtfs.GTFSManager;
import com.landatra.umassbustrack.gtfs.GTFSScheduleUpdateDelegate;
import com.landatra.umassbustrack.gtfs.Route;
import com.landatra.umassbustrack.gtfs.Routes;
import com.landatra.umassbustrack.gtfs.Shape;
import com.landatra.umassbustrack.gtfs.Stop;
import com.landatra.umassbustrack.gtfs.StopTime;
import com.landatra.umassbustrack.gtfs.StopTimes;
import com.landatra.umassbustrack.gtfs.Stops;
import com.landatra.umassbustrack.gtfs.Trip;
import com.landatra.umassbustrack.gtfs.Trips;
import com.landatra.umassbustrack.system.App;
import com.landatra.umassbustrack.system.AppUpdateAvailableDelegate;
import com.landatra.umassbustrack.system.DeparturesSelectedSegment;
import com.landatra.umassbustrack.tracking.BusLocation;
import com.landatra.umassbustrack.tracking.RouteBusesLoader;
import com.landatra.umassbustrack.tracking.RouteBusesLoaderListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

/**
 * Main Activity class of the app. Displays stops of the first tab
 */
public class MainActivity extends GGActivity implements GTFSDatabaseStopsInterface, GTFSDatabaseRoutesInterface,
        GTFSDatabaseStopTimesInterface, GTFSCheckSQLDelegate, GTFSDatabaseTripsInterface, DeparturesFragmentInterface,
        SearchView.OnQueryTextListener, LocationListener, RouteBusesLoaderListener, MapsFragmentInterface,
        AppUpdateAvailableDelegate, GTFSScheduleUpdateDelegate {

    /**
     * Log tag passed to every Log.d call in this activity.
     */
    static final String TAG = "MainActivity";

    /**
     * Shared singleton. Its context is set to this activity in onCreate and again in each
     * onResume.
     */
    private App app;
    private GTFSDatabase db;
    /**
     * Action view of the search menu item, taken in onCreateOptionsMenu on API 11 and above. The
     * activity registers itself on it as the query text listener.
     */
    private SearchView searchView;
    /**
     * These stay null until onCreateOptionsMenu runs. searchMenuItem, stopsMenuItem and
     * trackingMenuItem are the three items whose visibility changes with the tab, and the show and
     * hide helpers below check all three for null first.
     */
    private MenuItem searchMenuItem, aboutMenuItem, stopsMenuItem, allStopsMenuItem, favoriteStopsMenuItem, umassStopsMenuItem, trackingMenuItem, updateDataMenuItem, rateAppMenuItem;
    /**
     * Fragment placed in the container by the last tab selection. onTabUnselected removes it from
     * the container.
     */
    private Fragment currentFragment;
    /**
     * Built in createTabs together with the other two fragments, and still null if that method
     * found no action bar.
     */
    private DeparturesFragment departuresFragment;
    private MapsFragment mapsFragment;
    /**
     * Second DeparturesFragment instance, placed in the container when pdfsTab is selected.
     */
    private DeparturesFragment pdfFragment;
    /**
     * onTabSelected compares the incoming tab with these objects to choose which fragment to show.
     */
    private ActionBar.Tab departuresTab;
    private ActionBar.Tab mapsTab;
    private ActionBar.Tab pdfsTab;
    private Date startLoadDate;
    /**
     * Set to true in onPause, onStop and onDestroy, and back to false in onStart and onResume.
     */
    private boolean isActivityPaused = false;
    /**
     * Countdown for repeated route loads. databaseDidLoadAllRoutes increments it and starts
     * another load while it is still negative. From -5, the callbacks move it to -4, -3, -2 and
     * -1, each followed by a reload, and the fifth callback reaches 0 and stops.
     */
    private int routesLoaded = -5;
    /**
     * Written only through setInSearchMode, so the departures fragment always receives the same
     * value.
     */
    private boolean inSearchMode;
    /**
     * This activity registers on it as checkSQLDelegate in onCreate and as scheduleUpdateDelegate
     * before each online date check.
     */
    private GTFSManager gtfsManager;
    /**
     * Latest GPS fix from onLocationChanged, null until the first fix arrives. Stops loaded from
     * the database use it to compute their distances.
     */
    private Location currentLocation;
    /**
     * Banners switched between VISIBLE and GONE by the app update and schedule update callbacks.
     */
    private View scheduleUpdateNotification, appUpdateNotification;
    /**
     * Buttons inside the two banners. Their click listeners are the listener fields near the end
     * of the class.
     */
    private Button scheduleUpdateNotificationButton, appUpdateNotificationButton;

    /**
     * On Create. First gets GTFSManager from singleton App class and starts the update check in background. If a SQL-File is not available,
     * immediately starts update activity.
     *
     * Next, LocationManager is asked for GPS location updates.
     * After that, the UI and Tabs are created and added to the view.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Call the Superclass super class
        super.onCreate(savedInstanceState);

        // Set the view of the current class.
        setContentView(R.layout.activity_main);

        // Get the App as a singleton and set its context
        app = App.getInstance();
        // The singleton must hold this activity as its context before the manager is fetched and
        // used below.
        app.setContext(this);

        // Get GTFSManager from App singleton
        gtfsManager = app.getGtfsManager();

        // Check if a SQL-File is available and start background task to make sure everything is up to date
        boolean isSQLAvailable = gtfsManager.isSQLFileAvailable();
        Log.d(TAG, "isSQLAvailable: " + isSQLAvailable);
        if(isSQLAvailable){
            // The delegate must be registered before the background check starts so its callbacks
            // reach this activity. A failed check ends in checkSQLDidFailToCheckSQL, which opens
            // the update screen.
            gtfsManager.checkSQLDelegate = this;
            gtfsManager.checkSQLFileInBackground();
        }else{
            // No local database file exists, so the update screen opens with the forceUpdate extra
            // set to true.
            startUpdateActivity(true);
        }

        // Get location manager and register for location updates
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Requests GPS fixes no more than every 5000 ms and only after 10 m of movement, delivered
        // to onLocationChanged. onDestroy removes this registration.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);

        // Check Android API version
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            // API is 11 or above, load tab navigation
            createTabs();
            // createTabs must run first because addTabs adds the tab objects it creates. Adding
            // the first tab to a tab-mode action bar selects it, which runs onTabSelected and
            // places the departures fragment in the container.
            addTabs();
        }

        // Read the GTFS file URL preference
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        HashSet<String> defaultURLSet = new HashSet<String>();
        defaultURLSet.add("http://umass.transit-data.example/sql/pvta-gtfs.zip");
        sharedPreferences.getString("gtfsFileURL", null);

        // Check for a app update
        app.checkUpdateAvailability(this);

        // Prepare schedule update notification and add button callback
        scheduleUpdateNotification = findViewById(R.id.update_schedule_data_notification);
        scheduleUpdateNotificationButton = (Button) findViewById(R.id.update_schedule_data_button);
        scheduleUpdateNotificationButton.setOnClickListener(scheduleUpdateNotificationButtonOnClickListener);

        // Prepare app update notification and add button callback
        appUpdateNotification = findViewById(R.id.app_update_notification);
        appUpdateNotificationButton = (Button) findViewById(R.id.app_update_button);
        appUpdateNotificationButton.setOnClickListener(appUpdateNotificationButtonOnClickListener);

        // Start check online GTFS date (callback: gtfsScheduleUpdateDidCheckUpdateAvailability)
        gtfsManager.scheduleUpdateDelegate = this;
        // This check runs again on every onResume, so the banner follows the latest result.
        gtfsManager.checkOnlineGTFSDate();
    }

    /**
     * Sets up the tabs and adds a tabListener
     */
    public void createTabs(){

        // Check Android API version
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){

            // Get actionBar from current class
            final ActionBar actionBar = getActionBar();

            // With no action bar, no fragments or tabs are created and those fields stay null.
            if(actionBar != null){

                // Set actionBar's NavigationMode to Tabs and enable title and icon
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);

                // Prepare fragments
                departuresFragment = new DeparturesFragment();
                mapsFragment = new MapsFragment();
                pdfFragment = new DeparturesFragment();

                // Create a tabListener
                ActionBar.TabListener tabListener = new ActionBar.TabListener(){

                    // Also runs for the first selection made by addTabs. It picks the fragment by
                    // matching the tab object and replaces the container's content inside the
                    // transaction the framework supplies.
                    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

                        // Always close the search view on tab change if currently in search mode
                        if(isInSearchMode()){
                            // Leaving search mode here also clears the departures fragment's
                            // search state, because setInSearchMode forwards the flag.
                            setInSearchMode(false);
                            // On API 14 and above, collapsing the action view also fires the
                            // collapse listener, which calls menuItemActionCollapse.
                            searchMenuItem.collapseActionView();
                        }

                        // Log tab name for debugging
                        Log.d(TAG, tab.getText().toString());

                        // Switch between fragment views
                        if(tab.equals(departuresTab)){
                            // The departures branch does not touch the menu here. Its items are
                            // restored when the fragment reports its resume through
                            // departuresFragmentDidResume.
                            currentFragment = departuresFragment;
                            ft.replace(R.id.fragments_container, departuresFragment);
                        }else if (tab.equals(mapsTab)){

                            // Change menu bar items
                            searchMenuItem.setVisible(false);

                            currentFragment = mapsFragment;

                            stopsMenuItem.setVisible(true);
                            trackingMenuItem.setVisible(true);

                            ft.replace(R.id.fragments_container, mapsFragment);

                        }else if(tab.equals(pdfsTab)){
                            currentFragment = pdfFragment;
                            ft.replace(R.id.fragments_container, pdfFragment);
                        }
                    }

                    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                        // Removes the fragment of the tab being left. currentFragment still refers
                        // to it at this point, because it is only reassigned in onTabSelected for
                        // the new tab.
                        ft.remove(currentFragment);
                    }

                    // Reselecting the tab already shown changes nothing.
                    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }
                };

                //Configure callbacks
                departuresFragment.delegate = this;
                mapsFragment.delegate = this;

                // Set tabListener on the actionbar
                departuresTab = actionBar.newTab().setText("Stops");
                mapsTab = actionBar.newTab().setText("Map");
                pdfsTab = actionBar.newTab().setText("PDFs");

                departuresTab.setTabListener(tabListener);
                mapsTab.setTabListener(tabListener);
                pdfsTab.setTabListener(tabListener);
            }
        }
    }

    /*
     * Adds the Update Schedule Data item to the context menu
     *
     * @param menu - Menu
     * @param v - Active View
     * @param menuInfo
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Adds a single titled item to the context menu without a listener of its own.
        menu.add("Update Schedule Data");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returning true marks any context item as handled, so no further handling runs for it.
        return true;
    }

    /*
     * OnCreate - Creates the options menu
     *
     * @param menu
     * @return Returns options menu with contents
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){

        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Listener for Update Schedule Data button
        final android.view.MenuItem updateDataMenuItem = menu.findItem(R.id.update_schedule_data);
        // Each item is looked up by ID, and a listener is attached only when the item exists in
        // the inflated menu. This local variable shadows the field of the same name, so the field
        // is not assigned here.
        if(updateDataMenuItem != null){
            updateDataMenuItem.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(android.view.MenuItem item) {
                    startUpdateActivity();
                    // Returning false leaves the item's normal menu handling in place after the
                    // listener runs.
                    return false;
                }
            });
        }

        // Listener for About button
        final android.view.MenuItem aboutMenuItem = menu.findItem(R.id.about_app);
        if(aboutMenuItem != null){
            aboutMenuItem.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(android.view.MenuItem item) {
                    showAboutActivity();
                    return false;
                }
            });
        }

        // Listener for Rate this App button
        final android.view.MenuItem rateAppMenuItem = menu.findItem(R.id.rate_this_app);
        if(rateAppMenuItem != null){
            rateAppMenuItem.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(android.view.MenuItem item) {
                    openPlayStore();
                    return false;
                }
            });
        }

        // Listener for UMass Transit News button
        final android.view.MenuItem umassTransitNewsMenuItem = menu.findItem(R.id.transit_news);
        if(umassTransitNewsMenuItem != null){
            umassTransitNewsMenuItem.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(android.view.MenuItem item) {
                    // Opens the in-app web screen, passing the page address and the screen title
                    // as extras.
                    showWebActivity("http://www.mobile.twitter.com/umasstransit", "UMass Transit News");
                    return false;
                }
            });
        }

        // Listener for PVTA News button
        final android.view.MenuItem pvtaNewsMenuItem = menu.findItem(R.id.pvta_news);
        if(pvtaNewsMenuItem != null){
            pvtaNewsMenuItem.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(android.view.MenuItem item) {
                    showWebActivity("http://www.mobile.twitter.com/pvta", "PVTA News");
                    return false;
                }
            });
        }

        // Listener for app news button
        final android.view.MenuItem bustrackAppNewsMenuItem = menu.findItem(R.id.bustrack_news);
        if(bustrackAppNewsMenuItem != null){
            bustrackAppNewsMenuItem.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(android.view.MenuItem item) {
                    showWebActivity("http://www.mobile.twitter.com/example_app_dev", "App News");
                    return false;
                }
            });
        }

        // Set stopsMenuItem object
        stopsMenuItem = menu.findItem(R.id.action_visible_stops);
        // The three stop filter items are checkable, but their checked state is set by
        // mapsFragmentDidChangeMapStops and not by these click listeners.
        allStopsMenuItem = menu.findItem(R.id.action_select_all_stops);
        if(allStopsMenuItem != null){
            allStopsMenuItem.setCheckable(true);
            allStopsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The map fragment switches its filter and reports the new category back
                    // through mapsFragmentDidChangeMapStops, which updates the check marks.
                    mapsFragment.showAllStops();
                    return false;
                }
            });
        }
        umassStopsMenuItem = menu.findItem(R.id.action_select_umass_stops);
        if(umassStopsMenuItem != null){
            umassStopsMenuItem.setCheckable(true);
            umassStopsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    mapsFragment.showUmassStops();
                    return false;
                }
            });
        }
        favoriteStopsMenuItem = menu.findItem(R.id.action_select_favorite_stops);
        if(favoriteStopsMenuItem != null){
            favoriteStopsMenuItem.setCheckable(true);
            favoriteStopsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    mapsFragment.showFavoriteStops();
                    return false;
                }
            });
        }

        // Set trackingMenuItem object and onClickListener
        trackingMenuItem = menu.findItem(R.id.action_tracking);
        // Unlike the items above, this item is used without a null check, so the menu resource
        // must contain action_tracking.
        trackingMenuItem.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                showSelectTrackingRouteActivity();
                return false;
            }
        });

        // If Android version is above 11, change actionBar and attach search listeners
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // API >= 11, keep these items out of the action bar
            if(updateDataMenuItem != null){
                // Keeps the item in the overflow menu and out of the action bar itself.
                updateDataMenuItem.setShowAsActionFlags(android.view.MenuItem.SHOW_AS_ACTION_NEVER);
            }
            if(aboutMenuItem != null){
                aboutMenuItem.setShowAsActionFlags(android.view.MenuItem.SHOW_AS_ACTION_NEVER);
            }

            if(rateAppMenuItem != null){
                rateAppMenuItem.setShowAsActionFlags(android.view.MenuItem.SHOW_AS_ACTION_NEVER);
            }

            if(umassTransitNewsMenuItem != null){
                umassTransitNewsMenuItem.setShowAsActionFlags(android.view.MenuItem.SHOW_AS_ACTION_NEVER);
            }
            if(pvtaNewsMenuItem != null){
                pvtaNewsMenuItem.setShowAsActionFlags(android.view.MenuItem.SHOW_AS_ACTION_NEVER);
            }

            if(bustrackAppNewsMenuItem != null){
                bustrackAppNewsMenuItem.setShowAsActionFlags(android.view.MenuItem.SHOW_AS_ACTION_NEVER);
            }

            // Search button
            searchMenuItem = menu.findItem(R.id.action_search);
            if(searchMenuItem != null){
                // Shown in the bar when there is room, and collapsible into its icon. The
                // collapsing is what makes the expand and collapse listener below fire.
                searchMenuItem.setShowAsActionFlags(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM | android.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                searchView = (android.widget.SearchView) searchMenuItem.getActionView();

                if(searchView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){

                    searchView.setOnCloseListener(new android.widget.SearchView.OnCloseListener() {

                        @Override
                        public boolean onClose() {
                            // Clears search state in the fragment only. The activity's
                            // inSearchMode flag is reset by the collapse listener or by a later
                            // text change.
                            departuresFragment.setInSearchMode(false);
                            // Returning true tells SearchView that the close was handled, so it
                            // skips its default clearing and iconifying.
                            return true;
                        }
                    });
                    // Typing reaches onQueryTextChange, and pressing submit reaches
                    // onQueryTextSubmit.
                    searchView.setOnQueryTextListener(this);
                }
            }

            // Attach menu listeners
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){

                if(searchMenuItem != null){

                    // Only on API 14 and above. Expanding and collapsing go through the private
                    // helpers, which switch search mode and send analytics events.
                    searchMenuItem.setOnActionExpandListener(new android.view.MenuItem.OnActionExpandListener() {

                        @Override
                        public boolean onMenuItemActionExpand(android.view.MenuItem item) {
                            return menuItemActionExpand(item);
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(android.view.MenuItem item) {
                            return menuItemActionCollapse(item);
                        }
                    });
                }
            }

            // Applies the visibility that fits the fragment already shown. currentFragment must
            // already be set by a tab selection when the menu is created.
            if(currentFragment.equals(departuresFragment)){
                showDeparturesMenuItems();
            }else if(currentFragment.equals(mapsFragment)){
                showMapsMenuItems();
            }

        }

        // Returning true makes the menu display.
        return true;
    }

    /**
     * OnPause marks the activity as paused and logs the event
     */
    @Override
    protected void onPause() {
        isActivityPaused = true;
        Log.d(TAG, "Pause");
        super.onPause();
    }

    /**
     * Sets Inactivity false and reloads stops
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Points the singleton back at this activity each time it returns to the foreground.
        app.setContext(this);

        isActivityPaused = false;
        Log.d(TAG, "Resume");

        if(gtfsManager != null){
            // Runs the online schedule date check again, so the update banner reflects the state
            // after returning, for example from the update screen.
            gtfsManager.checkOnlineGTFSDate();
        }

        if(departuresFragment != null){
            Log.d(TAG, "Ok loading departures");
            // Both fragments reload their stops on every resume. The null checks cover the case
            // where createTabs built no fragments.
            departuresFragment.loadAllStopsInBackground();
        }

        if(mapsFragment != null){
            Log.d(TAG, "Ok loading maps");
            mapsFragment.loadAllStopsInBackground();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

    }

    @Override
    protected void onDestroy() {
        isActivityPaused = true;
        // The GPS updates requested in onCreate end with this activity.
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the analytics session for this activity. activityStop in onStop closes it.
        EasyTracker.getInstance(this).activityStart(this);
        isActivityPaused = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
        isActivityPaused = true;
    }

    public boolean isInSearchMode() {
        return inSearchMode;
    }

    public void setInSearchMode(boolean inSearchMode) {
        this.inSearchMode = inSearchMode;
        // Forwards the flag. It needs departuresFragment, which exists only after createTabs has
        // built it.
        departuresFragment.setInSearchMode(inSearchMode);
    }

    /**
     * Extends the actionBar with the first and second tab (Departures and Maps)
     */
    private void addTabs(){

        // Check Android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // Get actionBar from with Activity
            ActionBar actionBar = getActionBar();
            // Only the departures and map tabs are added. The departures tab, added first, becomes
            // the selected one.
            if (actionBar != null) {
                // Add tabs
                actionBar.addTab(departuresTab);
                actionBar.addTab(mapsTab);
            }
        }
    }

    /**
     * Called when GTFSManager will load all stops while checking the SQL-File.
     */
    public void checkSQLWillLoadAllStops(GTFSManager gtfsManager) {
        Log.d(TAG, "checkSQLWillLoadAllStops");
    }

    /**
     * Called when GTFSManager did load all stops while checking the SQL-File.
     */
    public void checkSQLDidLoadAllStops(GTFSManager gtfsManager) {
        Log.d(TAG, "checkSQLDidLoadAllStops");
    }

    /**
     * Called when GTFSManager will load all routes while checking the SQL-File.
     */
    public void checkSQLWillLoadAllRoutes(GTFSManager gtfsManager) {
        Log.d(TAG, "checkSQLWillLoadAllRoutes");
    }

    /**
     * Called when GTFSManager did load all routes while checking the SQL-File.
     */
    public void checkSQLDidLoadAllRoutes(GTFSManager gtfsManager) {
        Log.d(TAG, "checkSQLDidLoadAllRoutes");
    }

    /**
     * This method informs the delegate that GTFSManager successfully checked the SQL-File.
     */
    public void checkSQLDidSuccessfullyCheckSQL(GTFSManager gtfsManager) {
        Log.d(TAG, "checkSQLDidSuccessfullyCheckSQL");
    }

    /**
     * This method informs the delegate that GTFSManager failed to check the SQL-File.
     * The update activity is started in that case.
     */
    public void checkSQLDidFailToCheckSQL(GTFSManager gtfsManager) {
        Log.d(TAG, "checkSQLDidFailToCheckSQL");
        // A failed background check opens the update screen without forcing the update.
        startUpdateActivity();
    }

    /**
     * Starts the activity for downloading the GTFS Data
     */
    public void startUpdateActivity(){
        // Plain update request: the forceUpdate extra is left out entirely.
        startUpdateActivity(false);
    }

    public void startUpdateActivity(boolean forceUpdate){
        Intent myIntent = new Intent(this, GTFSUpdateActivity.class);
        // The extra is written only when true, so it is absent on a normal update request.
        if(forceUpdate){ myIntent.putExtra("forceUpdate", true); }
        this.startActivity(myIntent);
    }

    /**
     * Launches the About Activity
     */
    public void showAboutActivity(){
        Intent myIntent = new Intent(this, AboutActivity.class);
        this.startActivity(myIntent);
    }

    /**
     * Launches the About Activity
     */
    public void showRateAppActivity(){

        Intent myIntent = new Intent(this, AboutActivity.class);
        this.startActivity(myIntent);
    }

    /**
     * Also opened by the tracking menu item and by a tap on the map's bus tracking info view.
     */
    public void showSelectTrackingRouteActivity(){
        Intent myIntent = new Intent(this, SelectTrackingRouteActivity.class);
        this.startActivity(myIntent);
    }

    /**
     * Called when the database has loaded all stops. Their distances are computed from
     * currentLocation, and then both fragments reload their stop lists.
     */
    public void databaseDidLoadAllStops(GTFSDatabase manager, Stops stops) {
        stops.updateStopsDistanceForLocation(currentLocation);
        Log.d(TAG, "Database did load");
        departuresFragment.loadAllStopsInBackground();
        mapsFragment.loadAllStopsInBackground();
    }

    public void databaseDidFailToLoadAllStops(GTFSDatabase manager) {
        // Database did fail to load
    }

    /**
     * Logs the current time in milliseconds, then advances the routesLoaded countdown. A reload is
     * requested only while the counter is still below zero, for example -5 to -4 reloads, -1 to 0
     * stops.
     */
    public void databaseDidLoadAllRoutes(GTFSDatabase manager, Routes routes) {
        long time = System.currentTimeMillis();
        Log.d(TAG, "TIME: " + time);
        this.routesLoaded++;
        if(this.routesLoaded < 0){ manager.loadAllRoutesInBackground(this); }
    }

    public void databaseDidFailToLoadAllRoutes(GTFSDatabase manager) {
        // Database failed to load all routes
    }

    /**
     * Logs the requested start time and stop name, then sorts the loaded stop times by time.
     */
    public void databaseDidLoadStopTimes(GTFSDatabase manager, StopTimes stopTimes, Stop stop, Date date) {
        Log.d(TAG, "From: " + date);
        Log.d(TAG, "Stop: " + stop.getStopName());
        stopTimes.sortStopTimesByTime();
    }

    public void databaseDidLoadTrips(GTFSDatabase manager, Trips trips, Route route, Date date) {

        // Logs the trips in time order, then asks the database to load the shapes for these same
        // trips. Those arrive in databaseDidLoadShapes with this activity as the listener.
        ArrayList<Trip> sortedTrips = trips.tripsSortedByTime();
        for(Trip trip : sortedTrips){
            Log.d(TAG, "Trip: " + trip.getTripID() + " ; " + trip.getHeadsign() + " ; " + trip.getRouteID() + " ; " + trip.getShapeID() + " ; " + trip.getFirstArrivalTime());
        }

        ArrayList<String> tripIDs = new ArrayList<String>();
        for(Trip trip : trips.getTrips()){
            tripIDs.add(trip.getTripID());
        }

        Calendar cal = Calendar.getInstance(Locale.US);

        cal.set(Calendar.DAY_OF_MONTH, 30);
        cal.set(Calendar.MONTH, 2);
        cal.set(Calendar.YEAR, 2013);

        cal.set(Calendar.HOUR_OF_DAY, 6);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 000);
        Date dateFrom = new Date(cal.getTimeInMillis());

        Calendar cal2 = Calendar.getInstance(Locale.US);

        cal2.set(Calendar.DAY_OF_MONTH, 31);
        cal2.set(Calendar.MONTH, 2);
        cal2.set(Calendar.YEAR, 2013);

        cal2.set(Calendar.HOUR_OF_DAY, 4);
        cal2.set(Calendar.MINUTE, 59);
        cal2.set(Calendar.SECOND, 59);
        cal2.set(Calendar.MILLISECOND, 000);
        Date dateTo = new Date(cal2.getTimeInMillis());

        // Shape loading runs in the background, and its result is passed to databaseDidLoadShapes.
        manager.loadShapesForTripsInBackground(trips, this);

    }

    /**
     * Overload for a loaded time range. It logs the route, the range and each trip in time order.
     */
    @Override
    public void databaseDidLoadTrips(GTFSDatabase manager, Trips trips, Route route, Date from, Date until) {
        Log.d(TAG, "Route: " + route.getRouteID());
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Until: " + until);

        ArrayList<Trip> sortedTrips = trips.tripsSortedByTime();

        for(Trip trip : sortedTrips){
            Log.d(TAG, "Trip: " + trip.getTripID() + " ; " + trip.getHeadsign() + " ; " + trip.getRouteID() + " ; " + trip.getShapeID() + " ; " + trip.getFirstArrivalTime());
        }
    }

    /**
     * For each trip in time order, logs the trip with its stop time count, then every stop time,
     * including how many stop times its stop holds.
     */
    public void databaseDidLoadStopTimes(GTFSDatabase manager, Trips trips, Date date, Date from, Date until) {
        Log.d(TAG, "Date: " + date);
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Until: " + until);

        ArrayList<Trip> sortedTrips = trips.tripsSortedByTime();

        for(Trip trip : sortedTrips){
            Log.d(TAG, "Trip (" + trip.getStopTimes().size() + "): " + trip.getTripID() + " ; " + trip.getHeadsign() + " ; " + trip.getRouteID() + " ; " + trip.getShapeID() + " ; " + trip.getFirstArrivalTime());
            for(StopTime stopTime : trip.getStopTimes()){
                Log.d(TAG, "StopTime (" + stopTime.getRouteID() + ") " + stopTime.getArrivalDate() + " -" + stopTime.getHeadsign() + " - " + stopTime.getStopSequence() + " - " + stopTime.getStop().getStopName() + " (" + stopTime.getStop().getStopTimes().count() + ")");
            }
        }
    }

    /**
     * The trip ID list is joined into one string by the database helper only for the log line.
     */
    public void databaseDidLoadStopTimes(GTFSDatabase manager, Trips trips, ArrayList<String> tripIDs, Date date){
        Log.d(TAG, "Date: " + date);
        Log.d(TAG, "TripIDs: " + gtfsManager.getGTFSDatabase().convertStringArrayToString(tripIDs));

        ArrayList<Trip> sortedTrips = trips.tripsSortedByTime();

        for(Trip trip : sortedTrips){
            Log.d(TAG, "Trip (" + trip.getStopTimes().size() + "): " + trip.getTripID() + " ; " + trip.getHeadsign() + " ; " + trip.getRouteID() + " ; " + trip.getShapeID() + " ; " + trip.getFirstArrivalTime());
            for(StopTime stopTime : trip.getStopTimes()){
                Log.d(TAG, "StopTime (" + stopTime.getRouteID() + ") " + stopTime.getArrivalDate() + " -" + stopTime.getHeadsign() + " - " + stopTime.getStopSequence() + " - " + stopTime.getStop().getStopName() + " (" + stopTime.getStop().getStopTimes().count() + ")");
            }
        }
    }

    /**
     * Logs the shape count of each trip and the latitude and longitude of every shape point.
     */
    public void databaseDidLoadShapes(GTFSDatabase manager, Trips trips){
        for(Trip trip : trips.getTrips()){
            Log.d(TAG, "Trip: " + trip.getShapes().count());
            for(Shape shape : trip.getShapes().getShapes()){
                Log.d(TAG, "Shape " + shape.getShapeID() + " (" + shape.getSequence() + "): " + shape.getLocation().getLatitude() + "," + shape.getLocation().getLongitude());
            }
        }
    }

    /**
     * Launches the Stop Activity for the selected stop
     *
     * @param fragment
     * @param stop
     */
    @Override
    public void departuresFragmentDidSelect(DeparturesFragment fragment, Stop stop) {

        // A null stop is ignored. Otherwise StopActivity receives the stop's ID under the "stopID"
        // extra.
        if(stop != null){
            Intent myIntent = new Intent(this, StopActivity.class);
            myIntent.putExtra("stopID", stop.getStopID());
            this.startActivity(myIntent);
        }
    }

    @Override
    public void departuresFragmentDidResume(DeparturesFragment fragment) {
        // The resumed list fragment switches the menu to search-visible mode. Nothing changes
        // until the menu items exist.
        showDeparturesMenuItems();
    }

    /**
     * Launches the Stop Activity for the selected stop
     *
     * @param fragment
     * @param stop
     */
    @Override
    public void mapsFragmentDidSelect(MapsFragment fragment, Stop stop) {

        // A stop selected on the map opens the same StopActivity with the same extra as a
        // selection in the list.
        if(stop != null){
            Intent myIntent = new Intent(this, StopActivity.class);
            myIntent.putExtra("stopID", stop.getStopID());
            this.startActivity(myIntent);
        }
    }

    @Override
    public void mapsFragmentDidResume(MapsFragment fragment) {
        showMapsMenuItems();
    }

    @Override
    public void mapsFragmentDidTapBusTrackInfoView(MapsFragment fragment) {
        // A tap on the map's bus tracking info view opens the same route picker as the tracking
        // menu item.
        this.showSelectTrackingRouteActivity();
    }

    @Override
    public void mapsFragmentDidChangeMapStops(MapsFragment fragment, DeparturesSelectedSegment category) {

        // The label stays "unknown" only in the default branch, where all three check marks are
        // cleared. For example, UMass checks only umassStopsMenuItem and sends the label "umass".
        // All three filter items must already exist from onCreateOptionsMenu.
        String categoryName = "unknown";
        switch(category){
            case All:
                allStopsMenuItem.setChecked(true);
                umassStopsMenuItem.setChecked(false);
                favoriteStopsMenuItem.setChecked(false);
                categoryName = "all";
                break;
            case UMass:
                allStopsMenuItem.setChecked(false);
                umassStopsMenuItem.setChecked(true);
                favoriteStopsMenuItem.setChecked(false);
                categoryName = "umass";
                break;
            case Favorites:
                allStopsMenuItem.setChecked(false);
                umassStopsMenuItem.setChecked(false);
                favoriteStopsMenuItem.setChecked(true);
                categoryName = "favorites";
                break;
            default:
                allStopsMenuItem.setChecked(false);
                umassStopsMenuItem.setChecked(false);
                favoriteStopsMenuItem.setChecked(false);
                break;
        }

        // Sends an analytics event with category ui_action, action maps_stops_changed and the
        // category name as label.
        EasyTracker.getInstance(this)
                .send(MapBuilder.createEvent("ui_action", "maps_stops_changed", categoryName, null).build());
    }

    /**
     * Departures tab: search shown, stop filters and tracking hidden. It does nothing until all
     * three items exist.
     */
    private void showDeparturesMenuItems(){
        if((searchMenuItem != null) && (stopsMenuItem != null) && (trackingMenuItem != null)){
            searchMenuItem.setVisible(true);
            stopsMenuItem.setVisible(false);
            trackingMenuItem.setVisible(false);
        }
    }

    /**
     * Map tab: the reverse of the departures layout, with the same guard that all three items
     * exist.
     */
    private void showMapsMenuItems(){
        if((searchMenuItem != null) && (stopsMenuItem != null) && (trackingMenuItem != null)){
            searchMenuItem.setVisible(false);
            stopsMenuItem.setVisible(true);
            trackingMenuItem.setVisible(true);
        }
    }

    /**
     * Hides all three tab-dependent items under the same guard.
     */
    private void hideMenuItems(){
        if((searchMenuItem != null) && (stopsMenuItem != null) && (trackingMenuItem != null)){
            searchMenuItem.setVisible(false);
            stopsMenuItem.setVisible(false);
            trackingMenuItem.setVisible(false);
        }
    }

    /**
     * Search for a query text when the submit button was pressed and hide the keyboard.
     *
     * @param query - query
     * @return false
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        // Select the departures tab on search
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            // Results appear only in the departures fragment, so a submit from another tab
            // switches to it first.
            ActionBar actionBar = getActionBar();
            if(actionBar != null){
                ActionBar.Tab selectedTab = actionBar.getSelectedTab();
                if((selectedTab != null) && (!selectedTab.equals(departuresTab))){
                    actionBar.selectTab(departuresTab);
                }
            }
        }

        // Search mode as long as user has text input
        setInSearchMode(query.length() > 0);

        // Let fragment search for given query text
        departuresFragment.showStopsContainingText(query);

        // Hide keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // After the search runs, the soft keyboard is hidden from the window that has focus.
        if(imm != null){
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Returning false lets SearchView also perform its default submit action.
        return false;
    }

    /**
     * Selects the departures tab and searches for stops containing the new text
     *
     * @param newText - query
     * @return false
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        // Below API 11 text changes are ignored. Unlike submit, here both the search mode change
        // and the filtering are inside this check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){

            // Select the departures tab on search
            ActionBar actionBar = getActionBar();
            if(actionBar != null){
                ActionBar.Tab selectedTab = actionBar.getSelectedTab();
                if((selectedTab != null) && (!selectedTab.equals(departuresTab))){
                    actionBar.selectTab(departuresTab);
                }
            }

            // Search mode as long as user has text input
            setInSearchMode(newText.length() > 0);

            // Let fragment search for given query text
            departuresFragment.showStopsContainingText(newText);
        }

        // Returning false means this listener does not claim the text change as fully handled.
        return false;
    }

    /**
     * Enters search mode when the search item expands and sends event data to Analytics
     *
     * @param menuItem
     * @return true
     */
    private boolean menuItemActionExpand(android.view.MenuItem menuItem){
        // Entering search mode also tells the departures fragment through setInSearchMode.
        setInSearchMode(true);

        EasyTracker.getInstance(this)
                .send(MapBuilder.createEvent("ui_action", "search_button_pressed", "search_started", null).build());

        // Returning true allows the search item to expand. False would keep it collapsed.
        return true;
    }

    /**
     * Leaves search mode when the search item collapses and sends event data to Analytics
     *
     * @param menuItem
     * @return true
     */
    private boolean menuItemActionCollapse(android.view.MenuItem menuItem){
        // Leaving search mode also resets the departures fragment's flag.
        setInSearchMode(false);

        EasyTracker.getInstance(this)
                .send(MapBuilder.createEvent("ui_action", "search_button_pressed", "search_ended", null).build());

        // Returning true allows the search item to collapse.
        return true;
    }

    /**
     * Calls departuresFragment.updateStopsDistanceForLocation on Location Change
     *
     * @param location - Location
     */
    @Override
    public void onLocationChanged(final Location location) {
        // Each location fix updates the stop distances shown in the departures list, and is kept
        // for the distances of stops loaded later.
        currentLocation = location;
        departuresFragment.updateStopsDistanceForLocation(location);
    }

    /**
     * Provider status changes are ignored. Only location fixes are used.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * The bus loader callbacks only write log lines and do not change the screen.
     */
    @Override
    public void busesLoaderWillLoadBusesInSeconds(RouteBusesLoader loader, long seconds) {
        Log.d(TAG, "Seconds left: " + seconds);
    }

    @Override
    public void busesLoaderWillStartLoadingBusesForRoute(RouteBusesLoader loader, String routeID) {
        Log.d(TAG, "Will start loading buses ");
    }

    @Override
    public void busesLoaderDidLoadBusesForRoute(RouteBusesLoader loader, BusLocation[] busLocations, String routeID) {
        Log.d(TAG, "Did load buses ");
    }

    @Override
    public void busesLoaderDidFailToLoadBusesForRoute(RouteBusesLoader loader, String routeID) {
        Log.d(TAG, "Did fail to load buses ");
    }

    @Override
    public void busesLoaderIsDisabled(RouteBusesLoader loader) {
        Log.d(TAG, "bus loader is disabled");
    }

    @Override
    public void appDidCheckUpdateAvailable(boolean updateAvailable, String version){
        // The version is only logged. Only the boolean decides whether the app update banner
        // shows.
        Log.d(TAG, "UpdateAvailable: " + updateAvailable + " (" + version + ")");
        if(updateAvailable){
            appUpdateNotification.setVisibility(View.VISIBLE);
        }else{
            appUpdateNotification.setVisibility(View.GONE);
        }
    }

    /**
     * After a failed check the banner keeps whatever visibility it had.
     */
    @Override
    public void appDidFailToCheckUpdateAvailability() {

    }

    private void openPlayStore(){
        // Stays false when no app handles the market URI. The web page is opened instead, and the
        // event records "failed" even though a page opens.
        boolean success = false;

        // Get package name of current app
        String appPackageName = getPackageName();
        try {

            // Try to open the Play Store app
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            // Reached only if the first startActivity call did not throw.
            success = true;

        } catch (ActivityNotFoundException anfe) {

            // Fall back to the Play Store website
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));

        }

        // Track the event to Google Analytics
        EasyTracker.getInstance(this)
                .send(MapBuilder.createEvent("open_play_store", "MainActivity", success ? "successful" : "failed", null).build());
    }

    /**
     * WebActivity receives the page address under "url" and the screen title under "title".
     */
    private void showWebActivity(String url, String title){
        Intent myIntent = new Intent(this, WebActivity.class);
        myIntent.putExtra("url", url);
        myIntent.putExtra("title", title);
        this.startActivity(myIntent);
    }

    @Override
    public void gtfsScheduleUpdateDidCheckUpdateAvailability(GTFSManager gtfsManager, boolean updateAvailable) {
        Log.d(TAG, "Schedule Update Available: " + updateAvailable);
        // Only the "update available" result sends an analytics event, while the other outcomes
        // just set the banner's visibility.
        if(updateAvailable){
            scheduleUpdateNotification.setVisibility(View.VISIBLE);
            EasyTracker.getInstance(this)
                    .send(MapBuilder.createEvent("schedule_update", "update_availability_check", "available", null).build());
        }else{
            scheduleUpdateNotification.setVisibility(View.GONE);
        }
    }

    @Override
    public void gtfsScheduleUpdateDidFailToCheckUpdateAvailability(GTFSManager gtfsManager) {
        Log.d(TAG, "Schedule Update Available FAILED");
        // A failed check hides the banner, the same as a result with no update.
        scheduleUpdateNotification.setVisibility(View.GONE);
    }

    /**
     * Field initializers run when the activity is constructed, so this listener already exists
     * when onCreate attaches it to the banner button.
     */
    View.OnClickListener scheduleUpdateNotificationButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            scheduleUpdateNotificationButtonPressed();
        }
    };

    private void scheduleUpdateNotificationButtonPressed(){
        // Opens the update screen without forcing, the same as the Update Schedule Data menu item.
        startUpdateActivity(false);
    }

    View.OnClickListener appUpdateNotificationButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            appUpdateNotificationButtonPressed();
        }
    };

    private void appUpdateNotificationButtonPressed(){
        // The banner is hidden before the store opens. It returns only if
        // appDidCheckUpdateAvailable runs again with an available update.
        appUpdateNotification.setVisibility(View.GONE);
        openPlayStore();
    }
}
