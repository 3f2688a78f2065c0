/*
 * Shows the analysis upgrade screen with its donate button hidden.
 */
package com.alroza.runsafe;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class UpgradeInfoActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.analysis_upgrade);

		findViewById(R.id.bAnalysisDonate).setVisibility(View.GONE);
	}
}
