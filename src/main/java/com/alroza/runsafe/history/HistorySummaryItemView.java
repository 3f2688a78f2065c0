/*
 * Shows one summary figure: a title, a value, its units, the previous value, and a coloured series
 * indicator. The layout constructor reads these from XML attributes, inflates the item layout,
 * resolves two theme colours for the indicator, and then applies the text and series. Hosts can
 * call setText and setSeries again afterwards. The view is long-clickable.
 */
package com.alroza.runsafe.history;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alroza.runsafe.R;

public class HistorySummaryItemView extends LinearLayout {
    private FrameLayout _seriesIndicator;
    private int[] _color = new int[2];

    /*
        Constructor for using this class in layouts
    */
    public HistorySummaryItemView(Context context, AttributeSet attrs ) {
        super(context, attrs);

        // A missing series reads as 0, which hides the indicator.
        TypedArray tArr = context.obtainStyledAttributes(attrs, R.styleable.HistorySummaryItemView, 0, 0);
        String title    = tArr.getString(R.styleable.HistorySummaryItemView_title);
        String data     = tArr.getString(R.styleable.HistorySummaryItemView_data);
        String units    = tArr.getString(R.styleable.HistorySummaryItemView_units);
        String dataPrev = tArr.getString(R.styleable.HistorySummaryItemView_dataPrevious);
        int series      = tArr.getInt(R.styleable.HistorySummaryItemView_series, 0);

        tArr.recycle();

        this.setLongClickable(true);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.history_summary_item3, this,true);
        _seriesIndicator = (FrameLayout)findViewById(R.id.hsiSeriesIndicator);
        // Stays hidden until setSeries picks a valid series.
        _seriesIndicator.setVisibility(View.INVISIBLE);


        TypedValue typedValue = new TypedValue ();
        Resources.Theme theme = context.getTheme ();
        // Resolved before setSeries is called below, since setSeries reads _color.
        theme.resolveAttribute (R.attr.colorContentForegroundHighlight, typedValue, true);
        _color[0] = typedValue.data;
        theme.resolveAttribute (R.attr.colorFrameworkForegroundDimDim, typedValue, true);
        _color[1] = typedValue.data;


        setText(title, data, units, dataPrev);
        setSeries( series );

    }

    /**
     * A null argument leaves that TextView's current text unchanged, so callers can update single
     * fields. The string "NaN" in either value field is shown as "---".
     */
    public void setText(String title, String data, String units, String dataPrevious) {
        TextView tv;

        if (title != null) {
            tv = (TextView) findViewById(R.id.hsiTitle);
            tv.setText(title);
        }
        if (data != null) {
            if (data.equals("NaN"))
                data = "---";

            tv = (TextView)findViewById(R.id.hsiData);
            tv.setText(data);
        }
        if (units != null) {
            tv = (TextView)findViewById(R.id.hsiUnits);
            tv.setText(units);
        }
        if (dataPrevious != null) {
            if (dataPrevious.equals("NaN"))
                dataPrevious = "---";

            tv = (TextView)findViewById(R.id.hsiDataPrevious);
            tv.setText(dataPrevious);
        }

    }

    public void setSeries(int series) {
        // Series is 1-based: 1 uses the highlight colour and 2 the dim colour, and any other value
        // hides the indicator.
        if (  series <= _color.length && series > 0 ) {
            _seriesIndicator.setVisibility(View.VISIBLE);
            _seriesIndicator.setBackgroundColor(_color[series - 1]);
        } else {
            _seriesIndicator.setVisibility(View.INVISIBLE);

        }
    }

}
