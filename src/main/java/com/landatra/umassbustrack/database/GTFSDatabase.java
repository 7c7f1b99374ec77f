/*
 * Reads a prebuilt GTFS transit SQLite file and turns its rows into Stop, Route, Trip, StopTime
 * and Shape objects. Each query method runs a raw SQL query on the calling thread, builds the
 * model objects and sends an Analytics timing hit. Each matching load...InBackground wrapper runs
 * that query on a new thread and posts the result through a Handler made on the calling thread,
 * which then calls the delegate. openDatabase must run before any query, because the queries read
 * the gtfsDatabase field directly. Stops and routes are cached in fields once loaded, and trip
 * queries first resolve the service ids active on a day from calendar and calendar_dates.
 */
package com.landatra.umassbustrack.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;

import com.landatra.umassbustrack.gtfs.Route;
import com.landatra.umassbustrack.gtfs.Routes;
import com.landatra.umassbustrack.gtfs.Shape;
import com.landatra.umassbustrack.gtfs.Shapes;
import com.landatra.umassbustrack.gtfs.Stop;
import com.landatra.umassbustrack.gtfs.StopTime;
import com.landatra.umassbustrack.gtfs.StopTimes;
import com.landatra.umassbustrack.gtfs.Stops;
import com.landatra.umassbustrack.gtfs.Trip;
import com.landatra.umassbustrack.gtfs.Trips;
import com.landatra.umassbustrack.system.App;
import com.landatra.umassbustrack.tools.GGDate;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Although this extends SQLiteOpenHelper, every query goes through gtfsDatabase, which
 * openDatabase opens from gtfsDatabaseFile by path, and not through the helper's own database.
 */
public class GTFSDatabase extends SQLiteOpenHelper {

	/**
	 * Passed to the helper constructor with version 1; the file that is actually queried is
	 * gtfsDatabaseFile.
	 */
	static final String DB_NAME = "pvta-gtfs.sqlite";
	private File gtfsDatabaseFile;
	/**
	 * Null until openDatabase runs; shared by every query method, including those started on
	 * background threads.
	 */
	private SQLiteDatabase gtfsDatabase;
	private final Context context;
	
	static final String TAG = "GTFSDatabase";
	
	/**
	 * Singleton that supplies the lists of UMass and favorite stop ids used when building Stop
	 * objects.
	 */
	private App app = null;
	
	/**
	 * Cache of all stops, null until loaded; the background loader or getStopByID fills it.
	 * getStopTimesForTrips looks stops up here.
	 */
	private Stops stops = null;
	/**
	 * Cache of all routes, null until loaded by loadAllRoutesInBackground or lazily by
	 * getStopTimes.
	 */
	private Routes routes = null;
	
	public GTFSDatabase(Context context, File databaseFile) {
		super(context, DB_NAME, null, 1);
		this.app = App.getInstance();
		this.context = context;
		this.gtfsDatabaseFile = databaseFile;
		// loadedTrips starts empty and gains every trip found by getStopTimes over the life of
		// this object.
		this.loadedTrips = new Trips();
	}
	
	/**
	 * Nothing creates tables here, so the queried tables must already exist in the database file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * False both when no file was given and when the file is not present on disk.
	 */
	public boolean databaseExists() {
		return (gtfsDatabaseFile != null && gtfsDatabaseFile.exists());
	}
	
	/**
	 * Reuses the current handle while it is open and otherwise opens the file read-write, so
	 * calling it again after closeDatabse reopens the file.
	 */
	public SQLiteDatabase openDatabase() {
		String myPath = this.gtfsDatabaseFile.getAbsolutePath();
		if(gtfsDatabase == null || !(gtfsDatabase.isOpen())) {
			gtfsDatabase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
		}
		return gtfsDatabase;
	}
	
	/**
	 * Closes the direct handle first and then the helper; the field keeps the closed handle, and
	 * openDatabase replaces it because isOpen is false.
	 */
	public void closeDatabse() {
		if(gtfsDatabase != null) {
			gtfsDatabase.close();
		}
	    super.close();
	}
	
	/**
	 * Fetched from App on each call; loadAllStops calls this once per row.
	 */
	public ArrayList<Integer> getUmassStops() {
		return app.loadUmassStops();
	}
	
	public ArrayList<Integer> getFavoriteStops() {
		return app.loadFavoriteStops();
	}
	
	/**
	 * With stops cached, the delegate is called at once on the calling thread. Otherwise the stops
	 * load on a new thread, and both the cache write and the callback are posted back to the
	 * calling thread. A null delegate makes this do nothing. Two calls made before the first load
	 * finishes each start a load, and the later callback overwrites the cache.
	 */
	public void loadAllStopsInBackground(final GTFSDatabaseStopsInterface delegate) {
		if(delegate != null) {
			if(stops != null) {
				Log.d(TAG, "loadAllStopsInBackground already loaded");
				delegate.databaseDidLoadAllStops(this, stops);
			} else {
				// A Handler built without arguments binds to the calling thread's Looper, so the
				// caller must be on a thread that has one, such as the main thread.
				final Handler handler = new Handler();
				final GTFSDatabase database = this;
				final GTFSDatabaseStopsInterface stopsDelegate = delegate;
				Runnable loadStops = new Runnable() {
					@Override
					public void run() {
						final Stops loadedStops = loadAllStops();
						
						Runnable stopsLoaded = new Runnable() {
							@Override
							public void run() {
								// The cache is set on the handler's thread, before the delegate
								// sees the result, so getStops returns it from inside the
								// callback.
								stops = loadedStops;
								stopsDelegate.databaseDidLoadAllStops(database, loadedStops);
							}
						};
						handler.post(stopsLoaded);
					}
				};
				Thread background = new Thread(loadStops);
			    background.start();
			}
		}
	}
	
	/**
	 * Builds a fresh Stops from every row of the stops table without touching the stops field. For
	 * example, stop_id "71" is parsed to 71 and checked against the UMass and favorite id lists.
	 */
	public Stops loadAllStops() {
		Stops stops = new Stops();
		
		// Uses the field directly; openDatabase must have run first.
		SQLiteDatabase db = gtfsDatabase;
		String selectQuery = "SELECT * FROM stops";
		Date startLoadDate = new Date();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if(cursor.moveToFirst()) {
			do {
				String stop_id = cursor.getString(cursor.getColumnIndex("stop_id"));
				String stop_name = cursor.getString(cursor.getColumnIndex("stop_name"));
				String sLat = cursor.getString(cursor.getColumnIndex("stop_lat"));
				// Coordinates are read as text and parsed to float, so non-numeric text throws
				// NumberFormatException.
				float lat = Float.parseFloat(sLat);
				String sLon = cursor.getString(cursor.getColumnIndex("stop_lon"));
				float lon = Float.parseFloat(sLon);
				
				// Each stop_id must parse as an int, because the UMass and favorite lists hold
				// Integers; both lists are fetched again for every row.
				boolean umass = getUmassStops().contains(Integer.parseInt(stop_id));
				Stop aStop = new Stop(stop_id, stop_name, umass, lat, lon);
				aStop.setFavorite(getFavoriteStops().contains(Integer.parseInt(stop_id)));
				stops.addStop(aStop);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		Date endLoadDate = new Date();
		// Difference of two millisecond timestamps; Math.ceil of this whole number returns the
		// same value.
		long loadTime = (long) Math.ceil(endLoadDate.getTime() - startLoadDate.getTime());
                
        // Send a timing hit to Google Analytics.
        EasyTracker tracker = EasyTracker.getInstance(context);
        tracker.send(MapBuilder
            .createTiming("database_load_time",       // Timing category (required)
                loadTime,           				 // Timing interval in milliseconds (required)
                "loadAllStops",  	 				// Timing name
                null)
            .build()
        );
		
		return stops;
	}
	
	/**
	 * Returns the cache as is, which is null until a load has finished.
	 */
	public Stops getStops() {
		return this.stops;
	}
	
	/**
	 * Loads all stops synchronously on the calling thread the first time, then answers from the
	 * cache.
	 */
	public Stop getStopByID(String stopID) {
		if(stops == null) {
			this.stops = loadAllStops();
		}
		return this.stops.getStop(stopID);
	}
	
	/**
	 * Same pattern as loadAllStopsInBackground: immediate callback when cached, otherwise a new
	 * thread whose result setRoutes stores on the caller's thread before the delegate runs.
	 */
	public void loadAllRoutesInBackground(final GTFSDatabaseRoutesInterface delegate) {
		Log.d(TAG, "loadAllRoutesInBackground");
		if(delegate != null) {
			Log.d(TAG, "loadAllRoutesInBackground 1");
			if(routes != null) {
				Log.d(TAG, "loadAllRoutesInBackground already loaded");
				delegate.databaseDidLoadAllRoutes(this, routes);
			} else {
				final Handler handler = new Handler();
				final GTFSDatabase database = this;
				final GTFSDatabaseRoutesInterface routesDelegate = delegate;
				Runnable loadRoutes = new Runnable() {
					@Override
					public void run() {
						final Routes loadedRoutes = getAllRoutes();
						Log.d(TAG, "loadAllRoutesInBackground loaded");
						Runnable routesLoaded = new Runnable() {
							@Override
							public void run() {
								Log.d(TAG, "loadAllRoutesInBackground saved");
								setRoutes(loadedRoutes);
								Log.d(TAG, "loadAllRoutesInBackground GO");
								routesDelegate.databaseDidLoadAllRoutes(database, loadedRoutes);
							}
						};
						handler.post(routesLoaded);
					}
				};
				Thread background = new Thread(loadRoutes);
				background.start();
			}
		}
	}
	
	public Routes getRoutes() {
		return this.routes;
	}
	
	/**
	 * Null when routes have not been loaded yet; otherwise whatever Routes.getRoute returns for
	 * the id.
	 */
	public Route getRoute(String routeID) {
		return this.routes == null ? null : this.routes.getRoute(routeID);
	}
	
	/**
	 * Logs routes.count(), so the argument must not be null; getAllRoutes always returns a new
	 * Routes.
	 */
	private void setRoutes(Routes routes) {
		Log.d(TAG, "setRoutes: " + routes);
		Log.d(TAG, "setRoutes: #" + routes.count());
		this.routes = routes;
	}
	
	/**
	 * Builds a fresh Routes from every row of the routes table; route_type is read as an int and
	 * the other columns as strings. The routes field is left unchanged.
	 */
	public Routes getAllRoutes() {
		Routes routes = new Routes();
		
		SQLiteDatabase db = gtfsDatabase;
		String selectQuery = "SELECT * FROM routes";
		Date startLoadDate = new Date();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if(cursor.moveToFirst()) {
			do {
				String routeID = cursor.getString(cursor.getColumnIndex("route_id"));
				String routeName = cursor.getString(cursor.getColumnIndex("route_short_name"));
				String longName = cursor.getString(cursor.getColumnIndex("route_long_name"));
				String desc = cursor.getString(cursor.getColumnIndex("route_desc"));
				int type = cursor.getInt(cursor.getColumnIndex("route_type"));
				
				Route route = new Route(routeID, routeName, longName, desc, type);
				routes.addRoute(route);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		Date endLoadDate = new Date();
		long loadTime = (long) Math.ceil(endLoadDate.getTime() - startLoadDate.getTime());
                
        // Send a timing hit to Google Analytics.
        EasyTracker tracker = EasyTracker.getInstance(context);
        tracker.send(MapBuilder
            .createTiming("database_load_time",       // Timing category (required)
                loadTime,           				 // Timing interval in milliseconds (required)
                "getAllRoutes",  	 				// Timing name
                null)
            .build()
        );
		
		return routes;
	}
	
	/**
	 * No cache: every call starts a thread, and the result goes to the delegate together with the
	 * stop and date it was asked for. A null delegate makes this do nothing.
	 */
	public void loadStopTimesInBackground(final Stop stop, final Date date, final GTFSDatabaseStopTimesInterface delegate) {
		if(delegate != null) {
			final Stop aStop = stop;
			final Date selectedDate = date;
			final Handler handler = new Handler();
			final GTFSDatabase database = this;
			final GTFSDatabaseStopTimesInterface stopTimesDelegate = delegate;
			Runnable loadStops = new Runnable() {
				@Override
				public void run() {
					final StopTimes loadedStops = getStopTimes(aStop, selectedDate);
					
					Runnable stopsLoaded = new Runnable() {
						@Override
						public void run() {
							stopTimesDelegate.databaseDidLoadStopTimes(database, loadedStops, aStop, selectedDate);
						}
					};
					handler.post(stopsLoaded);
				}
			};
			Thread background = new Thread(loadStops);
		    background.start();
		}
	}
	
	/**
	 * Finds every stop_time at this stop on trips whose service runs on date. The service ids are
	 * taken for date itself, while getTrips uses getGTFSScheduleDate. Rows of the same trip merge
	 * into one Trip in the local trips, and each Trip is also added to loadedTrips. When called
	 * from loadStopTimesInBackground, all of this, including a lazy routes load, runs on the
	 * background thread.
	 */
	public StopTimes getStopTimes(Stop stop, Date date) {
		StopTimes stopTimes = new StopTimes(stop);
		ArrayList<String> services = loadServiceIDsForDay(date);
		// The ids become a quoted, comma-separated list for the IN clause below.
		String serviceIDs = convertStringArrayToString(services);
		GGDate day = new GGDate(date);
		Log.d(TAG, "Day: " + day);
		
		Trips trips = new Trips();
		
		SQLiteDatabase db = gtfsDatabase;
		
		// The join yields one row per visit of a trip to this stop, carrying both trip and
		// stop_time columns.
		String selectQuery = "SELECT * FROM trips "
				+ "INNER JOIN stop_times ON trips.trip_id = stop_times.trip_id "
				+ "WHERE trips.service_id in (" + serviceIDs + ") "
				+ "AND stop_times.stop_id = " + stop.getStopID();
    	Log.d(TAG, "Query: " + selectQuery);
    	
    	Date startLoadDate = new Date();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if(cursor.moveToFirst()) {
			do {
				String tripId = cursor.getString(cursor.getColumnIndex("trip_id"));
				String shapeID = cursor.getString(cursor.getColumnIndex("shape_id"));
				String routeID = cursor.getString(cursor.getColumnIndex("route_id"));
				String blockID = cursor.getString(cursor.getColumnIndex("block_id"));
				String headsign = cursor.getString(cursor.getColumnIndex("trip_headsign"));
				
				String stopID = cursor.getString(cursor.getColumnIndex("stop_id"));
				String aTime = cursor.getString(cursor.getColumnIndex("arrival_time"));
				// Each time starts as a copy of day and then takes the time-of-day string from the
				// row.
				GGDate arrivalTime = new GGDate(day);
				arrivalTime.setTime(aTime);
				String dTime = cursor.getString(cursor.getColumnIndex("departure_time"));
				GGDate departureTime = new GGDate(day);
				departureTime.setTime(dTime);
				String sStopSequence = cursor.getString(cursor.getColumnIndex("stop_sequence"));
				int stopSequence = Integer.parseInt(sStopSequence);
				
				StopTime aStopTime = new StopTime("", stopID, routeID, blockID, arrivalTime, departureTime, headsign, stopSequence);
				aStopTime.setStop(stop);
				
				// A trip that passes this stop more than once gives several rows. The first row
				// creates its Trip, and later rows append to the same object.
				Trip aTrip = trips.getTrip(tripId);
				if(aTrip == null) {
					aTrip = new Trip(tripId, routeID, shapeID, headsign, day);
					
					// Routes are loaded on first need so that each new Trip can be linked to its
					// Route; a route id missing from the table leaves the Trip's route null.
					if(routes == null) {
						setRoutes(getAllRoutes());
					}
					Route r = getRoute(routeID);
					
					aTrip.setRoute(r);
					aTrip.setBlockID(blockID);
				}
				
				aTrip.addStop(stop);
				aTrip.addStopTime(aStopTime);
				trips.addTrip(aTrip);
				
				aStopTime.setTrip(aTrip);
				
				stopTimes.addStopTime(aStopTime);
				// loadedTrips is never cleared in this class, so it keeps trips from every earlier
				// call.
				loadedTrips.addTrip(aTrip);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		Date endLoadDate = new Date();
		long loadTime = (long) Math.ceil(endLoadDate.getTime() - startLoadDate.getTime());
                
        // Send a timing hit to Google Analytics.
        EasyTracker tracker = EasyTracker.getInstance(context);
        tracker.send(MapBuilder
            .createTiming("database_load_time",       // Timing category (required)
                loadTime,           				 // Timing interval in milliseconds (required)
                "getStopTimes",  	 			    // Timing name
                stop.getStopID() + "(" + day.toDateString() + ")")
            .build()
        );
		
		return stopTimes;
	}
	
	/**
	 * Trips seen by getStopTimes since construction, shared through getLoadedTrips.
	 */
	private Trips loadedTrips;
	
	public Trips getLoadedTrips() {
		return this.loadedTrips;
	}
	
	/**
	 * No cache: each call runs getTrips(route, date) on a new thread and posts the result, with
	 * the route and date it was asked for, to the delegate on the calling thread.
	 */
	public void loadAllTripsInBackground(final Route route, final Date date, final GTFSDatabaseTripsInterface delegate) {
		final Handler handler = new Handler();
		final GTFSDatabaseTripsInterface tripsDelegate = delegate;
		final Route selectedRoute = route;
		final Date selectedDate = date;
		final GTFSDatabase database = this;
		Runnable loadTrips = new Runnable() {
			@Override
			public void run() {
				final Trips loadedTrips = getTrips(selectedRoute, selectedDate);
				
				Runnable tripsLoaded = new Runnable() {
					@Override
					public void run() {
						tripsDelegate.databaseDidLoadTrips(database, loadedTrips, selectedRoute, selectedDate);
					}
				};
				handler.post(tripsLoaded);
			}
		};
		Thread background = new Thread(loadTrips);
	    background.start();	
	}
	
	/**
	 * Lists a route's trips on the services active for the schedule date of date. The filter
	 * stop_sequence = 1 keeps only each trip's first stop, so first and last arrival are both set
	 * to that stop's arrival time. Each Trip is also added to the Route passed in, so repeated
	 * calls keep adding to it.
	 */
	public Trips getTrips(Route route, Date date) {
		Trips trips = new Trips();
		
		// The schedule date picks the services, and the arrival times below are placed on it.
		Date sDate = new GGDate(date).getGTFSScheduleDate();
		Log.d(TAG, "ScheduleDate: " + sDate);
		
		ArrayList<String> services = loadServiceIDsForDay(sDate);
		String serviceIDs = convertStringArrayToString(services);
		
		SQLiteDatabase db = gtfsDatabase;
		
		String selectQuery = "SELECT * FROM trips "
				+ "INNER JOIN stop_times ON trips.trip_id = stop_times.trip_id "
				+ "WHERE trips.service_id IN (" + serviceIDs + ") "
				+ "AND trips.route_id = " + route.getRouteID() + " AND stop_times.stop_sequence = 1";
    	Log.d(TAG, "Query: " + selectQuery);
    	
    	Date startLoadDate = new Date();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if(cursor.moveToFirst()) {
			do {
				String blockID = cursor.getString(cursor.getColumnIndex("block_id"));
				String routeID = cursor.getString(cursor.getColumnIndex("route_id"));
				String tripID = cursor.getString(cursor.getColumnIndex("trip_id"));
				String headsign = cursor.getString(cursor.getColumnIndex("trip_headsign"));
				String shapeID = cursor.getString(cursor.getColumnIndex("shape_id"));
				
				String aTime = cursor.getString(cursor.getColumnIndex("arrival_time"));
				// The time of day is placed on the schedule date sDate, for which the services
				// above were chosen.
				GGDate arrivalTime = new GGDate(sDate);
				arrivalTime.setTime(aTime);
				
				Trip trip = new Trip(tripID, routeID, shapeID, headsign, arrivalTime);
				trip.setBlockID(blockID);
				trip.setRoute(route);
				trip.setFirstArrivalTime(arrivalTime);
				trip.setLastArrivalTime(arrivalTime);
				
				trips.addTrip(trip);
				route.addTrip(trip);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		Date endLoadDate = new Date();
		long loadTime = (long) Math.ceil(endLoadDate.getTime() - startLoadDate.getTime());
                
        // Send a timing hit to Google Analytics.
        EasyTracker tracker = EasyTracker.getInstance(context);
        tracker.send(MapBuilder
            .createTiming("database_load_time",       // Timing category (required)
                loadTime,           				 // Timing interval in milliseconds (required)
                "getTripsByRouteForDate",  	 			// Timing name
                new GGDate(sDate).toDateString())
            .build()
        );
		
		return trips;
	}
	
	/**
	 * Background wrapper for the time-window getTrips; the delegate gets the route, from and until
	 * it was asked for.
	 */
	public void loadAllTripsInBackground(final Route route, final Date from, final Date until, final GTFSDatabaseTripsInterface delegate) {
		final Handler handler = new Handler();
		final GTFSDatabaseTripsInterface tripsDelegate = delegate;
		final Route selectedRoute = route;
		final Date selectedFrom = from;
		final Date selectedUntil = until;
		final GTFSDatabase database = this;
		Runnable loadTrips = new Runnable() {
			@Override
			public void run() {
				final Trips loadedTrips = getTrips(selectedRoute, selectedFrom, selectedUntil);
				
				Runnable tripsLoaded = new Runnable() {
					@Override
					public void run() {
						tripsDelegate.databaseDidLoadTrips(database, loadedTrips, selectedRoute, selectedFrom, selectedUntil);
					}
				};
				handler.post(tripsLoaded);
			}
		};
		Thread background = new Thread(loadTrips);
	    background.start();	
	}
	
	/**
	 * Like getTrips(route, date), but keeps only trips whose first stop arrives in the window
	 * (from, until], and returns null for a null route. The times are compared as text, so the
	 * order holds only when both sides share one zero-padded format. For example, with 08:00:00 to
	 * 09:00:00, a trip starting at 08:00:00 is left out and one at 09:00:00 is kept.
	 */
	public Trips getTrips(Route route, Date from, Date until) {
		Trips trips;
		
		if(route == null) {
			trips = null;
		} else {
			trips = new Trips();
			
			GGDate newFrom = new GGDate(from);
			GGDate newUntil = new GGDate(until);
			String newFromStr = newFrom.toGTFSTimeString();
			String newUntilStr = newUntil.toGTFSTimeString();
			
			Log.d(TAG, "New From: " + newFromStr);
			Log.d(TAG, "New Until: " + newUntilStr);
			
			// Services are chosen by the schedule date of from alone; until only bounds the time
			// of day.
			Date sDate = newFrom.getGTFSScheduleDate();
			Log.d(TAG, "ScheduleDate: " + sDate);
			
			ArrayList<String> services = loadServiceIDsForDay(sDate);
			String serviceIDs = convertStringArrayToString(services);
			
			SQLiteDatabase db = gtfsDatabase;
			
			// GROUP BY trip_id gives each trip at most one row.
			String selectQuery = "SELECT * FROM trips "
					+ "INNER JOIN stop_times ON trips.trip_id = stop_times.trip_id "
					+ "WHERE trips.service_id IN (" + serviceIDs + ") "
					+ "AND stop_times.arrival_time > '" + newFromStr + "' AND stop_times.arrival_time <= '" + newUntilStr + "' "
					+ "AND trips.route_id = " + route.getRouteID() + " AND stop_times.stop_sequence = 1 "
					+ "GROUP BY trips.trip_id ORDER BY stop_times.trip_id";
	    	Log.d(TAG, "Query: " + selectQuery);
	    	
	    	Date startLoadDate = new Date();
			Cursor cursor = db.rawQuery(selectQuery, null);
			
			if(cursor.moveToFirst()) {
				do {
					String blockID = cursor.getString(cursor.getColumnIndex("block_id"));
					String routeID = cursor.getString(cursor.getColumnIndex("route_id"));
					String tripID = cursor.getString(cursor.getColumnIndex("trip_id"));
					String headsign = cursor.getString(cursor.getColumnIndex("trip_headsign"));
					String shapeID = cursor.getString(cursor.getColumnIndex("shape_id"));
					
					String aTime = cursor.getString(cursor.getColumnIndex("arrival_time"));
					GGDate arrivalTime = new GGDate(sDate);
					arrivalTime.setTime(aTime);
					
					// The Trip is dated with from, while its first and last arrival use the row's
					// time on the schedule date.
					Trip trip = new Trip(tripID, routeID, shapeID, headsign, from);
					trip.setBlockID(blockID);
					trip.setRoute(route);
					trip.setFirstArrivalTime(arrivalTime);
					trip.setLastArrivalTime(arrivalTime);
					
					trips.addTrip(trip);
					route.addTrip(trip);
				} while (cursor.moveToNext());
			}
			cursor.close();
			
			Date endLoadDate = new Date();
			long loadTime = (long) Math.ceil(endLoadDate.getTime() - startLoadDate.getTime());
	                
	        // Send a timing hit to Google Analytics.
	        EasyTracker tracker = EasyTracker.getInstance(context);
	        tracker.send(MapBuilder
	            .createTiming("database_load_time",       // Timing category (required)
	                loadTime,           				 // Timing interval in milliseconds (required)
	                "getTripsByRoute",  	 			//Timing name
	                route.getRouteID())
	            .build()
	        );
		}
		
		return trips;
	}
	
	/**
	 * Background wrapper for getStopTimesForTrips with a time window; the delegate's
	 * databaseDidLoadStopTimes gets the same date, from and until.
	 */
	public void loadStopTimesForTripsInBackground(final Trips trips, final Date date, final Date from, final Date until, final GTFSDatabaseTripsInterface delegate) {
		final Handler handler = new Handler();
		final GTFSDatabaseTripsInterface tripsDelegate = delegate;
		final Trips selectedTrips = trips;
		final Date selectedDate = date;
		final Date selectedFrom = from;
		final Date selectedUntil = until;
		final GTFSDatabase database = this;
		Runnable loadTrips = new Runnable() {
			@Override
			public void run() {
				final Trips loadedTrips = getStopTimesForTrips(selectedTrips, selectedDate, selectedFrom, selectedUntil);
				
				Runnable tripsLoaded = new Runnable() {
					@Override
					public void run() {
						tripsDelegate.databaseDidLoadStopTimes(database, loadedTrips, selectedDate, selectedFrom, selectedUntil);
					}
				};
				handler.post(tripsLoaded);
			}
		};
		Thread background = new Thread(loadTrips);
	    background.start();	
	}
	
	/**
	 * Loads the stop_times of the given trips whose arrival falls in (from, until], in order by
	 * trip and then arrival time. It returns the same Trips object it was given. Each StopTime is
	 * linked to its Trip, its Route and its Stop from the stops cache, so the stops must already
	 * be loaded. The cached Stop objects gain stop times on every call.
	 */
	public Trips getStopTimesForTrips(Trips trips, Date date, Date from, Date until) {
		
		ArrayList<String> tripIDs = new ArrayList<String>();
		for(Trip trip : trips.getTrips()) {
			tripIDs.add(trip.getTripID());
		}
		String tripIDsString = convertStringArrayToString(tripIDs);
		// Arrival and departure times are placed on the schedule date of date, not on from.
		GGDate sDate = new GGDate(date).getGTFSScheduleDate();
		
		String newFromStr = new GGDate(from).toGTFSTimeString();
		String newUntilStr = new GGDate(until).toGTFSTimeString();
		
		SQLiteDatabase db = gtfsDatabase;
		
		String selectQuery = "SELECT * FROM stop_times "
				+ "INNER JOIN stops ON stop_times.stop_id = stops.stop_id "
				+ "WHERE stop_times.trip_id IN (" + tripIDsString + ") "
				+ "AND stop_times.arrival_time > '" + newFromStr + "' AND stop_times.arrival_time <= '" + newUntilStr + "' "
				+ "ORDER BY stop_times.trip_id, stop_times.arrival_time ASC";
    	Log.d(TAG, "Query: " + selectQuery);
    	
    	Date startLoadDate = new Date();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if(cursor.moveToFirst()) {
			do {
				
				String tripID = cursor.getString(cursor.getColumnIndex("trip_id"));
				Trip aTrip = trips.getTrip(tripID);
				
				// Rows for trips missing from trips are skipped.
				if(aTrip != null) {
					String stopID = cursor.getString(cursor.getColumnIndex("stop_id"));
					Stop aStop = this.stops.getStop(stopID);
					
					String aTime = cursor.getString(cursor.getColumnIndex("arrival_time"));
					GGDate arrivalTime = new GGDate(sDate);
					arrivalTime.setTime(aTime);
					String dTime = cursor.getString(cursor.getColumnIndex("departure_time"));
					GGDate departureTime = new GGDate(sDate);
					departureTime.setTime(dTime);
					String sStopSequence = cursor.getString(cursor.getColumnIndex("stop_sequence"));
					int stopSequence = Integer.parseInt(sStopSequence);
					
					String routeID = aTrip.getRouteID();
					String blockID = aTrip.getBlockID();
					String headsign = aTrip.getHeadsign();
			    	StopTime aStopTime = new StopTime("", stopID, routeID, blockID, arrivalTime, departureTime, headsign, stopSequence);
					
					aStopTime.setTrip(aTrip);
					aStopTime.setRoute(aTrip.getRoute());
					
					aStopTime.setStop(aStop);
					// These are the cached Stop objects, so their stop times build up across calls
					// and screens.
					aStop.addStopTime(aStopTime);
					
					aTrip.addStop(aStop);
					aTrip.addStopTime(aStopTime);
					trips.addTrip(aTrip);
				}
				
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		Date endLoadDate = new Date();
		long loadTime = (long) Math.ceil(endLoadDate.getTime() - startLoadDate.getTime());
                
        // Send a timing hit to Google Analytics.
        EasyTracker tracker = EasyTracker.getInstance(context);
        tracker.send(MapBuilder
            .createTiming("database_load_time",       // Timing category (required)
                loadTime,           				 // Timing interval in milliseconds (required)
                "getStopTimesForTripsByDateFromUntil", //Timing name
                sDate.toDateString() + " (" + newFromStr + "-" + newUntilStr + ")")
            .build()
        );
		
		return trips;
	}
	
	/**
	 * Background wrapper for getStopTimesForTrips by id list; the delegate gets the ids and date
	 * it was asked for.
	 */
	public void loadStopTimesForTripsInBackground(final Trips trips, final ArrayList<String> tripIDs, final Date date, final GTFSDatabaseTripsInterface delegate) {
		final Handler handler = new Handler();
		final GTFSDatabaseTripsInterface tripsDelegate = delegate;
		final Trips selectedTrips = trips;
		final Date selectedDate = date;
		final ArrayList<String> selectedTripIDs = tripIDs;
		final GTFSDatabase database = this;
		Runnable loadTrips = new Runnable() {
			@Override
			public void run() {
				final Trips loadedTrips = getStopTimesForTrips(selectedTrips, selectedTripIDs, selectedDate);
				
				Runnable tripsLoaded = new Runnable() {
					@Override
					public void run() {
						tripsDelegate.databaseDidLoadStopTimes(database, loadedTrips, selectedTripIDs, selectedDate);
					}
				};
				handler.post(tripsLoaded);
			}
		};
		Thread background = new Thread(loadTrips);
	    background.start();	
	}
	
	/**
	 * Loads every stop_time of the listed trip ids, with no time window, and attaches each one to
	 * the matching Trip in trips. Ids with no Trip in trips are queried but skipped. Like the
	 * windowed version, it relies on the stops cache and returns the same trips object.
	 */
	public Trips getStopTimesForTrips(Trips trips, ArrayList<String> tripIDs, Date date) {
		
		String tripIDsString = convertStringArrayToString(tripIDs);
		Date sDate = new GGDate(date).getGTFSScheduleDate();
		
		SQLiteDatabase db = gtfsDatabase;
		
		String selectQuery = "SELECT * FROM stop_times "
				+ "INNER JOIN stops ON stop_times.stop_id = stops.stop_id "
				+ "WHERE stop_times.trip_id IN (" + tripIDsString + ") "
				+ "ORDER BY stop_times.trip_id, stop_times.arrival_time ASC";
    	Log.d(TAG, "Query: " + selectQuery);
    	
    	Date startLoadDate = new Date();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if(cursor.moveToFirst()) {
			do {
				String tripID = cursor.getString(cursor.getColumnIndex("trip_id"));
				Trip aTrip = trips.getTrip(tripID);
				if(aTrip != null) {
					String stopID = cursor.getString(cursor.getColumnIndex("stop_id"));
					Stop aStop = this.stops.getStop(stopID);
					String aTime = cursor.getString(cursor.getColumnIndex("arrival_time"));
					GGDate arrivalTime = new GGDate(sDate);
					arrivalTime.setTime(aTime);
					String dTime = cursor.getString(cursor.getColumnIndex("departure_time"));
					GGDate departureTime = new GGDate(sDate);
					departureTime.setTime(dTime);
					String sStopSequence = cursor.getString(cursor.getColumnIndex("stop_sequence"));
					int stopSequence = Integer.parseInt(sStopSequence);
					
					String routeID = aTrip.getRouteID();
					String blockID = aTrip.getBlockID();
					String headsign = aTrip.getHeadsign();
			    	StopTime aStopTime = new StopTime("", stopID, routeID, blockID, arrivalTime, departureTime, headsign, stopSequence);
					
					aStopTime.setTrip(aTrip);
					aStopTime.setRoute(aTrip.getRoute());
					
					aStopTime.setStop(aStop);
					aStop.addStopTime(aStopTime);
					
					aTrip.addStop(aStop);
					aTrip.addStopTime(aStopTime);
					trips.addTrip(aTrip);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		Date endLoadDate = new Date();
		long loadTime = (long) Math.ceil(endLoadDate.getTime() - startLoadDate.getTime());
                
        // Send a timing hit to Google Analytics.
        EasyTracker tracker = EasyTracker.getInstance(context);
        tracker.send(MapBuilder
            .createTiming("database_load_time",       // Timing category (required)
                loadTime,           				 // Timing interval in milliseconds (required)
                "getStopTimesForTripsByTripIDs",  	 			// Timing name
                tripIDsString)
            .build()
        );
		
		return trips;
	}
	
	/**
	 * Background wrapper for getShapesForTrips; the delegate's databaseDidLoadShapes gets the same
	 * Trips back.
	 */
	public void loadShapesForTripsInBackground(final Trips trips, final GTFSDatabaseTripsInterface delegate) {
		final Handler handler = new Handler();
		final GTFSDatabaseTripsInterface tripsDelegate = delegate;
		final Trips selectedTrips = trips;
		final GTFSDatabase database = this;
		Runnable loadShapes = new Runnable() {
			@Override
			public void run() {
				final Trips loadedTrips = getShapesForTrips(selectedTrips);
				
				Runnable tripsLoaded = new Runnable() {
					@Override
					public void run() {
						tripsDelegate.databaseDidLoadShapes(database, loadedTrips);
					}
				};
				handler.post(tripsLoaded);
			}
		};
		Thread background = new Thread(loadShapes);
	    background.start();	
	}
	
	/**
	 * Loads the shape points for the trips' shape ids and groups them into one Shapes per id
	 * through shapesMap. It then sorts each trip's Shapes by sequence and attaches it. Trips with
	 * the same shape_id get the same Shapes object, which is sorted once for each such trip.
	 */
	public Trips getShapesForTrips(Trips trips) {
		String shapeIDs = convertStringArrayToString(trips.getShapeIDs());
		HashMap<String, Shapes> shapesMap = new HashMap<String, Shapes>();
		
		SQLiteDatabase db = gtfsDatabase;
		
		String selectQuery = "SELECT * FROM shapes "
				+ "WHERE shapes.`shape_id` IN (" + shapeIDs + ")";
    	Log.d(TAG, "Query: " + selectQuery);
    	
    	Date startLoadDate = new Date();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if(cursor.moveToFirst()) {
			do {
				
				String shapeID = cursor.getString(cursor.getColumnIndex("shape_id"));
				
				double shape_pt_lat = cursor.getDouble(cursor.getColumnIndex("shape_pt_lat"));
				double shape_pt_lon = cursor.getDouble(cursor.getColumnIndex("shape_pt_lon"));
				int shape_pt_sequence = cursor.getInt(cursor.getColumnIndex("shape_pt_sequence"));
				
				Shape aShape = new Shape(shapeID, shape_pt_lat, shape_pt_lon, shape_pt_sequence);
				
				// Rows arrive in any order, so points are grouped by id here and ordered only
				// after the loop.
				Shapes shapes = shapesMap.get(shapeID);
				if(shapes == null) {
					shapes = new Shapes(shapeID);
					shapesMap.put(shapeID, shapes);
				}
				
				shapes.addShape(aShape);
				
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		for(Trip aTrip : trips.getTrips()) {
			Shapes shapes = shapesMap.get(aTrip.getShapeID());
			shapes.sortShapsBySequence();
			aTrip.setShapes(shapes);
		}
		
		// This timing also covers grouping and attaching, not only the query.
		Date endLoadDate = new Date();
		long loadTime = (long) Math.ceil(endLoadDate.getTime() - startLoadDate.getTime());
                
        // Send a timing hit to Google Analytics.
        EasyTracker tracker = EasyTracker.getInstance(context);
        tracker.send(MapBuilder
            .createTiming("database_load_time",       // Timing category (required)
                loadTime,           				 // Timing interval in milliseconds (required)
                "getShapesForTrips",  	 			// Timing name
                null)
            .build()
        );
		
		return trips;
	}
	
	
	
	/**
	 * Returns the service ids that run on date. For example, on a Tuesday a service with tuesday =
	 * 1 and the date within range is kept unless calendar_dates has (service, date, 2). A service
	 * with tuesday = 0 and a (service, date, 1) row is added. Because the outer SELECT reads only
	 * calendar, a service with no calendar row is never returned.
	 */
	public ArrayList<String> loadServiceIDsForDay(Date date) {
		GGDate sDate = new GGDate(date);
		String dayOfWeek = sDate.toWeekString();
		Log.d(TAG, "day of week: " + dayOfWeek);
		
		String dayDate = sDate.toDateString();
		Log.d(TAG, "date: " + dayDate);
		
		ArrayList<String> serviceIDs = new ArrayList<String>();
		
		SQLiteDatabase db = gtfsDatabase;
		// The weekday string from toWeekString is used as a column name of calendar. start_date,
		// end_date and date are compared as text against toDateString, so that string must sort
		// the same way as the dates it stands for. Per GTFS, exception_type 2 removes a service on
		// that date and 1 adds it, even on a weekday the calendar leaves out. GROUP BY returns each
		// service_id once.
		String selectQuery = "SELECT service_id FROM calendar "
				+ "WHERE (" + dayOfWeek + " = 1 AND start_date <= '" + dayDate + "' AND end_date >= '" + dayDate + "' "
						+ "AND (service_id NOT IN (SELECT service_id FROM calendar_dates WHERE exception_type = 2 AND date = '" + dayDate + "'))) "
						+ "OR (service_id IN (SELECT service_id FROM calendar_dates WHERE exception_type = 1 AND date = '" + dayDate + "')) "
						+ "GROUP BY service_id ";
		Log.d(TAG, selectQuery);
		
		Date startLoadDate = new Date();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if(cursor.moveToFirst()) {
			do {
				String service_id = cursor.getString(cursor.getColumnIndex("service_id"));
				serviceIDs.add(service_id);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		Date endLoadDate = new Date();
		long loadTime = (long) Math.ceil(endLoadDate.getTime() - startLoadDate.getTime());
                
        // Send a timing hit to Google Analytics.
        EasyTracker tracker = EasyTracker.getInstance(context);
        tracker.send(MapBuilder
            .createTiming("database_load_time",       // Timing category (required)
                loadTime,           				 // Timing interval in milliseconds (required)
                "loadServiceIDsForDay",  	 			// Timing name
                dayDate)
            .build()
        );
		
		// An empty list means no service runs that day; callers still build their IN clause from
		// it.
		return serviceIDs;
	}
	
	/**
	 * Joins the values, each wrapped in single quotes, with commas for a SQL IN list: ["3","7"]
	 * gives '3','7', and an empty list gives an empty string. Despite the parameter name, it is
	 * used for service, trip and shape ids alike, and each value is inserted as is.
	 */
	public String convertStringArrayToString(ArrayList<String> serviceIDs) {
		String serviceIDString = "";
		for(int i=0; i<serviceIDs.size(); i++) {
			if(i==0) {
				serviceIDString += "'" + serviceIDs.get(i) + "'";
			} else {
				serviceIDString += ",'" + serviceIDs.get(i) + "'";
			}
		}
		return serviceIDString;
	}
	
}
