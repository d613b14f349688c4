/*
 * Shows a search screen over the current activity, with an input box, a cloud of recommended
 * keywords, a results list and an empty-result view, all switched through one ViewFlipper. A
 * search can be typed, tapped from the cloud or pushed in through the event bus, and every path
 * ends in processSearch. In local mode that method schedules a database loader. Unless a debug
 * command was handled, it also sends a remote request tagged with a time-based searchId; the reply
 * returns as a bus event, is matched against that id, and then loads its rows through a second
 * loader. The shared fields localSearch, searchId and mSearchTxt tie these paths together, and
 * searchId goes back to 0 whenever a pending online search is abandoned.
 */
package com.cyvoria.eReader.fragment.search;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.activity.OnBackPressedCallback;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.adapter.SearchResultListAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.GetBookSearchResultParam;
import com.cyvoria.eReader.db.HamiDatabase;
import com.cyvoria.eReader.db.book.BookDB4;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.fragment.setting.SettingFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.KeyboardUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyOpenHamikoFromMainEvent;
import com.cyvoria.eReader.util.events.ActionEvent.SearchBookEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetRecommendKeyword;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetSearchResult;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.FlowLayout;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Objects;

/**
 * One object serves as the click, touch, loader, IME-action, adapter, scroll and result-click
 * listener, so all those callbacks share the fields below. The lifecycle order matters. The bus
 * subscriber is registered in onAttach, mHandler and the progress dialog are created in
 * onCreateView, and views and loaders are wired in onViewCreated. Anything that posts to mHandler
 * therefore needs onCreateView to have run first.
 */
public class SearchFragmentV5 extends BaseFragment implements
        View.OnTouchListener, View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        TextView.OnEditorActionListener, OnAdapterAction,
        AbsListView.OnScrollListener, SearchResultListAdapter.SearchResultClickListener {
    public static final String TAG = SearchFragmentV5.class.getSimpleName();

    /**
     * Used both as the fragment-argument key in newInstance/onCreate and as the key of the bundle
     * that processSearch passes to LOADER_SEARCH.
     */
    private final static String KEY_KEYWORD = "keyword";
    /**
     * processDebugSetting splits any input containing this separator into a key and a value. Input
     * without it is compared whole against the plain command words.
     */
    private final static String DEBUG_SEPERATOR = ":";
    /**
     * Command words for processDebugSetting. DUMP_DB, PRINT_LOG, CP_READER, FAKE_PUSH and
     * SET_SCORE_DAY are switch keys of the key:value form; the rest are compared with equals
     * against the whole input.
     */
    private final static String DUMP_DB = "dump db";
    private final static String PRINT_LOG = "print log";
    private final static String CP_READER = "cpreader";
    private final static String HTTPS_OFF = "httpsoff";
    private final static String HTTPS_ON = "httpson";
    private final static String TEST = "testingserver";
    private final static String TEST_OFF = "testingserveroff";
    private final static String TEST_ON = "testingserveron";
    private final static String STAGE_OFF = "stagingserveroff";
    private final static String STAGE_ON = "stagingserveron";
    private final static String GET_PUSH_LIST = "startsyncpush";
    private final static String SET_OLD_LOGIN_ON = "setoldloginon";
    private final static String SET_OLD_LOGIN_OFF = "setoldloginoff";
    private final static String PRINT_SYNC_MSG = "printsyncmsg";
    private final static String SET_NEW_PDF_READER_ON = "pdftronon";
    private final static String SET_NEW_PDF_READER_OFF = "pdftronoff";
    private final static String SHOW_RELEASE_ID_INFO = "showrelease:info";
    private final static String FAKE_PUSH = "fakepushdata";
    private final static String DUMP_BOOK_LIST_DB = "dumpbooklist";
    private final static String AUTO_COPY_FILE = "showmethefile";
    private final static String AR_LOCAL_FILE_ON = "arlocalfileon";
    private final static String AR_LOCAL_FILE_OFF = "arlocalfileoff";
    private final static String CLEAR_USER_ARTICLE_CATEGORY = "clearcategory";
    private final static String CLEAR_FREE_READ = "clearfreeread";
    private final static String AR_CP_READER = "hamiarcpreader";
    private final static String SET_SCORE_DAY = "setscoreday";
    private final static String SCREEN_CAPTURE_OFF = "screencaptureoff";
    private final static String SCREEN_CAPTURE_ON = "screencaptureon";

    /**
     * The three loader ids (this one and LOADER_SEARCH/LOADER_SEARCH_ONLINE below) must differ,
     * because onCreateLoader, onLoadFinished and onLoaderReset route purely on the id.
     */
    private static final int LOADER_KEYWORD = 1111;
    @Deprecated
    private RelativeLayout updateMsgBar;
    @Deprecated
    private Button update;
    private LinearLayout backContainer;
    private ImageView imgBack;
    private ListView lvBookList;
    private SearchResultListAdapter listAdapter;
    /**
     * Static, so every instance shares it and it outlives the fragment. It holds the trimmed text
     * of the last search and is used for the result title, highlighting, logging and the
     * store-search link.
     */
    private static String mSearchTxt = "";
    /**
     * Created in onCreateView. It is shown while a search runs and dismissed by onLoadFinished, by
     * a failed or cancelled remote reply, or by processSearch itself when no request goes out.
     */
    private ProgressDialog searchPrcDlg;
    /**
     * Posted runnables from bus events, triggerSearch and showGuideLoginDialog all run through
     * this handler, so it must exist (from onCreateView) before any of them fire.
     */
    private HandlerRef mHandler;
    private EditText searchView;
    /**
     * ga_category and the two input actions are filled in onCreateView. ga_action, ga_label and
     * ga_book_opened record a book opened from the results, so that onResume can log the matching
     * close event.
     */
    String ga_category = "";
    String ga_action = "";
    String ga_action_input = "";
    String ga_action_keyword = "";
    String ga_label = "";
    String ga_book_opened = "";

    private ImageView imgHamiko;
    private ImageView imgHamiko2;
    private TextView txHamiko;
    private TextView txHamiko2;
    private RelativeLayout rlMoreResult2;
    private RelativeLayout rlChatbot;
    private RelativeLayout rlChatbot2;
    private TextView tvMoreKeyword;
    private ImageView imgLocalSearch;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates it, here
     * the main thread in onCreateView. The fragment is held weakly, so each posted runnable checks
     * get() before using it.
     */
    static class HandlerRef extends Handler {
        private final WeakReference<SearchFragmentV5> fragmentWeakRef;

        public HandlerRef(SearchFragmentV5 f) {
            fragmentWeakRef = new WeakReference<>(f);

        }
    }

    private LinearLayout layoutSearchBack;
    private static final int LOADER_SEARCH = 3110;
    private static final int LOADER_SEARCH_ONLINE = 3111;
    /**
     * Loaded from the per-user preference in initView and toggled by imgLocalSearch. It decides
     * which loader a search uses, which loader an edit or cancel destroys, and whether remote
     * replies are ignored.
     */
    private boolean localSearch = false; //是否搜尋本地

    private String blockCharacterSet = "~!@#$%^&*()_+-=|/?><";
    /**
     * Applied as an InputFilter.LengthFilter, so the box never holds more than 20 characters,
     * including text set from code.
     */
    private int maxLength = 20;

    /**
     * Returning "" drops the inserted text and returning null keeps it. The check asks whether the
     * whole inserted chunk occurs as a contiguous run inside blockCharacterSet. Typing "@" is
     * dropped, pasting "#$" is dropped because it appears in that order, and "a@" is kept. A
     * deletion has an empty source, which is contained in any string, so "" is returned and the
     * deletion goes ahead unchanged.
     */
    private final InputFilter filter = (source, start, end, dest, dstart, dend) -> {
        if (source == null) return null;
        if (blockCharacterSet.contains("" + String.valueOf(source)))
            return "";
        return null;
    };

    /**
     * Id of the outstanding remote search, taken from System.currentTimeMillis in processSearch. 0
     * means none is pending or it was abandoned. onCreateLoader reads it for LOADER_SEARCH_ONLINE,
     * and onNotifyRequestEventGetSearchResult compares replies against it.
     */
    private long searchId = 0;

    /**
     * Static and public. It is set to the keyword after a search that returns at least one row,
     * and cleared by the clear button.
     */
    public static String recSearchWord;

    /**
     * Shown only after the update button starts a book-list sync; updateSearch dismisses it.
     */
    ProgressDialog mLoadingDialog;

    public static final String EXTRAS_KEYWORD_STRING = "SearchKeyword";
    /**
     * Comes from the arguments or from setSearchKeyword. When non-null at view creation it
     * triggers an automatic search. ll_chatbot also forwards it unchanged.
     */
    public String mSearchKeyword;

    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onGetSearchBookEvent(SearchBookEvent e) {
            SearchFragmentV5.this.onGetSearchBookEvent(e);
        }

        @Subscribe
        public void onNotifyRequestEventGetSearchResult(RequestEventGetSearchResult requestEventGetSearchResult) {
            SearchFragmentV5.this.onNotifyRequestEventGetSearchResult(requestEventGetSearchResult);
        }

        @Subscribe
        public void onNotifyGetRecommendKeyword(RequestEventGetRecommendKeyword event) {
            SearchFragmentV5.this.onNotifyGetRecommendKeyword(event);
        }
    };

    /**
     * Arguments are attached only for a non-null, non-empty keyword. With null or "" the fragment
     * has no arguments, mSearchKeyword stays null, and the screen fades in without searching.
     */
    public static SearchFragmentV5 newInstance(String search_keyword) {
        SearchFragmentV5 searchFragment = new SearchFragmentV5();
        Bundle arguments = new Bundle();
        if (search_keyword != null && !search_keyword.isEmpty()) {
            arguments.putString(KEY_KEYWORD, search_keyword);
            searchFragment.setArguments(arguments);
        }
        return searchFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Runs after any earlier setSearchKeyword call, so when arguments exist their keyword
            // replaces the one set directly.
            mSearchKeyword = arguments.getString(KEY_KEYWORD, "");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Pairs with the unregister in onDetach, so events are delivered only while the fragment
        // is attached.
        BusProvider.getInstance().register(mEventBusHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_search_v5, container, false);
        searchPrcDlg = new ProgressDialog(getActivity());
        mHandler = new HandlerRef(this);
        ga_category = requireActivity().getString(R.string.category_search);
        ga_action_input = requireActivity().getString(R.string.action_userinput);
        ga_action_keyword = requireActivity().getString(R.string.action_keyword);
        // Turns refresh off through MainActivityV5's static setter while this screen is shown, and
        // only when the host is that activity.
        if (getActivity() != null && getActivity() instanceof MainActivityV5) {
            MainActivityV5 activity = (MainActivityV5) getActivity();
            MainActivityV5.setRefreshEnable(false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tied to the view lifecycle owner, so the callback is removed with the view. While the
        // view exists, back removes this fragment instead of running the host's default back
        // handling.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                exitSearch();
            }
        });

        layoutSearchBack = view.findViewById(R.id.layoutSearchBack);

        initView(view);

        // Recommended keywords are fetched only when the local table is empty. A successful fetch
        // reaches onNotifyGetRecommendKeyword, which restarts the keyword loader to redraw the
        // cloud.
        if (BookDBManager.getInst().getRecommendKeywordCount() == 0) {
            SyncDataLogic.getInstance().syncSearchKeywords(SystemManager.getInstance().getCurrentUser());
        }

        EditText searchKeyword = view.findViewById(R.id.search_keyword);
        // The filters are installed before setText, so a keyword from the arguments is also
        // filtered and cut to 20 characters.
        searchKeyword.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(maxLength)});
        if (mSearchKeyword != null) {
            searchKeyword.setText(mSearchKeyword);
        }
        // An incoming keyword searches right away, 500 ms later through triggerSearch, and skips
        // the fade-in.
        if (mSearchKeyword != null) {
            triggerSearch();
            return;
        }

        // A 600 ms fade-in of the whole view. onAnimationEnd checks mSearchKeyword again, so a
        // keyword given through setSearchKeyword during the fade still starts a search.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mSearchKeyword != null) {
                    triggerSearch();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        anim.setDuration(600);
        requireView().startAnimation(anim);
    }

    private void initView(View view) {
        layoutSearchBack.setVisibility(View.VISIBLE);
        view.findViewById(R.id.search).setOnClickListener(this);
        view.findViewById(R.id.search).setVisibility(View.VISIBLE);
        // The search button stays disabled until the text watcher sees a character other than a
        // space.
        view.findViewById(R.id.search).setEnabled(false);
        // onTouch always returns true, so touches on the root are consumed here and do not pass
        // through to views behind the fragment.
        view.setOnTouchListener(this);
        view.findViewById(R.id.search_clear).setOnClickListener(this);
        searchView = view.findViewById(R.id.search_keyword);

        swithResultView(RESULT_TYPE.KEYWORD);
        searchView.requestFocus();
        backContainer = view.findViewById(R.id.backContainer);
        imgBack = view.findViewById(R.id.imgBack);
        // The back controls are shown only when SystemManager reports isASUS_CZ1000, and they
        // finish the whole activity rather than removing the fragment the way exitSearch does.
        if (SystemManager.getInstance().isASUS_CZ1000()) {
            backContainer.setVisibility(View.VISIBLE);
            backContainer.setOnClickListener(v -> {
                if (getActivity() != null)
                    getActivity().finish();
            });
            imgBack.setOnClickListener(v -> {
                if (getActivity() != null)
                    getActivity().finish();
            });
        }

        updateMsgBar = view.findViewById(R.id.update_msg_bar);
        update = view.findViewById(R.id.update);
        update.setOnClickListener(this);

        searchView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Any edit abandons the running search of the current mode. In online mode
                // searchId is reset so a late reply is treated as cancelled.
                if (localSearch) { //本機搜尋
                    LoaderManager.getInstance(SearchFragmentV5.this).destroyLoader(LOADER_SEARCH);
                } else {
                    LoaderManager.getInstance(SearchFragmentV5.this).destroyLoader(LOADER_SEARCH_ONLINE);
                    searchId = 0;
                }

                // Only ASCII spaces are stripped. "   " disables the button, while "a b" enables
                // it.
                String keyword = s.toString().replaceAll(" ", "");
                if (s.length() > 0 && !keyword.isEmpty()) {
                    view.findViewById(R.id.search).setEnabled(true);
                } else {
                    view.findViewById(R.id.search).setEnabled(false);
                }
            }

            public void afterTextChanged(Editable s) {
                // Emptying the box returns to the keyword cloud even if results were shown.
                if (s.toString().isEmpty()) {
                    swithResultView(RESULT_TYPE.KEYWORD);
                }
            }
        });
        searchView.setOnEditorActionListener(this);

        lvBookList = view.findViewById(R.id.search_result);
        lvBookList.setOnScrollListener(this);
        // 1px header view
        View mHeaderView = new View(lvBookList.getContext());
        AbsListView.LayoutParams param = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        mHeaderView.setLayoutParams(param);
        // The header takes list position 0, so adapter rows start at position 1, and
        // setSelection(0) in processSearch scrolls to the very top.
        lvBookList.addHeaderView(mHeaderView);

        // The adapter starts with no cursor. The search loaders swap cursors in, and onLoaderReset
        // and the local-search toggle swap null back in.
        listAdapter = new SearchResultListAdapter(view.getContext(), null, R.layout.item_search_result_list_v5, BookLogic.BookSelfType.Search, this);
        listAdapter.setOnAdapterAction(this);
        lvBookList.setAdapter(listAdapter);

        view.findViewById(R.id.search_empty_hami).setOnClickListener(this);
        // initLoader reuses an existing loader with the same id if the LoaderManager still holds
        // one, so the cloud can be redrawn without a new query.
        initLoader();

        imgHamiko = view.findViewById(R.id.imgHamiko);
        imgHamiko2 = view.findViewById(R.id.imgHamiko2);
        txHamiko = view.findViewById(R.id.txHamiko);
        txHamiko2 = view.findViewById(R.id.txHamiko2);

        String username = SystemManager.getInstance().getCurrentUser();
        String imgurl = UserPreferencesManager.getInstance().getPrefHamikoIcon(username);
        String title = UserPreferencesManager.getInstance().getPrefHamikoTitle(username);

        // Both images load the same per-user icon URL with memory and disk caching skipped, so
        // each view creation fetches it again. A null or failed load shows profile_default, and an
        // empty URL leaves the layout's drawable untouched.
        if (imgurl != null && !imgurl.isEmpty()) {
            Glide.with(requireActivity())
                    .load(imgurl)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .fallback(R.drawable.profile_default)
                    .error(R.drawable.profile_default)
                    .into(imgHamiko);
            Glide.with(requireActivity())
                    .load(imgurl)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .fallback(R.drawable.profile_default)
                    .error(R.drawable.profile_default)
                    .into(imgHamiko2);

        }
        // The label is "問" followed by the stored title, or by "hamiko" when no title is stored,
        // for example "問hamiko".
        StringBuilder sb = new StringBuilder();
        sb.append("問");
        if (title != null) {
            sb.append(title);
        } else {
            sb.append("hamiko");
        }
        txHamiko.setText(sb);
        txHamiko2.setText(sb);
        tvMoreKeyword = view.findViewById(R.id.tv_mote_keyword);
        rlMoreResult2 = view.findViewById(R.id.rl_mote_result2);
        rlChatbot = view.findViewById(R.id.ll_chatbot);
        rlChatbot2 = view.findViewById(R.id.ll_chatbot2);
        rlChatbot.setOnClickListener(this);
        rlChatbot2.setOnClickListener(this);
        // When the per-user chatbot preference is off, the keyword link, the first chatbot entry
        // and the second result area are hidden.
        if (!UserPreferencesManager.getInstance().getPrefChatBotActivate(username)) {
            tvMoreKeyword.setVisibility(View.GONE);
            rlChatbot.setVisibility(View.GONE);
            rlMoreResult2.setVisibility(View.GONE);
        }

        imgLocalSearch = view.findViewById(R.id.imgLocalSearch);
        localSearch = UserPreferencesManager.getInstance().isPrefSearchLocalOnly(username);
        imgLocalSearch.setImageResource(localSearch ? R.drawable.ic_check_box_24px : R.drawable.ic_uncheck_box_24px);

        String hint = getString(localSearch ? R.string.search_hint_search_local : R.string.search_hint_search_cloud);
        SpannableString ss = new SpannableString(hint);
        // AbsoluteSizeSpan with dip=true fixes the hint at 14dp whatever the box's text size is.
        // The same hint is rebuilt whenever the mode toggles.
        ss.setSpan(new AbsoluteSizeSpan(14, true), 0, hint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        searchView.setHint(ss);

        // The mode is flipped first, then the loader for the new mode is destroyed. searchId is
        // reset when the new mode is online, the list is emptied, and the choice is saved per user
        // before the icon and hint are updated.
        imgLocalSearch.setOnClickListener(view1 -> {
            localSearch = !localSearch;
            if (localSearch) { //本機搜尋
                LoaderManager.getInstance(SearchFragmentV5.this).destroyLoader(LOADER_SEARCH);
            } else {
                LoaderManager.getInstance(SearchFragmentV5.this).destroyLoader(LOADER_SEARCH_ONLINE);
                searchId = 0;
            }
            if (listAdapter != null) {
                listAdapter.swapCursor(null);
            }
            UserPreferencesManager.getInstance().setPrefSearchLocalOnly(username, localSearch);
            imgLocalSearch.setImageResource(localSearch ? R.drawable.ic_check_box_24px : R.drawable.ic_uncheck_box_24px);

            String hint2 = getString(localSearch ? R.string.search_hint_search_local : R.string.search_hint_search_cloud);
            SpannableString ss2 = new SpannableString(hint2);
            ss2.setSpan(new AbsoluteSizeSpan(14, true), 0, hint2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            searchView.setHint(ss2);
        });

    }

    private void initLoader() {
        // Creates the keyword loader or reconnects to an existing one, keeping its last data.
        LoaderManager.getInstance(this).initLoader(LOADER_KEYWORD, null, this);
    }

    private void restartLoader() {
        // Discards the keyword loader's data and queries again; onNotifyGetRecommendKeyword uses
        // this after a keyword sync.
        LoaderManager.getInstance(this).restartLoader(LOADER_KEYWORD, null, this);
    }

    /**
     * After 500 ms the search button is clicked programmatically, which runs onClick and then
     * processSearch. The weak reference and null-view checks turn the click into a no-op if the
     * fragment or its view has gone meanwhile.
     */
    private void triggerSearch() {
        mHandler.postDelayed(() -> {
            if (mHandler.fragmentWeakRef.get() == null) {
                return;
            }
            View fragmentView = mHandler.fragmentWeakRef.get().getView();
            if (fragmentView != null) {
                View view = fragmentView.findViewById(R.id.search);
                if (view != null) {
                    view.performClick();
                }
            }
        }, 500);
    }

    /**
     * Bus events are moved onto mHandler's thread before touching views. A keyword event switches
     * to the cloud, writes the keyword into the box and clicks search; a null event or keyword
     * does nothing.
     */
    public void onGetSearchBookEvent(final SearchBookEvent event) {
        mHandler.post(() -> {
            if (mHandler.fragmentWeakRef.get() != null) {
                String keyword = null;
                if (event != null) {
                    keyword = event.getSearchKeyword();
                    if (keyword != null) {
                        swithResultView(RESULT_TYPE.KEYWORD);
                        EditText et = mHandler.fragmentWeakRef.get().requireView().findViewById(R.id.search_keyword);
                        et.setText(keyword);
                        View v1 = mHandler.fragmentWeakRef.get().requireView().findViewById(R.id.search);
                        v1.performClick();
                    }
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        // These locals shadow the fields of the same names and are used only for the chatbot log
        // events. The search log event uses this.ga_category explicitly.
        final String ga_category = getString(R.string.category_hamiko);
        final String ga_action = getString(R.string.action_open);
        final String ga_label = getString(R.string.label_hamiko_search);
        if (v.getId() == R.id.search) {
            keyboardCancel();
            EditText searchKeyword = requireView().findViewById(R.id.search_keyword);
            // Length counts spaces, so "  " still reaches processSearch, which then returns on the
            // trimmed-empty check.
            if (searchKeyword.getText().length() > 0) {
                processSearch();
                HBApplication.setFirebaseLogEvent(this.ga_category, ga_action_input, mSearchTxt, "");

                // The keyword log is written on a new thread, with false marking typed input as
                // opposed to a cloud tap.
                new Thread(() -> {
                    String keyword = searchKeyword.getText().toString();
                    BookLogManager.getInstance().saveSearchKeywordLog(keyword, false);
                }).start();
            } else {
                swithResultView(RESULT_TYPE.KEYWORD);
            }
        } else if (v.getId() == R.id.search_clear) {
            EditText searchKeyword = requireView().findViewById(R.id.search_keyword);
            searchKeyword.setText("");
            // Clearing the text also triggers the watcher, which destroys the loader. The explicit
            // destroy and the reset of recSearchWord below repeat that work for the button path.
            recSearchWord = "";
            if (localSearch) { //本機搜尋
                LoaderManager.getInstance(SearchFragmentV5.this).destroyLoader(LOADER_SEARCH);
            } else {
                LoaderManager.getInstance(SearchFragmentV5.this).destroyLoader(LOADER_SEARCH_ONLINE);
                searchId = 0;
            }

        } else if (v.getId() == R.id.search_empty_hami) {
            // Opens the store's own search for the last keyword, only when a network is available.
            if (SystemManager.checkNetWorkState(getActivity())) {
                SystemManager.getInstance().gotoSearchOnBookStore(getActivity(), mSearchTxt);
            }
        } else if (v.getId() == R.id.update) {
            // 立即更新
            setUpdateBookListMsgBarOn(false);
            // The loading dialog is shown only when the sync call reports it started, and
            // updateSearch closes it when called.
            if (SyncDataLogic.getInstance().syncBookList(getActivity(), true)) {
                mLoadingDialog = new ProgressDialog(getActivity());
                mLoadingDialog.setCancelable(true);
                mLoadingDialog.setMessage("書單更新中,請稍候");
                mLoadingDialog.show();
            }
        } else if (v.getId() == R.id.ll_chatbot) {
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
            // The first chatbot entry forwards mSearchKeyword, which may be null. The second
            // forwards whatever is in the box. Both require login, a network and a MainActivityV5
            // host, and a guest gets the login dialog instead.
            if (PersonalLogic.getInstance().isLogin()) {
                if (SystemManager.checkNetWorkState(requireActivity())) {
                    if (requireActivity() instanceof MainActivityV5) {
                        BusProvider.getInstance().post(new NotifyOpenHamikoFromMainEvent(mSearchKeyword));
                    }
                }
            } else {
                showGuideLoginDialog();
            }
        } else if (v.getId() == R.id.ll_chatbot2) {
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
            if (PersonalLogic.getInstance().isLogin()) {
                if (SystemManager.checkNetWorkState(requireActivity())) {
                    if (requireActivity() instanceof MainActivityV5) {
                        String keyword = "";
                        if (searchView != null) {
                            keyword = searchView.getText().toString();
                        }
                        BusProvider.getInstance().post(new NotifyOpenHamikoFromMainEvent(keyword));
                    }
                }
            } else {
                showGuideLoginDialog();
            }
        }
    }

    /**
     * Closes the sync dialog and, when the box has text, repeats the search through triggerSearch.
     */
    public void updateSearch() {
        // update book list finish!
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }

        EditText searchKeyword = requireView().findViewById(R.id.search_keyword);
        if (searchKeyword.getText().length() > 0) {
            triggerSearch();
        }
    }

    /**
     * Animates only on an actual change of visibility, so calling with the current state does
     * nothing.
     */
    @Deprecated
    private void setUpdateBookListMsgBarOn(boolean isOn) {
        // off
        if (!isOn && updateMsgBar.getVisibility() == View.VISIBLE) {
            Animation alphaAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.main_bottom_out);
            updateMsgBar.startAnimation(alphaAnim);
            updateMsgBar.setVisibility(View.GONE);
        }

        // on
        if (isOn && updateMsgBar.getVisibility() != View.VISIBLE) {
            Animation alphaAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.main_bottom_in);
            updateMsgBar.startAnimation(alphaAnim);
            updateMsgBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when the input was handled as a debug command, which makes processSearch skip
     * the remote request; the local search still runs. It reads the box text directly, untrimmed.
     */
    private boolean processDebugSetting() {
        boolean isProcessDebugSetting = false;
        EditText etKeyword = requireView().findViewById(R.id.search_keyword);
        String keywords = etKeyword.getText().toString();

        if (keywords.contains(DEBUG_SEPERATOR)) {
            String[] Data = keywords.split(DEBUG_SEPERATOR);
            // Exactly two parts are needed. "a:b:c" gives three, and "print log:" gives one
            // because split drops trailing empty strings, so both fall through as unhandled.
            if (Data.length == 2) {
                // Trimming allows "print log : true"; the space inside the key "print log" is kept
                // and must match.
                String key = Data[0].trim();
                String value = Data[1].trim();

                switch (key) {
                    case FAKE_PUSH:
                        // The count defaults to 10 when the value does not parse: "fakepushdata:3"
                        // inserts 3 rows and "fakepushdata:x" inserts 10. The loop index is
                        // appended to each id and title, so rows differ.
                        int pushCount = 10;
                        try {
                            pushCount = Integer.parseInt(value);
                        } catch (Exception e) {
                            // keep the default count
                        }
                        HamiDatabase database = BookDB4.getDatabase(requireActivity().getApplicationContext());
                        for (int i = 0; i < pushCount; i++) {
                            String data =
                                    "INSERT INTO PushItem " +
                                            "(content, data, isVisible, isread, isreceived, pushId, push_time, receive_time, title, type, userId) " +
                                            "VALUES ('KollectBook test " + i + "', 'http://www.google.com.tw', 1, 0, 1, 'p502" + i + "', '1386744060', strftime('%s','now'), '假資料 " + i + "', 'url', 'guest')";

                            LogUtil.i("Fake push item : " + data);
                            database.getWritableDatabase().execSQL(data);
                        }
                        // The rows are written straight through SQL, so observers of URI_PushItem
                        // are told explicitly to reload.
                        requireActivity().getContentResolver().notifyChange(BookDBProvider.URI_PushItem, null);
                        Toast.makeText(getActivity(), "FAKE_PUSH", Toast.LENGTH_LONG).show();
                        isProcessDebugSetting = true;
                        break;
                    case DUMP_DB:
                        // Boolean.parseBoolean is true only for "true", in any case. Any other
                        // value copies nothing and leaves the command unhandled.
                        boolean isDumpDBOn = Boolean.parseBoolean(value);
                        if (isDumpDBOn) {
                            FileUtil.copyFile(BookManager.getInstance().getDBPath(), BookManager.getInstance().getDumpPath());
                            Toast.makeText(getActivity(), DUMP_DB + ": " + isDumpDBOn, Toast.LENGTH_LONG).show();
                            isProcessDebugSetting = true;
                        } else {
                            isProcessDebugSetting = false;
                        }
                        break;
                    case PRINT_LOG:
                        // Unlike DUMP_DB, any value is accepted, and a value other than "true"
                        // turns logging off. The flag is also persisted as "debug" in the
                        // DEBUG_MODE preferences.
                        boolean isLogOn = Boolean.parseBoolean(value);

                        BuildFlag.openLog = isLogOn;
                        SystemManager.DBG_MSG = isLogOn;
                        HBApplication.getAppContext().
                                getSharedPreferences("DEBUG_MODE", Context.MODE_PRIVATE)
                                .edit().putBoolean("debug", isLogOn).apply();

                        Toast.makeText(getActivity(), PRINT_LOG + ": " + isLogOn, Toast.LENGTH_LONG)
                                .show();

                        isProcessDebugSetting = true;
                        break;
                    case CP_READER:
                        boolean isEnable = Boolean.parseBoolean(value);
                        // Sets the runtime flag and persists it as "CP_READER" in the same
                        // DEBUG_MODE preferences.
                        BuildFlag.OPEN_CP_READER = isEnable;
                        HBApplication.getAppContext().
                                getSharedPreferences("DEBUG_MODE", Context.MODE_PRIVATE)
                                .edit().putBoolean("CP_READER", isEnable).apply();
                        Toast.makeText(getActivity(), "CP Reader: " + isEnable, Toast.LENGTH_LONG)
                                .show();

                        isProcessDebugSetting = true;
                        break;
                    // The value can be "now", "reset" or a whole number of days to backdate the
                    // stored score time.
                    case SET_SCORE_DAY:
                        if (value.equals("now")) {
                            long MilSecond = System.currentTimeMillis();
                            UserPreferencesManager.getInstance().setAppStoreScoreSaveTime(MilSecond);
                            Toast.makeText(getActivity(), "App Store Score set to now", Toast.LENGTH_LONG).show();
                            isProcessDebugSetting = true;
                        } else if (value.equals("reset")) {
                            UserPreferencesManager.getInstance().setAppStoreScoreSaveTime(0);
                            UserPreferencesManager.getInstance().setAppStoreScoreFirstIsScored(false);
                            UserPreferencesManager.getInstance().setAppStoreScoreLastIsScored(false);
                            Toast.makeText(getActivity(), "App Store Score is Reset", Toast.LENGTH_LONG).show();
                            isProcessDebugSetting = true;
                        } else {
                            try {
                                int day = Integer.parseInt(value);
                                // 86,400,000 fits in an int, and multiplying by the int day
                                // promotes to long. For "setscoreday:3" the time stored is now
                                // minus 259,200,000 ms.
                                long DayOfMilSecond = (1000 * 60 * 60 * 24);
                                long nowDateTime = System.currentTimeMillis();
                                long DesiredDateTime = nowDateTime - (day * DayOfMilSecond);
                                UserPreferencesManager.getInstance().setAppStoreScoreSaveTime(DesiredDateTime);
                                Toast.makeText(getActivity(), "App Store Score 設定至距今" + value + " 天前 成功", Toast.LENGTH_LONG).show();
                                isProcessDebugSetting = true;
                            } catch (Exception ex) {
                                Toast.makeText(getActivity(), "App Store Score 設定至距今" + value + " 天前 失敗", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    default:
                        isProcessDebugSetting = false;
                        break;
                }
            }
        } else {
            // The plain commands must equal the whole untrimmed input, case-sensitively. A
            // trailing space makes the input an ordinary search.
            if (AR_LOCAL_FILE_ON.equals(keywords)) {
                UserPreferencesManager.getInstance().setReadARLocalFile(true);
                Toast.makeText(getActivity(), "Read AR Local File On", Toast.LENGTH_LONG).show();
                isProcessDebugSetting = true;
            } else if (AR_LOCAL_FILE_OFF.equals(keywords)) {
                UserPreferencesManager.getInstance().setReadARLocalFile(false);
                Toast.makeText(getActivity(), "Read AR Local File Off", Toast.LENGTH_LONG).show();
                isProcessDebugSetting = true;
            } else if (HTTPS_OFF.equals(keywords)) {
                FeedApiURL.setHttps(false);
                Toast.makeText(getActivity(), "HTTPS Off", Toast.LENGTH_LONG).show();
                isProcessDebugSetting = true;
            } else if (HTTPS_ON.equals(keywords)) {
                FeedApiURL.setHttps(true);
                Toast.makeText(getActivity(), "HTTPS On", Toast.LENGTH_LONG).show();
                isProcessDebugSetting = true;
            } else if (TEST_OFF.equals(keywords)) {
                FeedApiURL.setTest(false);
                Toast.makeText(getActivity(), "Test Server Off", Toast.LENGTH_LONG).show();
                isProcessDebugSetting = true;
            } else if (TEST_ON.equals(keywords)) {
                FeedApiURL.setTest(true);
                Toast.makeText(getActivity(), "Test Server On", Toast.LENGTH_LONG).show();
                isProcessDebugSetting = true;
            } else if (STAGE_OFF.equals(keywords)) {
                FeedApiURL.setStage(false);
                Toast.makeText(getActivity(), "Stage Server Off", Toast.LENGTH_LONG).show();
                isProcessDebugSetting = true;
            } else if (STAGE_ON.equals(keywords)) {
                FeedApiURL.setStage(true);
                Toast.makeText(getActivity(), "Stage Server On", Toast.LENGTH_LONG).show();
                isProcessDebugSetting = true;
            } else if (TEST.equals(keywords)) {
                Toast.makeText(getActivity(), "Test Server : " + FeedApiURL.isTest(), Toast.LENGTH_LONG).show();
                isProcessDebugSetting = true;
            } else if (GET_PUSH_LIST.equals(keywords)) {
                // Each use flips the message flag before starting the push sync, so two uses in a
                // row leave it as before.
                BuildFlag.OPEN_SYNC_PUSH_LIST_MSG = !BuildFlag.OPEN_SYNC_PUSH_LIST_MSG;

                SyncDataLogic.getInstance().syncPushlist(false);
                Toast.makeText(getActivity(), "Start sync push data notify = " +
                        (BuildFlag.OPEN_SYNC_PUSH_LIST_MSG ? "on" : "off"), Toast.LENGTH_LONG).show();
                LogUtil.i("Start sync push data");
                isProcessDebugSetting = true;
            } else if (SET_OLD_LOGIN_ON.equals(keywords)) {
                BookLogic.getInstance().setOldLogin(true);

                Toast.makeText(getActivity(), "start old login on", Toast.LENGTH_LONG).show();
                isProcessDebugSetting = true;
            } else if (SET_OLD_LOGIN_OFF.equals(keywords)) {
                BookLogic.getInstance().setOldLogin(false);

                Toast.makeText(getActivity(), "start old login off", Toast.LENGTH_LONG).show();
                isProcessDebugSetting = true;
            } else if (PRINT_SYNC_MSG.equals(keywords)) {
                BuildFlag.OPEN_PRINT_SYNC_BOOK_LIST_MSG = true;

                Toast.makeText(getActivity(), PRINT_SYNC_MSG, Toast.LENGTH_LONG).show();
                isProcessDebugSetting = true;
            } else if (SET_NEW_PDF_READER_ON.equals(keywords)) {
                // This command only shows a message and changes no flag, while the off command
                // below does clear one.
                Toast.makeText(getActivity(), "pdftron reader on not support", Toast.LENGTH_LONG).show();
                isProcessDebugSetting = true;
            } else if (SET_NEW_PDF_READER_OFF.equals(keywords)) {
                BuildFlag.OPEN_NEW_PDF_READER = false;
                Toast.makeText(getActivity(), "pdftron reader off", Toast.LENGTH_LONG).show();
                isProcessDebugSetting = true;
            } else if (SHOW_RELEASE_ID_INFO.equals(keywords)) {
                String info = "Bug id=" + getString(R.string.bugsense_key)
                        + ", GA=" + getString(R.string.ga_trackingId_display);
                Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
                isProcessDebugSetting = true;
            } else if (CLEAR_USER_ARTICLE_CATEGORY.equals(keywords)) {
                UserPreferencesManager.getInstance().setSelectedArticleCategory(new ArrayList<>());
                Toast.makeText(getActivity(), "清除輯選分類", Toast.LENGTH_LONG).show();
                isProcessDebugSetting = true;
            } else if (CLEAR_FREE_READ.equals(keywords)) {
                UserPreferencesManager.getInstance().clearArticleFreeRead();
                Toast.makeText(getActivity(), "清除輯選試閱", Toast.LENGTH_LONG).show();
                isProcessDebugSetting = true;
            } else if (DUMP_BOOK_LIST_DB.equals(keywords)) {
                // Clears the preload URL data first, then copies the database to a dump file named
                // "db_" plus the last-update value and the book-list version.
                BookDBManager.getInst().clearDBForPreloadBookListUrl();

                String dbVer = PersonalLogic.getInstance().getLastUpdate(SystemManager.getInstance().getCurrentUser());
                String bookListVer = UserPreferencesManager.getInstance().getLastBookListVersion(UserPreferencesManager.getInstance().getAccount());
                String targetFilePath = BookManager.getInstance().getDumpBookListPath("db_" + dbVer + "_" + bookListVer);
                FileUtil.copyFile(BookManager.getInstance().getDBPath(), targetFilePath);

                Toast.makeText(getActivity(), "dump book list db", Toast.LENGTH_LONG).show();
                isProcessDebugSetting = true;
            } else if (AUTO_COPY_FILE.equals(keywords)) {
                BuildFlag.IS_AUTO_COPY_FILE = true;
                Toast.makeText(getActivity(), "Show you the file!", Toast.LENGTH_LONG).show();
                isProcessDebugSetting = true;
            } else if (AR_CP_READER.equals(keywords)) {
                // Marked as handled before any token check, so even without tokens the remote
                // search is skipped.
                isProcessDebugSetting = true;
                UserPreferencesManager.MissionToken missionAuthToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                if (missionAuthToken != null) {
                    String x_AUTH_TOKEN = missionAuthToken.getX_AUTH_TOKEN();
                    String x_CSRF_TOKEN = missionAuthToken.getX_CSRF_TOKEN();
                    if (x_AUTH_TOKEN != null && !x_AUTH_TOKEN.isEmpty()) {
                        if (x_CSRF_TOKEN != null && !x_CSRF_TOKEN.isEmpty()) {
                            String url = "hamiar://ar_type_06/" + x_AUTH_TOKEN + "/";
                            // The URI carries the auth and CSRF tokens as path segments. If
                            // starting the activity throws, for example when no app handles the
                            // scheme, the store page of a fixed package is opened instead.
                            Uri uri = Uri.parse(url + x_CSRF_TOKEN);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                if (getActivity() != null) {
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                String debugAR = "com.weldevan.arViewer";
                                SystemManager.getInstance().findAppInPlayStore(getActivity(), debugAR);
                            }
                        }
                    }
                }
            } else if (SCREEN_CAPTURE_OFF.equals(keywords)) {
                // Stores the screen-capture preference, off here and on in the next branch.
                UserPreferencesManager.getInstance().setPrefScreenCaptureFunOnOff(false);
                Toast.makeText(getActivity(), "禁止螢幕被截圖側錄", Toast.LENGTH_LONG).show();
                isProcessDebugSetting = true;
            } else if (SCREEN_CAPTURE_ON.equals(keywords)) {
                UserPreferencesManager.getInstance().setPrefScreenCaptureFunOnOff(true);
                Toast.makeText(getActivity(), "允許螢幕被截圖側錄", Toast.LENGTH_LONG).show();
                isProcessDebugSetting = true;
            }
        }

        return isProcessDebugSetting;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String keyword;
        Loader<Cursor> loader = null;

        String username = SystemManager.getInstance().getCurrentUser();
        switch (id) {
            case LOADER_KEYWORD:
                LogUtil.v(TAG, "onCreateLoader LOADER_KEYWORD");
                loader = BookShelfLogic.getInstance().getRecommendKeyword();
                break;
            case LOADER_SEARCH:
                LogUtil.v(TAG, "onCreateLoader LOADER_SEARCH");
                keyword = args.getString(KEY_KEYWORD);
                loader = BookShelfLogic.getInstance().getSearchKeyword(keyword);
                break;
            case LOADER_SEARCH_ONLINE:
                LogUtil.v(TAG, "onCreateLoader LOADER_SEARCH_ONLINE");
                loader = BookShelfLogic.getInstance().getWebSearchResult(searchId);
                break;
        }
        // An id other than the three leaves loader null, and requireNonNull then throws
        // NullPointerException.
        return Objects.requireNonNull(loader);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        switch (loader.getId()) {
            case LOADER_KEYWORD: {
                if (cursor != null) {
                    LogUtil.v(TAG, "onLoadFinished LOADER_KEYWORD" + " count:" + cursor.getCount());

                    // The cloud is rebuilt from scratch on each delivery, so repeated deliveries
                    // do not duplicate tags.
                    FlowLayout flKeyword = requireView().findViewById(R.id.search_fl);
                    flKeyword.removeAllViews();

                    int KEYWORD_IDX = cursor.getColumnIndex("keyword");
                    // One listener serves every tag. It copies the tag text into the box, logs it
                    // with true as a recommended keyword, and searches.
                    View.OnClickListener c = v -> {
                        String txt = ((TextView) v).getText().toString();
                        EditText et = requireView().findViewById(R.id.search_keyword);
                        et.setText(txt);

                        BookLogManager.getInstance().saveSearchKeywordLog(txt, true);

                        processSearch();
                        HBApplication.setFirebaseLogEvent(ga_category, ga_action_keyword, mSearchTxt, "");
                    };

                    // Rewinding to -1 makes the loop start at the first row even if this cursor
                    // was read before, for example when it is delivered again.
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        TextView tv = new TextView(requireView().getContext());
                        tv.setPadding(10, 0, 10, 0);
                        tv.setTextColor(Color.parseColor("#8F8F8F"));
                        String kw = cursor.getString(KEYWORD_IDX);
                        tv.setText(kw);
                        LogUtil.v(TAG, "keyword:" + kw);
                        tv.setTextSize(getRandomTextSize());
                        flKeyword.addView(tv);
                        tv.setOnClickListener(c);
                    }
                }
            }
            break;
            case LOADER_SEARCH:
            case LOADER_SEARCH_ONLINE:
                // Both search loaders close the progress dialog before filling the list.
                if (searchPrcDlg.isShowing()) {
                    searchPrcDlg.dismiss();
                }

                StringBuilder sb = new StringBuilder();
                Formatter fm = new Formatter(sb);

                String tempTitle = getResources().getString(R.string.search_result_count);
                if (cursor != null) {
                    // Highlighting is set before swapping the cursor, so the rows bound by the
                    // swap already use the new keyword. The local flag tells the adapter which
                    // kind of rows it gets.
                    listAdapter.setHighLightKeyWord(mSearchTxt);
                    listAdapter.swapCursor(cursor, localSearch);

                    fm.format(tempTitle, mSearchTxt, cursor.getCount());
                } else {
                    fm.format(tempTitle, mSearchTxt, "0");
                }
                tempTitle = sb.toString();

                TextView searchTitle = requireView().findViewById(R.id.search_title);
                Spannable spanColorGreenQ = new SpannableString(tempTitle);
                // Characters are coloured from offset 3 for the keyword's length. With mSearchTxt
                // "abc" that is offsets 3 to 6, so the formatted string must place the keyword at
                // offset 3 and be at least that long.
                spanColorGreenQ.setSpan(new ForegroundColorSpan(Color.parseColor("#5EAC1E")),
                        3, 3 + mSearchTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                fm.close();

                // A null cursor and a zero-row cursor both show the empty view. Only a non-empty
                // result records recSearchWord.
                if (cursor != null && cursor.getCount() > 0) {
                    swithResultView(RESULT_TYPE.RESULT);
                    searchTitle.setText(spanColorGreenQ);
                    recSearchWord = mSearchTxt;
                } else {
                    swithResultView(RESULT_TYPE.EMPTY);

                    sb = new StringBuilder();
                    fm = new Formatter(sb);
                    String tempEmptyMessage = getResources().getString(R.string.search_empty_message);
                    fm.format(tempEmptyMessage, mSearchTxt);
                    tempEmptyMessage = sb.toString();

                    TextView searchEmptyMessage = requireView().findViewById(R.id.search_empty_message);
                    Spannable spanColorGreenE = new SpannableString(tempEmptyMessage);
                    spanColorGreenE.setSpan(new ForegroundColorSpan(Color.parseColor("#5EAC1E")),
                            3, 3 + mSearchTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    searchEmptyMessage.setText(spanColorGreenE);

                    fm.close();
                }

                break;
        }
    }

    /**
     * Math.random() * 3 lies in [0, 3), so the cast yields 0, 1 or 2 with equal chance, giving a
     * phone size of 6, 8 or 12 dp, or 9, 16 or 26 on a pad.
     */
    private float getRandomTextSize() {
        float RANDOM_NUM = 3f;
        int size = (int) (Math.random() * RANDOM_NUM);
        float fontSize;
        switch (size) {
            case 0:
                fontSize = BookShelfLogic.getInstance().isPad() ? 9 : 6;
                break;

            case 1:
                fontSize = BookShelfLogic.getInstance().isPad() ? 16 : 8;
                break;

            case 2:
                fontSize = BookShelfLogic.getInstance().isPad() ? 26 : 12;
                break;

            default:
                fontSize = BookShelfLogic.getInstance().isPad() ? 18 : 11;
                break;

        }
        // Converts dp to pixels with the display metrics: 8 dp at density 2.0 becomes 16 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize, getResources().getDisplayMetrics());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        switch (loader.getId()) {
            case LOADER_SEARCH:
            case LOADER_SEARCH_ONLINE:
                if (listAdapter != null) {
                    listAdapter.swapCursor(null);
                }
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    // 軟鍵盤搜尋鍵
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME search action is handled and consumed. Other actions return false so the
        // default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String keywordNoSpace = v.getText().toString().replaceAll(" ", "");
            if (v.getText().length() > 0 && !keywordNoSpace.isEmpty()) {
                // Unlike the button path, the keyword is logged on this thread.
                BookLogManager.getInstance().saveSearchKeywordLog(v.getText().toString(), false);
                processSearch();
                HBApplication.setFirebaseLogEvent(ga_category, ga_action_input, mSearchTxt, "");
            } else {
                swithResultView(RESULT_TYPE.KEYWORD);
            }
            return true;
        }

        return false;
    }

    private enum RESULT_TYPE {
        EMPTY, RESULT, KEYWORD
    }

    /**
     * Maps result types to flipper children: 0 is the result list, 1 the keyword cloud and 2 the
     * empty message. Without a view this does nothing.
     */
    private void swithResultView(RESULT_TYPE type) {
        if (getView() != null) {
            ViewFlipper vf = getView().findViewById(R.id.search_flipper);
            switch (type) {
                case EMPTY:
                    vf.setDisplayedChild(2);
                    break;
                case RESULT:
                    vf.setDisplayedChild(0);
                    break;
                case KEYWORD:
                    vf.setDisplayedChild(1);
                    break;
            }
        }
    }

    private void hideKeyboard() {
        KeyboardUtil.hideKeyboard(requireActivity());
    }

    /**
     * Runs one search from the box text. Nothing happens without a view. It returns early on
     * trimmed-empty input or on input equal to the title text read below, and otherwise shows the
     * cancelable progress dialog, schedules the local loader in local mode, and sends a remote
     * request unless a debug command was handled.
     */
    private void processSearch() {
        if (getView() != null) {
            lvBookList = getView().findViewById(R.id.search_result);
            // Gives the list focus and scrolls it to the top, so a new result does not open
            // mid-list.
            lvBookList.requestFocusFromTouch();
            lvBookList.setSelection(0);

            boolean isValidDebugInput = false;
            EditText et = getView().findViewById(R.id.search_keyword);
            TextView searchTitle = getView().findViewById(R.id.search_title);
            // The title text currently shown is taken as the previous search for the duplicate
            // check below.
            mSearchTxt = searchTitle.getText().toString();

            // Debug commands are examined before the empty check, so a command runs even though
            // the later steps may still treat its text as a search.
            if (SettingFragmentV5.DEBUG_MODE_OPEN)
                isValidDebugInput = processDebugSetting();

            hideKeyboard();

            String input = et.getText().toString();
            // 重複搜尋, 先不處理
            if (input.trim().isEmpty() || mSearchTxt.equals(input)) {
                return;
            }

            // The trimmed text is what loaders, the title and logs use from here on.
            mSearchTxt = input.trim();

            searchPrcDlg.setMessage("搜尋中...");
            searchPrcDlg.setCancelable(true);
            searchPrcDlg.show();
            // Cancelling abandons the loader of the current mode; in online mode searchId goes to
            // 0 so the eventual reply lands in the cancelled branch.
            searchPrcDlg.setOnCancelListener(dialog -> {
                Toast.makeText(getActivity(), R.string.search_online_user_cancel, Toast.LENGTH_SHORT).show();

                if (localSearch) {
                    LoaderManager.getInstance(SearchFragmentV5.this).destroyLoader(LOADER_SEARCH);
                } else {
                    LoaderManager.getInstance(SearchFragmentV5.this).destroyLoader(LOADER_SEARCH_ONLINE);
                    searchId = 0;
                }
            });

            et.clearFocus();
            if (localSearch) { //本機搜尋
                // The local query starts after 1000 ms. The checks rerun at that time, so a
                // removed fragment or a switch to online mode in the meantime skips it.
                mHandler.postDelayed(() -> {
                    if (mHandler.fragmentWeakRef == null) return;
                    if (mHandler.fragmentWeakRef.get() == null) return;
                    if (!isAdded()) return;
                    if (localSearch) { //本機搜尋
                        Bundle b = new Bundle();
                        b.putString(KEY_KEYWORD, mSearchTxt);
                        LoaderManager.getInstance(mHandler.fragmentWeakRef.get()).restartLoader(LOADER_SEARCH, b, SearchFragmentV5.this);

                    }
                }, 1000L);
            }

            // The remote request is attempted even in local mode;
            // onNotifyRequestEventGetSearchResult ignores its reply then.
            boolean isRequestSent = false;
            if (!isValidDebugInput) {
                //取得遠端搜尋
                LoaderManager.getInstance(this).destroyLoader(LOADER_SEARCH_ONLINE);
                UserPreferencesManager.MissionToken missionAuthToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                // Without a mission token and a non-empty auth token, no remote request is sent
                // and searchId keeps its old value. In online mode the progress dialog is then
                // closed below.
                if(missionAuthToken != null) {
                    String x_AUTH_TOKEN = missionAuthToken.getX_AUTH_TOKEN();
                    String x_CSRF_TOKEN = missionAuthToken.getX_CSRF_TOKEN();
                    if (x_AUTH_TOKEN != null && !x_AUTH_TOKEN.isEmpty()) {
                        String userId = SystemManager.getInstance().getCurrentUser();
                        // A fresh time-based id per request; only a reply carrying this exact id
                        // loads results.
                        searchId = System.currentTimeMillis();
                        GetBookSearchResultParam searchResult =
                                new GetBookSearchResultParam(userId, mSearchTxt, 1, "" + searchId, x_CSRF_TOKEN, x_AUTH_TOKEN);
                        SyncDataLogic.getInstance().GetBookSearchResult(searchResult);
                        isRequestSent = true;
                    }
                }

            }
            // In online mode with nothing sent, no reply will come, so the dialog is closed now.
            // In local mode the local loader closes it.
            if (!localSearch && !isRequestSent && searchPrcDlg.isShowing()) {
                searchPrcDlg.dismiss();
            }
        }
    }

    /**
     * Three outcomes. A reply whose id equals searchId restarts the online loader. For example,
     * searchId 12345 and reply "12345" load results. A non-empty reply id while searchId is 0
     * means the search was abandoned, so only the dialog closes. Anything else, including a null
     * or empty id or an older non-zero id, closes the dialog and shows the failure toast.
     */
    public void onNotifyRequestEventGetSearchResult(RequestEventGetSearchResult response) {
        if(localSearch){
            return;
        }
        RequestEventGetSearchResult.EventType type = response.type;
        RequestEventGetSearchResult.EventType type1 = RequestEventGetSearchResult.EventType.SUCCESS;
        if(response.searchId != null && response.searchId.equalsIgnoreCase(""+searchId)) {
            // Restarting happens on the handler's thread; onCreateLoader then reads the current
            // searchId.
            mHandler.post(() -> LoaderManager.getInstance(SearchFragmentV5.this).restartLoader(LOADER_SEARCH_ONLINE, null, SearchFragmentV5.this));
        } else if(response.searchId != null && !response.searchId.isEmpty() && searchId==0) {
            //User cancel search;
            mHandler.post(() -> {
                if(searchPrcDlg.isShowing()) searchPrcDlg.dismiss();
            });
        } else {
            //可能沒有資料或者Search Fail
            mHandler.post(() -> {
                if(searchPrcDlg.isShowing()) searchPrcDlg.dismiss();
                Toast.makeText(getActivity(),R.string.search_online_api_fail,Toast.LENGTH_LONG).show();
            });
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this no bus events arrive, so pending bus-driven work stops with detachment.
        BusProvider.getInstance().unregister(mEventBusHandler);
    }

    /**
     * The argument is not read; this exits the same way as back does.
     */
    public synchronized void detachAnimation(boolean animation) {
        exitSearch();
    }

    private void exitSearch() {
        if (getActivity() != null) {
            // No enter animation, right_out on exit. commit is asynchronous, so the fragment is
            // removed on a later frame.
            getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(0, R.anim.right_out).remove(SearchFragmentV5.this).commit();
        }
    }

    @Override
    public boolean enableEditMode() {
        // Results have no edit mode, so the adapter is told editing is off.
        return false;
    }

    @Override
    public void selectedAll(boolean isSelectedAll) {
    }

    @Override
    public void openBookOrInfo(View from, String bookId, AdapterExtraData adapterExtraData) {
        hideKeyboard();
        if (SystemManager.checkNetWorkState(getActivity())) {
            String userId = SystemManager.getInstance().getCurrentUser();
            BookInfo bi = BookLogic.getInstance().getBookInfo(userId, bookId);

            if (bi != null) {
                // Only downloaded books log an open event and set ga_book_opened, which onResume
                // later pairs with a close event.
                boolean isDownLoad = bi.getDownloadState() == BookDBManager.DOWNLOAD_STATE_COMPLETED;
                if (adapterExtraData.is18X && !UserPreferencesManager.getInstance().get18Alert()) {

                    Dialog dialog = new CustomAlertDialogBuilder(
                            getActivity(),
                            R.style.ShelfBookInfoDialog,
                            getString(R.string.kbook_alert) + "\n\n" + getResources().getString(R.string.is_18_alert),
                            getResources().getString(R.string.no_18),
                            getResources().getString(R.string.is_18),
                            new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                                @Override
                                public void onLeftBtnOnClick() {
                                    // Declining stores false, so the dialog appears again next
                                    // time.
                                    UserPreferencesManager.getInstance().is18Alert(false);
                                }

                                @Override
                                public void onRightBtnOnClick() {
                                    // 確定查看18禁
                                    UserPreferencesManager.getInstance().is18Alert(true);
                                    if (isDownLoad) {
                                        ga_action = getString(R.string.action_open);
                                        ga_label = getString(R.string.label_book) + "_" + bookId;
                                        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
                                        ga_book_opened = bookId;
                                    }
                                    BookShelfLogic.getInstance().openBookOrInfo(bookId, getActivity(), BookLogic.BookSelfType.Search, "", "", getString(R.string.category_search));
                                }
                            });
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    if (isDownLoad) {
                        if (PersonalLogic.getInstance().isExperience()) {
                            if (BookDBManager.is18xCategoryOrIsbn(bi.getBook_category()) || BookDBManager.is18xCategoryOrIsbn(bi.getBook_ISBN())) {
                                Toast.makeText(requireContext(), "您所使用的帳號類型，不可閱覽下載此分類", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        ga_action = getString(R.string.action_open);
                        ga_label = getString(R.string.label_book) + "_" + bookId;
                        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
                        ga_book_opened = bookId;
                    }
                    BookShelfLogic.getInstance().openBookOrInfo(bookId, getActivity(), BookLogic.BookSelfType.Search, "", "", getString(R.string.category_search));
                }
            } else {
                Toast.makeText(HBApplication.getAppContext(), "很抱歉~請稍候再試或聯絡客服!", Toast.LENGTH_LONG).show();

                List<String> infoList = new ArrayList<String>();
                infoList.add(bookId);
                //sync book info
                SyncDataLogic.getInstance().getSingleBookV5("getbookonly", infoList);
            }
        }
    }

    @Override
    public void openArticleOrInfo(View from, String feedpath, int pos, AdapterExtraData adapterExtraData) {
        // Articles are not opened from search results; the call is only logged.
        SystemManager.dbgLog(TAG, "openArticleOrInfo");
    }

    @Override
    public void showSeriesBook(View anchor, View popView, View collapseContainer, String bookId, OnBookAction.COVER_TYPE cover_type, final PopupWindow.OnDismissListener listener, boolean isArticleCollect, int articleCount, int book_self_type, AdapterExtraData adapterExtraData) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image loading is paused only during a fling and resumed when scrolling becomes idle
        // after one. A touch scroll ends an earlier fling, so it resumes loading too.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (isFlinged) {
                listAdapter.setBusy(false);
                isFlinged = false;
            }
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            listAdapter.setBusy(true);
            isFlinged = true;
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            if (isFlinged) {
                listAdapter.setBusy(false);
                isFlinged = false;
            }
        }
    }

    /**
     * True between a fling starting and the next idle or touch-scroll state, so only a
     * fling-started pause gets resumed.
     */
    boolean isFlinged = false;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void swipeViewEditBook(String bookId) {
        // not impl
    }

    @Override
    public void swipeViewDeleteBook(String bookId) {
        // not impl

    }

    @Override
    public void swipeViewDeleteArticle(String feedPath, int pos) {
        // not impl

    }

    @Override
    public void swipeViewUnSubscriptionBook(String feedPath) {
        // not impl

    }

    @SuppressWarnings("unused")
    private class SearchExpandAnimation extends Animation {
        private int targetWidth;
        private int startWidth;
        private int endWidth;
        private View animatedView;
        private View rootView;
        private boolean isExpand;

        /**
         * Initialize the animation
         *
         * @param animatedView The layout we want to animate
         * @param duration     The duration of the animation, in ms
         * @param expand       Expand or collapse the layout
         */
        public SearchExpandAnimation(View rootView, int start, View animatedView, int duration, boolean expand) {
            this.rootView = rootView;
            this.animatedView = animatedView;
            this.startWidth = start;

            endWidth = requireActivity().getWindowManager().getDefaultDisplay().getWidth();
            if (expand) {
                targetWidth = getResources().getDimensionPixelSize(R.dimen.search_cancel_btn_width);
                // The field is the opposite of the expand argument, and applyTransformation
                // branches on the field.
                isExpand = false;
            } else {
                targetWidth = getResources().getDimensionPixelSize(R.dimen.search_cancel_btn_width);
                animatedView.setVisibility(View.VISIBLE);
                animatedView.getLayoutParams().width = 0;
                isExpand = true;
            }
            // Phones run at half the requested duration: 300 ms becomes 150 ms.
            setDuration(!SystemManager.getInstance().isPad() ? (duration / 2) : duration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            if (isExpand) {
                ViewGroup.LayoutParams params = animatedView.getLayoutParams();
                // The growing width is proportional to progress: with a 120 px target, 0.25 gives
                // 30 px, and at exactly 1 the target is set so rounding cannot fall short.
                params.width = interpolatedTime == 1 ? targetWidth : (int) (targetWidth * interpolatedTime);
                animatedView.requestLayout();

                ViewGroup.LayoutParams rootParams = rootView.getLayoutParams();
                if (SystemManager.getInstance().isPad()) {
                    rootParams.width = startWidth + (int) ((endWidth - startWidth) * interpolatedTime);
                } else {
                    rootParams.width = startWidth + animatedView.getLayoutParams().width;
                }
                rootView.setLayoutParams(rootParams);

            } else {
                // Shrinking with a 120 px target at 0.25 gives 90 px; at exactly 1 the width is
                // not updated.
                if (interpolatedTime != 1) {
                    ViewGroup.LayoutParams params = animatedView.getLayoutParams();
                    params.width = targetWidth - ((int) (targetWidth * interpolatedTime));
                    animatedView.requestLayout();
                }
                ViewGroup.LayoutParams rootParams = rootView.getLayoutParams();
                if (SystemManager.getInstance().isPad()) {
                    rootParams.width = endWidth - (int) ((endWidth - startWidth) * interpolatedTime);
                } else {
                    rootParams.width = startWidth + animatedView.getLayoutParams().width;
                }
                rootView.setLayoutParams(rootParams);
            }
        }


        @Override
        public boolean willChangeBounds() {
            // Tells the animation framework that bounds change, since layout widths are rewritten
            // each frame.
            return true;
        }
    }

    /**
     * One timestamp is shared by onOpenOwnBook, onOpenRentBook and onOpenLink. An accepted tap at
     * 10,000 ms blocks any of them at 10,300 ms (300 < 500), and a rejected tap does not update
     * it, so 10,600 ms is accepted.
     */
    protected long startTime = 0;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;

    @Override
    public void onOpenOwnBook(String bookId) {
        LogUtil.i(TAG, "onItemClick");
        long current = SystemClock.elapsedRealtime();
        if (current - startTime < PREVENT_DUPLICATE_CLICK_TIME) {
            return;
        }
        startTime = current;

        String userId = SystemManager.getInstance().getCurrentUser();
        BookInfo bi = BookLogic.getInstance().getBookInfo(userId, bookId);
        if (bi == null) {
            List<String> infoList = new ArrayList<>();
            infoList.add(bookId);
            //sync book info
            SyncDataLogic.getInstance().getSingleBookV5("getbookonly", infoList);
        } else {
            AdapterExtraData adapterExtraData = new AdapterExtraData();
            adapterExtraData.isbn = bi.getBook_ISBN();
            adapterExtraData.is18X = (BookDBManager.is18xCategoryOrIsbn(bi.getBook_ISBN()) || BookDBManager.is18xCategoryOrIsbn(bi.getCustomCategoryId())) ? true : false;
            openBookOrInfo(null, bookId, adapterExtraData);
        }
    }

    @Override
    public void onOpenRentBook(String bookId) {
        LogUtil.i(TAG, "onItemClick");
        long current = SystemClock.elapsedRealtime();
        if (current - startTime < PREVENT_DUPLICATE_CLICK_TIME) {
            return;
        }
        startTime = current;

        String userId = SystemManager.getInstance().getCurrentUser();
        BookInfo bi = BookLogic.getInstance().getBookInfo(userId, bookId);
        if (bi == null) {
            List<String> infoList = new ArrayList<>();
            infoList.add(bookId);
            //sync book info
            SyncDataLogic.getInstance().getSingleBookV5("getbookonly", infoList);
        } else {
            AdapterExtraData adapterExtraData = new AdapterExtraData();
            adapterExtraData.isbn = bi.getBook_ISBN();
            adapterExtraData.is18X = (BookDBManager.is18xCategoryOrIsbn(bi.getBook_ISBN()) || BookDBManager.is18xCategoryOrIsbn(bi.getCustomCategoryId())) ? true : false;
            openBookOrInfo(null, bookId, adapterExtraData);
        }
    }

    @Override
    public void onOpenLink(String bookId) {
        LogUtil.i(TAG, "onItemClick");
        long current = SystemClock.elapsedRealtime();
        if (current - startTime < PREVENT_DUPLICATE_CLICK_TIME) {
            return;
        }
        startTime = current;

        SystemManager.getInstance().gotoBookStore(getActivity(), bookId, "");
    }

    /**
     * peekDecorView returns null before the window's decor exists, so the keyboard is hidden only
     * once there is a window token to use.
     */
    public void keyboardCancel() {
        View view = requireActivity().getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Takes effect only if set before onViewCreated checks it, or before the fade-in ends.
     * Arguments read in onCreate replace it.
     */
    public void setSearchKeyword(String key) {
        this.mSearchKeyword = key;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a book opened from these results, the return here logs the matching close event
        // once and clears the fields, so it does not repeat on later resumes.
        if (ga_action.contains(getString(R.string.action_open)) && !ga_book_opened.isEmpty()) {
            ga_action = getString(R.string.action_close);
            ga_label = getString(R.string.label_book) + "_" + ga_book_opened;
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
            ga_action = "";
            ga_label = "";
            ga_book_opened = "";
        }
    }

    /**
     * Only a successful keyword sync redraws the cloud; failures keep what is shown.
     */
    public void onNotifyGetRecommendKeyword(RequestEventGetRecommendKeyword event) {
        if (event.type == RequestEventGetRecommendKeyword.EventType.SUCCESS) {
            restartLoader();
        }
    }

    /**
     * The login prompt is posted to mHandler and is not cancelable. The left button just closes
     * it, and the right opens the web login screen when a network is available.
     */
    private void showGuideLoginDialog() {
        mHandler.post(() -> {
            Dialog dialog = new CustomAlertDialogBuilder(
                    getActivity(),
                    R.style.ShelfBookInfoDialog,
                    "\n" + getResources().getString(R.string.kbook_alert_no_login),
                    getResources().getString(R.string.mission_guest_guide_to_login_btn_cancel),
                    getResources().getString(R.string.mission_guest_guide_to_login_btn_login)
                    , new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                @Override
                public void onLeftBtnOnClick() {
                }

                @Override
                public void onRightBtnOnClick() {
                    if (SystemManager.checkNetWorkState(SearchFragmentV5.this.getActivity())) {
                        Intent intent = new Intent();
                        intent.setClass(requireActivity(), WebLoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        });
    }

}
