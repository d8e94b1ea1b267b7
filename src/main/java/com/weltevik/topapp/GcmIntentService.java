/*
 * Handles Google Cloud Messaging pushes on the IntentService worker thread. Payload fields are
 * read from the intent and the message is classified with getMessageType. For ordinary messages,
 * "type" decides between a text notification, a picture notification, or launching PopOutActivity
 * directly. Send-error and deleted-message events post a text notification with "error" in every
 * other field. Both notification kinds open BlankActivity with the redirect extras when tapped,
 * and after handling, completeWakefulIntent releases the wake lock held for this intent by
 * GcmBroadcastReceiver.
 */
package com.weltevik.topapp;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	Context context;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	public static final String TAG = "GCM Demo";

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		Bundle extras = intent.getExtras();
		// Each extra may be null if the push payload does not include it.
		String msg = intent.getStringExtra("message");
		String urlPic = intent.getStringExtra("urlPic");		
		String type = intent.getStringExtra("type");
		String title = intent.getStringExtra("title");
		String icon = intent.getStringExtra("icon");
		String redirect_type = intent.getStringExtra("redirect_type");
		String redirect_to = intent.getStringExtra("redirect_to");
		
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// An empty bundle skips all handling, but the wake lock below is still released.
		if (!extras.isEmpty())    
		{
		// has effect of unparcelling Bundle
		/**
		* Filter messages based on message type. Since it is likely that GCM
		* will be extended in the future with new message types, just ignore
		* any message types you're not interested in, or that you don't
		* recognize.
		* */       
		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
		{            
			// Passing "error" as the icon makes getBitmapFromURL fail on a malformed URL and
			// return null, so no large icon is shown; tapping leads BlankActivity to try viewing
			// the URI "error".
			sendTextNotification("Send error: " + extras.toString(),"error","error","error","error");        
		} 
		else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
		{           
			sendTextNotification("Deleted messages on server: "+ extras.toString(),"error","error","error","error");        
		} 
		else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
		{            
			// This loop represents the service doing some work.
			for (int i = 0; i < 5; i++) 
			{
			// Five sleeps of 500 ms delay posting by about 2.5 s; interruptions are ignored, and
			// because this runs on the worker thread the UI is not blocked.
			Log.i(TAG, "Working... " + (i + 1) + "/5 @ "+ SystemClock.elapsedRealtime());
			try {
			Thread.sleep(500);
			} catch (InterruptedException e) 
			{
			}
			}
			// Dispatch is on an exact, case-sensitive match of type; any other value posts
			// nothing.
			Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
			// Post notification of received message.
			if(type.equals("text"))
			{
				sendTextNotification(msg,title,icon,redirect_type,redirect_to);
			}
			else if(type.equals("picture"))
			{
				sendPictureNotification(msg,title, urlPic,icon,redirect_type,redirect_to);
			}
			else if(type.equals("popout"))
			{
				sendNotificationPop(urlPic,title,redirect_type,redirect_to);
			}
			
			Log.i(TAG, "Received: " + extras.toString());            
		}        
	}
	// Release the wake lock provided by the WakefulBroadcastReceiver.
	GcmBroadcastReceiver.completeWakefulIntent(intent);    
	}	

	/**
	 * Downloads and decodes an image synchronously, so it must run off the main thread, as it does
	 * inside this service. Returns null if the connection throws IOException or the stream cannot
	 * be decoded.
	 */
	public Bitmap getBitmapFromURL(String strURL) 
	{
			Bitmap bitmap = null;
			try 
			{
				URL url = new URL(strURL); 
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				bitmap = BitmapFactory.decodeStream(input);            
				input.close();
				connection.disconnect();
	          
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
          
			return bitmap;
	}
	
	private void sendTextNotification(String msg,String title, String icon,String redirect_type, String redirect_to) 
	{
			mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent myintent = new Intent(this, BlankActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("redirect_type", redirect_type);
			bundle.putString("redirect_to", redirect_to);
			bundle.putString("title", title);
			myintent.putExtras(bundle);
	
			// Request code 1 with FLAG_UPDATE_CURRENT makes each new text notification overwrite
			// the extras of the previous one's PendingIntent; picture notifications use code 2, so
			// their taps keep separate extras.
			PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID,
					myintent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Uri uri = Uri.parse("android.resource://" + getPackageName() + "/2131165185");			

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this).setTicker("You have a notification!").setSmallIcon(R.drawable.icon_notif)
					.setLargeIcon(getBitmapFromURL(icon)).setContentTitle(title)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
					.setContentText(msg).setContentIntent(contentIntent).setAutoCancel(true).setSound(uri);
	
			// Notification ID 1 replaces any text notification already shown; auto-cancel removes
			// it once tapped.
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
	
	private void sendPictureNotification(String msg,String title, String urlPic, String icon, String redirect_type, String redirect_to) 
	{			
			mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent myintent = new Intent(this, BlankActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("redirect_type", redirect_type);
			bundle.putString("redirect_to", redirect_to);
			bundle.putString("title", title);
			myintent.putExtras(bundle);

			// Request code 2 keeps this PendingIntent apart from the one used for text
			// notifications.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 2,
					myintent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Uri uri = Uri.parse("android.resource://" + getPackageName() + "/2131165185");
	
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this).setTicker("You have a notification!")
					.setSmallIcon(R.drawable.icon_notif)
					.setLargeIcon(getBitmapFromURL(icon))
					.setContentTitle(title)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
					.setContentText(msg)
					.setAutoCancel(true)					
					.setSound(uri)
					.setContentIntent(contentIntent);
	
			
			// The icon and the large picture are fetched by two separate downloads. Setting this
			// style replaces the BigTextStyle set on the builder above, because only the last
			// style applies.
			NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
			bigPicStyle.bigPicture(getBitmapFromURL(urlPic));
			bigPicStyle.setBigContentTitle(title);
			bigPicStyle.setSummaryText(msg);
			
			mBuilder.setStyle(bigPicStyle);			
			
			// ID 2 lets one picture notification show beside a text notification; a newer picture
			// notification replaces the older one.
			mNotificationManager.notify(2, mBuilder.build());
	}
	
	/**
	 * Posts no notification and opens PopOutActivity at once, passing the image URL as "photo".
	 * FLAG_ACTIVITY_NEW_TASK is required because the application context is not an activity.
	 */
	private void sendNotificationPop(String urlPic, String title, String redirect_type, String redirect_to)
	{               
			Intent myintent = new Intent(this, PopOutActivity.class);
			myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle bundle = new Bundle();
			bundle.putString("photo", urlPic);
			bundle.putString("redirect_type", redirect_type);
			bundle.putString("redirect_to", redirect_to);
			bundle.putString("title", title);
			myintent.putExtras(bundle);
			getApplicationContext().startActivity(myintent);
	}	 
}
