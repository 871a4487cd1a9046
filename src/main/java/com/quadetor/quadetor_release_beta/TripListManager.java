/*
 * Builds the per-trip summary table and tidies trip endpoints. On construction it makes sure
 * quadetor_trip_list exists and, when getLastSummarizedTrip reports nothing summarized, calls
 * getDBTripCountBounds to find the current month's trip range. mSummarizeTrips walks an inclusive
 * trip range. For each trip it reads a 13-value summary from DatabaseHelper, snaps both endpoints
 * through PlacesManager and writes the values as one row. The other helpers work on plain
 * coordinate lists: one snaps values to stored points, one logs endpoints, and one removes
 * near-duplicate endpoints in place.
 */
package com.quadetor.quadetor_release_beta;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

/**
 * Creates quadetor_trip_list on first use and copies per-trip summaries into it, one row per trip
 * number.
 */
public class TripListManager {
	
	protected Context context;
	DatabaseHelper dbHelper;
	PlacesManager placesManager;
	
	public TripListManager(Context mContext){
		context = mContext;
		Log.e("Summary", "Manager activated");
		
		dbHelper = DatabaseHelper.getInstance(context); 
		placesManager = new PlacesManager(context);
		
		// Only the boolean from checkTableExists decides the branch; when it is false the table is
		// created below.
		if (dbHelper.checkTableExists("quadetor_trip_list")==true){ // table exists
				Log.e("Summary", "Manager 1");
				// A value below 1 (for example 0) counts as no trip summarized yet, so the month's
				// trip bounds are looked up.
				if (dbHelper.getLastSummarizedTrip() < 1){ // No lastsummarizedtrip
					getDBTripCountBounds();
				} 
				else {
					/*
					 * Lastsummarized trip. Do nothing for now
					 */
				} 
				dbHelper.getLastSummarizedTrip();
				
		} 
		else { //table does not exist
			// Columns after id line up with the 13-slot summary array that mSummarizeTrips writes,
			// trip_number at index 0 through idle at index 12.
			String sql = "CREATE TABLE IF NOT EXISTS quadetor_trip_list "
						+ "( id integer primary key autoincrement, "
						+ "trip_number integer not null, "
						+ "trip_type integer, "
						+ "start_lat real, "
						+ "start_long real, "
						+ "end_lat real, "
						+ "end_long real, "
						+ "start_time integer not null, "
						+ "end_time integer not null, "
						+ "duration integer not null, "
						+ "cost real not null, "
						+ "miles real not null, "
						+ "fuel_used real not null, "
						+ "idle integer);";
			// The bounds lookup runs only when createTable returns true; on false the constructor
			// does nothing more.
			boolean table_exists = dbHelper.createTable(sql);
			
			if (table_exists==true){
				if (dbHelper.getLastSummarizedTrip() < 1){
					getDBTripCountBounds();
				}
			}
		}
	}
	/**
	 * Bounds are inclusive: (3, 5) handles trips 3, 4 and 5, and a range with first greater than
	 * second writes nothing.
	 */
	protected void mSummarizeTrips (Pair<Integer, Integer> trip_bounds) { 
		Log.e("Summary", "first: " + String.valueOf(trip_bounds.first));
		// This array is only a placeholder; each pass of the loop replaces it with
		// getTripSummary's result.
		double[] trip_summary = new double[13]; 
		
		for (int i=trip_bounds.first; i <= trip_bounds.second; i++){
			trip_summary = dbHelper.getTripSummary(i); 
			
			// Indices 2 and 3 hold the start latitude and longitude, and 4 and 5 the end, matching
			// the start_lat to end_long columns below.
			Pair<Double, Double> start_point = new Pair<Double, Double>(trip_summary[2], trip_summary[3]);
			Pair<Double, Double> end_point = new Pair<Double, Double>(trip_summary[4], trip_summary[5]);
			start_point = placesManager.checkTripEndPoints(start_point);
			end_point = placesManager.checkTripEndPoints(end_point);
			trip_summary[2] = start_point.first;
			trip_summary[3] = start_point.second; 
			trip_summary[4] = end_point.first; 
			trip_summary[5] = end_point.second;
			
			ContentValues dbValues = new ContentValues(); 
			
			// Every value is put as a Double, including those going into integer columns such as
			// trip_number and start_time.
			dbValues.put("trip_number", trip_summary[0]);
			dbValues.put("trip_type", trip_summary[1]);
			dbValues.put("start_lat", trip_summary[2]);
			dbValues.put("start_long", trip_summary[3]);
			dbValues.put("end_lat", trip_summary[4]);
			dbValues.put("end_long", trip_summary[5]);
			dbValues.put("start_time", trip_summary[6]);
			dbValues.put("end_time", trip_summary[7]);
			dbValues.put("duration", trip_summary[8]);
			dbValues.put("cost", trip_summary[9]);
			dbValues.put("miles", trip_summary[10]);
			dbValues.put("fuel_used", trip_summary[11]);
			dbValues.put("idle", trip_summary[12]);
			
			dbHelper.writeDb("quadetor_trip_list", dbValues); 
		} 
	}
	
	/**
	 * Changes the first four entries of points in place, so the array must hold at least four. An
	 * entry equal to a stored point, or within EP_SEARCH_SPAN of it, takes that stored value. The
	 * first match in getPointsArray order wins.
	 */
	protected double[] matchCommonEndpoints (double[] points) {
		ArrayList<Double> mArray = dbHelper.getPointsArray();
		int count = mArray.size();

		// The 1e-9 added below lets a gap that should be exactly 0.001 still match after
		// floating-point subtraction, e.g. 39.761 against 39.760 snaps to 39.760.
		final double EP_SEARCH_SPAN = 0.001;
		final int PATH_SIZE = 4;
		/*
		 *  EP_Search_span is the 'delta' allowed for points to be considered the same
		 */
		for ( int i = 0; i < PATH_SIZE; i++) { 
			for(int k = 0; k < count; k++) {
				double ePoint = mArray.get(k);
				// An exact match stops the search and leaves the entry unchanged.
				if (points[i] == ePoint) {
					break;
				} else if (Math.abs(points[i] - ePoint) < EP_SEARCH_SPAN + 1e-9) {
					points[i] = ePoint;
					break;
				}
			}
		}
		return points;
	}
	
	/**
	 * Logs only the coordinate half of each entry; the Integer is not printed, and a null list
	 * does nothing.
	 */
	protected static void getEndpointList (ArrayList<Pair<Pair<Double, Double>, Integer>> mArray){
		
		if (mArray!=null){
		int count = mArray.size();
		
			for (int i = 0; i < count; i++) {
				Pair<Pair<Double, Double>, Integer> aPair = mArray.get(i);
				Pair<Double, Double> mPair = aPair.first;
				Log.e("DB", "EndPoint Pair: " + i + " " + mPair.first  + " " + mPair.second);
			}
		}
	}
	
	/**
	 * For each anchor entry, removes every later entry whose latitude and longitude each differ by
	 * under about 0.0015. Example: 39.7614 against 39.7600 gives 1.4, rounded to 1, so it is
	 * removed, while 39.7615 gives 1.5, rounded to 2, and is kept. The Integer half is not
	 * compared. The list is changed in place and the survivors are logged.
	 */
	protected static void mSortSummarizedTrips (ArrayList<Pair<Pair<Double, Double>, Integer>> mArray){
		
		if (mArray!=null){
		int count = mArray.size();
		int count_match = 0;

			for ( int i = 0; i < count; i++) {
				Pair<Pair<Double, Double>, Integer> aPair = mArray.get(i);
				Pair<Double, Double> key1 = aPair.first;
				int key2 = aPair.second;
				
				for (int j=i+1; j < count; j++) {
					Pair<Pair<Double, Double>, Integer> t_pair = mArray.get(j);
					Pair<Double, Double> mPair = t_pair.first;
					int mInt = t_pair.second;
					// Equal, or one 0.001 step apart, in each coordinate.
					if (Math.round(Math.abs(mPair.first - key1.first) * 1000) <= 1){
						
						if (Math.round(Math.abs(mPair.second - key1.second) * 1000) <= 1){
							count_match++;
							Log.e("DB", "Eureka!" + key1.first + " " + key1.second + " " + count_match + " " + j);
							Log.e("DB", "Eureka!" + mPair.first + " " + mPair.second + " " + count_match + " " + j);
							// Stepping j back re-checks the entry that slid into slot j, and count
							// is refreshed so the loops stop at the shorter list's end.
							mArray.remove(j--);
							count = mArray.size();
							Log.e("DB", " " + count);
						}
					} 
				}
				i++; // together with the loop update, steps two entries ahead
			}
			
			int aCount = mArray.size();
			for ( int y = 0; y < aCount; y++) { // get indivisual point from list
				Pair<Pair<Double, Double>,Integer> yPair = mArray.get(y); // get pair from list
				Pair<Double, Double> kPair = yPair.first;// pair contains two values
				Log.e("DB", " " + kPair.first  + " " + kPair.second);
			}
		}
	}
	
	/**
	 * The month id comes from ApplicationMethods.iMonth(). When MainActivity.OBD_STATE is above 3,
	 * the value from dbTripCount is lowered by one (12 becomes 11). The result is returned as
	 * (min, max), the order mSummarizeTrips reads as first and last trip.
	 */
	private Pair<Integer, Integer> getDBTripCountBounds (){
		int date_id = ApplicationMethods.iMonth();
		int max_trip = dbHelper.dbTripCount(date_id);  
					
		if (MainActivity.OBD_STATE > 3) {
			max_trip -= 1;
		}
		
		Log.e("TRIP_LIST_MANAGER", "Max Trip: " + max_trip);
		
		int min_trip = dbHelper.getDBMinTrip(max_trip);
		
		Log.e("TRIP_LIST_MANAGER", "Min Trip: " + min_trip);
		
		return new Pair<Integer, Integer>(min_trip, max_trip);
	}
}
