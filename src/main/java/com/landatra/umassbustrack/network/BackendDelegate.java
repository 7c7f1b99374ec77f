/*
 * Callbacks a Backend makes on the main thread: start, progress, the response text on success, or
 * failure.
 */
package com.landatra.umassbustrack.network;

public interface BackendDelegate {

    public void backendWillStart (Backend backend);

    public void backendDidFinish (Backend backend, String response);

    public void backendDidFail (Backend backend);

    public void backendIsProcessing (Backend backend, int percent);

}
