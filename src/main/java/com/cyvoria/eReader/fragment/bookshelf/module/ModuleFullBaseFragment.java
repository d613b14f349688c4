/*
 * Shows a module page with up to three content tabs (book, audio, OMIA) above a ViewPager2, and
 * leaves the layout, the page adapter and the module name to subclasses. onCreate reads the
 * arguments and builds typeList, which is the single map between pager positions and tab types. A
 * tab click looks up the type's index in typeList to move the pager, and a page swipe reads
 * typeList at the new position to highlight the matching tab. Click listeners are attached in
 * onStart and cleared in onStop. The static fields are shared by every instance and subclass, so
 * the most recently created page overwrites them.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.events.BusProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the layout, adapter and module name; the back button and all nine tab views
 * send their clicks to this class's onClick.
 */
public abstract class ModuleFullBaseFragment extends BaseFragment implements View.OnClickListener {
    /**
     * These default to false, and getBoolean also returns false for a missing key, so a type that
     * is not named in the arguments gets no tab.
     */
    private boolean hasBooks = false, hasAudios = false, hasBlogs = false;
    /**
     * The default of true only holds when there are no arguments; if arguments exist without
     * "fromModule", getBoolean returns false and findView hides the header.
     */
    private boolean fromModule = true;
    private View mRootView;
    protected LinearLayout main_container;
    private LinearLayout btGoBack, tab_container;
    private RelativeLayout tab_book_container, tab_audio_container, tab_omia_container;
    private TextView tab_book_title, tab_audio_title, tab_omia_title;
    private RelativeLayout tab_book_indicator, tab_audio_indicator, tab_omia_indicator;
    private ViewPager2 viewPager2;
    protected FragmentStateAdapter mAdapter;

    /**
     * Always a subset of BOOK, AUDIO, OMIA in that order; for example hasBooks false with
     * hasAudios and hasBlogs true gives [AUDIO, OMIA], so AUDIO is page 0 and OMIA is page 1.
     */
    public List<DATA_TYPE> typeList = new ArrayList<>();

    /**
     * Static, so these hold the values from the most recently created instance, and a missing
     * argument key sets them to null.
     */
    protected static String cat_id = "", name = "";

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        // The same handler object must be returned here and in onDetach, or unregister will not
        // match this registration.
        BusProvider.getInstance().register(getEventBusHandler());
    }

    @Override
    public void onDetach() {
        BusProvider.getInstance().unregister(getEventBusHandler());

        super.onDetach();
    }

    // 預設以此class作為busHandler
    protected Object getEventBusHandler() {
        return this;
    }

    // 定義自己的子類layout
    protected abstract int getRootViewLayout();

    // 定義自己fragment的adapter
    protected abstract FragmentStateAdapter getFragmentAdapter();

    // 模組的名稱
    protected abstract String getModuleName();

    /**
     * Refreshed in every onCreateView from the current user and the last selected package.
     */
    protected static String userId = "";
    protected static String packageId = "";

    // google analytics參考變數
    protected static String ga_action = "";
    protected static String ga_category = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(getRootViewLayout(), container, false);
        userId = SystemManager.getInstance().getCurrentUser();
        packageId = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;
        //set ga_category單次
        ga_category = getString(R.string.category_booklist) + "_" + packageId + "_" + getModuleName();
        //set ga_action單次
        ga_action = getString(R.string.action_open);

        // Turns off the main activity's refresh while this page is showing.
        if (getActivity()!= null && getActivity() instanceof MainActivityV5) {
            MainActivityV5.setRefreshEnable(false);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // findView must run before init, because initTab and setTab use the views it looks up.
        findView();
        init();
        if (getActivity() != null) {
            // Tied to the view lifecycle owner, so the callback goes away with the view and is
            // added again when the view is recreated.
            requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    handleBackPressed();
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, typeList stays empty and every flag stays false, so initTab hides the
        // whole tab strip.
        Bundle bundle = getArguments();
        if (bundle != null) {
            cat_id = bundle.getString("cat_id");
            name = bundle.getString("name");
            hasBooks = bundle.getBoolean("hasBooks");
            hasAudios = bundle.getBoolean("hasAudios");
            hasBlogs = bundle.getBoolean("hasBlogs");
            fromModule = bundle.getBoolean("fromModule");
            // Cleared first so that a second onCreate on the same instance does not add duplicate
            // types.
            typeList.clear();
            if (hasBooks)
                typeList.add(DATA_TYPE.BOOK);
            if (hasAudios)
                typeList.add(DATA_TYPE.AUDIO);
            if (hasBlogs)
                typeList.add(DATA_TYPE.OMIA);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setupListener(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        setupListener(false);
    }

    /**
     * Passing true sets this fragment as the listener and false clears it; each view is
     * null-checked because a subclass layout may lack some of these ids.
     */
    private void setupListener(boolean b) {
        if (btGoBack != null) {
            btGoBack.setOnClickListener(b ? this : null);
        }
        if (tab_book_container != null) {
            tab_book_container.setOnClickListener(b ? this : null);
        }
        if (tab_book_title != null) {
            tab_book_title.setOnClickListener(b ? this : null);
        }
        if (tab_book_indicator != null) {
            tab_book_indicator.setOnClickListener(b ? this : null);
        }
        if (tab_audio_container != null) {
            tab_audio_container.setOnClickListener(b ? this : null);
        }
        if (tab_audio_title != null) {
            tab_audio_title.setOnClickListener(b ? this : null);
        }
        if (tab_audio_indicator != null) {
            tab_audio_indicator.setOnClickListener(b ? this : null);
        }
        if (tab_omia_container != null) {
            tab_omia_container.setOnClickListener(b ? this : null);
        }
        if (tab_omia_title != null) {
            tab_omia_title.setOnClickListener(b ? this : null);
        }
        if (tab_omia_indicator != null) {
            tab_omia_indicator.setOnClickListener(b ? this : null);
        }
    }

    @Override
    public void onClick(View view) {
        // A tab's container, title and indicator all lead to the same action, so a tap anywhere on
        // the tab selects it.
        if (view.getId() == R.id.btGoBack) {
            handleBackPressed();
        } else if (view.getId() == R.id.tab_book_container || view.getId() == R.id.tab_book_title || view.getId() == R.id.tab_book_indicator) {
            setTab(DATA_TYPE.BOOK);
            // If the type is not in typeList, findPosition returns 0 and the pager moves to the
            // first page.
            viewPager2.setCurrentItem(findPosition(DATA_TYPE.BOOK), true);
        } else if (view.getId() == R.id.tab_audio_container || view.getId() == R.id.tab_audio_title || view.getId() == R.id.tab_audio_indicator) {
            setTab(DATA_TYPE.AUDIO);
            viewPager2.setCurrentItem(findPosition(DATA_TYPE.AUDIO), true);
        } else if (view.getId() == R.id.tab_omia_container || view.getId() == R.id.tab_omia_title || view.getId() == R.id.tab_omia_indicator) {
            setTab(DATA_TYPE.OMIA);
            viewPager2.setCurrentItem(findPosition(DATA_TYPE.OMIA), true);
        }
    }

    private void handleBackPressed() {
        Fragment fr = HBApplication.getInstance().getMainActivity().getCurrentContentFragment();
        boolean earlyReturn = false;

        // 主頁API鎖定中時不允許返回
        if (fr instanceof MainPageFragmentV5) {
            // While the main page's API time lock is held, the back press is ignored and nothing
            // is popped.
            earlyReturn = ((MainPageFragmentV5) fr).apiTimeLock.isLocked();
        }
        if (!earlyReturn) {
            // Pops this fragment off the activity's back stack.
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    }

    protected void findView() {
        // Subclasses can reach main_container because it is protected; it also gets a touch
        // listener that consumes every event.
        main_container = mRootView.findViewById(R.id.layout);

        TextView fragment_header_title = mRootView.findViewById(R.id.fragment_header_title);
        btGoBack = mRootView.findViewById(R.id.btGoBack);
        tab_container = mRootView.findViewById(R.id.tab_container);
        tab_book_container = mRootView.findViewById(R.id.tab_book_container);
        tab_book_title = mRootView.findViewById(R.id.tab_book_title);
        tab_book_indicator = mRootView.findViewById(R.id.tab_book_indicator);
        tab_audio_container = mRootView.findViewById(R.id.tab_audio_container);
        tab_audio_title = mRootView.findViewById(R.id.tab_audio_title);
        tab_audio_indicator = mRootView.findViewById(R.id.tab_audio_indicator);
        tab_omia_container = mRootView.findViewById(R.id.tab_omia_container);
        tab_omia_title = mRootView.findViewById(R.id.tab_omia_title);
        tab_omia_indicator = mRootView.findViewById(R.id.tab_omia_indicator);
        viewPager2 = mRootView.findViewById(R.id.viewPager2);

        // Inside a module, the header shows the module name; otherwise the whole header bar is
        // removed.
        if (fromModule) {
            fragment_header_title.setText(getModuleName());
        }
        else {
            mRootView.findViewById(R.id.fragment_setting_header).setVisibility(View.GONE);
        }
        // 攔截觸控，避免穿透到下層畫面
        main_container.setOnTouchListener((v, event) -> true);
    }

    @Override
    public void onDestroyView() {
        // The adapter is detached and the reference dropped so that the destroyed view does not
        // keep it; init builds a new one the next time a view is created.
        if (viewPager2 != null)
            viewPager2.setAdapter(null);
        mAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Keeps the current page across the adapter rebuild; for example, on page 2 a fresh
        // adapter is set and setCurrentItem(2, false) jumps straight back without animating.
        int page = (viewPager2 != null) ? viewPager2.getCurrentItem() : 0;
        mAdapter = getFragmentAdapter();
        if (viewPager2 != null) {
            viewPager2.setAdapter(mAdapter);
            viewPager2.setCurrentItem(page, false);
        }
    }

    protected void init() {
        initTab();
        // The adapter must not report more pages than typeList holds, because onPageSelected
        // indexes typeList by position.
        mAdapter = getFragmentAdapter();
        viewPager2.setAdapter(mAdapter);
        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Swiping to position 1 of [AUDIO, OMIA] selects the OMIA tab.
                setTab(typeList.get(position));
            }
        });
        // Always opens on the first type in typeList.
        viewPager2.setCurrentItem(0);
    }

    private void initTab() {
        // Tabs appear only when two or more types exist; with only hasAudios, typeList has size 1
        // and tab_container is hidden.
        if (typeList.size() > 1) {
            tab_book_container.setVisibility(hasBooks ? View.VISIBLE : View.GONE);
            tab_audio_container.setVisibility(hasAudios ? View.VISIBLE : View.GONE);
            tab_omia_container.setVisibility(hasBlogs ? View.VISIBLE : View.GONE);
        } else {
            tab_container.setVisibility(View.GONE);
        }
    }

    private void setTab(DATA_TYPE type) {
        // Only tabs that are visible change their selected state, and each tab's title and
        // indicator are selected together.
        if (tab_book_container.getVisibility() == View.VISIBLE) {
            tab_book_title.setSelected(type == DATA_TYPE.BOOK);
            tab_book_indicator.setSelected(type == DATA_TYPE.BOOK);
        }
        if (tab_audio_container.getVisibility() == View.VISIBLE) {
            tab_audio_title.setSelected(type == DATA_TYPE.AUDIO);
            tab_audio_indicator.setSelected(type == DATA_TYPE.AUDIO);
        }
        if (tab_omia_container.getVisibility() == View.VISIBLE) {
            tab_omia_title.setSelected(type == DATA_TYPE.OMIA);
            tab_omia_indicator.setSelected(type == DATA_TYPE.OMIA);
        }
    }

    private int findPosition(DATA_TYPE type) {
        // A linear search over at most three entries that returns 0 when the type is absent.
        for (int i = 0; i < typeList.size(); i++) {
            if (type == typeList.get(i))
                return i;
        }
        return 0;
    }
}
