/*
 * Builds the closing page shown after an EPUB preview. It picks one of four views from the page
 * type the listener reports and sends each view's button clicks back to that listener. create or
 * setData supply the context and listener before the view is built, and onCreateView falls back to
 * the host activity when either is missing. The root FrameLayout holds one page view at a time.
 * refreshArticlePage later re-reads the article status from the listener and either updates the
 * article page or rebuilds it, on the handler's thread.
 */
package com.cyvoria.eReader.viewer.newepub;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.view.ArticleReadFinishView;
import com.cyvoria.eReader.view.ArticleReadFinishView.ArticleReadFinishListener;
import com.cyvoria.eReader.view.ArticleReadFinishView.ArticleReadFinishStatus;
import com.cyvoria.eReader.view.BookReadFinishView;
import com.cyvoria.eReader.view.BookReadFinishView.BookReadFinishListener;
import com.cyvoria.eReader.view.UnLoginView;
import com.cyvoria.eReader.view.UnLoginView.UnLoginFinishListener;
import com.cyvoria.eReader.view.UnRentView;
import com.cyvoria.eReader.view.UnRentView.UnRentListener;

public class EPubPreviewLastPageFragment extends BaseFragment
{

    /**
     * Page type codes returned by EPubPreviewLastPageListener.getPageType; any value outside 0 to
     * 3 is drawn as the book-finish page.
     */
    public static final int LAST_PAGE_TYPE_READ_BOOK_FINISH = 0;
    public static final int LAST_PAGE_TYPE_READ_ARTICLE_FINISH = 1;
    public static final int LAST_PAGE_TYPE_UN_LOGIN = 2;
    public static final int LAST_PAGE_TYPE_UN_RENT = 3;

    /**
     * Host callbacks: getPageType and getArticleReadFinishStatus are queried whenever a page is
     * built or refreshed, and each click method is called from the matching view's button.
     */
    public interface EPubPreviewLastPageListener
    {


        /**
         * 点击普通图书final page的按钮
         * @param view
         */
        public void onClickReadBookFinishButton(View view);

        /**
         * 点击杂志final page的按钮
         * @param view
         * @param articleReadFinishStatus
         */
        public void onClickReadArticleFinishButton(View view, ArticleReadFinishStatus articleReadFinishStatus);

        /**
         * 获取杂志结束页状态
         * @return
         */
        public ArticleReadFinishStatus getArticleReadFinishStatus();

        /**
         * 获取page type
         * @return
         */
        public int getPageType();

        /**
         * 未登录按钮点击事件
         * @param view
         */
        public void onClickUnLoginButton(View view);

        /**
         * 未租借按钮点击事件
         * @param view
         */
        public void onClickUnRentButton(View view);


    }

    /**
     * Context
     */
    private Context ctx;

    /**
     * RootView
     */
    private ViewGroup mRootView;


    /**
     * EPubPreviewLastPageListener
     */
    private EPubPreviewLastPageListener mListener;


    /**
     * 阅读完成杂志pageView
     */
    private ArticleReadFinishView mArticleFinishView;

    /**
     * Created in onCreateView on the calling thread's Looper, so refreshArticlePage must not run
     * before the view has been created.
     */
    private Handler mHandler;

    /**
     * view是否创建好
     */
    private boolean mIsViewCreated = false;


    //--------------------------------------------------
    // 构造函数与初始化
    //--------------------------------------------------

    /**
     * 工厂方法
     * @param ctx
     */
    public static EPubPreviewLastPageFragment create(Context ctx, EPubPreviewLastPageListener mListener)
    {
        EPubPreviewLastPageFragment f = new EPubPreviewLastPageFragment();

        // The listener is only held in a field and is not written to the Bundle, so after a system
        // recreation onCreateView recovers it from the activity instead.
        f.setData(ctx, mListener);

        return f;
    }

    public void setData(Context ctx, EPubPreviewLastPageListener mListener)
    {
        this.ctx = ctx;
        this.mListener = mListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {


        mHandler = new Handler();

        // After a system recreation setData was not called, so fall back to the host activity.
        if (ctx == null)
        {
            ctx = getActivity();
        }
        // An activity is adopted only if it implements the listener; otherwise mListener stays
        // null, every page uses its default type and status, and button clicks are ignored.
        if (mListener == null && getActivity() instanceof EPubPreviewLastPageListener)
        {
            mListener = (EPubPreviewLastPageListener) getActivity();
        }

        // A new root is made on each onCreateView call, so the page view is always built from
        // scratch here.
        mRootView = new FrameLayout(getActivity());

        ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        int pageType = getPageType();

        switch (pageType)
        {
            case LAST_PAGE_TYPE_READ_BOOK_FINISH:
                mRootView.addView(getReadBookFinishPage(), mParams);
                break;

            case LAST_PAGE_TYPE_READ_ARTICLE_FINISH:
                mRootView.addView(getReadArticleFinishPage(), mParams);
                break;


            case LAST_PAGE_TYPE_UN_LOGIN:
                mRootView.addView(getUnLoginPage(), mParams);

                break;

            case LAST_PAGE_TYPE_UN_RENT:
                mRootView.addView(getUnRentPage(), mParams);
                break;

            // Unknown type codes fall back to the book-finish page.
            default:
                mRootView.addView(getReadBookFinishPage(), mParams);
                break;
        }

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Checked by refreshArticlePage, so a posted refresh does nothing until the view hierarchy
        // exists.
        mIsViewCreated = true;
    }


    /**
     * Asks the listener on every call instead of caching the value, so a later refresh sees the
     * current type; with no listener the result is the book-finish type.
     */
    private int getPageType()
    {
        int pageType = LAST_PAGE_TYPE_READ_BOOK_FINISH;

        if (mListener != null)
        {
            pageType = mListener.getPageType();
        }

        return pageType;
    }


    /**
     * Book-finish page: its button forwards to onClickReadBookFinishButton, touches are ignored,
     * and back finishes the host activity.
     */
    private BookReadFinishView getReadBookFinishPage()
    {
        BookReadFinishView bookReadFinishView = new BookReadFinishView(ctx);
        bookReadFinishView.setBookReadFinishListener(new BookReadFinishListener()
        {

            @Override
            public void onClickButton(View v)
            {
                if (mListener != null)
                {
                    mListener.onClickReadBookFinishButton(v);
                }
            }

            @Override
            public void onTouch(View v, String tag)
            {

            }

            @Override
            public void onBackButtonPress()
            {
                getActivity().finish();
            }
        });

        return bookReadFinishView;
    }

    private ArticleReadFinishView getReadArticleFinishPage()
    {

        // Status used when no listener can supply one.
        ArticleReadFinishStatus mStatus = ArticleReadFinishStatus.DOWNLOAD;

        // Unlike the other page views, this one is kept in a field so that refreshArticlePage can
        // change its status in place.
        mArticleFinishView = new ArticleReadFinishView(ctx);

        if (mListener != null)
        {
            mStatus = mListener.getArticleReadFinishStatus();
        }

        mArticleFinishView.setMessageStatus(mStatus);
        mArticleFinishView.setArticleReadFinishListener(new ArticleReadFinishListener()
        {

            // Forwards the status the view passes in, unchanged, to the listener.
            @Override
            public void onClickButton(View v, ArticleReadFinishStatus mStatus)
            {
                if (mListener != null)
                {
                    mListener.onClickReadArticleFinishButton(v, mStatus);
                }
            }

            @Override
            public void onTouch(View v)
            {

            }


        });

        return mArticleFinishView;
    }

    /**
     * Not-logged-in page: its button goes to onClickUnLoginButton, and back finishes the host
     * activity.
     */
    private UnLoginView getUnLoginPage()
    {
        UnLoginView mUnLoginView = new UnLoginView(ctx);

        mUnLoginView.setUnLoginFinishListener(new UnLoginFinishListener()
        {

            @Override
            public void onClickButton(View v)
            {

                if (mListener != null)
                {
                    mListener.onClickUnLoginButton(v);
                }

            }

            @Override
            public void onTouch(View v, String tag)
            {

            }

            @Override
            public void onBackButtonPress()
            {
                getActivity().finish();
            }
        });

        return mUnLoginView;
    }

    /**
     * Not-rented page, wired like the not-logged-in page but calling onClickUnRentButton.
     */
    private UnRentView getUnRentPage()
    {
        UnRentView mUnRentView = new UnRentView(ctx);

        mUnRentView.setUnRentListener(new UnRentListener()
        {

            @Override
            public void onClickButton(View v)
            {
                if (mListener != null)
                {
                    mListener.onClickUnRentButton(v);
                }
            }

            @Override
            public void onTouch(View v, String tag)
            {

            }

            @Override
            public void onBackButtonPress()
            {
                getActivity().finish();
            }
        });

        return mUnRentView;
    }

    /**
     * Re-reads the article status and applies it on the handler's thread, so it may be called from
     * another thread, but only after onCreateView has run.
     */
    public void refreshArticlePage()
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Does nothing before onViewCreated, or when the listener no longer reports the
                // article type, so other page types are left as they are.
                if (mIsViewCreated && getPageType() == LAST_PAGE_TYPE_READ_ARTICLE_FINISH)
                {
                    // The article page already exists, so only its message status changes and the
                    // view instance is kept.
                    if (mArticleFinishView != null)
                    {
                        ArticleReadFinishStatus mStatus = ArticleReadFinishStatus.DOWNLOAD;

                        if (mListener != null)
                        {
                            mStatus = mListener.getArticleReadFinishStatus();
                        }

                        mArticleFinishView.setMessageStatus(mStatus);
                    } else {
                        // The root holds a different page type, so its content is replaced. For
                        // example, a fragment first built as the un-rent page, whose listener now
                        // returns 1, gets a new article page in place of the old one.
                        mRootView.removeAllViews();

                        ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        mRootView.addView(getReadArticleFinishPage(), mParams);
                    }
                }
            }
        });

    }
}
