package bravaro.GPS_Tag_lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bravaro.GPS_Tag_lib.W_log;
import bravaro.GPS_Tag_lib.services.W_service;
import bravaro.GPS_Tag_lib.utility.Utils;

/**
 * Told when the unit id in the settings has changed. A running W_service is restarted, so it
 * connects again and logs in with the new id.
 */
public class UnitIdChangeReceiver extends BroadcastReceiver {

	public static final String ACTION_UNIT_ID_CHANGED = "bravaro.GPS_Tag_lib.UNIT_ID_CHANGED";

	/**
	 * Sent to this receiver directly; the new id goes in the "unit_id" extra.
	 */
	public static void sendUnitChangedBroadcast(Context context, String uid) {
		Intent intent = new Intent(context, UnitIdChangeReceiver.class);
		intent.setAction(ACTION_UNIT_ID_CHANGED);
		intent.putExtra("unit_id", uid);
		context.sendBroadcast(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		W_log.d("Unit id changed to " + intent.getStringExtra("unit_id"));
		if (Utils.isServiceRunning(context)) {
			context.stopService(new Intent(context, W_service.class));
			context.startService(new Intent(context, W_service.class));
		}
	}

}
