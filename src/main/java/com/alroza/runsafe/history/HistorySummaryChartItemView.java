/*
 * Draws one bar of a summary chart. The bar has a label, a fill bar and an empty bar whose layout
 * weights split the height, a selection marker, and a margin wrapper. Both constructors go through
 * init, which resolves two theme colours, inflates the item layout into this view, looks up the
 * child bars and then applies the starting values through setAll. After that the host can change
 * the text, height, series colour, selection and spacing, and can store an index for its own use.
 */
package com.alroza.runsafe.history;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alroza.runsafe.R;

public class HistorySummaryChartItemView extends LinearLayout {
    private LinearLayout _llFillBar;
    private LinearLayout _llEmptyBar;
    private LinearLayout _llSelectedBar;
    private LinearLayout _llMarginWrapper;
    private int _index;
    private int[] _color = new int[2];


    public HistorySummaryChartItemView(Context context, AttributeSet attrs ) { // HistorySummaryChartItemView Constructor used by layout
        super(context, attrs);


        TypedArray tArr = context.obtainStyledAttributes(attrs, R.styleable.HistorySummaryChartItemView, 0, 0);
        String text     = tArr.getString(R.styleable.HistorySummaryChartItemView_text);
        float barHeight = tArr.getFloat(R.styleable.HistorySummaryChartItemView_barHeight, 0);
        boolean selected= tArr.getBoolean(R.styleable.HistorySummaryChartItemView_selected, false);
        int series      = tArr.getInteger(R.styleable.HistorySummaryChartItemView_series, 0);


        // The TypedArray must be recycled once its values have been read out.
        tArr.recycle();

        init( context, text, barHeight, selected, series);

    }

    public HistorySummaryChartItemView(Context context, String text, float barHeight, boolean selected, int series) { // HistorySummaryChartItemView Constructor used in code
        super(context);
        init( context, text, barHeight, selected, series);
    }

    private void init(Context context, String text, float barHeight, boolean selected, int series) {

        // _color[0] and _color[1] become the colours for series 1 and 2, which setSeries uses.
        TypedValue typedValue = new TypedValue ();
        Resources.Theme theme = context.getTheme ();
        theme.resolveAttribute (R.attr.colorContentForeground, typedValue, true);
        _color[0] = typedValue.data;
        theme.resolveAttribute (R.attr.colorFrameworkForegroundDimDim, typedValue, true);
        _color[1] = typedValue.data;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated children directly to this view, so the findViewById calls below
        // find them on this.
        inflater.inflate(R.layout.history_summary_chart_item, this,true);

        _llFillBar = (LinearLayout) findViewById(R.id.hsciFillBar);
        _llEmptyBar = (LinearLayout) findViewById(R.id.hsciEmptyBar);
        _llSelectedBar = (LinearLayout) findViewById(R.id.hsciSelectedBar);
        _llMarginWrapper = (LinearLayout) findViewById(R.id.hsciMarginWrapper);

        if (isInEditMode()) {
            // Nothing special is set up for the layout editor
        }

        // Must run after the lookups above, since every setter touches those child views.
        setAll( text, barHeight, selected, series);
    }

    public void setAll( String text, float barHeight, boolean selected, int series ) {
        setText(text);
        setBarHeight(barHeight);
        setSeries(series);
        setSelected(selected);
    }

    /*
         The host can call any of the following to affect the ui display.
    */

    public void setText(String text) {
        TextView tv = (TextView)findViewById(R.id.hsciRowText);
        tv.setText(text);
    }

    /**
     * The fill and empty bars share the height by weight: 0.3 gives fill 0.3 and empty 0.7.
     * Anything under 0.01, including 0 or a negative value, becomes 0.01 with empty 0.99. Only the
     * lower end is clamped.
     */
    public void setBarHeight(float barHeight) {
        if ( barHeight < 0.01f)
            barHeight = 0.01f;
        LinearLayout.LayoutParams paramFill = (LinearLayout.LayoutParams)_llFillBar.getLayoutParams();
        LinearLayout.LayoutParams paramEmpty = (LinearLayout.LayoutParams)_llEmptyBar.getLayoutParams();
        paramFill.weight = barHeight;
        paramEmpty.weight = 1.0f - barHeight;
        _llFillBar.requestLayout();
    }

    public void setSeries(int series) {
        // Series is 1-based: 1 picks _color[0] and 2 picks _color[1], while 0, negatives and
        // values above 2 fall back to dark grey.
        if (  series <= _color.length && series > 0 )
            _llFillBar.setBackgroundColor(_color[series-1]);
        else
            _llFillBar.setBackgroundColor(Color.rgb(25,25,25));

    }

    @Override
    public void setSelected(boolean selected) {
        // INVISIBLE rather than GONE keeps the marker's space, so the bar does not shift when the
        // selection changes.
        if ( selected )
            _llSelectedBar.setVisibility(View.VISIBLE);
        else
            _llSelectedBar.setVisibility(View.INVISIBLE);

    }

    /*
        The host can call any of the following to affect the layout.
     */

    public void setBarSpace( int space ) {
        // The space goes on the left and right, and the bottom margin is fixed at 3 px.
        LinearLayout.LayoutParams paramMargin = (LinearLayout.LayoutParams)_llMarginWrapper.getLayoutParams();
        paramMargin.setMargins( space,0,space,3);
    }

    /**
     * The index is only stored here, so the host can tell which bar it is later.
     */
    public void setIndex( int index )   { _index = index; }
    public int getIndex()               { return _index; }

}
