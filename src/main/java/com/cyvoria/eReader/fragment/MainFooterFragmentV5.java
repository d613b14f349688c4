/*
 * Bottom tab bar with six buttons whose one-based positions follow the order of BTN_IDS. A click
 * selects that tab, highlights it and reports the old position, the new position and the tab's
 * label to the listener. The current position and the mission badge count live in fields, so
 * setters called before the view exists take effect when onCreateView applies them. The audio
 * tab's icon follows PlayerManager's playing state each time refreshAudioTabButton is called.
 */
package com.cyvoria.eReader.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.util.PlayerManager;

/**
 * 主頁尾 fragment：1 首頁、2 書櫃、3 設定、4 任務、5 部落格、6 有聲書
 */
public class MainFooterFragmentV5 extends BaseFragment implements View.OnClickListener
{
    /**
     * Index i here and in NAME_IDS is tab position i + 1, so both arrays must keep the same length
     * and order.
     */
    private static final int[] BTN_IDS = {
            R.id.main_footer_home_btn, R.id.main_footer_shelf_btn, R.id.main_footer_setting_btn,
            R.id.main_footer_mission_btn, R.id.main_footer_blog_btn, R.id.main_footer_audio_btn };
    private static final int[] NAME_IDS = {
            R.string.footer_btn_recommend, R.string.footer_btn_shelf, R.string.footer_btn_setting,
            R.string.footer_btn_mission, R.string.footer_btn_blog, R.string.footer_btn_audio };

    public interface OnMainFooterTabListener {
        void onClickTab(int oldPosition, int newPosition, String name);
    }

    protected View rootView;
    protected final View[] buttons = new View[BTN_IDS.length];
    protected ImageView audio_icon;
    protected TextView mission_tips_count_TxV;

    protected OnMainFooterTabListener mTabListener;
    /**
     * One-based; the footer starts on position 1, the first button.
     */
    private int currentPosition = 1;
    private int missionTipsCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_main_footer_v5, container, false);
        for (int i = 0; i < BTN_IDS.length; i++) {
            buttons[i] = rootView.findViewById(BTN_IDS[i]);
            buttons[i].setOnClickListener(this);
        }
        audio_icon = rootView.findViewById(R.id.main_footer_audio_img);
        mission_tips_count_TxV = rootView.findViewById(R.id.main_footer_mission_count_TxV);
        // Reapply state that may have been set while no view existed.
        refreshBtn(currentPosition);
        setMissionTipsCount(missionTipsCount);
        refreshAudioTabButton();
        return rootView;
    }

    @Override
    public void onClick(View v)
    {
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] == v) {
                int oldPosition = currentPosition;
                // Positions are one-based, so the third button (i = 2) reports position 3.
                int newPosition = i + 1;
                setCurrentPosition(newPosition);
                refreshBtn(newPosition);
                // The old position is captured before the update, so the listener sees a switch
                // such as 1 to 3; clicking the tab that is already selected reports the same value
                // twice.
                if (mTabListener != null) mTabListener.onClickTab(oldPosition, newPosition, getString(NAME_IDS[i]));
                return;
            }
        }
    }

    public void setOnMainFooterTabListener(OnMainFooterTabListener l)
    {
        mTabListener = l;
    }

    public OnMainFooterTabListener getListener()
    {
        return mTabListener;
    }

    public void setCurrentPosition(int position)
    {
        currentPosition = position;
    }

    public int getCurrentPosition()
    {
        return currentPosition;
    }

    /**
     * 只亮起 position 的按鈕；-1 表示全部不亮
     */
    public void refreshBtn(int position)
    {
        // Before onCreateView the buttons array still holds nulls, so there is nothing to
        // highlight; onCreateView calls this again with the stored position.
        if (rootView == null) return;
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setSelected(i + 1 == position);
        }
    }

    public void setMissionTipsCount(int count)
    {
        // The count is stored first, so a value set before the view exists is shown once the view
        // is created.
        missionTipsCount = count;
        if (mission_tips_count_TxV == null) return;
        // Counts above 99 are capped in the text, so 150 shows as 99+; zero or negative counts
        // hide the badge, and INVISIBLE keeps its layout space.
        mission_tips_count_TxV.setText(count > 99 ? "99+" : String.valueOf(count));
        mission_tips_count_TxV.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 有聲書播放中時，有聲書按鈕換成播放中圖示
     */
    public void refreshAudioTabButton()
    {
        if (audio_icon == null) return;
        audio_icon.setImageResource(PlayerManager.getInstance().isPlaying() ?
                R.drawable.footer_btn_audio_on : R.drawable.footer_btn_audio);
    }
}
