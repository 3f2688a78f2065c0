/*
 * Turns a stream of GPS locations into distance segments. add buffers locations while the
 * processor is started. Once a batch holds at least four locations spanning at least three
 * seconds, add hands a copy to a single worker thread. There the batch gets a weighted
 * straight-line fit of latitude against elapsed time and of longitude against elapsed time. The
 * great-circle distance between the fitted first and last points goes to the DistanceListener as a
 * GPSSegmentData. The processor starts paused, so start must be called before locations are kept,
 * and shutdown keeps later batches from being reported.
 */
package com.alroza.runsafe.service;

import android.location.Location;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class LocationProcessor {
    public static final double MILES_PER_KM = 0.621371;
    private static final double FEET_PER_MILE = 5280;
    private static final double EARTH_RADIUS_KM = 6371;
    private static final String TAG = "LocalLocationProcess";
    private static final int THRESHOLD_COUNT = 4; // if we have THRESHOLD_COUNT
                                                    // samples in a THRESHOLD_TIME interval, do it
    private static final long THRESHOLD_TIME = 3 * 1000; // * 1000 because location reports time in msec
    /**
     * Filled and cleared only by add, stop and reset; the worker never reads it directly, because
     * each Processor works on its own copy.
     */
    private final ArrayList<Location> _locationList = new ArrayList<Location>();
    /**
     * volatile because shutdown writes it on the caller's thread while the worker reads it in run.
     */
    private volatile boolean _isShutdown = false;
    private final ExecutorService _executor;
    private boolean _isPaused;
    private final DistanceListener _distanceListener;

    /**
     * Any unit other than "mi" gives kilometres. Example: two points one degree of latitude apart
     * on the same meridian give beta of about 0.017453 radians, so about 69.09 miles or 111.19 km.
     */
    @SuppressWarnings("unused")
    public static double getDistance(double lat_a, double lat_b, double long_a,
                                     double long_b, String unit) {
    	// calculation based upon Haversine Formula
        double dlatitude_rad = Math.toRadians(lat_b-lat_a);
        double dlongitude_rad = Math.toRadians(long_b-long_a);
        double lat1_rad = Math.toRadians(lat_a);
        double lat2_rad = Math.toRadians(lat_b);

        double alpha = Math.sin(dlatitude_rad / 2) * Math.sin(dlatitude_rad / 2) + 
        		       Math.sin(dlongitude_rad / 2) * Math.sin(dlongitude_rad / 2) * 
        		       Math.cos(lat1_rad) * Math.cos(lat2_rad);
        double beta = 2 * Math.atan2(Math.sqrt(alpha), Math.sqrt(1-alpha));
        
        // 0.621371 miles / km
        // 3958.754641 is earth's radius in miles
        // 6371 is earth's radius in km
        // 5280 ft / mile
        if (unit.equals("mi")) {
            return 3958.754641 * beta;
        } 
        else {
            return EARTH_RADIUS_KM * beta;
        }
    }

    protected LocationProcessor(DistanceListener distanceListener) {
        _distanceListener = distanceListener;
        // One thread means batches are processed one at a time, in the order add submits them.
        _executor = Executors.newFixedThreadPool(1);	// Number of threads.
        // Leaves the processor paused with an empty buffer until start is called.
        reset();
    }

    protected void add(Location location) {
    	// Add a candidate location to the list to process.
        if (!_isPaused) {
            _locationList.add(location);
            // Example: locations at 0, 1000, 2000 and 3000 ms make size 4 and a span of 3000 ms,
            // so the batch is sent. Locations 500 ms apart keep accumulating until the span
            // reaches 3000 ms, so a batch can hold more than four.
            if (_locationList.size() >= THRESHOLD_COUNT && 
            	location.getTime() - _locationList.get(0).getTime() >= THRESHOLD_TIME) {
            	// Process the location list as per the thread associated with _executor.
                _executor.execute(new Processor(_locationList));
                
                // Reset the location array.  Add latest location.
                _locationList.clear();
                // The last location becomes the first of the next batch, so consecutive segments
                // share an endpoint and the distance between batches is counted.
                _locationList.add(location);
            }
        }
    }

    protected void shutdown() {
        _isShutdown = true;
        _executor.shutdown();
        try {
            // Waits up to ten seconds for a batch already running; if interrupted, the trace is
            // printed and shutdown returns without waiting further.
            _executor.awaitTermination(10, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    class Processor implements Runnable {
        private final ArrayList<Location> locations;

        /**
         * The copy is made here, on the thread calling add, before add clears the shared list.
         */
        public Processor(ArrayList<Location> locationList) {
        	// Constructor for GPS location data.
            locations = new ArrayList<Location>(locationList);
        }

        public void run() {
        	// Do the real work in a separate thread associated with the associated executor service.
            if (!_isShutdown) {
                int[] dimensions = new int[2];
                dimensions[0] = 2;
                dimensions[1] = locations.size();
                // Creates a double[2][n]: row 0 is the constant term and row 1 is elapsed
                // milliseconds since the batch's first location, so xTime[1][0] is always 0.
                double[][] xTime = (double[][]) Array.newInstance(double.class, dimensions);
                double yLat[] = new double[locations.size()];
                double yLng[] = new double[locations.size()];
                double weight[] = new double[locations.size()];
                double coef[];
                double latBegin, latEnd;
                double lngBegin, lngEnd;
                long timeEnd, timeBegin;
                double distance;
                GPSSegmentData gpsSegmentData;

                for (int i = 0; i < locations.size(); i++) {
                    xTime[0][i] = 1;
                    xTime[1][i] = locations.get(i).getTime() - locations.get(0).getTime();
                    yLat[i] = locations.get(i).getLatitude();
                    yLng[i] = locations.get(i).getLongitude();
                    
                    float locAccuracy = locations.get(i).getAccuracy();
                    // A location with no positive accuracy gets 10000, so weight 0.0001; accuracy
                    // 5 gives weight 0.2, so more precise locations pull the fit harder.
                    if (locAccuracy <= 0)
                    	locAccuracy = 10000;
                    
                    weight[i] = 1/locAccuracy;
                }

                coef = new LinearRegression(yLat, xTime, weight).getCoefficients();
                // Evaluating the fitted line at the first and last elapsed times gives smoothed
                // endpoints instead of the raw first and last locations.
                latBegin = coef[0] + coef[1] * xTime[1][0];
                latEnd = coef[0] + coef[1] * xTime[1][locations.size() - 1];

                coef = new LinearRegression(yLng, xTime, weight).getCoefficients();
                lngBegin = coef[0] + coef[1] * xTime[1][0];
                lngEnd = coef[0] + coef[1] * xTime[1][locations.size() - 1];

                timeEnd = locations.get(locations.size() - 1).getTime();
                timeBegin = locations.get(0).getTime();
                // Distance is in miles; latitudes come before longitudes, matching getDistance's
                // parameter order.
                distance = LocationProcessor.getDistance(latBegin, latEnd, lngBegin, lngEnd, "mi");
                gpsSegmentData = new GPSSegmentData(timeBegin, timeEnd, distance,
                                                    latBegin, lngBegin, latEnd, lngEnd);
                // Runs on the worker thread, so the listener must move any work that belongs on
                // another thread.
                _distanceListener.onDistanceGenerated(gpsSegmentData);
            }
        }
    }

    public void start() {
        _isPaused = false;
    }

    public void stop() {
        reset();
    }

    /**
     * Also called by stop, so stopping discards a partly filled batch.
     */
    public void reset() {
        _isPaused = true;
        _locationList.clear();
    }

    public interface DistanceListener {
        void onDistanceGenerated(GPSSegmentData gpsSegmentData);
    }
}
