/*
 * Donation web page activity for group "B", supplying its page address and group label.
 */
package com.alroza.runsafe;

public class DonateActivityB extends DonateWebViewBaseActivity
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
		return "B";
	}
}
