/*
 * Base for bookshelf module fragments. It inflates a layout and RecyclerView chosen by the
 * subclass, runs the subclass's init, and routes back navigation from both the header button and
 * the activity's back dispatcher into one handler. While the main page's API lock is held, that
 * handler does nothing. Between onStart and onStop it listens for subscribe and unsubscribe
 * broadcasts and calls restartLoader when a successful result carries the ticket the subclass
 * stored. Book taps end in showBookInfoPage, either directly or through MyHandler, which keeps
 * re-posting while the lock is held.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.events.BusProvider;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ModuleBaseFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Elapsed-realtime timestamp of the last click that passed the time check; starts at 0.
     */
    protected long startTime = 0;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;

    /**
     * Debounce plus lock check. If startTime is 800 and a click comes at 1000, the gap is 200 <
     * 500, so it returns false. A click at 1400 has a gap of 600, so startTime becomes 1400 and
     * the result is whether the main page is unlocked.
     */
    protected boolean allowClick() {
        boolean isAtMainUI = true;
        long now = SystemClock.elapsedRealtime();

        // The lock is only consulted when the current content fragment is MainPageFragmentV5. Any
        // other fragment counts as being at the main UI.
        Fragment currentContentFragment = HBApplication.getInstance().getMainActivity().getCurrentContentFragment();
        if (currentContentFragment instanceof MainPageFragmentV5)
            isAtMainUI = !((MainPageFragmentV5) currentContentFragment).apiTimeLock.isLocked();

        // Rejected clicks return before startTime is updated, so they do not extend the 500 ms
        // window.
        if (now - startTime < PREVENT_DUPLICATE_CLICK_TIME)
            return false;

        // Updated even when the lock makes the result false, so a blocked click still starts a new
        // window.
        startTime = now;

        return isAtMainUI;
    }

    //for eventbus
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registers whatever getEventBusHandler returns, and onDetach unregisters it again. An
        // override should return the same object both times.
        BusProvider.getInstance().register(getEventBusHandler());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(getEventBusHandler());
    }

    protected View rootView;
    protected RecyclerView mRecyclerView;
    protected MyHandler mHandler;
    protected ExecutorService executor;

    private LinearLayout btGoBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(getFragmentLayout(), container, false);
        mRecyclerView = rootView.findViewById(getRecyclerViewId());
        // May be null when the layout has no back button; setupListener checks for that.
        btGoBack = rootView.findViewById(R.id.btGoBack);

        TextView tvTitle = rootView.findViewById(R.id.fragment_header_title);
        // The header title is optional. The default getModuleName returns an empty string.
        if (tvTitle != null) tvTitle.setText(getModuleName());
        // Messages are handled on the main thread, so MyHandler may touch views and fragments.
        mHandler = new MyHandler(Looper.getMainLooper(), this);
        // A new single-thread executor is created for each view and shut down in onDestroyView.
        // After that, new submissions to it are rejected.
        executor = Executors.newSingleThreadExecutor();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs after rootView and mRecyclerView are set, so subclasses can use them there.
        init();
        if (getActivity() != null) {
            // Tied to the view lifecycle owner, so the callback goes away with the view. Because
            // it is always enabled, every back press goes to handleBackPressed while the view
            // exists.
            getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                handleBackPressed();
                }
            });
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        executor.shutdown();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Receivers live only from onStart to onStop, so results broadcast while the fragment is
        // stopped are not seen.
        IntentFilter intentFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, intentFilter);
        IntentFilter intentFilter2 = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, intentFilter2);

        // The back button listens only while the fragment is started.
        setupListener(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);

        setupListener(false);
    }

    /** 模块layout id */
    protected abstract int getFragmentLayout();

    /** RecyclerView id */
    protected abstract int getRecyclerViewId();

    /**
     * GA 事件名稱
     */
    protected abstract String getClickEventMainItem();

    /** 初始化資料 */
    protected abstract void init();

    /*
     * 取消订阅
     */
    protected long deleteTicket;
    /**
     * Only a broadcast whose ticket equals deleteTicket is acted on. getLong returns 0 when the
     * extra is missing, which matches the initial deleteTicket of 0.
     */
    private final BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (deleteTicket == ticket) {
                // Only SUCCEED reloads the data and shows a toast; every other outcome is ignored.
                if (event == RequestEvent.DeleteOrderBookNotification.SUCCEED) {
                    restartLoader();
                    FragmentActivity act = getActivity();
                    if (act instanceof MainActivityV5) {
                        ((MainActivityV5) act).showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
                    }
                }
            }
        }
    };

    /*
     * 订阅
     */
    protected long orderTicket;
    /**
     * Same matching rule as deleteReceiver, but against orderTicket and with the subscribe toast.
     */
    private final BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (orderTicket == ticket) {
                if (event == RequestEvent.OrderBookNotification.SUCCEED) {
                    restartLoader();
                    FragmentActivity act = getActivity();
                    if (act instanceof MainActivityV5) {
                        ((MainActivityV5) act).showToast(getResources().getString(R.string.tips_dialog_subscrption));
                    }
                }
            }
        }
    };

    /** 模块名稱 */
    protected String getModuleName() {
        return "";
    }

    /** 重新整理資料 */
    protected abstract void restartLoader();

    /** 產生GridLayoutManager的spanCount */
    public int getGridSpanCount(DATA_TYPE type, boolean isLandscape) {
        // On a pad, BOOK and AUDIO give 5 columns in landscape and 3 in portrait; on a phone they
        // give 2. OMIA gives 2 on a pad and 1 on a phone, whatever the orientation. Any other type
        // returns 0.
        SystemManager instance = SystemManager.getInstance();
        boolean isPad = instance.isPad();
        int columnCount = 0;
        switch (type) {
            case AUDIO:
            case BOOK:
                if (isPad) {
                    if (isLandscape)
                        columnCount = 5;
                    else
                        columnCount = 3;
                } else
                    columnCount = 2;
                break;
            case OMIA:
                if (isPad) {
                    columnCount = 2;
                } else {
                    columnCount = 1;
                }
                break;
        }
        return columnCount;
    }

    protected void showBookInfoPage(String isbnId, String categoryId, final AdapterExtraData data, String categoryTag) {
        // The package id comes from a static field of ModuleFullBaseFragment, so all instances
        // share it.
        String pkgId = ModuleFullBaseFragment.packageId;
        boolean isSeriesOrMultipleBook = data.isSeriesBook || data.isMultipleBook;
        // Series or multi-volume books open the series info page, except in trial packages, which
        // fall through to the single-book path.
        if (isSeriesOrMultipleBook && !BookShelfLogic.isTrialPkg(pkgId)) {
            Bundle bundle = new Bundle();
            bundle.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());

            bundle.putString("isbn_id", data.isbn);
            // Subscribe categories are passed on as "-1" instead of their own id.
            categoryId = BookDBManager.isSubscribeCategory(categoryId) ? "-1" : categoryId;
            bundle.putString("categoryId", categoryId);
            bundle.putString("pkgId", pkgId);
            bundle.putBoolean("is_18X", data.is18X);
            BookLogic.BookSelfType bookSelfType = BookShelfLogic.isBuyPkg(pkgId) ? BookLogic.BookSelfType.Buy : BookLogic.BookSelfType.Cloud;
            bundle.putString("BookSelfType", bookSelfType.toString());
            bundle.putString("ga_tag_category", categoryTag);
            bundle.putString("bookId", isbnId);

            BookShelfLogic.getInstance().openBookInfo(requireActivity(), bundle);
        } else {
            // Only buy packages change the type; fiction and all other packages stay Cloud.
            BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Cloud;
            if (BookShelfLogic.isBuyPkg(pkgId)) {
                bookSelfType = BookLogic.BookSelfType.Buy;
            } else if (BookShelfLogic.isFictionPkg(pkgId)) {
                bookSelfType = BookLogic.BookSelfType.Cloud;
            }
            BookShelfLogic.getInstance().openBookOrInfo(isbnId, getActivity(), bookSelfType, data.isMultipleBook, pkgId, categoryId, categoryTag);
        }
    }

    /**
     * Message code for a deferred open of a book page, handled by MyHandler.
     */
    protected static final int MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY = 7777;
    protected abstract void initLoader();

    public static class MyHandler extends Handler {
        /**
         * Weak, so a pending delayed message does not keep a destroyed fragment alive.
         */
        private final WeakReference<ModuleBaseFragment> fragmentRef;
        public MyHandler(Looper looper, ModuleBaseFragment moduleVFragment) {
            super(looper);
            fragmentRef = new WeakReference<>(moduleVFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            long now;
            switch(msg.what){
                case MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY:
                    // Compared against the "time" extra, so senders must stamp it with
                    // System.currentTimeMillis as well.
                    now = System.currentTimeMillis();
                    Bundle data = msg.getData();
                    long time = data.getLong("time");
                    String categoryId = data.getString("categoryId");
                    String bookId = data.getString("bookId");
                    String isbnId = data.getString("isbn");
                    boolean is18X = data.getBoolean("is18X");
                    boolean isMultipleBook = data.getBoolean("isMultipleBook");
                    boolean isGeneralBook = data.getBoolean("isGeneralBook");
                    boolean isSeriesBook = data.getBoolean("isSeriesBook");
                    final AdapterExtraData extraData = new AdapterExtraData(isbnId, is18X, isMultipleBook, isGeneralBook, isSeriesBook);
                    // 判断原timestamp，鎖定時間若超過5秒則，不管loading是結束都會進入該頁面
                    if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().isAdded()) {
                        Fragment currentFragment = HBApplication.getInstance().getMainActivity().getCurrentContentFragment();
                        if (currentFragment instanceof MainPageFragmentV5) {
                            // If time is 10000 and now is 10300, the gap is under 5000. While the
                            // lock holds, the message is re-posted every 100 ms; once now reaches
                            // 15000, the lock is forced open and the page is shown.
                            if (now - time < 5000) {
                                if (((MainPageFragmentV5) currentFragment).apiTimeLock.isLocked()) {
                                    // The message is rebuilt with the original time rather than
                                    // now, so the 5-second limit counts from the first post and
                                    // not from each retry.
                                    Message resultMsg = new Message();
                                    resultMsg.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;

                                    Bundle sendData = new Bundle();
                                    sendData.putLong("time", time);
                                    sendData.putString("categoryId", categoryId);
                                    sendData.putString("bookId", bookId);
                                    sendData.putString("isbn", extraData.isbn);
                                    sendData.putBoolean("is18X", extraData.is18X);
                                    sendData.putBoolean("isMultipleBook", extraData.isMultipleBook);
                                    sendData.putBoolean("isGeneralBook", extraData.isGeneralBook);
                                    sendData.putBoolean("isSeriesBook", extraData.isSeriesBook);
                                    resultMsg.setData(sendData);

                                    sendMessageDelayed(resultMsg, 100);
                                } else {
                                    // The click is logged only when the page is actually opened,
                                    // not on each retry.
                                    BookLogManager.getInstance().saveLogNewHomeClickEvent(fragmentRef.get().getClickEventMainItem(), "book", bookId);
                                    if (fragmentRef.get() != null) {
                                        fragmentRef.get().showBookInfoPage(bookId, categoryId, extraData, fragmentRef.get().getGaCategoryTag());
                                    }
                                }
                            } else {
                                ((MainPageFragmentV5) currentFragment)  .setApiUnlocked();
                                BookLogManager.getInstance().saveLogNewHomeClickEvent(fragmentRef.get().getClickEventMainItem(), "book", bookId);
                                if (fragmentRef.get() != null) {
                                    fragmentRef.get().showBookInfoPage(bookId, categoryId, extraData, fragmentRef.get().getGaCategoryTag());
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Subclasses can override this to give a GA category different from the click item name.
     */
    protected String getGaCategoryTag(){
        return getClickEventMainItem();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the back button is handled here; clicks on other views with this listener do
        // nothing.
        if (id == R.id.btGoBack) {
            handleBackPressed();
        }
    }

    /**
     * When the main page's lock is held, the back press is consumed without popping, because the
     * dispatcher callback stays enabled.
     */
    private void handleBackPressed() {
        Fragment currentFragment = HBApplication.getInstance().getMainActivity().getCurrentContentFragment();
        boolean isAtMainUI = true;
        if (currentFragment instanceof MainPageFragmentV5) {
            isAtMainUI = !((MainPageFragmentV5) currentFragment).apiTimeLock.isLocked();
        }
        if (isAtMainUI) {
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Passing false clears the listener, so the button does nothing while the fragment is stopped.
     */
    private void setupListener(boolean isSetup) {
        if (btGoBack != null)
            btGoBack.setOnClickListener(isSetup ? this : null);
    }

    // for eventbus
    protected Object getEventBusHandler() {
        // By default the fragment itself receives bus events.
        return this;
    }
}
