/*
 * Asks the server to email a user their password. A click calls sendEmail, which POSTs the trimmed
 * address with Volley to a PHP endpoint and turns the JSON "result" into an alert. The activity
 * owns a private RequestQueue, which is created and started in onCreate and cancelled and stopped
 * in onDestroy. Requests are tagged with the activity so cancelAll(this) drops any still pending,
 * and the progress HUD shown before sending is dismissed in both the response and the error
 * callbacks.
 */
package com.weltevik.topapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class ForgotPasswordActivity extends Activity{
	
	EditText email_address;
	private RequestQueue    requestQueue;
	private ProgressHUD mProgressHUD;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);	        
        setContentView(R.layout.activity_forgotpass);
        initializeNetworkQueue();
        initializeObjects();
    }
	
	private void initializeNetworkQueue() {
        // A 1 MB disk cache in the app cache directory plus HurlStack (HttpURLConnection); a
        // hand-built queue dispatches nothing until start() is called.
        Cache cache = new DiskBasedCache(getCacheDir(), 1024*1024);
        Network network = new BasicNetwork(new HurlStack());
        requestQueue = new RequestQueue(cache, network);
        requestQueue.start();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling first means listeners of pending requests are not invoked after the activity
		// is gone.
		requestQueue.cancelAll(this);
		requestQueue.stop();
	}
	
	public void initializeObjects()
	{
		email_address = (EditText)findViewById(R.id.email_address);
		
	}
	
	/**
	 * Takes a View so it can serve as a click handler.
	 */
	public void sendEmail(View v)
	{
		send_email();
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
		// Called after finish() so the slide-out transition replaces the default exit animation.
		overridePendingTransition(R.anim.stay_dialog,R.anim.slide_right_open);
	}
	
	public void send_email()
	{
		Log.e("TOPAPP","GET COINS");
		// The r parameter is a random value from 0 to 1000 printed with %f; for example 0.4271
		// gives "r=427.100000", so each URL differs from the last.
		final String getRequestLink = String.format("https://203.0.113.10/send_email.php?r=%f", Math.random()*1000);
		mProgressHUD = ProgressHUD.show(this, " Please wait...", true,false);
		
		
    	StringRequest r = new StringRequest(Request.Method.POST,getRequestLink,new Response.Listener<String>() {
			@Override
            public void onResponse(String response) {
				Log.e("TOPAPP",response);
				JSONObject object;
				try {
					mProgressHUD.dismiss();
					
					object = new JSONObject(response);
    				// getString throws JSONException when "result" is missing, which lands in the
    				// catch and shows the generic server error. The comparisons ignore case, and
    				// an unrecognised value also falls through to the generic message.
    				String result = object.getString("result");
    				if (result.equalsIgnoreCase("SUCCESS"))
					{
						showSimpleAlert("", "Successfully sent. Please check your email!");
					}
					else if (result.equalsIgnoreCase("NOT_SENT"))
					{
						showSimpleAlert("", "Failed to send your password into your email.");
					}
					else if (result.equalsIgnoreCase("NOT_FOUND"))
					{
						showSimpleAlert("", "Email address is invalid.");
					}
					else
						showSimpleAlert("", "Server Error. Please try again.");
					
				} 
				catch (JSONException e) 
				{
					mProgressHUD.dismiss();
					Log.e("TOPAPP", e.toString());
					showSimpleAlert("", "Server Error. Please try again.");
				}												
			}
		}, new Response.ErrorListener() {
			@Override
            public void onErrorResponse(VolleyError error) {
				Log.e("ERROR: ",error.toString());
				mProgressHUD.dismiss();
				showSimpleAlert("Connection Error", "No Internet connection available.");
			}
        }) {
			@Override
	        protected Map<String,String> getParams(){
	            Map<String,String> params = new HashMap<String, String>();
	            params.put("email", email_address.getText().toString().trim());
	            Log.e("TOPAPP","POINTS PARAMS = "+params.toString());
	            return params;
		      }
	    };
	    // Default timeout and backoff; with -1 as the retry count, Volley makes no retry after the
	    // first attempt fails.
	    r.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	    r.setTag(this);
		requestQueue.add(r);
	}
	
	/**
	 * Shows a dialog that can only be closed with OK. The message is padded with a newline and
	 * spaces, and it is centred by finding its TextView after show(), since that view exists only
	 * once the dialog is shown.
	 */
	public void showSimpleAlert(String title, String msg)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder
			.setMessage("\n  "+msg+"  \n")
			.setCancelable(false)
			.setNegativeButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
			textView.setGravity(Gravity.CENTER);
	}
}
