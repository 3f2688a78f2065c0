/*
 * Donation web page activity for group "A", supplying its page address and group label.
 */
package com.alroza.runsafe;

public class DonateActivityA extends DonateWebViewBaseActivity
{
	private static final String DONATE_URL = "";

	@Override
	String getURL()
	{
		return DONATE_URL;
	}

	@Override
	String getGroup()
	{
		return "A";
	}
}
