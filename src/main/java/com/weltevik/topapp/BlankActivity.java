/*
 * Invisible hop opened when a push notification is tapped. It reads the redirect_type, redirect_to
 * and title extras and records an analytics event that uses the title as its action. It then opens
 * either an SMS composer or a generic VIEW intent and finishes. Without extras it does nothing and
 * stays on its blank layout.
 */
package com.weltevik.topapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class BlankActivity extends Activity{
    private Tracker mTracker;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);	
        setContentView(R.layout.activity_blank);
        
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();  
        
        Log.e("TOPAPP", "BLANK ACTIVITY");
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) 
        {
        	String redirect_type = bundle.getString("redirect_type");
        	String redirect_to = bundle.getString("redirect_to");
        	String title = bundle.getString("title");
        	Intent myintent = null;
            
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Click Notification").setAction(title).build());
            
            // For "msg", redirect_to is taken as a number, so "12345" becomes "smsto:12345"; any
            // other type treats redirect_to as a full URI to view.
            if (redirect_type.equals("msg"))
            {
            		String uri = "smsto:"+redirect_to;
            		myintent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
            		myintent.putExtra("compose_mode", true);
            }
            else
            {
            	    myintent = new Intent(Intent.ACTION_VIEW);
            		myintent.setData(Uri.parse(redirect_to));            		
            }
        	// When no installed app can handle the intent, the exception is only logged, and the
        	// activity still finishes.
        	try {
        		startActivity(myintent);
        	} catch (ActivityNotFoundException e) {
        		Log.e("TOPAPP", e.toString());
        	}
        	finish();
        	 
        }
    }
}
