package com.weltevik.topapp;

import android.content.Context;

/**
 * The app's single shared object: what the screens hand on to each other.
 */
public class TopAppSigleton {

    private static TopAppSigleton instance;

    public String profilePic;

    private TopAppSigleton() {
    }

    public static synchronized TopAppSigleton getInstance(Context context) {
        if (instance == null) {
            instance = new TopAppSigleton();
        }
        return instance;
    }
}
