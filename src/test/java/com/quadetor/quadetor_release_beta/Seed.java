/*
 * Puts rows straight into the app's database through DatabaseHelper, so tests start from a stored
 * user, calendar days or recorded trips without driving the app there. date() builds the day keys
 * for calendar rows, user() writes the single user row, and trip() writes a run of quadetor_data
 * samples.
 */
package com.quadetor.quadetor_release_beta;

import android.content.ContentValues;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/** Writes what the app keeps as its own classes write it. */
class Seed {

	/** The yyyyMMdd number of the day the given number of days back. */
	static int date(int daysBack) {
		// Counts back from today on the device clock; daysBack 1 gives yesterday as an eight-digit
		// number, and a negative value goes forward.
		java.util.Calendar day = java.util.Calendar.getInstance();
		day.add(java.util.Calendar.DATE, -daysBack);
		return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(day.getTime()));
	}

	/** Stores the signed-in user and vehicle as the login screen does after validation. */
	static void user(String name, String year, String model) {
		DatabaseHelper db = DatabaseHelper.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
		// The table is created before the write, so writeUserData has a table to write into.
		db.createTable(db.USER_INFO_TABLE_CREATE);
		ContentValues values = new ContentValues();
		values.put("id", 1);
		values.put("date", ApplicationMethods.iDate());
		values.put("model", model);
		values.put("year", year);
		values.put("driveline", "front-wheel drive");
		values.put("displacement", 1.8);
		values.put("vin", "0");
		values.put("has_maf", "0");
		values.put("has_imap", "0");
		values.put("screen_name", name);
		values.put("fuel_price", 2.5);
		db.writeUserData(values);
	}

	/**
	 * Writes one trip of rows 4 s apart from start, each covering the given miles and fuel at 2.50
	 * a gallon, moving north-east from (lat, lng) by 0.001 a row.
	 */
	static void trip(int trip, int rows, long start, double miles, double fuel, double lat, double lng, double mph) {
		DatabaseHelper db = DatabaseHelper.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
		for (int i = 0; i < rows; i++) {
			// Timestamps grow by 4000 ms a row, so with 20 rows the last one is 76 s after start.
			long ts = start + i * 4000L;
			ContentValues values = new ContentValues();
			values.put("user_id", 0);
			values.put("uuid", UUID.randomUUID().toString());
			values.put("trip_number", trip);
			values.put("date_created", new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date(ts)));
			// date_loaded 0 marks a row as not yet uploaded; successful uploads in TankTest
			// replace it with the day's iDate.
			values.put("date_loaded", 0);
			values.put("utc_timestamp", ts);
			// kmph is derived from mph; calc_mpg is miles over fuel, so 0.05 miles on 0.002
			// gallons gives 25, and each row costs 0.005.
			values.put("kmph", mph / 0.621371);
			values.put("mph", mph);
			values.put("air_temp", 20);
			values.put("imap", 40);
			values.put("rpm", 1500);
			values.put("calc_af", 5.0);
			values.put("lambda", 0);
			values.put("calc_mpg", miles / fuel);
			values.put("calc_fuel_used", fuel);
			values.put("calc_fuel_cost", fuel * 2.5);
			values.put("miles", miles);
			values.put("latitude", lat + i * 0.001);
			values.put("longitude", lng + i * 0.001);
			values.put("altitude", 1600 + i);
			values.put("trip_type", 0);
			db.writeDb("quadetor_data", values);
		}
	}
}
