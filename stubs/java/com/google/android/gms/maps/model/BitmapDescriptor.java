// Stand-in for the Google Maps Android API, which needs Google's map renderer and can't be had here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker icon: a drawable resource or a bitmap. */
public final class BitmapDescriptor {
    /**
     * Public fields here; the real descriptor is opaque.
     */
    public final int resourceId;
    public final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
