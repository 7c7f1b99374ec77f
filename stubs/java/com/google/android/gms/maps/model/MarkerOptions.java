// Stand-in for the Google Maps Android API, which needs Google's map renderer and can't be had here.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    String title;
    String snippet;
    BitmapDescriptor icon;
    LatLng position;
    float alpha = 1f;

    public MarkerOptions title(String title) { this.title = title; return this; }

    public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }

    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }

    public MarkerOptions position(LatLng position) { this.position = position; return this; }

    /**
     * Anchor is ignored here, whereas Maps keeps it for drawing.
     */
    public MarkerOptions anchor(float u, float v) { return this; }

    public MarkerOptions alpha(float alpha) { this.alpha = alpha; return this; }
}
