/*
 * On a background thread, loads the stored user and vehicle into the app config when the user info
 * table exists, and otherwise creates that table. It returns true on every path, and onPostExecute
 * only logs completion.
 */
package com.quadetor.quadetor_release_beta;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class GetUserInfoTask extends AsyncTask<Void, Void, Boolean> {

    DatabaseHelper DBhelper;
    AppConfig mConfig;

    Context context;

    public GetUserInfoTask(Context mContext) {
        context = mContext;
    }

    // check for tables and if they exist grab user info
    protected Boolean doInBackground(Void... args) {
        boolean response = true;
        // open database and shared preferences config file
        DBhelper = DatabaseHelper.getInstance(context);
        mConfig = AppConfig.getInstance(context);
        boolean exists_user_table = DBhelper.checkTableExists("quadetor_user_info");
        Log.e("MA","Does User Info Table Exist? " + exists_user_table);
        if(exists_user_table) {
            String[] user_info = DBhelper.getUserInfoFromDB();
            // Index 3 holds the screen name, and indexes 0 and 1 are joined with a space to form
            // the vehicle label.
            String set_username = user_info[3];
            mConfig.setUserName(set_username);
            mConfig.setVehicle(user_info[0] + " " + user_info[1]);

            // set not logged in
            if(user_info[0].equals("1996") && user_info[1].equals("Car")){
                mConfig.setVehicle("Not Logged In");
            }
        } else {
            // create user info table
            exists_user_table = DBhelper.createTable("CREATE TABLE IF NOT EXISTS quadetor_user_info ( id integer primary key autoincrement, date integer not null, model text, year integer, driveline text, displacement real, vin text, has_maf integer, has_imap integer, fuel_price real not null, screen_name text);");
            // check if quadetor_data table exists
            boolean exists_tank_table = DBhelper.checkTableExists("quadetor_data");
            if(!exists_tank_table || !exists_user_table) {
                return response;
            }
        }
        return response;    }

    // report that the task has finished
    protected void onPostExecute(Boolean result){
        Log.e("MA","Get User Info Async Task is all done");


    }
}
