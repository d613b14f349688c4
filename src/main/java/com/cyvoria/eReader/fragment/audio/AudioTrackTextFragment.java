/*
 * Shows the text of the audio track that is playing now, in a scrolling view with a mini player
 * bar below it. When the view is created it binds its views and fills the title and text from the
 * activity's current audio info at the player's current index. Events on the bus refill the text
 * when the track changes, and slide the mini bar out or in when playback ends or starts. Leaving
 * by the back button or the back row sends an analytics event and a timed track log, then pops the
 * back stack, two levels deep if the audio has ended.
 */
package com.cyvoria.eReader.fragment.audio;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.data.AudioInfo;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerIndexChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerPlayStateChangedEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.AudioPlayerMiniBarView;
import com.squareup.otto.Subscribe;

/**
 * It implements the click and mini bar listener interfaces so that setupListener can register the
 * fragment itself on the back row and the mini bar.
 */
public class AudioTrackTextFragment extends BaseFragment implements View.OnClickListener, AudioPlayerMiniBarView.MiniPlayerBarEventListener {
    private static final String TAG = "AudioTrackTextFragment";
    protected View rootView;
    private ConstraintLayout mainContainer;

    private RelativeLayout rlback;
    private TextView txAlbumTitle;
    private TextView txTextContent;
    private ScrollView textScrollView;

    private AudioPlayerMiniBarView minibar;
    private OnBackPressedCallback onBackPressedCallback;
    //Event
    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onNotifyAudioPlayerIndexChangedEvent(NotifyAudioPlayerIndexChangedEvent event) {
            AudioTrackTextFragment.this.onNotifyAudioPlayerIndexChangedEvent(event);
        }

        @Subscribe
        public void onNotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent event){
            AudioTrackTextFragment.this.onNotifyAudioPlayerPlayStateChangedEvent(event);
        }
    };
    /**
     * Set true by an ENDED play state and false by START; handleExitFlow reads it to choose how
     * far to pop the back stack.
     */
    private boolean isAudioEnded = false;

    //firebase analytics
    private String mProductId = "";
    private String mTrackId = "";
    private String ga_category = "";
    private String ga_action = "";
    private String ga_label = "";

    //PIS
    private long startTime = 0;
    private long endTime = 0;
    private String packageId = "";
    private String categoryId = "";
    private String productId = "";
    private String trackId = "";


    /**
     * findView must run before init, because init uses mainContainer and setupListener needs
     * rlback and minibar already bound.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if(getActivity() != null && getActivity() instanceof MainActivityV5) {
            ((MainActivityV5)getActivity()).setRefreshSwipeEnable(true);
            ((MainActivityV5)getActivity()).setRefreshEnable(false);
        }
        rootView = inflater.inflate(R.layout.fragment_audio_tracktext, container, false);
        findView();
        init();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // The callback is added with the view lifecycle owner, so the dispatcher drops it when
        // this fragment's view is destroyed.
        onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleExitFlow();
            }
        };
        
        if (getActivity() != null) {
            getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), onBackPressedCallback);
        }
    }
    
    
    /**
     * The analytics event and the PIS log are sent before the pop, while getString and the fields
     * are still available.
     */
    private void handleExitFlow() {
        setFirebaseEvent();

        endTime = System.currentTimeMillis();
        sendPISAudioTrackLog();

        // 禁用 callback 防止回調時再進來重複邏輯
        if (onBackPressedCallback != null) {
            onBackPressedCallback.setEnabled(false);
        }
        
        if (getActivity() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if(isAudioEnded){   //結束時，退兩層
                // With five entries, count - 2 is 3, and popping entry 3 inclusive removes entries
                // 3 and 4, which is two levels. With one entry or none, it falls back to a single
                // pop.
                int count = fm.getBackStackEntryCount();
                if(count >= 2){
                    fm.popBackStack(fm.getBackStackEntryAt(count - 2).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }else{
                    fm.popBackStack();
                }
            }else{
                fm.popBackStack();
            }
        }
    }
    
    private void findView() {
        mainContainer = rootView.findViewById(R.id.mainContainer);

        rlback       = rootView.findViewById(R.id.rlback);
        txAlbumTitle = rootView.findViewById(R.id.txAlbumTitle);
        txTextContent = rootView.findViewById(R.id.txTextContent);
        textScrollView = rootView.findViewById(R.id.textScrollView);

        minibar = rootView.findViewById(R.id.minibar);

        setupListener(true);
    }

    private void init(){
        // Returning true consumes the touches that reach the container, so they are not passed on
        // to views beneath this fragment.
        mainContainer.setOnTouchListener((v, m) -> true);

        initUI();
    }

    /**
     * It runs again on every track change. If there is no audio info, the index is -1, or the
     * index is past the end of trackInfos, the text and log fields keep their earlier values.
     */
    private void initUI(){
        startTime = System.currentTimeMillis();

        if(getActivity() instanceof MainActivityV5) {
            MainActivityV5 activity = (MainActivityV5) getActivity();
            AudioInfo audioInfo = MainActivityV5.getCurrentAudioInfo();
            int index = ((MainActivityV5) getActivity()).getPlayerManager().getCurIndex();

            if(audioInfo != null && index != -1 && index < audioInfo.trackInfos.size()){
                AudioInfo.TrackInfo trackInfo = audioInfo.trackInfos.get(index);
                mProductId = audioInfo.product_id;
                mTrackId = "" + trackInfo.id;

                txAlbumTitle.setText(trackInfo.name);

                String text = trackInfo.content + "\n\n\n\n"; // 加上額外空白行
                txTextContent.setText(text);

                //PIS log
                packageId = BookShelfLogic.getInstance().getDefaultPackage().first;
                categoryId = audioInfo.cat_id;
                productId = audioInfo.product_id;
                trackId = ""+trackInfo.id;
            }
        }
    }

    /**
     * Passing false clears both listeners in onDestroyView, so the views hold no reference to the
     * fragment after it is gone.
     */
    private void setupListener(boolean setup) {
        rlback.setOnClickListener(setup ? this : null);

        minibar.setListener(setup ? this : null);
    }

    private void sendPISAudioTrackLog(){
        BookLogManager.getInstance().saveAudioBookTrackLog(packageId, categoryId, productId, trackId, true, startTime, endTime);
    }

    @Override public void onAttach(final Activity activity) {
        super.onAttach(activity);
        BusProvider.getInstance().register(mEventBusHandler);
    }

    @Override
    public void onDetach() {
        BusProvider.getInstance().unregister(mEventBusHandler);
        // Clears the activity's reference to this fragment so the activity does not keep a
        // detached instance.
        if (getActivity() instanceof MainActivityV5) {
            ((MainActivityV5) getActivity()).setAudioTrackTextFragment(null);
        }

        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        setupListener(false);

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Only the back row is handled; any other view id does nothing.
        switch (v.getId()){
            case R.id.rlback:   //退出
                handleExitFlow();
                break;
        }
    }

    //-----------------------------------------------------------------------------
    // Firebase Analytics 事件記錄
    //-----------------------------------------------------------------------------
    private void setFirebaseEvent() {
        // The category joins two string resources with an underscore, and the label joins product
        // and track id, so product "P1" with track 7 gives "P1_7".
        ga_category = getString(R.string.category_audiobook_play) + "_" + getString(R.string.label_audiobook_text);
        ga_action = getString(R.string.action_leave_audiobook_text);
        ga_label    = mProductId + "_" + mTrackId;
        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
    }

    @Override
    public void notifyShowAudioPlayer() {
        //如果点击MiniPlayer的图片，全屏显示的话，可在此处理
        if (getActivity() != null) {
            // This path pops a single entry straight away and does not send the analytics event or
            // the PIS log that handleExitFlow sends.
            if (onBackPressedCallback != null) {
                onBackPressedCallback.setEnabled(false);
            }
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    }

    //-------------------------------------------------------------------------
    // EventBus receivers
    //-------------------------------------------------------------------------
    public void onNotifyAudioPlayerIndexChangedEvent(NotifyAudioPlayerIndexChangedEvent event) {
        //切換音訊
        if (getActivity() == null||!isAdded()) {
            return;
        }

        // The work runs on the UI thread because it changes views. It first closes the old track's
        // time span with a log, then initUI starts a new span for the new track and the scroll
        // view goes back to the top.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                endTime = System.currentTimeMillis();
                sendPISAudioTrackLog();

                initUI();
                textScrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    public void onNotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent event){
        if (getActivity() == null||!isAdded()) {
            return;
        }

        // On ENDED the bar slides out and is set to GONE only when the animation ends, so it stays
        // visible while it moves.
        if(event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.ENDED){
            isAudioEnded = true;

            if(getActivity() != null) {
                Animation bottomOut = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_out);
                bottomOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(final Animation animation) {}

                    @Override
                    public void onAnimationRepeat(final Animation animation) {}

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        minibar.setVisibility(View.GONE);
                    }
                });
                minibar.startAnimation(bottomOut);
            }
        }else if(event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.START){
            isAudioEnded = false;

            // On START the slide-in runs only if the bar is not already visible, so repeated START
            // events do not replay the animation.
            if(minibar.getVisibility() != View.VISIBLE) {
                Animation bottomIn = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_in);
                bottomIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(final Animation animation) {}

                    @Override
                    public void onAnimationRepeat(final Animation animation) {}

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        minibar.setVisibility(View.VISIBLE);
                    }
                });
                minibar.startAnimation(bottomIn);
            }
        }
    }
}
