// Stand-in for the Google Maps Android API, which needs Google's map renderer and can't be had here.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> map;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.options = options;
        this.map = map;
    }

    /** Takes the marker off the map it was added to. */
    public void remove() { map.remove(this); }

    public String getTitle() { return options.title; }

    public String getSnippet() { return options.snippet; }

    public LatLng getPosition() { return options.position; }

    public float getAlpha() { return options.alpha; }

    public BitmapDescriptor getIcon() { return options.icon; }
}
