/*
 * LinearLayout that caps the width it is offered at a maxWidth attribute read from XML, and leaves
 * the rest of measuring to LinearLayout.
 */
package com.alroza.runsafe;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxWidthLinearLayout extends LinearLayout
{
	/**
	 * A value of zero or less turns the cap off. The code-only constructor sets 0, and an XML
	 * layout without the attribute gets Integer.MAX_VALUE, which never lowers the width.
	 */
	private final int mMaxWidth;

	public MaxWidthLinearLayout(Context context)
	{
		super(context);
		mMaxWidth = 0;
	}

	public MaxWidthLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);
		mMaxWidth = ta.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_maxWidth, Integer.MAX_VALUE);
		ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		
		// Example: offered 1080 px with maxWidth 600, the spec becomes 600 in the same mode;
		// offered 400 px, it is passed on unchanged.
		if (mMaxWidth > 0 && mMaxWidth < widthSize)
		{
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, widthMode);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
