/*
 * Shows a scaled logo as a splash screen, registers the device for GCM messages in the background,
 * and after a one-second delay chooses a path. A user whose login flag is already stored in the
 * "TOPAPP" preferences goes straight to HomeActivityv2; anyone else sees the logo slide and the
 * login form appear. login posts the typed email, password and GCM registration ID through a
 * private Volley queue, and a SUCCESS reply stores the profile fields and the login flag that
 * getData reads on the next launch. regid is shared between the background registration and the
 * login request, so a login sent before registration finishes carries an empty ID.
 */
package com.weltevik.topapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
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
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    /**
     * GCM sender ID (project number).
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private final static String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code handed to the Play Services error dialog when the device can recover from a
     * missing or outdated Play Services install.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Duration of wait
     **/
    private static int time_out = 1000;

    Bitmap largeIcon;
    GoogleCloudMessaging gcm;
    /**
     * Starts empty and changes only when gcm.register succeeds; login sends it as it stands and
     * stores it as gcm_device_id.
     */
    String regid = "";

    EditText email, password;
    ImageView splashImage;
    /**
     * Hidden in onCreate and made visible only in onAnimationEnd, so the form never shows for
     * users who skip straight to the home screen.
     */
    LinearLayout ll_login;

    /**
     * Built in initializeNetworkQueue during onCreate and stopped in onDestroy; every login
     * request is tagged with this activity so it can be cancelled there.
     */
    private RequestQueue requestQueue;

    /**
     * Created anew on each login call; the success, JSON-error and network-error paths each
     * dismiss it.
     */
    private ProgressHUD mProgressHUD;

    Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);

        double screenWidth = size.x;
        // The logo gets half the screen width, and its height is that half divided by the
        // constant, keeping a fixed aspect ratio: a 1080-pixel-wide screen gives a 540 by about
        // 439 pixel bitmap.
        double screenHeight = screenWidth / 2 / 1.229940119760479d;

        // If Play Services is unavailable, gcm stays null and regid stays empty, so logins from
        // such devices send an empty registration ID.
        if (checkPlayServices()) {
            // Register this application with GCM.
            gcm = GoogleCloudMessaging.getInstance(this);
            registerToGCM();
        } else {
            Log.e("FALSE", "FALSE");
        }
        // The queue must exist before the login button can be used, since login adds to it without
        // a null check.
        initializeNetworkQueue();

        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        ll_login = (LinearLayout) findViewById(R.id.ll_login);
        ll_login.setVisibility(View.GONE);

        splashImage = (ImageView) findViewById(R.id.splashImage);
        largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.r_logo);
        // The height is truncated to an int, so 439.04 becomes 439.
        splashImage.setImageBitmap(Bitmap.createScaledBitmap(largeIcon, size.x / 2, (int) screenHeight, true));
        splashImage.setScaleType(ImageView.ScaleType.FIT_XY);

        // The runnable runs on the main thread after time_out milliseconds, so the decision below
        // always happens after the logo has been visible for that long.
        new Handler().postDelayed(new Runnable() {

            /*
             * Showing splash screen with a timer. This will be useful when you
             * want to show case your app logo / company
             */

            @Override
            public void run() {
                // True only after an earlier login reply said SUCCESS and the flag was saved.
                if (!getData()) {
                    // This method will be executed once the timer is over

                    Animation animTranslate = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.translate);

                    animTranslate.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            ll_login.setVisibility(View.VISIBLE);
                        }

                    });

                    splashImage.startAnimation(animTranslate);

                } else {
                    Intent myIntent = new Intent(SplashActivity.this, HomeActivityv2.class);
                    // Finishing before starting the next screen removes the splash from the back
                    // stack, so Back from the home screen does not return here.
                    finish();
                    startActivity(myIntent);
                    overridePendingTransition(R.anim.slide_left_open, R.anim.stay_dialog);
                }
            }
        }, time_out);
    }

    /**
     * Uses a 1 MB disk cache in the app's cache directory and HttpURLConnection for transport;
     * start() launches the queue's worker threads.
     */
    private void initializeNetworkQueue() {
        // Instantiate the cache
        Cache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024); // 1MB cap

        // Set up the network to use HttpURLConnection as the HTTP client.
        Network network = new BasicNetwork(new HurlStack());

        // Instantiate the RequestQueue with the cache and network.
        requestQueue = new RequestQueue(cache, network);

        // Start the queue
        requestQueue.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancelAll(this) matches the tag set in login, so a reply arriving after the activity is
        // gone is not delivered to its listeners.
        requestQueue.cancelAll(this);
        requestQueue.stop();
    }

    public boolean getData() {
        SharedPreferences prefs = getSharedPreferences("TOPAPP", MODE_PRIVATE);
        // Defaults to false when nothing is stored, for example on a fresh install, which leads to
        // the login form.
        return prefs.getBoolean("login", false);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Any result other than SUCCESS returns false. Recoverable errors show the resolution
        // dialog and keep the activity open; unrecoverable ones finish it.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("TOPAPP", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Registers the application with GCM servers asynchronously and keeps
     * the registration ID in {@code regid}.
     */
    private void registerToGCM() {
        // register does blocking network I/O, so it runs on a background thread; on IOException
        // regid keeps its previous value and the error text is not used further.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // Covers a call made while gcm has not been set, falling back to the
                    // application context.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    regid = gcm.register(SENDER_ID);
                    Log.e("DEVICE REGISTERED", "REGISTER = " + regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return regid;
            }

            @Override
            protected void onPostExecute(String msg) {

            }
        }.execute(null, null, null);
    }

    public void login(View v) {
        Log.e("TOPAPP", "REGISTER");

        // The random r parameter, for example r=512.345678, makes each URL different so no cached
        // reply is reused for a login.
        final String url = String.format("https://203.0.113.10/login.php?r=%f", Math.random() * 1000.0);

        mProgressHUD = ProgressHUD.show(this, " Please wait...", true, false);

        StringRequest r = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("TOPAPP", response);
                        try {
                            mProgressHUD.dismiss();
                            // getString throws when a key is missing, so a SUCCESS reply lacking
                            // any profile field falls into the Server Error branch before apply
                            // runs, and nothing is saved.
                            JSONObject jobject = new JSONObject(response);
                            String result = jobject.getString("result");
                            if (result.equalsIgnoreCase("SUCCESS")) {
                                SharedPreferences prefs = getSharedPreferences("TOPAPP", MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();

                                editor.putBoolean("login", true);
                                editor.putBoolean("register", true);
                                editor.putString("name", jobject.getString("name"));
                                editor.putString("age", jobject.getString("age"));
                                editor.putString("gender", jobject.getString("gender"));
                                editor.putString("province", jobject.getString("province"));
                                editor.putString("municipality", jobject.getString("municipality"));
                                editor.putString("mobile_num", jobject.getString("mobile_num"));
                                editor.putString("email", jobject.getString("email"));
                                editor.putString("vendor_id", jobject.getString("vendor_id"));
                                editor.putString("device_id", jobject.getString("device_id"));
                                // The registration ID comes from this device rather than from the
                                // server reply.
                                editor.putString("gcm_device_id", regid);
                                editor.putString("userID", jobject.getString("user_id"));
                                editor.apply();

                                Intent myIntent = new Intent(SplashActivity.this, HomeActivityv2.class);
                                finish();
                                startActivity(myIntent);
                                overridePendingTransition(R.anim.slide_left_open, R.anim.stay_dialog);

                            } else if (result.equalsIgnoreCase("INVALID_CREDENTIALS")) {
                                showSimpleAlert("", "Invalid email or password.");
                            } else {
                                Log.e("TOPAPP", "REGISTER ERROR");
                                showSimpleAlert("", "Please try again.");
                            }
                        } catch (JSONException e1) {
                            mProgressHUD.dismiss();
                            Log.e("TOPAPP", e1.toString());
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
        }) {
            // Volley calls this when it builds the form-encoded body, so the fields are read and
            // trimmed at send time, not when login is tapped.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("email", email.getText().toString().trim());
                params.put("password", password.getText().toString().trim());
                params.put("gcm_device_id", regid);
                Log.e("TOPAPP", "LOGIN: EMAIL = " + params.get("email"));
                return params;
            }
        };

        // Uses Volley's default timeout and backoff multiplier, with -1 passed as the retry count.
        r.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The tag ties this request to the cancelAll call in onDestroy.
        r.setTag(this);

        requestQueue.add(r);
    }

    /**
     * The splash stays on the back stack, so Back from the registration screen returns to the
     * login form.
     */
    public void register(View v) {
        Intent myIntent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(myIntent);
        overridePendingTransition(R.anim.slide_left_open, R.anim.stay_dialog);
    }

    public void showSimpleAlert(String title, String msg) {
        // The dialog cannot be dismissed by Back or an outside tap; only its Ok button closes it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        // set title
        alertDialogBuilder.setTitle(title);

        // set dialog message
        alertDialogBuilder
                .setMessage("\n  " + msg + "  \n")
                .setCancelable(false)
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, close the dialog
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();


        // The message view is looked up only after show(), once the dialog's views exist, and its
        // text is then centred.
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);

    }

    /**
     * The splash is not finished here, so Back from the password reset screen returns to the login
     * form.
     */
    public void forgot(View v) {
        Intent myIntent = new Intent(SplashActivity.this, ForgotPasswordActivity.class);
        startActivity(myIntent);
        overridePendingTransition(R.anim.slide_left_open, R.anim.stay_dialog);
    }
}
