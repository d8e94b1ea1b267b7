/*
 * Stand-in for Google Analytics' Tracker (Google Play services), which is not served here.
 * send() logs each hit (tag "Analytics") instead of sending it to Google.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i("Analytics", trackingId + " " + params);
    }
}
