/*
 * Holds one analytics Tracker for the whole app, built on the first request from the shared
 * GoogleAnalytics instance and returned on every later call.
 */
package com.weltevik.topapp;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {

    private static final String TRACKING_ID = "topapp";

    private Tracker mTracker;

    /**
     * The default Tracker of this application, created on first use.
     */
    synchronized public Tracker getDefaultTracker() {
        // Because the method is synchronized, concurrent first calls still build only one tracker.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return mTracker;
    }
}
