/*
 * Callbacks for the start and finish of tracking downloads for a stop or a route, each passing the
 * XMLBackend.
 */
package com.landatra.umassbustrack.network;

public interface XMLBackendDelegate {

    void xmlBackendWillStartDownloadingTrackingForStop(XMLBackend backend);
    void xmlBackendDidFinishDownloadingTrackingForStop(XMLBackend backend);
    void xmlBackendWillStartDownloadingTrackingForRoute(XMLBackend backend);
    void xmlBackendDidFinishDownloadingTrackingForRoute(XMLBackend backend);
}
