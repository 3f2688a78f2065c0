/*
 * The history screen: two action-bar tabs, the list of saved runs and the summary. A tapped row
 * opens that run's details; the list is rebuilt whenever the screen comes back to the front.
 */
package com.alroza.runsafe.history;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

public class AllRunsDisplayActivity extends ActionBarActivity implements View.OnClickListener, ActionBar.TabListener {
    private HistoryListFragment _historyListFragment = new HistoryListFragment();
    private HistorySummaryFragment _historySummaryFragment = new HistorySummaryFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // Tabs must be the navigation mode before the first tab is added, or adding it selects
        // nothing.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.addTab(actionBar.newTab().setText("History").setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText("Summary").setTabListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        _historyListFragment.updateList();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        fragmentTransaction.replace(android.R.id.content, tab.getPosition() == 0 ? _historyListFragment : _historySummaryFragment);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * A row of the list: its tag is the run's index.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, RunDetailsActivity.class);
        intent.putExtra("runId", (Integer)v.getTag());
        startActivity(intent);
    }
}
