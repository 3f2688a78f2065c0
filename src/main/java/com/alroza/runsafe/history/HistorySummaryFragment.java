/*
 * Shows a summary of past runs grouped into day, week, month or year buckets that end at the
 * current period. setData reads the two spinners and optionally saves them to shared preferences.
 * It then computes each bucket's end date and walks the runs from AllRunsData, adding each run
 * into per-bucket sum arrays. updateTable fills the text rows for the selected bucket (_offset)
 * against the bucket before it. updateChart draws one bar per bucket for the primary metric and,
 * after a long click, a second metric. Clicks on the period buttons, metric rows and bars change
 * the range, the charted metric or _offset, and then redraw.
 */
package com.alroza.runsafe.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alroza.runsafe.App;
import com.alroza.runsafe.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as its own listener for both spinners, the period buttons, the metric rows and every chart
 * bar, and tells them apart inside onClick and onLongClick.
 */
public class HistorySummaryFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener, View.OnLongClickListener {
  /**
   * Period codes stored in _period; each code is also the index of its label in PERIOD_TEXT.
   */
  private static final int PERIOD_7DAY = 0;
  private static final int PERIOD_30DAY = 1;
  private static final int PERIOD_WEEK = 2;
  private static final int PERIOD_MONTH = 3;
  private static final int PERIOD_YEAR = 4;
  private static final int PERIOD_DAY = 5;

  /**
   * The order must match the PERIOD_ codes above, because updateTable indexes this array with
   * _period to build labels such as "Last 10 Weeks".
   */
  private static final String[] PERIOD_TEXT = {"7Day", "30Day", "Week", "Month", "Year", "Day"};

  /**
   * Fraction of the largest bar that the smallest nonzero bar is stretched down to when
   * getChartData finds all values within this ratio of each other.
   */
  private static final double MIN_BAR_SIZE = 0.7;
  private int _period;
  private Date dateStart;
  private Date dateEnd;
  private Date dateStartPrevious;
  private Date dateEndPrevious;
  private Date bucketDateEnd[];

  /**
   * Per-bucket totals indexed by bucket offset, where 0 is the current period. setData reallocates
   * them with getDataCount entries on each call.
   */
  private double[] _sumDistance;
  private double[] _sumPaceDistance;
  private double[] _sumPaceDurationSeconds;
  private double[] _sumDurationSeconds;
  private double[] _sumSteps;
  private double[] _sumImpact;
  private int[] _sumCount;
  private int[] _sumCountWithDistance;
  private int[] _sumPaceCount;
  /**
   * Selected bucket, reset to 0 by setData and set from a clicked bar's index. updateTable also
   * reads _offset + 1, so it must stay below getDataCount - 1.
   */
  private int _offset;
  /**
   * Number of chart children per bar (1 or 2), used by onClick to find the selected bar among the
   * chart's children.
   */
  private int _seriesCount;

  /**
   * Keeps one more data bucket than visible bars, so the oldest bar still has a previous bucket
   * for comparison and a start date; for example, 10 bars give 11 buckets, with index 10 never
   * drawn.
   */
  private class BarCount {
    private int _barCount;
    private int _dataCount;
    protected void setBarCount(int value) {
      _barCount = value;
      _dataCount = _barCount + 1;
    }
    protected int getBarCount() {
      return _barCount;
    }
    protected int getDataCount() {
      return _dataCount;
    }
  }
  private BarCount _barCount = new BarCount();

  /**
   * Metric row drawn as chart series 1; the long-clicked row, when not null, is drawn as series 2.
   */
  private HistorySummaryItemView _hsLastClicked;
  private HistorySummaryItemView _hsLastLongClicked;
  private LinearLayout _llTop;
  private LinearLayout _llChart;
	private Spinner _sSelectBarCount;
	private Spinner _sSelectRange;
	private HistorySummaryItemView _hsDistance;
  private HistorySummaryItemView _hsPace;
	private HistorySummaryItemView _hsDuration;
  private HistorySummaryItemView _hsSteps;
  private HistorySummaryItemView _hsCadence;
  private HistorySummaryItemView _hsImpact;
  private Button _bDay;
  private Button _bWeek;
  private Button _bMonth;
  private Button _bYear;
  private LinearLayout _llDaySelect;
  private LinearLayout _llWeekSelect;
  private LinearLayout _llMonthSelect;
  private LinearLayout _llYearSelect;
  private int _buttonNoSelectColor;
  private int _buttonSelectColor;
  private int _colorFrameworkForegroundDim;

	private App _application;

  @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Every view field is assigned before setData runs at the end, because setData and the methods
    // it calls read the spinners and the item views.
    _application = (App) getActivity().getApplication();

    Context context = this.getActivity();
    // Resolves theme attributes into color ints through a shared TypedValue, which each
    // resolveAttribute call overwrites.
    TypedValue typedValue = new TypedValue();
    Resources.Theme theme = context.getTheme();
    theme.resolveAttribute(R.attr.colorContentForegroundHighlight, typedValue, true);
    _buttonSelectColor = typedValue.data;

    theme.resolveAttribute(R.attr.colorContentForegroundHighlight, typedValue, true);
    _buttonSelectColor = typedValue.data;
    theme.resolveAttribute(R.attr.colorFrameworkForegroundDim, typedValue, true);
    _colorFrameworkForegroundDim = typedValue.data;

    _llTop = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.history_summary, null);
    _llChart = (LinearLayout) _llTop.findViewById(R.id.historySummaryChart);
		_sSelectRange = (Spinner)_llTop.findViewById(R.id.hsTimePeriod);
		_sSelectRange.setOnItemSelectedListener(this);
    _sSelectBarCount = (Spinner)_llTop.findViewById(R.id.hsBarCount);
    _sSelectBarCount.setOnItemSelectedListener(this);
    _hsDistance = (HistorySummaryItemView)_llTop.findViewById(R.id.hsDistance);
    _hsPace = (HistorySummaryItemView)_llTop.findViewById(R.id.hsPace);
    _hsDuration = (HistorySummaryItemView)_llTop.findViewById(R.id.hsDuration);
    _hsSteps = (HistorySummaryItemView)_llTop.findViewById(R.id.hsSteps);
    _hsCadence = (HistorySummaryItemView)_llTop.findViewById(R.id.hsCadence);
    _hsImpact = (HistorySummaryItemView)_llTop.findViewById(R.id.hsImpact);
    _bDay = (Button)_llTop.findViewById(R.id.historySummaryButtonDay);
    _bWeek = (Button)_llTop.findViewById(R.id.historySummaryButtonWeek);
    _bMonth = (Button)_llTop.findViewById(R.id.historySummaryButtonMonth);
    _bYear = (Button)_llTop.findViewById(R.id.historySummaryButtonYear);
    _llDaySelect = (LinearLayout)_llTop.findViewById(R.id.historySummaryButtonDaySelect);
    _llWeekSelect = (LinearLayout)_llTop.findViewById(R.id.historySummaryButtonWeekSelect);
    _llMonthSelect = (LinearLayout)_llTop.findViewById(R.id.historySummaryButtonMonthSelect);
    _llYearSelect = (LinearLayout)_llTop.findViewById(R.id.historySummaryButtonYearSelect);

    // The day button's default text color is kept as the unselected button color.
    _buttonNoSelectColor = _bDay.getTextColors().getDefaultColor();

    // Clears the series marker on all six rows so that only distance starts as the primary series.
    _hsDistance.setSeries(0);
    _hsPace.setSeries(0);
    _hsDuration.setSeries(0);
    _hsSteps.setSeries(0);
    _hsCadence.setSeries(0);
    _hsImpact.setSeries(0);

    _hsLastClicked = _hsDistance;
    _hsLastClicked.setSeries(1);
    _hsLastLongClicked = null;
    _seriesCount = 1;

    _hsDistance.setOnClickListener(this);
    _hsPace.setOnClickListener(this);
    _hsDuration.setOnClickListener(this);
    _hsSteps.setOnClickListener(this);
    _hsCadence.setOnClickListener(this);
    _hsImpact.setOnClickListener(this);

    _hsDistance.setOnLongClickListener(this);
    _hsPace.setOnLongClickListener(this);
    _hsDuration.setOnLongClickListener(this);
    _hsSteps.setOnLongClickListener(this);
    _hsCadence.setOnLongClickListener(this);
    _hsImpact.setOnLongClickListener(this);

    _bDay.setOnClickListener(this);
    _bWeek.setOnClickListener(this);
    _bMonth.setOnClickListener(this);
    _bYear.setOnClickListener(this);

    // Restores the saved range; the empty default matches no spinner item, so setSpinner falls
    // back to the first entry.
    String range = _application.getSharedPreferences().getString("HistorySummaryRange", "");
    setRangeSpinner(range);

    int barCount = _application.getSharedPreferences().getInt("HistorySummaryBarCount", 10);
    setSpinner(_sSelectBarCount, String.format("%d", barCount));

    // Passes false so the first load does not write back the preferences it just read.
    setData(false);
    return _llTop;
	}

  /**
   * Selects the adapter item whose string equals value; if none matches, position 0 is selected.
   */
  private void setSpinner(Spinner spinner, String value) {
    int position = 0;

    int count = spinner.getAdapter().getCount();
    for (int i = 0; i < count; i++) {
      String s1 = (String) spinner.getAdapter().getItem(i);
      if (s1.equals(value)) {
        position = i;
        break;
      }
    }

    spinner.setSelection(position);
  }

  /**
   * Selects the range in the spinner and shows the selection strip under the matching period
   * button; "Last 30 days" and unknown ranges leave every strip hidden.
   */
  private void setRangeSpinner(String range) {
    Button bSelect = null;
    LinearLayout llSelect = null;

    setSpinner(_sSelectRange, range);

    if (range.equals("Last 7 days")) {
      bSelect = _bDay;
      llSelect = _llDaySelect;
    }
    else if (range.equals("Last 30 days")) {
      bSelect = null;
    }
    else if (range.equals("Current day to date")) {
      bSelect = _bDay;
      llSelect = _llDaySelect;
    }
    else if (range.equals("Current week to date")) {
      bSelect = _bWeek;
      llSelect = _llWeekSelect;
    }
    else if (range.equals("Previous week")) {
      bSelect = _bWeek;
      llSelect = _llWeekSelect;
    }
    else if (range.equals("Current month to date")) {
      bSelect = _bMonth;
      llSelect = _llMonthSelect;
    }
    else if (range.equals("Previous month")) {
      bSelect = _bMonth;
      llSelect = _llMonthSelect;
    }
    else if (range.equals("Current year to date")) {
      bSelect = _bYear;
      llSelect = _llYearSelect;
    }
    else if (range.equals("Previous year")) {
      bSelect = _bYear;
      llSelect = _llYearSelect;
    }

    // All four strips are hidden first, so at most one stays visible after a change.
    _llDaySelect.setVisibility(LinearLayout.INVISIBLE);
    _llWeekSelect.setVisibility(LinearLayout.INVISIBLE);
    _llMonthSelect.setVisibility(LinearLayout.INVISIBLE);
    _llYearSelect.setVisibility(LinearLayout.INVISIBLE);
    if (llSelect != null) { llSelect.setVisibility(LinearLayout.VISIBLE); }
  }

  /**
   * Adds one bar view to the chart; it starts highlighted when its bucket index equals _offset and
   * sends its clicks back to this fragment.
   */
  private void addChartItem(String label, float value, int index, int series) {
    boolean selected = false;
    if (index == _offset) { selected = true; }

    HistorySummaryChartItemView cVal = new HistorySummaryChartItemView(getActivity(), label, value, selected, series);
    // Zero width with weight 1 gives every bar an equal share of the chart width.
    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
    cVal.setLayoutParams(llp);
    cVal.setOnClickListener(this);
    cVal.setIndex(index);
    // Narrower gaps as bars get thinner: up to 10 bars get 3, up to 25 get 1, and more get none.
    if (_barCount.getBarCount() <= 10) {
      cVal.setBarSpace(3);
    }
    else if (_barCount.getBarCount() <= 25) {
      cVal.setBarSpace(1);
    }
    else {
      cVal.setBarSpace(0);
    }
    _llChart.addView(cVal);
  }

	/**
	 * Rebuilds bucket dates and all per-bucket sums from the current spinner values, then redraws
	 * the table and chart. When saveSettings is true, the choices are stored first.
	 */
	public void setData(boolean saveSettings) {
		String range = (String)_sSelectRange.getSelectedItem();
    // The bar-count spinner items must be integer strings, because parseInt throws on anything
    // else.
    _barCount.setBarCount(Integer.parseInt((String) _sSelectBarCount.getSelectedItem()));

    if (saveSettings) {
      SharedPreferences preferences = _application.getSharedPreferences();
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("HistorySummaryRange", range);
      editor.putInt("HistorySummaryBarCount", _barCount.getBarCount());
      editor.commit();
    }

    dateEnd = new Date();

    // bucketDateEnd[i] holds the last second of bucket i. Bucket i therefore runs from bucketDateEnd[i+1]
    // plus one second up to bucketDateEnd[i].
    bucketDateEnd = new Date[_barCount.getDataCount()];
    for (int i = 0; i < _barCount.getDataCount(); i++) {
      bucketDateEnd[i] = new Date();
    }

    dateEndPrevious = new Date();
    dateStart = new Date();
    dateStartPrevious = new Date();

    // Moves the calendar to 23:59:59 today so the current bucket includes every run of today.
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY,23);
    cal.set(Calendar.MINUTE,59);
    cal.set(Calendar.SECOND,59);
    dateEnd = cal.getTime();

    // These defaults apply to any range that none of the branches below matches.
    _period = PERIOD_WEEK;
    _offset = 0;

    if (range.equals("Current day to date")) {
      _period = PERIOD_DAY;

      dateEnd = cal.getTime();
      // Day buckets end at 23:59:59 on today, yesterday and so on, one per data bucket.
      for (int i = 0; i < _barCount.getDataCount(); i++) {
        bucketDateEnd[i] = cal.getTime();
        cal.add(Calendar.DATE, -1);
      }
    }
    else if (range.equals("Current week to date")) {
      _period = PERIOD_WEEK;

      // Calendar numbers days of the week from Sunday (1) to Saturday (7), so this moves forward
      // to Saturday; each week bucket ends at Saturday 23:59:59, stepping back seven days at a
      // time.
      cal.add(Calendar.DATE, cal.getActualMaximum(Calendar.DAY_OF_WEEK) - cal.get(Calendar.DAY_OF_WEEK));
      dateEnd = cal.getTime();
      for (int i = 0; i < _barCount.getDataCount(); i++) {
        bucketDateEnd[i] = cal.getTime();
        cal.add(Calendar.DATE, -7);
      }
    }
    else if (range.equals("Current month to date")) {
      _period = PERIOD_MONTH;

      // Moves to the last day of the current month.
      cal.add(Calendar.DATE, cal.getActualMaximum(Calendar.DATE) - cal.get(Calendar.DATE));
      dateEnd = cal.getTime();
      for (int i = 0; i < _barCount.getDataCount(); i++) {
        bucketDateEnd[i] = cal.getTime();
        cal.add(Calendar.MONTH, -1);
        // Going back a month keeps the day of month where possible, so the day is pushed to that
        // month's last day; for example, Feb 29 minus a month gives Jan 29, and this adds 2 days
        // to reach Jan 31.
        cal.add(Calendar.DATE, cal.getActualMaximum(Calendar.DATE) - cal.get(Calendar.DATE));
      }
    }
    else if (range.equals("Current year to date")) {
      _period = PERIOD_YEAR;

      // Moves to the last day of the year; each earlier bucket ends on the same day one year back.
      cal.add(Calendar.DATE, cal.getActualMaximum(Calendar.DAY_OF_YEAR) - cal.get(Calendar.DAY_OF_YEAR));
      dateEnd = cal.getTime();
      for (int i = 0; i < _barCount.getDataCount(); i++) {
        bucketDateEnd[i] = cal.getTime();
        cal.add(Calendar.YEAR, -1);
      }
    }

    // The end year and month let monthsAgo and yearsAgo count calendar boundaries instead of
    // elapsed time.
    Calendar tmpCal = java.util.Calendar.getInstance();
    tmpCal.setTime(dateEnd);
    int endYear = tmpCal.get(Calendar.YEAR);
    int endMonth = tmpCal.get(Calendar.MONTH);

    AllRunsData allRunsData = new AllRunsData(getActivity().getBaseContext(), (App)getActivity().getApplication());
    int rowsToProcess = allRunsData.size();

    _sumDistance = new double[_barCount.getDataCount()];
    _sumPaceDistance = new double[_barCount.getDataCount()];
    _sumPaceDurationSeconds = new double[_barCount.getDataCount()];
    _sumSteps = new double[_barCount.getDataCount()];
    _sumImpact = new double[_barCount.getDataCount()];
    _sumDurationSeconds = new double[_barCount.getDataCount()];
    _sumCount = new int[_barCount.getDataCount()];
    _sumCountWithDistance = new int[_barCount.getDataCount()];
    _sumPaceCount = new int[_barCount.getDataCount()];

    boolean done = false;
    int offset = 0;
    // The loop treats runs as listed newest first: the first run that falls past the oldest bucket
    // ends it, and later rows are never read.
    for (int i = 0; i < rowsToProcess && !done; i++) {
      RunData rd = allRunsData.getRunData(i);
      Date aRunDate = rd.getDate();

      Calendar tmpCal2 = java.util.Calendar.getInstance();
      tmpCal2.setTime(aRunDate);
      int month = tmpCal2.get(Calendar.MONTH);
      int year = tmpCal2.get(Calendar.YEAR);

      // Fractional days between the run and dateEnd; a run at 06:00 today is about 0.75 days ago,
      // which gives day bucket 0 and week bucket 0.
      double daysAgo = ((double)(dateEnd.getTime() - aRunDate.getTime())) / ((double)24*60*60*1000);
      int weeksAgo = (int) (daysAgo/7);
      int thirtyDaysAgo = (int)(daysAgo/30);
      // Months counted on a year*12+month scale; for example, dateEnd in March 2024 and a run in
      // November 2023 give 24290 - 24286 = 4.
      int monthsAgo = endYear * 12 + endMonth - (year * 12 + month);
      int yearsAgo = endYear - year;

      if (_period == PERIOD_7DAY) { offset = weeksAgo; }
      else if (_period == PERIOD_30DAY) { offset = thirtyDaysAgo; }
      else if (_period == PERIOD_DAY) { offset = (int)daysAgo; }
      else if (_period == PERIOD_WEEK) { offset = weeksAgo; }
      else if (_period == PERIOD_MONTH) {offset = monthsAgo;}
      else if (_period == PERIOD_YEAR) {offset = yearsAgo; }

      // Offsets beyond the oldest data bucket would index past the sum arrays.
      if (offset >= _barCount.getDataCount()) {
        done = true;
        continue;
      }

      String runDistance;
      String runDuration;
      String runSteps;
      String runImpact;

      double distance = 0;
      int distanceCount = 0;
      long durationSeconds = 0;
      long steps = 0;
      long impact = 0;
      int runCount = 0;

      // A comma is turned into a point so decimal-comma distances parse. On failure, distance and
      // distanceCount stay 0, and the run adds nothing to distance.
      try {
        runDistance = rd.getDistance();
        runDistance = runDistance.replace(",", ".");
        distance += Double.parseDouble(runDistance);
        distanceCount = 1;
      }
      catch (Exception e) {
      }

      // Duration must be h:m:s. If duration, steps or impact fails to parse, all three are zeroed
      // and runCount stays 0, so the run is not counted in _sumCount.
      try {
        runDuration = rd.getDuration();
        String[] _timeElements = runDuration.split(":");
        durationSeconds = Integer.parseInt(_timeElements[0]) * (3600) + Integer.parseInt(_timeElements[1]) * (60) + Integer.parseInt(_timeElements[2]);

        runSteps = rd.getSteps();
        steps = Integer.parseInt(runSteps);

        runImpact = rd.getImpact();
        // Impact is weighted by steps, so that dividing the bucket sum by distance later gives
        // impact per distance unit.
        impact = Integer.parseInt(runImpact)*steps;

        runCount = 1;
      }
      catch (Exception e) {
        impact = 0;
        steps = 0;
        durationSeconds = 0;
      }

      // Pace totals take only runs where both distance and duration parsed, so a run missing one
      // value does not skew the other.
      if (runCount == 1 && distanceCount == 1) {
        _sumPaceDistance[offset] += distance;
        _sumPaceDurationSeconds[offset] += durationSeconds;
        _sumPaceCount[offset]++;
      }
      _sumDistance[offset] += distance;
      _sumCountWithDistance[offset] += distanceCount;
      _sumImpact[offset] += impact;
      _sumSteps[offset] += steps;
      _sumDurationSeconds[offset] += durationSeconds;
      _sumCount[offset] += runCount;
    }

    // The table runs before the chart; both read the sums and _offset set above.
    updateTable();
    updateChart();
	}

  /**
   * Fills every text row with the selected bucket and, for comparison, the bucket before it
   * (_offset + 1). The date fields show the span of the selected bucket and of the whole chart.
   */
  private void updateTable()
  {
    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
    String units = _application.getDistanceUnits();

    String s;

    Calendar selectedStartCal = Calendar.getInstance();
    // A bucket starts one second after the previous bucket's end.
    selectedStartCal.setTime(bucketDateEnd[_offset+1]);
    selectedStartCal.add(Calendar.SECOND, 1);

    Calendar startCal = Calendar.getInstance();
    startCal.setTime(bucketDateEnd[_barCount.getDataCount()-1]);
    startCal.add(Calendar.SECOND, 1);

    // Uses only runs whose duration, steps and impact all parsed.
    int count = _sumCount[_offset];
    if (count == 0) {
      ((TextView)_llTop.findViewById(R.id.hsNoWorkoutsTextLine)).setVisibility(View.VISIBLE);
      ((LinearLayout)_llTop.findViewById(R.id.hsWorkoutsTextLine)).setVisibility(View.GONE);
    }
    else {
      ((TextView)_llTop.findViewById(R.id.hsNoWorkoutsTextLine)).setVisibility(View.GONE);
      ((LinearLayout)_llTop.findViewById(R.id.hsWorkoutsTextLine)).setVisibility(View.VISIBLE);
    }

    if (count == 1) ((TextView)_llTop.findViewById(R.id.hsWorkoutCountWord)).setText(" workout");
    else ((TextView)_llTop.findViewById(R.id.hsWorkoutCountWord)).setText(" workouts");
    ((TextView)_llTop.findViewById(R.id.hsWorkoutCount)).setText(String.format("%d", _sumCount[_offset]));

    ((TextView)_llTop.findViewById(R.id.hsStart)).setText(sdf.format(selectedStartCal.getTime()));
    ((TextView)_llTop.findViewById(R.id.hsEnd)).setText(sdf.format(bucketDateEnd[_offset]));
    ((TextView)_llTop.findViewById(R.id.hsChartDateStart)).setText(sdf.format(startCal.getTime()));
    ((TextView)_llTop.findViewById(R.id.hsChartDateEnd)).setText(sdf.format(bucketDateEnd[0]));
    ((TextView)_llTop.findViewById(R.id.hsChartXAxisTitle)).setText(String.format("Last %d %ss", _barCount.getBarCount(), PERIOD_TEXT[_period]));
    s = String.format("%ss", PERIOD_TEXT[_period]);
    ((TextView)_llTop.findViewById(R.id.hsPeriodText)).setText(s);

    // In each metric row, the first value is the selected bucket and the last is the previous
    // bucket.
    _hsDistance.setText(null, App.getHumanString(_sumDistance[_offset + 0]), units, App.getHumanString(_sumDistance[_offset + 1]));
    s = App.getPaceString((int)_sumPaceDurationSeconds[_offset + 0], _sumPaceDistance[_offset + 0]);
    String r = App.getPaceString((int)_sumPaceDurationSeconds[_offset + 1], _sumPaceDistance[_offset + 1]);
    _hsPace.setText(null, s, String.format("min\n/%s", units), r);
    // The unit comes from the larger of the two durations so both values share it; for example,
    // 5400 s against 1800 s selects hours and shows 1.5 and 0.5.
    double d = _sumDurationSeconds[_offset+1];
    if (_sumDurationSeconds[_offset + 0] > _sumDurationSeconds[_offset + 1]) d = _sumDurationSeconds[_offset + 0];
	  double divide = 1;
    String ext = "seconds";
    if (d >= 60) { divide = 60; ext="minutes"; }
    if (d >= 3600) { divide = 3600; ext = "hours"; }
    _hsDuration.setText(null, App.getHumanString(_sumDurationSeconds[_offset + 0]/divide), ext, App.getHumanString(_sumDurationSeconds[_offset + 1]/divide));
    _hsSteps.setText(null, App.getHumanString(_sumSteps[_offset + 0]), null, App.getHumanString(_sumSteps[_offset + 1]));
    // A bucket without duration has no cadence, and "---" shows it.
    String t = _sumDurationSeconds[_offset + 0] > 0 ? String.format("%.0f", _sumSteps[_offset + 0] / (_sumDurationSeconds[_offset + 0]/60)) : "---";
    String u = _sumDurationSeconds[_offset + 1] > 0 ? String.format("%.0f", _sumSteps[_offset + 1] / (_sumDurationSeconds[_offset + 1]/60)) : "---";
    _hsCadence.setText(null, t, null, u);
    // Likewise a bucket without distance has no impact per distance.
    String v = _sumDistance[_offset + 0] > 0 ? App.getHumanString(_sumImpact[_offset + 0]/_sumDistance[_offset + 0]) : "---";
    String w = _sumDistance[_offset + 1] > 0 ? App.getHumanString(_sumImpact[_offset + 1]/_sumDistance[_offset + 1]) : "---";
    _hsImpact.setText(null, v, String.format("tweaks\n/%s", units), w);
  }

  /**
   * Returns one bar height per data bucket for the given metric row. Ratio metrics divide one sum
   * by another: pace is duration over distance, cadence is steps over seconds, and impact is
   * weighted impact over distance. The other metrics divide by 1. Heights are scaled so the
   * largest bar is 1.
   */
  private double[] getChartData(HistorySummaryItemView HSItem) {
    double[] data1 = new double[_barCount.getDataCount()];
    double[] data2 = new double[_barCount.getDataCount()];
    double[] sumOne = new double[_barCount.getDataCount()];
    double[] sumTwo = new double[_barCount.getDataCount()];

    // An all-ones divisor makes plain sums pass through unchanged.
    for (int i = 0; i < _barCount.getDataCount(); i++) {
      sumTwo[i] = 1;
    }

    if (HSItem == _hsDistance) {
      sumOne = _sumDistance;
    }
    else if (HSItem ==  _hsPace) {
      sumOne = _sumPaceDurationSeconds;
      sumTwo = _sumPaceDistance;
    }
    else if (HSItem ==  _hsCadence) {
      sumOne = _sumSteps;
      sumTwo = _sumDurationSeconds;
    }
    else if (HSItem == _hsDuration) {
      sumOne = _sumDurationSeconds;
    }
    else if (HSItem == _hsSteps) {
      sumOne = _sumSteps;
    }
    else if (HSItem ==  _hsImpact) {
      sumOne = _sumImpact;
      sumTwo = _sumDistance;
    }

    // Buckets with a zero divisor get a zero value, and a zero value always gives a zero-height
    // bar.
    for (int i = 0; i < _barCount.getDataCount(); i++) {
      if (sumTwo[i] == 0) {
        data1[i] = 0;
      }
      else {
        data1[i] = sumOne[i] / sumTwo[i];
      }
    }

    double max = 0;
    double min = 1E99;
    // Stops before the extra comparison bucket, so only drawn bars set the scale; min takes only
    // positive values.
    for (int i = 0; i < _barCount.getDataCount()-1; i++) {
      if (data1[i] > max) {
        max = data1[i];
      }

      if (data1[i] < min && data1[i] > 0) {
        min = data1[i];
      }
    }

    // When the values are close together, stretch them so the smallest bar is about MIN_BAR_SIZE of the largest
    double x = 0;
    // Example: max 10 and min 8 give 0.8, so x = (8 - 7) / (0.30007 * 8), about 0.417, and min*x
    // is about 3.33. The min bar then becomes (8 - 3.33) / (10 - 3.33), about 0.70; with x = 0,
    // bars are simply value / max.
    if (min/max > MIN_BAR_SIZE) {
      x = (min - MIN_BAR_SIZE*max)/(0.30007000000000006*min);
    }

    Log.d("ERASEME", String.format("x=%.2f", x));

    // The max bar always maps to 1.
    for (int i = 0; i < _barCount.getDataCount(); ++i) {
      if (data1[i] == 0) data2[i] = 0;
      else data2[i] = (data1[i]-min*x)/(max-min*x);
    }

    return data2;
  }

  /**
   * Rebuilds every bar from scratch so the chart matches the current series and sums.
   */
  private void updateChart() {
    _llChart.removeAllViews();

    double data1[] = getChartData(_hsLastClicked);
    if (_hsLastLongClicked != null) {
      _seriesCount = 2;
      double[] data2 = getChartData(_hsLastLongClicked);
      // Children are added from the oldest bar to the newest, with series 2 before series 1 for
      // each bar; this order is what the child index in onClick relies on.
      for (int i = _barCount.getBarCount()-1; i >= 0; i--) {
        String label = String.format("b%d", i);
        addChartItem(label, (float) data2[i], i, 2);

        label = String.format("a%d", i);
        addChartItem(label, (float) data1[i], i, 1);
      }
    }
    else {
      _seriesCount = 1;
      for (int i = _barCount.getBarCount()-1; i >= 0; i--) {
        String label = String.format("a%d", i);
        addChartItem(label, (float) data1[i], i, 1);
      }
    }
  }

  /**
   * Any spinner change, range or bar count, recomputes the data and saves both choices.
   */
  @Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    setData(true);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

  /**
   * Period buttons change the range, metric rows change the primary series, and chart bars change
   * the selected bucket.
   */
  @Override
  public void onClick(View v) {
    // Compares exact classes, so only these three view types are handled.
    if (v.getClass() == Button.class) {
      Button b = (Button) v;

      if (b == _bDay) {setRangeSpinner("Current day to date");}
      if (b == _bWeek) {setRangeSpinner("Current week to date");}
      if (b == _bMonth) {setRangeSpinner("Current month to date");}
      if (b == _bYear) {setRangeSpinner("Current year to date");}

		  setData(true);
    }

    // A plain click always drops the second series and charts only the clicked row.
    if (v.getClass() == HistorySummaryItemView.class) {
      _hsLastClicked.setSeries(0);
      if (_hsLastLongClicked != null) { _hsLastLongClicked.setSeries(0); }
      _hsLastClicked = (HistorySummaryItemView)v;
      _hsLastClicked.setSeries(1);
      _hsLastLongClicked = null;
      updateChart();
    }

    if (v.getClass() == HistorySummaryChartItemView.class) {
      // Chart children are added newest-last, one per series for each bar
      int index = _seriesCount*(_barCount.getBarCount()-_offset)-1;
      ((HistorySummaryChartItemView) _llChart.getChildAt(index)).setSelected(false);
      // With two series, the child before each series-1 bar is the same bucket's series-2 bar.
      if (_seriesCount > 1) {((HistorySummaryChartItemView) _llChart.getChildAt(index-1)).setSelected(false); }
      // Example: 10 bars with 2 series and _offset 9 give index 2*(10-9)-1 = 1 for a9 and 0 for
      // b9; _offset 0 gives 19 and 18.
      _offset = ((HistorySummaryChartItemView) v).getIndex();
      index = _seriesCount*(_barCount.getBarCount()-_offset)-1;
      ((HistorySummaryChartItemView) _llChart.getChildAt(index)).setSelected(true);
      if (_seriesCount > 1) {((HistorySummaryChartItemView) _llChart.getChildAt(index-1)).setSelected(true); }

      // Only the table changes; the chart keeps its bars and just moves the highlight.
      updateTable();
    }
  }

  /**
   * Long-clicking another metric row charts it as series 2 beside the primary.
   */
  @Override
  public boolean onLongClick(View v) {
    // The primary row cannot also be the second series.
    if (v == _hsLastClicked) {
    }
    else if (v == _hsLastLongClicked) {
      // Long-clicking the current second series removes it by re-clicking the primary row.
      onClick(_hsLastClicked);
    }
    else {
      if (v.getClass() == HistorySummaryItemView.class) {
        if (_hsLastLongClicked != null) {
          _hsLastLongClicked.setSeries(0);
        }
        _hsLastLongClicked = (HistorySummaryItemView) v;
        _hsLastLongClicked.setSeries(2);
        updateChart();
      }
    }

    // Always consumes the long press, so no ordinary click follows it.
    return true;
  }
}
