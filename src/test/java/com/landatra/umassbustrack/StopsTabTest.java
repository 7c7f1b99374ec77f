/*
 * Robolectric tests of the stops tab of MainActivity: switching list segments, starring favorites,
 * searching, ordering by distance, and the Stops sorting and favorites storage underneath. setUp
 * installs the schedule from the local server through TestSupport, then clears the singletons, so
 * each test starts like a first launch with the schedule already on disk. start builds the
 * activity and waits until its adapter holds real stops; the helpers then read names, Stop items
 * and freshly built rows from that adapter. A restart is simulated by resetApp followed by start:
 * SharedPreferences survive it, so whatever still shows afterwards is what the app itself stored.
 */
package com.landatra.umassbustrack;

import static com.landatra.umassbustrack.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.landatra.umassbustrack.activities.MainActivity;
import com.landatra.umassbustrack.gtfs.Stop;
import com.landatra.umassbustrack.gtfs.Stops;
import com.landatra.umassbustrack.system.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StopsTabTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Clears any singleton left by an earlier test before the install uses App.getInstance.
        TestSupport.resetApp();
        TestSupport.installSchedule(RuntimeEnvironment.getApplication());
        // Clears again so the activity builds new singletons instead of reusing the App the
        // install configured.
        TestSupport.resetApp();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetApp();
    }

    private void start() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The adapter can hold items that are not Stop, so this waits until the first item is a
        // real stop, for at most 10 s.
        idleUntil("the stop list", 10000, () -> names().length > 0 && stop(0) != null);
    }

    private ListView list() {
        return main.findViewById(R.id.stopsList);
    }

    private Stop stop(int position) {
        Object item = list().getAdapter().getItem(position);
        // Gives null for a non-Stop item instead of throwing ClassCastException, so callers can
        // test for it.
        return item instanceof Stop ? (Stop) item : null;
    }

    private String[] names() {
        ListAdapter adapter = list().getAdapter();
        String[] names = new String[adapter.getCount()];
        for (int i = 0; i < names.length; i++) {
            Object item = adapter.getItem(i);
            // Non-Stop items appear by their string form, so assertions on the whole array still
            // see them.
            names[i] = item instanceof Stop ? ((Stop) item).getStopName() : String.valueOf(item);
        }
        return names;
    }

    private View row(int position) {
        // Builds a new row view on every call, which is why the tests fetch the row again after a
        // click to see its new state.
        return list().getAdapter().getView(position, null, list());
    }

    @Test
    public void segmentsListTheirStopsAndTheChoiceIsRemembered() throws Exception {
        start();
        // The installed schedule has 12 stops, and the default segment lists them by name.
        assertEquals(12, names().length);
        assertEquals("Amherst College", names()[0]);

        main.findViewById(R.id.umassButton).performClick();
        String[] campus = {"Campus Center", "Fine Arts Center", "Haigis Mall", "Southwest / Mass Ave", "Studio Arts Building"};
        assertArrayEquals(campus, names());

        // Only the singletons are dropped here, so the UMass button still being selected after
        // start shows that the choice was written to preferences.
        TestSupport.resetApp();
        start();
        assertTrue(main.findViewById(R.id.umassButton).isSelected());
        assertArrayEquals(campus, names());
    }

    @Test
    public void starringAStopMakesItAFavoriteAcrossRestarts() throws Exception {
        start();
        assertEquals("Campus Center", stop(2).getStopName());
        // The click goes to a freshly built row, but the star state lives on the Stop, so stop(2)
        // shows the change.
        row(2).findViewById(R.id.favoriteButton).performClick();
        assertTrue(stop(2).isFavorite());
        // Robolectric records the resource a drawable was created from, so this checks that a new
        // row draws the full red star.
        assertEquals(R.drawable.ic_favorite_red_star_full,
                shadowOf(row(2).findViewById(R.id.favoriteButton).getBackground()).getCreatedFromResId());

        main.findViewById(R.id.favoritesButton).performClick();
        assertArrayEquals(new String[] {"Campus Center"}, names());

        TestSupport.resetApp();
        start();
        // After the restart the favorites segment is still chosen and still lists only the starred
        // stop.
        assertArrayEquals(new String[] {"Campus Center"}, names());
        row(0).findViewById(R.id.favoriteButton).performClick();
        assertFalse(stop(0).isFavorite());
        // Unstarring the last favorite leaves an empty JSON list under the key, not a missing key.
        assertEquals("[]", PreferenceManager.getDefaultSharedPreferences(main).getString("favorite_stops", null));
    }

    @Test
    public void searchFiltersByNameEndsInTheSegmentAndLeavesTheMapTab() throws Exception {
        start();
        main.findViewById(R.id.umassButton).performClick();
        // Calls the query listener on the activity directly; "HALL" matches "Amherst Town Hall"
        // even though the UMass segment is selected, so the search runs over all stops and ignores
        // case.
        main.onQueryTextChange("HALL");
        idleUntil("the search result", 5000, () -> names().length == 1);
        assertEquals("Amherst Town Hall", names()[0]);
        assertFalse(main.findViewById(R.id.allButton).isEnabled());

        // An empty query ends the search and brings back the five campus stops of the segment
        // chosen before it.
        main.onQueryTextChange("");
        idleUntil("the campus list", 5000, () -> names().length == 5);
        assertTrue(main.findViewById(R.id.allButton).isEnabled());

        main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
        idleUntil("the map tab", 5000, () -> main.getActionBar().getSelectedTab().getText().equals("Map"));
        // Typing while the Map tab is selected switches back to the Stops tab.
        main.onQueryTextChange("college");
        idleUntil("the search result", 5000, () -> names().length == 2);
        assertEquals("Stops", main.getActionBar().getSelectedTab().getText());
        assertArrayEquals(new String[] {"Amherst College", "Hampshire College"}, names());
    }

    @Test
    public void aLocationFixOrdersClosestAndShowsMiles() throws Exception {
        start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.3917);
        fix.setLongitude(-72.5275);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Distances are filled in off the click path, so the test waits until the first stop has a
        // positive distance.
        idleUntil("the distances", 5000, () -> stop(0).getDistance() > 0);

        main.findViewById(R.id.closestButton).performClick();
        assertEquals("Campus Center", names()[0]);
        assertEquals("Studio Arts Building", names()[1]);
        assertEquals("0.24 miles", ((TextView) row(1).findViewById(R.id.distanceTextView)).getText().toString());
        // Index 11 is the last of the 12 stops, so Sunderland Center is the farthest from this
        // fix.
        assertEquals("Sunderland Center", names()[11]);
    }

    @Test
    public void stopsSortByNameDistanceAndFlags() {
        Stops stops = new Stops();
        Stop far = new Stop("1", "Alpha", false, 42.5, -72.5);
        Stop near = new Stop("2", "Charlie", true, 42.0, -72.5);
        Stop middle = new Stop("3", "Bravo", true, 42.2, -72.5);
        middle.setFavorite(true);
        // 0.000005° of latitude is about 0.56 m (times ~111 km per degree), so Delta must still
        // sort after Charlie at 0 m.
        Stop halfAMeterOff = new Stop("0", "Delta", false, 42.000005, -72.5);
        stops.addStops(new Stop[] {far, near, middle, halfAMeterOff});
        Location here = new Location("");
        here.setLatitude(42.0);
        here.setLongitude(-72.5);
        stops.updateStopsDistanceForLocation(here);

        // getStops orders by name: Alpha, Bravo, Charlie, Delta.
        assertArrayEquals(new Stop[] {far, middle, near, halfAMeterOff}, stops.getStops());
        // Closest first: Charlie 0 m, Delta ~0.56 m, Bravo ~22 km (0.2°), Alpha ~56 km (0.5°).
        assertArrayEquals(new Stop[] {near, halfAMeterOff, middle, far}, stops.getClosestStops());
        // Only stops built with the third argument true appear here, in name order.
        assertArrayEquals(new Stop[] {middle, near}, stops.getUmassStops());
        assertArrayEquals(new Stop[] {middle}, stops.getFavoriteStops());
    }

    @Test
    public void favoritesAreKeptAsAJsonListOfStopIds() throws Exception {
        App app = App.getInstance();
        app.setContext(RuntimeEnvironment.getApplication());
        Stop five = new Stop("5", "Five", false, 0, 0);
        Stop zero = new Stop("0", "Zero", false, 0, 0);
        // Stop ids are strings, yet they are stored as JSON numbers, so "5" becomes 5 and is read
        // back as an Integer.
        app.addStopToFavorites(five);
        app.addStopToFavorites(zero);
        app.removeStopFromFavorites(zero);

        assertEquals("[5]", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("favorite_stops", null));
        TestSupport.resetApp();
        // A new App singleton has no context until it is given one, so this must come before
        // loadFavoriteStops.
        App.getInstance().setContext(RuntimeEnvironment.getApplication());
        assertEquals(1, App.getInstance().loadFavoriteStops().size());
        assertEquals(Integer.valueOf(5), App.getInstance().loadFavoriteStops().get(0));
    }
}
