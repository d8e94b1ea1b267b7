/*
 * Posts a fixed "sign up" reminder notification each time the service is started. Tapping it opens
 * MainActivity through a PendingIntent. The notification uses the constant ID 1, so repeated
 * starts from the alarm replace the earlier notification rather than stacking new ones.
 */
package com.weltevik.topapp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

public class AlarmService extends Service 
{
	private static final int NOTIFICATION_ID = 1;
	private NotificationManager notificationManager;
	private PendingIntent pendingIntent;

	/**
	 * Returns null because the service is only started, never bound.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		Context context = getApplicationContext();
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
						
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is launched from a service context
		// rather than from an activity.
		Intent mIntent = new Intent(this, MainActivity.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pendingIntent = PendingIntent.getActivity(context, 0, mIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle("Signup now!");
		builder.setTicker("You have notification!");
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
				R.mipmap.ic_launcher));
		builder.setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText("Hey! You haven't claimed your free credits!"));
		builder.setContentText("Hey! You haven't claimed your free credits!.");
		builder.setContentIntent(pendingIntent);	
		notificationManager = (NotificationManager) 
                this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reusing NOTIFICATION_ID replaces any reminder still showing with this one.
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Reads the same key, with the same false default, as AlarmReceiver.isRegister.
	 */
	public Boolean getRegister()
	{
		SharedPreferences topappPrefs = getSharedPreferences("TOPAPP", Context.MODE_PRIVATE);
    	Boolean isRegister = topappPrefs.getBoolean("register", false);
    	return isRegister;
    }
	
}
