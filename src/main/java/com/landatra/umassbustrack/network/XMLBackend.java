/*
 * A Backend that is its own delegate, in the same way as JSONBackend. downloadBusTrackForStop and
 * downloadBusTrackForRoute record the task and request the given URL. The callbacks log the start,
 * the response and the progress, then return early when no XMLBackendDelegate is set, and
 * otherwise branch on the recorded task.
 */
package com.landatra.umassbustrack.network;

import android.util.Log;

public class XMLBackend extends Backend implements BackendDelegate{

    public enum  XMLBackendTask {
        BusTrackForStop,
        BusTrackForRoute,
        Unknown
    }

    private final String TAG = "XMLBackend";

    XMLBackendDelegate delegate = null;


    private XMLBackendTask task = XMLBackendTask.Unknown;
    public XMLBackendTask getTask() {
        return task;
    }

    public XMLBackend(XMLBackendDelegate delegate) {
        // The base delegate is set after the super call because `this` cannot be passed to the
        // super constructor call.
        super(null);
        super.delegate = this;
        this.delegate = delegate;
    }

    /**
     * The URL is requested as given, and the task must be set before the request so the callbacks
     * branch on it.
     */
    public void downloadBusTrackForStop(String url){
        task  =XMLBackendTask.BusTrackForStop;
        requestURL(url);
    }
    public void downloadBusTrackForRoute(String url) {
        task = XMLBackendTask.BusTrackForRoute;
        requestURL(url);
    }

    private void parseXMLForStopBusTracking(String xml) {


    }

    private void parseXMLForRouteBusTracking(String xml) {


    }

    @Override
    public void backendWillStart(Backend backend) {
        Log.d(TAG, "Backend will Start");
        if (delegate == null)
            return;
        switch (task) {
            case BusTrackForStop:
                break;
            case BusTrackForRoute:
                break;

        }

    }

    @Override
    public void backendDidFinish(Backend backend, String response) {
        Log.d(TAG, "Backend did Finish: " + response);
        if (delegate == null)
            return;

        switch (task) {
            case BusTrackForStop:
                break;
            case BusTrackForRoute:
                break;
        }
    }

    @Override
    public void backendIsProcessing(Backend backend, int progress) {
        // Progress is only logged, even when a delegate is set.
        Log.d(TAG, "Backend is processing: " + progress);
    }

    @Override
    public void backendDidFail(Backend backend) {
        if (delegate == null)
            return;

        switch (task) {
            case BusTrackForStop:
                break;
            case BusTrackForRoute:
                break;
        }

    }
}
