/*
 * Lets the user ask the server to email them a CSV export of their data. The email button checks
 * connectivity, closes this screen, and then either starts RaiseWarningActivity or runs
 * GetMailTask. GetMailTask calls getMail off the main thread. getMail sends a GET to MAIL_TANK
 * with a Basic authorization header built from the AppConfig credentials, and reports success when
 * the response body contains "200". On failure, onPostExecute starts RaiseWarningActivity with an
 * error message, using the application context because this activity has already finished.
 */
package com.quadetor.quadetor_release_beta;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/** This sends a request for a CSV file to whatever email the user has associated with their account..
 */
public class SendCSVMailActivity extends Activity {
	
	static final String MAIL_TANK = "https://api.example/tank/get_data_csv/";

	AppConfig mAppConfig;
	
	private TextView cancelBtn;
	private TextView emailBtn;
	
	
	/**
	 * Checks whether the device has an internet connection.
	 */
	private ConnectionDetector cd = new ConnectionDetector(this);

	//************************************************************************************//
	/** Sets up the view and buttons
	 */
	//************************************************************************************//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.export_csv_layout);
		
		// The shared config holds the credentials that getMail later reads on the background
		// thread.
		mAppConfig = AppConfig.getInstance(this);
		
		cancelBtn = (TextView) findViewById(R.id.cancel_button);
		emailBtn = (TextView) findViewById(R.id.email_button);
		
		setupButtons();

	}

	//************************************************************************************//
	/**	Reverse the Startup Animation when exiting
	 */
	//************************************************************************************//
	@Override
	public void onBackPressed() {
		transitionOut();
	}

	//************************************************************************************//
	/** Exit Animation
	 */
	//************************************************************************************//
	private void transitionOut(){
		finish();
		overridePendingTransition( R.anim.slide_no_move, R.anim.fade_in );
	}

	//************************************************************************************//
	/** Setup Buttons
	 */
	//************************************************************************************//
	protected void setupButtons(){
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				transitionOut();

			}
		});


		emailBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if ( !cd.isConnectedToInternet() ){
					// The screen is finished before the warning starts, so backing out of the
					// warning does not return here.
					transitionOut();
					Intent serverIntent = new Intent(getBaseContext(), RaiseWarningActivity.class);
					serverIntent.putExtra("msg", "You're not connected to the internet");
					startActivity(serverIntent);
					
				}else{
					// Finishing first does not cancel the task started next; its result arrives
					// after this screen is gone.
					transitionOut();
					
					GetMailTask gm = new GetMailTask();
					// doInBackground ignores this argument and reads MAIL_TANK directly.
					gm.execute(MAIL_TANK);
				}
			}});

	}

	//************************************************************************************//
	/** Converts an HTTP response to a string.
	 * @param response
	 */
	//************************************************************************************//
	protected static String convertResponseToString(HttpResponse response) {
		// Starts empty so a failed read can overwrite it with the "error" marker.
		String django_response = "";
		try {
			django_response = EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
			Log.e("MA", "Error: " + e);
			// "error" contains no "200", so getMail treats an unreadable body as failure.
			django_response = "error";
		}

		return django_response;
	};

	//************************************************************************************//
	/** Sends the mail request in the background and warns the user if it failed.
	 */
	//************************************************************************************//
	private class GetMailTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			// getMail never returns null because it starts from false, so the unboxing below
			// cannot throw.
			Boolean response = false;
			response = getMail(MAIL_TANK);

			// Encodes the outcome as "true" or an empty string, and onPostExecute tests for
			// "true".
			String response_code = "";
			if (response) {
				response_code = "true";
			}

			return response_code;
		}

		@Override
		protected void onPostExecute(String result) {

			// An empty result, meaning any failed request or read, shows the warning; success
			// shows nothing.
			if (!result.contains("true")){
					Intent serverIntent = new Intent(getApplicationContext(), RaiseWarningActivity.class);
					serverIntent.putExtra("msg", "Something bad happened and the email didn't work");
					startActivity(serverIntent);
			}
		}
	}

	//************************************************************************************//
	/**
	 * Returns true if the server's response contains the success code.
	 */
	//************************************************************************************//
	private Boolean getMail(String url) {
		// Stays false unless the body check below passes, so exceptions and non-matching bodies
		// both yield false.
		Boolean response = false;

		//This grabs the username and password from the app level space.
		String auth_passw = mAppConfig.getAuthPass();
		String auth_user = mAppConfig.getAuthUser(); 
		
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);

			//This is how we authenticate...
			String authorizationString = "Basic " + Base64.encodeToString(
					(auth_user + ":" + auth_passw).getBytes(), Base64.NO_WRAP);
			// The header value is "Basic " plus base64 of "user:pass", for example "a:b" becomes
			// "YTpi". NO_WRAP keeps the encoding free of line breaks that would corrupt the
			// header.
			httpGet.setHeader("Authorization", authorizationString);

			// A network failure throws an IOException here, which is caught below and leaves
			// response false.
			HttpResponse httpResponse = httpClient.execute(httpGet);

			String result = convertResponseToString(httpResponse);
			// search for success or failure flag

			Log.e("MAIL GETTER","RESULT:" + result);

			// HttpStatus.SC_OK is 200, so this tests whether the body text contains "200", not the
			// HTTP status line. For example, a body of {"status": 200} passes.
			if (result.contains("" + HttpStatus.SC_OK)) {
				response = true;
			}
		} catch (IOException e) {
		}
		return response;
	}
	
	

}
