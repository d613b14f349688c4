/*
 * Displays one page of a swipeable guide. The content string chooses the image: -1 is the overview
 * page with a close button, and 0 to 3 are numbered pages. The string and the close listener are
 * set through newInstance; only the string is saved in the fragment's state and read back in
 * onCreateView.
 */
package com.cyvoria.eReader.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;

public final class NavigationViewFragment extends BaseFragment
{

    /**
     * Must hold an integer string by the time onViewCreated parses it; this default is not
     * numeric.
     */
    private String mContent = "???";

    /**
     * The arguments go into fields, not arguments. After recreation mContent comes back only
     * through the saved state, and listner from the host activity in onAttach.
     */
    public static NavigationViewFragment newInstance(String content, View.OnClickListener listner)
    {
        NavigationViewFragment fragment = new NavigationViewFragment();
        fragment.mContent = content;
        fragment.listner = listner;
        return fragment;
    }

    public void onAttach(Activity activity)
    {
        LOGTAG = "NavigationViewFragment | " + mContent;
        super.onAttach(activity);
        // After a recreation the pager restores this page without its listener, so the close
        // button closes the guide through the host, as NavigationFragment falls back to it.
        if (listner == null && activity instanceof NavigationFragment.NavigationFragmentAction)
            listner = v -> ((NavigationFragment.NavigationFragmentAction) requireActivity()).closeNavigation();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Restores the page number before onViewCreated parses it.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT))
            mContent = savedInstanceState.getString(KEY_CONTENT);

        View view = inflater.inflate(R.layout.navigation_view, null);
        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ImageView image_navigation = (ImageView) view.findViewById(R.id.navigation_img);

        // Pages map one step higher onto drawables: "2" loads navigation_3. Any value outside -1
        // to 3 leaves the image empty.
        switch (Integer.parseInt(mContent))
        {
            case -1:

                image_navigation.setImageBitmap(BitmapUtil.readBitmap(image_navigation.getContext(), R.drawable.navigation));
                Button btn_navigation = (Button) view.findViewById(R.id.btnClose);
                btn_navigation.setVisibility(View.VISIBLE);
                // The close button appears only on page -1, using the listener from newInstance or
                // the host fallback set in onAttach.
                btn_navigation.setOnClickListener(listner);
                break;
            case 0:
                image_navigation.setImageBitmap(BitmapUtil.readBitmap(image_navigation.getContext(), R.drawable.navigation_1));
                break;
            case 1:
                image_navigation.setImageBitmap(BitmapUtil.readBitmap(image_navigation.getContext(), R.drawable.navigation_2));
                break;
            case 2:
                image_navigation.setImageBitmap(BitmapUtil.readBitmap(image_navigation.getContext(), R.drawable.navigation_3));
                break;
            case 3:
                image_navigation.setImageBitmap(BitmapUtil.readBitmap(image_navigation.getContext(), R.drawable.navigation_4));
                break;
        }
    }

    private View.OnClickListener listner;

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the page number so onCreateView can rebuild the same page after recreation.
        outState.putString(KEY_CONTENT, mContent);
    }

    private static final String KEY_CONTENT = "TestFragment:Content";
}
