/*
 * Follows one download on the main thread: start, then percent progress when the length is known,
 * then either completion or cancellation, never both.
 */
package com.landatra.umassbustrack.network;

public interface FileDownloaderDelegate {

    public void downloaderWillStartDownloadingFile (FileDownloader downloader);

    public void downloaderIsDownloadingFile (FileDownloader downloader, int percent);

    public void downloaderDidDownloadFile (FileDownloader downloader);

    public void downloaderDidCancelDownload (FileDownloader downloader);
}
