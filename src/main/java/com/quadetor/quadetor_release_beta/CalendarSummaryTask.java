/*
 * Fills the quadetor_calendar_data table with one row of daily values per day, in the background,
 * after first storing last week's mileage in AppConfig. If the table exists, work starts the day
 * after its stored starting date, never below 20140414. If the table has just been created and
 * quadetor_data exists, work starts the day after quadetor_data's starting date. calendarSummary
 * then computes each day with dateQuery and stores it with writeCalendarData.
 */
package com.quadetor.quadetor_release_beta;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CalendarSummaryTask extends AsyncTask <Void, Void, Boolean> {
	Context mContext;
	/**
	 * Static, so it is shared by all instances and reassigned by each constructor.
	 */
	static DatabaseHelper dbHelper;
	AppConfig mAppConfig;
final String TAG = "CalendarSummary";
	
	public CalendarSummaryTask(Context context) {
		this.mContext = context;
		dbHelper = DatabaseHelper.getInstance(this.mContext);
		mAppConfig = AppConfig.getInstance(mContext);
	}
	
	@Override
	protected Boolean doInBackground(Void... voids) {
		boolean response=false;
		int start_date;
		// Runs before any table check, so the weekly total comes from calendar rows written by
		// earlier runs, not this one.
		LastWeekMilesSummary();
		boolean checkCDB=dbHelper.checkTableExists("quadetor_calendar_data");
		Log.e(TAG,"!!!! WHAT? "+checkCDB); 
		if (checkCDB) { 
			Log.e(TAG,"!!!! WHAT? CDB SEEMS TO EXIST "); 
			start_date=dbHelper.getCalendarStartingDate(0);
			start_date++;
			if (start_date<20140414) {
				start_date=20140414;
			}
			calendarSummary(start_date);
		} else {		
			checkCDB=dbHelper.createCalendarDataTable();
			boolean TankExists = dbHelper.checkTableExists("quadetor_data");
			// Without quadetor_data nothing is summarized and the task returns false.
			if (TankExists) {
				if (checkCDB) {
					start_date = dbHelper.getStartingDate(0);
					Log.e(TAG,"!!!! WHAT? CDB CREATED!!!!!!!!!!"); 
					Log.e(TAG,"!!!! "+start_date); 

					start_date +=1;
				} else {
					return response;
				}
				calendarSummary(start_date);
			}
		}
		return response;
	}
	
	@Override
	protected void onPostExecute(final Boolean result) {
		
	}
	
	/**
	 * Loops over the days up to but not including today.
	 */
	private boolean calendarSummary(int start_date) {
		int today=Integer.parseInt(ApplicationMethods.iDate());
		Log.e(TAG,"SD: "+"!!!! "+start_date); 

		// Each step adds one to the date value and passes it through realDate before comparing
		// with today, so today itself is never written. Any value below 20150701, including the
		// 20140414 floor, is raised to 20150701 on the first pass.
		for (int da=ApplicationMethods.realDate(start_date);da<today;da=ApplicationMethods.realDate(da+1)) {
			if (da<20150701) {
				da=20150701;
			}
			double[] dateQuery={0.0,0.0,0.0,0.0,0.0};
			 dateQuery=dbHelper.dateQuery(da);
			dbHelper.writeCalendarData(da,dateQuery);
			
			Log.e(TAG,"!!: "+da);
		}
		return false;
	}

	/**
	 * Going back DAY_OF_WEEK days lands on the last Saturday before this week (Wednesday, 4, goes
	 * back 4 days). The loop then adds column 0 for that Saturday and the six days before it,
	 * covering the previous Sunday-to-Saturday week.
	 */
	protected double LastWeekMilesSummary() { 
		SimpleDateFormat idf = new SimpleDateFormat("yyyyMMdd");
		Calendar c = Calendar.getInstance();
		int sday=c.get(Calendar.DAY_OF_WEEK);
		int delta_days=sday*-1;
		double[] miles_query=new double[]{0.0,0.0,0.0,0.0,0.0,0.0};
		double miles_last_week=0.0;
		c.add(Calendar.DATE, delta_days);
		int date_id;
		
		for (int i=1;i<8;i++) {
			miles_query[0]=0.0;
			date_id=Integer.parseInt(idf.format(c.getTime()));
			miles_query=dbHelper.queryCalendar(date_id);
			miles_last_week+=(float)miles_query[0];
			c.add(Calendar.DATE, -1);
		}	
		mAppConfig.setMilesLastWeek((float)miles_last_week);
		
		return miles_last_week;
	}
	
}
