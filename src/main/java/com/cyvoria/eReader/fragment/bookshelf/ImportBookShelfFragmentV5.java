/*
 * Shows the user's imported books in a grid filled from a Cursor loader, and lets the user open a
 * book, check books in edit mode and delete the checked ones. onCreateView inflates the layout,
 * wires the grid and adapter, then schedules the loader. onLoadFinished turns each cursor row into
 * an ImportedBook, swaps the adapter data, toggles the empty image and reports the row count to
 * the MainActivityV5 toolbar. Checked ids go to BookLogic for deletion, and each per-book success
 * or failure callback is counted. When the count reaches the number of checked ids, a worker
 * thread sends a dismiss message to DialogHandler, which closes the progress dialog and shows a
 * toast.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.ImportBookRecyclerViewAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.book.data.ImportedBook;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.GridSpacingItemDecoration;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Objects;

public class ImportBookShelfFragmentV5 extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        BookShelfEditFragmentV5.BookShelfEditActionListener,
        ImportBookRecyclerViewAdapter.ImportBookClickListener, BookLogic.DeleteBookListener, View.OnClickListener {

    /**
     * Message codes handled by DialogHandler; both are sent from short-lived worker threads in
     * showDeleteBook and deleteBookFinish.
     */
    public static final int MSG_SHOW_DELETE_DIALOG = 0;
    public static final int MSG_DISMISS_DELETE_DIALOG = 1;
    /**
     * Loader id used by restartLoader and stopLoader; onCreateLoader and onLoadFinished check it,
     * so only this loader builds and fills the list.
     */
    private static final int ID_LOCAL_CONTENT = 4001;

    /**
     * FORMAT_ALL and ORDER_DOWNLOAD are written into the argument bundle built in restartLoader.
     */
    private static final String FORMAT_ALL = "-1";
    private static final String ORDER_DOWNLOAD = "0";

    /**
     * Static, so every instance shares it and the latest setFilter call wins; onLoadFinished uses
     * its second value as the toolbar label.
     */
    private static ShePair mBookShelfType;
    /**
     * Created when the show message is handled and dismissed when the dismiss message is handled
     * or when the fragment is destroyed.
     */
    private ProgressDialog mLoadingDialog; // 刪除對話框

    protected static final String KEY_PACKAGE = "package";
    protected static final String KEY_CATEGORY = "category";

    /**
     * Cleared and refilled on every load; this same list instance is handed to the adapter.
     */
    private final ArrayList<ImportedBook> mImportedBookList = new ArrayList<>();

    /**
     * startTime holds the elapsedRealtime of the last accepted book open; opens within
     * PREVENT_DUPLICATE_CLICK_TIME milliseconds of it are dropped.
     */
    protected long startTime = 0;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;
    private boolean isEditModeOn = false;
    /**
     * Lets showImportBookButton animate only when the state changes; since it starts true, a first
     * call with true does nothing.
     */
    private boolean isShowImportButton = true;
    /**
     * Ids of checked books. It is cleared when edit mode turns off, and its size is the total that
     * checkDeleteFinish waits for.
     */
    private final ArrayList<String> mChkBookIds = new ArrayList<>();
    private Handler mHandler;
    protected ImportBookRecyclerViewAdapter mAdapter;

    protected RecyclerView mRecyclerView;
    protected ImageView emptyView;

    protected ShePair category;
    protected ShePair pkg;
    protected ImageView importButton;
    private RelativeLayout importRL;
    private View footer;

    private View rootLayout;
    private int importedBooksHeight;
    /**
     * Wall-clock time of the last accepted onClick. Because it is set in onCreateView, clicks in
     * the first second after the view is built are ignored.
     */
    private long lastClickTime;


    //刪除 dialog handler
    private DialogHandler mDialogHandler = new DialogHandler();
    /**
     * deleteSuccess and deleteFail count the callbacks for the current delete batch and are reset
     * to zero once the batch is complete.
     */
    private int deleteSuccess;
    private int deleteFail;
    /**
     * Row count of the last load, returned by getBookCount.
     */
    private int mBookCount = 0;

    /**
     * Only path that sets category and pkg; onCreateLoader reads them back from the arguments
     * when the fragment is recreated.
     */
    public static ImportBookShelfFragmentV5 newInstance(ShePair category, ShePair pkg, ShePair shelfType) {
        ImportBookShelfFragmentV5 f = new ImportBookShelfFragmentV5();
        f.setFilter(category, pkg, shelfType);
        return f;
    }

    /**
     * Category and package are also put into the arguments bundle, which onCreateLoader reads
     * when the fields are unset.
     */
    public void setFilter(ShePair category, ShePair pkg, ShePair shelfType) {
        this.category = category;
        this.pkg = pkg;
        mBookShelfType = shelfType;

        // A new bundle replaces any earlier arguments, so both keys always match the latest
        // filter.
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_CATEGORY, category);
        bundle.putParcelable(KEY_PACKAGE, pkg);
        setArguments(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skips the activity and layout work when the fragment is no longer attached.
        if (!isAdded()) {
            return;
        }

        if (getActivity() != null && getActivity() instanceof MainActivityV5) {
            ((MainActivityV5) getActivity()).showImportBookComment();
        }

        // The bottom margin depends on login state, so it is recomputed on every resume to follow
        // logins and logouts.
        resetImportEntryHeight();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (getActivity() != null && getActivity() instanceof MainActivityV5) {
            MainActivityV5.setRefreshEnable(false);
        }
        // Main-looper handler that startLoader uses for its delayed post.
        mHandler = new Handler(Looper.getMainLooper());
        rootLayout = inflater.inflate(R.layout.fragment_importbook_v5, container, false);
        lastClickTime = System.currentTimeMillis();
        // findView must run before init, because init uses mRecyclerView and setupListener needs
        // importButton.
        findView();
        init();
        return rootLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setupListener(false);
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    @Override
    public void onClick(View view) {
        //限制快速連點
        if (System.currentTimeMillis() - lastClickTime < 1000) {
            // For example, a second tap 600 ms after an accepted tap returns here. lastClickTime
            // is not moved, so the one-second window is always measured from the last accepted
            // tap.
            return;
        }
        lastClickTime = System.currentTimeMillis();

        switch (view.getId()) {
            case R.id.btn_import:
                if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                    ((MainActivityV5) getActivity()).performFileSearch();
                }
                break;
        }
    }

    private void findView() {
        mRecyclerView = rootLayout.findViewById(R.id.book_listV);
        emptyView = rootLayout.findViewById(R.id.book_empty);
        importButton = rootLayout.findViewById(R.id.btn_import);
        // Picks the tablet or phone empty-state image, depending on the device type SystemManager
        // reports.
        emptyView.setImageBitmap(BitmapUtil.readBitmap(getActivity(), SystemManager.getInstance().isPad() ? R.drawable.no_import_pad : R.drawable.no_import));
    }

    //設定 RecyclerView Grid
    private void init() {
        // The same span count goes to the adapter, the layout manager and the spacing decoration,
        // so all three agree on the number of columns.
        int spanCount = getGridSpanCount(DATA_TYPE.BOOK);
        mAdapter = new ImportBookRecyclerViewAdapter(getActivity(), spanCount);
        mAdapter.setImportBookClickListener(this);
        mRecyclerView.setAdapter(mAdapter);

        GridLayoutManager layoutManager = new GridLayoutManager(HBApplication.getAppContext(), spanCount);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // A 12 dp gap, converted to pixels for the decoration.
        int spacing = SystemManager.getInstance().convertDpToPixel(12);
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, false));

        // The load is scheduled after a delay; the import button listener is attached right after.
        startLoader();
        setupListener(true);
    }

    /**
     * With add true the fragment becomes the import button's click listener; with false the
     * listener is cleared, as onDestroy does.
     */
    private void setupListener(boolean add) {
        ImportBookShelfFragmentV5 listener = add ? this : null;
        if (importButton != null) {
            importButton.setOnClickListener(listener);
        }
    }

    private void resetImportEntryHeight() {
        // Casts to RelativeLayout.LayoutParams, so importButton must sit directly in a
        // RelativeLayout or this throws ClassCastException.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) importButton.getLayoutParams();
        if (PersonalLogic.getInstance().isLogin()) {
            lp.bottomMargin = 0;
        } else {
            // When logged out, the button is lifted by 60 dp on a tablet or 50 dp on a phone; when
            // logged in, the margin is zero.
            lp.bottomMargin = SystemManager.getInstance().convertDpToPixel(SystemManager.getInstance().isPad() ? 60 : 50);
        }
        importButton.setLayoutParams(lp);
    }

    /**
     * Chained with restartLoader's own 350 ms delay, the first load starts about 700 ms after
     * init. isAdded is checked at each step, so a detached fragment skips the load.
     */
    private void startLoader() {
        if (isAdded()) {
            mHandler.postDelayed(() -> {
                if (isAdded()) {
                    restartLoader();
                }
            }, 350);
        }
    }

    public void stopLoader() {
        if (isAdded()) {
            // If this loader already delivered data, LoaderManager calls onLoaderReset, which
            // empties the grid.
            LoaderManager.getInstance(this).destroyLoader(ID_LOCAL_CONTENT);
        }
    }


    private void restartLoader() {
        // Handler() binds to the calling thread's looper; here that is the main thread, because
        // this runs inside the main-handler runnable.
        new Handler().postDelayed(() -> {
            if (isAdded()) {
                Bundle args = new Bundle();
                args.putString("category id", "-1");
                args.putString("user id", SystemManager.getInstance().getCurrentUser());
                args.putString("package id", "-1");
                args.putString("format id", FORMAT_ALL);
                args.putString("order id", ORDER_DOWNLOAD);
                args.putBoolean("is_undownload", false);
                args.putBoolean("is_uncategory", false);

                // initLoader reuses an existing loader with this id instead of creating a new one,
                // so repeated calls do not force a reload. The args passed here are null.
                LoaderManager.getInstance(this).initLoader(ID_LOCAL_CONTENT, null, this);
            }
        }, 350);
    }

    public BookLogic.BookSelfType getBookSelfType() {
        return BookLogic.BookSelfType.Import_Book;
    }

    public boolean isEditModeOn() {
        return isEditModeOn;
    }

    /**
     * Returns the live list, so callers that change it also change the selection and the total
     * that checkDeleteFinish waits for.
     */
    public ArrayList<String> getChkBookIds() {
        return mChkBookIds;
    }

    @Override
    public void onOpenBookInfo(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, String bookId, AdapterExtraData extraData) {
        long time = SystemClock.elapsedRealtime();
        // For example, taps at 1000 ms and 1300 ms: the second is dropped because 300 < 500. A tap
        // at 1600 ms is accepted and becomes the new startTime.
        if ((time - startTime) < PREVENT_DUPLICATE_CLICK_TIME) {
            return;
        }
        startTime = time;
        // Opens the book with the Import_Book shelf type and empty strings for the last three
        // arguments.
        BookShelfLogic.getInstance().openBookOrInfo(bookId, getActivity(), BookLogic.BookSelfType.Import_Book, extraData.isMultipleBook, "", "", "");
    }

    @Override
    public void onBookSelected(boolean isChecked, String bookId) {
        // add does not check for duplicates, so two checked events for the same id store it twice;
        // remove then drops only one copy.
        if (isChecked) {
            mChkBookIds.add(bookId);
        } else {
            mChkBookIds.remove(bookId);
        }

        // The delete count in the menu is pushed only while edit mode is on.
        if (isEditModeOn) {
            if (getActivity() != null && getActivity() instanceof MainActivityV5)
                ((MainActivityV5) getActivity()).setBookShelfEditMenuDeleteCount(mChkBookIds.size());
        }
    }

    /**
     * Casts requireActivity() without an instanceof check, so the host must be MainActivityV5 and
     * the fragment must be attached.
     */
    @Override
    public void onBookLongClick() {
        ((MainActivityV5) requireActivity()).showEditView(this, BookShelfEditFragmentV5.EDIT_TARGET.IMPORT);
    }

    /**
     * Uses the last saved category and package ids, falling back to "-1" when none is stored.
     * Series books open an info page through a bundle; other books go through openBookOrInfo. Both
     * paths use the Cloud shelf type.
     */
    private void showBookInfoPage(String bookId, AdapterExtraData extraData) {
        ShePair lastCategory = UserPreferencesManager.getInstance().getUserLastSelectedCategory();
        ShePair lastPackage = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        String lastCategoryId = "-1";
        String lastPackageId = "-1";
        if (lastCategory != null) {
            lastCategoryId = lastCategory.first;
        }
        if (lastPackage != null) {
            lastPackageId = lastPackage.first;
        }

        if (extraData.isSeriesBook) {
            Bundle bundle = new Bundle();
            bundle.putString("SeriesBookInfoDisplayType",
                    SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
            bundle.putString("isbn_id", extraData.isbn);
            bundle.putString("categoryId", lastCategoryId);
            bundle.putString("pkgId", lastPackageId);
            bundle.putBoolean("is_18X", extraData.is18X);
            bundle.putString("BookSelfType", BookLogic.BookSelfType.Cloud.toString());
            bundle.putString("ga_tag_category", "");
            bundle.putString("bookId", bookId);
            BookShelfLogic.getInstance().openBookInfo(requireActivity(), bundle);
        } else {
            BookShelfLogic.getInstance().openBookOrInfo(bookId, getActivity(), BookLogic.BookSelfType.Cloud, extraData.isMultipleBook, "", "", "");
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(LOGTAG, "onCreateLoader id=" + id);
        // Only setFilter sets these fields, so when the fragment is recreated they are null and
        // are read back from the arguments.
        if (this.category == null && getArguments() != null) {
            this.category = getArguments().getParcelable(KEY_CATEGORY);
            this.pkg = getArguments().getParcelable(KEY_PACKAGE);
        }
        // Precondition: category and pkg must be non-null by this point, otherwise reading first
        // throws a NullPointerException.
        String category = this.category.first;
        String pkg = this.pkg.first;
        Loader<Cursor> bookShelfLoader = null;
        if (id == ID_LOCAL_CONTENT) {
            bookShelfLoader = BookShelfLogic.getInstance().getLocalImportContentLoader(category, pkg);
        }
        // Throws for any id other than ID_LOCAL_CONTENT, because no loader is built for other ids.
        return Objects.requireNonNull(bookShelfLoader);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();

        if (id == ID_LOCAL_CONTENT) {
            mImportedBookList.clear();
            // A null, closed or empty cursor leaves the list empty, which shows the empty image
            // below.
            if (data != null && !data.isClosed() && data.moveToFirst()) {
                do {
                    // getColumnIndexOrThrow throws if the cursor lacks bookId, bookName or format.
                    mImportedBookList.add(new ImportedBook(
                            data.getString(data.getColumnIndexOrThrow("bookId")),
                            data.getString(data.getColumnIndexOrThrow("bookName")),
                            data.getString(data.getColumnIndexOrThrow("format"))
                    ));
                } while (data.moveToNext());
            }
            mAdapter.setData(mImportedBookList);
            if (emptyView != null && mRecyclerView != null) {
                if (!mImportedBookList.isEmpty()) {
                    emptyView.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    //no book
                    emptyView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                }
            }

            // The first loop left the cursor after the last row, so it is rewound to -1 before
            // summing. Each seriesNumber must parse as an int; for rows "1", "3" and "2" the sum
            // is 6.
            int columnIndex = data.getColumnIndex("seriesNumber");
            int bookSerialCount = 0;
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                int boughtSerialNumber = Integer.parseInt(data.getString(columnIndex));
                bookSerialCount += boughtSerialNumber;
            }

            StringBuilder sb = new StringBuilder();
            Formatter fmt = new Formatter(sb);
            fmt.format("%s(%d)", PersonalLogic.getInstance().getLastLocalCategory().second, bookSerialCount);
            fmt.close();

            // The toolbar shows the row count, not the series sum: the three rows above give 3.
            int bookCount = mImportedBookList.size();

            ((MainActivityV5) requireActivity()).setBookCountInToolBar(bookCount, mBookShelfType.second);
            // Kept for getBookCount.
            mBookCount = bookCount;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Empties the grid when the loader is reset, for example after stopLoader.
        mAdapter.setData(new ArrayList<>());
    }

    @Override
    public void onCancelDeleteItem() {
        Log.d(LOGTAG, "onCancelDeleteItem");
    }

    @Override
    public void onDeleteSelectedItem() {
        Log.d(LOGTAG, "onDeleteSelectedItem");
        // An empty selection shows no dialog and starts no deletion.
        if (!mChkBookIds.isEmpty()) {
            showDeleteBook();
            // BookLogic reports each book back through deleteSuccess or deleteFail on this
            // fragment, and checkDeleteFinish counts those calls.
            BookLogic.getInstance().moveBookList(mChkBookIds, this);
        }
    }

    @Override
    public void onEditModeChanged(boolean isOn) {
        Log.d(LOGTAG, "onEditModeChanged:" + isOn);
        // Repeated calls with the same state are ignored, so the selection is not cleared twice
        // and the adapter is not redrawn twice.
        if (isEditModeOn == isOn) {
            return;
        }

        isEditModeOn = isOn;

        if (!isEditModeOn) {
            // Leaving edit mode drops all checked ids and resets the menu count to 0.
            mChkBookIds.clear();
            if (getActivity() != null && getActivity() instanceof MainActivityV5)
                ((MainActivityV5) getActivity()).setBookShelfEditMenuDeleteCount(mChkBookIds.size());
        }
        // Rebinds every item so the grid is redrawn for the new mode.
        mAdapter.notifyDataSetChanged();
    }

    private void showDeleteBook() {
        // The message is sent from a new thread; DialogHandler handles it on the looper it was
        // bound to when it was created.
        Thread thread = new Thread(() -> mDialogHandler.sendEmptyMessage(ImportBookShelfFragmentV5.MSG_SHOW_DELETE_DIALOG));

        thread.start();
    }

    private void deleteBookFinish() {
        Thread thread = new Thread(() -> {
            try {
                // Keeps the progress dialog up for at least one second after the last callback
                // before the dismiss message is sent.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mDialogHandler.sendEmptyMessage(ImportBookShelfFragmentV5.MSG_DISMISS_DELETE_DIALOG);
        });
        thread.start();
    }

    @Override
    public void deleteSuccess(String bookId) {
        deleteSuccess++;
        checkDeleteFinish();
    }

    @Override
    public void deleteFail(String bookId) {
        deleteFail++;
        checkDeleteFinish();
    }

    private void checkDeleteFinish() {
        // Waits until every checked id has reported. For example, with 3 checked, 2 successes plus
        // 1 failure reach 3 and end the batch. The counters reset here, but mChkBookIds is left as
        // it is.
        if (deleteSuccess + deleteFail < mChkBookIds.size())
            return;

        deleteBookFinish();
        deleteSuccess = 0;
        deleteFail = 0;
    }

    public int getBookCount() {
        return mBookCount;
    }

    public RecyclerView getListView() {
        return mRecyclerView;
    }

    private void makeImportShowHide() {
        if (footer != null) {
            footer.post(() -> {
                // When the adapter has no items, the import button is always shown.
                if (mAdapter.getItemCount() <= 0) {
                    showImportBookButton(true);
                } else {
                    if (footer.isShown()) {
                        Rect bounds = new Rect();
                        footer.getGlobalVisibleRect(bounds);
                        LogUtil.v("###", "footer Rect w:" + bounds.width() + " h:" + bounds.height()
                                + " importedBooksHeight:" + importedBooksHeight);

                        // Shows the button only when the footer's visible height is at least
                        // importedBooksHeight.
                        if (bounds.height() >= importedBooksHeight) {
                            showImportBookButton(true);
                        } else {
                            showImportBookButton(false);
                        }
                    } else {
                        showImportBookButton(false);
                    }
                }
            });
        }
    }

    /*
     * 顯示底部匯入 AP 按鈕 會隨著按鈕往下移動而隱影效果
     */
    public void showImportBookButton(boolean isShow) {
        // requireContext throws IllegalStateException when the fragment is detached; the catch
        // turns that into a no-op.
        try {
            Context context = requireContext();
            // Showing slides importRL up from recycle_tab_height to 0; hiding slides it down from
            // 0 to layout_import_height. Each takes 200 ms and runs only when the state actually
            // changes.
            if (isShow && !isShowImportButton) {
                final int height = (int) context.getResources().getDimension(R.dimen.recycle_tab_height);
                ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(importRL, "translationY",
                        height, 0f);
                objectAnimator1.setDuration(200).start();
                isShowImportButton = true;
            } else if (!isShow && isShowImportButton) {
                final int height2 = (int) context.getResources().getDimension(R.dimen.layout_import_height);
                ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(importRL, "translationY",
                        0f, height2);
                objectAnimator2.setDuration(200).start();
                isShowImportButton = false;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void onClickScrollUp() {

    }

    public void onClickScrollDown() {

    }

    private class ListScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
                int top = view.getChildAt(0).getTop();
                int paddingTop = view.getPaddingTop();
            }
        }
    }

    /**
     * Created by the no-argument Handler constructor during field initialization, so it runs on
     * the looper of the thread that constructs the fragment.
     */
    private class DialogHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_DELETE_DIALOG:
                    // Indeterminate and cancelable, so the user can close it early; it is stored
                    // so that the dismiss message or onDestroy can close it.
                    mLoadingDialog = ProgressDialog.show(requireActivity(), "", "檔案刪除中,請稍候", true, true);
                    break;
                case MSG_DISMISS_DELETE_DIALOG:
                    // The null check covers a dialog that onDestroy or the user already closed.
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                        mLoadingDialog = null;
                    }
                    // After the dialog is closed, the toast is shown only while the fragment is
                    // still attached, because requireActivity throws otherwise.
                    if (!isAdded()) {
                        break;
                    }
                    if (requireActivity() instanceof MainActivityV5) {
                        ((MainActivityV5) requireActivity()).showToast(requireActivity().getResources().getString(R.string.tips_dialog_delete));
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
