/*
 * Drives StopActivity's departure list. This covers moving between days and the date picker,
 * sorting by route, favourites, live departures merged into scheduled rows, and the shared stop
 * loader's return to a screen shown again. Unit checks cover the departure XML parser, row reuse
 * in StopTimeByDateAdapter and StopTimes grouping. open builds a stop screen and stores it in
 * activity, which list, rows, live and indexOf read, so they always refer to the screen opened
 * last. rows treats a lone "Loading" placeholder as empty, so waits on rows().length last until
 * real content or a "No schedule" message appears.
 */
package com.landatra.umassbustrack;

import static com.landatra.umassbustrack.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.landatra.umassbustrack.activities.StopActivity;
import com.landatra.umassbustrack.activities.StopTimeByDateAdapter;
import com.landatra.umassbustrack.activities.StopTimeTripActivity;
import com.landatra.umassbustrack.gtfs.StopTime;
import com.landatra.umassbustrack.gtfs.StopTimes;
import com.landatra.umassbustrack.network.Backend;
import com.landatra.umassbustrack.network.PVTAStopTimeDeparture;
import com.landatra.umassbustrack.system.App;
import com.landatra.umassbustrack.tools.GGDate;
import com.landatra.umassbustrack.tracking.StopBusesLoader;
import com.landatra.umassbustrack.tracking.StopBusesLoaderListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDrawable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StopScreenTest {
    private StopActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.installSchedule(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.clearSettings();
        TestSupport.resetApp();
    }

    /**
     * The controller is returned so tests can pause, stop, restart or destroy the screen
     * afterwards.
     */
    private ActivityController<StopActivity> open(String stopID) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StopActivity.class).putExtra("stopID", stopID);
        ActivityController<StopActivity> controller = Robolectric.buildActivity(StopActivity.class, intent).setup();
        activity = controller.get();
        idleUntil("the departures", 10000, () -> rows().length > 0);
        return controller;
    }

    private ListView list() {
        return activity.findViewById(R.id.stopTimesList);
    }

    private Object[] rows() {
        ListAdapter adapter = list().getAdapter();
        Object[] rows = new Object[adapter.getCount()];
        for (int i = 0; i < rows.length; i++) rows[i] = adapter.getItem(i);
        // A message such as "No schedule available for …" counts as one row. Only a first row
        // starting with "Loading" reads as empty.
        return rows[0] instanceof String && ((String) rows[0]).startsWith("Loading") ? new Object[0] : rows;
    }

    private void pickDate(int year, int month, int day) throws Exception {
        activity.findViewById(R.id.dateButton).performClick();
        View picker = activity.findViewById(R.id.datePickerView);
        idleUntil("the date picker", 5000, () -> picker.getVisibility() == View.VISIBLE);
        ((DatePicker) activity.findViewById(R.id.datePicker)).updateDate(year, month - 1, day);
        activity.findViewById(R.id.doneButtonDatePicker).performClick();
        idleUntil("the picked day", 10000, () -> rows().length > 0);
    }

    @Test
    public void daysChangeByButtonsAndPickerAndADayWithoutServiceSaysSo() throws Exception {
        open("63");
        // The picked day is a Saturday, with no service at stop 63, so the list holds only the
        // message row.
        pickDate(2026, 12, 19);
        assertArrayEquals(new Object[] {"No schedule available for Dec 19, 2026"}, rows());

        activity.findViewById(R.id.nextDayButton).performClick();
        activity.findViewById(R.id.nextDayButton).performClick();
        // Each day button reloads asynchronously. Two steps forward reach Monday, whose 32
        // departures start at 07:30.
        idleUntil("Monday", 10000, () -> rows().length == 32);
        assertEquals("Monday, Dec 21, 2026", ((TextView) activity.findViewById(R.id.currentDateTextView)).getText().toString());
        assertEquals("07:30:00", new GGDate(((StopTime) rows()[0]).getDepartureDate()).toTimeString());

        activity.findViewById(R.id.previousDayButton).performClick();
        idleUntil("Sunday", 10000, () -> rows().length == 1);
        // Monday's times stay off Sunday, whichever sort is chosen.
        TestSupport.optionsMenu(activity).performIdentifierAction(R.id.action_sort_by_date, 0);
        // Sunday's message must remain after sorting by date, so re-sorting does not bring back
        // Monday's rows.
        assertArrayEquals(new Object[] {"No schedule available for Dec 20, 2026"}, rows());

        activity.findViewById(R.id.dateButton).performClick();
        idleUntil("the date picker", 5000, () -> activity.findViewById(R.id.datePickerView).getVisibility() == View.VISIBLE);
        // Back first closes the open date picker and leaves the stop screen running.
        activity.onBackPressed();
        idleUntil("the picker to close", 5000, () -> activity.findViewById(R.id.datePickerView).getVisibility() == View.GONE);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anUnknownStopLeavesTheDayButtonsIdle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StopActivity.class).putExtra("stopID", "999");
        activity = Robolectric.buildActivity(StopActivity.class, intent).setup().get();
        activity.findViewById(R.id.dateButton).performClick();
        activity.findViewById(R.id.nextDayButton).performClick();
        activity.findViewById(R.id.previousDayButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.datePickerView).getVisibility());
    }

    @Test
    public void sortByRouteShowsRouteButtonsAndIsRemembered() throws Exception {
        open("61");
        pickDate(2026, 12, 21);
        Menu menu = TestSupport.optionsMenu(activity);
        // Sorting by route shows one button per route serving stop 61. The list starts on route 31
        // with 52 rows, and the second button switches to route 34 with 32 rows.
        menu.performIdentifierAction(R.id.action_sort_by_route, 0);

        LinearLayout buttons = activity.findViewById(R.id.routeIDsScrollViewContentView);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        assertEquals(2, buttons.getChildCount());
        assertEquals("31", ((TextView) buttons.getChildAt(0)).getText().toString());
        assertEquals(52, rows().length);
        buttons.getChildAt(1).performClick();
        assertEquals(32, rows().length);
        assertEquals("34", ((StopTime) rows()[0]).getRouteID());

        // A second screen for the same stop opens with route sorting already checked and its
        // buttons visible, so the choice is stored outside the activity.
        open("61");
        assertEquals(View.VISIBLE, ((View) activity.findViewById(R.id.routeIDsScrollViewContentView)).getVisibility());
        assertTrue(TestSupport.optionsMenu(activity).findItem(R.id.action_sort_by_route).isChecked());
    }

    @Test
    public void favoriteMenuItemTogglesTheStop() throws Exception {
        open("61");
        Menu menu = TestSupport.optionsMenu(activity);
        menu.performIdentifierAction(R.id.action_favorite, 0);

        // The favourite is stored as the integer 61, and the menu item's title and icon follow its
        // state in both directions.
        assertTrue(App.getInstance().loadFavoriteStops().contains(61));
        assertEquals("Remove from favorites", menu.findItem(R.id.action_favorite).getTitle().toString());
        ShadowDrawable icon = shadowOf(menu.findItem(R.id.action_favorite).getIcon());
        assertEquals(R.drawable.ic_star_on_white, icon.getCreatedFromResId());

        menu.performIdentifierAction(R.id.action_favorite, 0);
        assertFalse(App.getInstance().loadFavoriteStops().contains(61));
        assertEquals("Save to favorites", menu.findItem(R.id.action_favorite).getTitle().toString());
    }

    @Test
    public void liveDeparturesShowTheirEstimateDelayAndDirection() throws Exception {
        // The settings give route 31 a deviation of -2. The live row is expected to show the
        // departure time minus 2 × 60000 = 120000 ms, followed by "(-2 min early)".
        TestSupport.settings("{\"routeDeviations\": {\"31\": -2}}");
        open("61");
        // The wait allows up to 75 s for live data to be attached to a scheduled row.
        idleUntil("a live departure", 75000, () -> live() != null);

        StopTime live = live();
        View row = list().getAdapter().getView(indexOf(live), null, list());
        GGDate estimate = new GGDate(live.getDepartureDate().getTime() - 120000);
        assertEquals("~" + estimate.toLocaleTimeString(java.text.DateFormat.SHORT) + " (-2 min early)",
                ((TextView) row.findViewById(R.id.edtTimeTextView)).getText().toString());
        String direction = ((TextView) row.findViewById(R.id.directionTextView)).getText().toString();
        assertTrue(direction.equals("Inbound") || direction.equals("Outbound"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.busSignImageView).getVisibility());
        assertFalse(((TextView) activity.findViewById(R.id.countdownTextView)).getText().toString().isEmpty());

        // Clicking a live row opens the trip screen for that row's own trip ID.
        list().performItemClick(row, indexOf(live), 0);
        Intent trip = shadowOf(activity).getNextStartedActivity();
        assertEquals(StopTimeTripActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals(live.getTrip().getTripID(), trip.getStringExtra("tripID"));
    }

    @Test
    public void aStopScreenShownAgainTracksItsOwnStop() throws Exception {
        // Both screens share the app's stopBusesLoader. Once the second screen for stop 62 is
        // destroyed, resuming the first must point the loader back at stop 61, its info view and
        // itself as delegate.
        ActivityController<StopActivity> first = open("61");
        View infoView = activity.findViewById(R.id.busTrackInfoView);
        first.pause().stop();
        open("62").pause().stop().destroy();
        first.restart().resume();
        StopBusesLoader loader = App.getInstance().stopBusesLoader;
        assertEquals("61", loader.getStopID());
        assertEquals(infoView, loader.getInfoView());
        assertEquals(first.get(), loader.getStopDelegate());
    }

    /**
     * Returns the first row that has live departure info attached, or null while none has arrived
     * yet.
     */
    private StopTime live() {
        for (Object row : rows()) {
            if (row instanceof StopTime && ((StopTime) row).getDepartureInfo() != null) return (StopTime) row;
        }
        return null;
    }

    private int indexOf(StopTime time) {
        Object[] rows = rows();
        // Rows are matched by identity, so only the same StopTime object is found; -1 means it is
        // not in the list.
        for (int i = 0; i < rows.length; i++) if (rows[i] == time) return i;
        return -1;
    }

    @Test
    public void liveDeparturesAttachOnlyToTheSameRouteAndScheduledTime() throws Exception {
        open("61");
        StopTime scheduled = (StopTime) rows()[0];
        Date sdt = scheduled.getDepartureDate();
        // match agrees with row 0 in route and in both times. later differs by 60 s in its sixth
        // argument only, and otherRoute differs in route only; neither may be attached to any row.
        PVTAStopTimeDeparture match = new PVTAStopTimeDeparture(1, scheduled.getRouteID(), "", "", "O", new Date(sdt.getTime()), sdt, 0);
        PVTAStopTimeDeparture later = new PVTAStopTimeDeparture(2, scheduled.getRouteID(), "", "", "O", new Date(sdt.getTime() + 60000), sdt, 0);
        PVTAStopTimeDeparture otherRoute = new PVTAStopTimeDeparture(3, "99", "", "", "O", new Date(sdt.getTime()), sdt, 0);

        // The departures are fed in directly with match last, so attaching the first candidate on
        // a partial match would fail.
        activity.busesLoaderDidLoadBusesForStop(StopBusesLoader.getInstance(), "61",
                new PVTAStopTimeDeparture[] {otherRoute, later, match});

        for (Object row : rows()) {
            PVTAStopTimeDeparture info = ((StopTime) row).getDepartureInfo();
            assertTrue(info != later && info != otherRoute);
        }
        assertEquals(match, scheduled.getDepartureInfo());
    }

    @Test
    public void stopDeparturesXmlDropsTimesItCannotReadAndKeepsDeparting() throws Exception {
        StopBusesLoader loader = new StopBusesLoader();
        List<PVTAStopTimeDeparture> loaded = new ArrayList<>();
        loader.setStopDelegate(new StopBusesLoaderListener() {
            public void busesLoaderDidLoadBusesForStop(StopBusesLoader l, String stopID, PVTAStopTimeDeparture[] d) {
                loaded.addAll(java.util.Arrays.asList(d));
            }
            public void busesLoaderIsDisabled(StopBusesLoader l, String stopID) {}
            public void busesLoaderWillStartLoadingBusesForStop(StopBusesLoader l, String stopID) {}
            public void busesLoaderDidFailToLoadBusesForStop(StopBusesLoader l, String stopID) {}
            public void busesLoaderWillLoadBusesInSeconds(StopBusesLoader l, long seconds) {}
        });
        Backend backend = new Backend(loader);
        // The same Backend is installed in stopBackend so the reply counts as coming from the
        // loader's own request.
        TestSupport.setField(loader, StopBusesLoader.class, "stopBackend", backend);

        // The second departure has no sdt and is dropped. The third has sdt but "departing" as edt
        // and is kept with a null edt, so two results remain.
        loader.backendDidFinish(backend, "<departures>"
                + "<departure><routeid>31</routeid><runid>7</runid><direction>I</direction><sdt>2026-12-21 09:27:00</sdt>"
                + "<edt>2026-12-21 09:30:00</edt><deviation>3</deviation></departure>"
                + "<departure><routeid>34</routeid><runid>8</runid><edt>2026-12-21 09:40:00</edt></departure>"
                + "<departure><routeid>39</routeid><runid>9</runid><sdt>2026-12-21 09:45:00</sdt><edt>departing</edt></departure>"
                + "</departures>");
        idleUntil("the parsed departures", 5000, () -> !loaded.isEmpty());
        loader.setStopDelegate(null);

        assertEquals(2, loaded.size());
        assertEquals("2026-12-21 09:27:00", new GGDate(loaded.get(0).getSdt()).toDateTimeString());
        assertEquals("2026-12-21 09:30:00", new GGDate(loaded.get(0).getEdt()).toDateTimeString());
        assertEquals(Integer.valueOf(3), loaded.get(0).getDeviation());
        // Direction "I" is shown as "Inbound", and the deviation 3 is read as an Integer.
        assertEquals("Inbound", loaded.get(0).getDirectionText());
        assertEquals("39", loaded.get(1).getRouteID());
        assertNull(loaded.get(1).getEdt());
    }

    @Test
    public void aReusedRowHidesTheDirectionOfADepartureWithoutOne() {
        StopTime inbound = new StopTime("", "61", "31", "", new Date(1000), new Date(1000), "", 1);
        StopTime noDirection = new StopTime("", "61", "31", "", new Date(2000), new Date(2000), "", 1);
        inbound.setDepartureInfo(new PVTAStopTimeDeparture(1, "31", "", "", "I", new Date(1000), new Date(1000), 0));
        noDirection.setDepartureInfo(new PVTAStopTimeDeparture(2, "31", "", "", null, new Date(2000), new Date(2000), 0));
        StopTimeByDateAdapter adapter = new StopTimeByDateAdapter(RuntimeEnvironment.getApplication(), new StopTime[] {inbound, noDirection});

        // Passing the first row back as convertView for the second departure, which has no
        // direction, checks that a reused row hides a direction view left visible.
        View row = adapter.getView(0, null, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.directionTextView).getVisibility());
        assertEquals(View.GONE, adapter.getView(1, row, null).findViewById(R.id.directionTextView).getVisibility());
    }

    @Test
    public void stopTimesGroupByRouteAndSortOnlyTheFlatList() {
        StopTimes times = new StopTimes(null);
        StopTime late31 = new StopTime("", "61", "31", "", new Date(3000), new Date(3000), "", 1);
        StopTime early34 = new StopTime("", "61", "34", "", new Date(1000), new Date(1000), "", 1);
        StopTime early31 = new StopTime("", "61", "31", "", new Date(2000), new Date(2000), "", 1);
        times.addStopTime(late31);
        times.addStopTime(early34);
        times.addStopTime(early31);
        // Only the flat list is sorted by time (1000, 2000, 3000). The per-route lists keep the
        // order of adding, so route 31 stays late31, then early31.
        times.sortStopTimesByTime();

        assertArrayEquals(new StopTime[] {early34, early31, late31}, times.toArray());
        assertEquals(2, times.getStopTimesMap().size());
        assertArrayEquals(new StopTime[] {late31, early31}, times.getStopTimesMap().get("31").toArray());
        assertArrayEquals(new StopTime[] {early34}, times.getStopTimesMap().get("34").toArray());
    }
}
