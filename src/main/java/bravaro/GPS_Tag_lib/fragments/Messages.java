/*
 * Shows the stored messages in a list and manages them through the messages content provider. A
 * cursor loader queries the provider and hands its cursor to the adapter, whose getView draws each
 * row according to its type: image messages, JSON route messages (type 2), and text messages. Text
 * with exactly three '|' separators is shown as a position. A plain tap on a row opens a context
 * menu whose actions read the same cursor: show details, copy text, or delete the row and its
 * image file. addMessage writes a message to the provider, matching existing rows by their time.
 */
package bravaro.GPS_Tag_lib.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import bravaro.GPS_Tag_lib.R;
import bravaro.GPS_Tag_lib.W_log;
import bravaro.GPS_Tag_lib.W_fullscrimg;
import bravaro.GPS_Tag_lib.W_map;
import bravaro.GPS_Tag_lib.W_messages;
import bravaro.GPS_Tag_lib.content_providers.MessagesCP;
import bravaro.GPS_Tag_lib.utility.ImageLoader;

/**
 * The host activity must be a W_messages, because onActivityCreated casts to it and the menu
 * actions call its dialog and toast methods.
 */
public class Messages extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	protected W_messages activity;

	protected Cursor cursor = null;
	protected MessagesCursorAdapter adapter;
	/**
	 * Item ids shared by onCreateContextMenu, which adds the items, and onContextItemSelected,
	 * which switches on them.
	 */
	private final int MENU_SHOW_INF = 0;
	private final int MENU_COPY_TEXT = 1;
	private final int MENU_REMOVE = 2;

	/* Converts the file size to a human readable form */
	public static String readableFileSize(long size) {
		if (size <= 0)
			return "0";
		final String[] units = new String[] { "b", "Kb", "Mb", "Gb", "Tb" };
		// The number of whole 1024 steps picks the unit. For example, 1536 gives log1024 ≈ 1.06,
		// so 1, and 1536/1024 formats as "1.5 Kb". 1023 gives 0 and formats as "1,023 b".
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size
				/ Math.pow(1024, digitGroups))
				+ " " + units[digitGroups];
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (W_messages) getActivity();

		// The adapter starts with whatever the cursor field holds. Rows arrive when the loader
		// delivers a cursor to onLoadFinished.
		adapter = new MessagesCursorAdapter(activity, R.layout.messages_item,
				cursor, new String[] { "time" }, new int[] { R.id.time }, 0);

		setListAdapter(adapter);
		// Loader id 0 with this fragment as callbacks, so onCreateLoader builds the query and
		// onLoadFinished and onLoaderReset swap the cursor.
		getLoaderManager().initLoader(0, null, this);

		// Customize list view
		ListView msgs_list = getListView();
		// The empty-state view is looked up in the activity's layout, not in the fragment's.
		msgs_list.setEmptyView(activity.findViewById(R.id.empty_list_view));
		msgs_list.setSelector(android.R.color.transparent);
		msgs_list
				.setDivider(getResources().getDrawable(android.R.color.transparent));
		msgs_list.setDividerHeight(10);
		msgs_list.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		msgs_list.setPadding(0, 10, 0, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		return view;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(getString(R.string.select_action));
		menu.add(0, MENU_SHOW_INF, 0, getString(R.string.show_information));
		menu.add(0, MENU_COPY_TEXT, 0, getString(R.string.copy_text));
		menu.add(0, MENU_REMOVE, 0, getString(R.string.remove_message));
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info carries the list position and row id of the row that was tapped. The
		// branches below use these to reach the cursor row and the provider row.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case MENU_SHOW_INF:

			Cursor cur = adapter.getCursor();
			// Moved to the menu's row: the cursor stands on whichever row was bound last.
			cur.moveToPosition(menuInfo.position);
			String text_ = cur.getString(cur.getColumnIndex("text"));
			int len = 0;
			if (text_ != null) {
				len = text_.length();
			}
			// Matches text made of four fields, some possibly empty, split by exactly three '|'
			// characters. These are the position messages that getView renders with a map link.
			Pattern p = Pattern.compile("[^\\|]*\\|[^\\|]*\\|[^\\|]*\\|[^\\|]*");
			boolean b = text_ != null && p.matcher(text_).matches();
			if (b) {
				// A length of -1 tells showDialogInfo that this is a position message, not plain
				// text. Null text keeps length 0.
				len = -1;
			}
			activity.showDialogInfo(cur.getInt(cur.getColumnIndex("sender")),
					cur.getLong(cur.getColumnIndex("time")),
					cur.getInt(cur.getColumnIndex("delivery_status")),
					cur.getLong(cur.getColumnIndex("delivery_time")),
					cur.getInt(cur.getColumnIndex("type")), len,
					cur.getString(cur.getColumnIndex("image")));
			break;
		case MENU_COPY_TEXT:
			// The cursor is moved to the tapped row before the text column is read, for the same
			// reason as in the info branch.
			adapter.getCursor().moveToPosition(menuInfo.position);
			ClipboardManager clipboard = (ClipboardManager) activity
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(adapter.getCursor().getString(
					adapter.getCursor().getColumnIndex("text")));
			break;
		case MENU_REMOVE:
			cur = adapter.getCursor();
			cur.moveToPosition(menuInfo.position);
			// The image path is read before the row is deleted, because after the delete the path
			// is no longer available from the provider.
			String str = cur.getString(cur.getColumnIndex("image"));
			if (str != null) {
				File img = new File(str);
				if (img.exists()) {
					img.delete();
				}
			}
			// menuInfo.id is the adapter's row id, which a cursor adapter takes from the _id
			// column. This is why the projection must include _id.
			activity.getContentResolver()
					.delete(MessagesCP.CONTENT_URI, "_id=?",
							new String[] { String.valueOf(menuInfo.id) });
			activity.ShowToast(getString(R.string.msgs_succes_removed));
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Cached images are cleared and every visible row is rebound, so images are loaded again
		// for the new configuration.
		adapter.imageLoader.clearCache();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long theid) {
		super.onListItemClick(l, v, position, theid);
		// Registering just around showContextMenu makes a plain tap open the menu. Unregistering
		// right after means a long press does not open it.
		registerForContextMenu(getListView());
		v.showContextMenu();
		unregisterForContextMenu(getListView());

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The projection lists every column that getView and the menu actions read. It includes
		// _id, which a cursor adapter needs.
		String[] projection = { "_id", "sender", "text", "time",
				"delivery_status", "type", "image", "delivery_time",
				"image_name", "image_size" };

		// With no selection, arguments or sort order, all rows are loaded in the provider's
		// default order.
		return new CursorLoader(activity, MessagesCP.CONTENT_URI, projection,
				null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the previous cursor; the loader owns and closes the cursors it
		// delivers.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter drops its reference before the loader closes the cursor.
		adapter.swapCursor(null);
	}

	/**
	 * getView binds every view itself and never calls the superclass, so the from/to mapping
	 * passed to the constructor is not what fills the rows.
	 */
	private class MessagesCursorAdapter extends SimpleCursorAdapter {
		DateFormat dateFormat;
		DateFormat timeFormat;
		private final int mLayout;
		private final LayoutInflater mLayoutInflater;
		private final Resources res;
		private final Drawable msg_inbox;
		private final Drawable msg_outbox_true;
		private final Drawable msg_outbox_false;
		public ImageLoader imageLoader;

		public MessagesCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			mContext = context;
			// Date and time formats follow the user's locale settings. They are joined into the
			// time label at the end of getView.
			dateFormat = android.text.format.DateFormat.getDateFormat(context);
			timeFormat = android.text.format.DateFormat.getTimeFormat(context);
			mLayout = layout;
			mLayoutInflater = LayoutInflater.from(mContext);
			res = context.getResources();
			// The three status drawables are loaded once and shared by all rows.
			msg_inbox = res.getDrawable(R.drawable.msg_inbox);
			msg_outbox_true = res.getDrawable(R.drawable.msg_outbox_true);
			msg_outbox_false = res.getDrawable(R.drawable.msg_outbox_false);
			imageLoader = new ImageLoader(activity.getApplicationContext());

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is bound only when the cursor can reach the requested position.
			if (mCursor.moveToPosition(position)) {
				ViewHolder viewHolder;
				if (convertView == null) {
					convertView = mLayoutInflater.inflate(mLayout, null);
					// Creates a ViewHolder and store references to the
					// children views
					viewHolder = new ViewHolder();
					viewHolder.sender_delivery = (ImageView) convertView
							.findViewById(R.id.sender_delivery);
					viewHolder.text = (TextView) convertView
							.findViewById(R.id.text);
					viewHolder.text2 = (TextView) convertView
							.findViewById(R.id.text2);
					viewHolder.image = (ImageView) convertView
							.findViewById(R.id.image);
					viewHolder.time = (TextView) convertView
							.findViewById(R.id.time);
					convertView.setTag(viewHolder);
				} else {
					// Recycled views keep the visibility, text, tags and listeners of their
					// previous row. Each branch below therefore sets the image and text2
					// visibility again.
					viewHolder = (ViewHolder) convertView.getTag();
				}
				// Select layout background for message (sender/delivery)
				int sender = mCursor.getInt(mCursor.getColumnIndex("sender"));
				// Sender 0 gets the inbox icon and background. Any other sender gets the outbox
				// style, chosen by delivery_status: nonzero uses the "true" drawables and 0 the
				// "false" ones.
				if (sender == 0) {
					viewHolder.sender_delivery.setImageDrawable(msg_inbox);
					convertView
							.setBackgroundResource(R.drawable.message_shape_inbox_selector);
				} else {
					int delivery_st = mCursor.getInt(mCursor
							.getColumnIndex("delivery_status"));
					if (delivery_st != 0) {
						viewHolder.sender_delivery
								.setImageDrawable(msg_outbox_true);
						convertView
								.setBackgroundResource(R.drawable.message_shape_outbox_true_selector);
					} else {
						viewHolder.sender_delivery
								.setImageDrawable(msg_outbox_false);
						convertView
								.setBackgroundResource(R.drawable.message_shape_outbox_false_selector);
					}
				}
				int type_ms = mCursor.getInt(mCursor.getColumnIndex("type"));
				// Any type other than 0 and 2 is treated as an image message. The path is stored
				// as the view's tag so that the click handler reads the path of the row currently
				// shown, even after recycling.
				if ((type_ms != 0) && (type_ms != 2)) {
					viewHolder.image.setVisibility(View.VISIBLE);
					viewHolder.image.setTag(mCursor.getString(mCursor
							.getColumnIndex("image")));
					viewHolder.image
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(v.getContext(),
											W_fullscrimg.class);
									intent.putExtra("path", (String) v.getTag());
									startActivity(intent);
								}
							});
					imageLoader.DisplayImage(mCursor.getString(mCursor
							.getColumnIndex("image")), viewHolder.image);

					viewHolder.text2.setVisibility(View.GONE);
					// The caption shows the image name and its readable size, for example
					// "photo.jpg (1.5 Kb)" followed by a newline.
					viewHolder.text.setText(mCursor.getString(mCursor
							.getColumnIndex("image_name"))
							+ " ("
							+ readableFileSize(mCursor.getLong(mCursor
									.getColumnIndex("image_size")))
							+ ")\n");
				} else {
					String txt = mCursor.getString(mCursor
							.getColumnIndex("text"));
					if (type_ms == 2) {
						try {
							// Type 2 text is parsed as a JSON array. The first object's "n" and
							// "c" values fill the title and text lines, and the whole array is
							// passed to the map as the "route" extra.
							JSONArray jsonArray = new JSONArray(txt);
							if (jsonArray.length() > 0) {
								if (jsonArray.optJSONObject(0) != null) {
									JSONObject object = jsonArray
											.optJSONObject(0);
									String pos_txt = getString(R.string.title_c)
											+ " "
											+ object.optString("n")
											+ "\n"
											+ getString(R.string.text_c)
											+ " " + object.optString("c");

									viewHolder.text.setText(pos_txt);
									viewHolder.image.setImageBitmap(null);
									viewHolder.image.setVisibility(View.GONE);
									viewHolder.text2.setVisibility(View.VISIBLE);
									SpannableString content = new SpannableString(
											getString(R.string.show_on_map));
									content.setSpan(new UnderlineSpan(), 0,
											content.length(), 0);
									viewHolder.text2.setText(content);
									viewHolder.text2
											.setTag(jsonArray.toString());
									viewHolder.text2
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													Intent intent = new Intent(
															v.getContext(),
															W_map.class);
													intent.putExtra("route",
															(String) v.getTag());
													startActivity(intent);
												}
											});
								}
							}
						} catch (JSONException e) {
							// If parsing fails, the error is only printed and the row is left
							// without new text.
							e.printStackTrace();
						}

					} else {

						Pattern p = Pattern
								.compile("[^\\|]*\\|[^\\|]*\\|[^\\|]*\\|[^\\|]*");
						Matcher m = p.matcher(txt);
						boolean b = m.matches();
						if (b) {
							// split drops trailing empty fields. So "a|b||" gives 2 parts and is
							// padded to a, b, "-", "-". "a|||" gives 1 part and falls back to "0",
							// "0", "-", "-".
							String[] mas_txt = txt.split("\\|");
							if (mas_txt.length != 4) {
								int len = mas_txt.length;
								if ((len > 4) || (len < 2)) {
									mas_txt = new String[] { "0", "0", "-",
											"-" };
								} else {
									if (len == 3)
										mas_txt = new String[] { mas_txt[0],
												mas_txt[1], mas_txt[2], "-" };
									else if (len == 2)
										mas_txt = new String[] { mas_txt[0],
												mas_txt[1], "-", "-" };
								}
							}
							String pos_txt = getString(R.string.title_c) + " "
									+ mas_txt[2] + "\n"
									+ getString(R.string.text_c) + " "
									+ mas_txt[3];

							viewHolder.text.setText(pos_txt);
							viewHolder.image.setImageBitmap(null);
							viewHolder.image.setVisibility(View.GONE);
							viewHolder.text2.setVisibility(View.VISIBLE);
							SpannableString content = new SpannableString(
									getString(R.string.show_on_map));
							content.setSpan(new UnderlineSpan(), 0,
									content.length(), 0);
							viewHolder.text2.setText(content);
							// The four fields are joined with '#' for the click handler. The
							// handler opens the map only when splitting on '#' gives exactly four
							// parts, so a field containing '#' leaves the link inactive.
							viewHolder.text2.setTag(mas_txt[0] + "#"
									+ mas_txt[1] + "#" + mas_txt[2] + "#"
									+ mas_txt[3]);
							viewHolder.text2
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											String[] pos = ((String) v.getTag())
													.split("#");
											if (pos.length == 4) {
												Intent intent = new Intent(
														v.getContext(),
														W_map.class);
												intent.putExtra("position",
														(String) v.getTag());
												startActivity(intent);
											}
										}
									});
						} else {
							viewHolder.text.setText(txt);
							viewHolder.image.setImageBitmap(null);
							viewHolder.image.setVisibility(View.GONE);
							viewHolder.text2.setVisibility(View.GONE);
						}
					}
				}
				// The same time column is formatted twice and shown as date, then time.
				viewHolder.time.setText(dateFormat.format(new Date(mCursor
						.getLong(mCursor.getColumnIndex("time"))))
						+ " "
						+ timeFormat.format(new Date(mCursor.getLong(mCursor
								.getColumnIndex("time")))));
			}
			return convertView;
		}
	}

	// Holds references to the child views of a list item
	private final class ViewHolder {
		public TextView text2;
		public ImageView sender_delivery;
		public TextView text;
		public ImageView image;
		public TextView time;
	}

	// Updates the message with the same time, or inserts it if there is none
	protected boolean addMessage(int sender, String text, long time,
			boolean delivery_status, int type, String image,
			long delivery_time, String image_name, long image_size) {
		// Stays false when the provider call throws; the exception is only logged.
		boolean result = false;
		ContentResolver contentResolver = activity.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("sender", sender);
		values.put("text", text);
		values.put("time", time);
		values.put("delivery_status", delivery_status);
		values.put("type", type);
		values.put("image", image);
		values.put("delivery_time", delivery_time);
		values.put("image_name", image_name);
		values.put("image_size", image_size);

		// Time serves as the message key: a message with an existing time overwrites that row
		// instead of adding a new one.
		String where = "time = '" + time + "'";
		try {
			// update returns the number of changed rows. Only 0 leads to an insert, which counts
			// as success when the provider returns a non-null Uri.
			if (contentResolver.update(MessagesCP.CONTENT_URI, values, where,
					null) == 0)
				result = (contentResolver.insert(MessagesCP.CONTENT_URI,
						values) != null);
			else
				result = true;
		} catch (Exception ex) {
			W_log.d(ex);
		}

		return result;
	}
}
