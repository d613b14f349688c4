/*
 * Builds a pad-layout bookshelf menu of sort and filter choices, restores the last choices, and
 * reports new ones to a listener. The sort rows are relabelled for the download or history shelf
 * according to the stored bookshelf type id, which getFilterMode maps to a FILTER_MODE. The views
 * exist only after onCreateView inflates them. A non-null listener passed to
 * setBookShelfFilterActionListener then refreshes the labels and checkmarks. Each accepted click
 * updates the checkmarks, notifies the listener and, when hosted by MainActivityV5, closes the
 * filter view. Only the filter choice is saved here; sort choices go only to the listener.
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

public class BookShelfFilterFragmentPadV5 extends BaseFragment implements View.OnClickListener {


    /**
     * Shelf being sorted: type id 0 gives DOWNLOAD, and 1 or any other value gives HISTORY only
     * for 1.
     */
    public enum FILTER_MODE {
        DOWNLOAD,// 下載模式
        HISTORY  // 查看歷史記錄
    }

    private View rootLayout;

    private RelativeLayout RlLabelSort;
    private RelativeLayout RlLabelFilter;

    /**
     * Three sort rows, mapped by position: row 1 is download time or data order, row 2 is book
     * name, and row 3 is read time, which only the download shelf shows.
     */
    private RelativeLayout RlSortByType1;
    private RelativeLayout RlSortByType2;
    private RelativeLayout RlSortByType3;

    /**
     * Filter rows for all, book and magazine. init hides them with their label.
     */
    private RelativeLayout RlFilterByAll;
    private RelativeLayout RlFilterByBook;
    private RelativeLayout RlFilterByMagzine;

    /**
     * Checkmark images. Exactly one per group is made visible by the select methods after the
     * clear methods hide all three.
     */
    private ImageView ImgSortByType1;
    private ImageView ImgSortByType2;
    private ImageView ImgSortByType3;

    private ImageView ImgfilterByAllSelected;
    private ImageView ImgfilterByBookSelected;
    private ImageView ImgfilterByMagzineSelected;

    private TextView TxSortByType1;
    private TextView TxSortByType2;
    private TextView TxSortByType3;

    private BookShelfFilterActionListener actionListener;

    /**
     * Time in milliseconds of the last accepted click, or of view creation. onClick uses it for a
     * one-second debounce.
     */
    private long lastClickTime;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Starting the debounce clock here means any click within the first second after the view
        // is created is ignored.
        lastClickTime = System.currentTimeMillis();
        init(inflater, container);
        return rootLayout;
    }

    private void init(final LayoutInflater inflater, final ViewGroup container) {
        rootLayout = inflater.inflate(R.layout.fragment_bookshelf_filter_pad_v5, container, false);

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


        // The filter label and its three rows start hidden, so only the sort group shows after
        // inflation.
        RlLabelFilter.setVisibility(View.GONE);
        RlFilterByAll.setVisibility(View.GONE);
        RlFilterByBook.setVisibility(View.GONE);
        RlFilterByMagzine.setVisibility(View.GONE);


        setClickListener(true);
    }


    /**
     * The fields holding views are only set by init, so a non-null listener must be passed after
     * onCreateView. Otherwise updateSortLayout dereferences null views.
     */
    public void setBookShelfFilterActionListener(BookShelfFilterActionListener actionListener) {
        this.actionListener = actionListener;
        // A null listener, as passed from onDestroy, only detaches and leaves the views untouched.
        if (actionListener != null) {
            updateSortLayout();
            updateSelectedState();
        }
    }

    private void updateSortLayout() {
        // History offers two sort choices, so row 3 is hidden. Download shows all three with their
        // own labels.
        if (getFilterMode() == FILTER_MODE.HISTORY) {
            TxSortByType1.setText(getString(R.string.bookshelf_history_sortby_dataorder));
            TxSortByType2.setText(getString(R.string.bookshelf_history_sortby_bookname));
            RlSortByType3.setVisibility(View.GONE);
        } else {
            TxSortByType1.setText(getString(R.string.bookshelf_download_sortby_downloadtime));
            TxSortByType2.setText(getString(R.string.bookshelf_download_sortby_bookname));
            TxSortByType3.setText(getString(R.string.bookshelf_download_sortby_readtime));
            RlSortByType3.setVisibility(View.VISIBLE);
        }
    }

    private void updateFilterLayout() {
        // !下載中模式開啟時，透明不使用分類
        boolean downloadFilterVisiable = getFilterMode() == FILTER_MODE.DOWNLOAD;
        RlLabelFilter.setVisibility(downloadFilterVisiable ? View.VISIBLE : View.GONE);
        RlFilterByAll.setVisibility(downloadFilterVisiable ? View.VISIBLE : View.GONE);
        RlFilterByBook.setVisibility(downloadFilterVisiable ? View.VISIBLE : View.GONE);
        RlFilterByMagzine.setVisibility(downloadFilterVisiable ? View.VISIBLE : View.GONE);
    }

    /**
     * Passing false removes this fragment as the click handler. The null checks let it run even if
     * init never assigned the rows.
     */
    private void setClickListener(boolean clickable) {
        if (RlSortByType1 != null) {
            RlSortByType1.setOnClickListener(clickable ? this : null);
        }
        if (RlSortByType2 != null) {
            RlSortByType2.setOnClickListener(clickable ? this : null);
        }
        if (RlSortByType3 != null) {
            RlSortByType3.setOnClickListener(clickable ? this : null);
        }
        if (RlFilterByAll != null) {
            RlFilterByAll.setOnClickListener(clickable ? this : null);
        }
        if (RlFilterByBook != null) {
            RlFilterByBook.setOnClickListener(clickable ? this : null);
        }
        if (RlFilterByMagzine != null) {
            RlFilterByMagzine.setOnClickListener(clickable ? this : null);
        }
    }

    /**
     * Resets every sort row before one is selected, so an earlier choice never stays checked next
     * to a new one.
     */
    private void clearSortLayout() {
        RlSortByType1.setSelected(false);
        RlSortByType2.setSelected(false);
        RlSortByType3.setSelected(false);
        ImgSortByType1.setVisibility(View.GONE);
        ImgSortByType2.setVisibility(View.GONE);
        ImgSortByType3.setVisibility(View.GONE);
    }

    private void clearFilterLayout() {
        RlFilterByAll.setSelected(false);
        RlFilterByBook.setSelected(false);
        RlFilterByMagzine.setSelected(false);
        ImgfilterByAllSelected.setVisibility(View.GONE);
        ImgfilterByBookSelected.setVisibility(View.GONE);
        ImgfilterByMagzineSelected.setVisibility(View.GONE);
    }

    /**
     * 更新上次選擇的狀態
     * (1)排序
     * (2)分類
     */
    private void updateSelectedState() {
        // 排序
        int bookShelfType = Integer.parseInt(UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId());
        // Type id 0 restores the saved download sort and 1 restores the saved history sort. Any
        // other id leaves the sort rows as they are, unlike getFilterMode, which treats unknown
        // ids as DOWNLOAD. A non-numeric id makes Integer.parseInt throw NumberFormatException.
        if (bookShelfType == 0) {
            selectSortLayout(BookShelfLogic.getInstance().getLastBookShelfDownloadSortType());
        } else if (bookShelfType == 1) {
            selectSortLayout(BookShelfLogic.getInstance().getLastBookShelfHistorySortType());
        }

        // 分類
        selectFilterLayout(BookShelfLogic.getInstance().getLastBookShelfFilterType());
    }

    /**
     * Download-shelf overload. Clears all sort rows, then marks the row matching the type. A null
     * type throws NullPointerException at the enum switch.
     */
    private void selectSortLayout(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE type) {
        clearSortLayout();

        switch (type) {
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
            default:
                break;
        }
    }

    /**
     * History-shelf overload. Only rows 1 and 2 can be marked, matching the two rows
     * updateSortLayout leaves visible.
     */
    private void selectSortLayout(BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE type) {
        clearSortLayout();

        switch (type) {
            case DATA_ORDER:
                RlSortByType1.setSelected(true);
                ImgSortByType1.setVisibility(View.VISIBLE);
                break;
            case BOOK_NAME:
                RlSortByType2.setSelected(true);
                ImgSortByType2.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }


    /**
     * Any type other than ALL or BOOK, including null, falls to the else branch and marks the
     * magazine row.
     */
    private void selectFilterLayout(BookShelfLogic.BOOKSHELF_FILTER_TYPE type) {
        clearFilterLayout();

        if (type == BookShelfLogic.BOOKSHELF_FILTER_TYPE.ALL) {
            RlFilterByAll.setSelected(true);
            ImgfilterByAllSelected.setVisibility(View.VISIBLE);
        } else if (type == BookShelfLogic.BOOKSHELF_FILTER_TYPE.BOOK) {
            RlFilterByBook.setSelected(true);
            ImgfilterByBookSelected.setVisibility(View.VISIBLE);
        } else {
            RlFilterByMagzine.setSelected(true);
            ImgfilterByMagzineSelected.setVisibility(View.VISIBLE);
        }
    }



    @Override
    public void onDestroy() {
        // Detaching click handlers first stops a late click from reaching a listener that is being
        // released.
        setClickListener(false);
        setBookShelfFilterActionListener(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Example: with lastClickTime at 4500 ms, a click at 5000 is 500 ms later and is dropped
        // without updating lastClickTime. A click at 5600 is 1100 ms later and is accepted.
        if ((System.currentTimeMillis() - lastClickTime) < 1000) {
            return;
        }

        // Updated before the listener check, so a click with no listener still starts a new
        // one-second window.
        lastClickTime = System.currentTimeMillis();

        if (actionListener != null) {
            FILTER_MODE mode = getFilterMode();

            // Rows 1 and 2 depend on the shelf mode. The same view id sends either the history or
            // the download enum to the matching listener method.
            if (view.getId() == R.id.item_sort_by_type1) {
                if (mode == FILTER_MODE.HISTORY) {
                    selectSortLayout(BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE.DATA_ORDER);
                    actionListener.onNotifyHistorySortTypeChange(BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE.DATA_ORDER);

                } else {
                    selectSortLayout(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE.DOWNLOAD_TIME);
                    actionListener.onNotifyDownloadSortTypeChange(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE.DOWNLOAD_TIME);
                }

            } else if (view.getId() == R.id.item_sort_by_type2) {
                if (mode == FILTER_MODE.HISTORY) {
                    selectSortLayout(BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE.BOOK_NAME);
                    actionListener.onNotifyHistorySortTypeChange(BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE.BOOK_NAME);

                } else {
                    selectSortLayout(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE.BOOK_NAME);
                    actionListener.onNotifyDownloadSortTypeChange(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE.BOOK_NAME);
                }

            } else if (view.getId() == R.id.item_sort_by_type3) {
                // Row 3 always reports the download read-time sort, because updateSortLayout hides
                // this row in HISTORY mode.
                selectSortLayout(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE.READ_TIME);
                actionListener.onNotifyDownloadSortTypeChange(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE.READ_TIME);

            } else if (view.getId() == R.id.item_filter_by_all) {
                // Filter clicks update the checkmark, notify the listener, and save the choice
                // through BookShelfLogic. updateSelectedState reads that saved value back on the
                // next listener attachment.
                selectFilterLayout(BookShelfLogic.BOOKSHELF_FILTER_TYPE.ALL);
                actionListener.onNotifyFilterTypeChange(BookShelfLogic.BOOKSHELF_FILTER_TYPE.ALL);
                BookShelfLogic.getInstance().saveLastBookShelfFilterType(BookShelfLogic.BOOKSHELF_FILTER_TYPE.ALL);

            } else if (view.getId() == R.id.item_filter_by_book) {
                selectFilterLayout(BookShelfLogic.BOOKSHELF_FILTER_TYPE.BOOK);
                actionListener.onNotifyFilterTypeChange(BookShelfLogic.BOOKSHELF_FILTER_TYPE.BOOK);
                BookShelfLogic.getInstance().saveLastBookShelfFilterType(BookShelfLogic.BOOKSHELF_FILTER_TYPE.BOOK);

            } else if (view.getId() == R.id.item_filter_by_magzine) {
                selectFilterLayout(BookShelfLogic.BOOKSHELF_FILTER_TYPE.MAGZINE);
                actionListener.onNotifyFilterTypeChange(BookShelfLogic.BOOKSHELF_FILTER_TYPE.MAGZINE);
                BookShelfLogic.getInstance().saveLastBookShelfFilterType(BookShelfLogic.BOOKSHELF_FILTER_TYPE.MAGZINE);
            }

            // Runs after any click that passes the debounce while a listener is set, even on an
            // unmatched view id. The instanceof test also rejects a null activity.
            if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                ((MainActivityV5) getActivity()).closeFilterView();
            }
        }
    }


    /**
     * Reads the stored bookshelf type id on each call rather than caching it, so a change to the
     * preference takes effect on the next update or click. Values other than 0 and 1 fall through
     * to DOWNLOAD.
     */
    private FILTER_MODE getFilterMode() {
        int type = Integer.parseInt(UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId());
        switch (type) {
            case 0:
                return FILTER_MODE.DOWNLOAD;
            case 1:
                return FILTER_MODE.HISTORY;
        }

        return FILTER_MODE.DOWNLOAD;
    }


    /**
     * Callbacks for the host. Each method receives the newly chosen value after this fragment has
     * already updated its own checkmarks.
     */
    public interface BookShelfFilterActionListener {

        void onNotifyDownloadSortTypeChange(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE type);

        void onNotifyHistorySortTypeChange(BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE type);

        void onNotifyFilterTypeChange(BookShelfLogic.BOOKSHELF_FILTER_TYPE type);
    }
}
