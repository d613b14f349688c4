/*
 * Extends RecyclerView for key-driven focus: it remembers the adapter position of the last focused
 * item and steers focus back to that item when focus re-enters the list. requestChildFocus records
 * the position via post, and addFocusables offers only that item while the list has no focus, so
 * focus coming from outside lands on it. focusSearch can hold focus inside the list on the
 * vertical or horizontal axis, and it notifies a FocusLostListener when focus does leave.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * 记焦点位置
 * 可以控制焦点是否允许跳出
 */
public class FocusKeepRecyclerView extends RecyclerView {
    private static final String TAG = "FocusKeepRecyclerView";
    /**
     * When false, requestChildFocus stops updating the remembered position; addFocusables still
     * uses the last stored one.
     */
    private boolean mIsKeepEnable = true;
    private boolean mCanFocusOutVertical = true;
    private boolean mCanFocusOutHorizontal = true;
    private FocusGainListener mFocusGainListener;
    private FocusLostListener mFocusLostListener;
    /**
     * Adapter position restored on re-entry; it starts at item 0 and is never stored below 0.
     */
    private int mCurrentFocusPosition = 0;

    public FocusKeepRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public FocusKeepRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FocusKeepRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Children get focus before the list itself, and the item animator is removed so item
        // changes are not animated.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        setItemAnimator(null);
    }

    public void setKeepEnable(boolean keepEnable) {
        mIsKeepEnable = keepEnable;
    }

    public boolean isCanFocusOutVertical() {
        return mCanFocusOutVertical;
    }

    public void setCanFocusOutVertical(boolean canFocusOutVertical) {
        mCanFocusOutVertical = canFocusOutVertical;
    }

    public boolean isCanFocusOutHorizontal() {
        return mCanFocusOutHorizontal;
    }

    public void setCanFocusOutHorizontal(boolean canFocusOutHorizontal) {
        this.mCanFocusOutHorizontal = canFocusOutHorizontal;
    }

    @Override
    public View focusSearch(int direction) {
        return super.focusSearch(direction);
    }

    @Nullable
    @Override
    public View focusSearch(@Nullable View focused, int direction) {
        Log.i(TAG, "focusSearch " + focused + ",direction= " + direction);
        View view = super.focusSearch(focused, direction);
        // A result outside every item view means focus would leave the list; a null result or a
        // null focused view is returned unchanged.
        if (focused != null && view != null && findContainingItemView(view) == null) {
            if ((!mCanFocusOutVertical && (direction == View.FOCUS_DOWN || direction == View.FOCUS_UP)) ||
                    (!mCanFocusOutHorizontal && (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT))) {
                // Returning the current view keeps focus in place; for example, FOCUS_DOWN from
                // the last row with mCanFocusOutVertical false stays on that row.
                view = focused;
            } else {
                if (mFocusLostListener != null) {
                    mFocusLostListener.onFocusLost(focused, direction);
                }
            }
        }
        return view;
    }

    public void setFocusLostListener(@NonNull FocusLostListener focusLostListener) {
        mFocusLostListener = focusLostListener;
    }

    public void setGainFocusListener(@NonNull FocusGainListener focusGainListener) {
        mFocusGainListener = focusGainListener;
    }

    @Override
    public void requestChildFocus(final View child, View focused) {
        // Checked before super runs, so the gain listener fires only when focus arrives from
        // outside the list, not when it moves between items.
        if (!hasFocus() && mFocusGainListener != null) {
            mFocusGainListener.onFocusGain(child, focused);
        }
        super.requestChildFocus(child, focused);
        // Deferred with post so the position is read after this focus change is handled; a
        // negative position (no adapter position) is clamped to 0.
        post(new Runnable() {
            @Override
            public void run() {
                if (!mIsKeepEnable) {
                    return;
                }
                ViewHolder viewHolder = getChildViewHolder(child);
                int position = viewHolder.getAdapterPosition();
                if (position < 0) {
                    position = 0;
                }
                mCurrentFocusPosition = position;
            }
        });
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        LayoutManager layoutManager = getLayoutManager();
        // With focus outside the list, only the remembered item is offered when it is laid out and
        // focusable, so entering focus returns to it. If that item is not laid out, all focusables
        // are offered as usual.
        if (!hasFocus() && mCurrentFocusPosition >= 0) {
            if (layoutManager != null) {
                View viewToFocus = layoutManager.findViewByPosition(mCurrentFocusPosition);
                if (viewToFocus != null) {
                    if (viewToFocus.isFocusable()) {
                        views.add(viewToFocus);
                    } else {
                        super.addFocusables(views, direction, focusableMode);
                    }
                    return;
                }
            }
        }
        super.addFocusables(views, direction, focusableMode);
    }

    /**
     * focused is the direct child of the list and newFocus is the view taking focus, as passed to
     * requestChildFocus.
     */
    public interface FocusGainListener {
        void onFocusGain(View focused, View newFocus);
    }

    public interface FocusLostListener {
        void onFocusLost(View focused, int direction);
    }
}
