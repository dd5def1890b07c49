/*
 * Drives the OrangeMain account screens against an AccountServer started by each test: sign-up,
 * sign-in, password reset and the unit-id conflicts the server reports. Each step fills the login,
 * e-mail and password fields, presses a button found by id or by text, then polls with waitFor
 * until the expected fragment, dialog or error text appears. Waiting is needed because server
 * answers come from other threads and are posted back to the main looper, which Robolectric runs
 * only when idled. Results are read from the SETTINGS TagSharedPrefs, the server's recorded mails
 * and the next started activity. The server field lets closeServer stop it after every test,
 * including failed ones.
 */
package bravaro.GPS_Tag_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import account.AccountServer;
import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.orange.ui.OrangeMain;
import bravaro.GPS_Tag_lib.orange.ui.fragments.ChangeUid;
import bravaro.GPS_Tag_lib.orange.ui.fragments.Success;

/** The account screens against the account server stand-in (https on 443 of this machine). */
@RunWith(RobolectricTestRunner.class)
public class OrangeMainTest {

	/**
	 * Shared by all helpers; expected texts are built with its getString so they match the
	 * screen's resources.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private AccountServer server;

	@After
	public void closeServer() {
		// Null when a test failed before creating the server.
		if (server != null) server.close();
	}

	@Test
	public void registerTwoAccountsSignInResetAndGoOn() throws Exception {
		server = new AccountServer("extapi.tracking.example", 443, 1);
		server.start();
		// The assertions below read orange_is_signed, orange_signed_login and unit_id from these
		// settings once a screen reports success.
		TagSharedPrefs settings = TagSharedPrefs.getSharedPrefs(app.getContentResolver(), TagSharedPrefs.Type.SETTINGS);

		OrangeMain main = open();
		View up = switchTo(main, R.string.sign_up);
		fill(up, "alice", "alice@example.com", "secret1");
		click(up, R.id.sign_up);
		// Commits the transaction the click queued, so the progress fragment can be found at once,
		// before any idling removes it.
		main.getSupportFragmentManager().executePendingTransactions();
		assertNotNull("progress", main.getSupportFragmentManager().findFragmentByTag("progress"));
		// successText waits until a Success fragment fills the container; the text is formatted
		// with both login and e-mail.
		assertEquals(app.getString(R.string.success_registration_text, "alice", "alice@example.com"), successText(main));
		assertTrue(settings.getBoolean("orange_is_signed", false));
		assertEquals("alice", settings.getString("orange_signed_login", null));

		// the second account from the same phone: its unit id is taken (105) until it is changed
		main = open();
		up = switchTo(main, R.string.sign_up);
		fill(up, "bobby", "bobby@example.com", "secret2");
		click(up, R.id.sign_up);
		// uidEditorShown also asserts the unit_already_exists error, so this proves the server
		// refused the phone's current unit id.
		ChangeUid uid = uidEditorShown(main);
		((TextView) uid.getView().findViewById(R.id.uid)).setText("bobphone1");
		// The same sign-up button is pressed again; the request now carries the id typed into the
		// ChangeUid child fragment.
		click(up, R.id.sign_up);
		assertEquals(app.getString(R.string.success_registration_text, "bobby", "bobby@example.com"), successText(main));
		// The accepted id is stored as unit_id, so later sign-ins from this phone send it.
		assertEquals("bobphone1", settings.getString("unit_id", null));

		// sign in: wrong password (103), then the phone's unit is bob's (105), then alice's only
		// unit is replaced (106)
		main = open();
		View in = signInView(main);
		fill(in, "alice", null, "nope");
		click(in, R.string.sign_in);
		// Polled rather than read at once, because this error comes back from the server and not
		// from a local input check.
		waitForText(in, app.getString(R.string.wrong_login_or_password));
		fill(in, "alice", null, "secret1");
		click(in, R.string.sign_in);
		uid = uidEditorShown(main);
		((TextView) uid.getView().findViewById(R.id.uid)).setText("alicetab2");
		click(in, R.string.sign_in);
		clickPositive(main, "alert");
		assertEquals(app.getString(R.string.success_login_text, "alice"), successText(main));
		// The Success screen's finish button must start W_main; AppStartTest.nextStartedActivity
		// waits up to 1000 ms for it.
		click(main.getSupportFragmentManager().findFragmentById(R.id.container).getView(), R.string.finish);
		assertEquals(W_main.class.getName(), AppStartTest.nextStartedActivity(app, 1000).getComponent().getClassName());

		// reset: a wrong e-mail (109), then the right one
		main = open();
		View forgot = switchTo(main, R.string.forgot_password);
		// A null password leaves that field as it is, because fill skips null values.
		fill(forgot, "alice", "bobby@example.com", null);
		click(forgot, R.id.reset_password);
		waitForText(forgot, app.getString(R.string.wrong_login_or_email));
		fill(forgot, "alice", "alice@example.com", null);
		click(forgot, R.id.reset_password);
		waitForText(forgot, app.getString(R.string.password_has_sent, "alice@example.com"));
		// Only the successful reset makes the server send a mail, so exactly one is recorded.
		assertEquals(1, server.mails().size());
	}

	@Test
	public void inputChecksUnitChooserAndConnectionError() throws Exception {
		server = new AccountServer("extapi.tracking.example", 443, 2);
		server.start();
		TagSharedPrefs settings = TagSharedPrefs.getSharedPrefs(app.getContentResolver(), TagSharedPrefs.Type.SETTINGS);
		// The phone's first unit id, expected later as the first entry of the unit chooser.
		String phone = settings.getString("unit_id", null);

		OrangeMain main = open();
		View in = signInView(main);
		TextView error = (TextView) in.findViewById(R.id.error);
		fill(in, "abc", null, "secret1");
		click(in, R.string.sign_in);
		// "abc" fails a local check, so the error is set during the click and is read without
		// waiting.
		assertEquals(app.getString(R.string.wrong_login), error.getText().toString());
		fill(in, "alice", null, "");
		click(in, R.string.sign_in);
		assertEquals(app.getString(R.string.empty_password), error.getText().toString());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the sign-in reports no_network_connection before any request; the
		// saved info is put back afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		fill(in, "alice", null, "secret1");
		click(in, R.string.sign_in);
		assertEquals(app.getString(R.string.no_network_connection), error.getText().toString());
		shadowOf(cm).setActiveNetworkInfo(network);
		View up = switchTo(main, R.string.sign_up);
		fill(up, "alice", "alice.example.com", "secret1");
		click(up, R.id.sign_up);
		assertEquals(app.getString(R.string.wrong_email), ((TextView) up.findViewById(R.id.error)).getText().toString());
		fill(up, "alice", "alice@example.com", "secret1");
		click(up, R.id.sign_up);
		// Only waits for the registration to finish; the text is not checked here.
		successText(main);

		// a second unit fits the account; a third one replaces the unit chosen from the list (110)
		settings.edit().putString("unit_id", "second01").commit();
		// A fresh activity so the changed unit_id is read.
		main = open();
		in = signInView(main);
		fill(in, "alice", null, "secret1");
		click(in, R.string.sign_in);
		successText(main);
		settings.edit().putString("unit_id", "third001").commit();
		// turned while the request runs, then while the replace question is open: the old screen
		// takes no answer and its question is closed
		ActivityController<OrangeMain> turned = Robolectric.buildActivity(OrangeMain.class).setup();
		in = signInView(turned.get());
		fill(in, "alice", null, "secret1");
		click(in, R.string.sign_in);
		// recreate() replaces the activity while the request is still running; fm belongs to the
		// new instance, and the test waits until the new screen has no progress fragment left.
		final FragmentManager fm = turned.recreate().get().getSupportFragmentManager();
		waitFor(() -> fm.findFragmentByTag("progress") == null);
		in = signInView(turned.get());
		fill(in, "alice", null, "secret1");
		click(in, R.string.sign_in);
		waitFor(dialogShown(turned.get(), "alert"));
		// Kept to check, after the next recreation, that the old screen's question was closed
		// rather than left showing.
		Dialog question = ((DialogFragment) fm.findFragmentByTag("alert")).getDialog();
		final FragmentManager turnedAgain = turned.recreate().get().getSupportFragmentManager();
		waitFor(() -> turnedAgain.findFragmentByTag("alert") == null);
		// The dialog of the destroyed activity must no longer be showing.
		assertFalse(question.isShowing());
		main = turned.get();
		in = signInView(main);
		fill(in, "alice", null, "secret1");
		click(in, R.string.sign_in);
		clickPositive(main, "alert");
		waitFor(dialogShown(main, "choose"));
		ShadowAlertDialog chooser = shadowOf((AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("choose")).getDialog());
		// Chooser entries read "login (gpstag-unit)"; the phone's first id comes first, second01
		// second.
		assertEquals("alice (gpstag-" + phone + ")", chooser.getItems()[0].toString());
		assertEquals("alice (gpstag-second01)", chooser.getItems()[1].toString());
		// Index 1 picks the second01 entry.
		chooser.clickOnItem(1);
		assertEquals(app.getString(R.string.success_login_text, "alice"), successText(main));

		// sign up from the phone of that unit: a short new unit id, then no server
		main = open();
		up = switchTo(main, R.string.sign_up);
		fill(up, "carol", "carol@example.com", "secret3");
		click(up, R.id.sign_up);
		ChangeUid uid = uidEditorShown(main);
		((TextView) uid.getView().findViewById(R.id.uid)).setText("short");
		click(up, R.id.sign_up);
		// "short" is refused locally with wrong_uid, shown in the ChangeUid fragment's own error
		// field rather than the screen's.
		assertEquals(app.getString(R.string.wrong_uid), ((TextView) uid.getView().findViewById(R.id.error)).getText().toString());
		// With the server closed, the next request fails and the screen shows con_error_short.
		server.close();
		((TextView) uid.getView().findViewById(R.id.uid)).setText("carolph1");
		click(up, R.id.sign_up);
		waitForText(up, app.getString(R.string.con_error_short));
	}

	private OrangeMain open() {
		// Every call builds a new activity through its whole lifecycle; earlier instances are left
		// as they are.
		return Robolectric.buildActivity(OrangeMain.class).setup().get();
	}

	private static View signInView(OrangeMain main) {
		// The sign-in fragment has the fixed id R.id.sign_in, while the other screens are shown in
		// R.id.container.
		return main.getSupportFragmentManager().findFragmentById(R.id.sign_in).getView();
	}

	/** Presses the sign-in screen's button with that text and gives the fragment shown instead. */
	private View switchTo(OrangeMain main, int text) throws Exception {
		click(signInView(main), text);
		// Idles so the fragment transaction started by the click commits before the container is
		// looked up.
		idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
	}

	/**
	 * The login is always set; a null e-mail or password leaves that field untouched.
	 */
	private static void fill(View view, String login, String email, String password) {
		((TextView) view.findViewById(R.id.login)).setText(login);
		if (email != null) ((TextView) view.findViewById(R.id.email)).setText(email);
		if (password != null) ((TextView) view.findViewById(R.id.password)).setText(password);
	}

	/** Clicks the view with that id, or the button with that text. */
	private void click(View view, int idOrText) {
		// View ids and string ids are both ints; when no view has that id the value is used as a
		// string resource, and found.get(0) throws if neither matches.
		View target = view.findViewById(idOrText);
		if (target == null) {
			ArrayList<View> found = new ArrayList<View>();
			view.findViewsWithText(found, app.getString(idOrText), View.FIND_VIEWS_WITH_TEXT);
			target = found.get(0);
		}
		// performClick returns true only when the view has a click listener, so a button without
		// one fails the test.
		assertTrue(target.performClick());
	}

	private String successText(final OrangeMain main) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Success;
			}
		});
		return ((TextView) main.findViewById(R.id.success_text)).getText().toString();
	}

	private ChangeUid uidEditorShown(OrangeMain main) throws Exception {
		Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.container);
		// ChangeUid is a child of whichever screen is active: the container fragment, or the
		// sign-in fragment when the container is empty or hidden.
		if (screen == null || screen.isHidden()) screen = main.getSupportFragmentManager().findFragmentById(R.id.sign_in);
		final ChangeUid uid = (ChangeUid) screen.getChildFragmentManager().findFragmentById(R.id.uid_fragment);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return uid.isVisible();
			}
		});
		assertEquals(app.getString(R.string.unit_already_exists), ((TextView) uid.getView().findViewById(R.id.error)).getText().toString());
		return uid;
	}

	private static Callable<Boolean> dialogShown(OrangeMain main, final String tag) {
		final FragmentManager fm = main.getSupportFragmentManager();
		return new Callable<Boolean>() {
			public Boolean call() {
				// The fragment can be found before its dialog exists, so both are required before
				// a button is pressed.
				return fm.findFragmentByTag(tag) != null && ((DialogFragment) fm.findFragmentByTag(tag)).getDialog() != null;
			}
		};
	}

	private void clickPositive(OrangeMain main, String tag) throws Exception {
		waitFor(dialogShown(main, tag));
		// Only called once dialogShown holds, so the dialog is not null here.
		AlertDialog alert = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private void waitForText(final View view, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Every screen passed here shows its messages in a view with id R.id.error.
				return text.equals(((TextView) view.findViewById(R.id.error)).getText().toString());
			}
		});
	}

	/** Idles the main looper (http answers, fragment transactions) until the condition holds. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// A 20 s deadline; each round sleeps 50 ms and then runs what was posted to the main
		// looper.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}

	private static void idle() throws InterruptedException {
		// The sleep gives worker threads time to post their answers before the looper is drained.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
