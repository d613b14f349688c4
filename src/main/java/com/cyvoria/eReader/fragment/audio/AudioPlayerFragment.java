/*
 * Full-screen audiobook player screen that mirrors the shared PlayerManager and current AudioInfo
 * held by MainActivityV5 and sends the user's commands back to that player. On view creation it
 * reads the current track index and album data to fill the cover, titles, seek bar, speed label
 * and prev/next buttons. Later refreshes come from Otto bus events (track index changed, play
 * state changed) and from the public setRange/setProgress methods, which hand their work to the UI
 * thread. Bus registration spans onAttach to onDetach, while click and seek listeners live from
 * view creation until onDestroyView.
 */
package com.cyvoria.eReader.fragment.audio;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.data.AudioInfo;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerIndexChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerPlayStateChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioAlbumEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioTrackTextEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.squareup.otto.Subscribe;
import com.sunfusheng.marqueeview.MarqueeView;

import java.lang.ref.WeakReference;
import java.util.List;

//首頁 -> 有聲書
public class AudioPlayerFragment extends BaseFragment implements View.OnClickListener {

    private final static String TAG = "AudioPlayerFragment";
    /**
     * Inflated layout; findView looks every widget up in it, so it must be set before findView
     * runs.
     */
    protected View rootView;

    //-------------------------------------------------------------------------
    private String mPackageId = "";
    /**
     * Copied from the current AudioInfo by initUI and sent, with the package and product ids, in
     * NotifyShowAudioAlbumEvent.
     */
    private String mCategoryId = "";
    /**
     * Forms the first part of every analytics label, as productId_trackId.
     */
    private String mProductId = "";
    /**
     * String form of the current track's numeric id, rebuilt by initUI on each refresh.
     */
    private String mTrackId = "";
    /**
     * Time in ms of the last accepted tap on the track container; a tap within 500 ms of it is
     * dropped.
     */
    private long trackClickTime = 0L;
    /**
     * Same 500 ms debounce stamp for the track-text container.
     */
    private long textClickTime = 0L;
    /**
     * True between onResume and onPause; decides whether a finished list closes the screen at once
     * or on the next resume.
     */
    private boolean isPlayerAtForeground = false;
    /**
     * Set when playback reports ENDED while no track-text fragment is open; onResume then pops
     * this screen.
     */
    private boolean isAudioListFinished = false;


    //-------------------------------------------------------------------------
    private ConstraintLayout mainContainer;
    private ImageView imgMinimize;
    private TextView txAlbumTitle;
    /**
     * Scrolling text view; the track name is set through startWithText, not setText.
     */
    private MarqueeView txTrackName;
    private TextView txProgress;
    private TextView txDuration;
    private ImageView imgCover;
    /**
     * Range and progress are in milliseconds; only the left thumb's progress is read back.
     */
    private RangeSeekBar seekbar;
    private ImageView imgPrev;
    private ImageView imgBackward15s;
    private ImageView imgPlayPause;
    private ImageView imgForward15s;
    private ImageView imgNext;
    private ConstraintLayout trackContainer;
    private ConstraintLayout textContainer;
    private ImageView imgAudioTrack;
    private TextView txAudioTrack;
    private ImageView imgAudioText;
    private TextView txAudioText;
    private RelativeLayout rlSpeed;
    private TextView txSpeed;


    //-------------------------------------------------------------------------
    private OnBackPressedCallback onBackPressedCallback;
    /**
     * Holds this fragment only through a WeakReference, so the seek bar's listener does not keep
     * the fragment reachable.
     */
    private MyOnRangeChangedListener rangeChangedListener;


    //-------------------------------------------------------------------------
    //ga logs
    private String ga_category = "";
    /**
     * Scratch fields overwritten just before each analytics call, so they only hold the last
     * event's values.
     */
    private String ga_action = "";
    private String ga_label = "";

    //popup menu 調整播放倍速
    private PopupWindow popupSpeedOptions = null;


    //-------------------------------------------------------------------------
    private final Object mEventBusHandler = new Object() {
        // Otto finds the @Subscribe methods on this object when it is registered in onAttach; each
        // one forwards to the fragment's public handler of the same name.
        @Subscribe
        public void onNotifyAudioPlayerIndexChangedEvent(final NotifyAudioPlayerIndexChangedEvent event) {
            AudioPlayerFragment.this.onNotifyAudioPlayerIndexChangedEvent(event);
        }

        @Subscribe
        public void onNotifyAudioPlayerPlayStateChangedEvent(final NotifyAudioPlayerPlayStateChangedEvent event) {
            AudioPlayerFragment.this.onNotifyAudioPlayerPlayStateChangedEvent(event);
        }
    };


    //-------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // When hosted by MainActivityV5, its static refresh flags are switched: swipe on, refresh
        // off.
        if (getActivity() != null && getActivity() instanceof MainActivityV5) {
            MainActivityV5.setRefreshSwipeEnable(true);
            MainActivityV5.setRefreshEnable(false);
        }

        // Any PackageId read here is replaced in init() by the default package value.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mPackageId = arguments.getString("PackageId");
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_audio_player, container, false);

        // findView must come first: init and initUI use the widget fields it fills.
        findView();
        init();

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created enabled. Being registered with the view lifecycle owner, it is removed
        // automatically when the view is destroyed.
        onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackAction();
            }
        };
        if (getActivity() != null) {
            getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), onBackPressedCallback);
        }
    }


    //-------------------------------------------------------------------------
    private void handleBackAction() {
        // While the speed popup is open, back only closes the popup and the player stays on
        // screen.
        if (popupSpeedOptions != null && popupSpeedOptions.isShowing()) {
            popupSpeedOptions.dismiss();
            return;
        }
        // Turned off before leaving so further back presses go to other handlers; onResume turns
        // it on again if this screen resumes.
        if (onBackPressedCallback != null) {
            onBackPressedCallback.setEnabled(false);
        }
        closePlayerAndShowMiniBar();
    }


    private void closePlayerAndShowMiniBar() {
        // requireActivity would throw when detached, so the pop is skipped in that case.
        if (getActivity() == null) {
            return;
        }
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        fragmentManager.popBackStack();   //移回前一個畫面
    }


    //=========================================================================
    private void findView() {
        // Each id must exist in fragment_audio_player, or the field stays null and later calls on
        // it fail.
        mainContainer = rootView.findViewById(R.id.mainContainer);
        imgMinimize = rootView.findViewById(R.id.imgMinimize);
        txAlbumTitle = rootView.findViewById(R.id.txAlbumTitle);
        txTrackName = rootView.findViewById(R.id.txTrackName);
        txProgress = rootView.findViewById(R.id.txProgress);
        txDuration = rootView.findViewById(R.id.txDuration);
        imgCover = rootView.findViewById(R.id.imgCover);
        seekbar = rootView.findViewById(R.id.seekbar);
        imgPrev = rootView.findViewById(R.id.imgPrev);
        imgBackward15s = rootView.findViewById(R.id.imgBackward15s);
        imgPlayPause = rootView.findViewById(R.id.imgPlayPause);
        imgForward15s = rootView.findViewById(R.id.imgForward15s);
        imgNext = rootView.findViewById(R.id.imgNext);
        trackContainer = rootView.findViewById(R.id.trackContainer);
        textContainer = rootView.findViewById(R.id.textContainer);
        imgAudioTrack = rootView.findViewById(R.id.imgAudioTrack);
        txAudioTrack = rootView.findViewById(R.id.txAudioTrack);
        imgAudioText = rootView.findViewById(R.id.imgAudioText);
        txAudioText = rootView.findViewById(R.id.txAudioText);
        rlSpeed = rootView.findViewById(R.id.rlSpeed);
        txSpeed = rootView.findViewById(R.id.txSpeed);

        // The resize casts the buttons' layout params to ConstraintLayout.LayoutParams, so the
        // buttons must sit directly in a ConstraintLayout.
        fixButtonSize();
        // Wires the click handlers now; onDestroyView removes them with setupListener(false).
        setupListener(true);
    }

    //修正按鈕大小, 依據不同裝置做調整
    private void fixButtonSize() {
        ConstraintLayout.LayoutParams paramPlayPause = (ConstraintLayout.LayoutParams) imgPlayPause.getLayoutParams();
        ConstraintLayout.LayoutParams paramPrev = (ConstraintLayout.LayoutParams) imgPrev.getLayoutParams();
        ConstraintLayout.LayoutParams paramNext = (ConstraintLayout.LayoutParams) imgNext.getLayoutParams();
        ConstraintLayout.LayoutParams paramBackward15max = (ConstraintLayout.LayoutParams) imgBackward15s.getLayoutParams();
        ConstraintLayout.LayoutParams paramForward15s = (ConstraintLayout.LayoutParams) imgForward15s.getLayoutParams();
        // Sizes are square and scale with screen height; on a 2000 px tall phone play/pause is 188
        // px and the other four are 130 px, on a pad of that height play/pause is 194 px.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (SystemManager.getInstance().isPad()) {
            paramPlayPause.width = paramPlayPause.height =  (int) (dm.heightPixels * 0.097);
            paramPrev.width = paramPrev.height =  (int) (dm.heightPixels * 0.065);
            paramNext.width = paramNext.height =  (int) (dm.heightPixels * 0.065);
            paramBackward15max.width = paramBackward15max.height =  (int) (dm.heightPixels * 0.065);
            paramForward15s.width = paramForward15s.height =  (int) (dm.heightPixels * 0.065);
            // Reassigning the params is what makes the changed width and height take effect in
            // layout.
            imgPlayPause.setLayoutParams(paramPlayPause);
            imgPrev.setLayoutParams(paramPrev);
            imgNext.setLayoutParams(paramNext);
            imgBackward15s.setLayoutParams(paramBackward15max);
            imgForward15s.setLayoutParams(paramForward15s);
        } else {
            paramPlayPause.width = paramPlayPause.height =  (int) (dm.heightPixels * 0.094);
            paramPrev.width = paramPrev.height =  (int) (dm.heightPixels * 0.065);
            paramNext.width = paramNext.height =  (int) (dm.heightPixels * 0.065);
            paramBackward15max.width = paramBackward15max.height =  (int) (dm.heightPixels * 0.065);
            paramForward15s.width = paramForward15s.height =  (int) (dm.heightPixels * 0.065);
            imgPlayPause.setLayoutParams(paramPlayPause);
            imgPrev.setLayoutParams(paramPrev);
            imgNext.setLayoutParams(paramNext);
            imgBackward15s.setLayoutParams(paramBackward15max);
            imgForward15s.setLayoutParams(paramForward15s);
        }
    }


    private void init() {
        // Returning true consumes every touch on the root, so taps on empty areas do not fall
        // through to views behind this screen.
        mainContainer.setOnTouchListener((v, event) -> true);

        // This default package value is the one later carried by NotifyShowAudioAlbumEvent.
        mPackageId = BookShelfLogic.getInstance().getDefaultPackage().first;

        initUI();
        initPlayButtonState();

        // Attached after initUI, so the initial setRange/setProgress calls never reach the seek
        // handler.
        rangeChangedListener = new MyOnRangeChangedListener(AudioPlayerFragment.this);
        seekbar.setOnRangeChangedListener(rangeChangedListener);
    }


    private void initUI() {
        // Album and player come from static state on MainActivityV5, shared with the rest of the
        // app.
        AudioInfo audioInfo = MainActivityV5.getCurrentAudioInfo();
        PlayerManager playerManager = MainActivityV5.getPlayerManager();
        int playIndex = playerManager.getCurIndex();

        // An index of -1 means no current track, and every field on screen is left as it was.
        if(audioInfo != null && playIndex != -1) {
            // playIndex must lie inside trackInfos, or get throws IndexOutOfBoundsException.
            AudioInfo.TrackInfo trackInfo = audioInfo.trackInfos.get(playIndex);

            mCategoryId = audioInfo.cat_id;
            mProductId = audioInfo.product_id;
            // Concatenating with an empty string turns the int id into text for the analytics
            // labels.
            mTrackId = "" + trackInfo.id;

            DisplayMetrics dm = getResources().getDisplayMetrics();

            // Decoded at screen width by twice that height and fit-centred; on a load error the
            // default audiobook drawable is shown, with no transition animation between images.
            Glide.with(imgCover)
                    .load(audioInfo.cover_path)
                    .override(dm.widthPixels, dm.widthPixels * 2)
                    .fitCenter()
                    .error(R.drawable.def_audiobook)
                    .dontAnimate()
                    .into(imgCover);

            txAlbumTitle.setText(audioInfo.product_name);
            txTrackName.startWithText(trackInfo.name);

            // A track without text content disables the text container, so its click handler does
            // not fire.
            if(trackInfo.content == null || trackInfo.content.isEmpty()) {
                enableTrackTextContent(false);
            } else {
                enableTrackTextContent(true);
            }

            //設定播放長度
            float playLength = trackInfo.file_length * 1000;
            // file_length is scaled by 1000 into ms; a value of 754 gives a range of 754000 and a
            // label of 12:34.
            seekbar.setRange(0, playLength);
            String durationString = transTimeFormat(playLength);
            txDuration.setText(durationString);

            //設定當前播放位置
            long playPosition = MainActivityV5.getPlayerManager().getCurrentPosition();
            // A negative position from the player is shown as 0.
            if(playPosition < 0) {
                playPosition = 0;
            }
            seekbar.setProgress(playPosition);
            String progressString = transTimeFormat(playPosition);
            txProgress.setText(progressString);

            setSpeedUI();

            int playTotal = audioInfo.trackInfos.size();
            // The last valid index is passed, so with 5 tracks and index 4, prev is enabled and
            // next is disabled.
            initPrevNextButtonState(playIndex, playTotal - 1);
        }
    }


    private void initPlayButtonState(){
        PlayerManager playerManager = MainActivityV5.getPlayerManager();
        // Without a live player the button shows the play icon.
        if (playerManager != null && playerManager.isPlayerExist()) {
            boolean isPlaying = playerManager.isPlaying();
            int imgPlay = isPlaying ? R.drawable.audio_pause : R.drawable.audio_play;
            imgPlayPause.setImageResource(imgPlay);
        } else {
            imgPlayPause.setImageResource(R.drawable.audio_play);
        }
    }


    private void initPrevNextButtonState(int index, int totalIndex) {
        // An out-of-range pair leaves both buttons in their current state.
        if (index < 0 || totalIndex < 0 || index > totalIndex) {
            return;
        }
        // One track disables both buttons, the first track disables only prev, the last disables
        // only next, and a middle track enables both; this also re-enables buttons that the
        // prev/next clicks turned off.
        if (index == 0 && totalIndex ==  0) {
            imgPrev.setEnabled(false);
            imgNext.setEnabled(false);
        } else if (index == 0) {
            imgPrev.setEnabled(false);
            imgNext.setEnabled(true);
        } else if (index < totalIndex) {
            imgPrev.setEnabled(true);
            imgNext.setEnabled(true);
        } else {
            imgPrev.setEnabled(true);
            imgNext.setEnabled(false);
        }
    }


    private void setSpeedUI() {
        PlayerManager playerManager = MainActivityV5.getPlayerManager();
        if (playerManager != null && playerManager.isPlayerExist()) {
            float speed = playerManager.getSpeed();
            // One decimal place plus "x", so a speed of 1.5f shows "1.5x"; with no player the old
            // label stays.
            txSpeed.setText(String.format("%.1f", speed) + "x");
        }
    }


    private void enableTrackTextContent(boolean isEnable) {
        // A disabled view does not call its click listener, so this also blocks onClick for the
        // text container.
        textContainer.setEnabled(isEnable);
        txAudioText.setEnabled(isEnable);
        imgAudioText.setEnabled(isEnable);
    }


    /**
     * true attaches this fragment as click handler, false clears every listener; rlSpeed and
     * txSpeed both open the speed menu.
     */
    private void setupListener(boolean setup) {
        imgMinimize.setOnClickListener(setup ? this : null);
        imgPrev.setOnClickListener(setup ? this : null);
        imgPlayPause.setOnClickListener(setup ? this : null);
        imgNext.setOnClickListener(setup ? this : null);
        trackContainer.setOnClickListener(setup ? this : null);
        textContainer.setOnClickListener(setup ? this : null);
        rlSpeed.setOnClickListener(setup ? this : null);
        txSpeed.setOnClickListener(setup ? this : null);
        imgBackward15s.setOnClickListener(setup ? this : null);
        imgForward15s.setOnClickListener(setup ? this : null);
    }


    //-------------------------------------------------------------------------
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Paired with unregister in onDetach, so bus events arrive only while attached.
        BusProvider.getInstance().register(mEventBusHandler);
    }


    @Override
    public void onDetach() {
        // Unregistered before the activity's reference to this fragment is cleared.
        BusProvider.getInstance().unregister(mEventBusHandler);
        ((MainActivityV5) requireActivity()).setAudioPlayerFragment(null);
        super.onDetach();
    }


    //-------------------------------------------------------------------------
    @Override
    public void onClick(View view) {
        // Taken once per click and used by the 500 ms debounce of the two containers.
        long currentClickTime = System.currentTimeMillis();
        PlayerManager playerManager = MainActivityV5.getPlayerManager();
        AudioInfo audioInfo = MainActivityV5.getCurrentAudioInfo();
        // One handler serves all wired views, dispatched on the view id.
        if (view.getId() == R.id.imgMinimize) {
            handleBackAction();
        } else if (view.getId() == R.id.imgPrev) {
            if (playerManager == null || !playerManager.isPlayerExist()) {
                return;
            }
            if (!playerManager.hasPrevious()) {
                Toast.makeText(getActivity(), "沒有上一首", Toast.LENGTH_LONG).show();
                return;
            }
            // Read before Prev() moves the player, so the logged new track is at index - 1; from
            // index 3 it logs the id at index 2.
            int index = playerManager.getCurIndex();
            // Both buttons stay disabled until an index-change refresh runs
            // initPrevNextButtonState, so repeated taps cannot queue extra moves.
            imgPrev.setEnabled(false);
            imgNext.setEnabled(false);
            playerManager.Prev();
            if (audioInfo != null) {
                // Relies on hasPrevious having confirmed that index is at least 1.
                int newTrackId = audioInfo.trackInfos.get(index - 1).id;
                ga_category = getString(R.string.category_audiobook_play) + "_" + getString(R.string.label_audiobook_track);
                ga_action = getString(R.string.action_prev_track);
                ga_label = mProductId + "_" + newTrackId;
                HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
            }
        } else if (view.getId() == R.id.imgPlayPause) {
            if (playerManager == null || !playerManager.isPlayerExist()) {
                return;
            }
            // Toggles play state; each branch logs the button event and a second event under the
            // player's own category with its open or close action.
            if (playerManager.isPlaying()) {
                playerManager.Pause();
                ga_category = getString(R.string.category_audiobook_play) + "_" + getString(R.string.label_audiobook_track);
                ga_action = getString(R.string.action_pause_track);
                ga_label = mProductId + "_" + mTrackId;
                HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
                HBApplication.setFirebaseLogEvent(playerManager.getCategory(), playerManager.getActionClose(), mProductId + "_" + mTrackId, null);
            } else {
                playerManager.Play();
                ga_category = getString(R.string.category_audiobook_play) + "_" + getString(R.string.label_audiobook_track);
                ga_action = getString(R.string.action_play_track);
                ga_label = mProductId + "_" + mTrackId;
                HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
                HBApplication.setFirebaseLogEvent(playerManager.getCategory(), playerManager.getActionOpen(), mProductId + "_" + mTrackId, null);
            }
            // Refreshes the icon right away from the player's new isPlaying state.
            initPlayButtonState();
        } else if (view.getId() == R.id.imgNext) {
            if (playerManager == null || !playerManager.isPlayerExist()) {
                return;
            }
            if (!playerManager.hasNext()) {
                Toast.makeText(getActivity(), "沒有下一首", Toast.LENGTH_LONG).show();
                return;
            }
            // Same flow as prev: the index is taken before Next(), and the logged id is at index +
            // 1.
            int index = playerManager.getCurIndex();
            imgPrev.setEnabled(false);
            imgNext.setEnabled(false);
            playerManager.Next();
            if (audioInfo != null) {
                int newTrackId = audioInfo.trackInfos.get(index + 1).id;
                ga_category = getString(R.string.category_audiobook_play) + "_" + getString(R.string.label_audiobook_track);
                ga_action = getString(R.string.action_next_track);
                ga_label = mProductId + "_" + newTrackId;
                HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
            }
        } else if (view.getId() == R.id.trackContainer) {
            // Only accepted taps update the stamp; taps at 1000 and 1300 ms keep the first, and
            // one at 1600 ms is accepted.
            if((currentClickTime - trackClickTime) < 500L) {
                return;
            }

            trackClickTime = currentClickTime;

            // Both branches pop this screen; when no AudioAlbumFragment is among the activity's
            // fragments, an event also asks for the album to be shown with these ids.
            if (isAudioAlbumFragmentExist()) {
                requireActivity().getSupportFragmentManager().popBackStack();  //移回前一個畫面
            } else {
                requireActivity().getSupportFragmentManager().popBackStack();  //移回前一個畫面
                BusProvider.getInstance().post(new NotifyShowAudioAlbumEvent(mPackageId, mCategoryId, mProductId));
            }

        } else if (view.getId() == R.id.textContainer) {

            if((currentClickTime - textClickTime) < 500L) {
                return;
            }

            textClickTime = currentClickTime;

            // Showing the text is left to whoever subscribes to this event.
            BusProvider.getInstance().post(new NotifyShowAudioTrackTextEvent());

            ga_category = getString(R.string.category_audiobook_play) + "_" + getString(R.string.label_audiobook_text);
            ga_action = getString(R.string.action_click);
            ga_label = mProductId + "_" + mTrackId;
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
        } else if (view.getId() == R.id.rlSpeed || view.getId() == R.id.txSpeed) {
            if (playerManager == null || !playerManager.isPlayerExist()) {
                return;
            }
            // The menu opens only while a player exists, because its options call setSpeed on it.
            showSpeedOptionMenu();
        } else if (view.getId() == R.id.imgBackward15s) {
            if (playerManager == null || !playerManager.isPlayerExist()) {
                return;
            }
            long currentPosition = playerManager.getCurrentPosition();
            // Jumps back 15 s, clamped at 0; from 8000 ms it seeks to 0, not -7000.
            long newPosition = currentPosition - 15 * 1000;
            if (newPosition < 0) {
                newPosition = 0;
            }
            playerManager.seekTo(newPosition);
        } else if (view.getId() == R.id.imgForward15s) {
            if (playerManager == null || !playerManager.isPlayerExist()) {
                return;
            }
            long currentPosition = playerManager.getCurrentPosition();
            long duration = playerManager.getDuration();
            // Jumps ahead 15 s, capped at the duration; from 295000 of 300000 ms it seeks to
            // 300000.
            long newPosition = currentPosition + 15 * 1000;
            newPosition = Math.min(newPosition, duration);
            playerManager.seekTo(newPosition);
        }
    }


    private void showSpeedOptionMenu() {
        // Avoids opening a second popup on top of one already showing.
        if (popupSpeedOptions != null && popupSpeedOptions.isShowing()) {
            return;
        }
        // Inflated with no parent, so the popup's WRAP_CONTENT size decides its bounds.
        LinearLayout speedMenu = (LinearLayout) getLayoutInflater().inflate(R.layout.audio_speed_menu, null);
        popupSpeedOptions = new PopupWindow(speedMenu, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Outside-touchable and focusable, so a tap outside or the back key closes it; the fully
        // transparent background is needed on older Android versions for outside taps to close it.
        popupSpeedOptions.setOutsideTouchable(true);
        popupSpeedOptions.setFocusable(true);
        popupSpeedOptions.setBackgroundDrawable(new ColorDrawable(0));
        //顯示於螢幕中間
        popupSpeedOptions.showAtLocation(rlSpeed, Gravity.CENTER, 0, 0);
        // Option listeners are wired after the popup is shown and act only while it is still
        // showing.
        setButtonListeners(speedMenu);
    }


    private void setButtonListeners(LinearLayout speedMenu) {
        // Looked up once and captured by all five option listeners.
        PlayerManager playerManager = MainActivityV5.getPlayerManager();
        //listen for selections
        RelativeLayout option1 = speedMenu.findViewById(R.id.rl_audio_speed_option1);
        RelativeLayout option2 = speedMenu.findViewById(R.id.rl_audio_speed_option2);
        RelativeLayout option3 = speedMenu.findViewById(R.id.rl_audio_speed_option3);
        RelativeLayout option4 = speedMenu.findViewById(R.id.rl_audio_speed_option4);
        RelativeLayout option5 = speedMenu.findViewById(R.id.rl_audio_speed_option5);

        option1.setOnClickListener(view -> {
            // The showing check makes each option act at most once per opening; the label is
            // written directly instead of being read back from the player.
            if (popupSpeedOptions != null && popupSpeedOptions.isShowing()) {
                playerManager.setSpeed(2.0f);
                txSpeed.setText("2.0x");
                popupSpeedOptions.dismiss();
            }
        });

        option2.setOnClickListener(view -> {
            if (popupSpeedOptions != null && popupSpeedOptions.isShowing()) {
                playerManager.setSpeed(1.5f);
                txSpeed.setText("1.5x");
                popupSpeedOptions.dismiss();
            }
        });

        option3.setOnClickListener(view -> {
            if (popupSpeedOptions != null && popupSpeedOptions.isShowing()) {
                playerManager.setSpeed(1.0f);
                txSpeed.setText("1.0x");
                popupSpeedOptions.dismiss();
            }
        });

        option4.setOnClickListener(view -> {
            if (popupSpeedOptions != null && popupSpeedOptions.isShowing()) {
                playerManager.setSpeed(0.8f);
                txSpeed.setText("0.8x");
                popupSpeedOptions.dismiss();
            }
        });

        option5.setOnClickListener(view -> {
            if (popupSpeedOptions != null && popupSpeedOptions.isShowing()) {
                playerManager.setSpeed(0.5f);
                txSpeed.setText("0.5x");
                popupSpeedOptions.dismiss();
            }
        });
    }


    //-------------------------------------------------------------------------
    @Override
    public void onResume() {
        // Set before the pending-close check so an ENDED event arriving afterwards pops
        // immediately.
        isPlayerAtForeground = true;
        super.onResume();
        // Performs the close postponed while the list ended out of the foreground.
        if (isAudioListFinished) {
            requireActivity().getSupportFragmentManager().popBackStack();  //移回前一個畫面
        }
        // Undoes the disable done in handleBackAction when this screen comes back.
        if (onBackPressedCallback != null) {
            onBackPressedCallback.setEnabled(true);
        }
    }


    @Override
    public void onPause() {
        // From here until the next resume, an ENDED event only sets the flag, and the pop waits
        // for onResume.
        isPlayerAtForeground = false;
        super.onPause();
    }


    //=========================================================================
    @Override
    public void onDestroyView() {
        // Dismissed here so the popup window does not outlive this view.
        if (popupSpeedOptions != null && popupSpeedOptions.isShowing()){
            popupSpeedOptions.dismiss();
        }

        // Removing listeners before the view is torn down keeps late clicks and seeks from
        // reaching a fragment without a view.
        setupListener(false);
        seekbar.setOnRangeChangedListener(null);
        super.onDestroyView();
    }


    //-------------------------------------------------------------------------
    public float getRange() {
        // Current maximum in ms, used by the seek listener's end-of-track check.
        return seekbar.getMaxProgress();
    }

    public float getProgress() {
        // Position of the left thumb in ms.
        return seekbar.getLeftSeekBar().getProgress();
    }


    /**
     * May be called from any thread; the update is posted to the UI thread and dropped when
     * detached. A range of 300000 shows 05:00.
     */
    public void setRange(final float range) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                seekbar.setRange(0, range);
                String durationString = transTimeFormat(range);
                txDuration.setText(durationString);
            });
        }
    }


    public void setProgress(final float position) {
        // Negative positions and calls while detached are ignored.
        if (position < 0 || getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            // A position past the current maximum is skipped, such as one for a longer track
            // arriving before its setRange.
            if (position <= seekbar.getMaxProgress()) {
                seekbar.setProgress(position);
                String progressString = transTimeFormat(position);
                txProgress.setText(progressString);
            }
        });
    }


    //-------------------------------------------------------------------------
    static class MyOnRangeChangedListener implements OnRangeChangedListener {

        /**
         * Weak reference: once the fragment is gone, get() returns null and seeks are ignored.
         */
        private final WeakReference<AudioPlayerFragment> fragmentWeakRef;

        public MyOnRangeChangedListener(AudioPlayerFragment fragment) {
            fragmentWeakRef = new WeakReference<>(fragment);
        }

        @Override
        public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
            // Only drags by the user seek the player; programmatic setProgress calls are not
            // echoed back.
            if (isFromUser) {
                if (fragmentWeakRef.get() != null && fragmentWeakRef.get().getActivity() != null) {
                    PlayerManager playerManager = MainActivityV5.getPlayerManager();
                    // Seeks only while the player exists and reports isRunning.
                    if (playerManager != null && playerManager.isPlayerExist() && playerManager.isRunning()) {
                        // With a maximum of 300000 ms, a drag to 299500 is ignored and one to
                        // 298000 seeks.
                        float maxProgress = fragmentWeakRef.get().getRange();
                        // Ignore seeks into the last second of the track
                        if (leftValue < maxProgress - 1000) {
                            playerManager.seekTo((long) leftValue);
                        }
                    }
                }
            }
        }

        /**
         * No action is needed at drag start or end; seeking happens as the value changes.
         */
        @Override
        public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

        }

        @Override
        public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

        }
    }


    //-------------------------------------------------------------------------
    private String transTimeFormat(float duration) {
        // ms are truncated to whole seconds; 754000 gives 754 s, which is 12 minutes and 34
        // seconds.
        int durationSeconds = (int) (duration / 1000);
        int seconds = durationSeconds % 60;
        int minute = (durationSeconds - seconds) / 60;
        // Minutes keep all their digits and seconds are padded to two: 6125000 ms shows 102:05,
        // 754000 shows 12:34, 45000 shows 00:45.
        if (minute >= 100) {
            return String.format("%d:%02d", minute,seconds);
        } else if (minute > 0) {
            return String.format("%02d:%02d", minute,seconds);
        } else {
            return String.format("00:%02d", seconds);
        }
    }


    private boolean isAudioAlbumFragmentExist() {
        if (getActivity() != null) {
            // Checks only fragments added directly to the activity's manager, not child fragments.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();
            for (Fragment fragment : fragments) {
                if(fragment instanceof AudioAlbumFragment) {
                    return true;
                }
            }
        }
        return false;
    }


    //=========================================================================
    public void onNotifyAudioPlayerIndexChangedEvent(NotifyAudioPlayerIndexChangedEvent event) {
        // txSpeed being set shows findView has run; initUI then rebuilds the whole screen on the
        // UI thread for the new index.
        if (getActivity() != null && isAdded() && txSpeed != null) {
            getActivity().runOnUiThread(this::initUI);
        }
    }


    public void onNotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent event) {
        // Events that arrive while the fragment is not added are dropped.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // End of playback closes the player only when no track-text fragment is open.
        if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.ENDED) {
            MainActivityV5 activityV5 = HBApplication.getInstance().getMainActivity();
            if (activityV5 != null && activityV5.getAudioTrackTextFragment() == null) {
                isAudioListFinished = true;
                // Pops now when in the foreground; otherwise onResume pops using the flag.
                if (isPlayerAtForeground) {
                    requireActivity().getSupportFragmentManager().popBackStack();  //移回前一個畫面
                }
            }
        } else if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.CHANGED) {
            // A generic state change refreshes both the track details and the play/pause icon.
            if (HBApplication.getInstance().getMainActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    initUI();
                    initPlayButtonState();
                });
            }
        }
    }

}
