/*
 * Donation screen with four tiers, two reference buttons and a gift panel, all handled by one
 * click listener. Each onResume starts a thread that polls the billing object every 200 ms for
 * purchased items and prices until a marathon price is present or the activity is destroyed. It
 * then updates each tier on the UI thread, marking owned tiers as thanked and showing the others
 * with their price. Clicks start a donation by item id, open a reference web page or open
 * UpgradeInfoActivity.
 */
package com.alroza.runsafe;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class DonateActivityOld extends DonateBaseActivity implements
	View.OnClickListener
{
	private FrameLayout _bMarathon;
	private FrameLayout _bHalfMarathon;
	private FrameLayout _b10k;
	private FrameLayout _b5k;
	private ImageButton _bReference1;
	private ImageButton _bReference2;
	private LinearLayout _llGift;

	/**
	 * Reset to false in onResume and set to true in onDestroy; the price thread checks it to stop
	 * polling and to skip the button updates.
	 */
	private boolean _finished;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.donate_2_3);

		_bMarathon = (FrameLayout)findViewById(R.id.bMarathon);
		_bHalfMarathon = (FrameLayout)findViewById(R.id.bHalfMarathon);
		_b10k = (FrameLayout)findViewById(R.id.b10k);
		_b5k = (FrameLayout)findViewById(R.id.b5k);
		_bReference1 = (ImageButton)findViewById(R.id.bDonateReference1);
		_bReference2 = (ImageButton)findViewById(R.id.bDonateReference2);
		_llGift = (LinearLayout)findViewById(R.id.llDonateGift);

		_bMarathon.setOnClickListener(this);
		_bHalfMarathon.setOnClickListener(this);
		_b10k.setOnClickListener(this);
		_b5k.setOnClickListener(this);
		_bReference1.setOnClickListener(this);
		_bReference2.setOnClickListener(this);
		_llGift.setOnClickListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		_finished = false;

		Thread t = new Thread("getSkus")
		{
			public void run()
			{
				ArrayList<String> skuIds = null;
				Bundle bundleSkus = null;

				boolean try_again = true;
				// Loops until a price bundle arrives or the activity finishes; without a reply it
				// retries every 200 ms with no limit.
				while (try_again && _finished == false)
				{
					skuIds = _application.getBilling().getPurchasedItems();
					bundleSkus = _application.getBilling().getSkuPrices();

					if (bundleSkus == null)
						try_again = true; // failed
					else
					{
						// Success is judged only on the marathon price; the other tiers use
						// whatever the bundle returns, which may be null.
						if (bundleSkus.getString("donate_marathon") == null)
							try_again = true; // failed
						else
							try_again = false; // success
					}

					if (try_again)
					{
						try
						{
							Thread.sleep(200);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}

				// A bundle is only non-null here after a successful poll, and nothing is updated
				// if the activity finished meanwhile.
				if (bundleSkus != null && _finished == false)
				{
					setButton(
						_bMarathon,
						"Marathon",
						skuIds == null ? false : skuIds
							.contains("donate_marathon"),
						bundleSkus.getString("donate_marathon"));

					setButton(
						_bHalfMarathon,
						"Half Marathon",
						skuIds == null ? false : skuIds
							.contains("donate_half_marathon"),
						bundleSkus.getString("donate_half_marathon"));

					setButton(
						_b10k,
						"10k",
						skuIds == null ? false : skuIds
							.contains("donate_10k"),
						bundleSkus.getString("donate_10k"));

					setButton(
						_b5k,
						"5k",
						skuIds == null ? false : skuIds
							.contains("donate_5k"),
						bundleSkus.getString("donate_5k"));
				}
			}
		};

		t.start();
	}

	/**
	 * Child 0 of each tier holds the title and child 1 the price; an owned tier is made
	 * unclickable and only child 1 changes, to "Thank you!".
	 */
	private void setButton(final FrameLayout button, final String text,
		final boolean owned, final String price)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (owned)
				{
					button.setClickable(false);
					button.setBackgroundResource(R.drawable.donate_disabled_style);
					((TextView)button.getChildAt(1)).setText("Thank you!");
				}
				else
				{
					((TextView)button.getChildAt(0)).setText(text);
					((TextView)button.getChildAt(1)).setText(price);
				}
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		_finished = true;
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		// Each tier maps to its billing item id, which is the same id used for the price lookup in
		// onResume.
		if (v == _bMarathon)
			donate("donate_marathon");
		else if (v == _bHalfMarathon)
			donate("donate_half_marathon");
		else if (v == _b10k)
			donate("donate_10k");
		else if (v == _b5k)
			donate("donate_5k");
		else if (v == _bReference1)
		{
			String url = "http://www.healthynomics.com/2012/03/"
				+ "running-injuries-hurt-pockets/";

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}
		else if (v == _bReference2)
		{
			String url = "http://www.coach-blog.example/blog/smart/"
				+ "1086-running-injuries-a-multi-billion-dollar-problem-"
				+ "with-a-simple-solution";

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}
		else if (v == _llGift)
		{
			Intent intent = new Intent(this, UpgradeInfoActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Group label "A", as DonateActivityA also returns.
	 */
	@Override
	String getGroup()
	{
		return "A";
	}
}
