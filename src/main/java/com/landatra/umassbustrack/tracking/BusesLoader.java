/*
 * Holds the info view that BusesLoaderInfoView registers through setBusesLoader, linking the two
 * both ways.
 */
package com.landatra.umassbustrack.tracking;

public class BusesLoader {

    static final String TAG = "BusesLoader";

    private BusesLoaderInfoView infoView;


    public BusesLoaderInfoView getInfoView() {
        return infoView;
    }
    public void setInfoView(BusesLoaderInfoView infoView) {
        this.infoView = infoView;
    }


}
