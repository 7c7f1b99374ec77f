/*
 * Keeps app-wide state in one lazily created instance: the Android context, the GTFS manager, the
 * bus loaders, the server list, cached favorite and campus stop ids, and the last online version
 * data. Callers must pass a context through setContext before they use anything that reads it,
 * such as preferences, assets, package info or the GTFS manager. Update checks run through
 * JSONBackend with this object as its delegate. Each backend waits in a list until its finish or
 * fail callback removes it, and the finish callback compares versions and reports the result to
 * the registered AppUpdateAvailableDelegate. Favorite stop ids persist as a JSON array string in
 * the default shared preferences.
 */
package com.landatra.umassbustrack.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.landatra.umassbustrack.ads.GGSponsorship;
import com.landatra.umassbustrack.gtfs.GTFSManager;
import com.landatra.umassbustrack.gtfs.Stop;
import com.landatra.umassbustrack.network.JSONBackend;
import com.landatra.umassbustrack.network.JSONBackendDelegate;
import com.landatra.umassbustrack.tools.Version;
import com.landatra.umassbustrack.tracking.RouteBusesLoader;
import com.landatra.umassbustrack.tracking.StopBusesLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class App implements JSONBackendDelegate
{

    final static String TAG = "App";

    private static App app = null; //!< Hält immer einen Verweis auf diese Instanz selbst
    private Context context;
    private GTFSManager gtfsManager;
    public RouteBusesLoader routeBusesLoader;
    public StopBusesLoader stopBusesLoader;
    public GGSponsorship currentSponsorship;

    /**
     * Ordered server addresses. changePrimaryServer replaces the list with the downloaded
     * addresses first, followed by any old addresses the download lacks.
     */
    private ArrayList<String> serverlist;
    /**
     * Filled on the first loadFavoriteStops call and then edited in place by the add and remove
     * methods, which save it back to preferences after each edit.
     */
    private ArrayList<Integer> favoriteStops;
    /**
     * Campus stop ids read once from an asset; null means they have not been read yet.
     */
    private ArrayList<Integer> umassStops;

    // Online Version of this App
    private String onlineAppVersion = "0.0";
    /**
     * Both values are overwritten by the version download callback. SDK 1 is at or below every
     * device API level, so the SDK check in updateAvailable passes until then.
     */
    private Integer onlineAppSDK = 1;

    public AppUpdateAvailableDelegate appUpdateAvailableDelegate;


    /**
     * Backends with a download in flight; each one is removed by its finish or fail callback.
     */
    private ArrayList<JSONBackend> backendConnections;

    /**
     * Private, so instances come only from getInstance, which runs init right after construction.
     */
    private App()
    {

    }

    /**
     * The first call creates the instance and runs init; later calls return that same object.
     */
    public static App getInstance()
    {
        if(app == null)
        {
            app = new App();
            app.init();
        }

        return app;
    }

    private void init()
    {
        // favoriteStops and umassStops are left null here and are filled on their first load call.
        serverlist = new ArrayList<String>();
        routeBusesLoader = RouteBusesLoader.getInstance();
        stopBusesLoader = StopBusesLoader.getInstance();
        backendConnections = new ArrayList<JSONBackend>();
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;

        // Saved route preferences load only when the context is non-null; passing null just clears
        // the stored context.
        if (this.context != null)
        {
            // Check if there are data in the shared preference and add them to the busLoader
            routeBusesLoader.loadSavedPreferences();
        }
    }

    public static boolean showAds()
    {
        boolean showAdds = true;
        if(showAdds == false)
        Log.d(TAG,"##########################################\n\n\n\n\n\n\n NO ADS SET  \n\n\n\n\n\n\n##########################################");
        return showAdds;
    }

    public static boolean showTestAds()
    {
        boolean testAds = false;
        return testAds;
    }

    public GTFSManager getGtfsManager()
    {
        // Built once with the context that is current on the first call. A later setContext does
        // not rebuild it, and a null context is only logged.
        if (gtfsManager == null)
        {
            if (context == null)
                Log.d(TAG,"\n\n\n\n\nCONTEXT IS NULL!!!\n\n\n\n\n");
            gtfsManager = new GTFSManager(context);
        }

        return gtfsManager;
    }

    public void setGtfsManager(GTFSManager gtfsManager) {
        this.gtfsManager = gtfsManager;
    }

    public int getSDKVersion()
    {
        return android.os.Build.VERSION.SDK_INT;
    }


    /**
     * Wird benötigt, um festzustellen, ob auf dem Server eine neue App-Version zur Verfügung steht
     * --> Bei Änderungen muss ausschließlich diese Funktion geändert werden.
     * @return True, wenn auf dem Server neuere App-Version vorliegt. False, wenn die aktuelle die neueste ist.
     */
    public boolean updateAvailable() {
        boolean updateAvailable = false;
        boolean androidVersionToOld = false;

        // Überprüfen, ob SDK Version noch unterstützt wird
        // ####################################################
        if (onlineAppSDK > Build.VERSION.SDK_INT) {
            androidVersionToOld = true;
            Log.d(TAG, "Sorry, your Android is too old!");
        }

        // Überprüfen, ob Version noch aktuell ist
        // ####################################################
        if ((androidVersionToOld == false) && (onlineAppVersion != null)) {

            // Aktuelle Version einlesen
            String currentPhoneAppVersion = getAppVersion();

            // Vergleich mit online Version
            Version currentVersion = new Version(currentPhoneAppVersion);
            Version onlineVersion = new Version(onlineAppVersion);

            // Only an installed version that orders before the online one counts as an update.
            if (currentVersion.compareTo(onlineVersion) < 0) {
                updateAvailable = true;
            }

        }

        return updateAvailable;
    }

    /**
     * Only the most recent delegate is notified. The backend stays in backendConnections, which
     * keeps it referenced until its finish or fail callback removes it.
     */
    public void checkUpdateAvailability(AppUpdateAvailableDelegate delegate)
    {
        appUpdateAvailableDelegate = delegate;
        // Hole Version vom Server
        // #########################################
        JSONBackend jsonBackend = new JSONBackend(this);
        backendConnections.add(jsonBackend);
        // The installed version is sent with the request. The answer arrives later through
        // jsonBackendDidFinishDownloadingCurrentAppVersion or the matching fail callback.
        jsonBackend.downloadAppVersion(getAppVersion());
    }

    /**
     * Diese Funktion dient dazu, die Version der App in anderen Funktionen verwenden zu können
     * @return Version der App als String
     */
    public String getAppVersion()
    {
        String version = null;
        try
        {
            // With no context set, this line throws NullPointerException, which is swallowed, so
            // the method returns null. An unknown package name also yields null.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            Log.d(TAG,"App Version: "+version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        catch(NullPointerException e)
        {
            // Do nothing
        }
        return version;
    }




    /**
     * Diese Funktion stellt immer die aktuelle Serveradresse zur Verfügung
     */
    public String getServerURL()
    {
        String server = "http://transit-backend.example/index.php";

        return server;
    }


    public void checkNewServerlist() {
    }

    public void changePrimaryServer(ArrayList<String> newServerlist) {
        // Appends each old address that is missing from the new list to its end, then adopts the
        // caller's list object itself. For example, old [A, B] and new [B, C] give [B, C, A].
        for (String serverAddress : serverlist) {
            if (newServerlist.contains(serverAddress) == false) {
                newServerlist.add(serverAddress);
            }
        }

        serverlist = newServerlist;
    }

    @Override
    public void jsonBackendWillStartDownloadingServerList(JSONBackend jsonBackend) {
        Log.d(TAG,"jsonBackendWillStartDownloadingServerList");
    }

    @Override
    public void jsonBackendDidFinishDownloadingServerList(JSONBackend jsonBackend, ArrayList<String> serverlistDownload) {
        Log.d(TAG,"jsonBackendDidFinishDownloadingServerList");

        for(String url : serverlistDownload)
        {
            Log.d(TAG,url);
        }

        // Adopts the downloaded list before dropping the backend from the in-flight list.
        changePrimaryServer(serverlistDownload);
        backendConnections.remove(jsonBackend);
    }

    @Override
    public void jsonBackendDidFailToDownloadingServerList(JSONBackend jsonBackend) {
        backendConnections.remove(jsonBackend);
    }

    @Override
    public void jsonBackendWillStartDownloadingCurrentAppVersion(JSONBackend jsonBackend) {
        Log.d(TAG,"jsonBackendWillStartDownloadingCurrentAppVersion");
    }

    @Override
    public void jsonBackendDidFinishDownloadingCurrentAppVersion(JSONBackend jsonBackend, String appVersion, int sdk) {
        Log.d(TAG,"jsonBackendDidFinishDownloadingCurrentAppVersion");
        Log.d(TAG,"Online Version: "+appVersion);
        // Both values are stored before updateAvailable runs, because that method reads these
        // fields.
        onlineAppVersion = appVersion;
        onlineAppSDK = sdk;
        backendConnections.remove(jsonBackend);

        boolean updateAvaliable = updateAvailable();
        // Without a delegate, the result is computed but not reported.
        if(appUpdateAvailableDelegate != null)
            appUpdateAvailableDelegate.appDidCheckUpdateAvailable(updateAvaliable,appVersion);
    }

    @Override
    public void jsonBackendDidFailToDownloadingCurrentAppVersion(JSONBackend jsonBackend) {
        backendConnections.remove(jsonBackend);
        if(appUpdateAvailableDelegate != null)
            appUpdateAvailableDelegate.appDidFailToCheckUpdateAvailability();
    }

    @Override
    public void jsonBackendIsProcessing(JSONBackend jsonBackend, int progressInPercent) {
        Log.d(TAG,"jsonBackendIsProcessing: "+progressInPercent);

    }

    public ArrayList<Integer> loadFavoriteStops() {
        // Later calls return the same list object, so edits made through one reference show up in
        // all of them.
        if (favoriteStops != null) {
            // Already loaded, no new SharedPreferences to load
            return favoriteStops;
        }

        ArrayList<Integer> arrayList = new ArrayList<Integer>();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key gives an empty array, so a first run yields an empty list.
        String myJson = sharedPref.getString("favorite_stops", "[]");

        Log.d(TAG,"Favorite Stops: "+myJson);

        try {
            JSONArray jsonArray = new JSONArray(myJson);

            for(int i=0;i<jsonArray.length();i++)
            {
                Integer row = (Integer) jsonArray.get(i);
                arrayList.add(row);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The list is cached even if parsing failed, so a broken saved value leaves an empty list
        // that is never read again.
        favoriteStops = arrayList;
        return arrayList;
    }

    public void addStopToFavorites(Stop stopToAdd) {
        if (stopToAdd == null) {
            return;
        }

        stopToAdd.setFavorite(true);

        ArrayList<Integer> listToEdit = loadFavoriteStops();

        // The stop id string must parse as an integer. The id is appended even if it is already
        // listed, so the same stop can appear twice.
        Integer idToAdd = Integer.parseInt(stopToAdd.getStopID());
        listToEdit.add(idToAdd);

        safeFavorites(listToEdit);
    }

    public void removeStopFromFavorites(Stop stopToRemove) {
        if (stopToRemove == null) {
            return;
        }
        stopToRemove.setFavorite(false);
        ArrayList<Integer> listToRemoveFrom = loadFavoriteStops();
        Integer toRemove = Integer.parseInt(stopToRemove.getStopID());
        // Passing an Integer calls remove(Object), which drops the first matching id rather than
        // the element at that index; an absent id changes nothing.
        listToRemoveFrom.remove(toRemove);
        safeFavorites(listToRemoveFrom);
    }

    /**
     * Writes the whole list as one JSON array string, for example [12,45], replacing the previous
     * value.
     */
    private void safeFavorites(ArrayList<Integer> listToSave) {
        JSONArray toSave = new JSONArray();
        for (Integer stopID : listToSave) {
            toSave.put(stopID);
        }

        String myJSON = toSave.toString();
        Log.d(TAG,"Favorites to JSON: "+myJSON);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context); //!< Get Shared Preference Manager
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("favorite_stops",myJSON);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public ArrayList<Integer> loadUmassStops() {
        if (umassStops != null) {
            return umassStops;
        }

        ArrayList<Integer> arrayList = new ArrayList<Integer>();
        try {
            //!< Open and read local file from assets folder
            InputStream is = context.getAssets().open("umass_stops.json");

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String myJson = new String(buffer);

            JSONArray jsonArray = new JSONArray(myJson);

            for (int i=0;i<jsonArray.length();i++) {
                Integer row = (Integer) jsonArray.get(i);
                arrayList.add(row);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The list is cached even if reading or parsing failed, so later calls return an empty
        // list without retrying.
        umassStops = arrayList;
        return arrayList;
    }
}
