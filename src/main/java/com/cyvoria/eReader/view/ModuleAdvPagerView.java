/*
 * A banner carousel that shows cursor rows in a looping horizontal pager and advances one banner
 * every 3 seconds while the view is attached. swapCursor installs the adapter and starts the loop.
 * The main-thread handler then reschedules itself for as long as runLoop and isAdded hold and
 * there is more than one banner. A banner click that passes a network check and URL validation
 * gets tracking parameters built from its host and path. It then opens through the bookstore with
 * the parent fragment's activity, and a Firebase event and a local banner log are written.
 */
package com.cyvoria.eReader.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.BannerPagerAdapter;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.lsjwzh.widget.recyclerviewpager.LoopRecyclerViewPager;

public class ModuleAdvPagerView extends FrameLayout implements BannerPagerAdapter.OnBannerClickListener {
    private static final String TAG = "ModuleAdvPagerView";

    private View rootView;

    /**
     * Set only at the end of init, so the handler never scrolls before the pager has been found.
     */
    private boolean isAdded = false;

    private LoopRecyclerViewPager mPager;
    private BannerPagerAdapter mAdapter;

    private static final int MSG_WHAT_SHOW_NEXT_BANNER = 1001;
    private boolean runLoop = false;
    /**
     * Each handled message schedules the next one. startLoop removes pending messages before
     * sending, so only one chain runs at a time.
     */
    private Handler loopHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_WHAT_SHOW_NEXT_BANNER) {
                if (runLoop && isAdded) {
                    if (mPager != null && mAdapter != null && mAdapter.getItemCount() > 1) {
                        // The modulo wraps the loop. With 4 banners at position 3, the next index
                        // is (3+1)%4 = 0.
                        int nextIndex = (mPager.getCurrentPosition() + 1) % mAdapter.getItemCount();
                        mPager.smoothScrollToPosition(nextIndex);
                        // Rescheduling happens only inside the item-count check. With one banner
                        // or no adapter the chain stops, and only startLoop can restart it.
                        this.sendEmptyMessageDelayed(MSG_WHAT_SHOW_NEXT_BANNER, 3000);
                    }
                }
            }
        }
    };
    /**
     * Supplies the activity that onBannerClick passes to gotoBookStore.
     */
    private Fragment parent;

    /**
     * Field initializers run after super(context) returns, so getContext is already available
     * here.
     */
    final String ga_category = this.getContext().getString(R.string.category_booklist) + "_banner";
    final String ga_action = this.getContext().getString(R.string.action_click);
    public ModuleAdvPagerView(Context context, Fragment parent) {
        super(context);
        this.parent = parent;
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is inflated with attachToRoot false and then added explicitly, so the
        // returned view is the layout's own root.
        rootView = inflater.inflate(R.layout.module_adv_pagerview,this,false);
        this.addView(rootView);
        setupView();

        isAdded = true;
    }

    private void setupView() {
        if (rootView == null) return;

        mPager = (LoopRecyclerViewPager)rootView.findViewById(R.id.pager);
        mPager.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL,false));

        int screenWidth = SystemManager.getInstance().getScreenWidth();
        // On pads the pager is padded by 23% of the screen width on each side. For example, a
        // width of 1000 gives 230 on each side, leaving 540 for the content.
        int padding = SystemManager.getInstance().isPad() ? (int)(screenWidth * 0.23f) : 0;

        mPager.setPadding(padding,
                0,
                padding,
                0);
    }

    /**
     * A null or empty cursor is ignored and any earlier adapter stays in place. A non-empty cursor
     * always gets a new adapter and a restarted loop.
     */
    public void swapCursor(Cursor cursor) {
        if (cursor != null && cursor.getCount() > 0) {
            mAdapter = new BannerPagerAdapter(getContext(), cursor, this);
            mPager.setAdapter(mAdapter);

            runLoop = true;
            startLoop();
        }
    }


    private void startLoop() {
        // Clearing first stops attach and swapCursor from stacking two timers when both call this
        // method.
        loopHandler.removeMessages(MSG_WHAT_SHOW_NEXT_BANNER);
        if (runLoop) {
            loopHandler.sendEmptyMessageDelayed(MSG_WHAT_SHOW_NEXT_BANNER, 3000);
        }
    }

    /**
     * Returns 0 until a non-empty cursor has been swapped in.
     */
    public int getCount() {
        return mAdapter != null ? mAdapter.getItemCount() : 0;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Restarting on attach is harmless before any adapter exists: that message does nothing
        // and is not rescheduled.
        runLoop = true;
        startLoop();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the flag and the queued message together ends the chain, so nothing scrolls
        // while the view is detached.
        runLoop = false;
        loopHandler.removeMessages(MSG_WHAT_SHOW_NEXT_BANNER);

        super.onDetachedFromWindow();
    }

    @Override
    public void onBannerClick(String url, String category, String title) {
        // With the demo limit on, clicks do nothing at all, including logging.
        if(!BuildFlag.IS_DEMO_LIMIT_ON){
            //判斷當沒網路時停止動作
            if (!SystemManager.checkNetWorkState(getContext())) {
                // This return comes before the try, so a click without network is not logged.
                return;
            }
            try {
                boolean isValidUrl = URLUtil.isValidUrl(url);
                // An invalid URL is only logged to logcat; the finally block still records the
                // click.
                if(!isValidUrl){
                    Log.d(TAG, "This is not a valid link: " + url);
                }
                else{
                    boolean isPadLayout = SystemManager.getInstance().isPad();
                    // Stays empty, meaning no tracking parameters, unless the host and path below
                    // match.
                    String utmFullParam = "";
                    try {
                        Uri uri = Uri.parse(url);
                        String host = uri.getHost();
                        String utmContent = "";
                        String path = uri.getPath();
                        if(path != null && !path.isEmpty()){
                            //去掉開頭斜線
                            if(path.startsWith("/")){
                                path = path.substring(1);
                            }
                            //去掉結尾斜線
                            if(path.endsWith("/")){
                                path = path.substring(0, path.length() - 1);
                            }

                            if(!path.isEmpty()){
                                // Host names are compared exactly. Any other host, including a
                                // null host, produces no tracking parameters.
                                if("event.bookstore.example".equals(host)){
                                    utmContent = path.replace("/", "_");
                                }
                                else if("www.bookstore.example".equals(host)){
                                    // On this host only paths starting with one of these prefixes
                                    // are tagged; all other paths open without parameters.
                                    if(path.startsWith("ThemeBook/")
                                            || path.startsWith("TopRanks/")
                                            || path.startsWith("Series/")
                                            || path.startsWith("Pool/")
                                            || path.startsWith("book/")
                                            || path.startsWith("Homes/action/")){
                                        utmContent = path.replace("/", "_");
                                    }
                                }
                            }

                            //可以產生utm參數
                            if(!utmContent.isEmpty()){
                                // For a phone and the path "ThemeBook/123" this yields
                                // utm_source=BookStoreApp&utm_medium=app_phone&utm_campaign=ThemeBook_123&utm_content=banner.
                                utmFullParam = String.format("utm_source=BookStoreApp&utm_medium=%s&utm_campaign=%s&utm_content=banner"
                                        , isPadLayout ? "app_pad" : "app_phone"
                                        , utmContent);
                            }
                        }
                    }catch (Exception e){
                        // Any parsing failure falls back to opening the link without parameters.
                        utmFullParam = "";
                    }

                    SystemManager.getInstance().gotoBookStore(parent.getActivity(), url, utmFullParam);
                }


            }
            catch (ActivityNotFoundException anfe) {
                // Shows a long toast saying no browser is available to open the page.
                Toast.makeText(this.getContext(), "系統沒有適當的瀏覽器可以開啟這個網頁。", Toast.LENGTH_LONG).show();
            }
            finally {
                // Runs for valid and invalid URLs and after a missing-browser error. The local log
                // entry joins category, title and URL with slashes.
                HBApplication.setFirebaseLogEvent(ga_category, ga_action, category, "");
                BookLogManager.getInstance().saveLogBanner(category + "/" + title + "/" + url);
            }
        }
    }

}
