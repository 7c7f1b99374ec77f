package com.landatra.umassbustrack;

import static com.landatra.umassbustrack.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.landatra.umassbustrack.activities.GTFSUpdateActivity;
import com.landatra.umassbustrack.activities.MainActivity;
import com.landatra.umassbustrack.gtfs.GTFSManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleDataTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.ensureServer();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.clearSettings();
        TestSupport.resetApp();
    }

    @Test
    public void firstStartInstallsTheScheduleThroughStart() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent forced = shadowOf(main).getNextStartedActivity();

        GTFSUpdateActivity update = Robolectric.buildActivity(GTFSUpdateActivity.class, forced).setup().get();
        Button start = update.findViewById(R.id.updateButton);
        assertEquals("Start", start.getText().toString());
        update.onBackPressed();
        assertFalse(update.isFinishing());

        start.performClick();
        idleUntil("the update screen to close", 20000, update::isFinishing);

        TextView progress = update.findViewById(R.id.updateProgressTextView);
        assertEquals("Update finished successfully!\nYou're all set", progress.getText().toString());
        GTFSManager manager = new GTFSManager(main);
        assertFalse(manager.getGTFSFile().exists());
        assertEquals(12, manager.getGTFSDatabase().loadAllStops().count());
        assertTrue(manager.getGTFSDatabase().getAllRoutes().getRoute("31") != null);
    }
}
