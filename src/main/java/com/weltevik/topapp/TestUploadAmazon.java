/*
 * Declares an empty Activity subclass that adds no behaviour of its own.
 */
package com.weltevik.topapp;

import android.app.Activity;

public class TestUploadAmazon extends Activity {
}
