/*
 * Holds this app's C2D_MESSAGE permission name as a string constant.
 */
package com.weltevik.topapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.weltevik.topapp.permission.C2D_MESSAGE";
    }
}
