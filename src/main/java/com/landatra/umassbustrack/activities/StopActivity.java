/*
 * Shows the scheduled departures of one transit stop for a chosen day and merges live bus
 * departures into them. onCreate looks up the stop named by the "stopID" intent extra and calls
 * loadStopTimesForDate. That method asks the GTFS database to load times in the background, and
 * the result arrives in databaseDidLoadStopTimes. The callback fills currentTimes,
 * currentTimesArray and currentTimesMap and shows them either as one time-ordered list or route by
 * route, with a button per route. Stepping a day back or forward, or picking a day in the sliding
 * date picker, runs loadStopTimesForDate again. The shared StopBusesLoader passes live departures
 * only while this activity is its delegate; those departures are matched to stop times by route
 * and scheduled time.
 */
package com.landatra.umassbustrack.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landatra.umassbustrack.R;
import com.landatra.umassbustrack.ads.GGSponsorshipAdView;
import com.landatra.umassbustrack.ads.GGSponsorshipAdViewDelegate;
import com.landatra.umassbustrack.database.GTFSDatabase;
import com.landatra.umassbustrack.database.GTFSDatabaseStopTimesInterface;
import com.landatra.umassbustrack.gtfs.GTFSManager;
import com.landatra.umassbustrack.gtfs.Stop;
import com.landatra.umassbustrack.gtfs.StopTime;
import com.landatra.umassbustrack.gtfs.StopTimes;
import com.landatra.umassbustrack.gtfs.Trip;
import com.landatra.umassbustrack.network.PVTAStopTimeDeparture;
import com.landatra.umassbustrack.system.App;
import com.landatra.umassbustrack.tools.GGDate;
import com.landatra.umassbustrack.tracking.BusesLoaderInfoView;
import com.landatra.umassbustrack.tracking.StopBusesLoader;
import com.landatra.umassbustrack.tracking.StopBusesLoaderListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 * Acts as the callback target both for background stop-time loads and for the shared live bus
 * loader, so its state fields are written from those callbacks as well as from user actions.
 */
public class StopActivity extends GGActivity implements GTFSDatabaseStopTimesInterface, StopBusesLoaderListener, GGSponsorshipAdViewDelegate {

    static final String TAG = "StopActivity";

    private App app;
    /**
     * Taken from the App singleton rather than created here, so other screens use the same loader;
     * this activity re-points it at its own stop and delegate whenever it resumes.
     */
    private StopBusesLoader stopBusesLoader;
    /**
     * The day whose schedule is shown or being loaded. It is set as soon as a load starts and set
     * again when the database result arrives; navigation and the trip screen's "time" extra both
     * read it.
     */
    private Date currentDay;
    private MenuItem favoriteMenuItem, sortByDateMenuItem, sortByRouteMenuItem;
    private BusesLoaderInfoView busTrackInfoView;
    /**
     * Tracks the picker's intended state, not its current visibility: it flips as soon as a slide
     * animation starts, while the view only changes visibility when the animation ends.
     */
    private boolean datePickerVisible = false;
    private TextView countdownTextView;
    private AdView adView;
    private Stop stop;
    /**
     * Null until a non-empty schedule has loaded, and reset to null when a day has no schedule;
     * showStopTimesByDate and createRouteIDsButtons depend on this.
     */
    private StopTimes currentTimes;
    private ListView stopTimesListView;
    private ImageButton previousDayButton, nextDayButton;
    private Button dateButton;
    private DatePicker datePicker;
    private View datePickerView;
    private Button datePickerViewCancelButton, datePickerViewDoneButton;
    private TextView currentDateTextView;
    private LinearLayout routeIDsScrollViewContentView;
    /**
     * Route ID to that route's stop times for the shown day; used for route mode and for matching
     * live departures. It is empty, never null, after a day without a schedule.
     */
    private HashMap<String, ArrayList<StopTime>> currentTimesMap;
    private ArrayList<StopTime> currentTimesArray;
    private GGSponsorshipAdView ggAdView;
    /**
     * True shows every departure in one time-ordered list; false shows one route at a time with
     * the route button bar visible.
     */
    private boolean sortByDate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop);

        setTitle("Departure Times");

        app = App.getInstance();

        stopBusesLoader = app.stopBusesLoader;

        currentTimesMap = new HashMap<String, ArrayList<StopTime>>();
        currentTimesArray = new ArrayList<StopTime>();

        busTrackInfoView = (BusesLoaderInfoView)findViewById(R.id.busTrackInfoView);
        // The info view is bound to the same shared loader that later delivers live departures to
        // this activity.
        busTrackInfoView.setBusesLoader(stopBusesLoader);

        countdownTextView = (TextView)findViewById(R.id.countdownTextView);

        stopTimesListView = (ListView)findViewById(R.id.stopTimesList);
        // Placeholder row shown until databaseDidLoadStopTimes replaces the adapter.
        String[] values = new String[] { "Loading ..." };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, values);
        stopTimesListView.setAdapter(adapter);
        stopTimesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Adapter adapter = stopTimesListView.getAdapter();
                Object item = adapter.getItem(position);

                //placeholder rows ("Loading ...", "No schedule ...") are plain strings
                if (item instanceof StopTime) {
                    showStopTimeTripActivity((StopTime) item);
                }

            }
        });

        previousDayButton = (ImageButton)findViewById(R.id.previousDayButton);
        dateButton = (Button)findViewById(R.id.dateButton);
        nextDayButton = (ImageButton)findViewById(R.id.nextDayButton);

        datePicker = (DatePicker)findViewById(R.id.datePicker);
        datePickerView = findViewById(R.id.datePickerView);
        datePickerViewCancelButton = (Button)findViewById(R.id.cancelButtonDatePicker);
        datePickerViewDoneButton = (Button)findViewById(R.id.doneButtonDatePicker);

        currentDateTextView = (TextView)findViewById(R.id.currentDateTextView);

        routeIDsScrollViewContentView = (LinearLayout)findViewById(R.id.routeIDsScrollViewContentView);

        previousDayButton.setOnClickListener(previousDayButtonClickListener);
        dateButton.setOnClickListener(dateButtonClickListener);
        nextDayButton.setOnClickListener(nextDayButtonClickListener);

        datePickerViewCancelButton.setOnClickListener(datePickerViewCancelButtonClickListener);
        datePickerViewDoneButton.setOnClickListener(datePickerViewDoneButtonClickListener);

        GGDate theDay = new GGDate();

        // GGDate months here are 1-based, which is why one is subtracted before handing them to
        // the 0-based DatePicker below, e.g. March is 3 for GGDate and 2 for the picker.
        Log.d(TAG, "Now: " + theDay.getCalenderYear() + " " + theDay.getCalenderMonth() + " " + theDay.getCalenderDay());

        // The listener passed here only refreshes the header text; loading a new day waits for the
        // Done button.
        datePicker.init(theDay.getCalenderYear(), theDay.getCalenderMonth()-1, theDay.getCalenderDay(), dateChangedListener);

        //Sort by date is active by default
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // This local shadows the field of the same name; setSortByDate writes the field. At this
        // point no times have loaded and no menu exists, so the call only records the mode, hides
        // the route bar in date mode and saves the preference.
        boolean sortByDate = prefs.getBoolean("sortStopTimeByDate", true);
        setSortByDate(sortByDate);

        Intent intent = getIntent();

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Without a "stopID" extra, or when the database has no such stop, nothing is loaded:
            // the list keeps its "Loading ..." row, the title stays "Departure Times", and the day
            // buttons return early because stop is null.
            String stopID = extras.getString("stopID");

            if (stopID != null) {
                //Load Stop
                GTFSManager manager = app.getGtfsManager();
                if (manager != null) {
                    GTFSDatabase db = manager.getGTFSDatabase();
                    if (db != null) {
                        //get full stop object from db
                        stop = db.getStopByID(stopID);

                        if (stop != null) {
                            setTitle(stop.getStopName());

                            //Blablatics
                            EasyTracker tracker = EasyTracker.getInstance(this);
                            tracker.send(MapBuilder.createEvent("activity_launch", "StopActivity", stop.getStopID(), null).build());

                            dateButton.setText(theDay.toLocaleDateString(DateFormat.MEDIUM));
                            currentDateTextView.setText(theDay.toWeekString() + ", " + theDay.toLocaleDateString(DateFormat.MEDIUM));
                            // Starts the background load; the list is filled later in
                            // databaseDidLoadStopTimes.
                            loadStopTimesForDate(theDay);

                            //StopBusLoader
                            stopBusesLoader.setInfoView(busTrackInfoView);
                            // The loader is given the info view, the stop ID and this activity as
                            // delegate, so live departures for this stop reach
                            // busesLoaderDidLoadBusesForStop.
                            stopBusesLoader.setStopTrackingEnabled(true);
                            stopBusesLoader.setStopID(stopID);
                            stopBusesLoader.setStopDelegate(this);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                ActionBar actionBar = getActionBar();
                                if (actionBar != null) {
                                    actionBar.setDisplayHomeAsUpEnabled(true);
                                }
                            }
                        }

                    } else {
                        //something went wrong with the GTFSDatabase
                        showCrashAlert("GTFSDatabase null");
                    }

                } else {
                    showCrashAlert("GTFSManager null");
                }

            } else {
                Log.d(TAG, "Error: Wrong Stop ID");
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Log.d(TAG, "onCreateOptionsMenu");

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.stop, menu);

        // Both sort items are checkable, with exactly one checked, to mirror the sortByDate mode
        // restored in onCreate.
        sortByDateMenuItem = menu.findItem(R.id.action_sort_by_date);
        if (sortByDateMenuItem != null) {
            sortByDateMenuItem.setCheckable(true);
            sortByDateMenuItem.setChecked(sortByDate);
            final StopActivity activity = this;
            sortByDateMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Returning false from these listeners lets the menu's normal handling
                    // continue, so onOptionsItemSelected also sees the item and passes it to the
                    // superclass.
                    setSortByDate(true);
                    sortByDateMenuItem.setChecked(true);
                    sortByRouteMenuItem.setChecked(false);

                    //Blablatics
                    EasyTracker tracker = EasyTracker.getInstance(activity);
                    tracker.send(MapBuilder.createEvent("ui_action", "StopActivity", "sort_by_date_button_pressed",null).build());

                    return false;
                }
            });
        }
        sortByRouteMenuItem = menu.findItem(R.id.action_sort_by_route);
        if (sortByRouteMenuItem != null) {
            sortByRouteMenuItem.setCheckable(true);
            sortByRouteMenuItem.setChecked(!sortByDate);
            final StopActivity activity = this;
            sortByRouteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    setSortByDate(false);
                    sortByDateMenuItem.setChecked(false);
                    sortByRouteMenuItem.setChecked(true);

                    //Blablatics
                    EasyTracker tracker = EasyTracker.getInstance(activity);
                    tracker.send(MapBuilder.createEvent("ui_action", "StopActivity", "sort_by_route_button_pressed",null).build());

                    return false;
                }
            });
        }

        // Unlike the sort items, this item is used without a null check, so the stop menu resource
        // must define action_favorite.
        favoriteMenuItem = menu.findItem(R.id.action_favorite);
        favoriteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                favoriteButtonPressed();

                return false;
            }
        });

        // Sets the star icon and title for the stop's current favorite state now that the menu
        // item exists.
        updateFavoriteMenuItem();

        return true;
    }

    /**
     * Reports the problem to analytics with the fatal flag set, then shows a dialog that cannot be
     * cancelled; its only button closes the activity.
     */
    private void showCrashAlert(String message) {
        EasyTracker tracker = EasyTracker.getInstance(this);
        tracker.send(MapBuilder.createException("StopActivity CrashAlert: " + message, true).build());

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("Error");

        // set dialog message
        alertDialogBuilder
                .setMessage("Something went wrong...")
                .setCancelable(false)
                .setPositiveButton("Please try again",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        finish();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    //update favorite menu item UI
    private void updateFavoriteMenuItem() {
        // Requires favoriteMenuItem to be set, so it may only run after onCreateOptionsMenu; both
        // callers meet that rule.
        if (stop != null) {
            if (stop.isFavorite()) {
                favoriteMenuItem.setIcon(R.drawable.ic_star_on_white);
                favoriteMenuItem.setTitle("Remove from favorites");
            } else {
                favoriteMenuItem.setIcon(R.drawable.ic_star_off_white);
                favoriteMenuItem.setTitle("Save to favorites");
            }
        } else {
            favoriteMenuItem.setIcon(R.drawable.ic_star_off_white);
            favoriteMenuItem.setTitle("Save to favorites");
        }
    }

    /**
     * Before any times have loaded, both show methods leave the list alone, so only the mode and
     * the route bar visibility change.
     */
    public void setSortByDate(boolean sort) {
        Log.d(TAG, "setSortByDate");
        sortByDate = sort;

        if (sort) {
            showStopTimesByDate();
        } else {
            showStopTimesOfFirstRoute();
        }

        //check menu item
        if (sortByDateMenuItem != null && sortByRouteMenuItem != null) {

            Log.d(TAG, "setSortByDate setChecked");

            sortByDateMenuItem.setChecked(sort);
            sortByRouteMenuItem.setChecked(!sort);
        }

        //save preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
            edit.putBoolean("sortStopTimeByDate", sort);
            // commit writes synchronously, so the choice is saved before the method returns.
            edit.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the action bar.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so analytics sees the screen's visible period.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "Resume");

        // The activity only receives live bus updates between onResume and onPause. The loader is
        // shared, so a stop screen opened meanwhile may have pointed it at another stop.
        if (stop != null) {
            stopBusesLoader.setInfoView(busTrackInfoView);
            stopBusesLoader.setStopID(stop.getStopID());
        }
        stopBusesLoader.setStopDelegate(this);
        if (busTrackInfoView != null) {
            busTrackInfoView.resetInfoView();
        }
    }

    @Override
    protected void onPause() {

        // Clearing the delegate stops live updates from reaching a screen that is no longer in
        // front; onResume sets it again.
        stopBusesLoader.setStopDelegate(null);
        super.onPause();
    }

    @Override
    protected void onStop() {
        stopBusesLoader.setStopDelegate(null);
        EasyTracker.getInstance(this).activityStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open date picker first and only leaves the screen when the picker is
        // hidden.
        if (datePickerVisible) {
            hideDatePicker();
        } else {
            super.onBackPressed();
        }
    }

    private void previousDayButtonPressed() {

        // Steps one day back from currentDay. Like nextButtonPressed and dateButtonPressed, this
        // does nothing without a stop, whose schedule and ID it needs.
        if (stop == null) {
            return;
        }
        // A copy is stepped so currentDay is not changed here; loadStopTimesForDate sets it, e.g.
        // a shown Tuesday loads Monday.
        GGDate newDay = new GGDate(currentDay);
        newDay.addDays(-1);
        loadStopTimesForDate(newDay);

        //Blablatics
        EasyTracker tracker = EasyTracker.getInstance(this);
        tracker.send(MapBuilder.createEvent("ui_action", "previous_day_button_pressed", stop.getStopID(), null).build());
    }

    private void nextButtonPressed() {

        if (stop == null) {
            return;
        }
        // Same as the previous-day step but one day forward.
        GGDate newDay = new GGDate(currentDay);
        newDay.addDays(1);
        loadStopTimesForDate(newDay);

        //Blablatics
        EasyTracker tracker = EasyTracker.getInstance(this);
        tracker.send(MapBuilder.createEvent("ui_action", "next_day_button_pressed", stop.getStopID(), null).build());
    }

    private void dateButtonPressed() {

        if (stop == null) {
            return;
        }
        //Blablatics
        EasyTracker tracker = EasyTracker.getInstance(this);
        tracker.send(MapBuilder.createEvent("ui_action", "date_picker_button_pressed", stop.getStopID(), null).build());

        // The date button toggles the picker, so a second press slides it away without loading
        // anything.
        if (datePickerVisible) {
            hideDatePicker();
        } else {
            showDatePicker();
        }
    }

    private void favoriteButtonPressed() {

        if (stop != null) {
            // Toggles the favorite state through App and then reads it back from the stop to
            // redraw the menu item.
            if (stop.isFavorite()) {
                app.removeStopFromFavorites(stop);
            } else {
                app.addStopToFavorites(stop);
            }

            Log.d(TAG, "New Favorite Value: " + stop.isFavorite());

            updateFavoriteMenuItem();

            //Blablatics
            EasyTracker tracker = EasyTracker.getInstance(this);
            tracker.send(MapBuilder.createEvent("ui_action", "favorite_menu_item_button_pressed", stop.getStopID(), null).build());
        }
    }

    private void datePickerViewDoneButtonPressed() {

        // DatePicker months are 0-based while GGDate's are 1-based, e.g. a picked May is 4 here
        // and 5 after adding one.
        int year = datePicker.getYear();
        int month = datePicker.getMonth()+1;
        int day = datePicker.getDayOfMonth();

        GGDate newDay = new GGDate();
        newDay.setDate(year, month, day);

        loadStopTimesForDate(newDay);

        hideDatePicker();
    }

    private void datePickerViewCancelButtonPressed() {
        // The picker, and with it the header text, goes back to the day that is shown.
        GGDate shownDay = new GGDate(currentDay);
        datePicker.updateDate(shownDay.getCalenderYear(), shownDay.getCalenderMonth()-1, shownDay.getCalenderDay());
        hideDatePicker();
    }

    private void hideDatePicker() {

        // Slides the panel down by its own height over 200 ms and sets it GONE only when the slide
        // ends.
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, datePickerView.getHeight());
        animate.setDuration(200);

        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                datePickerView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        datePickerView.startAnimation(animate);

        // The flag flips at once, so a back press or date button press during the animation sees
        // the new state.
        datePickerVisible = false;
    }

    private void showDatePicker() {

        // Slides the panel up from one panel height below into place over 150 ms; visibility is
        // set to VISIBLE when the slide ends.
        TranslateAnimation animate = new TranslateAnimation(0, 0, datePickerView.getHeight(), 0);
        animate.setDuration(150);

        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                datePickerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        datePickerView.startAnimation(animate);

        datePickerVisible = true;
    }

    /**
     * Steps for every day change: record the day, update the date button and picker, show a
     * loading row, start the background load, and subscribe to live updates only if the day is
     * today. The picker update also fires dateChangedListener when the date differs, which keeps
     * the header text in line.
     */
    private void loadStopTimesForDate(Date date) {

        GGDate ggDate = new GGDate(date);
        currentDay = ggDate;
        String dateString = ggDate.toLocaleDateString(DateFormat.LONG);

        //update text
        dateButton.setText(dateString);

        //update datepicker
        datePicker.updateDate(ggDate.getCalenderYear(), ggDate.getCalenderMonth()-1, ggDate.getCalenderDay());

        String[] values = new String[] { "Loading ..." + dateString };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, values);
        stopTimesListView.setAdapter(adapter);

        GTFSDatabase db = app.getGtfsManager().getGTFSDatabase();
        // Runs in the background; the result comes back through databaseDidLoadStopTimes with this
        // activity as the receiver.
        db.loadStopTimesInBackground(stop, date, this);

        // Live departures only fit today's schedule, so for other days the activity stops being
        // the loader's delegate.
        if (ggDate.isToday()) {
            Log.d(TAG, "Selected date is today");
            stopBusesLoader.setStopDelegate(this);
        } else {
            Log.d(TAG, "Selected date is NOT today");
            stopBusesLoader.setStopDelegate(null);
        }
    }

    @Override
    public void databaseDidLoadStopTimes(GTFSDatabase db, StopTimes stopTimes, Stop stop, Date date) {

        // A callback with a null date is ignored entirely, leaving the loading row in place.
        if (date != null) {
            if (stopTimes != null && stopTimes.count() > 0) {

                // The times are put in time order before anything reads them, because
                // scrollToClosestStopTimeForDate relies on the rows being in time order.
                stopTimes.sortStopTimesByTime();

                currentDay = date;
                currentTimes = stopTimes;

                currentTimesArray = stopTimes.getStopTimes();
                currentTimesMap = stopTimes.getStopTimesMap();

                // The route buttons are rebuilt on every load because the routes serving the stop
                // can differ by day.
                createRouteIDsButtons();

                if (sortByDate) {
                    showStopTimesByDate();
                } else {
                    showStopTimesOfFirstRoute();
                }

                // Placed after the adapter is set because the scroll walks the rows of the adapter
                // just shown.
                scrollToCurrentStopTime();

            } else {
                // The previous day's times are dropped, so a sort switch or live update cannot
                // show them under this day.
                currentTimes = null;
                currentTimesArray = new ArrayList<StopTime>();
                currentTimesMap = new HashMap<String, ArrayList<StopTime>>();
                routeIDsScrollViewContentView.removeAllViews();

                String dateString = new GGDate(date).toLocaleDateString(DateFormat.MEDIUM);
                String[] values = new String[] { "No schedule available for " + dateString };
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_list_item_1, values);
                stopTimesListView.setAdapter(adapter);
            }
        }

    }

    private void showStopTimesByDate() {

        // The route button bar belongs only to route mode, so date mode hides it even when there
        // are no times yet.
        routeIDsScrollViewContentView.setVisibility(View.GONE);

        if (currentTimes != null) {
            Log.d(TAG, "NEW ADAPTER");
            StopTime[] array = currentTimes.toArray();
            StopTimeByDateAdapter adapter = new StopTimeByDateAdapter(this, array);
            stopTimesListView.setAdapter(adapter);
        }
    }

    private void refreshStopTimeByDateAdapter() {

        // Only adapters of this type are notified; the plain string placeholder adapters have
        // nothing to refresh.
        Adapter adapter = stopTimesListView.getAdapter();

        if (adapter instanceof StopTimeByDateAdapter) {
            ((StopTimeByDateAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Requires currentTimes to be non-null; it is only called from the load callback after a
     * non-empty result.
     */
    private void createRouteIDsButtons() {

        if (routeIDsScrollViewContentView.getChildCount() > 0) {
            routeIDsScrollViewContentView.removeAllViews();
        }

        //create button for each routeID
        HashMap<String, ArrayList<StopTime>> timesMap = currentTimes.getStopTimesMap();
        Set<String> routeIDsSet = timesMap.keySet();
        String[] routeIDs = routeIDsSet.toArray(new String[routeIDsSet.size()]);

        //create proper route sequence
        Arrays.sort(routeIDs);

        for (final String routeID : routeIDs) {

            // Each button captures its own route's list, so a press shows that list without
            // looking the route up again.
            final ArrayList<StopTime> routeStopTimes = timesMap.get(routeID);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 5, 0);

            Button routeIDButton = new Button(this);
            routeIDButton.setText(routeID);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                routeIDButton.setBackground(getResources().getDrawable(R.drawable.standard_button_background));
            } else {
                routeIDButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.standard_button_background));
            }

            routeIDButton.setLayoutParams(lp);
            routeIDButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    routeIDButtonPressed(routeID, routeStopTimes);
                }

            });

            routeIDsScrollViewContentView.addView(routeIDButton);
        }

    }

    private void routeIDButtonPressed(String routeID, ArrayList<StopTime> stopTimes) {
        showStopTimesByRoute(stopTimes, routeID);
    }

    /**
     * Opens route mode on the first route ID in string order, e.g. IDs "31", "B43" and "30" give
     * "30". With no loaded times the map is empty and the list is left unchanged.
     */
    private void showStopTimesOfFirstRoute() {

        if (currentTimesMap != null) {
            Set<String> routeIDsSet = currentTimesMap.keySet();

            if (routeIDsSet.size() > 0) {
                String[] routeIDs = routeIDsSet.toArray(new String[routeIDsSet.size()]);
                Arrays.sort(routeIDs);
                String firstRouteID = routeIDs[0];
                ArrayList<StopTime> firstRouteStopTimes = currentTimesMap.get(firstRouteID);

                showStopTimesByRoute(firstRouteStopTimes, firstRouteID);
            }
        }

    }

    private void showStopTimesByRoute(ArrayList<StopTime> array, String routeID) {

        // Shows the route bar so the user can switch to another route.
        routeIDsScrollViewContentView.setVisibility(View.VISIBLE);

        Log.d(TAG, "NEW ADAPTER");

        // Sorts the passed list in place by arrival time, so that list object itself is reordered,
        // not a copy.
        Collections.sort(array, new Comparator<StopTime>() {
            @Override
            public int compare(StopTime stopTime1, StopTime stopTime2) {
                return stopTime1.getArrivalDate().compareTo(stopTime2.getArrivalDate());
            }
        });

        StopTime[] stopTimes = array.toArray(new StopTime[array.size()]);
        // The same adapter type is used in both modes, so refreshStopTimeByDateAdapter updates
        // route mode as well.
        StopTimeByDateAdapter adapter = new StopTimeByDateAdapter(this, stopTimes);
        stopTimesListView.setAdapter(adapter);
    }

    private void scrollToCurrentStopTime() {
        GGDate dateNow = new GGDate();
        scrollToClosestStopTimeForDate(dateNow);
    }

    private void scrollToClosestStopTimeForDate(Date date) {

        Log.d(TAG, "scrollToClosestStopTimeForDate");

        // The loop leaves lastRow at the index of the last departure at or before date, relying on
        // the shown rows being in time order. With departures 8:00, 9:00 and 10:00 and date
        // 9:30, it gives row 1. If every departure is later, it stays at 0.
        if (date != null && currentTimesArray != null && currentTimesArray.size() > 0) {

            int currRow = 0;
            int lastRow = 0;
            // The rows of the shown list, which in route mode hold one route only.
            Adapter shownRows = stopTimesListView.getAdapter();

            for (int i = 0; i < shownRows.getCount(); i++) {
                StopTime st = (StopTime) shownRows.getItem(i);

                // A negative result means the departure is still ahead of date; a departure at
                // exactly that time counts as passed.
                int diffT = date.compareTo(st.getDepartureDate());

                if (diffT < 0) {
                    break;
                }

                lastRow = currRow++;
            }

            Log.d(TAG, "Scroll to: " + lastRow);

            GGDate ggDate = new GGDate(currentDay);
            // The scroll position is only applied when the shown day is today; on other days the
            // list stays at its top.
            if (ggDate.isToday()) {
                stopTimesListView.setSelection(lastRow);
            }
        }
    }

    @Override
    public void busesLoaderWillLoadBusesInSeconds(StopBusesLoader busesLoader, long seconds) {

        Log.d(TAG, "Countdown " + seconds);

        // Shows the seconds until the next live refresh as a bare number, e.g. "15".
        countdownTextView.setText("" + seconds);
    }

    @Override
    public void busesLoaderWillStartLoadingBusesForStop(StopBusesLoader busesLoader, String stopID) {
        Log.d(TAG, "BusesLoader will Start loading buses for " + stopID);
    }

    @Override
    public void busesLoaderDidLoadBusesForStop(StopBusesLoader busesLoader, String stopID, PVTAStopTimeDeparture[] busDepartures) {

        Log.d(TAG, "BusesLoader Did load buses for " + stopID + ": " + busDepartures.length + " buses");

        // Only runs while this activity is the loader's delegate, which loadStopTimesForDate
        // limits to today's schedule.
        updateStopTimesWithPVTADepartureTimes(busDepartures);
    }

    @Override
    public void busesLoaderDidFailToLoadBusesForStop(StopBusesLoader busesLoader, String stopID) {

        Log.d(TAG, "BusesLoader did FAIL loading buses for " + stopID);
    }

    @Override
    public void busesLoaderIsDisabled(StopBusesLoader busesLoader, String stopID) {
        Log.d(TAG, "BusesLoader is disabled for " + stopID);
    }

    private void updateStopTimesWithPVTADepartureTimes(PVTAStopTimeDeparture[] busDepartures) {

        String routeID;

        // Groups the departures by route ID; the matching below walks the departures array
        // directly.
        HashMap<String, ArrayList<PVTAStopTimeDeparture>> busDeparturesHashMap = new HashMap<String, ArrayList<PVTAStopTimeDeparture>>();

        for (PVTAStopTimeDeparture departure: busDepartures) {

            routeID = departure.getRouteID();

            ArrayList<PVTAStopTimeDeparture> departureArray;
            if (busDeparturesHashMap.containsKey(routeID)) {
                departureArray = busDeparturesHashMap.get(routeID);
            } else {
                departureArray = new ArrayList<PVTAStopTimeDeparture>();
                busDeparturesHashMap.put(routeID, departureArray);
            }

            departureArray.add(departure);
        }

        if (busDepartures.length > 0) {

            for (PVTAStopTimeDeparture departure: busDepartures) {

                routeID = departure.getRouteID();

                //check if this routeID exists in our stoptimes
                if (currentTimesMap.containsKey(routeID)) {

                    //Check time to make sure it's correctly assigned
                    ArrayList<StopTime> routeStopTimes = currentTimesMap.get(routeID);

                    for (StopTime stopTime : routeStopTimes ) {

                        // A departure is linked to the first stop time of its route whose
                        // scheduled departure has the same millisecond value, e.g. a live
                        // departure scheduled for 9:15:00 attaches to the 9:15:00 stop time.
                        // Departures that match no scheduled time change nothing.
                        if (departure.getSdt().getTime() == stopTime.getDepartureDate().getTime()) {

                            stopTime.setDepartureInfo(departure);
                            break;
                        }
                    }

                }
            }
        }

        // setDepartureInfo changes StopTime objects in place, so only a redraw of the current
        // adapter is needed, not a new adapter.
        refreshStopTimeByDateAdapter();
    }

    private void showStopTimeTripActivity(StopTime stopTime) {

        if (stop != null) {
            if (stopTime != null) {
                Trip trip = stopTime.getTrip();

                if (trip != null) {

                    String routeID = stopTime.getRouteID();
                    Log.d(TAG, "RouteID: " + routeID);
                    String stopID = stop.getStopID();
                    Log.d(TAG, "StopID: " + stopID);
                    String tripID = trip.getTripID();
                    Log.d(TAG, "TripID: " + tripID);
                    int stopSequence = stopTime.getStopSequence();
                    // The "time" extra is the start of the shown day from currentDay, not the
                    // departure time of the tapped row.
                    long timeMillis = currentDay.getTime();

                    // The trip screen gets route, stop, trip, day and stop sequence; it opens only
                    // when the row has a trip and a stop is loaded.
                    Intent intent = new Intent(StopActivity.this, StopTimeTripActivity.class);
                    intent.putExtra("routeID", routeID);
                    intent.putExtra("stopID", stopID);
                    intent.putExtra("tripID", tripID);
                    intent.putExtra("time", timeMillis);
                    intent.putExtra("stopSequence", stopSequence);
                    startActivity(intent);
                }

            }
        }
    }

    /*************
     **Listeners**
     *************/

    View.OnClickListener previousDayButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            previousDayButtonPressed();
        }
    };

    View.OnClickListener nextDayButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            nextButtonPressed();
        }
    };

    View.OnClickListener dateButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dateButtonPressed();
        }
    };

    View.OnClickListener favoriteButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            favoriteButtonPressed();
        }
    };

    View.OnClickListener datePickerViewDoneButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            datePickerViewDoneButtonPressed();
        }
    };

    View.OnClickListener datePickerViewCancelButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            datePickerViewCancelButtonPressed();
        }
    };

    /**
     * Fires on user scrolling and on updateDate calls that change the date; it only rewrites the
     * header, while loading waits for the Done button. The month from the picker is 0-based, hence
     * m+1.
     */
    DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker datePicker, int y, int m, int d) {
            GGDate newDay = new GGDate();
            newDay.setDate(y, m+1, d);

            currentDateTextView.setText(newDay.toWeekString() + ", " + newDay.toLocaleDateString(DateFormat.MEDIUM));
        }
    };

}
