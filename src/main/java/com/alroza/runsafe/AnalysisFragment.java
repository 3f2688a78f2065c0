/*
 * Builds a run-details screen that shows analysis figures when App.getLicense() returns nonzero,
 * or otherwise an upgrade layout with a single button. The analysis layout has three panels: a
 * progress bar, a no-data message and a scroll view of results. setWait, setDone and setNoData
 * each leave exactly one of them visible. A caller fills an AnalysisFragmentData and passes it to
 * update, which posts to the UI thread, formats each value into its view and then reveals the
 * results. The update button reads the cadence-limit field, shows the progress bar and asks the
 * activity to recompute with the entry converted as 60000 divided by it.
 */
package com.alroza.runsafe;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alroza.runsafe.history.RunDetailsActivity;

public class AnalysisFragment extends Fragment implements View.OnClickListener {
    private View _rootView;
    /**
     * Becomes true only at the end of onCreateView, once _rootView exists; update and setNoData
     * read _rootView, so callers should not invoke them before this is true.
     */
    private boolean _analysisReady = false;
    /**
     * Set once in onCreateView from App.getLicense(). It picks the layout, and while it is false,
     * setWait, setDone, setNoData and update do nothing.
     */
    private boolean _isTight = false;
    /**
     * Assigned only in the analysis layout, while _bDonate is assigned only in the upgrade layout;
     * the other stays null, and onClick tells the two apart by reference.
     */
    private Button _bUpdate;
    private RunDetailsActivity _activity;
    private Button _bDonate;
    private App _app;

    /**
     * Holds values filled in by the caller. Each A/B pair is shown as the two sides' shares of
     * their sum. The fastest and slowest groups describe a segment one distance unit long that
     * ends at its EndDistance.
     */
    public class AnalysisFragmentData {
        public long totalTimeA = 0;
        public long totalTimeB = 0;
        public double averageTimeA = 0;
        public double averageTimeB = 0;
        public double averageImpactA = 0;
        public double averageImpactB = 0;
        public double averageStrideA = 0;
        public double averageStrideB = 0;
        public double totalDistance = 0;
        public long totalDuration = 0;
        public double totalImpact = 0;
        public int totalSteps = 0;
        public double fastestMiDuration = 0;
        public int fastestMiSteps = 0;
        public double fastestMiCadence = 0;
        public double fastestMiImpact = 0;
        public double fastestMiEndDistance = 0;
        public long fastestMiEndTime = 0;
        public double slowestMiDuration = 0;
        public int slowestMiSteps = 0;
        public double slowestMiCadence = 0;
        public double slowestMiImpact = 0;
        public double slowestMiEndDistance = 0;
        public long slowestMiEndTime = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _activity = (RunDetailsActivity) getActivity();
        _app = (App) _activity.getApplication();

        _isTight = _app.getLicense() != 0;

        if(_isTight) {
            _rootView = inflater.inflate(R.layout.analysis_v2, container, false);

            _bUpdate = (Button) _rootView.findViewById(R.id.bAnalysisUpdate);
            _bUpdate.setOnClickListener(this);

            // The analysis layout opens on the progress bar, because no data has been supplied
            // yet.
            setWait();

            // Change focus to dummy view
            TextView focusHook = (TextView) _rootView.findViewById(R.id.tvAnalysisDummyFocus);
            // Taking focus on the dummy view keeps it away from the cadence-limit EditText when
            // the screen first appears.
            focusHook.requestFocus();
        }
        else {
            _rootView = inflater.inflate(R.layout.analysis_upgrade, container, false);
            _bDonate = (Button) _rootView.findViewById(R.id.bAnalysisDonate);
            _bDonate.setOnClickListener(this);
        }

        _analysisReady = true;

        return _rootView;
    }

    private void setWait() {

        if(_isTight) {
            ((TextView) _rootView.findViewById(R.id.tvAnalysisNoData)).setVisibility(View.GONE);
            ((ProgressBar) _rootView.findViewById(R.id.pbAnalysisMain)).setVisibility(View.VISIBLE);
            ((ScrollView) _rootView.findViewById(R.id.svAnalysisMain)).setVisibility(View.GONE);
        }
    }

    private void setDone() {

        if(_isTight) {
            ((TextView) _rootView.findViewById(R.id.tvAnalysisNoData)).setVisibility(View.GONE);
            ((ProgressBar) _rootView.findViewById(R.id.pbAnalysisMain)).setVisibility(View.GONE);
            ((ScrollView) _rootView.findViewById(R.id.svAnalysisMain)).setVisibility(View.VISIBLE);
        }
    }

    public void setNoData() {

        if(_isTight) {
            // Posting to the UI thread lets a background worker call this, since Android only
            // allows view changes on that thread.
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) _rootView.findViewById(R.id.tvAnalysisNoData)).setVisibility(View.VISIBLE);
                    ((ProgressBar) _rootView.findViewById(R.id.pbAnalysisMain)).setVisibility(View.GONE);
                    ((ScrollView) _rootView.findViewById(R.id.svAnalysisMain)).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * cadenceLimit arrives in the form computeSymmetry receives, and the field shows 60000 divided
     * by it. For example, 333.33 displays as 180, which matches what onClick sends back when 180
     * is typed.
     */
    public void update(final AnalysisFragmentData data, final double cadenceLimit) {

        if(_isTight) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Any stored unit other than "mi" takes the metre branches below, but the
                    // stored string itself is still printed as the unit label.
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_activity.getBaseContext());
                    String _units = sharedPref.getString("DistanceUnits", "mi");

                    ((EditText) _rootView.findViewById(R.id.aCadenceLimit)).setText(String.format("%.0f", 60000 / cadenceLimit));

                    ((TextView) _rootView.findViewById(R.id.aCadenceFootA)).setText(String.format("%.2f", data.averageTimeA / 1000));
                    ((TextView) _rootView.findViewById(R.id.aCadenceFootB)).setText(String.format("%.2f", data.averageTimeB / 1000));

                    // Each side's share is rounded to the nearest percent. For example, A=400 and
                    // B=600 give 40 and 60. These integers also serve as layout weights, so the
                    // two bars split the row in that proportion. Because each share is rounded on
                    // its own, the pair can total 101; for example, 50.5 and 49.5 become 51 and
                    // 50.
                    int crfA = (int) (100 * data.averageTimeA / (data.averageTimeA + data.averageTimeB) + 0.5);
                    int crfB = (int) (100 * data.averageTimeB / (data.averageTimeA + data.averageTimeB) + 0.5);

                    ((TextView) _rootView.findViewById(R.id.aCadenceRatioTextFootA)).setText(String.format("%d%%", crfA));
                    ((TextView) _rootView.findViewById(R.id.aCadenceRatioTextFootB)).setText(String.format("%d%%", crfB));

                    ((FrameLayout) _rootView.findViewById(R.id.aCadenceRatioFootA)).setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, crfA));
                    ((FrameLayout) _rootView.findViewById(R.id.aCadenceRatioFootB)).setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, crfB));

                    ((TextView) _rootView.findViewById(R.id.aImpactFootA)).setText(String.format("%.0f", data.averageImpactA));
                    ((TextView) _rootView.findViewById(R.id.aImpactFootB)).setText(String.format("%.0f", data.averageImpactB));

                    // Impact shares are computed the same way as the time shares above; for
                    // example, impacts of 900 and 1100 give 45% and 55%.
                    int irfA = (int) (100 * data.averageImpactA / (data.averageImpactA + data.averageImpactB) + 0.5);
                    int irfB = (int) (100 * data.averageImpactB / (data.averageImpactA + data.averageImpactB) + 0.5);

                    ((TextView) _rootView.findViewById(R.id.aImpactRatioTextFootA)).setText(String.format("%d%%", irfA));
                    ((TextView) _rootView.findViewById(R.id.aImpactRatioTextFootB)).setText(String.format("%d%%", irfB));

                    ((FrameLayout) _rootView.findViewById(R.id.aImpactRatioFootA)).setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, irfA));
                    ((FrameLayout) _rootView.findViewById(R.id.aImpactRatioFootB)).setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, irfB));

                    // The fastest and slowest segment rows are filled only when some distance was
                    // covered. Otherwise they keep whatever text the layout already holds.
                    if(data.totalDistance > 0) {
                        ((TextView) _rootView.findViewById(R.id.aFastestMiHeader)).setText(String.format("Fastest %s", _units));
                        ((TextView) _rootView.findViewById(R.id.aFastestMiStart)).setText(String.format("%.2f %s", data.fastestMiEndDistance - 1, _units));
                        ((TextView) _rootView.findViewById(R.id.aFastestMiEnd)).setText(String.format("%.2f %s", data.fastestMiEndDistance, _units));
                        ((TextView) _rootView.findViewById(R.id.aFastestMiPace)).setText(App.getPaceString((int) (data.fastestMiDuration / 1000), 1));
                        ((TextView) _rootView.findViewById(R.id.aFastestMiSteps)).setText(String.format("%d", data.fastestMiSteps));
                        ((TextView) _rootView.findViewById(R.id.aFastestMiCadence)).setText(String.format("%.0f", data.fastestMiCadence));
                        // Stride is the length of one unit divided by the segment's steps: 5280 ft
                        // for a mile or 1000 m for a kilometre. For example, 1760 steps give 3.00
                        // ft. Because the segment is exactly one unit long, its whole impact
                        // divided by 1000 is also shown as impact per distance, with a "k" suffix.
                        if(_units.equals("mi"))
                            ((TextView) _rootView.findViewById(R.id.aFastestMiStride)).setText(String.format("%.2f ft", 5280.0 / data.fastestMiSteps));
                        else //kilometers
                            ((TextView) _rootView.findViewById(R.id.aFastestMiStride)).setText(String.format("%.2f m", 1000.0 / data.fastestMiSteps));
                        ((TextView) _rootView.findViewById(R.id.aFastestMiImpactPerStep)).setText(String.format("%.0f", data.fastestMiImpact / data.fastestMiSteps));
                        ((TextView) _rootView.findViewById(R.id.aImpactPerDistanceTitle)).setText(String.format("Impact/%s", _units));
                        ((TextView) _rootView.findViewById(R.id.aFastestMiImpactPerDistance)).setText(String.format("%.0fk", data.fastestMiImpact / 1000));

                        ((TextView) _rootView.findViewById(R.id.aSlowestMiHeader)).setText(String.format("Slowest %s", _units));
                        ((TextView) _rootView.findViewById(R.id.aSlowestMiStart)).setText(String.format("%.2f %s", data.slowestMiEndDistance - 1, _units));
                        ((TextView) _rootView.findViewById(R.id.aSlowestMiEnd)).setText(String.format("%.2f %s", data.slowestMiEndDistance, _units));
                        ((TextView) _rootView.findViewById(R.id.aSlowestMiPace)).setText(App.getPaceString((int) (data.slowestMiDuration / 1000), 1));
                        ((TextView) _rootView.findViewById(R.id.aSlowestMiSteps)).setText(String.format("%d", data.slowestMiSteps));
                        ((TextView) _rootView.findViewById(R.id.aSlowestMiCadence)).setText(String.format("%.0f", data.slowestMiCadence));
                        // The slowest segment uses the same stride and impact-per-distance rules
                        // as the fastest one above.
                        if(_units.equals("mi"))
                            ((TextView) _rootView.findViewById(R.id.aSlowestMiStride)).setText(String.format("%.2f ft", 5280.0 / data.slowestMiSteps));
                        else //kilometers
                            ((TextView) _rootView.findViewById(R.id.aSlowestMiStride)).setText(String.format("%.2f m", 1000.0 / data.slowestMiSteps));
                        ((TextView) _rootView.findViewById(R.id.aSlowestMiImpactPerStep)).setText(String.format("%.0f", data.slowestMiImpact / data.slowestMiSteps));
                        ((TextView) _rootView.findViewById(R.id.aSlowestMiImpactPerDistance)).setText(String.format("%.0fk", data.slowestMiImpact / 1000));
                    }

                    ((TextView) _rootView.findViewById(R.id.aTotalDuration)).setText(App.getElapsedString(data.totalDuration, 1000));
                    ((TextView) _rootView.findViewById(R.id.aTotalSteps)).setText(String.format("%d", data.totalSteps));
                    ((TextView) _rootView.findViewById(R.id.aTotalCadence)).setText(String.format("%.0f", data.totalSteps / (data.totalDuration / 60000.0)));
                    ((TextView) _rootView.findViewById(R.id.aTotalImpactPerDistanceText)).setText(String.format("Impact/%s", _units));
                    ((TextView) _rootView.findViewById(R.id.aTotalImpactPerStep)).setText(String.format("%.0f", data.totalImpact / data.totalSteps));

                    // The totals above need no distance. For instance, cadence is steps per
                    // minute, so 3600 steps over 1,200,000 ms (20 min) gives 180. Distance, pace,
                    // stride and impact per distance below are set only when the distance is
                    // positive.
                    if(data.totalDistance > 0) {

                        ((TextView) _rootView.findViewById(R.id.aTotalDistance)).setText(String.format("%.2f %s", data.totalDistance, _units));
                        ((TextView) _rootView.findViewById(R.id.aTotalPace)).setText(App.getPaceString((int) data.totalDuration / 1000, data.totalDistance));
                        // Total stride spreads the whole distance, converted to feet or metres,
                        // over all steps. For example, 3.1 mi and 5456 steps give 3.1 × 5280 /
                        // 5456 = 3.00 ft.
                        if (_units.equals("mi"))
                            ((TextView) _rootView.findViewById(R.id.aTotalStride)).setText(String.format("%.2f ft", data.totalDistance * 5280 / data.totalSteps));
                        else //kilometers
                            ((TextView) _rootView.findViewById(R.id.aTotalStride)).setText(String.format("%.2f m", data.totalDistance * 1000 / data.totalSteps));
                        ((TextView) _rootView.findViewById(R.id.aTotalImpactPerDistance)).setText(String.format("%.0fk", data.totalImpact / data.totalDistance / 1000));
                    }

                    // This runs inside the same runnable, so the results panel appears only after
                    // every view has been written.
                    setDone();
                }
            });
        }
    }

    /**
     * Lets a caller check that the views exist before it calls update or setNoData.
     */
    public boolean isReady() {

        return _analysisReady;
    }

    @Override
    public void onClick(View v) {

        // Pressing update reads the cadence-limit field as entered and converts it back into the
        // form that update receives.
        if(v == _bUpdate) {

            String sCLimit = ((EditText) _rootView.findViewById(R.id.aCadenceLimit)).getText().toString();
            // An empty field is read as 0 so parseDouble does not throw; other non-numeric text,
            // such as a lone point or minus sign, is read as 0 too.
            if(sCLimit.equals("")) sCLimit = "0"; //empty value
            double cLimit;
            try { cLimit = Double.parseDouble(sCLimit); } catch (NumberFormatException e) { cLimit = 0; }

            setWait();
            // The progress bar is shown before recomputing and stays until update or setNoData
            // switches panels. The entry is inverted with 60000, so typing 180 passes about
            // 333.33.
            _activity.computeSymmetry(60000 / cLimit);

        } else if(v == _bDonate) {

            ((App) _activity.getApplication()).trackEvent("learn_more", "post_analysis", "null", 1);

            if(_app.getGroup().equals("A")) {
                Intent intent = new Intent(_activity, DonateActivityOld.class);
                startActivity(intent);
            }
            else {
                Intent intent = new Intent(_activity, DonateActivityOld.class);
                startActivity(intent);
            }
        }
    }
}
