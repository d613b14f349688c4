/*
 * Shows a toolbar with back, catalog and bookmark buttons, hands each tap to a
 * ReaderQuickToolListener, and draws the bookmark button in its on or off state. The bookmark flag
 * can be set before the view exists; init applies it once the buttons are found. After a bookmark
 * tap the fragment asks the listener for the new state and redraws the icon from that answer.
 */
package com.cyvoria.eReader.fragment.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.BaseFragment;

public class ReaderQuickToolFragment extends BaseFragment implements View.OnClickListener {
    private LinearLayout rootLayout;
    private ReaderQuickToolListener mListener;
    private Button back_btn, catalog_btn, bookmark_btn;

    private boolean isBookMarkOn;

    public ReaderQuickToolFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootLayout = (LinearLayout) inflater.inflate(R.layout.view_reader_quick_tool, null);
        // Consuming every touch on the root keeps taps on the toolbar's empty areas from passing
        // through to the views beneath it.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // findView must run before init, because init reads bookmark_btn.
        findView();
        init();
        return rootLayout;
    }

    public void setReaderQuickToolListener(ReaderQuickToolListener listener) {
        mListener = listener;
    }

    private void findView() {
        back_btn = (Button) rootLayout.findViewById(R.id.quick_tool_back_btn);
        catalog_btn = (Button) rootLayout.findViewById(R.id.quick_tool_catalog_btn);
        bookmark_btn = (Button) rootLayout.findViewById(R.id.quick_tool_bookmark_btn);

        back_btn.setOnClickListener(this);
        catalog_btn.setOnClickListener(this);
        bookmark_btn.setOnClickListener(this);
    }

    private void init() {
        if (isBookMarkOn)
            bookmark_btn.setBackgroundResource(R.drawable.cmtool_bookmark);
        else
            bookmark_btn.setBackgroundResource(R.drawable.cmtool_unbookmark);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps do nothing and the bookmark icon is left unchanged.
        if (mListener == null)
            return;

        if (back_btn == v) {
            mListener.clickBack();
        } else if (catalog_btn == v) {
            mListener.clickCatalog();
        } else if (bookmark_btn == v) {
            mListener.clickBookMark();
            // The state is read back from the listener after the toggle rather than flipped here,
            // so the icon matches whatever the listener decided.
            setBookMarkOn(mListener.isBookMarkOn());
        }
    }

    public void setBookMarkOn(boolean isBookMarkOn) {
        this.isBookMarkOn = isBookMarkOn;
        // The null check lets callers set the state before onCreateView; init then applies the
        // stored flag once the button exists.
        if (bookmark_btn != null) {
            if (isBookMarkOn)
                bookmark_btn.setBackgroundResource(R.drawable.cmtool_bookmark);
            else
                bookmark_btn.setBackgroundResource(R.drawable.cmtool_unbookmark);
        }
    }

    /**
     * isBookMarkOn is queried right after clickBookMark, so it must already return the updated
     * state.
     */
    public interface ReaderQuickToolListener {
        void clickBack();

        void clickCatalog();

        void clickBookMark();

        boolean isBookMarkOn();
    }

}
