/*
 * Callbacks a JSONBackend uses for its server-list and app-version downloads, with start, finish
 * and fail forms for each, plus one shared progress report.
 */
package com.landatra.umassbustrack.network;

import java.util.ArrayList;

public interface JSONBackendDelegate {

    //Serverlist
    void jsonBackendWillStartDownloadingServerList(JSONBackend backend);
    void jsonBackendDidFinishDownloadingServerList(JSONBackend backend, ArrayList<String> strings);
    void jsonBackendDidFailToDownloadingServerList(JSONBackend backend);

    void jsonBackendWillStartDownloadingCurrentAppVersion(JSONBackend backend);
    /**
     * appVersion may be null, and sdkVersion 0, when the response lacks them or they cannot be
     * parsed.
     */
    void jsonBackendDidFinishDownloadingCurrentAppVersion(JSONBackend backend, String appVersion, int sdkVersion);
    void jsonBackendDidFailToDownloadingCurrentAppVersion(JSONBackend backend);

    void jsonBackendIsProcessing(JSONBackend backend, int bytesProcessedTotal);
}
