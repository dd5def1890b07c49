/*
 * Drives W_settings through its ListView and preference dialogs and checks what reaches the
 * SETTINGS TagSharedPrefs, W_service, the schedule alarms and the log-mail intent. Robolectric
 * does not run started services, so the tests take the started intents from the shadow application
 * and run them with runService, which waits until the service's "#VL#" login reaches a
 * TrackingServer. addInterval and checkSchedule chain the time pickers, the day list and the
 * W_schedule_service run that follows a change. The default time zone is saved when the test
 * object is built and restored after each test, and the server is closed.
 */
package bravaro.GPS_Tag_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TimePicker;

import java.io.File;
import java.util.TimeZone;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.services.W_service;
import tracking.TrackingServer;

/** The settings screen W_settings, and a unit id change reaching the running service. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Read through the content resolver, the same store the screen writes to.
	 */
	private final TagSharedPrefs settings = TagSharedPrefs.getSharedPrefs(app.getContentResolver(), TagSharedPrefs.Type.SETTINGS);
	private final TimeZone zone = TimeZone.getDefault();
	private TrackingServer server;

	@After
	public void tearDown() throws Exception {
		TimeZone.setDefault(zone);
		if (server != null)
			server.close();
	}

	private static void idle() throws InterruptedException {
		// Five rounds of idling and 10 ms sleeps, so work posted from other threads also runs.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Taps the preference in the screen's list. */
	private static void click(PreferenceActivity screen, Preference preference) throws InterruptedException {
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				// performItemClick goes through the list's item listener, which opens the
				// preference's dialog or action.
				list.performItemClick(null, i, 0);
				idle();
				return;
			}
		}
		fail("not listed: " + preference.getKey());
	}

	private static void positive(AlertDialog dialog) throws InterruptedException {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Types text into the dialog of an EditTextPreference and presses OK. */
	private static void type(PreferenceActivity screen, String key, String text) throws InterruptedException {
		EditTextPreference preference = (EditTextPreference) screen.findPreference(key);
		click(screen, preference);
		// Typed into the open dialog's EditText; the value is stored only when OK is pressed.
		preference.getEditText().setText(text);
		positive((AlertDialog) preference.getDialog());
	}

	/** Chooses entry index in the dialog of a ListPreference. */
	private static void choose(PreferenceActivity screen, String key, int index) throws InterruptedException {
		DialogPreference preference = (DialogPreference) screen.findPreference(key);
		click(screen, preference);
		shadowOf((AlertDialog) preference.getDialog()).clickOnItem(index);
		idle();
	}

	private void startServer(String unit, String password) throws Exception {
		server = new TrackingServer(0);
		server.addUnit(unit, password);
		server.start();
	}

	/** The host's part of a started service: creates it, tells it the network is up; waits for its login. */
	private ServiceController<W_service> runService(Intent started, String login) throws Exception {
		ServiceController<W_service> service = Robolectric.buildService(W_service.class, started).create().startCommand(0, 1);
		// A connectivity broadcast tells the new service the network is up, so it connects.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		for (int i = 0; i < 100; i++) {
			idle();
			for (String packet : server.received()) {
				// The login packet starts with "#VL#" and ends with ";unit;password", where NA
				// stands in when no password is used.
				if (packet.startsWith("#VL#") && packet.endsWith(login))
					return service;
			}
		}
		// Reached after about 100 idle rounds without that login.
		throw new AssertionError("no login " + login + " in " + server.received());
	}

	private Intent nextStartedService(Class<?> service) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			// Started services of other classes are skipped; null means none yet, so the test
			// idles and asks again.
			Intent started = shadowOf(app).getNextStartedService();
			if (started == null)
				idle();
			else if (started.getComponent().getClassName().equals(service.getName()))
				return started;
		}
		throw new AssertionError("not started: " + service);
	}

	@Test
	public void settingsChangedOnTheScreenReachTheService() throws Exception {
		startServer("unit4242", "secret");
		settings.edit().putBoolean("first_strart", false).commit();
		W_main main = Robolectric.buildActivity(W_main.class).setup().get();
		click(main, main.findPreference("Settings"));
		Intent opened = AppStartTest.nextStartedActivity(app, 2000);
		W_settings screen = Robolectric.buildActivity(W_settings.class, opened).setup().get();

		type(screen, "server_addres", "127.0.0.1");
		type(screen, "server_port", String.valueOf(server.getPort()));
		type(screen, "unit_id", "unit4242");
		// Turns use_password on, so the password entered next is sent with the login.
		click(screen, screen.findPreference("use_password"));
		type(screen, "unit_password", "secret");
		choose(screen, "location_mode", 1);
		choose(screen, "mode_of_service", 1);
		choose(screen, "mode_timeout", 1);
		type(screen, "min_dist", "250.5");
		// Entry 1 of mode_timeout is stored as 5, which later shows as a 5-minute restart alarm.
		assertEquals(5, settings.getLong("mode_timeout", 0));
		assertEquals(250.5f, settings.getFloat("min_dist", 0), 0);
		// a bad number is refused: the readers keep the last good value
		type(screen, "server_port", "20x60");
		assertEquals(String.valueOf(server.getPort()), settings.getString("server_port", ""));

		// back on the main screen the service is restarted and uses the new settings
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Returning RESULT_OK to W_main makes it restart the service with the new settings.
		shadowOf(main).receiveResult(opened, Activity.RESULT_OK, null);
		runService(nextStartedService(W_service.class), ";unit4242;secret");
		long timeout = StartStopTest.alarmFor(app, W_service.class).triggerAtTime - System.currentTimeMillis();
		// The restart alarm must fall within 10 s of 5 minutes from now.
		assertTrue("started again in 5 min", Math.abs(timeout - 5 * 60000) < 10000);
	}

	@Test
	public void unitIdChangeLogsTheRunningServiceInAgain() throws Exception {
		startServer("unit0001", "");
		server.addUnit("unit0002", "");
		settings.edit().putString("server_addres", "127.0.0.1").putInt("server_port", server.getPort())
				.putString("unit_id", "unit0001").putString("location_mode", "wireless").commit();
		ServiceController<W_service> service = runService(new Intent(app, W_service.class), ";unit0001;NA");
		// Marks W_service as running, so the settings screen restarts it after the unit change.
		StartStopTest.markRunning(app, true);

		type(Robolectric.buildActivity(W_settings.class).setup().get(), "unit_id", "unit0002");
		// The unit change stops W_service and then starts it again; the old instance is destroyed
		// before the new intent is run, and the new login must carry unit0002.
		assertEquals(W_service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		Intent started = nextStartedService(W_service.class);
		service.destroy();
		runService(started, ";unit0002;NA");
	}

	@Test
	public void scheduleIntervalsAreAddedListedAndRemoved() throws Exception {
		int today = StartStopTest.noonToday();
		W_settings screen = Robolectric.buildActivity(W_settings.class).setup().get();
		PreferenceCategory intervals = (PreferenceCategory) screen.findPreference("intervals");
		addInterval(screen, 14, 13, today);
		// A stop hour before the start hour is refused with a toast and nothing is listed.
		assertEquals("refused", app.getString(R.string.time_interval_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, intervals.getPreferenceCount());

		addInterval(screen, 13, 14, today);
		// Stored as "startHour$startMinute$stopHour$stopMinute$dayFlags", the flags taken from
		// week_days_flags for the chosen day.
		assertEquals("13$0$14$0$" + W_settings.week_days_flags[today], settings.getString("start_stop_items_str", ""));
		assertEquals("From 13:00 to 14:00", intervals.getPreference(0).getTitle().toString());
		assertEquals(app.getResources().getStringArray(R.array.week_days_short)[today], intervals.getPreference(0).getSummary());
		StartStopTest.assertAlarm(checkSchedule(), 0, 13, 1);

		click(screen, intervals.getPreference(0));
		// The positive answer removes the interval: the string becomes empty and no schedule alarm
		// is left.
		positive(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("", settings.getString("start_stop_items_str", null));
		assertEquals(0, intervals.getPreferenceCount());
		assertNull(checkSchedule());
		// RESULT_OK tells the caller that settings changed.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	private static void addInterval(W_settings screen, int startHour, int stopHour, int day) throws InterruptedException {
		click(screen, screen.findPreference("add_start_stop"));
		// Two TimePicker dialogs follow in order, start then stop, each confirmed before the days
		// list opens.
		for (int hour : new int[] {startHour, stopHour}) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			TimePicker picker = (TimePicker) dialog.findViewById(R.id.timePicker1);
			picker.setCurrentHour(hour);
			picker.setCurrentMinute(0);
			positive(dialog);
		}
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(days).clickOnItem(day);
		positive(days);
	}

	/** Runs the schedule check the screen started; returns the alarm W_run_startup then set. */
	private ScheduledAlarm checkSchedule() throws InterruptedException {
		Intent started = nextStartedService(W_schedule_service.class);
		assertEquals(5, started.getIntExtra("TYPE_ACTION", 0));
		// StartStopTest.runSchedule runs the started intent, so the alarm read next is the one
		// that run set.
		StartStopTest.runSchedule(started);
		return StartStopTest.alarmFor(app, W_schedule_service.class);
	}

	@Test
	public void notificationTypesLogsAndReset() throws Exception {
		settings.edit().putInt("server_port", 20999).putString("unit_id", "unit7777").commit();
		W_settings screen = Robolectric.buildActivity(W_settings.class).setup().get();
		click(screen, screen.findPreference("types_of_notifications"));
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(types).clickOnItem(0);
		shadowOf(types).clickOnItem(6);
		positive(types);
		// Items 0 and 6 toggle two flags: one added to and one removed from the default 126 that
		// the reset below restores.
		assertEquals(126 + W_settings.flag_connection_error - W_settings.flag_auto_start_stop_service,
				settings.getInt("types_of_notifications", 0));

		// the logs zip goes to an e-mail application, if there is one
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		W_log.d("a line for the log file");
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findItem(R.id.send_log));
		// With no app handling message/rfc822 the screen shows no_email_client.
		assertEquals(app.getString(R.string.no_email_client), ShadowToast.getTextOfLatestToast());
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "mail";
		mail.activityInfo.name = "mail.Compose";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mail);
		screen.onOptionsItemSelected(menu.findItem(R.id.send_log));
		// The started activity is a chooser that carries the send intent in EXTRA_INTENT.
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File zip = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("logs.zip", zip.getName());
		assertTrue(new ZipFile(zip).size() > 0);

		// reset to the defaults keeps the unit id
		screen.onOptionsItemSelected(menu.findItem(R.id.reset_default));
		// Reset puts the port and the notification types back to their defaults, keeps unit_id,
		// and updates the preference's shown text.
		assertEquals(20460, settings.getInt("server_port", 0));
		assertEquals(126, settings.getInt("types_of_notifications", 0));
		assertEquals("unit7777", settings.getString("unit_id", ""));
		assertEquals("20460", ((EditTextPreference) screen.findPreference("server_port")).getText());
	}
}
