/*
 * Handles two separate jobs for one URL. startDownload runs this AsyncTask, which copies the URL's
 * bytes into a local file and reports start, percent, completion or cancellation to a
 * FileDownloaderDelegate. Any download error cancels the task, so the delegate hears about a
 * cancellation instead of a completion. checkModificationDate runs on a plain background thread,
 * reads the Last-Modified header and the content length, and posts the result through a Handler to
 * the thread that called it.
 */
package com.landatra.umassbustrack.network;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class FileDownloader extends AsyncTask<String, Integer, String> {

    static final String TAG = "FileDownloader";

    // Delegate
    private FileDownloaderDelegate delegate = null;

    // File and URL information
    private String url = null;
    /**
     * A file path, set by startDownload before execute so that doInBackground can write to it.
     */
    private String destination = null;


    // Constructor
    public FileDownloader (String url) {
        this.url = url;
    }


    public void startDownload (String destination, FileDownloaderDelegate fileDownloaderDelegate) {
        this.destination = destination;
        this.delegate = fileDownloaderDelegate;
        this.execute(url);
    }


    public void checkModificationDate (final FileDownloaderCheckOnlineFileDelegate checkDateDelegate) {

        // Bound to the calling thread's Looper, and every checkDateDelegate callback runs there.
        // new Handler() throws if that thread has no Looper.
        final Handler handler = new Handler();

        final String url = this.url;
        final FileDownloader downloader = this;
        Runnable checkDate = new Runnable() {
            @Override
            public void run() {

                boolean error = false;

                try {
                    Log.d(TAG, "URL: " + url);
                    URL urlObject = new URL(url);
                    URLConnection connection = urlObject.openConnection();

                    // getLastModified returns 0 when the header is missing, and getContentLength
                    // returns -1 when the length is unknown. The date is only logged.
                    final long timestamp = connection.getLastModified();
                    final int length = connection.getContentLength();
                    final long datefile = connection.getDate();

                    Log.d(TAG, "lastModified: " + timestamp);
                    Log.d(TAG, "length: " + length);
                    Log.d(TAG, "date: " + datefile);


                    // A missing Last-Modified header counts as a failure and leads to
                    // downloaderDidFailToCheckOnlineFile.
                    if (timestamp > 0) {
                        final Date date = new Date(timestamp);

                        Runnable dateLoaded = new Runnable() {
                            @Override
                            public void run() {
                                if (checkDateDelegate != null) {
                                    checkDateDelegate.downloaderDidCheckFile(downloader, date, length);
                                }
                            }
                        };

                        // Posting moves the callback off the background thread and onto the
                        // Handler's thread.
                        handler.post(dateLoaded);
                    }
                    else {
                        error = true;
                    }
                }
                catch (MalformedURLException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Error: " + e.toString());
                    error = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Error: " + e.toString());
                    error = true;
                }

                if (error) {
                    Runnable reportError = new Runnable() {
                        @Override
                        public void run() {
                            if (checkDateDelegate != null) {
                                checkDateDelegate.downloaderDidFailToCheckOnlineFile(downloader);
                            }
                        }
                    };

                    handler.post(reportError);
                }
            }
        };

        // Uses a plain thread rather than this AsyncTask, so a date check does not use up the
        // instance's single execute.
        Thread background = new Thread (checkDate);
        background.start();
    }


    // Pre Execution
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (delegate != null) {
            delegate.downloaderWillStartDownloadingFile (this);
        }
    }


    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (delegate != null) {
            delegate.downloaderIsDownloadingFile (this, progress[0]);
        }
    }


    // Post Execution.
    @Override
    protected void onPostExecute(String result) {
        // AsyncTask skips this after cancel(true), so each download ends in exactly one of
        // downloaderDidDownloadFile or downloaderDidCancelDownload.
        super.onPostExecute(result);
        if (delegate != null) {
            delegate.downloaderDidDownloadFile(this);
        }
    }


    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (delegate != null) {
            delegate.downloaderDidCancelDownload(this);
        }
    }


    @Override
    protected String doInBackground (String... params) {

        try {

            URL url = new URL(params[0]);

            // The length comes from this connection, while the bytes below are read through
            // url.openStream(), which opens a connection of its own.
            URLConnection connection = url.openConnection();
            connection.connect();

            // Get Length.
            int fileLength = connection.getContentLength();

            // Prepare the IO.
            InputStream input = new BufferedInputStream (url.openStream());
            // Creates the destination file, or truncates it if it already exists.
            OutputStream output = new FileOutputStream (destination);

            // Start downloading.
            byte data[] = new byte[1024];
            long total = 0;
            int count;

            // Reads up to 1024 bytes per pass and writes only the count actually read.
            while ((count = input.read(data)) != -1) {
                total += count;
                // For example, 512 of 2048 bytes gives 25. An unknown length (-1) or 0 reports no
                // progress.
                if (fileLength > 0) {
                    publishProgress((int) (total * 100 / fileLength));
                }
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
        }
        catch (Exception e) {
            Log.d(TAG, "Error: " + e.getLocalizedMessage());
            // Any failure, whether a bad URL, an I/O error or a null destination, ends here.
            // Cancelling makes onCancelled run instead of onPostExecute.
            this.cancel(true);
        }


        return null;
    }
}
