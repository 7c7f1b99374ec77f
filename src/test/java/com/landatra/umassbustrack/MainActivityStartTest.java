package com.landatra.umassbustrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.landatra.umassbustrack.activities.GTFSUpdateActivity;
import com.landatra.umassbustrack.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void firstStartWithoutScheduleAsksForForcedInstallAndShowsStopsTab() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GTFSUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("forceUpdate", false));
        assertEquals("Stops", main.getActionBar().getSelectedTab().getText());
    }
}
