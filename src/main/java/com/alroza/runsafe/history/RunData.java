/*
 * Holds one recorded run: its start time, a SplitData of totals, and an ordered list of per-split
 * SplitData, plus step and GPS lists that are kept but never written out. getRunString and the
 * String constructor are inverses. getRunString writes the run as one line, with ";" between a
 * version tag, the start time in milliseconds, the totals and each split, and parsing that line
 * rebuilds the same fields. The other methods format the date and the elapsed time, and build
 * list-row views either from an inflated layout or entirely in code, reading the totals through
 * the same getters.
 */
package com.alroza.runsafe.history;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alroza.runsafe.App;
import com.alroza.runsafe.R;
import com.alroza.runsafe.service.GPSSegmentData;
import com.alroza.runsafe.service.SVDAnalyzerResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RunData {
    /**
     * Separates the top-level fields of a run line. It must differ from SplitData's own "!"
     * delimiter, so that whole splits are cut out first.
     */
    private static final String DELIMITER = ";";
    private static final int VERSION = 1;

    private Date _runDate;
    private SplitData _runStats;
    /**
     * Set to 0 for lines without a version tag, whose splits SplitData parses with commas and
     * without distance or pace.
     */
    private int _version;
    private List<SplitData> _splits = new ArrayList<SplitData>();
    private List<SVDAnalyzerResult> _stepList;
    private List<GPSSegmentData> _gpsList;



    /**
     * Starts with no splits; they are added one by one through addSplit, in run order.
     */
    public RunData(SplitData totals, Date d) {

        this._runStats = totals;

        this._runDate = d;
    }

    /**
     * Example: "version1;<ms>;<totals>;<s1>;<s2>" is read from index 1, so index 1 is the time, 2
     * the totals, and 3 onward become two splits. A line without the tag is read from index 0 as
     * version 0. A non-numeric time throws NumberFormatException, and fewer than two fields after
     * the tag throws ArrayIndexOutOfBoundsException.
     */
    public RunData(String line) {
        String[] fields = line.split(DELIMITER);
        int fieldsIndex;
        if (fields[0].equals(String.format("version%d", VERSION))) {
            _version = VERSION;
            fieldsIndex = 1;
        } else {
            _version = 0;
            fieldsIndex = 0;
        }
        _runDate = new Date(Long.parseLong(fields[fieldsIndex]));
        _runStats = new SplitData(fields[fieldsIndex + 1], _version);
        for (int i = fieldsIndex + 2; i < fields.length; i++)
            _splits.add(new SplitData(fields[i], _version));
    }

    public void addSplit(SplitData sd) {
        _splits.add(sd);
    }

    /**
     * Only stored: getRunString writes neither the step list nor the GPS list, so both are lost
     * when a run is written out and read back.
     */
    public void addStepList(List<SVDAnalyzerResult> stepList) {
        this._stepList = stepList;
    }
    public void addGPSList(List<GPSSegmentData> gpsList) {
        this._gpsList = gpsList;
    }

    public String getRunString() {
        String runString = "";
        // Always writes the current version tag, so a run read from a version 0 line is written
        // back in the version 1 form, with the blank distance and pace included.
        runString = String.format("version%d%s", VERSION, DELIMITER);

        runString += String.format("%d", _runDate.getTime()) + DELIMITER;
        runString += _runStats.getSplitString();

        // Splits are appended in list order, each preceded by ";", and the parser restores that
        // same order.
        for (SplitData sd : _splits) {
            runString += DELIMITER;
            runString += sd.getSplitString();
        }
        return runString;
    }

    public String getDuration() {
        return _runStats.getDuration();
    }

    public String getSteps() {
        return _runStats.getSteps();
    }

    public String getCadence() {
        return _runStats.getCadence();
    }

    public String getImpact() {
        return _runStats.getImpact();
    }

    public String getDistance() {
        return _runStats.getDistance();
    }

    public String getPace() {
        return _runStats.getPace();
    }

    /**
     * Returns the live list, so a caller's changes affect what getRunString writes.
     */
    public List<SplitData> getSplits() {
        return _splits;
    }

    public String getDateString() {
        // Formats as a short date and time in the device's default locale.
        java.text.DateFormat dateFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT);
        String dateString = dateFormat.format(_runDate);

        return dateString;

    }

    /**
     * Picks minutes under an hour, hours under a day, and days otherwise, truncating by integer
     * division: 59 minutes gives "59m", 90 minutes (5,400,000 ms) gives "1h", and 30 hours gives
     * "1d".
     */
    public String getDeltaString() {
        long msPerMin = 60 * 1000;
        long msPerHour = msPerMin * 60;
        long msPerDay = msPerHour * 24;
        long delta;

        delta = new Date().getTime() - _runDate.getTime();

        String deltaString;
        if (delta < msPerHour)
            deltaString = String.format("%dm", delta / msPerMin);
        else if (delta < msPerDay)
            deltaString = String.format("%dh", delta / msPerHour);
        else
            deltaString = String.format("%dd", delta / msPerDay);

        return deltaString;

    }

    public Date getDate() {
        return _runDate;
    }

    // getAllRunsView - Returns a LinearLayout view for the ScrollView All Runs History.
    public LinearLayout getAllRunsView(android.content.Context context, Activity activity, String notesText) {

        LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.history_list_item,null,false);

        // The context must implement View.OnClickListener because it becomes the row's click
        // listener; otherwise the cast throws ClassCastException.
        ll.setOnClickListener((android.view.View.OnClickListener)context);

        // The thumbnail file is named after the run's start time in milliseconds, which ties it to
        // this run.
        String fileName = String.format( "%d.png", _runDate.getTime());
        File file = new File(((App)activity.getApplication()).getRunziDetailsPath(), fileName);


        // Without a saved thumbnail, the image view keeps whatever the layout gives it.
        if (file.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            ImageView myImage = (ImageView) ll.findViewById(R.id.hliThumbNailImage);
            myImage.setImageBitmap(myBitmap);

        }

        TextView tv = (TextView)ll.findViewById(R.id.hliDate);
        tv.setText(getDateString());

        tv = (TextView)ll.findViewById(R.id.hliAgo);
        tv.setText( getDeltaString() );

        tv = (TextView)ll.findViewById(R.id.hliDuration);
        tv.setText(_runStats.getDuration());

        tv = (TextView)ll.findViewById(R.id.hliSteps);
        tv.setText(_runStats.getSteps());

        tv = (TextView)ll.findViewById(R.id.hliCadence);
        tv.setText(_runStats.getCadence());


        tv = (TextView)ll.findViewById(R.id.hliImpact);
        tv.setText(_runStats.getImpact());

        tv = (TextView)ll.findViewById(R.id.hliDistance);
        tv.setText(_runStats.getDistance());

        tv = (TextView)ll.findViewById(R.id.hliPace);
        tv.setText(_runStats.getPace());


        tv = (TextView)ll.findViewById(R.id.hliNotes);
        tv.setText(notesText);


        return ll;
    }

    // getAllRunsView - Returns a LinearLayout view for the ScrollView All Runs History.
    public LinearLayout getAllRunsView(android.content.Context context) {
        // Builds the same summary as the inflated version but entirely in code, following the tree
        // sketched below, with no thumbnail or notes. The context must implement
        // View.OnClickListener and must provide the theme attributes resolved here.
        LinearLayout topLL;
        View.OnClickListener clickListener = (android.view.View.OnClickListener)context;

        TypedValue typedValue = new TypedValue ();
        Resources.Theme theme = context.getTheme ();
        theme.resolveAttribute (R.attr.colorFrameworkForeground, typedValue, true);
        int color_frameworkForeground = typedValue.data;
        theme.resolveAttribute (R.attr.colorFrameworkForegroundDim, typedValue, true);
        int color_frameworkForegroundDim = typedValue.data;
        theme.resolveAttribute (R.attr.colorContentForeground, typedValue, true);
        int color_contentForeground = typedValue.data;
        theme.resolveAttribute (R.attr.colorContentForegroundHighlight, typedValue, true);
        int color_contentForegroundHighlight = typedValue.data;

        // Density converts dp to pixels: at 2.0, the 5 dp margins become 10 px and the 10 dp
        // margins 20 px, and the int cast truncates fractions.
        float scale = context.getResources().getDisplayMetrics().density;

        int marginLR = (int) (5 * scale);  // Left and Right margin
        int marginTB = (int) (10 * scale); // Top and Bottom margin
        int paddingLR = (int)(5 * scale);
        int paddingTB = (int)(5 * scale);

        /*
        topLL          LinearLayout
                ll     LinearLayout [Date | Ago]
                boxLL  LinearLayout Vertical
                   ll      Horizontal LinearLayout [Duration | Cadence | Impact] headers
                   ll      Horizontal LinearLayout [Duration | Cadence | Impact] values
                   ll      Horizontal LinearLayout [Distance | Pace | Steps] headers
                   ll      Horizontal LinearLayout [Distance | Pace | Steps] values

         */


        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        topParams.setMargins(marginLR, marginTB, marginLR, marginTB);
        topLL = new LinearLayout(context);
        topLL.setLayoutParams(topParams);
        topLL.setOrientation(LinearLayout.VERTICAL);
        topLL.setClickable(true);
        topLL.setOnClickListener(clickListener);
        topLL.setLongClickable(true);




        // Create a horizontal linear layout to hold the date and date delta (mm/dd/yy hh:mm    2m)
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(marginLR, 0, marginLR, 0);
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(params);

        // Date/Time label textView (size=Normal, style:Bold)
        final TextView t1 = getAllRunsTextView(context, getDateString(), color_frameworkForeground, 1.0f, false);
        t1.setTextSize(TypedValue.COMPLEX_UNIT_PX, t1.getTextSize() * 1.0f);
        t1.setTypeface(null, Typeface.BOLD);
        // A weight of 100 against the delta's weight of 1 gives nearly all spare width to the
        // date, which pushes the delta to the right edge.
        t1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 100));
        t1.setGravity(Gravity.LEFT);

        // Last Run label textView (size=small, style:Bold, ex: 1m, 1h, etc.)
        final TextView t2 = getAllRunsTextView(context, getDeltaString(), color_frameworkForeground, 1.0f, false);
        // The delta is drawn at 80% of the base text size.
        t2.setTextSize(TypedValue.COMPLEX_UNIT_PX, t2.getTextSize() * 0.8f);
        t2.setTypeface(null, Typeface.BOLD);
        t2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Add Date and Date Delta text views to the horizontal linear layout
        ll.addView(t1);
        ll.addView(t2);
        // Add the horizontal linear layout to the top linear layout
        topLL.addView(ll);

        // Holds four rows, alternating header and value rows, so each value sits under its label
        // in the same column.
        LinearLayout boxLL = new LinearLayout(context);
        boxLL.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        boxLL.setOrientation(LinearLayout.VERTICAL);
        boxLL.setGravity(Gravity.CENTER_HORIZONTAL);
        boxLL.setBackgroundColor(000000);
        boxLL.setPadding(paddingLR,paddingTB, paddingLR, paddingTB) ;

        // header row textViews: Duration, Cadence, and Impact  OR  Distance, pace, and Steps
        // data row textViews: "19:14" "131"" "3.8 mm"   OR    "1.92 miles "8:34" "2130"
        float size_headers = .75f;
        float size_data = 1.7f;
        int color_headers = color_frameworkForegroundDim;


        //Line 1
        ll = getAllRunsLinearLayout(context);
        // Each row is a fresh horizontal layout; only the ll variable is reused.
        ll.addView(getAllRunsTextView(context, "Duration", color_headers, size_headers, false));
        ll.addView(getAllRunsTextView(context, "Cadence", color_headers, size_headers, false));
        ll.addView(getAllRunsTextView(context, "Impact", color_headers, size_headers, false));
        boxLL.addView(ll);

        //Line 2
        ll = getAllRunsLinearLayout(context);
        // Duration values use the dim framework colour, while cadence and impact use the highlight
        // colour.
        ll.addView(getAllRunsTextView(context, _runStats.getDuration(), color_frameworkForegroundDim, size_data, true));
        ll.addView(getAllRunsTextView(context, _runStats.getCadence(), color_contentForegroundHighlight, size_data, true));
        ll.addView(getAllRunsTextView(context, _runStats.getImpact(), color_contentForegroundHighlight, size_data, true));
        boxLL.addView(ll);

        //Line 3
        ll = getAllRunsLinearLayout(context);
        ll.addView(getAllRunsTextView(context, "Distance", color_headers, size_headers, false));
        ll.addView(getAllRunsTextView(context, "Pace", color_headers, size_headers, false));
        ll.addView(getAllRunsTextView(context, "Steps", color_headers, size_headers, false));
        boxLL.addView(ll);

        //Line 4
        ll = getAllRunsLinearLayout(context);
        ll.addView(getAllRunsTextView(context, _runStats.getDistance(), color_contentForeground, size_data, true));
        ll.addView(getAllRunsTextView(context, _runStats.getPace(), color_contentForeground, size_data, true));
        ll.addView(getAllRunsTextView(context, _runStats.getSteps(), color_contentForeground, size_data, true));
        boxLL.addView(ll);

        // Add the inner box layout to the outer linear layout
        topLL.addView(boxLL);

        return topLL;
    }

    /**
     * Each cell gets weight 1 inside a match-parent row, so three cells split the row evenly. Text
     * is right-aligned and scaled from the TextView's default pixel size; for example, 1.7 turns a
     * 14 px default into 23.8 px.
     */
    private TextView getAllRunsTextView(Context context, String text, int color_data, float scale, boolean indent) {

        TextView tv;
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.weight = 1;
        if (indent)
            params1.setMargins(0, 0, 0, 0);
        else
            params1.setMargins(0, 0, 0, 0);

        tv = new TextView(context);
        tv.setLayoutParams(params1);
        tv.setGravity(Gravity.RIGHT);
        tv.setTextColor(color_data);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * scale);
        return tv;

    }

    /**
     * Rows match the parent's width and wrap their height, so the cell weights divide the full
     * width.
     */
    private LinearLayout getAllRunsLinearLayout(Context context) {


        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return ll;
    }


}
