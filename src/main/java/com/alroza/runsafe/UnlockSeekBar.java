/*
 * Slide-to-unlock bar: a drag must start in the left quarter of the width given by setWidth,
 * otherwise the touch listener consumes the whole gesture. Releasing below progress 100 animates
 * the bar back to zero and shows again the hint text that was hidden when the drag started.
 * Reaching 100 calls the OnUnlockListener. setVisibility resets the progress when the bar is shown
 * and applies the same visibility to the hint.
 */
package com.alroza.runsafe;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

public class UnlockSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener
{
	private OnUnlockListener _unlockListener;
	private TextView _tvUnlocker;
	private int _width;

	public UnlockSeekBar(Context context)
	{
		super(context);
		init();
	}

	public UnlockSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public UnlockSeekBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		setOnSeekBarChangeListener(this);

		// Touches starting beyond the first quarter of the bar are swallowed
		setOnTouchListener(new View.OnTouchListener()
		{
			private boolean isInvalidMove;

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean b = false;
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					// With a width of 400, a down event at x 120 is beyond 100 and is swallowed.
					// The width is 0 until setWidth runs, so until then every touch with x above 0
					// is swallowed.
					isInvalidMove = (event.getX() > (_width * 0.25));
					b = isInvalidMove;
					break;
				case MotionEvent.ACTION_MOVE:
					// Moves and the release follow the decision made on the down event, so a
					// rejected gesture never reaches the seek bar.
					b = isInvalidMove;
					break;
				case MotionEvent.ACTION_UP:
					b = isInvalidMove;
					break;
				default:
					break;
				}
				return b;
			}
		});

		_width = 0;

		Log.d("UnlockSeekBar", String.format("thumbOffset: %d", getThumbOffset()));
	}

	public void setTextView(TextView tv)
	{
		_tvUnlocker = tv;
	}

	public void setUnlockListener(OnUnlockListener unlockListener)
	{
		_unlockListener = unlockListener;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		if (_tvUnlocker != null)
			_tvUnlocker.setVisibility(View.GONE);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Anything short of 100 snaps back over the platform's short animation time, and the hint
		// reappears only once that animation ends.
		if (getProgress() < 100)
		{
			ObjectAnimator backToZero = ObjectAnimator.ofInt(this, "progress", 0);
			backToZero.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{

				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					_tvUnlocker.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{

				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{

				}
			});
			backToZero.setInterpolator(new AccelerateDecelerateInterpolator());
			backToZero.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).start();
		} else if (_unlockListener != null)
		{
			_unlockListener.onUnlock();
		}
	}

	@Override
	public void setVisibility(int v)
	{
		// Showing the bar resets it to the start, so a half-finished slide is never kept.
		if (v == View.VISIBLE)
			setProgress(0);
		if (_tvUnlocker != null)
			_tvUnlocker.setVisibility(v);
		super.setVisibility(v);
	}

	public void setWidth(int w)
	{
		_width = w;
	}

	public interface OnUnlockListener
	{
		public void onUnlock();
	}

}
