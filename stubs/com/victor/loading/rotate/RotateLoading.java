// Stand-in for com.victor.loading.rotate.RotateLoading: a spinning arc shown while loading.
package com.victor.loading.rotate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Unlike the library, it ignores layout attributes, so its two arcs always draw white and 6dp
 * wide.
 */
public class RotateLoading extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private boolean started;
	private float angle;

	public RotateLoading(Context context) {
		this(context, null);
	}

	public RotateLoading(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
		setVisibility(INVISIBLE);
	}

	public void start() {
		started = true;
		setVisibility(VISIBLE);
		invalidate();
	}

	public void stop() {
		started = false;
		setVisibility(INVISIBLE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!started)
			return;
		float inset = paint.getStrokeWidth();
		oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawArc(oval, angle, 100, false, paint);
		canvas.drawArc(oval, angle + 180, 100, false, paint);
		angle = (angle + 10) % 360;
		postInvalidateOnAnimation();
	}
}
