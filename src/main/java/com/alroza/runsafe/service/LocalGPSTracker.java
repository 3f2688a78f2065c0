/*
 * Subscribes to GPS fixes as soon as it is constructed. Each fix is handed to the inherited add
 * method, and the fix's reported accuracy is stored for getCurrentAccuracy. shutdown runs the
 * parent's shutdown and then unregisters this listener, which is the only place updates are
 * stopped.
 */
package com.alroza.runsafe.service;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

class LocalGPSTracker extends LocationProcessor implements LocationListener {
    private final static String TAG = "LocalGPSTracker";

    /**
     * With zero minimum time and distance, the GPS provider is asked for every fix it produces.
     */
    public final static float MIN_SAMPLE_DISTANCE = 0.0f;
    public final static long MIN_SAMPLE_TIME = 0;

    private final LocationManager _locationManager;
    /**
     * Reports 1000 until the first fix replaces it.
     */
    private float _currentAccuracy = 1000.0f;

    public LocalGPSTracker(final LocationManager l, final DistanceListener dl) {
        super(dl);

        _locationManager = l;
        _locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                MIN_SAMPLE_TIME,
                MIN_SAMPLE_DISTANCE,
                this);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        _locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        add(location);
        _currentAccuracy = location.getAccuracy();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) { }

    @Override
    public void onProviderEnabled(String s) { }

    @Override
    public void onProviderDisabled(String s) { }

    public float getCurrentAccuracy()
    {
        return _currentAccuracy;
    }
}
