// Stand-in for Google Analytics v3's EasyTracker, an outside analytics service that can't be had
// here. It logs each hit and screen start and stop instead of sending them.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
    private static final String TAG = "EasyTracker";
    private static EasyTracker instance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    /**
     * Only logs the hit; the real tracker dispatches it to Google Analytics.
     */
    public void send(Map<String, String> hit) {
        Log.d(TAG, "send " + hit);
    }

    public void activityStart(Activity activity) {
        Log.d(TAG, "start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.d(TAG, "stop " + activity.getClass().getSimpleName());
    }
}
