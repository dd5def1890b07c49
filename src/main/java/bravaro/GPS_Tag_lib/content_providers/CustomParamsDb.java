/*
 * Stores custom parameters in SQLite as two tables: params holds one row per parameter, and
 * params_list holds its items, linked by param_id and ordered by numeric. A single shared helper
 * comes from getInstance. On creation the tables are seeded with one default parameter whose items
 * come from a string array. Reads rebuild ParamConfig objects with their item lists. updateParam
 * syncs a parameter's item list against the stored rows and then rewrites its own row, and
 * removeParamConfig deletes the items before the parameter.
 */
package bravaro.GPS_Tag_lib.content_providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import bravaro.GPS_Tag_lib.R;
import bravaro.GPS_Tag_lib.W_log;
import bravaro.GPS_Tag_lib.content_providers.base.ParamConfig;
import bravaro.GPS_Tag_lib.content_providers.base.ParamItem;

public class CustomParamsDb extends SQLiteOpenHelper {
	
	/**
	 * The context given on construction; through getInstance it is the context of the first
	 * caller, and it is used to load the default name and item strings.
	 */
	private final Context context;
	
	/* Database version */
	private static final int DATABASE_VERSION = 1;
	
	private static CustomParamsDb helper = null;
	
	/**
	 * Synchronized so concurrent first calls create only one helper; later calls ignore their
	 * context argument.
	 */
	public static synchronized CustomParamsDb getInstance(Context context) {
		if(null == helper) {
			helper = new CustomParamsDb(context);
		}
		return helper;
	}
	
	public CustomParamsDb(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}
	
	// database name
	private static final String DATABASE_NAME = "custom_params.db";
	
	//tables
    private static final String PARAMS_TABLE = "params";
    /**
     * Child table; each row points to its parent through param_id, and numeric keeps its position
     * within that parent.
     */
    private static final String PARAMS_LIST_TABLE = "params_list";
    
    public static final String KEY_ID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_TEXT = "text";
    public static final String KEY_IS_SENDING_ALWAYS = "is_sending_always";
    public static final String KEY_PARAMS_TO_SEND = "params_to_send";
    public static final String KEY_PARAM_ID = "param_id";
    public static final String KEY_NUMERIC = "numeric";
    public static final String KEY_LAST_SENT_PARAM_ID = "last_sent_ind";

	@Override
	public void onCreate(SQLiteDatabase database) {
	    // create tables
		String DATABASE_CREATE_PARAMS_TABLE = "CREATE TABLE " + PARAMS_TABLE + " (" +
	    		KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
	    		KEY_NAME + " TEXT, "+
	    		KEY_IS_SENDING_ALWAYS + " BOOLEAN, "+
	    		KEY_LAST_SENT_PARAM_ID + " INT, " +
	    		KEY_PARAMS_TO_SEND + " INT); ";
	    
	    String DATABASE_CREATE_PARAMS_LIST_TABLE = "CREATE TABLE " + PARAMS_LIST_TABLE + " (" +
	    		KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
	    		KEY_TEXT + " TEXT, "+
	    		KEY_PARAM_ID + " INT, " +
	    		KEY_NUMERIC + " INT); ";
	    
		// Android calls this once when the file is first created; the reset and upgrade paths
		// below call it again after dropping both tables.
		database.execSQL(DATABASE_CREATE_PARAMS_TABLE);
		database.execSQL(DATABASE_CREATE_PARAMS_LIST_TABLE);
		
		String defaultParamName = context.getString(R.string.state);
		ContentValues values = new ContentValues();
		values.put(KEY_IS_SENDING_ALWAYS, ParamConfig.DEFAULT_IS_SENDING_ALWAYS);
		values.put(KEY_PARAMS_TO_SEND, ParamConfig.DEFAULT_PARAMS_TO_SEND);
		values.put(KEY_NAME, defaultParamName);
		// The default parameter's new key becomes the param_id of every seeded item, so this
		// insert must come first.
		long primaryKeyValue = database.insert(PARAMS_TABLE, "null", values);
		
		String[] statesArray = context.getResources().getStringArray(R.array.test_statuses);
	    // Seeds one item per array entry with numeric equal to its index, e.g. a three-entry array
	    // gives numeric values 0, 1 and 2 under that one parent.
	    for (int i = 0; i < statesArray.length; i++) {
			values.clear();
			values.put(KEY_NUMERIC, i);
			values.put(KEY_TEXT, statesArray[i]);
			values.put(KEY_PARAM_ID, primaryKeyValue);
			database.insert(PARAMS_LIST_TABLE, "null", values);
		}
	}
	
	/**
	 * Drops both tables and seeds them again, so every stored parameter is lost and only the
	 * default one remains.
	 */
	public void resetCustomParamsDb() {
		W_log.d("Resetting database, which will destroy all old data and create default");
		SQLiteDatabase database = this.getWritableDatabase();
		database.execSQL("DROP TABLE IF EXISTS " + PARAMS_TABLE);
		database.execSQL("DROP TABLE IF EXISTS " + PARAMS_LIST_TABLE);
		onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		W_log.d("Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + PARAMS_TABLE);
		database.execSQL("DROP TABLE IF EXISTS " + PARAMS_LIST_TABLE);
		onCreate(database);
	}
	
	/**
	 * Reads one params row into a ParamConfig and loads its items with a separate query, so
	 * building a list of n parameters runs n extra queries.
	 */
	private ParamConfig paramConfigFromCursor(Cursor cursor) {
		long id = cursor.getLong(cursor.getColumnIndex(CustomParamsDb.KEY_ID));
		ParamConfig paramConfig = new ParamConfig(id);
		// The byte cast keeps only the low 8 bits, e.g. a stored 200 reads back as -56.
		paramConfig.setParamsToSend((byte)cursor.getInt(cursor.getColumnIndex(CustomParamsDb.KEY_PARAMS_TO_SEND)));
		// Booleans are stored as integers; any nonzero value reads as true.
		paramConfig.setSendingAlways(cursor.getInt(cursor.getColumnIndex(CustomParamsDb.KEY_IS_SENDING_ALWAYS)) != 0 ? true : false);
		paramConfig.setName(cursor.getString(cursor.getColumnIndex(CustomParamsDb.KEY_NAME)));
		paramConfig.setParamsList(getParamsList(paramConfig.getId()));
		paramConfig.setLastSentParamId(cursor.getLong(cursor.getColumnIndex(CustomParamsDb.KEY_LAST_SENT_PARAM_ID)));
		return paramConfig;
	}
	
	private List<ParamItem> getParamsList(long id) {
		SQLiteDatabase database = this.getReadableDatabase();
		// Ordering by numeric returns the items in the positions saved by updateParamsList or
		// onCreate.
		Cursor cursor =  database.query(PARAMS_LIST_TABLE, new String[] {KEY_ID, KEY_TEXT, KEY_PARAM_ID, KEY_NUMERIC}, KEY_PARAM_ID + "=?", new String[]{ String.valueOf(id)}, null, null, KEY_NUMERIC, null);
		try {
			List<ParamItem> paramsList = new ArrayList<ParamItem>();
			while(cursor.moveToNext()) {
				ParamItem paramItem = new ParamItem(cursor.getLong(cursor.getColumnIndex(CustomParamsDb.KEY_ID)));
				paramItem.setText(cursor.getString(cursor.getColumnIndex(CustomParamsDb.KEY_TEXT)));
				paramsList.add(paramItem);
			}
			return paramsList;
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Returns a ParamConfig with only its id and name set; SQLite's insert yields -1 as the id
	 * when the row cannot be written.
	 */
	public ParamConfig addNewParam(String paramName) {
		ContentValues values = new ContentValues();
		values.put(KEY_IS_SENDING_ALWAYS, ParamConfig.DEFAULT_IS_SENDING_ALWAYS);
		values.put(KEY_PARAMS_TO_SEND, ParamConfig.DEFAULT_PARAMS_TO_SEND);
		values.put(KEY_LAST_SENT_PARAM_ID, ParamConfig.DEFAULT_LAST_SENT_PARAM_ID);
		values.put(KEY_NAME, paramName);
		long primaryKeyValue = getWritableDatabase().insert(PARAMS_TABLE, "null", values);
		ParamConfig paramConfig = new ParamConfig(primaryKeyValue);
		paramConfig.setName(paramName);
		return paramConfig;
	}
	
	public List<ParamConfig> getParamsConfigList() {
		SQLiteDatabase database = this.getReadableDatabase();
		// Sorting by id lists parameters in insertion order, since ids autoincrement.
		Cursor cursor = database.query(PARAMS_TABLE, new String[] {KEY_ID, KEY_NAME, KEY_IS_SENDING_ALWAYS, KEY_PARAMS_TO_SEND, KEY_LAST_SENT_PARAM_ID}, null, null, null , null, KEY_ID, null );
		try {
			List<ParamConfig> paramsConfigList = new ArrayList<ParamConfig>();
			
			while(cursor.moveToNext()) {
				ParamConfig paramConfig = paramConfigFromCursor(cursor);
				paramsConfigList.add(paramConfig);
			}
			return paramsConfigList;
		} finally {
			cursor.close();
		}
	}
	
	public boolean removeParamConfig(long id) {
		// Items go first so none is left pointing to a deleted parent; the result reports only
		// whether exactly one parent row was removed.
		getWritableDatabase().delete(PARAMS_LIST_TABLE, KEY_PARAM_ID + "=?", new String[] {String.valueOf(id)});
		boolean isDeleted = getWritableDatabase().delete(PARAMS_TABLE, KEY_ID + "=?", new String[] {String.valueOf(id)}) == 1;
		return isDeleted;
	}
	
	/**
	 * Writes the items before the parameter row; true means exactly one params row matched the id.
	 */
	public boolean updateParam(ParamConfig paramConfig) {
		updateParamsList(paramConfig.getParamsList(), paramConfig.getId());
		ContentValues values = new ContentValues();
		values.put(KEY_ID, paramConfig.getId());
		values.put(KEY_NAME, paramConfig.getName());
		values.put(KEY_PARAMS_TO_SEND, paramConfig.getParamsToSend());
		values.put(KEY_IS_SENDING_ALWAYS, paramConfig.isSendingAlways());
		values.put(KEY_LAST_SENT_PARAM_ID, paramConfig.getLastSentParamId());
		boolean isOneEntryUpdated = getWritableDatabase().update(PARAMS_TABLE, values, KEY_ID + "=?", new String[] {String.valueOf(paramConfig.getId())}) == 1;
		return isOneEntryUpdated;
	}

	/**
	 * Syncs the stored items with the given list in two passes. First, stored rows whose item is
	 * not contained in the list, judged by ParamItem equality, are deleted. Then every list item
	 * is updated by id with its new position, or inserted if no row matched.
	 */
	private void updateParamsList(List<ParamItem> paramsList, long paramId) {
		ContentValues values = new ContentValues();
		SQLiteDatabase database = this.getWritableDatabase();
		
		List<ParamItem> databaseParamsList = getParamsList(paramId);
		for(ParamItem paramItem :databaseParamsList) {
			if(!paramsList.contains(paramItem)) {
				database.delete(PARAMS_LIST_TABLE, KEY_ID + "=?", new String[] {String.valueOf(paramItem.getId())});
			}
		}
		
		// Rewrites numeric for every item, so reordering the list reorders the stored items as
		// well.
		for (int i = 0; i < paramsList.size(); i++) {
			ParamItem paramItem = paramsList.get(i);
			values.clear();
			values.put(KEY_NUMERIC, i);
			values.put(KEY_TEXT, paramItem.getText());
			values.put(KEY_PARAM_ID, paramId);
			boolean isNothingUpdated = database.update(PARAMS_LIST_TABLE, values, KEY_ID + "=?", new String[] {String.valueOf(paramItem.getId())}) == 0;
			// An update that matched no row means the item is not stored yet, e.g. one added
			// through the adapter. Given a list of a stored item with id 5 and a new item, row 5
			// is updated with numeric 0 and the new item is inserted with numeric 1.
			if(isNothingUpdated) {
				database.insert(PARAMS_LIST_TABLE, "null", values);
			}
		}
	}

}
