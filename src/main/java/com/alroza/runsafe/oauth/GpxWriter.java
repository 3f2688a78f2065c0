/*
 * Writes one run as a GPX 1.1 track into a private app file and returns a File pointing at it for
 * upload. The constructor XML-escapes the note once. writeFile then streams the header, one trkpt
 * per sampled ExportData entry with its time and runzi cadence, impact and steps extensions, and
 * the closing tags. Every call overwrites the same file name, so a returned file holds only the
 * latest run written.
 */
package com.alroza.runsafe.oauth;

import android.content.Context;
import android.os.Environment;

import com.alroza.runsafe.DetailsBaseActivity;
import com.alroza.runsafe.StatsFragment;
import com.alroza.runsafe.history.RunData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class GpxWriter {

	final ArrayList<DetailsBaseActivity.ExportData> _exportData;
	final StatsFragment _statsFragment;
	final RunData _runData;
	final String _note;
	static final String FILENAME = "export.gpx";
	
	public GpxWriter (ArrayList<DetailsBaseActivity.ExportData> edl, StatsFragment s,
			RunData rd, String note) {
		_exportData = edl;
		_statsFragment = s;
		_runData = rd;
		// & is replaced first; otherwise the & inside &lt; and the other entities would be escaped
		// again, turning "<" into "&amp;lt;".
		_note = note.replace("&", "&amp;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				;
		
	}
	
	public File writeFile(Context c, int incr, boolean isTight) {
		
		int div = 2; // by default only the first half of the entries is written
		if (isTight) {
			div = 1; // tight mode writes all entries
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		final long startDate = _runData.getDate().getTime();
		
		try {
			FileOutputStream fos;
			fos = c.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			
			fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>".getBytes());
			fos.write("<gpx xmlns:runzi=\"http://gpx.runner-app.example/GPX/1/1\" xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"runzi\" version=\"1.1\">\r\n".getBytes());
			fos.write("<metadata>\r\n".getBytes());
			fos.write(("<desc>" + _note + "</desc>\r\n").getBytes());
			fos.write("</metadata>\r\n".getBytes());
			fos.write("<trk>\r\n<trkseg>\r\n".getBytes());
			
			// Point times are offsets from this first entry, added to the run's start date. E.g. a
			// first stepTime of 5000 and a later one of 8000 place that point 3000 ms after the
			// run date, formatted in UTC. An empty list throws IndexOutOfBoundsException here,
			// which is not caught.
			final long firstStepTime = _exportData.get(0).stepTime;
			// incr must be at least 1 for i to advance. E.g. 100 entries with div 2 and incr 5
			// write indexes 0, 5, …, 45, ten points.
			for (int i = 0; i < _exportData.size() / div; i += incr) { // output every incrth step
				final DetailsBaseActivity.ExportData ed = _exportData.get(i);
				final long stepTime = ed.stepTime - firstStepTime;
				
				fos.write("<trkpt".getBytes());
				// Locale.US keeps '.' as the decimal separator that GPX needs; %f writes six
				// decimals.
				fos.write(String.format(Locale.US, " lat=\"%f\"", ed.stepLat).getBytes());
				fos.write(String.format(Locale.US, " lon=\"%f\"", ed.stepLng).getBytes());
				fos.write(">\r\n".getBytes());
				
				fos.write("<time>".getBytes());
				fos.write(sdf.format(new java.util.Date(startDate + stepTime)).getBytes());
				fos.write("</time>\r\n".getBytes());

				
				

				fos.write("<extensions>\r\n".getBytes());
				
				fos.write("<runzi:cadence>".getBytes());
				fos.write(String.format(Locale.US, "%.0f", ed.stepSmoothCadence).getBytes());
				fos.write("</runzi:cadence>\r\n".getBytes());
				
				fos.write("<runzi:impact>".getBytes());
				fos.write(String.format(Locale.US, "%.0f", ed.stepSmoothImpact).getBytes());
				fos.write("</runzi:impact>\r\n".getBytes());
				
				fos.write("<runzi:steps>".getBytes());
				// Each point records incr as its step count, matching the stride of the loop.
				fos.write(String.format(Locale.US, "%d", incr).getBytes());
				fos.write("</runzi:steps>\r\n".getBytes());
				
				fos.write("</extensions>\r\n".getBytes());
				fos.write("</trkpt>\r\n".getBytes());
				
				
			}


			fos.write("</trkseg>\r\n</trk>\r\n".getBytes());
			
			fos.write("</gpx>\r\n".getBytes());

			fos.close();
		} catch (FileNotFoundException e) {
			// A null return is what DropboxApi treats as a fatal export error.
			return null;
		} catch (IOException e) {
			return null;
		}

		
		// absolute path of the file in internal storage, relative to the external storage root
	    String sdCard=Environment.getExternalStorageDirectory().getAbsolutePath();
	    // The path climbs from the external storage root back to / with one "/.." per slash, then
	    // appends the internal files directory. E.g. "/storage/emulated/0" has three slashes,
	    // giving "/storage/emulated/0/../../.." followed by the files directory and "/export.gpx",
	    // which resolves to the internal file.
	    File holdingPlace = new File(sdCard +
	    		new String(new char[sdCard.replaceAll("[^/]","").length()]).replace("\0","/..")
	    		+ c.getFilesDir() + "/" + FILENAME);
	    return holdingPlace;
	}
	
}
