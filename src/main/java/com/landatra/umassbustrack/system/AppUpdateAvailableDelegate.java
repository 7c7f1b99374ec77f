/*
 * Callback pair through which App reports an update check's result or its failure.
 */
package com.landatra.umassbustrack.system;

public interface AppUpdateAvailableDelegate
{
    void appDidCheckUpdateAvailable(boolean isNewUpdateAvailable, String currentOnlineVersion);
    void appDidFailToCheckUpdateAvailability();
}
