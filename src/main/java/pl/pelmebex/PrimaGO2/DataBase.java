/*
 * Keeps a local SQLite record of devices, one row per device in a single table, where each row can
 * be found by a unique device name or by a unique hardware id string. One shared instance,
 * obtained from getInstance, opens the database once through the inner SQLiteOpenHelper and keeps
 * one writable handle until close clears it. Each public setter or getter names one column and
 * hands it, with the key column, to one of four generic helpers that run a parameterised UPDATE or
 * SELECT. A row must first be created by addDev, because every setter only updates rows that
 * already exist. Exceptions caught in the helpers are logged and become -1, 0 or null results
 * instead of being thrown.
 */
package pl.pelmebex.PrimaGO2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Instances come only from getInstance because the constructor is private, and every method works
 * through the single mDb handle opened there.
 */
public class DataBase {
	
	/**
	 * One log tag shared by every message this class writes, so all of its output can be filtered
	 * together.
	 */
	private final static String TAG = "devlog";
	
	/**
	 * Column and table names used both by the CREATE statement in DBHelper and by every query, so
	 * renaming a value here renames the column for new databases but not for ones already on disk
	 * unless DATABASE_VERSION also changes.
	 */
	private class TableDef {
		
		public final static String DEV_TABLE = "devTable";
		
		/**
		 * Declared integer PRIMARY KEY, so SQLite fills it in on insert; addRow never sets it.
		 */
		public final static String COL_ID = "_id";
		/**
		 * Declared text UNIQUE; rows inserted by addRow start with NULL here, and SQLite lets
		 * several rows hold NULL under a UNIQUE column, so unassigned devices do not clash with
		 * each other.
		 */
		public final static String COL_HWID = "hwId";
		/**
		 * Declared text UNIQUE, and it is the only column addRow writes, so a second device with
		 * the same name fails at insert.
		 */
		public final static String COL_DEV_NAME = "devName";
		/**
		 * Four integer partition states, written by setPartStateN by hardware id or setPartStateNN
		 * by name, and read back as 0 when the row is missing.
		 */
		public final static String COL_PART_STATE_1 = "partState1";
		public final static String COL_PART_STATE_2 = "partState2";
		public final static String COL_PART_STATE_3 = "partState3";
		public final static String COL_PART_STATE_4 = "partState4";
		/**
		 * Sixteen integer output states; only the first four have name-keyed accessors further
		 * down.
		 */
		public final static String COL_OUT_STATE_1 = "outState1";
		public final static String COL_OUT_STATE_2 = "outState2";
		public final static String COL_OUT_STATE_3 = "outState3";
		public final static String COL_OUT_STATE_4 = "outState4";
		public final static String COL_OUT_STATE_5 = "outState5";
		public final static String COL_OUT_STATE_6 = "outState6";
		public final static String COL_OUT_STATE_7 = "outState7";
		public final static String COL_OUT_STATE_8 = "outState8";
		public final static String COL_OUT_STATE_9 = "outState9";
		public final static String COL_OUT_STATE_10 = "outState10";
		public final static String COL_OUT_STATE_11 = "outState11";
		public final static String COL_OUT_STATE_12 = "outState12";
		public final static String COL_OUT_STATE_13 = "outState13";
		public final static String COL_OUT_STATE_14 = "outState14";
		public final static String COL_OUT_STATE_15 = "outState15";
		public final static String COL_OUT_STATE_16 = "outState16";
		/**
		 * Integer index kept per device; read and written by getMenuPartIndex, setMenuPartIndex
		 * and their name-keyed forms.
		 */
		public final static String COL_MENU_PARTITION_INDEX = "menuPartIndex";
		/**
		 * Four text partition names, stored only by hardware id but readable by either key.
		 */
		public final static String COL_PART_NAME_1 = "partName1";
		public final static String COL_PART_NAME_2 = "partName2";
		public final static String COL_PART_NAME_3 = "partName3";
		public final static String COL_PART_NAME_4 = "partName4";
		
		/**
		 * Sixteen output name columns, filled together by addDev and read together by
		 * getOutNameList.
		 */
		public final static String COL_OUTPUT_NAME_1 = "outputName1";
		public final static String COL_OUTPUT_NAME_2 = "outputName2";
		public final static String COL_OUTPUT_NAME_3 = "outputName3";
		public final static String COL_OUTPUT_NAME_4 = "outputName4";
		public final static String COL_OUTPUT_NAME_5 = "outputName5";
		public final static String COL_OUTPUT_NAME_6 = "outputName6";
		public final static String COL_OUTPUT_NAME_7 = "outputName7";
		public final static String COL_OUTPUT_NAME_8 = "outputName8";
		public final static String COL_OUTPUT_NAME_9 = "outputName9";
		public final static String COL_OUTPUT_NAME_10 = "outputName10";
		public final static String COL_OUTPUT_NAME_11 = "outputName11";
		public final static String COL_OUTPUT_NAME_12 = "outputName12";
		public final static String COL_OUTPUT_NAME_13 = "outputName13";
		public final static String COL_OUTPUT_NAME_14 = "outputName14";
		public final static String COL_OUTPUT_NAME_15 = "outputName15";
		public final static String COL_OUTPUT_NAME_16 = "outputName16";
		
		/**
		 * Integer column written and read only through setOutNameFromDev and getOutNameFromDev.
		 */
		public final static String COL_OUTPUT_NAME_FROM_DEV = "outputNameFromDev";
		
		/**
		 * Text state plus a companion integer written by setStateTlv and setStateTlvN as seconds
		 * since the epoch, just before the text itself.
		 */
		public final static String COL_TLV_STATE = "stateTlv";
		public final static String COL_TLV_STATE_TIMESTAMP = "stateTlvTimestamp";
		/**
		 * Integer mask, first set by addDev and later by setPushMask.
		 */
		public final static String COL_PUSH_MASK = "pushMask";
		
		/**
		 * Version text and two integers, set and read separately by hardware id or name.
		 */
		public final static String COL_VERSION_STR = "versionStr";
		public final static String COL_VERSION_DISTR = "distr";
		public final static String COL_VERSION_VARID = "varId";
		
	}

    /**
     * Context passed to the helper; kept from the first getInstance call only.
     */
    private Context mContext;
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which drops
	 * the table and every stored device.
	 */
	private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "primago2.db";
    /**
     * Owns the database file; closing it in close() invalidates mDb as well.
     */
    private DBHelper mDbHelper;
    /**
     * Opened once in the constructor and reused by every query and update.
     */
    private SQLiteDatabase mDb;
    
    private DataBase(Context appContext) {
        mContext = appContext;
        mDbHelper = new DBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening writable here runs onCreate on a fresh file, or onUpgrade when the stored
        // version is lower, before any query can run.
        mDb = mDbHelper.getWritableDatabase();
    }
    
    /**
     * Holds the shared instance; set to null by close() so the next getInstance opens a new
     * connection.
     */
    private static DataBase INSTANCE;
    
    /**
     * Synchronized so two threads calling at once cannot both see null and open two helpers; the
     * context passed in after the first call is ignored.
     */
    public static synchronized DataBase getInstance(Context context) {
    	Log.v(TAG, GlobalDef.At());
    	if (INSTANCE == null) {
    		INSTANCE = new DataBase(context);
    	}
		return INSTANCE;
    }
    
    /**
     * After this, any caller still holding the old instance has a closed mDb, so it must call
     * getInstance again.
     */
    public void close() {
    	Log.v(TAG, GlobalDef.At());
    	mDbHelper.close();
    	
    	// Clearing the field here is what lets getInstance build a fresh instance afterwards.
    	INSTANCE = null;
    }
    
    /***********************************************************
     * CREATE DATABASE
     */

    private class DBHelper extends SQLiteOpenHelper {
    	
    	/**
    	 * One table with text keys, integer states and text names; the UNIQUE constraints on hwId
    	 * and devName are what make both lookups return at most one row.
    	 */
    	private final static String TABLE_DEV_CREATE =
            "CREATE TABLE " + TableDef.DEV_TABLE + " ("
            + TableDef.COL_ID + " integer PRIMARY KEY, "
            + TableDef.COL_HWID + " text UNIQUE, "
            + TableDef.COL_DEV_NAME + " text UNIQUE, "
            + TableDef.COL_PART_STATE_1 + " integer, "
            + TableDef.COL_PART_STATE_2 + " integer, "
            + TableDef.COL_PART_STATE_3 + " integer, "
            + TableDef.COL_PART_STATE_4 + " integer, "
            + TableDef.COL_OUT_STATE_1 + " integer, "
            + TableDef.COL_OUT_STATE_2 + " integer, "
            + TableDef.COL_OUT_STATE_3 + " integer, "
            + TableDef.COL_OUT_STATE_4 + " integer, "
            + TableDef.COL_OUT_STATE_5 + " integer, "
            + TableDef.COL_OUT_STATE_6 + " integer, "
            + TableDef.COL_OUT_STATE_7 + " integer, "
            + TableDef.COL_OUT_STATE_8 + " integer, "
            + TableDef.COL_OUT_STATE_9 + " integer, "
            + TableDef.COL_OUT_STATE_10 + " integer, "
            + TableDef.COL_OUT_STATE_11 + " integer, "
            + TableDef.COL_OUT_STATE_12 + " integer, "
            + TableDef.COL_OUT_STATE_13 + " integer, "
            + TableDef.COL_OUT_STATE_14 + " integer, "
            + TableDef.COL_OUT_STATE_15 + " integer, "
            + TableDef.COL_OUT_STATE_16 + " integer, "
            + TableDef.COL_MENU_PARTITION_INDEX + " integer, "
            + TableDef.COL_PART_NAME_1 + " text, "
            + TableDef.COL_PART_NAME_2 + " text, "
            + TableDef.COL_PART_NAME_3 + " text, "
            + TableDef.COL_PART_NAME_4 + " text, "
            
            + TableDef.COL_OUTPUT_NAME_1 + " text, "
            + TableDef.COL_OUTPUT_NAME_2 + " text, "
            + TableDef.COL_OUTPUT_NAME_3 + " text, "
            + TableDef.COL_OUTPUT_NAME_4 + " text, "
            + TableDef.COL_OUTPUT_NAME_5 + " text, "
            + TableDef.COL_OUTPUT_NAME_6 + " text, "
            + TableDef.COL_OUTPUT_NAME_7 + " text, "
            + TableDef.COL_OUTPUT_NAME_8 + " text, "
            + TableDef.COL_OUTPUT_NAME_9 + " text, "
            + TableDef.COL_OUTPUT_NAME_10 + " text, "
            + TableDef.COL_OUTPUT_NAME_11 + " text, "
            + TableDef.COL_OUTPUT_NAME_12 + " text, "
            + TableDef.COL_OUTPUT_NAME_13 + " text, "
            + TableDef.COL_OUTPUT_NAME_14 + " text, "
            + TableDef.COL_OUTPUT_NAME_15 + " text, "
            + TableDef.COL_OUTPUT_NAME_16 + " text, "
            
            + TableDef.COL_OUTPUT_NAME_FROM_DEV + " integer, "
            + TableDef.COL_TLV_STATE + " text, "
            + TableDef.COL_TLV_STATE_TIMESTAMP + " integer, "
            + TableDef.COL_PUSH_MASK + " integer, "
            + TableDef.COL_VERSION_STR + " text, "
            + TableDef.COL_VERSION_DISTR + " integer, "
            + TableDef.COL_VERSION_VARID + " integer"
            + ");";

		/**
		 * Passes the name, factory and version straight to SQLiteOpenHelper, which decides between
		 * onCreate and onUpgrade from the stored version.
		 */
		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs once per new database file, called by SQLiteOpenHelper from
			// getWritableDatabase.
			db.execSQL(TABLE_DEV_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Whatever the old and new versions, the table is dropped rather than migrated, so all
			// device rows are lost on upgrade.
			db.execSQL("DROP TABLE IF EXISTS " + TableDef.DEV_TABLE);
            // Rebuilds the empty table with the current schema after the drop.
            onCreate(db);
		}
    	
    }
    
    /***********************************************************
     * ROW OPERATIONS
     */
    
    private List<String> getDevTableStrByName()  {
    	Log.v(TAG, GlobalDef.At());
		Cursor cursor;
		List<String> strList = new ArrayList<String>();
		// Sorted by name ascending, so the list returned by getDevList comes out alphabetical, for
		// example "Garage" before "House".
		String queryStr = "SELECT " + TableDef.COL_DEV_NAME + " FROM " + TableDef.DEV_TABLE +
				" ORDER BY " + TableDef.COL_DEV_NAME + " ASC";
		try {
			// A null selection-argument array is fine because the query has no placeholders.
			cursor = mDb.rawQuery(queryStr, null);
			
			// moveToFirst is false on an empty table, so no rows gives an empty list, not null.
			if (cursor.moveToFirst()) {
				do {
					strList.add(cursor.getString(0));
				} while(cursor.moveToNext());
			}
			// Inside the try, so the cursor is closed only when no exception occurred while
			// reading.
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception : " + e.getClass() + ", " + e.getMessage());
			e.printStackTrace();
		}
		// On an exception the list holds whatever rows were read before it, possibly none.
		return strList;
	}
	
	/**
	 * Writes one text value into COLUMN of the row whose SEARCH_COLUMN equals searchKey; the
	 * column names are joined into SQL as text while the key is bound through the placeholder.
	 */
	private int updateParamStringByParam(String SEARCH_COLUMN, String searchKey, String COLUMN, String str) {
		Log.v(TAG, GlobalDef.At());
		int ret = 0;
		
		ContentValues value = new ContentValues();
		try {
			value.put(COLUMN, str);
			// The count returned by update is not checked, so a key that matches no row still
			// returns 0; only an exception, such as a UNIQUE clash when writing hwId or devName,
			// gives -1.
			mDb.update(TableDef.DEV_TABLE, value, 
					SEARCH_COLUMN + "=?", new String[]{"" + searchKey});
		} catch (Exception e) {
			// -1 is the only failure signal callers like addDev test for.
			ret = -1;
			Log.e(TAG, "Exception : " + e.getClass() + ", " + e.getMessage());
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Same as the string form but stores an int; for example setOutState3 with value 1 runs UPDATE
	 * devTable SET outState3=1 WHERE hwId=?.
	 */
	private int updateParamIntByParam(String SEARCH_COLUMN, String searchKey, String COLUMN, int intVal) {
		Log.v(TAG, GlobalDef.At());
		int ret = 0;
		
		ContentValues value = new ContentValues();
		try {
			value.put(COLUMN, intVal);
			// Prefixing with "" turns a null key into the text "null", so a null key searches for
			// that literal string rather than for NULL.
			mDb.update(TableDef.DEV_TABLE, value, 
					SEARCH_COLUMN + "=?", new String[]{"" + searchKey});
		} catch (Exception e) {
			ret = -1;
			Log.e(TAG, "Exception : " + e.getClass() + ", " + e.getMessage());
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Returns the text in COLUMN for the row matching searchKey, or null when no row matches, the
	 * column is NULL or the query throws.
	 */
	private String getParamStringByParam(String SEARCH_COLUMN, String searchKey, String COLUMN) {
		String strVal = null;
		
		try {
			// Only the first row is read; the UNIQUE constraints on hwId and devName keep any
			// match to a single row.
			String queryStr = "SELECT " + COLUMN + " FROM " + TableDef.DEV_TABLE +
					" WHERE " + SEARCH_COLUMN + "=?";
			Cursor cursor = mDb.rawQuery(queryStr, new String[]{"" + searchKey});
			
			// False when no row matches, leaving strVal null.
			if(cursor.moveToFirst()) {
				Log.v(TAG, GlobalDef.At());
				strVal = cursor.getString(0);
			}
			
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception : " + e.getClass() + ", " + e.getMessage());
			e.printStackTrace();
		}
		
		Log.v(TAG, "[" + GlobalDef.At() + "] return " + COLUMN + " = '" + strVal + "'");
		
		return strVal;
	}
	
	/**
	 * Returns the int in COLUMN for the matching row, or 0 when no row matches or the query
	 * throws, so a stored 0 and a missing device look the same to callers.
	 */
	private int getParamIntByParam(String SEARCH_COLUMN, String searchKey, String COLUMN) {
		int intVal = 0;
		
		try {
			String queryStr = "SELECT " + COLUMN + " FROM " + TableDef.DEV_TABLE +
					" WHERE " + SEARCH_COLUMN + "=?";
			Cursor cursor = mDb.rawQuery(queryStr, new String[]{"" + searchKey});
			
			if(cursor.moveToFirst()) {
				intVal = cursor.getInt(0);
			} else {
				// Resets to 0 for the no-row case, matching the default the catch path also
				// leaves.
				intVal = 0;
			}
			
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception : " + e.getClass() + ", " + e.getMessage());
			e.printStackTrace();
		}
		
		// Logs in hex, so a stored 255 appears as 0xff.
		Log.v(TAG, GlobalDef.At() + " " + String.format("return %s = 0x%x", COLUMN, intVal));
		
		return intVal;
	}

	/**
	 * Inserts a row holding only devName and returns 0, or -1 when the insert throws, for example
	 * on a duplicate name.
	 */
	private int addRow(String devName) {
		Log.v(TAG, GlobalDef.At());
		int check = 0;
		
        ContentValues value = new ContentValues();
        // The insert runs inside a transaction that is ended here whatever the outcome.
        mDb.beginTransaction();
        try {

    		value.put(TableDef.COL_DEV_NAME, devName);
    		// insertOrThrow raises the constraint error instead of returning -1, which is what
    		// sends a duplicate name into the catch.
    		mDb.insertOrThrow(TableDef.DEV_TABLE, null, value);	
        	
        } catch (Exception e) {
        	Log.e(TAG, "Exception at addRow : " + e.getClass() + ", " + e.getMessage());
        	e.printStackTrace();
        	check = -1;
        } 		
        // Marked successful in both paths; when the insert failed nothing was written, so
        // committing leaves the table unchanged and the -1 carries the failure.
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
        return check;
	}
	
	/**
	 * Deletes the row whose devName matches; a name with no row is not an error and still returns
	 * 0.
	 */
	private int rmRow(String devName) {
		Log.v(TAG, GlobalDef.At());
		int res = 0;
        try {
        	String raw_sql = "DELETE FROM  " + TableDef.DEV_TABLE + " WHERE " +
        			TableDef.COL_DEV_NAME + "=?";
        	// The name is bound as a parameter, so quotes in it cannot alter the statement.
        	mDb.execSQL(raw_sql, new Object[]{"" + devName});
			
		} catch (Exception e) {
			res = -1;
			Log.e(TAG, "Exception : " + e.getClass() + ", " + e.getMessage());
			e.printStackTrace();
		}

		// -1 only when execSQL throws.
		return res;
	}
	
	/***********************************************************
     * DEV OPERATIONS FOR DEVNAME AND HWID
     */
	private int updateParamStringByDevName(String strName, String COLUMN, String str) {
		// Key is the device name; the hardware-id forms below differ only in the search column.
		return updateParamStringByParam(TableDef.COL_DEV_NAME, strName, COLUMN, str);
	}
	
	private int updateParamIntByDevName(String strName, String COLUMN, int intVal) {
		return updateParamIntByParam(TableDef.COL_DEV_NAME, strName, COLUMN, intVal);
	}
	
	private int updateParamStringByHwId(String strHwId, String COLUMN, String str) {
		// Key is the hardware id text, in the same form it was stored by setHwId or addDev.
		return updateParamStringByParam(TableDef.COL_HWID, strHwId, COLUMN, str);
	}
	
	private int updateParamIntByHwId(String strHwId, String COLUMN, int intVal) {
		return updateParamIntByParam(TableDef.COL_HWID, strHwId, COLUMN, intVal);
	}
	
	private String getParamStringByDevName(String strName, String COLUMN) {
		// Returns null when no device has that name, as getParamStringByParam does.
		return getParamStringByParam(TableDef.COL_DEV_NAME, strName, COLUMN);
	}
	
	private int getParamIntByDevName(String strName, String COLUMN) {
		// Returns 0 when no device has that name.
		return getParamIntByParam(TableDef.COL_DEV_NAME, strName, COLUMN);
	}
	
	private String getParamStringByHwId(String strHwId, String COLUMN) {
		// Returns null when no device has that hardware id.
		return getParamStringByParam(TableDef.COL_HWID, strHwId, COLUMN);
	}
	
	private int getParamIntByHwId(String strHwId, String COLUMN) {
		// Returns 0 when no device has that hardware id.
		return getParamIntByParam(TableDef.COL_HWID, strHwId, COLUMN);
	}
    
    /***********************************************************/
    /*
     * 	PUBLIC CALL
     */
    
    public int addDev(String strName, String strHwId, int pushMask,
    		String outName1, String outName2, String outName3,
    		String outName4, String outName5, String outName6,
    		String outName7, String outName8,
    		String outName9, String outName10, String outName11,
    		String outName12, String outName13, String outName14,
    		String outName15, String outName16) {
    	Log.v(TAG, GlobalDef.At());
    	
    	// The row must exist before the updates below, because each of them is an UPDATE keyed by
    	// this name.
    	int err = addRow(strName);
    	
    	// Each && stops at the first step that returns -1, so later columns stay unset; the
    	// inserted row is not removed, so a failure after the insert, such as a duplicate hwId,
    	// still leaves a row with this name.
    	if (err == 0 && 
    			updateParamStringByDevName(strName, TableDef.COL_HWID, strHwId) == 0
    			&& updateParamIntByDevName(strName, TableDef.COL_PUSH_MASK, pushMask) == 0
    			&& updateParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_1, outName1) == 0
    			&& updateParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_2, outName2) == 0
    			&& updateParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_3, outName3) == 0
    			&& updateParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_4, outName4) == 0
    			&& updateParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_5, outName5) == 0
    			&& updateParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_6, outName6) == 0
    			&& updateParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_7, outName7) == 0
    			&& updateParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_8, outName8) == 0
    			&& updateParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_9, outName9) == 0
    			&& updateParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_10, outName10) == 0
    			&& updateParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_11, outName11) == 0
    			&& updateParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_12, outName12) == 0
    			&& updateParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_13, outName13) == 0
    			&& updateParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_14, outName14) == 0
    			&& updateParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_15, outName15) == 0
    			&& updateParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_16, outName16) == 0) {
    		
    		// Reached only when the insert and all eighteen updates returned 0.
    		return 0;
    	} else {
    		return -1;
    	}
    	
    }
    
    /**
     * Returns 0 even when no device had that name.
     */
    public int rmDev(String strName) {
    	Log.v(TAG, GlobalDef.At());
    	return rmRow(strName);
    }
    
    /**
     * Names only, in ascending order; empty when no devices are stored.
     */
    public List<String> getDevList() {
    	return getDevTableStrByName();
    }
    
    /**
     * Returns the hardware id of one stored row as an int, or 0 when the table is empty, the id is
     * missing or parsing fails.
     */
    public int getFirstDevHwId() {
    	Log.v(TAG, GlobalDef.At());
    	int hwId = 0;
		
    	try {
			// No ORDER BY, so which row comes first is left to SQLite.
			Cursor cursor = mDb.rawQuery("SELECT " + TableDef.COL_HWID + " FROM "
					+ TableDef.DEV_TABLE, null);
			if(cursor.moveToFirst()) {
				// hwId is stored as hex text (Integer.toHexString), so it is parsed as hex, as
				// setCurrentDev does; a row without a hwId gives 0.
				String hwIdN = cursor.getString(0);
				// Parsing as long and then casting keeps the low 32 bits, so "ffffffff" becomes
				// 4294967295 and then -1; text that is not hex throws NumberFormatException,
				// caught below with hwId still 0.
				hwId = (hwIdN == null) ? 0 : (int) Long.parseLong(hwIdN, 16);
			} else {
				hwId = 0;
			}
			
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception : " + e.getClass() + ", " + e.getMessage());
			e.printStackTrace();
		}
		
		// Logs the parsed value in hex, so "1a2b" is logged as 0x1a2b.
		Log.v(TAG, GlobalDef.At() + " " + String.format("return %s = 0x%x", TableDef.COL_HWID, hwId));
		
		return hwId;
    }
    
    /**
     * Keyed by name because a new row has no hwId yet; a hwId already used by another row gives
     * -1.
     */
    public int setHwId(String strName, String hwId) {
    	return updateParamStringByDevName(strName, TableDef.COL_HWID, hwId);
    }
    
    /**
     * Renames by hardware id; a name already used by another row fails the UNIQUE constraint and
     * returns -1.
     */
    public int setNameByHwId(String hwId, String name) {
    	return updateParamStringByHwId(hwId, TableDef.COL_DEV_NAME, name);
    }
    
    /**
     * The four partition-state setters differ only in column; each returns 0 even when the hwId
     * matches no row.
     */
    public int setPartState1(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_PART_STATE_1, intVal);
    }
    
    public int setPartState2(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_PART_STATE_2, intVal);
    }
    
    public int setPartState3(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_PART_STATE_3, intVal);
    }
    
    public int setPartState4(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_PART_STATE_4, intVal);
    }
    
    /**
     * The four partition-name setters differ only in column and take the text as given, null
     * included.
     */
    public int setPartName1(String strHwId, String strVal) {
    	return updateParamStringByHwId(strHwId, TableDef.COL_PART_NAME_1, strVal);
    }
    
    public int setPartName2(String strHwId, String strVal) {
    	return updateParamStringByHwId(strHwId, TableDef.COL_PART_NAME_2, strVal);
    }
    
    public int setPartName3(String strHwId, String strVal) {
    	return updateParamStringByHwId(strHwId, TableDef.COL_PART_NAME_3, strVal);
    }
    
    public int setPartName4(String strHwId, String strVal) {
    	return updateParamStringByHwId(strHwId, TableDef.COL_PART_NAME_4, strVal);
    }
    
    /**
     * The sixteen output-state setters differ only in column; 0 means no exception, not that a row
     * changed.
     */
    public int setOutState1(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_OUT_STATE_1, intVal);
    }
    
    public int setOutState2(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_OUT_STATE_2, intVal);
    }
    
    public int setOutState3(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_OUT_STATE_3, intVal);
    }
    
    public int setOutState4(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_OUT_STATE_4, intVal);
    }
    
    public int setOutState5(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_OUT_STATE_5, intVal);
    }
    
    public int setOutState6(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_OUT_STATE_6, intVal);
    }
    
    public int setOutState7(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_OUT_STATE_7, intVal);
    }
    
    public int setOutState8(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_OUT_STATE_8, intVal);
    }
    
    public int setOutState9(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_OUT_STATE_9, intVal);
    }
    
    public int setOutState10(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_OUT_STATE_10, intVal);
    }
    
    public int setOutState11(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_OUT_STATE_11, intVal);
    }
    
    public int setOutState12(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_OUT_STATE_12, intVal);
    }
    
    public int setOutState13(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_OUT_STATE_13, intVal);
    }
    
    public int setOutState14(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_OUT_STATE_14, intVal);
    }
    
    public int setOutState15(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_OUT_STATE_15, intVal);
    }
    
    public int setOutState16(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_OUT_STATE_16, intVal);
    }
    
    /**
     * Writes the per-device index read back by getMenuPartIndex and getMenuPartIndexByN.
     */
    public int setMenuPartIndex(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_MENU_PARTITION_INDEX, intVal);
    }
    
    /**
     * Two separate updates, timestamp first, so the timestamp can change even if the state write
     * then fails; only the result of the state write is returned.
     */
    public int setStateTlv(String strHwId, String strVal) {
    	setStateTlvTimestamp(strHwId);
    	return updateParamStringByHwId(strHwId, TableDef.COL_TLV_STATE, strVal);
    }
    
    /**
     * Stores the current time in whole seconds, for example 5,500 ms becoming 5.
     */
    public int setStateTlvTimestamp(String strHwId) {
    	long timestamp = System.currentTimeMillis() / 1000;
    	Log.d(TAG, String.format("setStateTlvTimestamp: %x", timestamp));
    	// The cast keeps only the low 32 bits of the seconds value, matching the int read back by
    	// getStateTlvTimestamp.
    	return updateParamIntByHwId(strHwId, TableDef.COL_TLV_STATE_TIMESTAMP, (int)timestamp);
    }
    
    /**
     * The three version setters each update one column by hardware id and return 0 unless the
     * update throws.
     */
    public int setDevVersion(String strHwId, String str) {
    	return updateParamStringByHwId(strHwId, TableDef.COL_VERSION_STR, str);
    }
    
    public int setDevVersionDistr(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_VERSION_DISTR, intVal);
    }
    
    public int setDevVersionVarId(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_VERSION_VARID, intVal);
    }
    
    /**
     * Overwrites the mask first stored by addDev.
     */
    public int setPushMask(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_PUSH_MASK, intVal);
    }
    
    /**
     * Stores an int flag read back by getOutNameFromDev.
     */
    public int setOutNameFromDev(String strHwId, int intVal) {
    	return updateParamIntByHwId(strHwId, TableDef.COL_OUTPUT_NAME_FROM_DEV, intVal);
    }
    
    /***********************************************************/
    /*
     * 	GETTERS
     */
    
    public String getHwIdN(String strName) {
    	// Looks up by name and returns the hardware id text as stored, or null when unset or the
    	// name is unknown.
    	return getParamStringByDevName(strName, TableDef.COL_HWID);
    }
    
    /**
     * Reverse of getHwIdN; null when no row has that hardware id.
     */
    public String getDevNameByHwId(String strHwId) {
    	return getParamStringByHwId(strHwId, TableDef.COL_DEV_NAME);
    }
    
    
    /**
     * Runs sixteen separate queries and always returns sixteen entries in output order, with null
     * where a name is unset or the hwId matches no row.
     */
    public List<String> getOutNameList(String strHwId) {
		List<String> nameList = new ArrayList<String>();
		nameList.add(getParamStringByHwId(strHwId, TableDef.COL_OUTPUT_NAME_1));
		nameList.add(getParamStringByHwId(strHwId, TableDef.COL_OUTPUT_NAME_2));
		nameList.add(getParamStringByHwId(strHwId, TableDef.COL_OUTPUT_NAME_3));
		nameList.add(getParamStringByHwId(strHwId, TableDef.COL_OUTPUT_NAME_4));
		nameList.add(getParamStringByHwId(strHwId, TableDef.COL_OUTPUT_NAME_5));
		nameList.add(getParamStringByHwId(strHwId, TableDef.COL_OUTPUT_NAME_6));
		nameList.add(getParamStringByHwId(strHwId, TableDef.COL_OUTPUT_NAME_7));
		nameList.add(getParamStringByHwId(strHwId, TableDef.COL_OUTPUT_NAME_8));
		nameList.add(getParamStringByHwId(strHwId, TableDef.COL_OUTPUT_NAME_9));
		nameList.add(getParamStringByHwId(strHwId, TableDef.COL_OUTPUT_NAME_10));
		nameList.add(getParamStringByHwId(strHwId, TableDef.COL_OUTPUT_NAME_11));
		nameList.add(getParamStringByHwId(strHwId, TableDef.COL_OUTPUT_NAME_12));
		nameList.add(getParamStringByHwId(strHwId, TableDef.COL_OUTPUT_NAME_13));
		nameList.add(getParamStringByHwId(strHwId, TableDef.COL_OUTPUT_NAME_14));
		nameList.add(getParamStringByHwId(strHwId, TableDef.COL_OUTPUT_NAME_15));
		nameList.add(getParamStringByHwId(strHwId, TableDef.COL_OUTPUT_NAME_16));
    	return nameList;
    }
    
    /**
     * The four partition-name getters differ only in column and return null for a missing device.
     */
    public String getPartName1(String hwId) {
    	return getParamStringByHwId(hwId, TableDef.COL_PART_NAME_1);
    }
    
    public String getPartName2(String hwId) {
    	return getParamStringByHwId(hwId, TableDef.COL_PART_NAME_2);
    }
    
    public String getPartName3(String hwId) {
    	return getParamStringByHwId(hwId, TableDef.COL_PART_NAME_3);
    }
    
    public String getPartName4(String hwId) {
    	return getParamStringByHwId(hwId, TableDef.COL_PART_NAME_4);
    }
    
    /**
     * The sixteen output-state getters return 0 for a missing device, the same as a stored 0.
     */
    public int getOutState1(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_OUT_STATE_1);
    }
    
    public int getOutState2(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_OUT_STATE_2);
    }
    
    public int getOutState3(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_OUT_STATE_3);
    }
    
    public int getOutState4(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_OUT_STATE_4);
    }
    
    public int getOutState5(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_OUT_STATE_5);
    }
    
    public int getOutState6(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_OUT_STATE_6);
    }
    
    public int getOutState7(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_OUT_STATE_7);
    }
    
    public int getOutState8(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_OUT_STATE_8);
    }
    
    public int getOutState9(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_OUT_STATE_9);
    }
    
    public int getOutState10(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_OUT_STATE_10);
    }
    
    public int getOutState11(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_OUT_STATE_11);
    }
    
    public int getOutState12(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_OUT_STATE_12);
    }
    
    public int getOutState13(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_OUT_STATE_13);
    }
    
    public int getOutState14(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_OUT_STATE_14);
    }
    
    public int getOutState15(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_OUT_STATE_15);
    }
    
    public int getOutState16(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_OUT_STATE_16);
    }
    
    /**
     * The sixteen output-name getters read single columns of what getOutNameList returns as a
     * whole.
     */
    public String getOutName1(String hwId) {
    	return getParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_1);
    }
    
    public String getOutName2(String hwId) {
    	return getParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_2);
    }
    
    public String getOutName3(String hwId) {
    	return getParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_3);
    }
    
    public String getOutName4(String hwId) {
    	return getParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_4);
    }
    
    public String getOutName5(String hwId) {
    	return getParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_5);
    }
    
    public String getOutName6(String hwId) {
    	return getParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_6);
    }
    
    public String getOutName7(String hwId) {
    	return getParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_7);
    }
    
    public String getOutName8(String hwId) {
    	return getParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_8);
    }
    
    public String getOutName9(String hwId) {
    	return getParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_9);
    }
    
    public String getOutName10(String hwId) {
    	return getParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_10);
    }
    
    public String getOutName11(String hwId) {
    	return getParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_11);
    }
    
    public String getOutName12(String hwId) {
    	return getParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_12);
    }
    
    public String getOutName13(String hwId) {
    	return getParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_13);
    }
    
    public String getOutName14(String hwId) {
    	return getParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_14);
    }
    
    public String getOutName15(String hwId) {
    	return getParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_15);
    }
    
    public String getOutName16(String hwId) {
    	return getParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_16);
    }
    
    /**
     * Returns 0 when the hwId is unknown.
     */
    public int getMenuPartIndex(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_MENU_PARTITION_INDEX);
    }
    
    /**
     * Returns the text written by setStateTlv, or null.
     */
    public String getStateTlv(String hwId) {
    	return getParamStringByHwId(hwId, TableDef.COL_TLV_STATE);
    }
    
    /**
     * Seconds as written by setStateTlvTimestamp, or 0 when never set or the device is unknown.
     */
    public int getStateTlvTimestamp(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_TLV_STATE_TIMESTAMP);
    }
    
    /**
     * The three version getters return null or 0 when the hwId is unknown.
     */
    public String getDevVersion(String hwId) {
    	return getParamStringByHwId(hwId, TableDef.COL_VERSION_STR);
    }
    
    public int getDevVersionDistr(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_VERSION_DISTR);
    }
    
    public int getDevVersionVarId(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_VERSION_VARID);
    }
    
    /**
     * Returns the mask stored by addDev or setPushMask, or 0.
     */
    public int getPushMask(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_PUSH_MASK);
    }
    
    /**
     * The sixteen output-name setters each overwrite one column by hardware id, the same columns
     * addDev first fills by name.
     */
    public int setOutName1(String hwId, String val) {
    	return updateParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_1, val);
    }
    
    public int setOutName2(String hwId, String val) {
    	return updateParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_2, val);
    }
    
    public int setOutName3(String hwId, String val) {
    	return updateParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_3, val);
    }
    
    public int setOutName4(String hwId, String val) {
    	return updateParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_4, val);
    }
    
    public int setOutName5(String hwId, String val) {
    	return updateParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_5, val);
    }
    
    public int setOutName6(String hwId, String val) {
    	return updateParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_6, val);
    }
    
    public int setOutName7(String hwId, String val) {
    	return updateParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_7, val);
    }
    
    public int setOutName8(String hwId, String val) {
    	return updateParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_8, val);
    }
    
    public int setOutName9(String hwId, String val) {
    	return updateParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_9, val);
    }
    
    public int setOutName10(String hwId, String val) {
    	return updateParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_10, val);
    }
    
    public int setOutName11(String hwId, String val) {
    	return updateParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_11, val);
    }
    
    public int setOutName12(String hwId, String val) {
    	return updateParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_12, val);
    }
    
    public int setOutName13(String hwId, String val) {
    	return updateParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_13, val);
    }
    
    public int setOutName14(String hwId, String val) {
    	return updateParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_14, val);
    }
    
    public int setOutName15(String hwId, String val) {
    	return updateParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_15, val);
    }
    
    public int setOutName16(String hwId, String val) {
    	return updateParamStringByHwId(hwId, TableDef.COL_OUTPUT_NAME_16, val);
    }
    
    /**
     * The four partition-state getters by hardware id, returning 0 for a missing device.
     */
    public int getPartState1(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_PART_STATE_1);
    }
    
    public int getPartState2(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_PART_STATE_2);
    }
    
    public int getPartState3(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_PART_STATE_3);
    }
    
    public int getPartState4(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_PART_STATE_4);
    }
    
    /**
     * Returns the stored flag, or 0 when the hwId is unknown.
     */
    public int getOutNameFromDev(String hwId) {
    	return getParamIntByHwId(hwId, TableDef.COL_OUTPUT_NAME_FROM_DEV);
    }
    
    /***********************************************************/
    
   	public List<String> getOutNameListN(String strName) {
   		// Unlike getOutNameList this form is keyed by name and returns only four entries, names 1
   		// to 4.
   		List<String> nameList = new ArrayList<String>();
   		nameList.add(getParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_1));
   		nameList.add(getParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_2));
   		nameList.add(getParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_3));
   		nameList.add(getParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_4));

   		return nameList;
   	}
      
      /**
       * Name-keyed reads exist for output states 1 to 4 only; each returns 0 for an unknown name.
       */
      public int getOutState1N(String strName) {
      	return getParamIntByDevName(strName, TableDef.COL_OUT_STATE_1);
      }
      
      public int getOutState2N(String strName) {
      	return getParamIntByDevName(strName, TableDef.COL_OUT_STATE_2);
      }
      
      public int getOutState3N(String strName) {
      	return getParamIntByDevName(strName, TableDef.COL_OUT_STATE_3);
      }
      
      public int getOutState4N(String strName) {
      	return getParamIntByDevName(strName, TableDef.COL_OUT_STATE_4);
      }

      /**
       * Name-keyed partition-state reads, returning 0 for an unknown name.
       */
      public int getPartState1N(String strName) {
      	return getParamIntByDevName(strName, TableDef.COL_PART_STATE_1);
      }
      
      public int getPartState2N(String strName) {
      	return getParamIntByDevName(strName, TableDef.COL_PART_STATE_2);
      }
      
      public int getPartState3N(String strName) {
      	return getParamIntByDevName(strName, TableDef.COL_PART_STATE_3);
      }
      
      public int getPartState4N(String strName) {
      	return getParamIntByDevName(strName, TableDef.COL_PART_STATE_4);
      }
      
      /**
       * Name-keyed partition-name reads, returning null for an unknown name.
       */
      public String getPartName1N(String strName) {
      	return getParamStringByDevName(strName, TableDef.COL_PART_NAME_1);
      }
      
      public String getPartName2N(String strName) {
      	return getParamStringByDevName(strName, TableDef.COL_PART_NAME_2);
      }
      
      public String getPartName3N(String strName) {
      	return getParamStringByDevName(strName, TableDef.COL_PART_NAME_3);
      }
      
      public String getPartName4N(String strName) {
      	return getParamStringByDevName(strName, TableDef.COL_PART_NAME_4);
      }
      
      /**
       * Name-keyed reads of output names 1 to 4, the same values getOutNameListN gathers.
       */
      public String getOutName1N(String strName) {
      	return getParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_1);
      }

      public String getOutName2N(String strName) {
      	return getParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_2);
      }
      
      public String getOutName3N(String strName) {
      	return getParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_3);
      }
      
      public String getOutName4N(String strName) {
      	return getParamStringByDevName(strName, TableDef.COL_OUTPUT_NAME_4);
      }

      
      /**
       * Name-keyed form of getMenuPartIndex.
       */
      public int getMenuPartIndexByN(String strName) {
      	return getParamIntByDevName(strName, TableDef.COL_MENU_PARTITION_INDEX);
      }
      
      /**
       * Name-keyed form of getStateTlv.
       */
      public String getStateTlvN(String strName) {
      	return getParamStringByDevName(strName, TableDef.COL_TLV_STATE);
      }
      
      /**
       * Name-keyed form of getStateTlvTimestamp, in seconds.
       */
      public int getStateTlvTimestampN(String strName) {
      	return getParamIntByDevName(strName, TableDef.COL_TLV_STATE_TIMESTAMP);
      }
      
      /**
       * The three name-keyed version getters mirror the hardware-id forms.
       */
      public String getDevVersionN(String strName) {
      	return getParamStringByDevName(strName, TableDef.COL_VERSION_STR);
      }
      
      public int getDevVersionDistrN(String strName) {
      	return getParamIntByDevName(strName, TableDef.COL_VERSION_DISTR);
      }
      
      public int getDevVersionVarIdN(String strName) {
      	return getParamIntByDevName(strName, TableDef.COL_VERSION_VARID);
      }
      
      /***********************************************************/
      
      public int setMenuPartIndexN(String strName, int intVal) {
      	// Name-keyed form of setMenuPartIndex.
      	return updateParamIntByDevName(strName, TableDef.COL_MENU_PARTITION_INDEX, intVal);
      }
      
      /**
       * Same order as setStateTlv: timestamp update first, then the state, with only the second
       * result returned.
       */
      public int setStateTlvN(String strName, String strVal) {
      	setStateTlvTimestampN(strName);
      	return updateParamStringByDevName(strName, TableDef.COL_TLV_STATE, strVal);
      }
      
      /**
       * Same seconds conversion and 32-bit cast as setStateTlvTimestamp, keyed by name.
       */
      public int setStateTlvTimestampN(String strName) {
      	long timestamp = System.currentTimeMillis() / 1000;
      	Log.d(TAG, String.format("setStateTlvTimestamp: %x", timestamp));
      	return updateParamIntByDevName(strName, TableDef.COL_TLV_STATE_TIMESTAMP, (int)timestamp);
      }
      
      /**
       * Same update as setHwId; a hwId already held by another row gives -1.
       */
      public int setHwIdN(String strName, String str) {
      	return updateParamStringByDevName(strName, TableDef.COL_HWID, str);
      }
      
      /**
       * Name-keyed output-state writes exist for outputs 1 to 4 only.
       */
      public int setOutState1N(String strName, int intVal) {
      	return updateParamIntByDevName(strName, TableDef.COL_OUT_STATE_1, intVal);
      }
      
      public int setOutState2N(String strName, int intVal) {
      	return updateParamIntByDevName(strName, TableDef.COL_OUT_STATE_2, intVal);
      }
      
      public int setOutState3N(String strName, int intVal) {
      	return updateParamIntByDevName(strName, TableDef.COL_OUT_STATE_3, intVal);
      }
      
      public int setOutState4N(String strName, int intVal) {
      	return updateParamIntByDevName(strName, TableDef.COL_OUT_STATE_4, intVal);
      }
      
      /**
       * Name-keyed partition-state writes; an unknown name still returns 0.
       */
      public int setPartState1N(String strName, int intVal) {
      	return updateParamIntByDevName(strName, TableDef.COL_PART_STATE_1, intVal);
      }
      
      public int setPartState2N(String strName, int intVal) {
      	return updateParamIntByDevName(strName, TableDef.COL_PART_STATE_2, intVal);
      }
      
      public int setPartState3N(String strName, int intVal) {
      	return updateParamIntByDevName(strName, TableDef.COL_PART_STATE_3, intVal);
      }
      
      public int setPartState4N(String strName, int intVal) {
      	return updateParamIntByDevName(strName, TableDef.COL_PART_STATE_4, intVal);
      }

      
    

}
