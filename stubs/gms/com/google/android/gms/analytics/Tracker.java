/*
 * Stand-in for Google Analytics' Tracker (Google Play services), which is not served here.
 * send() logs each hit and keeps the last one, instead of sending it to Google.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;
    public Map<String, String> lastHit;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        lastHit = params;
        Log.i("Analytics", trackingId + " " + params);
    }
}
