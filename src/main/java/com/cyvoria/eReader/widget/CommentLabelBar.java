/*
 * Builds a vertical column of square image labels, one per id, each 36 dp on a side. addLabel
 * refuses an id that is already shown and stops once the count from getItemNum is reached.
 * removeLabel and resetItem take labels out again.
 */
package com.cyvoria.eReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * PDF 頁面旁的便利貼標籤列：每則有內容的備註一個標籤，點選時回傳備註 id。
 */
public class CommentLabelBar extends LinearLayout {
    private static final int MAX_ITEM_NUM = 10;

    public interface OnLabelClickListener {
        void onLabelClick(String memoNoteTag);
    }

    private OnLabelClickListener mListener;
    private final int mLabelSize;

    public CommentLabelBar(Context context) {
        this(context, null);
    }

    public CommentLabelBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mLabelSize = (int) (36 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnLabelClickListener(OnLabelClickListener l) {
        mListener = l;
    }

    /**
     * 能放下的標籤數；尚未量測時為預設值。
     */
    public int getItemNum() {
        int height = getHeight() > 0 ? getHeight() : ((View) getParent() != null ? ((View) getParent()).getHeight() : 0);
        // Fits as many labels as the height allows, between 1 and 10: a 400 px height at density
        // 2, with 72 px labels, gives 5. Before the bar or its parent has a height, the result is
        // 10.
        return height > 0 ? Math.max(1, Math.min(MAX_ITEM_NUM, height / mLabelSize)) : MAX_ITEM_NUM;
    }

    public void addLabel(final String id, int imgResId) {
        if (findViewWithTag(id) != null || getChildCount() >= getItemNum()) return;
        ImageView label = new ImageView(getContext());
        // The tag is the id, which lets findViewWithTag catch duplicates here and find the label
        // again in removeLabel.
        label.setTag(id);
        label.setImageResource(imgResId);
        label.setOnClickListener(v -> {
            if (mListener != null) mListener.onLabelClick(id);
        });
        addView(label, new LayoutParams(mLabelSize, mLabelSize));
    }

    public void removeLabel(String id) {
        View label = findViewWithTag(id);
        if (label != null) removeView(label);
    }

    public void resetItem() {
        removeAllViews();
    }
}
