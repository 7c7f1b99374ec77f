/*
 * Static helpers that extract a zip archive into a folder, convert between Dates and day or time
 * strings, and draw a text label onto a bitmap. The date helpers build on one another:
 * dateWithDateAndTimeString parses with timeDateOfString, shifts the day with addDaysToDate and
 * merges both with dateFromDayAndTime. databaseTimeStringOfDay writes times in the same
 * past-midnight form that dateWithDateAndTimeString reads. Each call makes its own Calendar or
 * SimpleDateFormat, so no state is shared and calls can run in any order.
 */
package com.landatra.umassbustrack.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Tools {
    static final String TAG = "Tools";

    //Unzipping
    public static boolean unzip(String path, String zipname){
        // Extracts every entry of the archive at path + zipname into path. Both joins are plain
        // string concatenation, so path must end with a separator. Returns true once all entries
        // are written and false on the first IOException; files already extracted stay on disk.
        InputStream is;
        ZipInputStream zis;
        try
        {
            Log.d("TOOLS", "path: " + path + zipname);
            String filename;
            is = new FileInputStream(path + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null)
            {
                // zapis do souboru
                filename = ze.getName();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // Rejects an entry whose resolved path leaves the target folder, such as "../x";
                // the thrown IOException ends extraction with false.
                checkInsideFolder(new File(path), new File(path + filename));

                // A directory entry only creates its folder.
                if (ze.isDirectory()) {
                    // mkdirs also creates missing parents, and continue skips opening an output
                    // stream for the directory.
                    new File(path + filename).mkdirs();
                    continue;
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (filename.contains(File.separator)) {
                    File file = new File(path + filename);
                    File parent = file.getParentFile();
                    if(parent != null){
                        parent.mkdirs();
                    }
                }
                Log.d("TOOLS", "in zip filename: " + filename);
                FileOutputStream fout = new FileOutputStream(path + filename);

                // cteni zipu a zapis
                while ((count = zis.read(buffer)) != -1)
                {
                    // read gives up to 1024 bytes of the current entry and -1 at its end; reset
                    // empties baos so each write carries only the new chunk.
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
            return false;
        }

        return true;
    }

    /**
     * Canonical paths resolve "." and "..". The appended separator makes a folder "/data/app"
     * reject "/data/apps/x", which a bare prefix test would accept.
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


    public interface ToolsUnzipDelegate {

        public void toolsWillStartToUnzipFile(Tools tool);

        public void toolsDidFinishToUnzipFile(Tools tool, File file, File unzippedFile);

    }


    /*
        DATES UTILS
    */

    public static String dayOfWeek(Date day){
        // EEEE with Locale.US gives the full English weekday, e.g. "Monday", whatever the device
        // language.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE", Locale.US);

        return dateFormat.format(day);
    }

    public static String dayStringOfDay(Date day){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
        return dateFormat.format(day);
    }

    /**
     * Same calendar day at 00:00:00.000 in the default time zone.
     */
    public static Date dayOfDate(Date date){
        return dateWithNewTime(date,0,0,0);
    }


    /**
     * Keeps the year, month and day of date and replaces the time of day. Milliseconds are
     * cleared, so equal inputs give equal Dates.
     */
    public static Date dateWithNewTime(Date date, int hours, int minutes, int seconds) {
        //DETERMINE THE DATE
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, seconds);
        cal.set(Calendar.MILLISECOND, 0);
        long timeMilli = cal.getTimeInMillis();
        Date day = new Date(timeMilli);
        return day;
    }


    /**
     * month is 1-based, so 1 means January; the subtraction converts it to Calendar's 0-based
     * month.
     */
    public static Date dateWithNewDateAndTime(int year, int month, int day, int hours, int minutes, int seconds) {
        //DETERMINE THE DATE
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, seconds);
        cal.set(Calendar.MILLISECOND, 0);
        long timeMilli = cal.getTimeInMillis();
        Date date = new Date(timeMilli);
        return date;
    }


    /**
     * On a parse failure it falls back to midnight by calling itself with "00:00:00", which this
     * pattern parses.
     */
    public static Date timeDateOfString(String time){
        Date date;
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        try {
            date = dateFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
            date = Tools.timeDateOfString("00:00:00");
        }

        return date;
    }

    /**
     * Turns a schedule time such as "25:10:00", where hours past 23 mean the early hours of the
     * next day, into a moment on date's day. The string must start with a two-digit hour;
     * "9:00:00" makes parseInt throw NumberFormatException.
     */
    public static Date dateWithDateAndTimeString(Date date, String time){

        // Split the hour part from the rest of the time string
        String hourString = time.substring(0,2);
        String restString = time.substring(2, time.length());

        int addDays = 0;
        int hour = Integer.parseInt(hourString);
        // An hour of 24 or more marks a time after midnight, so addDays moves the day forward by
        // one.
        if(hour > 23){
            Log.d(TAG,"OVER: " + hour);
            hour -= 24;
            addDays = 1;
        }

        // Build the final string
        String newTime = hourString + restString;
        Date newTimeDate = timeDateOfString(newTime);
        Date finalDate = dateFromDayAndTime(addDaysToDate(date, addDays),newTimeDate);
        return finalDate;
    }

    public static String timeStringOfDay(Date date){
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss",Locale.US);

        return dateFormat.format(date);
    }

    /**
     * Hours before 6 are counted past 24, so 01:05:09 becomes "25:05:09", the form
     * dateWithDateAndTimeString reads back as the next day. 06:07:08 stays "06:07:08".
     */
    public static String databaseTimeStringOfDay(Date date){

        int hours = hoursOfDate(date);
        int minutes = minutesOfDate(date);
        int seconds = secondsOfDate(date);

        // After midnight
        if(hours < 6){
            hours += 24;
        }

        String hoursString = hours + "";
        if(hours < 10){
            hoursString = "0" + hoursString;
        }
        String minutesString = minutes + "";
        if(minutes < 10){
            minutesString = "0" + minutesString;
        }
        String secondsString = seconds + "";
        if(seconds < 10){
            secondsString = "0" + secondsString;
        }

        // Build the final string
        String newTimeString = hoursString + ":" + minutesString + ":" + secondsString;
        return newTimeString;
    }

    /**
     * Takes the hours, minutes, seconds and milliseconds from time, and the year, month and day
     * from day.
     */
    public static Date dateFromDayAndTime(Date day, Date time) {
        Calendar calDate = Calendar.getInstance(Locale.US);
        calDate.setTime(day);
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(time);
        cal.set(Calendar.DAY_OF_MONTH, calDate.get(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.MONTH, calDate.get(Calendar.MONTH));
        cal.set(Calendar.YEAR, calDate.get(Calendar.YEAR));
        return cal.getTime();
    }

    /**
     * days may be negative. Calendar.add carries over month and year ends, so adding 1 to the last
     * day of a month gives the first of the next.
     */
    public static Date addDaysToDate(Date date, int days){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    public static int hoursOfDate(Date date) {
        Calendar calDate = Calendar.getInstance(Locale.US);
        calDate.setTime(date);
        return calDate.get(Calendar.HOUR_OF_DAY);
    }

    public static int minutesOfDate(Date date) {
        Calendar calDate = Calendar.getInstance(Locale.US);
        calDate.setTime(date);
        return calDate.get(Calendar.MINUTE);
    }

    public static int secondsOfDate(Date date) {
        Calendar calDate = Calendar.getInstance(Locale.US);
        calDate.setTime(date);
        return calDate.get(Calendar.SECOND);
    }


    /**
     * Returns a mutable copy of bitmap with white text near the top, centred horizontally. Text
     * size is 12 density units, so a density of 2 gives 24 pixels.
     */
    public static Bitmap drawTextToBitmap(Context context,  Bitmap bitmap, String text) {
        Resources resources = context.getResources();
        float scale = resources.getDisplayMetrics().density;

        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if(bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable, so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // text size in pixels
        paint.setTextSize((int) (12 * scale));

        // draw text to the Canvas center
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // For example, a 100-pixel bitmap and 40-pixel text give x = 30; text wider than the
        // bitmap gives a negative x.
        int x = (bitmap.getWidth() - bounds.width())/2;
        int y = 0;

        // drawText takes y as the baseline, so placing it one text size down keeps the letters
        // inside the top edge.
        canvas.drawText(text, x, y + paint.getTextSize(), paint);

        return bitmap;
    }
}
