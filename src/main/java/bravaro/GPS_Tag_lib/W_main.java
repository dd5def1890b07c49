/*
 * Drives the app's main menu, a preference list whose entries open the other screens and start or
 * stop W_service. onCreate reads the SETTINGS and STATISTICS stores through TagSharedPrefs,
 * registers a receiver for statistic changes, wires up the entries and handles the first-start and
 * post-update flags. The Settings and Start/Stop entries go through CheckAccess, which may ask for
 * a password first. Service start, stop and restart run on a worker thread behind the shared
 * progress dialog, then post to the current Handler so the entry titles, icons and enabled states
 * change on the UI thread.
 */
package bravaro.GPS_Tag_lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs.TagEditor;
import bravaro.GPS_Tag_lib.services.W_service;
import bravaro.GPS_Tag_lib.utility.Firman;
import bravaro.GPS_Tag_lib.utility.Utils;

public class W_main extends PreferenceActivity {
	
	/**
	 * Static and shared across the process; onCreate overwrites it with the stored "debug_mode"
	 * setting, which also defaults to true when never stored.
	 */
	public static boolean debug_mode=true;	//debug mode is on by default
	public Resources res;
	public W_icon_pref statistics;
	public W_icon_pref send_msg;
	public W_icon_pref settings;
	public W_icon_pref start_stop;
	public W_icon_pref send_img;
	public W_icon_pref map;
	public W_icon_pref send_param;
	/**
	 * Shown by StartStopService and onActivityResult, and dismissed by their worker threads once
	 * the service call has been made.
	 */
	public static ProgressDialog dialog;
	/**
	 * Replaced on each start/stop and each restart; it is created on the UI thread, so
	 * handleMessage runs there even though the worker threads send to it.
	 */
	public Handler handler;
	private Firman mFirman;
	private TagSharedPrefs settings_s;
	private TagSharedPrefs statistics_s;

	public static void Set_debug(boolean debug){
		W_main.debug_mode=debug;
	}
	
	/**
	 * Dispatches the main menu: About opens W_about, Help opens the R.string.docs address in a
	 * browser through ACTION_VIEW, Quit finishes this activity, and any other item falls through
	 * to the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=true;
		int id = item.getItemId();
		if(id==R.id.about){
			startActivity(new Intent(this,W_about.class));
		}else if (id==R.id.help){
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.docs)));
			startActivity(browserIntent);
		}else if(id==R.id.quit){
			finish();
		}else result=super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return true;
	}
	
	/**
	 * Syncs the Start/Stop entry with Utils.isServiceRunning: while the service runs it shows the
	 * stop title and icon and enables Send image and Send params with their normal icons;
	 * otherwise it shows start and disables both with the greyed icons.
	 */
	private void updateServiceState() {
		if (Utils.isServiceRunning(this)){
			start_stop.setTitle(R.string.title_stop);
			start_stop.setSummary(R.string.sum_stop);
			start_stop.setIcon(res.getDrawable(R.drawable.stop_serv_icon));
			send_img.setEnabled(true);
			send_img.setIcon(res.getDrawable(R.drawable.send_img_icon));
			send_param.setEnabled(true);
			send_param.setIcon(res.getDrawable(R.drawable.send_par_icon));
		}
		else{
			start_stop.setTitle(R.string.title_start);
			start_stop.setSummary(R.string.sum_start);
			start_stop.setIcon(res.getDrawable(R.drawable.start_serv_icon));
			send_img.setEnabled(false);
			send_img.setIcon(res.getDrawable(R.drawable.send_img_icon_dis));
			send_param.setEnabled(false);
			send_param.setIcon(res.getDrawable(R.drawable.send_par_icon_dis));
		} 
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The statistics store is re-read here because the count can change while another screen
		// is in front; with newMsgsCount 3 the title becomes the send_msg text plus "(3)", and
		// with 0 it stays plain.
		send_msg.setTitle(getString(R.string.send_msg));
		statistics_s=TagSharedPrefs.getSharedPrefs(getContentResolver(), TagSharedPrefs.Type.STATISTICS);
		if(statistics_s.getInt("newMsgsCount", 0)!=0) {
			send_msg.setTitle(getString(R.string.send_msg)+"("+String.valueOf(statistics_s.getInt("newMsgsCount", 0))+")");
		}
		updateServiceState();
	}

	/**
	 * Registered in onCreate for Constants.STATISTIC_CHANGED and unregistered in onDestroy; on
	 * each broadcast it repeats the onResume refresh of the message count and the service state.
	 */
	private BroadcastReceiver statisticChangedCallback = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			TagSharedPrefs statist=TagSharedPrefs.getSharedPrefs(getContentResolver(), TagSharedPrefs.Type.STATISTICS);
			send_msg.setTitle(getString(R.string.send_msg));
			if(statist.getInt("newMsgsCount", 0)!=0) {
				send_msg.setTitle(getString(R.string.send_msg)+"("+String.valueOf(statist.getInt("newMsgsCount", 0))+")");
			}
			updateServiceState();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate; the Firman helper is released only
		// when one has been set.
		unregisterReceiver(statisticChangedCallback);
		if (mFirman != null) {
			mFirman.release();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Installed first so exceptions raised anywhere in the rest of onCreate, and later on any
		// thread without its own handler, go to W_exception.
		Thread.setDefaultUncaughtExceptionHandler(new W_exception()) ;
        settings_s=TagSharedPrefs.getSharedPrefs(getContentResolver(), TagSharedPrefs.Type.SETTINGS);
		statistics_s=TagSharedPrefs.getSharedPrefs(getContentResolver(), TagSharedPrefs.Type.STATISTICS);
        registerReceiver(statisticChangedCallback, new IntentFilter(Constants.STATISTIC_CHANGED));
        
        Set_debug(settings_s.getBoolean("debug_mode", true));
        W_log.clearLogFiles();
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.main_settings);
        res=getResources();
        //find preference links
        statistics=(W_icon_pref)findPreference("Statistics and status");
        send_msg=(W_icon_pref)findPreference("Send message");
        send_img=(W_icon_pref)findPreference("Send image");
        settings=(W_icon_pref)findPreference("Settings");
        start_stop=(W_icon_pref)findPreference("Start or stop service");
        map=(W_icon_pref) findPreference("map");
        send_param=(W_icon_pref) findPreference("send_param");
        //set icons
        Drawable statistics_icon=res.getDrawable(R.drawable.statistics_icon);
        Drawable send_msg_icon=res.getDrawable(R.drawable.send_msg_icon);
        Drawable settings_icon=res.getDrawable(R.drawable.setting_icon);
        Drawable map_icon=res.getDrawable(R.drawable.show_on_map);
        
        statistics.setIcon(statistics_icon);
        send_msg.setIcon(send_msg_icon);
        send_msg.setTitle(getString(R.string.send_msg));
        if(statistics_s.getInt("newMsgsCount", 0)!=0) {
        	send_msg.setTitle(getString(R.string.send_msg)+"("+String.valueOf(statistics_s.getInt("newMsgsCount", 0))+")");
		}
        settings.setIcon(settings_icon);
        map.setIcon(map_icon);
        //offer to open the settings on first start
        if(settings_s.getBoolean("first_strart", true)){
        	TagEditor edit=settings_s.edit();
        	edit.putString("server_addres", "203.0.113.10");
        	edit.commit();
        	W_log.d("First start app on the this device.");
        	AlertDialog.Builder alert=new AlertDialog.Builder(this);
        	alert.setTitle(R.string.first_run);
        	alert.setCancelable(true);
        	alert.setPositiveButton(R.string.yes, new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Request code 1 routes the result through onActivityResult, which restarts
					// the service when the settings screen returns RESULT_OK.
					startActivityForResult(new Intent(W_main.this,W_settings.class),1);
				}
			});
        	alert.setNegativeButton(R.string.no, new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// DO NOTHING
				}
			});
        	alert.create();
        	if(alert!=null){
	        	try {
	        		alert.show();
	        	} catch (NullPointerException e) {
	        		e.printStackTrace();
	        	}
        	}
        	// Both flags are cleared together so a fresh install never also takes the update
        	// branch below on its next start.
        	edit.putBoolean("first_strart", false);
			edit.putBoolean("first_run_after_update_1_8", false);
			edit.commit();
		}else if(settings_s.getBoolean("first_run_after_update_1_8", true)){
		
			// On an install that has started before but still has "first_run_after_update_1_8"
			// unset, parameter collection is requested once and the flag is cleared in the same
			// commit.
			settings_s.edit()
				.putBoolean("need_collect_params",true).putBoolean("first_run_after_update_1_8", false).commit();
		}
		// The settings go to the statistics server on each start until it accepts them and
		// collectParams clears the flag.
		if(settings_s.getBoolean("need_collect_params", false)){
			Utils.collectParams(this);
		}
      //set on click actions
        send_param.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(W_main.this,W_send_param.class));
				return true;
			}
		});
        
        map.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(W_main.this,W_map.class));
				return true;
			}
		});
        
        statistics.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(W_main.this,W_statistics.class));
				return true;
			} 
		});
        
        send_msg.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(W_main.this,W_messages.class));
				return true;
			}
		});
        
        send_img.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(W_main.this,W_send_img.class));
				return true;
			}
		});
        
        settings.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return CheckAccess(preference);
			}
		});
        
        start_stop.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return CheckAccess(preference);
			}
		});
        // Only logs the installed version name; a failed package lookup is logged and otherwise
        // ignored.
        try {
			PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(),0);
			W_log.d("Started main screen of "+getString(R.string.app_name)+". Version="+pi.versionName);
		} catch (NameNotFoundException e) {
			W_log.d(e);
			e.printStackTrace();
		}

        Utils.showNewServerAlert(this);
	}

	/**
	 * The request code is not checked, so any child activity returning RESULT_OK restarts
	 * W_service. The worker waits 200 ms, stops the service, waits 200 ms, starts it, dismisses
	 * the dialog and sends message 1, which only shows the restarted toast; the Start/Stop entry
	 * is not refreshed here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==RESULT_OK){
			handler=new Handler(){
				@Override
				public void handleMessage(Message msg) {
					W_log.d("Service successfully restarted after changing settings");
					Toast.makeText(W_main.this, R.string.service_restarted, Toast.LENGTH_SHORT).show();
				}
			};
			dialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
	    	Thread thr=new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						Thread.sleep(200L);
					} catch (InterruptedException e) {
						// An interrupted wait dismisses the dialog early, but the restart still
						// proceeds and dismiss is called again at the end.
						dialog.dismiss();
						W_log.d(e);
						e.printStackTrace();
					}
					stopService(new Intent(W_main.this,W_service.class));
					try {
						Thread.sleep(200L);
					} catch (InterruptedException e) {
						dialog.dismiss();
						W_log.d(e);
						e.printStackTrace();
					}
					startService(new Intent(W_main.this,W_service.class));
					dialog.dismiss();
					handler.sendEmptyMessage(1);
				}
			});
	    	thr.start();
		}
	}
	
	/**
	 * Gates the Settings and Start/Stop entries. With "use_password_gpstag" set it shows a
	 * non-cancelable password dialog and acts only when the typed text equals the stored
	 * "gpstag_password" (default empty); otherwise it acts at once. The preference key picks the
	 * action: "Settings" opens W_settings for request code 1, any other key toggles the service.
	 * It returns true before any dialog is answered, so the click always counts as handled.
	 */
	private boolean CheckAccess(final Preference preference){
		if(settings_s.getBoolean("use_password_gpstag", false)){
			AlertDialog.Builder alert=new AlertDialog.Builder(this);
			LayoutInflater inflater = (LayoutInflater) preference
					.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.check_access,(ViewGroup) findViewById(R.id.layout_access_dialog));
			alert.setTitle(getString(R.string.enter_password));
			alert.setCancelable(false);
			alert.setView(layout);
			alert.setPositiveButton(getString(R.string.ok), new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EditText passw=(EditText)layout.findViewById(R.id.access_password);
					if(passw.getText().toString().equals(settings_s.getString("gpstag_password", ""))){
						if(preference.getKey().equals("Settings")){
							startActivityForResult(new Intent(W_main.this,W_settings.class),1);
						}else StartStopService();
					}else{
						// A wrong password only shows a toast; the dialog is already closed, so
						// the user must tap the entry again.
						Toast.makeText(W_main.this, R.string.wrong_password, Toast.LENGTH_SHORT).show();
					}
				}
			});
			alert.setNegativeButton(R.string.cancel, new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//  DO NOTHING
				}
			});
			
			alert.create();
			alert.show();
		}else{
			if(preference.getKey().equals("Settings")){
				startActivityForResult(new Intent(this,W_settings.class),1);
			}else StartStopService();
		}
		return true;
	}
	
	/**
	 * Toggles W_service off the UI thread. The worker checks Utils.isServiceRunning, stops or
	 * starts the service and sends what=1 for stopped or 0 for started; the handler maps 1 to the
	 * start-state entries and anything else to the stop-state entries, mirroring
	 * updateServiceState. For example, a running service is stopped, what=1 arrives, and Send
	 * image and Send params become disabled.
	 */
	private void StartStopService(){
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==1){
					start_stop.setTitle(R.string.title_start);
					start_stop.setSummary(R.string.sum_start);
					start_stop.setIcon(res.getDrawable(R.drawable.start_serv_icon));
					send_img.setEnabled(false);
					send_img.setIcon(res.getDrawable(R.drawable.send_img_icon_dis));
					send_param.setEnabled(false);
					send_param.setIcon(res.getDrawable(R.drawable.send_par_icon_dis));
				}
				else{
					start_stop.setTitle(R.string.title_stop);
					start_stop.setSummary(R.string.sum_stop);
					start_stop.setIcon(res.getDrawable(R.drawable.stop_serv_icon));
					send_img.setEnabled(true);
					send_img.setIcon(res.getDrawable(R.drawable.send_img_icon));
					send_param.setEnabled(true);
					send_param.setIcon(res.getDrawable(R.drawable.send_par_icon));
				}
			}
		};
		dialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
		Thread thr=new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message result=new Message();
				if(Utils.isServiceRunning(W_main.this)){
					stopService(new Intent(W_main.this,W_service.class));
					result.what=1;
					handler.sendMessage(result);
				}
				else{
						startService(new Intent(W_main.this,W_service.class));
						result.what=0;
						handler.sendMessage(result);
				}
				dialog.dismiss();
			}
		});
		thr.start();
	}

}
