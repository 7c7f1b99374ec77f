/*
 * Extracts a zip file into the folder that holds it, doing the file work on a background thread
 * through AsyncTask. unzipFile starts the task; onPreExecute and onPostExecute run on the main
 * thread and report to the optional delegate. doInBackground returns the zip file on success and
 * null on an IOException, and onPostExecute uses that null to choose between the finish and fail
 * callbacks. Set delegate before calling unzipFile, or the start callback is missed.
 */
package com.landatra.umassbustrack.tools;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip extends AsyncTask<File, Integer, File> {

    static final String TAG = "Unzip";

    public interface UnzipDelegate {

        public void unzipWillStartToUnzipFile(Unzip tool);

        public void unzipDidFinishToUnzipFile(Unzip tool, File zipFile);

        public void unzipDidFailToUnzipFile(Unzip tool);
    }


    /*
        TOOL INFOS
    */

    public UnzipDelegate delegate;

    /**
     * An AsyncTask instance runs only once, so unzipping another file needs a new Unzip.
     */
    public void unzipFile(File file){
        execute(file);
    }

    protected void onPreExecute(){
        super.onPreExecute();
        if(delegate != null){
            delegate.unzipWillStartToUnzipFile(this);
        }
    }

    /**
     * Only params[0] is used. Each entry is written to the zip's parent folder under its stored
     * name; directory entries only create folders.
     */
    @Override
    protected File doInBackground(File... params) {
        // zip file
        File zipFile = params[0];
        File parentFolder = zipFile.getParentFile();

        InputStream is;
        ZipInputStream zis;
        try
        {
            Log.d(TAG, "path: " + zipFile.getAbsolutePath());
            String filename;
            is = new FileInputStream(zipFile.getAbsolutePath());
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null)
            {
                // zapis do souboru
                filename = ze.getName();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                File file = new File(parentFolder.getAbsolutePath() + File.separator + filename);
                // Throws for entries that resolve outside parentFolder, which ends the whole
                // extraction with a null result.
                checkInsideFolder(parentFolder, file);

                // A directory entry only creates its folder.
                if (ze.isDirectory()) {
                    file.mkdirs();
                    continue;
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (filename.contains(File.separator)) {
                    Log.d(TAG, "file to unzip: " + file.getAbsolutePath());
                    File parent = file.getParentFile();
                    if(parent != null){
                        parent.mkdirs();
                    }
                }
                Log.d(TAG, "in zip filename: " + filename);
                FileOutputStream fout = new FileOutputStream(file.getAbsolutePath());

                // cteni zipu a zapis
                while ((count = zis.read(buffer)) != -1)
                {
                    baos.write(buffer, 0, count);
                    byte[] bytes = baos.toByteArray();
                    fout.write(bytes);
                    baos.reset();
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();
        } catch(IOException e)
        {
            e.printStackTrace();
            // A null result reports the failure to the delegate
            return null;
        }

        return zipFile;
    }

    /**
     * The appended separator stops a sibling folder whose name starts with the target's name from
     * passing the prefix test.
     */
    private static void checkInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(folderPath)) {
            throw new IOException("Zip entry outside of target folder: " + file.getPath());
        }
    }

    /**
     * Without a delegate the result is dropped.
     */
    protected void onPostExecute(File zipFile){
        super.onPostExecute(zipFile);
        if(delegate != null){
            if(zipFile == null){
                delegate.unzipDidFailToUnzipFile(this);
            } else {
                delegate.unzipDidFinishToUnzipFile(this,zipFile);
            }
        }
    }

}
