/*
 * Shows a logged-in user's profile screen. onCreate builds a private Volley queue, then
 * initializeObjects reads saved login fields from the "TOPAPP" preferences through getData, binds
 * them into text views, loads a portal page in a WebView with a progress bar, and fetches a
 * profile picture that is cropped and rounded before display. A slide-in overlay menu is toggled
 * by showMenu, which records its open state in menuReady; updateProfile also reads that flag and
 * closes the menu before leaving. logout posts the email and device id, and on a SUCCESS result
 * clears the stored login and returns to the splash screen. Both requests are tagged with the
 * activity so that onDestroy can cancel them.
 */
package com.weltevik.topapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TemporaryActivity extends Activity {

    /**
     * Created in logout and dismissed in each of its three outcome paths: success or failure
     * result, JSON parse error and network error.
     */
    private ProgressHUD mProgressHUD;
    /**
     * Owned by this activity: built in onCreate and stopped in onDestroy, so it must exist before
     * getProfilePic or logout add requests to it.
     */
    private RequestQueue requestQueue;

    private Tracker mTracker;

    /**
     * Set by getData; each holds an empty string rather than null when the user is not logged in
     * or a key is absent.
     */
    String email, gcm_device_id,stored_name, stored_age, stored_gender, stored_province, stored_city, stored_location, stored_mobile_num;
    String stored_vendor_id, userID;
    /**
     * True while the slide menu overlay is open. It is a Boolean object that showMenu and
     * updateProfile unbox, so it must be assigned in initializeObjects before either can run.
     */
    private Boolean menuReady;

    ImageView profile_pic, bg_black;
    TextView name_age,gender,location,mobile_number,email_address, vendor_id;
    FrameLayout overlay;

    WebView redirect;
    ProgressBar pb_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_temporary);
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // The queue is built first because initializeObjects calls getProfilePic, which adds a
        // request to it.
        initializeNetworkQueue();
        initializeObjects();
    }

    private void initializeNetworkQueue() {
        Cache cache = new DiskBasedCache(getCacheDir(), 1024*1024); // 1MB cap
        Network network = new BasicNetwork(new HurlStack());
        requestQueue = new RequestQueue(cache, network);
        requestQueue.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the setTag(this) on each request, so pending callbacks do not reach views of a
        // destroyed activity.
        requestQueue.cancelAll(this);
        requestQueue.stop();
    }

    public void initializeObjects() {
        // Must run first: the text bindings below and the picture URL in getProfilePic read the
        // fields it sets.
        getData();
        menuReady = false;

        bg_black = (ImageView) findViewById(R.id.bg_black);
        overlay = (FrameLayout) findViewById(R.id.overlay);
        profile_pic = (ImageView) findViewById(R.id.profile_pic);
        name_age = (TextView) findViewById(R.id.name_age);
        gender = (TextView) findViewById(R.id.gender);
        location = (TextView) findViewById(R.id.location);
        mobile_number = (TextView) findViewById(R.id.mobile_number);
        email_address = (TextView) findViewById(R.id.email_address);

        redirect = (WebView) findViewById(R.id.redirect);
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);

        // Matches the 0 to 100 range that PortalWebChromeClient passes in.
        pb_loading.setMax(100);

        redirect.setWebViewClient(new PortalWebViewClient());
        redirect.setWebChromeClient(new PortalWebChromeClient());
        redirect.getSettings().setJavaScriptEnabled(true);
        redirect.loadUrl("http://portal.example");

        getProfilePic();
        // When not logged in all fields are empty, so this shows just " , " and the location line
        // shows ", ".
        name_age.setText(stored_name + " , " + stored_age);
        gender.setText(stored_gender);
        location.setText(stored_province + ", " + stored_city);
        mobile_number.setText(stored_mobile_num);
        email_address.setText(email);
    }

    private class PortalWebChromeClient extends WebChromeClient {
        public void onProgressChanged(WebView view, int progress) {
            pb_loading.setProgress(progress);
        }
    }

    private class PortalWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every followed link inside this WebView; returning true tells the WebView the
            // navigation was handled here.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hidden on finish; onPageStarted makes it visible again and resets it to 0 for the
            // next page.
            pb_loading.setVisibility(View.GONE);
            pb_loading.setProgress(100);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pb_loading.setVisibility(View.VISIBLE);
            pb_loading.setProgress(0);
        }
    }

    /**
     * Uses the "login" flag as the switch. If it is false, every field is reset to ""; otherwise
     * each key is read with "" as the default.
     */
    public void getData() {
        SharedPreferences settings = getSharedPreferences("TOPAPP", MODE_PRIVATE);
        boolean autologin = settings.getBoolean("login", false);
        if (autologin == false) {
            email="";
            gcm_device_id="";
            stored_name="";
            stored_age="";
            stored_gender="";
            stored_province="";
            stored_city="";
            stored_mobile_num="";
            stored_vendor_id="";
            userID="";
        }else{
            email = settings.getString("email", "");
            gcm_device_id = settings.getString("gcm_device_id", "");
            stored_name = settings.getString("name","");
            stored_age = settings.getString("age","");
            stored_gender = settings.getString("gender","");
            stored_province = settings.getString("province","");
            stored_city = settings.getString("municipality","");
            stored_mobile_num = settings.getString("mobile_num","");
            stored_vendor_id = settings.getString("vendor_id","");
            userID = settings.getString("userID", "");
        }
    }

    public void logout(View view) {
        Log.e("TOPAPP", "LOGOUT");

        // Appends a random number so each logout call uses a distinct URL; for example,
        // Math.random() returning 0.5 gives "r=500.000000".
        String r = String.format("https://203.0.113.10/logout.php?r=%f", Math.random() * 1000);
        // Shown before queuing the request and dismissed in every listener path below.
        mProgressHUD = ProgressHUD.show(this, " Please wait...", true, false);
        StringRequest postrequest = new StringRequest(Request.Method.POST, r,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("TOPAPP", response);
                        try {
                            // Dismissed before parsing so the HUD also closes when the JSON
                            // constructor or getString throws.
                            mProgressHUD.dismiss();
                            JSONObject obj = new JSONObject(response);
                            String result = obj.getString("result");
                            // Any result other than SUCCESS (case ignored) keeps the stored
                            // preferences and only shows a retry alert.
                            if (result.equalsIgnoreCase("SUCCESS")) {
                                SharedPreferences settings = getSharedPreferences("TOPAPP", MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                // Removing "login" makes a later getData take its empty-values
                                // branch.
                                editor.remove("login");
                                editor.remove("name");
                                editor.remove("age");
                                editor.remove("gender");
                                editor.remove("province");
                                editor.remove("municipality"); // city
                                editor.remove("mobile_num");
                                editor.remove("email");
                                editor.remove("vendor_id");
                                editor.remove("device_id");
                                editor.remove("gcm_device_id");
                                editor.apply();

                                Intent myIntent = new Intent(TemporaryActivity.this, SplashActivity.class);
                                startActivity(myIntent);
                                // Finishing removes this screen from the back stack, so Back
                                // cannot return to the logged-out profile.
                                finish();
                                overridePendingTransition(R.anim.slide_left_open, R.anim.stay_dialog);
                            }else{
                                Log.e("TOPAPP", "FETCH ERROR");
                                showSimpleAlert("", "Please try again.");
                            }
                        } catch (JSONException e) {
                            mProgressHUD.dismiss();
                            Log.e("TOPAPP", e.toString());
                            showSimpleAlert("Server Error", "Please try again.");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERROR: ", error.toString());
                mProgressHUD.dismiss();
                showSimpleAlert("Connection Error", "No Internet connection available.");
            }
        }

        )
        {
            // Sent as form fields of the POST body; the log prints only the key names, not the
            // values.
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("gcm_device_id", gcm_device_id);

                Log.e("TOPAPP", "POINTS PARAMS = " + params.keySet().toString());
                return params;
            }
        };
        // With a retry count of -1, Volley's retry check fails after the first timeout, so the
        // logout POST is sent only once.
        postrequest.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        postrequest.setTag(this);
        requestQueue.add(postrequest);
    }

    public void showMenu(View view) {
        // The first tap shows the dimmed background and the overlay and plays the move animation;
        // the next tap closes them.
        if (!menuReady) {
            Log.e("TOPAPP", "menuReady = " + menuReady);
            menuReady = true;
            overlay.setVisibility(View.VISIBLE);
            bg_black.setVisibility(View.VISIBLE);

            Animation animationObject = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move);
            overlay.startAnimation(animationObject);
        } else {
            Log.e("TOPAPP", "menuReady = " + menuReady);
            menuReady = false;
            // Slides the overlay left by its own width over 500 ms.
            TranslateAnimation animate = new TranslateAnimation(0, -overlay.getWidth(), 0, 0);
            animate.setDuration(500);
            overlay.startAnimation(animate);
            bg_black.setVisibility(View.GONE);
            overlay.setVisibility(View.GONE);
        }
    }

    public void getProfilePic() {
        final TopAppSigleton singleton = TopAppSigleton.getInstance(this);
        // The name comes from userID; with no stored login this becomes ".../profile/.png".
        final String picURL = "http://media-storage.example/android/profile/" + userID + ".png";
        Log.e("ahm", "PROFILE PIC = " + picURL);
        ImageRequest profilePicRequest = new ImageRequest(picURL,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        // Center-cropped to 180 px with 100 dp corners and a 3 dp white border.
                        profile_pic.setImageBitmap(getRoundedCroppedImage(bitmap, Color.WHITE, 100, 3, TemporaryActivity.this));
                        // Records the outcome in the shared singleton: the URL on success,
                        // "NO_DATA" on failure.
                        singleton.profilePic = picURL;
                    }
                }, 0, 0, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                profile_pic.setImageResource(R.drawable.photo);
                singleton.profilePic = "NO_DATA";
            }
        });
        profilePicRequest.setTag(this);
        requestQueue.add(profilePicRequest);
    }

    /**
     * Crops the image to a 180x180 centre square, masks it to a rounded rectangle and strokes a
     * border on the same outline. Dip values are converted to pixels: at density 2.0, 3 dp gives 6
     * px of border and 100 dp gives a 200 px radius, more than half the 180 px side, so the
     * corners meet.
     */
    private Bitmap getRoundedCroppedImage(Bitmap bitmap,int color,int cornerDips,int borderDips,Context context) {
        //here i am scaling the image to suit my needs
        Bitmap finalBitmap = ThumbnailUtils.extractThumbnail(bitmap, 180, 180);
        //this is the bitmap that we will return.We have created an empty one with the correct dimensions.
        Bitmap output = Bitmap.createBitmap(finalBitmap.getWidth(), finalBitmap.getHeight(),Bitmap.Config.ARGB_4444);
        //to draw on the bitmap we need a canvas
        Canvas canvas = new Canvas(output);

        //finding the sizes in pixels according to the current resolution of the device
        borderDips = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderDips, context.getResources().getDisplayMetrics());
        // The int cast truncates, so a fractional density such as 1.5 turns 3 dp into 4 px.
        cornerDips = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornerDips, context.getResources().getDisplayMetrics());

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());
        final RectF rectF = new RectF(rect);
        //actual bitmap
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // Clears the output to fully transparent so that only the shape drawn next counts as
        // opaque.
        canvas.drawARGB(0, 0, 0, 0);
        // This white shape is only a mask; its colour does not appear in the result.
        canvas.drawRoundRect(rectF, cornerDips, cornerDips, paint);
        // SRC_IN keeps source pixels only where the destination is already opaque, which clips the
        // photo to the rounded shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The source and destination rects are equal, so the crop is copied without scaling.
        canvas.drawBitmap(finalBitmap, rect, rect, paint);
        //border
        paint.setColor(color);
        // The stroke is centred on the outline, so half its width falls outside the bitmap and is
        // clipped.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderDips);
        canvas.drawRoundRect(rectF, cornerDips, cornerDips, paint);
        return output;
    }

    /**
     * Closes the menu if it is open, then opens MainActivity with "editMode" set and finishes this
     * screen.
     */
    public void updateProfile(View v) {
        if (menuReady) {
            Log.e("TOPAPP", "menuReady = " + menuReady);
            menuReady = false;
            TranslateAnimation animate = new TranslateAnimation(0, -overlay.getWidth(), 0, 0);
            animate.setDuration(500);
            overlay.startAnimation(animate);
            bg_black.setVisibility(View.GONE);
            overlay.setVisibility(View.GONE);
        }
        Intent myIntent = new Intent(TemporaryActivity.this, MainActivity.class);
        myIntent.putExtra("editMode", true);
        startActivity(myIntent);
        finish();
        overridePendingTransition(R.anim.slide_left_open, R.anim.stay_dialog);
    }

    /**
     * Builds a dialog that only the OK button can close; the message is padded with a newline and
     * spaces on each side.
     */
    public void showSimpleAlert(String title, String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage("\n  " + msg + "  \n").setCancelable(
                false).setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // The message view is looked up after show(), once the dialog's content exists, and is
        // then centred.
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
    }
}
