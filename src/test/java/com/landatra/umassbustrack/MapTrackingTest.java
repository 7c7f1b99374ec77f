/*
 * Exercises the map tab, the route-tracking screens and the trip map under Robolectric, along with
 * the plain parsing and storage of bus reports and trip stop times. Each UI test starts from a
 * reset app with the schedule installed. It builds activities, then waits with idleUntil for the
 * asynchronous loads before checking the map's markers, polylines and camera. Markers are told
 * apart only by title: a title starting "Bus " is a vehicle, anything else is a stop. Vehicle
 * replies go straight into RouteBusesLoader.backendDidFinish, so a test controls exactly which
 * reports arrive and when.
 */
package com.landatra.umassbustrack;

import static com.landatra.umassbustrack.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.landatra.umassbustrack.activities.MainActivity;
import com.landatra.umassbustrack.activities.SelectTrackingRouteActivity;
import com.landatra.umassbustrack.activities.StopActivity;
import com.landatra.umassbustrack.activities.StopTimeTripActivity;
import com.landatra.umassbustrack.gtfs.StopTime;
import com.landatra.umassbustrack.gtfs.Trip;
import com.landatra.umassbustrack.network.Backend;
import com.landatra.umassbustrack.system.App;
import com.landatra.umassbustrack.tools.GGDate;
import com.landatra.umassbustrack.tracking.Bus;
import com.landatra.umassbustrack.tracking.BusLocation;
import com.landatra.umassbustrack.tracking.RouteBusesLoader;
import com.landatra.umassbustrack.tracking.RouteBusesLoaderListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapTrackingTest {

    @Before
    public void setUp() throws Exception {
        // The first reset clears whatever an earlier test left in the app. The second means each
        // test begins from a reset app whose schedule is already on disk, rather than one carrying
        // state from the install.
        TestSupport.resetApp();
        TestSupport.installSchedule(RuntimeEnvironment.getApplication());
        TestSupport.resetApp();
    }

    @After
    public void tearDown() throws Exception {
        // Reset after every test so the tracked route, stop choice and camera written here do not
        // reach the next test class.
        TestSupport.resetApp();
    }

    /**
     * Looks the MapFragment up by R.id.mapView on every call. If the fragment is not attached yet,
     * the null result fails on getMap, which is why mapTab first waits for the fragment to exist.
     */
    private static GoogleMap map(Activity activity) {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapView)).getMap();
    }

    /**
     * Splits the map's markers by the "Bus " title prefix: buses=true keeps titles like "Bus 7",
     * and buses=false keeps stop titles like "Campus Center". A fresh list is built on each call,
     * so callers can poll it inside idleUntil.
     */
    private static List<Marker> markers(Activity activity, boolean buses) {
        List<Marker> found = new ArrayList<>();
        for (Marker marker : map(activity).getMarkers()) {
            if (marker.getTitle().startsWith("Bus ") == buses) found.add(marker);
        }
        return found;
    }

    /**
     * Returns the first marker whose title matches exactly, or null when none does. The waits
     * compare against null while a marker is still being added.
     */
    private static Marker marker(Activity activity, String title) {
        for (Marker marker : map(activity).getMarkers()) if (marker.getTitle().equals(title)) return marker;
        return null;
    }

    /**
     * Tab index 1 is the map. The wait lasts up to 10 s, until the fragment exists and at least
     * one stop marker is drawn, because stops are placed asynchronously after the tab is selected.
     */
    private MainActivity mapTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
        idleUntil("the stop markers", 10000, () -> main.getFragmentManager().findFragmentById(R.id.mapView) != null
                && !markers(main, false).isEmpty());
        return main;
    }

    /** Hands the route loader a vehicles reply as if its request had answered. */
    private static void vehicles(RouteBusesLoader loader, String xml) throws Exception {
        // Installing this Backend in the private routeBackend field before calling
        // backendDidFinish makes the reply arrive from the backend the loader holds, as the reply
        // to a real request would.
        Backend backend = new Backend(loader);
        TestSupport.setField(loader, RouteBusesLoader.class, "routeBackend", backend);
        loader.backendDidFinish(backend, "<vehicles>" + xml + "</vehicles>");
    }

    /**
     * Values are concatenated without escaping, so tests can pass unreadable values such as
     * "north", "yesterday" or "" to exercise the parser. Every vehicle is put on route 31.
     */
    private static String vehicle(String name, String lastUpdate, String lat, String lon) {
        return "<vehicle><vehiclename>" + name + "</vehiclename><lastupdate>" + lastUpdate + "</lastupdate>"
                + "<latitude>" + lat + "</latitude><longitude>" + lon + "</longitude><routeid>31</routeid>"
                + "<routename>Sunderland / Amherst College</routename></vehicle>";
    }

    @Test
    public void mapTabShowsTheChosenStopsKeepsTheCameraAndOpensStops() throws Exception {
        MainActivity main = mapTab();
        // With the default "all stops" choice the installed schedule yields 12 stop markers.
        assertEquals(12, markers(main, false).size());

        TestSupport.optionsMenu(main).performIdentifierAction(R.id.action_select_umass_stops, 0);
        // Switching to campus stops rebuilds the markers asynchronously, so the test waits until
        // exactly 5 remain before checking which menu item is checked.
        idleUntil("the campus markers", 5000, () -> markers(main, false).size() == 5);
        assertTrue(TestSupport.optionsMenu(main).findItem(R.id.action_select_umass_stops).isChecked());
        assertFalse(TestSupport.optionsMenu(main).findItem(R.id.action_select_all_stops).isChecked());

        // The camera is moved to a known target and zoom before the reset, so the next
        // MainActivity can be checked for restoring it.
        map(main).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(42.4, -72.53), 15f));
        // The Campus Center info window opens the stop screen for stop ID "61". Clicking the
        // tracking info view then opens the route selection.
        map(main).tapInfoWindow(marker(main, "Campus Center"));
        assertEquals("61", shadowOf(main).getNextStartedActivity().getStringExtra("stopID"));
        main.findViewById(R.id.busTrackInfoView).performClick();
        assertEquals(SelectTrackingRouteActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The fresh app and activity must restore both the 5-stop choice and the camera (latitude
        // 42.4, zoom 15), so both are kept outside the activity.
        TestSupport.resetApp();
        MainActivity again = mapTab();
        assertEquals(5, markers(again, false).size());
        assertEquals(42.4, map(again).getCameraPosition().target.latitude, 1e-9);
        assertEquals(15f, map(again).getCameraPosition().zoom, 0f);
    }

    @Test
    public void trackedRouteShowsBusesAndATappedBusShowsItsTrail() throws Exception {
        MainActivity main = mapTab();
        // Route 31 is tracked by default, so bus markers appear without any selection. Their
        // snippet is the route name and their icon is a generated bitmap.
        idleUntil("the buses of route 31", 10000, () -> !markers(main, true).isEmpty());
        assertEquals("Sunderland / Amherst College", markers(main, true).get(0).getSnippet());
        assertNotNull(markers(main, true).get(0).getIcon().bitmap);
        TextView route = main.findViewById(R.id.routeIDTextView);
        assertEquals("31", route.getText().toString());
        assertEquals(View.VISIBLE, route.getVisibility());
        // The red dot stays hidden while tracking is enabled. The route-selection test checks that
        // it shows once tracking is disabled.
        assertEquals(View.GONE, main.findViewById(R.id.redDotImageView).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressWheel).getVisibility());

        // The first report is dated 90000 ms (90 s) in the past and the second is dated now, so
        // the bus has two reports 1.5 minutes apart.
        GGDate earlier = new GGDate(new Date().getTime() - 90000);
        RouteBusesLoader loader = App.getInstance().routeBusesLoader;
        vehicles(loader, vehicle("Bus 7", earlier.toDateTimeString(), "42.40", "-72.52"));
        idleUntil("the first report", 5000, () -> marker(main, "Bus 7") != null);
        vehicles(loader, vehicle("Bus 7", new GGDate().toDateTimeString(), "42.41", "-72.52"));
        // The wait needs the marker's latitude to equal 42.41 exactly, proving the marker moved to
        // the newer report instead of another marker being added.
        idleUntil("the second report", 5000, () -> marker(main, "Bus 7") != null
                && marker(main, "Bus 7").getPosition().latitude == 42.41);

        // Tapping the bus adds a half-transparent trail marker at its earlier report. That marker
        // is found by alpha 0.5f; if it is missing, shadow stays null and the next line throws.
        map(main).tapMarker(marker(main, "Bus 7"));
        Marker shadow = null;
        for (Marker m : markers(main, true)) if (m.getAlpha() == 0.5f) shadow = m;
        assertEquals(42.40, shadow.getPosition().latitude, 1e-9);
        // The earlier report is 90 s old and its snippet reads "1m ago", so the age is shown in
        // whole minutes.
        assertEquals("1m ago", shadow.getSnippet());
    }

    @Test
    public void routeSelectionTracksEveryRowAndDisablingHolds() throws Exception {
        // No MainActivity has been built yet in this test, so the app's context is set directly
        // before the selection screen is opened.
        App.getInstance().setContext(RuntimeEnvironment.getApplication());
        SelectTrackingRouteActivity select = Robolectric.buildActivity(SelectTrackingRouteActivity.class).setup().get();
        ListView list = select.findViewById(R.id.trackingListView);
        // The route list fills asynchronously; the installed schedule gives it 3 rows.
        idleUntil("the routes", 5000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        int red = select.getResources().getColor(R.color.umass_red);
        // Row 0 is route 31, the tracked route, and it is highlighted with the umass_red colour.
        assertEquals(red, ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());

        RouteBusesLoader loader = App.getInstance().routeBusesLoader;
        // ListView.performItemClick accepts a null view. Only the position decides the route, so
        // row 1 switches the shared loader to "34" and row 0 switches it back to "31".
        list.performItemClick(null, 1, 1);
        assertEquals("34", loader.getRouteID());
        list.performItemClick(null, 0, 0);
        assertEquals("31", loader.getRouteID());

        Button toggle = select.findViewById(R.id.disableTrackingButton);
        assertEquals("Disable Tracking", toggle.getText().toString());
        // The button text flips from "Disable Tracking" to "Enable Tracking" on each click, and
        // Done closes the screen.
        toggle.performClick();
        assertEquals("Enable Tracking", toggle.getText().toString());
        select.findViewById(R.id.doneButton).performClick();
        assertTrue(select.isFinishing());

        MainActivity main = mapTab();
        // The main screen reads the disabled state from the shared loader and shows the red dot
        // for it.
        assertFalse(loader.isRouteTrackingEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.redDotImageView).getVisibility());
        // After a full reset, a new MainActivity must still find tracking disabled and route 31
        // chosen, so both survive outside the app instance.
        TestSupport.resetApp();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(App.getInstance().routeBusesLoader.isRouteTrackingEnabled());
        assertEquals("31", App.getInstance().routeBusesLoader.getRouteID());
    }

    @Test
    public void tripMapColoursItsStopsDrawsItsShapeAndFollowsItsBuses() throws Exception {
        App.getInstance().setContext(RuntimeEnvironment.getApplication());
        StopActivity stop = Robolectric.buildActivity(StopActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StopActivity.class).putExtra("stopID", "61")).setup().get();
        ListView rows = stop.findViewById(R.id.stopTimesList);
        // The list first shows a placeholder string, so the wait lasts until row 0 is a real
        // StopTime.
        idleUntil("the departures", 10000, () -> rows.getAdapter().getItem(0) instanceof StopTime);
        int position = 0;
        while (!((StopTime) rows.getAdapter().getItem(position)).getHeadsign().equals("Amherst College")) position++;
        rows.performItemClick(null, position, position);
        Intent intent = shadowOf(stop).getNextStartedActivity();

        StopTimeTripActivity trip = Robolectric.buildActivity(StopTimeTripActivity.class, intent).setup().get();
        // The trip map is ready when it shows 8 stop markers and at least one polyline.
        idleUntil("the trip's stops", 10000, () -> markers(trip, false).size() == 8 && !map(trip).getPolylines().isEmpty());
        assertEquals("31: Amherst College", trip.getTitle().toString());
        // Stop titles are "sequence: name". The stop the trip was opened from (5) is green, the
        // earlier stop (4) is gray and the later stop (6) is blue.
        assertEquals(R.drawable.ic_stop_sign_green, marker(trip, "5: Campus Center").getIcon().resourceId);
        assertEquals(R.drawable.ic_stop_sign_gray, marker(trip, "4: Studio Arts Building").getIcon().resourceId);
        assertEquals(R.drawable.ic_stop_sign_blue, marker(trip, "6: Haigis Mall").getIcon().resourceId);
        assertEquals(trip.getResources().getColor(R.color.orange), map(trip).getPolylines().get(0).getColor());
        // The trip shape is drawn as one orange polyline of 15 points, and the camera is centred
        // near latitude 42.3917.
        assertEquals(15, map(trip).getPolylines().get(0).getPoints().size());
        assertEquals(42.3917, map(trip).getCameraPosition().target.latitude, 1e-4);
        idleUntil("the route's buses", 10000, () -> !markers(trip, true).isEmpty());

        // Info windows on the trip map open the stop screen too; Haigis Mall opens stop "60".
        map(trip).tapInfoWindow(marker(trip, "6: Haigis Mall"));
        assertEquals("60", shadowOf(trip).getNextStartedActivity().getStringExtra("stopID"));
    }

    @Test
    public void vehiclesXmlDropsBadReportsAndKeepsOneBusPerName() throws Exception {
        RouteBusesLoader loader = new RouteBusesLoader();
        List<BusLocation> loaded = new ArrayList<>();
        // The listener only collects delivered locations. The delegate is cleared after the wait
        // so that later parses cannot add to the list.
        loader.setRouteDelegate(new RouteBusesLoaderListener() {
            public void busesLoaderWillStartLoadingBusesForRoute(RouteBusesLoader l, String routeID) {}
            public void busesLoaderDidLoadBusesForRoute(RouteBusesLoader l, BusLocation[] locations, String routeID) {
                loaded.addAll(java.util.Arrays.asList(locations));
            }
            public void busesLoaderWillLoadBusesInSeconds(RouteBusesLoader l, long seconds) {}
            public void busesLoaderDidFailToLoadBusesForRoute(RouteBusesLoader l, String routeID) {}
            public void busesLoaderIsDisabled(RouteBusesLoader l) {}
        });
        String now = new GGDate().toDateTimeString();
        String before = new GGDate(new Date().getTime() - 60000).toDateTimeString();
        // Of the six reports, Bus 2 has an unreadable latitude, Bus 3 an unreadable update time,
        // Bus 4 an empty update time and Bus 5 an empty latitude, so only the two Bus 1 reports
        // survive.
        vehicles(loader, vehicle("Bus 1", before, "42.40", "-72.52") + vehicle("Bus 2", now, "north", "-72.52")
                + vehicle("Bus 3", "yesterday", "42.40", "-72.52") + vehicle("Bus 4", "", "42.40", "-72.52")
                + vehicle("Bus 5", now, "", "-72.52") + vehicle("Bus 1", now, "42.41", "-72.52"));
        idleUntil("the parsed vehicles", 5000, () -> !loaded.isEmpty());
        loader.setRouteDelegate(null);

        assertEquals(2, loaded.size());
        // Both surviving reports point to the same Bus object, so reports are merged by vehicle
        // name and that bus ends up holding both locations.
        assertTrue(loaded.get(0).getBus() == loaded.get(1).getBus());
        assertEquals("Bus 1", loaded.get(0).getBus().getName());
        assertEquals(2, loaded.get(0).getBus().getBusLocations().size());
    }

    @Test
    public void busesKeepFourMinutesOfReportsAndKnowTheLatest() {
        Bus bus = new Bus("Bus 1", "31");
        long now = new Date().getTime();
        // Ages are 300 s, 10 s and 200 s. Only the 300 s report is beyond four minutes (240 s), so
        // it is dropped and two reports remain.
        BusLocation stale = new BusLocation(1, 42, -72, new Date(now - 300000));
        BusLocation recent = new BusLocation(2, 42, -72, new Date(now - 10000));
        BusLocation older = new BusLocation(3, 42, -72, new Date(now - 200000));
        bus.addBusLocation(stale);
        bus.addBusLocation(recent);
        bus.addBusLocation(older);

        assertEquals(2, bus.getBusLocations().size());
        assertFalse(bus.getBusLocations().contains(stale));
        // The latest report is chosen by date, not by order of adding: recent (10 s old) wins
        // although older was added after it.
        assertEquals(recent, bus.getLatestBusLocation());
        // older was added last yet sits at index 0, so the list is ordered by date with the oldest
        // first.
        assertEquals(older, bus.getBusLocations().get(0));
    }

    @Test
    public void tripsKnowTheirFirstAndLastTimesAndOrderBySequence() {
        Trip trip = new Trip("t", "31", "s", "Amherst College", new Date());
        StopTime second = new StopTime("", "67", "31", "", new Date(2000), new Date(2000), "", 2);
        StopTime third = new StopTime("", "68", "31", "", new Date(3000), new Date(3000), "", 3);
        StopTime first = new StopTime("", "71", "31", "", new Date(1000), new Date(1000), "", 1);
        // The stop times are added in sequence order 2, 3, 1. First, last and the array must still
        // come out as 1, 2, 3.
        trip.addStopTime(second);
        trip.addStopTime(third);
        trip.addStopTime(first);

        assertEquals(first, trip.getFirstStopTime());
        assertEquals(third, trip.getLastStopTime());
        assertArrayEquals(new StopTime[] {first, second, third}, trip.getStopTimesBySequence());
    }
}
