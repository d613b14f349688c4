// Stand-in for com.jaygoo.widget.RangeSeekBar: a seek bar with a float range and one (left) thumb.
package com.jaygoo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/** The thumb's value is min plus the SeekBar's int progress, so the range is kept in whole units. */
public class RangeSeekBar extends SeekBar {

	/** The thumb of the bar. */
	public class Thumb {
		public float getProgress() {
			return min + RangeSeekBar.this.getProgress();
		}
	}

	private float min;
	private float max = 100;
	private final Thumb leftThumb = new Thumb();

	public RangeSeekBar(Context context) {
		this(context, null);
	}

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRange(float min, float max) {
		this.min = min;
		this.max = max;
		setMax((int) (max - min));
	}

	public float getMaxProgress() {
		return max;
	}

	public void setProgress(float value) {
		setProgress((int) (value - min));
	}

	public Thumb getLeftSeekBar() {
		return leftThumb;
	}

	public void setOnRangeChangedListener(final OnRangeChangedListener listener) {
		setOnSeekBarChangeListener(listener == null ? null : new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				listener.onRangeChanged(RangeSeekBar.this, min + progress, max, fromUser);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				listener.onStartTrackingTouch(RangeSeekBar.this, true);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				listener.onStopTrackingTouch(RangeSeekBar.this, true);
			}
		});
	}
}
