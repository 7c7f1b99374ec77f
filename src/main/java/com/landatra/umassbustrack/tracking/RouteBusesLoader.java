/*
 * Polls a vehicle-tracking web service for one route's bus positions and reports them to a single
 * listener and an optional info view. A GGTimer calls timerDidFire on each tick. Each tick reports
 * a countdown, and once timerFireInterval seconds have passed since lastLoadDate it requests the
 * route URL through a fresh Backend. The Backend callbacks pass the XML response to an AsyncTask
 * that turns each vehicle element into a BusLocation, attaches it to a Bus kept by name across
 * loads, and hands the array to the listener. Polling needs both a route ID and a listener, and
 * loadSavedPreferences restores the route ID and disabled flag from default SharedPreferences.
 */
package com.landatra.umassbustrack.tracking;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.landatra.umassbustrack.network.Backend;
import com.landatra.umassbustrack.network.BackendDelegate;
import com.landatra.umassbustrack.system.App;
import com.landatra.umassbustrack.tools.GGDate;
import com.landatra.umassbustrack.tools.GGTimer;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RouteBusesLoader extends BusesLoader implements GGTimer.GGTimerListener, BackendDelegate {

    private static RouteBusesLoader instance = null;
    /**
     * Seconds between loads; timerDidFire compares it with elapsed milliseconds divided by 1000,
     * and startTimer backdates lastLoadDate by it.
     */
    final int timerFireInterval = 60;
    final String pvtaStopDeparturesURL = "http://tracker.example/vehicles/track.php?stopid=";
    /**
     * The route ID is appended as the last query value, so the default route gives a URL ending in
     * routeid=31.
     */
    final String pvtaVehicleLocationsURL = "http://tracker.example/vehicles/track.php?routeid=";
    private GGTimer timer;
    private RouteBusesLoaderListener routeDelegate;
    private App app;
    /**
     * Time of the last load, or of a backdated start; both the countdown and the decision to load
     * are measured from it.
     */
    private Date lastLoadDate;
    private String stopID;
    private String routeID;
    /**
     * Replaced on every load; callbacks compare the calling Backend against it, so listener calls
     * and parsing happen only for the most recent request.
     */
    private Backend routeBackend;
    /**
     * Public gate checked first in loadBusesFromPVTAForRoute; when false, due loads are skipped
     * without telling the listener or the info view.
     */
    public boolean isTrackingAllowed = true;
    /**
     * When true, due loads are skipped and the info view's countdown is left unchanged.
     */
    public boolean isLoading = false;
    private boolean routeTrackingEnabled = true;
    private HashMap<String,ArrayList<Bus>> routeBusesMap;
    /**
     * Bus objects keyed by vehicle name; the parser reuses an entry across loads, so each Bus
     * keeps collecting locations.
     */
    private HashMap<String,Bus> buses;

    public RouteBusesLoader() {
        app = App.getInstance();
        // The loader is its own timer listener, so every tick lands in timerDidFire.
        timer = new GGTimer(1L);
        timer.delegate = this;
        buses = new HashMap<String, Bus>();
        routeBusesMap = new HashMap<String, ArrayList<Bus>>();
    }

    /**
     * Created on the first call; later calls return the same loader with all its state, including
     * the timer and the bus map.
     */
    public static RouteBusesLoader getInstance() {
        if (instance == null) {
            instance = new RouteBusesLoader();
        }
        return instance;
    }

    public void loadSavedPreferences() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app.getContext());
        String trackingRouteID = pref.getString("trackingRouteID", null);
        Log.d("BusesLoader", "TrackingRouteID: "+trackingRouteID);

        boolean trackingDisabled = pref.getBoolean("trackingDisabled", false);
        Log.d("BusesLoader", "trackingDisabled : "+trackingDisabled);

        // With no route saved, route 31 is used.
        if (trackingRouteID == null) {
            trackingRouteID = "31";
        }
        // setRouteID writes the in-memory tracking flag back to preferences and may start the
        // timer; the saved flag, already read into trackingDisabled, is then applied by
        // setRouteTrackingEnabled, which stops the timer again if tracking was off.
        setRouteID(trackingRouteID);
        setRouteTrackingEnabled(!trackingDisabled);
    }

    /**
     * A null route ID writes nothing, so the previously saved value stays; commit writes
     * synchronously before returning.
     */
    private void saveTrackingRouteIDPreferences(String routeID) {
        // Save trackingRouteID in Preferences
        if (routeID != null) {
            Log.d("BusesLoader", "Saving trackingRouteID: "+routeID);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.getContext());
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("trackingRouteID", routeID);
                editor.commit();
                Log.d("BusesLoader", "Saved trackingRouteID: " + routeID);
            }
        }
    }
    private void saveTrackingDisabledPreferences(boolean trackingDisabled) {
        // Save trackingDisabled in Preferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app.getContext());
        SharedPreferences.Editor editor = pref.edit();
        Log.d("BusesLoader", "Saving trackingDisabled: "+trackingDisabled);
        if (editor != null) {
            editor.putBoolean("trackingDisabled", trackingDisabled);
            editor.commit();
            Log.d("BusesLoader", "Saved trackingDisabled: " + trackingDisabled);
        }
    }

    public boolean isRouteTrackingEnabled() {
        return this.routeTrackingEnabled;
    }
    /**
     * Disabling stops the timer, but enabling does not start it. Polling resumes only through
     * setRouteID or setRouteDelegate. The flag is saved, so loadSavedPreferences reads it back.
     */
    public void setRouteTrackingEnabled(boolean trackingEnabled) {
        this.routeTrackingEnabled = trackingEnabled;
        saveTrackingDisabledPreferences(!trackingEnabled);
        if (!trackingEnabled) {
            stopTimer();
        }
        if (this.getInfoView() != null) {
            this.getInfoView().setDisabled(!routeTrackingEnabled);
        }
    }

    public String getRouteID() {
        return this.routeID;
    }
    /**
     * Saves the route and the current tracking flag, then starts polling only when both route and
     * listener are set and the timer is idle. The tracking flag is not checked here: with tracking
     * off the timer still runs, and each due load calls busesLoaderIsDisabled instead of sending a
     * request.
     */
    public void setRouteID(String routeID) {
        this.routeID = routeID;
        saveTrackingRouteIDPreferences(routeID);
        saveTrackingDisabledPreferences(!this.isRouteTrackingEnabled());

        // A null route or a missing listener stops polling and greys out the info view.
        if (this.routeID == null || this.routeDelegate == null) {
            // Stop Tracking here
            if (this.getInfoView() != null) {
                this.getInfoView().setDisabled(true);
            }
            stopTimer();

        } else if (!timer.isTimerRunning()) {
            startTimer();
        }
    }

    @Override
    public void setInfoView(BusesLoaderInfoView infoView) {
        super.setInfoView(infoView);
        // The view is synced with the disabled state and route only while a listener is set;
        // otherwise only the base setter runs.
        if (getInfoView() != null && this.routeDelegate != null) {
            getInfoView().setDisabled(!isRouteTrackingEnabled());
            getInfoView().setRouteID(this.routeID);
        }
    }

    /**
     * A request goes out only when tracking is allowed, no load is running, tracking is enabled
     * and a route is set. The caller must have a listener set, since the disabled branch calls it
     * directly; timerDidFire checks this before calling.
     */
    private void loadBusesFromPVTAForRoute(String route) {
        Log.d("BusesLoader", "Load Buses For Route ID: " + route);
        if (!this.isTrackingAllowed) {
            return;
        }
        if (isLoading) {
            return;
        }
        if (!this.isRouteTrackingEnabled()) {
            this.routeDelegate.busesLoaderIsDisabled(this);
            if (this.getInfoView()!= null) {
                this.getInfoView().setDisabled(true);
            }
            return;
        } else if (this.routeID == null) {
            return;
        }
        if (getInfoView() != null) {
            getInfoView().setDisabled(false);
            getInfoView().setRouteID(route);
        }

        // A new Backend per request, so callbacks from an earlier one fail the equals check and
        // are neither parsed nor reported.
        routeBackend = new Backend(this);
        routeID = route;
        routeBackend.requestURL(getPvtaVehicleLocationsURLForRoute(route));
    }

    public RouteBusesLoaderListener getRouteDelegate() {
        return this.routeDelegate;
    }
    public void setRouteDelegate(RouteBusesLoaderListener routeDelegate) {
        // The old listener is kept so that setting the same one again does not restart the timer
        // and cause an extra immediate load.
        RouteBusesLoaderListener oldDelegate = this.routeDelegate;
        this.routeDelegate = routeDelegate;
        if (this.routeDelegate != null) {
            if (!routeDelegate.equals(oldDelegate)) {
                // Start tracking
                if (this.routeID != null && isRouteTrackingEnabled()) {
                    // Starting also needs a route and tracking on; otherwise polling waits for a
                    // later setRouteID.
                    startTimer();
                }
            }
        } else {
            // Stop tracking
            stopTimer();
        }
    }

    /**
     * seconds is zero or negative once the interval has passed; the info view's count is not
     * updated while a load is in progress.
     */
    private void notifyDelegatesBusesLoaderWillLoadInSeconds(long seconds) {
        if (routeDelegate != null) {
            routeDelegate.busesLoaderWillLoadBusesInSeconds(this, seconds);
        }

        if (getInfoView() != null && !isLoading) {
            getInfoView().setSeconds((int)seconds);
        }
    }
    private void startTimer() {
        Log.d("BusesLoader", "BusesLoader stop Timer");
        // Stopping first means a running timer is restarted rather than doubled; it also disables
        // the info view, which the next load enables again.
        stopTimer();

        // Backdating lastLoadDate by one interval makes the next tick see passedSeconds of at
        // least 60, so a load happens at once instead of a minute later.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, -timerFireInterval);
        this.lastLoadDate = cal.getTime();
        Log.d("BusesLoader", "BusesLoader fire!");
        timer.fire();
        Log.d("BusesLoader", "BusesLoader start Timer!");
        timer.startTimer();
    }
    private void stopTimer() {
        if (timer != null) {
            timer.stopTimer();
        }
        if (getInfoView() != null) {
            getInfoView().setDisabled(true);
        }
    }

    @Override
    public void timerDidStart() {
        Log.d("BusesLoader", "Timer started");
    }
    @Override
    public void timerDidFire() {
        // Ticks do nothing until startTimer has set lastLoadDate.
        if (this.lastLoadDate != null) {
            Date now = new Date();
            // Math.abs keeps the count positive even if the clock moved backwards. Example: a load
            // 45 s ago gives passedSeconds 45 and a countdown of 15, so nothing loads; at 60 s the
            // countdown is 0 and a load starts.
            long passedSeconds = Math.abs(now.getTime() - this.lastLoadDate.getTime()) / 1000;
            long secondsUntilNextLoad = timerFireInterval - passedSeconds;

            // Notify Delegates
            notifyDelegatesBusesLoaderWillLoadInSeconds(secondsUntilNextLoad);

            if (passedSeconds >= timerFireInterval) {
                // Resetting before the request restarts the countdown from now, whether the
                // request later succeeds, fails or is skipped by a guard.
                this.lastLoadDate = now;
                Log.d("BusesLoader", "RouteDelegate: "+this.routeDelegate);


                if (this.routeDelegate != null && this.routeID != null) {
                    // LOAD FOR ROUTE AGAIN
                    Log.d("BusesLoader", "LOAD FOR ROUTE NOW! GO!");
                    loadBusesFromPVTAForRoute(this.routeID);
                }
            }
        }
    }
    @Override
    public void timerDidStop() {
        Log.d("BusesLoader", "Timer stopped");
    }

    private String getPvtaStopDeparturesURLForStop(String stopID) {
        return pvtaStopDeparturesURL + stopID;
    }
    private String getPvtaVehicleLocationsURLForRoute(String routeID) {
        return pvtaVehicleLocationsURL + routeID;
    }

    /**
     * Parsing runs off the main thread in an AsyncTask. routeID is fixed when the response
     * arrives, so a route change during parsing does not alter what the listener is told.
     */
    private void parseRouteXML(final String routeID, String xml) {
        Log.d("BusesLoader", "Parse Route XML");

        AsyncTask<String, Integer, BusLocation[]> parseRouteXMLAsyncTask = new AsyncTask<String, Integer, BusLocation[]>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                routeWillStartParsing();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);

                // values[0] is a percentage; only 0 is published, which becomes 0.0 for
                // routeXMLIsParsing.
                float percent = values[0];
                routeXMLIsParsing(percent/100f);
            }

            @Override
            protected BusLocation[] doInBackground(String... params) {
                String xml = params[0];
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory
                        .newInstance();
                // Keep external entities out of the parsed response
                try {
                    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException e) {
                    // Parser does not know these features; go on with entity expansion off
                }
                dbFactory.setExpandEntityReferences(false);
                DocumentBuilder dBuilder = null;
                Document doc = null;
                try {
                    dBuilder = dbFactory.newDocumentBuilder();
                    InputSource is = new InputSource(new StringReader(xml));
                    doc = dBuilder.parse(is);

                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Stays empty if the document failed to parse, so the listener then receives an
                // empty array rather than null.
                ArrayList<BusLocation> locationPoints = new ArrayList<BusLocation>();

                if (doc != null) {
                    NodeList nodeListVehicles = doc
                            .getElementsByTagName("vehicle");
                    int max = nodeListVehicles.getLength();
                    publishProgress(0);
                    for (int i = 0; i < max; i++) {
                        Node node = nodeListVehicles.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element element = (Element) node;
                            String busName = getValue("vehiclename", element);
                            String busLastUpdateString = getValue("lastupdate",
                                    element);
                            String busLastStop = getValue("laststop", element);
                            String busLatitude = getValue("latitude", element);
                            String busLongitude = getValue("longitude", element);
                            String busRouteName = getValue("routename", element);
                            String busRouteID = getValue("routeid", element);
                            String busDirection = getValue("direction", element);
                            String busSign = getValue("sign", element);

                            // Location ID is the timestamp with separators removed; without a
                            // timestamp it stays null, and the vehicle is dropped below
                            String busIDString = busLastUpdateString == null ? null : busLastUpdateString
                                    .replace(":", "").replace("-", "")
                                    .replace(" ", "");
                            // -1 and null mark failure. For example, a lastupdate of "08:15:00"
                            // becomes the ID text "081500" and busID 81500.
                            long busID = -1;
                            Date busLastUpdate = null;
                            double busLatitudeD = 0;
                            double busLongitudeD = 0;

                            // Coordinates are parsed first. If any number or the date is missing
                            // or fails to parse, busLastUpdate stays null or busID stays -1, and
                            // the check below drops the vehicle.
                            try {
                                busLatitudeD = Double
                                        .parseDouble(busLatitude);
                                busLongitudeD = Double
                                        .parseDouble(busLongitude);
                                busID = Long.parseLong(busIDString);

                                GGDate d = new GGDate();
                                d.parseString(busLastUpdateString);
                                busLastUpdate = d;
                            } catch (ParseException e) {
                                e.printStackTrace();
                            } catch (NumberFormatException | NullPointerException e) {
                                e.printStackTrace();
                            }

                            // A route ID is required as well, and an ID that parses to 0 is
                            // dropped just like -1.
                            if (busRouteID != null && busLastUpdate != null && busID > 0) {
                                BusLocation location = new BusLocation(busID, busLatitudeD,
                                        busLongitudeD, busLastUpdate);
                                locationPoints.add(location);
                                location.setName(busName);
                                location.setRouteName(busRouteName);
                                location.setSign(busSign);
                                location.setDirection(busDirection);
                                location.setLastStop(busLastStop);

                                // Looking up by vehicle name reuses the Bus from earlier loads, so
                                // its location list grows with every load; this map is written
                                // from the background thread.
                                Bus bus = buses.get(busName);
                                if (bus == null) {
                                    Log.d("BusesLoader", "No bus yet for "+busName);
                                    bus = new Bus(busName, busRouteID);
                                    buses.put(busName,bus);
                                }
                                bus.addBusLocation(location);
                            }
                        }
                    }
                }

                for (BusLocation l : locationPoints) {
                    Log.d("BusesLoader", l.getDate().toString()+": "+
                            l.getBus().getName()+
                            " ("+l.getBus().getBusLocations().size()+")");
                }
                return locationPoints.toArray(new BusLocation[locationPoints.size()]);
            }

            @Override
            protected void onPostExecute(BusLocation[] result) {
                super.onPostExecute(result);

                // onPostExecute runs on the main thread, so the listener and info view are updated
                // there.
                routeXMLDidFinishParsing(routeID, result);
            }
        };
        parseRouteXMLAsyncTask.execute(xml);
    }

    /**
     * Returns the text of the first descendant with the tag, or null when the tag is absent or the
     * element has no children, as with an empty sign element. Only the first child node is read,
     * so text split across several nodes yields only its first part.
     */
    private static String getValue(String tag, Element element) {
        NodeList nodes = element.getElementsByTagName(tag);
        if (nodes != null && nodes.getLength() > 0) {
            NodeList children = nodes.item(0).getChildNodes();
            if (children != null && children.getLength() > 0) {
                Node node = children.item(0);
                if (node != null) {
                    return node.getNodeValue();
                }
            }
        }
        return null;
    }

    private void routeWillStartParsing() {
        Log.d("BusesLoader", "Route parsing GO");
    }
    private void routeXMLIsParsing(float percent) {
    }
    /**
     * Clears the loading state after the listener is told, whether the array is empty or not.
     */
    private void routeXMLDidFinishParsing(String routeID, BusLocation[] locations) {
        if (routeDelegate != null) {
            routeDelegate.busesLoaderDidLoadBusesForRoute(this, locations, routeID);
        }
        if (this.getInfoView() != null) {
            this.getInfoView().setLoading(false);
        }
    }

    @Override
    public void backendWillStart(Backend backend) {
        Log.d("BusesLoader", "Backend will Start: "+backend.tag);
        // The listener hears only about the latest request, but the info view shows loading for
        // any backend that starts.
        if (backend.equals(routeBackend)) {
            if (this.routeDelegate != null) {
                routeDelegate.busesLoaderWillStartLoadingBusesForRoute(this, this.routeID);
            }
        }
        if (this.getInfoView() != null) {
            this.getInfoView().setLoading(true);
        }
    }

    @Override
    public void backendDidFinish(Backend backend, String response) {
        Log.d("BusesLoader", "Backend response: "+response+" ("+backend.tag+")");
        // Only a non-null response from the latest request is parsed; the loading state is cleared
        // later by routeXMLDidFinishParsing.
        if (response != null) {
            if (backend.equals(routeBackend)) {
                    parseRouteXML(this.routeID, response);
            }
        }
    }

    @Override
    public void backendIsProcessing(Backend backend, int percent) {
        Log.d("BusesLoader", "Backend response: "+percent+" ("+backend.tag+")");
        if (backend.equals(routeBackend)) {

        }
    }

    @Override
    public void backendDidFail(Backend backend) {
        // The failure is reported with the current routeID, which may differ from the requested
        // one if it changed during the request.
        if (backend.equals(routeBackend)) {
            if (routeDelegate != null) {
                routeDelegate.busesLoaderDidFailToLoadBusesForRoute(this, this.routeID);
            }
        }
        if (this.getInfoView() != null) {
            this.getInfoView().setLoading(false);
        }
    }
}
