// Stand-in for the Google Maps Android API, which needs Google's map renderer and can't be had here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    private final CameraPosition cameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    /**
     * No such public accessor exists on the real class; the stub GoogleMap reads through it.
     */
    CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
