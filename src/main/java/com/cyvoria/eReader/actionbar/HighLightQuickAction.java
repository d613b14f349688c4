/*
 * A popup of tappable text cells on a dark background that reports each tap by a fixed position
 * number. The action cells and the colour cells replace each other in the same LinearLayout.
 * Switching to colours while the popup is up closes it and reopens it at the last anchor and
 * rectangle, so it takes its new size. The close made during that reopening is hidden from the
 * caller's dismiss listener.
 */
package com.cyvoria.eReader.actionbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvoria.eReader.R;

/**
 * 選取文字後的劃線選單。項目位置固定：0 劃線 (展開顏色)、1 取消或刪除劃線、2 筆記、
 * 3~6 藍黃粉綠四色、7 搜尋、8 翻譯；點選時以位置回傳。
 */
public class HighLightQuickAction extends PopupWindow {

    /**
     * Receives the tapped cell's position; pos and actionId carry the same number.
     */
    public interface OnActionItemClickListener {
        void onItemClick(HighLightQuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * Opaque fills of the four colour cells, in the order of positions 3 to 6.
     */
    private static final int[] COLORS = {
            Color.rgb(82, 209, 246), Color.rgb(255, 222, 0), Color.rgb(255, 121, 249), Color.rgb(199, 237, 108)};

    private final Context mContext;
    private final LinearLayout mRoot;
    private OnActionItemClickListener mItemClickListener;
    private View mAnchor;
    private Rect mRect;
    /**
     * True only while dismissQuietly runs, so the caller's dismiss listener skips that close.
     */
    private boolean mRedrawing;

    public HighLightQuickAction(Context context, int orientation) {
        super(context);
        mContext = context;
        mRoot = new LinearLayout(context);
        // Orientation 0 lays the cells out in a row; any other value stacks them.
        mRoot.setOrientation(orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        mRoot.setBackgroundColor(Color.DKGRAY);
        setContentView(mRoot);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A fully transparent background drawable, so only the dark root and its cells are
        // visible.
        setBackgroundDrawable(new ColorDrawable(0));
    }

    public void setOnActionItemClickListener(OnActionItemClickListener l) {
        mItemClickListener = l;
    }

    public void setOnDismissListener(final OnDismissListener l) {
        // The wrapper drops the close made while redrawing; a null listener is ignored.
        super.setOnDismissListener(() -> {
            if (!mRedrawing && l != null) l.onDismiss();
        });
    }

    /**
     * isExisting 為 true 表示點的是已存的劃線，第二項為刪除。
     */
    public void addHighLightActionItem(boolean isExisting) {
        // Clearing first keeps repeated calls from adding a second set of cells.
        mRoot.removeAllViews();
        addItem(0, mContext.getString(R.string.highlight_action_highlight), 0);
        addItem(1, mContext.getString(isExisting ? R.string.highlight_action_delete : R.string.highlight_action_cancel), 0);
        addItem(2, mContext.getString(R.string.highlight_action_note), 0);
        // Positions 3 to 6 are skipped here because they belong to the colour layout.
        addItem(7, mContext.getString(R.string.highlight_action_search), 0);
        addItem(8, mContext.getString(R.string.highlight_action_translate), 0);
    }

    public void addHighLightColorActionItem() {
        mRoot.removeAllViews();
        for (int i = 0; i < COLORS.length; i++) {
            addItem(3 + i, "　", COLORS[i]);
        }
        // The colour row has a different size, so a popup already showing is closed quietly and
        // reopened at the anchor and rectangle kept by the last show.
        if (isShowing()) {
            dismissQuietly();
            show(mAnchor, mRect);
        }
    }

    private void dismissQuietly() {
        mRedrawing = true;
        dismiss();
        mRedrawing = false;
    }

    private void addItem(final int pos, String text, int color) {
        TextView item = new TextView(mContext);
        // Ten density-independent pixels converted to pixels; at density 2.0 each side gets 20.
        int pad = (int) (10 * mContext.getResources().getDisplayMetrics().density);
        item.setPadding(pad, pad, pad, pad);
        item.setText(text);
        item.setTextColor(Color.WHITE);
        // Colour 0 means no fill, which is how the text cells are added.
        if (color != 0) item.setBackgroundColor(color);
        item.setOnClickListener(v -> {
            if (mItemClickListener != null) mItemClickListener.onItemClick(this, pos, pos);
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(2, 2, 2, 2);
        mRoot.addView(item, lp);
    }

    /**
     * 顯示在選取範圍 (anchor 內座標) 上方；上方放不下時改在下方。
     */
    public void show(View anchor, Rect rect) {
        mAnchor = anchor;
        mRect = rect;
        // Measured with no limits so the popup's own size is known before placing it.
        mRoot.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        // Centred on the selection: anchor at x 100, selection centre 200 and popup width 300 give
        // x 150, clamped to 0 when negative.
        int x = loc[0] + rect.centerX() - mRoot.getMeasuredWidth() / 2;
        int y = loc[1] + rect.top - mRoot.getMeasuredHeight();
        // When the popup would start above the top of the screen, it goes just under the
        // selection's bottom edge instead.
        if (y < 0) y = loc[1] + rect.bottom;
        showAtLocation(anchor, Gravity.NO_GRAVITY, Math.max(0, x), y);
    }
}
