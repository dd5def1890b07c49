/*
 * Loads every SETTINGS entry from the TagSharedPrefs settings into the matching preference of
 * R.xml.settings. Each change goes back through saveChange, which parses the text with the type
 * column of SETTINGS. The notification types are kept as a bit mask edited in a multi-choice
 * dialog. The start/stop schedule is kept as "#"-joined items that askTime and askDays create,
 * saveIntervals stores and showIntervals lists and removes. Every stored change sets RESULT_OK,
 * and a changed unit id is also broadcast; the menu sends zipped logs or resets all settings
 * except the unit id.
 */
package bravaro.GPS_Tag_lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs;
import bravaro.GPS_Tag_lib.content_providers.TagSharedPrefs.TagEditor;
import bravaro.GPS_Tag_lib.receivers.UnitIdChangeReceiver;

/**
 * Settings screen (R.xml.settings). The values live in the TagSharedPrefs settings, not in the
 * default SharedPreferences: they are loaded into the preferences here, and each accepted change is
 * written back with the type its readers parse. Also edits the notification types mask and the
 * start/stop schedule, and sends the logs by e-mail. Returns RESULT_OK once anything has changed,
 * so W_main restarts the service.
 */
public class W_settings extends PreferenceActivity {

	/**
	 * Bits of "types_of_notifications", in the order of R.array.entries_notifications. The
	 * default mask 126 has every type on except connection errors.
	 */
	public static final int flag_connection_error = 1;
	public static final int flag_error_check_id_pass = 2;
	public static final int flag_receive_new_msg = 4;
	public static final int flag_delivered_msg = 8;
	public static final int flag_delivered_img = 16;
	public static final int flag_delivered_custom_msg = 32;
	public static final int flag_auto_start_stop_service = 64;

	/**
	 * Day bits of a schedule item, in the order of R.array.week_days (Monday first).
	 */
	public static final int[] week_days_flags = {1, 2, 4, 8, 16, 32, 64};
	/**
	 * Calendar.DAY_OF_WEEK of each day of week_days_flags.
	 */
	public static final int[] java_week_days = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
		Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

	/**
	 * Every setting edited through a preference of R.xml.settings, as {key, type, default}. Type b
	 * is boolean, i int, l long, f float, s string; the defaults are those the readers use, and the
	 * server address is the one W_main stores on first start.
	 */
	private static final String[][] SETTINGS = {
		{"server_addres", "s", "203.0.113.10"},
		{"server_port", "i", "20460"},
		{"always_online", "b", "true"},
		{"unit_id", "s", ""},
		{"use_password", "b", "false"},
		{"unit_password", "s", ""},
		{"use_password_gpstag", "b", "false"},
		{"gpstag_password", "s", ""},
		{"mode_of_service", "s", "always_mode"},
		{"mode_timeout", "l", "10"},
		{"startup", "b", "false"},
		{"charger_reaction", "b", "false"},
		{"location_mode", "s", "gps"},
		{"filtering", "b", "true"},
		{"max_accuracy", "f", "30"},
		{"max_speed", "f", "200"},
		{"change_course", "i", "15"},
		{"change_speed", "f", "10"},
		{"min_time", "l", "30"},
		{"min_dist", "f", "500"},
		{"use_device_time", "b", "false"},
		{"data_roaming", "b", "false"},
		{"use_custom_messages", "b", "true"},
		{"send_provider_name", "b", "false"},
		{"send_accuracy", "b", "false"},
		{"send_battery_level", "b", "false"},
		{"send_plugged_to_charger", "b", "false"},
		{"img_packet_size", "i", "50000"},
		{"use_stock_camera_app", "b", "true"},
		{"show_notification", "b", "true"},
		{"use_sound_and_vibrate", "b", "false"},
		{"show_service_status", "b", "true"},
		{"use_us_metrics", "b", "false"},
		{"debug_mode", "b", "true"},
	};

	/**
	 * Settings store shared by all listeners and dialogs; it is set in onCreate before loadValues
	 * and before any click can use it.
	 */
	private TagSharedPrefs settings;

	/**
	 * Writes the new value of a preference to the settings. A number that does not parse is
	 * refused, and the preference keeps its old value.
	 */
	private OnPreferenceChangeListener saveChange = new OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Parsing happens before commit, so a refused number leaves the store untouched. For
			// example, "abc" for max_speed throws in Float.parseFloat, and returning false keeps
			// the old text in the field.
			String key = preference.getKey();
			TagEditor editor = settings.edit();
			try {
				put(editor, key, typeOf(key), newValue.toString());
			} catch (NumberFormatException e) {
				W_log.d("Refused value \"" + newValue + "\" of setting " + key);
				return false;
			}
			editor.commit();
			// Marks that something changed; it stays set even if the user later changes the value
			// back.
			setResult(RESULT_OK);
			// The new unit id is also sent as a broadcast, after it has been committed.
			if (key.equals("unit_id")) {
				UnitIdChangeReceiver.sendUnitChangedBroadcast(W_settings.this, newValue.toString());
			}
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		settings = TagSharedPrefs.getSharedPrefs(getContentResolver(), TagSharedPrefs.Type.SETTINGS);
		for (String[] setting : SETTINGS) {
			// Every key of SETTINGS must name a preference in R.xml.settings; findPreference gives
			// null otherwise, and the next line would throw.
			Preference preference = findPreference(setting[0]);
			// Kept out of the default SharedPreferences; saveChange stores the values instead.
			preference.setPersistent(false);
			preference.setOnPreferenceChangeListener(saveChange);
		}
		// Runs after setPersistent(false), so the values shown come from the settings store, not
		// from the default SharedPreferences.
		loadValues();

		findPreference("types_of_notifications").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				chooseNotifications(preference);
				return true;
			}
		});
		findPreference("add_start_stop").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// A new item of four ints (start hour, start minute, stop hour, stop minute),
				// which askTime fills starting at index 0.
				askTime(new int[4], 0);
				return true;
			}
		});
		findPreference("modify_params").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(W_settings.this, W_custom_params.class));
				return true;
			}
		});
		// Lists the stored schedule under the intervals category as soon as the screen opens.
		showIntervals();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the two items of settings_menu are handled here; any other item goes to the
		// superclass.
		int id = item.getItemId();
		if (id == R.id.send_log) {
			sendLogs(item.getTitle());
		} else if (id == R.id.reset_default) {
			resetDefaults();
		} else return super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Linear search of SETTINGS; only keys from it reach here, because saveChange is attached only
	 * to those preferences.
	 */
	private static String typeOf(String key) {
		int i = 0;
		while (!SETTINGS[i][0].equals(key))
			i++;
		return SETTINGS[i][1];
	}

	/**
	 * Puts value, given as text, with the type the readers of key use.
	 */
	private static void put(TagEditor editor, String key, String type, String value) {
		// Booleans never throw: any text other than "true" in any case gives false. Numbers are
		// trimmed first, so " 30" is accepted.
		if (type.equals("b")) {
			editor.putBoolean(key, Boolean.parseBoolean(value));
		} else if (type.equals("i")) {
			editor.putInt(key, Integer.parseInt(value.trim()));
		} else if (type.equals("l")) {
			editor.putLong(key, Long.parseLong(value.trim()));
		} else if (type.equals("f")) {
			editor.putFloat(key, Float.parseFloat(value.trim()));
		} else {
			// Type s, and any other type letter, keeps the text exactly as given, without
			// trimming.
			editor.putString(key, value);
		}
	}

	/**
	 * Shows in each preference the value its readers get from the settings.
	 */
	private void loadValues() {
		for (String[] setting : SETTINGS) {
			String key = setting[0];
			String def = setting[2];
			Preference preference = findPreference(key);
			// Check boxes read a boolean directly; all other preferences get text, because
			// ListPreference and EditTextPreference hold strings.
			if (preference instanceof CheckBoxPreference) {
				((CheckBoxPreference) preference).setChecked(settings.getBoolean(key, Boolean.parseBoolean(def)));
				continue;
			}
			String value;
			// Numbers are read with their stored type and then turned into text. For example, an
			// unset max_accuracy gives the float 30, shown as "30.0".
			if (setting[1].equals("i"))
				value = String.valueOf(settings.getInt(key, Integer.parseInt(def)));
			else if (setting[1].equals("l"))
				value = String.valueOf(settings.getLong(key, Long.parseLong(def)));
			else if (setting[1].equals("f"))
				value = String.valueOf(settings.getFloat(key, Float.parseFloat(def)));
			else
				value = settings.getString(key, def);
			// A preference that is neither a check box nor a list must be an EditTextPreference,
			// or the cast throws.
			if (preference instanceof ListPreference)
				((ListPreference) preference).setValue(value);
			else
				((EditTextPreference) preference).setText(value);
		}
	}

	/**
	 * Multi-choice dialog over R.array.entries_notifications; entry i is bit 1 << i of the mask.
	 */
	private void chooseNotifications(Preference preference) {
		int mask = settings.getInt("types_of_notifications", 126);
		// One flag per entry of the array, so the mask has as many bits as there are entries.
		final boolean[] checked = new boolean[getResources().getStringArray(R.array.entries_notifications).length];
		// With the default 126, bit 0 is clear and bits 1 to 6 are set, so only the first entry
		// starts unchecked.
		for (int i = 0; i < checked.length; i++)
			checked[i] = (mask & (1 << i)) != 0;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(preference.getTitle());
		alert.setMultiChoiceItems(R.array.entries_notifications, checked, new OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Only the local array changes while the dialog is open; nothing is stored until
				// OK.
				checked[which] = isChecked;
			}
		});
		alert.setPositiveButton(R.string.ok, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The mask is rebuilt from the check boxes alone, so bits above the entry count
				// are dropped. For example, entries 0 and 2 checked give 1 | 4 = 5.
				int newMask = 0;
				for (int i = 0; i < checked.length; i++) {
					if (checked[i])
						newMask |= 1 << i;
				}
				settings.edit().putInt("types_of_notifications", newMask).commit();
				setResult(RESULT_OK);
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}

	/**
	 * Asks the start time (index 0) and then the stop time (index 2) of a new schedule item, storing
	 * hour and minute at item[index] and item[index + 1]; then asks the week days.
	 */
	private void askTime(final int[] item, final int index) {
		View layout = getLayoutInflater().inflate(R.layout.time_settings_dialog, null);
		final TimePicker picker = (TimePicker) layout.findViewById(R.id.timePicker1);
		// Shown in 24-hour form, matching the hh:mm labels built by showIntervals.
		picker.setIs24HourView(true);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(index == 0 ? R.string.start_time : R.string.stop_time);
		alert.setView(layout);
		alert.setPositiveButton(R.string.ok, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Index 0 stores the start time and chains to the stop dialog at index 2; the stop
				// time is stored, then the days are asked. Cancel at any step drops the whole
				// item, since nothing is stored before askDays.
				item[index] = picker.getCurrentHour();
				item[index + 1] = picker.getCurrentMinute();
				if (index == 0)
					askTime(item, 2);
				else
					askDays(item);
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}

	/**
	 * Asks the week days of the new item and adds it as "h$m$h$m$days" to "start_stop_items_str".
	 * The item is refused when no day is chosen or the stop time is not after the start time, since
	 * W_run_startup puts both times on the same day.
	 */
	private void askDays(final int[] item) {
		// All days start unchecked.
		final boolean[] days = new boolean[week_days_flags.length];
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.select_week_day_title);
		alert.setMultiChoiceItems(R.array.week_days, days, new OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				days[which] = isChecked;
			}
		});
		alert.setPositiveButton(R.string.ok, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int mask = 0;
				for (int i = 0; i < days.length; i++) {
					if (days[i])
						mask |= week_days_flags[i];
				}
				// Times are compared as minutes of the day. 08:30 to 17:00 gives 510 < 1020 and
				// passes; 17:00 to 08:30, or two equal times, are refused.
				if (mask == 0 || item[2] * 60 + item[3] <= item[0] * 60 + item[1]) {
					Toast.makeText(W_settings.this, R.string.time_interval_error, Toast.LENGTH_LONG).show();
					return;
				}
				// Fields are not zero-padded. For example, 8:30 to 17:05 on Monday and Wednesday
				// (1 | 4) gives "8$30$17$5$5".
				String newItem = item[0] + "$" + item[1] + "$" + item[2] + "$" + item[3] + "$" + mask;
				String items = settings.getString("start_stop_items_str", "");
				// Items are joined with "#", so the first item has no leading separator.
				saveIntervals(items.equals("") ? newItem : items + "#" + newItem);
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}

	/**
	 * Stores the schedule and lists it again. W_schedule_service re-checks it (TYPE_ACTION 5): its
	 * AUTO_START_STOP broadcast has W_run_startup set the next alarm.
	 */
	private void saveIntervals(String items) {
		// Committed before startService, so the schedule is already stored when the service is
		// asked to check it.
		settings.edit().putString("start_stop_items_str", items).commit();
		setResult(RESULT_OK);
		Intent check = new Intent(this, W_schedule_service.class);
		check.putExtra("TYPE_ACTION", 5);
		startService(check);
		W_log.d("Start/stop schedule changed to \"" + items + "\"");
		showIntervals();
	}

	/**
	 * Lists the schedule items under "intervals": start and stop time with the short day names. A
	 * click offers to remove the item.
	 */
	private void showIntervals() {
		PreferenceCategory intervals = (PreferenceCategory) findPreference("intervals");
		// Cleared first, because this runs again after every save.
		intervals.removeAll();
		String items = settings.getString("start_stop_items_str", "");
		if (items.equals(""))
			return;
		// Removal indexes into this array, so each listener deletes the item at its position in
		// the string as read here.
		final String[] itemsArray = items.split("#");
		String[] dayNames = getResources().getStringArray(R.array.week_days_short);
		for (int i = 0; i < itemsArray.length; i++) {
			String[] fields = itemsArray[i].split("\\$");
			// An item without exactly five fields is skipped in the list, but it stays in the
			// string and survives a removal of another item.
			if (fields.length != 5)
				continue;
			int[] values = new int[5];
			for (int j = 0; j < values.length; j++)
				values[j] = Integer.parseInt(fields[j]);
			String days = "";
			for (int j = 0; j < week_days_flags.length; j++) {
				// For example, mask 5 lists the first and third short day names, joined with ", ".
				if ((values[4] & week_days_flags[j]) != 0)
					days += days.equals("") ? dayNames[j] : ", " + dayNames[j];
			}
			Preference interval = new Preference(this);
			// Hours and minutes are padded to two digits here, so "8$5" shows as 08:05; Locale.US
			// keeps the digits ASCII.
			interval.setTitle(String.format(getString(R.string.from_to_interval_item),
					String.format(Locale.US, "%02d:%02d", values[0], values[1]),
					String.format(Locale.US, "%02d:%02d", values[2], values[3])));
			interval.setSummary(days);
			final int index = i;
			interval.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					AlertDialog.Builder alert = new AlertDialog.Builder(W_settings.this);
					alert.setTitle(R.string.remove_interval);
					alert.setMessage(preference.getTitle());
					alert.setPositiveButton(R.string.yes, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Rebuilds the string from the array read when the list was built,
							// leaving this item out; removing the only item gives "", which clears
							// the schedule.
							String rest = "";
							for (int j = 0; j < itemsArray.length; j++) {
								if (j != index)
									rest += rest.equals("") ? itemsArray[j] : "#" + itemsArray[j];
							}
							saveIntervals(rest);
						}
					});
					alert.setNegativeButton(R.string.no, null);
					alert.show();
					return true;
				}
			});
			intervals.addPreference(interval);
		}
	}

	/**
	 * Offers the zipped logs (W_log.getLogsZip) to an e-mail application.
	 */
	private void sendLogs(CharSequence title) {
		// When path is null the mail is offered without an attachment.
		String path = W_log.getLogsZip();
		Intent email = new Intent(Intent.ACTION_SEND);
		// The rfc822 type lets e-mail applications answer the intent; with none installed,
		// resolveActivity gives null and a toast is shown instead.
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		email.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_log_text));
		if (path != null)
			email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		if (email.resolveActivity(getPackageManager()) == null) {
			Toast.makeText(this, R.string.no_email_client, Toast.LENGTH_SHORT).show();
		} else {
			startActivity(Intent.createChooser(email, title));
		}
	}

	/**
	 * Stores the default of every setting except the unit id, which identifies the device, and
	 * clears the schedule.
	 */
	private void resetDefaults() {
		// One editor and one commit for all the defaults.
		TagEditor editor = settings.edit();
		for (String[] setting : SETTINGS) {
			// Defaults are texts and go through put like typed input, so each key gets the type
			// its readers use.
			if (!setting[0].equals("unit_id"))
				put(editor, setting[0], setting[1], setting[2]);
		}
		editor.putInt("types_of_notifications", 126);
		editor.commit();
		W_log.d("Settings reset to defaults");
		// Shows the new values, then saveIntervals("") clears the schedule, asks the service to
		// check again and sets RESULT_OK.
		loadValues();
		saveIntervals("");
	}
}
