/*
 * Logs the accuracy, latitude, longitude and altitude of each location fix it receives and keeps
 * the latest fix for getLocation. Provider and status callbacks do nothing.
 */
package com.alroza.runsafe.obsolete;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

class MyLocationListener implements LocationListener {
    private Location mLocation;

    @Override
    public void onLocationChanged(Location loc) {
        Log.d("LOCATION CHANGED","Accuracy: " + loc.getAccuracy());
        Log.d("LOCATION CHANGED","Latitude: " + loc.getLatitude());
        Log.d("LOCATION CHANGED","Longitude: " + loc.getLongitude());
        Log.d("LOCATION CHANGED","Altitude: " + loc.getAltitude());

        mLocation = loc;
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Returns null until the first fix arrives, because only onLocationChanged sets mLocation.
     */
    public Location getLocation() {
        return mLocation;
    }
}
