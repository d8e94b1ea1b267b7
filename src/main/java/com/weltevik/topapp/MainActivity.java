/*
 * Shows the profile form and posts it with Volley. It posts a new sign-up, or, when started with
 * the boolean extra editMode, an update of the profile kept in the "TOPAPP" preferences. onCreate
 * binds the seven EditTexts by index and in edit mode fills them from those preferences. submit
 * builds a form POST from the same index pairing, shows a progress dialog and queues the request
 * on the activity's own queue. A SUCCESS answer is written back by saveProfile and the screen is
 * replaced; other answers and failures end in showSimpleAlert.
 */
package com.weltevik.topapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up form; with the extra "editMode" it edits the stored profile instead.
 */
public class MainActivity extends Activity {

    /** The form's fields: each is posted, and stored in "TOPAPP", under its own name. */
    private static final String[] FIELDS = {"name", "age", "gender", "province", "municipality", "mobile_num", "email"};
    /**
     * Kept in the same order as FIELDS, since index i pairs a view with the key it is posted and
     * stored under. Reordering one array alone would send values under the wrong names.
     */
    private static final int[] FIELD_IDS = {R.id.name, R.id.age, R.id.gender, R.id.province, R.id.municipality, R.id.mobile_num, R.id.email};

    EditText[] fields = new EditText[FIELDS.length];
    EditText password;
    /**
     * Read once in onCreate, this flag chooses the page posted to, whether user_id is added, and
     * which screen opens on success.
     */
    boolean editMode;

    private RequestQueue requestQueue;
    private ProgressHUD mProgressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        initializeNetworkQueue();

        for (int i = 0; i < FIELDS.length; i++) {
            fields[i] = (EditText) findViewById(FIELD_IDS[i]);
        }
        password = (EditText) findViewById(R.id.password);

        editMode = getIntent().getBooleanExtra("editMode", false);
        if (editMode) {
            SharedPreferences prefs = getSharedPreferences("TOPAPP", MODE_PRIVATE);
            for (int i = 0; i < FIELDS.length; i++) {
                // A key missing from the preferences leaves its field empty rather than null.
                fields[i].setText(prefs.getString(FIELDS[i], ""));
            }
        }
    }

    private void initializeNetworkQueue() {
        Cache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024); // 1MB cap
        Network network = new BasicNetwork(new HurlStack());
        requestQueue = new RequestQueue(cache, network);
        requestQueue.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // submit tags every request with this activity, so this drops any that are still pending
        // and Volley delivers no answer to them after the screen is gone. stop() then ends the
        // queue's dispatcher threads.
        requestQueue.cancelAll(this);
        requestQueue.stop();
    }

    public void submit(View v) {
        final String page = editMode ? "update_profile.php" : "register.php";
        // The r parameter makes each URL differ: %f prints six decimals, so a random value of
        // 0.4231 gives r=423.100000.
        final String url = String.format("https://203.0.113.10/" + page + "?r=%f", Math.random() * 1000.0);

        // The dialog is not cancelable, so it closes only when the listeners below call dismiss.
        mProgressHUD = ProgressHUD.show(this, " Please wait...", true, false);

        StringRequest r = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("TOPAPP", response);
                        try {
                            mProgressHUD.dismiss();
                            JSONObject jobject = new JSONObject(response);
                            // getString throws JSONException when result is absent, which ends in
                            // the Server Error alert, just as a body that is not JSON does.
                            String result = jobject.getString("result");
                            if (result.equalsIgnoreCase("SUCCESS")) {
                                // Any key that saveProfile reads and the answer lacks also throws
                                // here, before the screen changes.
                                saveProfile(jobject);
                                Intent myIntent;
                                if (editMode) {
                                    myIntent = new Intent(MainActivity.this, HomeActivityv2.class);
                                } else {
                                    myIntent = new Intent(MainActivity.this, StartActivity.class);
                                    // Only a sign-up answer has to carry points; in edit mode this
                                    // key is never read.
                                    myIntent.putExtra("points", jobject.getString("points"));
                                }
                                finish();
                                startActivity(myIntent);
                                overridePendingTransition(R.anim.slide_left_open, R.anim.stay_dialog);
                            } else if (result.equalsIgnoreCase("EMAIL_EXISTS")) {
                                showSimpleAlert("", "Email address is already registered.");
                            } else {
                                showSimpleAlert("", "Please try again.");
                            }
                        } catch (JSONException e1) {
                            // If the first dismiss already ran, this one does nothing, as
                            // Dialog.dismiss returns quietly on a dialog no longer shown.
                            mProgressHUD.dismiss();
                            Log.e("TOPAPP", e1.toString());
                            showSimpleAlert("Server Error", "Please try again.");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERROR: ", error.toString());
                // Timeouts, refused connections and HTTP error statuses all arrive here, so each
                // of them shows the same connection message.
                mProgressHUD.dismiss();
                showSimpleAlert("Connection Error", "No Internet connection available.");
            }
        }) {
            // Volley calls this when it builds the body, so the values are read from the views at
            // sending time, each one trimmed.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                for (int i = 0; i < FIELDS.length; i++) {
                    params.put(FIELDS[i], fields[i].getText().toString().trim());
                }
                params.put("password", password.getText().toString().trim());
                if (editMode) {
                    // The profile is identified by the userID that saveProfile stored; without
                    // one, an empty string is posted.
                    params.put("user_id", getSharedPreferences("TOPAPP", MODE_PRIVATE).getString("userID", ""));
                }
                return params;
            }
        };

        // A negative retry count leaves DefaultRetryPolicy no attempt to spare, so a post that
        // times out fails at once instead of being sent again.
        r.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        r.setTag(this);
        requestQueue.add(r);
    }

    /** Stores the profile of the answer as SplashActivity.login does. */
    private void saveProfile(JSONObject jobject) throws JSONException {
        // Every value is read before apply(), so an answer missing any of the ten keys throws
        // JSONException and the editor, flags included, is never applied.
        SharedPreferences.Editor editor = getSharedPreferences("TOPAPP", MODE_PRIVATE).edit();
        editor.putBoolean("login", true);
        editor.putBoolean("register", true);
        for (String key : FIELDS) {
            editor.putString(key, jobject.getString(key));
        }
        editor.putString("vendor_id", jobject.getString("vendor_id"));
        editor.putString("device_id", jobject.getString("device_id"));
        // Stored under userID, the key getParams reads back in edit mode, although the answer
        // names it user_id.
        editor.putString("userID", jobject.getString("user_id"));
        editor.apply();
    }

    public void showSimpleAlert(String title, String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder
                .setMessage("\n  " + msg + "  \n")
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // Looked up after show(), once the dialog's message view is in place, so the text can be
        // centred.
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; finishing here lets the exit use the app's own slide
        // animation.
        finish();
        overridePendingTransition(R.anim.stay_dialog, R.anim.slide_right_open);
    }
}
