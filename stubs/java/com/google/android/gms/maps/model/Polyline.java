// Stand-in for the Google Maps Android API, which needs Google's map renderer and can't be had here.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final PolylineOptions options;
    private final List<Polyline> map;

    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.options = options;
        this.map = map;
    }

    /** Takes the line off the map it was added to. */
    public void remove() { map.remove(this); }

    public List<LatLng> getPoints() { return options.points; }

    public int getColor() { return options.color; }
}
