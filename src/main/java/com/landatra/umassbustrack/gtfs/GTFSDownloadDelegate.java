/*
 * Download callbacks that GTFSManager forwards from its file downloader: about to start, progress
 * value, finished and cancelled.
 */
package com.landatra.umassbustrack.gtfs;

public interface GTFSDownloadDelegate {
  public void managerWillStartDownloading(GTFSManager manager);
  public void managerIsDownloading(GTFSManager manager, int progress);
  public void managerDidFinishDownloading(GTFSManager manager);
  public void managerDidCancelDownload(GTFSManager manager);

}
