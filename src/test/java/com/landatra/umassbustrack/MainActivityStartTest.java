/*
 * Starts MainActivity for the first time, with no schedule installed, and checks what the screen
 * does. It asks for a forced schedule update, selects the Stops tab and shows a placeholder stop
 * row that opens nothing. It also registers exactly one location listener, which is gone once the
 * activity is destroyed.
 */
package com.landatra.umassbustrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.ListView;

import com.landatra.umassbustrack.activities.GTFSUpdateActivity;
import com.landatra.umassbustrack.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void firstStartWithoutScheduleAsksForForcedInstallAndShowsStopsTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = controller.get();

        // The first start requests the schedule screen with forceUpdate set.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GTFSUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("forceUpdate", false));
        assertEquals("Stops", main.getActionBar().getSelectedTab().getText());

        // The placeholder row opens no stop.
        ListView stops = main.findViewById(R.id.stopsList);
        // Clicks row 0 as the list itself would, using the adapter's view for that row.
        stops.performItemClick(stops.getAdapter().getView(0, null, stops), 0, 0);
        assertNull(shadowOf(main).getNextStartedActivity());

        LocationManager location = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // One listener is registered while the screen runs; after pause, stop and destroy none
        // remain.
        assertEquals(1, shadowOf(location).getLocationUpdateListeners().size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
    }
}
