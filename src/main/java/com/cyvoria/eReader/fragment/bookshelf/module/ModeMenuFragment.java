/*
 * Shows a scrollable pop-up list of home modes for one package and saves the user's choice. On
 * view creation, init reads the saved selection string and adds a fixed top entry with id 0. It
 * then loads cached mode data and adds one HomeModeItemView per active mode that has categories;
 * experience users try a user-specific key and then a shared one, others use the normal key. Each
 * item keeps a weak reference to the fragment; on click it compares itself with the stored
 * selection and, if different, logs analytics, requests a book list, stores "name;id" and posts a
 * bus event. Tapping the backdrop or any item asks a parent fragment implementing
 * ModeMenuClickEventListener to close the menu, and the activity's refresh stays disabled while
 * attached.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.server.data.ServerHomeModeData;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleCategoryModeUpdatedEvent;
import com.cyvoria.eReader.util.events.BusProvider;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Must be hosted by an activity implementing OnFragmentAction and, to be closable, by a parent
 * fragment implementing ModeMenuClickEventListener.
 */
public class ModeMenuFragment extends BaseFragment {

    // init
    private String userId = "";
    /**
     * Filled from the "pkgId" argument in onCreate; it keys both the stored selection and the
     * cached mode data lookups.
     */
    private String pkgId = "";
    private Handler mHandler;
    private View rootView;

    // Views
    private ConstraintLayout mainContainer;
    private LinearLayout itemContainer;
    private ScrollView menuScrollView;

    /**
     * Held only between onAttach and onDetach; onDetach sets it back to null.
     */
    protected OnFragmentAction onFragmentAction;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails fast at attach time, rethrown with a message naming the activity.
            onFragmentAction = (OnFragmentAction)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnFragmentAction");
        }
        // While this menu is attached, MainActivityV5 refresh is switched off; onDetach switches
        // it back on.
        if (getActivity() != null && getActivity() instanceof MainActivityV5) {
            MainActivityV5 activityV5 = (MainActivityV5) getActivity();
            activityV5.setRefreshEnable(false);
        }

    }

    @Override
    public void onDetach() {
        // Re-enables the refresh that onAttach turned off, before the base detach runs.
        if (getActivity() != null && getActivity() instanceof MainActivityV5) {
            MainActivityV5 activityV5 = (MainActivityV5) getActivity();
            activityV5.setRefreshEnable(true);
        }

        super.onDetach();
        this.onFragmentAction = null;
    }

    /**
     * The package id travels in the arguments Bundle so onCreate can read it back.
     */
    public static ModeMenuFragment newInstance(String pkgId) {
        ModeMenuFragment fragment = new ModeMenuFragment();
        Bundle args = new Bundle();
        args.putString("pkgId", pkgId);
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Overwrites the "" default only when arguments exist.
            pkgId = args.getString("pkgId");
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_mode_menu, container, false);

        // Main-looper handler; init itself uses itemContainer.post for deferred work instead.
        mHandler = new Handler(Looper.getMainLooper());

        // The current user id is read here, before onViewCreated, so init can use it as a
        // preference key.
        userId = SystemManager.getInstance().getCurrentUser();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findView must run first because init adds rows to itemContainer and resizes
        // menuScrollView.
        findView();
        init();

    }

    private void findView() {
        mainContainer = rootView.findViewById(R.id.mainContainer);
        itemContainer = rootView.findViewById(R.id.itemContainer);
        menuScrollView = rootView.findViewById(R.id.menuScrollView);

        // A tap on the dimmed background closes the menu, but only if the parent fragment
        // implements the listener; otherwise nothing happens.
        mainContainer.setOnClickListener(v -> {
            if (getParentFragment() instanceof ModeMenuClickEventListener) {
                ModeMenuClickEventListener listener = (ModeMenuClickEventListener)getParentFragment();
                listener.onCloseModeMenu();
            }
        });

        menuScrollView.setOnClickListener(v -> {
            // Prevent this area clicked will trigger background container clicked
        });

        itemContainer.setOnTouchListener(null);

        itemContainer.setOnClickListener(v -> {
            Log.d("ModeMenu", "Container clicked!");
            return;
        });


    }



    private void init(){

        // The stored value has the form "name;id", as written on item click, and every comparison
        // against it ignores case.
        String selectedModeName = UserPreferencesManager.getInstance().getPrefHomeModeSelected(userId, pkgId);



        // add "所有專區" at the top
        HomeModeItemView mainItemView = new HomeModeItemView(getContext(), this, "所有專區", 0, "","所有專區;0".equalsIgnoreCase(selectedModeName));
        // The top entry uses the same full-width, wrap-height params as the mode rows below it.
        LinearLayout.LayoutParams mainItemParams = new LinearLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        itemContainer.addView(mainItemView, mainItemParams);

        ServerHomeModeData mode_data = null;
        // change PKG_10001 to user's virtual pkg
        String tmp_pkgId = pkgId;
        // Any package id containing that marker is swapped for the user's stored virtual package;
        // with none stored, the original id is kept, so the lookup never uses an empty id.
        if (pkgId.contains("PKG_10001")){
            tmp_pkgId = UserPreferencesManager.getInstance().getPrefUserHasVirtualPkg(userId);
            if (tmp_pkgId == null || tmp_pkgId.isEmpty()){
                tmp_pkgId = pkgId;
            }
        }

        // 體驗版
        if (PersonalLogic.getInstance().isExperience()) {
            // Experience users first try a key made by concatenating package and user, e.g. "P1"
            // and "U7" give "P1U7".
            mode_data = UserPreferencesManager.getInstance().loadHomeModeData("specific_b2c", tmp_pkgId + userId);
            // A null result, null list or empty list all fall back to the shared all_b2c data for
            // the package.
            if (mode_data == null || mode_data.getData() == null || mode_data.getData().isEmpty()){
                mode_data = UserPreferencesManager.getInstance().loadHomeModeData("all_b2c", tmp_pkgId);
            }
        } else{
            mode_data = UserPreferencesManager.getInstance().loadHomeModeData("normal", tmp_pkgId);
        }


        if (mode_data != null && mode_data.getData()!= null && !mode_data.getData().isEmpty()) {
            List<ServerHomeModeData.HomeMode> homeModeList = mode_data.getData();

            for (ServerHomeModeData.HomeMode modeData : homeModeList) {
                // Modes with status "0" are skipped and get no row.
                if (modeData.getStatus().equalsIgnoreCase("0")){
                    continue;
                }
                List<ServerHomeModeData.SpecialZoneCategory> catList = modeData.getSpecialZoneCategories();
                // A mode with no categories is skipped as well, so it cannot be selected.
                if (catList == null || catList.isEmpty()) {
                    continue;
                }
                String modeName = modeData.getName();
                int id = modeData.getId();
                String all_cats = "";
                // Only categories of type "fix" are joined, each followed by a comma, e.g. ids 12
                // and 15 give "12,15,"; with none, all_cats stays "" and a click will not request
                // a book list.
                for (ServerHomeModeData.SpecialZoneCategory cat : catList) {
                    if (cat.getType().equalsIgnoreCase("fix")) {
                        all_cats += cat.getCatId() + ",";
                    }
                }
                // Builds the same "name;id" form that is stored on click, so the current mode is
                // drawn as selected.
                String checkStr = modeName + ";" + id;
                boolean isSelected = checkStr.equalsIgnoreCase(selectedModeName);
                // Create the view
                HomeModeItemView itemView = new HomeModeItemView(getContext(), this, modeName, id, all_cats,isSelected);

                // Set parameters for centering
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                itemContainer.addView(itemView, params);
            }
        }
        // Counts include the top entry, so the count is at least one here.
        int childCount= itemContainer.getChildCount();
        // hide the bottom baseline
        if (childCount > 0) {
            // The last row loses its bottom divider so the list does not end on a line.
            View lastChild = itemContainer.getChildAt(childCount - 1);
            if (lastChild instanceof HomeModeItemView) {
                HomeModeItemView itemView = (HomeModeItemView) lastChild;
                itemView.setBaselineVisible(false);
            }
        }

        // limit the ScrollView height
        itemContainer.post(() -> {
            // Runs after the rows are queued on the view, and the count includes the top entry.
            int totalChildren = itemContainer.getChildCount();
            if (totalChildren > 6) {
                // 算出 5.4 個 item 的高度
                int oneItemHeight = 60; // dp
                // 60 dp times 5.4 is 324 dp; at density 2.0 that is 648 px, so a partial sixth row
                // shows that the list scrolls.
                int desiredHeight = (int) ((oneItemHeight * 5.4f) * getResources().getDisplayMetrics().density);

                ViewGroup.LayoutParams lp = menuScrollView.getLayoutParams();
                lp.height = desiredHeight;
                menuScrollView.setLayoutParams(lp);
            } else {
                // 如果不超過 6 個，就用 WRAP_CONTENT
                ViewGroup.LayoutParams lp = menuScrollView.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                menuScrollView.setLayoutParams(lp);
            }
        });

    }

    

    /**
     * One row in the menu, holding the mode's name, id and comma-joined fixed category ids used
     * when it is clicked.
     */
    public static class HomeModeItemView extends FrameLayout {
        private String name;
        private int id;
        private String all_cats;
        private TextView tvModeName;
        private TextView baseline;


        // Reference to the parent fragment
        private WeakReference<ModeMenuFragment> fragmentRef;
        /**
         * Clickable area inflated from view_home_mode_item; the click listener is set on it, not
         * on this FrameLayout.
         */
        private FrameLayout modeItemContainer;

        public HomeModeItemView(Context context, ModeMenuFragment fragment, String name, int id, String all_cats,boolean isSelected) {
            super(context);
            // A weak reference lets a row outlive the fragment without keeping it in memory;
            // clicks are ignored once it is cleared.
            this.fragmentRef = new WeakReference<>(fragment);
            initView(name,id,all_cats,isSelected);
        }

        /**
         * No-op if the layout has no baseline view.
         */
        public void setBaselineVisible(boolean visible) {
            if (baseline != null) {
                baseline.setVisibility(visible ? VISIBLE : GONE);
            }
        }

        private void initView(String modeName, int id, String all_cats, boolean isSelected) {
            this.name = modeName;
            this.id = id;
            this.all_cats = all_cats;
            // Making FrameLayout click events work
            setClickable(true);
            // Clickable and focusable are both set before inflating, so the row can receive
            // clicks.
            setFocusable(true);

            // Inflate the layout from XML
            LayoutInflater.from(getContext()).inflate(R.layout.view_home_mode_item, this, true);

            // Find views
            modeItemContainer = findViewById(R.id.modeItemContainer);
            tvModeName = findViewById(R.id.tvModeName);
            baseline = findViewById(R.id.baseline);

            // Set mode name
            tvModeName.setText(modeName);
            // Green marks the selected mode; every other row is grey.
            String colorStr = "#484848";
            if (isSelected) {
                colorStr = "#73AF3A";
            }
            tvModeName.setTextColor(Color.parseColor(colorStr));


            // Set click listener to notify the parent fragment
            modeItemContainer.setOnClickListener(v -> {
                // If the fragment has been collected the click does nothing, not even closing the
                // menu.
                if (fragmentRef.get() != null) {
                    ModeMenuFragment fragment = fragmentRef.get();

                    // The selection is re-read at click time rather than taken from the isSelected
                    // flag used for drawing, so it reflects any change since the menu was built.
                    String selectedModeName = UserPreferencesManager.getInstance().getPrefHomeModeSelected(fragment.userId, fragment.pkgId);
                    String checkStr = modeName + ";" + id;
                    boolean isCurrentSelected = selectedModeName.equalsIgnoreCase(checkStr);
                    // only switch when a different mode is clicked
                    if (!isCurrentSelected) {
                        // google analytic report
                        HBApplication.setFirebaseLogEvent(fragment.getString(R.string.category_mode_section), fragment.getString(R.string.action_click), modeName + "_" + id, "");

                        // The book-list request is tagged with id plus "_0", e.g. id 7 gives
                        // "7_0", and is skipped when no fixed categories exist.
                        if (all_cats != null && !all_cats.isEmpty()) {
                            SyncDataLogic.getInstance().getBookListForLatestV5(fragment.pkgId, all_cats, id + "_" + 0);
                        }
                        // Stored with the same "name;id" format that init compares against on the
                        // next opening.
                        UserPreferencesManager.getInstance().setPrefHomeModeSelected(fragment.userId, fragment.pkgId, modeName + ";" + id);
                        // Marks the home page as not in module type for this user, before the bus
                        // event asks listeners to update.
                        UserPreferencesManager.getInstance().setPrefHomeIsModuleType(fragment.userId, false);
                        BusProvider.getInstance().post(new NotifyModuleCategoryModeUpdatedEvent(true));
                    }

                    // close the mode menu after click
                    if (fragment.getParentFragment() != null && fragment.getParentFragment() instanceof ModeMenuClickEventListener) {
                        ModeMenuClickEventListener listener = (ModeMenuClickEventListener)fragment.getParentFragment();
                        listener.onCloseModeMenu();
                    }

                }
            });
        }
    }

    /**
     * Implemented by the parent fragment; onCloseModeMenu is called for backdrop taps and item
     * clicks.
     */
    public interface ModeMenuClickEventListener {
        void onCloseModeMenu();
    }



}
