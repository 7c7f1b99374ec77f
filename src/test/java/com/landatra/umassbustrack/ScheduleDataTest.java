/*
 * Covers installing and refreshing the schedule data. This includes the forced update on first
 * start, the reinstall from the menu, the banner for newer online data and a failed download. It
 * also covers GTFSManager's delegate callbacks and backup restore, the Unzip tool, GGDate's
 * schedule-day arithmetic and the service lookup for a day. Tests that need existing data call
 * installSchedule first, and often back-date the SQL file so the online copy looks newer. Each
 * test starts after resetApp and ensureServer, and ends by clearing settings and resetting again.
 */
package com.landatra.umassbustrack;

import static com.landatra.umassbustrack.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landatra.umassbustrack.activities.GTFSUpdateActivity;
import com.landatra.umassbustrack.activities.MainActivity;
import com.landatra.umassbustrack.gtfs.GTFSManager;
import com.landatra.umassbustrack.gtfs.GTFSUpdateDelegate;
import com.landatra.umassbustrack.tools.GGDate;
import com.landatra.umassbustrack.tools.Unzip;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduleDataTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        // ensureServer runs before each test, because the screens here fetch online dates and feed
        // files.
        TestSupport.ensureServer();
    }

    @After
    public void tearDown() throws Exception {
        // Settings are cleared before the reset because tests here write preferences such as
        // gtfsFileURL.
        TestSupport.clearSettings();
        TestSupport.resetApp();
    }

    @Test
    public void firstStartInstallsTheScheduleThroughStart() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no schedule installed, MainActivity immediately starts the update screen; that
        // intent is captured here and used to build it.
        Intent forced = shadowOf(main).getNextStartedActivity();

        GTFSUpdateActivity update = Robolectric.buildActivity(GTFSUpdateActivity.class, forced).setup().get();
        Button start = update.findViewById(R.id.updateButton);
        assertEquals("Start", start.getText().toString());
        // Back is ignored on this forced first install, so the app cannot continue without
        // schedule data.
        update.onBackPressed();
        assertFalse(update.isFinishing());

        start.performClick();
        // The screen closes by itself once the update completes. The wait allows up to 20 s for
        // download, unzip and import.
        idleUntil("the update screen to close", 20000, update::isFinishing);

        TextView progress = update.findViewById(R.id.updateProgressTextView);
        assertEquals("Update finished successfully!\nYou're all set", progress.getText().toString());
        GTFSManager manager = new GTFSManager(main);
        // After the install the downloaded feed file is gone, while the database holds the 12
        // stops and route 31.
        assertFalse(manager.getGTFSFile().exists());
        assertEquals(12, manager.getGTFSDatabase().loadAllStops().count());
        assertTrue(manager.getGTFSDatabase().getAllRoutes().getRoute("31") != null);
    }

    @Test
    public void menuReinstallShowsDatesAndReplacesTheData() throws Exception {
        TestSupport.installSchedule(RuntimeEnvironment.getApplication());
        File sql = new GTFSManager(RuntimeEnvironment.getApplication()).getSQLFile();
        // Back-dating the SQL file gives the screen a fixed current-install date to display and
        // makes the online data look newer.
        sql.setLastModified(946728000000L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.update_schedule_data, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // A menu reinstall carries no forceUpdate extra, unlike the first-start intent.
        assertFalse(intent.hasExtra("forceUpdate"));
        GTFSUpdateActivity update = Robolectric.buildActivity(GTFSUpdateActivity.class, intent).setup().get();
        TextView online = update.findViewById(R.id.onlineUpdatedDateTextView);
        // The online date starts as "Unknown" and is replaced once the online check answers.
        idleUntil("the online date", 10000, () -> !online.getText().toString().equals("Unknown"));
        assertEquals("Reinstall Schedule Data", ((TextView) update.findViewById(R.id.titleTextView)).getText().toString());
        // Only the first 11 characters, the date part, are compared; the rest of the text is not
        // checked.
        assertEquals("Jan 1, 2000", ((TextView) update.findViewById(R.id.currentInstallDateTextView)).getText().toString().substring(0, 11));
        assertEquals("0MB", ((TextView) update.findViewById(R.id.onlineFileSizeDateTextView)).getText().toString());

        ((Button) update.findViewById(R.id.updateButton)).performClick();
        // Back is ignored while the update is running, even though this reinstall was not forced.
        update.onBackPressed();
        assertFalse(update.isFinishing());
        idleUntil("the update screen to close", 20000, update::isFinishing);
        // A newer modification time on the SQL file shows the data was replaced, and the new
        // database again holds 12 stops.
        assertTrue(sql.lastModified() > 946728000000L);
        assertEquals(12, com.landatra.umassbustrack.system.App.getInstance().getGtfsManager().getGTFSDatabase().getStops().count());
    }

    @Test
    public void scheduleBannerShowsForNewerOnlineDataAndOpensTheUpdate() throws Exception {
        TestSupport.installSchedule(RuntimeEnvironment.getApplication());
        // With the local data back-dated, the main screen's online check shows the banner; its
        // button opens a non-forced update.
        new GTFSManager(RuntimeEnvironment.getApplication()).getSQLFile().setLastModified(946728000000L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View banner = main.findViewById(R.id.update_schedule_data_notification);
        idleUntil("the schedule banner", 10000, () -> banner.getVisibility() == View.VISIBLE);

        main.findViewById(R.id.update_schedule_data_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GTFSUpdateActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("forceUpdate", false));
    }

    @Test
    public void failedDownloadSaysSoAndKeepsTheInstalledData() throws Exception {
        TestSupport.installSchedule(RuntimeEnvironment.getApplication());
        File sql = new GTFSManager(RuntimeEnvironment.getApplication()).getSQLFile();
        long installed = sql.lastModified();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("gtfsFileURL", "http://umass.transit-data.example/sql/missing.zip").commit();
        GTFSUpdateActivity update = Robolectric.buildActivity(GTFSUpdateActivity.class).setup().get();
        Button button = update.findViewById(R.id.updateButton);

        button.performClick();
        TextView progress = update.findViewById(R.id.updateProgressTextView);
        idleUntil("the failed download", 10000, () -> progress.getText().toString().startsWith("Download canceled"));
        // After the failure the button is enabled again for a retry, and back now closes the
        // screen because no update is running.
        assertTrue(button.isEnabled());
        assertEquals(installed, sql.lastModified());
        update.onBackPressed();
        assertTrue(update.isFinishing());
    }

    @Test
    public void updateReportsEachStepAndAFailedCheckRestoresTheBackup() throws Exception {
        TestSupport.installSchedule(RuntimeEnvironment.getApplication());
        List<String> calls = new ArrayList<>();
        GTFSManager manager = new GTFSManager(RuntimeEnvironment.getApplication());
        manager.updateDelegate = (GTFSUpdateDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GTFSUpdateDelegate.class}, (proxy, method, args) -> calls.add(method.getName()) ? null : null);
        manager.startUpdate();
        // The wait polls the manager's public updating flag, which turns false when the update
        // ends.
        idleUntil("the update", 20000, () -> !manager.updating);
        assertTrue(calls.containsAll(Arrays.asList("managerDidStartUpdate", "managerDidBackupCurrentGTFSFile",
                "managerDidCheckSQLFile", "managerDidDeleteBackupGTFSFile", "managerDidDeleteGTFSFile")));
        // The five step callbacks must all have fired, and managerDidFinishUpdate must be the very
        // last call.
        assertEquals("managerDidFinishUpdate", calls.get(calls.size() - 1));

        // A check that fails during an update puts the backed-up data back.
        manager.backupCurrentSQLFile();
        // Backing up moves the current SQL data aside, so no SQL file is available until the check
        // decides.
        assertFalse(manager.isSQLFileAvailable());
        // updating is set by hand so checkSQLFile treats the failed check as part of an update. In
        // that case it restores the backup, deletes the backup file, reports
        // managerDidFailToCheckSQL and clears the flag.
        manager.updating = true;
        manager.checkSQLFile(GTFSManager.GTFSManagerSQLCheckState.CheckFailed);
        assertTrue(manager.isSQLFileAvailable());
        assertFalse(manager.getBackupSQLFile().exists());
        assertEquals("managerDidFailToCheckSQL", calls.get(calls.size() - 1));
        assertFalse(manager.updating);
    }

    @Test
    public void unzipCreatesTheFoldersOfDirectoryEntries() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getDir("unzip", 0);
        File zip = new File(folder, "feed.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The directory entry "sql/" comes first and has no data. Opening the next entry
            // closes it, and the file entry inside the folder gets the four bytes "data".
            out.putNextEntry(new ZipEntry("sql/"));
            out.putNextEntry(new ZipEntry("sql/feed.sqlite"));
            out.write("data".getBytes());
        }
        List<File> unzipped = new ArrayList<>();
        Unzip unzip = new Unzip();
        unzip.delegate = new Unzip.UnzipDelegate() {
            public void unzipWillStartToUnzipFile(Unzip tool) {}
            public void unzipDidFinishToUnzipFile(Unzip tool, File zipFile) { unzipped.add(zipFile); }
            // Failure adds null so the wait also ends on a failed unzip. The assertion that
            // follows then fails against the zip file.
            public void unzipDidFailToUnzipFile(Unzip tool) { unzipped.add(null); }
        };
        unzip.unzipFile(zip);
        idleUntil("the unzip", 10000, () -> !unzipped.isEmpty());
        assertEquals(zip, unzipped.get(0));
        // The entry is extracted next to the zip, under the folder named by its directory entry.
        assertEquals("data", Files.readString(new File(folder, "sql/feed.sqlite").toPath()));
    }

    @Test
    public void gtfsDaysStartAtSixAndTimesRunPastMidnight() throws Exception {
        GGDate early = new GGDate();
        early.setDate(2026, 5, 10);
        // The schedule day starts at 06:00, so 05:59 belongs to the day before and maps to that
        // day's 06:00, while 06:00 itself stays on the same day.
        early.setTime(5, 59, 0);
        assertEquals("2026-05-09 06:00:00", new GGDate(early).getGTFSScheduleDate().toDateTimeString());
        early.setTime(6, 0, 0);
        assertEquals("2026-05-10 06:00:00", new GGDate(early).getGTFSScheduleDate().toDateTimeString());

        GGDate late = new GGDate(early);
        // An hour of 25 rolls into the next day at 01:10 as a calendar time, yet toGTFSTimeString
        // still gives "25:10:00".
        late.setTime("25:10:00");
        assertEquals("2026-05-11 01:10:00", late.toDateTimeString());
        assertEquals("25:10:00", late.toGTFSTimeString());

        // The day counts from 04:00: a date four hours ago is always today.
        GGDate fourHoursAgo = new GGDate();
        fourHoursAgo.addHours(-4);
        assertTrue(fourHoursAgo.isToday());
        GGDate twoDaysAgo = new GGDate();
        twoDaysAgo.addDays(-2);
        assertFalse(twoDaysAgo.isToday());
    }

    @Test
    public void servicesOfADayFollowTheCalendarAndItsExceptions() throws Exception {
        TestSupport.installSchedule(RuntimeEnvironment.getApplication());
        GTFSManager manager = new GTFSManager(RuntimeEnvironment.getApplication());
        GGDate day = new GGDate();
        day.setDate(2026, 12, 24);
        // The first two days are both weekdays. The second gets WKND instead of WEEK, so the
        // calendar exceptions change a day's services; ALL is present on every day.
        assertEquals(Arrays.asList("ALL", "WEEK"), sorted(manager.getGTFSDatabase().loadServiceIDsForDay(day)));
        day.setDate(2026, 12, 25);
        assertEquals(Arrays.asList("ALL", "WKND"), sorted(manager.getGTFSDatabase().loadServiceIDsForDay(day)));
        day.setDate(2026, 12, 26);
        assertEquals(Arrays.asList("ALL", "WKND"), sorted(manager.getGTFSDatabase().loadServiceIDsForDay(day)));
    }

    /**
     * Copies the list and sorts it in natural order, so the comparison does not depend on query
     * order and the caller's list is left as it was.
     */
    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        copy.sort(null);
        return copy;
    }
}
