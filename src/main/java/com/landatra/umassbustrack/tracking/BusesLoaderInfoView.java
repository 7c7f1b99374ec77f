/*
 * Compound view for a bus loader that shows one of three states. Disabled shows only a red dot.
 * Enabled shows the route label and a countdown wheel. Loading shows a spinner. Every constructor
 * calls init, which inflates the layout, looks up the children and starts disabled.
 * setLoading(false) hands back to setDisabled with the remembered flag, so leaving the loading
 * state restores whichever of the other two was last chosen.
 */
package com.landatra.umassbustrack.tracking;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landatra.umassbustrack.R;
import com.landatra.umassbustrack.system.App;
import com.landatra.umassbustrack.tools.ProgressWheel;

public class BusesLoaderInfoView extends LinearLayout {

    private String TAG = "BusesLoaderInfoView";

    private BusesLoader busesLoader;
    private String routeID;

    private int seconds;
    /**
     * Remembered so setLoading(false) and setRouteID can reapply the right visibilities.
     */
    private boolean isDisabled;
    private boolean isLoading;

    private View view;
    private App app;
    private ImageView stateImageView;
    private TextView routeIDTextView;
    private ProgressBar progressBar;
    private TextView countdownTextView;
    private ProgressWheel progressWheel;


    public BusesLoaderInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflate the layout
        init(context);
    }

    public BusesLoaderInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflate the layout
        init(context);
    }


    public BusesLoaderInfoView(Context context) {
        super(context);
        // Inflate the layout
        init(context);
    }

    // View and components

    public void init(Context context) {

        // Inflate the layout
        if(view == null){
            // The null check lets init run again without inflating a second copy of the layout
            // into this view.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.buses_loader_info_view, this, true);
        }


        // Get app
        app = App.getInstance();

        // Get the elements
        routeIDTextView = (TextView) view.findViewById(R.id.routeIDTextView);
        countdownTextView = (TextView) view.findViewById(R.id.countdownTextView);
        stateImageView = (ImageView) view.findViewById(R.id.redDotImageView);
        progressBar = (ProgressBar) view.findViewById(R.id.circleProgressBar);
        progressWheel = (ProgressWheel) view.findViewById(R.id.progressWheel);


        // Default state
        setDisabled(true);
    }


    /**
     * Registers this view with the current loader; with no loader it does nothing.
     */
    public void resetInfoView(){

        if(busesLoader != null){
            busesLoader.setInfoView(this);
        }
    }




    // Getters & Setters
    public BusesLoader getBusesLoader() {
        return busesLoader;
    }

    public void setBusesLoader(BusesLoader busesLoader) {
        this.busesLoader = busesLoader;

        resetInfoView();
    }


    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;

        // Assumes a 60-second cycle and scales elapsed seconds by 6, so 60 maps to 360. For
        // example, 45 seconds left gives 15 passed and a progress of 90.
        int passedSeconds = 60 - seconds;
        progressWheel.setProgress(passedSeconds * 6);
    }

    public boolean isDisabled() {
        return isDisabled;
    }

    public void setDisabled(boolean disabled) {
        Log.d(TAG, "set disabled: " + disabled);
        isDisabled = disabled;

        // Child lookups in init must come before this method runs, because it changes their
        // visibility.
        if(isDisabled){
            routeIDTextView.setVisibility(View.GONE);
            progressWheel.setVisibility(View.GONE);
            stateImageView.setVisibility(View.VISIBLE);
        } else {
            routeIDTextView.setVisibility(View.VISIBLE);
            progressWheel.setVisibility(View.VISIBLE);
            stateImageView.setVisibility(View.GONE);
        }
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;

        // Toggle the loading state
        if(isLoading){
            // Put the progressBar indeterminate & visible
            progressBar.setVisibility(View.VISIBLE);
            // Hide the progressWheel & its image
            progressWheel.setVisibility(View.GONE);
            // The red dot is hidden while loading whatever the disabled flag says.
            stateImageView.setVisibility(View.GONE);
        } else {
            // Hide the progressbar
            progressBar.setVisibility(View.GONE);
            // Show progressWheel if not disabled
            setDisabled(isDisabled);
        }
    }

    public String getRouteID() {
        return routeID;
    }

    /**
     * A disabled view keeps the label hidden even when an ID is set.
     */
    public void setRouteID(String routeID) {
        this.routeID = routeID;

        // A null ID hides the label even when the view is enabled, and a disabled view shows only
        // its red dot.
        if(this.routeID != null){
            // Show the route ID
            routeIDTextView.setText(this.routeID);
            routeIDTextView.setVisibility(isDisabled ? View.GONE : View.VISIBLE);
        } else {
            routeIDTextView.setVisibility(View.GONE);
        }
    }
}
