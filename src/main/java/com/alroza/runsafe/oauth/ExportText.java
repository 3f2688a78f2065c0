/*
 * Formats a finished run as plain text from the values shown in a StatsFragment and the rows of a
 * SplitsFragment table. The constructor's type picks three separators once: _delim between a label
 * and its value, _sep between entries, and _end after the summary. Every builder uses them, so one
 * instance yields one consistent style. A caller joins getHeader, getSummary, getSplits and
 * getFooter as needed.
 */
package com.alroza.runsafe.oauth;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.alroza.runsafe.SplitsFragment;
import com.alroza.runsafe.StatsFragment;

/**
 * export text summary
 *
 */
public class ExportText {
	
	/**
	 * share type
	 */
	public static final int TYPE_SHARE = 0;
	
	/**
	 * export type
	 */
	public static final int TYPE_EXPORT = 1;
	
	/**
	 * note type
	 */
	public static final int TYPE_NOTE = 2;

	private final Context _context;
	private final StatsFragment _statsFragment;
	private final String _delim;
	private final String _sep;
	private final String _end;


	/**
	 * constructor
	 * @param type share type
	 * @param context context
	 * @param statsFragment stats fragment
	 */
	public ExportText(int type, Context context, StatsFragment statsFragment) {
		_context = context;
		_statsFragment = statsFragment;

		// Unknown types fall back to the same layout as TYPE_NOTE.
		switch (type) {

		case TYPE_SHARE:
			_delim = ":";
			_sep = ";";
			_end = ".";
			break;

		case TYPE_EXPORT:
			_delim = "|";
			_sep = "\n";
			_end = "\n";
			break;

		case TYPE_NOTE:
			_delim = ":";
			_sep = "\n";
			_end = "\n";
			break;

		default:
			_delim = ":";
			_sep = "\n";
			_end = "\n";
		}
	}

	/**
	 * get header text
	 * @return header
	 */
	public String getHeader() {
		return    "I ran "
				+ _statsFragment.getDistance()
				+ PreferenceManager.getDefaultSharedPreferences(_context).getString("DistanceUnits", "mi")
				+ " with #runzi ! ";
	}

	/**
	 * get summary
	 * @return summary
	 */
	public String getSummary() {
		String summaryText = "";

		// With TYPE_SHARE this builds "Duration:…;pace:…;steps:…;cadence:…;impact:…." on one line,
		// because impact takes _end instead of _sep.
		summaryText += "Duration" + _delim + _statsFragment.getDuration() + _sep;
		summaryText += "pace" + _delim + _statsFragment.getPace() + _sep;
		summaryText += "steps" + _delim + _statsFragment.getSteps() + _sep;
		summaryText += "cadence" + _delim + _statsFragment.getCadence() + _sep;
		summaryText += "impact" + _delim + _statsFragment.getImpact();

		summaryText += _end;

		return summaryText;
	}

	/**
	 * get splits
	 * @param splits splits fragment
	 * @return splits text
	 */
	public String getSplits(SplitsFragment splits) {
		final TableLayout tSplits = splits.getTable();
		String splitsText = "";

		splitsText += "\nSplits\n";
		splitsText += "-------------\n";

		int id = 0;
		final int rows = tSplits.getChildCount();

		for (int i = 0; i < rows; i++) {
			final TableRow row = (TableRow) tSplits.getChildAt(i);
			final int cols = row.getChildCount();

			// Rows with fewer than two cells are skipped and do not advance id. The first row with
			// data is therefore labelled "#" as the header, and the rows after it 1, 2, 3.
			if (cols > 1) {
				if (id == 0) {
					splitsText += "#";
				} else {
					splitsText += String.format("%d", id);
				}
				for (int j = 0; j < cols; j++) {
					final TextView tvCol = (TextView) row.getChildAt(j);
					splitsText += _delim + tvCol.getText();
				}

				splitsText += "\n";
				id++;
			}
		}

		return splitsText;
	}

	/**
	 * get footer
	 * @return footer
	 */
	public String getFooter() {
		return "";
	}
}
