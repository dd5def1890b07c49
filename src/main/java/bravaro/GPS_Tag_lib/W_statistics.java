/*
 * Shows a status screen with three icons: whether the GPS provider is enabled, whether a network
 * is connected and whether the service runs. Below them are the last-fix fields and the message
 * counters, all read from the STATISTICS shared prefs, followed by one row per custom parameter
 * that has a last sent value. onCreate fetches the prefs, registers a receiver for
 * Constants.STATISTIC_CHANGED and calls Load_params. Each broadcast fetches the prefs again and
 * calls Load_params, so the fixed fields refresh while the parameter rows, built once in onCreate,
 * stay as they were. The receiver lives until onDestroy.
 */
package bravaro.GPS_Tag_lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import bravaro.GPS_Tag_lib.content_providers.CustomParamsDb;
import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.content_providers.base.ParamConfig;
import bravaro.GPS_Tag_lib.content_providers.base.ParamItem;
import bravaro.GPS_Tag_lib.utility.UnitConverter;
import bravaro.GPS_Tag_lib.utility.Utils;

public class W_statistics extends Activity {
	
	/**
	 * Assigned in onCreate before the first Load_params call, which loads the accept and deny
	 * drawables through it, so Load_params must not run earlier.
	 */
	public Resources res;
	/**
	 * Replaced on every broadcast rather than kept, so each Load_params call reads the values
	 * current at that moment.
	 */
	private TagSharedPrefs statistics;
	
	private CustomParamsDb customParamsDb;
	
	/**
	 * Runs on the main thread for each STATISTIC_CHANGED broadcast; it swaps in a fresh prefs
	 * object before redrawing, because Load_params reads only the field.
	 */
	private BroadcastReceiver statisticChangedCallback = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			statistics = TagSharedPrefs.getSharedPrefs(getContentResolver(), TagSharedPrefs.Type.STATISTICS);
			Load_params();
		}
		
	};
	
	/**
	 * Uses the default locale pattern, so counters get digit grouping, e.g. 1234567 prints as
	 * 1,234,567 in a US locale.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat();
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver call in onCreate; without it the activity would leak its
		// registered receiver once destroyed.
		unregisterReceiver(statisticChangedCallback);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 	super.onCreate(savedInstanceState);
		 	// Must come before setContentView; it enables the title spinner that Load_params shows
		 	// while it fills the fields.
		 	this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		    setContentView(R.layout.statistics);
		    res = getResources();
		    customParamsDb = CustomParamsDb.getInstance(this);
		    statistics = TagSharedPrefs.getSharedPrefs(getContentResolver(), TagSharedPrefs.Type.STATISTICS);
		    // Registered before the first load, so a broadcast arriving after this point triggers
		    // another full refresh.
		    registerReceiver(statisticChangedCallback, new IntentFilter(Constants.STATISTIC_CHANGED));
		    Load_params();
		    
		    LayoutInflater inflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        TableLayout table = (TableLayout)findViewById(R.id.tableLayout1);
		    List<ParamConfig> paramsConfigList = customParamsDb.getParamsConfigList();
		    // Dynamic rows go in after the first twelve children of the table, and each parameter
		    // takes two slots, a row and a divider; the first parameter fills 12 and 13, the
		    // second 14 and 15.
		    int i = 12;
		    for (ParamConfig paramCofig : paramsConfigList) {
		    	final ParamItem lastSentParam = paramCofig.getLastSentParam();
		    	// Parameters with no last sent value get no row, so the slot count grows only for
		    	// those that have one.
		    	if (lastSentParam != null) {
		            TableLayout tab_row_layout = (TableLayout) inflator.inflate(R.layout.statistics_row, null);
		            View rowVie = tab_row_layout.findViewById(R.id.row);
		            View div = tab_row_layout.findViewById(R.id.divider);

		            TextView text_name = (TextView) rowVie.findViewById(R.id.text_name);
		            TextView text_value = (TextView) rowVie.findViewById(R.id.text_value);
		            
		            text_name.setText(paramCofig.getName());
		            text_value.setText(lastSentParam.getText());
		            
		            // Detaches the row and the divider from the inflated wrapper; Android refuses
		            // to add a view that still has a parent, so addView would throw without this.
		            tab_row_layout.removeAllViews();
		            
		            table.addView(rowVie, i++);
		            table.addView(div, i++);
		    	}
		    }
	}
	
	private void Load_params(){
		// Settings are read on every call, so a change to the US units flag shows on the next
		// broadcast.
		final TagSharedPrefs settings = TagSharedPrefs.getSharedPrefs(getContentResolver(), TagSharedPrefs.Type.SETTINGS);
		final boolean isUsMetrics = settings.getBoolean("use_us_metrics", false);
		
		setProgressBarIndeterminateVisibility(true);
		W_log.d("Loading params from statistics activity");
		
		Drawable draw_ok = res.getDrawable(R.drawable.accept);
		Drawable draw_no = res.getDrawable(R.drawable.deny);
		
		ImageView gps  = (ImageView)findViewById(R.id.gps);
		ImageView inet = (ImageView)findViewById(R.id.internet);
		ImageView wse  = (ImageView)findViewById(R.id.service);
		
		// Each icon is chosen by a live system check made on this call, not from the prefs, so it
		// reflects state at refresh time.
		gps. setImageDrawable(Have_gps( )?draw_ok:draw_no);
		inet.setImageDrawable(Have_internet()?draw_ok:draw_no);
		wse. setImageDrawable(Utils.isServiceRunning(this)?draw_ok:draw_no);
		
		TextView bb_size    = (TextView)findViewById(R.id.bb_size);
		TextView last_lat   = (TextView)findViewById(R.id.last_lat);
		TextView last_lon   = (TextView)findViewById(R.id.last_lon);
		TextView last_time  = (TextView)findViewById(R.id.last_time);
		TextView last_speed = (TextView)findViewById(R.id.last_speed);
		TextView last_accuracy = (TextView)findViewById(R.id.last_accuracy);
		TextView last_height= (TextView)findViewById(R.id.last_height);
		TextView last_course= (TextView)findViewById(R.id.last_course);
		TextView last_sats  = (TextView)findViewById(R.id.last_sats);
		
		TextView listener_count =  (TextView)findViewById(R.id.listener_count);
		TextView msg_count =  (TextView)findViewById(R.id.msg_count);
		TextView img_count =  (TextView)findViewById(R.id.img_count);
		TextView text_count =  (TextView)findViewById(R.id.text_count);
	    
		// BB size
		bb_size.setText(decimalFormat.format(statistics.getLong("bb_size", 0)));
		
		last_lat.setText(statistics.getFloat("last_lat", 0f) + getString(R.string.symb_degree));
		last_lon.setText(statistics.getFloat("last_lon", 0f) + getString(R.string.symb_degree));
		// A stored value of 0 yields the epoch instant, which the formatters below print in local
		// time.
		Date date_msg = new Date(statistics.getLong("last_time", 0));
		
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
		
		// Date and time go on separate lines, each in the user's system format.
		last_time.setText(dateFormat.format(date_msg) + "\n" + timeFormat.format(date_msg));
		last_speed.setText(UnitConverter.getFormattedValueWithUnit(this, UnitConverter.Units.kilometersPerHour, isUsMetrics, statistics.getFloat("last_speed", 0f), true));
		last_accuracy.setText(UnitConverter.getFormattedValueWithUnit(this, UnitConverter.Units.meter, isUsMetrics, statistics.getFloat("last_accuracy", 0f), true));
		// Height is stored as an int, unlike speed and accuracy, and is widened before conversion.
		last_height.setText(UnitConverter.getFormattedValueWithUnit(this, UnitConverter.Units.meter, isUsMetrics, statistics.getInt("last_height", 0), true));
		last_course.setText(String.valueOf(statistics.getInt("last_course", 0)) + getString(R.string.symb_degree));
		last_sats.setText(String.valueOf(statistics.getInt("last_sats", 0)));
		
		W_log.d(String.format("View messages counter from statistics screen with value %d", statistics.getLong("listener_count", 0)));
		listener_count.setText(decimalFormat.format(statistics.getLong("listener_count", 0)));
		// Pairs sent and lost counts with a slash, e.g. 120 sent and 3 lost give 120/3; the two
		// lines below follow the same pattern.
		msg_count.setText(decimalFormat.format(statistics.getLong("send_msg_count", 0)) + "/" + decimalFormat.format(statistics.getLong("lost_msg_count", 0)));
		img_count.setText(decimalFormat.format(statistics.getLong("send_img_count", 0)) + "/" + decimalFormat.format(statistics.getLong("lost_img_count", 0)));
		text_count.setText(decimalFormat.format(statistics.getLong("send_text_count", 0)) + "/" + decimalFormat.format(statistics.getLong("lost_text_count", 0)));
		
		setProgressBarIndeterminateVisibility(false);
	}
	
	public boolean Have_gps(){
		LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	public boolean Have_internet(){
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// Returns false when there is no active network or it is not connected; otherwise the
		// result is true.
		if(!(net != null && net.isConnected())) return false; 
		if(net.isRoaming()) return true;
		return true;
	}
}
