package bravaro.GPS_Tag_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import stats.StatsServer;

/** The first main screen after an update sends the settings over https to the statistics server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CollectParamsTest {

	@Test
	public void settingsReachTheStatsServerWithoutTheAppPassword() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TagSharedPrefs settings = TagSharedPrefs.getSharedPrefs(app.getContentResolver(), TagSharedPrefs.Type.SETTINGS);
		settings.edit().putBoolean("first_strart", false).putString("gpstag_password", "secret").putString("server_port", "20332").commit();
		StatsServer server = new StatsServer("stats-svcs.example", 8080);
		server.start();
		try {
			Robolectric.buildActivity(W_main.class).setup();
			for (long end = System.currentTimeMillis() + 20000; settings.getString("stats_server_id", null) == null;) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			server.close();
		}
		Map<String, String> sent = server.records().get(settings.getString("stats_server_id", null));
		assertEquals("20332", sent.get("server_port"));
		assertEquals(app.getPackageName(), sent.get("app"));
		assertFalse(sent.containsKey("gpstag_password"));
		assertFalse(settings.getBoolean("need_collect_params", true));
	}
}
