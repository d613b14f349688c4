/*
 * Shows the bookshelf sort and filter options and reports the user's choice through
 * BookShelfFilterActionListener. Which option set applies is read from UserPreferencesManager on
 * each use. A stored id of "1" means the history shelf, and any other number is treated as the
 * download shelf. The history shelf uses only the first two sort rows. Views are bound in
 * onCreateView, but labels and highlights are refreshed from BookShelfLogic's saved choices only
 * once a non-null listener is set. An accepted click highlights the row, notifies the listener,
 * saves filter choices and asks MainActivityV5 to close the filter view.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.UserPreferencesManager;

public class BookShelfFilterFragmentV5 extends BaseFragment implements View.OnClickListener {
    /**
     * The shelf the options apply to; getFilterMode derives it from the stored last-selected shelf
     * id instead of holding it in a field.
     */
    public enum FILTER_MODE{
        DOWNLOAD,
        HISTORY
    }

    /**
     * Receives sort and filter changes; download and history sorts arrive through separate
     * callbacks because each shelf has its own sort enum.
     */
    public interface BookShelfFilterActionListener{
        void onNotifyDownloadSortTypeChange(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE downloadSortType);
        void onNotifyHistorySortTypeChange(BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE historySortType);
        void onNotifyFilterTypeChange(BookShelfLogic.BOOKSHELF_FILTER_TYPE filterType);
    }

    /**
     * Also gates clicks: while it is null, onClick ignores every row, and setting it non-null is
     * what refreshes the layout.
     */
    private BookShelfFilterActionListener actionListener;

    private View rootLayout;
    private RelativeLayout RlLabelSort;
    private RelativeLayout RlLabelFilter;
    private RelativeLayout RlSortByType1;
    private RelativeLayout RlSortByType2;
    private RelativeLayout RlSortByType3;
    private RelativeLayout RlFilterByAll;
    private RelativeLayout RlFilterByBook;
    private RelativeLayout RlFilterByMagzine;
    private TextView TxSortByType1;
    private TextView TxSortByType2;
    private TextView TxSortByType3;
    private ImageView ImgSortByType1;
    private ImageView ImgSortByType2;
    private ImageView ImgSortByType3;
    private ImageView ImgfilterByAllSelected;
    private ImageView ImgfilterByBookSelected;
    private ImageView ImgfilterByMagzineSelected;
    /**
     * Time of the last accepted click in epoch milliseconds, which onClick uses to drop clicks
     * less than one second apart.
     */
    private long lastClickTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Starting the timer at view creation means clicks in the first second are ignored too;
        // for example, a view created at 5000 ms rejects a click at 5600 ms (600 < 1000) and
        // accepts one at 6100 ms (1100 >= 1000).
        lastClickTime = System.currentTimeMillis();
        // init assigns every view field, so anything that touches the views, including
        // setBookShelfFilterActionListener with a non-null listener, must run after this.
        init(inflater, container);
        return rootLayout;
    }

    private void init(LayoutInflater inflater, ViewGroup container){
        rootLayout = inflater.inflate(R.layout.fragment_bookshelf_filter_v5, container, false);
        RlLabelSort = (RelativeLayout) rootLayout.findViewById(R.id.label_sort);
        RlLabelFilter = (RelativeLayout) rootLayout.findViewById(R.id.label_filter);
        RlSortByType1 = (RelativeLayout) rootLayout.findViewById(R.id.item_sort_by_type1);
        RlSortByType2 = (RelativeLayout) rootLayout.findViewById(R.id.item_sort_by_type2);
        RlSortByType3 = (RelativeLayout) rootLayout.findViewById(R.id.item_sort_by_type3);
        TxSortByType1 = (TextView) rootLayout.findViewById(R.id.tx_item_sort_by_type1);
        TxSortByType2 = (TextView) rootLayout.findViewById(R.id.tx_item_sort_by_type2);
        TxSortByType3 = (TextView) rootLayout.findViewById(R.id.tx_item_sort_by_type3);
        ImgSortByType1 = (ImageView) rootLayout.findViewById(R.id.img_item_sort_by_type1);
        ImgSortByType2 = (ImageView) rootLayout.findViewById(R.id.img_item_sort_by_type2);
        ImgSortByType3 = (ImageView) rootLayout.findViewById(R.id.img_item_sort_by_type3);
        RlFilterByAll = (RelativeLayout) rootLayout.findViewById(R.id.item_filter_by_all);
        RlFilterByBook = (RelativeLayout) rootLayout.findViewById(R.id.item_filter_by_book);
        RlFilterByMagzine = (RelativeLayout) rootLayout.findViewById(R.id.item_filter_by_magzine);
        ImgfilterByAllSelected = (ImageView) rootLayout.findViewById(R.id.img_item_filter_by_all);
        ImgfilterByBookSelected = (ImageView) rootLayout.findViewById(R.id.img_item_filter_by_book);
        ImgfilterByMagzineSelected = (ImageView) rootLayout.findViewById(R.id.img_item_filter_by_magzine);

        // The filter label and its three rows start hidden; updateFilterLayout is the method here
        // that can make them visible again, and only in download mode.
        RlLabelFilter.setVisibility(View.GONE);
        RlFilterByAll.setVisibility(View.GONE);
        RlFilterByBook.setVisibility(View.GONE);
        RlFilterByMagzine.setVisibility(View.GONE);

        // Wires the six option rows to onClick; the two section labels get no click listener.
        setClickListener(true);
    }

    /**
     * Storing the listener and refreshing from saved state happen together, so a non-null listener
     * must be set after onCreateView or the view fields are still null; passing null, as onDestroy
     * does, only detaches and leaves the views untouched.
     */
    public void setBookShelfFilterActionListener(BookShelfFilterActionListener listener){
        actionListener = listener;

        if(actionListener != null){
            updateSortLayout();
            updateSelectedState();
        }
    }

    // 更新Sort區塊文字
    private void updateSortLayout() {
        // History mode reuses rows 1 and 2 for data-order and name sorting and hides row 3; every
        // other mode fills all three rows with the download-shelf labels and shows row 3 again.
        if(getFilterMode() == FILTER_MODE.HISTORY){
            TxSortByType1.setText(getString(R.string.bookshelf_history_sortby_dataorder));
            TxSortByType2.setText(getString(R.string.bookshelf_history_sortby_bookname));
            RlSortByType3.setVisibility(View.GONE);
        }else {
            TxSortByType1.setText(getString(R.string.bookshelf_download_sortby_downloadtime));
            TxSortByType2.setText(getString(R.string.bookshelf_download_sortby_bookname));
            TxSortByType3.setText(getString(R.string.bookshelf_download_sortby_readtime));
            RlSortByType3.setVisibility(View.VISIBLE);
        }
    }

    // 更新Filter 區塊，當模式為履歷模式時，就將其隱藏
    private void updateFilterLayout(){
        // Shows the filter label and rows only in download mode and hides them in history mode.
        boolean isDownloadMode = getFilterMode() == FILTER_MODE.DOWNLOAD;
        RlLabelFilter.setVisibility(isDownloadMode ? View.VISIBLE : View.GONE);
        RlFilterByAll.setVisibility(isDownloadMode ? View.VISIBLE : View.GONE);
        RlFilterByBook.setVisibility(isDownloadMode ? View.VISIBLE : View.GONE);
        RlFilterByMagzine.setVisibility(isDownloadMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Passing false sets null listeners so the rows stop calling back; the null checks allow calls
     * before init has bound the views.
     */
    private void setClickListener(boolean enable){
        if(RlSortByType1 != null) RlSortByType1.setOnClickListener(enable ? this : null);
        if(RlSortByType2 != null) RlSortByType2.setOnClickListener(enable ? this : null);
        if(RlSortByType3 != null) RlSortByType3.setOnClickListener(enable ? this : null);
        if(RlFilterByAll != null) RlFilterByAll.setOnClickListener(enable ? this : null);
        if(RlFilterByBook != null) RlFilterByBook.setOnClickListener(enable ? this : null);
        if(RlFilterByMagzine != null) RlFilterByMagzine.setOnClickListener(enable ? this : null);
    }

    /**
     * Resets all three sort rows to unselected and hides their check images, so the select methods
     * can mark exactly one row.
     */
    private void clearSortLayout(){
        RlSortByType1.setSelected(false);
        RlSortByType2.setSelected(false);
        RlSortByType3.setSelected(false);
        ImgSortByType1.setVisibility(View.GONE);
        ImgSortByType2.setVisibility(View.GONE);
        ImgSortByType3.setVisibility(View.GONE);
    }

    /**
     * Same reset for the three filter rows, done before selectFilterLayout marks one.
     */
    private void clearFilterLayout() {
        RlFilterByAll.setSelected(false);
        RlFilterByBook.setSelected(false);
        RlFilterByMagzine.setSelected(false);
        ImgfilterByAllSelected.setVisibility(View.GONE);
        ImgfilterByBookSelected.setVisibility(View.GONE);
        ImgfilterByMagzineSelected.setVisibility(View.GONE);
    }

    private void updateSelectedState(){
        // The stored id is a string, and Integer.valueOf throws NumberFormatException if it is not
        // numeric. Id 0 restores the saved download sort and id 1 the saved history sort. Any
        // other id leaves the sort highlights as they were.
        int lastSelectedId = Integer.valueOf(UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId());
        // 0: 下載書櫃, 1: 履歷書櫃
        if(lastSelectedId == 0){
            selectSortLayout(BookShelfLogic.getInstance().getLastBookShelfDownloadSortType());
        }else if(lastSelectedId == 1){
            selectSortLayout(BookShelfLogic.getInstance().getLastBookShelfHistorySortType());
        }
        // The filter highlight is restored whatever the shelf id is.
        selectFilterLayout(BookShelfLogic.getInstance().getLastBookShelfFilterType());
    }

    // 選定Filter LayOut
    private void selectFilterLayout(BookShelfLogic.BOOKSHELF_FILTER_TYPE filterType) {
        clearFilterLayout();
        // Only ALL and BOOK are matched explicitly; any other value, including null, falls through
        // to highlighting the magazine row.
        if(filterType == BookShelfLogic.BOOKSHELF_FILTER_TYPE.ALL){
            RlFilterByAll.setSelected(true);
            ImgfilterByAllSelected.setVisibility(View.VISIBLE);
        }else if(filterType == BookShelfLogic.BOOKSHELF_FILTER_TYPE.BOOK){
            RlFilterByBook.setSelected(true);
            ImgfilterByBookSelected.setVisibility(View.VISIBLE);
        }else{
            RlFilterByMagzine.setSelected(true);
            ImgfilterByMagzineSelected.setVisibility(View.VISIBLE);
        }
    }

    // 選定 Sort LayOut
    private void selectSortLayout(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE downloadSortType){
        // Clears first so that switching sorts leaves only the new row selected; a null sort type
        // makes the switch throw NullPointerException after the clear.
        clearSortLayout();
        switch (downloadSortType){
            case DOWNLOAD_TIME:
                RlSortByType1.setSelected(true);
                ImgSortByType1.setVisibility(View.VISIBLE);
                break;
            case BOOK_NAME:
                RlSortByType2.setSelected(true);
                ImgSortByType2.setVisibility(View.VISIBLE);
                break;
            case READ_TIME:
                RlSortByType3.setSelected(true);
                ImgSortByType3.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * History variant: DATA_ORDER maps to row 1 and BOOK_NAME to row 2, and any other history
     * constant leaves every row cleared.
     */
    private void selectSortLayout(BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE historySortType){
        clearSortLayout();
        switch (historySortType){
            case DATA_ORDER:
                RlSortByType1.setSelected(true);
                ImgSortByType1.setVisibility(View.VISIBLE);
                break;
            case BOOK_NAME:
                RlSortByType2.setSelected(true);
                ImgSortByType2.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Detaches the row click listeners and drops the action listener before the base class
        // tears down.
        setClickListener(false);
        setBookShelfFilterActionListener(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // 避免一秒內重複點擊
        if(System.currentTimeMillis() - lastClickTime >= 1000L){
            lastClickTime = System.currentTimeMillis();
            // Each branch highlights the row first and then notifies the listener. Filter choices
            // are also saved to BookShelfLogic, while sort choices are only reported to the
            // listener here.
            if(actionListener != null){
                // The mode is read once per click, so rows 1 and 2 map to the history or download
                // sort of the shelf stored at that moment.
                FILTER_MODE currentMode = getFilterMode();
                if(view.getId() == R.id.item_sort_by_type1){
                    if(currentMode == FILTER_MODE.HISTORY){
                        selectSortLayout(BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE.DATA_ORDER);
                        actionListener.onNotifyHistorySortTypeChange(BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE.DATA_ORDER);
                    }else{
                        selectSortLayout(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE.DOWNLOAD_TIME);
                        actionListener.onNotifyDownloadSortTypeChange(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE.DOWNLOAD_TIME);
                    }
                }else if(view.getId() == R.id.item_sort_by_type2){
                    if(currentMode == FILTER_MODE.HISTORY){
                        selectSortLayout(BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE.BOOK_NAME);
                        actionListener.onNotifyHistorySortTypeChange(BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE.BOOK_NAME);
                    }else{
                        selectSortLayout(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE.BOOK_NAME);
                        actionListener.onNotifyDownloadSortTypeChange(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE.BOOK_NAME);
                    }
                }else if(view.getId() == R.id.item_sort_by_type3){
                    // Row 3 always means the download read-time sort, whatever the mode;
                    // updateSortLayout hides it in history mode.
                    selectSortLayout(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE.READ_TIME);
                    actionListener.onNotifyDownloadSortTypeChange(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE.READ_TIME);
                }else if(view.getId() == R.id.item_filter_by_all){
                    selectFilterLayout(BookShelfLogic.BOOKSHELF_FILTER_TYPE.ALL);
                    actionListener.onNotifyFilterTypeChange(BookShelfLogic.BOOKSHELF_FILTER_TYPE.ALL);
                    BookShelfLogic.getInstance().saveLastBookShelfFilterType(BookShelfLogic.BOOKSHELF_FILTER_TYPE.ALL);
                }else if(view.getId() == R.id.item_filter_by_book){
                    selectFilterLayout(BookShelfLogic.BOOKSHELF_FILTER_TYPE.BOOK);
                    actionListener.onNotifyFilterTypeChange(BookShelfLogic.BOOKSHELF_FILTER_TYPE.BOOK);
                    BookShelfLogic.getInstance().saveLastBookShelfFilterType(BookShelfLogic.BOOKSHELF_FILTER_TYPE.BOOK);
                }else if(view.getId() == R.id.item_filter_by_magzine){
                    selectFilterLayout(BookShelfLogic.BOOKSHELF_FILTER_TYPE.MAGZINE);
                    actionListener.onNotifyFilterTypeChange(BookShelfLogic.BOOKSHELF_FILTER_TYPE.MAGZINE);
                    BookShelfLogic.getInstance().saveLastBookShelfFilterType(BookShelfLogic.BOOKSHELF_FILTER_TYPE.MAGZINE);
                }

                // Runs after any accepted click while a listener exists, even one whose id matched
                // no branch, and closes the panel only when the host is MainActivityV5.
                if(getActivity() != null && getActivity() instanceof MainActivityV5){
                    ((MainActivityV5)getActivity()).closeFilterView();
                }
            }
        }
    }

    /**
     * Recomputed from preferences on every call, so the mode follows whatever shelf id is stored
     * at that moment.
     */
    private FILTER_MODE getFilterMode(){
        // "0" gives DOWNLOAD, "1" gives HISTORY, and any other number also gives DOWNLOAD;
        // non-numeric text makes Integer.parseInt throw NumberFormatException.
        switch (Integer.parseInt(UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId())){
            case 0:
                return FILTER_MODE.DOWNLOAD;
            case 1:
                return FILTER_MODE.HISTORY;
            default:
                return FILTER_MODE.DOWNLOAD;
        }
    }
}
