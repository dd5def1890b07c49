/*
 * Broadcast receiver that starts or stops the background service on boot, charger and custom key
 * events, and schedules the next timed start or stop from stored weekly intervals. Boot restarts
 * the schedule service and, if startup is set, starts the service; charger connect and disconnect
 * start or stop it when charger_reaction is set. The AUTO_START_STOP action parses
 * start_stop_items_str into per-day interval lists and finds the nearest future interval time. It
 * then sets an alarm that passes the matching action code to W_schedule_service. Send_notification
 * reports these events when the notification settings allow it.
 */
package bravaro.GPS_Tag_lib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;

import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.services.W_service;
import bravaro.GPS_Tag_lib.utility.Utils;

public class W_run_startup extends BroadcastReceiver
{	
	/**
	 * Posts only when show_notification is on (default true) and flag's bit is set in
	 * types_of_notifications (default 126). Every notification uses id 7, so each one replaces the
	 * previous one; intent_act main opens W_main, and any other value opens W_messages.
	 */
	private void Send_notification(Context context,TagSharedPrefs settings,String short_n,String full_n,
			String intent_act, int flag)
	{
		boolean show_notification = settings.getBoolean("show_notification", true);
		int notification_flags = settings.getInt("types_of_notifications", 126);
			
		if(show_notification==true&&(notification_flags&flag)!=0)
		{
			Notification ntf;			
			NotificationManager nm;
			nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			ntf = new Notification(R.drawable.notify, context.getString(R.string.app_name)+" "+short_n, System.currentTimeMillis());
			if(settings.getBoolean("use_sound_and_vibrate", false) == true)
				ntf.defaults = Notification.DEFAULT_ALL;
			ntf.flags = Notification.FLAG_AUTO_CANCEL;
				
			Intent intent;
			if(intent_act.compareTo("main")==0)
				intent = new Intent(context,W_main.class);
			else
				intent = new Intent(context,W_messages.class);
			final PendingIntent pintent = PendingIntent.getActivity(context,0,intent,0);
			ntf.setLatestEventInfo(context, context.getString(R.string.app_name)+" "+short_n, full_n,
					pintent);
			nm.notify(7, ntf);			
		}		
		
	}
	/**
	 * True only when the key_flag extra equals extraValue; if the extra is missing the result is
	 * false.
	 */
	public boolean checkIntentForExtraKeyFlag(Intent intent, String extraValue) 
    {
        return intent.hasExtra("key_flag") && extraValue.equals(intent.getExtras().get("key_flag"));
    }
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		
		if(action.equals("android.intent.action.BOOT_COMPLETED") || 
				action.equals("android.intent.action.QUICKBOOT_POWERON") || 
				(action.equals("android.intent.action.CUSTOM_KEY_EVENT") && checkIntentForExtraKeyFlag(intent, "ACCON")))
		{
			TagSharedPrefs settings = TagSharedPrefs.getSharedPrefs(context.getContentResolver(), TagSharedPrefs.Type.SETTINGS);
			W_log.d("Restart system. Service startup configuration="+settings.getBoolean("startup", false));
			
			//Restart schedule service once after boot
			Intent schedule = new Intent(context, W_schedule_service.class);
			// Boot sends TYPE_ACTION 7, while the alarms scheduled below send 0, 1 or 2.
			schedule.putExtra( "TYPE_ACTION", 7);
			context.startService(schedule);
			
			if(settings.getBoolean("startup", false) == true)
			{
				Intent serviceLauncher = new Intent(context, W_service.class);
				context.startService(serviceLauncher);
				W_log.d("Servise success started from ACTION_BOOT_COMPLETED");
				
				Send_notification(context,settings,context.getString(R.string.service_started_short),
						context.getString(R.string.service_started_after_reboot),
						"main",W_settings.flag_auto_start_stop_service);					
			}	
		}
		else if(action.equals("android.intent.action.ACTION_POWER_CONNECTED") ||
				action.equals("android.intent.action.POWER_CONNECTED") ||
				(action.equals("android.intent.action.CUSTOM_KEY_EVENT") && checkIntentForExtraKeyFlag(intent, "ACCON")))
		{
			TagSharedPrefs settings = TagSharedPrefs.getSharedPrefs(context.getContentResolver(), TagSharedPrefs.Type.SETTINGS);
			W_log.d("Charger reaction ON event. Service nead be started="+settings.getBoolean("charger_reaction", false));
			// Starts the service only if charger_reaction is on and the service is not already
			// running; the notification is sent only in that case.
			if(settings.getBoolean("charger_reaction", false) == true && Utils.isServiceRunning(context)==false)
			{
				Intent serviceLauncher = new Intent(context, W_service.class);
				context.startService(serviceLauncher);
				W_log.d("Servise success started from ACTION_POWER_CONNECTED");
				
				Send_notification(context,settings,context.getString(R.string.service_started_short),
						context.getString(R.string.service_started_connect_charger),
						"main",W_settings.flag_auto_start_stop_service);				
			}
		}		
		else if(action.equals("android.intent.action.ACTION_POWER_DISCONNECTED") ||
				action.equals("android.intent.action.POWER_DISCONNECTED") ||
				(action.equals("android.intent.action.CUSTOM_KEY_EVENT") && checkIntentForExtraKeyFlag(intent, "ACCOFF")))
		{
			TagSharedPrefs settings = TagSharedPrefs.getSharedPrefs(context.getContentResolver(), TagSharedPrefs.Type.SETTINGS);
			W_log.d("Charger reaction OFF event. Service nead be started="+settings.getBoolean("charger_reaction", false));
			// Stops the service only if charger_reaction is on and the service is running.
			if(settings.getBoolean("charger_reaction", false) == true && Utils.isServiceRunning(context))
			{
				Intent serviceLauncher = new Intent(context, W_service.class);
				context.stopService(serviceLauncher);
				W_log.d("Servise success stopped from ACTION_POWER_DISCONNECTED");
				
				Send_notification(context,settings,context.getString(R.string.service_stoped_short),
						context.getString(R.string.service_stopped_disconnect_charger),
						"main",W_settings.flag_auto_start_stop_service);
			}			
		}
		else if(action.equals(Constants.AUTO_START_STOP))
		{
			TagSharedPrefs settings = TagSharedPrefs.getSharedPrefs(context.getContentResolver(), TagSharedPrefs.Type.SETTINGS);

			// Items are separated by # and each holds five $-separated fields: hour and minute for
			// action 1, hour and minute for action 2, and a week-day bit mask. Items with another
			// field count are skipped. For example, 8$30$17$0$m adds 8:30 and 17:00 to each day
			// whose flag is set in m.
			String intervals = settings.getString("start_stop_items_str", "");
			if(intervals.equals("")==false)
			{
				String[] intervals_array = intervals.split("#");
				
				ArrayList<ArrayList<int[]>> intervals_list = new ArrayList<ArrayList<int[]>>();    		
	    		// One list per day index 0 to 6, at the same positions as
	    		// W_settings.week_days_flags and java_week_days.
	    		for(int i=0;i<7;i++)
				{
	    			ArrayList<int[]> week_day_intervals = new ArrayList<int[]>();
					intervals_list.add(week_day_intervals);
				}
	    			    		
				for(int j=0;j<intervals_array.length;j++)
				{
					String[] start_stop_item_mas = intervals_array[j].split("\\$");  
					if(start_stop_item_mas.length==5)
					{
						int[] interval = new int[4];
						for(int valueIndex=0;valueIndex < interval.length;valueIndex++)
						{
							interval[valueIndex] = Integer.valueOf((start_stop_item_mas[valueIndex]));
						}
						for(int dayIndex=0;dayIndex<W_settings.week_days_flags.length;dayIndex++)
						{
							if((Integer.parseInt(start_stop_item_mas[4])&W_settings.week_days_flags[dayIndex])!=0)
							{
								intervals_list.get(dayIndex).add(interval);
							}
						}
					}					
				}
								
				Calendar cur_date = Calendar.getInstance();
				// With seconds zeroed, an interval at the current minute compares equal to
				// cur_date rather than after it, so it is skipped.
				cur_date.set(Calendar.SECOND, 0);
				// next_date starts equal to cur_date, which marks that no candidate has been found
				// yet.
				Calendar next_date = (Calendar)cur_date.clone(); 
				int cur_week_day = -1;
				int action_start_stop = 0; 
				
				for(int i=0;i<W_settings.java_week_days.length;i++)
				{
					if(cur_date.get(Calendar.DAY_OF_WEEK)==W_settings.java_week_days[i])
					{
						cur_week_day = i;
						break;					
					}
				}
				
				// Up to 7 days ahead, so today's intervals already past are found next week.
				for(int countDays=0;countDays<=7;countDays++)
				{
					int chek_week_day;
					// Wraps the day index: with today at index 5 and countDays 3, the checked day
					// is 5+3-7 = 1.
					if((cur_week_day+countDays)<=6)
						chek_week_day = cur_week_day+countDays;
					else
						chek_week_day = cur_week_day+countDays-7;
					if(intervals_list.get(chek_week_day).size()>0)
					{
						ArrayList<int[]> day_intervals =intervals_list.get(chek_week_day);
						for(int i=0;i<day_intervals.size();i++)
						{
							int[] tmp_interval = day_intervals.get(i);
							Calendar dat = (Calendar)cur_date.clone();
							dat.add(Calendar.DAY_OF_YEAR, countDays);
							dat.set(Calendar.HOUR_OF_DAY, tmp_interval[0]);
							dat.set(Calendar.MINUTE, tmp_interval[1]);
							if(dat.after(cur_date)==true)
							{
								// A time for action 1 replaces the current candidate when it is
								// earlier or equal, whereas a time for action 2 must be strictly
								// earlier.
								if(next_date.getTimeInMillis()==cur_date.getTimeInMillis() || dat.after(next_date) == false)
								{
									next_date = (Calendar)dat.clone();
									action_start_stop = 1;
								}
							}
							dat.set(Calendar.HOUR_OF_DAY, tmp_interval[2]);
							dat.set(Calendar.MINUTE, tmp_interval[3]);
							if(dat.after(cur_date)==true)
							{
								if(next_date.getTimeInMillis()==cur_date.getTimeInMillis() || dat.before(next_date) == true)
								{
									next_date = (Calendar)dat.clone();
									action_start_stop = 2;
								}
							}								
						}
						// Today's intervals may all be past, so only a later day ends the search
						if(countDays!=0)
							break;
					}
				}
				AlarmManager menager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				Intent myIntent = new Intent(context, W_schedule_service.class);
				myIntent.putExtra( "TYPE_ACTION", action_start_stop);
				// FLAG_CANCEL_CURRENT and cancel remove any pending schedule alarm before the new
				// one is set. If no future time was found, next_date still equals cur_date and the
				// action code stays 0.
				PendingIntent start_serv = PendingIntent.getService(context, 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				menager.cancel(start_serv);
				menager.set(AlarmManager.RTC_WAKEUP, next_date.getTimeInMillis(), start_serv);
				W_log.d("Established next schedule interval at "+next_date.getTime().toString()+" with action="+action_start_stop+". Current date - "+cur_date.getTime().toString());				
			}
			else
			{
				// With no stored intervals any pending schedule alarm is cancelled; this
				// PendingIntent matches the earlier one because extras are not part of the match.
				AlarmManager menager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				Intent myIntent = new Intent(context, W_schedule_service.class);
				PendingIntent start_serv = PendingIntent.getService(context, 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				menager.cancel(start_serv);
			}
			return;			
		}		
		else
		{
			W_log.d("NOT RESOLVED ACTION IN STANDART BroadcastReceiver");
		}		
	}

}
