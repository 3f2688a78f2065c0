package com.alroza.runsafe;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

/**
 * TextView turned a quarter anticlockwise, so the text reads bottom to top (split header cells).
 */
public class VerticalTextView extends TextView {
	public VerticalTextView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measured as a horizontal text with the sides swapped, then reported turned.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The text layout is drawn by hand, so the paint takes the text colour itself.
		getPaint().setColor(getCurrentTextColor());
		canvas.save();
		canvas.translate(0, getHeight());
		canvas.rotate(-90);
		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
		getLayout().draw(canvas);
		canvas.restore();
	}
}
