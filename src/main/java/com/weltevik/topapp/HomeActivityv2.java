/*
 * Builds the home screen. It measures the display, sizes each section and button image from the
 * screen width, fills a side drawer with the profile saved in the "TOPAPP" preferences, and
 * downloads the profile picture. onCreate must run initializeNetworkQueue before
 * initializeObjects, because setup ends by queuing the picture request. initializeObjects calls
 * getData before it reads any stored field or builds the picture URL. The public View handlers
 * share the menuReady flag and the overlay views, and the logout and picture requests are tagged
 * so that onDestroy can cancel them before stopping the queue.
 */
package com.weltevik.topapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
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

/**
 * Every view, decoded bitmap and stored profile string is kept as a field, so the sizing pass, the
 * drawer handlers and the network callbacks all work on the same objects.
 */
public class HomeActivityv2 extends Activity {
	
	LinearLayout firstSection;
	FrameLayout secondSection, thirdSection, forthSection, fifthSection, sixthSection, overlay;
	/**
	 * Display size in pixels, set in onCreate; every layout and image size below is derived from
	 * screenWidth alone.
	 */
	double screenWidth, screenHeight; 
	ImageView logo, android_logo, creditcard, cart, btnCredits, btnWallet, phone_application,
	apps, btnPushCart, item_logo, btnTopAppZone, btnAvail, gift_logo, bg_black, load_cards, profile_pic;
	/**
	 * Full-size decoded resources; the views only show scaled copies made with createScaledBitmap.
	 */
	Bitmap image_credits, image_wallet,
	image_apps, bm_apps, image_load_cards, bm_cut, bm_gift, bm_item, bm_cart, bm_taz, logo_android, logo_creditcard, logo_cart, logo_topapp;
	/**
	 * Created in logout and dismissed on each response path.
	 */
	private ProgressHUD mProgressHUD;
	TextView name_age, gender, location, mobile_number, email_address, vendor_id, walletText, reloadText, creditsText,
	billText, shopText, dealsText, freeText, downloadText, partnerText, couponsText, welcomeText, swipeText;
	/**
	 * Filled by getData; each field it reads becomes an empty string rather than null when the
	 * user is not logged in.
	 */
	String stored_name,stored_age,stored_gender,stored_province,stored_city,stored_mobile_num,stored_location,userID,stored_vendor_id, email, gcm_device_id;
	/**
	 * This screen's own queue, built in initializeNetworkQueue; requests added to it carry this
	 * activity as their tag.
	 */
	private RequestQueue requestQueue;
	/**
	 * True while the drawer overlay is shown. It is unboxed on each check, so initializeObjects
	 * sets it before any handler can run.
	 */
	private Boolean menuReady; // for menu drawer clicks
	private Tracker mTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or the platform rejects
		// the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_homev2);
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// getSize fills the point with the display width and height in pixels.
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		
		// The cast requires the app's Application class to be AnalyticsApplication.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
	    mTracker = application.getDefaultTracker();
		// The queue must exist first, since initializeObjects ends with getProfilePic, which adds
		// a request to it.
		initializeNetworkQueue();
		initializeObjects();

	}
	
	private void initializeNetworkQueue()
	{
		// DiskBasedCache prunes old entries once its files pass this total size.
		Cache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024); // 1MB cap
		Network network = new BasicNetwork(new HurlStack());
		
		requestQueue = new RequestQueue(cache, network);
		// start() launches the cache and network dispatcher threads that carry out added requests.
		requestQueue.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancelAll(this) drops every request tagged with this activity, so their listeners don't
		// touch views of a destroyed screen; stop() then ends the dispatcher threads.
		requestQueue.cancelAll(this);
		requestQueue.stop();
	}
	
	/**
	 * Sets up the whole screen in one pass: fonts, stored profile data, typefaces, section and
	 * image sizes, press effects, then the drawer fields and the picture download.
	 */
	public void initializeObjects(){
		
		// Header goes on the large labels and details on the small ones.
		Typeface Header = Typeface.createFromAsset(getAssets(),"fonts/Test.ttf");
		Typeface details = Typeface.createFromAsset(getAssets(),"fonts/Test2.ttf");
		// Must run here, before the drawer text is filled at the end and before getProfilePic
		// builds its URL from userID.
		getData();
		menuReady = false;
		
		welcomeText = (TextView)findViewById(R.id.welcomeText);
		welcomeText.setTypeface(Header);
		swipeText = (TextView)findViewById(R.id.swipeText);
		swipeText.setTypeface(details);
		reloadText = (TextView)findViewById(R.id.reloadText);
		reloadText.setTypeface(Header);
		creditsText = (TextView)findViewById(R.id.creditsText);
		creditsText.setTypeface(details);
		walletText = (TextView)findViewById(R.id.walletText);
		walletText.setTypeface(Header);
		billText = (TextView)findViewById(R.id.billText);
		billText.setTypeface(details);
		freeText = (TextView)findViewById(R.id.freeText);
		freeText.setTypeface(Header);
		downloadText = (TextView)findViewById(R.id.downloadText);
		downloadText.setTypeface(details);
		shopText = (TextView)findViewById(R.id.shopText);
		shopText.setTypeface(Header);
		dealsText = (TextView)findViewById(R.id.dealsText);
		dealsText.setTypeface(details);
		partnerText = (TextView)findViewById(R.id.partnerText);
		partnerText.setTypeface(Header);
		couponsText = (TextView)findViewById(R.id.couponsText);
		couponsText.setTypeface(details);
		
		
		// The first section's height is the width divided by a fixed ratio, e.g. 720 px wide gives
		// about 1118 px; the log labels this value as Height, though it is not the screen height.
		double h = screenWidth / 0.6440071556350626;
		Log.e("Dimensions", "Screen Width = "+screenWidth+", Height = "+h+"");
		
		// Screens narrower than 500 px get smaller sizes; setTextSize(float) takes scaled pixels
		// (sp). Wider screens keep the sizes from the layout.
		if(screenWidth < 500){
			welcomeText.setTextSize(13);
			swipeText.setTextSize(9);
			reloadText.setTextSize(15);
			creditsText.setTextSize(10);
			walletText.setTextSize(15);
			billText.setTextSize(10);
			freeText.setTextSize(15);
			downloadText.setTextSize(10);
			shopText.setTextSize(15);
			dealsText.setTextSize(10);
			partnerText.setTextSize(15);
			couponsText.setTextSize(10);
		}
		
			firstSection = (LinearLayout)findViewById(R.id.firstSection);
			// Each section is forced to the full screen width and the computed height, overriding
			// any size set in the layout.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(screenWidth), (int)h);
			firstSection.setLayoutParams(lp);
			firstSection.setBackgroundResource(R.drawable.test_background);
			
			// The logo is width/2.6706 wide and that value divided by 1.2122 tall: at 720 px this
			// gives about 269 x 222 px.
			double l_w = screenWidth/2.670623145400593; 
			double l_h = l_w/1.212230215827338;
			logo = (ImageView)findViewById(R.id.logo);
			logo_topapp = BitmapFactory.decodeResource(getResources(), R.drawable.logo_topapp); 
			logo.setImageBitmap(Bitmap.createScaledBitmap(logo_topapp, (int)l_w, (int)l_h, true));
			logo.setScaleType(ScaleType.FIT_XY);
			
			// The three small icons below share one square size derived from the logo width, about
			// 171 px when the screen is 720 px wide.
			double cc_h = l_w/1.574766355140187;
			creditcard = (ImageView)findViewById(R.id.creditcard);
			logo_creditcard = BitmapFactory.decodeResource(getResources(), R.drawable.credit_card);
			creditcard.setImageBitmap(Bitmap.createScaledBitmap(logo_creditcard, (int)cc_h, (int)cc_h, true));   
			creditcard.setScaleType(ScaleType.FIT_XY);
			
		
			android_logo = (ImageView)findViewById(R.id.android_logo);
			logo_android = BitmapFactory.decodeResource(getResources(), R.drawable.android);
			android_logo.setImageBitmap(Bitmap.createScaledBitmap(logo_android, (int)cc_h, (int)cc_h, true));
			android_logo.setScaleType(ScaleType.FIT_XY);
		
			
			cart = (ImageView)findViewById(R.id.cart);
			logo_cart = BitmapFactory.decodeResource(getResources(), R.drawable.cart); 
			cart.setImageBitmap(Bitmap.createScaledBitmap(logo_cart, (int)cc_h, (int)cc_h, true));		
			cart.setScaleType(ScaleType.FIT_XY);
			
			// Sections two to six are each width/1.125 tall, so a 720 px wide screen gives 640 px.
			double h2 = screenWidth / 1.125;
			
			secondSection = (FrameLayout)findViewById(R.id.secondSection);
			LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams((int)(screenWidth), (int)h2);
			secondSection.setLayoutParams(l2);
			secondSection.setBackgroundResource(R.drawable.test_background2);
			
			//CREDITS BUTTON
			double cc_w = screenWidth/5.590062111801242;
			// At 720 px width the credits image comes out at 128 x 164 px after truncation.
			double cc_h2 = cc_w/0.7815533980582524;
			btnCredits = (ImageView)findViewById(R.id.btnCredits);
			// The same press effect is repeated for the wallet, push cart, top app zone and avail
			// buttons. ACTION_DOWN darkens the drawable, and ACTION_UP or ACTION_CANCEL removes
			// the tint. Returning true consumes every event of the gesture, so the view's own
			// onTouchEvent, and with it any click listener, does not run for these touches.
			btnCredits.setOnTouchListener(new OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						ImageView view = (ImageView) v;
			            // The filter is black at 0x77 alpha, about 47 percent. SRC_ATOP leaves
			            // transparent pixels untouched, so only the visible shape darkens, and
			            // invalidate() redraws it with the filter.
			            view.getDrawable().setColorFilter(0x77000000, Mode.SRC_ATOP);
			            view.invalidate();
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						ImageView view = (ImageView) v;
			            view.getDrawable().clearColorFilter();
			            view.invalidate();
						break;
					}
					}
					return true;
				}
			});	
			image_credits = BitmapFactory.decodeResource(getResources(), R.drawable.credits);
			btnCredits.setImageBitmap(Bitmap.createScaledBitmap(image_credits, (int)cc_w, (int)cc_h2, true));
			btnCredits.setScaleType(ScaleType.FIT_XY);
			
			//for 'Reload Cards'
			double rc_w = screenWidth/2.535211267605634;
			double rc_h = rc_w/0.9056122448979592;
			load_cards = (ImageView)findViewById(R.id.load_cards);
			image_load_cards = BitmapFactory.decodeResource(getResources(), R.drawable.test_reload_cards);
			// The (int) cast binds before the subtraction, so 20 px come off the truncated size:
			// at 720 px width rc_w is 284 and rc_h about 313.6, giving a 264 x 293 image.
			load_cards.setImageBitmap(Bitmap.createScaledBitmap(image_load_cards, (int)rc_w-20, (int)rc_h-20, true));
			load_cards.setScaleType(ScaleType.FIT_XY);
			
			double h3 = screenWidth / 1.125;
			
			thirdSection = (FrameLayout)findViewById(R.id.thirdSection);
			LinearLayout.LayoutParams l3 = new LinearLayout.LayoutParams((int)(screenWidth), (int)h3);
			thirdSection.setLayoutParams(l3);
			thirdSection.setBackgroundResource(R.drawable.test_background3);
			
			//for 'wallet' button image
			double w_w = screenWidth/3.80952380952381;
			// At 720 px width the wallet button is 189 x 115 px.
			double w_h = w_w/1.643478260869565;
			btnWallet= (ImageView)findViewById(R.id.btnWallet);
			btnWallet.setOnTouchListener(new OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						ImageView view = (ImageView) v;
			            view.getDrawable().setColorFilter(0x77000000, Mode.SRC_ATOP);
			            view.invalidate();
						break;
					}
					case MotionEvent.ACTION_UP: 
					case MotionEvent.ACTION_CANCEL: {
						ImageView view = (ImageView) v;
			            view.getDrawable().clearColorFilter();
			            view.invalidate();
						break;
					}
					}
					return true;
				}
			});	
			image_wallet = BitmapFactory.decodeResource(getResources(), R.drawable.button_credits);
			btnWallet.setImageBitmap(Bitmap.createScaledBitmap(image_wallet, (int)w_w, (int)w_h, true));
			btnWallet.setScaleType(ScaleType.FIT_XY);
			
			//for mobile_apps
			double a_w = screenWidth/2.300319488817891;
			double a_h = a_w/1.102112676056338;
			phone_application = (ImageView)findViewById(R.id.phone_application);
			image_apps = BitmapFactory.decodeResource(getResources(), R.drawable.phone_apps);
			// At 720 px width a_w is 313 and a_h 284, so after the 20 px trim the image is 293 x
			// 264.
			phone_application.setImageBitmap(Bitmap.createScaledBitmap(image_apps, (int)a_w-20, (int)a_h-20, true));
			phone_application.setScaleType(ScaleType.FIT_XY);
			
			double h4 = screenWidth / 1.125;
			fifthSection = (FrameLayout)findViewById(R.id.fifthSection);
			LinearLayout.LayoutParams l4 = new LinearLayout.LayoutParams((int)(screenWidth), (int)h4);
			fifthSection.setLayoutParams(l4);
			fifthSection.setBackgroundResource(R.drawable.test_background5);
			
			//PUSHCART BUTTON
			double pushcart_w = screenWidth/4.114285714285714;
			// At 720 px width the push cart button is 175 x 133 px.
			double pushcart_h = pushcart_w/1.315789473684211;
			btnPushCart = (ImageView)findViewById(R.id.btnPushCart);
			btnPushCart.setOnTouchListener(new OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						ImageView view = (ImageView) v;
			            view.getDrawable().setColorFilter(0x77000000, Mode.SRC_ATOP);
			            view.invalidate();
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						ImageView view = (ImageView) v;
			            view.getDrawable().clearColorFilter();
			            view.invalidate();
						break;
					}
					}
					return true;
				}
			});	
			bm_cart = BitmapFactory.decodeResource(getResources(), R.drawable.final_pushcart);
			btnPushCart.setImageBitmap(Bitmap.createScaledBitmap(bm_cart, (int)pushcart_w, (int)pushcart_h, true));
			btnPushCart.setScaleType(ScaleType.FIT_XY);
			
			//for item_logo/ITEMS button
			double item_w = screenWidth/2.987551867219917;
			double item_h = item_w/0.6409574468085106;
			item_logo = (ImageView)findViewById(R.id.item_logo);
			bm_item = BitmapFactory.decodeResource(getResources(), R.drawable.items);
			// At 720 px width this gives 241 x 376, trimmed to 221 x 356.
			item_logo.setImageBitmap(Bitmap.createScaledBitmap(bm_item, (int)item_w-20, (int)item_h-20, true));
			item_logo.setScaleType(ScaleType.FIT_XY);
			
			
			double h5 = screenWidth / 1.125;
			forthSection = (FrameLayout)findViewById(R.id.forthSection);
			LinearLayout.LayoutParams l5 = new LinearLayout.LayoutParams((int)(screenWidth), (int)h5);
			forthSection.setLayoutParams(l5);
			forthSection.setBackgroundResource(R.drawable.test_background4); 
			
			//BUTTON FOR TOPAPP LOGO
			double taz_w = screenWidth/4.235294117647059;
			// At 720 px width the button is 170 x 222 px.
			double taz_h = taz_w/0.7657657657657658;
			btnTopAppZone = (ImageView)findViewById(R.id.btnTopAppZone);
			btnTopAppZone.setOnTouchListener(new OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						ImageView view = (ImageView) v;
			            view.getDrawable().setColorFilter(0x77000000, Mode.SRC_ATOP);
			            view.invalidate();
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						ImageView view = (ImageView) v;
			            view.getDrawable().clearColorFilter();
			            view.invalidate();
			            
			    		// Unlike the other buttons, release or cancel also launches something. If
			    		// the package manager doesn't find the companion package, its store page
			    		// opens through the market: scheme, falling back to the web listing when
			    		// no app handles that scheme.
			    		if(!checkTopAppZone("com.torque.topappzone"))
			    		{
			    		    final String appPackageName = "com.torque.topappzone";
			    		    try {
			    		        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			    		    } catch (ActivityNotFoundException anfe) {
			    		        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
			    		    }
			    		}
			    		else
			    		{
			    			// Starting by action string needs an installed activity whose intent
			    			// filter declares this action; the custom transition is applied right
			    			// after.
			    			Intent i = new Intent("com.torque.topappzone.TestActivity");
			    			startActivity(i);
			    			overridePendingTransition(R.anim.stay_dialog, R.anim.slide_right_open);
			    		}
						break;
					}
					}
					return true;
				}
			});	
			bm_taz = BitmapFactory.decodeResource(getResources(), R.drawable.taz_logo);
			btnTopAppZone.setImageBitmap(Bitmap.createScaledBitmap(bm_taz, (int)taz_w, (int)taz_h, true));
			btnTopAppZone.setScaleType(ScaleType.FIT_XY);
			
			//FOR 'APPS'
			double apps_logo_w = screenWidth/2.264150943396226;
			double apps_logo_h = apps_logo_w/0.787128712871287;
			apps = (ImageView)findViewById(R.id.apps);
			bm_apps = BitmapFactory.decodeResource(getResources(), R.drawable.test_apss_logo);
			// At 720 px width this gives 318 x 404, trimmed to 298 x 384.
			apps.setImageBitmap(Bitmap.createScaledBitmap(bm_apps, (int)apps_logo_w-20, (int)apps_logo_h-20, true));
			apps.setScaleType(ScaleType.FIT_XY);
			
			double h6 = screenWidth / 1.125;
			sixthSection = (FrameLayout)findViewById(R.id.sixthSection);
			LinearLayout.LayoutParams l6 = new LinearLayout.LayoutParams((int)(screenWidth), (int)h6);
			sixthSection.setLayoutParams(l6);
			sixthSection.setBackgroundResource(R.drawable.background6); 
			
			//'AVAIL' BUTTON
			double cut_w = screenWidth/2.987551867219917;
			btnAvail = (ImageView)findViewById(R.id.btnAvail);
			btnAvail.setOnTouchListener(new OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						ImageView view = (ImageView) v;
			            view.getDrawable().setColorFilter(0x77000000, Mode.SRC_ATOP);
			            view.invalidate();
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						ImageView view = (ImageView) v;
			            view.getDrawable().clearColorFilter();
			            view.invalidate();
						break;
					}
					}
					return true;
				}
			});	
			bm_cut = BitmapFactory.decodeResource(getResources(), R.drawable.cut);
			// The avail image is square, width/2.9876 on each side, which is 241 px at 720 px
			// width.
			btnAvail.setImageBitmap(Bitmap.createScaledBitmap(bm_cut, (int)cut_w, (int)cut_w, true));
			btnAvail.setScaleType(ScaleType.FIT_XY);
			
			//for 'GIFT'
			double gift_logo_w = screenWidth/2.474226804123711;
			double gift_logo_h = gift_logo_w/1.010416666666667;
			gift_logo = (ImageView)findViewById(R.id.gift_logo);
			bm_gift = BitmapFactory.decodeResource(getResources(), R.drawable.gift);
			// At 720 px width this gives 291 x 288, trimmed to 271 x 268.
			gift_logo.setImageBitmap(Bitmap.createScaledBitmap(bm_gift, (int)gift_logo_w-20, (int)gift_logo_h-20, true));
			gift_logo.setScaleType(ScaleType.FIT_XY);
			
			// bg_black and overlay are the two views that showMenu and updateProfile show and hide
			// together.
			bg_black = (ImageView)findViewById(R.id.bg_black);
			
			overlay = (FrameLayout)findViewById(R.id.overlay);
			
			profile_pic = (ImageView)findViewById(R.id.profile_pic);
			name_age = (TextView)findViewById(R.id.name_age);
			gender = (TextView)findViewById(R.id.gender);
			location = (TextView)findViewById(R.id.location);
			mobile_number = (TextView)findViewById(R.id.mobile_number);
			email_address = (TextView)findViewById(R.id.email_address);
			
			// This only queues the request; the picture shows up later in its listener, while the
			// text fields below are filled at once.
			getProfilePic();
			name_age.setText(stored_name);
			gender.setText(stored_gender);
			// When logged out both parts are empty, so this shows only ", ".
			location.setText(stored_province+", "+stored_city);
			mobile_number.setText(stored_mobile_num);
			email_address.setText(email);
			
			
	}
	
	
	/**
	 * Reads the saved profile from the private "TOPAPP" preferences. Without a true "login" flag,
	 * every field is reset to an empty string. When logged in, each missing key still falls back
	 * to an empty string, so later setText calls and URL building never get null. The
	 * "municipality" key feeds stored_city.
	 */
	public void getData(){
		SharedPreferences prefs = getSharedPreferences("TOPAPP", MODE_PRIVATE);
		 
		if(!prefs.getBoolean("login",false))
		{
			// Registration Data
			email = "";
			gcm_device_id = "";
			
			// Personal Details
			stored_name = "";
			stored_age = "";
			stored_gender = "";
			stored_province = "";
			stored_city = "";
			stored_mobile_num = "";
			stored_vendor_id = "";
			userID = "";
		}
		else
		{
			// Registration Data
			email 				= prefs.getString("email",""); 
			gcm_device_id		= prefs.getString("gcm_device_id","");
			
			// Personal Details
			stored_name			= prefs.getString("name","");
			stored_age			= prefs.getString("age","");
			stored_gender		= prefs.getString("gender","");
			stored_province		= prefs.getString("province","");
			stored_city			= prefs.getString("municipality","");
			
			stored_mobile_num	= prefs.getString("mobile_num","");
			stored_vendor_id	= prefs.getString("vendor_id","");
			userID				= prefs.getString("userID","");
		}
	
	}
	
	/**
	 * Posts the stored email and device id to the logout endpoint behind a progress dialog. The
	 * stored session keys are cleared and the app returns to SplashActivity only when the JSON
	 * reply's "result" is SUCCESS in any letter case. Any other result, an unparsable reply or a
	 * network error leaves the data in place and shows an alert.
	 */
	public void logout(View V){
		
		Log.e("TOPAPP","LOGOUT");
		
		String logoutURL = "https://203.0.113.10/logout.php";
		
		// Appends a random number in [0, 1000) with six decimals, e.g. ?r=523.417902, so that each
		// call has a distinct URL.
		logoutURL = String.format(logoutURL+"?r=%f", Math.random()*1000);
		
		mProgressHUD = ProgressHUD.show(this, " Please wait...", true, false);
		StringRequest r = new StringRequest(StringRequest.Method.POST, logoutURL, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.e("TOPAPP", response);
				
				try {
					// Dismissed before parsing, so every outcome below starts with the dialog
					// closed.
					mProgressHUD.dismiss();
					
					JSONObject json = new JSONObject(response);
					// getString throws JSONException when "result" is absent, which lands in the
					// same catch as malformed JSON.
					String result = json.getString("result");
					
					if(result.equalsIgnoreCase("SUCCESS"))
					{	
						SharedPreferences prefs = getSharedPreferences("TOPAPP", MODE_PRIVATE);
						Editor editor = prefs.edit();
						
						// Removing "login" is what makes getData return empty fields from now on;
						// the profile keys go too.
						editor.remove("login");
						
						editor.remove("name");
						editor.remove("age");
						editor.remove("gender");
						editor.remove("province");
						editor.remove("municipality");
						editor.remove("mobile_num");
						
						editor.remove("email");
						editor.remove("vendor_id");
						editor.remove("device_id");
						editor.remove("gcm_device_id");
						
						// apply() updates the in-memory preferences at once and writes to disk in
						// the background, so the next screen already sees the keys gone.
						editor.apply();
						
						Intent myIntent = new Intent(HomeActivityv2.this, SplashActivity.class);
						startActivity(myIntent);
						// finish() takes this screen off the back stack, so Back from the splash
						// screen does not return here.
						finish();
						
						overridePendingTransition(R.anim.slide_left_open,R.anim.stay_dialog);
					}
					else
					{
						Log.e("TOPAPP","FETCH ERROR");
						showSimpleAlert("", "Please try again.");
					}
				} catch (JSONException e1) {
					mProgressHUD.dismiss();
					Log.e("TOPAPP",e1.toString());
					showSimpleAlert("Server Error", "Please try again.");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Volley sends connection failures, timeouts and HTTP error codes here alike; each
				// one gets the same connection message.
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
				
				Log.e("TOPAPP", "POINTS PARAMS = "+params.keySet().toString());
				
				return params;
			}
		};
		
		// With a negative retry count, DefaultRetryPolicy does not retry a timed-out attempt, so
		// the user sees the error after one default timeout.
		r.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The tag lets onDestroy cancel this request if the screen goes away first.
		r.setTag(this);
		requestQueue.add(r);
	}
	
	public void showMenu(View V){
		
		// Toggles the drawer. When it is closed, the backdrop and overlay are shown and the move
		// animation plays. When it is open, a 500 ms slide to the left starts and both views are
		// set to GONE.
		if(!menuReady){
			
			Log.e("TOPAPP","menuReady = "+menuReady);
			menuReady = true;
			
			overlay.setVisibility(View.VISIBLE);
			bg_black.setVisibility(View.VISIBLE);
			//Load Animation
			Animation animation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move);
			//Start Animation
			overlay.startAnimation(animation1);
		}
		else{
			
			Log.e("TOPAPP","menuReady = "+menuReady);
			menuReady = false;
			
			//Load Animation
			TranslateAnimation animate = new TranslateAnimation(0, -overlay.getWidth(), 0, 0);
	        animate.setDuration(500);
	        
	        //Start Animation
	        overlay.startAnimation(animate);
	        
	        bg_black.setVisibility(View.GONE);
	        overlay.setVisibility(View.GONE);
		}
		
	}
	
	
	/**
	 * Downloads the PNG for userID and shows it rounded in the drawer. TopAppSigleton.profilePic
	 * records the outcome: the URL on success, or "NO_DATA" on failure.
	 */
	public void getProfilePic(){
		
		final TopAppSigleton singleton = TopAppSigleton.getInstance(this);
		
		// With an empty userID the path ends in "/.png".
		final String picURL = "http://profiles.example/android/profile/"+userID+".png";
		
		Log.e("ahm", "PROFILE PIC = "+picURL);
		// A maxWidth and maxHeight of 0 tell ImageRequest to decode at full size; a null config
		// keeps the decoder default.
		ImageRequest request = new ImageRequest(picURL,
		    new Response.Listener<Bitmap>() {
		        @Override
		        public void onResponse(Bitmap bitmap) {
		            // Volley delivers responses on the main thread, so setting the view here is
		            // allowed; the picture gets 100 dp corners and a 3 dp white border.
		            profile_pic.setImageBitmap(getRoundedCroppedImage(bitmap, Color.WHITE, 100, 3, HomeActivityv2.this));
		            singleton.profilePic = picURL;
		        }
		    }, 0, 0, null,
		    new Response.ErrorListener() {
		        public void onErrorResponse(VolleyError error) {
		        	// Any load error, including an HTTP error for a missing picture, shows the
		        	// bundled photo placeholder.
		        	profile_pic.setImageResource(R.drawable.photo);
		        	singleton.profilePic = "NO_DATA";
		        }
		    });
	
		request.setTag(this);
		requestQueue.add(request);
	}
	
	//DISPLAY PROFILE PIC INSIDE A ROUNDED FRAME
	private Bitmap getRoundedCroppedImage(Bitmap bitmap, int color, int cornerDips, int borderDips, Context context) {

	    // extractThumbnail scales and center-crops the source to exactly 180 x 180 px, so the
	    // canvas below always has that size.
	    bitmap = ThumbnailUtils.extractThumbnail(bitmap, 180, 180);
	    
	    // ARGB_4444 keeps the alpha channel needed for transparent corners, at 2 bytes per pixel.
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
	            bitmap.getHeight(), Bitmap.Config.ARGB_4444);
	    Canvas canvas = new Canvas(output);

	    // dp values are scaled by screen density: at density 2.0 the 3 dp border becomes 6 px and
	    // the 100 dp corner 200 px, more than half the 180 px side.
	    int borderSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	            borderDips,
	            context.getResources().getDisplayMetrics());
	    
	    int cornerSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	            cornerDips,
	            context.getResources().getDisplayMetrics());

	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    final RectF rectF = new RectF(rect);

	    paint.setAntiAlias(true);
	    paint.setColor(Color.WHITE);
	    paint.setStyle(Paint.Style.FILL);
	    //STARTING POINT
	    canvas.drawARGB(0, 0, 0, 0);

	    // The filled round rect acts as a mask: SRC_IN then draws the photo only where the mask
	    // has alpha, so the corners stay transparent. Only the mask's alpha matters, not its
	    // colour.
	    canvas.drawRoundRect(rectF, cornerSizePx, cornerSizePx, paint);
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    //HERE'S WHERE YOU COLOR THE BORDER
	    paint.setColor(color); 
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setStrokeWidth(borderSizePx);
	    // The stroke is centred on the rect edge, so only half its width lies inside the bitmap;
	    // the color argument is used only for this border.
	    canvas.drawRoundRect(rectF, cornerSizePx, cornerSizePx, paint);
	    
	    return output;
	}
	
	/**
	 * Closes the drawer if it is open, then replaces this screen with MainActivity, passing
	 * editMode set to true.
	 */
	public void updateProfile(View v){
		
		if(menuReady){
			
			Log.e("TOPAPP","menuReady = "+menuReady);
			menuReady = false;
			
			//Load Animation
			TranslateAnimation animate = new TranslateAnimation(0, -overlay.getWidth(), 0, 0);
	        animate.setDuration(500);
	        
	        //Start Animation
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
	
	/**
	 * Runs the same install check and launch as the top app zone button's touch handler, as a View
	 * callback.
	 */
	public void topappzoneTouched(View v){

		if(!checkTopAppZone("com.torque.topappzone"))
		{
		    final String appPackageName = "com.torque.topappzone";
		    try {
		        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		    } catch (ActivityNotFoundException anfe) {
		        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		    }
		}
		else
		{
			Intent i = new Intent("com.torque.topappzone.TestActivity");
			startActivity(i);
			overridePendingTransition(R.anim.stay_dialog, R.anim.slide_right_open);
		}
		
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException when no package with that name is installed, and
	 * that is the only path that returns false. The returned info is discarded.
	 */
	private boolean checkTopAppZone(String uri) {
	    PackageManager pm = getPackageManager();
	    boolean app_installed;
	    try {
	        pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    return app_installed ;
	}
	
	public void showSimpleAlert(String title, String msg){
		// Shows a modal dialog that Back and outside taps can't dismiss; only OK closes it.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT); 
		   
		// set title
		alertDialogBuilder.setTitle(title);
		  
		// set dialog message
		alertDialogBuilder
			.setMessage("\n  "+msg+"  \n")
			.setCancelable(false)
		    .setNegativeButton("OK",new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog,int id) {
		    		// if this button is clicked, just close
		    		// the dialog box and do nothing
		    		dialog.cancel();
		    	}
		    }); 
			  
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
			  
		// show it
		alertDialog.show();
		
		//center the text
	    TextView textView = ((TextView)alertDialog.findViewById(android.R.id.message));
	    // The message view is looked up only after show(), once the dialog's content exists, and
	    // is then centred.
	    textView.setGravity(Gravity.CENTER);
	}
	
}
