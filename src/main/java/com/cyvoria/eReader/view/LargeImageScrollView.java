/*
 * A horizontal scroll view that works out where its content sits after every scroll change and
 * reports it to an optional listener. The position is right end, left end or in between.
 * onScrollChanged sets the position and passes it to the listener registered through
 * setLargeImageScrollViewListener. Until the first scroll the stored position stays NONE.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class LargeImageScrollView extends HorizontalScrollView {

    public enum CurrentPosition {
        NONE,
        RIGHT_END,
        LEFT_END,
        CENTER
    }

    private CurrentPosition position = CurrentPosition.NONE;

    public interface LargeImageScrollViewListener {
        void setPosition(CurrentPosition position);
    }

    private LargeImageScrollViewListener mLargeImageScrollViewListener;

    public LargeImageScrollView(Context context) {
        super(context);
    }

    public LargeImageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LargeImageScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LargeImageScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // The right end is tested first. Content that cannot scroll in either direction therefore
        // reports RIGHT_END, not LEFT_END.
        if(!this.canScrollHorizontally(1)) {
            position = CurrentPosition.RIGHT_END;
        } else if(!this.canScrollHorizontally(-1)) {
            position = CurrentPosition.LEFT_END;
        } else {
            position = CurrentPosition.CENTER;
        }

        // With no listener set, the position is only stored in the field.
        if(null != mLargeImageScrollViewListener) {
            mLargeImageScrollViewListener.setPosition(position);
        }

    }

    public void setLargeImageScrollViewListener(LargeImageScrollViewListener largeImageScrollViewListener) {
        this.mLargeImageScrollViewListener = largeImageScrollViewListener;
    }
}
