/*
 * Runs the app from its main screen under Robolectric and drives it with a list of taps taken from
 * a system property. A stack of activity controllers stands for the task: settle runs the main
 * looper, builds every activity the app asks to start, and pops finished ones. tap dispatches each
 * command to the screen on top, matching visible text, tabs, menu items, search, location fixes or
 * map markers. The front screen's texts and markers are printed after each step.
 */
package com.landatra.umassbustrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.landatra.umassbustrack.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app as the phone would, with Robolectric as its host (the stand-in server must run):
 * mvn -q test -Dtest=Launcher [-Dtaps="Stops|Campus Center|back"]
 * Each tap names a visible text (a button, a row, a menu item or tab), "back", "search:TEXT",
 * "location:LAT,LON" (a GPS fix), "marker:TITLE" or "info:TITLE" (a map marker or its info window). After the start and after each
 * tap the looper runs a few seconds, the activities the app asks for are started, and the screen
 * in front is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Holds the controllers of the started activities, newest on top; the top one is the screen
     * that taps go to.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        // Passing -Dlogs=true sends the platform log to standard output.
        if (Boolean.getBoolean("logs")) org.robolectric.shadows.ShadowLog.stream = System.out;
        stack.push(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
        // Taps are separated by "|". An unset property yields one empty tap, which is skipped.
        for (String tap : System.getProperty("taps", "").split("\\|")) {
            if (tap.isEmpty()) continue;
            System.out.println("\n>>> " + tap);
            tap(front(), tap);
            settle();
        }
    }

    private Activity front() {
        return stack.peek().get();
    }

    /** Lets loads and timers run, follows started and finished activities, prints the screen. */
    private void settle() throws Exception {
        // Three rounds, so that an activity started or finished in one round can start or finish
        // others in the next. Each round advances about one second of looper time in 20 ms steps
        // and sleeps as long in real time, so work on other threads can post its answers.
        for (int round = 0; round < 3; round++) {
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                Thread.sleep(20);
            }
            // Takes every activity the app asked to start, in order. One without a component, such
            // as an implicit view intent, cannot be built here and is only reported.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (next != null) {
                if (next.getComponent() == null) {
                    System.out.println("(opens outside the app: " + next.getData() + ")");
                } else {
                    // The current screen is paused and stopped before the new one is set up, as
                    // when a new activity covers it.
                    stack.peek().pause().stop();
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    stack.push(Robolectric.buildActivity(type, next).setup());
                }
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // Finished screens are popped from the top, and each uncovered screen is restarted and
            // resumed. The bottom screen is never popped.
            while (stack.size() > 1 && front().isFinishing()) {
                stack.pop().pause().stop().destroy();
                stack.peek().restart().resume();
            }
        }
        print(front());
    }

    private void tap(Activity activity, String tap) {
        if (tap.equals("back")) {
            // Back first closes an open action view, such as the search field, as the window does.
            Menu menu = TestSupport.optionsMenu(activity);
            for (int i = 0; menu != null && i < menu.size(); i++) {
                if (menu.getItem(i).isActionViewExpanded()) {
                    menu.getItem(i).collapseActionView();
                    return;
                }
            }
            activity.onBackPressed();
        } else if (tap.startsWith("location:")) {
            android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
            // For example, "location:42.39,-72.52" splits on the colon and the comma into
            // "location", "42.39" and "-72.52".
            fix.setLatitude(Double.parseDouble(tap.split("[:,]")[1]));
            fix.setLongitude(Double.parseDouble(tap.split("[:,]")[2]));
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        } else if (tap.startsWith("search:")) {
            Menu menu = TestSupport.optionsMenu(activity);
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getActionView() instanceof SearchView) {
                    // Opens each search action view and types the text after the 7-character
                    // "search:" prefix, without submitting it.
                    menu.getItem(i).expandActionView();
                    ((SearchView) menu.getItem(i).getActionView()).setQuery(tap.substring(7), false);
                }
            }
        } else if (tap.startsWith("marker:") || tap.startsWith("info:")) {
            GoogleMap map = map(activity);
            for (Marker marker : map.getMarkers()) {
                // Matches on ":" plus the title, so "marker:X" and "info:X" both find the marker
                // titled X. The first match wins, and an unmatched title does nothing.
                if (tap.endsWith(":" + marker.getTitle())) {
                    if (tap.startsWith("marker:")) map.tapMarker(marker); else map.tapInfoWindow(marker);
                    return;
                }
            }
        } else if (!tapView(activity.getWindow().getDecorView(), tap) && !tapMenu(activity, tap)) {
            System.out.println("(nothing shows " + tap + ")");
        }
    }

    private boolean tapView(View view, String text) {
        // Only a shown TextView whose whole text matches counts. The search is depth first and
        // stops at the first hit.
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View row = view;
            // Climbs to the direct child of an enclosing list, if there is one, so a tap on a
            // row's text acts as a click on that row.
            while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
                row = (View) row.getParent();
            }
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                return list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
            // If the view itself has no click listener, the tap goes to its parent.
            return view.performClick() || ((View) view.getParent()).performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (tapView(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private boolean tapMenu(Activity activity, String title) {
        // Tabs are checked before the options menu, so when a tab and a menu item share a name,
        // the tab is selected.
        if (activity.getActionBar() != null) {
            for (int i = 0; i < activity.getActionBar().getTabCount(); i++) {
                if (title.equals(String.valueOf(activity.getActionBar().getTabAt(i).getText()))) {
                    activity.getActionBar().selectTab(activity.getActionBar().getTabAt(i));
                    return true;
                }
            }
        }
        return tapMenu(TestSupport.optionsMenu(activity), title);
    }

    private boolean tapMenu(Menu menu, String title) {
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                menu.performIdentifierAction(item.getItemId(), 0);
                return true;
            }
            // Submenus are searched depth first.
            if (item.hasSubMenu() && tapMenu(item.getSubMenu(), title)) return true;
        }
        return false;
    }

    private void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName() + ": " + activity.getTitle()
                + (activity.getActionBar() != null && activity.getActionBar().getSelectedTab() != null
                ? " [tab " + activity.getActionBar().getSelectedTab().getText() + "]" : ""));
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.print(texts);
        GoogleMap map = map(activity);
        if (map != null) {
            System.out.println("  map: " + map.getMarkers().size() + " markers, " + map.getPolylines().size() + " lines");
            for (Marker marker : map.getMarkers()) {
                System.out.println("    marker " + marker.getTitle() + " / " + marker.getSnippet() + " alpha " + marker.getAlpha());
            }
        }
    }

    private void collect(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        // Empty texts are skipped, and line breaks are shown as " / " so each text stays on one
        // output line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText().toString().replace("\n", " / ")).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static GoogleMap map(Activity activity) {
        // Returns null unless a map fragment with this ID exists and its view is shown, so print
        // skips a hidden map.
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.mapView);
        return fragment instanceof MapFragment && fragment.getView() != null && fragment.getView().isShown()
                ? ((MapFragment) fragment).getMap() : null;
    }
}
