/*
 * Drives the app's start and stop paths under Robolectric: boot, power and key broadcasts go
 * through the real receivers, and the services they start or stop are read back from the
 * application shadow. Schedule tests first pin the local clock to noon with noonToday, write a
 * schedule string to the settings and broadcast AUTO_START_STOP. They then inspect the single
 * alarm aimed at W_schedule_service, and fire sends that alarm and runs the service by hand
 * through runSchedule. markRunning fakes the ActivityManager's list of running services, which
 * tests set before they expect a stop. restoreZone undoes the time zone change after every test.
 */
package bravaro.GPS_Tag_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.services.W_service;
import bravaro.GPS_Tag_lib.widget.CheckFirman;

/** Boot, charger, key events and the start/stop schedule (W_run_startup, W_schedule_service); the unlicensed notice. */
@RunWith(RobolectricTestRunner.class)
public class StartStopTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Settings are reached through the content resolver, and every test writes into this same
	 * store, so values such as startup or charger_reaction carry over between the steps of a test.
	 */
	private final TagSharedPrefs settings = TagSharedPrefs.getSharedPrefs(app.getContentResolver(), TagSharedPrefs.Type.SETTINGS);
	/**
	 * The default zone is captured at construction, before any test replaces it, so restoreZone
	 * can put it back; JUnit builds a fresh instance for each test method.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** The host's part: marks W_service as running (or not) for ActivityManager. */
	static void markRunning(Application app, boolean running) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app.getPackageName(), W_service.class.getName());
		// The given list replaces whatever an earlier call set, so an empty list reports the
		// service as not running.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(
				running ? Arrays.asList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
	}

	/** The host's part of a started W_schedule_service: runs its intent. */
	static void runSchedule(Intent started) {
		assertEquals(W_schedule_service.class.getName(), started.getComponent().getClassName());
		// The intent is handled by a direct call on the test thread; the main looper is then idled
		// so that anything the handler posted runs before the caller checks.
		Robolectric.buildService(W_schedule_service.class, started).create().get().onHandleIntent(started);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The alarm set to start service, null if none. */
	static ScheduledAlarm alarmFor(Application app, Class<?> service) {
		ScheduledAlarm found = null;
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Alarms are matched by the class of the service their PendingIntent starts, and a
			// second match fails the test, so callers can rely on at most one alarm for that
			// service.
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) {
				assertNull("one alarm", found);
				found = alarm;
			}
		}
		return found;
	}

	/** Makes the local time now 12:00 (seconds running); returns today's index in W_settings.week_days_flags. */
	static int noonToday() {
		// currentTimeMillis % 86400000 is the time since UTC midnight, so an offset of noon minus
		// that makes local time exactly 12:00 now. For example, at 09:30 UTC the remainder is
		// 34200000 and the offset is 9000000, which is +2:30. After 12:00 UTC the offset is
		// negative, down to almost -12 hours, and the clock keeps running afterwards.
		TimeZone.setDefault(new SimpleTimeZone((int) (43200000L - System.currentTimeMillis() % 86400000L), "noon"));
		int today = 0;
		// The index of today's Calendar day in java_week_days also addresses week_days_flags,
		// which item relies on.
		while (W_settings.java_week_days[today] != Calendar.getInstance().get(Calendar.DAY_OF_WEEK))
			today++;
		return today;
	}

	/** Asserts the alarm is set daysFromToday after today at hour:00 with the action. */
	static void assertAlarm(ScheduledAlarm alarm, int daysFromToday, int hour, int action) {
		Calendar expected = Calendar.getInstance();
		expected.add(Calendar.DAY_OF_YEAR, daysFromToday);
		expected.set(Calendar.HOUR_OF_DAY, hour);
		expected.set(Calendar.MINUTE, 0);
		expected.set(Calendar.SECOND, 0);
		expected.set(Calendar.MILLISECOND, 0);
		// A tolerance of 999 ms lets the trigger differ from the whole hour by less than a second.
		assertEquals(expected.getTimeInMillis(), alarm.triggerAtTime, 999);
		// In these tests, action 1 starts the service and action 2 stops it.
		assertEquals(action, shadowOf(alarm.operation).getSavedIntent().getIntExtra("TYPE_ACTION", 0));
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Receivers run on the main looper, so it is idled before the caller reads started or
		// stopped services.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String nextStarted() {
		// getNextStartedService consumes the entry, so consecutive calls walk through the starts
		// in order, and null means none are left.
		Intent next = shadowOf(app).getNextStartedService();
		return next == null ? null : next.getComponent().getClassName();
	}

	private String nextStopped() {
		// Consumes stopped services in order, the same way nextStarted does.
		Intent next = shadowOf(app).getNextStoppedService();
		return next == null ? null : next.getComponent().getClassName();
	}

	private int notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	/** Schedule item "h$m$h$m$days" on the day daysFromToday after today. */
	private static String item(int today, int daysFromToday, int startHour, int stopHour) {
		// For example, today = 5, daysFromToday = 3, start 13 and stop 14 give "13$0$14$0$"
		// followed by week_days_flags[1]; minutes are always 0.
		return startHour + "$0$" + stopHour + "$0$" + W_settings.week_days_flags[(today + daysFromToday) % 7];
	}

	/** Stores the schedule and has W_run_startup set the next alarm. */
	private ScheduledAlarm schedule(String items) {
		// commit writes synchronously, so the receiver triggered next reads the new schedule.
		settings.edit().putString("start_stop_items_str", items).commit();
		broadcast(new Intent(Constants.AUTO_START_STOP));
		// Null when the schedule yields no alarm, as with an empty string.
		return alarmFor(app, W_schedule_service.class);
	}

	/** The alarm goes off: W_schedule_service runs and has the schedule checked again. */
	private void fire(ScheduledAlarm alarm) throws Exception {
		// Cleared first so that get(0) below is the broadcast made by this firing, not one left
		// over from schedule.
		shadowOf(app).clearBroadcastIntents();
		// Sending the PendingIntent records a start of W_schedule_service, which runSchedule then
		// executes.
		alarm.operation.send();
		runSchedule(shadowOf(app).getNextStartedService());
		assertEquals(Constants.AUTO_START_STOP, shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void bootAndChargerStartAndStopTheService() {
		settings.edit().putBoolean("startup", true).putBoolean("charger_reaction", true).commit();
		broadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
		// peek leaves the intent queued, so the following nextStarted still returns the
		// W_schedule_service start.
		assertEquals(7, shadowOf(app).peekNextStartedService().getIntExtra("TYPE_ACTION", 0));
		assertEquals(W_schedule_service.class.getName(), nextStarted());
		// With startup set, boot starts W_schedule_service first and then W_service.
		assertEquals(W_service.class.getName(), nextStarted());
		assertEquals("notified", 1, notifications());

		broadcast(new Intent("android.intent.action.ACTION_POWER_CONNECTED"));
		assertEquals(W_service.class.getName(), nextStarted());
		// The disconnect and ACCOFF stops are expected only once the service is listed as running.
		markRunning(app, true);
		broadcast(new Intent("android.intent.action.ACTION_POWER_DISCONNECTED"));
		assertEquals(W_service.class.getName(), nextStopped());
		broadcast(new Intent("android.intent.action.CUSTOM_KEY_EVENT").putExtra("key_flag", "ACCOFF"));
		assertEquals(W_service.class.getName(), nextStopped());

		// not configured: boot only re-checks the schedule, the charger changes nothing
		settings.edit().putBoolean("startup", false).putBoolean("charger_reaction", false).commit();
		// QUICKBOOT_POWERON is handled like BOOT_COMPLETED.
		broadcast(new Intent("android.intent.action.QUICKBOOT_POWERON"));
		assertEquals(W_schedule_service.class.getName(), nextStarted());
		assertNull(nextStarted());
		broadcast(new Intent("android.intent.action.ACTION_POWER_DISCONNECTED"));
		assertNull(nextStopped());
	}

	@Test
	public void scheduleAlarmStartsAndStopsTheService() throws Exception {
		int today = noonToday();
		// At noon, the first item's 13:00 start is the nearest event, so the alarm carries action
		// 1.
		ScheduledAlarm alarm = schedule(item(today, 0, 13, 14) + "#" + item(today, 2, 9, 10));
		assertAlarm(alarm, 0, 13, 1);
		fire(alarm);
		assertEquals(W_service.class.getName(), nextStarted());
		assertEquals("notified", 1, notifications());

		// an interval started at 11:00: the next event is its stop
		alarm = schedule(item(today, 0, 11, 13) + "#" + item(today, 2, 9, 10));
		// Noon falls inside 11 to 13, so the stop at 13:00 comes first and carries action 2.
		assertAlarm(alarm, 0, 13, 2);
		markRunning(app, true);
		fire(alarm);
		assertEquals(W_service.class.getName(), nextStopped());
	}

	@Test
	public void nextAlarmOfTheSchedule() {
		// Items are stored out of day order, yet the alarm still picks the earliest upcoming
		// start, tomorrow at 10:00.
		int today = noonToday();
		// today's intervals are past: the first of a later day
		assertAlarm(schedule(item(today, 0, 8, 9) + "#" + item(today, 3, 10, 11) + "#" + item(today, 1, 10, 11)), 1, 10, 1);
		// the week wraps: yesterday's interval is next in six days, today's past one in seven
		assertAlarm(schedule(item(today, 6, 8, 9)), 6, 8, 1);
		assertAlarm(schedule(item(today, 0, 8, 9)), 7, 8, 1);
		// one interval stops when the next starts: the start wins, the service keeps running
		assertAlarm(schedule(item(today, 0, 10, 13) + "#" + item(today, 0, 13, 15)), 0, 13, 1);
		assertNull("no schedule, no alarm", schedule(""));
	}

	@Test
	public void scheduleActionsChangeOnlyTheOtherState() throws Exception {
		// The service is built without an intent and driven by direct onHandleIntent calls, so no
		// alarm or broadcast is involved.
		W_schedule_service service = Robolectric.buildService(W_schedule_service.class).create().get();
		markRunning(app, true);
		// Action 1 while running and action 2 while stopped must both do nothing, as the two nulls
		// below confirm.
		service.onHandleIntent(new Intent().putExtra("TYPE_ACTION", 1));
		markRunning(app, false);
		service.onHandleIntent(new Intent().putExtra("TYPE_ACTION", 2));
		assertNull(nextStarted());
		assertNull(nextStopped());
		// no notification without the auto start/stop bit
		settings.edit().putInt("types_of_notifications", 126 - W_settings.flag_auto_start_stop_service).commit();
		// The start still happens; only its notification is left out.
		service.onHandleIntent(new Intent().putExtra("TYPE_ACTION", 1));
		assertEquals(W_service.class.getName(), nextStarted());
		assertEquals(0, notifications());
	}

	@Test
	public void unlicensedNoticeOffersBuyOrQuit() {
		// setup runs the activity through create, start and resume, so its dialog is already
		// showing.
		CheckFirman notice = Robolectric.buildActivity(CheckFirman.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.unlicensed_dialog_title), shadowOf(dialog).getTitle());
		// The positive button opens the app's market page with ACTION_VIEW and finishes the
		// activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("http://market.android.com/details?id=bravaro.GPS_Tag_Orange", market.getDataString());
		assertTrue(notice.isFinishing());

		// A fresh activity is built because the first one is finishing.
		notice = Robolectric.buildActivity(CheckFirman.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(W_service.class.getName(), nextStopped());
		// The negative button stops W_service and kills the app's own process, which ShadowProcess
		// records.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(notice.isFinishing());
	}
}
