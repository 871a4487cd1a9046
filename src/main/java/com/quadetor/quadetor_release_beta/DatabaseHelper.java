/*
 * Stores and aggregates vehicle telemetry in one SQLite database: per-sample rows, one summary row
 * per trip, labeled places, daily calendar totals, user and vehicle info, and a fuel-price
 * preference. Callers reach it through the synchronized singleton, and every method asks the
 * SQLiteOpenHelper for the shared connection and then reads or writes through it. Only the sample
 * table is built in onCreate, so the other tables are built later through createTable and
 * createCalendarDataTable, with checkTableExists, checkColumnExists and addColumn used to change
 * the schema. Most readers select sample rows by trip number or date prefix and total them in
 * Java. Uploads find rows whose date_loaded is 0 and stamp them with markUploadedRows, and
 * getExpiredRows feeds deleteExpiredRows to remove old rows that were already uploaded.
 */
package com.quadetor.quadetor_release_beta;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.osmdroid.util.GeoPoint;

/**
 * A single process-wide instance, obtained through getInstance, so all callers share one
 * SQLiteOpenHelper and one underlying connection. Nearly every method catches SQLException itself
 * and returns a default (0, -1, an empty list or a preset array), so callers cannot tell a failure
 * from an empty result.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * When false, the if(DEBUG) log lines are skipped. The unconditional Log.e and Log.w calls
	 * still run.
	 */
	private final Boolean DEBUG = false;
	/**
	 * Assigned once, inside the synchronized getInstance, and never reset afterwards.
	 */
	private static DatabaseHelper mInstance = null;
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, and onUpgrade drops the
	 * sample table.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "quadetor_tank.db";
	
    /**
     * The per-sample table. Almost every trip, date and upload query reads it.
     */
    protected final String DATA_TABLE_NAME = "quadetor_data";
    protected final String COLUMN_ID = "id";
    protected final String COLUMN_UUID = "uuid";
    /**
     * The same column name "miles" is also used by COLUMN_TRIP_MILES and COLUMN_DAILY_MILES, so
     * any of the three constants names the right column in any of the tables.
     */
    public static final String COLUMN_MILES = "miles";
    public final String COLUMN_FUEL_USED = "calc_fuel_used";
    public final String COLUMN_FUEL_COST = "calc_fuel_cost";
	public static final String COLUMN_DATE_LOADED = "date_loaded";
	public static final String COLUMN_DATE_CREATED = "date_created";
	public static final String COLUMN_USERID = "user_id";
    public static final String COLUMN_TRIP_NUMBER = "trip_number";
    public static final String COLUMN_UTC_TIMESTAMP = "utc_timestamp";
    public static final String COLUMN_KMPH = "kmph";
    public static final String COLUMN_MPH = "mph";
    public static final String COLUMN_AIR_TEMP = "air_temp";
    public static final String COLUMN_IMAP = "imap";
    public static final String COLUMN_RPM = "rpm";
    public static final String COLUMN_AIR_FLOW = "calc_af";
    public static final String COLUMN_LAMBDA = "lambda";
    public static final String COLUMN_MPG = "calc_mpg";
    
    public static final String COLUMN_DISPLACEMENT = "displacement";
    public static final String COLUMN_VEHICLE_MODEL = "model";
    public static final String COLUMN_VEHICLE_YEAR = "year";
    public static final String COLUMN_DRIVELINE = "driveline";
    public static final String COLUMN_SCREEN_NAME = "screen_name";
    public static final String VEHICLE_VIN = "vin";
    public static final String VEHICLE_HAS_MAF = "has_maf";
    public static final String VEHICLE_HAS_IMAP = "has_imap";
    
    public final String USER_INFO_TABLE_NAME = "quadetor_user_info";
   
    public static final String COLUMN_TRIP_TYPE = "trip_type";
    public static final String COLUMN_TT_UPDATED = "tt_has_updated";
    /**
     * Same text as COLUMN_DAILY_FUEL_USED, so the trip list and calendar tables share this column
     * name.
     */
    public static final String COLUMN_TRIP_FUEL_USED = "fuel_used";
    public static final String COLUMN_TRIP_COST = "cost";
    public static final String COLUMN_TRIP_MILES = "miles";
    public static final String COLUMN_ALTITUDE = "altitude";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    
    public static final String COLUMN_START_LATITUDE = "start_lat";
    public static final String COLUMN_START_LONGITUDE = "start_long";
    public static final String COLUMN_END_LATITUDE = "end_lat";
    public static final String COLUMN_END_LONGITUDE = "end_long";
    public static final String COLUMN_TRIP_DURATION = "duration";
    
    public final String COLUMN_FUEL_PRICE = "fuel_price";

    public static final String COLUMN_START_TIME = "start_time";
    public static final String COLUMN_END_TIME = "end_time";
    public static final String COLUMN_TRIP_IDLE = "idle";
    
	/**
	 * Schema of the sample table. date_loaded is nullable, and the upload methods treat the value
	 * '0' as "not yet uploaded". trip_type and tt_has_updated are set per row by updateTripType
	 * and updateTTUpdatedColumn. This string is the only one that onCreate runs.
	 */
	private final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS " + DATA_TABLE_NAME + " ( "
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_USERID + " integer not null, "
			+ COLUMN_UUID + " text not null, "
			+ COLUMN_TRIP_NUMBER + " integer not null, "
			+ COLUMN_DATE_CREATED + " integer not null, "
			+ COLUMN_DATE_LOADED + " integer, "
			+ COLUMN_UTC_TIMESTAMP + " integer not null, "
			+ COLUMN_KMPH + " real not null, "
			+ COLUMN_MPH + " real not null, "
			+ COLUMN_AIR_TEMP + " integer, "
			+ COLUMN_IMAP + " real, "
    		+ COLUMN_RPM + " integer, "
			+ COLUMN_AIR_FLOW + " real not null, "
			+ COLUMN_LAMBDA + " real, "
			+ COLUMN_MPG + " real not null, "
			+ COLUMN_FUEL_USED + " real not null, "
			+ COLUMN_FUEL_COST + " real not null, "
			+ COLUMN_MILES + " real not null, "
			+ COLUMN_LATITUDE + " real, "
			+ COLUMN_LONGITUDE + " real, "
			+ COLUMN_ALTITUDE + " real, "
			+ COLUMN_TRIP_TYPE + " integer, "
			+ COLUMN_TT_UPDATED + " integer"
			+ ");";
	
	/**
	 * Holds user places. setPlaceLabel and getPlaceLabel look up rows by exact latitude and
	 * longitude equality, not by distance.
	 */
	public static final String LOCATION_TABLE_NAME = "quadetor_locations";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_LOCATION_LABEL = "label";
	
	/**
	 * Built on demand through createTable. A place has no label until setPlaceLabel fills it in.
	 */
	protected final String LOCATION_LIST_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + LOCATION_TABLE_NAME + " ( "
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_DATE_CREATED + " integer not null, "
			+ COLUMN_LOCATION_LABEL + " text, "
			+ COLUMN_LATITUDE + " real, "
			+ COLUMN_LONGITUDE + " real"
			+ ");";
	
	/**
	 * One row per summarized trip. isTripSummarized, getLastSummarizedTrip, getTripAvgTime and
	 * getPointsArray read it, and they group trips on exact start and end coordinates.
	 */
	public static final String TRIP_LIST_TABLE_NAME = "quadetor_trip_list";
   
	/**
	 * The not-null time, duration, cost, miles and fuel columns must all be supplied by whoever
	 * inserts a summary row, or the insert fails.
	 */
	protected final String TRIP_LIST_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TRIP_LIST_TABLE_NAME + " ( "
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_TRIP_NUMBER + " integer not null, "
			+ COLUMN_TRIP_TYPE + " integer, "
			+ COLUMN_START_LATITUDE + " real, "
			+ COLUMN_START_LONGITUDE + " real, "
			+ COLUMN_END_LATITUDE + " real, "
			+ COLUMN_END_LONGITUDE + " real, "	
			+ COLUMN_START_TIME + " integer not null, "
			+ COLUMN_END_TIME + " integer not null, "
			+ COLUMN_TRIP_DURATION + " integer not null, "
			+ COLUMN_TRIP_COST + " real not null, "
			+ COLUMN_TRIP_MILES + " real not null, "
			+ COLUMN_TRIP_FUEL_USED + " real not null, "
			+ COLUMN_TRIP_IDLE + " integer"
			+ ");";
	
	public static final String CALENDAR_TABLE_NAME = "quadetor_calendar_data";
	/**
	 * Daily totals, one row per date, because date is unique. A second writeCalendarData for the
	 * same date is rejected by the constraint. It can name the COLUMN_DAILY_* constants declared
	 * below because static final constants are initialized before instance fields.
	 */
	private final String CALENDAR_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + CALENDAR_TABLE_NAME + " ( "
	+ COLUMN_ID + " integer primary key autoincrement, "
	+ COLUMN_UUID + " text not null, "
	+ COLUMN_DATE + " integer not null unique, "
	+ COLUMN_DATE_CREATED + " integer not null, "
	+ COLUMN_DAILY_TRIP_COUNT + " integer, "
	+ COLUMN_DAILY_FUEL_COST + " real, "
	+ COLUMN_DAILY_MILES + " real, "
	+ COLUMN_DAILY_FUEL_USED + " real"
	+ ");";
	
	public static final String COLUMN_DAILY_TRIP_COUNT = "trip_count";
	public static final String COLUMN_DAILY_FUEL_COST = "fuel_cost";
	public static final String COLUMN_DAILY_FUEL_USED = "fuel_used";
	public static final String COLUMN_DAILY_MILES = "miles";
	public static final String PREF_INFO_TABLE_NAME = "prefs";
    /**
     * Schema for a single fuel-price preference, built only when a caller passes this string to
     * createTable.
     */
    protected final String PREF_INFO_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + PREF_INFO_TABLE_NAME + " ( "
		+ COLUMN_ID + " integer primary key autoincrement, "
		+ COLUMN_FUEL_PRICE + " real not null"
		+ ");";
    
	/**
	 * Meant to hold one row. The readers always ask for id 1, and writeUserData updates every row
	 * before it would insert one.
	 */
	protected final String USER_INFO_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + USER_INFO_TABLE_NAME + " ( "
		+ COLUMN_ID + " integer primary key autoincrement, "
		+ COLUMN_DATE + " integer not null, "
		+ COLUMN_VEHICLE_MODEL + " text, "
		+ COLUMN_VEHICLE_YEAR + " integer, "
		+ COLUMN_DRIVELINE + " text, "
		+ COLUMN_DISPLACEMENT + " real, "
		+ VEHICLE_VIN + " text, "
		+ VEHICLE_HAS_MAF + " integer, "
		+ VEHICLE_HAS_IMAP + " integer, "
		+ COLUMN_FUEL_PRICE + " real not null, "
		+ COLUMN_SCREEN_NAME + " text"
		+ ");";

	/**
	 * Private, so the only way in is getInstance. DATABASE_VERSION decides whether onCreate or
	 * onUpgrade runs the first time a database is requested.
	 */
	private DatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null,
		      DATABASE_VERSION);
		
		// Makes sure a files directory under external storage exists whenever the helper is built.
		// The database itself is not stored there.
		File myFilesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/Quadetor/files");
		// mConfig must be set here because the position methods read its default latitude and
		// longitude.
		mConfig = AppConfig.getInstance(context);
		if (!myFilesDir.exists()) {
			myFilesDir.mkdirs();
		}
	}

	/**
	 * Lazy, synchronized creation, so two threads racing on first use still get the same object.
	 * The application context is stored so the long-lived helper does not keep the caller's
	 * Activity alive.
	 */
	public static synchronized DatabaseHelper getInstance(Context context)  {
		if (mInstance == null) {
			mInstance = new DatabaseHelper(context.getApplicationContext());
		}
		return mInstance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase)
	{
		// Only the sample table is created on a fresh install. The location, trip list, calendar,
		// prefs and user tables appear only when createTable or createCalendarDataTable is called.
		sqLiteDatabase.execSQL(DATABASE_CREATE);
		if(DEBUG) Log.w("", "Database Created");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase,
						  int oldVersion, int newVersion) {
		if(DEBUG) Log.w(DatabaseHelper.class.getName(),
						"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// Dropping and rebuilding discards every sample row on a version bump. The other tables
		// are left as they are.
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + DATA_TABLE_NAME);
		onCreate(sqLiteDatabase);
	}

	/**
	 * Gets the shared connection (opening it if needed) and closes it. The next
	 * getReadableDatabase or getWritableDatabase call opens it again.
	 */
	public void closeDB()
	{
		try {
			SQLiteDatabase mDatabase;
			mDatabase = this.getReadableDatabase();
			mDatabase.close();
		} catch (SQLException e) {
			Log.e("DBHelper", "Error on close of DB");
		}
	}
	
	/**
	 * Idle seconds for a trip: every sample row with mph below 1 adds 4. For example, 30 rows of
	 * which 5 are under 1 mph give 20 seconds.
	 */
	protected double getIdleTime(int trip_no) {
		SQLiteDatabase mDatabase;
		Cursor mCursor;
		double idle = 0;
		try {
			mDatabase = getReadableDatabase();
			// mph is column 0. trip_number is fetched only because the where clause needs it.
			String[] columns = new String[]{ COLUMN_MPH, COLUMN_TRIP_NUMBER};
			String whereClause = DatabaseHelper.COLUMN_TRIP_NUMBER + " = ? ";
			mCursor = mDatabase.query(DATA_TABLE_NAME, columns, whereClause, new String[]{String.valueOf(trip_no)}, null, null, null, null);
			// The count is read before the cursor is checked. A trip with no rows gives a count of
			// 0, the loop does not run, and the result is 0.
			int count = mCursor.getCount();
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			for(int i = 0; i < count; i++) {
				if (mCursor.getDouble(0) < 1) {
					idle = idle + 4; //4 sec interval
				}
				mCursor.moveToNext();
			}
			mCursor.close();
			return idle;
		} catch (SQLException e) {
			Log.e("DBHelper", "ERROR IN GET IDLE");
			return idle;
		}
	}
	
	/**
	 * Builds a 13-slot trip summary from the sample rows: [0] trip number, [1] trip type, [2]/[3]
	 * start lat/long, [4]/[5] end lat/long, [6] start timestamp, [7] end timestamp, [8] duration,
	 * [9] cost, [10] miles, [11] fuel used, [12] idle seconds. "Start" and "end" are the first and
	 * last rows in the order the query returns them, since no ORDER BY is given.
	 */
	protected double[] getTripSummary(int trip_no) {
		// Locale.US gives '.' as the decimal separator so Double.valueOf can parse the text back.
		// Three fraction digits round coordinates, e.g. 40.12366 is formatted as "40.124" and
		// becomes 40.124.
		NumberFormat format4 = NumberFormat.getInstance(Locale.US);
		format4.setMaximumFractionDigits(3);
		// Stays all zeros when the trip has no rows or the query throws, so a caller can test slot
		// 0 to detect an empty trip.
		double[] trip_summary = new double[]{0,0,0,0,0,0,0,0,0,0,0,0,0};
		SQLiteDatabase mDatabase;
		Cursor mCursor;
		try {
			mDatabase = getReadableDatabase();
			// Cursor indexes used below: 1 trip number, 2 trip type, 3 latitude, 4 longitude, 5
			// utc timestamp, 6 cost, 7 miles, 8 fuel used, 9 mph. Index 0 (id) and the repeated
			// trip_number at 10 are not read.
			String[] columns = new String[]{ COLUMN_ID, COLUMN_TRIP_NUMBER, COLUMN_TRIP_TYPE, COLUMN_LATITUDE, COLUMN_LONGITUDE, COLUMN_UTC_TIMESTAMP, COLUMN_FUEL_COST, COLUMN_MILES, COLUMN_FUEL_USED, COLUMN_MPH, COLUMN_TRIP_NUMBER};
			String whereClause = DatabaseHelper.COLUMN_TRIP_NUMBER + " = ? ";
			mCursor = mDatabase.query(DATA_TABLE_NAME, columns, whereClause, new String[]{String.valueOf(trip_no)}, null, null, null, null);
			int count = mCursor.getCount();
			// Return before moveToFirst, because reading a column on an empty cursor would throw.
			if (count < 1) {
				if(DEBUG) Log.e("Summary in DB","no count. we're returning early");
				mDatabase = null;
				mCursor.close();
				mCursor = null;
				return trip_summary;
			}
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			//start lat, long and trip number
			trip_summary[0] = mCursor.getInt(1); //trip id
			trip_summary[1] = mCursor.getInt(2); //trip type
			// Rounded start coordinates. Using the same rounding for start and end lets trip list
			// rows group on equal values later in getTripAvgTime and getPointsArray.
			trip_summary[2] = Double.valueOf(format4.format(mCursor.getDouble(3)));
			trip_summary[3] = Double.valueOf(format4.format(mCursor.getDouble(4)));
			trip_summary[6] = mCursor.getDouble(5); //ts start
			// One pass adds up cost, miles and fuel and counts idle rows at 4 seconds each.
			// Example: 3 rows costing 0.10, 0.12 and 0.08 give 0.30 in slot 9.
			for(int i = 0; i < count; i++) {
				trip_summary[9] = trip_summary[9] + mCursor.getDouble(6); //cost
				trip_summary[10] = trip_summary[10] + mCursor.getDouble(7); //miles
				trip_summary[11] = trip_summary[11] + mCursor.getDouble(8); //fuel used
				if (mCursor.getDouble(9) < 1) {
					trip_summary[12] = trip_summary[12] + 4; //idle. mph < 1 and interval of 4 seconds
				}
				mCursor.moveToNext();
			}
			// The loop leaves the cursor past the end, so it is moved back to the last row to read
			// the end position and time.
			mCursor.moveToLast();
			//end lat and long
			trip_summary[4] = Double.valueOf(format4.format(mCursor.getDouble(3)));
			trip_summary[5] = Double.valueOf(format4.format(mCursor.getDouble(4)));
			//Trip duration = end time - start
			trip_summary[7] = mCursor.getDouble(5); //ts end
			// Duration is in the same units as utc_timestamp. For example, a start of 1000 and an
			// end of 61000 give 60000.
			trip_summary[8] = trip_summary[7] - trip_summary[6];
		
			mDatabase = null;
			mCursor.close();
			mCursor = null;

			return trip_summary;
		} catch (SQLException e) {
			Log.e("DBHelper", "ERROR IN GET TRIP SUMMARY");
			return trip_summary;
		}

	}
	
    @SuppressWarnings("static-access")
	protected boolean isTripSummarized(int trip_no) {
		SQLiteDatabase mDatabase;
		Cursor mCursor;
		try { 
			mDatabase = this.getReadableDatabase();
			String[] columns = new String[]{ COLUMN_ID, COLUMN_START_TIME, COLUMN_TRIP_NUMBER};
			String whereClause = COLUMN_TRIP_NUMBER + " = ? ";
			mCursor = mDatabase.query(TRIP_LIST_TABLE_NAME, columns, whereClause, new String[]{String.valueOf(trip_no)}, null, null, null, null);
			int count = mCursor.getCount();
			mDatabase = null;
			mCursor.close();
			mCursor = null;
			if(count > 0) { //trip is summarized already
				return true;
			}
				return false;
		} catch (SQLException e) {
			return false;
		} 
	}
    
	/**
	 * Mean duration of past summarized trips with exactly the same start and end coordinates, or
	 * -1 when there are none. Example: matching durations of 600 and 900 give 750. The coordinates
	 * are concatenated into the SQL text, so they must equal the stored reals as written by
	 * Double.toString.
	 */
	protected double getTripAvgTime(double start_lat, double start_lng, double end_lat, double end_lng) {
		double avg = -1;
		String q = "SELECT " + COLUMN_TRIP_DURATION + " FROM " + TRIP_LIST_TABLE_NAME + " WHERE " +
				COLUMN_START_LATITUDE + " = " + start_lat + " AND " + COLUMN_START_LONGITUDE + " = " + start_lng + " AND " +
				COLUMN_END_LATITUDE + " = " + end_lat + " AND " + COLUMN_END_LONGITUDE + " = " + end_lng + " ";
		try {
			SQLiteDatabase mDatabase;
			mDatabase = getReadableDatabase();
			Cursor mCursor = mDatabase.rawQuery(q, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			int count = mCursor.getCount();
			if (count > 0) {
				avg = 0;
				for (int i = 0; i < count; i++) {
					avg = avg + mCursor.getDouble(0);
					mCursor.moveToNext();
				}
				// When all matching durations add up to 0, avg stays 0 instead of being divided,
				// so 0 means "matches exist but have no duration" and -1 means "no matches".
				if (avg > 0) avg = avg / count;
			}
			mCursor.close();
			return avg;  //will be -1 if no avg to display
		} catch (SQLException e) {} 
		return avg; 
	}
	
	/**
	 * Adds up column clmn over all rows of table_name for a trip. The table must have id and
	 * trip_number columns and clmn must be numeric, or the query throws and 0 is returned.
	 */
	protected double getTripData(String table_name, String clmn, int trip_no) {
		double data = 0;
		SQLiteDatabase mDatabase;
		Cursor mCursor;
		try {
			mDatabase = getReadableDatabase();
			String[] columns = new String[]{ COLUMN_ID, clmn, COLUMN_TRIP_NUMBER};
			String whereClause = DatabaseHelper.COLUMN_TRIP_NUMBER + " = ? ";
			mCursor = mDatabase.query(table_name, columns, whereClause, new String[]{String.valueOf(trip_no)}, null, null, null, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			int count = mCursor.getCount();
			for(int i = 0; i < count; i++) {
				// Index 1 is clmn because the projection is id, clmn, trip_number.
				data = data + mCursor.getDouble(1); //col 1 starts at 0
				mCursor.moveToNext();
			}
		
			mDatabase = null;
			mCursor.close();
			mCursor = null;
			return data;
		} catch (SQLException e) {
			return data;
		} 
	}
	
	/**
	 * Altitude change over a trip: the last row's altitude minus the first row's. With altitudes
	 * 120 then 95 the result is -25. Trips with fewer than two rows return 0.
	 */
	protected double getTripElevationDelta (int trip_no) {
		double delta = 0;
		SQLiteDatabase mDatabase;
		Cursor mCursor;
		try {
			mDatabase = getReadableDatabase();
			String[] columns = new String[]{ COLUMN_ID, COLUMN_ALTITUDE, COLUMN_TRIP_NUMBER};
			String whereClause = DatabaseHelper.COLUMN_TRIP_NUMBER + " = ? ";
			mCursor = mDatabase.query(DATA_TABLE_NAME, columns, whereClause, new String[]{String.valueOf(trip_no)}, null, null, null, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			int count = mCursor.getCount();
			if(count > 1) {
				delta = mCursor.getDouble(1); //col 1 starts at 0
				mCursor.moveToLast();
				delta = mCursor.getDouble(1) - delta;
			}
			mDatabase = null;
			mCursor.close();
			mCursor = null;
			return delta;
		} catch (SQLException e) {
			return delta;
			} 
	
	}
	
	@SuppressWarnings("static-access")
	protected boolean setPlaceLabel(double latitude, double longitude, String label) {
		SQLiteDatabase mDatabase;
		Cursor mCursor;
		try {
			mDatabase = getWritableDatabase();
			String q = "SELECT " + COLUMN_ID + " FROM " + LOCATION_TABLE_NAME + " WHERE " 
					+ COLUMN_LATITUDE + " = " + latitude + " AND " + COLUMN_LONGITUDE + " = " + longitude + " ";
			mCursor = mDatabase.rawQuery(q,null);
			if(mCursor == null) { return false;}
			if(mCursor.getCount() < 1) { mCursor.close(); return false;}
			mCursor.moveToFirst();
			int index = mCursor.getInt(0);
			mCursor.close();
			ContentValues values = new ContentValues();
			values.put(COLUMN_LOCATION_LABEL, label);
			// Updates by the id found above. Only that single row changes, even if several rows
			// share the coordinates.
			mDatabase.update(LOCATION_TABLE_NAME, values, COLUMN_ID +"="+index, null);
		} catch (SQLException e) { return false; } 
		return true;
	}
	
	@SuppressWarnings("static-access")
	protected String getPlaceLabel(double latitude, double longitude) {
		SQLiteDatabase mDatabase;
		Cursor mCursor;
		String label = "Not Labeled";
		try {
			mDatabase = getReadableDatabase();
			String q = "SELECT " + COLUMN_LOCATION_LABEL + " FROM " + LOCATION_TABLE_NAME + " WHERE " 
					+ COLUMN_LATITUDE + " = " + latitude + " AND " + COLUMN_LONGITUDE + " = " + longitude + " ";
			mCursor = mDatabase.rawQuery(q,null);
			if (mCursor.getCount() >= 1) {
				mCursor.moveToFirst();
				label = mCursor.getString(0);
			}
			mCursor.close();
		} catch (SQLException e) { Log.e("DBHelper", "SQL Error " + e); }
		return label;

	}
	
	@SuppressWarnings("static-access")
	protected ArrayList<Double> getPointsArray() {
		SQLiteDatabase mDatabase;
		Cursor mCursor;
		ArrayList<Double> points = new ArrayList<Double>();
		try {
			mDatabase = getReadableDatabase();
			String q = "SELECT " + COLUMN_START_LATITUDE + ", " + COLUMN_START_LONGITUDE + ", "
					+ COLUMN_END_LATITUDE + ", " + COLUMN_END_LONGITUDE + ", count(*) as count FROM " + TRIP_LIST_TABLE_NAME + " group by " 
					+ COLUMN_START_LATITUDE + ", " + COLUMN_START_LONGITUDE +  ", " 
					+ COLUMN_END_LATITUDE + ", " + COLUMN_END_LONGITUDE + " order by count desc";
			mCursor = mDatabase.rawQuery(q,null);
			int count = mCursor.getCount();
			int i = 0;
			mCursor.moveToFirst();
		while(i < count) {
			// Reads columns 0–3 only; column 4 (count) is skipped.
			for(int l=0; l < 4; l++) {
				points.add(mCursor.getDouble(l));
			}
				mCursor.moveToNext();
			i++;
			}
			mCursor.close();
			return points;
		} catch (SQLException e) { return points; } 
	}
	
	@SuppressWarnings("static-access")
	protected ArrayList<Pair<Double,Double>> getPlacesGeo(String table_name) {	
		SQLiteDatabase mDatabase;
		Cursor mCursor;
		ArrayList<Pair<Double, Double>> mArray = new ArrayList<Pair<Double, Double>>();
		try {
			mDatabase = getReadableDatabase();
			String q = "SELECT " + COLUMN_LATITUDE + ", " + COLUMN_LONGITUDE + ", count(*) as count FROM " + table_name + " group by " 
					+ COLUMN_LATITUDE + ", " + COLUMN_LONGITUDE + " order by count desc";
			mCursor = mDatabase.rawQuery(q,null);
			int count = mCursor.getCount();
			int i = 0;
			mCursor.moveToFirst();
		while(i < count) {
			Pair<Double, Double> point = new Pair<Double, Double>(
					Double.parseDouble(mCursor.getString(0)),
					Double.parseDouble(mCursor.getString(1)));
				mCursor.moveToNext();
			i++;
			mArray.add(point);
			}
			mCursor.close();
			return mArray;
		} catch (SQLException e) { return mArray; } 
	}

	@SuppressWarnings("static-access")
	protected ArrayList<Pair<Pair<Double, Double>, Pair<Double, Double>>> getEndpointGeo(String table_name) {	
		SQLiteDatabase mDatabase;
		Cursor mCursor;
		ArrayList<Pair<Pair<Double, Double>, Pair<Double, Double>>> mArray = new ArrayList<Pair<Pair<Double, Double>, Pair<Double, Double>>>();
		try {
			mDatabase = getReadableDatabase();
			String q = "SELECT " + COLUMN_START_LATITUDE + ", " + COLUMN_START_LONGITUDE + ", " + COLUMN_END_LATITUDE + ", " + COLUMN_END_LONGITUDE + ", id, count(*) as count FROM " + table_name + " group by " 
					+ COLUMN_START_LATITUDE + ", " + COLUMN_START_LONGITUDE + ", " + COLUMN_END_LATITUDE + ", " + COLUMN_END_LONGITUDE + " order by count desc, id desc";
			mCursor = mDatabase.rawQuery(q,null);
			int count = mCursor.getCount();
			int i = 0;
			mCursor.moveToFirst();
		while(i < count) {
			Pair<Double, Double> startpoint = new Pair<Double, Double>(
					Double.parseDouble(mCursor.getString(0)),
					Double.parseDouble(mCursor.getString(1)));
			Pair<Double, Double> endpoint = new Pair<Double, Double>(
					Double.parseDouble(mCursor.getString(2)),
					Double.parseDouble(mCursor.getString(3)));
			Pair<Pair<Double, Double>, Pair<Double, Double>> points = new Pair<Pair<Double, Double>, Pair<Double, Double>>(startpoint, endpoint);
				mCursor.moveToNext();
			i++;
			mArray.add(points);
			}
			mCursor.close();
			return mArray;
		} catch (SQLException e) { return mArray; } 
	}

	
	
	/**
	 * Inserts a new location row with no label. date_created comes from ApplicationMethods.iDate()
	 * parsed as an int, so that string must be all digits or a NumberFormatException escapes the
	 * SQLException catch.
	 */
	protected void writeLocation(Pair<Double, Double> points) {
		SQLiteDatabase mDatabase;
		try { 
			mDatabase = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(COLUMN_DATE_CREATED, Integer.parseInt(ApplicationMethods.iDate()));	
			values.put(COLUMN_LATITUDE, points.first);
			values.put(COLUMN_LONGITUDE, points.second);
			mDatabase.insert(LOCATION_TABLE_NAME, null, values);
			if(DEBUG) Log.w("MA", "Database Row Added");
		} catch (SQLException e) { }
	}
	
	/**
	 * Engine displacement from the user row with id 1. It falls back to 3.2 when the row is
	 * missing or anything throws, and returns 0 when the stored value is 0, negative or NULL
	 * (getDouble reads NULL as 0).
	 */
	protected double getEngineDisplacement() {
		SQLiteDatabase mDatabase;
		double engine_size;
		try {
			mDatabase = this.getReadableDatabase();
			// id is compared with the text '1'. SQLite's type affinity on the integer primary key
			// makes this match the row with id 1.
			String q = "SELECT " + COLUMN_DISPLACEMENT + " FROM " + USER_INFO_TABLE_NAME + " WHERE " + COLUMN_ID + " == '1' ";
			Cursor mCursor = mDatabase.rawQuery(q, null);
			if(mCursor == null || mCursor.getCount() <= 0) {
				engine_size = 3.2;
			} else {
				mCursor.moveToFirst();
				if (mCursor.getDouble(0) > 0) {
					engine_size = mCursor.getDouble(0);
				} else {
					engine_size = 0;
				}
			}
			mCursor.close();
		} catch (Exception e) { engine_size = 3.2; Log.e("DBHELPER", "FAILED TO GET ENGINE DISPLACEMENT" +e); }
		return engine_size;
	}
	
	/**
	 * Returns year, model, driveline and screen name from the user row with id 1, or the preset
	 * defaults when there is no row or the query fails. A NULL column in an existing row
	 * overwrites its default with null.
	 */
	protected String[] getUserInfoFromDB() {
		//0: "year", 1: "model", 2: "driveline", 3: "screen name"
		String[] userInfo = new String[]{"1996", "Car", "Front Wheel Drive", "Guest"};
        SQLiteDatabase mDatabase;
        Cursor mCursor;
        try {
        	mDatabase = getReadableDatabase();
            // The cursor indexes used below are 1–4. id appears at 0 and again at 5 but is not
            // read.
            String[] columns = new String[]{ COLUMN_ID, COLUMN_VEHICLE_YEAR, COLUMN_VEHICLE_MODEL, COLUMN_DRIVELINE, COLUMN_SCREEN_NAME, COLUMN_ID};
            String whereClause = COLUMN_ID + " = ? ";
            mCursor = mDatabase.query(USER_INFO_TABLE_NAME, columns, whereClause, new String[]{"1"}, null, null, null, null);
            if(mCursor == null || mCursor.getCount() <= 0) {

            } else {
           	 mCursor.moveToFirst();
           	 userInfo[0] = mCursor.getString(1); //year
           	 userInfo[1] = mCursor.getString(2); //model
           	 userInfo[2] = mCursor.getString(3); //driveline
           	 userInfo[3] = mCursor.getString(4); //screen name
           }
            mCursor.close();
       } catch (SQLException e) {
               Log.e("SQL ERROR on getUserInfoFromDB()", "Exception " + e);
       }

       mDatabase =  null;
       mCursor = null;
       return userInfo;
	}
	
    @SuppressWarnings("static-access")
 	protected int getLastSummarizedTrip() {
 		SQLiteDatabase mDatabase;
 		Cursor mCursor;
 		int last_trip = 0;
 		try { 
 			mDatabase = getReadableDatabase();
 			String[] columns = new String[]{ COLUMN_ID, COLUMN_TRIP_NUMBER, COLUMN_TRIP_NUMBER};
 			String whereClause = COLUMN_TRIP_NUMBER + " > ? ";
 			mCursor = mDatabase.query(TRIP_LIST_TABLE_NAME, columns, whereClause, new String[]{String.valueOf(0)}, null, null, null, null);
 			int count = mCursor.getCount();
 			if (count >= 1) {
 				if (mCursor != null) {
 					mCursor.moveToFirst();
 				}
 				for(int i = 0; i < count; i++) {
 					if (mCursor.getInt(1) > last_trip) {
 						last_trip = mCursor.getInt(1);
 					}
 					mCursor.moveToNext();
 				}
 				mDatabase = null;
 				mCursor.close();
 				mCursor = null;
 				return last_trip;
 			} 
 			mCursor.close();
 			return last_trip;
 		} catch (SQLException e) {
 			return last_trip;
 		}  
 	}


	/**
	 * Smallest positive trip number below max_trip in the sample table. The first row read seeds
	 * min_trip, and the loop lowers it whenever a row's trip number is smaller but still above 0.
	 * Returns 0 when no row qualifies.
	 */
	protected int getDBMinTrip(int max_trip) {
		SQLiteDatabase mDatabase;
		Cursor mCursor;
		int min_trip = 0;
		try { 
				mDatabase = getReadableDatabase();
				String[] columns = new String[]{ COLUMN_ID, COLUMN_TRIP_NUMBER, COLUMN_TRIP_NUMBER};
				String whereClause = COLUMN_TRIP_NUMBER + " < ? ";
				mCursor = mDatabase.query(DATA_TABLE_NAME, columns, whereClause, new String[]{String.valueOf(max_trip)}, null, null, null, null);
				int count = mCursor.getCount();
				if (count >= 1) {
					if (mCursor != null) {
						mCursor.moveToFirst();
					}
					min_trip = mCursor.getInt(1);
					for(int i = 1; i < count; i++) {
						if (mCursor.getInt(1) < min_trip && mCursor.getInt(1) > 0) {
							min_trip = mCursor.getInt(1);
						}
						mCursor.moveToNext();
					}
					mDatabase = null;
					mCursor.close();
					mCursor = null;
					return min_trip;
				} 
				mCursor.close();
				return min_trip;
		} catch (SQLException e) {
			return min_trip;
		}  
	}

	/**
	 * Highest trip number on the day whose date_created text starts with date_id, with 1 as the
	 * floor. If that prefix matches no rows, the prefix date_id-1 is tried instead. Example:
	 * date_id 123 matches created values such as 1230 and 12399.
	 */
	protected int dbTripCount(int date_id) {
		int dbTripCount = 1;
		SQLiteDatabase mDatabase;
		Cursor mCursor;
		try {
			mDatabase = getReadableDatabase();
			String[] columns = new String[]{ COLUMN_ID, COLUMN_TRIP_NUMBER, COLUMN_DATE_CREATED};
			String whereClause = COLUMN_DATE_CREATED + " LIKE ? ";
			// LIKE with a trailing % compares date_created as text, so date_id acts as a prefix. A
			// shorter date_id therefore covers a wider range of created values.
			mCursor = mDatabase.query(DATA_TABLE_NAME, columns, whereClause, new String[]{String.valueOf(date_id)+"%"}, null, null, null, null);
			int count = mCursor.getCount();
			if(count == 0){
				mCursor.close();
		 		mCursor = mDatabase.query(DATA_TABLE_NAME, columns, whereClause, new String[]{String.valueOf(date_id-1)+"%"}, null, null, null, null);
			}
			count = mCursor.getCount();
			if(count != 0){
				if(mCursor != null) {
				mCursor.moveToFirst();
			}
			for(int i = 0; i < count; i++) {
				if (mCursor.getInt(1) > dbTripCount) {
					dbTripCount = mCursor.getInt(1);
				}
				mCursor.moveToNext();
			}
			}
			mCursor.close();
		} catch (SQLException e) {
			Log.e("SQL ERROR on dbTripCount()", "Exception " + e);
		}
		return dbTripCount;
	}
	
	/**
	 * Totals for rows whose date_created starts with date_id: [0] miles, [1] fuel used, [3] cost,
	 * [4] trip count. [2] is never set and stays 0. writeCalendarData stores an array with the
	 * same layout.
	 */
	public double[] dateQuery(int date_id) {
		double[] dateQuery = new double[]{0,0,0,0,0};
		SQLiteDatabase mDatabase;
		Cursor mCursor;
		try {
			mDatabase = getReadableDatabase();
			String[] columns = new String[]{ COLUMN_ID, COLUMN_TRIP_NUMBER, COLUMN_MILES, COLUMN_FUEL_USED, COLUMN_FUEL_COST, COLUMN_DATE_CREATED};
			String whereClause = COLUMN_DATE_CREATED + " LIKE ? ";
			mCursor = mDatabase.query(DATA_TABLE_NAME, columns, whereClause, new String[]{String.valueOf(date_id)+"%"}, null, null, null, null);
			if(mCursor != null){
				mCursor.moveToFirst();
			}
			int count = mCursor.getCount();
			int trip_min = 0;
			int trip_max = 0;
			if(count > 0){
				trip_max = 1;
			}
			for(int i = 0; i < count; i++) {
				dateQuery[0] = dateQuery[0] + mCursor.getDouble(2); //miles
				dateQuery[1] = dateQuery[1] + mCursor.getDouble(3); //fuel used
				dateQuery[3] = dateQuery[3] + mCursor.getDouble(4);
				// The trip count comes from the trip numbers of the first and last matching rows.
				// Trips 7 and 9 give 9 − 7 + 1 = 3, and a single trip 7 gives 0, which the check
				// two lines below raises to 1.
				if(i == 0) {trip_min = mCursor.getInt(1);}
				if(i == count-1) {trip_max = mCursor.getInt(1);}
				mCursor.moveToNext();
			}
			dateQuery[4] = trip_max - trip_min;
			if (dateQuery[4] > 0) { dateQuery[4] = dateQuery[4] + 1;}
			// Any day with rows counts at least one trip, even when the last trip number is not
			// above the first.
			if (dateQuery[4] < 1 && count > 0) { dateQuery[4] = 1;}
			mCursor.close();
		} catch (SQLException e) {
			Log.e("SQL ERROR", "Error on Datequery " + e + " " + COLUMN_DATE_CREATED.substring(COLUMN_DATE_CREATED.length() - 9));
		} return dateQuery;
	}
		
	/**
	 * Adds up the calc_fuel_cost column (index 2) over rows whose date_created starts with
	 * current_Month, so the result is a cost, not a fuel volume.
	 */
	public double fuelQuery(int current_Month) {
		double fuelQuery = 0;
		SQLiteDatabase mDatabase;
		Cursor mCursor;
		try {
			mDatabase = getReadableDatabase();
			String[] columns = new String[]{ COLUMN_ID, COLUMN_FUEL_USED, COLUMN_FUEL_COST, COLUMN_DATE_CREATED};
			String whereClause = COLUMN_DATE_CREATED + " LIKE ? ";
			mCursor = mDatabase.query(DATA_TABLE_NAME, columns, whereClause, new String[]{String.valueOf(current_Month)+"%"}, null, null, null, null);
			if(mCursor != null){
				mCursor.moveToFirst();
			}
			int count = mCursor.getCount();
			for(int i = 0; i < count; i++) {
				fuelQuery = fuelQuery + mCursor.getDouble(2); //picks out the dollars
				mCursor.moveToNext();
			}
			mCursor.close();
		} catch (SQLException e) {
			Log.e("SQL ERROR", "Error on FuelQuery Exception " + e + " " + COLUMN_DATE_CREATED.substring(COLUMN_DATE_CREATED.length() - 9));
		} return fuelQuery;
	}
	
	/**
	 * Miles for rows whose date_created starts with current_Month. Unlike its siblings it catches
	 * Exception, so any failure gives the partial or zero sum.
	 */
	public double milesQuery(int current_Month) {
		double milesQuery = 0;
		SQLiteDatabase mDatabase;
		Cursor mCursor;
		try {
			mDatabase = this.getReadableDatabase();
			String[] columns = new String[]{ COLUMN_ID, COLUMN_MILES, COLUMN_DATE_CREATED};
			String whereClause = COLUMN_DATE_CREATED + " LIKE ? ";
			mCursor = mDatabase.query(DATA_TABLE_NAME, columns, whereClause, new String[]{String.valueOf(current_Month)+"%"}, null, null, null, null);
			if(mCursor != null){
				mCursor.moveToFirst();
			}
			int count = mCursor.getCount();
			for(int i = 0; i < count; i++) {
				milesQuery = milesQuery + mCursor.getDouble(1); //picks out the miles
				mCursor.moveToNext();
			}
			mCursor.close();
		} catch (Exception e) {
			Log.e("SQL ERROR", "Error on MilesQuery Exception " + e + " " + COLUMN_DATE_CREATED.substring(COLUMN_DATE_CREATED.length() - 9));
		} return milesQuery;
	}

    /**
     * Get Last Position of Trip
     * @param  trip_no the trip # to query
     * @return new GeoPoint with lat long
     */
    protected GeoPoint mLastPosition(int trip_no) {
            // Position of the trip's last sample row. Each axis falls back to the config default
            // separately when the stored value is exactly 0, and a trip with no rows returns the
            // default point.
            SQLiteDatabase mDatabase;
            Cursor mCursor;
            double lat = mConfig.defaultLat;
            double lng = mConfig.defaultLng;

            GeoPoint mLastPosition = new GeoPoint(lat,lng);
            try {
            	mDatabase = getReadableDatabase();
            	String[] columns = new String[]{ COLUMN_ID, COLUMN_LATITUDE, COLUMN_LONGITUDE, COLUMN_TRIP_NUMBER};
            	String whereClause = COLUMN_TRIP_NUMBER + "=?";
            	mCursor = mDatabase.query(DATA_TABLE_NAME, columns, whereClause, new String[]{String.valueOf(trip_no)} , null, null, null, null);
            	if(mCursor != null){ mCursor.moveToLast(); }
            	// moveToLast above does nothing on an empty cursor, so the count is checked before
            	// any column is read.
            	if(mCursor.getCount() < 1) {
            		mCursor.close();
            		return mLastPosition;
            	}
            	
            	if (mCursor.getDouble(1)!=0) {
            			lat = mCursor.getDouble(1);
            	}
            		
            	if (mCursor.getDouble(2)!=0) {
            			lng = mCursor.getDouble(2);
            	}
            		mCursor.close();
            		mLastPosition = new GeoPoint(lat, lng);

            }catch (SQLException e) {
            	Log.e("DBHelper","SQL EXCEPTION ERROR" + e);
            }
            return mLastPosition;
    }

    /**
     * Get Start Position of Trip
     * @param  trip_no trip #
     * @return start position in geopoint
     */
    protected GeoPoint mStartPosition(int trip_no) {
            // Mirror of mLastPosition using the first sample row. A 0 latitude or longitude is
            // treated as "no fix" and replaced by the config default for that axis.
            SQLiteDatabase mDatabase;
            Cursor mCursor;
            double lat = mConfig.defaultLat;
            double lng = mConfig.defaultLng;
            GeoPoint mStartPosition = new GeoPoint(lat,lng);
            try {
            	mDatabase = getReadableDatabase();
            	String[] columns = new String[]{ COLUMN_ID, COLUMN_LATITUDE, COLUMN_LONGITUDE, COLUMN_TRIP_NUMBER};
            	String whereClause = COLUMN_TRIP_NUMBER + "=?";
                mCursor = mDatabase.query(DATA_TABLE_NAME, columns, whereClause, new String[]{String.valueOf(trip_no)} , null, null, null, null);
                if(mCursor != null){ mCursor.moveToFirst(); }
                if (mCursor.getCount() < 1) { mCursor.close(); return mStartPosition; }
                if (mCursor.getDouble(1)!=0) { lat = mCursor.getDouble(1); }
                if (mCursor.getDouble(2)!=0) { lng = mCursor.getDouble(2); }
                mCursor.close();
                mStartPosition = new GeoPoint(lat, lng);
            } catch (Exception e) {
            	Log.e("DBHelper","SQL EXCEPTION ERROR" + e);
            }
            return mStartPosition;
    }

    /**
     * Get Trip Duration
     * @param  trip_no trip #
     * @return trip duration as timestamp difference
     */
    protected double getTripDuration(int trip_no) {
        // The last row's utc_timestamp minus the first row's, in the stored timestamp units.
        // Returns 0 when the trip has no rows or on any exception.
        SQLiteDatabase mDatabase;
        Cursor mCursor;
        double duration = 0;
        try {
        	mDatabase = getReadableDatabase();
        	String[] columns = new String[]{ COLUMN_ID, COLUMN_UTC_TIMESTAMP, COLUMN_TRIP_NUMBER};
        	String whereClause = COLUMN_TRIP_NUMBER + "=?";
        	mCursor = mDatabase.query(DATA_TABLE_NAME, columns, whereClause, new String[]{String.valueOf(trip_no)} , null, null, null, null);
        	if(mCursor != null && mCursor.getCount() > 0){ 
        		mCursor.moveToLast(); 
        		duration = mCursor.getDouble(1);
        		mCursor.moveToFirst();
        		duration = duration - mCursor.getDouble(1);
        	}
        	mCursor.close();
       } catch (Exception e) {
    	 	Log.e("DBHelper","SQL EXCEPTION ERROR" + e);
       }
       return duration;
    }
    
    /**
     * date_created of the trip's last row as text, or an empty string when the trip has no rows.
     */
    protected String getTripDate(int trip_no) {
        SQLiteDatabase mDatabase;
        Cursor mCursor;
        String date = "";
        try {
        	mDatabase = getReadableDatabase();
        	String[] columns = new String[]{ COLUMN_ID, COLUMN_DATE_CREATED, COLUMN_TRIP_NUMBER};
        	String whereClause = COLUMN_TRIP_NUMBER + "=?";
        	mCursor = mDatabase.query(DATA_TABLE_NAME, columns, whereClause, new String[]{String.valueOf(trip_no)} , null, null, null, null);
        	if(mCursor != null && mCursor.getCount() > 0){ 
        		mCursor.moveToLast(); 
           		date = mCursor.getString(1);
        	}
        	mCursor.close();
       } catch (SQLException e) {
    	 	Log.e("DBHelper","SQL EXCEPTION ERROR" + e);
       }
       return date;
    }
    
    /**
     * Get Average Position of Trip
     * @param  trip_no trip #
     * @return average position of trip in geopoint
     */
    protected GeoPoint mAveragePosition(int trip_no) {
            // Mean latitude and longitude over the trip's rows where both coordinates are
            // non-zero. Example: fixes (10, 20) and (12, 22) plus one (0, 0) row average to (11,
            // 21). If no row has a fix, the config default point is returned.
            SQLiteDatabase mDatabase;
            Cursor mCursor;
            double lat = mConfig.defaultLat;
            double lng = mConfig.defaultLng;
            double lat_avg = 0; 
            double long_avg = 0;
            GeoPoint mAveragePosition = new GeoPoint(lat,lng);
            try {
            	mDatabase = getReadableDatabase();
            	String[] columns = new String[]{ COLUMN_ID, COLUMN_LATITUDE, COLUMN_LONGITUDE, COLUMN_TRIP_NUMBER};
            	String whereClause = COLUMN_TRIP_NUMBER + "=?";
            	mCursor = mDatabase.query(DATA_TABLE_NAME, columns, whereClause, new String[]{String.valueOf(trip_no)} , null, null, null, null);
            	if(mCursor != null){ mCursor.moveToFirst(); }
            	int count = mCursor.getCount();
            	if(count < 1) {
            		mCursor.close();
            		return mAveragePosition;
            	}
            	int avg_ct = 0;
            	for(int i = 0; i < count; i++) {
	            	if(mCursor.getDouble(1)!=0 && mCursor.getDouble(2) != 0){
	            		lat_avg = lat_avg + mCursor.getDouble(1);
	            		long_avg = long_avg + mCursor.getDouble(2);
	            		avg_ct = avg_ct +1;
            		}
	            	mCursor.moveToNext();
            	}
            	mCursor.close();
            	if (avg_ct > 0) mAveragePosition = new GeoPoint(lat_avg/avg_ct, long_avg/avg_ct);
            } catch (SQLException e) {
            	Log.e("DBHelper","SQL EXCEPTION ERROR" + e);
            	mAveragePosition = new GeoPoint(lat,lng);
            }
            return mAveragePosition;
    }

	/**
	 * Builds the map polyline for a trip: one GeoPoint for each row with a fix, skipping repeats
	 * of the previous point. It also adds up miles so the map zoom can be set. Returns null,
	 * without touching the map, when the trip has no rows.
	 */
	protected ArrayList<GeoPoint> queryWaypoints(int trip_no, int query_type) {
		ArrayList<GeoPoint> aWaypointQuery = new ArrayList<GeoPoint>();
		SQLiteDatabase mDatabase;
		Cursor mCursor;
		GeoPoint point;
		double trip_miles = 0, trip_cost = 0;
		int idle_time = 0;
		try {
			mDatabase = getReadableDatabase();
			String[] columns = new String[] {COLUMN_ID,COLUMN_LATITUDE,COLUMN_LONGITUDE,COLUMN_DATE_CREATED, COLUMN_MILES, COLUMN_FUEL_COST, COLUMN_TRIP_TYPE, COLUMN_MPH, COLUMN_TRIP_NUMBER};
			String whereClause = COLUMN_TRIP_NUMBER + "=?";
			mCursor = mDatabase.query(DATA_TABLE_NAME, columns,
					whereClause, new String[] { String.valueOf(trip_no) }, null, null, null, null);
			int count = mCursor.getCount();
			if (count < 1) {
				mCursor.close();
				return null;
			}
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			double prior_lat = 0;
			double prior_long = 0;
			for (int i = 0; i < count; i++) {
				// Rows without a fix (a 0 latitude or longitude) still add miles and cost in the
				// else branch but produce no waypoint.
				if (mCursor.getDouble(1) != 0 && mCursor.getDouble(2) != 0) {
					// Only consecutive duplicates are dropped. A path A, A, B, A gives the points
					// A, B, A.
					if(mCursor.getDouble(1) != prior_lat || mCursor.getDouble(2) != prior_long) {
						point = new GeoPoint(mCursor.getDouble(1), mCursor.getDouble(2));
						aWaypointQuery.add(point);
						prior_lat = mCursor.getDouble(1);
						prior_long = mCursor.getDouble(2);
					}
					trip_miles = trip_miles + mCursor.getDouble(4);
					if(mCursor.getDouble(7) == 0) { idle_time = idle_time + 4; } //rows are 4 seconds apart
					trip_cost = trip_cost + mCursor.getDouble(5);
				} else {
					//if GPS /Satellites are not available
					trip_miles = trip_miles + mCursor.getDouble(4);
					trip_cost = trip_cost + mCursor.getDouble(5);
				}
				mCursor.moveToNext();
			}
			mCursor.close();
		} catch (Exception e) {
			Log.e("SQL ERROR", "Error on waypoint Query Exception " + e);
		} 
		// Runs after the try/catch, so the zoom is updated even when the query threw part-way,
		// using the miles added up so far.
		messageMAP(trip_miles);
		return aWaypointQuery;
	}
	
	/**
	 * Posts to the map fragment's handler so the zoom is changed on that handler's thread, not on
	 * the caller's. The zoom stays 17 while OBD_STATE is at or above STATE_RUNNING. Otherwise it
	 * is chosen from the trip length: under 1 mile gives 16, 1–5 gives 14, over 5 gives 13, over
	 * 10 gives 12, over 20 gives 11.
	 */
	private void messageMAP(final double tripMiles) {
        MapSectionFragment.MAPtxtHandler.post(new Runnable() {
            @Override
            public void run() {
            	if (MapSectionFragment.map!=null) { //if it's first instantiation, map won't exist
            	int zoom = 17;
            	if (MainActivity.OBD_STATE < MainActivity.STATE_RUNNING) {
            		zoom = 16;
                	// The checks run in increasing order so the last match wins. For example, 7
                	// miles passes the checks for 1 and 5, giving 13, and exactly 5 miles gives 14
                	// because the check is strictly greater.
                	if (tripMiles >= 1) { zoom = 14;}
                	if (tripMiles >  5) { zoom = 13; }
                	if (tripMiles > 10) { zoom = 12; }
                	if (tripMiles > 20) { zoom = 11;}
                }
            	MapSectionFragment.mapController.setZoom(zoom);
            	}
            }
        });	
	}
	
	/**
	 * Sets trip_type on every sample row of a trip inside one transaction, updating row by row by
	 * id. It then marks those rows with tt_has_updated = 1 so getUpdatedTripList can find them.
	 * Returns false if anything throws before the marking step.
	 */
	public boolean updateTripType(int trip_no, int new_trip_type) {
		SQLiteDatabase mDatabase;
		Cursor mCursor;
		try {
			mDatabase = this.getWritableDatabase();
			String[] columns = new String[]{ COLUMN_ID, COLUMN_TRIP_TYPE, COLUMN_TRIP_NUMBER, COLUMN_DATE_LOADED, COLUMN_TRIP_NUMBER};
			String whereClause = COLUMN_TRIP_NUMBER + "=?";
			mCursor = mDatabase.query(DATA_TABLE_NAME, columns, whereClause, new String[]{String.valueOf(trip_no)}, null, null, null, null);
			
			if(mCursor == null) {
				return false;
			}
			mCursor.moveToFirst();
			int count = mCursor.getCount();
			ContentValues values = new ContentValues();
			values.put(COLUMN_TRIP_TYPE, new_trip_type);
			int row;
			// Wrapping the updates in a transaction commits all rows at once instead of once per
			// row.
			mDatabase.beginTransaction();
			for(int i = 0; i < count; i++) {
				row = mCursor.getInt(0);
				mDatabase.update(DATA_TABLE_NAME, values, COLUMN_ID +" = "+row, null);
				mCursor.moveToNext();
			}
			mCursor.close();
			mDatabase.setTransactionSuccessful();
			mDatabase.endTransaction();
		} catch (Exception e) {
			Log.e("SQL ERROR", "Error on TripType Update Exception " + e + " ");
			return false;
		} updateTTUpdatedColumn(trip_no, 1);
		return true;
	}

	/**
	 * Writes type into tt_has_updated for every sample row of the trip, inside one transaction,
	 * using the same row-by-row pattern as updateTripType.
	 */
	protected boolean updateTTUpdatedColumn (int trip_no, int type) {
		try { 
			SQLiteDatabase mDatabase;
			mDatabase = getWritableDatabase();
			Cursor mCursor;
			String[] columns = new String[] { COLUMN_ID, COLUMN_TRIP_NUMBER, COLUMN_TRIP_NUMBER };
			String whereClause = COLUMN_TRIP_NUMBER + "=?";
			mCursor = mDatabase.query(DATA_TABLE_NAME, columns, whereClause, new String[] { String.valueOf(trip_no) }, null, null, null, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
				ContentValues update_values = new ContentValues();
				int count = mCursor.getCount();
				update_values.put(COLUMN_TT_UPDATED, type);
				int row;
				mDatabase.beginTransaction();
				for (int i = 0; i < count; i++) {
					row = mCursor.getInt(0);
					mDatabase.update(DATA_TABLE_NAME, update_values, COLUMN_ID + " = " + row,null);
					mCursor.moveToNext();
				}
				mCursor.close();
				mDatabase.setTransactionSuccessful();
				mDatabase.endTransaction();
				return true;
			} else {
				return false;
			}
		} catch (SQLException e) {
			return false;
		}
	}
    
	/**
	 * Reads one sample row by id into 18 strings for upload. Slot i holds projection column i+1: 0
	 * uuid, 1 trip number, 2 utc timestamp, 3 kmph, 4 mph, 5 air temp, 6 imap, 7 rpm, 8 calc_af, 9
	 * lambda, 10 mpg, 11 fuel used, 12 cost, 13 miles, 14 latitude, 15 longitude, 16 altitude, 17
	 * trip type. If the query fails, the slots keep their preset index strings.
	 */
	protected String[] uploadQuery(int query_id) {
		String[] uploadQuery = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15",
				"16", "17"};
		SQLiteDatabase mDatabase;
		Cursor mCursor;
		try {
			mDatabase = getReadableDatabase();
			String[] columns = new String[] { COLUMN_ID, COLUMN_UUID, COLUMN_TRIP_NUMBER, COLUMN_UTC_TIMESTAMP, COLUMN_KMPH,
					COLUMN_MPH, COLUMN_AIR_TEMP, COLUMN_IMAP, COLUMN_RPM, COLUMN_AIR_FLOW, COLUMN_LAMBDA,
					COLUMN_MPG, COLUMN_FUEL_USED, COLUMN_FUEL_COST,
					COLUMN_MILES, COLUMN_LATITUDE, COLUMN_LONGITUDE, COLUMN_ALTITUDE, COLUMN_TRIP_TYPE, COLUMN_ID};
			String whereClause = COLUMN_ID + "=?";
			mCursor = mDatabase.query(DATA_TABLE_NAME, columns, whereClause,
					new String[] { String.valueOf(query_id) }, null, null, null, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			String s_fuel_used;
			String s_fuel_cost;
			String s_miles;
			uploadQuery[0] = mCursor.getString(1);
			uploadQuery[1] = mCursor.getString(2);
			uploadQuery[2] = mCursor.getString(3);
			uploadQuery[3] = mCursor.getString(4);
			uploadQuery[4] = mCursor.getString(5);
			uploadQuery[5] = mCursor.getString(6);
			uploadQuery[6] = mCursor.getString(7);
			uploadQuery[7] = mCursor.getString(8);
			uploadQuery[8] = mCursor.getString(9);
			uploadQuery[9] = mCursor.getString(10);
			// The s_* temporaries are reused and their names do not follow the columns. Going by
			// the projection, index 11 is calc_mpg and indexes 15–17 are latitude, longitude and
			// altitude.
			s_fuel_used = Double.toString(mCursor.getDouble(11));
			uploadQuery[10] = s_fuel_used;
			s_fuel_cost = Double.toString(mCursor.getDouble(12));
			uploadQuery[11] = s_fuel_cost;
        	s_fuel_used = Double.toString(mCursor.getDouble(13));
			uploadQuery[12] = s_fuel_used;
        	s_fuel_cost = Double.toString(mCursor.getDouble(14));
			uploadQuery[13] = s_fuel_cost;
        	s_miles = Double.toString(mCursor.getDouble(15));
			uploadQuery[14] = s_miles;
        	s_miles = Double.toString(mCursor.getDouble(16));
			uploadQuery[15] = s_miles;
        	s_miles = Double.toString(mCursor.getDouble(17));
			uploadQuery[16] = s_miles;
			uploadQuery[17] = mCursor.getString(18); 
			mDatabase = null;
			mCursor.close();
			mCursor = null;
		} catch (SQLException e) {
			Log.e("SQL ERROR", "Error on Upload Exception " + e);
		}
		return uploadQuery;
	}

	/**
	 * Id of the first row in query order whose date_loaded is '0' (not yet uploaded), or -1 when
	 * there is none. Together with getEndingId it marks the range of pending rows.
	 */
	public Integer getStartingId() {
		int getStartingId = -1;
		SQLiteDatabase mDatabase;
		Cursor mCursor;
		try {
			mDatabase = getReadableDatabase();
			String q = "SELECT " + COLUMN_ID + " FROM " + DATA_TABLE_NAME + " WHERE " + COLUMN_DATE_LOADED 
					+ " == '0' ";
			mCursor = mDatabase.rawQuery(q,null);
		    int count = 0;
		    if(mCursor != null) { 
		    	count = mCursor.getCount();
		    }
		    if (count < 1) {
		    	mCursor.close();
		    	return getStartingId;
		    }
		    mCursor.moveToFirst();
		    getStartingId = mCursor.getInt(0);
		    mCursor.close();
			if(DEBUG) Log.e("MA", "Starting ID " + getStartingId + " " + mCursor.getCount());
		} catch (Exception e) {
			Log.e("SQL ERROR", "Error on Get Starting ID Exception " + e);
		} return getStartingId;
	}
	
	/**
	 * utc_timestamp of the trip's last row in query order, or 0 when the trip has no rows. trip_id
	 * is an int concatenated into the SQL.
	 */
	public long getTripLastTimestamp(int trip_id) {
		long lastTimestamp = 0;
		try {
			SQLiteDatabase mDatabase = getReadableDatabase();
			String q = "SELECT " + COLUMN_UTC_TIMESTAMP + " FROM " + DATA_TABLE_NAME + " WHERE " + 
					COLUMN_TRIP_NUMBER + " = " + trip_id;
			Cursor mCursor = mDatabase.rawQuery(q, null);
			if(mCursor != null && mCursor.getCount() >= 1) {
				mCursor.moveToLast();
				lastTimestamp = mCursor.getLong(0);
			}
			mCursor.close();
			} catch (SQLException e) {
				Log.e("DBHELPER","Error on getLastTimestamp() " + e);
			}
		return lastTimestamp;
	}
	
	/**
	 * utc_timestamp of the trip's first row in query order, or 0 when the trip has no rows.
	 */
	public long getTripFirstTimestamp(int trip_id) {
		long ts = 0;
		try {
			SQLiteDatabase mDatabase = getReadableDatabase();
			String q = "SELECT " + COLUMN_UTC_TIMESTAMP + " FROM " + DATA_TABLE_NAME + " WHERE " + 
					COLUMN_TRIP_NUMBER + " = " + trip_id;
			Cursor mCursor = mDatabase.rawQuery(q, null);
			if(mCursor.getCount() < 1) {
				ts = 0;
			} else if(mCursor != null) {
				mCursor.moveToFirst();
				if(mCursor.getCount() >= 1) {
					ts = mCursor.getLong(0);
				}
			}
			mCursor.close();
		} catch (SQLException e) { Log.e("DBHELPER","Error on getLastTimestamp() " + e); }
		return ts;
	}
	
	/**
	 * Reads the trip_type of the trip's first row and turns it into text with
	 * ApplicationMethods.getTripType. Type 0 is used when the trip has no rows or the query fails.
	 */
	public String getTripType(int trip_id) {
		String trip_type;
		int type = 0;
		try {
			SQLiteDatabase mDatabase = getReadableDatabase();
			String q = "SELECT " + COLUMN_TRIP_TYPE + " FROM " + DATA_TABLE_NAME + " WHERE " + 
					COLUMN_TRIP_NUMBER + " = " + trip_id;
			Cursor mCursor = mDatabase.rawQuery(q, null);
			if(mCursor != null) {
				if(mCursor.getCount() < 1) {
					mCursor.close();
					trip_type = ApplicationMethods.getTripType(type);
					return trip_type;
				}
				mCursor.moveToFirst();
				type = mCursor.getInt(0);
				mCursor.close();
			}
			trip_type = ApplicationMethods.getTripType(type);
		} catch (SQLException e) { 
			Log.e("DBHELPER","Error on getLastTimestamp() " + e);
			trip_type = ApplicationMethods.getTripType(0);
		}
		return trip_type;
	}
	
	/**
	 * utc_timestamp of the last row of the whole sample table in query order, or 0 when the table
	 * is empty.
	 */
	public long getLastTimestamp() {
		long lastTimestamp = 0;
		try {
			SQLiteDatabase mDatabase = getReadableDatabase();
			String q = "SELECT " + COLUMN_UTC_TIMESTAMP + " FROM " + DATA_TABLE_NAME + " ";
			Cursor mCursor = mDatabase.rawQuery(q, null);
			if(mCursor.getCount() < 1) {
				lastTimestamp = 0;
			} else if(mCursor != null) {
				mCursor.moveToLast();
				lastTimestamp = mCursor.getLong(0);
			}
			mCursor.close();
		} catch (SQLException e) { Log.e("DBHELPER","Error on getLastTimestamp() " + e); }
		return lastTimestamp;
	}
	
	/**
	 * moveToFirst returns false on an empty cursor, so the result stays 0 when the table has no
	 * rows.
	 */
	public long getFirstTimestamp() {
		long lastTimestamp = 0;
		try {
			SQLiteDatabase mDatabase = getReadableDatabase();
			String q = "SELECT " + COLUMN_UTC_TIMESTAMP + " FROM " + DATA_TABLE_NAME + " ";
			Cursor mCursor = mDatabase.rawQuery(q, null);
			if(mCursor != null && mCursor.moveToFirst()) {
				lastTimestamp = mCursor.getLong(0);
			}
			mCursor.close();
		} catch (SQLException e) { Log.e("DBHELPER","Error on getFirstTimestamp() " + e); }
		return lastTimestamp;
	}

	/**
	 * Id of the last pending row (date_loaded '0') in query order, or -1 when none are pending.
	 */
	protected Integer getEndingId() {
		SQLiteDatabase mDatabase;
		Cursor mCursor;
		int getEndingId = -1;
		try {
			mDatabase = getReadableDatabase();
			String q = "SELECT " + COLUMN_ID + " FROM " + DATA_TABLE_NAME + " WHERE " + COLUMN_DATE_LOADED 
					+ " == '0' ";
			mCursor = mDatabase.rawQuery(q,null);
		    int count = 0;
		    if(mCursor != null) { 
		    	count = mCursor.getCount();
		    }
		    if (count < 1) {
		    	mCursor.close();
		    	return getEndingId;
		    }
		    mCursor.moveToLast();
		    getEndingId = mCursor.getInt(0);
		    mCursor.close();
		    if(DEBUG)Log.e("MA", "Ending ID " + getEndingId + " " + mCursor.getCount());
		} catch (SQLException e) {
			Log.e("DBHelper","Error on getEndingId() " + e);
		} return getEndingId;
	}
	
	/**
	 * Stamps date_loaded with ApplicationMethods.iDate() on each listed row, in one transaction.
	 * Once stamped, a row no longer counts as pending and becomes a candidate for getExpiredRows.
	 */
	public void markUploadedRows(ArrayList<Integer> rows) {
		SQLiteDatabase mDatabase;
		int i = 0;
		try {
			mDatabase = this.getWritableDatabase();
			String intDate = ApplicationMethods.iDate();
			
			ContentValues values = new ContentValues();
			values.put(COLUMN_DATE_LOADED, intDate);
			int length = rows.size();
			//BEGIN TRANSACTION BLOCK
			mDatabase.beginTransaction();
			// An empty list ends the transaction without marking it successful, so nothing is
			// committed and the method returns.
			if (length < 1) {
				mDatabase.endTransaction();
				return;
			}
			for (i = 0; i < length; i++) {
				mDatabase.update(DATA_TABLE_NAME, values, COLUMN_ID +
						" = " + String.valueOf(rows.get(i)), null);
			}
			mDatabase.setTransactionSuccessful();
			mDatabase.endTransaction();
		} catch (SQLException e) { Log.e("DBHelper","Error on markUploadedRows() " + e);} 
	}
	
	/**
	 * Returns exactly rowsToGetCount ids of pending rows, first in query order. If fewer than
	 * rowsToGetCount rows are pending, the array is returned all zeros. Example: asking for 50
	 * with 49 pending returns 50 zeros, and with 60 pending it returns the first 50 ids.
	 */
	public int [] getRowsToUploadArray(int rowsToGetCount) {
			int getRowsToUploadArray[] = new int[rowsToGetCount];
	    try {
	    	SQLiteDatabase mDatabase = getReadableDatabase();
            String q = "SELECT " + COLUMN_ID +" FROM " + DATA_TABLE_NAME + " WHERE " + COLUMN_DATE_LOADED
            		+ " == '0' ";
            Cursor mCursor = mDatabase.rawQuery(q, null);
			if(mCursor == null || mCursor.getCount() <= (rowsToGetCount-1)) {
				mCursor.close();
				return getRowsToUploadArray;
			}	
			mCursor.moveToFirst();
			for(int i = 0; i < rowsToGetCount; i++) {
				getRowsToUploadArray[i] = mCursor.getInt(0);
				mCursor.moveToNext();
			}
			mDatabase = null;
			mCursor.close();
			mCursor = null;
       } catch (SQLException e) {
            Log.e("Log: ", "Error: " + e.getLocalizedMessage());
       }
       return getRowsToUploadArray;
	}
	
	/**
	 * Drops any table by name. The name is concatenated into the SQL, so it must be a valid
	 * identifier.
	 */
	protected void dropTable(String table_name) {
		SQLiteDatabase mDatabase;
		try {
			mDatabase = getWritableDatabase();
			String DATABASE_DROP = "DROP TABLE IF EXISTS " + table_name;
			mDatabase.execSQL(DATABASE_DROP);
			Log.e("DBHelper","DATABASE TABLE DROPPED");
		} catch (SQLException e) { Log.e("Log: ", "Error: " + e.getLocalizedMessage()); } 	
	}
	
	/**
	 * Inserts one calendar row for summarized_date from an array laid out like dateQuery's result:
	 * [0] miles, [1] fuel used, [3] cost, [4] trip count, with [2] ignored. Each row gets a fresh
	 * random UUID and today's iDate() as date_created. A date already in the table violates the
	 * unique constraint and no row is added.
	 */
	protected void writeCalendarData(int summarized_date, double[] summary) {
		SQLiteDatabase mDatabase;
		try { 
			mDatabase = this.getWritableDatabase();
			String uuid = UUID.randomUUID().toString();
			ContentValues values = new ContentValues();
			int today = Integer.parseInt(ApplicationMethods.iDate());
			values.put(COLUMN_DAILY_TRIP_COUNT, summary[4]);
			values.put(COLUMN_DAILY_FUEL_COST, summary[3]);
			values.put(COLUMN_DAILY_MILES, summary[0]);
			values.put(COLUMN_DAILY_FUEL_USED, summary[1]);				
			values.put(COLUMN_UUID, uuid);
			values.put(COLUMN_DATE, summarized_date);
			values.put(COLUMN_DATE_CREATED, today);
			mDatabase.insert(CALENDAR_TABLE_NAME, null, values);
			if(DEBUG) Log.w("MA", "Database Row Added");
		}catch (SQLException e) { Log.e("Log: ", "Error: " + e.getLocalizedMessage()); } 
	}
	
@SuppressWarnings("static-access")
	protected Integer getCalendarStartingDate(int lastSummarizedDate) {
       int startingDate = 0;
       SQLiteDatabase mDatabase;
       Cursor mCursor;
       try {
       	mDatabase = getReadableDatabase();
           String[] columns = new String[]{ COLUMN_ID, COLUMN_DATE, COLUMN_DATE};
           String whereClause = "date>?";
           mCursor = mDatabase.query(CALENDAR_TABLE_NAME, columns, whereClause, new String[]{String.valueOf(lastSummarizedDate)}, null, null, null, null);
           if(mCursor == null || mCursor.getCount() <= 0) {
   
           } else {
              mCursor.moveToFirst();
               int count = mCursor.getCount();
               for(int i = 0; i < count; i++) {
                   if(mCursor.getInt(1) > startingDate) {
                       startingDate = mCursor.getInt(1);
                   }
                   mCursor.moveToNext();
               }

           }
           mCursor.close();
       } catch (SQLException e) {
               Log.e("Calendar SQL ERROR", "Exception " + e);
       }
       mDatabase = null;
       mCursor = null;
       return startingDate;
   }
	
	/**
	 * date_created of the first sample row in query order that is greater than lastSummarizedDate,
	 * not necessarily the smallest such value. Returns 0 when there is none.
	 */
	public Integer getStartingDate(int lastSummarizedDate) {
		int startingDate = 0;
		SQLiteDatabase mDatabase;
		Cursor mCursor;
		try {
			mDatabase = getReadableDatabase();
			String[] columns = new String[]{ COLUMN_ID, COLUMN_DATE_CREATED, COLUMN_DATE_CREATED};
            String whereClause = "date_created>?";
            mCursor = mDatabase.query(DATA_TABLE_NAME, columns, whereClause, new String[]{String.valueOf(lastSummarizedDate)}, null, null, null, null);
            if(mCursor == null || mCursor.getCount() <= 0) {
            } else {
            	mCursor.moveToFirst();
                startingDate = mCursor.getInt(1);
            }
            mCursor.close();
		} catch (SQLException e) {
			Log.e("Calendar SQL ERROR", "Exception " + e);
		}
		return startingDate;
	}
    
	@SuppressWarnings("static-access")
	protected ArrayList<Pair<Integer,Integer>> getUpdatedTripList(int update_flag){
		SQLiteDatabase mDatabase;
		ArrayList<Pair<Integer, Integer>> tripList = new ArrayList<Pair<Integer, Integer>>();
		Cursor mCursor;
		try { 
			mDatabase = this.getReadableDatabase();
			String[] columns = new String[]{ COLUMN_ID, COLUMN_TRIP_NUMBER, COLUMN_TRIP_TYPE, COLUMN_TT_UPDATED, COLUMN_TT_UPDATED};
			String whereClause = COLUMN_TT_UPDATED + "=?";
			mCursor = mDatabase.query(DATA_TABLE_NAME, columns, whereClause, new String[]{String.valueOf(update_flag)}, null, null, null, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
			} else return tripList;
			int count = mCursor.getCount();
			int trip_no = 0;
			for(int i = 0; i < count; i++) {
			if(mCursor.getInt(1) != trip_no) {
				Pair<Integer, Integer> pair = new Pair<Integer, Integer>(mCursor.getInt(1), mCursor.getInt(2));
				tripList.add(pair);
				trip_no = mCursor.getInt(1);
			}
			mCursor.moveToNext();
		} 
			mCursor.close();
		} catch (SQLException e) {
			if(DEBUG)Log.d("DB HELPER","error in getUpdatedTripList");
		}
		return tripList;
	}
	
	/**
	 * Totals for one day from the calendar table, in the same slots as dateQuery: [0] miles, [1]
	 * fuel used, [3] cost, [4] trip count. If several dates share the prefix date_id, only the
	 * first matching row is used.
	 */
	protected double[] queryCalendar(int date_id) {
		double[] dateQuery = new double[]{0,0,0,0,0};
		SQLiteDatabase mDatabase;
		Cursor mCursor;
		try {
			mDatabase = this.getReadableDatabase();
			String[] columns = new String[]{ COLUMN_ID, COLUMN_DAILY_TRIP_COUNT, COLUMN_DAILY_MILES, COLUMN_DAILY_FUEL_USED, COLUMN_DAILY_FUEL_COST, COLUMN_DATE};
			String whereClause = COLUMN_DATE + " LIKE ? ";
			mCursor = mDatabase.query(CALENDAR_TABLE_NAME, columns, whereClause, new String[]{String.valueOf(date_id)+"%"}, null, null, null, null);
			if(mCursor != null && mCursor.getCount() > 0){
				mCursor.moveToFirst();
			} else {
				mCursor.close();
				return dateQuery;
			}
			dateQuery[0] = dateQuery[0] + mCursor.getDouble(2); //miles
			dateQuery[1] = dateQuery[1] + mCursor.getDouble(3); //fuel used
			dateQuery[3] = dateQuery[3] + mCursor.getDouble(4);
			dateQuery[4] = mCursor.getDouble(1); //dailytripcount
			mCursor.close();
		} catch (SQLException e) {
			Log.e("Calendar SQL ERROR", "Exception " + e);
		} 
		return dateQuery;
	}

	//check whether the column exists
	protected boolean checkColumnExists(String table_name, String col_name) {
		// Selecting the column from the table throws an SQLiteException (a subclass of
		// SQLException) when the column or table is missing, which gives false. Otherwise the
		// cursor's column index confirms the name.
		try {
			SQLiteDatabase db = getReadableDatabase();
			String testData = col_name;
			Cursor columnCursor = db.query(table_name, new String[]{testData}, null, null, null, null, null);
			if(columnCursor != null) {
				boolean exists = (columnCursor.getColumnIndex(col_name)!= -1);
				columnCursor.close();
				return exists;
			} else { return false; }
		} catch (SQLException e) { 
			if(DEBUG)Log.d("DB HELPER", table_name + " " + col_name + " DOESN'T EXIST or SQL ERROR !!!!!!!!!!!!!! " + e);
			return false; 
		}
	}
	
	//add new column
	protected boolean addColumn(String table_name, String col_name, String type, String d_val) {
		// Adds a column with a default. d_val is placed into the SQL as written, so a text default
		// must include its own quotes. Example: addColumn(DATA_TABLE_NAME, COLUMN_TT_UPDATED,
		// "integer", "0"). Returns false if the column already exists or the table is missing.
		try { 
			SQLiteDatabase db = getWritableDatabase();
			String alter_table = "ALTER TABLE " + table_name + " ADD COLUMN " + col_name + " " + type + " DEFAULT " + d_val + ";";
			db.execSQL(alter_table);
			if(DEBUG) Log.w("", "COLUMN ADDED");
			return true;
		} catch (SQLException e) { Log.d("DB HELPER", table_name + " DOESN'T EXIST or SQL ERROR !!!!!!!!!!!!!! " + e); }
		return false;
	}
	
	//check whether the table exists
	protected boolean checkTableExists(String table_name) {
        // A query on a missing table throws and gives false. When the query succeeds, the cursor
        // is closed and true is returned.
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(table_name, null, null, null, null, null, null);
            cursor.close();
            return cursor != null;
        } catch (SQLException e) { Log.d("DBHelper", table_name + " doesn't exist"); }
        return false;
    }	
	
	//create new calendar table
	protected boolean createCalendarDataTable() {
		// Creates the calendar table if it is absent and seeds a zero-valued row for a fixed date
		// key. Run again on an existing table, the seed insert hits the unique date and adds
		// nothing, but the method still returns true.
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(CALENDAR_TABLE_CREATE);
			writeCalendarData(20150501, new double[]{0,0,0,0,0});
				return true;
		} catch (SQLException e) {  Log.e("Log: ", "Error: " + e.getLocalizedMessage()); }
		return false;
	}
	
	//create new tables
	protected boolean createTable(String create_string) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(create_string);
			return true;
		} catch (SQLException e) {  Log.e("Log: ", "Error: " + e.getLocalizedMessage()); }
		return false;
	}
	
		/**
		 * Returns ids of rows already uploaded (date_loaded not 0) whose utc_timestamp, divided by
		 * 1000, is below timestamp_cutoff, so timestamps are stored in milliseconds and the cutoff
		 * is in seconds. Example: 5,000,000 ms becomes 5,000 s, which a cutoff of 6,000 marks as
		 * expired. At most 2000 rows are examined per call.
		 */
		protected ArrayList<Integer> getExpiredRows(long timestamp_cutoff) {
		ArrayList <Integer> expiredRows = new ArrayList<Integer>();
		try {
			long timestamp;
			int upload_date = 0;
			SQLiteDatabase mDatabase = getReadableDatabase();
			String[] columns = new String[]{COLUMN_ID, COLUMN_UTC_TIMESTAMP, COLUMN_DATE_LOADED, COLUMN_DATE_CREATED, COLUMN_DATE_LOADED};
			String whereClause = DatabaseHelper.COLUMN_DATE_LOADED + "<>?";
			String limit = "2000";
			int expiredRowCount = 0;
			long last_row_date = 0;
			Cursor mCursor = mDatabase.query(DATA_TABLE_NAME, columns, whereClause, new String[]{String.valueOf(upload_date)}, null, null, null, limit);
			int count = mCursor.getCount();
			if (count < 1) { mCursor.close(); return expiredRows; }
			if(mCursor != null) { mCursor.moveToFirst(); }
			for (int i = 0; i < count; i++) {
				timestamp = mCursor.getLong(1);
				timestamp = timestamp/1000;
				if(timestamp < timestamp_cutoff) {
						expiredRowCount = expiredRowCount + 1;
						expiredRows.add(mCursor.getInt(0));
						if (mCursor.getLong(3) > last_row_date) { last_row_date = mCursor.getLong(3); }
					}
				mCursor.moveToNext();
				}
			mCursor.moveToLast();
			int last_expired_row = mCursor.getInt(0);
			mCursor.close();
			// When no examined row is expired, expiredRows.get(-1) throws here, the catch logs it,
			// and the still-empty list is returned without the database being closed.
			Log.e("Janitor", "Expired Rows Last Date = " + last_row_date +
				" array last # " + expiredRows.get(expiredRows.size()-1) + "Last in Cursor: " + last_expired_row + " rows for del: " + expiredRowCount);
			// Closes the shared connection. The next get*Database call opens it again, so
			// deleteExpiredRows can follow directly.
			mDatabase.close();
			return expiredRows;
		} catch (Exception e) { Log.e("SQL ERROR", "Exception " + e); }
		return expiredRows;
	}

	/**
	 * Purpose to delete rows that have expired
	 *
	 */
	protected void deleteExpiredRows(ArrayList<Integer> oldRows) {
		// Deletes the given sample rows by id in one transaction, so either all of them are
		// removed or, if an error escapes before setTransactionSuccessful, none are committed. It
		// closes the shared connection afterwards.
		SQLiteDatabase mDatabase;
		int row;
		try {
			mDatabase = this.getWritableDatabase();
			Log.e("Janitor", "START DELETE TRANSACTION");
			LogWriter.write_info("Janitor Deleting Stuff");
			mDatabase.beginTransaction();
			for (int i = 0; i < oldRows.size(); i++) {
				row = oldRows.get(i);
				mDatabase.delete(DATA_TABLE_NAME, COLUMN_ID +"="+row, null);
			}
			mDatabase.setTransactionSuccessful();
			mDatabase.endTransaction();
			Log.e("Janitor", "END DELETE TRANSACTION");
			mDatabase.close();
		} catch (SQLException e) { Log.e("SQL ERROR", "Exception " + e); }
	}

	/**
	 * Update or insert for the user table. The where clause "1" is always true, so every existing
	 * row is updated, and a row is inserted only when the table is empty. This keeps the table at
	 * one row, which getUserInfoFromDB and getEngineDisplacement read as id 1.
	 */
	protected void writeUserData(ContentValues values) {
		SQLiteDatabase mDatabase;
		try {
			mDatabase = getWritableDatabase();
			long new_rows = 0;
			int rows = mDatabase.update(USER_INFO_TABLE_NAME, values, "1", null);
			if(rows == 0) {
				new_rows = mDatabase.insert(USER_INFO_TABLE_NAME, null, values);
			}
			Log.w("MA", "Database Transaction Finished " + rows + " New " + new_rows);

		} catch (SQLException e) { Log.e("Log: ", "Error: " + e.getLocalizedMessage()); }
	}

	/**
	 * Generic insert into any table. Failures are only logged, and a constraint violation is
	 * absorbed by insert itself.
	 */
	protected void writeDb(String table, ContentValues values) {
		SQLiteDatabase mDatabase;
		try {
			mDatabase = this.getWritableDatabase();
			mDatabase.insert(table, null, values);
		} catch (SQLException e) { Log.e("Log: ", "Error: " + e.getLocalizedMessage()); }
	}

	/**
	 * Set in the constructor. mLastPosition, mStartPosition and mAveragePosition read its default
	 * latitude and longitude when a trip has no usable fix.
	 */
	AppConfig mConfig;
}
