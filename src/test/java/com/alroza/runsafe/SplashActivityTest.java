/*
 * Checks a first launch of SplashActivity on Robolectric, with Host.register handing the app a
 * BillingServiceStandIn before the activity is built. setup runs the activity through create,
 * start and resume. The test then expects the train button to be visible and a units dialog that
 * cannot be cancelled. Clicking that dialog's negative button must store "km" under DistanceUnits
 * in the default shared preferences.
 */
package com.alroza.runsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	@Test
	public void firstLaunchAsksForUnitsAndStoresKilometers() throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		Host.register(app, new BillingServiceStandIn());
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.bSplashTrain).getVisibility());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(org.robolectric.Shadows.shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Drains the main looper's pending tasks, so any work the click posted has run before the
		// preference is read.
		ShadowLooper.idleMainLooper();
		assertEquals("km", PreferenceManager.getDefaultSharedPreferences(app).getString("DistanceUnits", null));
	}
}
