/*
 * Shows a run's splits as rows of a table inside a scroll view. onCreateView inflates the layout
 * and keeps the table; isReady reports whether that has happened yet. createSplits fills the table
 * from a RunData, drawing the first row with vertical text, while addSplitRow appends a single row
 * and scrolls to the bottom. Every data row is followed by a separator row, so the table holds two
 * children per split.
 */
package com.alroza.runsafe;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.alroza.runsafe.history.RunData;
import com.alroza.runsafe.history.SplitData;

import java.util.List;

public class SplitsFragment extends Fragment {
	private LinearLayout _llSplits;
	private TableLayout _tlSplits;
	private ScrollView _svSplits;

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate( R.layout.splits_v2, container, false);

		_tlSplits = (TableLayout) rootView.findViewById( R.id.tSplits );
		_llSplits = (LinearLayout) rootView.findViewById( R.id.llSplits );
		_svSplits = (ScrollView) rootView.findViewById( R.id.svSplits );

		return rootView;
	}
	
	/**
	 * The table exists only after onCreateView. Before that, createSplits, addSplitRow and getRow
	 * would use a null table, while reset and getRowCount check for it.
	 */
	public boolean isReady() {
		return ( _tlSplits != null );
	}
	
	/**
	 * Rows are appended to whatever the table already holds; call reset first to rebuild it.
	 */
	public void createSplits( RunData rd, Context c ) {
		List<SplitData> splits = rd.getSplits();
		// Only the first row is drawn rotated
		boolean first = true;
		
		for( int i=0; i < splits.size(); i++ ){
			SplitData sd = splits.get( i );
			addSplitRowLocal( sd.getDuration(), sd.getImpact(), sd.getSteps(), sd.getCadence(), sd.getDistance(), sd.getPace(),
					_tlSplits, c, first );
			first = false;
		}
	}
	
	public void addSplitRow( String duration, String impact, String stepCount, String cadence, String distance, String pace, boolean rotate, Context c ) {
		addSplitRowLocal( duration, impact, stepCount, cadence, distance, pace, _tlSplits, c, rotate );
		// post defers the scroll until after the next layout, so the new row's height is counted
		// and the view reaches the real bottom.
		_svSplits.post( new Runnable() {
			public void run() {
				_svSplits.fullScroll( View.FOCUS_DOWN );
			}
		});
	}
	
	public void reset() {
		if( _tlSplits != null ) {
			_tlSplits.removeAllViews();
		}
	}
	
	/**
	 * Separator rows are counted as well, so 3 splits give 6.
	 */
	public int getRowCount() {
		if( _tlSplits != null ) {
			return _tlSplits.getChildCount();
		}
		return 0;
	}
	
	/**
	 * Data rows sit at even indexes and separators at odd ones. Both are TableRow objects, so the
	 * cast holds for any valid index.
	 */
	public TableRow getRow( int i ) {
		return (TableRow) _tlSplits.getChildAt( i );
	}
	
	public TableLayout getTable() {
		return _tlSplits;
	}
	
	
	private static final void addSplitRowLocal( String sDuration, String sImpact, String sStepCount, String sCadence, String sDistance, String sPace,
			TableLayout tSplits, Context c, boolean rotate ) {
		// One TypedValue is reused for all three lookups, so each colour is read right after its
		// resolve, before the next call overwrites it.
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = c.getTheme();
		theme.resolveAttribute( R.attr.colorFrameworkForegroundDim, typedValue, true );
		int colorDim = typedValue.data;
		theme.resolveAttribute( R.attr.colorContentForeground, typedValue, true );
		int color = typedValue.data;
		theme.resolveAttribute( R.attr.colorContentForegroundHighlight, typedValue, true );
		int colorHighlight = typedValue.data;
		
		TableRow tr = new TableRow(c);
		tr.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ));

		// Cells are added in the order duration, distance, pace, steps, cadence and impact, which
		// differs from the parameter order.
		addCell( sDuration, colorDim, rotate, tr, c );
		addCell( sDistance, colorHighlight, rotate, tr, c );
		addCell( sPace, colorHighlight, rotate, tr, c );
		addCell( sStepCount, color, rotate, tr, c );
		addCell( sCadence, color, rotate, tr, c );
		addCell( sImpact, color, rotate, tr, c );

		tSplits.addView( tr );

		// Separator line below the row
		TableRow tr_line = new TableRow( c );
		tr_line.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ));
		tr_line.setBackgroundResource( R.drawable.split_row_line );
		tSplits.addView( tr_line );
	}

	/**
	 * Rotated cells are VerticalTextViews aligned bottom-right; plain cells are aligned
	 * top-centre. Both use weight 1.0, so the six columns share the row width equally, and the
	 * padding is in pixels.
	 */
	private static final void addCell( String text, int color, boolean rotate, TableRow tr, Context c ) {
		if( rotate ) {
			VerticalTextView tv = new VerticalTextView(c);
			tv.setLayoutParams( new TableRow.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f ));
			tv.setPadding( 7, 2, 7, 2 );
			tv.setGravity( Gravity.BOTTOM | Gravity.RIGHT );
			tv.setText( text );
			tv.setTextColor( color );
			tr.addView( tv );
		} else {
			TextView tv = new TextView(c);
			tv.setLayoutParams( new TableRow.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f ));
			tv.setPadding( 7, 2, 7, 2 );
			tv.setGravity( Gravity.TOP | Gravity.CENTER_HORIZONTAL );
			tv.setText( text );
			tv.setTextColor( color );
			tr.addView( tv );
		}
	}
}
