package com.landatra.umassbustrack.tools;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every calendar read and write uses America/New_York, regardless of the device zone. Example:
 * 2017-03-01 03:00 UTC reads as hour 22 on Feb 28.
 */
public class GGDate extends Date
{
    final static String TAG = "GGDate";

    //Empty Constructor
    public GGDate()
    {
        super();  //!< use same behavior as Date
    }

    // GGDate erweitert Date um viele hilfreiche Funktionen.
    public GGDate(Date d)
    {
        // Copies the instant of d. A null d throws NullPointerException.
        super();
        this.setDate(d);
    }

    public GGDate(long l)
    {
        super(l);
    }

    /**
     * Liefert das Jahr des Datums (Gregorianischer Kalender)
     * <p>
     * @return Jahr (4-stellig, z.B.: 2016)
     */
    public int getCalenderYear()
    {
        Calendar calDate = Calendar.getInstance(Locale.US);
        calDate.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        calDate.setTime(this);
        return calDate.get(Calendar.YEAR);
    }

    /**
     * Liefert den Monat des Datums (Gregorianischer Kalender)
     * <p>
     * @return Monat (Januar = 1,..., Dezember = 12)
     */
    public int getCalenderMonth()
    {
        Calendar calDate = Calendar.getInstance(Locale.US);
        calDate.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        calDate.setTime(this);
        return calDate.get(Calendar.MONTH) + 1;
    }

    /**
     * Liefert den Tag des Datums (Gregorianischer Kalender)
     * <p>
     * @return Tag (z.B.: 1,2,3,5,.., 30)
     */
    public int getCalenderDay()
    {
        Calendar calDate = Calendar.getInstance(Locale.US);
        calDate.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        calDate.setTime(this);
        return calDate.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Liefert die Stunde des Datums (Gregorianischer Kalender)
     * <p>
     * @return Stunde (z.B.: 0,1,2,5,.., 12, ..., 23)
     */
    public int getCalenderHours()
    {
        Calendar calDate = Calendar.getInstance(Locale.US);
        calDate.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        calDate.setTime(this);
        return calDate.get(Calendar.HOUR_OF_DAY);
    }
    /**
     * Liefert die Minuten (0-59) des Datums (Gregorianischer Kalender)
     * <p>
     * @return Minuten (z.B.: 0,1,2,5,.., 10, ..., 59)
     */
    public int getCalenderMinutes()
    {
        Calendar calDate = Calendar.getInstance(Locale.US);
        calDate.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        calDate.setTime(this);
        return calDate.get(Calendar.MINUTE);
    }

    public int getCalenderSeconds()
    {
        Calendar calDate = Calendar.getInstance(Locale.US);
        calDate.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        calDate.setTime(this);
        return calDate.get(Calendar.SECOND);
    }

    /**
     * Changes and returns this. The service day begins at 06:00, so times before six belong to the
     * previous day. Example: May 10 03:30 becomes May 9 06:00:00.
     */
    public GGDate getGTFSScheduleDate()
    {
        int hour = this.getCalenderHours();

        if(hour < 6)
            this.addDays(-1);

        this.setTime(6,0,0);

        return this;
    }

    /**
     * Hours above 23 roll into following days, as GTFS times do. Example: 26:15:00 gives the next
     * day at 02:15:00.
     */
    public void setTime(int hour, int minute, int seconds)
    {
        int hourCounter = 0;
        while(hour > 23) {
            hour = hour - 24;
            hourCounter++;
        }

        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        cal.setTime(this); //Copy Date to Calendar
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, seconds);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH,hourCounter);
        this.setTime(cal.getTime().getTime()); // Copy Calendar to date
    }

    public void setTimeOfDate(Date timeHolder)
    {
        if (timeHolder == null)
            return;
        GGDate time = new GGDate(timeHolder);

        int hour =      time.getCalenderHours();
        int minute =    time.getCalenderMinutes();
        int seconds =   time.getCalenderSeconds();

        this.setTime(hour,minute,seconds);
    }

    /**
     * Expects fixed positions "HH:MM:SS". "7:05:00" misparses, and shorter strings throw
     * StringIndexOutOfBoundsException. Hours past 23, e.g. "25:10:00", pass through to the
     * rollover.
     */
    public void setTime(String string)
    {
        int hours = Integer.parseInt(string.substring(0,2));
        int minutes = Integer.parseInt(string.substring(3,5));
        int seconds = Integer.parseInt(string.substring(6,8));

        this.setTime(hours,minutes,seconds);
    }

    /**
     * Keeps this time of day and takes the New York calendar date of dateHolder. Null is ignored.
     */
    public void setDateOfDate(Date dateHolder)
    {
        if (dateHolder == null)
            return;
        GGDate date = new GGDate(dateHolder);

        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        cal.setTime(this); //Copy Date to Calendar

        cal.set(Calendar.DAY_OF_MONTH,date.getCalenderDay());
        cal.set(Calendar.MONTH,date.getCalenderMonth() - 1);
        cal.set(Calendar.YEAR,date.getCalenderYear());

        this.setTime(cal.getTime().getTime()); // Copy Calendar to date
    }



    /**
     * A null date throws NullPointerException.
     */
    public void setDate(Date date)
    {
        this.setTime(date.getTime());
    }

    /**
     * Set new Date in YYYY-MM-DD format
     * @param day Day (e.g. 1,2,3,..,31)
     * @param month Month (e.g. 1 = January, 2 = February, 3 = March,.., 12 = December)
     * @param year Year (e.g. 2017)
     */
    public void setDate(int year, int month, int day)
    {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        cal.setTime(this); //Copy Date to Calendar

        cal.set(Calendar.DAY_OF_MONTH,day);
        cal.set(Calendar.MONTH,month - 1);
        cal.set(Calendar.YEAR,year);

        this.setTime(cal.getTime().getTime()); // Copy Calendar to date
    }

    public void setDay(int day)
    {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        cal.setTime(this); //Copy Date to Calendar
        cal.set(Calendar.DAY_OF_MONTH,day);
        this.setTime(cal.getTime().getTime()); // Copy Calendar to date
    }

    public void setCalenderMonth(int month)
    {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        cal.setTime(this); //Copy Date to Calendar
        cal.set(Calendar.MONTH,month - 1);
        this.setTime(cal.getTime().getTime()); // Copy Calendar to date
    }

    public void setCalendarYear(int year)
    {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        cal.setTime(this); //Copy Date to Calendar
        cal.set(Calendar.YEAR,year);
        this.setTime(cal.getTime().getTime()); // Copy Calendar to date
    }

    /**
     * Addiert die angegebene Anzahl zum Datum hinzu
     * Bei negativen Werten wird das Datum subtrahiert
     * @param daysOffset Anzahl an Tage
     */
    public void addDays(int daysOffset)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        c.setTime(this);
        c.add(Calendar.DATE,daysOffset);
        this.setTime(c.getTime().getTime());
    }
    public void addHours(int hoursOffset)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        c.setTime(this);
        c.add(Calendar.HOUR,hoursOffset);
        this.setTime(c.getTime().getTime());
    }
    public void addMinutes(int minutesOffset)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        c.setTime(this);
        c.add(Calendar.MINUTE,minutesOffset);
        this.setTime(c.getTime().getTime());
    }

    /**
     * The pattern is chosen by the presence of '-' and ':'. A time-only string lands on 1970-01-01
     * in New York. A string with neither throws ParseException at offset 0.
     */
    public void parseString(String string) throws ParseException {

        SimpleDateFormat df;

        if(string.contains("-") && string.contains(":")) //DateTime
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        else if(string.contains("-") == false && string.contains(":")) // Time
            df = new SimpleDateFormat("HH:mm:ss", Locale.US);
        else if(string.contains("-") && string.contains(":") == false) // Date
            df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        else
            throw new ParseException("String could not be parsed",0);

        df.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        this.setTime(df.parse(string).getTime());
    }

    //! Konvertiert das GGDate in einen String YYYY-MM-DD HH:MM:SS
    public String toDateTimeString()
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        String dateString = formatter.format(this);
        return dateString;
    }

    //! Konvertiert das GGDate in einen String YYYY-MM-DD
    public String toDateString()
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        String dateString = formatter.format(this);
        return dateString;
    }

    //! Konvertiert das GGDate in einen String HH:MM:SS
    public String toTimeString()
    {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        String dateString = formatter.format(this);
        return dateString;
    }

    //! Konvertiert das GGDate in einen String im gewünschten Format (z.B. DateFormat.SHORT)
    public String toLocaleDateString(int style)
    {
        DateFormat df = DateFormat.getDateInstance(style, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        String stringDate = df.format(this);
        return stringDate;
    }

    //! Konvertiert das GGDate in einen String im gewünschten Format (z.B. DateFormat.SHORT)
    public String toLocaleTimeString(int style)
    {
        DateFormat df = DateFormat.getTimeInstance(style, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        String stringTime = df.format(this);
        return stringTime;
    }

    //! Konvertiert String in GTFS Format (Problem bei den Stunden, sind nicht mit 00 am Anfang, sondern bis 29)
    public String toGTFSTimeString()
    {
        String hours = "";
        String minutes = "";
        String seconds = "";

        int iHours = this.getCalenderHours();
        int iMinutes = this.getCalenderMinutes();
        int iSeconds = this.getCalenderSeconds();

        if(iHours < 6)
            iHours += 24;

        // Stunden:
        hours += iHours;
        if(iHours < 10)
            hours = "0"+hours;

        // Minuten:
        minutes += iMinutes;
        if(iMinutes < 10)
            minutes = "0"+minutes;

        //Sekunden
        seconds += iSeconds;
        if(iSeconds < 10)
            seconds = "0"+seconds;


        return hours+":"+minutes+":"+seconds;
    }

    //! GTFS beginnt die Zeit bei den Nachtlinien um 0:00 Uhr einzurechnen, für ein Tag zurückspringen, also -1
    public String toGTFSDayString()
    {
        // A copy steps back, so this date stays as it is.
        GGDate day = new GGDate(this);
        if(day.getCalenderHours() < 6)
            day.addDays(-1);

        return day.toDateString();
    }

    public String toWeekString()
    {
        // EEEE with Locale.US gives the full English weekday name, e.g. "Monday".
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        String dateString = formatter.format(this);
        return dateString;
    }

    /**
     * The current time is shifted back four hours before comparing dates, both in New York.
     * Example: at 02:00 on May 10, a date on May 9 counts as today.
     */
    public boolean isToday()
    {
        GGDate myDate = new GGDate();

        Calendar calMyDate = Calendar.getInstance(Locale.US);
        calMyDate.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        calMyDate.setTime(this);

        myDate.addHours(-4);

        int year = calMyDate.get(Calendar.YEAR);
        int month = calMyDate.get(Calendar.MONTH) + 1;
        int day = calMyDate.get(Calendar.DAY_OF_MONTH);

        if((myDate.getCalenderYear() == year) && (myDate.getCalenderMonth() == month) && (day == myDate.getCalenderDay()))
            return true;
        else
            return false;
    }
}
