package com.quadetor.quadetor_release_beta;

import android.content.Context;

// this class is the repository for all of the data
public class DataManager {
    private Integer spdInt = 0;
    private Integer rpmInt = 0;
    private double mafDbl = 0;
    private Integer airInt = 0;
    private Integer mapInt = 0;
    private double airFlowDbl = 0;
    private double stfTrimDbl = 0;
    /**
     * -1 means the displacement has not been loaded yet. getAirFlow() reads it from the database
     * while the value is negative.
     */
    private double engineSize = -1;
    /**
     * This is the sample interval that turns per-interval rates into amounts. The default of 1
     * leaves the rates unscaled.
     */
    private double timeDelta = 1;
    private double fuelPrice = 3.5;
    private double fuelUsedSum = 0;
    private double milageSum = 0;

    // Calculate object
    ApplicationMethods am = new ApplicationMethods();

    // Databases
    DatabaseHelper dbHelper;

    // constructor
    public DataManager(Context mContext) {
        dbHelper = DatabaseHelper.getInstance(mContext);
    }

// all incoming data is saved to object variables before using

    // set trip statistics vars
    public void setFuelUsedSum(double sum){
        // This adds to the running trip total rather than replacing it. Call clearFuelUsedSum() to
        // start a new trip.
        fuelUsedSum += sum;
    }

    public void clearFuelUsedSum() {
        fuelUsedSum = 0;
    }

    public void setMilageSum(double milage){
        milageSum += milage;
    }

    public void clearMilageSum() {
        milageSum = 0;
    }

    // time delta of sample rate
    public void setTimeDelta(double delta) {
        timeDelta = delta;
    }
    // incoming varriables
    public void setSpdInt(Integer speed) {
        spdInt = speed;
    }

    public void setRpmInt(Integer rpm) {
        rpmInt = rpm;
    }

    public void setMafDbl(double maf) {
        mafDbl = maf;
    }

    public void setAirInt(Integer air) {
        airInt = air;
    }

    public void setMapInt(Integer map) {
        mapInt = map;
    }

    public void setAirFlowDbl(double airFlow) {
        airFlowDbl = airFlow;
    }

    public void setStfTrimDbl(double stf) {
        stfTrimDbl = stf;
    }

    // set engine displacement in liters
    public void setEngineSize(double size) {
        engineSize = size;
    }

    // fuel price per gallon
    public void setFuelPrice(double price) {
        fuelPrice = price;
    }


// Connect to DB and get current vehicle engine displacement
    private double getEngineSize() {
        engineSize = dbHelper.getEngineDisplacement();
        return engineSize;
    }

    public double getFuelPrice() {
        return fuelPrice;
    }

    public double getMafDbl() {

        return mafDbl;
    }

    // set the air flow double using Air_Flow() algorithm
    public double getAirFlow() {
        // if there is no reading for engine displacement, connect to database and check
        if(engineSize < 0) {
            // Once a non-negative size is stored, the database is not read again. Setting a
            // negative size with setEngineSize() forces a re-read.
            engineSize = getEngineSize();
        }

        airFlowDbl = am.Air_Flow(mafDbl, rpmInt, mapInt, airInt, engineSize);
        return airFlowDbl;
    }

    // get fuel used during report interval
    public double getFuelUsed() {
        // Fuel for this interval is the rate derived from air flow times timeDelta. It recomputes
        // air flow from the latest readings.
        return am.fuel_used(getAirFlow()) * timeDelta;
    }

    public Integer getSpdInt() {

        return spdInt;
    }

    public Integer getAirInt() {

        return airInt;
    }

    public Integer getMapInt() {

        return mapInt;
    }

    public Integer getRpmInt() {

        return rpmInt;
    }

    public double getStfTrim() {
        // percentage integer
        return stfTrimDbl;
    }

    public double getMph() {
        // Unboxing throws if spdInt was set to null.
        double speedInt = spdInt.intValue();
        // km/h to mph, for example 100 km/h gives 62.1371 mph.
        speedInt *= 0.621371;
        return speedInt;
    }

    public double getMilage() {
        return am.milage(spdInt) * timeDelta;
    }

    public double getFuelUsedSum() {
        return fuelUsedSum;
    }

    public double getMilageSum() {
        return milageSum;
    }
}
