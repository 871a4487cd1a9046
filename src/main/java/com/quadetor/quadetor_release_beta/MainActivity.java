package com.quadetor.quadetor_release_beta;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("SimpleDateFormat")
public class MainActivity extends FragmentActivity {
	
	private static final Boolean DebugOn = false;
	private static final String TAG = "MAINACTIVITY";
	private static MainActivity mInstance;
	private AlarmManager alarmMgr;
	private PendingIntent autoConnectIntent;
	private PendingIntent autoUploadIntent;
    protected DatabaseHelper dbHelper;
    protected AppConfig mConfig;
    protected ApplicationMethods am = new ApplicationMethods();
    protected VINdecoder vin = new VINdecoder();
    protected ConnectionDetector cd = new ConnectionDetector(this);
	
	/**
	 * This returns null until onCreate has run once.
	 */
	public static MainActivity getInstance() {
		if (mInstance != null) {
			return mInstance;
		} else { // we tried, just return null, but it likely will bomb.
			return null;
		}
	}
	
	/**BT CONSTANTS
	 * -------------------------------------------------------------------------*/
	public static final int MESSAGE_MAF_PRESENT = 13;
	public static final int MESSAGE_MAF_NOT_PRESENT = 12;
	public static final int MESSAGE_MAF_UNTESTED = 11;
	
	// Message types exchanged with the DataHandlerService
	static final int MESSAGE_REGISTER_CLIENT = 1;
	/**
	 * This shares the value 1 with MESSAGE_REGISTER_CLIENT. The register code only goes out to the
	 * service and this one only comes back, so each switch reads one meaning.
	 */
	public static final int MESSAGE_BT_STATE_CHANGE = 1;
	public static final int MESSAGE_START_BT = 4;
	public static final int MESSAGE_UPDATE_TIMER = 10;
    public static final int MESSAGE_TRIP_TYPE = 5;
    public static final int MESSAGE_TRIP_COUNT = 14;
    public static final int MESSAGE_SET_FLAGS = 16;
    public static final int MESSAGE_OBD_STATE_CHANGE = 9;
    public static final int MESSAGE_UP = 6;
    protected static BluetoothAdapter mBluetoothAdapter = null;
	
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_CONNECTED = 1; // now connected to a remote device
	public static final int STATE_INITIALIZED = 2;
	public static final int STATE_RUNNING = 4;
	
	// Intent request codes
	public static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	public static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
	public static final int REQUEST_ENABLE_BT = 3;
	
	/**
	 * null means the MAF has not been reported yet.
	 */
	public static Boolean MAF_DETECTED = null;
	public static Boolean MAF_TESTED = false;
	public static boolean deviceActivityFlag = false;
	public static int trycount = 0;
	/**
	 * These are the start values for the first CircleAnimation, before any update has replaced
	 * them.
	 */
	public static float oldRadius = (float) 0.4;
	public static double oldAvg =  4.0;
	public static MovingAverage fuelAverage;
	public static MovingAverage milesAverage;
	TimerTask task;
	Timer t;
	static boolean mIsBound;
	static Messenger mService = null;
	final Messenger mainActivityMessenger = new Messenger(new IncomingHandler());
	public int btState = STATE_NONE; // state of bluetooth common access
	/**
	 * Each moving average keeps the last 3 samples.
	 */
	public static final int mAvg_size = 3;
	static boolean connectTimerOn = false;
	static int mainActivityTripCount = 0;
	static int mainActivityTripType = 0;
	static TextView viewHeader; //handles text header manipulation from the bluetooth access
	static TextView timerHeader; //handles text header manipulation from timer connection
	public static int OBD_STATE;
	static TimerTask getObdTask;
	static Timer getObdTimer;
	public static Handler maTextHandler;

	SectionsPagerAdapter mSectionsPagerAdapter; // Creates and populates the pager screens
	ViewPager mViewPager; // contains the fragments that are swiped through

	// fragments shown by the pager
	Fragment mainFragment = new MainSectionFragment(this);
	Fragment dataFragment = new DataSectionFragment();
	Fragment prefFragment = new UserPreferencesFragment();
	Fragment mapFragment = new MapSectionFragment();
    
	/**
	 * Called when the activity is first created.  This is where you should do all of your normal static
	 * set up: create views, bind data to lists, and so on.  This method is passed a Bundle object containing
	 * the activity's previous state, if that state was captured. Always followed by onStart()
	 * 
	 * onCreate is always called when MainActivity Starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.overridePendingTransition(R.anim.slide_no_move, R.anim.fade_in);
		// Android boilerplate to get the activity started
        setContentView(R.layout.activity_main);
        // This is set early so getInstance works for code run later in onCreate. It is set again
        // in onResume.
        mInstance = this;
        
        mConfig = AppConfig.getInstance(this);
        dbHelper = DatabaseHelper.getInstance(this);
        
        alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        maTextHandler = new Handler();
        
        // Create the adapter that will return a fragment for each of the three
        // primary sections of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        ActionBar actionBar = getActionBar();
        actionBar.hide();
        // Page 1 is mainFragment in SectionsPagerAdapter.
        mViewPager.setCurrentItem(1); //start at Main Page
        setupTextViews();
		
		// parseInt throws if iDate does not return only digits.
		deleteOldLogFiles(Integer.parseInt(am.iDate())); // ROUTINE DELETES OLD LOG FILES
		
		doBindService(); // BINDS THE SERVICES
		
		CalendarSummaryTask calendar_task = new CalendarSummaryTask(this);
        calendar_task.execute();
        
        boolean gotSharedValues = mConfig.getSharedValues(this);
        if (gotSharedValues) {
        	// "Default" marks a user who has not registered, so no user info is fetched.
        	if ("Default".equals(mConfig.getAuthUser())) {
        		this.overridePendingTransition(R.anim.slide_no_move, R.anim.fade_in);
        	    }
        	else { 
        		GetUserInfoTask getUserInfoTask = new GetUserInfoTask(this);
        		getUserInfoTask.execute();
        	}
        }
        else {
        	if (DebugOn) Log.e(TAG, "Shared Values were not gotten");
        }
        
        enableBluetoothServices();
        enableLocationServices();
        setApplicationAlarms();

        
        /**
         * SOME CODE FOR UPDATING DATABASE WITH INFORMATION
         * IF ONE OF THE COLUMNS DOESN'T EXIST THEN ADD IT IN!
         */
        if (!dbHelper.checkColumnExists("quadetor_user_info", "fuel_price")) {
        	dbHelper.addColumn("quadetor_user_info", "fuel_price", "real", "2.50");
        }
        
	} // end of onCreate

	
    /**
     * Called when the activity starts interacting with the user.
     */
	@Override
    public void onResume() {
		super.onResume();
		mInstance = this; //initial instance and set static reference
		if(DebugOn) Log.e(TAG,"onResume()");
		trycount = 0;
	    
		mConfig.getSharedValues(this);
		mConfig.CalendarCheck(this);
		MonthlyMilesCheck();
		WeeklyMilesCheck();
		/**
		 * CHECK TO MAKE SURE THERE ARE TRIPS INCASE THE USER DELETES THEM
		 * For Main Activity
		 */
		// make sure the TripCount on MA stays refreshed
		mainActivityTripCount = dbHelper.dbTripCount(am.iMonth()); // get the current trip count for the month
		if (mainActivityTripCount < 1) {
			mainActivityTripCount = dbHelper.dbTripCount(am.iMonth() - 1);
		} 
		if (mConfig.getTripCount() > mainActivityTripCount) {
			mainActivityTripCount = mConfig.getTripCount(); // in case mainActivityTripCount was reset to 0
		}

	    doBindService();
	    getDeviceTimer(1000);
        GetUserInfoTask getUserInfoTask = new GetUserInfoTask(this);
        getUserInfoTask.execute();
        
        if (DebugOn) Log.e(TAG,"AppConfig.auth_user???? "+mConfig.getAuthUser());
	    if (DebugOn) Log.e(TAG,"AppConfig.userHasBeenValidated???? "+mConfig.getUserHasBeenValidated());
        // Prepare a warning if registered and the last login failed
	    if ( cd.isConnectedToInternet() &&
	    	 !"Default".equals(mConfig.getAuthUser()) && 
			 mConfig.getLoginHasFailed()) {
		    	Intent loginIntent = new Intent(this, RaiseWarningActivity.class);
			    loginIntent.putExtra("msg", "There was an error sending data to the Tankwise server.");
			    startActivity(loginIntent);
	    		mConfig.setLoginHasFailed(false);
	    }
        
	    // Just after binding mService may still be null. The send then throws, and that is only
	    // logged when DebugOn.
	    sendDataServiceTripType(mainActivityTripType);
        summarizeLastTrip();
}
	
	/**
	 * This sets the screen to lock or unlock on state change.
	 * @param state
	 */
	protected void setScreenWakeState(boolean state) {
		if (state == true) {
		    // Force the screen to stay on, rather than letting it dim and shut off
		    // while the user is looking at a page
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} // end of wakeState TRUE 
		if (state != true) {
			// Clear the flag so we can sleep as usual
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} // end of wakeState FALSE
	}
	
	/**
	 * ----------------------------  ALARM MANAGER  --------------------
	 * Sets the repeating alarms for auto connect and auto upload and creates the moving averages
	 */
	private void setApplicationAlarms() {
        /**
	     * Repeating auto connect broadcast
	     */
        Intent quadetor_connect_intent = new Intent(this, AppIntentReceiver.class);
        // use quadetor_connect_intent to create a PendingIntent to broadcast
        quadetor_connect_intent.putExtra("Code", 2);
        // The two alarms use different request codes (0 and 7). PendingIntent matching ignores
        // extras, so with one shared code the "Code" extra of the second intent would not produce
        // a separate broadcast.
        autoConnectIntent = PendingIntent.getBroadcast(this, 0, quadetor_connect_intent, 0);
        // Set repeating from now plus 16 seconds.
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 16 * 1000,
                16000L, autoConnectIntent);		
		
		/**
	     * REPEATING AUTO UPLOAD BROADCAST
	     */
        Intent quadetorUploadIntent = new Intent(this, AppIntentReceiver.class);
        quadetorUploadIntent.putExtra("Code", 7);
        // DELIVER EVEN IF THE PACKAGE IS IN THE STOPPED STATE
        quadetorUploadIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        autoUploadIntent = PendingIntent.getBroadcast(this, 7, quadetorUploadIntent, 0);
        // NON-EXACT (DYNAMIC ALARM) TOLERATES TIME-SHIFTS TO CONSERVE BATTERY LIFE
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3600000L,
                3600000L, autoUploadIntent);
        
        // The averages are recreated on every create, which empties both windows.
        fuelAverage = new MovingAverage(mAvg_size);
        milesAverage = new MovingAverage(mAvg_size);
	}

	/**
	 * ON BACK PRESS MAKES SURE THAT APP GOES INTO BACKGROUND
	 */
	@Override
	public void onBackPressed() {
		// Back only hides the task, so onDestroy (which cancels the connect alarm and unbinds) is
		// not reached this way.
		this.moveTaskToBack(true);
		return;
	}
	
	/**
	 * Send trip data to DataHandlerService on Trip Type Change
	 * @param trip type int
	 */
	private void sendDataServiceTripType(int trip) {
		try { 
		     Message mmsg = Message.obtain(null, MESSAGE_TRIP_TYPE, trip, -1);
	         mmsg.replyTo = mainActivityMessenger;
		     mService.send(mmsg);
		     } catch (Exception e) {
		      if (DebugOn) Log.e(TAG,"UPDATE TRIP TYPE ERROR "+e);
		     }
	}

	/**
	 * Send a flag request (1 == VIN, 2 == DTC) to DataHandlerService
	 * @param flag_code
	 */
	private void sendDataServiceFlags(int flag_code) {
		try { 
		     // arg1 is 1 for a VIN request and 2 for DTC codes.
		     Message mmsg = Message.obtain(null, MESSAGE_SET_FLAGS, flag_code, -1);
	         mmsg.replyTo = mainActivityMessenger;
		     mService.send(mmsg);
		     } catch (Exception e) {
		      if (DebugOn) Log.e(TAG,"UPDATE TRIP TYPE ERROR "+e);
		     }
	}
	
	
	/**---------------------------------------------------------
	 * 
	 * Sends the last connected hardware address to the service so it can
	 * configure a BT socket connection, otherwise lets the user pick a device.
	 * @param LastConnectedOBDAddress
	 * @param LastConnectedOBDStatus secure connection
	 */
	
	public void startServiceBluetooth(String LastConnectedOBDAddress, boolean LastConnectedOBDStatus) {
		
	    //CHECK Hardware Address start remote connection
	    if(DebugOn) Log.e(TAG,"START BT ON MAIN ACTIVITY");
	    // A null address or the all-zero address counts as no known device, and the device picker
	    // path in getDevice is taken instead of contacting the service.
	    if (LastConnectedOBDAddress != null && !LastConnectedOBDAddress.equals("00:00:00:00:00:00")) {
	    	int status = 0;
	    	if (LastConnectedOBDStatus) {
	    		status = 1;
	    	}
	        try{ 
	        	 Bundle bundle = new Bundle();
	    		 bundle.putString("LastOBD", LastConnectedOBDAddress);
	             // The address travels in the bundle under "LastOBD" and the secure status (1 or
	             // 0) in arg2.
	             Message mmsg = Message.obtain(null, MESSAGE_START_BT, -1, status);
	             mmsg.setData(bundle);
	             mmsg.replyTo = mainActivityMessenger; // remote server needs to know where to reply to
	             if (mService != null) {
	            	 mService.send(mmsg); 
	             }
	         } catch (RemoteException e) { 
	             if (DebugOn) Log.e(TAG,"001 - Start BT Remote Exception Error "+e);
	         }
	        // This lets the next connectTimer call start a fresh timer.
	        connectTimerOn = false;
    	}
    	else {
            getDevice(this);
        } // we don't have a device name, something is wrong. Let's pick a device!
	}



	/**
	 * Called when bluetooth is enabled in onCreate
	 * @return true
	 */
	protected boolean enableBluetoothServices() {
		// Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        	if (!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The answer arrives in onActivityResult under REQUEST_ENABLE_BT.
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);                
            }
        return true;
	}
	
	/**
	 * Request to the user to enable location services
	 * @return true
	 */
	protected boolean enableLocationServices() {
		// Get GPS service to warn if GPS is not enabled or otherwise unavailable
        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean enabled = service
          .isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Check if enabled and if not send user to the Location settings
        if (!enabled) {
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
        return true;
	}
	
	/**-----------------------SERVICES------------------------------------------------
	 * protected function enables dataservice
	 * @return whether the service was bound
	 * */
	protected boolean doBindService() {
    if (DebugOn) Log.e(TAG,"doBindService()");
    	// BIND_AUTO_CREATE starts DataHandlerService if needed. BIND_IMPORTANT raises its priority
    	// to that of this client. Binding runs on every create and resume.
    	mIsBound = bindService(new Intent(this,DataHandlerService.class), mConnection,
			      Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		return mIsBound;
	}
	
	protected void doUnBindService() {
    
    if(mConnection != null) {
        try {
        	// unbindService throws if the connection is not bound. That is caught and only logged
        	// when DebugOn.
        	unbindService(mConnection);
        } catch (Exception e) {
        	if (DebugOn) Log.e(TAG,"SERVICE DISCONNECTION ERROR");
        }
     }
	}
	 
	class IncomingHandler extends Handler {
      public void handleMessage(Message msg) {	
           
	       switch (msg.what) {
	    	   
	       case MESSAGE_OBD_STATE_CHANGE: // OBD state changed
	    	   	// arg2 carries the MAF status (11, 12, 13) independently of the OBD state in arg1.
	    	   	// "Untested" leaves MAF_DETECTED at its last value.
	    	   	if (msg.arg2 == MESSAGE_MAF_UNTESTED) {
	    	    	   MAF_TESTED = false;
	    	    }
	    	   	if (msg.arg2 == MESSAGE_MAF_NOT_PRESENT) {
	    	    	   MAF_TESTED = true;
	    	    	   MAF_DETECTED = false;
	    	    }
	    	   	if (msg.arg2 == MESSAGE_MAF_PRESENT) {
	    	    	   MAF_TESTED = true;
	    	    	   MAF_DETECTED = true;
	    	    }
	       		String state_msg;
		        // arg1 values other than 0, 2 and 4 leave OBD_STATE and the header unchanged.
		        switch (msg.arg1) {
			        case STATE_NONE: // OBD not connected
				        	OBD_STATE = STATE_NONE;
				           	state_msg = "Εψ ψNo"+OBD_STATE+" Δ 0.000";
				           	timerHeader.setText(state_msg);
			                break;
			        case STATE_INITIALIZED: // OBD initialized
			        	// If the back card is showing while running, switch main view back
			        	if (OBD_STATE > 3) {
			        		if (MainSectionFragment.mShowingBack) {
			        			MainSectionFragment.flipCard();
				        	}
			        	}
				        	// OBD_STATE is assigned after the check above, so that check still
				        	// sees the previous state.
				        	OBD_STATE = STATE_INITIALIZED;
				           	state_msg = "Εψ I o"+OBD_STATE+" Δ 0.000";
				           	timerHeader.setText(state_msg);
				           	break;
			        case STATE_RUNNING: // OBD running
			        	   	OBD_STATE = STATE_RUNNING;
					        // The card flips only when the front is showing, so repeated running
					        // messages do not flip it back.
					        if (!MainSectionFragment.mShowingBack) {
			        			MainSectionFragment.flipCard();
					        }
				           	state_msg = "Εψ R o"+OBD_STATE+" Δ 0.000";
				           	timerHeader.setText(state_msg);
			                break;
		        } // end of obj switch()

			    break;
	       
	       case MESSAGE_BT_STATE_CHANGE: // bluetooth state changed
		        switch (msg.arg1) {
			        case BluetoothDataService.STATE_NONE: // we're disconnected
			        	viewHeader.setText("Not Connected");
			        	btState = BluetoothDataService.STATE_NONE;
			        	setScreenWakeState(false);
			                break;
			        case BluetoothDataService.STATE_LISTEN:
				        viewHeader.setText("Not Connected");
				        btState = BluetoothDataService.STATE_LISTEN;
				        setScreenWakeState(false);
				        break;

			            case BluetoothDataService.STATE_CONNECTING: // attempting a connection
			               viewHeader.setText("Connecting...");
			               btState = BluetoothDataService.STATE_CONNECTING;
			                break;
			            case BluetoothDataService.STATE_CONNECTED: // connected
				            viewHeader.setText("Connected");
				            btState = BluetoothDataService.STATE_CONNECTED;
				            // Only the connected state (3) keeps the screen on. Every other state
				            // except "connecting" lets it sleep.
				            setScreenWakeState(true);
				            break;
		        } // end of obj switch()
			    break;
		        
	       // These are consumed here so they never reach super.handleMessage.
	       case DataHandlerService.MESSAGE_SET_VALUE:
	       case MESSAGE_START_BT:
	    	   // for now just pass it up to the handler 
	    	   break;
	    	   
	       case MESSAGE_UP: // toast up, up the stack from BT to MA
	    	   Bundle message_up_bundle = msg.getData();
	    	   int code = 0;
	    	   code = message_up_bundle.getInt("code", 0);
	    	   // The code defaults to 0, and MessageUP ignores it because it only acts on 1, 2 and
	    	   // 3.
	    	   MessageUP(message_up_bundle.get("msg").toString(), code);
	    	   break;
	       
	       case MESSAGE_TRIP_COUNT:
	    	   // Both windows are emptied so the MPG average starts from samples of the new trip
	    	   // only.
	    	   mainActivityTripCount = msg.arg1;
	    	   fuelAverage.clearWindow();
		       milesAverage.clearWindow();
	    	   break;
	       
	       case MESSAGE_UPDATE_TIMER:
	    	   updateTimewindow(msg.getData().get("time").toString());
	    	   break;
	    	   
	       case DataHandlerService.MESSAGE_STATE_DISPLAY: // timer header text
	    	   // needs to get a message handler to itself
	    	   Bundle message_timer_bundle = msg.getData(); // extract the message bundle
	    	   // update in order to affect the timerHeader text box
	    	   timerHeader.setText(message_timer_bundle.get("msg").toString());
	    	   break;
	    	   
	       case DataHandlerService.MESSAGE_UI_UPDATE: // GUI update
	          double[] uiInfo = msg.getData().getDoubleArray("uiInfo");
	    	  messageMSF(3, uiInfo);
	    		// Only one flag request goes out per GUI update. VIN comes first, and DTC is sent
	    		// on a later update.
	    		if (mConfig.VIN_flag) {
	    			sendDataServiceFlags(1);
	    			mConfig.VIN_flag = false;
	    		}
	    		else if (mConfig.DTC_flag){
	    			sendDataServiceFlags(2);
	    	    	mConfig.DTC_flag = false;
	    		} // end VIN_flag test
	    	  break;
	    		 

	       case DataHandlerService.MESSAGE_RESET_TRIP_TYPE: // trip type reset
	    	  // Both windows are emptied here too, so MPG after a type reset ignores earlier
	    	  // samples.
	    	  mainActivityTripType = 0;
	    	  messageMSFTripType("None");
	    	  fuelAverage.clearWindow();
		      milesAverage.clearWindow();
	    	  break;
	       
	       case DataHandlerService.MESSAGE_LOCATION_UPDATE: // location update
	    	   MapSectionFragment.updateLocation_flag = true;
		       break;
	       
	       // Incoming 5 is a toast, while outgoing 5 (MESSAGE_TRIP_TYPE) carries the trip type to
	       // the service.
	       case DataHandlerService.MESSAGE_TOAST: // screen toast
	    	   makeToast(msg.getData().get("msg").toString(), getApplication().getBaseContext());
	    	   break;
	    	   
	       // The stored address and secure flag are what onServiceConnected passes to
	       // startServiceBluetooth on the next bind.
	       case DataHandlerService.MESSAGE_DEVICE_INFO: // last connected device info
	    	   Bundle device_info_bundle = msg.getData();
	           String got_address = device_info_bundle.getString("address");
	           Boolean got_secure = device_info_bundle.getBoolean("secure");
	    	   mConfig.setLastConnectedOBDAddress(got_address);
	           mConfig.setLastConnectedOBDStatus(got_secure);
	           break;
	           

	       default: 
	       super.handleMessage(msg); //NOT HANDLED
	       
      }// end of swtich msg.what
    } // end of handleMessage
  }
	
	
	private ServiceConnection mConnection = new ServiceConnection() {
		/** Registers this activity's messenger with the DataHandlerService
		 * and starts the bluetooth connection. See the IncomingHandler class
		 * for the replies.
		 * */
		public void onServiceConnected(ComponentName className,IBinder service) {
			
			mService = new Messenger(service);
		    try { // alert registered to read incoming data
		         Message msg = Message.obtain(null,MESSAGE_REGISTER_CLIENT);
		         msg.replyTo = mainActivityMessenger;
		         mService.send(msg);
		 
		         // arg1 is the hash code of this ServiceConnection object, not of the activity,
		         // because "this" here is the anonymous connection.
		         msg = Message.obtain(null, DataHandlerService.MESSAGE_SET_VALUE,  this.hashCode(), 0);
		         mService.send(msg);
		         // The Bluetooth start follows registration, so the service already has a replyTo
		         // for its state messages.
		         startServiceBluetooth(mConfig.getLastConnectedOBDAddress(), mConfig.getLastConnectedOBDStatus());
		        } catch (RemoteException e) {
		            	Log.e(TAG,"RemoteException on Service Connection");
		        		}
		     }
		 
		 /** Called when the connection to the service is lost */
		 public void onServiceDisconnected(ComponentName name) {
			 mService = null;
			 mIsBound = false;
             // toast the fact that we are not connected at all!
             Toast.makeText(MainActivity.this, "Service Disconnected",
            		 Toast.LENGTH_SHORT).show();	
		 }
	};
	//end of the handlers
	
	private static void messageMSFTripType(final String type) {
		(MainSectionFragment.MSFtxtHandler).post(new Runnable() {
			public void run() {
			  MainSectionFragment.triptypeWindow.setText("Type: "+type);
			} 	
		 });
	}

	public void getDevice(Context context) {
	     // Launch the DeviceListActivity to see devices and do scan
		if (DebugOn) Log.e(TAG,"getDevice() called "+context);
		// The picker only opens while deviceActivityFlag is false.
		if (!deviceActivityFlag) {
			if (mConfig.getLastConnectedOBDAddress().equals("00:00:00:00:00:00")) {
		         Intent serverIntent = new Intent(context, DeviceListActivity.class);
		         startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
		     } else {
		    	 if (UserPreferencesFragment.obd_label != null) {
		    		if (UserPreferencesFragment.obd_label.getText().equals("RESETTING MODULE")) {
		    			 Intent serverIntent = new Intent(this, DeviceListActivity.class);
		    	    	 startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
		    	    	 MessageUP("ATTEMPTING RESET", 1);
		    		 } 
		    	 } else { 
		    		 Log.d("MA", "reconnect() called...");
		    		 } // end MX LINK else
		     } 
		 }
	}
	/**
	 * -----------------------------------------------------------------
	 *  The following section of code deals with MainActivity life cycle and updates
	 */

	@Override
	public void onPause() {
		super.onPause();
		 Log.d("MA","...onPause()...");
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
		Log.d("MA","...Destroy()...");
		// Only the connect alarm and the device timer are cancelled. The hourly upload alarm stays
		// set.
		alarmMgr.cancel(autoConnectIntent);
		if (getObdTimer != null) getObdTimer.cancel();
		mConfig.getDeviceTimerRunning_flag = false;
		if(mIsBound)
		  doUnBindService();
    }

	/*------------------------------------------------------------------------------------*/
	/**
	 * Counts connection attempts while auto connect is on and waits a minute after 8 tries
	 * @param timer_set period in milliseconds
	 */
	private void connectTimer(int timer_set) {
		if (DebugOn) Log.e(TAG,"Connected. Timer ON");
		// Only one connect timer runs at a time. Later calls are ignored until the flag is
		// cleared.
		if (connectTimerOn == false) {
			trycount = 0;
			connectTimerOn = true;
			t = new Timer();
			task = new TimerTask() {
				// This runs on the Timer thread, not the UI thread.
				public void run() {
					// A null AutoConnectOn is treated as on, and tries keep counting.
					if ((mConfig.AutoConnectOn != null) && (!mConfig.AutoConnectOn)) {
					  Log.d("MA","AUTO CONNECT IS OFF");
					  connectTimerOn = false;
					  t.cancel();
					  t.purge();
					} else {
						trycount++;
						if (DebugOn) Log.e(TAG,"Connected. Timer INCREMENT"+trycount);
						// The first tick comes 2 s after scheduling, so the 8th comes at 2000 + 7
						// * timer_set ms. For example, with 60000 that is 422000 ms.
						if (trycount >= 8) {
							trycount = 0;
							// connectTimerOn must be false before waitToConnectOneMinute runs.
							// Otherwise connectTimer would see a running timer and start nothing.
							connectTimerOn = false;
							t.cancel();
							t.purge();
							waitToConnectOneMinute();
						}
					}
				}};
			t.scheduleAtFixedRate(task, 2000, timer_set);
		}
		return;
	}
	
	/**-------------------------------------------------------------------------
	 * Place main activity to wait 1 minute
	 */
	private void waitToConnectOneMinute() {
		Log.d("MA","WAITING 1 Minutes");
		connectTimer(60000); // script 60 seconds
	}

	
	/****************** on an activity result **********************
     * This is the result of launching a Bluetooth Intent.
     * It returns the address of the chosen device
     * and starts a BT service connection
     */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// fired on response from bluetooth
		Log.d("MA", "ON Activity Result Called "+requestCode+" "+resultCode+" "+data);

        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
	    		Log.d("MA","CASE ConnectSecure Called");
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    // A device chosen through the secure request is always started as secure.
                    startServiceBluetooth(address, true);
    	    		Log.d("MA","Connect Device Secure Called");
                    }
                else {
	    			Log.d("MA","CASE Connect Secure FAILED");
                }
                break;
            case REQUEST_CONNECT_DEVICE_INSECURE:
                // When DeviceListActivity returns with a device to connect
	    		Log.d("MA","CASE ConnectInSecure Called");
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras()
                        .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    startServiceBluetooth(address, false);
    	    		Log.d("MA","Connect Device Insecure Called");
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
	    		Log.d("MA","CASE Enable Called");
                if (resultCode != Activity.RESULT_OK) {
                	MainActivity.makeToast("BT NOT ENABLED", this);
                }
        } // end of switch
       // This is reached after every request code, handled or not.
       if(DebugOn) Log.e(TAG,"Get Device SWITCH FAILED");
    }
	
	/**
	 * ---------------------------------------------------------------------------
	 * Info for User Preferences Fragment
	 * 1 == OBD LABEL
	 * 2 == VIN NUMBER
	 * 3 == DTC CODES
	 */
	public void MessageUP(final String txtmsg, final int label) {
     final String msg = txtmsg;
     (UserPreferencesFragment.UPtxtHandler).post(new Runnable() {
         public void run() {
           if ((label == 1) && (UserPreferencesFragment.obd_label != null)) {
        	  UserPreferencesFragment.obd_label.setText(msg);
           } else if ((label == 2) && (UserPreferencesFragment.VINnumber != null)) {
        	  String vin_msg = "VIN: "+msg;
 			  // The VIN is saved to config only when the VIN label view exists.
 			  mConfig.setVehicleVIN(""+msg);
        	  UserPreferencesFragment.VINnumber.setText(vin_msg);
           } else if ((label == 3) && (UserPreferencesFragment.DTCcodes != null)) {
        	  String dtc_msg = "DTC Codes: "+msg;
		      UserPreferencesFragment.DTCcodes.setText(dtc_msg);
           }
         }
	 });
	}

	// how to access variables in a threaded handler such as this
	public static void updateTimewindow(final String msg) {
		(MainSectionFragment.MSFtxtHandler).post(new Runnable() {
			public void run() {
				if (MainSectionFragment.MainSummaryFragment.timeWindow != null) {
					MainSectionFragment.MainSummaryFragment.timeWindow.setText(msg);
				}
			} 	
		 });
	}
	
	// how to access variables in a threaded handler such as this
	public static void switchMainView() {
		(MainSectionFragment.MSFtxtHandler).post(new Runnable() {
			public void run() {
				MainSectionFragment.flipCard();
			} 	
		 });
	}

	// method to deal with UI updates
	public void messageMSF(final int msg_type, final double[] uiInfo) {
		(MainSectionFragment.MSFtxtHandler).post(new Runnable() {
			public void run() {

				/** calculate MPG moving average **/
			   	BigDecimal m = new BigDecimal(uiInfo[5]);
		    	BigDecimal f = new BigDecimal(uiInfo[6]);
				
		    	milesAverage.add(m);
				fuelAverage.add(f);
				
				if (MainSectionFragment.MainSummaryFragment.milageWindow != null) {
					// messageMSF is called with 3 in this file. Type 2 would only refresh the
					// vehicle name.
					if (msg_type == 2) { // vehicle is changing
					   MainSectionFragment.vehicleWindow.setText(mConfig.getVehicle());
					   return;
					}
					if (msg_type == 3 && mConfig.DeveloperModeOn) { // developer mode keeps the summary as is
						return;
					}
							
							if (MainSectionFragment.MainSummaryFragment.timeWindow.getTextSize() < 40) {
								MainSectionFragment.MainSummaryFragment.timeWindow.setTextSize(35);
								MainSectionFragment.MainSummaryFragment.timeWindow.setGravity(Gravity.RIGHT);
								MainSectionFragment.MainSummaryFragment.timeWindow.setBackgroundColor(555555);
							}
							if (MainActivity.OBD_STATE < STATE_RUNNING) {
								MainSectionFragment.MainSummaryFragment.timer_title.setVisibility(View.VISIBLE);
								MainSectionFragment.MainSummaryFragment.timer_title.setWidth(145);
								MainSectionFragment.MainSummaryFragment.timeWindow.setPadding(5, 0, 165, 0);
							}
							
							NumberFormat cf = NumberFormat.getCurrencyInstance(Locale.getDefault());
							NumberFormat nf = NumberFormat.getInstance();
							NumberFormat mf = NumberFormat.getInstance();
							nf.setMinimumFractionDigits(3);
							nf.setMaximumFractionDigits(3);
							mf.setMaximumFractionDigits(1);
							
							if (mConfig.isMetric()) { 
						    	    // 1.60934 km per mile. For example, 10 miles shows as 16.093.
						    	    MainSectionFragment.MainSummaryFragment.milageWindow.setText(nf.format(uiInfo[0]*1.60934));
						    	    // convert to liters per 100 km
						    	    Double kml = uiInfo[1]*0.425143707;
						    	    if (kml > 0) {
						    	        kml = 100/kml;
						    	    }
						    	    MainSectionFragment.MainSummaryFragment.mpgWindow.setText(nf.format(kml));
						    	    // 3.78541 litres per US gallon.
						    	    MainSectionFragment.MainSummaryFragment.fueluWindow.setText(nf.format(uiInfo[2]*3.78541));
						    	    // cost window accepts as a dollar
						    	    MainSectionFragment.MainSummaryFragment.costWindow.setText(cf.format(uiInfo[3]));
						    	    MainSectionFragment.monthlyMilesWindow.setText(mf.format(uiInfo[4]*1.60934)+" kilometers this week"+" ("+mf.format(mConfig.milesLastWeek*1.60934)+" kilometers last week)");
								} else {
									MainSectionFragment.MainSummaryFragment.milageWindow.setText(nf.format(uiInfo[0]));
					        	    MainSectionFragment.MainSummaryFragment.mpgWindow.setText(nf.format(uiInfo[1]));
					        	    MainSectionFragment.MainSummaryFragment.fueluWindow.setText(nf.format(uiInfo[2]));
					        	    MainSectionFragment.MainSummaryFragment.costWindow.setText(cf.format(uiInfo[3]));
					        	    MainSectionFragment.monthlyMilesWindow.setText(mf.format(uiInfo[4])+" miles this week"+" ("+mf.format(mConfig.milesLastWeek)+" miles last week)");
							    } 
							
							MainSectionFragment.miles_indicator.setBackgroundResource(R.drawable.black_bar);
							int day_of_week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); // 1-7, sunday to saturday
						    // Last week's miles are prorated to today (Sunday = 1). For example,
						    // with 140 miles last week on Wednesday (4), the figure is 80. Red
						    // shows above 88 (110%), green below 76 (95%), and a black bar in
						    // between.
						    double mlw_metric = (mConfig.milesLastWeek/7)*day_of_week; 
							// get most recent miles
						    double mtw_metric = mConfig.getWeeklyMiles();
						    if (uiInfo[4] > 0) {
						    	mtw_metric = uiInfo[4];
						    } 
						    if (mtw_metric > mlw_metric*1.10) {
						    	MainSectionFragment.miles_indicator.setBackgroundResource(R.drawable.triangle_red);
							}  
						    if (mtw_metric < mlw_metric*.95) {
						    	MainSectionFragment.miles_indicator.setBackgroundResource(R.drawable.triangle_green);
							}  
						    // This check runs last, so under 5 miles this week always shows the
						    // black bar.
						    if (mtw_metric < 5) {
						    	MainSectionFragment.miles_indicator.setBackgroundResource(R.drawable.black_bar);
						    }
							
				} // ended main summary fragment
				if (MainSectionFragment.MainMetricFragment.metricView != null) {
					Double avg = getMovingAvgMPG();
					if (mConfig.isMetric()) avg *= 0.425143707;
					float radius = 0;
					int color_code = 0;
					// Above 10 mpg the radius is (avg-10)*2/100, so 30 mpg gives 0.4. Below 10 it
					// is (50-5*avg)/100, so 4 mpg gives 0.3. Exactly 10 gives 0, which clamps to
					// 0.1 with color code 0.
					if (avg > 10) {
						color_code = 1;
					    radius = (float) ((avg-10) * 2);
					    if (radius > 0) {
						   radius = radius/100;
					    }
					}
					if (avg < 10) {
						color_code = 2;
						radius = (float) (avg * -5 + 50);
						if (radius > 0) {
							 radius = radius/100;
						}
					}
					// The radius is clamped to 0.1..0.5. With no samples (avg 0) it becomes 0.5
					// with color code 2.
					if (radius > 0.5) {
						radius = (float) 0.5;
					}
					if (radius < 0.1) {
						radius = (float) 0.1;
					}
					
					// avg is reused as cost per mile, fuel price over mpg. For example, 2.50 / 25
					// = 0.10. With no mpg yet (avg 0) it is 0.
					avg = (mConfig.getFuelPrice()/avg);
					if (avg.isNaN() || avg.isInfinite()) {
						avg = 0.0;
					}
					
					CircleAnimation anim = new CircleAnimation( radius, oldRadius, color_code, oldAvg, avg);
					MainSectionFragment.MainMetricFragment.metricView.setBackgroundDrawable(anim);
					anim.setOneShot(true);
					anim.start();
					// The end values become the start of the next animation.
					oldRadius = radius;
					oldAvg = avg;
					
				}

			} // ended run method within MSFtxtHandler
		 }); // ended post handler method within frag
	}
	
	/**
	 * This returns 0 when either average is 0, NaN or infinite. For example, 12 miles over 0.5
	 * fuel gives 24.
	 */
	protected static double getMovingAvgMPG() {
		// calculate averages of miles and fuel
	    Double avg = 0.0;
		double m_avg = milesAverage.getAverage().doubleValue();
		double f_avg = fuelAverage.getAverage().doubleValue();
		if (m_avg == 0) {
	    	// do nothing, will avoid DIVZERO
	    } else if (f_avg == 0) {
	    	// do nothing, will avoid DIVZERO
	    } else { // just an averaging script that might be better placed in it's own method
	    	avg = m_avg / f_avg;
	    	if (avg.isNaN()) {
	    		avg = 0.0;
	    	}
	    	if (avg.isInfinite()) {
	    		avg = 0.0;
	    	}
	    }
		return avg;
	}

	private void summarizeLastTrip() {
		// With one trip or none there is nothing to summarize.
		if (mainActivityTripCount > 1) {
		/**SUMMARIZATION  SUMMARIZE LAST TRIP IF NO RECENT ACTIVITY
		 */

		    long timestamp = am.getTimestamp(); // CURRENT TIMESTAMP
	    	long last_timestamp = dbHelper.getLastTimestamp();
	    	// A summary is only made once 300000 ms (5 minutes) have passed since the last stored
	    	// timestamp. It covers only the newest trip, and only when that trip is newer than the
	    	// last summarized one.
	    	if (timestamp - last_timestamp > 300000L) {
			  int l = dbHelper.getLastSummarizedTrip();
	    	  if (mainActivityTripCount > l) {
	    		  Pair<Integer, Integer> bounds = new Pair<Integer, Integer>(mainActivityTripCount, mainActivityTripCount);
	    		  TripListManager tripsManager = new TripListManager(this);
	    		  tripsManager.mSummarizeTrips(bounds);
	    	  }
	    	}
		}
	}

	private void MonthlyMilesCheck() {
	    double miles_temp = dbHelper.milesQuery(mConfig.CurrentMonthSet);
		// MONTHLY MILES SOMETHING IS WRONG - FIX IT!
		if ((mConfig.getMonthlyMiles() - miles_temp) > 2) {
	    	mConfig.setMonthlyMiles((float) miles_temp);
		}
		if ((mConfig.getMonthlyMiles() - miles_temp) < 2) {
	    	mConfig.setMonthlyMiles((float) miles_temp);
	    }
		return;
	}
	
	
	private void WeeklyMilesCheck() {
		SimpleDateFormat idf = new SimpleDateFormat("yyyyMMdd");
		Calendar c = Calendar.getInstance();
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		int date_id = Integer.parseInt(am.iDate());
		double[] miles_query = dbHelper.dateQuery(date_id);
		double miles_temp = (float) miles_query[0];
		// Sunday is 1, so this walks back to Sunday. On Wednesday (4) it adds the 3 earlier days
		// to today.
		dayOfWeek = dayOfWeek - 1; // add up the earlier days of this week
		while (dayOfWeek > 0) {
			miles_query[0] = 0.0;
			c.add(Calendar.DATE, -1);
			date_id = Integer.parseInt(idf.format(c.getTime()));
			miles_query = dbHelper.dateQuery(date_id);
			miles_temp += (float) miles_query[0];
			dayOfWeek = dayOfWeek - 1;
		}
		// If More Miles then the database, update
		if ((mConfig.getWeeklyMiles() - miles_temp) > 2) {
	    	mConfig.setWeeklyMiles((float) miles_temp);
	    }
		// If More Miles then the calendar, update
		if ((mConfig.getWeeklyMiles() - miles_temp) < 2) {
	    	mConfig.setWeeklyMiles((float) miles_temp);
	    }
		return;
	}
	
	private void setupTextViews() {
	    viewHeader = (TextView) findViewById(R.id.ViewHeader);
		timerHeader = (TextView) findViewById(R.id.TimerHeader);
		
		viewHeader.setTextSize(12); // TextSize = 12
		viewHeader.setText("Not Connected");

		//set timerHeader
		timerHeader.setTextSize(12); // TextSize = 12
		timerHeader.setText("");
		timerHeader.setText("Ε0 "+DataHandlerService.MAFstatus+" ψ Δ 0.000");
	}
	
	private void deleteOldLogFiles(int today) {
		if (DebugOn) Log.e(TAG,"TRYING DELETE");
		// get todays date and delete old files
		LogWriter.deleteOldLogFiles(today);
	}
	

	/**
	 * The getDevice timer is only started while OBD_STATE is at most 1, otherwise
	 * it will cause unecessary overhead
	 * @param timer_set
	 */
	private void getDeviceTimer(int timer_set) {
		if (!mConfig.getDeviceTimerRunning_flag) {
			mConfig.getDeviceTimerRunning_flag = true;
			// getDeviceTimerRunning_flag is set before this check. When OBD_STATE is above 1, no
			// timer starts and later calls return at once until the flag is cleared.
			if (MainActivity.OBD_STATE <= STATE_CONNECTED) {
				getObdTimer = new Timer();
				getObdTask = new TimerTask() {
					public void run() {
						// This ticks every second after 10 ms. It acts only when getOBD_flag is
						// set and OBD_STATE is 0 (or below). It then clears both flags and stops
						// itself, so a later call can start a new timer.
						if (mConfig.getOBD_flag == true) {
							if (MainActivity.OBD_STATE < STATE_CONNECTED) {
								getDevice(MainActivity.this);
								mConfig.getOBD_flag = false;
								mConfig.getDeviceTimerRunning_flag = false;
								getObdTimer.cancel();
								getObdTimer.purge();
							}
						}
					}
				};
				getObdTimer.scheduleAtFixedRate(getObdTask, 10, 1000);
			}
		}
		return;
	}
	/** -----------------------------------------------------------------------
     * Make BT Thread Toast
     * @param msg
     * @param context
     */
    public static void makeToast(String msg, Context context) {
    	if (msg != null) {
    		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }
    
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch(position){  
			case 0:
				return prefFragment;
			case 1:
				return mainFragment;
			case 2:
				// FragmentPagerAdapter calls getItem only when it first creates a page, so this
				// toast shows once per creation of the map page.
				makeToast("map section", getBaseContext());
				return mapFragment;
			case 3:
				return dataFragment;
			}
			return mainFragment;
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return getString(R.string.title_section1);
			case 1:
				return getString(R.string.title_section2);
			case 2:
				return "Map View";
			case 3:
				return "Data View";
			}
			return null;
		}
	}
	
}
