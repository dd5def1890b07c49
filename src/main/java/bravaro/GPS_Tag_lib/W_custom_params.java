/*
 * Builds a preference screen in code: one category per ParamConfig read from CustomParamsDb, then
 * a closing category with the add and reset entries. Every listener changes the ParamConfig object
 * it captured and writes it through updateParam, or calls addNewParam or removeParamConfig. After
 * that, showConfigs replaces the whole screen, so no entry keeps values older than the database.
 * The database instance is taken once in onCreate and shared by all listeners.
 */
package bravaro.GPS_Tag_lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import bravaro.GPS_Tag_lib.adapters.ParamsListAdapter;
import bravaro.GPS_Tag_lib.content_providers.CustomParamsDb;
import bravaro.GPS_Tag_lib.content_providers.base.ParamConfig;
import bravaro.GPS_Tag_lib.content_providers.base.ParamItem;

/**
 * Editor of the custom param configs of CustomParamsDb, opened from the settings screen. Each config
 * is a category with its name, "send always", what to send, its values (edited in a dialog through
 * ParamsListAdapter) and its removal; below them a config is added by name, and "reset to defaults"
 * brings back the seeded config. The screen is built anew from the database after each change, so a
 * cancelled dialog leaves nothing behind.
 */
public class W_custom_params extends PreferenceActivity {

	/**
	 * Shared instance from CustomParamsDb.getInstance; every read and write of this screen goes
	 * through it.
	 */
	private CustomParamsDb customParamsDb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.modify_params);
		customParamsDb = CustomParamsDb.getInstance(this);
		showConfigs();
	}

	private void showConfigs() {
		// A new screen on each call replaces the old one, dropping its entries, its listeners and
		// the ParamConfig objects they captured.
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(screen);
		for (ParamConfig paramConfig : customParamsDb.getParamsConfigList()) {
			showConfig(screen, paramConfig);
		}

		PreferenceCategory other = new PreferenceCategory(this);
		other.setTitle(R.string.status_messages);
		screen.addPreference(other);
		Preference add = new Preference(this);
		add.setTitle(R.string.add_status_message);
		add.setSummary(R.string.add_status_message_sum);
		add.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				askName(null);
				return true;
			}
		});
		other.addPreference(add);
		Preference reset = new Preference(this);
		reset.setTitle(R.string.reset_default);
		reset.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Reset can change every config, so the whole screen is rebuilt rather than one
				// category.
				customParamsDb.resetCustomParamsDb();
				showConfigs();
				return true;
			}
		});
		other.addPreference(reset);
	}

	/**
	 * Adds one category of five entries for paramConfig; each listener captures this same object,
	 * so a change made on it reaches its row through updateParam.
	 */
	private void showConfig(PreferenceScreen screen, final ParamConfig paramConfig) {
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(paramConfig.getName());
		screen.addPreference(category);

		Preference name = new Preference(this);
		name.setTitle(R.string.configuration_name);
		name.setSummary(paramConfig.getName());
		name.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				askName(paramConfig);
				return true;
			}
		});
		category.addPreference(name);

		CheckBoxPreference sendAlways = new CheckBoxPreference(this);
		sendAlways.setTitle(R.string.always_send_last);
		sendAlways.setSummary(R.string.always_send_last_sum);
		sendAlways.setChecked(paramConfig.isSendingAlways());
		sendAlways.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The checkbox reports its new state as a Boolean; returning true lets it show the
				// change, and no rebuild is needed since nothing else on the screen shows this
				// value.
				paramConfig.setSendingAlways((Boolean) newValue);
				customParamsDb.updateParam(paramConfig);
				return true;
			}
		});
		category.addPreference(sendAlways);

		ListPreference paramsToSend = new ListPreference(this);
		paramsToSend.setTitle(R.string.send_prams);
		paramsToSend.setDialogTitle(R.string.send_prams);
		paramsToSend.setEntries(R.array.send_param_entries);
		paramsToSend.setEntryValues(R.array.send_param_entry_values);
		// The config holds a byte while the list matches string entry values, so the byte is
		// turned into text; getEntry then gives the label for the summary, or null if no entry
		// value matches.
		paramsToSend.setValue(String.valueOf(paramConfig.getParamsToSend()));
		paramsToSend.setSummary(paramsToSend.getEntry());
		paramsToSend.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Byte.parseByte throws for an entry value that is not a number in -128..127. The
				// rebuild refreshes the summary, which the list does not update by itself.
				paramConfig.setParamsToSend(Byte.parseByte(newValue.toString()));
				customParamsDb.updateParam(paramConfig);
				showConfigs();
				return true;
			}
		});
		category.addPreference(paramsToSend);

		Preference items = new Preference(this);
		items.setTitle(R.string.list_of_params);
		// Joins the item texts with ", ", so three items give a summary such as "a, b, c"; an
		// empty list leaves the summary empty.
		String texts = "";
		for (ParamItem paramItem : paramConfig.getParamsList()) {
			texts += texts.equals("") ? paramItem.getText() : ", " + paramItem.getText();
		}
		items.setSummary(texts);
		items.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				editItems(paramConfig);
				return true;
			}
		});
		category.addPreference(items);

		Preference remove = new Preference(this);
		remove.setTitle(R.string.remove_current_config);
		remove.setSummary(R.string.remove_current_config_sum);
		remove.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Removal asks first: only the yes button deletes by id and rebuilds, and no
				// leaves everything as it was.
				new AlertDialog.Builder(W_custom_params.this)
						.setTitle(paramConfig.getName())
						.setMessage(R.string.really_delete_status)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								customParamsDb.removeParamConfig(paramConfig.getId());
								showConfigs();
							}
						})
						.setNegativeButton(R.string.no, null)
						.show();
				return true;
			}
		});
		category.addPreference(remove);
	}

	/**
	 * Asks for the name of a new config (paramConfig null) or the new name of paramConfig. An empty
	 * name is refused, as W_send_param and the widget show a config by its name.
	 */
	private void askName(final ParamConfig paramConfig) {
		final EditText name = new EditText(this);
		name.setSingleLine();
		// Prefilled with a default name for a new config, or with the current name when renaming.
		name.setText(paramConfig == null ? getString(R.string.new_param) : paramConfig.getName());
		new AlertDialog.Builder(this)
				.setTitle(R.string.enter_name)
				.setView(name)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Trimmed, so a name made only of spaces counts as empty.
						String text = name.getText().toString().trim();
						if (text.length() == 0) {
							Toast.makeText(W_custom_params.this, R.string.enter_name, Toast.LENGTH_SHORT).show();
							// The positive button still closes the dialog, so after the toast the
							// user has to open it again.
							return;
						}
						if (paramConfig == null) {
							customParamsDb.addNewParam(text);
						} else {
							// Renaming changes the captured object and writes it back; a new
							// config is created from the name alone.
							paramConfig.setName(text);
							customParamsDb.updateParam(paramConfig);
						}
						// The rebuild shows the new category title, or the new config's category.
						showConfigs();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * Edits the values of paramConfig in params_config_item rows. A text reaches its item only when
	 * its field loses focus, so OK takes the focus away before the list is stored.
	 */
	private void editItems(final ParamConfig paramConfig) {
		// The adapter gets the config's own list, and OK stores paramConfig without reading
		// anything back from the adapter.
		final ParamsListAdapter adapter = new ParamsListAdapter(this, paramConfig.getParamsList());
		final ListView list = new ListView(this);
		// Lets the text fields inside the rows take focus, so they can be edited within the list.
		list.setItemsCanFocus(true);
		list.setAdapter(adapter);
		Button add = new Button(this);
		add.setText(R.string.add_param);
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Adds a row prefilled with a default status text.
				adapter.add(getString(R.string.new_status));
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(add);
		layout.addView(list);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(paramConfig.getName())
				.setView(layout)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// findFocus is null when no field has focus; then the list is stored as it
						// stands.
						View focused = list.findFocus();
						if (focused != null)
							focused.clearFocus();
						customParamsDb.updateParam(paramConfig);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
		// Stored or not, the screen shows what the database holds.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs after OK, after cancel and after back alike, because every way of closing
				// the dialog dismisses it.
				showConfigs();
			}
		});
		dialog.show();
	}
}
