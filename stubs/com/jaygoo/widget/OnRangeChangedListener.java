// Stand-in for com.jaygoo.widget.OnRangeChangedListener: callbacks of a RangeSeekBar.
package com.jaygoo.widget;

public interface OnRangeChangedListener {
	void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);

	void onStartTrackingTouch(RangeSeekBar view, boolean isLeft);

	void onStopTrackingTouch(RangeSeekBar view, boolean isLeft);
}
