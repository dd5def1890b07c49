/*
 * Serves one SQLite table through a ContentProvider whatever the URI path is: every query, insert,
 * update and delete acts on the messages table. The URI is used only for change notifications and
 * to build the returned row URI. CONTENT_URI must be built by refreshUris before callers can use
 * it. The helper opens the database file on the first read or write, not in onCreate.
 */
package bravaro.GPS_Tag_lib.content_providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import bravaro.GPS_Tag_lib.TagApplication;

/**
 * Provider of the "messages" table: sent and received texts, position and route messages and
 * images. sender is 0 for incoming and 1 for outgoing; type is 0 text, 1 image, 2 route;
 * delivery_status is stored as 0/1. Rows come ordered by time unless a sort order is given, and
 * every change notifies CONTENT_URI so the message list reloads.
 */
public class MessagesCP extends ContentProvider {

	/** Built by refreshUris from TagApplication.APPLICATION_PACKAGE, null until then. */
	public static Uri CONTENT_URI;

	private static final String DATABASE_NAME = "messages.db";
	private static final int DATABASE_VERSION = 1;
	private static final String MESSAGES_TABLE = "messages";

	/**
	 * Created in onCreate; the database file and its table are made on first use.
	 */
	private SQLiteOpenHelper helper;

	public static void refreshUris() {
		CONTENT_URI = Uri.parse("content://" + TagApplication.APPLICATION_PACKAGE + ".MessagesCP/"
				+ MESSAGES_TABLE);
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase database) {
				// AUTOINCREMENT keeps the ids of deleted rows from being reused, so a row URI
				// never comes to point at a later message.
				database.execSQL("CREATE TABLE " + MESSAGES_TABLE + " ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "sender INTEGER, "
						+ "text TEXT, "
						+ "time INTEGER, "
						+ "delivery_status INTEGER, "
						+ "type INTEGER, "
						+ "image TEXT, "
						+ "delivery_time INTEGER, "
						+ "image_name TEXT, "
						+ "image_size INTEGER);");
			}

			@Override
			public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
				// Only version 1 exists.
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor cursor = helper.getReadableDatabase().query(MESSAGES_TABLE, projection, selection,
				selectionArgs, null, null, sortOrder == null ? "time" : sortOrder);
		// Registering the URI lets this cursor see the notifyChange calls made by the writes
		// below.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(MESSAGES_TABLE, null, values);
		// A failed insert returns null and notifies no one; otherwise the new id is appended, for
		// example .../messages/42.
		if (id == -1) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(MESSAGES_TABLE, values, selection,
				selectionArgs);
		// Notifies only when rows actually changed, so an update that matches nothing wakes no
		// observer.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(MESSAGES_TABLE, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// The same directory type is given for every URI, including the row URIs that insert
		// returns.
		return "vnd.android.cursor.dir/vnd." + TagApplication.APPLICATION_PACKAGE + "."
				+ MESSAGES_TABLE;
	}
}
