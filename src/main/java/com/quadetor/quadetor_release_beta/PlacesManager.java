/*
 * Records distinct geographic places, as latitude and longitude pairs, in the quadetor_locations
 * table through DatabaseHelper. The first construction creates the table and seeds it with the two
 * endpoints of every stored trip. addLocation writes a point only when checkCommonPoints finds no
 * stored place next to it, and checkTripEndPoints moves a point onto the first nearby stored place
 * or records it as a new one. Each check reloads the whole table and scans it in order.
 */
package com.quadetor.quadetor_release_beta;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

public class PlacesManager {

    protected Context context;
    DatabaseHelper dbHelper;

    public PlacesManager (Context context){
        this.context = context;
        dbHelper = DatabaseHelper.getInstance(this.context);
        // Seeding runs only when the table was missing and createTable reports success, so an
        // existing table is never seeded again.
        if (dbHelper.checkTableExists("quadetor_locations") == false){
            boolean table_exists = dbHelper.createTable("CREATE TABLE IF NOT EXISTS quadetor_locations ( id integer primary key autoincrement, date_created integer not null, label text, latitude real, longitude real);");
            if (table_exists){
                // Each element holds one trip's start and end points as its first and second
                // pairs; both go through addLocation, so a point next to a stored place is not
                // written again.
                ArrayList<Pair<Pair<Double, Double>, Pair<Double, Double>>> mArray = dbHelper.getEndpointGeo("quadetor_trip_list");
                if (mArray.size() > 0){
                    for (int i =0; i<mArray.size(); i++){
                        addLocation(mArray.get(i).first);
                        addLocation(mArray.get(i).second);
                    }
                }
            }
        }
    }

    /**
     * Returns true whether the point was written or skipped, so the result does not show which of
     * the two happened.
     */
    protected boolean addLocation(Pair<Double,Double> points){
        if (checkCommonPoints(points) == false){
            dbHelper.writeLocation(points);
            Log.e("Places Manager", "Trip Points Recorded " + points.first + " " + points.second);
        }
        return true;
    }

    // A point matches a stored place when each coordinate is equal or one 0.001 step away
    protected boolean checkCommonPoints(Pair<Double,Double> points){

        // The full list of places is loaded on every call.
        ArrayList<Pair<Double,Double>> mArray = dbHelper.getPlacesGeo("quadetor_locations");
        int count = mArray.size();
            // A coordinate matches when it is exactly equal or differs by more than 0.0005 and
            // less than 0.0015. With a stored place (40.123, -74.456), the point (40.124, -74.456)
            // fails the exact test on first but passes near(40.124, 40.123 + .001), then matches
            // on second. The three tests on first are separate ifs, so a failed inner check still
            // lets the next test run.
            for (int i = 0; i < count  ; i++) {
                // A sum such as first + .001 is rarely the exact double of the stored step, so the
                // steps are compared with near.
                if (points.first.equals(mArray.get(i).first)){

                    if (points.second.equals(mArray.get(i).second)){
                        return true;
                    }else if (near(points.second, mArray.get(i).second + .001)){
                        return true;
                    }else if (near(points.second, mArray.get(i).second - .001)){
                        return true;
                    }

                } if (near(points.first, mArray.get(i).first + .001)){


                    if (points.second.equals(mArray.get(i).second)){
                        return true;
                    }else if (near(points.second, mArray.get(i).second + .001)){
                        return true;
                    }else if (near(points.second, mArray.get(i).second - .001)){
                        return true;
                    }
                } if (near(points.first, mArray.get(i).first - .001)){


                    if (points.second.equals(mArray.get(i).second)){
                        return true;
                    }
                   else if (near(points.second, mArray.get(i).second + .001)){
                        return true;
                    }else if (near(points.second, mArray.get(i).second - .001)){
                        return true;
                    }
                }
            }
         // Reached only when no stored place matched on both coordinates.
         Log.e("places", "Return False" + points.first + " " + points.second);
        return false;
    }

    // True when a lies within half a step of b, which the float error of a 0.001 step stays in
    private static boolean near(Double a, double b) {
        // The bound is strict, so a difference of exactly 0.0005 from b does not count as near.
        return Math.abs(a - b) < .0005;
    }

    /**
     * Returns the given point itself on an exact match and a new Pair holding the stored place's
     * coordinates on a match one step away. The first matching place in table order wins.
     */
    protected Pair<Double,Double> checkTripEndPoints(Pair<Double,Double> points){

        ArrayList<Pair<Double,Double>> mArray = dbHelper.getPlacesGeo("quadetor_locations");
        int count = mArray.size();
        for (int i = 0; i < count  ; i++) {
            if (points.first.equals(mArray.get(i).first)){

                if (points.second.equals(mArray.get(i).second)){
                    return points;
                }else if (near(points.second, mArray.get(i).second + .001)){
                    return new Pair(mArray.get(i).first , mArray.get(i).second);
                }else if (near(points.second, mArray.get(i).second - .001)){
                    return new Pair(mArray.get(i).first , mArray.get(i).second);
                }

            } if (near(points.first, mArray.get(i).first + .001)){


                if (points.second.equals(mArray.get(i).second)){
                    return new Pair(mArray.get(i).first , mArray.get(i).second);
                }else if (near(points.second, mArray.get(i).second + .001)){
                    return new Pair(mArray.get(i).first , mArray.get(i).second);
                }else if (near(points.second, mArray.get(i).second - .001)){
                    return new Pair(mArray.get(i).first , mArray.get(i).second);
                }
            } if (near(points.first, mArray.get(i).first - .001)){


                if (points.second.equals(mArray.get(i).second)){
                    return new Pair(mArray.get(i).first , mArray.get(i).second);
                }
                else if (near(points.second, mArray.get(i).second + .001)){
                    return new Pair(mArray.get(i).first , mArray.get(i).second);
                }
                else if (near(points.second, mArray.get(i).second - .001)){
                    return new Pair(mArray.get(i).first , mArray.get(i).second);
                }
            }
        }
        // No place matched, so the point is recorded, after addLocation scans the table once more,
        // and returned unchanged.
        addLocation(points);
        return points;
    }
}
