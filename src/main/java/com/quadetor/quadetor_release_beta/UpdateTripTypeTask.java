/*
 * Sends locally changed trip types to a remote HTTP endpoint in the background. doInBackground
 * runs getTripList for pass 1 and then pass 2. Each pass reads (trip, type) pairs from
 * getUpdatedTripList and issues one Basic-auth GET per trip. Trips whose reply contains "OK" are
 * marked 0 through updateTTUpdatedColumn, and every other trip is marked pass + 1, so 2 after pass
 * 1 and 3 after pass 2.
 */
package com.quadetor.quadetor_release_beta;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UpdateTripTypeTask extends AsyncTask <String, Void, String> {
	
	/**
	 * These fields are static, so every task shares them, including one DefaultHttpClient.
	 */
	static String authorizationString;
	static String updateTripEndpoint = "https://api.example/tank/update_trip_type/"; 
	static HttpClient httpClient = new DefaultHttpClient();
	
	Context context;
	DatabaseHelper DBhelper;
	AppConfig mConfig; 

	public UpdateTripTypeTask (Context mContext){
		context = mContext;
		mConfig = AppConfig.getInstance(mContext);
		// NO_WRAP keeps the Base64 of "user:pass" on one line, as a header value needs.
		authorizationString = "Basic " + Base64.encodeToString(
				(mConfig.getAuthUser() + ":" + mConfig.getAuthPass()).getBytes(), Base64.NO_WRAP);
	}
	
	@Override
	protected String doInBackground(String... urls) {
		DBhelper = DatabaseHelper.getInstance(context);
		
		String msg = "Update Trip Type Task is Running";
		LogWriter.write_info(msg);
		getTripList(1);
		getTripList(2);
		
		return null;
	}
	
	private boolean getTripList (int pass) {
		ArrayList<Pair<Integer, Integer>> tripList = DBhelper.getUpdatedTripList(pass);
		ArrayList<Integer> passList = new ArrayList<Integer>();
		ArrayList<Integer> failList = new ArrayList<Integer>();
		// An empty list returns false and logs nothing.
		int i = 0, count = tripList.size();
		
		if (count >= 1) {
			
			for (i=0; i < count; i++) {			
				int trip;
				int type;
				Pair<Integer, Integer> pair = tripList.get(i);
				
				trip = pair.first;
				type = pair.second;
				
				boolean result = updateTripTypePgsql(trip, type);
				if (result == true){
					passList.add(trip); 
				}
				if (result == false) {
					failList.add(trip);
				}
			}
			
			String msg = "Task Done" + "Failed" + failList.size() + "Pass:" + passList.size();
			LogWriter.write_info(msg);
			
			if (passList.size() > 0 ){
				updateSQLiteDB(passList, 0);
			}
			if (failList.size() > 0) {
				updateSQLiteDB(failList, (pass + 1));
			}
			
			return true;
		}
		
		return false;
	}
	
	private boolean updateSQLiteDB (ArrayList<Integer> list, int type){
		int count = list.size();
		int i;
		
		for ( i = 0; i < count; i++) {
			DBhelper.updateTTUpdatedColumn(list.get(i), type);
		}	
		return true;
	}
	
	private boolean updateTripTypePgsql(int trip_no, int new_trip_type) {
		boolean success = false;
		
		// Rebuilt before every request from the current AppConfig values.
		authorizationString = "Basic " + Base64.encodeToString(
				(mConfig.getAuthUser() + ":" + mConfig.getAuthPass()).getBytes(), Base64.NO_WRAP);
		 
		// Trip 42 with type 3 gives ".../update_trip_type/42/3".
		String url = updateTripEndpoint + Integer.toString(trip_no) + "/" + Integer.toString(new_trip_type);
		
		try {
			HttpGet httpGet = new HttpGet(url);
			  
			httpGet.setHeader("Authorization", authorizationString);
			
			HttpResponse httpResponse = httpClient.execute(httpGet);
			String result = convertResponseToString(httpResponse);
			Log.e("TRIP UDATE", "RESPONSE " + result);
			// Any body containing "OK" counts as success; exceptions and the "error" text from
			// convertResponseToString count as failure.
			if (result.contains("OK")) {
				success = true;
			}
		
		} catch (Exception e) {
			Log.e("TRIP UDATE", "Fail: " + e);
		}	
		return success;
	}
	
	private static String convertResponseToString(HttpResponse data) {
		String response;
		
		try {
			response = EntityUtils.toString(data.getEntity());
			Log.e("MA", "Response: " + response);
		} catch (Exception e) {
			Log.e("MA", "Error: " + e);
			// This fallback text makes a failed read show up as a failed update.
			response = "error";
		}
		return response;
	}
}
