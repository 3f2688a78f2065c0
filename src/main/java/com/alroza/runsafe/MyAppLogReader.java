/*
 * Dumps the device log with logcat and clears it, writes the text to a temp file in the app's
 * external cache directory, and opens a chooser to email that file as an attachment. A logcat
 * failure is only logged, so an empty file is still written and sent. Only a failure to create the
 * temp file skips sending.
 */
package com.alroza.runsafe;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public final class MyAppLogReader
{
	private static final String TAG = MyAppLogReader.class.getCanonicalName();

	private static final String processId = Integer.toString(android.os.Process.myPid());

	public static void getLog(Context context)
	{
		StringBuilder log = new StringBuilder();
		
		try
		{
			// logcat -d prints the current buffer and exits, so the read loop ends at the end of
			// the stream.
			Process process = Runtime.getRuntime().exec("logcat -d");
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			String line;
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line);
				log.append(System.getProperty("line.separator"));
			}
			bufferedReader.close();
			process.destroy();
			
			// Clearing the buffer means the next dump holds only newer lines. This runs only if
			// the dump succeeded, because an IOException jumps past it.
			Runtime.getRuntime().exec("logcat -c");
		}
		catch (IOException ex)
		{
			Log.e(TAG, "getLog failed", ex);
		}
		
		File outputDir = context.getExternalCacheDir();
		File outputFile = null;

		try
		{
			// createTempFile puts a unique number between prefix and suffix; a null cache
			// directory makes it use the system temp directory.
			outputFile = File.createTempFile("runzi_", "log", outputDir);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		if (outputFile != null)
		{
			BufferedWriter bw = null;
			
			try
			{
				bw = new BufferedWriter(new FileWriter(outputFile));
				bw.write(log.toString());
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(bw != null)
				{
					try
					{
						bw.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			
			Uri uri = Uri.fromFile(outputFile);
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			
			sendIntent.setType("vnd.android.cursor.dir/email");
			String to[] = {"debug@mail.example"};
			sendIntent.putExtra(Intent.EXTRA_EMAIL, to);

			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Debug logfile");

			context.startActivity(Intent.createChooser(sendIntent, "Send email..."));
		}
	}
}
