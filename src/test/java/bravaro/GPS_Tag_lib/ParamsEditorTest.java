/*
 * Drives W_custom_params, whose screen shows each ParamConfig of CustomParamsDb as a category
 * titled with its name, followed by a category titled status_messages that holds the add and reset
 * entries. The first test opens it from W_settings, finds entries by category and entry title with
 * tap, answers the AlertDialogs they open, and checks both the categories shown and the db list;
 * it then checks that W_send_param and the large widget offer the edited config. The second test
 * calls CustomParamsDb directly. Both start with resetCustomParamsDb, so the list begins with the
 * single seeded config "State".
 */
package bravaro.GPS_Tag_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import bravaro.GPS_Tag_lib.content_providers.CustomParamsDb;
import bravaro.GPS_Tag_lib.content_providers.base.ParamConfig;
import bravaro.GPS_Tag_lib.content_providers.base.ParamItem;
import bravaro.GPS_Tag_lib.widget.TagWidgetLargeProvider;

/** The custom param configs editor W_custom_params, reached from the settings; CustomParamsDb list updates. */
@RunWith(RobolectricTestRunner.class)
public class ParamsEditorTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by the first test before tap or categories are used.
	 */
	private W_custom_params editor;

	/** Taps the entry titled title under the category titled category. */
	private void tap(String category, int title) {
		PreferenceScreen screen = editor.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			PreferenceCategory group = (PreferenceCategory) screen.getPreference(i);
			// The category check sits in the inner loop's condition, so categories with another
			// title are passed over without looking at their entries.
			for (int j = 0; group.getTitle().equals(category) && j < group.getPreferenceCount(); j++) {
				if (group.getPreference(j).getTitle().equals(app.getString(title))) {
					// SendParamTest.click taps the row through the screen's root adapter.
					SendParamTest.click(screen, group.getPreference(j));
					return;
				}
			}
		}
		// Reached only when no entry matched.
		fail("no " + category + " / " + app.getString(title));
	}

	private List<String> categories() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < editor.getPreferenceScreen().getPreferenceCount(); i++)
			titles.add(editor.getPreferenceScreen().getPreference(i).getTitle().toString());
		return titles;
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs what the button posted to the main looper before the test reads the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void answer(String text) {
		// The latest alert dialog is assumed to hold a single EditText as its view.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private static List<String> texts(ParamConfig paramConfig) {
		List<String> texts = new ArrayList<String>();
		for (ParamItem paramItem : paramConfig.getParamsList())
			texts.add(paramItem.getText());
		return texts;
	}

	@Test
	public void configsAreAddedEditedRemovedAndReset() throws Exception {
		CustomParamsDb db = CustomParamsDb.getInstance(app);
		db.resetCustomParamsDb();
		W_settings settings = Robolectric.buildActivity(W_settings.class).setup().get();
		SendParamTest.click(settings.getPreferenceScreen(), settings.findPreference("modify_params"));
		editor = Robolectric.buildActivity(W_custom_params.class, shadowOf(app).getNextStartedActivity()).setup().get();
		String other = app.getString(R.string.status_messages);
		assertEquals(Arrays.asList("State", other), categories());

		// an empty name is refused
		tap(other, R.string.add_status_message);
		// A name of only spaces is refused with a toast and the db keeps one config.
		answer("  ");
		assertEquals(app.getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());
		assertEquals(1, db.getParamsConfigList().size());
		tap(other, R.string.add_status_message);
		answer("Shift");
		// A new config appears before the status_messages category.
		assertEquals(Arrays.asList("State", "Shift", other), categories());

		// values: three added, the first renamed, the last removed
		tap("Shift", R.string.list_of_params);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout layout = (LinearLayout) shadowOf(dialog).getView();
		// Child 0 of the dialog's layout adds an item; three presses give three rows in the
		// ListView at child 1.
		for (int i = 0; i < 3; i++)
			layout.getChildAt(0).performClick();
		ListView list = (ListView) layout.getChildAt(1);
		// A ListView creates row views only when laid out, so it is measured and laid out at a
		// fixed size before its children are counted.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, 800);
		assertEquals(3, list.getChildCount());
		((ViewGroup) list.getChildAt(2)).getChildAt(2).performClick();
		EditText first = (EditText) ((ViewGroup) list.getChildAt(0)).getChildAt(1);
		first.requestFocus();
		first.setText("Morning");
		press(dialog, DialogInterface.BUTTON_POSITIVE);

		tap("Shift", R.string.configuration_name);
		answer("Work");
		tap("Work", R.string.always_send_last);
		tap("Work", R.string.send_prams);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// ListPreference posts its dismiss to the dialog's view, which gets no frame here
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		ParamConfig work = db.getParamsConfigList().get(1);
		assertEquals("Work", work.getName());
		// The renamed first item is "Morning"; the second keeps the new_status default text.
		assertEquals(Arrays.asList("Morning", app.getString(R.string.new_status)), texts(work));
		assertTrue(work.isSendingAlways());
		// Item 0 of the send_prams list is stored as SEND_TEXT.
		assertEquals(ParamConfig.SEND_TEXT, work.getParamsToSend());

		// the config is offered by W_send_param
		W_send_param sendParam = Robolectric.buildActivity(W_send_param.class).setup().get();
		PreferenceScreen choose = (PreferenceScreen) sendParam.findPreference("choose_screen");
		assertEquals("Work", choose.getPreference(1).getTitle());
		// The summary joins the item texts with ", ".
		assertEquals("Morning, New value", choose.getPreference(1).getSummary().toString());
		// and by the large widget
		TagWidgetLargeProvider.customParamIndex = 1;
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int widget = shadowOf(manager).createWidget(TagWidgetLargeProvider.class, R.layout.widget_large_layout);
		assertEquals("Work", ((TextView) shadowOf(manager).getViewFor(widget).findViewById(R.id.custom_status)).getText());

		// remove the seeded config after a "no", then reset to the default
		tap("State", R.string.remove_current_config);
		// After a "no" both configs remain.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, db.getParamsConfigList().size());
		tap("State", R.string.remove_current_config);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Work", other), categories());
		tap(other, R.string.reset_default);
		assertEquals(Arrays.asList("State", other), categories());
		// Reset restores "State" with its four default items.
		assertEquals(Arrays.asList("Free", "Busy", "On the way", "At the place"), texts(db.getParamsConfigList().get(0)));
	}

	@Test
	public void updateParamDeletesMissingItemsRenumbersAndInsertsNewOnes() {
		CustomParamsDb db = CustomParamsDb.getInstance(app);
		db.resetCustomParamsDb();
		ParamConfig state = db.getParamsConfigList().get(0);
		List<ParamItem> items = state.getParamsList();
		items.remove(0);
		// Trace: [Free, Busy, On the way, At the place] loses Free, then the item at index 2, "At
		// the place", moves to the front, giving [At the place, Busy, On the way] before the
		// rename and the two additions.
		items.add(0, items.remove(2));
		items.get(1).setText("Busy!");
		items.add(new ParamItem("Home"));
		items.add(new ParamItem("Away"));
		// updateParam must drop Free, follow the new order, keep the rename and insert Home and
		// Away at the end.
		assertTrue(db.updateParam(state));
		assertEquals(Arrays.asList("At the place", "Busy!", "On the way", "Home", "Away"), texts(db.getParamsConfigList().get(0)));

		ParamConfig added = db.addNewParam("Shift");
		assertEquals("Shift", added.getName());
		// A newly added config has no items.
		assertEquals(0, db.getParamsConfigList().get(1).getParamsList().size());
		assertTrue(db.removeParamConfig(added.getId()));
		// A second removal of the same id finds nothing and returns false.
		assertFalse(db.removeParamConfig(added.getId()));
		assertEquals(1, db.getParamsConfigList().size());
	}
}
