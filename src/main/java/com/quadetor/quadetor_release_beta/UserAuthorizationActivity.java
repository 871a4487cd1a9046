/*
 * Runs the sign-in screen. It checks a user's name and password against a remote server using HTTP
 * Basic auth, caches the returned profile, vehicle and trip count in AppConfig, writes a user row
 * to the local SQLite database, and then leaves for another activity. onCreate reads the intent
 * extras and shows either the login fields or the upload buttons. onResume attaches the button
 * listeners and may forward an already validated user at once. A login click starts AuthorizeTask,
 * whose background work runs authorize, then testCredentials, then getVehicleInfo and getMaxTrip.
 * Its result chooses between a short timer that calls transitionOut and a timer that resets the
 * login button. The timers, the Handler and the upload flag are static, so every instance of the
 * activity shares them.
 */
package com.quadetor.quadetor_release_beta;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every network call made here blocks its thread, so each one is reached only through
 * AuthorizeTask.doInBackground, never from a click handler directly.
 */
public class UserAuthorizationActivity extends Activity {
	
	/**
	 * Base address of the profile lookup used to test credentials; a GET here with the Basic auth
	 * header returns a JSON array.
	 */
	private final String DRIVER_TANK = "https://tank.fuelmeter.example/tank/driver_info/";
	/**
	 * getVehicleInfo appends the vehicle primary key to this address.
	 */
	private final String VEHICLE_TANK= "https://tank.fuelmeter.example/tank/vehicle_json/";
	/**
	 * getMaxTrip appends the user primary key to this address; the body is expected to be a bare
	 * integer.
	 */
	private final String MAX_TRIP_TANK= "https://tank.fuelmeter.example/tank/max_trip/";
	/**
	 * While this is false, the block in onCreate that reshows the login fields never runs.
	 */
	private final Boolean InviteDebug = false;
	private ConnectionDetector cd = new ConnectionDetector(this);
	/**
	 * Timer threads use this Handler to post their view changes, such as the reset in
	 * msgLoginButton.
	 */
	public static Handler AuthTxtHandler = new Handler();
	/**
	 * Because these timers are static, a new call to closeLoginTimer or resetLoginButton
	 * overwrites the previous reference.
	 */
	static Timer timer;
	static TimerTask task;
	static Timer reset_timer;
	static TimerTask reset_task;
	/**
	 * This flag is static, so when an intent arrives with no extras it keeps the value from the
	 * previous launch.
	 */
	static boolean enable_upload = false;

    private TextView forgotBtn, loginBtn, uploadBtn, exitBtn, loginSpacer, changeUserBtn, createUserBtn;
    private EditText UserName, Password;
    private RelativeLayout mainLayout;
	DatabaseHelper DBhelper;
	AppConfig mAppConfig;
	/**
	 * One tenth of the screen height in pixels, used to size the spacer; on a 1920-pixel-tall
	 * screen it is 192, so the spacer is 576 at three times and 768 at four times.
	 */
	int hratio;
	/**
	 * When set, onResume never auto-forwards, so the screen stays up even for a validated user.
	 */
	private boolean isFirstLaunch = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.user_auth_layout);
        ActionBar actionBar = getActionBar();
        actionBar.hide();

        Bundle extras = getIntent().getExtras();
        if (extras != null) { 
			enable_upload = extras.getBoolean("enable_upload", false);
			isFirstLaunch = extras.getBoolean("isFirstLaunch", false);
		}
        // The view fields must be bound before the visibility and text calls below use them.
        setupViews();
        DBhelper = DatabaseHelper.getInstance(getApplication().getBaseContext());
        mAppConfig = AppConfig.getInstance(getApplication().getBaseContext());
        // DBhelper must be assigned before checkDBState runs; if any of the three tables is
        // missing, the setup creates them.
        if(checkDBState() == false){setupDataBase();}
        
        //Set the user's past credentials
        String auth_passw = mAppConfig.getAuthPass();
        String auth_user = mAppConfig.getAuthUser();        
        if (auth_user != "Default"){UserName.setText(auth_user); Password.setText(auth_passw);}
        
        Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Integer division, so any fraction of a pixel is dropped.
		hratio = size.y/10;
		
		//make sure that the honest-to-god user is being shown
		if(enable_upload == false){
			exitBtn.setVisibility(View.GONE);
			uploadBtn.setVisibility(View.GONE);
			changeUserBtn.setVisibility(View.GONE);
			loginSpacer.getLayoutParams().height = hratio * 3;
		}

		//switch views for when it's time to upload
		else{
			UserName.setVisibility(View.GONE);
			Password.setVisibility(View.GONE);
			loginBtn.setVisibility(View.GONE);
			loginSpacer.getLayoutParams().height = hratio * 4;	
			exitBtn.setVisibility(View.GONE);
		}
		
		//Set a flag to change the view so we can invite folks
		if (InviteDebug == true){
			UserName.setVisibility(View.VISIBLE);
			Password.setVisibility(View.VISIBLE);
			loginBtn.setVisibility(View.VISIBLE);
			exitBtn.setVisibility(View.GONE);
			uploadBtn.setVisibility(View.GONE);
			changeUserBtn.setVisibility(View.GONE);
			loginSpacer.getLayoutParams().height = hratio * 3;			
		}

		//This a new column, add it to databases that lack it
		if(!DBhelper.checkColumnExists("quadetor_data", "tt_has_updated"))
			DBhelper.addColumn("quadetor_data", "tt_has_updated", "integer", "0");
	}
	
	//***************************************************************************************\\
	//*********************************Initialization Procedures*****************************\\
	//**************************************************************************************\\
	
	private void setupViews(){
		UserName = (EditText)  findViewById(R.id.UserName);
		Password = (EditText)  findViewById(R.id.Password);
        loginBtn = (TextView) findViewById(R.id.loginBtn);
        uploadBtn = (TextView) findViewById(R.id.uploadBtn);
        changeUserBtn = (TextView) findViewById(R.id.changeUserBtn);
        exitBtn = (TextView) findViewById(R.id.exitBtn);
        forgotBtn = (TextView) findViewById(R.id.forgotBtn);
        createUserBtn = (TextView) findViewById(R.id.createUserBtn);
        loginSpacer = (TextView) findViewById(R.id.loginSpacer);
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        
        //Semi-transparent shuffled background art
        Drawable mBackground = ArtShuffle.getArt(getBaseContext());
        mBackground.setAlpha(150);
        mainLayout.setBackgroundDrawable(mBackground);        
        
        //Underline the forgot password link
        String udata = "Forgot My Password";
        SpannableString content = new SpannableString(udata);
        // The span covers indexes 0 to the text length, which underlines the whole label.
        content.setSpan(new UnderlineSpan(), 0, udata.length(), 0);	
        forgotBtn.setText(content); 
        
    }
	
//***************************************************************************************\\
//*******************************Activity Life Cycle Methods*****************************\\
//**************************************************************************************\\

	@Override
    public void onResume() {
        super.onResume();
        // The listeners are set again on every resume, and each call replaces the previous
        // listener on the same view.
        setButtonListeners();
        MainActivity mActivity = MainActivity.getInstance();
        // Auto-login path: it runs only when a user was validated before and no MainActivity
        // instance exists.
        if(mAppConfig.getUserHasBeenValidated() && mActivity == null){ 
        	if (cd.isConnectedToInternet()){
    			// The stored credentials are checked again in the background to refresh the cached
    			// profile and vehicle; the result still arrives in this activity's onPostExecute.
    			AuthorizeTask authTask = new AuthorizeTask(mAppConfig.getAuthUser(),mAppConfig.getAuthPass());
    			authTask.execute(DRIVER_TANK);
        	}
        	if(isFirstLaunch == false){
        		// finish comes before startActivity, so this screen is not left on the back stack
        		// behind MainActivity.
        		finish();
        		Intent serverIntent = new Intent(this, MainActivity.class);
        		startActivity(serverIntent);
        		overridePendingTransition(R.anim.slide_no_move, R.anim.fade_in);
        	}
        }
        if(mAppConfig.getUserHasBeenValidated()){}
	}//onResume
	
	
	//****************************************************************************************************\\
	//********************************Setup SQLite Database***********************************************\\
	//***************************************************************************************************\\	
		
	private boolean checkDBState(){
		// The database counts as ready only when all three tables exist; one missing table makes
		// this false.
		boolean db_state = false;
				
		if(DBhelper.checkTableExists("quadetor_data") && DBhelper.checkTableExists("quadetor_calendar_data")
				&& DBhelper.checkTableExists("quadetor_user_info"))
		{
			db_state = true; // Database is healthy!
		}
		return db_state;
	}	

	private boolean setupDataBase(){
		
		// The calendar table is created by the helper, while the user info table schema is defined
		// here.
		DBhelper.createCalendarDataTable();    
		// fuel_price and date are not null, so compileUserInfo must always supply them.
		String create_user_data = "CREATE TABLE IF NOT EXISTS quadetor_user_info" + 
				" ( id integer primary key autoincrement, " +
				"date integer not null, " +
				"model text, " +
				"year integer, " +
				"driveline text, " +
				"displacement real, " +
				"vin text, " +
				"has_maf integer, " +
				"has_imap integer, " +
				"fuel_price real not null, " +
				"screen_name text);";
				
		DBhelper.createTable(create_user_data);
	
		Log.e("LAUNCHER","SETUPDB CALLED()");
		// Always returns false; onCreate ignores the result.
		return false;
	}//setupDatabase()
	
	//****************************************************************************************************\\
	//******************************************Max Trip Finder*******************************************\\
	//***************************************************************************************************\\

	private int getMaxTrip(int user_pk){
		// Stays 0 when the request fails or the body is not an integer. A body of "42" gives 42,
		// and the network error text from convertResponseToString gives 0.
		int mxt = 0;
		try {
			String destinationURL = MAX_TRIP_TANK + user_pk;
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(destinationURL);
			// Uses the credentials held in AppConfig, not its own arguments, which is why
			// testCredentials stores them first.
			String authorizationString = "Basic " + Base64.encodeToString(
				(mAppConfig.getAuthUser() + ":" + mAppConfig.getAuthPass()).getBytes(), Base64.NO_WRAP);
			httpGet.setHeader("Authorization", authorizationString);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			String djangoResponse = convertResponseToString(httpResponse);
			
			Log.e("UPLOAD STUFF", "TRIP # RESPONSE: " + djangoResponse);
			try {mxt = Integer.parseInt(djangoResponse);}
			catch (Exception e){Log.e("MA","Fail: " + e);}

			}
		catch (Exception e) {Log.e("MA","Fail: " + e);}	
		return mxt;
	}//getMaxTrip()

	//****************************************************************************************************\\
	//******************************************Notification Handlers*************************************\\
	//***************************************************************************************************\\
	
	private void closeLoginTimer(){
		// The task cancels its own timer on its first run, so it fires only once, 750 ms after
		// scheduling; the 80000 ms period is never reached.
		timer = new Timer();
	    task = new TimerTask() {
	      @Override
	      public void run() {
	    	  // Runs on the timer's thread, not the UI thread.
	    	  transitionOut();
	          timer.cancel();
	          timer.purge();
	      }
	    };
		timer.scheduleAtFixedRate(task, 750, 80000);
	}//closeLoginTimer()
	
	/**
	 * Fires once, 1500 ms after a failed login, giving the failure text time to be read before it
	 * changes.
	 */
	private void resetLoginButton(){
		reset_timer = new Timer();
	    reset_task = new TimerTask() {
	      @Override
	      public void run() {
	    	msgLoginButton();
	        reset_timer.cancel();
	        reset_timer.purge();
	      }
	    };
		reset_timer.scheduleAtFixedRate(reset_task, 1500, 80000);
	}//resetLoginButton()
	
	protected void msgLoginButton(){
		// The timer thread must not touch views directly, so the update is posted through the
		// shared Handler.
		AuthTxtHandler.post(new Runnable () {
			@Override
			public void run() {
				loginBtn.setText("Try Again");
				// Only the password is cleared; the user name is kept for the next try.
				Password.setText("");
			}
		});
	}//msgLoginButton

    private void transitionOut(){
		// Starts the profile refresh before leaving, whichever branch is taken below.
		GetUserInfoTask info_task = new GetUserInfoTask(getApplicationContext());
		info_task.execute();
		
		MainActivity mActivity = MainActivity.getInstance();
		// With no MainActivity instance, the flow goes on to SetupOBDActivity; otherwise finishing
		// returns to the existing main screen.
		if (mActivity == null)
		{	
			finish();
			Intent serverIntent = new Intent(this, SetupOBDActivity.class);
			startActivity(serverIntent);
			overridePendingTransition(R.anim.slide_no_move, R.anim.fade_in);
		}
		else{
			finish();
			overridePendingTransition(R.anim.slide_no_move, R.anim.fade_in);
		}		
    }
    
	//****************************************************************************************************\\
	//*****************************************Button Handlers********************************************\\
	//***************************************************************************************************\\
	    
    private void setButtonListeners(){
        loginBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
        	loginBtn.setText("Logging In....");
    		// The field values are read at click time, so edits made after the stored credentials
    		// were prefilled are used.
    		String auth_user = UserName.getText().toString();
        	String auth_passw = Password.getText().toString();
        	Log.e("MA","Login Button Pushed");
			AuthorizeTask authTask = new AuthorizeTask(auth_user, auth_passw);
			authTask.execute(DRIVER_TANK);
         }                                                                                                                                                         });
        forgotBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // Opens the server's password reset page in whatever app handles ACTION_VIEW.
            String url = "http://tank.fuelmeter.example/accounts/password/reset/";
    		Intent i = new Intent(Intent.ACTION_VIEW);
    		i.setData(Uri.parse(url));
    		startActivity(i);
         }                                                                                                                   });
        exitBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
        	Log.e("MA","Exit Button Pushed");
         	// Leaves without logging in by storing a placeholder vehicle name, then takes the same
         	// exit path as a login.
         	mAppConfig.setVehicle("Not Logged In");
        	transitionOut();
         }                                                                                                                   });
        uploadBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
        	Log.e("MA","Upload Button Pushed");
        	uploadBtn.setAlpha((float) 0.7);
        	// Uploads start only when online with a validated user, but the label change and the
        	// timed exit below happen either way.
        	if (cd.isConnectedToInternet() && mAppConfig.getUserHasBeenValidated()){
        		// Two independent tasks are started and are not waited on; the screen leaves 2.5
        		// seconds later.
        		DataUploadTask upload = new DataUploadTask(getApplication().getBaseContext());
        		upload.execute(AppConfig.data_tank);
        		UpdateTripTypeTask ttUpdate = new UpdateTripTypeTask(getApplication().getBaseContext());
                ttUpdate.execute(AppConfig.updateTripEndpoint);
        	}
        	uploadBtn.setText("Uploading Data");
        	timerTransitionOut();   
         }                                                                                                                   });
        // Switches from upload mode to login mode on the same screen without restarting it.
        changeUserBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
        	Log.e("MA","Change User Button Pushed");
			uploadBtn.setVisibility(View.GONE);
			changeUserBtn.setVisibility(View.GONE);
			UserName.setVisibility(View.VISIBLE);
			Password.setVisibility(View.VISIBLE);
			loginBtn.setVisibility(View.VISIBLE);
			loginSpacer.getLayoutParams().height = hratio * 3;       	 
         }                                                                                                                   });  
        createUserBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
        	Log.e("MA","Create User Button Pushed");
			uploadBtn.setVisibility(View.GONE);
			changeUserBtn.setVisibility(View.GONE);
			UserName.setVisibility(View.VISIBLE);
			Password.setVisibility(View.VISIBLE);
			loginBtn.setVisibility(View.VISIBLE);
			loginSpacer.getLayoutParams().height = hratio * 3;  
			// The layout is switched back to login mode here, but this screen finishes right away
			// in favour of UserRegistrationActivity.
			finish();
			Intent serverIntent = new Intent(getBaseContext(), UserRegistrationActivity.class);
			startActivity(serverIntent);
			overridePendingTransition(R.anim.slide_no_move, R.anim.fade_in);
         }                                                                                                                   });                
    }//buttons
    
    //Authorization Test methods
    
	private JSONObject buildJSON(String json_data) {
		// Returns the last object of the array, or null for an empty array or unparseable text.
		// For [{a},{b}] it returns {b}. If a later element fails to parse, the last object read
		// before the error is returned.
		JSONObject obj = null;
       	try{
       		JSONArray jsonArray = new JSONArray(json_data);
    	    for (int i=0; i < jsonArray.length(); i++) {
    	        obj = jsonArray.getJSONObject(i);
    	    }
    	    return obj;
       	} 

       	catch(Exception e) {
       		Log.e("MA"," JSON RESULT ERROR");
       		return obj;
       	}
	}//buildJSON	
	
	private Boolean testCredentials(String url, String authUsr, String authPassw){
		Boolean user_validated = false;
		String json_data;
		JSONObject obj;
        try{
        	//initiates the HTTP Open Stack Client
        	HttpClient httpClient = new DefaultHttpClient();
        	HttpGet httpGet = new HttpGet(url);
        	
        	//Adds the Return Code Data to the HTTPRequest Object
    		String authorizationString = "Basic " + Base64.encodeToString((authUsr + ":" + authPassw).getBytes(), Base64.NO_WRAP);
    		httpGet.setHeader("Authorization", authorizationString);
        	HttpResponse httpResponse = httpClient.execute(httpGet);
			String djangoResponse = convertResponseToString(httpResponse);
    		// The response is an array of records; the record's "fields" member holds the profile
    		// data.
    		obj = buildJSON(djangoResponse);
    		
    		if(obj != null){
				json_data = obj.getString("fields");
				
				// Wrapping the fields object in brackets lets buildJSON parse it again as a
				// one-element array.
				json_data = "["+ json_data + "]";
				obj = buildJSON(json_data);
				}else{
					return false;
				}
			if(obj != null){
				boolean json_test = true;
				String user_name = obj.getString("profile_user_name");
				// profile_owner and profile_vehicle are parsed as ints; text that is not a number
				// throws, and the catch returns false before any credentials are stored.
				int user_pk = Integer.parseInt(obj.getString("profile_owner"));
				Log.e("MA"," JSON RESULT !!!!!!______________(((((((((((())))))))))___________________" + user_pk );
				int user_vehicle = Integer.parseInt(obj.getString("profile_vehicle"));
				Log.e("MA"," JSON RESULT !!!!!! user & car: "+ user_name + " "+ user_vehicle );			
				// The vehicle and max trip requests below sign in with the stored credentials.
				mAppConfig.setAuthUser(authUsr);
				mAppConfig.setAuthPass(authPassw);
				// A vehicle key of 0 or less skips the vehicle lookup; any vehicle failure does
				// not change the result returned here.
				if(user_vehicle > 0){
					getVehicleInfo(user_vehicle);
				}
				
				if(user_pk > 0){
					int mxt = getMaxTrip(user_pk);
					int temp_tc = mAppConfig.getTripCount();
					// The larger of the server and local counts is kept, so the local count never
					// goes down. A server count of 10 with a local count of 12 keeps 12.
					if (mxt < temp_tc){mxt = temp_tc;}
					mAppConfig.setTripCount(mxt);
				}
				
				if(user_name != null && json_test){ 
					mAppConfig.setUserName(user_name);
					mAppConfig.setUserValidated(true);
					user_validated = true;
				}
			}		
        } //try
        catch(Exception e){
        	Log.e("MA","Fail: " + e);
        	String failure = "Failure: " + e;}	
        // False for any failed request, an empty reply, missing fields, or a number that does not
        // parse.
        return user_validated;
	}//testCredentials	

	//****************************************************************************************************\\
	//*******************************************Save zee Car**********************************************\\
	//***************************************************************************************************\\	
	
	private boolean getVehicleInfo(int vehicle_pk){
		String url = VEHICLE_TANK + vehicle_pk;
		 boolean json_test = false;
		try{

			//initiates the HTTP Open Stack Client
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			
			//Adds the Return Code Data to the HTTPRequest Object
			String authorizationString = "Basic " + Base64.encodeToString((mAppConfig.getAuthUser() + ":" + mAppConfig.getAuthPass()).getBytes(), Base64.NO_WRAP);
			httpGet.setHeader("Authorization", authorizationString);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			String djangoResponse = convertResponseToString(httpResponse);
			JSONObject obj = buildJSON(djangoResponse);
			if(obj != null){
				String json_data; 
				 	json_data = obj.getString("fields");
				 	json_data = "["+ json_data + "]";
					obj = buildJSON(json_data);
				}else{
					return false;
				}
				
			if(obj != null){
				// Missing keys fall back to the defaults given here.
				String year = obj.optString("vehicle_year", "1996");
				// A displacement that does not parse as a float throws before any setter runs, so
				// nothing is saved and the method returns false.
				float displacement = Float.valueOf(obj.optString("displacement", "3.0") );
				String vehicle_model = obj.optString("vehicle_model", "Unknown");
				String mpg_c = obj.optString("mpg_c", "XX");
				String mpg_h = obj.optString("mpg_h", "XX");
				String driv_line = obj.optString("driveline", "Unknown");
				// The display name is the year followed by the model, for example "2004 Civic".
				String vehicle = year + " " + vehicle_model;
				mAppConfig.setVehicleYear(year);
				mAppConfig.setDisplacement(displacement);
				mAppConfig.setVehicleModel(vehicle_model);
				mAppConfig.setMpgCity(mpg_c);
				mAppConfig.setMpgHighway(mpg_h);
				mAppConfig.setVehicle(vehicle);
				mAppConfig.setDriveline(driv_line);
				json_test = true;
			}
		}
        catch(Exception e) {Log.e("MA","Error" + e);}
        return json_test;
	}//getVehicleInfo()

	//****************************************************************************************************\\
	//********************************************Authorize User*******************************************\\
	//*****************************************************************************************************\\	
    
	protected static String convertResponseToString(HttpResponse response){
		String djangoResponse;
		// The whole entity is read into a String; on IOException a fixed error text is returned,
		// which then fails the JSON or integer parsing downstream.
		try{djangoResponse = EntityUtils.toString(response.getEntity());}
		catch (IOException e){ Log.e("MA", "Error: " + e); djangoResponse = "Error in  Network Request";}
		return djangoResponse;
	}//convertResponseToString
    
	/**
	 * Runs on the AsyncTask's background thread. The returned text is compared exactly in
	 * onPostExecute, so both strings here must match it.
	 */
	protected String authorize(String usr, String passw) {
		String json_response = "";
		if (testCredentials(DRIVER_TANK,usr,passw) == true){
			json_response = "User Validated";
			// Runs after testCredentials has filled AppConfig, so the row written to the database
			// carries the freshly fetched vehicle and screen name.
			compileUserInfo();
		}
   		else{
   			json_response = "User Validation Failed";
   			// The login-failed flag is set only for a user who was validated before, so a
   			// first-time failure leaves it untouched.
   			if (mAppConfig.getUserHasBeenValidated()){
   				mAppConfig.setLoginHasFailed(true);
   			}
   		}
		return json_response;
	}//authorize
	
	//*****************************************************************************************************************************\\
	//********************************************Keep the DataBase Clean *********************************************************\\
	//*****************************************************************************************************************************\\
	
	private void compileUserInfo(){
		float price = mAppConfig.getFuelPrice();
		ContentValues values = new ContentValues();
		// The id is fixed at 1, so the user info table is kept to a single user row.
		values.put("id", 1);
		values.put("date", ApplicationMethods.iDate());
		values.put("model", mAppConfig.getVehicleModel());
		values.put("year", mAppConfig.getVehicleYear());
		values.put("driveline", mAppConfig.getDriveline());
		values.put("displacement", mAppConfig.getDisplacement());
		// vin, has_maf and has_imap are always written as "0" here.
		values.put("vin", "0");
		values.put("has_maf", "0");
		values.put("has_imap", "0");
		values.put("screen_name", mAppConfig.getUserName());
		values.put("fuel_price", price);
		DBhelper.writeUserData(values);	
	}//compileUserInfo()
	
    //****************************************************************************************************\\
    //******************************************Asynchronous Task Classes*********************************\\
    //***************************************************************************************************\\	
    
        protected class AuthorizeTask extends AsyncTask<String, Void, String>{
        	String user, password;
        	public AuthorizeTask(String usr, String pass) {
        		user = usr;
        		password = pass;
        	}
        	@Override
        	protected String doInBackground(String... url) {
        		return authorize(user, password);
        	}
	
          @Override
          protected void onPostExecute(String result) {
        	  // The button shows the raw result text, either the success or the failure message.
        	  loginBtn.setText(result);   
        	  if (result.equals("User Validated")== true){
        		  GetUserInfoTask info_task = new GetUserInfoTask(getApplicationContext());
        		  info_task.execute();
        		  // Leaves this screen 750 ms after a successful login.
        		  closeLoginTimer();
        	  }
        	  else{
        		  // On failure, the button changes to "Try Again" after 1500 ms and the password
        		  // is cleared.
        		  resetLoginButton();
        		  Log.e("MA","!!!! WHAT? "+ result);
        	  }
          }
        }//ATask
        

    	/**
    	 * Leaves this screen once, 2500 ms after the upload click; the task cancels its timer on
    	 * its first run, so the 86400 ms period is never used.
    	 */
    	protected void timerTransitionOut(){
    		final Timer autoExit = new Timer();
    		TimerTask task = new TimerTask() {
          	  @Override
          	  public void run() {
          		transitionOut();
          		autoExit.cancel();
          	  }
        	};
        	autoExit.scheduleAtFixedRate(task,2500, 86400);
    	}      
    } //Class
