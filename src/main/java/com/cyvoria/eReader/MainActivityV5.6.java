package com.cyvoria.eReader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.MainHeaderFragmentV5;
import com.cyvoria.eReader.fragment.MessageFragment;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.fragment.audio.AudioBookFragment;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.fragment.dropdownmenu.PkgListFragmentV5;
import com.cyvoria.eReader.fragment.dropdownmenu.ShelfListFragmentV5;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.fragment.notify.DownloadListFragmentPadV5;
import com.cyvoria.eReader.fragment.setting.SettingFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshHomeModuleEvent;
import com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.MySwipeRefreshLayout;
import com.cyvoria.eReader.viewmodel.AudioFlowViewModel;
import java.util.List;

public class MainActivityV5 extends AppCompatActivity implements
        OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor> {

    protected FrameLayout header_list;
    protected FrameLayout mFooterListLayout;
    protected FrameLayout mShelfCategoryListLayout;
    protected FrameLayout mFilterLayoutPad;

    protected Fragment mAddContent;
    protected MainHeaderFragmentV5 mHeaderFragment;
    protected MainFooterFragmentV5 mFooterFragment;
    protected MessageFragment mMsgFragment;
    protected ShelfCategoryListFragment mShelfCategoryListFragment;
    private PkgListFragmentV5 mPkgListFragment;
    private ShelfListFragmentV5 mShelfListFragment;
    private DownloadListFragmentPadV5 mDownloadListPadFragment;
    public static MySwipeRefreshLayout laySwipe;

    protected static H mHandler;

    //Audio flow
    public static AudioFlowViewModel audioViewModel;

    private final PkgListFragmentV5.PkgListListener mPkgListListener;

    private final ShelfListFragmentV5.ShelfListListener mShelfListListener;

    private final MainHeaderFragmentV5.OnMainHeaderTabListener mHeaderTabListener;

    private final MainFooterFragmentV5.OnMainFooterTabListener mFooterTabListener;

    private final SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh;

    private void init(Bundle savedInstanceState) {

        // After a restore, all restored fragments are removed before the new ones are built, so no
        // stale copies are left under the same tags.
        if (savedInstanceState != null) {
            clearAllFragments();
        }

        if (mHeaderFragment == null) {
            mHeaderFragment = new MainHeaderFragmentV5();
            mHeaderFragment.setOnMainHeaderTabListener(mHeaderTabListener);
        }
        replaceHeader(mHeaderFragment);

        // On the first footer selection, opens the package list home (position 1) once. The -1 old
        // position skips removing callbacks from the previous content.
        if (UserPreferencesManager.getInstance().isFooterItemSelectedFirstTime()) {
            UserPreferencesManager.getInstance().setFooterItemSelectedFirstTime(true);
            changeShelf(-1, 1, null, null);
        }

        if (mFooterFragment == null) {
            mFooterFragment = new MainFooterFragmentV5();
            mFooterFragment.setOnMainFooterTabListener(mFooterTabListener);
        }
        replaceFooter(mFooterFragment);
        int defaultPosition = 1;
        int currentPosition = UserPreferencesManager.getInstance().getUserLastShelfPosition();
        // The saved position must be within 0..6. Any other value is reset to 1 and written back.
        if (currentPosition < 0 || currentPosition > 6) {
            currentPosition = defaultPosition;
            UserPreferencesManager.getInstance().saveUserLastShelfPosition(defaultPosition);
        }
        mFooterFragment.setCurrentPosition(currentPosition);

        mPkgListFragment = PkgListFragmentV5.newInstance(mPkgListListener);
        // A saved package id containing "-2" is not kept for a guest; it is replaced with "-1" and
        // the un-rent recommend title.
        if (UserPreferencesManager.getInstance().getUserLastSelectedPkg().first.contains("-2") && !PersonalLogic.getInstance().isLogin()) {
            String pkgTitleRecommendBookUnRent = HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_un_rent);
            UserPreferencesManager.getInstance().saveUserLastSelectedPkg("-1", pkgTitleRecommendBookUnRent);
        }

        refreshPkgListCurrentId();
        replaceHeaderList(mPkgListFragment);

        mShelfListFragment = ShelfListFragmentV5.newInstance(mShelfListListener);

        if (SystemManager.getInstance().isPad()) {
            mDownloadListPadFragment = DownloadListFragmentPadV5.newInstance();
            replaceDownloadList(mDownloadListPadFragment);
        }

        if (mMsgFragment == null) {
            mMsgFragment = new MessageFragment();
        }
        replaceNotification(mMsgFragment);

        // Restarts loader 0 so this activity gets fresh cursor callbacks on every init.
        LoaderManager.getInstance(this).restartLoader(0, null, this);

        appUpdateCheck();
        // laySwipe is static and must be assigned before init runs, or this throws a
        // NullPointerException.
        laySwipe.setOnRefreshListener(onSwipeToRefresh);
        laySwipe.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_green_light, android.R.color.holo_orange_light);

        // Add shelf category fragment
        mShelfCategoryListFragment = new ShelfCategoryListFragment();
        switchContentFragment(mShelfCategoryListFragment, R.id.shelf_category_list_layout, "replace_shelf_category_frame");
    }

    private void switchHeaderList(int shelfPosition) {
        // Only positions 1 and 2 have a header dropdown; other positions keep the list that was
        // shown last.
        if (shelfPosition == 1) {
            refreshPkgListCurrentId();
            replaceHeaderList(mPkgListFragment);
        } else if (shelfPosition == 2) {
            refreshShelfListCurrentId();
            replaceHeaderList(mShelfListFragment);
        }
    }

    protected void replaceFooter(Fragment fragment, int... anim) {
        switchContentFragment(fragment, R.id.main_footer_layout, "replace_footer_frame", anim);
    }

    protected void replaceFooterList(Fragment fragment, int... anim) {
        switchContentFragment(fragment, R.id.main_footer_list_layout, "replace_footer_list_frame", anim);
    }

    protected void replaceFilterList(Fragment fragment, int... anim) {
        switchContentFragment(fragment, R.id.main_filter_layout, "replace_filter_list_frame", anim);
    }

    protected void replaceHeader(Fragment fragment, int... anim) {
        // The anim values are not passed on here, so header, header list, download list and
        // notification replacements never animate.
        switchContentFragment(fragment, R.id.main_header_layout, "replace_header_frame");
    }

    protected void replaceHeaderList(Fragment fragment, int... anim) {
        switchContentFragment(fragment, R.id.main_header_list_layout, "replace_header_list_frame");
    }

    protected void replaceDownloadList(Fragment fragment, int... anim) {
        switchContentFragment(fragment, R.id.main_download_list_layout, "replace_download_list_frame");
    }

    protected void replaceNotification(Fragment fragment, int... anim) {
        switchContentFragment(fragment, R.id.main_notification_layout, "replace_notification_frame");
    }

    private void changeShelf(int oldPosition, int newPosition, String typeID, String typeName) {
        changeShelf(oldPosition, newPosition, typeID, typeName, null);
    }

    /**
     * Positions: 1 package list home, 2 book shelf, 3 settings, 4 missions, 5 blog, 6 audio.
     * Anything outside 0..6 falls back to 1. Position 0 passes the check but matches no branch, so
     * fragment stays null and replaceContent does nothing. That position is still saved as the
     * last shelf.
     */
    private void changeShelf(final int oldPosition, int newPosition, final String typeID, final String typeName, final String audioBookId) {
        if (newPosition < 0 || newPosition > 6) {
            newPosition = 1;
        }
        final int defaultPosition = newPosition;

        // All work is posted to the handler, so it runs after the current call returns and reads
        // the content fragment as it is at that time.
        mHandler.post(() -> {
            Fragment contentFragment = getCurrentContentFragment();
            // Pending callbacks of the old content are removed only on a real switch from a known
            // position. oldPosition -1 marks the first call from init. The cast assumes every
            // content fragment is a BaseFragment.
            if (oldPosition != -1 && oldPosition != defaultPosition && contentFragment != null) {
                ((BaseFragment) contentFragment).removeAllCallbacks();
            }

            setRefreshing(false);
            switchHeaderList(defaultPosition);

            Fragment fragment = null;
            if (defaultPosition == 5) {
                setRefreshSwipeEnable(true);
                setRefreshEnable(true);
                if (contentFragment instanceof BlogArticleFragment) {
                    BlogArticleFragment fragment_blog = (BlogArticleFragment) contentFragment;
                    if (typeName != null) {
                        if (fragment_blog.isBlogHomeShown()) {
                            fragment_blog.hideBlogHome();
                        }
                        BusProvider.getInstance().post(new SelectedCategoryEvent(ShelfCategoryListFragment.CATEGORY_TYPE.BLOG, typeName));
                    } else {
                        // Show blog home
                        if (!fragment_blog.isBlogHomeShown()) {
                            fragment_blog.showBlogHome();
                        } else {
                            // scroll to top
                            fragment_blog.listScrollToTop();
                        }
                    }
                    // Tapping the current tab again, or picking a category within it, updates the
                    // existing fragment and returns early. The last position is not saved again
                    // and the content is not replaced. Positions 1, 2, 3, 4 and 6 follow the same
                    // rule.
                    return;
                } else {
                    // 首頁官方部落格 Tips
                    if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(OperationTipsFragment.TipsType.BLOG)) {
                        showOperationTips(OperationTipsFragment.TipsType.BLOG);
                    }

                    if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
                        mHeaderFragment.refreshArrowNumberLayout(false);
                        changeHeader(getString(R.string.footer_btn_blog), MainHeaderFragmentV5.TitleType.BLOG, false, false);
                    }
                    fragment = BlogArticleFragment.newInstance(typeName);
                }
            } else if (defaultPosition == 1) {
                setRefreshSwipeEnable(true);
                setRefreshEnable(true);
                if (contentFragment instanceof MainPageFragmentV5) {
                    MainPageFragmentV5 mainPageFragmentPad = (MainPageFragmentV5) contentFragment;
                    if (typeID != null) {
                        // Only a package id different from the one shown causes a save and
                        // refresh. The same id just scrolls the list to the top.
                        if (!mPkgListFragment.getPkgId().equals(typeID)) {
                            UserPreferencesManager.getInstance().saveUserLastSelectedPkg(typeID, "ASSIGN");
                            UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(typeID, typeName);
                            refreshPkgListCurrentId();
                            mPkgListFragment.refreshListView();
                            mainPageFragmentPad.refresh();
                        } else {
                            mainPageFragmentPad.listScrollToTop();
                        }
                    } else {
                        mainPageFragmentPad.listScrollToTop();
                    }

                    BusProvider.getInstance().post(new NotifyRefreshHomeModuleEvent());
                    return;
                } else {
                    saveSwitchBookShelfLog(BookLogic.BookSelfType.Cloud);
                    // The title comes from the package list first. If that gives nothing, a
                    // fallback is picked from the saved package id: ids containing "-1" get the
                    // rent or un-rent recommend title, and ids containing "PKG_10001" get the VIP
                    // or guest title.
                    String title = "";

                    if (mPkgListFragment != null) {
                        if (typeID != null && typeName != null) {
                            UserPreferencesManager.getInstance().saveUserLastSelectedPkg(typeID, "ASSIGN");
                            UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(typeID, typeName);
                        }
                        refreshPkgListCurrentId();
                        mPkgListFragment.refreshListView();
                        if (mPkgListFragment.getPkgName() != null) {
                            title = mPkgListFragment.getPkgName();
                        }
                    }

                    if ("".equals(title)) {
                        ShePair<String, String> shelf = UserPreferencesManager.getInstance().getUserLastSelectedPkg();

                        if (shelf.first.contains("-1")) {
                            if (PersonalLogic.getInstance().isTrialUser()) {
                                title = HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_un_rent);
                            } else {
                                title = HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_rent);
                            }
                        } else if (shelf.first.contains("PKG_10001")) {
                            title = (PersonalLogic.getInstance().isLogin() ?
                                    getString(R.string.recommend_article_package_name_vip) :
                                    getString(R.string.pkg_main_title_default_pkg_guest));
                        }
                    }

                    if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
                        mHeaderFragment.refreshArrowNumberLayout(true);
                        String mainTitleLogo = "";
                        if (mPkgListFragment.getPkgId().startsWith("PKG_10001")) {
                            mainTitleLogo = UserPreferencesManager.getInstance().getDataArGuidedTourBnLogo();
                        }
                        changeHeader(title, MainHeaderFragmentV5.TitleType.LIST, mainTitleLogo, false, true);
                    }
                    fragment = MainPageFragmentV5.newInstance();
                }
            } else if (defaultPosition == 2) {
                setRefreshSwipeEnable(true);
                setRefreshEnable(false);
                if (contentFragment instanceof BookShelfFragment) {
                    BookShelfFragment bookShelfFragment = (BookShelfFragment) contentFragment;
                    if (typeID != null) {
                        if (!mShelfListFragment.getCurrentShelfId().equals(typeID)) {
                            // The shelf category is found by matching typeName against each item's
                            // typeId. With no match the first category, index 0, is used. This
                            // requires a non-empty category list, or get(0) throws.
                            List<BookShelfTabItem> list_Category = BookShelfLogic.getInstance().getBookShelfCategoryList();
                            int position = 0; // Default is the first category
                            for (int i = 0; i < list_Category.size(); i++) {
                                if (list_Category.get(i).typeId.equals(typeName)) {
                                    position = i;
                                    break;
                                }
                            }
                            bookShelfFragment.onSelectedShelf(list_Category.get(position).typeId, list_Category.get(position).typeName);
                            refreshShelfListCurrentId();
                            mShelfListFragment.refreshListView();
                            mHeaderFragment.setTitle(mShelfListFragment.getShelfName());
                        } else {
                            // A null typeName, or one equal to the current category, means the
                            // same tab was tapped, so the list only scrolls up.
                            if (typeName == null || bookShelfFragment.getCurrentCategoryId().equals(typeName)) {
                                bookShelfFragment.listScrollToTop();
                            } else {
                                List<BookShelfTabItem> list_Category = BookShelfLogic.getInstance().getBookShelfCategoryList();
                                int position = 0; // Default is the first category
                                for (int i = 0; i < list_Category.size(); i++) {
                                    if (list_Category.get(i).typeId.equals(typeName)) {
                                        position = i;
                                        break;
                                    }
                                }
                                bookShelfFragment.onSelectedShelf(list_Category.get(position).typeId, list_Category.get(position).typeName);
                                refreshShelfListCurrentId();
                                mShelfListFragment.refreshListView();
                                mHeaderFragment.setTitle(mShelfListFragment.getShelfName());
                            }
                        }
                    } else {
                        bookShelfFragment.listScrollToTop();
                    }
                    return;
                } else {
                    // The AR tip is shown only when the last shelf type id is "0" and the tip has
                    // not been shown before.
                    if ("0".equals(UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId()) &&
                            !PersonalLogic.getInstance().isOperationTipsIsShowOver(OperationTipsFragment.TipsType.BOOK_SHELF_AR)) {
                        showOperationTips(OperationTipsFragment.TipsType.BOOK_SHELF_AR);
                    }

                    String title = "";
                    if (mShelfListFragment != null) {
                        if (typeID != null && typeName != null) {
                            UserPreferencesManager.getInstance().setBookShelfLastSelectedTypeId(typeID);
                            UserPreferencesManager.getInstance().setBookShelfLastSelectedCategory(typeID, typeName);
                        }
                        refreshShelfListCurrentId();
                        mShelfListFragment.refreshListView();
                        if (mShelfListFragment.getShelfName() != null) {
                            title = mShelfListFragment.getShelfName();
                        }
                    }

                    if ("".equals(title)) {
                        title = getString(R.string.footer_btn_shelf);
                    }

                    if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
                        mHeaderFragment.refreshArrowNumberLayout(false);
                        changeHeader(title, MainHeaderFragmentV5.TitleType.SHELF, false, true);
                    }

                    fragment = new BookShelfFragment();
                }
            } else if (defaultPosition == 3) {
                setRefreshSwipeEnable(true);
                setRefreshEnable(false);
                if (contentFragment instanceof SettingFragmentV5) {
                    return;
                }

                if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
                    mHeaderFragment.refreshArrowNumberLayout(false);
                    changeHeader(getString(R.string.footer_btn_setting), MainHeaderFragmentV5.TitleType.SETTING, false, false);
                }
                fragment = new SettingFragmentV5();
            } else if (defaultPosition == 4) {
                setRefreshSwipeEnable(true);
                setRefreshEnable(true);
                if (contentFragment instanceof MissionFragment) {
                    MissionFragment fragment_missionFragment = (MissionFragment) contentFragment;
                    if (typeName != null && !fragment_missionFragment.getCurrentCategoryId().equals(typeName)) {
                        // typeName must be numeric here; parseInt throws NumberFormatException
                        // otherwise.
                        fragment_missionFragment.changeCategory(Integer.parseInt(typeName));
                    } else {
                        // scroll to top
                        fragment_missionFragment.listScrollToTop();
                    }
                    return;
                } else {
                    if (typeName != null) {
                        UserPreferencesManager.getInstance().setMissionCategoryLastSelected(SystemManager.getInstance().getCurrentUser(), typeName);
                    }
                    if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
                        mHeaderFragment.refreshArrowNumberLayout(false);
                        changeHeader(getString(R.string.footer_btn_mission), MainHeaderFragmentV5.TitleType.MISSION, true, false);
                    }
                    if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(OperationTipsFragment.TipsType.MISSION)) {
                        showOperationTips(OperationTipsFragment.TipsType.MISSION);
                    }
                    fragment = new MissionFragment();
                }


            } else if (defaultPosition == 6) {
                setRefreshSwipeEnable(true);
                setRefreshEnable(true);
                if (contentFragment instanceof AudioBookFragment) {
                    ((AudioBookFragment) contentFragment).listScrollToTop();
                    return;
                } else {
                    if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
                        mHeaderFragment.refreshArrowNumberLayout(false);
                        changeHeader(getString(R.string.footer_btn_audio), MainHeaderFragmentV5.TitleType.AUDIO, false, false);
                    }
                    fragment = new AudioBookFragment();
                    // Navigation params are set on the shared view model right after the fragment
                    // is created but before it is committed, so the new fragment can read them
                    // once it starts.
                    audioViewModel.setAudioNavigationParams(typeName, audioBookId);
                }
            }

            closeEditView();

            // The position is saved before the content is replaced. setBookCountInToolBar and init
            // read it back as the current shelf.
            UserPreferencesManager.getInstance().saveUserLastShelfPosition(defaultPosition);
            replaceContent(fragment);
        });
    }

    private void changeHeader(String mTitle, MainHeaderFragmentV5.TitleType mTitleType, boolean showMission, boolean showSearch) {
        changeHeader(mTitle, mTitleType, "", showMission, showSearch);
    }

    private void changeHeader(final String mTitle, final MainHeaderFragmentV5.TitleType mTitleType, final String mLogo, boolean showMission, boolean showSearch) {
        // The header update is delayed 300 ms, probably to let a header fragment that was just
        // replaced attach first. Because of the delay, fast tab switches may apply titles in the
        // order they were posted.
        mHandler.postDelayed(() -> {
            mHeaderFragment.setTitle(mTitle, mTitleType, mLogo);
            mHeaderFragment.refreshPushLayout();
            mHeaderFragment.showMissionHeader(showMission);
            mHeaderFragment.showSearchButton(showSearch);
        }, 300);

    }

    public void setBookCountInToolBar(int bookCount, String categoryName){
        if(UserPreferencesManager.getInstance().getUserLastShelfPosition() == 2) {
            Fragment contentFragment = getSupportFragmentManager().findFragmentByTag("replace_content_frame");
            List<BookShelfTabItem> list_category = BookShelfLogic.getInstance().getBookShelfCategoryList();
            // The saved shelf type id is used as an index into the category list. It must parse as
            // an int within the list's bounds, or this throws.
            int currentPosition = Integer.parseInt(UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId());
            if (categoryName.equals(list_category.get(currentPosition).typeName) && contentFragment != null){
                ((BookShelfFragment)contentFragment).setBookCount(bookCount);
            }
        }
    }

    protected void replaceContent(Fragment fragment, int... anim) {
        if (header_list != null && header_list.isShown()) {
            closeHeaderList(null);
        }
        if (mFooterListLayout != null && mFooterListLayout.isShown()) {
            mFooterListLayout.setVisibility(View.GONE);
        }
        if (mFilterLayoutPad != null && mFilterLayoutPad.isShown()) {
            mFilterLayoutPad.setVisibility(View.GONE);
        }
        if (mShelfCategoryListLayout != null && mShelfCategoryListLayout.isShown()) {
            closeShelfCategoryList();
        }
        switchContentFragment(fragment, R.id.main_content_layout, "replace_content_frame");
    }

    /**
     * Replaces whatever sits in layoutId under the given tag. If the fragment already there has
     * the same simple class name, nothing happens. So a fresh instance of the same type never
     * replaces the old one, and its arguments are ignored. Callers that need new content of the
     * same type must update the existing instance instead.
     */
    public synchronized void switchContentFragment(Fragment fragment, final int layoutId, final String tag, int... anim) {

        if (fragment == null) {
            return;
        }

        String newFragmentName = fragment.getClass().getSimpleName();
        String oldFragmentName = "";
        Fragment old = getSupportFragmentManager().findFragmentByTag(tag);
        if (old != null) {
            oldFragmentName = old.getClass().getSimpleName();
        }
        // Only the simple class name is compared, so two different fragment classes with the same
        // simple name in different packages count as the same and block the swap.
        if (newFragmentName.equals(oldFragmentName)) {
            return;
        }

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Only 4 or 2 animation ids are applied; any other count, including none, commits without
        // custom animations. Case 2 falls through into default, which only breaks, so the result
        // is the same.
        switch (anim.length) {
            case 4:
                ft.setCustomAnimations(anim[0], anim[1], anim[2], anim[3]);
                break;
            case 2:
                ft.setCustomAnimations(anim[0], anim[1]);
            default:
                break;
        }

        ft.replace(layoutId, fragment, tag);
        // The commit is allowed after state is saved, so a replace made while the activity is
        // stopped may be lost on restore. init clears fragments on a saved state and rebuilds them
        // for that reason.
        ft.commitAllowingStateLoss();

        // Runs the transaction at once so findFragmentByTag sees the new fragment straight after
        // this call. It is skipped while finishing or destroyed, and any failure here is
        // swallowed.
        if (!isFinishing() && !isDestroyed()) {
            try {
                getSupportFragmentManager().executePendingTransactions();
            } catch (Exception e) {
            }
        }
    }

    public Fragment getCurrentContentFragment() {
        return getSupportFragmentManager().findFragmentByTag("replace_content_frame");
    }

    @Override
    public synchronized void addFragment(Fragment fragment, int... anim) {

        if (fragment == null) {
            return;
        }

        mAddContent = fragment;

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        switch (anim.length) {
            case 4:
                ft.setCustomAnimations(anim[0], anim[1], anim[2], anim[3]);
                break;
            case 2:
                ft.setCustomAnimations(anim[0], anim[1]);
            default:
                break;
        }
        ft.add(R.id.main_full_layout, fragment, "add_full_content_frame");
        ft.addToBackStack(null);
        // Unlike the replace path, there is no same-class check here, so calling this twice stacks
        // two copies.
        ft.commitAllowingStateLoss();

        if (!isFinishing() && !isDestroyed()) {
            try {
                getSupportFragmentManager().executePendingTransactions();
            } catch (Exception e) {
            }
        }
    }
}
