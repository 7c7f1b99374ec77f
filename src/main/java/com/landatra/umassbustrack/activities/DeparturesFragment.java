/*
 * Shows bus stops in one of four segments (all, UMass, closest, favorites) chosen by buttons, and
 * runs a background name search over all stops. Stops come from the app's GTFS database:
 * loadAllStopsInBackground asks it to load, and databaseDidLoadAllStops caches one array per
 * segment and redraws the chosen one through updateList. The chosen segment is kept in default
 * SharedPreferences, so the next view starts on it. Row taps go to the delegate, favorite presses
 * come back from the list adapter, and location updates refresh distances in place. While in
 * search mode the segment buttons are disabled and search results replace the list.
 */
package com.landatra.umassbustrack.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.landatra.umassbustrack.R;
import com.landatra.umassbustrack.database.GTFSDatabase;
import com.landatra.umassbustrack.database.GTFSDatabaseStopsInterface;
import com.landatra.umassbustrack.gtfs.GTFSManager;
import com.landatra.umassbustrack.gtfs.Stop;
import com.landatra.umassbustrack.gtfs.Stops;
import com.landatra.umassbustrack.system.App;
import com.landatra.umassbustrack.system.DeparturesSelectedSegment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

/**
 * Acts as the stops listener for the database load and as the delegate of each list adapter it
 * creates, so both kinds of callback arrive here.
 */
public class DeparturesFragment extends Fragment implements GTFSDatabaseStopsInterface, DeparturesArrayAdapterInterface {
	static final String TAG = "DeparturesFragment";
	
	/**
	 * True between setInSearchMode(true) and setInSearchMode(false); search results posted after
	 * it turns false are dropped.
	 */
	private boolean inSearchMode = false;
	private Context context;
	private View view;
	private App app;
	
	private Button allButton;
	private Button umassButton;
	private Button closestButton;
	private ImageButton favsButton;
	private ListView stopsList;
	
	/**
	 * The search still running, if any; a new search interrupts it, and the posted result step
	 * clears it.
	 */
	private Thread searchThread;
	
	private Stops stops;
	/**
	 * Array now bound to the list, either one segment's array or the latest search results.
	 */
	private Stop[] currentStops;
	/**
	 * Per-segment arrays cached from the last database load; each is null until then, which makes
	 * the show methods display a loading row instead.
	 */
	private Stop[] allStops;
	private Stop[] umassStops;
	private Stop[] closestStops;
	private Stop[] favsStops;
	
	private DeparturesArrayAdapter stopsListAdapter;
	private DeparturesSelectedSegment currentSelectedSegment;
	
	/**
	 * Receives row selections and resume notices; it may stay null, and then both are skipped.
	 */
	public DeparturesFragmentInterface delegate;
	
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	// The row is looked up in the list's own adapter, so placeholder rows ("Loading ...")
        	// open nothing.
        	Object item = parent.getItemAtPosition(position);
        	Stop selectedStop = item instanceof Stop ? (Stop) item : null;
        	
        	if (selectedStop != null) {
        		Log.d(TAG, selectedStop.getStopName() + " " + selectedStop.getStopID());
        		showStop(selectedStop);
        	}
        }
       };
        
    @Override
    public void onResume() {
    	super.onResume();
    	
    	Log.d(TAG, "Departures RESUME");
    	// Reloads on every resume. The load first puts a "Loading Stops..." row in the list; if
    	// stops were already cached, updateList then replaces it with the cached segment until the
    	// new load finishes and redraws.
    	loadAllStopsInBackground();
    	
    	if (stops != null) {
    		Log.d(TAG, "Update List");
    		updateList();
    	}
    	
    	if (delegate != null) {
    		delegate.departuresFragmentDidResume(this);
    	}
    }
    
    @Override
    public void onAttach (Activity activity) {
    	super.onAttach(activity);
    	Log.d(TAG, "onAttach");
    }
    
    @Override
    public void onDetach () {
    	super.onDetach();
    	Log.d(TAG, "onDetach");
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	// Re-applies the segment chosen in onCreateView, which marks its button selected and saves
    	// it again.
    	setCurrentSelectedSegment(this.currentSelectedSegment);
		
    }
    
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_departures, container, false);
        app = App.getInstance();
        context = app.getContext();
        View.OnClickListener buttonOnClickListener;
        
        allButton = (Button) view.findViewById(R.id.allButton);
        umassButton = (Button) view.findViewById(R.id.umassButton);
        closestButton = (Button) view.findViewById(R.id.closestButton);
        favsButton = (ImageButton) view.findViewById(R.id.favoritesButton);
        
        buttonOnClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// One listener serves all four buttons and tells them apart by comparing the
				// clicked view.
				if (v.equals(allButton)) {
					allButtonPressed();
				}
				else if (v.equals(umassButton)) {
					umassButtonPressed();
				}
				else if (v.equals(closestButton)) {
					closestButtonPressed();
				}
				else if (v.equals(favsButton)) {
					favsButtonPressed();
				}
				
			}
		};
        
        allButton.setOnClickListener(buttonOnClickListener);
        umassButton.setOnClickListener(buttonOnClickListener);
        closestButton.setOnClickListener(buttonOnClickListener);
        favsButton.setOnClickListener(buttonOnClickListener);
		
        stopsList = (ListView) view.findViewById(R.id.stopsList);
        
        // This placeholder stays when no GTFS SQL file is available, because
        // loadAllStopsInBackground then changes nothing.
        String[] values = new String[] { "No stops available!"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, values);
        
        stopsList.setAdapter(adapter);
        stopsList.setOnItemClickListener(onItemClickListener);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Restores the segment last saved by setCurrentSelectedSegment; if parsing yields no
        // segment, the check below falls back to All.
        String segmentString = prefs.getString("departuresSelectedSegment", null);
        DeparturesSelectedSegment segment = DeparturesSelectedSegment.stringToDeparturesSelectedSegment(segmentString);
        setCurrentSelectedSegment(segment);
        
        if (this.currentSelectedSegment == null) {
        	setCurrentSelectedSegment(DeparturesSelectedSegment.All);
        }
        
        loadAllStopsInBackground();
		
		return view;
	}
	
	private void showStop(Stop stop) {
		if (this.delegate != null) {
			delegate.departuresFragmentDidSelect(this, stop);
		}
	}
	
	public void loadAllStopsInBackground() {
		// Does nothing unless the GTFS SQL file exists, so the list keeps whatever it showed.
		GTFSManager manager = app.getGtfsManager();
		
		if (manager.isSQLFileAvailable()) {
			String[] values = new String[] { "Loading Stops..." };
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, values);
	        
	        stopsList.setAdapter(adapter);
			
			GTFSDatabase db = manager.getGTFSDatabase();
			// Passes this fragment as the listener; its databaseDidLoadAllStops caches the
			// segments and redraws.
			db.loadAllStopsInBackground(this);
		}
	}

	public boolean isInSearchMode() {
		return this.inSearchMode;
	}

	/**
	 * The segment buttons are disabled while searching, so a segment switch cannot replace the
	 * search results. Leaving the search shows the chosen segment's list again.
	 */
	public void setInSearchMode(boolean inSearchMode) {
		// True only for a change from true to false, so repeated false calls do not rebuild the
		// list.
		boolean searchEnded = this.inSearchMode && !inSearchMode;
		this.inSearchMode = inSearchMode;
		
		this.allButton.setEnabled(!inSearchMode);
		this.umassButton.setEnabled(!inSearchMode);
		this.closestButton.setEnabled(!inSearchMode);
		this.favsButton.setEnabled(!inSearchMode);

		// Rebuilding needs loaded stops; before the first load the search results stay until the
		// load's own redraw.
		if (searchEnded && this.stops != null) {
			this.updateList();
		}
	}
	
	private void updateList() {
		// Redraws the list for the current segment; each branch shows a loading row if that
		// segment's array is still null.
		switch (this.currentSelectedSegment) {
		case All:
			this.showAllStops();
			break;
		case UMass:
			this.showUMassStops();
			break;
		case Closest:
			this.showClosestStops();
			break;
		case Favorites:
			this.showFavoriteStops();
			break;
		default:
			break;
		}
	}
	
	private void allButtonPressed() {
		Log.d(TAG, "All Button Pressed");
		
		// Analytics for GA
		EasyTracker easyTracker = EasyTracker.getInstance(context);
		// Event names tell the four segment buttons apart in analytics; the other three handlers
		// differ only in these names and in the segment shown.
		easyTracker.send(MapBuilder.createEvent("ui_action", "stops_segmented_control", "all_button_pressed", null).build());
		
		this.showAllStops();
	}
	
	private void umassButtonPressed() {
		Log.d(TAG, "UMass Button Pressed");
		
		// Analytics for GA
		EasyTracker easyTracker = EasyTracker.getInstance(context);
		easyTracker.send(MapBuilder.createEvent("ui_action", "stops_segmented_control", "umass_button_pressed", null).build());
		
		this.showUMassStops();
	}
	
	private void closestButtonPressed() {
		Log.d(TAG, "Closest Button Pressed");
		
		// Analytics for GA
		EasyTracker easyTracker = EasyTracker.getInstance(context);
		easyTracker.send(MapBuilder.createEvent("ui_action", "stops_segmented_control", "closest_button_pressed", null).build());
		
		this.showClosestStops();
	}
	
	private void favsButtonPressed() {
		Log.d(TAG, "Favs Button Pressed");
		
		// Analytics for GA
		EasyTracker easyTracker = EasyTracker.getInstance(context);
		easyTracker.send(MapBuilder.createEvent("ui_action", "stops_segmented_control", "favorite_button_pressed", null).build());
		
		this.showFavoriteStops();
	}
	
	private void showAllStops() {
		// Marks the segment first, so a later load's updateList draws this segment even if only a
		// loading row is shown now.
		setCurrentSelectedSegment(DeparturesSelectedSegment.All);
		
		if (allStops != null) {
			this.showStops(allStops);
		}
		else {
			this.showLoading();
		}
	}
	
	private void showUMassStops() {
		setCurrentSelectedSegment(DeparturesSelectedSegment.UMass);
		
		if (umassStops != null) {
			this.showStops(umassStops);
		}
		else {
			this.showLoading();
		}
	}
	
	private void showClosestStops() {
		setCurrentSelectedSegment(DeparturesSelectedSegment.Closest);
		
		if (closestStops != null) {
			// Recomputes the closest order from the shared Stops each time, so distances updated
			// since the load take effect; the old array is only tested for null.
			closestStops = stops.getClosestStops();
			this.showStops(closestStops);
		}
		else {
			this.showLoading();
		}
	}
	
	private void showFavoriteStops() {
		setCurrentSelectedSegment(DeparturesSelectedSegment.Favorites);
		
		if (favsStops != null) {
			// Refetched so that favorites toggled since the load appear; the old array is only
			// tested for null.
			favsStops = stops.getFavoriteStops();
			this.showStops(favsStops);
		}
		else {
			this.showLoading();
		}
	}
	
	private void showStops(Stop[] stops) {
		// A detached fragment has no activity, and the list is then left unchanged.
		final Activity activity = this.getActivity();
		
		if (stops != null && activity != null) {
			this.currentStops = stops;
			
			if (this.stopsListAdapter == null) {
				
			}
			
			// A new adapter is built on each call; setting this fragment as its delegate routes
			// favorite presses to departuresArrayAdapterDidPressFavoriteButton.
			stopsListAdapter = new DeparturesArrayAdapter(activity, this.currentStops);
			stopsListAdapter.delegate = this;
			stopsList.setAdapter(stopsListAdapter);
			stopsList.setOnItemClickListener(onItemClickListener);
		}
	}
	
	private void showLoading() {
		Activity activity = this.getActivity();
		if (activity != null) {
			String[] values = new String[] { "Loading ..."};
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, values);
	        
	        stopsList.setAdapter(adapter);
		}
	}

	public void showStopsContainingText(final String text) {
		
		// Search Thread
		if (searchThread != null) {
			Log.d(TAG, "INTERRUPT THREAD!!!");
			searchThread.interrupt();
		}
		
		// Created on the calling thread, so results are posted back to that thread's looper;
		// callers must run on a looper thread, normally the UI thread.
		final Handler handler = new Handler();
		
		// Before stops are loaded nothing is searched: the text is dropped and a load starts
		// instead.
		if (allStops == null) {
			this.loadAllStopsInBackground();
		}
		else {
			 Runnable loadStops = new Runnable() {
				
				final Handler mHandler = handler;
				final DeparturesFragment fragment = DeparturesFragment.this;
				final String searchText = text;
				
				@Override
				public void run() {
					ArrayList<Stop> foundStops = new ArrayList<Stop>();
					
					for (Stop s : allStops) {
						// Check for interruption
						if (Thread.currentThread().isInterrupted()) {
							Log.d(TAG, "THREAD INTERRUPTED!!!");
							return;
						}
						
						// Case-insensitive substring match: "mall" finds "North Mall", and also
						// any name with "mall" inside a longer word.
						if (s.getStopName().toLowerCase().contains(searchText.toLowerCase())) {
							foundStops.add(s);
						}
					}

	                // Check for interruption
					if (Thread.currentThread().isInterrupted()) {
						// Do not update the list with this values if they are from another search query
						return;
					}
					
					final ArrayList<Stop> stops = foundStops;
					Runnable scheduledAction = new Runnable() {
						
						@Override
						public void run() {
							// This runs on the handler's thread, so the list and adapter are
							// touched only there. Results that arrive after the search ended are
							// dropped, so they do not replace the segment's list.
							if (!inSearchMode) {
								searchThread = null;
								return;
							}
							currentStops = stops.toArray(new Stop[stops.size()]);
							Activity a = getActivity();
							if (a != null) {
								stopsListAdapter = new DeparturesArrayAdapter(a, currentStops);
								stopsListAdapter.delegate = fragment;
								stopsList.setAdapter(stopsListAdapter);
								stopsList.setOnItemClickListener(onItemClickListener);
							}
							
							searchThread = null;
						}
					};
					
					mHandler.post(scheduledAction);
				}
			};
			
			// Stored before starting so that the next call can interrupt it.
			Thread thread = new Thread(loadStops);
			searchThread = thread;
			thread.start();
		}
		
		
	}
	
	public void setCurrentSelectedSegment(
			DeparturesSelectedSegment currentSelectedSegment) {
		this.currentSelectedSegment = currentSelectedSegment;
		
		// Save last segment displayed
		Log.d(TAG, "Saving departuresSelectedSegment");
		// Saved with commit, which writes synchronously, on every segment change, including the
		// reapplication in onActivityCreated.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		if (editor != null) {
			editor.putString("departuresSelectedSegment", this.currentSelectedSegment.toString());
			editor.commit();
		}
		
		// Update buttons selected
		switch (this.currentSelectedSegment) {
		case UMass:
			allButton.setSelected(false);
			umassButton.setSelected(true);
			closestButton.setSelected(false);
			favsButton.setSelected(false);
			break;
		case Closest:
			allButton.setSelected(false);
			umassButton.setSelected(false);
			closestButton.setSelected(true);
			favsButton.setSelected(false);
			break;
		case Favorites:
			allButton.setSelected(false);
			umassButton.setSelected(false);
			closestButton.setSelected(false);
			favsButton.setSelected(true);
			break;
		default:
			allButton.setSelected(true);
			umassButton.setSelected(false);
			closestButton.setSelected(false);
			favsButton.setSelected(false);
			break;
		}
	}

	@Override
	public void databaseDidLoadAllStops(GTFSDatabase manager, Stops stops) {
		this.stops = stops;
		// All segment arrays are fetched once here; closest and favorites are fetched again when
		// shown.
		this.allStops = stops.getStops();
		this.favsStops = stops.getFavoriteStops();
		this.closestStops = stops.getClosestStops();
		this.umassStops = stops.getUmassStops();
		
		// Draws the current segment, replacing any loading row.
		this.updateList();
	}

	@Override
	public void databaseDidFailToLoadAllStops(GTFSDatabase manager) {
		
	}

	public void updateStopsDistanceForLocation(Location location) {
		Log.d(TAG, "Update Distance");
		
		// Updates distances in the shared Stops. With an adapter bound the rows are just redrawn;
		// otherwise the list is built afresh for the current segment.
		if (this.stops != null) {
			this.stops.updateStopsDistanceForLocation(location);
		}
		
		if (stopsListAdapter != null) {
			stopsListAdapter.notifyDataSetChanged();
		}
		else {
			this.updateList();
		}
	}

	@Override
	public void departuresArrayAdapterDidPressFavoriteButton(
			DeparturesArrayAdapter adapter, Stop stop) {
		if (stop != null) {
			// Toggles by the stop's current state, then logs the state after the app call.
			if (stop.isFavorite()) {
				app.removeStopFromFavorites(stop);
			} else {
				app.addStopToFavorites(stop);
			}
			Log.d(TAG, "New Favorite Value: " + stop.isFavorite());

			if (stopsListAdapter != null) {
				// Redraws rows so the favorite marker changes; the favorites array is rebuilt only
				// when the Favorites segment is shown again.
				stopsListAdapter.notifyDataSetChanged();
			}
		}
	}
}
