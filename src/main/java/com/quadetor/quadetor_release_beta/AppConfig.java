/*
 * Keeps the app's user, vehicle, fuel, mileage and OBD-connection settings in fields mirrored from
 * the default SharedPreferences. getInstance builds one shared instance, and its constructor loads
 * the stored keys through getSharedValues. The field initializers therefore matter only until that
 * load, or for fields it does not read. Each setter writes its field, then commits the matching
 * key synchronously, so the value is on disk before the call returns. CalendarCheck zeroes the
 * monthly mileage once per calendar month, using the stored yyyyMM month and the Month_Reset flag
 * as its state.
 */
package com.quadetor.quadetor_release_beta;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class AppConfig {
	
	/**
	 * AppIntentReceiver passes this to DataUploadTask.execute.
	 */
	static String data_tank = "https://service.example/obd_bulk/";
	
	/**
	 * AppIntentReceiver passes this to UpdateTripTypeTask.execute.
	 */
	static String updateTripEndpoint = "https://service.example/tank/update_trip_type/";
	
	/**
	 * Loads the persisted values at once, so a new instance reflects storage rather than the field
	 * initializers.
	 */
	public AppConfig(Context context){
		sharedVars = PreferenceManager.getDefaultSharedPreferences(context);
		getSharedValues(context);
	}
	
	/**
	 * Month of the last mileage reset as a yyyyMM integer, for example 201501; stored under
	 * "currentMonth" with 201401 as the default.
	 */
	public int CurrentMonthSet;
	/**
	 * Mirror of the "Month_Reset" preference: true once this month's reset has run, cleared by
	 * CalendarCheck after day 21.
	 */
	public Boolean Month_Reset;
	

	private SharedPreferences sharedVars;
	
	private static AppConfig mConfig = null;
	
	/**
	 * The first caller's Context creates the instance; later calls return it and ignore their
	 * argument. AppIntentReceiver passes the application Context.
	 */
	public static AppConfig getInstance(Context mContext) {
		if (mConfig == null) {
			mConfig = new AppConfig(mContext);
		} 
			return mConfig;
	}
	
	/**
	 * Returns true only on the call that performs a reset. Example: with currentMonth 201501 and
	 * the flag true, a check on day 22 clears the flag; a check on 3 February then sees 201501 <
	 * 201502 with a false flag, zeroes monthly_miles, stores 201502 and returns true.
	 */
	public boolean CalendarCheck(Context mContext){
		boolean MonthReset = true;
		// Reloads the preferences handle from the given Context before any write.
		sharedVars = PreferenceManager.getDefaultSharedPreferences(mContext);
		Calendar cal = Calendar.getInstance();
		int day   =  cal.get(Calendar.DAY_OF_MONTH);		
		
		 // After day 21 of the device's local calendar, the flag is cleared so that next month can
		 // reset.
		 if (day > 21){
				Month_Reset = false;
				sharedVars.edit().putBoolean("Month_Reset",false).commit();
          }
		 	
		 // Both sides are yyyyMM integers, so a year change still compares as later: 201412 <
		 // 201501. The fields change with their preferences, so a second check in the same month
		 // does nothing.
		 if(CurrentMonthSet < ApplicationMethods.iMonth() && mConfig.Month_Reset == false){
				// Field and preference change together, so memory matches what getSharedValues
				// would load next time.
				Month_Reset = true;
				monthlyMiles = 0;
				CurrentMonthSet = ApplicationMethods.iMonth();
				sharedVars.edit().putBoolean("Month_Reset",true).commit();
				sharedVars.edit().putFloat("monthly_miles",0.0f).commit();
				sharedVars.edit().putInt("currentMonth",ApplicationMethods.iMonth()).commit();
		  
	        }else{
	           MonthReset = false;
	        }	
	    return MonthReset;
	}
	/**
	 * Copies the stored keys into their fields; each get call's second argument is the default
	 * when a key is absent. Always returns true.
	 */
	public boolean getSharedValues(Context context){
		
		// The all-zero address is the no-device default; AppIntentReceiver reconnects only when
		// the stored address differs from it.
		lastConnectedOBDAddress = sharedVars.getString("obd_device", "00:00:00:00:00:00");  	
		lastConnectedOBDStatus = sharedVars.getBoolean("obd_secure", false);
		CurrentMonthSet =  sharedVars.getInt("currentMonth", 201401);
		Month_Reset = sharedVars.getBoolean("Month_Reset", false);
		usr_name = sharedVars.getString("usr_name", "Default User"); 
		vehicleVIN = sharedVars.getString("VIN", "00000000000000000");
		if (isMetric==true)
			fuelPrice = sharedVars.getFloat("fuel_price", defaultLiterPrice);

		if (isMetric==false)
			fuelPrice = sharedVars.getFloat("fuel_price", defaultGalPrice);
		
		prevTS = sharedVars.getLong("prev_ts", 0);
		monthlyMiles = sharedVars.getFloat("monthly_miles", 0);
		weeklyMiles = sharedVars.getFloat("weekly_miles", 0);
		AutoConnectOn = sharedVars.getBoolean("AutoConnect", true);
		DeveloperModeOn = sharedVars.getBoolean("DevMode", false);
		// A missing password reads as null, unlike the other strings here.
		auth_passw = sharedVars.getString("auth_passw", null);
		// "Default" means no account is stored; AppIntentReceiver skips uploads while auth_user
		// equals it.
		auth_user = sharedVars.getString("auth_user", "Default");
		vehicleHasMAF = sharedVars.getBoolean("VEHICLE_HAS_MAF", false);
		displacement = sharedVars.getFloat("VehicleEngineSize", 3.604f);
		milesLastWeek = sharedVars.getFloat("miles_last_week", 0);
		// Fixed at 60 on every load, not read from preferences.
		upload_pkg_limit = 60;
		userHasBeenValidated = sharedVars.getBoolean("userHasBeenValidated", false);
		loginHasFailed = sharedVars.getBoolean("loginHasFailed", false);
		tripCount = sharedVars.getInt("trip_count", 0);
		mMonthlyBudget = sharedVars.getInt("mMonthlyBudget", 150);
		isMetric = sharedVars.getBoolean("isMetric", false);
		mpg_c = sharedVars.getString("mpg_c", "0");
		mpg_h = sharedVars.getString("mpg_h", "0");
		vehicle = sharedVars.getString("vehicle", "Default Vehicle");
		vehicleModel = sharedVars.getString("vehicleModel", "Unknown");
		driveline = sharedVars.getString("driveline", "front-wheel drive");
		vehicleYear = sharedVars.getString("vehicleYear", "1999");
		
		return true;
	}
	
	public String getVehicleModel(){
		return vehicleModel;
	}	
	
	public void setVehicleModel( String model ){
		vehicleModel = model;
		sharedVars.edit().putString("vehicleModel", model).commit();
	}	
	
	public String getVehicleYear(){
		return vehicleYear;
	}	
	
	public void setVehicleYear( String year ){
		vehicleYear = year;
		sharedVars.edit().putString("vehicleYear", year).commit();
	}	
	
	public String getDriveline(){
		return driveline;
	}	
	
	public void setDriveline( String src ){
		driveline=src;
		sharedVars.edit().putString("driveline", src).commit();
	}
	
	public float getDisplacement(){
		return displacement;
	}	
	public void setDisplacement( float disp ){
		displacement = disp;
		sharedVars.edit().putFloat("VehicleEngineSize", disp).commit();
	}	
	public String getVehicle(){
		return vehicle;
	}	
	public void setVehicle( String src ){
		vehicle = src;
		sharedVars.edit().putString("vehicle", src).commit();
	}
	public String getMpgCity(){
		return mpg_c;
	}	
	public void setMpgCity( String src ){
		mpg_c =src;
		sharedVars.edit().putString("mpg_c", src).commit();
	}
	public String getMpgHighway(){
		return mpg_h;
	}
	
	public void setMpgHighway( String src ){
		mpg_h = src;
		sharedVars.edit().putString("mpg_h", src).commit();
	}	
	
	public String getUserName(){
		return usr_name;
	}
	
	public void setUserName( String src ){
		usr_name=src;
		sharedVars.edit().putString("usr_name", src).commit();
	}
	
	public Boolean getUserHasBeenValidated(){
		return userHasBeenValidated;
	}
	
	public void setUserValidated(Boolean dest){
			
		this.userHasBeenValidated = dest;
		sharedVars.edit().putBoolean("userHasBeenValidated", dest).commit();
	}
	
	/**
	 * Protected, so only this package or subclasses can read or change the stored credentials.
	 */
	protected String getAuthUser(){
		return auth_user;
	}
	
	protected void setAuthUser( String src ){
		auth_user=src;
		sharedVars.edit().putString("auth_user",src).commit();
	}
	
	protected String getAuthPass(){
		return auth_passw;
	}
	
	protected void setAuthPass( String src ){
		auth_passw = src;
		sharedVars.edit().putString("auth_passw", src).commit();
	}
	
	public float getMilesLastWeek() {
		return milesLastWeek;
	}
	
	
	public void setMilesLastWeek(float value){
		milesLastWeek = value;
		sharedVars.edit().putFloat("miles_last_week", milesLastWeek).commit();
	}
	
	public Boolean getVehicleHasMAF() {
		return vehicleHasMAF;
	}
	
	public void setVehicleHasMAF( Boolean boo ){
		vehicleHasMAF=boo;
		sharedVars.edit().putBoolean("VEHICLE_HAS_MAF", boo).commit();
	}
	
	public long getPrevTS() {
		return prevTS;
	}
	
	public void setPrevTS( long src ){
		prevTS=src;
		sharedVars.edit().putLong("prev_ts", src).commit();
	}
	
	/**
	 * A price below 0.01 is raised to 0.01 in the field but not written back to preferences; a
	 * stored 0.0 is returned as 0.01.
	 */
	public float getFuelPrice() {
		if(fuelPrice<0.01) fuelPrice=0.01f;
		return fuelPrice;
	}
	/**
	 * Same 0.01 floor as getFuelPrice, applied before storing, so 0 or a negative price is saved
	 * as 0.01.
	 */
	public void setFuelPrice( float src ){
		if(src<0.01) src=0.01f;		
		fuelPrice = src;
		sharedVars.edit().putFloat("fuel_price", src).commit();
	}	
	public boolean isMetric(){
		return isMetric;
	}
	
	public void setIsMetric( Boolean val ){
		isMetric = val;
		sharedVars.edit().putBoolean("isMetric", val).commit();
	}
	
	public int getMonthlyBudget() {
		return mMonthlyBudget;
	}
	
	public void setMonthlyBudget( int value ){
		mMonthlyBudget = value;
		sharedVars.edit().putInt("mMonthlyBudget", value).commit();
	}
	
	public float getWeeklyMiles() {
		return weeklyMiles;
	}
	
	public void setWeeklyMiles( float val ){
		weeklyMiles = val;
		sharedVars.edit().putFloat("weekly_miles", val).commit();
	}
	
	public float getMonthlyMiles() {
		return monthlyMiles;
	}
	public void setMonthlyMiles( float val ){
		monthlyMiles = val;
		sharedVars.edit().putFloat("monthly_miles", val).commit();
	}
	
	public String getVehicleVIN() {
		return vehicleVIN;
	}
	public void setVehicleVIN( String msg ){
		vehicleVIN = msg;
		sharedVars.edit().putString("VIN", msg).commit();
	}
	
	public String getLastConnectedOBDAddress() {
		return lastConnectedOBDAddress;
	}
	
	public void setLastConnectedOBDAddress( String src ){
		lastConnectedOBDAddress = src;
		sharedVars.edit().putString("obd_device", src).commit();
	}
	
	public boolean getLastConnectedOBDStatus() {
		return lastConnectedOBDStatus;
	}
	
	public void setLastConnectedOBDStatus( boolean src ){
		lastConnectedOBDStatus = src;
		sharedVars.edit().putBoolean("obd_secure",src).commit();
	}
	
	public int getTripCount() {
		return tripCount;
	}
	
	public void setTripCount( int value  ){
		tripCount = value ;
		sharedVars.edit().putInt("trip_count", value).commit();
	}
	
	public void setLoginHasFailed(Boolean b){
		loginHasFailed=b;
		sharedVars.edit().putBoolean("loginHasFailed", loginHasFailed).commit();
	}
	
	public Boolean getLoginHasFailed(){
		return loginHasFailed;
	}
	
	/**
	 * Initial values, replaced during construction by getSharedValues for each field it reads.
	 */
	private float displacement = 3.604f;
	private String driveline = "";
	private String vehicle = "Vehicle";
	private String vehicleYear = "1999";
	private String vehicleVIN = "00000000000000000";
	private String vehicleModel = "Unknown";
	
	public double defaultLat = 39.74;
	public double defaultLng = -104.99;
	public float defaultLiterPrice = 1.12f;
	public float defaultGalPrice = 2.50f;
	private String usr_name;
	private String auth_user;
	private String auth_passw;
	
	private float weeklyMiles;
	private float monthlyMiles;
	public float milesLastWeek;
	
	
	private String lastConnectedOBDAddress;
	private boolean lastConnectedOBDStatus;
	
	private boolean vehicleHasMAF = false;
	private float fuelPrice = 2.50f;
	private boolean userHasBeenValidated;
	
	private Boolean loginHasFailed = false;
	public Boolean AutoConnectOn;
	
	public Boolean DeveloperModeOn;
	
	public int upload_pkg_limit = 60;
	public Boolean VIN_flag = false;
	public Boolean DTC_flag = false;
	public boolean getOBD_flag = false;
	public boolean getDeviceTimerRunning_flag = false;
	
	private int tripCount = 0;
	
	private int mMonthlyBudget = 150;
	
	private long prevTS = 0;
	
	private String mpg_c = "";
	private String mpg_h = "";
	
	private Boolean isMetric= false;
	
	public String SQL_Cursor_Limit = "6000";
	
}
