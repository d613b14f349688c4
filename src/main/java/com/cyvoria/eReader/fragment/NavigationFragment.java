/*
 * Full-screen first-use guide made of a ViewPager of child pages plus close and login buttons,
 * whose clicks are forwarded to a NavigationFragmentAction. The action can be set explicitly or
 * taken from the host context when the fragment is attached.
 */
package com.cyvoria.eReader.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvoria.eReader.R;

/**
 * 初次使用導覽：左右滑動 4 張說明頁，最後一頁有關閉鈕。
 */
public class NavigationFragment extends BaseFragment
{
    /**
     * Each entry becomes one pager page and is passed unchanged to NavigationViewFragment; the
     * page count is the length of this array.
     */
    private static final String[] PAGES = {"0", "1", "2", "3", "-1"};

    public interface NavigationFragmentAction {
        void openLogin();

        void closeNavigation();
    }

    private NavigationFragmentAction mAction;

    public void setNavigationFragmentAction(NavigationFragmentAction action)
    {
        mAction = action;
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        // An action already set through the setter wins; the host context is only a fallback, and
        // with neither, the clicks do nothing.
        if (mAction == null && context instanceof NavigationFragmentAction) {
            mAction = (NavigationFragmentAction) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_navigation, container, false);
        // This listener is shared with every page, so a close control inside a page acts like the
        // top close button.
        final View.OnClickListener closeListener = v -> {
            if (mAction != null) mAction.closeNavigation();
        };
        rootView.findViewById(R.id.navigation_close_btn).setOnClickListener(closeListener);
        rootView.findViewById(R.id.navigation_login_btn).setOnClickListener(v -> {
            if (mAction != null) mAction.openLogin();
        });
        // The empty listener consumes clicks on the background.
        rootView.setOnClickListener(v -> { }); // 蓋在設定頁上時不讓點擊穿透
        ViewPager pager = rootView.findViewById(R.id.navigation_pager);
        // The child fragment manager ties the pages to this fragment's lifecycle; only the visible
        // page is resumed, and the others stop at STARTED.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position)
            {
                return NavigationViewFragment.newInstance(PAGES[position], closeListener);
            }

            @Override
            public int getCount()
            {
                return PAGES.length;
            }
        });
        return rootView;
    }
}
