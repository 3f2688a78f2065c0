/*
 * Base screen that shows one run's stats, splits, optional analysis and an optional map as tabbed
 * pages, and subclasses supply getShowAnalysis and may override getExportData. onCreate builds the
 * four fragments, the pager adapter and one action bar tab per page, and keeps tabs and pages in
 * step through onPageSelected and onTabSelected. Fragments fill in later, so several update
 * methods poll each fragment's isReady every 20 ms before they post work to the UI thread.
 * saveRunData turns the stats text and split rows into a RunData and stores it through
 * AllRunsData, and doShare turns the same text into share or email export intents. onLock and
 * onUnlock swap the control bar for an unlock slider and disable or enable swiping.
 */
package com.alroza.runsafe;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.alroza.runsafe.history.AllRunsData;
import com.alroza.runsafe.history.RunData;
import com.alroza.runsafe.history.SplitData;
import com.alroza.runsafe.oauth.ExportText;
import com.alroza.runsafe.service.GPSSegmentData;
import com.alroza.runsafe.service.MainService;
import com.alroza.runsafe.service.MainServiceData;
import com.alroza.runsafe.service.SVDAnalyzerResult;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public abstract class DetailsBaseActivity extends ActionBarActivity
		implements
		ActionBar.TabListener,
		UnlockSeekBar.OnUnlockListener,
		MainService.MapSegmentListener
{
	/**
	 * Starts at 2 and becomes 1 in onCreate when a run id is present; it is passed to the map
	 * fragment as its "mapType" argument.
	 */
	private int _mapType = 2;
	private final Activity _activity = this;

	// The fragments that store the data
	protected StatsFragment _statsFragment;
	protected SplitsFragment _splitsFragment;
	protected AnalysisFragment _analysisFragment;
	protected MapFragmentView _mapFragment;

	// Views
	private LinearLayout _llTopDetails;
	private LinearLayout _llControls;
	private FrameLayout _flUnlocker;
	private UnlockSeekBar _sbUnlocker;
	private boolean _isLocked;

	/**
	 * The adapter that will provide fragments for each of the sections.
	 */
	private MyFragmentPagerAdapter _sectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private CustomViewPager _customViewPager;

	// Action bar
	private ActionBar _actionBar;

	protected App _application;

	protected SharedPreferences _prefs;

	/**
	 * Id of the run being shown; -1 when neither the saved state nor the launching intent carries
	 * one.
	 */
	protected int _runId;

	protected boolean _overrideBackPressed;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_application = (App)getApplication();
		_application.getBilling().acquire();

		// Get preferences manager
		_prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Saved state takes priority over the intent, so a recreated activity keeps the run id and
		// back-press flag it had before.
		if (savedInstanceState != null)
		{
			_runId = savedInstanceState.getInt("_runId", -1);
			_overrideBackPressed = savedInstanceState.getBoolean(
				"_overrideBackPressed", false);
		}
		else
		{
			// Set the run id
			Intent intent = getIntent();
			_runId = intent.getIntExtra("runId", -1);
			_overrideBackPressed = intent.getBooleanExtra(
				"overrideBackPressed", false);
		}

		// Must be decided before the map fragment's arguments are built below, since the bundle
		// copies the value at that point.
		if (_runId >= 0)
			_mapType = 1;

		// Window features have to be requested before setContentView, so this call stays above it.
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.main_v2);

		// This fixes the action overflow bar
		getOverflowMenu();

		// Create the 4 fragments
		_statsFragment = new StatsFragment();
		_splitsFragment = new SplitsFragment();
		_analysisFragment = new AnalysisFragment();
		_mapFragment = new MapFragmentView();

		// Just in case we need a map, let's prepare this, it's not
		// going to hurt
		Bundle bundleMap = new Bundle();
		bundleMap.putInt("mapType", _mapType);
		_mapFragment.setArguments(bundleMap);

		// Set up the action bar.
		_actionBar = getSupportActionBar();

		// Specify that we will be displaying tabs in the action bar.
		_actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// If it's a map view, we need to show the map and if it's the GPS data
		// entry (live), then we have to show the map
		boolean showMap = _application.getWorkoutType() == 1 || _runId >= 0;

		// Create the adapter that will return a fragment for each of the
		// primary sections
		// of the app.
		_sectionsPagerAdapter = new MyFragmentPagerAdapter(
			getSupportFragmentManager(),
			_statsFragment,
			_splitsFragment,
			_analysisFragment,
			_mapFragment,
			showMap,
			getShowAnalysis());

		// Set up the ViewPager with the sections adapter.
		_customViewPager = (CustomViewPager)findViewById(R.id.pager);
		// The adapter was built with showMap (true for workout type 1 or any run id of 0 or more)
		// and getShowAnalysis, so the number of pages, and of tabs added below, depends on both.
		_customViewPager.setAdapter(_sectionsPagerAdapter);

		// Keep all pages in memory when changing between tabs
		_customViewPager.setOffscreenPageLimit(100);

		// When swiping between different sections, select the corresponding
		// tab in the action bar. (We can also use ActionBar.Tab#select
		// to do this if we have a reference to the Tab.)
		_customViewPager
			.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
			{
				@Override
				public void onPageSelected(int position)
				{
					// Only tab mode is synced; in any other navigation mode a swipe leaves the
					// action bar selection alone.
					if (_actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS)
					{
						_actionBar.setSelectedNavigationItem(position);
					}
				}
			});

		// For each of the sections in the app, add a tab to the action bar.
		for (int i = 0; i < _sectionsPagerAdapter.getCount(); i++)
		{
			// Create a tab with text corresponding to the page title defined by
			// the adapter. Also specify this Activity object, which implements
			// the TabListener interface, as the callback for when tab
			// selections
			// occur.
			_actionBar.addTab(_actionBar.newTab().setText(
				_sectionsPagerAdapter.getPageTitle(i)).setTabListener(this));
		}

		_llTopDetails = (LinearLayout)findViewById(R.id.topDetailsLL);
		_llControls = (LinearLayout)findViewById(R.id.controls);
		_flUnlocker = (FrameLayout)findViewById(R.id.Unlocker);
		_sbUnlocker = (UnlockSeekBar)findViewById(R.id.UnlockerSeekBar);
		_sbUnlocker.setTextView((TextView)findViewById(R.id.UnlockerText));
		_sbUnlocker.setUnlockListener(this);
		// The slider stays hidden until onLock makes it visible.
		_sbUnlocker.setVisibility(View.INVISIBLE);
		// Sized to the full display width taken from the default display.
		_sbUnlocker.setWidth(getWindowManager()
			.getDefaultDisplay()
			.getWidth());
		_isLocked = false;

		// Runs on a worker thread that waits for the stats fragment, so it can be called here
		// before the fragment has been created on screen.
		setDistanceUnits(_prefs.getString("DistanceUnits", "mi"));
	}

	/**
	 * Chosen by each subclass and read once in onCreate when the adapter is built, so it decides
	 * whether the analysis page exists.
	 */
	public abstract boolean getShowAnalysis();

	/**
	 * onStart and onStop report the activity to the App so it can track when the activity starts
	 * and stops.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		((App)getApplication()).trackActivityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		((App)getApplication()).trackActivityStop(this);
	}

	// Forces the action overflow menu to be shown
	private void getOverflowMenu()
	{
		// Uses reflection to set the private ViewConfiguration field sHasPermanentMenuKey to
		// false, so the action bar shows the overflow menu even on devices with a menu key.
		try
		{
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
				.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null)
			{
				menuKeyField.setAccessible(true);
				// The field is static, so the config instance passed here is ignored by
				// setBoolean.
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception e)
		{
			// Any reflection failure, such as the field not existing, is only printed and the
			// activity carries on without the overflow change.
			e.printStackTrace();
		}
	}

	/**
	 * The other half of the tab and page sync: a tab click moves the pager, and the pager listener
	 * then selects the same tab.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab,
		FragmentTransaction fragmentTransaction)
	{
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		_customViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
		FragmentTransaction fragmentTransaction)
	{

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
		FragmentTransaction fragmentTransaction)
	{

	}

	/**
	 * Blocks the calling thread, checking every 20 ms, until the stats, splits and map fragments
	 * all report ready; an interrupt is printed and the wait goes on.
	 */
	public void waitForFragments()
	{
		while (!_statsFragment.isReady() || !_splitsFragment.isReady()
			|| !_mapFragment.isReady())
		{
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the run totals into a MainServiceData, waits on the calling thread for all three
	 * fragments as waitForFragments does, then fills the stats text, notes and split rows on the
	 * UI thread.
	 */
	public void updateStatsAndSplits(final RunData rd, final String notes)
	{
		final MainServiceData msd = new MainServiceData();

		msd.globalDuration = rd.getDuration();
		msd.globalDistance = rd.getDistance();
		msd.globalPace = rd.getPace();
		msd.globalCadence = rd.getCadence();
		msd.globalImpact = rd.getImpact();
		msd.globalStepCount = rd.getSteps();

		while (!_statsFragment.isReady() || !_splitsFragment.isReady()
			|| !_mapFragment.isReady())
		{
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		// The fragment views may only be touched on the UI thread, so the updates are posted there
		// even when this method runs on a worker thread.
		_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				_statsFragment.setText(msd);
				_statsFragment.setNotesText(notes);
				_splitsFragment.createSplits(rd, _activity);
			}
		});
	}

	public void showMapProgressBar()
	{
		_mapFragment.showProgressBar(this);
	}

	public void showStatsExportButton()
	{
		_statsFragment.showExportButton();
	}

	/**
	 * Draws the route and line chart when the GPS list has at least one point; a null data object,
	 * a null list or an empty list all remove the map page instead.
	 */
	public void updateMap(AllRunsData.StepAndGPSData gpsData, String filterName)
	{
		boolean deleteMap = true;

		if (gpsData != null && gpsData.gpsList != null
			&& gpsData.gpsList.size() > 0)
		{
			_mapFragment.drawRoute(gpsData, filterName, this);
			_mapFragment.drawLineChart(gpsData, this, this);
			deleteMap = false;
		}

		if (deleteMap)
		{
			_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Removes the tab, the pager view and the adapter page at index 3, the map
					// page's position when it is added fourth; all three are removed in one UI
					// runnable so they stay in step.
					_actionBar.removeTabAt(3);
					_customViewPager.removeViewAt(3);
					_sectionsPagerAdapter.removeMap();
				}
			});
		}
	}

	/**
	 * Returns at once; a new thread waits until the stats fragment is ready and then sets its text
	 * on the UI thread, and each call starts its own thread.
	 */
	protected void updateStats(final MainServiceData msd)
	{
		Thread t = new Thread("updateStats")
		{
			public void run()
			{
				while (!_statsFragment.isReady())
				{

					try
					{
						Thread.sleep(20);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}

				_activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						_statsFragment.setText(msd);
					}
				});
			}
		};

		t.start();
	}

	/**
	 * Hides the unlock slider and removes the extra live controls, for screens that show a
	 * finished run.
	 */
	protected void setHistoryView()
	{
		findViewById(R.id.Unlocker).setVisibility(View.INVISIBLE);
		findViewById(R.id.llControlsPlus).setVisibility(View.GONE);
	}

	protected void setDistanceUnits(final String distanceUnits)
	{
		Thread t = new Thread("setDistanceUnits")
		{
			public void run()
			{
				while (!_statsFragment.isReady())
				{

					try
					{
						Thread.sleep(20);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}

				_activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						_statsFragment.setDistanceUnits(distanceUnits);
					}
				});
			}
		};

		t.start();
	}

	protected void resetSplits()
	{
		_splitsFragment.reset();
	}

	protected void addSplitRow(String sDuration, String sImpact,
		String sStepCount, String sCadence, String sDistance, String sPace,
		boolean rotate)
	{
		_splitsFragment.addSplitRow(
			sDuration,
			sImpact,
			sStepCount,
			sCadence,
			sDistance,
			sPace,
			rotate,
			this);
	}

	/**
	 * Builds a RunData from the stats fragment's current text alone; unlike saveRunData it adds no
	 * splits.
	 */
	protected RunData getRunData(Date date)
	{
		SplitData globalRd = new SplitData(
			_statsFragment.getDuration(),
			_statsFragment.getSteps(),
			_statsFragment.getCadence(),
			_statsFragment.getImpact(),
			_statsFragment.getDistance(),
			_statsFragment.getPace());
		RunData rd = new RunData(globalRd, date);
		return rd;
	}

	/**
	 * A non-null overrideDistance replaces the shown distance, and the pace is then worked out
	 * again from the stats duration; null keeps the distance and pace the stats fragment shows.
	 */
	protected void saveRunData(String overrideDistance, Date date,
		ArrayList<SVDAnalyzerResult> stepList,
		ArrayList<GPSSegmentData> gpsList, String notes)
	{
		String distance;
		String pace;

		if (overrideDistance != null)
		{
			// An empty override counts as zero distance instead of failing to parse.
			if (overrideDistance.equals("") == true)
				overrideDistance = "0";

			double overrideDistanceDouble = 0;

			try
			{
				// Commas become dots, so "5,3" parses as 5.3; text that still fails to parse
				// leaves the distance at 0.
				overrideDistanceDouble = Double.parseDouble(overrideDistance
					.replace(",", "."));
			}
			catch (Exception ex)
			{

			}

			pace = App.getPaceString(
				_statsFragment.getDurationSeconds(),
				overrideDistanceDouble);

			// Formats with the default locale, so 5.3 becomes "5.30", or "5,30" where the locale
			// uses a decimal comma.
			distance = String.format("%.2f", overrideDistanceDouble);
		}
		else
		{
			distance = _statsFragment.getDistance();
			pace = _statsFragment.getPace();
		}

		try
		{
			Double.parseDouble(distance.replace(",", "."));
		}
		catch (Exception ex)
		{

		}

		// Workout type 1 is logged as "gps", 3 as "treadmill" and every other type as "track".
		String runType = "track";
		if (_application.getWorkoutType() == 1)
			runType = "gps";
		else if (_application.getWorkoutType() == 3)
			runType = "treadmill";

		// The label joins the distance text and the unit preference, for example "5.30mi", with
		// "??" when no unit is stored.
		_application.trackEvent(
			"save",
			runType,
			distance + _prefs.getString("DistanceUnits", "??"),
			(long)_statsFragment.getDurationSeconds());

		// SplitData takes duration, steps, cadence, impact, distance and pace in that order, the
		// same order getRunData uses.
		SplitData dataAll = new SplitData(
			_statsFragment.getDuration(),
			_statsFragment.getSteps(),
			_statsFragment.getCadence(),
			_statsFragment.getImpact(),
			distance,
			pace);
		RunData rd = new RunData(dataAll, date);

		for (int i = 0; i < _splitsFragment.getRowCount(); i++)
		{
			TableRow tr = _splitsFragment.getRow(i);

			// Rows with one child or fewer are skipped. Every other row is read as six TextViews
			// in the order duration, distance, pace, steps, cadence, impact.
			if (tr.getChildCount() <= 1)
				continue;

			// Column indexes are reordered to fit the SplitData argument order: steps, cadence and
			// impact come from columns 3 to 5, and distance and pace from columns 1 and 2.
			SplitData splitData = new SplitData(
				((TextView)tr.getChildAt(0)).getText().toString(),
				((TextView)tr.getChildAt(3)).getText().toString(),
				((TextView)tr.getChildAt(4)).getText().toString(),
				((TextView)tr.getChildAt(5)).getText().toString(),
				((TextView)tr.getChildAt(1)).getText().toString(),
				((TextView)tr.getChildAt(2)).getText().toString());
			rd.addSplit(splitData);
		}

		// The totals, splits, step list, GPS list and notes are stored together as one run.
		AllRunsData rh = new AllRunsData(this, _application);
		rh.addRun(rd, new AllRunsData.StepAndGPSData(stepList, gpsList), notes);
	}

	/**
	 * Hides the action bar and controls and stops swiping, so the only way back is the unlock
	 * slider, which calls onUnlock.
	 */
	protected void onLock()
	{
		getSupportActionBar().hide();

		_sbUnlocker.setVisibility(View.VISIBLE);
		_llControls.setVisibility(View.INVISIBLE);
		_customViewPager.setSwipeEnabled(false);
		_isLocked = true;
	}

	/**
	 * Reverses onLock: clears the flag, then restores the controls, the action bar and swiping.
	 */
	@Override
	public void onUnlock()
	{
		_isLocked = false;

		_sbUnlocker.setVisibility(View.INVISIBLE);
		_llControls.setVisibility(View.VISIBLE);
		getSupportActionBar().show();
		_customViewPager.setSwipeEnabled(true);
	}

	protected boolean isLocked()
	{
		return _isLocked;
	}

	/**
	 * Returns null by default; when a subclass returns a non-null list, doShare attaches the
	 * export file to email exports.
	 */
	protected ArrayList<ExportData> getExportData()
	{
		return null;
	}

	/**
	 * Builds one intent for each app that accepts plain text, sorts them by app label and opens a
	 * chooser; export mode uses ACTION_SEND_MULTIPLE and keeps only email apps when there are any.
	 */
	protected void doShare(final Date date, final boolean toExport)
	{
		/* open the share activity. */
		final int exportTextType = toExport ? ExportText.TYPE_EXPORT : ExportText.TYPE_SHARE;
		ExportText et = new ExportText(exportTextType, this, _statsFragment);
		final String header = et.getHeader();
		final String summary = et.getSummary();
		final String splits = et.getSplits(_splitsFragment);
		final String footer = et.getFooter();
		final String intent = toExport ? Intent.ACTION_SEND_MULTIPLE
			: Intent.ACTION_SEND;

		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		List<Intent> targetedExportIntents = new ArrayList<Intent>();

		Intent share = new Intent(intent);
		share.setType("text/plain");

		final PackageManager packageManager = getPackageManager();
		// Asks for the activities that can handle the intent, so the list holds only apps able to
		// receive it.
		List<ResolveInfo> resInfo = packageManager.queryIntentActivities(
			share,
			0);

		// Case-insensitive sort by app label, so "gmail" and "Gmail" sort as equal and the chooser
		// lists apps alphabetically.
		Collections.sort(resInfo, new Comparator<ResolveInfo>()
		{
			@Override
			public int compare(ResolveInfo x, ResolveInfo y)
			{
				String xStr = packageManager.getApplicationLabel(
					x.activityInfo.applicationInfo).toString();
				String yStr = packageManager.getApplicationLabel(
					y.activityInfo.applicationInfo).toString();
				return xStr.compareToIgnoreCase(yStr);
			}
		});

		if (!resInfo.isEmpty())
		{
			for (ResolveInfo info : resInfo)
			{
				Log.d("name", info.activityInfo.name);
				Log.d("packageName", info.activityInfo.packageName);
				Intent targetedShare = new Intent(intent);
				targetedShare.setType("text/plain");
				boolean email = false;
				// An app counts as email when "mail" appears, in any case, in its package name or
				// activity name.
				if (info.activityInfo.packageName.toLowerCase().contains("mail")
					|| info.activityInfo.name.toLowerCase().contains("mail"))
				{
					email = true;

					if (toExport == false)
					{
						targetedShare.putExtra(
							Intent.EXTRA_SUBJECT,
							header);
						targetedShare.putExtra(
							Intent.EXTRA_TEXT,
							summary + footer);
					}
					else
					{
						// Export email gets a subject with the run date in the default date-time
						// format and a body of the summary followed by the splits.
						targetedShare.putExtra(
							Intent.EXTRA_SUBJECT,
							"runzi results "
								+ DateFormat.getDateTimeInstance()
									.format(date));
						targetedShare.putExtra(
							Intent.EXTRA_TEXT,
							summary + splits);

						if (getExportData() != null)
						{
							String sdCardPath = Environment
								.getExternalStorageDirectory()
								.getAbsolutePath();
							// Adds one "/.." for each '/' in the external storage path, for
							// example three for "/storage/emulated/0", to climb back to the root
							// before appending the files directory and "/export.gpx".
							String filePath = sdCardPath
								+ new String(
									new char[(sdCardPath.replaceAll("[^/]", ""))
										.length()]).replace("\0", "/..")
								+ getFilesDir()
								+ "/export.gpx";
							// The mail app reads the private file through the app's file provider.
							Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", new File(filePath));

							Log.d("uri", uri.toString());

							ArrayList<Uri> uris = new ArrayList<Uri>();
							uris.add(uri);

							// The App's debug file, when closeDebugFile returns one, goes out as a
							// second attachment.
							Uri uriDebug = _application.closeDebugFile();
							if (uriDebug != null)
								uris.add(uriDebug);

							targetedShare.putParcelableArrayListExtra(
								Intent.EXTRA_STREAM,
								uris);
							// Lets the receiving app read the attached content URIs.
							targetedShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
					}
				}
				else
					targetedShare.putExtra(
						Intent.EXTRA_TEXT,
						header + summary + footer);

				// Pins each intent to one package, so the chooser entries open those apps
				// directly.
				targetedShare.setPackage(info.activityInfo.packageName);

				// Facebook is excluded from the share targets
				if (!info.activityInfo.packageName.contains("com.facebook"))
				{
					targetedShareIntents.add(targetedShare);

					if (toExport == true && email == true)
						targetedExportIntents.add(targetedShare);
				}
			}
		}

		if (targetedShareIntents.size() > 0)
		{
			String inform = "Share with...";
			if (toExport == true)
			{
				inform = "Export - Choose email app...";
				// With no email app found, export falls back to the full share list rather than
				// showing nothing.
				if (targetedExportIntents.size() > 0)
					targetedShareIntents = targetedExportIntents;
			}

			// The first intent becomes the chooser's main target and is removed from the list, so
			// the rest go into EXTRA_INITIAL_INTENTS without that app appearing twice.
			Intent chooserIntent = Intent.createChooser(
				targetedShareIntents.remove(0),
				inform);
			chooserIntent.putExtra(
				Intent.EXTRA_INITIAL_INTENTS,
				targetedShareIntents.toArray(new Parcelable[] {}));
			startActivity(chooserIntent);
		}
		else
		{
			final String msg;

			if (toExport == true)
				msg = "No applications available for export";
			else
				msg = "No applications available for sharing";

			final Activity activity = this;
			// Posted to the UI thread so the toast can be shown even when doShare is called from
			// another thread.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(
						activity.getApplicationContext(),
						msg,
						Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Each new GPS segment from the service is added to the map while a map fragment exists.
	 */
	@Override
	public void onSegmentGenerated(GPSSegmentData segment)
	{
		if (_mapFragment != null)
			_mapFragment.addSegment(segment, this);
	}

	/**
	 * Releases the billing object acquired in onCreate, so every acquire is matched by one
	 * release.
	 */
	@Override
	protected void onDestroy()
	{
		_application.getBilling().release();

		super.onDestroy();
	}

	/**
	 * One step's export record; it is an inner class, so an instance needs an enclosing activity
	 * instance.
	 */
	public class ExportData
	{
		public long stepTime;
		public long stepDeltaTime;
		public double stepImpact;
		public double stepLat;
		public double stepLng;
		public double stepDistance;
		public double stepSmoothCadence;
		public double stepSmoothSpeed;
		public double stepSmoothImpact;

		public ExportData(long pStepTime, long pStepDeltaTime,
			double pStepImpact, double pStepLat, double pStepLng,
			double pStepDistance)
		{
			stepTime = pStepTime;
			stepDeltaTime = pStepDeltaTime;
			stepImpact = pStepImpact;
			stepLat = pStepLat;
			stepLng = pStepLng;
			stepDistance = pStepDistance;

			// Default values
			stepSmoothCadence = 0.0;
			// The three smoothed values are not constructor arguments and start at 0.0 until set
			// directly.
			stepSmoothSpeed = 0.0;
			stepSmoothImpact = 0.0;
		}
	}
}
