/*
 * Handles the app's alarm broadcasts. When the "Code" extra is 7, it logs the event. It then
 * starts the data upload and trip-type update tasks if the device is online and a login is stored,
 * and starts DbJanitorTask in either case. Separately, on any broadcast while MainActivity has a
 * live instance, it restarts the Bluetooth service with the last saved OBD address. It does so
 * only if the link is below the connecting state and an address has been saved.
 */
package com.quadetor.quadetor_release_beta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppIntentReceiver extends BroadcastReceiver {

	private static boolean DebugOn = false;
	
	private final String TAG = "Alarm Receiver";
	String LastConnectedOBDAddress; boolean LastConnectedOBDStatus;
	AppConfig mConfig;
	MainActivity mActivity=null;
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		 // -1 when the intent has no Code extra, which skips the upload branch.
		 int intent_code = intent.getIntExtra("Code", -1);
		 Context mContext = context.getApplicationContext();
		 mActivity = MainActivity.getInstance();
		 mConfig = AppConfig.getInstance(mContext);
		 
		 if(intent_code==7)
		  {
			String msg =  "Intent Recieved. Code#: " + intent_code;
			LogWriter.write_info(msg);
		   ConnectionDetector cd = new ConnectionDetector(mContext);
		   if(cd.isConnectedToInternet() && !"Default".equals(mConfig.getAuthUser())){
				DataUploadTask data_push = new DataUploadTask(mContext);
				data_push.execute(AppConfig.data_tank);
				UpdateTripTypeTask task = new UpdateTripTypeTask(mContext);
				task.execute(AppConfig.updateTripEndpoint);
			   }
		   DbJanitorTask janitor_task = new DbJanitorTask(mContext);
		   janitor_task.execute();
		 }
			
		 if(mActivity != null){
			if(DebugOn)
			Log.e(TAG,"ALARM CAUGHT" + " Int Code: " +  intent_code );
			// reconnect to the last known OBD device while not connected
			if(mActivity.btState < BluetoothDataService.STATE_CONNECTING && !mConfig.getLastConnectedOBDAddress().equals("00:00:00:00:00:00"))
			 mActivity.startServiceBluetooth(mConfig.getLastConnectedOBDAddress(),mConfig.getLastConnectedOBDStatus());
		 	 }	  
		 }
}
