/*
 * Builds the main screen's header bar and reports taps on its buttons to a registered listener as
 * tab values. On view creation it inflates the layout, finds the views, wires click handlers and
 * starts two cursor loaders, one for the download count and one for the push-message count.
 * onLoadFinished reads a "count" column from each cursor and refreshes the matching badge. A bus
 * subscriber restarts both loaders on the main looper when the login status changes, so the bus
 * handler is registered in onAttach and removed in onDetach. Public setters let the host switch
 * the title between text and a remote image, pick the menu icon by title type, and show or hide
 * the buy, search and "N" hint views.
 */
package com.cyvoria.eReader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.events.ActionEvent.ShowOperationTipsEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.squareup.otto.Subscribe;

/**
 * 主標頭 fragment
 */
public class MainHeaderFragmentV5
        extends BaseFragment
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Loader ids for this fragment's LoaderManager; MonitorPushMessageCount works out to 2, so the
     * two loaders never share an id.
     */
    private static final int MonitorDownloadCount = 1;
    private static final int MonitorPushMessageCount = MonitorDownloadCount + 1;

    protected View rootView;
    protected View download_list_btn;
    protected View search_btn;
    protected View setting_btn;
    protected View titleLayout;
    protected View menu_layout;
    protected ImageView menu_icon;
    protected TextView menu_new_hint;
    protected TextView title_txtV;
    protected ImageView title_imgV;

    /**
     * May be null; onClick then drops the chosen tab silently.
     */
    protected OnMainHeaderTabListener mTabListener;
    /**
     * Created in onCreateView; until then onLoginStatusChange skips the loader restart because
     * this is still null.
     */
    protected Handler mHandler;

    protected View buy_book_btn;

    private boolean isPad;
    private TextView notify_download_count_TxV;
    private TextView notify_push_msg_count_TxV;

    // Titlte type
    private TitleType titleType;

    /**
     * Each value picks the menu icon in setTitle; LIST and SHELF share one icon and are the only
     * types for which hasDropDownMenu returns true.
     */
    public enum TitleType
    {
        LIST,
        SHELF,
        MISSION,
        BLOG,
        AUDIO,
        SETTING
    }

    /**
     * Values handed to OnMainHeaderTabListener; onClick here produces DOWNLOAD_LIST, SEARCH, TITLE
     * and SETTING, but never NOTIFY.
     */
    public enum MainHeaderV5Tab
    {
        DOWNLOAD_LIST,
        SEARCH,
        TITLE,
        NOTIFY,
        SETTING
    }

    public interface OnMainHeaderTabListener {
        void onClickTab(MainHeaderV5Tab tab, Object param);
    }

    /**
     * The bus is given this inner object rather than the fragment, so only its annotated method is
     * subscribed; it forwards to the public onLoginStatusChange.
     */
    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onLoginStatusChange(LoginStatusChangeEvent evt) {
            MainHeaderFragmentV5.this.onLoginStatusChange(evt);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_main_header_v5_3, container, false);
        isPad = SystemManager.getInstance().isPad();
        // Bound to the main looper so loader restarts triggered by bus events run on the UI thread
        // whichever thread posts the event.
        mHandler = new Handler(Looper.getMainLooper());
        // findView must run before init, which calls setOnClickListener on the found views; an id
        // missing from the layout would leave a field null and fail there.
        findView();
        init();
        return rootView;
    }

    private void findView()
    {
        download_list_btn = rootView
                .findViewById(R.id.main_header_download_list_btn);
        search_btn = rootView.findViewById(R.id.main_header_search_btn);
        setting_btn = rootView.findViewById(R.id.main_header_setting_btn);
        titleLayout = rootView.findViewById(R.id.main_header_title_layout);
        menu_layout = rootView.findViewById(R.id.main_header_menu_btn);
        menu_icon = rootView.findViewById(R.id.main_header_menu_img);
        menu_new_hint = rootView.findViewById(R.id.notify_new_pkg_count_TxV);
        title_txtV = rootView.findViewById(R.id.main_header_title_txtV);
        title_imgV = rootView.findViewById(R.id.main_header_title_iv);
        buy_book_btn = rootView.findViewById(R.id.main_header_buy_book_btn);
        notify_download_count_TxV = rootView
                .findViewById(R.id.notify_download_count_TxV);
        notify_push_msg_count_TxV = rootView
                .findViewById(R.id.notify_push_msg_count_TxV);
    }

    private void init()
    {
        download_list_btn.setOnClickListener(this);
        search_btn.setOnClickListener(this);
        setting_btn.setOnClickListener(this);
        titleLayout.setOnClickListener(this);
        menu_layout.setOnClickListener(this);
        // The download badge itself counts as a download-list tap, so onClick maps both views to
        // the same tab.
        notify_download_count_TxV.setOnClickListener(this);
        buy_book_btn.setOnClickListener(this);

        // Both the download-count and push-message loaders start here; a login status change
        // restarts both loaders.
        LoaderManager.getInstance(this).initLoader(MonitorDownloadCount, null, this);
        // initLoader reuses a loader already held under the same id instead of creating a new one,
        // so a recreated view reconnects to the existing count query.
        LoaderManager.getInstance(this).initLoader(MonitorPushMessageCount, null, this);

        // The buy button's starting visibility depends on the last saved shelf position.
        setBuyBookBtn();

        // 警告用戶，有別的 App 正在使用透明圖層，可能會影響正常使用
        View.OnTouchListener touchListener = (v, e)->{
            // The warning only appears while the shared static flag is on and the touch reports an
            // obscured window.
            if (MainActivityV5.showScreenOverlaysWarningFlag
                    && BookShelfLogic.getInstance().isMotionEventWindowsObscured(e))
            {
                // Only ACTION_UP opens the dialog, giving one dialog per tap rather than one for
                // each down and move event.
                if (e.getAction() == MotionEvent.ACTION_UP)
                {
                    KollectDialogFragment kollectDialog = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                    kollectDialog.setCancelable(false); //是否可以用實體按鍵Back離開
                    kollectDialog.setTitle(getString(SystemManager.getInstance().isPad() ?
                            R.string.overlays_detected_warning_pad :
                            R.string.overlays_detected_warning_phone));
                    kollectDialog.setLeftButton(getString(R.string.overlays_detected_warning_left_btn),
                            v1 -> {
                                // The left button clears the shared static flag, which stops
                                // further warnings; the right button only closes the dialog.
                                MainActivityV5.showScreenOverlaysWarningFlag = false;
                                kollectDialog.dismiss();
                            });
                    kollectDialog.setRightButton(getString(R.string.overlays_detected_warning_right_btn),
                            v1 -> kollectDialog.dismiss());
                    kollectDialog.show(getChildFragmentManager(), "KollectDialogFragment");
                }
            }
            // Returning false leaves the event unconsumed, so the normal click on setting_btn
            // still fires after the warning check.
            return false;
        };

        setting_btn.setOnTouchListener(touchListener);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        BusProvider.getInstance().register(mEventBusHandler);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        BusProvider.getInstance().unregister(mEventBusHandler);
    }

    @Override
    public void onClick(View v)
    {
        // The buy button is handled inline below and leaves tab null, so it is never reported to
        // the listener.
        MainHeaderV5Tab tab = null;
        if (buy_book_btn == v)
        {
            HBApplication.setFirebaseLogEvent(getString(R.string.category_mission_tobuy),
                    getString(R.string.action_click), "", "");
            // Logged-in, non-experience users go through gotoBookStore with the URL and query
            // string passed apart; everyone else gets the same URL with the query appended, opened
            // by an ACTION_VIEW intent.
            if (PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isExperience())
            {
                String url = "https://www.bookstore.example/Homes/book";
                String params = "utm_source=EbookApp&utm_medium=MissionPage&utm_campaign=book&utm_content=goBuyBook";
                SystemManager.getInstance().gotoBookStore(getActivity(), url, params);
            }
            else
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.bookstore.example/Homes/book?" +
                        "utm_source=EbookApp&utm_medium=MissionPage&utm_campaign=book&utm_content=goBuyBook"));
                startActivity(intent);
            }
        }

        if (download_list_btn == v || notify_download_count_TxV == v)
            tab = MainHeaderV5Tab.DOWNLOAD_LIST;

        if (titleLayout == v || menu_layout == v)
            tab = MainHeaderV5Tab.TITLE;

        if (search_btn == v)
            tab = MainHeaderV5Tab.SEARCH;

        // With IS_DEMO_LIMIT_ON set, settings taps are not reported, though the overlay touch
        // check above still runs.
        if (setting_btn == v && !BuildFlag.IS_DEMO_LIMIT_ON)
            tab = MainHeaderV5Tab.SETTING;

        if (tab != null && mTabListener != null) mTabListener.onClickTab(tab, null);
    }

    public void setOnMainHeaderTabListener(OnMainHeaderTabListener l)
    {
        mTabListener = l;
    }

    /**
     * Shows plain text and hides the title image; titleType and the menu icon are left as they
     * were.
     */
    public void setTitle(String text)
    {
        title_txtV.setText(text);
        title_imgV.setVisibility(View.GONE);
        title_txtV.setVisibility(View.VISIBLE);
    }

    /**
     * type and url must not be null, since the switch and url.contains dereference them; null or
     * empty text keeps the previous title text, which is still shown if the image later fails.
     */
    public void setTitle(String text, TitleType type, String url)
    {
        titleType = type;
        if (text != null && !text.isEmpty()) title_txtV.setText(text);
        switch (titleType)
        {
            case AUDIO:
                menu_icon.setImageResource(R.drawable.hd_listen);
                break;
            case BLOG:
                menu_icon.setImageResource(R.drawable.hd_blog);
                break;
            case MISSION:
                menu_icon.setImageResource(R.drawable.hd_event);
                break;
            case SHELF:
            case LIST:
                menu_icon.setImageResource(R.drawable.icon_menu);
                break;
            case SETTING:
                menu_icon.setImageResource(R.drawable.hd_setting);
                break;
        }
        // The settings button hides itself while the settings title is shown, and comes back for
        // every other type.
        setting_btn.setVisibility(titleType != TitleType.SETTING ? View.VISIBLE : View.GONE);
        // Only a URL containing this host string is loaded as an image; any other URL, even an
        // empty one, falls back to the text title.
        if (url.contains("kollect.example"))
        {
            setTitleImage(url);
            title_imgV.setVisibility(View.VISIBLE);
            title_txtV.setVisibility(View.GONE);
        }
        else
        {
            title_imgV.setVisibility(View.GONE);
            title_txtV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On failure the listener swaps back to the text title and returns true, marking the failure
     * handled so Glide does not apply its own error handling to the target; returning false on
     * success lets Glide put the drawable into title_imgV.
     */
    private void setTitleImage(String url) {
        Glide.with(title_imgV)
                .load(url)
                .fitCenter()
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        title_imgV.setVisibility(View.GONE);
                        title_txtV.setVisibility(View.VISIBLE);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(title_imgV);
    }

    public boolean hasDropDownMenu()
    {
        // Returns false before the three-argument setTitle first runs, because titleType starts
        // null.
        return (titleType == TitleType.LIST || titleType == TitleType.SHELF);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An id other than the two monitor ids returns null, and the throttle below is skipped.
        CursorLoader loader = null;
        switch (id)
        {
            case MonitorDownloadCount:
                loader = DownloadLogic.getInstance().getMonitorDownloadCountCursorLoader(getActivity());
                break;
            case MonitorPushMessageCount:
                loader = DownloadLogic.getInstance().getMonitorPushMessageCountCursorLoader(getActivity());
                break;
        }
        if(loader != null) {
            // 100毫秒內只更新一次
            loader.setUpdateThrottle(100);
        }
        return loader;
    }

    /**
     * The restart is posted to the main handler; restartLoader drops the old loader and builds a
     * new one through onCreateLoader, so both counts are queried again after a login change.
     */
    public void onLoginStatusChange(LoginStatusChangeEvent evt)
    {
        if(mHandler != null) {
            mHandler.post(()->{
                LoaderManager.getInstance(this).restartLoader(MonitorDownloadCount, null, this);
                LoaderManager.getInstance(this).restartLoader(MonitorPushMessageCount, null, this);
            });
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only the first row's "count" column is read. A missing column is printed and the
        // previous count kept; an empty cursor also keeps the previous count but still refreshes
        // the badge, while a null cursor skips the refresh.
        switch (loader.getId()) {
            case MonitorDownloadCount:
                if (cursor != null) {
                    if (cursor.moveToFirst())
                    {
                        try {
                            // 成功 且刷新
                            downloadCount = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                        }
                        catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    refreshDownloadLayout();
                }
                break;
            case MonitorPushMessageCount:
                if (cursor != null) {
                    if (cursor.moveToFirst())
                    {
                        try {
                            pushMessageCount = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                        }
                        catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    refreshPushLayout();
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        switch (loader.getId()) {
            case MonitorDownloadCount:
                break;
            case MonitorPushMessageCount:
                break;
        }
    }

    /**
     * The "N" text doubles as stored state that the one-argument overload reads back; INVISIBLE
     * rather than GONE keeps the hint's layout space.
     */
    public void refreshArrowNumberLayout(boolean isFirst, boolean isNew) {
        String text = isFirst ? "N" : "";
        menu_new_hint.setText(text);
        menu_new_hint.setVisibility(isFirst && isNew ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Example: after (true, false) the text is "N" but hidden; a later call with true finds "N"
     * and shows it, while after (false, x) the text is empty and it stays hidden.
     */
    public void refreshArrowNumberLayout( boolean isNew) {
        // isFirst or not, 先取出來文字
        boolean isFirst = menu_new_hint.getText().toString().equalsIgnoreCase("N");
        menu_new_hint.setVisibility(isFirst && isNew ? View.VISIBLE : View.INVISIBLE);
    }

    private boolean isShowNotifyBtn = true;
    private boolean isShowSettingBtn = true;

    /**
     * olddownloadCount holds the last positive count shown, used only to decide whether the badge
     * pulses; downloadCount holds the latest value from the loader.
     */
    private int olddownloadCount = 0,
            downloadCount;

    private int pushMessageCount;
    
    /**
     * 更新下載管理
     */
    private void refreshDownloadLayout() {
        // Counts of ten or more show the letter N instead of digits: 12 shows N, 9 shows 9.
        if (downloadCount >= 10) {
            notify_download_count_TxV.setText("N");
        } else {
            notify_download_count_TxV.setText(downloadCount + "");
        }

        if (downloadCount > 0) {
            download_list_btn.setVisibility(View.VISIBLE);
            // The pulse animation plays only when the count grows, not when it shrinks or stays
            // the same. olddownloadCount is reset at zero, so a drop to zero and back to 1 still
            // animates.
            if (downloadCount > olddownloadCount) {
                Animation countNotifyAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.count_notify);
                notify_download_count_TxV.startAnimation(countNotifyAnim);
            }
            olddownloadCount = downloadCount;
            // 顯示下載管理按鈕提示
            if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(OperationTipsFragment.TipsType.DOWNLOAD_MANAGER_BTN))
            {
                // Posted on every refresh with a positive count until PersonalLogic reports the
                // tip as already shown.
                BusProvider.getInstance().post(new ShowOperationTipsEvent(OperationTipsFragment.TipsType.DOWNLOAD_MANAGER_BTN));
            }
        } else {
            // With no downloads the download button is removed from the layout entirely.
            download_list_btn.setVisibility(View.GONE);
            olddownloadCount = 0;
        }
    }

    /**
     *更新推播管理
     */
    public void refreshPushLayout()
    {

        // Example: 150 shows "99+", 42 shows "42", and 0 hides the badge while keeping its space.
        if(pushMessageCount>0)
        {
            notify_push_msg_count_TxV.setVisibility(View.VISIBLE);
            notify_push_msg_count_TxV.setText((pushMessageCount>99) ? "99+":pushMessageCount+"");
        }
        else
            notify_push_msg_count_TxV.setVisibility(View.INVISIBLE);

    }

    /**
     * 顯示或是隱藏 任務抬頭
     * @param isShow
     */
    public void showMissionHeader(boolean isShow) {
        // Only the buy button is affected; the title and icons are left as they are.
        if (isShow) {
            showBuyBookBtn();
        } else {
            hideBuyBookBtn();
        }
    }

    public void showSearchButton(boolean isShow) {
        search_btn.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * 設置買書按鍵
     */
    public void setBuyBookBtn() {
        // The button shows only when the saved shelf position equals 4; every other position hides
        // it.
        if (UserPreferencesManager.getInstance().getUserLastShelfPosition() == 4) {
            showBuyBookBtn();
        } else {
            hideBuyBookBtn();
        }
    }

    /**
     * 顯示買書按鍵
     */
    public void showBuyBookBtn() {
        buy_book_btn.setVisibility(View.VISIBLE);
    }

    /**
     * 隱藏買書按鍵
     */
    public void hideBuyBookBtn() {
        buy_book_btn.setVisibility(View.GONE);
    }

    public void setIsShowNotifyBtn(boolean isShowNotifyBtn) {
        this.isShowNotifyBtn = isShowNotifyBtn;
    }
}
