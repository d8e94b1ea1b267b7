/*
 * Pop-up screen showing a promotional image whose URL, redirect target and title come from the
 * launching intent's extras. A tap on the image either opens an SMS composer or views a URI, and
 * the close button just finishes; both log an analytics event labelled with the title. The
 * downloaded bitmap is kept in bm and recycled on every exit path, after which bm is null so later
 * checks skip it.
 */
package com.weltevik.topapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class PopOutActivity extends Activity {

    ImageView promotional_image;
    FrameLayout fl_container;
    private RequestQueue requestQueue;
    private ProgressHUD mProgressHUD;
    String redirect_type, redirect_to, title;

    Bitmap bm;
    double height, width;

    /**
     * Shared tracker taken from the application object, which must be an AnalyticsApplication or
     * the cast in onCreate throws.
     */
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popout_image);

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Stores 85% of the screen height and 95% of its width: a 1080 x 1920 px screen gives
        // width 1026 and height 1632.
        double multiplier = 0.85;
        double multiplier_width = 0.95;
        height = size.y * multiplier;
        width = size.x * multiplier_width;

        initializeNetworkQueue();

        promotional_image = (ImageView) findViewById(R.id.promotional_image);
        fl_container = (FrameLayout) findViewById(R.id.fl_container);

        
        Bundle bundle = getIntent().getExtras();

        // Without extras nothing is fetched and the redirect fields and title stay null.
        if (bundle != null) {

            String photo = bundle.getString("photo");
            redirect_type = bundle.getString("redirect_type");
            redirect_to = bundle.getString("redirect_to");
            title = bundle.getString("title");

            Log.e("redirect_to", redirect_to);
            Log.e("redirect_type", redirect_type);

            getPromotionalImage(photo);
        }
        
    }

    private void initializeNetworkQueue() {
        Cache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024); // 1MB
        // Set up the network o use for the RequestQueue
        Network network = new BasicNetwork(new HurlStack());
        // Create the RequestQueue
        requestQueue = new RequestQueue(cache, network);
        // Start the queue
        requestQueue.start();
    }

    /**
     * Loads the image into promotional_image; max width and height of 0 decode it at full size,
     * and a failed download leaves the view empty.
     */
    public void getPromotionalImage(String urlPic){

        // Retrieves an image specified by the URL, displays it in the UI.
        ImageRequest request = new ImageRequest(urlPic, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) { 
                bm = bitmap;
                promotional_image.setImageBitmap(bm);
            }

        }, 0, 0, null, 

        new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {

            }

        });

        // Tagged so onDestroy can cancel it by activity.
        request.setTag(this);
        requestQueue.add(request);

    }   

    /**
     * Click handler on the image: logs a "Click Popup" event, then acts on redirect_type and
     * finishes, releasing the bitmap.
     */
    public void redirect(View v){

        mTracker.send(new HitBuilders.EventBuilder().setCategory("Click Popup").setAction(title).build());
        // "msg" builds an smsto: URI from redirect_to and opens a composer; any other type opens
        // redirect_to as a URI with ACTION_VIEW.
        if(redirect_type.equals("msg")){

            String uri = "smsto:"+redirect_to;
            Intent myintent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri)); 
            myintent.putExtra("compose_mode", true); 
            startActivity(myintent);

            finish();
            if(bm != null) {
                if(!bm.isRecycled()){
                    // The drawable is cleared before recycling so the view no longer holds a
                    // bitmap that can't be drawn.
                    promotional_image.setImageDrawable(null);
                    bm.recycle();
                }
                bm = null;
            }

        }else{

            Intent myintent =new Intent(Intent.ACTION_VIEW); 
            myintent.setData(Uri.parse(redirect_to)); 
            startActivity(myintent);

            finish();
            if(bm != null) {
                if(!bm.isRecycled()){
                    promotional_image.setImageDrawable(null);
                    bm.recycle();
                }
                bm = null;
            }

        }
    }

    /**
     * Close button: logs a "Close Popup" event, finishes and releases the bitmap the same way as
     * redirect.
     */
    public void closePopOut(View v){
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Close Popup").setAction(title).build());
        finish();
        if(bm != null) {
            if(!bm.isRecycled()){
                promotional_image.setImageDrawable(null);
                bm.recycle();
            }
            bm = null;
        }
    }

    /**
     * Cancels this activity's pending image request and stops the queue; bm is recycled here only
     * if no click handler has already released it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.cancelAll(this);
        requestQueue.stop();
        if(bm != null) {
            if(!bm.isRecycled()){
                bm.recycle();
            }
            bm = null;
        }
    }

}
