/*
 * Runs as a foreground Android service that sits between a Bluetooth OBD adapter link and any
 * number of bound client Messengers. Clients send register, start, flag and trip-type requests to
 * IncomingHandler. start() loads saved state and opens the link through BluetoothDataService,
 * whose events arrive at dataHandler. Each reply is checked by DataErrorCheck and routed by
 * parseDataReceived through adapter setup, an engine-running test, MAF detection, VIN/DTC requests
 * and a polling cycle, where every answer schedules the next request with pollDeviceWithDelay. RPM
 * answers trigger calculate(), which updates trip totals, broadcasts UI data and writes one
 * database row. Most state is static and is read and written by the handler thread, Timer threads
 * and the scheduled executor.
 */
package com.quadetor.quadetor_release_beta;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataHandlerService extends Service{
	private static final String TAG = "DataHandlerService";
	/**
	 * The log and LogWriter calls below are guarded by this flag, so with false they produce no
	 * output.
	 */
	private static final Boolean DebugOn = false;
    
	AppConfig mAppConfig;
	DatabaseHelper dbHelper;
	DataManager dataPoint;
	
	
	// Message types exchanged with the BluetoothDataService Handler and the clients
    public static final int MESSAGE_BT_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_UP = 6;
    public static final int MESSAGE_STATE_DISPLAY = 7;
    public static final int MESSAGE_UI_UPDATE = 8;
    public static final int MESSAGE_OBD_STATE_CHANGE = 9;
    public static final int MESSAGE_UPDATE_TIMER = 10;
    /**
     * MAFSTATE holds one of these three codes and goes to clients as arg2 of every
     * MESSAGE_OBD_STATE_CHANGE.
     */
    public static final int MESSAGE_MAF_UNTESTED = 11;
    public static final int MESSAGE_MAF_NOT_PRESENT= 12;
    public static final int MESSAGE_MAF_PRESENT= 13;
    public static final int MESSAGE_TRIP_COUNT = 14;
    public static final int MESSAGE_DEVICE_INFO = 15;
    public static final int MESSAGE_LOCATION_UPDATE = 26;
    public static final int MESSAGE_RESET_TRIP_TYPE = 27;


    // Key names received from the BluetoothDataService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    
    //state types
    public static int OBDSTATE;
    /**
     * These values are compared with < and <=, so their order carries meaning: NONE < CONNECTED <
     * INITIALIZED < RUNNING. OBDSTATE is static and is changed from the handler thread and from
     * timer threads.
     */
    public static final int STATE_NONE = 0; 
    public static final int STATE_CONNECTED = 1; 
    public static final int STATE_INITIALIZED = 2;
    public static final int STATE_RUNNING = 4;
    /**
     * Starts as MESSAGE_MAF_UNTESTED in the constructor and becomes PRESENT or NOT_PRESENT only in
     * mafDetect.
     */
    private static int MAFSTATE;

    public static String sDate;
    
    
    
    /**
     * A single thread runs the delayed second and third setup polls, so they run in order of their
     * delays.
     */
    private static final ScheduledExecutorService worker = 
    		  Executors.newSingleThreadScheduledExecutor();
    /**
     * Set by the third setup poll task. mObdSetup treats a ">" prompt as the end of setup only
     * once this is true.
     */
    private static Boolean setup_polled = false;

    
    /**
     * The first RPM answer sends "ate0" and clears this. VIN and DTC requests are only sent on
     * later RPM answers.
     */
    private static Boolean echo_on = true;
    /**
     * Counts "DATA" replies to the MAF request. When it reaches 4, mafDetect declares the MAF
     * absent. It is also shown in the status line.
     */
    private static int maf_fault_flag = 0;
    /**
     * Counts consecutive ERROR or "DATA" replies in DataErrorCheck. onConnect and every
     * interpretData call reset it to 0.
     */
    private static int scan_fault_flag = 0;
    /**
     * Private and only ever set to true here, so this class starts the trip timer at most once.
     */
    private static Boolean trip_timerOn = false;
    /**
     * True while the PID polling cycle is active. Errors, failed running tests and disconnects
     * clear it. The 0D branch of interpretData uses it to choose between continuing the cycle and
     * restarting it.
     */
    public static boolean poll_on = false;
    
    /**
     * Set by clients through MESSAGE_SET_FLAGS (arg1 1 or 2). Each flag is consumed by a single
     * request on a later RPM answer, once echo is off.
     */
    public static Boolean VIN_flag = false;
    public static Boolean DTC_flag = false;
	/**
	 * setup_flag and running_flag together choose the stage in parseDataReceived.
	 */
	private static Boolean setup_flag = false;
	private static Boolean running_flag = false;
	/**
	 * Stays null until mafDetect decides. MAF_TESTED must be true before replies reach the VIN,
	 * DTC and main branches.
	 */
	public static Boolean MAF_DETECTED = null;
	public static Boolean MAF_TESTED = false;
	/**
	 * The Data_Array method fills and returns this same array. [0] is the matched PID, [1] is the
	 * first data byte (-1 when the PID was not found) and [2] is the second data byte.
	 */
	public Integer[] Data_Array = {0,0,0,0,0};
	/**
	 * The PID token expected in the next reply. Data_Array searches for it, and parseDataReceived
	 * uses it to pick the MAF, VIN or DTC branch.
	 */
	public static String pid_msg = "0D";
	/**
	 * Position values read by writeDb for each row. old_lat detects position changes between rows.
	 */
	public static volatile double lat, lng, acc, alt = 0;
	public static Boolean timer_running = false;
	public static String intDate;
	protected static volatile double old_lat, old_lng = 0;
	/**
	 * Set by clients with MESSAGE_TRIP_TYPE and stored in every row.
	 */
	public static int trip_type = 0;
	public static String MAFstatus = "Φ θ";
	
	/**
	 * Reply Messengers of registered clients. Each broadcast walks it from the end downwards, so
	 * removing a client that threw RemoteException at index i does not skip the remaining ones.
	 */
	static ArrayList<Messenger> mClients = new ArrayList<Messenger>();

	/**
	 * Created in setupChat and emptied after each write in sendMessage.
	 */
	private static StringBuffer mOutStringBuffer;    
	protected NotificationManager mNotificationManager;
	public String device_address;
	public boolean device_secure;
	private int tripCount;
	
	protected static BluetoothAdapter mBluetoothAdapter = null;
	
	/**
	 * The single Bluetooth link object, created lazily by setupChat. It is static so the static
	 * sendMessage can write to it.
	 */
	public static BluetoothDataService mChatService = null;

	// Name of the connected device
	protected String mConnectedDeviceName = null;
	
	/**
	 * timestampZero is the time of the last processed sample. calculate measures each interval
	 * from it, and ts_sum accumulates the processed intervals.
	 */
	public long timestampZero, ts1, tsd, ts_sum, timestamp = 0;
	public long date_loaded = 0;
	TripListManager tripsManager;
	ApplicationMethods am = new ApplicationMethods();
	LocationServiceClass lsc = new LocationServiceClass();
	
	/**
	 * Notification id passed to startForeground.
	 */
	protected int NOTIFICATION = 1;
	int mValue = 0;
    
    /**
     * Timer and task of the engine-running test. A new pair is created each time
     * engineRunningTestTimer starts a test.
     */
    static Timer t;
    static TimerTask task;
    static Timer retryConnect_Timer;
    static TimerTask retryConnect_Task;
    
	static Timer poll_timer;
	static TimerTask pollTask;
	
	static final int POLLRATE = 4;
	/**
	 * Tick threshold for the engine test timer, which ticks once per second: the 010D request goes
	 * out on the tick after count passes 8, about 9 s after the timer starts.
	 */
	private static final int SETUP_TIMER_TUNER = 8;
	
	static Timer get_obd_timer;
	static TimerTask get_obd_task;
	
	// Handles messages from the bound client Activities
	static final int MESSAGE_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MESSAGE_START_BT = 4;
	static final int MESSAGE_TRIP_TYPE = 5;
	
	static final int MESSAGE_SET_VALUE = 3;
    static final int MESSAGE_SET_FLAGS = 16;

	/**
	 * The state fields are static, so every new instance resets them for the whole process.
	 */
	public DataHandlerService() {
		OBDSTATE = STATE_NONE;
		MAFSTATE = MESSAGE_MAF_UNTESTED;
	}
	
	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler { // Handler of incoming messages from clients.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
	            case MESSAGE_REGISTER_CLIENT:
	            	// The new client is added first, so onClientRegister's broadcast includes it.
	            	// Existing clients receive the current states again as well.
	            	mClients.add(msg.replyTo);
	            	onClientRegister();
	                break;
	            case MSG_UNREGISTER_CLIENT:
	            	mClients.remove(msg.replyTo);
	                break;
	            case MESSAGE_SET_VALUE:
	            	mValue = msg.arg1;
	            	// Echoes the new value to every client, dropping clients that can no longer be
	            	// reached.
	            	for (int i = mClients.size()-1; i>=0; i--) {
	            		try {
	            		mClients.get(i).send(Message.obtain(null, MESSAGE_SET_VALUE, mValue, 0));
	            		} catch (RemoteException e) {
	            			mClients.remove(i);
	            		}
	            	}
	            	break;
	            	
	            case MESSAGE_SET_FLAGS:
	            	// Values other than 1 and 2 are ignored.
	            	switch(msg.arg1){
	            	case 1: VIN_flag = true;
	            			return;
	            	case 2:	DTC_flag = true;
	            			return;
	            	}
	            	break;

	            case MESSAGE_START_BT:
	            	// Stays 0 when no link object exists yet, which lets start() run.
	            	int state_bt = 0;

	    			if (mChatService != null){
	    				state_bt = mChatService.getState();
	    			}
	            	
	    			// Repeated start requests are ignored while the link is connecting or
	    			// connected. The request must carry the "LastOBD" bundle entry, and arg2 is 0
	    			// for an insecure connection, anything else for a secure one.
	    			if (state_bt < BluetoothDataService.STATE_CONNECTING){
	            	String lastOBD = msg.getData().get("LastOBD").toString();
	            	start(lastOBD, msg.arg2);
	    			}
	            	break;

	            case MESSAGE_TRIP_TYPE:
	            	trip_type = msg.arg1;
	            	if (DebugOn){
	            		Log.e(TAG, "TRIP TYPE CHANGE RECEIVED");
	            	}
	            	
	            	break;
	            default:
	                super.handleMessage(msg);
			}
    	}
	}
    
    /**
     * onBind hands out this Messenger's binder, so clients talk to the service through messages
     * handled by IncomingHandler.
     */
    final Messenger dataServiceMessenger = new Messenger(new IncomingHandler());
    
    public class dataServiceBinder extends Binder { // Class for clients to access.
    	DataHandlerService getService() {
            return DataHandlerService.this;
        }
    }
    
    @Override
    public void onCreate() {
        // dataPoint must exist before any reply is parsed, because every parsing stage writes into
        // it.
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        dataPoint = new DataManager(this.getApplication().getApplicationContext());

        // Display a notification about us starting.  We put an icon in the status bar.
        setNotification();

        startForeground(NOTIFICATION, notification);
    }
    
    /**
     * Reports link state 0 when no link object exists yet, then sends the OBD and MAF state.
     */
    private void onClientRegister(){
		int state = 0;
		
		if (mChatService != null){
			state = mChatService.getState();
			if (DebugOn){
				Log.e(TAG, "onClientRegister() mChatService state = "+ state);
			}
		}
		for (int i = mClients.size()-1; i>=0; i--) {
    		try {
    		// A new client gets the current link state first, then the OBD state.
    		mClients.get(i).send(Message.obtain(null, MESSAGE_BT_STATE_CHANGE, state, 0));
    		} catch (RemoteException e) {
    			mClients.remove(i);
    		}
    	}

		sendOBDStateChangeMessage();
    }
    Notification notification;
    
    /**
     * Builds the ongoing notification used by startForeground. Selecting it opens MainActivity.
     */
    private void setNotification(){
    	// Same text for the ticker and the expanded notification
        CharSequence text = "Quadetor Data Service";

        // Set the icon, scrolling text and timestamp
        notification = new Notification(R.drawable.notification_drop_06, text,
                System.currentTimeMillis());

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, text, text, contentIntent);
    }
    
    @Override
    public void onDestroy() {
        // Removes location updates so the listener stops after the service is gone.
        cancelLocationService();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return dataServiceMessenger.getBinder();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DebugOn){
            Log.e(TAG, "Received start id " + startId + ": " + intent);
        }
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        
        return START_STICKY;
    }
    String LastConnectedOBDAddress;
    boolean LastConnectedOBDStatus;
    
    /**
     * dbHelper and mAppConfig are fetched before getAppStateInfo and getAppSharedValues, because
     * both of those read them. A lastObdStatus of 0 means insecure; any other value means secure.
     */
    public void start(String LastObdAddress, int lastObdStatus){
    	if (DebugOn){
    		Log.e(TAG, "Data Service Calls Start BT");
    	}
    	dbHelper = DatabaseHelper.getInstance(this);
    	mAppConfig = AppConfig.getInstance(this.getApplication().getApplicationContext());
		
		String LastConnectedOBDAddress = LastObdAddress;
		getAppStateInfo();
		getAppSharedValues();
		
		//Convert Int to boolean
		if (lastObdStatus == 0){
			LastConnectedOBDStatus = false;
		}else{
			LastConnectedOBDStatus = true;
		}


		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		StartBluetooth(LastConnectedOBDAddress, LastConnectedOBDStatus);

    if (DebugOn){
	Log.e(TAG, "!!!!!!!!!!!!!!!!!!!TRIP COUNT NO: "+tripCount);
    }

    }
    
	public synchronized int getState() {
        return OBDSTATE;
    }
	
    /**
     * timestampZero takes the smaller of the saved previous timestamp and the last database
     * timestamp. For example, 1000 and 800 give 800. The trip count takes the larger of the field
     * and this month's database count, and is then broadcast to clients.
     */
    private void getAppStateInfo(){
	timestampZero = mAppConfig.getPrevTS();
	
	long lastDBTimestamp = dbHelper.getLastTimestamp();
	
	
	
	if (DebugOn){
		Log.e(TAG, "last TS "+lastDBTimestamp+"Pollrate " + POLLRATE);
	}
	
	if(timestampZero > lastDBTimestamp){
		timestampZero = lastDBTimestamp;
	}
	
	int db_trip_count = getTrips();
	
	if (db_trip_count > tripCount){
		tripCount = db_trip_count;
	}
	
		updateTripCount(tripCount);
	
    
    }
    
    /**
     * Counts database trips for the month given by ApplicationMethods.iMonth().
     */
    public int getTrips(){
		return dbHelper.dbTripCount(ApplicationMethods.iMonth());
    }
    /**
     * Engine size is loaded only when the user-info table exists; otherwise DataManager keeps its
     * current value.
     */
    private void getAppSharedValues(){
    	if (dbHelper.checkTableExists("quadetor_user_info")){
			dataPoint.setEngineSize(dbHelper.getEngineDisplacement());
		}
    }

    /**
     * dataHandler is passed here, so all link state changes and received data arrive there.
     */
    public void setupChat() {
        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothDataService(this, dataHandler);

        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");
    }
    
    /**
     * device_address and device_secure are kept so dataHandler can save them once the link reports
     * CONNECTED.
     */
    public void StartBluetooth(String LastConnectedOBDAddress, boolean LastConnectedOBDStatus) {
    	device_address = LastConnectedOBDAddress;
    	device_secure = LastConnectedOBDStatus;
        
    	if (mChatService == null) {
    		setupChat();
    	}

    	String address = LastConnectedOBDAddress;
		boolean secure = LastConnectedOBDStatus;
    	if (mChatService != null){
    		// Only if the state is 0 (none), do we know that we haven't started already
    		if (mChatService.getState() == BluetoothDataService.STATE_NONE) {
    			// After start() the link is expected to be listening, which is the only state in
    			// which the next block attempts a connect.
    			mChatService.start();
    			
    		}
    		
 			if (mChatService.getState() == BluetoothDataService.STATE_LISTEN && !address.equals("00:00:00:00:00:00")) {
     			if (DebugOn){
     	           Log.e(TAG,"Getting Last Device Connected to...");
     	    	}
     			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
         		// Attempt to connect to the device
     			mChatService.connect(device, secure);
     		}
    		
    	} else {
    		if (DebugOn){
    		Log.e(TAG,"Start BT Calls Get Device");
    		}
    	}
    }
    
	
    @SuppressLint("HandlerLeak")
	private final Handler dataHandler = new Handler() {
    	
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_BT_STATE_CHANGE:
                switch (msg.arg1) {
                case BluetoothDataService.STATE_NONE:
                	for (int i = mClients.size()-1; i>=0; i--) {
                		try {
                			mClients.get(i).send(Message.obtain(null, MESSAGE_BT_STATE_CHANGE, BluetoothDataService.STATE_NONE, 0));
                		} catch (RemoteException e) {
                			mClients.remove(i);
                		}
                	}
                	// OBDSTATE is NONE after the first disconnect, so repeated NONE or LISTEN
                	// reports call onDisconnect only once.
                	if (OBDSTATE != STATE_NONE){
                		onDisconnect();
                	}
                    break;
                case BluetoothDataService.STATE_LISTEN:
                	for (int i = mClients.size()-1; i>=0; i--) {
                		try {
                			mClients.get(i).send(Message.obtain(null, MESSAGE_BT_STATE_CHANGE, BluetoothDataService.STATE_LISTEN, 0));
                		} catch (RemoteException e) {
                			mClients.remove(i);
                		}
                	}
                	if (OBDSTATE != STATE_NONE){
                		onDisconnect();
                	}
                    break;
                case BluetoothDataService.STATE_CONNECTING:
                	for (int i = mClients.size()-1; i>=0; i--) {
                		try {
                			mClients.get(i).send(Message.obtain(null, MESSAGE_BT_STATE_CHANGE, BluetoothDataService.STATE_CONNECTING, 0));
                		} catch (RemoteException e) {
                			mClients.remove(i);
                		}
                	}
                    break;
                case BluetoothDataService.STATE_CONNECTED:
                	// Bluetooth link established: remember the device and start the ELM327 setup
                	for (int i = mClients.size()-1; i>=0; i--) {
                		try {
                			mClients.get(i).send(Message.obtain(null, MESSAGE_BT_STATE_CHANGE, BluetoothDataService.STATE_CONNECTED, 0));
                		} catch (RemoteException e) {
                			mClients.remove(i);
                		}
                	}
                	// The address is saved only after a successful connection, so a later start
                	// request can reconnect to it.
                	if (device_address != null){
                		mAppConfig.setLastConnectedOBDAddress(device_address);
                		mAppConfig.setLastConnectedOBDStatus(device_secure);
                	}
                	// Raises the state only when it is lower, so a CONNECTED report never lowers
                	// an INITIALIZED or RUNNING state.
                	if (OBDSTATE < STATE_CONNECTED){
                		OBDSTATE = STATE_CONNECTED;//Connected No data flow yet
                	}
                	sendOBDStateChangeMessage();
                	sendDeviceInfoMessage(device_address, device_secure);
                	// onConnect starts the adapter setup sequence, which runs after clients have
                	// been told about the new state and device.
                	onConnect();
                    break;
                }
                break;
            case MESSAGE_READ:
                byte[] readBuf = (byte[]) msg.obj;
                String readMessage;// Construct a string from the valid bytes in the buffer
                // arg1 holds the number of valid bytes. The bytes are decoded with the platform
                // default charset, then trimmed before the error check.
                readMessage = new String(readBuf, 0, msg.arg1);
                String dataRecieved = readMessage;
                dataRecieved = dataRecieved.trim();
                
                if (!DataErrorCheck(dataRecieved)){
                parseDataReceived(dataRecieved);
                }
                
                break;
            case MESSAGE_DEVICE_NAME:
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                break;
            }
        }
    };
    
    /**
     * Each client receives its own copy made with Message.obtain, because an Android Message that
     * has been sent cannot be sent again.
     */
    static public void makeToast(String msg){
    	Bundle bundle = new Bundle();
    	bundle.putString("msg", msg);
    	
    	Message obdMessage = Message.obtain(null, MESSAGE_TOAST);
    	
    	obdMessage.setData(bundle);
    	
		for (int i = mClients.size()-1; i>=0; i--) {
		
			try {
				mClients.get(i).send(Message.obtain(obdMessage));
		
			} catch (RemoteException e) {
			mClients.remove(i);
			}
				}
    }
    
    /**
     * Forwards the caller's bundle unchanged to every client as MESSAGE_UPDATE_TIMER.
     */
    static public void updateTimer(Bundle bundle){
    	
    	Message obdMessage = Message.obtain(null, MESSAGE_UPDATE_TIMER);
    	
    	obdMessage.setData(bundle);
    	
		for (int i = mClients.size()-1; i>=0; i--) {
		
			try {
				mClients.get(i).send(Message.obtain(obdMessage));
		
			} catch (RemoteException e) {
			mClients.remove(i);
			}
				}
    }
    
    /**
     * arg1 carries the count and arg2 is -1.
     */
    static public void updateTripCount(int trip_count){
    	    	
    	Message obdMessage = Message.obtain(null, MESSAGE_TRIP_COUNT, trip_count, -1);
    	    	
		for (int i = mClients.size()-1; i>=0; i--) {
		
			try {
				mClients.get(i).send(Message.obtain(obdMessage));
		
			} catch (RemoteException e) {
			mClients.remove(i);
			}
				}
    }
    
    
    /**
     * Announces the disconnect, drops the state to NONE and stops polling and location updates.
     */
    public void onDisconnect(){
			String msg = "Disconnected";
			makeToast(msg);
			OBDSTATE = STATE_NONE;
			if (DebugOn){
				LogWriter.write_info("onDisconnect sets OBDSTATE None\n");
			}
			sendOBDStateChangeMessage();
			if (DebugOn){
				LogWriter.write_info("onDisconnect sets running_flag false\n");
			}
		running_flag = false;
		poll_on = false;
		cancelLocationService();
	}
    
    /**
     * The manager is cleared after removing updates, so a second call does nothing.
     */
    private void cancelLocationService(){
    	if (lsc.locationManager != null){
			lsc.locationManager.removeUpdates(lsc);
			lsc.locationManager = null;
		}
    }

    /**
     * Before setup completes, a reply containing the ">" prompt after all three setup polls have
     * run sets the state to INITIALIZED and starts the engine test. Any other reply waits 100 ms
     * on the handler thread and reports CONNECTED again. Returns setup_flag.
     */
    private Boolean mObdSetup(String dataReceived){
    	if (setup_flag){
    		if (OBDSTATE < STATE_RUNNING){
    			engineRunningTestTimer();
    		}
    	}else{
		if (dataReceived.contains(">") && setup_polled){

			OBDSTATE = STATE_INITIALIZED;
			if (DebugOn){
				LogWriter.write_info("obdSetup sets OBDSTATE Init\n");
			}
			sendOBDStateChangeMessage();
			setup_flag=true;
			//ELM327 device Init done
				
				String msg = "SETUP DONE";
				makeToast(msg);
			engineRunningTestTimer();
				
		}else{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
				OBDSTATE = STATE_CONNECTED;//Connected Initialisizing
				if (DebugOn){
					LogWriter.write_info("obdSetup2 sets OBDSTATE Connected\n");
				}
				sendOBDStateChangeMessage();
				setup_flag = false;
			
			
		}
    	}
	return setup_flag;
	}
    
    /**
     * Any letter from g to z cannot be part of a hex data reply, so text such as "NO DATA" fails
     * the test. It drops the state back to INITIALIZED and restarts the test timer. A reply like
     * "41 0D 00" passes this check and is then parsed for pid_msg.
     */
    private Boolean mTestRunning(String data){
		String obdPattern = "[g-zG-Z]";
		Pattern p = Pattern.compile(obdPattern);
		Matcher m = p.matcher(data);
		// if a match is found, the test fails
		  if(m.find()){
			  poll_on = false;
			  running_flag = false;
			  OBDSTATE = STATE_INITIALIZED;
			  sendOBDStateChangeMessage();
			  engineRunningTestTimer();
			  // error because OBD PID request returns no data
			  return false;
		  }else{  
		
	            String[] OBD_bytes = data.split(" ");//Local Split Data Array
	            Integer[] test_array = Data_Array(OBD_bytes, pid_msg);
	            // A -1 data byte means pid_msg was not found. The method returns false without
	            // changing state and waits for the next reply.
	            if (test_array[1] < 0){//test of data byte
	            	return false;
	            }
	            running_flag = true;
			          OBDSTATE = STATE_RUNNING;
						sendOBDStateChangeMessage();
							// The poll and trip timers start only when not already running.
							if (!poll_on){
								poll_on = true;
								ApplicationTimers.StartTimer();
							}
							if (!trip_timerOn){
								trip_timerOn = true;
								ApplicationTimers.startTripTimer();
							}
						
						return true;
		  }

	}
    
	/**
	 * The reply is searched token by token for a token equal to the requested PID, compared
	 * exactly and case-sensitively. For "41 0C 1A F8" with "0C", the result is [0]=12, [1]=26 and
	 * [2]=248. For "41 0D 3C" with "0D", it is [0]=13 and [1]=60, and [2] stays 0.
	 */
	private Integer[] Data_Array(String[] OBD_bytes, String requested_pid_msg){
    Data_Array[0] = 0x00;
    Data_Array[1] = -1;
    Data_Array[2] = 0x00;
    Data_Array[3] = 0x00;
	if (DebugOn){
	Log.e(TAG, "OBD Length "+ OBD_bytes.length+ "request: "+ requested_pid_msg);
	}
	
	try{
	for (int i = 0; i < OBD_bytes.length;) {
		if ((OBD_bytes[i].equals(requested_pid_msg)) && (OBD_bytes.length >= (i+1))){
		   //stop after the requested pid is found
			try{
			Data_Array[0] = Integer.parseInt(OBD_bytes[i].trim(),16);
			// If the PID is the last token, this index throws. The inner catch lets the search
			// continue, so the result keeps [0] set to the PID while [1] stays -1.
			Data_Array[1] = Integer.parseInt(OBD_bytes[i+1].trim(),16);
			if (DebugOn){
			Log.e(TAG,"DATA ARRAY # 1 CALLED "+Data_Array[0]+" "+Data_Array[1]);
			}
			running_flag = true;
          

				// A successful match also marks the engine as running and reports RUNNING once.
				if (OBDSTATE != STATE_RUNNING){
					if (DebugOn){
						LogWriter.write_info("DataArray sets OBDSTATE Running\n");
					}
					OBDSTATE = STATE_RUNNING;
				sendOBDStateChangeMessage();
				}
			
			if (OBD_bytes.length > i+2){
				if (DebugOn){
				Log.e(TAG, "DATA ARRAY # 2 CALLED " + i);
				}
				
				Data_Array[2] = Integer.parseInt(OBD_bytes[i+2].trim(),16);
				return Data_Array;
			}else{
				if (DebugOn){
				Log.e(TAG, "DATA ARRAY # 5 CALLED " + i);
				}
				return Data_Array;
			}
			}catch(Exception e) {
			if (DebugOn){
			Log.e(TAG, "DATA ARRAY #3 CALLED");
			}
			}
			}
    	i++;
    	if (DebugOn){
    	Log.e(TAG, "INCREMENT I +++++++++++++++++++++++++++++++++++");
    	}
    	
    	if(DebugOn){
        Log.e(TAG,requested_pid_msg+"+++"+i);
    	}
    	}
    
    } catch(Exception e) {
    	if (DebugOn){
    		Log.e(TAG, "SUPER FUCKUP: "+e);
    	}
    }
    if (DebugOn){
    Log.e(TAG, "FULL RETURN REACHED++++++++++++++++++");
    }
    return Data_Array;
	}
	
	/**
	 * Ticks every second starting immediately. It cancels itself once running_flag is true. After
	 * SETUP_TIMER_TUNER ticks, and only once setup is done, it sends the speed request and stops.
	 */
	public void engineRunningTestTimer(){
		
		// timer_running is set inside the first tick, so it only blocks new timers after that tick
		// has run.
		if (timer_running){
			if (DebugOn){
			Log.e(TAG, ".......................TIMER CALLED DUPLICATE... ");
			}
		}else{
			t = new Timer();
        task = new TimerTask() {
            int count = 0;
			@Override
			public void run() {
				timer_running = true;
				if (running_flag){
				t.cancel();
				t.purge();
				timer_running = false;
				if (DebugOn){
				Log.e(TAG, ".......................TIMER CANCELLED ");
				}
				}
				if (count > SETUP_TIMER_TUNER){
					if (DebugOn){
					Log.e(TAG, "TIMER UP............................. ");
					}
					if (setup_flag){
						// pid_msg is set before writing so the reply is matched against the speed
						// PID.
						pid_msg = "0D";
						String message = "010D\r";
						byte[] send = message.getBytes();
						mChatService.write(send);
						t.cancel();
				        t.purge();
				        timer_running = false;
					}
				}else{
				count++;
				if (DebugOn){
				Log.e(TAG, count + " Count............................... ");
				}
			}}};

		t.scheduleAtFixedRate(task, 0, 1*1000);
		}
	}
	
	
	
	
	/**
	 * Sends the device address and security flag under the bundle keys "address" and "secure".
	 */
	private void sendDeviceInfoMessage(String address, Boolean secure){

		Bundle device_bundle = new Bundle();
		device_bundle.putString("address", address);
		device_bundle.putBoolean("secure", secure);
		
		Message device_info_message = Message.obtain(null, MESSAGE_DEVICE_INFO);
		device_info_message.setData(device_bundle);
		for (int i = mClients.size()-1; i>=0; i--) {
    		try {
    			mClients.get(i).send(Message.obtain(device_info_message));
    		} catch (RemoteException e) {
    			mClients.remove(i);
    		}
    	}
	}

	/**
	 * arg1 carries OBDSTATE and arg2 carries MAFSTATE.
	 */
	private void sendOBDStateChangeMessage(){
		for (int i = mClients.size()-1; i>=0; i--) {
    		try {
    			mClients.get(i).send(Message.obtain(null, MESSAGE_OBD_STATE_CHANGE, OBDSTATE, MAFSTATE));
    		} catch (RemoteException e) {
    			mClients.remove(i);
    		}
    	}
	}
	
	/**
	 * Called from timer threads. Writes only while the link is CONNECTED; in any other state the
	 * command is dropped without retry.
	 */
	private static void sendMessage(String message) {
		// Check that we're actually connected before trying anything
		if (mChatService.getState() != BluetoothDataService.STATE_CONNECTED) {
			if (DebugOn){
				Log.e(TAG,"sendMsg Failed - no chat service");
			}
			return;
		}

		// Check that there's actually something to send
		if (message.length() > 0) {
			if (DebugOn){
			Log.e(TAG,"sendMsg " + message);
			}
			// Get the message bytes and tell the BluetoothChatService to write
			byte[] send = message.getBytes();
			mChatService.write(send);			
			// Reset out string buffer to zero
			mOutStringBuffer.setLength(0);
			
		}
	}
	
	/**
	 * Schedules the setup commands: "atz" goes out at about 250 ms. The worker sends "ats1" at 500
	 * + 300 = 800 ms and "atsp0" at 750 + 300 = 1050 ms. setup_polled becomes true at about 750
	 * ms, when the third worker task runs.
	 */
	private void onConnect() {
		long timestamp = ApplicationMethods.getTimestamp();
		if (DebugOn){
			LogWriter.write_info("OnConnect() " + timestamp + "\n");
		}
		
		//Creating setup polling chain of events, take care with delay times between polls
		pollDeviceWithDelay("atz", 250); //Reset ELM327
		secondaryPollMethod(500, "ats1"); //Turn on spaces
		tertiaryPollMethod(750, "atsp0"); //Set protocol mode to auto

		String msg = "Setting up...";
		makeToast(msg);
		scan_fault_flag = 0;
		
		// Location updates start on each connection and are removed in onDisconnect.
		lsc.getLocation(this);
		resetTripType();
	}
	
	/**
	 * Tells clients to reset their trip type. Both args are -1.
	 */
	private void resetTripType(){
		for (int i = mClients.size()-1; i>=0; i--) {
			
    		try {
    			mClients.get(i).send(Message.obtain(null, MESSAGE_RESET_TRIP_TYPE, -1, -1));
    		} catch (RemoteException e) {
    			mClients.remove(i);
    		}
    	}
	}
	
	/**
	 * Runs on the worker thread after delay, then adds a further 300 ms through
	 * pollDeviceWithDelay.
	 */
	private void secondaryPollMethod(long delay, final String msg) {
		Runnable task = new Runnable(){
			
		  @Override
		  public void run(){
			  pollDeviceWithDelay(msg, 300);					//Enable spaces
		      long timestamp = ApplicationMethods.getTimestamp(); //Get Timestamp
				
				if (DebugOn){
					LogWriter.write_info("secondaryPoll - setup "+ timestamp + "\n");
				}
		  }
		};
		worker.schedule(task, delay, TimeUnit.MILLISECONDS); //Handles delay
		}
	
	/**
	 * Like secondaryPollMethod, but it also sets setup_polled, so mObdSetup accepts the prompt
	 * only after the last setup command has been scheduled.
	 */
	private void tertiaryPollMethod(long delay, final String msg) {
		Runnable task = new Runnable(){
			
		  @Override
		  public void run(){
			  pollDeviceWithDelay(msg, 300); 				//Set protocol mode to auto
			  long timestamp = ApplicationMethods.getTimestamp(); //Get Timestamp
				
				if (DebugOn){
					LogWriter.write_info("tertiaryPoll - setup "+ timestamp + "\n");
				}
				setup_polled = true;						//Flag true if all three poll events have run
		  }
		};
		worker.schedule(task, delay, TimeUnit.MILLISECONDS);
		}
	
    /**
     * Only starts while OBDSTATE is at most CONNECTED. After 8 s, and every 8 s after that, it
     * resends "atsp0". It cancels itself once the state rises above CONNECTED.
     */
    private void retryConnectTimer() {
    	if (OBDSTATE <= STATE_CONNECTED){
    		//Run a timer to keep POLLING the BT at a predetermined rate until we get a response.
    		long timestamp = ApplicationMethods.getTimestamp();
    		if (DebugOn){
    	    	LogWriter.write_info("retryConnectTimer() Started" + timestamp + "\n");
    		}
        retryConnect_Timer = new Timer();
        retryConnect_Task = new TimerTask() {

			@Override
			public void run() {
				if (OBDSTATE > STATE_CONNECTED){
					if (DebugOn){
					Log.e(TAG, "retry timer off "+OBDSTATE);
					}
					retryConnect_Timer.cancel();
					retryConnect_Timer.purge();
				}
				
				String msg = "Sending Init Sequence";
				makeToast(msg);
				
				pollDeviceWithDelay("atsp0", 300);
			}};
	retryConnect_Timer.schedule(retryConnect_Task, 8000, 8000);
    	}
	}
    
    /**
     * One-shot send after delay ms. "\r" ends the command for the adapter. Always returns true.
     * Each call keeps its own timer and task, since polls are made from several threads at once.
     */
    public static boolean pollDeviceWithDelay(final String msg, int delay){
    	final Timer timer = new Timer();
    	final TimerTask task = new TimerTask() {

			@Override
			public void run() {
				sendMessage(msg+"\r");
				timer.cancel();
				timer.purge();
			}};
    		timer.schedule(task, delay);
    		return true;
	}

    /**
     * The stage is chosen by flags in a fixed order: setup, engine test, MAF test while pid_msg is
     * "10", VIN while it is "0902", DTC while it is "47", and otherwise the main polling cycle.
     */
    public void parseDataReceived(String ReceivedData){
	    String[] OBD_bytes = ReceivedData.split(" ");//Local Split Data Array
		
		if (!setup_flag){
			//OBD Device Setup
			mObdSetup(ReceivedData);
			
		}else if(setup_flag & !running_flag){
			//Test engine running
			mTestRunning(ReceivedData);
			
		}else if(setup_flag & running_flag & !MAF_TESTED && (pid_msg == "10")){
			//MAF Test
			if(DebugOn){
			Log.e(TAG, "CALLED MAF DETECT() "+ReceivedData+" lgth: "+ReceivedData.length()+" "+pid_msg);
			}
			mafDetect(ReceivedData, OBD_bytes, pid_msg);
		}else if(setup_flag & running_flag & MAF_TESTED && (pid_msg == "0902")){
			//VIN Detection
			if(DebugOn){
			Log.e(TAG, "CALLED VIN DETECT");
			}
			ParseVIN(ReceivedData);
			
		}else if(setup_flag & running_flag & MAF_TESTED && (pid_msg == "47")){
			//DTC Detection
			if(DebugOn){
			Log.e(TAG, "CALLED VIN DETECT");
			}
			ParseDTC(ReceivedData);
			
		}else if(setup_flag & running_flag & MAF_TESTED){
			//Main Data Gathering Loop
			if(DebugOn){
			Log.e(TAG, "CALLED INTERPRET() "+ReceivedData+" lgth: "+ReceivedData.length()+" "+pid_msg);
			}
			interpretData(OBD_bytes);
		}

}
    /**
     * The token after the first "7" or "47" becomes the message, so "47 01 33" gives "01". If no
     * such token pair exists, the whole reply is sent. Clients receive it as MESSAGE_UP with code
     * 3.
     */
    private void ParseDTC(String ReceivedData) {
		int j;

			String dtc_str = ReceivedData;
			
	        String[] OBD_bytes = ReceivedData.split(" ");
			
			int count = OBD_bytes.length;
			j=0;
			do{
				if(OBD_bytes[j].equals("7")){
				if(j < (count -1)){
				dtc_str = ""+OBD_bytes[j+1];
				break;
			}
			}else if(OBD_bytes[j].equals("47")){
			if(j < (count -1)){
				dtc_str = ""+OBD_bytes[j+1];
				break;
			}
				
			}
				j++;
			}while(j < count);
			
			Bundle msg_bundle = new Bundle();
			msg_bundle.putString("msg", dtc_str);
			msg_bundle.putInt("code", 3);
			
			
			
			// A new Message is obtained per client, while all of them share the same bundle.
			for (int i1 = mClients.size()-1; i1>=0; i1--) {
	    		try {
	    			Message msg = Message.obtain(null, MESSAGE_UP);
	    			
	    			msg.setData(msg_bundle);
	    			
	    			mClients.get(i1).send(msg);
	    		} catch (RemoteException e) {
	    			mClients.remove(i1);
	    		}
	    	}

			
}

	/**
	 * Joins the strings VINdecoder returns into one message, which clients receive as MESSAGE_UP
	 * with code 2.
	 */
	private void ParseVIN(String ReceivedData){
		
		String[] VIN_Array = VINdecoder.VIN_Array(ReceivedData);
		
		if(DebugOn){
		Log.e(TAG, "VIN RETURNED");
		}
		int count = VIN_Array.length;
		
		String vin_msg = "";
		for(int i =0; i < count;i++){
			vin_msg += VIN_Array[i];
		}
		
		Bundle msg_bundle = new Bundle();
		msg_bundle.putString("msg", vin_msg);
		msg_bundle.putInt("code", 2);
		
		
		
		for (int i = mClients.size()-1; i>=0; i--) {
    		try {
    			Message msg = Message.obtain(null, MESSAGE_UP);
    			
    			msg.setData(msg_bundle);
    			
    			mClients.get(i).send(msg);
    		} catch (RemoteException e) {
    			mClients.remove(i);
    		}
    	}
		
	}
	
	
	/**
	 * Returns true when the reply must not be parsed. Trimmed replies under 3 characters are
	 * dropped, so a bare ">" never reaches mObdSetup. While running, ERROR replies are handled as
	 * faults, and so are "DATA" replies, but only while pid_msg is "0D".
	 */
	public boolean DataErrorCheck(String ReceivedData){
		 if(ReceivedData.length() < 3){
		    if(DebugOn){
			   Log.e(TAG, "DATA TOO SHORT"+ReceivedData);
		    }
			   return true;
		  }else if((ReceivedData.contains("ERROR")) & running_flag){
			   // The first three faults each retry the speed request after 250 ms, raising the
			   // counter from 0 to 3. The fourth fault drops the state to INITIALIZED and retries
			   // after 10 s.
			   if (scan_fault_flag >= 3){
				   running_flag = false;
				   poll_on = false;
					if (DebugOn){
						LogWriter.write_info("DataErrorCheck -ERROR sets running_flag false\n");
					}
				   if (DebugOn){
					   LogWriter.write_info("DataErrorCheck sets OBDSTATE Init\n");
				   }
				   OBDSTATE = STATE_INITIALIZED;
				   sendOBDStateChangeMessage();
				   pollDeviceWithDelay("010D", 10000);
			   }else{
			   pid_msg = "0D";
			   scan_fault_flag += 1;
			   pollDeviceWithDelay("010D", 250);
			   }
			   return true;
		  }else if((ReceivedData.contains("DATA")) & running_flag & pid_msg.equals("0D")){
			   if (scan_fault_flag >= 3){
				   running_flag = false;
				   poll_on = false;
					if (DebugOn){
						LogWriter.write_info("DataErrorCheck -DATA sets running_flag false\n");
					}
				   if (DebugOn){
					   LogWriter.write_info("DataErrorCheck2 sets OBDSTATE Init\n");
				   }
				   OBDSTATE = STATE_INITIALIZED;
				   sendOBDStateChangeMessage();
				   pollDeviceWithDelay("010D", 10000);
			   }else{
			   pid_msg = "0D";
			   scan_fault_flag += 1;
			   pollDeviceWithDelay("010D", 250);
			   }
			   return true;
		  }else{
		   return false;
		  }
	}
	
	/**
	 * Sends a status text to clients under the key "msg".
	 */
	public void messageStateDisplay(String msg){
		
		Bundle bundle = new Bundle();
		bundle.putString("msg", msg);
		Message obdMessage = Message.obtain(null, MESSAGE_STATE_DISPLAY);
		obdMessage.setData(bundle);
		for (int i = mClients.size()-1; i>=0; i--) {
    		try {
    			mClients.get(i).send(Message.obtain(obdMessage));
    		} catch (RemoteException e) {
    			mClients.remove(i);
    		}
    	}
		}
	
	/**
	 * Once four "DATA" replies have been counted, the next reply of any content marks the MAF as
	 * absent. Each "DATA" reply raises the count and repeats the MAF request after 300 ms. Any
	 * other reply computes the MAF value, and a value above 0 marks it present and saves that in
	 * AppConfig.
	 */
	public boolean mafDetect(String dataRead, String[] obd_array, String pid){
		Boolean returnb = false;
		sDate = ApplicationMethods.sDate();
		if (maf_fault_flag >= 4){
			if (DebugOn){
				LogWriter.write_info("mafDetect() MAF NOT DETECTED");
			}
			MAF_DETECTED = false;
			MAF_TESTED = true;
			returnb = false;
			MAFSTATE = MESSAGE_MAF_NOT_PRESENT;
			 MAFstatus = am.MAFstatus();

			 String msg = "Ε"+ maf_fault_flag +" "+MAFstatus+" "+
				 "o" + OBDSTATE + " "+
				 "Δ" + " "+ "0.000";
			  messageStateDisplay(msg);
		}else if(dataRead.contains("DATA")){
			if (DebugOn){
				LogWriter.write_info("mafDetect() MAF Fault " +maf_fault_flag+ " "+dataRead);
			}
			maf_fault_flag+=1;
			
			pid_msg = "10";
			pollDeviceWithDelay("0110", 300);
			String msg = "Ε"+ maf_fault_flag +" "+MAFstatus+" "+
					 "o" + OBDSTATE + " "+
					 "Δ" + " "+ "0.000";
				  messageStateDisplay(msg);
		}else{
		dataPoint.setMafDbl(-1);
		// Data_Array returns the field itself, so this assignment keeps the same array.
		Data_Array = Data_Array(obd_array, pid_msg);
				  int valueA = Data_Array[1];
				  int valueB = Data_Array[2];//For 0B, 07, C - etc
				
				// A missing first byte is treated as 0 before computing the MAF value.
				if (valueA == -1){
					valueA = 0;
				}
				dataPoint.setMafDbl(am.Maf_Int(valueA, valueB));
		  if (dataPoint.getMafDbl() > 0){
			  if (DebugOn){
				  Log.e(TAG, "MAF IS ON!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			  }
			 MAF_DETECTED = true;
			 MAF_TESTED = true;
			 MAFSTATE = MESSAGE_MAF_PRESENT;
			 MAFstatus = am.MAFstatus();
			 maf_fault_flag = 0;
			 String msg = "Ε"+ maf_fault_flag +" "+MAFstatus+" "+
					 "o" + OBDSTATE + " "+
					 "Δ" + " "+ "0.000";
			  messageStateDisplay(msg);
			  if (DebugOn){
				  LogWriter.write_info("mafDetect() MAF Returned True after " +maf_fault_flag+ " faults " + dataRead);
			  }
			 mAppConfig.setVehicleHasMAF(true);
			returnb = true;
		  }else{
			  if (DebugOn){
				  LogWriter.write_info("mafDetect() MAF Returned False. No Increment on flag: " +maf_fault_flag+ " faults " + dataRead);
			  }
		  }
		}
		return returnb;
	}
	
	/**
	 * A gap longer than 5 minutes starts a new trip. For example, 360000 ms is over the limit,
	 * while 240000 ms is not. The count first takes the larger of the field and AppConfig's count,
	 * then adds 1. The new count is saved and broadcast, the trip clock and totals are reset, and
	 * the fuel price is reloaded.
	 */
	public void Increment_TripCount(Long tsDiff){	//timestamp in millis
	
	long restartinterval = 300000;// 300000ms (5 min) restart interval
	
	if (tsDiff > restartinterval){
		int ac_max_trip = mAppConfig.getTripCount();
		
		if (tripCount < ac_max_trip){
			tripCount = ac_max_trip;
		}
		tripCount++;
		updateTripCount(tripCount);
		mAppConfig.setTripCount(tripCount);
		dataPoint.setFuelPrice(mAppConfig.getFuelPrice());
		ApplicationTimers.time_sec = 0;
		ApplicationTimers.time_min = 0;
		ApplicationTimers.time_hr = 0;
		
		dataPoint.clearFuelUsedSum();
		dataPoint.clearMilageSum();
	}
	}
	private static double gas_cost = 0;
	
	/**
	 * Called on each RPM answer. The trip check runs before the 3 s gate. Below 3 s, timestampZero
	 * is left unchanged, so the interval keeps growing until a later call processes it. prevTS is
	 * saved on every call.
	 */
	public void calculate(){

	ts1 = ApplicationMethods.getTimestamp();
	timestamp = ts1;
	mAppConfig.setPrevTS(ts1);
	tsd = ts1 - timestampZero;

	Increment_TripCount(tsd);
	if (tsd >= 3000){//Process data only after at least 3 seconds
		double time_delta = tsd / 1000.0;
		
		timestampZero = ts1;
	    
		ts_sum += tsd;
		
		if (time_delta <= 60){
			dataPoint.setTimeDelta(time_delta);
			dataPoint.setFuelUsedSum(dataPoint.getFuelUsed());
			dataPoint.setMilageSum(dataPoint.getMilage());
		}
		
		// One branch adds the interval to the sums: 45 s gives 45, 90 s gives 60 and 300 s gives 8.
		if (time_delta > 60 && time_delta <= 240){//Set one minute limit on time accrued.
			dataPoint.setTimeDelta(60);
			dataPoint.setFuelUsedSum(dataPoint.getFuelUsed());
			dataPoint.setMilageSum(dataPoint.getMilage());
		}
		
		if (time_delta > 240){//for sanity...
			dataPoint.setTimeDelta(8);
			dataPoint.setFuelUsedSum(dataPoint.getFuelUsed());
			dataPoint.setMilageSum(dataPoint.getMilage());
		}
		
	    float mf = (float) dataPoint.getMilage();
	    
	    // Weekly and monthly miles grow by this sample's mileage and are saved back to AppConfig.
	    float monthly_miles = mAppConfig.getMonthlyMiles();
	    float weekly_miles = mAppConfig.getWeeklyMiles();
	    
			
			monthly_miles += mf;
			weekly_miles += mf;
			gas_cost = dataPoint.getFuelPrice() * dataPoint.getFuelUsedSum();
		
			double mpg_calc = am.mpg_calc(dataPoint.getMilageSum(), dataPoint.getFuelUsedSum());
		
			mAppConfig.setMonthlyMiles(monthly_miles);
			mAppConfig.setWeeklyMiles(weekly_miles);
			
			sDate = ApplicationMethods.sDate();
		
			String msg = "Ε"+ maf_fault_flag +" "+MAFstatus+" "+
			 "o" + OBDSTATE + " "+
			 "Δ" + " "+ time_delta;
			messageStateDisplay(msg);
			
			// Slots hold, in order: trip miles, trip mpg, trip fuel, trip cost, weekly miles,
			// sample miles and sample fuel.
			double[] uiDataArray = {0,0,0,0,0,0,0};
			uiDataArray[0] = dataPoint.getMilageSum();
			uiDataArray[1] = mpg_calc;
			uiDataArray[2] = dataPoint.getFuelUsedSum();
			uiDataArray[3] = gas_cost;
			uiDataArray[4] = weekly_miles;
			uiDataArray[5] = dataPoint.getMilage();
			uiDataArray[6] = dataPoint.getFuelUsed();
			
		Bundle uiData_bundle = new Bundle();
		
		uiData_bundle.putDoubleArray("uiInfo", uiDataArray);
		
		Message uiData_message = Message.obtain(null, MESSAGE_UI_UPDATE);
		
		uiData_message.setData(uiData_bundle);
		
		for (int i = mClients.size()-1; i>=0; i--) {
    		try {
    			
    			mClients.get(i).send(Message.obtain(uiData_message));
    		} catch (RemoteException e) {
    			mClients.remove(i);
    		}
    	}
		
		// Exactly one database row is written per processed interval.
		writeDb();	
		}
	}
    
	
	
	/**
	 * Each answer requests the next PID 250 ms later: speed 0D, air temperature 0F, then MAF 10 if
	 * detected or 0B otherwise, then trim 07, then RPM 0C. Any reply parsed here clears the fault
	 * counter. When the requested PID is not found, [0] is 0 and no case runs.
	 */
	public void interpretData(String[] OBD_bytes){
	
		Data_Array = Data_Array(OBD_bytes, pid_msg);
			int valueA = Data_Array[1];
			int valueB = Data_Array[2];//For 0B, 07, C - etc
			
			if (valueA == -1){
				valueA = 0;
			}
		  scan_fault_flag = 0;
		 	
		  //Switch for Engine return data
		  switch (Data_Array[0]){
		  	case 0x0D: if(DebugOn){
		  					Log.e(TAG, "Called 13 - SPD");
		  				   }
		  				dataPoint.setSpdInt(am.Spd_Int(valueA));
		  				
		  				// When polling is stopped, a speed answer restarts it: the state becomes
		  				// RUNNING and the poll timer starts. This path does not request 0F.
		  				if (poll_on) {
				    		   pid_msg = "0F";
				    		   pollDeviceWithDelay("01"+pid_msg, 250);
				    		   Data_Array[0] = 0;
				    	   }else if(!poll_on){
				    		   poll_on = true;
				    		   pid_msg = "0D";
			    		   running_flag = true;
			    		   if (DebugOn){
				    		   LogWriter.write_info("Case0D sets OBDSTATE Running\n");
			    		   }
				    		   OBDSTATE = STATE_RUNNING;
				    		   sendOBDStateChangeMessage();
				    		   ApplicationTimers.StartTimer();
			    	   if (!trip_timerOn){
				    		   trip_timerOn = true;
				    		   ApplicationTimers.startTripTimer();
			    	   }
			
				    	   }
				    	   
		  				break;
		  	case 0x0C: 
		  				Data_Array[0] = 0;
		  				dataPoint.setRpmInt(am.Rpm_Int(valueA, valueB));
								
						// Totals are computed on each RPM answer, before any echo, VIN or DTC
						// request is sent.
						calculate();
			   
				  		
				  	  // At most one of these requests is sent per RPM answer. Echo-off comes
				  	  // first, then VIN, then DTC. The VIN and DTC branches set pid_msg so the
				  	  // reply is routed to ParseVIN or ParseDTC.
				  	  if (echo_on == true){
				  		 String msg = "ate0";
				  		 echo_on = false;
				  		 pollDeviceWithDelay(msg, 250);
				  	  }else if(echo_on == false && VIN_flag){
							String msg = "0902";
							VIN_flag = false;
							pid_msg = "0902";
							pollDeviceWithDelay(msg, 250);
	
				  	  }else if(echo_on == false && DTC_flag){
				  		  String msg = "07";
						  DTC_flag = false;
						  pid_msg = "47";
						  pollDeviceWithDelay(msg, 250);
						  
						  
				  	  }
	
				  
				break;
			case 0x0F:
				if(DebugOn){
		  			Log.e(TAG, "Called 15 - AirTemp MAF: "+MAF_DETECTED);
		  		}
		  		dataPoint.setAirInt(am.Air_Int(valueA));
	
		  		if (MAF_DETECTED){
		  			pid_msg = "10";
		  			pollDeviceWithDelay("01"+pid_msg, 250);
		  			Data_Array[0] = 0;
		  		}else {
		  			if(DebugOn){
		  				Log.e(TAG, "TRYING IMAP!!!!!!!!!!!!!!!!!!!!!!!!!!");
		  			}
		  			pid_msg = "0B";
		  			pollDeviceWithDelay("01"+pid_msg, 250);
		  			Data_Array[0] = 0;
		  		}
		  		
		  		
		  		  break;
			case 0x10:
		  		if(DebugOn){
		  			Log.e(TAG, "Called 16 - MAF");
	  			}
		  		// Without a detected MAF, the stored MAF value is set to 0 and the cycle continues
		  		// with 0B.
		  		if(!MAF_DETECTED){
					dataPoint.setMafDbl(0);
					pid_msg = "0B";
		  			Data_Array[0] = 0;
					pollDeviceWithDelay("01"+pid_msg, 250);
				}else{
	  			  dataPoint.setMafDbl(am.Maf_Int(valueA, valueB));
	  				pid_msg = "07";
		  			Data_Array[0] = 0;
	  				pollDeviceWithDelay("01"+pid_msg, 250);
				}
	  				break;
		  	case 0x0B: 
				if (DebugOn){
					Log.e(TAG, "Called 0B - iMAP "+"MAF: "+MAF_DETECTED+"++++++++++++++++++++++++++++++");
				}
					dataPoint.setMapInt(am.Map_Int(valueA));
		  				pid_msg = "07";
		  				Data_Array[0] = 0;
		  				pollDeviceWithDelay("01"+pid_msg, 250);
					break; 
		 	case 0x07:
				if (DebugOn){
		  			Log.e(TAG, "Called 7 - STFT!!!!!!!!!!!!!!!!!!!!!!");
		  		}
				dataPoint.setStfTrimDbl(am.stfTrim(valueA));
				pid_msg = "0C";
		
				pollDeviceWithDelay("01"+pid_msg, 250);
		  		Data_Array[0] = 0;
		
				break;
		  }

	}

	/**
	 * Each row gets a random UUID and user_id 0. The speed, temperature, pressure, RPM and trim
	 * values are those stored by the most recent answers.
	 */
	protected void writeDb(){
		//only gets called if Obd State is running & contains data
    	int user_id = 0;
    	String uuid = UUID.randomUUID().toString();
		ContentValues values = new ContentValues();
		values.put("user_id", user_id);
		values.put("uuid", uuid);
		values.put("trip_number", tripCount);
		values.put("date_created", sDate);
		values.put("date_loaded", date_loaded);
		values.put("utc_timestamp", timestamp);
		values.put("kmph", dataPoint.getSpdInt());
		values.put("mph", dataPoint.getMph()); 
		values.put("air_temp", dataPoint.getAirInt()); 
		values.put("imap", dataPoint.getMapInt());
		values.put("rpm", dataPoint.getRpmInt());
		values.put("calc_af", dataPoint.getAirFlow());
		values.put("lambda", dataPoint.getStfTrim());
		values.put("calc_mpg", (dataPoint.getMilage() / dataPoint.getFuelUsed()));
		values.put("calc_fuel_used", dataPoint.getFuelUsed()); 
		values.put("calc_fuel_cost", (dataPoint.getFuelPrice() * dataPoint.getFuelUsed())); 
		values.put("miles", dataPoint.getMilage());
		values.put("latitude", lat);
		values.put("longitude", lng); 
		values.put("altitude", alt); 
		values.put("trip_type", trip_type);
		
		dbHelper.writeDb("quadetor_data", values);
		if (DebugOn){
		Log.w("DataHandlerService", "Database Row Added"); 				//## writes to sql database
		}
		// A location update goes to clients when the latitude changed since the last row and a
		// previous latitude exists. The first non-zero latitude only records old_lat.
		if (old_lat != lat && old_lat != 0){
			updateLocation();
			old_lat=lat;
		}
		if (old_lat == 0){
			old_lat=lat;
		}
    }
    
    
    
    /**
     * Carries no position data, only a notice with both args set to -1.
     */
    static public void updateLocation(){
    	Message locationMessage = Message.obtain(null, MESSAGE_LOCATION_UPDATE, -1, -1);
    	
		for (int i = mClients.size()-1; i>=0; i--) {
		
			try {
				mClients.get(i).send(Message.obtain(locationMessage));
		
			} catch (RemoteException e) {
			mClients.remove(i);
    		}
    	}
    }
	}
