package com.alroza.runsafe;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

// SKELETON: to be written for real
public class CustomViewPager extends ViewPager {
	public CustomViewPager(Context context, AttributeSet attrs) { super(context, attrs); }
	public void setSwipeEnabled(boolean enabled) { }
}
