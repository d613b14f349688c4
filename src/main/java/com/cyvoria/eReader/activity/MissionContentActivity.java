/*
 * Shows one mission fragment, either activity or awards, chosen from the intent's mission-type
 * extra, inside a rounded CardView sized from the screen, over a transparent window so it looks
 * like a floating panel. The intent extras, plus the computed card width, become the fragment's
 * arguments. The back key always closes the activity. The OnFragmentAction callbacks addFragment
 * and login have empty bodies, and getFragment finds the shown fragment by its tag.
 */
package com.cyvoria.eReader.activity;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.mission.MissionActivityFragment;
import com.cyvoria.eReader.fragment.mission.MissionAwardsFragment;
import com.cyvoria.eReader.fragment.mission.MissionFragment;

public class MissionContentActivity extends BaseActivity implements OnFragmentAction {
    /**
     * Tag under which the fragment is added, used by getFragment to look it up.
     */
    public static final String ADD_CONTENT_TAG = "add_content_frame";
    View rootView;

    public static final String PARAM_MISSION_ID = "mission_id";
    public static final String PARAM_MISSION_TYPE = "mission_type";
    public static final String PARAM_AWARDS_TYPE = "awards_type";
    public static final String PARAM_AWARDS_POINTS = "awards_points";
    public static final String PARAM_CHECK_IN_TYPE = "check_in_type";
    public static final String PARAM_ACTIVITY_TYPE = "activity_type";
    public static final String PARAM_IMAGE_TYPE = "image_type";
    public static final String PARAM_IMAGE_POINTER = "image_pointer";
    public static final String PARAM_ACTIVITY_ISEXPIRED = "activity_isexpired";
    public static final String PARAM_LAYOUT_WIDTH_PAD = "layout_width_pad";
    public static final String PARAM_RECORD_TYPE = "record_type";
    /**
     * Fraction of screen height used for the card; the width fraction is fixed at 0.6 below.
     */
    private float h_scale_by_type = 0.8f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 使用 AndroidX 的 OnBackPressedDispatcher 處理返回鍵
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPress();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        // 內容不延伸到系統列下方
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        Bundle args = getIntent().getExtras();
        Fragment fragment = null;
        // Callers must pass extras whose PARAM_MISSION_TYPE is ACTIVITY or AWARDS, because the
        // transaction below needs a fragment; switching on a null enum throws.
        MissionFragment.MissionType missionType = (MissionFragment.MissionType) args.getSerializable(PARAM_MISSION_TYPE);
        switch (missionType) {
            case ACTIVITY: {
                fragment = new MissionActivityFragment();
                break;
            }
            case AWARDS: {
                fragment = new MissionAwardsFragment();
                break;
            }
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: on a 1080x1920 screen, W = 648 and H = (int)(1920 × 0.8) = 1536.
        int W = (int) (metrics.widthPixels * 0.6f);
        int H = (int) (metrics.heightPixels * h_scale_by_type);
        CardView frame = new CardView(this);
        // CardView's setRadius takes pixels, so the corner radius is 12 px on every density.
        frame.setRadius(12);

        ViewGroup.LayoutParams mMissionFragmentLP = new ViewGroup.LayoutParams(W, H);
        rootView = View.inflate(this, R.layout.activity_mission_content, null);
        rootView.setFitsSystemWindows(true);
        frame.addView(rootView, mMissionFragmentLP);
        // The width is added to the same Bundle that becomes the fragment's arguments, so the
        // fragment can read it under PARAM_LAYOUT_WIDTH_PAD.
        args.putInt(PARAM_LAYOUT_WIDTH_PAD, W);
        setContentView(frame);
        Window window = getWindow();
        // A color value of 0 is fully transparent, so only the card is visible over the activity
        // beneath.
        window.setBackgroundDrawable(new ColorDrawable(0));

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Clears any back-stack entries before the replace. executePendingTransactions then runs
        // the commit synchronously, so the fragment is attached by the end of onCreate.
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragment.setArguments(args);
        transaction.replace(R.id.container, fragment, ADD_CONTENT_TAG);
        transaction.commit();
        manager.executePendingTransactions();


    }

    private void onBackPress() {
        FragmentManager manager = getSupportFragmentManager();
        manager.findFragmentByTag(ADD_CONTENT_TAG);
        // Closes the activity whatever the fragment's state; the fragment gets no chance to handle
        // back itself.
        finish();
    }

    @Override
    public void addFragment(Fragment fragment, int... moveOutRangeAnim) {

    }

    @Override
    public void login() {
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Returns null until the fragment transaction in onCreate has run.
     */
    public Fragment getFragment() {
        return getSupportFragmentManager().findFragmentByTag(ADD_CONTENT_TAG);
    }
}
