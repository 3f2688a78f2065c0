/*
 * Feeds Location fixes to a LocationProcessor and collects the GPS segments its listener emits in
 * a blocking queue. The queue is polled with a timeout, so a segment that never comes yields null
 * instead of hanging. The tests cover smoothing, batching and the static distance helper.
 */
package com.alroza.runsafe.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationProcessorTest {
	private final LinkedBlockingQueue<GPSSegmentData> _segments = new LinkedBlockingQueue<GPSSegmentData>();
	private final LocationProcessor _processor = new LocationProcessor(new LocationProcessor.DistanceListener() {
		public void onDistanceGenerated(GPSSegmentData gpsSegmentData) {
			_segments.add(gpsSegmentData);
		}
	});

	/**
	 * Only latitude changes between fixes; longitude stays at -122, so every distance runs
	 * north–south.
	 */
	private void fix(long timeMs, double lat, float accuracy) {
		Location location = new Location("gps");
		location.setTime(timeMs);
		location.setLatitude(lat);
		location.setLongitude(-122.0);
		location.setAccuracy(accuracy);
		_processor.add(location);
	}

	private GPSSegmentData next() throws InterruptedException {
		return _segments.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void weightedFitSmoothsAnInaccurateFixIntoTheSegment() throws Exception {
		_processor.start();
		fix(0, 40.0000, 5);
		fix(1000, 40.0001, 5);
		fix(2000, 40.0012, 1000); // 100 m off, but 200 times less accurate
		fix(3000, 40.0003, 5);
		GPSSegmentData segment = next();

		// The segment spans the first and last of the four fixes, and the fix with 1000 m accuracy
		// barely moves the fitted end.
		assertEquals(0, segment.timeBegin);
		assertEquals(3000, segment.timeEnd);
		assertEquals(40.0000, segment.latBegin, 0.00001);
		assertEquals(40.0003, segment.latEnd, 0.00001);
		assertEquals(-122.0, segment.lngEnd, 1e-9);
		// 0.0003 degrees of latitude in miles
		assertEquals(0.0207, segment.distance, 0.0002);
	}

	@Test
	public void batchNeedsFourFixesOverThreeSecondsAndChainsOnTheLastFix() throws Exception {
		fix(0, 40.0, 5); // ignored until started
		_processor.start();
		// Four fixes 500 ms apart cover only 1.5 s, so no segment arrives within 200 ms.
		for (int i = 0; i < 4; i++)
			fix(i * 500, 40.0 + i * 0.00005, 5);
		assertNull(_segments.poll(200, TimeUnit.MILLISECONDS));
		// The fifth fix, at 3 s, completes the first batch, which begins at 0.
		fix(3000, 40.0003, 5);
		assertEquals(0, next().timeBegin);
		fix(4000, 40.0004, 5);
		fix(5000, 40.0005, 5);
		fix(6000, 40.0006, 5);
		GPSSegmentData second = next();
		// The second batch starts at the 3 s fix that closed the first, so consecutive segments
		// share an end point.
		assertEquals(3000, second.timeBegin);
		assertEquals(6000, second.timeEnd);
	}

	@Test
	public void haversineDistanceInMilesAndKilometres() {
		// one degree of longitude on the equator
		assertEquals(111.195, LocationProcessor.getDistance(0, 0, 0, 1, "km"), 0.001);
		// Arguments run lat1, lat2, lng1, lng2, and 111.195 km ÷ 1.609 ≈ 69.093 mi.
		assertEquals(69.093, LocationProcessor.getDistance(0, 0, 0, 1, "mi"), 0.001);
		// Identical points give exactly zero.
		assertEquals(0, LocationProcessor.getDistance(51.5, 51.5, -0.1, -0.1, "mi"), 0);
	}
}
