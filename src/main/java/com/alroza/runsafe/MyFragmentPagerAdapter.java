/*
 * Supplies the pages of a run-detail pager: totals and splits always, then post-run analysis and
 * the map when their flags are set. Titles and fragments follow the same position rules, and
 * removeMap drops the map page and tells the pager to refresh.
 */
package com.alroza.runsafe;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.Locale;

public class MyFragmentPagerAdapter extends FragmentPagerAdapter
{
	private final StatsFragment _statsFragment;
	private final SplitsFragment _splitsFragment;
	private final AnalysisFragment _analysisFragment;
	private final MapFragmentView _mapFragment;
	/**
	 * Not final because removeMap clears it.
	 */
	private boolean _showMap;
	private boolean _showAnalysis;
	
	public MyFragmentPagerAdapter(FragmentManager fm, StatsFragment statsFragment, SplitsFragment splitsFragment, AnalysisFragment analysisFragment, MapFragmentView mapFragment, boolean showMap, boolean showAnalysis)
	{
		super(fm);
		_statsFragment = statsFragment;
		_splitsFragment = splitsFragment;
		_analysisFragment = analysisFragment;
		_mapFragment = mapFragment;
		_showMap = showMap;
		_showAnalysis = showAnalysis;
	}

	@Override
	public int getCount()
	{
		int extraCount = 0;
		
		if (_showMap) extraCount++;
		
		if (_showAnalysis) extraCount++;
		
		// Example: map on and analysis off gives 3 pages with the map at position 2; both on gives
		// 4 pages with the map at position 3.
		return 2 + extraCount;
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		Locale l = Locale.getDefault();
		
		switch (position)
		{
		case 0:
			return "Totals";
		case 1:
			return "Splits";
		case 2:
			return _showAnalysis ? "Post-Run\nAnalysis" : "Map";
		case 3:
			return "Map";
		}
		
		return "";
	}
	
	@Override
	public Fragment getItem(int position)
	{
		Fragment fragment = null;
		
		switch (position)
		{
		case 0:
			fragment = _statsFragment;
			break;
		case 1:
			fragment = _splitsFragment;
			break;
		case 2:
			// Position 2 is analysis when that page is shown, otherwise the map, matching
			// getPageTitle.
			fragment = _showAnalysis ? _analysisFragment : _mapFragment;
			break;
		case 3:
			fragment = _mapFragment;
			break;
		default:
			// Positions past 3 get a newly made SplitsFragment rather than null.
			fragment = new SplitsFragment();
		}
		
		return fragment;
	}
	
	/**
	 * Only getCount changes here. The map always sits at the last position, so dropping the count
	 * by one is what removes it from the pager; the call does nothing new if the map was already
	 * off.
	 */
	public void removeMap()
	{
		_showMap = false;
		notifyDataSetChanged();
	}
}
