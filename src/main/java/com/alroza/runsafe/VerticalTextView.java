package com.alroza.runsafe;

import android.content.Context;
import android.widget.TextView;

// SKELETON: to be written for real
public class VerticalTextView extends TextView {
	public VerticalTextView(Context context) { super(context); }
}
