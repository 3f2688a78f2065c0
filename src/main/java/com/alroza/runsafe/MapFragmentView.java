package com.alroza.runsafe;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.alroza.runsafe.history.AllRunsData;
import com.alroza.runsafe.service.GPSSegmentData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Map tab: the run's route drawn as a line scaled to its own bounds (no map tiles), live while
 * recording (mapType 2) or for a saved run (mapType 1), which also gets a speed chart below it.
 * The draw calls may come from any thread; the views are only touched on the UI thread.
 */
public class MapFragmentView extends Fragment {
	private static final int THUMBNAIL_SIZE = 128;
	private static final int PADDING = 8;
	private static final float STROKE_WIDTH = 4;

	// The lines are kept here, not in the views, and are replaced or extended on the UI thread only.
	private Line _route = new Line();
	private Line _chart = new Line();
	private LineView _routeView, _chartView;
	private ProgressBar _progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context c = getActivity();
		LinearLayout ll = new LinearLayout(c);
		ll.setOrientation(LinearLayout.VERTICAL);
		_routeView = new LineView(c, true);
		ll.addView(_routeView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2));
		_chartView = new LineView(c, false);
		ll.addView(_chartView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		// Only a saved run has a speed chart; the live map gets the whole page.
		_chartView.setVisibility(getArguments().getInt("mapType", 2) == 1 ? View.VISIBLE : View.GONE);

		FrameLayout fl = new FrameLayout(c);
		fl.addView(ll);
		_progressBar = new ProgressBar(c);
		_progressBar.setVisibility(View.GONE);
		fl.addView(_progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return fl;
	}

	public boolean isReady() {
		return _routeView != null;
	}

	public void showProgressBar(Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				_progressBar.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Draws the whole route and saves it as the run's thumbnail (thumbnailName in the history
	 * folder), which the history list shows. The file is written on the calling thread.
	 */
	public void drawRoute(AllRunsData.StepAndGPSData data, String thumbnailName, Activity activity) {
		final Line route = new Line();
		for (GPSSegmentData segment : data.gpsList) {
			route.addSegment(segment);
		}

		Bitmap bitmap = Bitmap.createBitmap(THUMBNAIL_SIZE, THUMBNAIL_SIZE, Bitmap.Config.ARGB_8888);
		route.draw(new Canvas(bitmap), THUMBNAIL_SIZE, THUMBNAIL_SIZE, linePaint(activity, R.attr.colorContentForeground), true);
		File file = new File(((App)activity.getApplication()).getRunziDetailsPath(), thumbnailName);
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		activity.runOnUiThread(new Runnable() {
			public void run() {
				_route = route;
				_routeView.invalidate();
				_progressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Speed of each segment over the run's time, as a step line.
	 */
	public void drawLineChart(AllRunsData.StepAndGPSData data, Context context, Activity activity) {
		final Line chart = new Line();
		for (GPSSegmentData segment : data.gpsList) {
			double speed = segment.distance / (segment.timeEnd - segment.timeBegin);
			chart.add(segment.timeBegin, speed);
			chart.add(segment.timeEnd, speed);
		}

		activity.runOnUiThread(new Runnable() {
			public void run() {
				_chart = chart;
				_chartView.invalidate();
			}
		});
	}

	/**
	 * Extends the live route; called on the GPS worker thread.
	 */
	public void addSegment(final GPSSegmentData segment, Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				_route.addSegment(segment);
				_routeView.invalidate();
			}
		});
	}

	private static Paint linePaint(Context context, int colorAttr) {
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(colorAttr, typedValue, true);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(typedValue.data);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(STROKE_WIDTH);
		return paint;
	}

	/**
	 * A polyline in its own units; y grows upwards.
	 */
	static class Line {
		private final ArrayList<double[]> points = new ArrayList<double[]>();
		private double cosLat;

		void add(double x, double y) {
			points.add(new double[] { x, y });
		}

		void addSegment(GPSSegmentData segment) {
			// Longitude is shrunk by the cosine of the first latitude so east and north share one
			// scale; one factor for the whole route keeps its shape.
			if (points.isEmpty())
				cosLat = Math.cos(Math.toRadians(segment.latBegin));
			add(segment.lngBegin * cosLat, segment.latBegin);
			add(segment.lngEnd * cosLat, segment.latEnd);
		}

		/**
		 * Scales the line to fill width x height less a margin; with keepAspect both axes get the
		 * same scale and the line is centred. An axis with no extent is drawn in the middle.
		 */
		void draw(Canvas canvas, int width, int height, Paint paint, boolean keepAspect) {
			if (points.isEmpty())
				return;
			double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
			for (double[] p : points) {
				minX = Math.min(minX, p[0]);
				maxX = Math.max(maxX, p[0]);
				minY = Math.min(minY, p[1]);
				maxY = Math.max(maxY, p[1]);
			}
			double w = width - 2 * PADDING, h = height - 2 * PADDING;
			double sx = (maxX > minX) ? w / (maxX - minX) : 0;
			double sy = (maxY > minY) ? h / (maxY - minY) : 0;
			if (keepAspect)
				sx = sy = (sx == 0 || sy == 0) ? Math.max(sx, sy) : Math.min(sx, sy);
			double offsetX = PADDING + (w - (maxX - minX) * sx) / 2;
			double offsetY = PADDING + (h - (maxY - minY) * sy) / 2;

			Path path = new Path();
			for (int i = 0; i < points.size(); i++) {
				float x = (float)(offsetX + (points.get(i)[0] - minX) * sx);
				float y = (float)(height - offsetY - (points.get(i)[1] - minY) * sy);
				if (i == 0)
					path.moveTo(x, y);
				else
					path.lineTo(x, y);
			}
			canvas.drawPath(path, paint);
		}
	}

	private class LineView extends View {
		private final boolean _isRoute;
		private final Paint _paint;

		LineView(Context context, boolean isRoute) {
			super(context);
			_isRoute = isRoute;
			_paint = linePaint(context, isRoute ? R.attr.colorContentForeground : R.attr.colorContentForegroundHighlight);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			(_isRoute ? _route : _chart).draw(canvas, getWidth(), getHeight(), _paint, _isRoute);
		}
	}
}
