/*
 * Builds the final page of the EPub preview as one of four views: book finished, article finished,
 * not logged in or not rented. The listener's page type picks the view when it is created. Button
 * taps are passed back to the listener. The article view's tracking action instead sends a
 * subscribe or unsubscribe request through BookLogic and keeps that request's ticket. Two
 * broadcast receivers, registered between onStart and onStop, match replies against those tickets
 * and show a toast on success. refreshArticlePage relies on onCreateView having created the
 * handler and on onViewCreated having run.
 */
package com.cyvoria.eReader.viewer.newepub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.view.ArticleReadFinishViewV5;
import com.cyvoria.eReader.view.BookReadFinishView;
import com.cyvoria.eReader.view.UnLoginView;
import com.cyvoria.eReader.view.UnRentView;

import java.lang.ref.WeakReference;

public class EPubPreviewLastPageFragmentV5 extends BaseFragment {

    private WeakReference<Context> contextRef;
    private EPubPreviewLastPageListenerV5 mListener;
    private String mBookId;
    /**
     * Main-looper handler created in onCreateView. refreshArticlePage posts through it, so that
     * method must not be called before the view exists.
     */
    private Handler mHandler;

    private ViewGroup mRootView;
    /**
     * Kept so that refreshArticlePage can update the status of the existing article view instead
     * of rebuilding it.
     */
    private ArticleReadFinishViewV5 mArticleFinishView;
    /**
     * Page type values returned by the listener's getPageType. onCreateView treats any other value
     * like LAST_PAGE_TYPE_READ_BOOK_FINISH.
     */
    public static final int LAST_PAGE_TYPE_READ_BOOK_FINISH = 0;
    public static final int LAST_PAGE_TYPE_READ_ARTICLE_FINISH = 1;
    public static final int LAST_PAGE_TYPE_UN_LOGIN = 2;
    public static final int LAST_PAGE_TYPE_UN_RENT = 3;
    /**
     * Set once onViewCreated runs. refreshArticlePage does nothing while it is false.
     */
    private boolean mIsViewCreated = false;
    /**
     * Tickets of the last unsubscribe and subscribe requests. The receivers compare each incoming
     * ticket against them, so only replies to this fragment's own requests show a toast.
     */
    private long deleteTicket, orderTicket;
    /**
     * Title quoted in the tracking toasts.
     */
    private String mSubscribeName;

    /**
     * Builds the fragment and fills it through setData instead of fragment arguments.
     */
    public static EPubPreviewLastPageFragmentV5 create(Context context, EPubPreviewLastPageListenerV5 listener, String bookId) {
        EPubPreviewLastPageFragmentV5 fragment = new EPubPreviewLastPageFragmentV5();
        fragment.setData(context, listener, bookId);
        return fragment;
    }

    /**
     * Looks up the book for the current user straight away, so the book id must already resolve to
     * a BookInfo here. The ISBN name is preferred, and the plain book name is used when it is null
     * or empty.
     */
    public void setData(Context context, EPubPreviewLastPageListenerV5 listener, String bookId) {
        contextRef = new WeakReference<>(context);
        mListener = listener;
        mBookId = bookId;
        BookInfo info = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), mBookId);
        mSubscribeName = info.getBook_ISBNName();
        if (mSubscribeName == null || mSubscribeName.isEmpty())
            mSubscribeName = info.getBook_name();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Receivers are registered only while the fragment is started and are unregistered in onStop,
     * so tracking replies that arrive while it is stopped produce no toast.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, intentFilter);

        intentFilter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);
    }

    /**
     * Wraps a single page view in a full-size FrameLayout so that refreshArticlePage can later
     * swap its content. The listener falls back to the host activity when that activity implements
     * the interface.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mHandler = new Handler(Looper.getMainLooper());
        // After a system recreation setData was not called, so fall back to the host activity.
        if (contextRef == null) {
            contextRef = new WeakReference<>(requireActivity());
        }
        if (mListener == null && getActivity() instanceof EPubPreviewLastPageListenerV5) {
            mListener = (EPubPreviewLastPageListenerV5) getActivity();
        }
        mRootView = new FrameLayout(requireActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        switch (getPageType()) {
            case LAST_PAGE_TYPE_READ_BOOK_FINISH:
            default:
                mRootView.addView(getReadBookFinishPage(), params);
                break;
            case LAST_PAGE_TYPE_READ_ARTICLE_FINISH:
                mRootView.addView(getReadArticleFinishPage(mBookId), params);
                break;
            case LAST_PAGE_TYPE_UN_LOGIN:
                mRootView.addView(getUnLoginPage(), params);
                break;
            case LAST_PAGE_TYPE_UN_RENT:
                mRootView.addView(getUnRentPage(), params);
                break;
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIsViewCreated = true;
    }

    /**
     * Asks the listener on every call, so the type may differ between onCreateView and
     * refreshArticlePage. With no listener this is the book-finish page.
     */
    private int getPageType() {
        if (mListener != null) {
            return mListener.getPageType();
        }
        return LAST_PAGE_TYPE_READ_BOOK_FINISH;
    }

    /**
     * Back closes the host activity, the action button is forwarded to the listener, and touches
     * are ignored.
     */
    private BookReadFinishView getReadBookFinishPage() {
        BookReadFinishView mReadBookFinishView = new BookReadFinishView(contextRef.get());
        mReadBookFinishView.setBookReadFinishListener(new BookReadFinishView.BookReadFinishListener() {
            @Override
            public void onBackButtonPress() {
                getActivity().finish();
            }

            @Override
            public void onTouch(View v, String book_id) {

            }

            @Override
            public void onClickButton(View v) {
                if (mListener != null) {
                    mListener.onClickReadBookFinishButton(v);
                }
            }
        });
        return mReadBookFinishView;
    }

    /**
     * Stores the new view in mArticleFinishView. It starts with the listener's status, or DOWNLOAD
     * when there is no listener. Of the callbacks, only the button, package and track ones do
     * anything.
     */
    private ArticleReadFinishViewV5 getReadArticleFinishPage(String bookId) {
        mArticleFinishView = new ArticleReadFinishViewV5(getActivity(), bookId);
        ArticleReadFinishViewV5.ArticleReadFinishStatusV5 status = ArticleReadFinishViewV5.ArticleReadFinishStatusV5.DOWNLOAD;
        if (mListener != null) {
            status = mListener.getArticleReadFinishStatus();
        }
        mArticleFinishView.setMessageStatus(status);
        mArticleFinishView.setArticleReadFinishListener(new ArticleReadFinishViewV5.ArticleReadFinishListenerV5() {
            @Override
            public void onClickButton(View v, ArticleReadFinishViewV5.ArticleReadFinishStatusV5 status) {
                if (mListener != null) {
                    mListener.onClickReadArticleFinishButton(v, status);
                }
            }

            @Override
            public void onClickDownloadThisBook() {

            }

            @Override
            public void onClickList(String book_id, String package_id) {

            }

            @Override
            public void onClickGoNextChapter() {

            }

            @Override
            public void onTouch(View v, String book_id) {

            }

            // Trial users get the join-rent dialog for the package and other users go to the book
            // store. The cast requires the held context to be an Activity.
            @Override
            public void onClickPackage(String packageID) {
                if (PersonalLogic.getInstance().isTrialUser()) {
                    BookLogic.getInstance().showJoinRentDlg((Activity) contextRef.get(), packageID);
                }
                else{
                    SystemManager.getInstance().gotoBookStore(contextRef.get());
                }
            }

            @Override
            public void onTrack(String book_id) {
                // Nothing happens without network. Books whose order type is not 1 go straight to
                // the book store instead of being tracked.
                if (SystemManager.checkNetWorkState(getActivity())) {
                    BookInfo mCurrentBookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), book_id);
                    if (mCurrentBookInfo.getOrderType() != 1) {
                        SystemManager.getInstance().gotoBookStore(getActivity());
                        return;
                    }
                    UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                    // Without a stored mission auth token the tap does nothing.
                    if (token == null) {
                        return;
                    }
                    String userName = SystemManager.getInstance().getCurrentUser();
                    OrderBookNotificationParam param = new OrderBookNotificationParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(),
                            "0", mCurrentBookInfo.getBook_ISBN(), book_id, mCurrentBookInfo.getBookPackageId(), userName, mCurrentBookInfo.getBook_name());

                    // When checkBooOrder reports the ISBN, the request is sent with the true flag
                    // and its ticket goes to deleteTicket, which deleteReceiver matches. Otherwise
                    // the ticket goes to orderTicket, which orderReceiver matches.
                    if (BookLogic.getInstance().checkBooOrder(mCurrentBookInfo.getBook_ISBN())) {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, true, mCurrentBookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                            @Override
                            public void onReceivedTicket(long ticket) {
                                deleteTicket = ticket;
                            }
                        });
                    } else {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, false, mCurrentBookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                            @Override
                            public void onReceivedTicket(long ticket) {
                                orderTicket = ticket;
                            }
                        });

                    }
                }
            }
        });
        return mArticleFinishView;
    }

    /**
     * Same pattern as the book-finish page: back finishes the host activity and the button is
     * forwarded to onClickUnLoginButton.
     */
    private UnLoginView getUnLoginPage() {
        UnLoginView mUnLoginFinishView = new UnLoginView(contextRef.get());
        mUnLoginFinishView.setUnLoginFinishListener(new UnLoginView.UnLoginFinishListener() {
            @Override
            public void onBackButtonPress() {
                getActivity().finish();
            }

            @Override
            public void onTouch(View v, String book_id) {

            }

            @Override
            public void onClickButton(View v) {
                if (mListener != null) {
                    mListener.onClickUnLoginButton(v);
                }
            }
        });
        return mUnLoginFinishView;
    }

    /**
     * Same pattern again: back finishes the host activity and the button is forwarded to
     * onClickUnRentButton.
     */
    private UnRentView getUnRentPage() {
        UnRentView mUnRentFinishView = new UnRentView(contextRef.get());
        mUnRentFinishView.setUnRentListener(new UnRentView.UnRentListener() {
            @Override
            public void onBackButtonPress() {
                getActivity().finish();
            }

            @Override
            public void onTouch(View v, String book_id) {

            }

            @Override
            public void onClickButton(View v) {
                if (mListener != null) {
                    mListener.onClickUnRentButton(v);
                }
            }
        });
        return mUnRentFinishView;
    }

    /**
     * Runs on the main thread through mHandler and acts only once the view exists and the current
     * page type is the article one. An existing article view just receives the latest status.
     * Otherwise the root is cleared and an article view for bookId is built in its place.
     */
    public void refreshArticlePage(String bookId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIsViewCreated) {
                    if (getPageType() == LAST_PAGE_TYPE_READ_ARTICLE_FINISH) {
                        if (mArticleFinishView != null) {
                            ArticleReadFinishViewV5.ArticleReadFinishStatusV5 status = ArticleReadFinishViewV5.ArticleReadFinishStatusV5.DOWNLOAD;
                            if (mListener != null) {
                                status = mListener.getArticleReadFinishStatus();
                            }
                            mArticleFinishView.setMessageStatus(status);
                        } else {
                            mRootView.removeAllViews();
                            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            mRootView.addView(getReadArticleFinishPage(bookId), params);
                        }
                    }
                }
            }
        });
    }

    /**
     * getPageType picks one of the LAST_PAGE_TYPE constants, getArticleReadFinishStatus sets the
     * article view's status, and each click callback receives the tapped view.
     */
    public interface EPubPreviewLastPageListenerV5 {
        public void onClickUnRentButton(View v);

        public void onClickUnLoginButton(View v);

        public void onClickReadBookFinishButton(View v);

        public void onClickReadArticleFinishButton(View v, ArticleReadFinishViewV5.ArticleReadFinishStatusV5 status);

        public int getPageType();

        public ArticleReadFinishViewV5.ArticleReadFinishStatusV5 getArticleReadFinishStatus();
    }

    /**
     * Reads the event and ticket extras. A toast appears only for a SUCCEED reply whose ticket
     * equals deleteTicket, and any other event is ignored.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) b.getSerializable("event");
            long otherTicket = intent.getExtras().getLong("ticket");
            if (deleteTicket == otherTicket) {
                switch (event) {
                    case SUCCEED:
                        String msg = "已將\"" + mSubscribeName + "\"取消追蹤";
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    };

    /**
     * Counterpart of deleteReceiver for subscribe replies: a toast appears only for a SUCCEED
     * reply whose ticket equals orderTicket.
     */
    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) b.getSerializable("event");
            long otherTicket = intent.getExtras().getLong("ticket");
            if (orderTicket == otherTicket) {
                switch (event) {
                    case SUCCEED:
                        String msg = "已將\"" + mSubscribeName + "\"加入追蹤";
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    };

}
