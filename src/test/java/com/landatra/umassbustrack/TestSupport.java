/*
 * Helpers shared by the Robolectric tests. They start the local Python server on port 80 if
 * nothing answers there, write or delete the settings file that overlays its data, and clear the
 * app's singletons through reflection to mimic a restart. idleUntil advances the main looper in
 * small steps until a condition holds, and installSchedule combines these steps: it ensures the
 * server, gives App a context, and runs GTFSManager's update until it finishes. resetApp must come
 * after installSchedule, so the tests start with new singletons but keep the installed data.
 */
package com.landatra.umassbustrack;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;

import com.landatra.umassbustrack.gtfs.GTFSManager;
import com.landatra.umassbustrack.system.App;
import com.landatra.umassbustrack.tracking.RouteBusesLoader;
import com.landatra.umassbustrack.tracking.StopBusesLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: the stand-in server, a fresh app, and waiting for loads. */
public final class TestSupport {
    /**
     * A relative path, so it is resolved against the working directory of the test run.
     */
    static final File SETTINGS = new File("target/stub-settings.json");

    /** Starts stubs/server.py unless something answers on 127.0.0.1:80 already. */
    public static synchronized void ensureServer() throws Exception {
        // Anything already listening on port 80 is reused as is, even a server started by an
        // earlier test class.
        if (answers()) {
            return;
        }
        Process server = new ProcessBuilder("python3", "stubs/server.py").redirectErrorStream(true)
                .redirectOutput(new File("target/stub-server.log")).start();
        // The hook ends the server process when the JVM exits, so it outlives single tests but not
        // the whole run.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls every 100 ms for up to 15 s; fail throws AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (!answers()) {
            if (System.currentTimeMillis() > end) {
                fail("the stand-in server did not start; see target/stub-server.log");
            }
            Thread.sleep(100);
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            // Any exception, such as a refused connection or the 500 ms timeout, counts as not
            // answering; try-with-resources closes the probe socket either way.
            socket.connect(new InetSocketAddress("127.0.0.1", 80), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Overlays the server's settings (stubs/settings.json) until clearSettings. */
    public static void settings(String json) throws Exception {
        Files.writeString(SETTINGS.toPath(), json);
    }

    public static void clearSettings() {
        // The result of delete is ignored, so nothing happens when no file exists.
        SETTINGS.delete();
    }

    /** Forgets the singletons, as a restart of the app would, after stopping their timers. */
    public static void resetApp() throws Exception {
        // Each loader is read first and its delegate detached before its field is cleared; once
        // cleared, the old loader could no longer be reached to detach it.
        Object route = field(null, RouteBusesLoader.class, "instance");
        if (route != null) {
            ((RouteBusesLoader) route).setRouteDelegate(null);
        }
        Object stop = field(null, StopBusesLoader.class, "instance");
        if (stop != null) {
            ((StopBusesLoader) stop).setStopDelegate(null);
        }
        // The field names must match the private statics exactly, or getDeclaredField throws
        // NoSuchFieldException.
        setField(null, RouteBusesLoader.class, "instance", null);
        setField(null, StopBusesLoader.class, "instance", null);
        setField(null, App.class, "app", null);
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static void idleUntil(String what, long millis, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Each round advances Robolectric's main looper clock by 20 ms and runs the tasks due
            // by then, and only then tests the condition.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that becomes true just
            // at the deadline still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The real sleep gives background threads, such as network loads, time to post their
            // results to the looper.
            Thread.sleep(20);
        }
    }

    /**
     * The activity's options menu. Robolectric keeps it only where onCreateOptionsMenu calls
     * super; otherwise the activity fills a framework menu here, as the action bar would.
     */
    public static Menu optionsMenu(Activity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu == null) {
            // The popup menu anchored to the decor view gives an empty framework menu for the
            // activity to fill; each call without a kept menu builds a new one.
            menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
            activity.onCreateOptionsMenu(menu);
        }
        return menu;
    }

    /** Installs the server's schedule through the app's own update, as on a first start. */
    public static void installSchedule(Context context) throws Exception {
        ensureServer();
        // App needs its context before GTFSManager runs the update.
        App.getInstance().setContext(context);
        GTFSManager manager = new GTFSManager(context);
        manager.startUpdate();
        // Polls the manager's updating field, allowing up to 20 s for download and install.
        idleUntil("the schedule install", 20000, () -> !manager.updating);
    }

    /** Reads a private field of owner, or a static one when owner is null. */
    public static Object field(Object owner, Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones;
        // setAccessible lets private fields be read.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Sets a private field of owner, or a static one when owner is null. */
    public static void setField(Object owner, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
