package bravaro.GPS_Tag_lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Queue of messages in a local SQLite table. Each public method opens and closes its own
 * connection, so no connection is held between calls.
 */
public class W_black_box {
	// The index (key) column name for use in where clauses.
	public static final String KEY_ROWID = "_id";
	// The name of each column in the database.
	public static final String KEY_TIME ="time";
	public static final String KEY_TYPE ="type";
	public static final String KEY_MESSAGE ="message";
	// SQL Statement to create a new database.
	private static final String CREATE_TABLE_MSG = "CREATE TABLE msg(_id INTEGER PRIMARY KEY AUTOINCREMENT, time TEXT, type TEXT, message TEXT);";
	private static final String TABLE_MSG = "msg";
	// Variable to hold the database instance
	private SQLiteDatabase Db;
	// Database open/upgrade helper
	private Database base;
	private static final String DB_NAME = "messages";
    private static final int DB_VERSION = 1;  
	private final Context context;  
	
	public W_black_box(Context _context) {
		this.context = _context;
	}
	
    
	// Open the database connection.
	private void Open_database()  {
		 base = new Database(context);
		 Db = base.getWritableDatabase();
	 }

	// Close the database connection.
	private void Close_database() {
		Db.close();
		base.close();
	 }
	
    /**
     * Returns the row ids in input order. SQLiteDatabase.insert gives -1 for a row that failed. An
     * empty list gives an empty array.
     */
    public long[] Add_messages(ArrayList<W_message> msgs) {
		// Open the database.
		Open_database();
	
		// Insert one row per message.
		long[] res =new long[msgs.size()];	
		for (int i=0;i<msgs.size();i++)
		{
			ContentValues val_msg = new ContentValues();   
			val_msg.put(KEY_TYPE, msgs.get(i).getType());
			// The time is stored as the text of the long, e.g. 1500 becomes "1500". Get_messages
			// reads it back with getLong.
			val_msg.put(KEY_TIME, String.valueOf(msgs.get(i).getTime()));  
			val_msg.put(KEY_MESSAGE, msgs.get(i).getMsg());
			res[i] = Db.insert(TABLE_MSG, null, val_msg);
		}		
		
		Close_database();
		return res;
	}
	
	public long Get_msgs_col() {
		Open_database();
		long res = DatabaseUtils.queryNumEntries(Db, TABLE_MSG);
		Close_database();
		return res;
	}

    // Reads up to col messages and removes them from the database.
    public ArrayList<W_message> Get_messages(long col) {
		// Open the database.
		Open_database();
    	// Zero or a negative count returns null, not an empty list, so callers must handle null.
    	if (col<=0) {
    		Close_database();
    		return null;
    	}
		// Caps the count at the number of stored rows. For example, asking for 50 with 12 stored
		// reads 12.
		if (col>DatabaseUtils.queryNumEntries(Db, TABLE_MSG))col=DatabaseUtils.queryNumEntries(Db, TABLE_MSG);
		// No ORDER BY is given, so SQLite decides which rows come back.
		Cursor mCursor = Db.query(true, TABLE_MSG, new String[] {KEY_ROWID,
				KEY_TIME, KEY_TYPE, KEY_MESSAGE}, null,
				null, null, null, null, String.valueOf(col));

		ArrayList<W_message> array = new ArrayList<W_message>();


		W_message msg;
		String id;
		mCursor.moveToFirst();
		for (int i=0;i<mCursor.getCount();i++)
		{
			
			id = mCursor.getString(0);
			msg = new W_message(mCursor.getLong(1), mCursor.getString(2),
			mCursor.getString(3));	
			array.add(msg);
			mCursor.moveToNext();
			// Each row is deleted right after it is read, so this method returns a message at most
			// once.
			Db.delete(TABLE_MSG, KEY_ROWID + "=" + id, null);
		}
		mCursor.close();

		
		
		Close_database();
		return array;
	}
	
	
	// Database helper class.
	private class Database extends SQLiteOpenHelper
	 {
		Database(Context _context) 
		 {
			super(_context, DB_NAME, null, DB_VERSION);
		 }
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			/* Create a table to hold messages. */
			db.execSQL(CREATE_TABLE_MSG);
		 }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops the table, so any messages still queued are lost.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_MSG);
			onCreate(db);
		 }
	 }
		
}
