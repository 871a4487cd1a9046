package com.quadetor.quadetor_release_beta;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

public class DbJanitorTask extends AsyncTask<Void, Void, Boolean> {

    // uses an asynchronous task to delete rows 31 days old from the db
    ArrayList<Integer> outdatedRowList = new ArrayList<Integer>();

    // timestamp (in seconds) before which rows are expired
    public long timestamp_cutoff;

    // current date values
    public int current_date = Integer.parseInt(ApplicationMethods.iDate());
    /**
     * Field initializers run at construction, so the cutoff reflects when the task was created,
     * not when it runs.
     */
    public int current_month = ApplicationMethods.iMonth();
    public long date_tuner = 2678400; // in units of seconds (31 days)
    // current date in unix time
    public long current_timestamp = ApplicationMethods.getTimestamp();

    DatabaseHelper dbHelper;

    public DbJanitorTask(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);

    }

    // cleans up extra database records
    @Override
    protected Boolean doInBackground(Void... params) {
        boolean response = false;

        // timestamp is miliseconds
        // divide by 1000 to get to seconds to match db timestamps
        // tuner is 31 days in seconds
        timestamp_cutoff = ((current_timestamp / 1000) - date_tuner);

        // send timestamp to DbHelper get row list
        ArrayList<Integer> expired_rows = dbHelper.getExpiredRows(timestamp_cutoff);

        // check row size. If over rowlimit then remove rows
        if(expired_rows.size() > 100) {
            dbHelper.deleteExpiredRows(expired_rows);
        }

        String msg = "Janitor Running... expired row count: " + expired_rows.size();
        LogWriter.write_info(msg);

        return response;
    }
}
