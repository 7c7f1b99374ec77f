// Stand-in for the Google Maps Android API, which needs Google's map renderer and can't be had here.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<LatLng>();
    int color = 0xFF000000;

    public PolylineOptions color(int color) { this.color = color; return this; }

    public PolylineOptions add(LatLng point) { points.add(point); return this; }
}
