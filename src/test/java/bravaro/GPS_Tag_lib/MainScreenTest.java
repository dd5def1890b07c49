/*
 * Drives W_main under Robolectric, with settings seeded through the TagSharedPrefs SETTINGS store
 * on the application's content resolver before the activity is built. On a first run, a dialog
 * leads to W_settings and the options menu opens W_about, the docs link, or finishes the screen.
 * With a password set, the start/stop entry starts W_service only after the right password is
 * given. An activity result then restarts the service as one start plus one stop.
 */
package bravaro.GPS_Tag_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.services.W_service;

/** The main screen's first-run dialog, menu, password check, service start and restart. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final TagSharedPrefs settings = TagSharedPrefs.getSharedPrefs(app.getContentResolver(), TagSharedPrefs.Type.SETTINGS);

	/**
	 * Runs the tasks queued on the main looper after the click, so whatever the click posted has
	 * happened before the caller asserts.
	 */
	private static void click(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 100 times, 20 ms apart, for about 2 s in all. The sleep between idles lets work
	 * on other threads post back. Returns null if no service start was recorded in that time.
	 */
	private Intent nextStartedService() throws InterruptedException {
		Intent next = null;
		for (int i = 0; next == null && i < 100; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(app).getNextStartedService();
		}
		return next;
	}

	@Test
	public void firstRunDialogAndMenu() throws Exception {
		W_main main = Robolectric.buildActivity(W_main.class).setup().get();
		AlertDialog firstRun = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(firstRun.isShowing());
		// The flag is already false while the dialog is still showing, so it is cleared when the
		// dialog appears, not when it is clicked.
		assertFalse(settings.getBoolean("first_strart", true));
		click(firstRun);
		// The positive button leads to the settings screen.
		assertEquals(W_settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		shadowOf(main).clickMenuItem(R.id.about);
		assertEquals(W_about.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.help);
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		// Help is a VIEW intent whose data is the docs string resource.
		assertEquals(main.getString(R.string.docs), help.getDataString());
		shadowOf(main).clickMenuItem(R.id.quit);
		assertTrue(main.isFinishing());
	}

	@Test
	public void passwordGuardsTheServiceAndSettingsRestartIt() throws Exception {
		settings.edit().putBoolean("first_strart", false).putBoolean("use_password_gpstag", true)
				.putString("gpstag_password", "1234").commit();
		W_main main = Robolectric.buildActivity(W_main.class).setup().get();
		int startStop = 0;
		// Position 0 of the preference list is the start/stop entry. A password is set, so the
		// click asks for it instead of starting the service.
		main.getPreferenceScreen().onItemClick(null, null, startStop, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.access_password)).setText("12");
		click(ask);
		assertEquals(main.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
		// A wrong password shows the wrong_password toast and starts nothing. This is checked at
		// once, with no polling.
		assertEquals(null, shadowOf(app).getNextStartedService());

		main.getPreferenceScreen().onItemClick(null, null, startStop, 0);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.access_password)).setText("1234");
		click(ask);
		// The right password starts W_service, though possibly not on the main thread, hence the
		// polling helper.
		assertEquals(W_service.class.getName(), nextStartedService().getComponent().getClassName());

		// Request code 1 with RESULT_OK restarts the service, seen as a new start of W_service and
		// a stop of it.
		main.onActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(W_service.class.getName(), nextStartedService().getComponent().getClassName());
		assertEquals(W_service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
