package bravaro.GPS_Tag_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;

/** The launcher's splash screen opens the main screen; the application migrates old prefs. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** Idles the main looper until an activity is started, as the phone would run it. */
	static Intent nextStartedActivity(Application app, long timeoutMs) throws InterruptedException {
		Intent next = null;
		for (long waited = 0; next == null && waited < timeoutMs; waited += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(app).getNextStartedActivity();
		}
		return next;
	}

	@Test
	public void splashOpensTheMainScreenWithItsEntries() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TagSharedPrefs settings = TagSharedPrefs.getSharedPrefs(app.getContentResolver(), TagSharedPrefs.Type.SETTINGS);
		assertTrue("a unit id is made", settings.getString("unit_id", "").length() >= 8);

		W_splash_screen splash = Robolectric.buildActivity(W_splash_screen.class).setup().get();
		Intent next = nextStartedActivity(app, 5000);
		assertEquals(W_main.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		W_main main = Robolectric.buildActivity(W_main.class, next).setup().get();
		PreferenceScreen screen = main.getPreferenceScreen();
		System.out.println("Landed on " + main.getClass().getSimpleName() + " (" + main.getTitle() + "):");
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference p = screen.getPreference(i);
			System.out.println("  " + p.getTitle() + " - " + p.getSummary());
		}
		assertEquals(7, screen.getPreferenceCount());
	}

	@Test
	public void oldPrefsAreMigratedAsTextAndReadBackTyped() {
		TagApplication app = (TagApplication) RuntimeEnvironment.getApplication();
		app.getSharedPreferences("SETIINGS", Context.MODE_PRIVATE).edit()
				.putInt("server_port", 20332).putBoolean("debug_mode", false).putFloat("max_speed", 55.5f).commit();
		TagSharedPrefs settings = TagSharedPrefs.getSharedPrefs(app.getContentResolver(), TagSharedPrefs.Type.SETTINGS);
		settings.edit().putBoolean("is_need_migrate_prefs", true).commit();

		app.onCreate();

		assertEquals(20332, settings.getInt("server_port", 0));
		assertFalse(settings.getBoolean("debug_mode", true));
		assertEquals(55.5f, settings.getFloat("max_speed", 0f), 0.001f);
		assertFalse(settings.getBoolean("is_need_migrate_prefs", true));
	}
}
