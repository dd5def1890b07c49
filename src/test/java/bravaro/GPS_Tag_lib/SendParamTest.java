/*
 * Sends an alarm and a custom parameter from W_send_param through a running W_service to a
 * TrackingServer, then checks the packet text, the MessagesCP row and its delivery_status, the
 * last sent item in CustomParamsDb and the delivered notification. The service is created by the
 * test and bound through the shadow application, and markServiceRunning lists it as running, since
 * Robolectric starts neither on its own. The same test then swaps in a failing binder and expects
 * an error toast with nothing new recorded. A second test checks how ParamConfig.getParamsForSend
 * builds its text. The static helpers click, idle and markServiceRunning are package-visible for
 * the other tests.
 */
package bravaro.GPS_Tag_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import bravaro.GPS_Tag_lib.content_providers.CustomParamsDb;
import bravaro.GPS_Tag_lib.content_providers.MessagesCP;
import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.content_providers.base.ParamConfig;
import bravaro.GPS_Tag_lib.content_providers.base.ParamItem;
import bravaro.GPS_Tag_lib.services.W_service;
import bravaro.GPS_Tag_lib.services.base.IServiceBinder;
import bravaro.GPS_Tag_lib.utility.LocationHelper;
import tracking.TrackingServer;

/** Alarm and parameter messages from W_send_param to the tracking server; ParamConfig and CustomParamsDb rules. */
@RunWith(RobolectricTestRunner.class)
public class SendParamTest {

	/** Taps the row of preference in screen. */
	static void click(PreferenceScreen screen, Preference preference) {
		// Items are compared by identity, and onItemClick gets the matching adapter position just
		// as a tap on that row would.
		ListAdapter adapter = screen.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				screen.onItemClick(null, null, i, i);
				return;
			}
		}
		fail("no preference " + preference.getTitle());
	}

	static void idle(long ms) throws InterruptedException {
		// Works in 50 ms steps, so ms is rounded up to a multiple of 50.
		for (long waited = 0; waited < ms; waited += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The host's part: lists W_service as running. */
	static void markServiceRunning(Application app) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, W_service.class);
		// Code that asks the ActivityManager for running services now finds W_service.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
	}

	/** "text delivery_status" of the newest message once it is delivered (or after 5 s). */
	private static String waitDelivered(Application app) throws InterruptedException {
		String row = null;
		// Up to 50 reads with 100 ms of idling between them; the loop stops once the newest row
		// ends in " 1", that is, delivery_status 1.
		for (int i = 0; i < 50 && (row == null || !row.endsWith(" 1")); i++, idle(100)) {
			Cursor c = app.getContentResolver().query(MessagesCP.CONTENT_URI, new String[] {"text", "delivery_status"}, null, null, "time DESC");
			// Null while the provider has no message yet.
			row = c.moveToFirst() ? c.getString(0) + " " + c.getString(1) : null;
			c.close();
		}
		return row;
	}

	private static String waitForPacket(TrackingServer server, String part) throws InterruptedException {
		// Up to 150 rounds of 100 ms; returns the first received packet containing part, or null,
		// which makes the caller's assertion fail.
		for (int i = 0; i < 150; i++, idle(100))
			for (String packet : server.received())
				if (packet.contains(part))
					return packet;
		return null;
	}

	@Test
	public void alarmAndParameterReachTheServerAndAreMarkedDelivered() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TagSharedPrefs settings = TagSharedPrefs.getSharedPrefs(app.getContentResolver(), TagSharedPrefs.Type.SETTINGS);
		TrackingServer server = new TrackingServer(0);
		// The unit is registered under the phone's unit id with an empty password, so the
		// service's login is accepted.
		server.addUnit(settings.getString("unit_id", ""), "");
		server.start();
		// past the first start (which stores its own server address); wireless: Robolectric at SDK 35
		// refuses the GpsStatus listener of the gps mode
		settings.edit().putString("server_addres", "127.0.0.1").putInt("server_port", server.getPort()).putString("location_mode", "wireless")
				.putBoolean("first_strart", false).commit();
		CustomParamsDb.getInstance(app).resetCustomParamsDb();
		ServiceController<W_service> service = Robolectric.buildService(W_service.class).create().startCommand(0, 1);
		try {
			// the phone binds the running service
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, W_service.class), service.get().onBind(null));
			markServiceRunning(app);

			W_main main = Robolectric.buildActivity(W_main.class).setup().get();
			click(main.getPreferenceScreen(), main.findPreference("send_param"));
			W_send_param sendParam = Robolectric.buildActivity(W_send_param.class, shadowOf(app).getNextStartedActivity()).setup().get();
			idle(100);
			click(sendParam.getPreferenceScreen(), sendParam.findPreference("send_alarm"));
			String alarm = waitForPacket(server, "SOS");
			// The alarm packet: two six-digit fields, thirteen NA fields, then SOS:1:1.
			assertTrue(alarm, alarm.matches("#D#\\d{6};\\d{6};(NA;){13},SOS:1:1"));
			assertEquals(app.getString(R.string.alarm_msg_text) + " 1", waitDelivered(app));
			// The activity finishes itself after sending the alarm.
			assertTrue(sendParam.isFinishing());

			// a parameter, with the last position the service saved
			Location location = new Location("gps");
			location.setLatitude(-53.09);
			location.setLongitude(27.25);
			location.setSpeed(10);
			location.setTime(1234567L);
			// Feeds the next packet: -53.09 gives 53° and 0.09×60 = 5.4 minutes, so
			// "5305.400000;S"; 27.25 gives "02715.000000;E"; 10 m/s × 3.6 = 36.0; the time appears
			// as rt:1:1234567 and the 7 after the two zeros.
			LocationHelper.saveLastAppLocation(TagSharedPrefs.getSharedPrefs(app.getContentResolver(), TagSharedPrefs.Type.STATISTICS), location, 7, 55f);
			click(main.getPreferenceScreen(), main.findPreference("send_param"));
			sendParam = Robolectric.buildActivity(W_send_param.class, shadowOf(app).getNextStartedActivity()).setup().get();
			idle(100);
			PreferenceScreen choose = (PreferenceScreen) sendParam.findPreference("choose_screen");
			// After the reset only the seeded "State" config is offered.
			assertEquals(1, choose.getPreferenceCount());
			click(choose, choose.getPreference(0));
			ShadowActivity.IntentForResult chooser = shadowOf(sendParam).getNextStartedActivityForResult();
			W_send_custom custom = Robolectric.buildActivity(W_send_custom.class, chooser.intent).setup().get();
			// The four State items; index 1 is "Busy".
			assertEquals(4, custom.getPreferenceScreen().getPreferenceCount());
			click(custom.getPreferenceScreen(), custom.getPreferenceScreen().getPreference(1));
			// Hands W_send_custom's result back to W_send_param as the framework would when the
			// chooser finishes.
			shadowOf(sendParam).receiveResult(chooser.intent, shadowOf(custom).getResultCode(), shadowOf(custom).getResultIntent());
			String param = waitForPacket(server, "status_change");
			// param0 names the first config; the text goes with type 3 and Busy's list index 1
			// with type 1.
			assertTrue(param, param.matches("#D#\\d{6};\\d{6};5305.400000;S;02715.000000;E;36.0;0;0;7;NA;NA;NA;NA;NA;"
					+ "rt:1:1234567,param0:3:Busy,param0_n:1:1,sys:3:status_change"));
			assertEquals("State: Busy param0 = Busy, param0_n = 1 1", waitDelivered(app));
			assertEquals("Busy", CustomParamsDb.getInstance(app).getParamsConfigList().get(0).getLastSentParam().getText());
			Notification delivered = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
			// The notification for the delivered message shows delivered_long_custom_msg.
			assertEquals(app.getString(R.string.delivered_long_custom_msg), shadowOf(delivered).getContentText());

			// the service's binder fails: nothing is recorded and the error is shown
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, W_service.class), new IServiceBinder.Stub() {
				public void ISendPacket(String data, long time, int type) throws RemoteException {
					throw new DeadObjectException();
				}
			});
			// Built after the swap, so it binds to the failing binder.
			sendParam = Robolectric.buildActivity(W_send_param.class).setup().get();
			idle(100);
			click(sendParam.getPreferenceScreen(), sendParam.findPreference("send_alarm"));
			String error = app.getString(R.string.alarm_send_error);
			// The toast is polled for up to about 5 s.
			for (int i = 0; i < 50 && !error.equals(ShadowToast.getTextOfLatestToast()); i++)
				idle(100);
			assertEquals(error, ShadowToast.getTextOfLatestToast());
			// The newest message is still the earlier parameter, so the failed alarm was not
			// recorded.
			assertEquals("State: Busy param0 = Busy, param0_n = 1 1", waitDelivered(app));
		} finally {
			// In finally so the service and the server stop even when an assertion fails.
			service.destroy();
			server.close();
		}
	}

	@Test
	public void paramsForSendFollowWhatToSendAndTheLastSentItem() {
		ParamConfig config = new ParamConfig(5);
		for (int i = 0; i < 2; i++) {
			// Items with ids 11 and 12, texts "Free" and "Busy".
			config.getParamsList().add(new ParamItem(11 + i));
			config.getParamsList().get(i).setText(i == 0 ? "Free" : "Busy");
		}
		// Null while no item has been sent.
		assertNull("nothing sent yet", config.getParamsForSend(2, false));
		config.setLastSentParamId(12);
		// With last sent id 12 the text is "paramN:3:text,paramN_n:1:index", N being the first
		// argument; true gives the readable "name = value" form.
		assertEquals("param2:3:Busy,param2_n:1:1", config.getParamsForSend(2, false));
		assertEquals("param2 = Busy, param2_n = 1", config.getParamsForSend(2, true));
		config.setParamsToSend(ParamConfig.SEND_NUMBER);
		// SEND_NUMBER keeps only the number part, SEND_TEXT only the text part.
		assertEquals("param2_n:1:1", config.getParamsForSend(2, false));
		config.setParamsToSend(ParamConfig.SEND_TEXT);
		assertEquals("param2 = Busy", config.getParamsForSend(2, true));
		config.getParamsList().remove(1);
		// Once the item with the last sent id is gone, the result is null again.
		assertNull("the last sent item was removed", config.getParamsForSend(2, false));
	}
}
