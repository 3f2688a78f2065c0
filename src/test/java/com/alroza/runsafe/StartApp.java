/*
 * Renders the home screen into a PNG. It waits with Host.idleUntil until the banner turns visible,
 * draws the window's decor view into an ARGB bitmap, and draws any showing dialog centred on top
 * of it. print walks the visible view tree depth first and echoes each non-empty text. The news
 * server is stopped in finally, so it ends even when a step throws.
 */
package com.alroza.runsafe;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import standin.NewsServer;

/**
 * The start: runs the app on Robolectric as a phone would run it. It starts the news server's
 * stand-in, does the host's part (Host.register), launches the home screen, writes its screenshot
 * to target/home.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		NewsServer news = new NewsServer();
		news.start();
		try {
			Host.register(RuntimeEnvironment.getApplication(), new BillingServiceStandIn());
			SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
			View banner = home.findViewById(R.id.llBanner);
			// Without this wait the shot could be drawn before the banner is shown.
			Host.idleUntil(() -> banner.getVisibility() == View.VISIBLE);

			View screen = home.getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(shot);
			screen.draw(canvas);
			System.out.println("Home screen:");
			print(screen);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				View box = dialog.getWindow().getDecorView();
				// Centres the dialog's box on the screen: a 1080 px wide screen and a 900 px wide
				// box shift the canvas (1080 - 900) / 2 = 90 px right, and the height is handled
				// the same way.
				canvas.translate((screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
				box.draw(canvas);
				System.out.println("Dialog:");
				print(box);
			}
			try (FileOutputStream out = new FileOutputStream("target/home.png")) {
				// PNG is lossless, so the quality argument has no effect. The target directory
				// must already exist, or the stream constructor throws.
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/home.png");
		} finally {
			news.stop();
		}
	}

	private static void print(View view) {
		// A hidden or gone view ends the walk for its whole subtree, so nothing inside it prints.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		// Recursion reaches every nested group, and each printed text is indented by the same two
		// spaces whatever its depth.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
