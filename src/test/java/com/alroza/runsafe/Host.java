package com.alroza.runsafe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;

import com.alroza.runsafe.service.MainService;
import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part that Android plays on a phone: the battery's sticky broadcast, and the binders
 * bindService hands over (MainService's own, and the store's billing service).
 */
public final class Host {
	private Host() {}

	public static MainService register(Application app, IInAppBillingService.Stub store) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100);
		app.sendStickyBroadcast(battery);
		MainService service = Robolectric.buildService(MainService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MainService.class),
			new ComponentName(app, MainService.class), service.onBind(null));
		Intent bind = new Intent(BillingServiceStandIn.BIND_ACTION).setPackage(BillingServiceStandIn.PACKAGE);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
			new ComponentName(BillingServiceStandIn.PACKAGE, "BillingService"), store);
		return service;
	}

	/** Runs the main looper until the condition holds, letting background threads post to it. */
	public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}
}
