/*
 * Runs one scheduling action per intent, chosen by the integer extra "TYPE_ACTION". Code 1 starts
 * W_service if it is not running, and code 2 stops it if it is running; both post a status-bar
 * notification through Send_notification. Code 3 toggles the service, or hands the choice to
 * CheckAdminPassword when "use_password_gpstag" is set. Code 4 refreshes both widget providers,
 * and codes 5 and 7 do nothing beyond an optional log line. Every recognised code ends by
 * broadcasting Constants.AUTO_START_STOP.
 */
package bravaro.GPS_Tag_lib;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.Date;

import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.services.W_service;
import bravaro.GPS_Tag_lib.utility.Utils;
import bravaro.GPS_Tag_lib.widget.CheckAdminPassword;
import bravaro.GPS_Tag_lib.widget.TagWidgetLargeProvider;
import bravaro.GPS_Tag_lib.widget.TagWidgetProvider;

public class W_schedule_service extends IntentService
 {	 
	
	/**
	 * The system creates the service through this no-argument constructor; "Schedule" names the
	 * worker thread that onHandleIntent runs on.
	 */
	public W_schedule_service( )
	 {
		super("Schedule");
	 }
	
	@Override
	protected void onHandleIntent(Intent intent) 
	 {
		// When the extra is absent, the default of -1 matches no branch, so the intent returns
		// early without sending the broadcast.
		int type = intent.getIntExtra("TYPE_ACTION", -1);
		
		if(type == 1) // Start service
		 { 
		   // A start request while the service already runs skips the start, the log line and the
		   // notification, but the broadcast at the end is still sent.
		   if (!(Utils.isServiceRunning(this)))
		    {		  			  
		      startService(new Intent(this, W_service.class));
		      
		      TagSharedPrefs settings = TagSharedPrefs.getSharedPrefs(getContentResolver(), TagSharedPrefs.Type.SETTINGS);
		      
			  W_log.d("Service started from schedule service at " + (new Date(System.currentTimeMillis())).toString());
				
				// Send message in status bar from GPSTag
	    		Send_notification(this, settings, getString(R.string.service_started_short), getString(R.string.service_started_schedule_intreval),
	    				 "main", W_settings.flag_auto_start_stop_service);
		    }
		 }
		else if(type == 2) // Stop service
		 {						  
		   if (Utils.isServiceRunning(this))
		    {		   		  
		      stopService(new Intent(this, W_service.class));
		      
		      TagSharedPrefs settings = TagSharedPrefs.getSharedPrefs(getContentResolver(), TagSharedPrefs.Type.SETTINGS);
		      
		      W_log.d("Service stopped from schedule service at " + (new Date(System.currentTimeMillis())).toString());
				
				// Send message in status bar from GPSTag
	    		Send_notification(this, settings, getString(R.string.service_stoped_short), getString(R.string.service_stoped_schedule_intreval),
	    				 "main", W_settings.flag_auto_start_stop_service);
		    }
		 }
		else if(type == 3) // Stop/Start service
		 {
		   TagSharedPrefs settings = TagSharedPrefs.getSharedPrefs(getContentResolver(), TagSharedPrefs.Type.SETTINGS);
		   
		   // On this path the service is neither started nor stopped here; the password activity
		   // is left to do it, and the broadcast still follows.
		   if(settings.getBoolean("use_password_gpstag", false) == true)
		    {		   			    
			  Intent intent_it = new Intent(this, CheckAdminPassword.class);
			  // This flag is required because the activity is started from a service context
			  // rather than from an activity.
			  intent_it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			      
			  W_log.d("Widget call to check password");
			      
			  startActivity(intent_it); 
		    }
		   else
		    {		   			  
		  	  Intent service_ = new Intent(this, W_service.class);
		  	  // The current running state decides the direction: a running service is stopped, and
		  	  // a stopped one is started.
		  	  if(Utils.isServiceRunning(this))
			   {		   
				 stopService(service_);
				 
				 W_log.d("Service stopped by widget call");
			   }
			  else
			   {
				 startService(service_);
				 
				 W_log.d("Service started by widget call");
			   }
		    }
		 }
		else if(type == 4) // Update widgets state
		 {
		   TagWidgetProvider.updateWidgetsState(this);
		   TagWidgetLargeProvider.updateWidgetsState(this);
		 }
		else if(type == 5) // Only re-check the schedule interval
		 { 
		 }
		else if(type == 7) // Check schedule interval after reboot 
		 {		   
		   W_log.d("Checking schedule interval after reboot");		  						   
		 }
		else
		 {
		   // Unknown codes leave here, so only codes 1 to 5 and 7 reach the AUTO_START_STOP
		   // broadcast below.
		   return;
		 }
		
		// Send broadcast message
		this.sendBroadcast(new Intent(Constants.AUTO_START_STOP));
	 }
	
	// Sent notifications to status bar
	 private void Send_notification(Context context, TagSharedPrefs settings, String short_n, String full_n, String intent_act, int flag)
	  {
		// Notifications are on unless the setting was stored as false.
		boolean show_notification = settings.getBoolean("show_notification", true);
		// A notification is posted only if this mask and the caller's flag share at least one bit;
		// 126 is the mask used when none is stored.
		int notification_flags = settings.getInt("types_of_notifications", 126);
		
		if(show_notification == true)
		  if((notification_flags & flag) != 0)
		   {
			 NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			 Intent intent;
			 
			 // "main" opens W_main when the notification is tapped; any other value opens
			 // W_messages.
			 if(intent_act.compareTo("main") == 0)
			  {
			    intent = new Intent(context, W_main.class);
			  }
			 else
			  {
				intent = new Intent(context, W_messages.class);
			  }
			 
			 PendingIntent pintent = PendingIntent.getActivity(context, 0, intent, 0);
	  
		     Notification ntf = new NotificationCompat.Builder(context)
              .setSmallIcon(R.drawable.notify) 
              .setContentTitle(getString(R.string.app_name) + " " + short_n)
              .setContentText(full_n)
              .setContentIntent(pintent).build();
			
			 // Without this setting the notification keeps the defaults the builder gave it, so it
			 // makes no sound or vibration from DEFAULT_ALL.
			 if(settings.getBoolean("use_sound_and_vibrate", false) == true)
		      {
			    ntf.defaults = Notification.DEFAULT_ALL;
		      }
			 
			 // Plain assignment replaces every flag the builder set, leaving only auto-cancel, so
			 // a tap removes the notification.
			 ntf.flags = Notification.FLAG_AUTO_CANCEL;
					
			 // Because the id is fixed, each new notification replaces the previous one from this
			 // method instead of stacking beside it.
			 nm.notify(7, ntf);
		   }		
	  }
 }
