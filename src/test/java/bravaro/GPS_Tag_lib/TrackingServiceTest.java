/*
 * Runs W_service end to end against a local TrackingServer whose address and port are written into
 * the settings before each test. Most tests start the service the way a user would, through
 * W_main's start entry, then feed fixes through the LocationManager shadow. They read back the
 * #D#, #SD#, #M#, #I# or #VL# packets the server received, polling with short sleeps because
 * sending happens off the main thread. The statistics preferences are the shared record that the
 * service updates and that the tests and W_statistics read. setUp also resets the custom parameter
 * database, and tearDown destroys any service still held and closes the server.
 */
package bravaro.GPS_Tag_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import bravaro.GPS_Tag_lib.content_providers.CustomParamsDb;
import bravaro.GPS_Tag_lib.content_providers.MessagesCP;
import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.content_providers.base.ParamConfig;
import bravaro.GPS_Tag_lib.services.W_service;
import bravaro.GPS_Tag_lib.services.base.IServiceBinder;
import tracking.TrackingServer;

/**
 * The tracking service started from W_main's start entry reports to the tracking-server
 * stand-in (stubs/tracking) at settings server_addres/server_port; the statistics screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
	private Application app;
	private TrackingServer server;
	private TagSharedPrefs settings;
	private TagSharedPrefs statistics;
	/**
	 * Set by startFromMain or by a test that builds the service directly; tearDown destroys it, so
	 * a test that destroys it itself sets it back to null.
	 */
	private ServiceController<W_service> service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new TrackingServer(0);
		// The port is read back with getPort once the server has started.
		server.start();
		settings = TagSharedPrefs.getSharedPrefs(app.getContentResolver(), TagSharedPrefs.Type.SETTINGS);
		statistics = TagSharedPrefs.getSharedPrefs(app.getContentResolver(), TagSharedPrefs.Type.STATISTICS);
		// server_addres and server_port point the service at the local server.
		settings.edit().putBoolean("first_strart", false).putString("server_addres", "127.0.0.1")
				.putInt("server_port", server.getPort()).commit();
		// Each test starts from the default custom parameters, because some tests change the first
		// config.
		CustomParamsDb.getInstance(app).resetCustomParamsDb();
	}

	@After
	public void tearDown() throws Exception {
		if (service != null)
			service.destroy();
		server.close();
	}

	private static void idle(long ms) throws InterruptedException {
		// Sleeping in 20 ms steps gives background threads time to work, and each step idles the
		// main looper so their posted results run; idle(100) is five steps.
		for (long t = 0; t < ms; t += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Idles the main looper until done, at most 10 s. */
	private static void until(BooleanSupplier done) throws InterruptedException {
		// Up to 100 rounds of idle(100), about 10 s; callers assert afterwards, so a timeout shows
		// up as a failed assertion rather than an exception.
		for (int i = 0; !done.getAsBoolean() && i < 100; i++)
			idle(100);
	}

	private Intent nextStartedService() throws InterruptedException {
		Intent intent = null;
		// Up to 500 rounds of 20 ms; returns null if nothing was started in that time.
		for (int i = 0; intent == null && i < 500; i++) {
			idle(20);
			intent = shadowOf(app).getNextStartedService();
		}
		return intent;
	}

	/** Taps W_main's start entry; the phone's part: runs the service it started and lists it as running. */
	private W_main startFromMain() throws Exception {
		W_main main = Robolectric.buildActivity(W_main.class).setup().get();
		// The click listener is invoked directly, as a tap would invoke it.
		main.start_stop.getOnPreferenceClickListener().onPreferenceClick(main.start_stop);
		Intent intent = nextStartedService();
		assertEquals(W_service.class.getName(), intent.getComponent().getClassName());
		// startCommand(0, 1) delivers the started intent with start id 1.
		service = Robolectric.buildService(W_service.class, intent).create().startCommand(0, 1);
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, W_service.class);
		// Listing W_service as running lets the next click on the same entry stop it.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
		return main;
	}

	private void addUnit(String password) {
		// Registers this device's unit_id with the server under the given password.
		server.addUnit(settings.getString("unit_id", ""), password);
	}

	/** Title or text (Notification.EXTRA_*) of the service's last event notification. */
	private String notification(String extra) {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
		// String.valueOf turns a missing extra into the text "null" instead of throwing.
		return String.valueOf(n.extras.getCharSequence(extra));
	}

	private LocationManager lm() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	private static Location fix(String provider, double lat, double lon, int minute) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// minute shifts both the wall time and the elapsed time by whole minutes, so successive
		// fixes are 60 s apart on both clocks.
		l.setTime(1700000000000L + minute * 60000L);
		l.setElapsedRealtimeNanos(minute * 60000000000L);
		l.setAccuracy(5);
		// 10 m/s appears as 36.0 in packets and as 36 km/h on the statistics screen.
		l.setSpeed(10);
		l.setAltitude(120);
		l.setBearing(90);
		return l;
	}

	private void deliver(Location l) throws Exception {
		shadowOf(lm()).simulateLocation(l);
		// Allows 100 ms for the service to handle the fix and start sending.
		idle(100);
	}

	/** The packets starting with prefix that the stand-in received, waiting up to 15 s for count of them. */
	private List<String> packets(String prefix, int count) throws Exception {
		List<String> found = new ArrayList<String>();
		// Polls up to 150 times 100 ms and rebuilds the list each round from everything received
		// so far; the list is returned even when it is shorter than count.
		for (int i = 0; i < 150; i++) {
			found.clear();
			for (String p : server.received())
				if (p.startsWith(prefix))
					found.add(p);
			if (found.size() >= count)
				break;
			idle(100);
		}
		return found;
	}

	@Test
	public void startedFromMainItReportsPositionsAndReceivesMessages() throws Exception {
		addUnit("");
		settings.edit().putBoolean("send_provider_name", true).putBoolean("send_accuracy", true)
				.putBoolean("send_battery_level", true).putBoolean("send_plugged_to_charger", true).commit();
		CustomParamsDb db = CustomParamsDb.getInstance(app);
		ParamConfig state = db.getParamsConfigList().get(0);
		state.setSendingAlways(true);
		// With the second parameter recorded as last sent and sending always on, the first packet
		// carries it as param0 Busy with index 1.
		state.setLastSentParamId(state.getParamsList().get(1).getId());
		db.updateParam(state);
		// Level 40 of scale 50 is reported as b:2:80.0, and plugged value 2 appears as cp:1:2.0.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
				.putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, 2));
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Operator 25701 splits into mcc 257 and mnc 1 in the packet.
		shadowOf(tm).setNetworkOperator("25701");

		W_main main = startFromMain();
		CharSequence title = shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
		assertTrue(title.toString().contains(app.getString(R.string.app_name)));

		GnssStatus.Builder sats = new GnssStatus.Builder();
		for (int i = 1; i <= 8; i++)
			sats.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, i <= 7, false, 0, false, 0);
		shadowOf(lm()).simulateGnssStatus(sats.build());
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(56, 1234);
		shadowOf(tm).setCellLocation(cell);
		deliver(fix(LocationManager.GPS_PROVIDER, 53.9, 27.56, 0));
		deliver(fix(LocationManager.GPS_PROVIDER, -54.09, -27.05, 1));
		List<String> d = packets("#D#", 2);
		assertEquals(2, d.size());
		// 53.9 becomes 5354.000000;N as whole degrees followed by minutes (0.9 × 60 = 54); 27.56
		// gives 02733.600000;E, and the second fix's -54.09 gives 5405.400000;S.
		assertEquals("#D#141123;221320;5354.000000;N;02733.600000;E;36.0;90;120;7;NA;NA;NA;NA;NA;"
				+ "param0:3:Busy,param0_n:1:1,p:3:gps,a:2:5.0,b:2:80.0,cp:1:2.0,mcc:1:257,mnc:1:1,cell_id:1:1234,lac:1:56", d.get(0));
		assertTrue(d.get(1), d.get(1).startsWith("#D#141123;221420;5405.400000;S;02703.000000;W;36.0;90;120;7;"));
		assertFalse("cell ids are sent once", d.get(1).contains("cell_id"));
		until(() -> statistics.getLong("send_msg_count", 0) == 2);
		assertEquals(2, statistics.getLong("send_msg_count", 0));

		server.sendText("Come back");
		server.sendRoute("[{\"lat\":53.9,\"lon\":27.5,\"n\":\"A\",\"c\":\"\"}]");
		// Text arrives as type 0 and the route as type 2, and both count as new messages.
		until(() -> statistics.getInt("newMsgsCount", 0) == 2);
		Cursor c = app.getContentResolver().query(MessagesCP.CONTENT_URI, new String[] {"text", "type", "sender"}, null, null, null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Come back", c.getString(0));
		assertEquals(0, c.getInt(1));
		c.moveToNext();
		assertEquals(2, c.getInt(1));
		c.close();
		// The send-message entry shows the two unread messages in its title.
		assertEquals(main.getString(R.string.send_msg) + "(2)", main.send_msg.getTitle().toString());
		assertTrue(notification(Notification.EXTRA_TITLE).endsWith(app.getString(R.string.received_msg)));

		main.start_stop.getOnPreferenceClickListener().onPreferenceClick(main.start_stop);
		Intent stop = null;
		// Waits up to 10 s for the stop that the second click requests.
		for (int i = 0; stop == null && i < 500; i++) {
			idle(20);
			stop = shadowOf(app).getNextStoppedService();
		}
		assertEquals(W_service.class.getName(), stop.getComponent().getClassName());
		service.destroy();
		service = null;
		// Destroying the service clears service_running; the default of true makes a missing key
		// fail the check.
		assertFalse(statistics.getBoolean("service_running", true));
	}

	@Test
	public void aWrongUnitPasswordIsRefused() throws Exception {
		addUnit("right");
		settings.edit().putBoolean("use_password", true).putString("unit_password", "wrong").commit();
		startFromMain();
		deliver(fix(LocationManager.GPS_PROVIDER, 53.9, 27.56, 0)); // waits the service's 10 s for a good answer
		deliver(fix(LocationManager.GPS_PROVIDER, 53.9, 27.56, 1));
		List<String> got = server.received();
		// Only the #VL# login with the wrong password reaches the server, and neither fix is sent
		// after the refusal.
		assertEquals(got.toString(), 1, got.size());
		assertTrue(got.get(0), got.get(0).matches("#VL#\\d+;\\w+;wrong"));
		assertEquals(app.getString(R.string.error_id_pass), notification(Notification.EXTRA_TEXT));
	}

	@Test
	public void offlinePositionsGoToTheBlackBoxAndAreSentOnceOnline() throws Exception {
		addUnit("");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// The network is kept for restoring later; null makes the service see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		startFromMain();
		for (int i = 0; i < 20; i++)
			deliver(fix(LocationManager.GPS_PROVIDER, 53.9 + i * 0.01, 27.56, i));
		// bb_size in the statistics and the black box's own count must agree.
		assertEquals(10, statistics.getLong("bb_size", 0));
		assertEquals(10, new W_black_box(app).Get_msgs_col());
		assertTrue(server.received().isEmpty());

		shadowOf(cm).setActiveNetworkInfo(online);
		// CONNECTIVITY_ACTION tells the service the network is back; all 20 positions then arrive
		// and the black box empties.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(20, packets("#D#", 20).size());
		until(() -> statistics.getLong("bb_size", -1) == 0);
		assertEquals(0, new W_black_box(app).Get_msgs_col());
		assertEquals(0, statistics.getLong("bb_size", -1));
	}

	@Test
	public void timeoutModeSchedulesTheNextStartAndStopsAfterThreeFixes() throws Exception {
		addUnit("");
		// A mode_timeout of 1 puts the restart alarm 60000 ms after the start, bounded by the
		// times taken before and after startFromMain.
		settings.edit().putString("mode_of_service", "timeout_mode").putString("mode_timeout", "1").commit();
		long before = System.currentTimeMillis();
		startFromMain();
		long after = System.currentTimeMillis();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertTrue("in a minute", alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= after + 60000);
		assertEquals(W_service.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());

		for (int i = 0; i < 3; i++)
			deliver(fix(LocationManager.GPS_PROVIDER, 53.9, 27.56 + i * 0.01, i));
		// After three fixes the service removes its location listener and releases the wake lock
		// it took at start.
		assertTrue(shadowOf(lm()).getLocationUpdateListeners().isEmpty());
		assertFalse(wakeLock.isHeld());
		// Each of the three fixes is either already on the server or still in the black box.
		assertEquals("sent or kept", 3, packets("#D#", 1).size() + statistics.getLong("bb_size", 0));
	}

	@Test
	public void locationModesChooseTheProviders() throws Exception {
		addUnit("");
		settings.edit().putString("location_mode", "wireless").putBoolean("use_custom_messages", false).commit();
		startFromMain();
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		service.startCommand(0, 2); // started again while running: nothing is set up twice
		assertSame(wakeLock, ShadowPowerManager.getLatestWakeLock());
		assertEquals(0, shadowOf(lm()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertEquals(1, shadowOf(lm()).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		deliver(fix(LocationManager.NETWORK_PROVIDER, 53.9, 27.56, 0));
		// Network fixes are sent as #SD# and end with 0 satellites.
		assertEquals("#SD#141123;221320;5354.000000;N;02733.600000;E;36.0;90;120;0", packets("#SD#", 1).get(0));
		service.destroy();

		settings.edit().putString("location_mode", "gps_and_wireless").commit();
		// A fresh service is built without an intent; gps_and_wireless listens to GPS first.
		service = Robolectric.buildService(W_service.class).create().startCommand(0, 1);
		assertEquals(1, shadowOf(lm()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertEquals(0, shadowOf(lm()).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		// After 60 s without a GPS fix the network provider is added, and the next GPS fix removes
		// it again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(1, shadowOf(lm()).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		deliver(fix(LocationManager.GPS_PROVIDER, 53.9, 27.56, 1));
		assertEquals(0, shadowOf(lm()).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
	}

	@Test
	public void gpsFixesAreFilteredByAccuracySpeedCourseTimeAndDistance() throws Exception {
		service = Robolectric.buildService(W_service.class).create().startCommand(0, 1);
		W_service s = service.get();
		String gps = LocationManager.GPS_PROVIDER;
		// parseLocation returns null for a fix it filters out; only accepted fixes raise
		// listener_count.
		assertNotNull("first fix", s.parseLocation(fix(gps, 53.9, 27.56, 0), gps));
		Location l = fix(gps, 53.9, 27.56, 0);
		l.setTime(l.getTime() + 10000);
		assertNull("too soon and too near", s.parseLocation(l, gps));
		// 0.0054 degrees of latitude is about 600 m.
		l.setLatitude(53.9054);
		assertNotNull("600 m away", s.parseLocation(l, gps));
		l.setTime(l.getTime() + 10000);
		l.setBearing(120);
		// The bearing goes from 90 to 120.
		assertNotNull("course changed by 30", s.parseLocation(l, gps));
		l.setTime(l.getTime() + 10000);
		l.setSpeed(15);
		// The speed goes from 10 to 15 m/s, a change of 18 km/h.
		assertNotNull("speed changed by 18 km/h", s.parseLocation(l, gps));
		l.setTime(l.getTime() + 300000);
		l.setAccuracy(50);
		assertNull("not accurate", s.parseLocation(l, gps));
		l.setAccuracy(5);
		l.setSpeed(60);
		// 60 m/s is 216 km/h.
		assertNull("faster than 200 km/h", s.parseLocation(l, gps));
		l.setSpeed(15);
		l.setLatitude(95);
		assertNull("no such latitude", s.parseLocation(l, gps));
		l.setLatitude(53.9054);
		// Time goes back to 40 s, only 10 s after the fix accepted at 30 s with the same place,
		// speed and course.
		l.setTime(l.getTime() - 290000);
		assertNull("too soon and too near again", s.parseLocation(l, gps));
		assertNotNull("network fixes are not filtered", s.parseLocation(l, "base"));
		settings.edit().putBoolean("filtering", false).commit();
		assertNotNull("filtering off", s.parseLocation(l, gps));
		// Six fixes are accepted: the first, the 600 m one, the course and speed changes, the base
		// fix and the unfiltered one.
		assertEquals(6, statistics.getLong("listener_count", 0));
	}

	@Test
	public void statisticsScreenShowsWhatTheServiceDid() throws Exception {
		addUnit("");
		CustomParamsDb db = CustomParamsDb.getInstance(app);
		ParamConfig state = db.getParamsConfigList().get(0);
		// With the third parameter as last sent, row 12 of the screen reads State: On the way.
		state.setLastSentParamId(state.getParamsList().get(2).getId());
		db.updateParam(state);
		W_main main = startFromMain();
		deliver(fix(LocationManager.GPS_PROVIDER, 53.9, 27.56, 0));
		until(() -> statistics.getLong("send_msg_count", 0) == 1);

		main.statistics.getOnPreferenceClickListener().onPreferenceClick(main.statistics);
		Intent next = AppStartTest.nextStartedActivity(app, 2000);
		W_statistics screen = Robolectric.buildActivity(W_statistics.class, next).setup().get();
		assertEquals("53.9°", text(screen, R.id.last_lat));
		assertEquals("27.56°", text(screen, R.id.last_lon));
		assertEquals("90°", text(screen, R.id.last_course));
		assertEquals("1/0", text(screen, R.id.msg_count));
		assertEquals("0", text(screen, R.id.bb_size));
		assertEquals("1", text(screen, R.id.listener_count));
		assertEquals("36 km/h", text(screen, R.id.last_speed));
		assertEquals("120 m", text(screen, R.id.last_height));
		// The accept drawable marks the service as running.
		assertEquals(R.drawable.accept, shadowOf(((ImageView) screen.findViewById(R.id.service)).getDrawable()).getCreatedFromResId());
		View row = ((TableLayout) screen.findViewById(R.id.tableLayout1)).getChildAt(12);
		assertEquals("State", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
		assertEquals("On the way", ((TextView) row.findViewById(R.id.text_value)).getText().toString());

		deliver(fix(LocationManager.GPS_PROVIDER, 53.91, 27.56, 1));
		// The open screen picks up the new listener_count after the second fix without being
		// rebuilt.
		assertEquals("2", text(screen, R.id.listener_count));
	}

	@Test
	public void textsAndImagesQueuedThroughTheBinderAreDelivered() throws Exception {
		addUnit("");
		// With 100-byte packets, the 250-byte image is split into 100, 100 and 50 bytes, hence
		// three #I# packets.
		settings.edit().putInt("img_packet_size", 100).commit();
		startFromMain();
		File image = new File(app.getFilesDir(), "photo.jpg");
		byte[] bytes = new byte[250];
		new Random(1).nextBytes(bytes);
		FileOutputStream out = new FileOutputStream(image);
		out.write(bytes);
		out.close();
		for (long time = 1; time <= 2; time++) {
			// Two outgoing rows from sender 1, at times 1 and 2, start undelivered; the check at
			// the end expects both marked delivered.
			ContentValues values = new ContentValues();
			values.put("sender", 1);
			values.put("time", time);
			values.put("delivery_status", false);
			app.getContentResolver().insert(MessagesCP.CONTENT_URI, values);
		}
		// The binder from onBind is used in-process through the AIDL stub, the same way a client
		// would use it.
		IServiceBinder binder = IServiceBinder.Stub.asInterface(service.get().onBind(new Intent()));
		binder.ISendPacket("Hello", 1, 1);
		binder.ISendPacket(image.getPath(), 2, 0);
		packets("#M#Hello", 1);
		until(() -> !server.images().isEmpty());
		// The server reassembles the image, and its bytes must equal the file's.
		assertArrayEquals(bytes, Files.readAllBytes(server.images().get(0).toPath()));
		assertEquals(3, packets("#I#", 3).size());
		// the count is committed just before the image's delivered notification is posted
		until(() -> statistics.getLong("send_img_count", 0) == 1 && notification(Notification.EXTRA_TEXT).contains("photo.jpg"));
		assertEquals(1, statistics.getLong("send_text_count", 0));
		Cursor c = app.getContentResolver().query(MessagesCP.CONTENT_URI, new String[] {"delivery_status"}, null, null, null);
		while (c.moveToNext())
			assertEquals(1, c.getInt(0));
		c.close();
		assertEquals(app.getString(R.string.delivered_long_i, "photo.jpg"), notification(Notification.EXTRA_TEXT));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
