/*
 * Shows transit stops and live bus positions on a Google map inside a fragment, and reports stop
 * choices and segment changes to a delegate. onCreate sets up the marker collections, restores the
 * stop segment from preferences and registers with the app-wide bus loader. onActivityCreated
 * finds the map, sets its listeners, restores the saved camera and asks the GTFS database for
 * stops. Loaded stops come back through databaseDidLoadAllStops, and loaded buses through
 * busesLoaderDidLoadBusesForRoute. Both build marker options on a worker thread and then post the
 * actual marker adds back through a Handler. The lifecycle methods register the fragment as the
 * loader's route delegate on attach, start and resume, and clear it on pause, stop and detach.
 */
package com.landatra.umassbustrack.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landatra.umassbustrack.R;
import com.landatra.umassbustrack.database.GTFSDatabase;
import com.landatra.umassbustrack.database.GTFSDatabaseStopsInterface;
import com.landatra.umassbustrack.gtfs.GTFSManager;
import com.landatra.umassbustrack.gtfs.Stop;
import com.landatra.umassbustrack.gtfs.Stops;
import com.landatra.umassbustrack.system.App;
import com.landatra.umassbustrack.system.DeparturesSelectedSegment;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MapsFragment extends android.app.Fragment implements GTFSDatabaseStopsInterface, RouteBusesLoaderListener {

    private static final String TAG = "MapsFragment";

    /**
     * Receives stop selection, segment changes and info-view taps; showStop and the show...
     * methods skip the call when it is null.
     */
    public MapsFragmentInterface delegate;

    /**
     * Lets the anonymous listeners below pass this fragment to the delegate, since `this` inside
     * them refers to the listener object.
     */
    private final MapsFragment fragment = this;

    private View view;

    /**
     * Application context taken from App; used for preferences, bitmap resources and analytics.
     */
    private Context context;

    private GoogleMap map;
    /**
     * Becomes true only in mapLoadedCallback and false again in onDetach; updateStopsOnMap draws
     * nothing while it is false, and the stop-marker runnables check it again before acting.
     */
    private boolean mapLoaded;
    /**
     * Stop markers currently on the map; updateStopsOnMap removes every one of them before drawing
     * a new set.
     */
    private ArrayList<Marker> markerList;
    private ArrayList<Marker> busMarkerList;
    private ArrayList<Marker> busShadowMarkerList;
    /**
     * Two-way lookup between stops and their markers; infoWindowClickListener uses the
     * marker-to-stop direction to find the tapped stop.
     */
    private HashMap<Stop, Marker> stopMarkerHashMap;
    private HashMap<Marker, Stop> markerStopHashMap;
    /**
     * Two-way lookup between bus locations and their markers; markerClickListener uses the
     * marker-to-location direction to find the tapped bus.
     */
    private HashMap<BusLocation, Marker> locationMarkerHashMap;
    private HashMap<Marker, BusLocation> markerLocationHashMap;
    private DeparturesSelectedSegment currentSelectedSegment;

    /**
     * Shared loader owned by App, so the fragment must set and clear itself as its route delegate
     * across the lifecycle.
     */
    private RouteBusesLoader routeBusesLoader;
    /**
     * Faded markers for the earlier positions of the last tapped bus, kept in step with
     * selectedBusShadowMarker and emptied together by clearBusShadowLocations.
     */
    private ArrayList<BusLocation> selectedBusShadowLocations;
    private ArrayList<Marker> selectedBusShadowMarker;

    /**
     * currentStops holds the last array passed to updateStopsOnMap; the other four are filled by
     * databaseDidLoadAllStops.
     */
    private Stop[] currentStops, allStops, favsStops, closestStops, umassStops;
    /**
     * Counts stop marker redraws; only the latest one adds its markers.
     */
    private int stopMarkersRedraw = 0;
    private Stops stops;

    private BusesLoaderInfoView busTrackInfoView;

    private App app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "OnCreate 1");

        app = App.getInstance();
        routeBusesLoader = app.routeBusesLoader;

        // The info view is found only in onCreateView, so this runs only when this instance
        // already built its view before.
        if (busTrackInfoView != null) {
            busTrackInfoView.setBusesLoader(routeBusesLoader);
        }

        // Must be set before setCurrentSelectedSegment below, which writes to preferences through
        // this context.
        context = app.getContext();
        mapLoaded = false;
        markerList = new ArrayList<Marker>();
        busMarkerList = new ArrayList<Marker>();
        busShadowMarkerList = new ArrayList<Marker>();
        stopMarkerHashMap = new HashMap<Stop, Marker>();
        markerStopHashMap = new HashMap<Marker, Stop>();
        locationMarkerHashMap = new HashMap<BusLocation, Marker>();
        markerLocationHashMap = new HashMap<Marker, BusLocation>();
        selectedBusShadowLocations = new ArrayList<BusLocation>();
        selectedBusShadowMarker = new ArrayList<Marker>();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String preferenceString = settings.getString("mapsSelectedSegment", null);
        Log.d(TAG, "Maps saved segment: " + preferenceString);
        // Restores the segment saved under "mapsSelectedSegment"; setting it also writes it back
        // to the same key.
        setCurrentSelectedSegment(DeparturesSelectedSegment.stringToDeparturesSelectedSegment(preferenceString));
        // Falls back to All when the stored string converts to null, for example on first launch
        // when nothing is saved yet.
        if (currentSelectedSegment == null) {
            setCurrentSelectedSegment(DeparturesSelectedSegment.All);
        }

        // Registers for bus updates so busesLoaderDidLoadBusesForRoute draws buses on this map.
        routeBusesLoader.setRouteDelegate(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept in a field, so later calls reuse the same layout instead of
        // inflating it again.
        if(view == null) {
            Log.d(TAG, "Inflate View");
            view = inflater.inflate(R.layout.fragment_map, container, false);
        }


        Log.d(TAG, "OnCreateView 2");

        // Connects the info view to the shared loader; taps on it go to the delegate through
        // busTrackInfoViewClickListener.
        busTrackInfoView = (BusesLoaderInfoView)view.findViewById(R.id.busTrackInfoView);
        busTrackInfoView.setBusesLoader(routeBusesLoader);
        busTrackInfoView.setOnClickListener(busTrackInfoViewClickListener);
        busTrackInfoView.setOnFocusChangeListener(busTrackInfoViewOnFocusChangeListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated 3");

        // The map is a nested MapFragment found by id. If it is missing, map stays null and no map
        // callbacks are set, so mapLoaded never becomes true and no stops are drawn.
        MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.mapView);
        if (mapFragment != null) {
            map = mapFragment.getMap();
            map.setOnMapLoadedCallback(mapLoadedCallback);
            map.setOnMarkerClickListener(markerClickListener);
            map.setOnInfoWindowClickListener(infoWindowClickListener);
            map.setOnCameraChangeListener(cameraChangeListener);
            map.setMyLocationEnabled(true);
        }

        // Restores the camera before stops arrive; loadSavedMapsLocation skips the move when map
        // is null.
        loadSavedMapsLocation();
        // Stops load asynchronously. A result that arrives before the map has loaded is stored but
        // not drawn, and mapLoadedCallback requests the stops again.
        loadAllStopsInBackground();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.d(TAG, "onAttach 0");

        // onAttach runs before onCreate, so on first attach both fields are still null; these
        // steps matter only when an existing instance is attached again.
        if (routeBusesLoader != null) {
            routeBusesLoader.setRouteDelegate(this);
        }

        if (busTrackInfoView != null) {
            busTrackInfoView.resetInfoView();
            busTrackInfoView.setOnClickListener(busTrackInfoViewClickListener);
            busTrackInfoView.setOnFocusChangeListener(busTrackInfoViewOnFocusChangeListener);
        }

        if (mapLoaded) {
            loadAllStopsInBackground();
        }

    }

    @Override
    public void onDetach()  {
        super.onDetach();
        Log.d(TAG, "onDetach");
        // Makes pending stop-marker runnables skip their adds and stops further stop drawing until
        // the map-loaded callback fires again.
        mapLoaded = false;

        // Unregisters from the shared loader; onAttach, onStart and onResume register again.
        if (routeBusesLoader != null) {
            routeBusesLoader.setRouteDelegate(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        if (routeBusesLoader != null) {
            routeBusesLoader.setRouteDelegate(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        if (routeBusesLoader != null) {
            routeBusesLoader.setRouteDelegate(this);
        }

        if (busTrackInfoView != null) {
            busTrackInfoView.setBusesLoader(routeBusesLoader);
            busTrackInfoView.resetInfoView();
            busTrackInfoView.setOnClickListener(busTrackInfoViewClickListener);
            busTrackInfoView.setOnFocusChangeListener(busTrackInfoViewOnFocusChangeListener);
        }
        // Asks for stops on every resume; databaseDidLoadAllStops draws them only if the map has
        // loaded.
        loadAllStopsInBackground();


    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");

        if (routeBusesLoader != null) {
            routeBusesLoader.setRouteDelegate(null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");

        if (routeBusesLoader != null) {
            routeBusesLoader.setRouteDelegate(null);
        }
    }

    public DeparturesSelectedSegment getCurrentSelectedSegment() {
        return currentSelectedSegment;
    }

    /**
     * Stores the segment and commits it synchronously under "mapsSelectedSegment", which onCreate
     * reads back through stringToDeparturesSelectedSegment, so the enum's toString and that parser
     * must match.
     */
    public void setCurrentSelectedSegment(DeparturesSelectedSegment currentSelectedSegment) {
        this.currentSelectedSegment = currentSelectedSegment;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        Log.d(TAG, "Saving mapsSegment: " + this.currentSelectedSegment);
        if (editor != null) {
            editor.putString("mapsSelectedSegment", this.currentSelectedSegment.toString());
            editor.commit();
            Log.d(TAG, "Saved mapsSegment: " + this.currentSelectedSegment.toString());
        }
    }

    /**
     * Does nothing before onCreate has set app, or when GTFSManager reports no SQL file; otherwise
     * the result arrives in databaseDidLoadAllStops or databaseDidFailToLoadAllStops.
     */
    public void loadAllStopsInBackground() {
        if (app != null) {
            GTFSManager manager = app.getGtfsManager();
            if (!manager.isSQLFileAvailable()) {
                Log.d(TAG, "No SQL File available");
            } else {
                Log.d(TAG, "Load all stops now");
                manager.getGTFSDatabase().loadAllStopsInBackground(this);
            }
        }
    }

    /**
     * Reads the camera written by saveMapsLocation: "mapsLocation" as "lat;lng" and "mapsZoom" as
     * a float string.
     */
    private void loadSavedMapsLocation() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String locationString = settings.getString("mapsLocation", null);
        String zoomString = settings.getString("mapsZoom", null);

        // Default target and zoom 13, used unless both keys are present.
        LatLng latLng = new LatLng(42.3922923, -72.5249362);
        float zoom = 13.0f;
        if (locationString != null && zoomString != null) {
            String[] split = locationString.split(";");
            // A location string without ';' yields one part, so only the saved zoom is applied and
            // the default target stays.
            if (split.length > 1) {
                double latitude = Double.parseDouble(split[0]);
                double longitude = Double.parseDouble(split[1]);
                latLng = new LatLng(latitude, longitude);
            }

            zoom = Float.parseFloat(zoomString);
        }

        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
        }
    }

    /**
     * Called on every camera change. A target of 42.39, -72.52 at zoom 13 is stored as
     * "42.39;-72.52" and "13.0", the format loadSavedMapsLocation splits on ';'.
     */
    private void saveMapsLocation() {
        CameraPosition cameraPosition = map.getCameraPosition();
        double latitude = cameraPosition.target.latitude;
        double longitude = cameraPosition.target.longitude;
        float zoom = cameraPosition.zoom;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("mapsLocation", latitude +";"+longitude);
        editor.putString("mapsZoom", zoom+"");
        editor.commit();
    }

    // Listener

    View.OnClickListener busTrackInfoViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "InfoView Clicked");
            // Forwards the tap to the delegate with the fragment reference, not the listener.
            delegate.mapsFragmentDidTapBusTrackInfoView(fragment);
        }
    };

    View.OnFocusChangeListener busTrackInfoViewOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.d(TAG, "OnFocusChanged");

        }
    };

    GoogleMap.OnMapLoadedCallback mapLoadedCallback = new GoogleMap.OnMapLoadedCallback() {
        @Override
        public void onMapLoaded() {
            Log.d(TAG, "MapLoaded");
            // The only place mapLoaded becomes true. Stops loaded earlier were skipped, so they
            // are requested again here to get them drawn.
            mapLoaded = true;
            loadAllStopsInBackground();
        }
    };

    GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Only bus markers are keys here, so tapping a stop marker draws no shadow positions.
            if (markerLocationHashMap.containsKey(marker)) {
                BusLocation location = markerLocationHashMap.get(marker);
                if (location != null) {
                    Bus bus = location.getBus();
                    showBusShadowLocations(bus);
                }
            }

            // Returning false keeps the map's default handling, which centres on the marker and
            // opens its info window.
            return false;
        }
    };

    GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            // Only stop markers are keys here, so a bus marker's info window tap does nothing.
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
            // Saves on every camera move, so the last position survives a restart.
            saveMapsLocation();
        }
    };


    // Callback

    private void showStop(Stop stop) {
        if (delegate != null) {
            delegate.mapsFragmentDidSelect(this, stop);
        }
    }

    @Override
    public void databaseDidLoadAllStops(GTFSDatabase database, Stops stops) {
        Log.d(TAG, "Did load all stops");

        // Keeps all four arrays so the show... methods can switch segments later without reloading
        // the database.
        this.stops = stops;

        allStops = stops.getStops();
        favsStops = stops.getFavoriteStops();
        closestStops = stops.getClosestStops();
        umassStops = stops.getUmassStops();

        // Before the map has loaded, nothing is drawn; mapLoadedCallback triggers another load
        // that lands here with mapLoaded true.
        if (mapLoaded) {
            switch (currentSelectedSegment) {
                case All:
                    showAllStops();
                    break;
                case UMass:
                    showUmassStops();
                    break;
                case Favorites:
                    showFavoriteStops();
                    break;
                // Any segment other than All, UMass or Favorites is shown as UMass stops.
                default:
                    showUmassStops();
                    break;
            }
        }
    }

    /**
     * Each show... method saves the segment, redraws and then notifies the delegate. Called before
     * stops have loaded, it passes a null array, which clears the stop markers and draws none.
     */
    public void showAllStops() {
        setCurrentSelectedSegment(DeparturesSelectedSegment.All);
        updateStopsOnMap(allStops);
        if (delegate != null) {
            delegate.mapsFragmentDidChangeMapStops(this, DeparturesSelectedSegment.All);
        }
    }

    public void showUmassStops() {
        setCurrentSelectedSegment(DeparturesSelectedSegment.UMass);
        updateStopsOnMap(umassStops);
        if (delegate != null) {
            delegate.mapsFragmentDidChangeMapStops(this, DeparturesSelectedSegment.UMass);
        }
    }

    public void showFavoriteStops() {
        Log.d(TAG, "Favorite Stops: " + favsStops.length);
        setCurrentSelectedSegment(DeparturesSelectedSegment.Favorites);
        updateStopsOnMap(favsStops);
        if (delegate != null) {
            delegate.mapsFragmentDidChangeMapStops(this, DeparturesSelectedSegment.Favorites);
        }
    }

    @Override
    public void databaseDidFailToLoadAllStops(GTFSDatabase database) {
        Log.d(TAG, "Failed to load all stops");

    }

    /**
     * Works in three steps: it removes the old markers at once, builds the options on a new
     * thread, and posts the marker adds back through a Handler. A counter drops stale work. If
     * calls make it 1 and then 2 before either post runs, the first post sees stopMarkersRedraw ==
     * 2 and adds nothing, so only the second set appears.
     */
    public void updateStopsOnMap(final Stop[] stops) {
        currentStops = stops;
        if (mapLoaded) {
            Log.d(TAG, "Update Stops on map");
            Log.d(TAG, "Old size: " + markerList.size());
            for (Marker marker: markerList) {
                marker.remove();
            }
            markerList.clear();
            stopMarkerHashMap.clear();
            markerStopHashMap.clear();
            Log.d(TAG, "New size: " + markerList.size());
            Log.d(TAG, "New size: " + stopMarkerHashMap.size());

            // Captured per call so the posted runnable can tell whether a newer redraw has started
            // since.
            final int redraw = ++stopMarkersRedraw;

            if (stops != null) {
                final Date startDate = new Date();

                // Bound to the calling thread's Looper, so `loaded` runs back on that thread
                // rather than on the worker that builds the options.
                final Handler uiHandler = new Handler();

                // One descriptor shared by all stop markers of this redraw.
                final BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_stop_sign_blue);
                Runnable loadMarkers = new Runnable() {
                    @Override
                    public void run() {
                        if (mapLoaded) {
                            Log.d(TAG, "Start creating Options");
                            final HashMap<MarkerOptions, Stop> markerOptionsStopHashMap = new HashMap<MarkerOptions, Stop>();
                            for(Stop stop : stops) {
                                LatLng latLng = stop.getLatLng();
                                // Anchor (0.5, 1) puts the bottom centre of the icon on the stop's
                                // position.
                                MarkerOptions options = new MarkerOptions().title(stop.getStopName()).icon(bitmapDescriptor).anchor(0.5f, 1f).position(latLng);
                                markerOptionsStopHashMap.put(options, stop);
                            }
                            Log.d(TAG, "Done creating Options");

                            Runnable loaded = new Runnable() {
                                @Override
                                public void run() {
                                    // Both are checked again because a detach or a newer redraw
                                    // may have happened while the options were being built.
                                    if (mapLoaded && redraw == stopMarkersRedraw) {
                                        Log.d(TAG, "Start adding Marker");
                                        Marker marker;
                                        Stop stop;
                                        for (MarkerOptions options: markerOptionsStopHashMap.keySet()) {
                                            stop = markerOptionsStopHashMap.get(options);
                                            marker = map.addMarker(options);
                                            markerList.add(marker);
                                            stopMarkerHashMap.put(stop, marker);
                                            markerStopHashMap.put(marker, stop);
                                        }
                                        Log.d(TAG, "Done adding Marker");
                                        Log.d(TAG, "New Marker: " + markerList.size());
                                        Date endDate = new Date();
                                        // Rounded up to whole seconds, so 1999 ms is sent as "2s".
                                        long seconds = (long)Math.ceil((endDate.getTime() - startDate.getTime()) / 1000.0);
                                        EasyTracker easyTracker = EasyTracker.getInstance(context);
                                        // Reports the segment and the elapsed time from starting
                                        // the redraw to finishing the adds.
                                        easyTracker.send(MapBuilder.createEvent("update_map_stops", getCurrentSelectedSegment().toString(), seconds + "s",  null).build());
                                    }
                                }
                            };
                            uiHandler.post(loaded);
                        }

                    }

                };

                Thread backgroundThread = new Thread(loadMarkers);
                backgroundThread.start();

            }

        }
    }

    /**
     * Removes the marker from the map only; markerList and both stop maps keep it until the next
     * updateStopsOnMap clears them.
     */
    public void removeMarkerForStop(Stop stop) {
        Marker marker = stopMarkerHashMap.get(stop);
        marker.remove();
    }

    // ************************************
    // ** Implementation of Buses Loader **
    // ************************************

    @Override
    public void busesLoaderWillLoadBusesInSeconds(RouteBusesLoader loader, long seconds) {
        // The loader callbacks other than a successful load only log here or do nothing.
        Log.d(TAG, "load in seconds: " + seconds);
    }

    @Override
    public void busesLoaderWillStartLoadingBusesForRoute(RouteBusesLoader loader, String routeId) {
        Log.d(TAG, "Start");
    }

    @Override
    public void busesLoaderDidLoadBusesForRoute(RouteBusesLoader loader, final BusLocation[] locations, final String routeID) {
        Log.d(TAG, "New BusLocations: " + locations.length);

        // Replaces every bus marker with markers for this batch.
        showNewBusLocations(locations, routeID);
    }

    @Override
    public void busesLoaderDidFailToLoadBusesForRoute(RouteBusesLoader loader, String routeId) {

    }

    @Override
    public void busesLoaderIsDisabled(RouteBusesLoader loader) {

    }

    /**
     * Show new bus locations on the map and remove all existing bus location markers
     * @param locations The new locations which will be displayed on the map
     * @param routeID The bus route id
     */
    private void showNewBusLocations(final BusLocation[] locations, final String routeID) {

        // Remove all existing bus location markers
        for (Marker marker : busMarkerList) {
            marker.remove();
        }

        // Clear all lists and maps
        busMarkerList.clear();
        // After clearing, marker taps resolve only against the new batch's markers.
        locationMarkerHashMap.clear();
        markerLocationHashMap.clear();
        // Shadow positions belong to the old bus markers, so they are removed with them.
        clearBusShadowLocations();

        // Setup handler for add the new markers to the map in the OnUI Thread
        final Handler handler = new Handler();

        // Load basic bus marker image
        Bitmap bitMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_bus_sign);

        // Add bus route id to the bitmap and create a BitmapDescriptor
        final BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Tools.drawTextToBitmap(context, bitMap, routeID));

        // Creates the marker options for all new bus locations on a background thread
        Runnable loadMarkers = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Start creating Options");
                // Create MarkersOptions for all new bus locations and attach them to corresponding bus location objects
                final HashMap<MarkerOptions, BusLocation> markerOptionsBusLocationHashMap = new HashMap<MarkerOptions, BusLocation>();
                for(BusLocation location : locations) {
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    // Every marker shares one icon with the route id drawn on it; the title is the
                    // bus name and the snippet the route name.
                    MarkerOptions options = new MarkerOptions().title(location.getName()).icon(bitmapDescriptor).snippet(location.getRouteName()).position(latLng);
                    markerOptionsBusLocationHashMap.put(options, location);
                }
                Log.d(TAG, "Done creating Options");

                // Runnable to add the markers from the new loaded marker options
                Runnable loaded = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Start adding Marker");
                        Marker marker;
                        BusLocation location;

                        // Create markers and add them to the map
                        for (MarkerOptions options: markerOptionsBusLocationHashMap.keySet()) {
                            location = markerOptionsBusLocationHashMap.get(options);
                            // Runs inside the posted runnable on the Handler's thread, filling the
                            // list and both lookups used by markerClickListener.
                            marker = map.addMarker(options);
                            busMarkerList.add(marker);
                            locationMarkerHashMap.put(location, marker);
                            markerLocationHashMap.put(marker, location);
                        }
                        Log.d(TAG, "Done adding Marker");
                    }
                };

                // Add all new bus locations on the UI Thread
                handler.post(loaded);
            }

        };

        // Only the option building runs on this thread; the adds run later through handler.post.
        Thread backgroundThread = new Thread(loadMarkers);
        backgroundThread.start();

    }

    /**
     * Draws each stored position of the bus except the latest one as a grey marker at half
     * opacity, with a snippet giving its age. Passed seconds are truncated to whole minutes, so
     * 150 s shows "2m ago" and 59 s shows "0m ago". Markers from an earlier tap are cleared first.
     */
    private void showBusShadowLocations(Bus bus) {
        if (bus != null) {
            clearBusShadowLocations();

            // Load basic bus marker image
            Bitmap bitMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_bus_sign_grey);


            ArrayList<BusLocation> busLocations = bus.getBusLocations();
            BusLocation latestLocation = bus.getLatestBusLocation();

            for(BusLocation location : busLocations) {
                // The latest position already has the regular bus marker, so it is not drawn
                // again.
                if (!location.equals(latestLocation)) {
                    int minutesAgo = (int)(location.getPassedSeconds() / 60);
                    Date date = location.getDate();
                    String debugString = "Location: " + date.toString() + ": " + location.getLatitude() + "," + location.getLongitude() + " (" +location.getPassedSeconds()+")";
                    Log.d(TAG, debugString);

                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

                    // Descriptor built per position from the grey bus image with the route id
                    // drawn on it.
                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Tools.drawTextToBitmap(context, bitMap, bus.getRouteID()));
                    MarkerOptions options = new MarkerOptions().title(location.getName()).icon(bitmapDescriptor).alpha(0.5f).snippet(minutesAgo+"m ago").position(latLng);
                    Marker marker = map.addMarker(options);
                    // Recorded so clearBusShadowLocations can remove these markers later.
                    selectedBusShadowLocations.add(location);
                    selectedBusShadowMarker.add(marker);

                }
            }
        }
    }

    /**
     * Removes the shadow markers from the map and empties both shadow lists; called on each bus
     * tap and before each new bus batch.
     */
    private void clearBusShadowLocations() {
        for (Marker oldMarker : selectedBusShadowMarker) {
            oldMarker.remove();
        }

        selectedBusShadowMarker.clear();
        selectedBusShadowLocations.clear();
    }

}
