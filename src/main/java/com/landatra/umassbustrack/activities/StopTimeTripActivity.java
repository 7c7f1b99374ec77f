/*
 * Shows one trip of a route on a map around a chosen stop, using the stop, trip, route, time and
 * stop sequence passed in the launching intent. onCreate asks the GTFS database to load all stops,
 * the trip's stop times and its shape in the background; the database callbacks then center the
 * camera, draw colored stop markers and draw the route line. Live bus positions come from the
 * shared route buses loader, and tapping a bus adds faded markers for its earlier positions.
 * Marker options are built on a worker thread and the markers are added through a Handler. Paired
 * marker maps let the click listeners find the stop or bus behind a marker.
 */
package com.landatra.umassbustrack.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.landatra.umassbustrack.R;
import com.landatra.umassbustrack.database.GTFSDatabase;
import com.landatra.umassbustrack.database.GTFSDatabaseStopsInterface;
import com.landatra.umassbustrack.database.GTFSDatabaseTripsInterface;
import com.landatra.umassbustrack.gtfs.Route;
import com.landatra.umassbustrack.gtfs.Shape;
import com.landatra.umassbustrack.gtfs.Shapes;
import com.landatra.umassbustrack.gtfs.Stop;
import com.landatra.umassbustrack.gtfs.StopTime;
import com.landatra.umassbustrack.gtfs.Stops;
import com.landatra.umassbustrack.gtfs.Trip;
import com.landatra.umassbustrack.gtfs.Trips;
import com.landatra.umassbustrack.system.App;
import com.landatra.umassbustrack.tools.GGDate;
import com.landatra.umassbustrack.tools.Tools;
import com.landatra.umassbustrack.tracking.Bus;
import com.landatra.umassbustrack.tracking.BusLocation;
import com.landatra.umassbustrack.tracking.BusesLoaderInfoView;
import com.landatra.umassbustrack.tracking.RouteBusesLoader;
import com.landatra.umassbustrack.tracking.RouteBusesLoaderListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class StopTimeTripActivity extends GGActivity implements GTFSDatabaseTripsInterface, GTFSDatabaseStopsInterface, RouteBusesLoaderListener {

    private App app;
    private Context context;
    private Stops stops;
    /**
     * The trip found in onCreate among the database's loaded trips; it stays null when the intent
     * is incomplete or the trip is not found, and updateTripStopsOnMap then draws nothing.
     */
    private Trip trip;

    /**
     * Copied from the intent: stopID picks the green marker and the camera target, and routeID
     * goes into the title and the buses loader.
     */
    private String stopID, routeID;
    /**
     * Sequence of the selected stop within the trip; it is -1 when the extra is absent. Stops with
     * a lower sequence are drawn gray.
     */
    private int stopSequence;

    private BusesLoaderInfoView busTrackInfoView;
    private RouteBusesLoader routeBusesLoader;

    private boolean mapLoaded;
    private GoogleMap map;

    private String TAG = "StopTimeTripActivity";

    /**
     * These lists hold every marker or line this activity added, so each redraw can remove the
     * previous ones from the map before adding new ones.
     */
    private ArrayList<Polyline> polylineList;
    private ArrayList<Marker> stopMarkerList;
    private ArrayList<Marker> busMarkerList;
    private ArrayList<Marker> busShadowMarkerList;

    /**
     * Stop markers are stored in both directions; the marker-to-stop map is what lets an info
     * window click find its stop.
     */
    private HashMap<Stop, Marker> stopMarkerHashMap;
    private HashMap<Marker, Stop> markerStopHashMap;

    /**
     * Bus-location markers are stored in both directions; the click listener uses the
     * marker-to-location map to tell bus markers from stop markers.
     */
    private HashMap<BusLocation, Marker> locationMarkerHashMap;
    private HashMap<Marker, BusLocation> markerLocationHashMap;
    /**
     * Faded earlier positions of the one bus the user tapped. They are emptied whenever another
     * bus is tapped or a new set of bus positions arrives.
     */
    private ArrayList<BusLocation> selectedBusShadowLocations;
    private ArrayList<Marker> selectedBusShadowMarker;

    GoogleMap.OnMapLoadedCallback mapLoadedCallback = new GoogleMap.OnMapLoadedCallback() {
        @Override
        public void onMapLoaded() {
            Log.d(TAG, "MapLoaded");
            mapLoaded = true;
        }
    };

    /**
     * Only bus markers are in markerLocationHashMap, so only a bus tap draws its earlier
     * positions. Returning false keeps the map's default behavior of centering on the marker and
     * opening its info window.
     */
    GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            if (markerLocationHashMap.containsKey(marker)) {
                BusLocation location = markerLocationHashMap.get(marker);
                if (location!= null) {
                    Bus bus = location.getBus();
                    showBusShadowLocations(bus);
                }
            }
            return false;
        }
    };

    /**
     * Only an info window that belongs to a stop marker opens that stop's screen; bus markers are
     * not in markerStopHashMap and are ignored.
     */
    GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {

            if (markerStopHashMap.containsKey(marker)) {
                Stop stop = markerStopHashMap.get(marker);
                if (stop != null) {
                    showStop(stop);
                }
            }

        }
    };

    GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_time_trip);

        // Get the Application
        app = App.getInstance();

        // Get the BusesLoader
        routeBusesLoader = app.routeBusesLoader;

        // Get the Context
        context = app.getContext();

        // The map has not finished loading yet
        mapLoaded = false;

        // Get the map and set it up
        FragmentManager fragmentManager = getFragmentManager();
        // If the fragment is missing, map stays null and no listeners are attached.
        MapFragment mapFragment = (MapFragment) fragmentManager.findFragmentById(R.id.mapView);
        if (mapFragment != null) {
            map = mapFragment.getMap();
            // Enable MyLocation Button in the Map
            map.setMyLocationEnabled(true);
            map.setOnMapLoadedCallback(mapLoadedCallback);
            map.setOnMarkerClickListener(markerClickListener);
            map.setOnInfoWindowClickListener(infoWindowClickListener);
            map.setOnCameraChangeListener(cameraChangeListener);
        }

        // Get BusTrackInfoView
        busTrackInfoView = (BusesLoaderInfoView)findViewById(R.id.busTrackInfoView);
        // Binds the info view to the same shared loader that this activity configures below.
        busTrackInfoView.setBusesLoader(routeBusesLoader);

        // Create Lists
        polylineList = new ArrayList<Polyline>();
        stopMarkerList = new ArrayList<Marker>();
        busMarkerList = new ArrayList<Marker>();
        busShadowMarkerList = new ArrayList<Marker>();

        // Create Hashmaps
        stopMarkerHashMap = new HashMap<Stop, Marker>();
        markerStopHashMap = new HashMap<Marker, Stop>();

        // Create HashMaps
        locationMarkerHashMap = new HashMap<BusLocation, Marker>();
        markerLocationHashMap = new HashMap<Marker, BusLocation>();
        selectedBusShadowLocations = new ArrayList<BusLocation>();
        selectedBusShadowMarker = new ArrayList<Marker>();

        // Read Intent Data
        final Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {

            String stopID = extras.getString("stopID");
            String tripID = extras.getString("tripID");
            String routeID = extras.getString("routeID");
            // Missing extras fall back to 0 and -1, and a zero time fails the check below.
            long time = extras.getLong("time", 0);
            int stopSequence = extras.getInt("stopSequence", -1);
            Log.d(TAG, "RouteID: " + routeID);
            Log.d(TAG, "StopID: " + stopID);
            Log.d(TAG, "TripID: " + tripID);
            Log.d(TAG, "Time: " + time);
            Log.d(TAG, "StopSequence" + stopSequence);

            // All three IDs and a positive time are required; otherwise nothing is loaded or
            // tracked here, and the map stays empty apart from whatever the loader later reports.
            if (stopID != null && tripID != null && routeID != null && time > 0) {

                // Create the date
                GGDate date = new GGDate(time);
                Log.d(TAG, "Time: " + date.toDateString());

                this.stopID = stopID;
                this.routeID = routeID;
                this.stopSequence = stopSequence;

                // ANALYTICS
                EasyTracker easyTracker = EasyTracker.getInstance(this);
                easyTracker.send(MapBuilder.createEvent("activity_launch", TAG, stopID + " (" + routeID + ")", null).build());

                // A one-element ID list holding only the requested trip, passed with the trip
                // collection to the stop-time load.
                ArrayList<String> tripIDs = new ArrayList<String>();
                tripIDs.add(tripID);

                // Load Trip
                GTFSDatabase database = app.getGtfsManager().getGTFSDatabase();

                // Load All Stops in the Background
                database.loadAllStopsInBackground(this);

                // Load the Trip
                Trips loadedTrips = database.getLoadedTrips();
                // The trip must already be among the database's loaded trips. If it is not, no
                // stop times, shape or title are loaded, but bus tracking below is still enabled.
                Trip trip = loadedTrips.getTrip(tripID);
                if (trip != null) {
                    // Remeber the trip
                    this.trip = trip;

                    // A collection holding only this trip, so the callbacks receive it and can
                    // match it against this.trip.
                    Trips trips = new Trips();
                    trips.addTrip(trip);
                    // Load Stop Time for the trip list
                    database.loadStopTimesForTripsInBackground(trips, tripIDs, date, this);

                    // Load the Shapes for this trip
                    database.loadShapesForTripsInBackground(trips, this);

                    // Setup the title
                    setTitle(this.routeID + ": " + this.trip.getHeadsign());
                }

                // Track the Route
                routeBusesLoader.setRouteTrackingEnabled(true);
                routeBusesLoader.setRouteID(this.routeID);

                // Set the Delegate
                routeBusesLoader.setRouteDelegate(this);

            }

        }

        // Setup Actionbar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.stop_time_trip, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Home/Up button closes this activity

        boolean handle;

        // Up simply finishes this activity, returning to whatever screen launched it.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handle = true;
                break;
            default:
                handle = super.onOptionsItemSelected(item);
                break;
        }

        return handle;
    }

    @Override
    protected void onPause() {
        // Detaches from the shared loader so bus updates stop drawing on this map while it is not
        // in the foreground. onResume attaches it again.
        routeBusesLoader.setRouteDelegate(null);
        Log.d(TAG, "Pause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Resume");

        // Attaches to the loader again and resets the info view, since another screen may have
        // used the shared loader in the meantime.
        routeBusesLoader.setRouteDelegate(this);

        if (busTrackInfoView != null) {
            busTrackInfoView.setBusesLoader(routeBusesLoader);
            busTrackInfoView.resetInfoView();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }


    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        EasyTracker.getInstance(this).activityStop(this);
        // Also detaches here, so the loader holds no reference to this activity once it is
        // stopped.
        routeBusesLoader.setRouteDelegate(null);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Opens StopActivity for the tapped stop, passing only its ID.
     */
    private void showStop(Stop stop) {
        if (stop != null) {
            Intent myIntent = new Intent(this, StopActivity.class);
            myIntent.putExtra("stopID", stop.getStopID());
            startActivity(myIntent);
        }

    }

    /* GTFS Database Delegate Methods */

    @Override
    public void databaseDidLoadTrips(GTFSDatabase gtfsDatabase, Trips trips, Route route, Date date) {
        // Trip-list loads are not requested by this screen, so these callbacks only log.
        Log.d(TAG, "databaseDidLoadTrips");
    }

    @Override
    public void databaseDidLoadTrips(GTFSDatabase gtfsDatabase, Trips trips, Route route, Date startDate, Date endDate) {
        Log.d(TAG, "databaseDidLoadTrips");
    }

    @Override
    public void databaseDidLoadStopTimes(GTFSDatabase gtfsDatabase, Trips trips, Date date, Date startDate, Date endDate) {
        Log.d(TAG, "databaseDidLoadStopTimes");
    }

    @Override
    public void databaseDidLoadStopTimes(GTFSDatabase gtfsDatabase, Trips trips, ArrayList<String> tripIDs, Date loadedDate) {
        // The database may report several trips; the stop markers are redrawn only if this
        // activity's trip is among them.
        Log.d(TAG, "databaseDidLoadStopTimes");
        for (Trip trip : trips.getTrips()) {
            if (trip.equals(this.trip)) {
                updateTripStopsOnMap();
                break;
            }
        }
    }

    @Override
    public void databaseDidLoadShapes(GTFSDatabase gtfsDatabase, Trips trips) {
        // The shape is redrawn only when the loaded trips include this activity's trip; its shape
        // points are then read from this.trip.
        Log.d(TAG, "databaseDidLoadShapes");
        for (Trip trip : trips.getTrips()) {
            if (trip.equals(this.trip)) {
                // Update the Shapes on the Map
                Shapes shapes = this.trip.getShapes();
                updateShapesOnMap(shapes);
                break;
            }
        }
    }

    /* Update UI Methods */

    private void updateTripStopsOnMap() {
        // Removes the previous stop markers and mappings, builds the new marker options on a
        // worker thread, and adds them to the map through a Handler.
        Log.d(TAG, "Update Stops on map");

        // Remove Stops Marker
        Log.d(TAG, "Old size: " + stopMarkerList.size());
        for (Marker marker : stopMarkerList) {
            marker.remove();
        }

        // Clear All the Lists
        stopMarkerList.clear();
        stopMarkerHashMap.clear();
        markerStopHashMap.clear();

        // If no stop or trip is selected, return
        if (trip == null || stopID == null) {
            // Runs after the clearing, so without a trip or stop the map is left with no stop
            // markers.
            return;
        }

        // The Handler is bound to the looper of the thread calling this method, and the
        // marker-adding runnable runs there; GoogleMap must be changed from the main thread.
        final Handler handler = new Handler();

        // Icons are created once here and shared by every marker the worker builds.
        final BitmapDescriptor blueStopBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_stop_sign_blue);
        final BitmapDescriptor greenStopBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_stop_sign_green);
        final BitmapDescriptor grayStopBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_stop_sign_gray);

        // Add the Stops
        Runnable loadMarkers = new Runnable() {
            @Override
            public void run() {

                final HashMap<MarkerOptions, Stop> markerOptionsStopHashMap = new HashMap<MarkerOptions, Stop>();

                // Stop times are read in trip sequence order, though the markers are later added
                // in HashMap order.
                StopTime[] times = trip.getStopTimesBySequence();
                for (StopTime time : times) {
                    Log.d(TAG, "Time: " + time.toString());
                    Stop stop = time.getStop();
                    LatLng latLng = stop.getLatLng();

                    GGDate date = new GGDate(time.getDepartureDate());

                    MarkerOptions option = new MarkerOptions();
                    // Title like "5: stop name", with the departure time in short locale format as
                    // the snippet.
                    option.title(time.getStopSequence() + ": " + stop.getStopName());
                    option.snippet(date.toLocaleTimeString(DateFormat.SHORT));
                    // Anchored at bottom center, so the bottom of the sign sits on the stop's
                    // coordinate.
                    option.anchor(0.5f, 1.0f);
                    option.position(latLng);

                    // The stop-ID match is checked first, so the selected stop is green even if
                    // its sequence is lower. With stopSequence 5, sequence 3 is gray, the matching
                    // stop is green and sequence 7 is blue.
                    if (time.getStopID().equals(stopID)) {
                        // Selected Stop Marker
                        option.icon(greenStopBitmapDescriptor);
                    }
                    else if (time.getStopSequence() < stopSequence) {
                        // Past Stop Marker
                        option.icon(grayStopBitmapDescriptor);
                    }
                    else {
                        // Future Stop Marker
                        option.icon(blueStopBitmapDescriptor);
                    }

                    // Each option is paired with its stop so that the marker created from it can
                    // be mapped back to the stop.
                    markerOptionsStopHashMap.put(option, stop);
                }

                Runnable loaded = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Start adding Marker");
                        // Add all the Marker
                        for (MarkerOptions option : markerOptionsStopHashMap.keySet()) {
                            Stop stop = markerOptionsStopHashMap.get(option);
                            Marker marker = map.addMarker(option);
                            // Keep track of the Marker
                            stopMarkerList.add(marker);
                            stopMarkerHashMap.put(stop, marker);
                            markerStopHashMap.put(marker, stop);
                        }
                        Log.d(TAG, "Done adding Marker");
                        Log.d(TAG, "New Marker: " + stopMarkerList.size());
                    }
                };

                // Tell the UIThread it's ready
                handler.post(loaded);

            }
        };

        // Start create options in a background thread
        Thread backgroundThread = new Thread(loadMarkers);
        backgroundThread.start();
    }

    /**
     * Replaces any earlier route line with one orange polyline through the shape points in the
     * order the collection returns them; an empty collection still adds an empty line.
     */
    private void updateShapesOnMap(Shapes shapes) {

        // Remove the old Shapes from the Map
        for (Polyline polyline : polylineList) {
            polyline.remove();
        }
        // Clear the list of old Shapes
        polylineList.clear();

        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(getResources().getColor(R.color.orange));

        for (Shape shape : shapes.getShapes()) {

            Log.d(TAG, "Shape: " + shape.toString());

            double lat = shape.getLocation().getLatitude();
            double lon = shape.getLocation().getLongitude();

            polylineOptions.add(new LatLng(lat, lon));

        }

        Polyline polyline = map.addPolyline(polylineOptions);
        polylineList.add(polyline);
    }


    /* Database Stops Delegate */

    @Override
    public void databaseDidLoadAllStops(GTFSDatabase gtfsDatabase, Stops stops) {
        // Once all stops are loaded, the selected stop is looked up by ID to center the map.
        this.stops = stops;

        Stop stop = stops.getStop(stopID);
        // The camera is left where it is if the map is missing or the stop ID is not in the loaded
        // stops.
        if ( map != null && stop != null) {
            LatLng mapTarget = stop.getLatLng();
            // Zoom 13 is used, centered on the selected stop.
            float mapZoom = 13;
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(mapTarget, mapZoom));
        }


    }

    @Override
    public void databaseDidFailToLoadAllStops(GTFSDatabase gtfsDatabase) {

    }



    /* RouteBusLoaderListener */
    @Override
    public void busesLoaderWillLoadBusesInSeconds(RouteBusesLoader busesLoader, long seconds) {

    }

    @Override
    public void busesLoaderWillStartLoadingBusesForRoute(RouteBusesLoader busesLoader, String routeId) {

    }

    @Override
    public void busesLoaderDidLoadBusesForRoute(RouteBusesLoader busesLoader, BusLocation[] busLocations, String routeId) {
        // Each new batch of positions fully replaces the bus markers drawn before.
        showNewBusLocations(busLocations, routeId);
    }

    @Override
    public void busesLoaderDidFailToLoadBusesForRoute(RouteBusesLoader busesLoader, String routeId) {

    }

    @Override
    public void busesLoaderIsDisabled(RouteBusesLoader busesLoader) {

    }



    /**
     * Removes the previous bus markers, their mappings and any faded positions, then builds one
     * shared icon and creates the new markers, with options built on a worker thread and added
     * through a Handler. The routeID parameter hides the field of the same name.
     */
    private void showNewBusLocations(final BusLocation[] locations, String routeID) {

        // Clear the Marker List
        for (Marker marker : busMarkerList) {
            marker.remove();
        }

        // Clear the hashmaps
        busMarkerList.clear();
        locationMarkerHashMap.clear();
        markerLocationHashMap.clear();

        // Also remove any selected bus markers
        clearBusShadowLocations();


        final Handler handler = new Handler();

        // The bitmap is decoded and labelled on the calling thread, once per batch, and that
        // single icon is used for every bus marker in the batch.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_bus_sign);

        // Bus sign icon labelled with the route ID
        final BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Tools.drawTextToBitmap(context, bitmap, routeID));


        Runnable loadMarkers = new Runnable() {

            @Override
            public void run() {

                // Create a list of locations and options
                final HashMap<MarkerOptions, BusLocation> markerOptionsBusLocationHashMap = new HashMap<MarkerOptions, BusLocation>();

                Log.d(TAG, "Start creating Options");

                // Iterate over the locations
                for (BusLocation location: locations) {
                    // Create a LatLng
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    // Create MarkerOptions
                    MarkerOptions option = new MarkerOptions()
                            .title(location.getName())
                            .icon(bitmapDescriptor)
                            .snippet(location.getRouteName())
                            .position(latLng);

                    // Remember the location for this option
                    markerOptionsBusLocationHashMap.put(option, location);

                }

                Log.d(TAG, "Done creating Options");

                // When the options are ready
                Runnable loaded = new Runnable() {

                    @Override
                    public void run() {
                        Log.d(TAG, "Start adding Marker");
                        // Add all the Marker
                        for (MarkerOptions option : markerOptionsBusLocationHashMap.keySet()) {
                            BusLocation location = markerOptionsBusLocationHashMap.get(option);
                            // Runs on the Handler's thread; each new marker is entered in the list
                            // and in both maps.
                            Marker marker = map.addMarker(option);
                            // Keep track of the Marker
                            busMarkerList.add(marker);
                            locationMarkerHashMap.put(location, marker);
                            markerLocationHashMap.put(marker, location);
                        }
                        Log.d(TAG, "Done adding Marker");
                    }

                };

                // Tell the UIThread it's ready
                handler.post(loaded);
            }
        };

        // Start create options in a background thread
        Thread backgroundThread = new Thread(loadMarkers);
        backgroundThread.start();

    }

    /**
     * Removes the faded markers from the map and empties both shadow lists, which are kept in
     * step.
     */
    private void clearBusShadowLocations() {
        // Remove the Old Locations from the Map
        for (Marker oldMarker : selectedBusShadowMarker) {
            oldMarker.remove();
        }
        // Clear out the Arrays
        selectedBusShadowMarker.clear();
        selectedBusShadowLocations.clear();
    }

    /**
     * Draws each stored position of the tapped bus, except the one equal to its latest location,
     * as a half-transparent grey marker labelled with its age. Unlike the other drawing methods,
     * this runs entirely on the calling thread.
     */
    private void showBusShadowLocations(Bus bus) {

        if (bus != null) {

            // Clear the Old Shadows
            clearBusShadowLocations();

            // ANALYTICS
            EasyTracker easyTracker = EasyTracker.getInstance(this);
            // Records which bus was tapped, as its name and route ID, as a UI analytics event.
            easyTracker.send(MapBuilder.createEvent("ui_action", "show_bus_shadows", bus.getName() + " (" + bus.getRouteID() + ")", null).build());

            // Create an image for the markers
            Bitmap busSignImageFinished = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_bus_sign_grey);

            ArrayList<BusLocation> locations = bus.getBusLocations();

            BusLocation latestLocation = bus.getLatestBusLocation();

            for (BusLocation loc : locations) {

                if (!loc.equals(latestLocation)) {

                    // Seconds are cut down to whole minutes. For example, 150 seconds gives 2,
                    // shown as "2m ago".
                    int minutes = (int) (loc.getPassedSeconds() / 60);

                    String log = "Location: " + loc.getDate().toString() + ": " + loc.getLatitude() + "," + loc.getLongitude() + " (" + loc.getPassedSeconds() + ")";
                    Log.d(TAG, log);

                    LatLng loc_latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
                    Marker newMarker = map.addMarker(new MarkerOptions()
                        .title(loc.getName())
                        .icon(BitmapDescriptorFactory.fromBitmap(Tools.drawTextToBitmap(context, busSignImageFinished, bus.getRouteID())))
                        .alpha(0.5f)
                        .snippet(minutes + "m ago")
                        .position(loc_latLng)
                    );

                    // Add the Locatiosn
                    selectedBusShadowLocations.add(loc);
                    // The location and its marker are added together so that
                    // clearBusShadowLocations can remove them as a pair.
                    selectedBusShadowMarker.add(newMarker);

                }

            }

        }

    }


}
