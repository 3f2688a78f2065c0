/*
 * Displays the statistics of one run and hosts its export buttons. onCreateView inflates the
 * layout, reads the distance-unit preference and hides the export row and every check mark. Once
 * isReady reports true, callers push values through setText, setNotesText, setExportCheck and
 * showExportButton. The getters read back the displayed text, and the numeric ones parse it:
 * distance is converted to metres and combined with the parsed duration to give speed. Export
 * button taps are forwarded to the host, which must be a RunDetailsActivity.
 */
package com.alroza.runsafe;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alroza.runsafe.history.RunDetailsActivity;
import com.alroza.runsafe.service.MainServiceData;

public class StatsFragment extends Fragment implements View.OnClickListener
{
	private TextView _tvDuration, _tvDistance, _tvImpact, _tvSteps, _tvCadence, _tvPace, _tvDistanceUnits,
			_tvPaceDistanceUnits, _tvNotes;
	private LinearLayout _llExportWrapper;

	private Button _bExportMapMyRun, _bExportRunKeeper, _bExportStrava, _bExportDropbox, _bExportEmail;
	private ImageView _iExportMapMyRun, _iExportRunKeeper, _iExportStrava, _iExportDropbox;
	/**
	 * Set in onCreateView; used for posting to the UI thread and as the target of export requests.
	 */
	private FragmentActivity _activity;

	/**
	 * Raw seconds copied by setText and returned by getDurationSeconds, kept apart from the
	 * formatted duration label.
	 */
	private int _durationSeconds;
	/**
	 * Label shown beside distance and pace; it may be set before the view exists and is applied at
	 * the end of onCreateView.
	 */
	private String _distanceUnits = "mi";
	/**
	 * Preference value that selects the metre conversion in getDistanceMetersFloat; any value
	 * other than "mi" is treated as kilometres.
	 */
	private String _units;

	public StatsFragment()
	{

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_activity = getActivity();
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(_activity);
		_units = myPrefs.getString("DistanceUnits", "mi");

		View rootView = inflater.inflate(R.layout.stats_v2, container, false);
		_tvDuration = (TextView)rootView.findViewById(R.id.tvDuration);
		_tvDistance = (TextView)rootView.findViewById(R.id.tvDistance);
		_tvImpact = (TextView)rootView.findViewById(R.id.tvImpact);
		_tvSteps = (TextView)rootView.findViewById(R.id.tvSteps);
		_tvCadence = (TextView)rootView.findViewById(R.id.tvCadence);
		_tvPace = (TextView)rootView.findViewById(R.id.tvPace);
		_tvDistanceUnits = (TextView)rootView.findViewById(R.id.tvDistanceUnits);
		_tvPaceDistanceUnits = (TextView)rootView.findViewById(R.id.tvPaceDistanceUnits);

		_tvNotes = (TextView)rootView.findViewById(R.id.tvStatsNotes);

		_llExportWrapper = (LinearLayout)rootView.findViewById(R.id.llExportWrapper);
		// The export row stays hidden until showExportButton is called, and each check mark stays
		// hidden until setExportCheck turns it on.
		_llExportWrapper.setVisibility(View.GONE);
		_iExportMapMyRun = (ImageView)rootView.findViewById(R.id.iExportMapMyRunCheck);
		_iExportMapMyRun.setVisibility(View.GONE);
		_bExportMapMyRun = (Button)rootView.findViewById(R.id.bExportMapMyRun);
		_bExportMapMyRun.setOnClickListener(this);

		_iExportRunKeeper = (ImageView)rootView.findViewById(R.id.iExportRunKeeperCheck);
		_iExportRunKeeper.setVisibility(View.GONE);
		_bExportRunKeeper = (Button)rootView.findViewById(R.id.bExportRunKeeper);
		_bExportRunKeeper.setOnClickListener(this);

		_iExportStrava = (ImageView)rootView.findViewById(R.id.iExportStravaCheck);
		_iExportStrava.setVisibility(View.GONE);
		_bExportStrava = (Button)rootView.findViewById(R.id.bExportStrava);
		_bExportStrava.setOnClickListener(this);

		_iExportDropbox = (ImageView)rootView.findViewById(R.id.iExportDropboxCheck);
		_iExportDropbox.setVisibility(View.GONE);
		_bExportDropbox = (Button)rootView.findViewById(R.id.bExportDropbox);
		_bExportDropbox.setOnClickListener(this);

		_bExportEmail = (Button)rootView.findViewById(R.id.bExportEmail);
		_bExportEmail.setOnClickListener(this);

		// Applies a label stored by an earlier setDistanceUnits call, because the text views were
		// still null at that point.
		setDistanceUnits(_distanceUnits);

		return rootView;
	}

	/**
	 * Shows the check mark beside each export service whose flag is true and hides the rest; the
	 * views must already exist.
	 */
	public void setExportCheck(boolean mmr, boolean rk, boolean strava, boolean dropbox)
	{
		_iExportMapMyRun.setVisibility(mmr ? View.VISIBLE : View.GONE);
		_iExportRunKeeper.setVisibility(rk ? View.VISIBLE : View.GONE);
		_iExportStrava.setVisibility(strava ? View.VISIBLE : View.GONE);
		_iExportDropbox.setVisibility(dropbox ? View.VISIBLE : View.GONE);
	}

	/**
	 * True once onCreateView has assigned the views; the setters use them without null checks, so
	 * callers should wait for this.
	 */
	public boolean isReady()
	{
		if (_tvDuration == null)
			return false;
		else
			return true;
	}

	public void showExportButton()
	{
		// Posts to the UI thread, so it can be called from a background thread; _activity must
		// already be set by onCreateView.
		_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				_llExportWrapper.setVisibility(View.VISIBLE);
			}
		});
	}

	public void setText(MainServiceData msd)
	{
		// getDurationSeconds returns this stored value, whereas getDurationSecondsInt parses the
		// label set on the next line.
		_durationSeconds = msd.globalDurationSeconds;
		_tvDuration.setText(msd.globalDuration);
		_tvDistance.setText(msd.globalDistance);
		_tvImpact.setText(msd.globalImpact);
		_tvSteps.setText(msd.globalStepCount);
		_tvCadence.setText(msd.globalCadence);
		_tvPace.setText(msd.globalPace);
	}

	public void setNotesText(String notes)
	{
		// Null or empty notes leave the notes view as it was, including its visibility.
		if (notes != null && !notes.equals(""))
		{
			_tvNotes.setVisibility(View.VISIBLE);
			_tvNotes.setText(notes);
		}
	}

	public void setDistanceUnits(String distanceUnits)
	{
		_distanceUnits = distanceUnits;
		// Before onCreateView the views are null, so only the field is updated here.
		if (_tvDistanceUnits != null)
		{
			_tvDistanceUnits.setText(_distanceUnits);
			_tvPaceDistanceUnits.setText(_distanceUnits);
		}
	}

	public String getDuration()
	{
		return _tvDuration.getText().toString();
	}

	public int getDurationSecondsInt()
	{
		int hours, minutes, seconds;

		// Expects H:MM:SS text, so "1:02:03" gives 3600 + 120 + 3 = 3723. Text with fewer than
		// three colon-separated parts, or with non-digit parts, throws.
		String[] da = _tvDuration.getText().toString().split(":");
		hours = Integer.parseInt(da[0]);
		minutes = Integer.parseInt(da[1]);
		seconds = Integer.parseInt(da[2]);
		return (hours * 3600) + (minutes * 60) + seconds;
	}

	public String getImpact()
	{
		return _tvImpact.getText().toString();
	}

	public int getImpactInteger()
	{
		return Integer.parseInt(_tvImpact.getText().toString());
	}

	public String getSteps()
	{
		return _tvSteps.getText().toString();
	}

	public int getStepsInteger()
	{
		return Integer.parseInt(_tvSteps.getText().toString());
	}

	public String getCadence()
	{
		return _tvCadence.getText().toString();
	}

	public int getCadenceInteger()
	{
		return Integer.parseInt(_tvCadence.getText().toString());
	}

	public String getDistance()
	{
		return _tvDistance.getText().toString();
	}

	public float getDistanceMetersFloat()
	{
		String d = _tvDistance.getText().toString();
		// Accepts a comma as the decimal separator, so "2,5" parses as 2.5.
		d = d.replace(",", ".");

		float dd = Float.parseFloat(d);
		// Miles convert at 1609.34 m each, so 2.5 mi gives 4023.35 m; otherwise 2.5 km gives 2500
		// m.
		if (_units.equals("mi"))
			dd *= 1609.34f;
		else
			dd *= 1000;
		return dd;
	}

	public String getPace()
	{
		return _tvPace.getText().toString();
	}

	public float getSpeedMetersPerSecondFloat()
	{
		float m = getDistanceMetersFloat();
		float s = getDurationSecondsInt();
		// A zero duration returns 0 instead of dividing. For example, 4023.35 m over 3723 s gives
		// about 1.08 m/s.
		if (s > 0)
		{
			return m / s;
		} else
		{
			return 0;
		}
	}

	public int getDurationSeconds()
	{
		return _durationSeconds;
	}

	/**
	 * Maps each export button to its export code on the host; the cast throws if the host is not a
	 * RunDetailsActivity.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == _bExportMapMyRun)
		{
			((RunDetailsActivity)_activity).doExport(RunDetailsActivity.EXPORT_MAPMYFITNESS);
		} else if (v == _bExportRunKeeper)
		{
			((RunDetailsActivity)_activity).doExport(RunDetailsActivity.EXPORT_RUNKEEPER);
		} else if (v == _bExportStrava)
		{
			((RunDetailsActivity)_activity).doExport(RunDetailsActivity.EXPORT_STRAVA);
		} else if (v == _bExportDropbox)
		{
			((RunDetailsActivity)_activity).doExport(RunDetailsActivity.EXPORT_DROPBOX);
		} else if (v == _bExportEmail)
		{
			((RunDetailsActivity)_activity).doExport(RunDetailsActivity.EXPORT_EMAIL);
		}
	}

}
