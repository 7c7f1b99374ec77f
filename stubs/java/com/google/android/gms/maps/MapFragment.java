// Stand-in for the Google Maps Android API, which needs Google's map renderer and can't be had here.
// The fragment shows a plain view; its GoogleMap keeps what the app draws and reports the map
// loaded soon after that view is attached to a window.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    /**
     * Returns the map even before the view exists, where the real fragment gives null.
     */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE8EAD8);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Like the real map, it reports loaded after it has drawn, not during the attach.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        map.mapLoaded();
                    }
                });
            }

            @Override
            public void onViewDetachedFromWindow(View v) {}
        });
        return view;
    }
}
