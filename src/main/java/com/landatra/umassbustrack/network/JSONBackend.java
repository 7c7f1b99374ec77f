/*
 * A Backend that is also its own delegate: it receives the raw callbacks of the Backend it extends
 * and turns them into JSONBackendDelegate calls, chosen by the task the last download method set.
 * downloadAppVersion sends the current version with controller parameters, and later reports the
 * server's version string and SDK number. Because task is one field, one instance routes callbacks
 * for one request at a time, and calling another download method changes how pending callbacks are
 * handled.
 */
package com.landatra.umassbustrack.network;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONBackend extends Backend implements BackendDelegate {
    static final String TAG = "JSONBackend";
    public enum JSONBackendTask {
        Serverlist,
        AppVersion,
        Unknown
    }

    JSONBackendDelegate delegate = null;


    private JSONBackendTask task = JSONBackendTask.Unknown;
    public JSONBackendTask getTask() {
        return task;
    }

    public JSONBackend(JSONBackendDelegate delegate) {
        // `this` cannot be passed to the super constructor call, so the base delegate is set to
        // this object on the next line.
        super(null);
        super.delegate = this;
        this.delegate = delegate;
    }

    public void downloadServerList() {
        task = JSONBackendTask.Serverlist;
    }

    public void downloadAppVersion(String currentAppVersion) {
        task = JSONBackendTask.AppVersion;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("appversion", currentAppVersion );
        params.put("controller", "GetSystemInformationAndroid");
        params.put("json", "Controller");
        requestServerWithParams(params);
    }

    @Override
    public void backendWillStart(Backend backend) {
        if (delegate == null)
            return;
        switch (task) {
            case Serverlist:
                delegate.jsonBackendWillStartDownloadingServerList(this);
                break;
            case AppVersion:
                delegate.jsonBackendWillStartDownloadingCurrentAppVersion(this);
                break;

        }


    }

    @Override
    public void backendDidFinish(Backend backend, String response) {
        // A parse failure leaves json null. AppVersion then reports a null version and sdk 0.
        JSONObject json = null;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (delegate == null)
            return;


        switch (task) {
            case Serverlist:
                delegate.jsonBackendDidFinishDownloadingServerList(this, null);
                break;
            case AppVersion:
                String appVersion = null;
                int sdk = 0;
                if (json != null) {
                    try {
                        // Reads {"json":{"version":...,"sdk":...}}. If "version" is found but
                        // "sdk" is missing, the version is reported with sdk 0. An sdk string of
                        // "19" gives 19, while a non-numeric string keeps 0.
                        appVersion = json.getJSONObject("json").getString("version");
                        String sdkString = json.getJSONObject("json").getString("sdk");

                        if (sdkString != null) {
                            try {
                                sdk = Integer.parseInt(sdkString);
                            } catch (Exception e) {
                                Log.d(TAG, "Problem parsing SDK String to Int");
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                delegate.jsonBackendDidFinishDownloadingCurrentAppVersion(this, appVersion, sdk);
                break;
        }
    }

    /**
     * Progress is forwarded unchanged, whatever the task.
     */
    @Override
    public void backendIsProcessing(Backend backend, int progress) {
        if (delegate == null)
            return;
        delegate.jsonBackendIsProcessing(this, progress);
    }

    @Override
    public void backendDidFail(Backend backend) {
        if (delegate == null)
            return;

        switch (task) {
            case Serverlist:
                delegate.jsonBackendDidFinishDownloadingServerList(this, null);
                break;
            case AppVersion:
                delegate.jsonBackendDidFailToDownloadingCurrentAppVersion(this);
                break;
        }

    }
}
