package bravaro.GPS_Tag_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.widget.CursorAdapter;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import bravaro.GPS_Tag_lib.content_providers.MessagesCP;
import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.services.W_service;
import tracking.TrackingServer;

/** Texts and images from the main screen through the service to the tracking-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * Files under images and cache here are counted and checked by the tests.
	 */
	private static final File APP_DIR = new File("/sdcard/.GPS Tag Orange");
	private Application app;
	private TrackingServer server;
	private TagSharedPrefs settings;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the server choose a free port, read back with getPort for the settings
		// below.
		server = new TrackingServer(0);
		settings = TagSharedPrefs.getSharedPrefs(app.getContentResolver(), TagSharedPrefs.Type.SETTINGS);
		// The unit is registered before start, under the unit_id the settings hold, with an empty
		// second argument.
		server.addUnit(settings.getString("unit_id", ""), "");
		server.start();
		// first_strart false keeps the first-run dialog off the main screen.
		settings.edit().putBoolean("first_strart", false).putString("location_mode", "wireless")
				.putString("server_addres", "127.0.0.1").putInt("server_port", server.getPort()).commit();
		// Leftover images and cache files are deleted so the file counts start at zero.
		for (String dir : new String[] { "images", "cache" })
			for (File f : listed(new File(APP_DIR, dir)))
				f.delete();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	/**
	 * listFiles returns null for a missing folder. Returning an empty array lets callers loop and
	 * count without a null check.
	 */
	private static File[] listed(File dir) {
		File[] files = dir.listFiles();
		return files == null ? new File[0] : files;
	}

	/** Starts W_service; the host's part: the service is listed as running and binds to its binder. */
	private void startService() {
		// The service is created but never started. Its own binder is returned for a bind to it,
		// and the ActivityManager lists it as running, so the screens see a live service.
		W_service service = Robolectric.buildService(W_service.class).create().get();
		ComponentName name = new ComponentName(app, W_service.class);
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, W_service.class)));
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = name;
		shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
	}

	/** Opens a main screen entry and returns the screen it starts. */
	private <T extends Activity> T openFromMain(String key, Class<T> screen) throws Exception {
		W_main main = Robolectric.buildActivity(W_main.class).setup().get();
		Preference p = ((PreferenceActivity) main).findPreference(key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		// The preference click starts the screen by intent. AppStartTest.nextStartedActivity waits
		// up to 2000 ms for that intent, which then builds the screen.
		return Robolectric.buildActivity(screen, AppStartTest.nextStartedActivity(app, 2000)).setup().get();
	}

	/** Idles the main looper until cond holds or timeoutMs passes. */
	private static boolean waitUntil(Callable<Boolean> cond, long timeoutMs) throws Exception {
		// The condition is checked after each idle, with 50 ms sleeps between tries. The result is
		// false once timeoutMs has passed without it holding.
		for (long waited = 0; waited < timeoutMs; waited += 50) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	private int count(String where) {
		// The where clause is a raw selection on MessagesCP, and null counts every row. The cursor
		// is closed so repeated polling does not leave cursors open.
		Cursor c = app.getContentResolver().query(MessagesCP.CONTENT_URI, null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Scrolls the list to a row and returns the row's view. */
	private static android.view.View row(ListView list, int row) {
		// setSelection brings the row on screen. getChildAt only indexes visible children, so the
		// first visible position is subtracted.
		list.setSelection(row);
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(row - list.getFirstVisiblePosition());
	}

	/** Taps a row of the list, which opens its context menu, and picks an entry of that menu. */
	private static void rowMenu(ListView list, int row, int entry) {
		list.performItemClick(row(list, row), row, list.getItemIdAtPosition(row));
		shadowOf(Looper.getMainLooper()).idle();
		// as after binding another row
		((CursorAdapter) list.getAdapter()).getCursor().moveToPosition(row == 0 ? 1 : 0);
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone's part: W_camera's preview surface appears; then the shoot button is tapped. */
	private static W_camera shoot(W_camera camera) {
		// The fake holder calls the activity's surface callbacks and reports a 480×640 surface
		// before the shoot button is pressed. The camera then has to finish.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.svCameraView)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks())
			cb.surfaceCreated(holder);
		holder.emitSurfaceChanged(0, 480, 640);
		camera.findViewById(R.id.imageButton1).performClick();
		assertTrue(camera.isFinishing());
		return camera;
	}

	/** A picker's provider whose rows have no media path column. */
	public static class NoMediaPathProvider extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Each row has only a display name, taken from the uri's last segment.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_display_name" });
			cursor.addRow(new Object[] { uri.getLastPathSegment() });
			return cursor;
		}
		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static String title() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private Callable<Boolean> delivered(final int sent) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// The expected number is compared with the rows marked sender 1 and
				// delivery_status 1.
				return count("sender=1 AND delivery_status=1") == sent;
			}
		};
	}

	@Test
	public void textsAreSentDeliveredAndAnswered() throws Exception {
		startService();
		W_messages screen = openFromMain("Send message", W_messages.class);
		final ListView list = screen.frameMsg.getListView();
		TextView text = (TextView) screen.findViewById(R.id.new_msg);
		// For each text, a toast naming it shows within 5 s, and the server gets a line with #M#
		// and the text within 10 s.
		for (final String t : new String[] { "first text", "second text" }) {
			text.setText(t);
			screen.findViewById(R.id.button_send).performClick();
			assertTrue(waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return String.valueOf(ShadowToast.getTextOfLatestToast()).contains(t);
				}
			}, 5000));
			assertNotNull(server.waitFor("#M#" + t, 10000));
		}
		assertTrue("both delivered", waitUntil(delivered(2), 10000));
		// The server's text becomes the third row, at position 2.
		server.sendText("hello unit");
		assertTrue("the server's text is listed", waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 3 && "hello unit".equals(((TextView) row(list, 2).findViewById(R.id.text)).getText().toString());
			}
		}, 10000));
	}

	@Test
	public void imagesFromFileAndCameraAreSentAndShown() throws Exception {
		startService();
		File picked = new File(System.getProperty("java.io.tmpdir"), "picked.png");
		FileOutputStream out = new FileOutputStream(picked);
		// A 120×100 PNG in the temp folder is the file handed back by the picker.
		Bitmap.createBitmap(120, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		W_send_img fromFile = openFromMain("Send image", W_send_img.class);
		Preference p = fromFile.findPreference("Send from file");
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		Intent chooser = shadowOf(fromFile).getNextStartedActivity();
		// The picker is wrapped in a chooser, and the inner intent is GET_CONTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(fromFile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// An #I# line reaches the server, and then the row is marked delivered.
		assertNotNull(server.waitFor("#I#", 10000));
		assertTrue(waitUntil(delivered(1), 10000));

		// With the stock camera off, Send from camera opens W_camera, and its result intent is
		// passed back to the sending screen.
		settings.edit().putBoolean("use_stock_camera_app", false).commit();
		W_send_img fromCamera = openFromMain("Send image", W_send_img.class);
		p = fromCamera.findPreference("Send from camera");
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		Intent toCamera = shadowOf(fromCamera).getNextStartedActivity();
		W_camera camera = shoot(Robolectric.buildActivity(W_camera.class, toCamera).setup().get());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		shadowOf(fromCamera).receiveResult(toCamera, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
		assertTrue("both images delivered", waitUntil(delivered(2), 10000));
		assertEquals(2, server.images().size());
		// The first image the server received equals the picked file byte for byte.
		assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(picked.toPath()),
				java.nio.file.Files.readAllBytes(server.images().get(0).toPath())));

		W_messages screen = openFromMain("Send message", W_messages.class);
		final ListView list = screen.frameMsg.getListView();
		assertTrue(waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 2;
			}
		}, 5000));
		// The row text begins with the file name and " (": the first 12 characters.
		assertEquals("picked.png (", ((TextView) row(list, 0).findViewById(R.id.text)).getText().toString().substring(0, 12));
		final ImageView thumb = (ImageView) row(list, 0).findViewById(R.id.image);
		// The thumbnail loads asynchronously. The check waits for a bitmap 120 wide and for at
		// least one file in the cache folder.
		assertTrue("thumbnail shown and cached", waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Bitmap b = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
				return b != null && b.getWidth() == 120 && listed(new File(APP_DIR, "cache")).length > 0;
			}
		}, 5000));
		thumb.performClick();
		Intent full = shadowOf(app).getNextStartedActivity();
		// Tapping the thumbnail opens W_fullscrimg with the path of the copy in the images folder,
		// not the temp file.
		assertEquals(new File(APP_DIR, "images/picked.png").getPath(), full.getStringExtra("path"));
		W_fullscrimg fullScreen = Robolectric.buildActivity(W_fullscrimg.class, full).setup().get();
		assertEquals(120, ((BitmapDrawable) ((ImageView) fullScreen.findViewById(R.id.full_scr_image)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void rowMenuShowOnMapAndRemoveAll() throws Exception {
		startService();
		for (int i = 0; i < 2; i++) {
			W_send_img sendImg = Robolectric.buildActivity(W_send_img.class).setup().get();
			Preference p = sendImg.findPreference("Send from camera");
			p.getOnPreferenceClickListener().onPreferenceClick(p);
			// Without use_stock_camera_app set false, Send from camera sends an IMAGE_CAPTURE
			// intent. It is answered with a 40×30 bitmap in the data extra.
			Intent stock = shadowOf(sendImg).getNextStartedActivity();
			assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, stock.getAction());
			shadowOf(sendImg).receiveResult(stock, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
			// Each image is delivered before the next one is taken.
			assertTrue(waitUntil(delivered(i + 1), 10000));
			Thread.sleep(2);
		}
		// Each camera image is stored as its own file in the images folder.
		assertEquals(2, listed(new File(APP_DIR, "images")).length);
		W_messages screen = Robolectric.buildActivity(W_messages.class).setup().get();
		final ListView list = screen.frameMsg.getListView();
		((TextView) screen.findViewById(R.id.new_msg)).setText("note");
		screen.findViewById(R.id.button_send).performClick();
		assertTrue(waitUntil(delivered(3), 10000));
		// The pipe-separated text and the JSON route become rows 3 and 4 after the two images and
		// the note.
		server.sendText("53.9|27.5|Home|Note");
		server.sendRoute("[{\"lat\":53.9,\"lon\":27.5,\"n\":\"Start\",\"c\":\"go\"}]");
		assertTrue(waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 5;
			}
		}, 10000));

		row(list, 3).findViewById(R.id.text2).performClick();
		Intent map = shadowOf(app).getNextStartedActivity();
		assertEquals(W_map.class.getName(), map.getComponent().getClassName());
		// On a position row, text2 opens W_map with the pipe-separated fields joined by # instead.
		assertEquals("53.9#27.5#Home#Note", map.getStringExtra("position"));
		row(list, 4).findViewById(R.id.text2).performClick();
		// A route row passes its JSON as the route extra, so the first point's n reads back as
		// Start.
		assertEquals("Start", new org.json.JSONArray(shadowOf(app).getNextStartedActivity().getStringExtra("route")).getJSONObject(0).getString("n"));

		// Entry 0 shows an info dialog fragment tagged dialog. For row 3 it reads Inbox and
		// Position, each with a leading space.
		rowMenu(list, 3, 0);
		android.view.View info = screen.getSupportFragmentManager().findFragmentByTag("dialog").getView();
		assertEquals(" Inbox", ((TextView) info.findViewById(R.id.type_c)).getText().toString());
		assertEquals(" Position", ((TextView) info.findViewById(R.id.content_type)).getText().toString());
		rowMenu(list, 2, 1);
		// Entry 1 copied row 2's text, note, to the clipboard.
		assertEquals("note", ((android.content.ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE)).getText().toString());
		rowMenu(list, 0, 2);
		// Entry 2 removed row 0, an image row, so 5 rows became 4 and the 2 image files became 1.
		assertEquals(4, count(null));
		assertEquals("the removed row's image is deleted", 1, listed(new File(APP_DIR, "images")).length);

		// remove all empties the images folder also when no thumbnail was cached
		for (File f : listed(new File(APP_DIR, "cache")))
			f.delete();
		new File(APP_DIR, "cache").delete();
		shadowOf(screen).clickMenuItem(R.id.remove_all);
		// Remove all asks for confirmation first. Afterwards no rows and no image files remain.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, count(null));
		assertEquals(0, listed(new File(APP_DIR, "images")).length);
	}

	@Test
	public void errorsOfTheScreens() throws Exception {
		W_messages screen = Robolectric.buildActivity(W_messages.class).setup().get();
		// Without startService the send button is disabled, and a click still brings up the
		// Service not started dialog.
		assertFalse("no service: sending is off", screen.findViewById(R.id.button_send).isEnabled());
		screen.findViewById(R.id.button_send).performClick();
		assertEquals("Service not started", title());

		File privateFile = new File(app.getApplicationInfo().dataDir, "own.png");
		privateFile.getParentFile().mkdirs();
		privateFile.createNewFile();
		// A missing file and a file in the app's private data folder both get the file_not_image
		// dialog.
		for (File f : new File[] { new File("/nonexistent/missing.png"), privateFile }) {
			W_send_img sendImg = Robolectric.buildActivity(W_send_img.class).setup().get();
			Preference p = sendImg.findPreference("Send from file");
			p.getOnPreferenceClickListener().onPreferenceClick(p);
			shadowOf(sendImg).receiveResult(shadowOf(sendImg).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
			assertEquals(app.getString(R.string.file_not_image), title());
		}

		// a picker's row without the media path, naming a file of the images folder: that file is
		// taken by the uri's path and left whole
		File inImages = new File(APP_DIR, "images/own.png");
		inImages.getParentFile().mkdirs();
		java.nio.file.Files.write(inImages.toPath(), new byte[] { 1, 2, 3 });
		// The provider is registered under the authority picker, so the content uri below is
		// answered by it.
		Robolectric.buildContentProvider(NoMediaPathProvider.class).create("picker");
		W_send_img sendImg = Robolectric.buildActivity(W_send_img.class).setup().get();
		Preference p = sendImg.findPreference("Send from file");
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		// The uri's path is the file's full path under the picker authority. The send stops at the
		// Service not started dialog, and the 3-byte file keeps its length.
		shadowOf(sendImg).receiveResult(shadowOf(sendImg).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker" + inImages.getPath())));
		assertEquals("Service not started", title());
		assertEquals(3, inImages.length());

		// no images folder can be made: the camera returns no picture
		inImages.delete();
		inImages.getParentFile().delete();
		// A plain file where the images folder should be means the folder cannot be made. The
		// finally block removes it so later tests can create the folder.
		inImages.getParentFile().createNewFile();
		try {
			assertEquals(Activity.RESULT_CANCELED, shadowOf(shoot(Robolectric.buildActivity(W_camera.class).setup().get())).getResultCode());
		} finally {
			inImages.getParentFile().delete();
		}
		// None of these failed attempts added a message row.
		assertEquals(0, count(null));
	}
}
