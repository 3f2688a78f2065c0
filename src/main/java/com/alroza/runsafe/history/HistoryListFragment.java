/*
 * Hosts a ScrollView that lists all runs, and rebuilds the ScrollView's single child from
 * AllRunsData when the view is created or a refresh is requested. The host activity must be an
 * AllRunsDisplayActivity, because onCreateView casts to it. A refresh is refused until the view
 * exists.
 */
package com.alroza.runsafe.history;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.alroza.runsafe.App;
import com.alroza.runsafe.R;

public class HistoryListFragment extends Fragment {
    /**
     * Set only after onCreateView has built the view, so an outside call made earlier can't reach
     * a null _scrollView.
     */
    private boolean _isReady = false;
    View _rootView;
    private AllRunsDisplayActivity _activity;
    private ScrollView _scrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _activity = (AllRunsDisplayActivity)getActivity();
        _rootView = inflater.inflate(R.layout.history_list_v2, container, false);
        _scrollView = (ScrollView)_rootView.findViewById(R.id.svHistoryWorkoutList);
        // Forced because _isReady is still false at this point.
        updateList(true);
        _isReady = true;

        return _rootView;
    }

    /**
     * Returns false and does nothing if the fragment's view isn't built yet.
     */
    public boolean updateList() {
        return updateList(false);
    }
    private boolean updateList(boolean force) {
        boolean result = false;

        if (!_isReady && !force)
            ; // result = false
        else {
            // A ScrollView accepts only one direct child, so the old list must be removed before
            // the new one is added.
            _scrollView.removeAllViews();
            _scrollView.addView( new AllRunsData(_activity, ((App)_activity.getApplication())).getAllRunsView( R.drawable.split_row_line, _activity) );
            result = true;
        }
        return result;
    }



}
