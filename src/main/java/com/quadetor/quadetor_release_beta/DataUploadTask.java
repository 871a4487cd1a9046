package com.quadetor.quadetor_release_beta;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This runs off the main thread. The String params are ignored and the result is always an empty
 * string.
 */
public class DataUploadTask extends AsyncTask <String, Void, String> {

    // uses an asynchronous task to upload a batch of rows to the tank server
    // and mark the uploaded rows in the SQLite database

    // an object for holding the rows that are uploaded
    // this list will be used to build a sql statement to update the db rows
    public ArrayList<Integer> uploadedRowList = new ArrayList<Integer>();

    // path to tank database
    final String DATA_TANK = "https://tank.example/obd_bulk/";

    // sqlite database object
    DatabaseHelper dbHelper;

    // preferences handler
    AppConfig mAppConfig;

    public DataUploadTask(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        mAppConfig = AppConfig.getInstance(context);
    }

    // async task to send batch upload of obd data
    @Override
    protected String doInBackground(String... urls) {
        String substr = "";

        // get number of items to send
        int start_id = dbHelper.getStartingId();
        int end_id = dbHelper.getEndingId();
        // This assumes the pending ids are contiguous, and the count is inclusive. For example,
        // ids 101 to 140 give 40 rows.
        int pkg_delta = (end_id - start_id) + 1;

        String msg = "Data Upload is happening... pkg delta: " + pkg_delta;
        LogWriter.write_info(msg);

        // make sure there is at least one row to upload before starting the thread
        // check for limits:
        if(start_id >= 0 && end_id >= 0 && pkg_delta > 0) {

            // json upload package limit is 15 rows

            // get number of transmit packages
            int upload_packages = pkg_delta / 15;

            // get modulo
            int pkg_modulo = pkg_delta % 15;

            // check for otal package limit
            if(upload_packages > mAppConfig.upload_pkg_limit) {
                upload_packages = mAppConfig.upload_pkg_limit;
            }

            // go through transmit packages
            if (upload_packages >= 1) {
                for (int i = 0; i < upload_packages; i++) {
                    boolean posted_ok = sendData(15);
                    // Stop at the first failed post. Later rows stay unmarked.
                    if(true == posted_ok)
                        continue;
                    else
                        break;
                }
            }

                // send modulo
                // make sure that we havent maxed out on total packages to send
                if(pkg_modulo > 0 && upload_packages < (mAppConfig.upload_pkg_limit - 1)) {
                    boolean posted_ok = sendData(pkg_modulo);
                    if(true == posted_ok){
                        Log.e("MA", "Modulo of Rows posted to DB");
                    } else {
                        Log.e("MA","FAILURE ON MODULO METHOD");
                    }
                }
        }

        // return empty response string
        return substr;
    }

    protected void onPostExecute(String result) {
        // handles the end of the async task
        Log.e("MA", "Task Finished " + result);
    }


    /**
     * This returns true only when the response body is exactly the quoted JSON string
     * "return_ok_200". Any other reply or any exception returns false.
     */
    private boolean POST(String obj) {
        boolean bReturn = false;

        HttpPost httpPost = new HttpPost(DATA_TANK);
        String json = obj;
        HttpClient httpClient = new DefaultHttpClient();

        try {
            // get stored username and password
            String username = mAppConfig.getAuthUser();
            String password = mAppConfig.getAuthPass();

            String authorizationString = "Basic " +
                    Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);

            // add json object to StringEntity
            StringEntity se = new StringEntity(json);
            httpPost.setEntity(se);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            httpPost.setHeader("Authorization", authorizationString);

            HttpResponse httpResponse = httpClient.execute(httpPost);
            String response_string = convertResponseToString(httpResponse);

            if(response_string.equals("\"return_ok_200\"")){
                bReturn = true;
            }
        } catch (Exception e) {
            Log.e("MA", "Fail: " + e);
            String s = "Failure: " + e;

        }
        return bReturn;
    }

    /**
     * Read errors return "error", which never matches the success string, so POST reports failure
     * instead of throwing.
     */
    public static String convertResponseToString(HttpResponse response) {

         String dj_response;

        try {
            dj_response = EntityUtils.toString(response.getEntity());
            Log.e("MA", "Response: " + dj_response);
        } catch (Exception e) {
            Log.e("MA", "Error: " + e);
            dj_response = "error";
        }
        return dj_response;
    }

    /**
     * uploadQuery is expected to hold 18 values in this fixed order, with index 2 in epoch
     * milliseconds.
     */
    public JSONObject buildJsonObject(int line_id) {
        JSONObject json_Object = new JSONObject();

        // build json_object to send to server
        String[] uploadQuery = dbHelper.uploadQuery(line_id);
        // Locale.US keeps the digits ASCII on any device locale. The time is formatted in the
        // device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = new Date(Long.parseLong(uploadQuery[2]));
        String formatted_date = sdf.format(date);

        try {
            json_Object.put("point_uuid", uploadQuery[0]);
            json_Object.put("trip_no", uploadQuery[1]);
            json_Object.put("date_loaded", "0");
            json_Object.put("date_created", formatted_date);
            json_Object.put("kmph", uploadQuery[3]);
            json_Object.put("mph", uploadQuery[4]);
            json_Object.put("air_temp", uploadQuery[5]);
            json_Object.put("imap", uploadQuery[6]);
            json_Object.put("rpm", uploadQuery[7]);
            json_Object.put("air_flow", uploadQuery[8]);
            json_Object.put("fuel_lambda", uploadQuery[9]);
            json_Object.put("mpg", uploadQuery[10]);
            json_Object.put("fuel_used", uploadQuery[11]);
            json_Object.put("fuel_cost", uploadQuery[12]);
            json_Object.put("miles", uploadQuery[13]);
            json_Object.put("lat", uploadQuery[14]);
            json_Object.put("long", uploadQuery[15]);
            json_Object.put("alt", uploadQuery[16]);
            json_Object.put("trip_type", uploadQuery[17]);
        } catch (JSONException e) {
            Log.e("MA", "json error");
        }
        return json_Object;
    }

    // used to send a preset amount of data points to database
    public boolean sendData(int row_count) {
        boolean upload_result;

        // json array to hold rx and tx data
        JSONArray jsonArray = new JSONArray();
        String jsonString = "[";

        // Only the first row_count entries are used. The helper must return at least that many.
        int[] uploadRowArray = dbHelper.getRowsToUploadArray(row_count);

        // loop through Rows and build upload array
        int id;
        JSONObject json_Object;

        for (int i = 0; i < row_count; i++) {
            // get id from row array
            id = uploadRowArray[i];

            // build json_object to send to server
            json_Object = buildJsonObject(id);

            // add json_Object to JsonArray
            jsonArray.put(json_Object);

            // add row to uploadedRowList
            uploadedRowList.add(id);
        }

        // build json string array
        for (int i = 0; i < row_count; i++) {
            try {
                jsonString = jsonString + jsonArray.getString(i).toString();
                if ((i + 1) < row_count) {
                    jsonString = jsonString + ", ";
                } else {
                    jsonString = jsonString + "]";
                }
            } catch (JSONException e) {
                break;
            }
        }

        // send post
        // check for success
        upload_result = POST(jsonString);

        // Rows are marked uploaded only after the server confirms, and only then does this return
        // true. A failed batch's rows are dropped from the list, to go again on the next run.
        if(upload_result){
            if(uploadedRowList.size() > 0) {
                // mark rows as uploaded
                dbHelper.markUploadedRows(uploadedRowList);
                // clear uploadRowList
                uploadedRowList.clear();
                return true;
            } else {
                Log.e("MA","UPLOADED LIST NOT SENT............");
            }
        }
        uploadedRowList.clear();

        return false;
    }
}
