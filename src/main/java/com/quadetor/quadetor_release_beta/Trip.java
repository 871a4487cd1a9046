/*
 * Wraps one trip's figures for display and pulls each one from DatabaseHelper on demand. The
 * constructor fixes the mode for the object's life. A summarized trip copies positions, duration,
 * cost, miles and fuel from its summary array, and the getters return those cached values, reading
 * quadetor_trip_list only while a cached value is 0 or below. For an active trip the metric
 * getters query again on every call. Positions fall back to AppConfig's default coordinates, and
 * getAverageTime combines both positions with getDuration.
 */
package com.quadetor.quadetor_release_beta;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;

/**
 * One trip by id. A summarized trip loads its summary row once; an active trip reads live totals
 * from quadetor_data on every call.
 */
public class Trip {

    public int trip_id;
    public GeoPoint startPoint;
    public GeoPoint endPoint;

    String date;

    /**
     * -1 means not loaded; getDuration tests for greater than -1, while the other getters test for
     * greater than 0.
     */
    double duration = -1;
    double miles = -1;
    double mpg = -1;
    double fuel_used = -1;
    double trip_cost = -1;

    DatabaseHelper DBhelper;

    private boolean isSummarized = false;

    AppConfig mConfig;

    public Trip(int tripNumber, Context c){
        trip_id = tripNumber;
        DBhelper = DatabaseHelper.getInstance(c);
        mConfig = AppConfig.getInstance(c);
        // Set only here, so a Trip built while its trip is active keeps re-reading even after the
        // trip is later summarized.
        isSummarized = DBhelper.isTripSummarized(trip_id);

        if(isSummarized) {
            // Indices read: 2 and 3 start lat/lng, 4 and 5 end lat/lng, 8 duration, 9 cost, 10
            // miles, 11 fuel.
            double [] summaryData = DBhelper.getTripSummary(trip_id);
            startPoint = new GeoPoint(summaryData[2], summaryData[3]);
            endPoint = new GeoPoint(summaryData[4], summaryData[5]);
            // Scaled by 1/1000 like getDuration's live read, so both modes use the same unit; for
            // example 1800000 becomes 1800.0.
            duration = summaryData[8] / 1000.0;
            trip_cost = summaryData[9];
            miles = summaryData[10];
            fuel_used = summaryData[11];
        }

        Log.e("TRIP CLASS", "IS SUMMARIZED " + isSummarized);
    }

    /**
     * Falls back from the stored first position to the configured default, so the result is never
     * null. An active trip reads it again, since its first position may come later.
     */
    public GeoPoint getStartPoint() {
        if(startPoint == null || !isSummarized) {
            startPoint = DBhelper.mStartPosition(trip_id);
        }
        if(startPoint == null) {
            startPoint = new GeoPoint(mConfig.defaultLat, mConfig.defaultLng);
        }

        return startPoint;
    }

    public GeoPoint getEndPoint() {
        //Always get updated endpoint if trip is active
        if(!isSummarized) {
            endPoint = DBhelper.mLastPosition(trip_id);
        }
        // For a summarized trip the constructor always sets a point, so this only tries the
        // database again when an earlier read gave null.
        if(endPoint == null) {
            endPoint = DBhelper.mLastPosition(trip_id);
        }
        if(endPoint == null) {
            endPoint = new GeoPoint(mConfig.defaultLat, mConfig.defaultLng);
        }

        return endPoint;
    }

    public double getAverageTime(){
        GeoPoint start = getStartPoint();
        GeoPoint stop = getEndPoint();

        //Precision handling (round to 3 decimal places)
        double start_lat = round3decimal(start.getLatitude());
        double start_lng = round3decimal(start.getLongitude());
        double end_lat = round3decimal(stop.getLatitude());
        double end_lng = round3decimal(stop.getLongitude());


        double trip_time = 0.0;
        trip_time = DBhelper.getTripAvgTime(start_lat, start_lng, end_lat, end_lng);

        // A result of 1.0 or less, or NaN, falls back to this trip's own duration times 1000,
        // which undoes getDuration's division.
        if (!(trip_time > 1.0)) {
            trip_time = getDuration() * 1000;
        }

        return trip_time;
    }

    //Returns raw idle time only while the trip is not summarized
    public double getIdleTime() {
        double idle = 0.0;
        if(!isSummarized) {
            idle = getRawIdle();
        } else{
            idle = DBhelper.getTripData("quadetor_trip_list", "idle", trip_id);
        }
        return idle;
    }

    /**
     * A summarized trip returns its stored value once loaded; every other case, including the
     * initial -1, reads getTripDuration again and caches it.
     */
    public double getDuration() {
        if(duration > -1) {
            if(isSummarized) {
                return duration;
            }
            else {
                duration = DBhelper.getTripDuration(trip_id) / 1000.0;
                return duration;
            }
        }

        duration = DBhelper.getTripDuration(trip_id) / 1000.0;
        return duration;
    }

    /**
     * Reads the duration column directly, with no scaling or caching, unlike getDuration.
     */
    public double getTripDuration() {
        return DBhelper.getTripData("quadetor_trip_list", "duration", trip_id);
    }

    public String getDate() {
        if(date != null) {
            return date;
        }

        date = DBhelper.getTripDate(trip_id);

        // An empty date becomes NA and is cached, so the lookup runs once per Trip.
        if (date.equals("")) {
                date = "NA";
        }
            return date;
    }

    public String getStartTime() {
        long time = DBhelper.getTripFirstTimestamp(trip_id);
        Calendar cal = Calendar.getInstance(Locale.getDefault());

        String dateString;
        // A timestamp of 0 or below means none was found and shows NA; getEndTime shows N/A in
        // that case.
        if (time > 0) {
            cal.setTimeInMillis(time);
            // h:mm a gives 12-hour time with AM/PM, for example 3:07 PM.
            dateString = DateFormat.format("h:mm a", cal).toString();
        } else {
            dateString = "NA";
        }

        return dateString;
    }

    public String getEndTime() {
        long time = DBhelper.getTripLastTimestamp(trip_id);
        Calendar cal = Calendar.getInstance(Locale.getDefault());

        String dateString;
        if (time > 0) {
            cal.setTimeInMillis(time);
            dateString = DateFormat.format("h:mm a", cal).toString();
        } else {
            dateString = "N/A";
        }

        return dateString;
    }

    public double getMPG(){
        if(!isSummarized) {
                mpg = getRawMPG();
            return mpg;
        }

        // The constructor doesn't set mpg, so the first call computes it; a 0 result isn't cached
        // and is computed again next time.
        if(mpg > 0) {
            return mpg;
        }

        double fueled_used = DBhelper.getTripData("quadetor_trip_list", "fuel_used", trip_id);
        double distance = DBhelper.getTripData("quadetor_trip_list", "miles", trip_id);

        // Near-zero fuel or miles returns 0 instead of dividing; for example 120 miles over 4.0
        // fuel gives 30.0.
        if((fueled_used < 0.0001) || (distance < 0.0001) ){
            return 0;
        }

        mpg = distance / fueled_used;

        return mpg;
    }

    public double getMiles() {
        if(!isSummarized) {
            miles = getRawMiles();
            return  miles;
        }

        // The constructor already fills this for a summarized trip; the column is re-read only
        // while the value is 0 or below.
        if(miles > 0) {
            return miles;
        }

        miles = DBhelper.getTripData("quadetor_trip_list", "miles", trip_id);

        return miles;
    }

    public double getFuelUsed() {
        if(!isSummarized) {
            fuel_used = getRawFuelUsed();
            return fuel_used;
        }

        // Same caching rule as getMiles, using the fuel_used column.
        if(fuel_used > 0) {
            return fuel_used;
        }

        fuel_used = DBhelper.getTripData("quadetor_trip_list", "fuel_used", trip_id);

        return fuel_used;
    }

    public double getTripCost() {
        if(!isSummarized) {
            trip_cost = getRawTripCost();
            return trip_cost;
        }

        // Same caching rule, using the cost column.
        if(trip_cost > 0) {
            return trip_cost;
        }

        trip_cost = DBhelper.getTripData("quadetor_trip_list", "cost", trip_id);

        return trip_cost;
    }

    public double getFuelCost() {
        // For example, a cost of 12.00 over 4.0 fuel gives 3.00; the negated test turns NaN from
        // 0/0, and any result of zero or below, into 0.
        double cost_per_gal = getTripCost() / getFuelUsed();

        if (!(cost_per_gal > 0)) {
            cost_per_gal = 0.00;
        }

        return cost_per_gal;
    }

    public String getType() {
        return DBhelper.getTripType(trip_id);
    }

    protected double getRawIdle() {
        return DBhelper.getIdleTime(trip_id);
    }

    protected double getRawElevationChange() {
        return DBhelper.getTripElevationDelta(trip_id);
    }

    private double getRawMPG() {

        // Live totals come from quadetor_data's calc_fuel_used and miles, not from the summary
        // table.
        double fueled_used = DBhelper.getTripData("quadetor_data", "calc_fuel_used", trip_id);
        double distance = DBhelper.getTripData("quadetor_data", "miles", trip_id);

        double mpg = 0.0;

        if((fueled_used < 0.0001) || (distance < 0.0001) ){
            return 0.0;
        }

        mpg = distance / fueled_used;

        return mpg;
    }

    private double getRawFuelUsed() {

        return DBhelper.getTripData("quadetor_data", "calc_fuel_used", trip_id);
    }

    private double getRawTripCost() {

        return DBhelper.getTripData("quadetor_data", "calc_fuel_cost", trip_id);
    }

    private double getRawMiles() {

        return DBhelper.getTripData("quadetor_data", "miles", trip_id);
    }

    private double round3decimal(double decimal) {
        // Math.round of the scaled value is cast to float before dividing; for example 37.12345
        // becomes 37123, then 37.123.
        return (float)Math.round(decimal * 1000.0) / 1000.0;
    }

}
