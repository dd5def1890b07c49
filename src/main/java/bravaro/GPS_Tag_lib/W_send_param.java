/*
 * Shows the alarm entry and one entry for each stored parameter config, and sends an alarm or
 * parameter packet through the bound W_service. onCreate binds to the service only if it is
 * already running; the connection callbacks set w_service and connected. Picking a config opens
 * W_send_custom, and its result comes back through onActivityResult. sendMessage then builds the
 * packet on a worker thread, queues it with the service and records it in MessagesCP. The outcome
 * goes to a main-thread Handler that shows a toast, and the activity finishes after every send
 * attempt.
 */
package bravaro.GPS_Tag_lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import bravaro.GPS_Tag_lib.content_providers.CustomParamsDb;
import bravaro.GPS_Tag_lib.content_providers.MessagesCP;
import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.content_providers.base.ParamConfig;
import bravaro.GPS_Tag_lib.content_providers.base.ParamItem;
import bravaro.GPS_Tag_lib.services.W_service;
import bravaro.GPS_Tag_lib.services.base.IServiceBinder;
import bravaro.GPS_Tag_lib.utility.LocationHelper;
import bravaro.GPS_Tag_lib.utility.Utils;

public final class W_send_param extends PreferenceActivity
{
	/**
	 * Name of list parameter names key. Parameter names store in String array. 
	 */
	public static final String PARAM_NAMES = "param_names";
	/**
	 * Name of selected parameter key. 
	 */
	public static final String SELECTED_PARAM_IND = "sel_param_ind";
	/**
	 * Name of parameter configuration id.
	 */
	public static final String PARAM_CONFIG_ID = "param_config_id";	
	/**
	 * Set in onServiceConnected; it is used only when connected is true.
	 */
	IServiceBinder w_service;
	/**
	 * Written by the connection callbacks and read by the sendMessage worker thread to choose
	 * between sending and reporting an error.
	 */
	boolean connected = false;
	// Set while bound to the service (from onCreate to onDestroy), connected or not
	boolean bound = false;
	/**
	 * Created anew by each sendMessage call on the main thread, so its toasts show on the UI
	 * thread even though the worker thread posts to it.
	 */
	private Handler handler;
	private ProgressDialog dialog;
	private CustomParamsDb customParamsDb;
	
	/**
	 * Request code for W_send_custom; onActivityResult acts only on this code together with
	 * RESULT_OK.
	 */
	private final int CHOOSE_STATE = 1;
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
	}
	
	private ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			w_service = IServiceBinder.Stub.asInterface(service);
			connected = true;
		}
		
		public void onServiceDisconnected(ComponentName className)
		{
			connected = false;
		}
	};
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A binding made in onCreate is released whether or not it has connected.
		if (bound)
		{
			unbindService(mConnection);
			bound = false;
			connected = false;
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.param_settings);
		
		Resources res = getResources();
		
		// bind to service for sending alarm and parameter messages
		if (Utils.isServiceRunning(this) && !connected)
		{
			Intent intent = new Intent(this, W_service.class);
			bound = bindService(intent, mConnection, BIND_AUTO_CREATE);
		}
		
		// set alarm
		W_icon_pref send_alarm = (W_icon_pref) findPreference("send_alarm");
		Drawable send_alarm_icon = res.getDrawable(R.drawable.par_alarm);
		send_alarm.setIcon(send_alarm_icon);
		
		// A null config tells sendMessage to send an SOS alarm rather than a parameter.
		send_alarm.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				return sendMessage(null);
			}
		});
		
		customParamsDb = CustomParamsDb.getInstance(this);
		PreferenceScreen chooseScreen = (PreferenceScreen) findPreference("choose_screen");
		List<ParamConfig> paramsConfigList = customParamsDb.getParamsConfigList();
		// The summary joins the item texts with ", " and makes the last-sent item bold and
		// underlined. For items A, B and C with B last sent, it is "A, <b><u>B</u></b>, C".
		for (final ParamConfig paramConfig : paramsConfigList)
		{
			W_icon_pref sendCustom = new W_icon_pref(this);
			sendCustom.setIcon(res.getDrawable(R.drawable.par_any));
			sendCustom.setTitle(paramConfig.getName());
			String params = "";
			long lastId = paramConfig.getLastSentParamId();
			for(ParamItem paramItem: paramConfig.getParamsList() )
			{
				if (params.equals(""))
					params = lastId == paramItem.getId() ? "<b><u>" + paramItem.getText() + "</u></b>" : paramItem.getText();
				else
					params += lastId == paramItem.getId() ? ", <b><u>" + paramItem.getText() + "</u></b>" : ", " + paramItem.getText();
			}
			sendCustom.setSummary(Html.fromHtml(params));
			// Passes the item texts and the config id. W_send_custom sends back the id and the
			// chosen index under SELECTED_PARAM_IND.
			sendCustom.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					Intent intent = new Intent(W_send_param.this, W_send_custom.class);
					List<ParamItem> paramItems = paramConfig.getParamsList();
					String[] paramNames = new String[paramItems.size()];
					for(int i = 0; i < paramItems.size(); i++)
						paramNames[i] = paramItems.get(i).getText();
					intent.putExtra(PARAM_NAMES, paramNames);
					intent.putExtra(PARAM_CONFIG_ID, paramConfig.getId());
					startActivityForResult(intent, CHOOSE_STATE);
					return true;
				}
			});
			chooseScreen.addPreference(sendCustom);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if( requestCode == CHOOSE_STATE && resultCode == RESULT_OK)
		{
			long paramConfigId = data.getLongExtra(PARAM_CONFIG_ID, -1);
			int index = data.getIntExtra(SELECTED_PARAM_IND, -1);
	
			// Both extras default to -1, so a result without either one is ignored.
			if (index == -1 || paramConfigId == -1)
				return;

			List<ParamConfig> paramConfigs = customParamsDb.getParamsConfigList();
			// The id-only instance is a lookup key: indexOf compares it with the stored configs
			// through ParamConfig.equals.
			ParamConfig paramConfig = new ParamConfig(paramConfigId);
			paramConfig = paramConfigs.get(paramConfigs.indexOf(paramConfig));
			// The chosen item is saved as last sent before sending, because the history text built
			// in sendMessage reads it back through getLastSentParam.
			paramConfig.setLastSentParamId(paramConfig.getParamsList().get(index).getId());
			customParamsDb.updateParam(paramConfig);
			sendMessage(paramConfig);
		}
	}
	
	/**
	 * A null paramConfig means an alarm. Returns true once the worker has started, not once the
	 * send succeeds, and false when the service is not running.
	 */
	private boolean sendMessage(final ParamConfig paramConfig)
	{
		boolean result = false;
		if (Utils.isServiceRunning(this))
		{
			handler = new Handler()
			{
				public void handleMessage(Message msg)
				{
					Toast result;
					if (msg.what == 1)
					{
						if (paramConfig == null)
							result = Toast.makeText(W_send_param.this, W_send_param.this.getString(R.string.alarm_queued), Toast.LENGTH_LONG);
						else
							result = Toast.makeText(W_send_param.this, String.format(W_send_param.this.getString(R.string.param_queued), paramConfig.getName()), Toast.LENGTH_LONG);
						W_log.d("Param or alarm message queued for sending");
					}
					else
					{
						if (paramConfig == null)
							result = Toast.makeText(W_send_param.this, W_send_param.this.getString(R.string.alarm_send_error), Toast.LENGTH_LONG);
						else
							result = Toast.makeText(W_send_param.this, String.format(W_send_param.this.getString(R.string.param_send_error), paramConfig.getName()), Toast.LENGTH_LONG);
						W_log.d("Error sending param or alarm message");
					}
					result.show();
				}
			};
			
			// Indeterminate progress dialog; the worker thread dismisses it before finishing the
			// activity.
			dialog = ProgressDialog.show(W_send_param.this, "", getString(R.string.preparing_send), true);
			
			final Thread thr = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						Thread.sleep(100);
					} catch (InterruptedException ex)
					{
						W_log.d(ex);
						ex.printStackTrace();
					}
					Message result = new Message();
					if (connected)
					{
						long time = System.currentTimeMillis();
						try
						{
							Date date_msg = new Date(time);
							// The first pattern is replaced before use. The formatter works in
							// UTC, giving the date as ddMMyy and the time as HHmmss.
							SimpleDateFormat formatter = new SimpleDateFormat("s", Locale.US);
							formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
							formatter.applyPattern("ddMMyy");
							String dateFormatted = formatter.format(date_msg);
							formatter.applyPattern("HHmmss");
							String timeFormatted = formatter.format(date_msg);
							String data = "#D#" + dateFormatted + ";" + timeFormatted + ";";
							Location location = LocationHelper.getLastLocation(W_send_param.this); 
							if (location != null)
							{
								double lat_loc = location.getLatitude();
								double lon_loc = location.getLongitude();
								
								// Converts to degrees and decimal minutes. The cast truncates
								// toward zero, so -33.5 gives lat0_ = -33 and minutes (33.5 - 33)
								// * 60 = 30.0, which prints as "3330.000000;S".
								int lat0_ = (int) lat_loc;
								String lat1_ = "N";
								if (lat_loc < 0)
									lat1_ = "S";
								double lat_minutes = (Math.abs(lat_loc) - Math.abs(lat0_)) * 60;
								String lat_ = String.format(Locale.US, "%02d%09.6f;%s", Math.abs(lat0_), lat_minutes, lat1_);
								lat_ = lat_.replace(',', '.');
								
								int lon0_ = (int) lon_loc;
								String lon1_ = "E";
								if (lon_loc < 0)
									lon1_ = "W";
								double lon_minutes = (Math.abs(lon_loc) - Math.abs(lon0_)) * 60;
								// Longitude uses three degree digits: 7.25 gives "00715.000000;E".
								String lon_ = String.format(Locale.US, "%03d%09.6f;%s", Math.abs(lon0_), lon_minutes, lon1_);
								lon_ = lon_.replace(',', '.');
								
								float speed_loc = 0f;
								if (location.hasSpeed())
									speed_loc = (location.getSpeed() * 3600 / 1000);
								
								int course_loc = 0;
								if (location.hasBearing())
									course_loc = (int) location.getBearing();
								
								int height_loc = 0;
								if (location.hasAltitude())
									height_loc = (int) location.getAltitude();
								
								int sats = 0;
								if (location.getExtras() != null)
									sats = location.getExtras().getInt(LocationHelper.SAT_KEY, 0);
	
								// After the eight fix fields come five NA placeholders, then the
								// fix time in milliseconds as "rt:1:". The optional extras that
								// follow use the same comma-separated name:type:value form.
								data += lat_ + ";" + lon_ + ";" + speed_loc + ";" + course_loc + ";" + height_loc + ";" + sats + ";NA;NA;NA;NA;NA;" + "rt:1:" + location.getTime();
								// correct location custom data
								/**
								 * If "Use custom messages for location" enabled*/
								TagSharedPrefs settings = TagSharedPrefs.getSharedPrefs(getContentResolver(), TagSharedPrefs.Type.SETTINGS);
								// Each custom option defaults to off when it has no setting.
								if (settings.getBoolean("use_custom_messages", false))
								{
									/**send provider
									 * If "Send provider name"*/
									if (settings.getBoolean("send_provider_name", false))
									{
										data += ",p:3:" + location.getProvider();
									}
									
									/**send accuracy
									 * If "Send accuracy"*/
									if (settings.getBoolean("send_accuracy", false))
									{
										data += ",a:2:" + location.getAccuracy();
									}
									
									/**send battery level
									 * If "Send battery level"*/
									if (settings.getBoolean("send_battery_level", false)
											&& location.getExtras() != null
											&& location.getExtras().getFloat(LocationHelper.BATTERY_KEY, -1) != -1)
									{
										data += ",b:2:" + location.getExtras().getFloat(LocationHelper.BATTERY_KEY, -1);
									}
								}
							}
							else
								data += "NA;NA;NA;NA;NA;NA;NA;NA;NA;NA;NA;NA;NA;";
							if (paramConfig == null)
								data += ",SOS:1:1";
							else
							{
								// The same call with true builds the parameter text for the
								// message history below.
								String params = paramConfig.getParamsForSend(customParamsDb.getParamsConfigList().indexOf(paramConfig), false);
								data += "," + params;
								data += ",sys:3:status_change";
							}
	
							// Hands the packet and its timestamp to the service. A RemoteException
							// means nothing was queued.
							w_service.ISendPacket(data, time, 2);
						}
						catch (RemoteException ex)
						{
							// Nothing was queued: no record, and the send error is shown.
							W_log.d(ex);
							ex.printStackTrace();
							dialog.dismiss();
							W_send_param.this.finish();
							result.what = 0;
							handler.sendMessage(result);
							return;
						}
						// Records the sent message with sender 1, undelivered, and the same time
						// as the packet.
						ContentValues values = new ContentValues();
						values.put("sender", 1);
						if (paramConfig == null)
							values.put("text", getString(R.string.alarm_msg_text) );
						else
						{
							String formattedParams = paramConfig.getParamsForSend(customParamsDb.getParamsConfigList().indexOf(paramConfig), true);
							String text = String.format(getString(R.string.param_msg_text), paramConfig.getName(), paramConfig.getLastSentParam().getText(), formattedParams);
							values.put("text", text);
						}
						
						values.put("time", time);
						values.put("delivery_status", false);
						values.put("type", 0);
						values.put("image", "");
						values.put("delivery_time", 0);
						values.put("image_name", "");
						values.put("image_size", 0);
						W_send_param.this.getContentResolver().insert(MessagesCP.CONTENT_URI, values);
						
						// The activity finishes before the result is posted; the toast still uses
						// this activity as its context.
						dialog.dismiss();
						W_send_param.this.finish();
						result.what = 1;
						handler.sendMessage(result);
					}
					else
					{
						dialog.dismiss();
						W_send_param.this.finish();
						result.what = 0;
						handler.sendMessage(result);
					}
				}
			});
			thr.start();
			result = true;
		}
		else
		{
			// The OK button finishes the activity, and the alert cannot be dismissed any other
			// way.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Service not started");
			W_log.d("Service not started! Please start this and try again.");
			alert.setCancelable(false);
			alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									W_send_param.this.finish();
								}
							});
			alert.create();
			alert.show();
			result = false;
		}
		return result;
	
	}
}
