package com.cyvoria.eReader.view;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.CursorPagerAdapter;
import com.cyvoria.eReader.fragment.recommend.BannerItemFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;

import java.lang.ref.WeakReference;

import me.relex.circleindicator.LoopCircleIndicator;

/**
 * Auto-advancing banner pager. Paging is driven by delayed messages that stop when the view is
 * hidden, detached or the cursor is swapped.
 */
public class RecommendBannerPagerViewV5 extends FrameLayout implements View.OnClickListener {

    private View rootView;

    private RelativeLayout rlSubContainer;
    private RelativeLayout rlAwardClean;
    private TextView tvSetAllHaveRead;
    private TextView tvMissionCategory;
    private ViewPager mPager;
    private LoopCircleIndicator mIndicator;

    private CursorPagerAdapter mAdapter;

    private boolean isAdded = false;
    private boolean runLoop = false;

    private static final int MSG_WHAT_SHOW_NEXT_BANNER = 1001;

    /**
     * The handler holds only a weak reference to this view, so queued messages do not keep a
     * discarded view alive.
     */
    private final BannerLoopHandler loopHandler = new BannerLoopHandler(this);

    private Fragment parent;

    private static class BannerLoopHandler extends Handler {
        private final WeakReference<RecommendBannerPagerViewV5> mViewRef;

        public BannerLoopHandler(RecommendBannerPagerViewV5 pagerView) {
            mViewRef = new WeakReference<RecommendBannerPagerViewV5>(pagerView);
        }

        @Override
        public void handleMessage(Message msg) {
            RecommendBannerPagerViewV5 pagerView = mViewRef.get();
            // Messages that arrive after the view is gone or hidden are dropped without being
            // rescheduled, which ends the loop.
            if (pagerView == null
                    || pagerView.rootView == null
                    || !pagerView.isAdded
                    || pagerView.mPager == null
                    || pagerView.mAdapter == null) {
                return;
            }

            switch (msg.what) {
                case MSG_WHAT_SHOW_NEXT_BANNER:
                    if (pagerView.runLoop) {
                        if (pagerView.mAdapter.getCount() > 1) {
                            // The page moves only while the pager is on screen, but the next tick
                            // is still scheduled. This keeps the loop alive while the view is
                            // temporarily obscured.
                            if (pagerView.mPager.isShown()) {
                                int current = pagerView.mPager.getCurrentItem();
                                pagerView.mPager.setCurrentItem(current + 1, true);
                            }
                        }
                        if (pagerView.runLoop) {
                            // Later ticks wait 5 s. The first tick after a start waits 3 s.
                            sendEmptyMessageDelayed(MSG_WHAT_SHOW_NEXT_BANNER, 5000);
                        }
                    }
                    break;
            }
        }
    }

    public RecommendBannerPagerViewV5(Context context, Fragment parent) {
        super(context);
        this.parent = parent;
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.banner_pager_main_v5, this, false);
        addView(rootView);

        findViews();
        setupView();

        // isAdded turns true only after the views exist, because the handler checks this flag
        // before touching them.
        isAdded = true;
    }

    private void findViews() {
        if (rootView != null) {
            rlSubContainer = rootView.findViewById(R.id.rlSubContainer);

            rlAwardClean = rootView.findViewById(R.id.rlMissionSettings);
            tvSetAllHaveRead = rootView.findViewById(R.id.tvSetAllHaveRead);
            tvMissionCategory = rootView.findViewById(R.id.tvMissionCategory);
            mPager = rootView.findViewById(R.id.pager);
            mIndicator = rootView.findViewById(R.id.indicator);

            tvSetAllHaveRead.setOnClickListener(this);
        }
    }

    private void setupView() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                SystemManager.getInstance().isPad()) {
            mPager.setClipToPadding(false);
            float itemWidthScale = 0.36298078f;
            // On a tablet in landscape, the side padding is half of about 36% of the screen width,
            // so neighbouring pages peek in. For example, a width of 2000 gives (int)(726.16)/2 =
            // 363 px on each side.
            int margin = (int) (SystemManager.getInstance().getScreenWidth() * itemWidthScale) / 2;
            mPager.setPadding(margin, 0, margin, 0);
        } else {
            mPager.setClipToPadding(true);
            mPager.setPadding(0, 0, 0, 0);
            mPager.setPageMargin(0);
        }

        // A new adapter is built on every call, including on rotation, so any earlier cursor must
        // be supplied again through swapCursor.
        mAdapter = new CursorPagerAdapter(parent.getChildFragmentManager(),
                BannerItemFragment.class, "mission",
                new String[]{"type", "pic", "url", "dataId", "title"}, null, 1.0f);
        // Pending ticks are cleared before the adapter changes so that a queued advance does not
        // act on the old adapter.
        loopHandler.removeMessages(MSG_WHAT_SHOW_NEXT_BANNER);
        mPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mPager);
        if (runLoop) {
            loopHandler.sendEmptyMessageDelayed(MSG_WHAT_SHOW_NEXT_BANNER, 3000);
        }
    }

    public void displayBanner(boolean show) {
        if (rootView == null) {
            return;
        }
        boolean toShow = show;
        // isAdded stands for the current shown state, so repeated calls with the same value do not
        // toggle visibility again.
        boolean wasShow = isAdded;

        if (toShow) {
            if (!wasShow) {
                rlSubContainer.setVisibility(View.VISIBLE);
                isAdded = true;
            }
            loopHandler.removeMessages(MSG_WHAT_SHOW_NEXT_BANNER);
            loopHandler.sendEmptyMessageDelayed(MSG_WHAT_SHOW_NEXT_BANNER, 3000);
            runLoop = true;
        } else {
            if (wasShow) {
                rlSubContainer.setVisibility(View.GONE);
                isAdded = false;
            }
            loopHandler.removeMessages(MSG_WHAT_SHOW_NEXT_BANNER);
            runLoop = false;
        }
    }

    public void swapCursor(Cursor cursor) {
        if (mAdapter != null) {
            // Pending ticks are cancelled first. A tick is rescheduled only when the new cursor
            // has more than one row and the loop is on.
            loopHandler.removeMessages(MSG_WHAT_SHOW_NEXT_BANNER);
            if (cursor != null && !cursor.isClosed()) {
                mAdapter.swapCursor(cursor);
                if (mPager != null && mPager.getAdapter() == null) {
                    mPager.setAdapter(mAdapter);
                    mIndicator.setViewPager(mPager);
                }
                if (cursor.getCount() > 1) {
                    // start near the middle of the looping range, aligned to the first item
                    int count = cursor.getCount();
                    int max = 500;
                    // For example, 3 items give 500*3/2 = 750, and 750 - 750%3 = 750. This puts
                    // the start far from both ends of the looping range, on an item-0 boundary, so
                    // paging forward lines up with the data order.
                    int pos = max * count / 2;
                    pos -= pos % count;
                    if (mPager != null && mPager.isShown()) {
                        mPager.setCurrentItem(pos, false);
                    }
                    if (mIndicator != null) {
                        mIndicator.createLoopIndicators();
                    }
                    if (runLoop) {
                        loopHandler.sendEmptyMessageDelayed(MSG_WHAT_SHOW_NEXT_BANNER, 3000);
                    }
                }
            } else {
                if (mPager != null) {
                    // The adapter is detached before its cursor is cleared, so the pager never
                    // asks for pages from a null cursor.
                    mPager.setAdapter(null);
                }
                mAdapter.swapCursor(null);
            }
        }
    }

    public int getCount() {
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (runLoop) {
            loopHandler.removeMessages(MSG_WHAT_SHOW_NEXT_BANNER);
            loopHandler.sendEmptyMessageDelayed(MSG_WHAT_SHOW_NEXT_BANNER, 3000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending ticks are removed on detach. onAttachedToWindow restarts them only if runLoop is
        // still set.
        loopHandler.removeMessages(MSG_WHAT_SHOW_NEXT_BANNER);
        super.onDetachedFromWindow();
    }

    public void setCategory(String category) {
        // Only "1" and "0" change the title. Any other value leaves it as it was, and a null value
        // throws.
        switch (category) {
            case "1":
                tvMissionCategory.setText(R.string.mission_clean_all_award_title);
                break;
            case "0":
                tvMissionCategory.setText(R.string.mission_clean_all_activity_title);
                break;
        }
    }

    public void showAwardClean(boolean show) {
        if (rlAwardClean != null) {
            rlAwardClean.setVisibility(show ? VISIBLE : GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvSetAllHaveRead) {
            String userId = SystemManager.getInstance().getCurrentUser();
            // The last selected category decides which unread set is cleared. Values other than
            // "0" or "1" do nothing.
            String categoryId = UserPreferencesManager.getInstance().getMissionCategoryLastSelected(SystemManager.getInstance().getCurrentUser());
            switch (categoryId) {
                case "0":
                    BookDBManager.getInst().clearAllMissionActivityUnread(userId);
                    break;
                case "1":
                    BookDBManager.getInst().clearAllMissionAwardUnread(userId);
                    break;
            }
        }
    }

    public void refreshLayoutOnRotation() {
        setupView();
    }
}
