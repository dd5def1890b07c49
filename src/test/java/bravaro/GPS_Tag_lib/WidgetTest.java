/*
 * Robolectric tests of the two home-screen widget providers, driven the way a launcher and a user
 * would drive them. place reads a provider's appwidget meta-data to find its initial layout and
 * has the shadow AppWidgetManager create the widget. tap clicks a view of the inflated widget and
 * idles the main looper so the broadcast reaches the provider, and icon and text read back what
 * the provider put in the views. A start or stop tap goes through W_schedule_service, which
 * runToggle runs by hand before polling for the W_service it started or stopped. Within each test,
 * state is written to preferences, the database or shadow system services before the widget is
 * placed or refreshed, and the asserts then read that state back from the views.
 */
package bravaro.GPS_Tag_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import bravaro.GPS_Tag_lib.content_providers.CustomParamsDb;
import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.content_providers.base.ParamConfig;
import bravaro.GPS_Tag_lib.services.W_service;
import bravaro.GPS_Tag_lib.widget.CheckAdminPassword;
import bravaro.GPS_Tag_lib.widget.TagWidgetLargeProvider;
import bravaro.GPS_Tag_lib.widget.TagWidgetProvider;

/** Home-screen widgets placed through AppWidgetManager. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * The application and widget manager of the Robolectric run; place, tap, icon and text all go
	 * through the shadow of this same manager, so the widget ids from place are only valid with
	 * it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

	/** Taps a view of a widget: its PendingIntent's broadcast reaches the provider in the manifest. */
	private void tap(int widgetId, int viewId) throws Exception {
		// Clicking the inflated view fires its PendingIntent, but the broadcast is only queued, so
		// the main looper must be idled for the provider to receive it before the caller asserts.
		shadowOf(manager).getViewFor(widgetId).findViewById(viewId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the W_schedule_service of a start/stop tap; the class of the service it started or stopped. */
	private String runToggle(boolean stopped) throws Exception {
		// The tap's broadcast leaves W_schedule_service as the next started service; the test
		// expects its TYPE_ACTION extra to be 3, and -1 here would mean the extra is missing.
		Intent schedule = shadowOf(app).getNextStartedService();
		assertEquals(3, schedule.getIntExtra("TYPE_ACTION", -1));
		// Robolectric doesn't run started services by itself, so the schedule service is built
		// here and given one start command.
		Robolectric.buildService(W_schedule_service.class, schedule).create().startCommand(0, 1);
		// W_service is started or stopped only after the schedule service has done its own work,
		// so the shadow is polled up to 100 times, with SendParamTest.idle(50) between tries; if
		// nothing appears, service stays null and the return line fails the test with a
		// NullPointerException.
		Intent service = null;
		for (int i = 0; service == null && i < 100; i++, SendParamTest.idle(50))
			service = stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService();
		return service.getComponent().getClassName();
	}

	/** Places a widget of provider as a launcher does: the layout comes from its manifest entry's config. */
	private int place(Class<? extends AppWidgetProvider> provider) throws Exception {
		// GET_META_DATA is needed so that loadXmlMetaData can find the appwidget-provider XML of
		// the receiver declared in the manifest.
		ActivityInfo info = app.getPackageManager().getReceiverInfo(new ComponentName(app, provider), PackageManager.GET_META_DATA);
		// The loop below steps the parser to its first start tag, the root element, and its
		// android:initialLayout is read from there; 0 comes back when the attribute is missing.
		XmlResourceParser config = info.loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		while (config.next() != XmlResourceParser.START_TAG) ;
		int layout = config.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
		return shadowOf(manager).createWidget(provider, layout);
	}

	private int icon(int widgetId, int viewId) {
		ImageView view = (ImageView) shadowOf(manager).getViewFor(widgetId).findViewById(viewId);
		// Identifies an icon by the drawable resource the shadow recorded it was loaded from,
		// since ImageView itself gives no resource id back.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private String text(int widgetId, int viewId) {
		return ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	@Test
	public void smallWidgetTogglesTheServiceWithAndWithoutPassword() throws Exception {
		// A freshly placed widget shows the start icon, so the first tap asks for W_service to be
		// started.
		int id = place(TagWidgetProvider.class);
		assertEquals(R.drawable.start_quick_serv_icon, icon(id, R.id.service_status_icon));
		tap(id, R.id.service_status_icon);
		assertEquals(W_service.class.getName(), runToggle(false));

		// Once the service is marked running and the widgets are refreshed, the icon switches to
		// stop and the same tap now stops W_service.
		SendParamTest.markServiceRunning(app);
		TagWidgetProvider.updateWidgetsState(app);
		assertEquals(R.drawable.stop_quick_serv_icon, icon(id, R.id.service_status_icon));
		tap(id, R.id.service_status_icon);
		assertEquals(W_service.class.getName(), runToggle(true));

		// with the password: CheckAdminPassword refuses a wrong one and stops the service with the right one
		TagSharedPrefs.getSharedPrefs(app.getContentResolver(), TagSharedPrefs.Type.SETTINGS).edit()
				.putBoolean("use_password_gpstag", true).putString("gpstag_password", "1234").commit();
		// The service is still marked running, so this tap is a stop request; with
		// use_password_gpstag set, the schedule service starts the CheckAdminPassword activity
		// instead of stopping W_service, and the test fetches that activity with
		// AppStartTest.nextStartedActivity.
		tap(id, R.id.service_status_icon);
		Robolectric.buildService(W_schedule_service.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		Intent check = AppStartTest.nextStartedActivity(app, 5000);
		CheckAdminPassword dialog = Robolectric.buildActivity(CheckAdminPassword.class, check).setup().get();
		((EditText) dialog.findViewById(R.id.access_password)).setText("4321");
		dialog.findViewById(R.id.ok).performClick();
		// A wrong password only shows the wrong_password toast and keeps the dialog open for
		// another try.
		assertEquals(app.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isFinishing());
		((EditText) dialog.findViewById(R.id.access_password)).setText("1234");
		dialog.findViewById(R.id.ok).performClick();
		// Entering the stored password 1234 stops W_service and finishes the dialog.
		assertEquals(W_service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void largeWidgetShowsStatesLastPositionAndStepsThroughCustomParams() throws Exception {
		CustomParamsDb db = CustomParamsDb.getInstance(app);
		// The reset gives the default configs; the first one, shown as State, gets its second
		// param (Busy) as last sent, and Shift is added after it with nothing sent yet.
		db.resetCustomParamsDb();
		ParamConfig state = db.getParamsConfigList().get(0);
		state.setLastSentParamId(state.getParamsList().get(1).getId());
		db.updateParam(state);
		db.addNewParam("Shift");
		// These provider and network states give the three connection icons asserted right after
		// placing.
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// customParamIndex is static, so it is set to the first config before placing rather than
		// left from an earlier run.
		TagWidgetLargeProvider.customParamIndex = 0;

		int id = place(TagWidgetLargeProvider.class);
		assertEquals(R.drawable.start_quick_serv_icon, icon(id, R.id.service_status_icon));
		assertEquals(R.drawable.gps_on, icon(id, R.id.gps_connection));
		assertEquals(R.drawable.internet_off, icon(id, R.id.internet_connection));
		assertEquals(R.drawable.wirelles_off, icon(id, R.id.wireless_networks_state));
		// No last_time is stored yet, so the position line shows no_pos_data.
		assertEquals(app.getString(R.string.no_pos_data), text(id, R.id.last_position));
		assertEquals("State Busy", text(id, R.id.custom_status) + " " + text(id, R.id.custom_status_value));

		// a new position shows after refresh
		long time = 1500000000000L;
		// Storing last_time in the STATISTICS prefs shows nothing until a tap on the position line
		// makes the provider refresh; the text is then the app's date format and time format of
		// that instant, joined by a space.
		TagSharedPrefs.getSharedPrefs(app.getContentResolver(), TagSharedPrefs.Type.STATISTICS).edit().putLong("last_time", time).commit();
		tap(id, R.id.last_position);
		assertEquals(android.text.format.DateFormat.getDateFormat(app).format(time) + " "
				+ android.text.format.DateFormat.getTimeFormat(app).format(time), text(id, R.id.last_position));

		// next and previous stop at the ends of the config list
		tap(id, R.id.next);
		// Shift has no last sent param, so its value shows ---.
		assertEquals("Shift ---", text(id, R.id.custom_status) + " " + text(id, R.id.custom_status_value));
		// A second next at the last config keeps Shift, and prev at the first config keeps State
		// with Busy.
		tap(id, R.id.next);
		assertEquals("Shift", text(id, R.id.custom_status));
		tap(id, R.id.prev);
		assertEquals("State", text(id, R.id.custom_status));
		tap(id, R.id.prev);
		assertEquals("State Busy", text(id, R.id.custom_status) + " " + text(id, R.id.custom_status_value));

	}
}
