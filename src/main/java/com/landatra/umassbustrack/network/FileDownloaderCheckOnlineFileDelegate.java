/*
 * Receives the outcome of checkModificationDate on the Handler's thread: the Last-Modified date
 * and length (-1 if unknown), or failure.
 */
package com.landatra.umassbustrack.network;

import java.util.Date;

public interface FileDownloaderCheckOnlineFileDelegate {

    public void downloaderDidCheckFile (FileDownloader downloader, Date lastModificationDate, int fileLength);

    public void downloaderDidFailToCheckOnlineFile (FileDownloader downloader);

}
