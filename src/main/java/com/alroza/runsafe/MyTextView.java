/*
 * Each constructor settles on a font name and passes it to init. A view built in code uses a fixed
 * name, and an inflated view uses its font attribute. In the layout editor, init reads the .ttf
 * from the system fonts folder; at run time it reads it from the app's fonts asset folder.
 */
package com.alroza.runsafe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that loads its typeface from a .ttf named by its font attribute, or by the
 * name passed to init.
 */
public class MyTextView extends TextView {
	
	public MyTextView(Context context) {
		super(context);
		init("Girls");
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyTextView, 0, 0);
		
		String strFont = a.getString(R.styleable.MyTextView_font);
		
		init(strFont);
		
		a.recycle();
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyTextView, 0, 0);
		
		String strFont = a.getString(R.styleable.MyTextView_font);
		
		init(strFont);

		a.recycle();
	}
	
	public void init(String font) {
		try {
			// An inflated view without a font attribute gets null from getString, so it falls back
			// to this name.
			if (font == null)
				font = "Freshman";
			
			Typeface tf = null;
			
			// isInEditMode is true only inside the layout editor, where app assets are not read,
			// so the system font folder is used there instead.
			if (isInEditMode()) {
				tf = Typeface.createFromFile("/system/fonts/" + font + ".ttf");
			} else {
				tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + font + ".ttf");
			}
			
			// A file that fails to load throws, and the catch below swallows it, so the view keeps
			// whatever typeface it already had.
			if (tf != null)
	            setTypeface(tf, Typeface.NORMAL);
		} catch (Exception e) {
			
		}
	}

}
