/*
 * Home screen for a signed-in user. onCreate measures the screen width, starts a Volley queue
 * owned by this activity and calls initializeObjects, which loads the stored profile from shared
 * preferences and fills the profile views. It also requests the profile picture and, when an email
 * is stored, the credit points. Every request is tagged with the activity so onDestroy can cancel
 * them before stopping the queue. menuReady records whether the sliding overlay menu is open;
 * logout posts to the server and, on success, clears the stored keys and returns to
 * SplashActivity.
 */
package com.weltevik.topapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends Activity {

    /**
     * Progress dialog shown while a points or logout request runs; the response and error handlers
     * of those requests dismiss it.
     */
    private ProgressHUD mProgressHUD;

    /**
     * True while the overlay menu is shown; set false in initializeObjects and flipped by showMenu
     * and updateProfile.
     */
    private Boolean menuReady;

    /**
     * Built and started in initializeNetworkQueue, stopped in onDestroy; every request of this
     * activity goes through it.
     */
    private RequestQueue requestQueue;

    TextView name_age, gender, location, mobile_number, email_address, total_credits, click_here, free, games, payment_title, your_wallet_title, your_wallet_desc;
    /**
     * Profile values copied from the preferences by getData; all are empty strings when the user
     * is not logged in, and an empty email turns off the points request.
     */
    String userID, email, gcm_device_id, stored_name, stored_age, stored_gender, stored_province, stored_city, stored_mobile_num, stored_vendor_id, stored_location;
    LinearLayout ll_credits;
    ImageView back_coin, arrow_proceed,bg_black;
    ImageView mainLogo, profile_pic;
    FrameLayout overlay;
    /**
     * Screen width in pixels, measured in onCreate and used by initializeObjects to choose the
     * compact layout.
     */
    double width;
    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    TextView vendor_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_home);

        Display display = getWindowManager().getDefaultDisplay(); 
        Point size = new Point();
        display.getSize(size);
        width = size.x; 

        // The queue must exist before initializeObjects runs, because that method adds the picture
        // and points requests to it.
        initializeNetworkQueue();
        initializeObjects();
    }

    private void initializeNetworkQueue() {
        // Volley needs both a cache and a network to build a queue, and the queue handles nothing
        // until start() launches its dispatcher threads.
        Cache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024); // 1MB
        // Set up the network o use for the RequestQueue
        Network network = new BasicNetwork(new HurlStack());
        // Create the RequestQueue
        requestQueue = new RequestQueue(cache, network);
        // Start the queue
        requestQueue.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by the activity tag stops delivery of pending responses, so no listener
        // touches the views of a destroyed activity; stop() then ends the dispatcher threads.
        requestQueue.cancelAll(this);
        requestQueue.stop();
    }

    public void initializeObjects(){

        // getData must run first, since the text fields and request parameters below read the
        // values it sets.
        getData();

        menuReady = false;

        click_here = (TextView) findViewById(R.id.click_here);
        free = (TextView) findViewById(R.id.free);
        games = (TextView) findViewById(R.id.games);
        total_credits = (TextView) findViewById(R.id.total_credits);
        back_coin = (ImageView) findViewById(R.id.back_coin);
        arrow_proceed = (ImageView) findViewById(R.id.arrow_proceed);
        mainLogo = (ImageView) findViewById(R.id.mainLogo);
        ll_credits = (LinearLayout) findViewById(R.id.ll_credits);
        your_wallet_title = (TextView) findViewById(R.id.your_wallet_title);
        your_wallet_desc = (TextView) findViewById(R.id.your_wallet_desc);

        bg_black = (ImageView) findViewById(R.id.bg_black);
        overlay = (FrameLayout) findViewById(R.id.overlay);
        profile_pic = (ImageView) findViewById(R.id.profile_pic);
        name_age = (TextView) findViewById(R.id.name_age);
        gender = (TextView) findViewById(R.id.gender);
        location = (TextView) findViewById(R.id.location);
        mobile_number = (TextView) findViewById(R.id.mobile_number);
        email_address = (TextView) findViewById(R.id.email_address);

        // Starts an asynchronous request; profile_pic, the view it fills, is bound just above.
        getProfilePic();
        name_age.setText(stored_name + " , " + stored_age);
        gender.setText(stored_gender);
        location.setText(stored_city + ", " + stored_province);
        mobile_number.setText(stored_mobile_num);
        email_address.setText(email);

        // Compact layout for screens narrower than 500 px: at width 480 the coin image becomes 144
        // px square (0.3 of the width) and the credits block gets a right margin of 144 + 30 = 174
        // px.
        if(width<500){

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)ll_credits.getLayoutParams();
            params.setMargins(0, 0, ((int)(width*0.3))+30, 0);
            ll_credits.setLayoutParams(params);

            back_coin.getLayoutParams().height = (int)(width*0.3);
            back_coin.getLayoutParams().width = (int)(width*0.3);
            // The layout params were changed in place rather than set again, so a new layout pass
            // has to be requested for the size to apply.
            back_coin.requestLayout();

            // One-argument setTextSize takes scaled pixels (sp).
            your_wallet_title.setTextSize(13);
            your_wallet_desc.setTextSize(10);
            click_here.setTextSize(9);
            free.setTextSize(30);
            games.setTextSize(25);
        }

        // Math.random() lies in [0, 1), so the expression lies in [1, 3) and the cast gives 1 or 2
        // with about equal chance, choosing one of the two descriptions.
        int random = (int) (Math.random() * 2 + 1);
        if(random ==1){
            your_wallet_desc.setText("Use your TopApp e-wallet for your transactions and gain credits points that you can use for your next purchase!");
        }else{
            your_wallet_desc.setText("Download apps from TopApp Zone to gain more credit points!");
        }

        // Points are fetched only when an email is stored; otherwise total_credits keeps the text
        // from the layout.
        if(!email.equals("")) getCoins();
    }

    /**
     * Click handler that toggles the overlay: when closed it shows the overlay and dark backdrop
     * and plays the move animation; when open it starts a 500 ms slide to the left and hides both
     * views.
     */
    public void showMenu(View V) {
        if (!menuReady) {
            Log.e("TOPAPP", "menuReady = " + menuReady);

            menuReady = true;
            overlay.setVisibility(View.VISIBLE);
            bg_black.setVisibility(View.VISIBLE);
            Animation animation1 = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.move);
            overlay.startAnimation(animation1);

        } else {
            Log.e("TOPAPP", "menuReady = " + menuReady);

            menuReady = false;
            // Moves from the current position to minus the overlay width, e.g. a 600 px wide
            // overlay ends 600 px to the left.
            TranslateAnimation animate = new TranslateAnimation(0,-overlay.getWidth(),0,0);
            animate.setDuration(500);
            overlay.startAnimation(animate);

            bg_black.setVisibility(View.GONE);
            overlay.setVisibility(View.GONE);


        }   
    }

    /**
     * Posts the stored email and shows the returned points in total_credits. A success result
     * shows the server's points value; any other result or an unparseable body shows 0, and a
     * network error shows 0 plus an alert.
     */
    private void getCoins() {
        Log.e("TOPAPP", "GET COINS");
        // A random number below 1000 is formatted into the query string, so each call uses a
        // different URL.
        double d = Math.random() * (1000);
        String url = String.format("https://203.0.113.10/get_points.php?r=%f", d);

        mProgressHUD = ProgressHUD.show(this, " Please wait...", true, false);

        StringRequest r = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("TOPAPP", response);
                try {
                    // Dismissed before the body is parsed, so the dialog closes even when parsing
                    // fails.
                    mProgressHUD.dismiss();
                    JSONObject jobject = new JSONObject(response);
                    // getString throws JSONException when "result" or "points" is missing, which
                    // lands in the catch block and shows 0.
                    if(jobject.getString("result").equalsIgnoreCase("SUCCESS")){

                        total_credits.setText(jobject.getString("points"));

                        total_credits.setGravity(Gravity.CENTER);

                    }else{
                        total_credits.setText("0");

                        total_credits.setGravity(Gravity.CENTER);

                        Log.e("TOPAPP", "FETCH ERROR");
                    }

                } catch (JSONException e) {
                    mProgressHUD.dismiss();
                    total_credits.setText("0");

                    total_credits.setGravity(Gravity.CENTER);
                    Log.e("TOPAPP", e.toString());
                }

            }
        },

        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERROR: ", error.toString());
                mProgressHUD.dismiss();
                showSimpleAlert("Connection Error", "No Internet connection available.");

                total_credits.setText("0");
                total_credits.setGravity(Gravity.CENTER);
            }
        }) {

            // Volley calls this while building the POST body and sends the map form-encoded, here
            // with the email as the only field.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);

                Log.e("TOPAPP", "POINTS PARAMS = " +params.toString());
                return params;
            };

        };

        // A retry count of -1 leaves no retries: the first timeout or failure goes straight to the
        // error listener.
        r.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The tag lets onDestroy cancel this request by activity.
        r.setTag(this);
        // add it to the RequestQueue
        requestQueue.add(r);
    }

    /**
     * Reads the "TOPAPP" preferences; only when "login" is true are stored values used, each
     * defaulting to an empty string when absent. The "municipality" key fills stored_city.
     */
    public void getData(){

        // Get the Shared Preferences
        SharedPreferences prefs = getSharedPreferences("TOPAPP", MODE_PRIVATE);

        if (prefs.getBoolean("login", false) == false) { // not logged in

            email = "";
            gcm_device_id = "";
            stored_name = "";
            stored_age = "";
            stored_gender = "";
            stored_province = "";
            stored_city = "";
            stored_mobile_num = "";
            stored_vendor_id = "";
            userID = "";

        }else{

            email = prefs.getString("email", "");
            gcm_device_id = prefs.getString("gcm_device_id", "");
            stored_name = prefs.getString("name", "");
            stored_age = prefs.getString("age", "");
            stored_gender = prefs.getString("gender", "");
            stored_province = prefs.getString("province", "");
            stored_city = prefs.getString("municipality", "");
            stored_mobile_num = prefs.getString("mobile_num", "");
            stored_vendor_id = prefs.getString("vendor_id", "");

            userID = prefs.getString("userID", "");

        }
    }

    /**
     * Click handler: shows an alert when the package is not installed, otherwise starts an
     * activity through an implicit intent action and plays the slide transition.
     */
    public void proceedToTopAppZone(View v){
        if(!checkTopAppZone("com.torque.topappzone")){
        	showSimpleAlert("Top App Zone", "Please install the Top App Zone!");
        }else{
            Intent intent = new Intent("com.torque.topappzone.TestActivity");
            startActivity(intent);
            overridePendingTransition(R.anim.stay_dialog, R.anim.slide_right_open);
        }
    }

    /**
     * Reports whether the named package is installed: getPackageInfo throws NameNotFoundException
     * for an unknown name, which maps to false.
     */
    private boolean checkTopAppZone(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }

    /**
     * Shows a modal dialog with one OK button; setCancelable(false) means back or an outside tap
     * does not close it, only OK does.
     */
    public void showSimpleAlert(String title, String msg){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        alertDialogBuilder.setTitle(title);
        // The message is padded with a newline and two spaces on each side.
        alertDialogBuilder.setMessage("\n  "+msg+"  \n");
        alertDialogBuilder
        .setCancelable(false)
        .setNegativeButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

        // The message view exists only once show() has installed the dialog's content, so this
        // lookup must come after show().
        TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    /**
     * Finishes directly so the given slide transition plays on leaving.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.stay_dialog, R.anim.slide_right_open);
    }

    /**
     * Click handler that reloads the points, again only when an email is stored.
     */
    public void refresh(View V) {  
        if(!email.equals("")) getCoins();
    }

    /**
     * Click handler that posts the email and device id to the logout endpoint. A success result
     * removes the stored profile keys, including "login", so getData then reads the user as logged
     * out, and opens SplashActivity. Any other result or an unparseable body shows a retry alert;
     * a network error shows a connection alert.
     */
    public void logout(View V){

        Log.e("TOPAPP", "LOGOUT");
        double d = Math.random() * (1000);
        String url = String.format("https://203.0.113.10/logout.php?r=%f", d);

        mProgressHUD = ProgressHUD.show(this, " Please wait...", true, false);

        StringRequest r = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("TOPAPP", response);
                try {
                    mProgressHUD.dismiss();
                    JSONObject jobject = new JSONObject(response);
                    if(jobject.getString("result").equalsIgnoreCase("SUCCESS")){

                        // Clear the stored user data
                        SharedPreferences pref = getSharedPreferences("TOPAPP", MODE_PRIVATE);
                        SharedPreferences.Editor edit;

                        edit = pref.edit();

                        edit.remove("login");
                        edit.remove("name");
                        edit.remove("age");
                        edit.remove("gender");
                        edit.remove("province");
                        edit.remove("municipality");
                        edit.remove("mobile_num");
                        edit.remove("email");
                        edit.remove("vendor_id");
                        edit.remove("device_id");
                        edit.remove("gcm_device_id");

                        // apply() writes to disk asynchronously, but the in-memory preferences
                        // already reflect the removals when the next screen reads them.
                        edit.apply();

                        Intent myIntent = new Intent(HomeActivity.this, SplashActivity.class);
                        startActivity(myIntent);
                        // Finishing after starting the splash screen removes this activity from
                        // the back stack.
                        finish();
                        overridePendingTransition(R.anim.slide_left_open,R.anim.stay_dialog);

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
        },

        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERROR: ", error.toString());
                mProgressHUD.dismiss();
                showSimpleAlert("Connection Error", "No Internet connection available.");
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("gcm_device_id", gcm_device_id);

                // Only the key names are logged, not the values.
                Log.e("TOPAPP", "POINTS PARAMS = " +params.keySet().toString());
                return params;
            };

        };

        r.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        r.setTag(this);
        // add it to the RequestQueue
        requestQueue.add(r);

    }

    /**
     * Requests the PNG named after userID; max width and height of 0 make Volley decode it at full
     * size. On success the rounded picture is shown and its URL saved in the singleton's
     * profilePic; on any error the placeholder drawable is shown and profilePic is set to
     * "NO_DATA".
     */
    public void getProfilePic(){

        final TopAppSigleton singleton = TopAppSigleton.getInstance(this);

        final String picURL= "http://storage.example/android/profile/"+userID+".png";
        Log.i("ahm", "PROFILE PIC = " +picURL);

        // Retrieves an image specified by the URL, displays it in the UI.
        ImageRequest request = new ImageRequest(picURL, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                profile_pic.setImageBitmap(getRoundedCroppedImage(bitmap, Color.WHITE, 100, 3, HomeActivity.this));
                singleton.profilePic = picURL;
            }

        }, 0, 0, null, 

        new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                profile_pic.setImageResource(R.drawable.photo);
                singleton.profilePic = "NO_DATA";
            }

        });

        request.setTag(this);
        requestQueue.add(request);

    }

    /**
     * Center-crops the bitmap to 180 x 180 px, masks it to a rounded rectangle and strokes a
     * border in the given color. At density 2.0 a 3 dp border is 6 px and 100 dp corners are 200
     * px; a radius over half the 90 px... of the 180 px side is scaled down when drawn, so the
     * mask becomes a circle.
     */
    private Bitmap getRoundedCroppedImage(Bitmap bitmap, int color, int cornerDips, int borderDips, Context context) {

        Bitmap newBitmap = ThumbnailUtils.extractThumbnail(bitmap, 180, 180);
        // ARGB_4444 keeps an alpha channel, so pixels outside the mask can stay transparent.
        Bitmap output = Bitmap.createBitmap(newBitmap.getWidth(), newBitmap.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);

        int borderSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderDips, context.getResources().getDisplayMetrics());
        int cornerSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornerDips, context.getResources().getDisplayMetrics());
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight());
        final RectF rectF = new RectF(rect);

        // prepare canvas for transfer
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // Clears to fully transparent, then an opaque white shape is drawn as the mask for the
        // photo.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, cornerSizePx, cornerSizePx, paint);

        // draw bitmap
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // With SRC_IN the photo is kept only where the canvas already has alpha, so it shows only
        // inside the white shape.
        canvas.drawBitmap(newBitmap, rect, rect, paint);

        // draw border
        paint.setColor(color);
        // The paint still carries SRC_IN, so the centered stroke colors only the pixels already
        // inside the shape, which is the inner half of the border width.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderSizePx);
        canvas.drawRoundRect(rectF, cornerSizePx, cornerSizePx, paint);

        return output;
    }   

    /**
     * Click handler that closes the overlay if it is open, then opens MainActivity with editMode
     * set to true and finishes, so this activity leaves the back stack.
     */
    public void updateProfile(View v){

        if (menuReady) {
            Log.e("TOPAPP", "menuReady = " + menuReady);

            menuReady = false;
            TranslateAnimation animate = new TranslateAnimation(0,-overlay.getWidth(),0,0);
            animate.setDuration(500);
            overlay.startAnimation(animate);

            bg_black.setVisibility(View.GONE);
            overlay.setVisibility(View.GONE);


        } 

        Intent myIntent = new Intent(this, MainActivity.class);
        myIntent.putExtra("editMode", true);
        startActivity(myIntent);
        finish();

        overridePendingTransition(R.anim.slide_left_open,R.anim.stay_dialog);

    }

}
