/*
 * Image view whose measured height follows an 8:1 width-to-height ratio whenever the parent does
 * not fix the height. onMeasure lets ImageView measure first and then replaces that result. The
 * width comes from the spec when it is bounded, and otherwise from MiscUtility.getDisplayWidth.
 * When the height is not EXACTLY, the width is capped at that display width and the height is
 * derived from it. mContext, set by every constructor, feeds the display-width lookup.
 */
package net.renvifen.hamiapps.sdk.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import net.renvifen.hamiapps.sdk.utility.MiscUtility;
import net.renvifen.hamiapps.sdk.utility.SDKLog;

public class AdImageView extends ImageView {
	private static final String TAG = AdImageView.class.getSimpleName();
	private static final double RATIO = 8.0;
	private Context mContext;
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (Constants.LOG_DEBUG) {
			SDKLog.d(TAG, "onDraw()");
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The superclass result is kept only until setMeasuredDimension below replaces it.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (Constants.LOG_DEBUG) {
			SDKLog.d(TAG, "onMeasure()");
		}
		int screenWidth = MiscUtility.getDisplayWidth(mContext);
		if (Constants.LOG_DEBUG) {
			SDKLog.d(TAG,
					"screenWidth="+screenWidth);
		}

		int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int wMode = View.MeasureSpec.getMode(widthMeasureSpec);

		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		int hMode = View.MeasureSpec.getMode(heightMeasureSpec);
		if (Constants.LOG_DEBUG) {
			if (wMode == View.MeasureSpec.EXACTLY) {
				SDKLog.d(TAG, "wMode=EXACTLY, width=" + measuredWidth);
			} else if (wMode == View.MeasureSpec.AT_MOST) {
				SDKLog.d(TAG, "wMode=AT_MOST, width=" + measuredWidth);
			} else if (wMode == View.MeasureSpec.UNSPECIFIED) {
				SDKLog.d(TAG, "wMode=UNSPECIFIED, width=" + measuredWidth);
			}
			if (hMode == View.MeasureSpec.EXACTLY) {
				SDKLog.d(TAG, "hMode=EXACTLY, height=" + height);
			} else if (hMode == View.MeasureSpec.AT_MOST) {
				SDKLog.d(TAG, "hMode=AT_MOST, height=" + height);
			} else if (hMode == View.MeasureSpec.UNSPECIFIED) {
				SDKLog.d(TAG, "hMode=UNSPECIFIED, height=" + height);
			}
		}
		// An UNSPECIFIED width carries no usable size, so the display width is used in its place.
		if (wMode != View.MeasureSpec.AT_MOST && wMode != View.MeasureSpec.EXACTLY) {
			measuredWidth = screenWidth;
		}
		
		// An EXACTLY height is used as given, and the width then keeps its spec value even when it
		// is wider than the display.
		if (hMode != View.MeasureSpec.EXACTLY) {
			if (measuredWidth > screenWidth) {
				measuredWidth = screenWidth;
			}
			// RATIO is a double, so this divides in floating point: a width of 1080 gives 135, and
			// a width of 1001 gives 125.125, which floors to 125.
			int actualHeight = (int)(Math.floor(measuredWidth / RATIO));
			// AT_MOST keeps the parent's limit when it is smaller than width/8; UNSPECIFIED
			// uses the computed height.
			if (hMode == View.MeasureSpec.UNSPECIFIED || actualHeight < height) {
				// For example, with AT_MOST 100 and a width of 1080, 135 is not below 100, so the
				// height stays at 100.
				height = actualHeight;
			}
		}
		if (Constants.LOG_DEBUG) {
			SDKLog.d(TAG, "measuredWidth="+measuredWidth);
			SDKLog.d(TAG, "measuredheight="+height);
		}
		setMeasuredDimension(measuredWidth, height);
	}
	
    public AdImageView(Context context) {
        super(context);
        mContext = context;
    }

    public AdImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public AdImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }
}
