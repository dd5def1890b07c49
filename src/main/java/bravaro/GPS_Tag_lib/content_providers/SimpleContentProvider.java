/*
 * Stores key/value text rows in one SQLite file, with one table per TagSharedPrefs.Type, and maps
 * each incoming URI to its table by the last path segment. updateUris must run once the package is
 * known, before callers use the two URIs. Unlike MessagesCP, it sends no change notifications, and
 * queries return rows in whatever order the caller asks for.
 */
package bravaro.GPS_Tag_lib.content_providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Locale;

import bravaro.GPS_Tag_lib.TagApplication;

/**
 * Key/value store behind TagSharedPrefs. Each TagSharedPrefs.Type has its own table ("settings",
 * "statistics") of KEY_KEY / KEY_VALUE text columns, reached by the URI whose last path segment
 * is the table name. Values are kept as text; an insert replaces the row with the same key.
 */
public class SimpleContentProvider extends ContentProvider {

	public static final String KEY_KEY = "key";
	public static final String KEY_VALUE = "value";

	/** Built by updateUris from TagApplication.APPLICATION_PACKAGE, null until then. */
	public static Uri SETTINGS_URI;
	public static Uri STATISTICS_URI;

	private static final String DATABASE_NAME = "simple_prefs.db";
	private static final int DATABASE_VERSION = 1;

	private SQLiteOpenHelper helper;

	public static void updateUris() {
		String base = "content://" + TagApplication.APPLICATION_PACKAGE + ".SimpleContentProvider/";
		// The path is the lower-case type name, for example SETTINGS gives .../settings;
		// table(uri) reverses this.
		SETTINGS_URI = Uri.parse(base + tableName(TagSharedPrefs.Type.SETTINGS));
		STATISTICS_URI = Uri.parse(base + tableName(TagSharedPrefs.Type.STATISTICS));
	}

	private static String tableName(TagSharedPrefs.Type type) {
		return type.name().toLowerCase(Locale.US);
	}

	/**
	 * The table of the URI; valueOf throws IllegalArgumentException for a path that names no
	 * type, so only the two table names reach the SQL.
	 */
	private static String table(Uri uri) {
		return tableName(TagSharedPrefs.Type.valueOf(uri.getLastPathSegment().toUpperCase(Locale.US)));
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase database) {
				for (TagSharedPrefs.Type type : TagSharedPrefs.Type.values()) {
					// One table per enum constant, with key as primary key, so each key holds at
					// most one row.
					database.execSQL("CREATE TABLE " + tableName(type) + " (" + KEY_KEY
							+ " TEXT PRIMARY KEY, " + KEY_VALUE + " TEXT);");
				}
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
		return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// CONFLICT_REPLACE turns an insert with an existing key into a replacement of that row,
		// which is how a value gets overwritten.
		helper.getWritableDatabase().insertWithOnConflict(table(uri), null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		// The returned URI is the table URI plus the key, for example .../settings/unit_id.
		return Uri.withAppendedPath(uri, values.getAsString(KEY_KEY));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Update and delete pass the selection straight to SQLite and return the row count; the
		// table still comes only from table(uri).
		return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// A URI naming no type throws here too, as in every other method.
		return "vnd.android.cursor.dir/vnd." + TagApplication.APPLICATION_PACKAGE + "." + table(uri);
	}
}
