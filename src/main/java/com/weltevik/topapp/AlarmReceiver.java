/*
 * Schedules and reacts to a repeating reminder alarm, gated by the boolean "register" flag in the
 * "TOPAPP" shared preferences. onReceive separates the alarm's own broadcast, whose intent has no
 * action, from any broadcast that carries an action, which it logs as a reboot. While the flag is
 * false, the alarm broadcast starts AlarmService and the other broadcast re-arms the alarm through
 * setAlarm; once the flag is true, both kinds cancel the alarm instead. setAlarm and cancelAlarm
 * build matching PendingIntents, so cancel removes what set scheduled, and each call overwrites
 * the shared fields.
 */
package com.weltevik.topapp;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver 
{
    // The app's AlarmManager, which provides access to the system alarm services.
	public AlarmManager alarmManager;
    // The pending intent that is triggered when the alarm fires.
    PendingIntent pendingIntent;
    Intent alarmIntent;
    NotificationManager notificationManager;
    
    @Override
    public void onReceive(Context context, Intent intent) 
    {	        
    	// A null action marks the broadcast fired by the PendingIntent from setAlarm, because that
    	// intent names only this class and sets no action.
    	if (intent.getAction() == null)
    	{
    		Log.e("TOPAPP", "NOT REBOOT");
    		Log.e("TOPAPP", "isRegister = "+isRegister(context));
    		if(!isRegister(context))
    		{
    			Intent service1 = new Intent(context, AlarmService.class);
                context.startService(service1);
    		}
    		else cancelAlarm(context);
    	}
    	else
    	{
    		Log.e("TOPAPP", "REBOOT");
    		if(!isRegister(context))
    		{
    			setAlarm(context);
    		}
    		else cancelAlarm(context);
    	}	        
   }
    
    /**
     * An absent key reads as false, so a fresh install counts as not registered and keeps the
     * reminders running.
     */
    public Boolean isRegister(Context mContext)
	{
		SharedPreferences topappPrefs = mContext.getSharedPreferences("TOPAPP", Context.MODE_PRIVATE);
		Boolean isRegister = topappPrefs.getBoolean("register", false);
		return isRegister;
	}
    
    /**
     * The first trigger is ten minutes from now, then it repeats every getInterval() ms on
     * wall-clock time (RTC, which does not wake a sleeping device); AlarmService is also started
     * at once so a notification appears without waiting for the first alarm.
     */
    public void setAlarm(Context mContext)
    {
    	// Sets the time for the alarm to trigger
    	alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    	alarmIntent = new Intent(mContext, AlarmReceiver.class);
    	pendingIntent = PendingIntent.getBroadcast(mContext, 0, alarmIntent, 0);
    	Calendar alarmStartTime = Calendar.getInstance();
        alarmStartTime.add(Calendar.MINUTE, 10);
        alarmManager.setRepeating(AlarmManager.RTC, alarmStartTime.getTimeInMillis(), getInterval(), pendingIntent);
        String message = "Alarms set every one minutes.";
        Log.e("TEST", message);
        Intent service1 = new Intent(mContext, AlarmService.class);
        mContext.startService(service1);
    }

    /**
     * Cancelling works by rebuilding an equal PendingIntent (same target class, request code 0);
     * the system matches it against the one registered in setAlarm.
     */
    public void cancelAlarm(Context mContext) 
    {
    	alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    	alarmIntent = new Intent(mContext, AlarmReceiver.class);
    	pendingIntent = PendingIntent.getBroadcast(mContext, 0, alarmIntent, 0);
    	alarmManager.cancel(pendingIntent);      
    }
    
    /**
     * 1000 × 600 = 600000 ms, which is ten minutes and equals the first-trigger delay used in
     * setAlarm.
     */
    private int getInterval() 
    {
    	int milliseconds = 1000;
    	int repeatMS = milliseconds*600; // 10 minutes in milliseconds
    	return repeatMS; 
    }   
}
