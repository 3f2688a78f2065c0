package com.alroza.runsafe.history;

import android.support.v7.app.ActionBarActivity;
import android.view.View;

// SKELETON: to be written for real
public class AllRunsDisplayActivity extends ActionBarActivity implements View.OnClickListener {
    @Override
    public void onClick(View v) { }
}
