/*
 * Shows a bookshelf header for one package: in mode layout it shows the selected home mode and the
 * preferred category, and otherwise a single category row, and a tap opens the shelf category list
 * in MainActivityV5. The arguments from newInstance pick the layout and which views findView
 * binds, so mode steers nearly every later branch. A cursor loader with id ID_CATEGORY_CLOUD fills
 * mCategoryList, which onClick passes on as is or merges with home-mode categories read from
 * UserPreferencesManager. Otto bus events restart or destroy that loader and recompute the header
 * text, with the work posted to a main-looper handler; the bus subscriber lives from onAttach to
 * onDetach, and click listeners from onStart to onStop.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerHomeModeData;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBookListCancelLoaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyMainPageRefreshEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleCategoryModeUpdatedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowModeMenuEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetHomeModeDataEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Implements both the click listener and the loader callbacks, so the fragment itself is passed as
 * the listener in setupListener and as the callback in initLoader and restartLoader.
 */
public class ModuleCategoryFragmentV5 extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>  {
    private static final String TAG = "ModuleCategoryFragmentV5";
    private View rootView;

    /**
     * Package name read from the arguments in onCreate; stays "" when there are no arguments, and
     * keys the preferences and the category loader.
     */
    private String pkg = "";
    /**
     * True selects the mode layout with separate mode and category rows; false selects the plain
     * layout where only contentContainer reacts to taps.
     */
    private boolean mode = false;
    /**
     * Created in onCreateView on the main looper, so it is null until the view exists; event
     * handlers and postInHandler check for null because bus events can arrive from onAttach
     * onward.
     */
    private Handler mHandler;
    /**
     * Loader id for the package category cursor; removeAllCallbacks also passes it to
     * removeMessages as a message code.
     */
    public static final int ID_CATEGORY_CLOUD = 3005;
    /**
     * Holds only the wrappers posted by postInHandler that have not yet run, so
     * removeHandlerCallbacks can cancel exactly those.
     */
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();
    /**
     * Rebuilt by updateCategoryList on each load; empty until the first load finishes, and taps on
     * the category rows are ignored while it is empty.
     */
    private ArrayList<BookShelfTabItem> mCategoryList = new ArrayList<>();

    // View Defines
    private ImageView btnBackHome;
    private ConstraintLayout contentContainer;
    private ConstraintLayout mainContainer;
    private ConstraintLayout modeContainer;
    private ConstraintLayout categoryContainer;
    private TextView txModeSelected;
    private TextView txCategorySelected;

    /**
     * The "package" and "mode" keys written here are the ones onCreate reads back; the fragment
     * must be created through this method or it falls back to an empty package and plain mode.
     */
    public static ModuleCategoryFragmentV5 newInstance(String packageName, boolean mode){
        ModuleCategoryFragmentV5 fragment = new ModuleCategoryFragmentV5();
        Bundle bundle = new Bundle();
        bundle.putString("package", packageName);
        bundle.putBoolean("mode", mode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Registering at attach time means events can arrive before onCreateView has created
        // mHandler and the views.
        BusProvider.getInstance().register(mEventBusHandler);
    }

    /**
     * Sets this fragment as click listener when isEnabled is true and removes it by passing null
     * otherwise; views of the other layout are never bound by findView, so the null checks skip
     * them (for example modeContainer stays null when mode is false).
     */
    private void setupListener(boolean isEnabled){
        if(mode){
            if(modeContainer != null) {
                modeContainer.setOnClickListener(isEnabled ? this : null);
            }
            if(categoryContainer != null) {
                categoryContainer.setOnClickListener(isEnabled ? this : null);
            }
        }else{
            if(contentContainer != null) {
                contentContainer.setOnClickListener(isEnabled ? this : null);
            }
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering here pairs with the register call in onAttach, so the bus keeps no
        // reference to a detached fragment.
        BusProvider.getInstance().unregister(mEventBusHandler);
    }

    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onNotifyGetHomeModeDataEvent(final RequestEventGetHomeModeDataEvent event) {
            ModuleCategoryFragmentV5.this.onNotifyGetHomeModeDataEvent(event);
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(final NotifyRefreshModuleDataEvent event) {
            ModuleCategoryFragmentV5.this.onNotifyRefreshModuleDataEvent(event);
        }

        @Subscribe
        public void onNotifyBookListCancelLoaderEvent(final NotifyBookListCancelLoaderEvent event) {
            ModuleCategoryFragmentV5.this.onNotifyBookListCancelLoaderEvent(event);
        }

        @Subscribe
        public void onNotifyModuleCategoryModeUpdatedEvent(final NotifyModuleCategoryModeUpdatedEvent event) {
            ModuleCategoryFragmentV5.this.onNotifyModuleCategoryModeUpdatedEvent(event);
        }
    };

    public void onNotifyGetHomeModeDataEvent(RequestEventGetHomeModeDataEvent event){

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments pkg keeps "" and mode keeps false, which selects the plain layout.
        Bundle bundle = this.getArguments();
        if(bundle != null){
            pkg = bundle.getString("package");
            mode = bundle.getBoolean("mode");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout picked here must hold the ids that findView looks up for the same mode value.
        rootView = inflater.inflate(mode ? R.layout.fragment_module_mode_category : R.layout.fragment_module_category, container, false);
        // Events that arrive before this line find mHandler null and are dropped by their null
        // checks.
        mHandler = new Handler(Looper.getMainLooper());
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findView must run before init, because initMode and initCategory write to txModeSelected
        // and txCategorySelected.
        findView();
        init();
    }

    private void findView(){
        // View
        mainContainer = rootView.findViewById(R.id.main_container);
        contentContainer = rootView.findViewById(R.id.content_container);

        // Mode
        if(mode){
            btnBackHome = rootView.findViewById(R.id.btn_backhome);
            modeContainer = rootView.findViewById(R.id.mode_container);
            txModeSelected = rootView.findViewById(R.id.txModeSelected);

            categoryContainer = rootView.findViewById(R.id.category_container);
            txCategorySelected = rootView.findViewById(R.id.txCategorySelected);

            // Marks the home as module type and stores the selection as "title;id" with id 0, then
            // asks the main page to refresh; afterwards initMode and initCategory take their
            // module-type branch and show the default options.
            btnBackHome.setOnClickListener(v -> {
                HBApplication.setFirebaseLogEvent(getString(R.string.category_mode_home), getString(R.string.action_click), pkg, "");
                String curUser = SystemManager.getInstance().getCurrentUser();
                UserPreferencesManager.getInstance().setPrefHomeIsModuleType(curUser, true);
                UserPreferencesManager.getInstance().setPrefHomeModeSelected(curUser, pkg, "所有專區;0");
                BusProvider.getInstance().post(new NotifyMainPageRefreshEvent());
            });
        }
    }

    /**
     * Order matters: both labels are set from preferences first, without a main-page refresh, and
     * then the loader starts to fill mCategoryList for later taps.
     */
    private void init(){
        this.initMode();
        this.initCategory(false);
        initLoader();
    }

    /**
     * In module-type state it shows the default option and may schedule the MODE tip; otherwise it
     * shows the title part of the stored "title;id" selection.
     */
    private void initMode(){
        if(mode){
            String curUser = SystemManager.getInstance().getCurrentUser();
            if(UserPreferencesManager.getInstance().getPrefHomeIsModuleType(curUser)){
                txModeSelected.setText(getString(R.string.home_mode_default_option));
                // The tip is requested only while it has not yet been shown and the activity is a
                // MainActivityV5; posting to rootView defers it until after the current layout
                // pass, and isAdded skips it if the fragment left in the meantime.
                if(!PersonalLogic.getInstance().isOperationTipsIsShowOver(OperationTipsFragment.TipsType.MODE) && getActivity() != null && getActivity() instanceof MainActivityV5){
                    rootView.post(() -> {
                        if(isAdded()){
                            ((MainActivityV5) getActivity()).showOperationTips(OperationTipsFragment.TipsType.MODE);
                        }
                    });
                }
            }else{
                String prefHomeModeSelectedData = UserPreferencesManager.getInstance().getPrefHomeModeSelected(curUser, pkg);

                // The stored value must hold at least one ';', or strArr[1] throws; the back-home
                // button, for example, stores the template title followed by ";0", giving the
                // title in strArr[0] and "0" in strArr[1].
                String[] strArr = prefHomeModeSelectedData.split(";");
                String modeTitle = strArr[0];
                String modeId = strArr[1];

                txModeSelected.setText(modeTitle);
            }
        }
    }

    /**
     * Three cases: module-type state shows the default option; the fixed template title uses the
     * purchased package categories; any other mode uses the categories of the matching home mode.
     * isNeedRefreshImg is false from init and comes from the event in
     * onNotifyModuleCategoryModeUpdatedEvent, and when true a main-page refresh is posted.
     */
    private void initCategory(boolean isNeedRefreshImg){
        if(mode){
            String curUser = SystemManager.getInstance().getCurrentUser();
            String prefHomeModeSelectedData = UserPreferencesManager.getInstance().getPrefHomeModeSelected(curUser, pkg);

            String[] strArr = prefHomeModeSelectedData.split(";");
            String modeTitle = strArr[0];
            String modeId = strArr[1];

            if(UserPreferencesManager.getInstance().getPrefHomeIsModuleType(curUser)){
                txCategorySelected.setText(getString(R.string.home_category_default_option));
            }else{
                // 首選分類
                String cloudLastSelectedTypeId = UserPreferencesManager.getInstance().getCloudLastSelectedTypeId(pkg);
                List<String> userPkgCategories = UserPreferencesManager.getInstance().getUserPkgCategoriesByJSON(curUser, pkg); // 購買的分類; id;name 字串
                List<String> homeCustomCategories = UserPreferencesManager.getInstance().getHomeCustomCategoriesByJSON(curUser); // hood 給的分類; id;name 字串
                // 所有專區 template
                if(modeTitle.equalsIgnoreCase("所有專區")){
                    if(userPkgCategories == null || userPkgCategories.isEmpty()){
                        txCategorySelected.setText(getString(R.string.home_category_default_option));
                    }else {
                        // The name lookup falls back to the first entry's name when the stored id
                        // is absent, and the id lookup maps that name back, so a valid id replaces
                        // the stored one; for example, with ["12;Novels","15;Comics"] and stored
                        // id "99" the label becomes "Novels" and "12" is saved.
                        String lastSelectedCategoryName = findFixCategoryName(userPkgCategories, cloudLastSelectedTypeId);
                        String lastSelectedCategoryId = findFixCategoryId(userPkgCategories, lastSelectedCategoryName);
                        UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(pkg, lastSelectedCategoryId);
                        txCategorySelected.setText(lastSelectedCategoryName);
                    }
                    // The refresh event is posted to the handler only when isNeedRefreshImg is
                    // set, so the initial call from init does not refresh the main page.
                    mHandler.post(() -> {
                        if (isNeedRefreshImg) {
                            // 選分類後更換圖片
                            BusProvider.getInstance().post(new NotifyMainPageRefreshEvent());
                        }
                    });
                }else{
                    ServerHomeModeData homeModeData = null;
                    // 取得 api module 模式 json data
                    String tmpPackage = pkg;
                    // For packages whose name contains this marker, the user's virtual package is
                    // used to load home-mode data when that preference is non-null and non-empty.
                    if (pkg.contains("PKG_10001")) {
                        String userHasVirtualPkg = UserPreferencesManager.getInstance().getPrefUserHasVirtualPkg(curUser);
                        if ((userHasVirtualPkg != null && !userHasVirtualPkg.isEmpty())) {
                            tmpPackage = userHasVirtualPkg;
                        }
                    }
                    // Experience users first get the per-user "specific_b2c" data keyed by package
                    // plus user, then the shared "all_b2c" data when that is null or empty; other
                    // users get the "normal" data.
                    if (PersonalLogic.getInstance().isExperience()) {
                        homeModeData = UserPreferencesManager.getInstance().loadHomeModeData("specific_b2c", tmpPackage + curUser);
                        if (homeModeData == null || homeModeData.getData() == null || homeModeData.getData().isEmpty()) {
                            homeModeData = UserPreferencesManager.getInstance().loadHomeModeData("all_b2c", tmpPackage);
                        }
                    } else {
                        homeModeData = UserPreferencesManager.getInstance().loadHomeModeData("normal", tmpPackage);
                    }

                    String finalCloudLastSelectedTypeId = "";

                    if (homeModeData != null && homeModeData.getData() != null) {
                        // 取得 api modeData
                        ServerHomeModeData.HomeMode modeData = null;
                        List<ServerHomeModeData.HomeMode> modeDataList = homeModeData.getData();
                        if(modeDataList != null&&!modeDataList.isEmpty()){
                            // Picks the first mode whose status is not "0" and whose id equals
                            // modeId; modeId must be numeric, since Integer.parseInt throws
                            // NumberFormatException otherwise.
                            for(ServerHomeModeData.HomeMode data : modeDataList){
                                if(!data.getStatus().equalsIgnoreCase("0")){
                                    if(data.getId() == Integer.parseInt(modeId)){
                                        modeData = data;
                                        break;
                                    }
                                }
                            }
                        }

                        if (modeData != null && modeData.getSpecialZoneCategories() != null && !modeData.getSpecialZoneCategories().isEmpty()) {
                            // 專區檯的bar要再排序一次
                            List<ServerHomeModeData.SpecialZoneCategory> arrayList = modeData.getSortedSpecialZoneCategories();

                            // SpecialZoneMode < type < category
                            String cloudLastSelectedCategoryName = "";
                            String cloudLastSelectedCategoryId = "";
                            // The stored id is matched ignoring case; the name comes from the
                            // custom categories first and then the purchased ones, and the loop
                            // keeps going when that name is null or empty, so a later entry with
                            // the same id can still match.
                            for (ServerHomeModeData.SpecialZoneCategory category : arrayList) {
                                String catId = category.getCatId();
                                if (catId.equalsIgnoreCase(cloudLastSelectedTypeId)) {
                                    cloudLastSelectedCategoryId = cloudLastSelectedTypeId;
                                    cloudLastSelectedCategoryName = getCategoryName(category.getCatId(), homeCustomCategories, userPkgCategories);
                                    if (cloudLastSelectedCategoryName != null && !cloudLastSelectedCategoryName.isEmpty()) {
                                        break;
                                    }
                                }
                            }

                            // 找不到 id 相符的分類, 增加最新上架分類
                            if (cloudLastSelectedCategoryName == null || cloudLastSelectedCategoryName.isEmpty()) {
                                cloudLastSelectedCategoryName = "最新上架";
                                cloudLastSelectedCategoryId = modeData.getId() + "_" +"0"; // 最新上架id
                            }
                            if (cloudLastSelectedCategoryName != null && !cloudLastSelectedCategoryName.isEmpty()) {
                                finalCloudLastSelectedTypeId = cloudLastSelectedCategoryId;
                                String finalCloudLastSelectedTypeId1 = finalCloudLastSelectedTypeId;
                                String finalCloudLastSelectedCategoryName = cloudLastSelectedCategoryName;
                                // The label is set in a posted runnable; the chosen id is saved
                                // only when isNeedRefreshImg is true, so the call from init shows
                                // the fallback without storing it.
                                mHandler.post(() -> {
                                    txCategorySelected.setText(finalCloudLastSelectedCategoryName);
                                    if (isNeedRefreshImg) {
                                        UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(pkg, finalCloudLastSelectedTypeId1);

                                        // 選分類後更換圖片
                                        BusProvider.getInstance().post(new NotifyMainPageRefreshEvent());
                                    }
                                });
                            }else{
                                String defaultString = getString(R.string.home_category_default_option);
                                mHandler.post(() -> {
                                    if(isAdded()){
                                        txCategorySelected.setText(defaultString);
                                    }
                                });
                                return;
                            }

                        }else{
                            // Reached when no active mode matches modeId or the matching mode has
                            // no special-zone categories.
                            String defaultString = getString(R.string.home_category_default_option);
                            mHandler.post(() -> {
                                if(isAdded()){
                                    txCategorySelected.setText(defaultString);
                                }
                            });
                            return;
                        }
                    }else{
                        // Reached when no home-mode data could be loaded for the package.
                        String defaultString = getString(R.string.home_category_default_option);
                        mHandler.post(() -> {
                            if(isAdded()){
                                txCategorySelected.setText(defaultString);
                            }
                        });
                        return;
                    }
                }
            }
        }
    }

    /**
     * initLoader reuses an existing loader with the same id, so a second call keeps the current
     * cursor; isLoaderExist records that the loader was created.
     */
    private void initLoader(){
        LoaderManager.getInstance(this).initLoader(ID_CATEGORY_CLOUD, null, this);
        isLoaderExist = true;
    }

    /**
     * Unlike initLoader, this drops the current loader and runs the category query again; it runs
     * only while the fragment is added.
     */
    private void restartLoader(){
        if (isAdded()) {
            LoaderManager.getInstance(this).restartLoader(ID_CATEGORY_CLOUD, null, this);
            isLoaderExist = true;
        }
    }

    /**
     * Taps are ignored while the parent's apiTimeLock is locked or before the first load has
     * filled mCategoryList; the category list is shown first and then given its items.
     */
    @Override
    public void onClick(View view) {
        String curUser = SystemManager.getInstance().getCurrentUser();
        if(mode){
            /*
             * 所有專區 - 購買後的分類
             * 其他更多模式 - 有獨創分類
             */
            if(view.getId() == R.id.mode_container){
                // 模式選單
                BusProvider.getInstance().post(new NotifyShowModeMenuEvent(this.pkg));
            }else if(view.getId() == R.id.category_container){
                // The parent fragment is cast to MainPageFragmentV5, so this fragment must be
                // nested in one or the cast throws ClassCastException.
                if (getParentFragment() != null && (!((MainPageFragmentV5)getParentFragment()).apiTimeLock.isLocked())) {
                    // 首選分類
                    if(mCategoryList == null || mCategoryList.isEmpty()){
                        return;
                    }

                    if(getActivity() == null || !(getActivity() instanceof MainActivityV5)){
                        return;
                    }

                    // Same "title;id" format as in initMode; strArr[1] requires a ';' in the
                    // stored value.
                    String prefHomeModeSelectedData = UserPreferencesManager.getInstance().getPrefHomeModeSelected(curUser, pkg);

                    String[] strArr = prefHomeModeSelectedData.split(";");
                    String modeTitle = strArr[0];
                    String modeId = strArr[1];
                    String lastSelectedCategoryId = "";
                    lastSelectedCategoryId = UserPreferencesManager.getInstance().getCloudLastSelectedTypeId(pkg);

                    if(getActivity() != null && getActivity() instanceof MainActivityV5){
                        ((MainActivityV5)getActivity()).showShelfCategoryList();
                    }

                    // 所有專區 template
                    if(modeTitle.equalsIgnoreCase("所有專區")){
                        ((MainActivityV5)getActivity()).setShelfCategoryList(ShelfCategoryListFragment.CATEGORY_TYPE.CLOUD, mCategoryList, lastSelectedCategoryId);
                    }else{
                        // Built as the latest entry first, then optional categories by ascending
                        // numeric catId with names from the custom categories, then fix categories
                        // in the same order copied from mCategoryList.
                        ArrayList<BookShelfTabItem> tmpCategoryList = new ArrayList<>();

                        // 組 api module 模式 json data
                        String tmpPackage = pkg;
                        if (pkg.contains("PKG_10001")) {
                            String userHasVirtualPkg = UserPreferencesManager.getInstance().getPrefUserHasVirtualPkg(curUser);
                            if ((userHasVirtualPkg != null && !userHasVirtualPkg.isEmpty())) {
                                tmpPackage = userHasVirtualPkg;
                            }
                        }

                        ServerHomeModeData homeModeData = null;
                        if (PersonalLogic.getInstance().isExperience()) {
                            homeModeData = UserPreferencesManager.getInstance().loadHomeModeData("specific_b2c", tmpPackage + curUser);
                            if (homeModeData == null || homeModeData.getData() == null || homeModeData.getData().isEmpty()) {
                                homeModeData = UserPreferencesManager.getInstance().loadHomeModeData("all_b2c", tmpPackage);
                            }
                        } else {
                            homeModeData = UserPreferencesManager.getInstance().loadHomeModeData("normal", tmpPackage);
                        }

                        UserPreferencesManager.getInstance().getUserPkgCategoriesByJSON(curUser, pkg); // 購買的分類; id;name 字串
                        List<String> homeCustomCategories = UserPreferencesManager.getInstance().getHomeCustomCategoriesByJSON(curUser); // hood 給的分類; id;name 字串

                        List<ServerHomeModeData.SpecialZoneCategory> fixList = new ArrayList<>();
                        List<ServerHomeModeData.SpecialZoneCategory> optionalList = new ArrayList<>();

                        if (homeModeData != null && homeModeData.getData() != null) {
                            // 取得 api modeData
                            ServerHomeModeData.HomeMode modeData = null;
                            List<ServerHomeModeData.HomeMode> modeDataList = homeModeData.getData();
                            if(modeDataList != null&&!modeDataList.isEmpty()){
                                for(ServerHomeModeData.HomeMode data : modeDataList){
                                    if(!data.getStatus().equalsIgnoreCase("0")){
                                        if(data.getId() == Integer.parseInt(modeId)){
                                            modeData = data;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (modeData != null && modeData.getSpecialZoneCategories() != null && !modeData.getSpecialZoneCategories().isEmpty()) {
                                // 專區檯的bar要再排序一次
                                List<ServerHomeModeData.SpecialZoneCategory> arrayList = modeData.getSpecialZoneCategories();
                                // Categories whose type is neither "optional" nor "fix" (compared
                                // ignoring case) are left out of the list.
                                for (ServerHomeModeData.SpecialZoneCategory category : arrayList) {
                                    if ("optional".equalsIgnoreCase(category.getType())) {
                                        optionalList.add(category);
                                    } else if ("fix".equalsIgnoreCase(category.getType())) {
                                        fixList.add(category);
                                    }
                                }

                                // 排序
                                Comparator<ServerHomeModeData.SpecialZoneCategory> comparator = (first, second) -> {
                                    int idA = 0;
                                    int idB = 0;
                                    try {
                                        idA = Integer.parseInt(first.getCatId());
                                    } catch (Exception ignored) {
                                    }
                                    try {
                                        idB = Integer.parseInt(second.getCatId());
                                    } catch (Exception ignored) {
                                    }
                                    return Integer.compare(idA, idB);
                                };
                                optionalList.sort(comparator);
                                fixList.sort(comparator);

                                // An optional category is shown only when the custom categories
                                // hold an "id;name" entry whose id equals catId exactly; the first
                                // such entry gives its name.
                                for (ServerHomeModeData.SpecialZoneCategory category : optionalList) {
                                    String catId = category.getCatId();
                                    for (String customCategory : homeCustomCategories) {
                                        String[] parts = customCategory.split(";");
                                        if (parts.length >= 2 && parts[0].equals(catId)) {
                                            BookShelfTabItem item = new BookShelfTabItem();
                                            item.setTypeId(catId);
                                            item.setTypeName(parts[1]);
                                            item.setExtra("optional"); // 標記來源
                                            tmpCategoryList.add(item);
                                            break;
                                        }
                                    }
                                }
                                // A fix category is shown only if the loaded cursor list has the
                                // same typeId; its fields are copied into a new item so the items
                                // in mCategoryList are not tagged.
                                for (ServerHomeModeData.SpecialZoneCategory category : fixList) {
                                    String catId = category.getCatId();
                                    for (BookShelfTabItem bookShelfTabItem : mCategoryList) {
                                        if (bookShelfTabItem.getTypeId().equals(catId)) {
                                            BookShelfTabItem item = new BookShelfTabItem();
                                            item.setTypeId(bookShelfTabItem.getTypeId());
                                            item.setTypeName(bookShelfTabItem.getTypeName());
                                            item.setTypeSubName(bookShelfTabItem.getTypeSubName());
                                            item.setTipsCount(bookShelfTabItem.getTipsCount());
                                            item.setExtra("fix"); // 標記來源
                                            tmpCategoryList.add(item);
                                            break;
                                        }
                                    }
                                }

                                // Inserted at index 0 after the other entries are added, so the
                                // latest entry heads the list; for mode 7 its id is "7_0".
                                BookShelfTabItem lastedBook = new BookShelfTabItem();
                                lastedBook.setTypeId(modeData.getId() + "_" + "0"); // 最新上架id
                                lastedBook.setTypeName("最新上架");
                                lastedBook.setExtra("latest"); // 標記來源
                                tmpCategoryList.add(0, lastedBook);

                                ((MainActivityV5)getActivity()).setShelfCategoryList(ShelfCategoryListFragment.CATEGORY_TYPE.CLOUD, tmpCategoryList, lastSelectedCategoryId);
                            }else{
                                ((MainActivityV5)getActivity()).setShelfCategoryList(ShelfCategoryListFragment.CATEGORY_TYPE.CLOUD, mCategoryList, lastSelectedCategoryId);
                            }

                        }else{
                            ((MainActivityV5)getActivity()).setShelfCategoryList(ShelfCategoryListFragment.CATEGORY_TYPE.CLOUD, mCategoryList, lastSelectedCategoryId);
                        }
                    }
                }
            }
        }else{
            // The plain layout has only the content row, and the loaded list is passed on
            // unchanged.
            if(view.getId() == R.id.content_container){
                if (getParentFragment() != null && (!((MainPageFragmentV5)getParentFragment()).apiTimeLock.isLocked())) {
                    if(mCategoryList == null || mCategoryList.isEmpty()){
                        return;
                    }
                    if(getActivity() == null || !(getActivity() instanceof MainActivityV5)){
                        return;
                    }
                    String lastSelectedCategoryId = UserPreferencesManager.getInstance().getCloudLastSelectedTypeId(pkg);
                    if(getActivity() != null && getActivity() instanceof MainActivityV5){
                        ((MainActivityV5)getActivity()).showShelfCategoryList();
                    }
                    // 基礎模式只有所有專區
                    ((MainActivityV5)getActivity()).setShelfCategoryList(ShelfCategoryListFragment.CATEGORY_TYPE.CLOUD, mCategoryList, lastSelectedCategoryId);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners exist only between onStart and onStop, so taps on a stopped fragment do
        // nothing.
        setupListener(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        setupListener(false);
    }


    // Loader
    /**
     * 依 cursor 重建分類列表, 略過隱藏分類與我的收藏
     */
    private void updateCategoryList(Cursor data){
        ShePair lastClickPackagePair = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        UserPreferencesManager.getInstance().getCloudLastSelectedTypeId(lastClickPackagePair.first);

        // The list is cleared before rebuilding, so an empty cursor leaves it empty and later taps
        // are ignored.
        mCategoryList.clear();
        List<String> hiddenCategoryId = BookShelfLogic.getInstance().getLBSHideCategoryList();

        if (data.moveToFirst()) {
            boolean isHideCategory = false;
            do {
                // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the
                // "name" or "customCategoryId" column.
                String name = data.getString(data.getColumnIndexOrThrow("name"));
                String customCategoryId = data.getString(data.getColumnIndexOrThrow("customCategoryId"));

                isHideCategory = false;
                // Hidden categories are filtered only for users who are both logged in and in
                // experience mode; the id match ignores case.
                if(PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                    for (String id : hiddenCategoryId) {
                        if (id.equalsIgnoreCase(customCategoryId)) {
                            isHideCategory = true;
                            break;
                        }
                    }
                }

                // 我的收藏不顯示
                if (customCategoryId.contains(BookDBManager.CATEGORY_MYFAVORITE_BOOKS)) {
                    isHideCategory = true;
                }

                // 有篩選到hideCategory不顯示
                if(!isHideCategory){
                    BookShelfTabItem item = new BookShelfTabItem();
                    item.typeId = customCategoryId;
                    item.typeName = name;
                    mCategoryList.add(item);
                }
            } while (data.moveToNext());
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Only ID_CATEGORY_CLOUD gets a loader; any other id returns null.
        switch (id) {
            case ID_CATEGORY_CLOUD:
                return BookShelfLogic.getInstance().getPkgCagegoryLoader(pkg);
            default:
                break;
        }
        return null;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if(loader.getId() == ID_CATEGORY_CLOUD){
            // A null or already closed cursor is skipped, which leaves the previous mCategoryList
            // in place.
            if(data != null && !data.isClosed()){
                updateCategoryList(data);
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        loader.getId();
    }

    // EventBus
    public void onNotifyRefreshModuleDataEvent(final NotifyRefreshModuleDataEvent event){
        // The loader restarts only while the new home is visible; the activity is cast to
        // MainActivityV5, and the restart goes through postInHandler so a later cancel event can
        // drop it before it runs.
        if(getActivity() != null && ((MainActivityV5)getActivity()).isNewHomeVisibled()){
            postInHandler(this::restartLoader);
        }
    }

    public void onNotifyBookListCancelLoaderEvent(final NotifyBookListCancelLoaderEvent event){
        // Queued restarts are removed first, so a pending restartLoader cannot recreate the loader
        // after it is destroyed.
        removeHandlerCallbacks();
        if (mHandler != null && !isFragmentOutOfActivity()) {
            mHandler.post(() -> {
                destroyLoader(ID_CATEGORY_CLOUD);
            });
        }
    }

    public void onNotifyModuleCategoryModeUpdatedEvent(final NotifyModuleCategoryModeUpdatedEvent event){
        // Both labels are recomputed on the main thread, and the event's isRefresh value decides
        // whether the chosen category is saved and the main page refreshed.
        if (mHandler != null && !isFragmentOutOfActivity()) {
            mHandler.post(() -> {
                this.initMode();
                this.initCategory(event.isRefresh());
            });
        }
    }

    // 內部 handler & runnable
    private void postInHandler(Runnable r){
        postInHandler(r, 0);
    }

    /**
     * Every runnable is kept in runnableQueue so removeHandlerCallbacks can cancel it. Each entry
     * leaves the queue when it runs, or when removeHandlerCallbacks empties it. Nothing is queued
     * before onCreateView creates mHandler.
     */
    private void postInHandler(Runnable r, long delay){
        // Without a handler the runnable is silently dropped; the wrapper just added is the last
        // element, which is why get(size - 1) selects it, and it removes itself from the queue
        // before running r.
        if(mHandler != null){
            runnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    runnableQueue.remove(this);
                    r.run();
                }
            });
            if(delay > 0){
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), delay);
            }else{
                mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
            }
        }
    }

    /**
     * With a null token removeCallbacks removes every posting of each queued wrapper; the queue is
     * then cleared, and any values given are removed as message codes.
     */
    private void removeHandlerCallbacks(int... values){
        if(runnableQueue != null && mHandler != null){
            for(Runnable r : runnableQueue) {
                if(mHandler != null) {
                    mHandler.removeCallbacks(r, null);
                }
            }
            runnableQueue.clear();
        }

        if(values != null && values.length > 0 && mHandler != null){
            for(int what : values) {
                if(mHandler != null) {
                    mHandler.removeMessages(what);
                }
            }
        }
    }

    @Override
    public void removeAllCallbacks() {
        destroyLoader(ID_CATEGORY_CLOUD);
        removeHandlerCallbacks(ID_CATEGORY_CLOUD);
        super.removeAllCallbacks();
    }

    /**
     * 取得首選分類的名稱
     */
    private String findFixCategoryName(List<String> categories, String targetId) {
        if (categories == null || categories.isEmpty()) return null;

        String defaultName = null;
        for (int i = 0; i < categories.size(); i++) {
            String item = categories.get(i);
            if (item != null && item.contains(";")) {
                String[] parts = item.split(";", 2); // 最多分2份
                String id = parts[0];
                String name = parts.length > 1 ? parts[1] : "";

                if (i == 0) {
                    defaultName = name; // 第一個作為預設值
                }
                if (id.equals(targetId)) {
                    return name;
                }
            }
        }

        return defaultName; // 若找不到就回傳第一個名稱（可為 null）
    }


    /**
     * Unlike the name lookup, the default here is the id of the first well-formed entry at any
     * index; names are compared exactly, and a null targetName matches nothing and returns that
     * default.
     */
    private String findFixCategoryId(List<String> categories, String targetName){
        if (categories == null || categories.isEmpty()) return null;

        String defaultId = null;
        for (int i = 0; i < categories.size(); i++) {
            String item = categories.get(i);
            if (item != null && item.contains(";")) {
                String[] parts = item.split(";", 2);

                String id = parts[0];
                String name = parts.length > 1 ? parts[1] : "";

                if (defaultId == null) {
                    defaultId = id;
                }
                if (name.equals(targetName)) {
                    return id;
                }
            }
        }

        return defaultId;
    }

    /**
     * 取得所有更多,模式分類名稱
     */
    private String getCategoryName(String catId, List<String> homeCustomCategories, List<String> userPkgCategories) {
        String name = findNameInList(homeCustomCategories, catId);
        if (name != null) return name;

        name = findNameInList(userPkgCategories, catId);
        if (name != null) return name;

        return null;
    }

    /**
     * Ids are matched ignoring case; an entry such as "5;" yields the empty name "", which
     * getCategoryName returns as found, while the caller in initCategory treats an empty name as
     * no match.
     */
    private String findNameInList(List<String> list, String catId) {
        if (list == null || catId == null) return null;

        for (String item : list) {
            if (item != null && item.contains(";")) {
                String[] parts = item.split(";", 2);
                String id = parts[0];
                String name = parts.length > 1 ? parts[1] : "";

                if (catId.equalsIgnoreCase(id)) {
                    return name;
                }
            }
        }

        return null;
    }

}
