/*
 * Builds the bookshelf toolbar: a book count label, an edit button, a filter area and a sort
 * label. Taps on the edit button and the filter area are forwarded to an
 * OnBookShelfToolBarClickListener. The host configures the toolbar after onCreateView through
 * setupToolBarMode or the per-button state setters. Those setters take tri-state enums in which
 * NONE leaves a property unchanged. View fields are bound once in init, so the setters and getters
 * need the view to exist first.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.BaseFragment;

public class BookShelfToolBarFragment extends BaseFragment implements View.OnClickListener {

    // Callback
    public interface OnBookShelfToolBarClickListener {
        /**
         * Called when the edit image is tapped; there is no debounce.
         */
        void onEditClick();

        void onFilterClick();
    }

    // TOOLBAR 模式
    public enum TOOLBAR_MODE {
        DOWNLOAD,   // 下載書模式
        IMPORT,     // 匯入書模式
        HISTORY     // 履歷模式
    }

    // Enable 事件
    public enum BTN_ENABLE_STATE {
        /**
         * NONE lets a caller change only the visibility, or only the enabled flag, in one call.
         */
        NONE,    // 不改變
        ENABLE,
        DISABLE
    }

    // Visible 事件
    public enum BTN_VISIBLE_STATE {
        NONE,        // 不改變
        VISIBLE,
        INVISIBLE,
        GONE
    }

    /**
     * Receives edit and filter taps; taps are silently dropped while it is null.
     */
    private OnBookShelfToolBarClickListener mListener;

    private View rootLayout;
    // 書數量 TextView
    private TextView TxBookCount;
    // 編輯 ImageView
    private ImageView mEditImage;
    // 篩選鍵
    private LinearLayout layoutFilter;
    //排序鍵
    private TextView tvSortType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        init();
        return rootLayout;
    }

    private void init() {
        // Uses the activity's inflater instead of the one passed to onCreateView, so getActivity
        // must be non-null here.
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // With a null parent, the root element's XML layout parameters are not applied by this
        // inflate call.
        rootLayout = layoutInflater.inflate(R.layout.fragment_bookshelf_toolbar_v5, null);
        TxBookCount = (TextView) rootLayout.findViewById(R.id.tx_bookshelf_book_count);
        layoutFilter = (LinearLayout) rootLayout.findViewById(R.id.layout_bookshelf_filter);
        tvSortType = (TextView) rootLayout.findViewById(R.id.tv_sort_type);
        mEditImage = (ImageView) rootLayout.findViewById(R.id.img_bookshelf_edit);
        setListener(true);
    }

    private void setListener(boolean enable) {
        if (layoutFilter != null) layoutFilter.setOnClickListener(enable ? this : null);
        if (mEditImage != null) mEditImage.setOnClickListener(enable ? this : null);
    }

    public void setToolBarClickListener(OnBookShelfToolBarClickListener listener) {
        mListener = listener;
    }

    /**
     * IMPORT keeps the edit button and removes the filter area with GONE; HISTORY and DOWNLOAD
     * show and enable both. The sort label is left untouched.
     */
    public void setupToolBarMode(TOOLBAR_MODE toolBarMode) {
        //更新toolbar
        switch (toolBarMode) {
            case IMPORT: {
                setEditBtnState(BTN_ENABLE_STATE.ENABLE, BTN_VISIBLE_STATE.VISIBLE);
                setFilterBtnState(BTN_ENABLE_STATE.DISABLE, BTN_VISIBLE_STATE.GONE);
                break;
            }
            case HISTORY:
            case DOWNLOAD: {
                setEditBtnState(BTN_ENABLE_STATE.ENABLE, BTN_VISIBLE_STATE.VISIBLE);
                setFilterBtnState(BTN_ENABLE_STATE.ENABLE, BTN_VISIBLE_STATE.VISIBLE);
                break;
            }
        }
    }

    /**
     * 設定顯示書數量
     *
     * @param bookCount 書數量
     */
    public void setBookCount(int bookCount) {
        // Formats the count into the fixed label wording using the default locale; a count of 12
        // puts 12 into the label.
        TxBookCount.setText(String.format("共 %d 本", bookCount));
    }

    /**
     * 設置編輯按鍵狀態
     *
     * @param enableState  Enable狀態
     * @param visibleState Visible狀態
     */
    public void setEditBtnState(BTN_ENABLE_STATE enableState,
                                BTN_VISIBLE_STATE visibleState) {
        // Each property is applied independently; for example, (NONE, GONE) hides the button
        // without changing its enabled flag. INVISIBLE maps to View.INVISIBLE, so the button keeps
        // its space.
        if (enableState != BTN_ENABLE_STATE.NONE)
            mEditImage.setEnabled(enableState == BTN_ENABLE_STATE.ENABLE);
        if (visibleState != BTN_VISIBLE_STATE.NONE)
            mEditImage.setVisibility(
                    visibleState == BTN_VISIBLE_STATE.GONE ? View.GONE
                            : visibleState == BTN_VISIBLE_STATE.VISIBLE ? View.VISIBLE
                            : View.INVISIBLE);
    }

    /**
     * 取得編輯按鍵狀態
     *
     * @param forEnable True:return enable;False:return visible
     */
    public boolean getEditBtnState(boolean forEnable) {
        // Visibility is reported as a boolean, so INVISIBLE and GONE both return false.
        if (forEnable)
            return mEditImage.isEnabled();
        else
            return mEditImage.getVisibility() == View.VISIBLE;
    }

    /**
     * 設置篩選按鍵狀態
     *
     * @param enableState  Enable狀態
     * @param visibleState Visible狀態
     */
    public void setFilterBtnState(BTN_ENABLE_STATE enableState,
                                  BTN_VISIBLE_STATE visibleState) {
        // Same tri-state handling as setEditBtnState, applied to the filter area layout.
        if (enableState != BTN_ENABLE_STATE.NONE)
            layoutFilter.setEnabled(enableState == BTN_ENABLE_STATE.ENABLE);
        if (visibleState != BTN_VISIBLE_STATE.NONE)
            layoutFilter.setVisibility(
                    visibleState == BTN_VISIBLE_STATE.GONE ? View.GONE
                            : visibleState == BTN_VISIBLE_STATE.VISIBLE ? View.VISIBLE
                            : View.INVISIBLE);
    }

    /**
     * 取得篩選按鍵狀態
     *
     * @param forEnable True:return enable;False:return visible
     */
    public boolean getFilterBtnState(boolean forEnable) {
        if (forEnable)
            return layoutFilter.isEnabled();
        else
            return layoutFilter.getVisibility() == View.VISIBLE;
    }

    public void setSortTypeText(String typeString) {
        // Text passed while the label is hidden or not yet bound is dropped, not stored for later.
        if (this.tvSortType == null || this.tvSortType.getVisibility() != View.VISIBLE) {
            return;
        }

        this.tvSortType.setText(typeString);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; other ids are ignored.
        if (view.getId() == R.id.img_bookshelf_edit) {
            if (mListener != null) {
                mListener.onEditClick();
            }
        } else if (view.getId() == R.id.layout_bookshelf_filter) {
            if (mListener != null) {
                mListener.onFilterClick();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the callback and the view listeners before super.onDestroy stops later taps
        // from reaching the host.
        setToolBarClickListener(null);
        setListener(false);
        super.onDestroy();
    }
}
