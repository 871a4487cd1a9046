/*
 * Feeds GPS fixes into the static lat, lng, alt and acc fields of DataHandlerService. getLocation
 * sets up the location manager once, toasts whether GPS is enabled, pushes the last known fix
 * through onLocationChanged and then asks for updates. The two setProviderMethod calls request
 * updates through that same manager, so getLocation must run before them.
 */
package com.quadetor.quadetor_release_beta;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class LocationServiceClass extends Service implements LocationListener {

    LocationManager locationManager;

    private static String provider;

    public void getLocation(Context context) {

        Log.e("Data Service", "GET LOCATION() CALLED");

        // The null check makes repeat calls do nothing after the first has registered for updates.
        if (locationManager == null) {
            LocationManager mlocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean enabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!enabled) {
                String text = "Location Services NOT ENABLED";
                DataHandlerService.makeToast(text);
            } else {
                String text = "Location Services Active";
                DataHandlerService.makeToast(text);
            }
            locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
            provider = LocationManager.GPS_PROVIDER;
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                onLocationChanged(location);
            }
            // Updates come no more often than every 4000 ms and only after 15 m of movement.
            locationManager.requestLocationUpdates(provider, 4000, 15, this);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        DataHandlerService.lat = location.getLatitude();
        DataHandlerService.lng = location.getLongitude();
        DataHandlerService.alt = location.getAltitude();
        DataHandlerService.acc = location.getAccuracy();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    // number of milliseconds and distance (in mters to trigger update)
    protected void setProviderMethodGPS() {
        provider = LocationManager.GPS_PROVIDER;
        // These requests use 7000 ms and 100 m, coarser than the 4000 ms and 15 m set in
        // getLocation.
        locationManager.requestLocationUpdates(provider, 7000, 100, this);
    }

    protected void setProviderMethodPassive() {
        provider = LocationManager.PASSIVE_PROVIDER;
        locationManager.requestLocationUpdates(provider, 7000, 100, this);
    }
}
