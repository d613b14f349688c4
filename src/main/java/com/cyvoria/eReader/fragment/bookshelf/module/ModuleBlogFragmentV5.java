/*
 * Shows a home-page module of up to three blog articles read from a Cursor loader: one large cover
 * and two smaller ones, each with a title and an excerpt. init asks SyncDataLogic to fetch blog
 * category data, at most once per 180000 ms per user, and then starts the loader. When the event
 * bus reports a successful fetch, the loader restarts and onLoadFinished fills the slots, keeping
 * each slot's article id, guid and book id for onClick. A click opens the blog reader and, when
 * the article names a book, either sends a download log or requests that book's data. Deferred
 * work goes through postInHandler, which tracks each runnable so that removeHandlerCallbacks can
 * cancel the pending ones, while lifecycle and bus events destroy or restart the loader.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.BlogCategoryDataRequestParam;
import com.cyvoria.eReader.data.UserDownloadLogRequestParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBookListCancelLoaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyChangeShelfToBlogEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleVisibilityChangeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPauseAudioPlayerByReaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBlogCategoryData;
import com.cyvoria.eReader.view.crop.ImageScaleView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts in three roles: click listener for the "more" label and all nine slot views, loader
 * callback for the article cursor, and VisibleChildUpdatable so the parent page can request a
 * reload through updateVisibleChild.
 */
public class ModuleBlogFragmentV5 extends BaseFragment
    implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, MainPageFragmentV5.VisibleChildUpdatable {

    private static final String TAG = ModuleBlogFragmentV5.class.getSimpleName();

    /**
     * One id serves initLoader, restartLoader and destroyLoader and is matched in every loader
     * callback, so all of them must keep using this same constant.
     */
    private static final int LOADER_ID_GET_BLOG_ARTICLE = 3001;

    // ---------------------------------------------------------------
    // member field
    // ---------------------------------------------------------------

    private View rootView;

    /**
     * Stays GONE from findView until onLoadFinished receives a cursor with at least one row, so
     * the module takes no space while it is empty.
     */
    private ConstraintLayout mainContainer;
    private ImageView imgIcon;
    private TextView txLabel;
    private TextView txMore;
    /**
     * Slot 1 is the large cover and slots 2 and 3 are the smaller ones; findView sizes all three
     * from the screen width.
     */
    private ImageScaleView imgCover1;
    private ImageScaleView imgCover2;
    private ImageScaleView imgCover3;
    private TextView txMainLabel1;
    private TextView txMainLabel2;
    private TextView txMainLabel3;
    private TextView txSubLabel1;
    private TextView txSubLabel2;
    private TextView txSubLabel3;

    /**
     * Per-slot values are copied from the cursor in setUIItem1..3 and read in onClick. They start
     * empty, so a click before any load passes empty strings to openArticle, which skips the book
     * lookup for an empty book id.
     */
    private String articleId1 = "";
    private String articleId2 = "";
    private String articleId3 = "";
    private String guid1 = "";
    private String guid2 = "";
    private String guid3 = "";
    private String bookId1 = "";
    private String bookId2 = "";
    private String bookId3 = "";

    /**
     * Created in onCreateView on the main looper. postInHandler drops any work posted while this
     * is still null.
     */
    private Handler mHandler;

    // ---------------------------------------------------------------
    // override method
    // ---------------------------------------------------------------

    // fragment life cycle
    // --------------------

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // The anonymous mEventBusHandler is registered instead of the fragment, so only its
        // @Subscribe methods receive events. It stays registered until onDetach, even while no
        // view exists.
        BusProvider.getInstance().register(mEventBusHandler);
    }

    /**
     * Holds the elapsedRealtime of the last click that allowClick let past the debounce.
     * PREVENT_DUPLICATE_CLICK_TIME is that window in milliseconds.
     */
    protected long startTime = 0;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;

    /**
     * Passing true makes this fragment the listener for the "more" label and every cover, title
     * and excerpt view; passing false clears them all. onResume and onPause pair the two calls, so
     * clicks are handled only while the fragment is resumed.
     */
    private void setupListener(boolean isSetup) {
        if ( txMore != null) {
            txMore.setOnClickListener( isSetup? this : null);
        }
        if ( imgCover1 != null) {
            imgCover1.setOnClickListener( isSetup? this : null);
        }
        if ( imgCover2 != null) {
            imgCover2.setOnClickListener( isSetup? this : null);
        }
        if ( imgCover3 != null) {
            imgCover3.setOnClickListener( isSetup? this : null);
        }
        if ( txMainLabel1 != null) {
            txMainLabel1.setOnClickListener( isSetup? this : null);
        }
        if ( txMainLabel2 != null) {
            txMainLabel2.setOnClickListener( isSetup? this : null);
        }
        if ( txMainLabel3 != null) {
            txMainLabel3.setOnClickListener( isSetup? this : null);
        }
        if ( txSubLabel1 != null) {
            txSubLabel1.setOnClickListener( isSetup? this : null);
        }
        if ( txSubLabel2 != null) {
            txSubLabel2.setOnClickListener( isSetup? this : null);
        }
        if ( txSubLabel3 != null) {
            txSubLabel3.setOnClickListener( isSetup? this : null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(mEventBusHandler);
    }

    // fragment ui cycle
    // --------------------

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_module_blog, container, false);
        // Uses the main looper, so every runnable posted through postInHandler runs on the UI
        // thread.
        mHandler = new Handler(Looper.getMainLooper());
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findView must run before init because initLoader can deliver a cached cursor to
        // onLoadFinished, and that callback writes straight into these views.
        findView();
        init();
    }

    // fragment lifecycle
    // --------------------

    @Override
    public void onResume() {
        super.onResume();
        setupListener(true);
        // Runs after 1 s and only when the isLoaderExist flag is false, for example after onPause
        // destroyed the loader. isAdded is checked again because the fragment may be removed
        // during the delay.
        postInHandler(() -> {
            if (isAdded() && !isLoaderExist) {
                restartLoader();
            }
        }, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        setupListener(false);
        // Destroys the loader after 1 s. If the fragment resumes within that second, this runnable
        // was posted first and runs first, so the resume runnable then finds the flag false and
        // restarts the loader.
        postInHandler(() -> {
            if (isAdded() && isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(LOADER_ID_GET_BLOG_ARTICLE);
            }
        }, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // ---------------------------------------------------------------
    // static method
    // ---------------------------------------------------------------

    public static ModuleBlogFragmentV5 newInstance() {
        ModuleBlogFragmentV5 fragment = new ModuleBlogFragmentV5();
        return fragment;
    }

    // ---------------------------------------------------------------
    // private method
    // ---------------------------------------------------------------

    // fragment init
    // --------------------

    private void findView() {
        mainContainer = rootView.findViewById(R.id.main_container);
        imgIcon = rootView.findViewById(R.id.imgIcon);
        txLabel = rootView.findViewById(R.id.txLabel);
        txMore = rootView.findViewById(R.id.txMore);
        imgCover1 = rootView.findViewById(R.id.imgCover1);
        imgCover2 = rootView.findViewById(R.id.imgCover2);
        imgCover3 = rootView.findViewById(R.id.imgCover3);
        txMainLabel1 = rootView.findViewById(R.id.txMainLabel1);
        txMainLabel2 = rootView.findViewById(R.id.txMainLabel2);
        txMainLabel3 = rootView.findViewById(R.id.txMainLabel3);
        txSubLabel1 = rootView.findViewById(R.id.txSubLabel1);
        txSubLabel2 = rootView.findViewById(R.id.txSubLabel2);
        txSubLabel3 = rootView.findViewById(R.id.txSubLabel3);

        imgIcon.setImageResource(R.drawable.multi_blog);
        txLabel.setText(R.string.mainpage_module_blog);
        txMore.setVisibility(View.VISIBLE);

        // Worked phone example: width 1080 px and 20 dp = 60 px gives a main cover height of (1080
        // - 120) * 0.52 = 499 and small cover heights of (1080 - 180) / 2 = 450 by integer
        // division. The phone branch leaves the widths to the layout.
        int mWidth = SystemManager.getInstance().getScreenWidth();
        ViewGroup.LayoutParams p1 = imgCover1.getLayoutParams(); // Item Main
        ViewGroup.LayoutParams p2 = imgCover2.getLayoutParams(); // Item Sub
        ViewGroup.LayoutParams p3 = imgCover3.getLayoutParams(); // Item Sub

        // Worked pad example: width 1600 px and 20 dp = 40 px leaves 1520 px, giving a main cover
        // 886 wide and 454 high (886 * 0.512987), plus square small covers of 207 px (1520 *
        // 0.13636364).
        if ( SystemManager.getInstance().isPad()) {
            p1.width = (int) ((mWidth - SystemManager.getInstance().convertDpToPixel(20) * 2) * 0.5833333f);
            p1.height = (int) ((p1.width) * 0.512987f);
            imgCover1.setLayoutParams(p1);

            p2.width = p3.width = (int) ((mWidth - SystemManager.getInstance().convertDpToPixel(20) * 2) * 0.136363640f);
            p2.height = p3.height = (int) ((mWidth - SystemManager.getInstance().convertDpToPixel(20) * 2) * 0.136363640f);
            imgCover2.setLayoutParams(p2);
            imgCover3.setLayoutParams(p3);
        } else {
            p1.height = (int) ((mWidth - SystemManager.getInstance().convertDpToPixel(20) * 2) * 0.52f);

            imgCover1.setLayoutParams(p1);

            p2.height = p3.height = (mWidth - SystemManager.getInstance().convertDpToPixel(20) * 3) / 2;
            imgCover2.setLayoutParams(p2);
            imgCover3.setLayoutParams(p3);
        }

        // Hidden here and shown only by onLoadFinished once data arrives.
        mainContainer.setVisibility(View.GONE);
    }

    private String ga_category = "";
    /**
     * Throttles the remote fetch per user with a stored timestamp. If last is 0, any current time
     * passes the 180000 ms test; a second call 100000 ms later is skipped. The timestamp is saved
     * as soon as the request is sent, so a failed fetch still blocks the next one for 180 s.
     */
    private void init() {
        // 取得blog資訊
        String uId = SystemManager.getInstance().getCurrentUser();
        long now = System.currentTimeMillis();
        long last = UserPreferencesManager.getInstance().getPrefLastTimeGetBlog(uId, "1190");
        long timeDiff = 180000;// 每180000ms內只讓getblogCategoryData被執行一次
        if (now - last > timeDiff) {
            BlogCategoryDataRequestParam request = new BlogCategoryDataRequestParam(uId, "1190");
            SyncDataLogic.getInstance().getBlogCategoryDataV5(request);
            UserPreferencesManager.getInstance().setPrefLastTimeGetBlog(uId, "1190", now);
        }

        // Joined with an underscore and passed to openBlogReader in openReader.
        ga_category = getString(R.string.category_booklist) + "_" + getString(R.string.mainpage_module_blog);

        initLoader();
    }

    /**
     * initLoader reuses a live loader with this id instead of creating a new one. The flag is then
     * set so that onResume does not restart it again.
     */
    private void initLoader() {
        LoaderManager.getInstance(this).initLoader(LOADER_ID_GET_BLOG_ARTICLE, null, this);
        isLoaderExist = true;
    }

    /**
     * Can be reached from delayed handler runnables and bus callbacks, so it switches to the UI
     * thread and rechecks isAdded there. The request is dropped when no activity is attached.
     */
    private void restartLoader() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (isAdded()) {
                    LoaderManager.getInstance(this).restartLoader(LOADER_ID_GET_BLOG_ARTICLE, null, this);
                    isLoaderExist = true;
                }
            });
        }
    }

    /**
     * Example: clicks at 1000 ms and 1300 ms; the second is refused (300 < 500) and startTime
     * stays 1000, while a click at 1600 ms passes. startTime is updated before the lock test, so a
     * click refused by the lock still starts a new window. The method returns true only when a
     * parent exists and its apiTimeLock is not locked; the cast expects that parent to be a
     * MainPageFragmentV5.
     */
    private boolean allowClick() {
        long nowTime = SystemClock.elapsedRealtime();

        boolean bIsApiLocked = (getParentFragment() != null
            && !((MainPageFragmentV5)getParentFragment()).apiTimeLock.isLocked());

        if (nowTime - startTime < PREVENT_DUPLICATE_CLICK_TIME) {
            return false;
        }
        startTime = nowTime;

        return bIsApiLocked; // 要未被lock住才可執行命令
    }

    /**
     * Counts the delayed reloads left after empty or missing results. onLoadFinished decrements it
     * on each such result, and nothing in this class resets it.
     */
    private int retry = 5;

    // ---------------------------------------------------------------
    // action event
    // ---------------------------------------------------------------

    @Override
    public void onClick(View v) {
       // The "more" path checks only the parent's lock, with no debounce. It logs the click, sends
       // a Firebase event built from the last selected package's first value, and posts an event
       // that switches the shelf to the latest blog list.
       if (v.getId() == R.id.txMore) { // 看更多
            if (getParentFragment() != null
                && !((MainPageFragmentV5)getParentFragment()).apiTimeLock.isLocked()) {
                BookLogManager.getInstance().saveLogNewHomeClickEvent("小編嚴選", "看更多", "");

                ShePair<String, String> pkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
                HBApplication.setFirebaseLogEvent(
                    getString(R.string.category_booklist) + "_" + pkg.first + "_" + getString(R.string.mainpage_module_header_more),
                    getString(R.string.action_open),
                    getString(R.string.mainpage_module_blog),
                    "");

                BusProvider.getInstance().post(new NotifyChangeShelfToBlogEvent(NotifyChangeShelfToBlogEvent.BLOG_TYPE.LATEST));
            }
        } else if (v.getId() == R.id.imgCover1 || v.getId() == R.id.txMainLabel1 || v.getId() == R.id.txSubLabel1) {
           // The cover, title and excerpt of a slot all open the same article.
           if(allowClick()) {
               openArticle(articleId1, guid1, bookId1);
           }
        } else if (v.getId() == R.id.imgCover2 || v.getId() == R.id.txMainLabel2 || v.getId() == R.id.txSubLabel2){
           if(allowClick()){
               openArticle(articleId2, guid2, bookId2);

           }
        } else if(v.getId() == R.id.imgCover3 || v.getId() == R.id.txMainLabel3 || v.getId() == R.id.txSubLabel3) {
           if(allowClick()) {
               openArticle(articleId3, guid3, bookId3);
           }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg) {
        // Builds the article cursor for the current user and the key "1190". Any other id returns
        // null.
        switch (id) {
            case LOADER_ID_GET_BLOG_ARTICLE: {
                String userId = SystemManager.getInstance().getCurrentUser();
                return BookShelfLogic.getInstance().getBlogCategoryDataLoader(userId, "1190");
            }
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Loader results can arrive after the fragment has detached; the views and context must
        // not be used then.
        if (!isAdded() || getContext() == null) {
            return;
        }

        switch (loader.getId()) {
            case LOADER_ID_GET_BLOG_ARTICLE:

                // moveToFirst puts the cursor on row 0, and each moveToNext hands slots 2 and 3
                // either the next row or null. Example: with 2 rows, slots 1 and 2 fill and slot 3
                // turns invisible; rows after the third are ignored. The break inside this block
                // skips the retry code.
                if (data != null && data.getCount() > 0 && !data.isClosed() && data.moveToFirst()) {
                    setUIItem1(data);
                    setUIItem2(data.moveToNext() ? data : null);
                    setUIItem3(data.moveToNext() ? data : null);
                    mainContainer.setVisibility(View.VISIBLE);
                    BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
                    break;
                }
                // With retry at 5, the first five empty results each schedule a restart after 3 s.
                // Later empty results only decrement the counter, which then goes negative.
                if(retry > 0) {
                    postInHandler(this::restartLoader, 3000);
                }
                retry--;
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Does nothing. The views keep the text and images already copied from the old cursor,
        // because the setUIItem methods read every value at once.
        switch (loader.getId()) {
            case LOADER_ID_GET_BLOG_ARTICLE:
                break;
        }
    }

    /**
     * Reads the cursor's current row. getColumnIndexOrThrow throws if a column is missing. A null
     * or empty pic loads the white placeholder; otherwise the URL loads, with the placeholder used
     * on error or a null model. Slot 1 is never hidden because it is called only with a valid row.
     */
    private void setUIItem1(Cursor data) {
        String bookId = data.getString(data.getColumnIndexOrThrow("book_id"));
        String articleId = data.getString(data.getColumnIndexOrThrow("articleId"));
        String title = data.getString(data.getColumnIndexOrThrow("post_title"));
        String subTitle = data.getString(data.getColumnIndexOrThrow("post_excerpt"));
        String guid = data.getString(data.getColumnIndexOrThrow("guid"));
        String pic = data.getString(data.getColumnIndexOrThrow("pic"));
        articleId1 = articleId;
        bookId1 = bookId;
        guid1 = guid;


        if(pic != null && pic.length() > 0) {
            Glide.with(getContext()).load(pic)
                    .fallback(R.drawable.cover_white_bg)
                    .error(R.drawable.cover_white_bg)
                    .centerCrop()
                    .into(imgCover1);
        }else{
            Glide.with(getContext())
                    .load(R.drawable.cover_white_bg)
                    .centerCrop()
                    .into(imgCover1);
        }

        txMainLabel1.setText(title);
        txSubLabel1.setText(subTitle);
    }

    /**
     * A null cursor means there is no second row. The slot is made INVISIBLE, and otherwise it is
     * reset to VISIBLE before being filled, so a later longer result shows it again.
     */
    private void setUIItem2(Cursor data) {
        if (data != null) {
            imgCover2.setVisibility(View.VISIBLE);
            txMainLabel2.setVisibility(View.VISIBLE);
            txSubLabel2.setVisibility(View.VISIBLE);

            String bookId = data.getString(data.getColumnIndexOrThrow("book_id"));
            String articleId = data.getString(data.getColumnIndexOrThrow("articleId"));
            String title = data.getString(data.getColumnIndexOrThrow("post_title"));
            String subTitle = data.getString(data.getColumnIndexOrThrow("post_excerpt"));
            String guid = data.getString(data.getColumnIndexOrThrow("guid"));
            String pic = data.getString(data.getColumnIndexOrThrow("pic"));
            articleId2 = articleId;
            bookId2 = bookId;
            guid2 = guid;

            if(pic != null && !pic.isEmpty()) {
                Glide.with(requireContext()).load(pic)
                        .fallback(R.drawable.cover_white_bg)
                        .error(R.drawable.cover_white_bg)
                        .centerCrop()
                        .into(imgCover2);
            } else {
                Glide.with(requireContext())
                        .load(R.drawable.cover_white_bg)
                        .centerCrop()
                        .into(imgCover2);
            }

            txMainLabel2.setText(title);
            txSubLabel2.setText(subTitle);
        } else {
            // INVISIBLE rather than GONE keeps the slot's space, so the remaining items do not
            // move.
            imgCover2.setVisibility(View.INVISIBLE);
            txMainLabel2.setVisibility(View.INVISIBLE);
            txSubLabel2.setVisibility(View.INVISIBLE);
        }
    }

    private void setUIItem3(Cursor data) {
        if (data != null) {
            imgCover3.setVisibility(View.VISIBLE);
            txMainLabel3.setVisibility(View.VISIBLE);
            txSubLabel3.setVisibility(View.VISIBLE);

            String bookId = data.getString(data.getColumnIndexOrThrow("book_id"));
            String articleId = data.getString(data.getColumnIndexOrThrow("articleId"));
            String title = data.getString(data.getColumnIndexOrThrow("post_title"));
            String subTitle = data.getString(data.getColumnIndexOrThrow("post_excerpt"));
            String guid = data.getString(data.getColumnIndexOrThrow("guid"));
            String pic = data.getString(data.getColumnIndexOrThrow("pic"));
            articleId3 = articleId;
            bookId3 = bookId;
            guid3 = guid;

            if(pic != null && pic.length() > 0) {
                Glide.with(getContext()).load(pic)
                        .fallback(R.drawable.cover_white_bg)
                        .error(R.drawable.cover_white_bg)
                        .centerCrop()
                        .into(imgCover3);
            }else{
                Glide.with(getContext())
                        .load(R.drawable.cover_white_bg)
                        .centerCrop()
                        .into(imgCover3);
            }

            txMainLabel3.setText(title);
            txSubLabel3.setText(subTitle);
        } else {
            imgCover3.setVisibility(View.INVISIBLE);
            txMainLabel3.setVisibility(View.INVISIBLE);
            txSubLabel3.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Logs the click and opens the reader first. For a non-empty book id, it then either sends a
     * download log with the package id from local book info, or sets the main activity's
     * isBlogArticleCheck flag and requests that single book from the server. This book step runs
     * even when openReader only showed the login dialog.
     */
    private void openArticle(String articleId, String guid, String bookId){
        BookLogManager.getInstance().saveLogNewHomeClickEvent("小編嚴選", "blog", articleId);
        openReader(articleId, bookId, guid, BlogArticleFragment.ArticleIntent.BLOG);
        if (bookId != null && bookId.length() > 0) {
            String uId = SystemManager.getInstance().getCurrentUser();
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(uId, bookId);
            if (bookInfo != null) {
                // 本地已有書籍資訊，直接送出下載紀錄
                sendUserDownloadLog(bookId, bookInfo.getBookPackageId(), false);
            } else {
                // 本地無此書需去下載書籍資訊
                HBApplication.getInstance().getMainActivity().isBlogArticleCheck = true;
                List<String> bookIdList = new ArrayList<>();
                bookIdList.add(bookId);
                SyncDataLogic.getInstance().getSingleBookV5("blogarticle&blog", bookIdList);
            }
        }
    }

    private void openReader(String articleId, String bookId, String guid, BlogArticleFragment.ArticleIntent intent) {
        // When logged out, the login dialog is shown and the reader does not open.
        if (!PersonalLogic.getInstance().isLogin()) {
            BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
        } else {
            // Any running audio player is paused by bus event before the reader opens.
            if(HBApplication.getInstance().getMainActivity() != null
                && MainActivityV5.getPlayerManager() != null
                && MainActivityV5.getPlayerManager().isRunning()){
                BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
            }
            SyncDataLogic.getInstance().openBlogReader(getActivity(), articleId, bookId, guid, true, intent, ga_category);
        }
    }

    /**
     * Builds the query fragments for the download log. Example: book_list package ids "A", "" and
     * "B" give "&pkgid=A,B", since endsWith("=") keeps a comma off the first id. A non-empty pkgId
     * replaces the whole value with "&pkgid=" + pkgId. Returns at once when logged out.
     */
    private void sendUserDownloadLog(String bookId, String pkgId, boolean isBlogArticle){
        if (!PersonalLogic.getInstance().isLogin()) {
            return;
        }

        String userId = SystemManager.getInstance().getCurrentUser();
        String sessid = UserPreferencesManager.getInstance().getSessionId();
        String bookIdDate = "";
        String pkgidDate = "";
        // Stays "&rent=free" when the user package cursor is null or empty. When the cursor has
        // rows but every id is empty, it becomes "&rent=".
        String rent = "&rent=free";// 預設free

        /* 取book_list 全部包書id*/
        Cursor bookidA = BookDBManager.getInst().getBookAllPackageIdNotFilter(userId, bookId);
        if (bookidA != null) {
            if (bookidA.getCount() > 0) {
                bookidA.moveToFirst();
                bookIdDate += "&pkgid=";
                for (int i = 0; i < bookidA.getCount(); i++) {
                    String pid = bookidA.getString(bookidA.getColumnIndex("packageId"));
                    // Null or empty ids are skipped. A comma goes only between ids.
                    if (pid != null && !pid.equals(""))
                        bookIdDate += (bookIdDate.endsWith("=") ? "" : ",") + pid;
                    bookidA.moveToNext();
                }
            }
            // Each cursor is closed right after it is read, including when it has no rows.
            bookidA.close();
        }
        /* 取book_list 包書id，若已有pkgId傳入 改用傳入pkgId */
        if (pkgId != null && pkgId.length() > 0) {
            bookIdDate = "&pkgid=" + pkgId;
        }

        /* 取user_list 全部包書id*/
        Cursor pkgidA = BookDBManager.getInst().getUserAllPackageOnId(userId);
        if (pkgidA != null) {
            if (pkgidA.getCount() > 0) {
                pkgidDate += "&rent=";
                pkgidA.moveToFirst();
                for (int i = 0; i < pkgidA.getCount(); i++) {
                    String pid = pkgidA.getString(pkgidA.getColumnIndex("packageId"));
                    if (pid != null && !pid.equals(""))
                        pkgidDate += (pkgidDate.endsWith("=") ? "" : ",") + pid;
                    pkgidA.moveToNext();
                }
                rent = pkgidDate;
            }
            pkgidA.close();
        }

        // The only call in this class passes false, so vtype is 1 here; 3 is sent only for
        // isBlogArticle.
        int vtype = 1;
        if (isBlogArticle) vtype = 3;

        // Stays empty when no local book info exists for this user and book.
        String bCategory = "";
        BookInfo info = BookLogic.getInstance().getBookInfo(userId, bookId);
        if (info != null) {
            bCategory = info.getBook_category();
        }

        UserDownloadLogRequestParam request = new UserDownloadLogRequestParam(userId, bookId, sessid, bookIdDate, rent, vtype, bCategory);
        SyncDataLogic.getInstance().sendUserDownloadLogV5(request);
    }

    // ---------------------------------------------------------------
    // listener
    // ---------------------------------------------------------------

    private final Object mEventBusHandler = new Object() {
        // Each subscriber only forwards to the public method of the same name, so the logic can
        // also be called directly.
        @Subscribe
        public void onGetBlogArticleDataDone(RequestEventGetBlogCategoryData data) {
            ModuleBlogFragmentV5.this.onGetBlogArticleDataDone(data);
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            ModuleBlogFragmentV5.this.onNotifyRefreshModuleDataEvent(event);
        }

        @Subscribe
        public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
            ModuleBlogFragmentV5.this.onNotifyBookListCancelLoaderEvent(event);
        }
    };

    /**
     * Only SUCCESS restarts the loader, through the handler; other result types are ignored and
     * leave the current items shown.
     */
    public void onGetBlogArticleDataDone(RequestEventGetBlogCategoryData data) {
        if (data.type == RequestEventGetBlogCategoryData.EventType.SUCCESS) {
            if (mHandler != null) {
                postInHandler(this::restartLoader);
            }
        }
    }

    /**
     * Acts only when the activity, cast to MainActivityV5, reports that the new home page is
     * visible. The fetch is throttled with its own timestamp under key "88888888", apart from
     * init's "1190" timestamp. The loader restart after 1 s happens whether or not a fetch was
     * sent.
     */
    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
        // MainActivity 已經是New Home Page才需要做
        if (getActivity() != null && ((MainActivityV5)getActivity()).isNewHomeVisibled()) {
            // 取得blog資訊
            postInHandler(() -> {
                String uId = SystemManager.getInstance().getCurrentUser();
                long now = System.currentTimeMillis();
                long last = UserPreferencesManager.getInstance().getPrefLastTimeGetBlog(uId, "88888888");
                long timeDiff = 180000;// 每180000ms內只讓getblogCategoryData被執行一次
                if (now - last > timeDiff) {
                    BlogCategoryDataRequestParam request = new BlogCategoryDataRequestParam(uId, "88888888");
                    SyncDataLogic.getInstance().getBlogCategoryDataV5(request);
                    UserPreferencesManager.getInstance().setPrefLastTimeGetBlog(uId, "88888888", now);
                }
            });
            postInHandler(this::restartLoader, 1000);
        }
    }

    /**
     * Cancels every pending tracked runnable first, including delayed resume restarts and retries,
     * then destroys the loader on the next loop pass if the flag is set. That post bypasses
     * postInHandler, so a later removeHandlerCallbacks cannot cancel it.
     */
    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
        removeHandlerCallbacks();
        if (mHandler != null && isLoaderExist) {
            mHandler.post(() -> {
                destroyLoader(LOADER_ID_GET_BLOG_ARTICLE);
                isLoaderExist = false;
            });
        }
    }

    /**
     * Holds wrapper runnables still waiting on mHandler. Each wrapper removes itself before
     * running the wrapped task, so the list holds only pending work; the last element is always
     * the wrapper just added.
     */
    private ArrayList<Runnable> runnableQueue = new ArrayList<>();
    private void postInHandler(Runnable runnable) {
        postInHandler(runnable, 0);
    }
    private void postInHandler(Runnable runnable, long delayMillis) {
        if (mHandler != null) {
            runnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    runnableQueue.remove(this);
                    runnable.run();
                }
            });
            if (delayMillis > 0) {
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), delayMillis);
            } else {
                mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
            }
        }
    }

    /**
     * Removes each tracked wrapper from the handler and clears the list. The optional scopes are
     * message codes removed with removeMessages; no caller in this class passes any.
     */
    private void removeHandlerCallbacks(int...scopes) {

        if (runnableQueue != null && mHandler != null) {
            for (Runnable r : runnableQueue) {
                if (mHandler != null) {
                    mHandler.removeCallbacks(r, null);
                }
            }
            runnableQueue.clear();
        }

        if (scopes != null && scopes.length > 0 && mHandler != null) {
            for (int scope : scopes) {
                if (mHandler != null) {
                    mHandler.removeMessages(scope);
                }
            }
        }
    }

    /**
     * Destroys the loader if the flag says it exists, cancels pending runnables, and then runs the
     * base cleanup, in that order.
     */
    @Override
    public void removeAllCallbacks() {
        if (isLoaderExist) {
            destroyLoader(LOADER_ID_GET_BLOG_ARTICLE);
            isLoaderExist = false;
        }
        removeHandlerCallbacks();
        super.removeAllCallbacks();
    }

    /**
     * Called by the parent page when this module becomes visible; it posts a loader restart, which
     * does nothing until mHandler exists.
     */
    @Override
    public void updateVisibleChild(){
        if(mHandler != null) {
            postInHandler(this::restartLoader);
        }
    }
}
