/*
 * Drives a compact audiobook player bar that shows the current track name, the elapsed and total
 * time and a play/pause icon, with taps to open the full player or to close playback. All player
 * state is read from the static player manager and current audio info on MainActivityV5, reached
 * through the application instance. Construction inflates the layout, wires the clicks, registers
 * for progress callbacks and then fills in the track name. While attached to a window it also
 * listens on the Otto bus for track-index and play-state events, each of which re-reads that state
 * on the UI thread. Each progress callback updates the time label and saves the position per user,
 * and resumePlayback later seeks back to that saved position when the player reports none.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.data.AudioInfo;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerIndexChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerPlayStateChangedEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.squareup.otto.Subscribe;

public class AudioPlayerMiniBarView extends FrameLayout implements View.OnClickListener, MainActivityV5.AudioPlayerUpdateProgressListener {
    private ConstraintLayout maximizeContainer;
    private ImageView imgPlayPause;
    private ImageView imgMaximize;
    private TextView txTrackName;
    private TextView txTimeInfo;
    private RelativeLayout rlAudioClose;
    private ImageView imgAudioClose;

    /**
     * Time in milliseconds of the last accepted tap on the maximize area; it starts at 0, so the
     * first tap always passes the two-second check.
     */
    private  long clickTime= 0;

    /**
     * Receives the request to open the full player; while it is null, maximize taps do nothing.
     */
    private MiniPlayerBarEventListener listener;

    public interface MiniPlayerBarEventListener {
        void notifyShowAudioPlayer();
    }

    public AudioPlayerMiniBarView(Context context) {
        super(context);
        // initView must run before initUI because it inflates the layout and binds the views that
        // initUI and initPlayButtonState write into.
        initView(context);
        initUI();
    }

    public AudioPlayerMiniBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        initUI();
    }

    public AudioPlayerMiniBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
        initUI();
    }

    public void setListener(MiniPlayerBarEventListener listener) {
        this.listener = listener;
    }
    /**
     * 恢復有聲書播放
     */
    public void resumePlayback() {
        MainActivityV5 mainActivity = HBApplication.getInstance().getMainActivity();
        PlayerManager playerManager = MainActivityV5.getPlayerManager();
        // Unless the activity, the manager and an underlying player all exist, the only effect is
        // a short toast.
        if (mainActivity != null&& playerManager != null && playerManager.isPlayerExist()) {
            // The whole resume is posted to the UI thread because it ends by changing the play
            // icon.
            mainActivity.runOnUiThread(() -> {
                // Returning early when already playing avoids a second Play call and duplicate
                // analytics events.
                if (playerManager.isPlaying()) {
                    return;
                }

                // 播放器沒有進度時，從使用者設定補回上次播放時間
                if (playerManager.getCurrentPosition() <= 0) {
                    String uid = SystemManager.getInstance().getCurrentUser();
                    long lastTime = UserPreferencesManager.getInstance().getAudioBookLastPlayTime(uid);
                    // A stored time of 0 means nothing is saved (the close button writes 0), so no
                    // seek happens.
                    if (lastTime > 0) {
                        Log.d("MiniBar", "[進度追回] 偵測到播放器進度斷層，手動 Seek 補回歷史時間軸: " + lastTime + " 毫秒");
                        playerManager.seekTo(lastTime);
                    }
                }

                AudioInfo audioInfo = MainActivityV5.getCurrentAudioInfo();
                int currentIndex = playerManager.getCurIndex();
                // Analytics runs only when a track is known, since index -1 means there is no
                // current track; the label joins product and track id, e.g. product "P1" and track
                // 7 give "P1_7".
                if (audioInfo != null && currentIndex != -1) {
                    AudioInfo.TrackInfo trackInfo = audioInfo.trackInfos.get(currentIndex);
                    String product_id = audioInfo.product_id;
                    String track_id = "" + trackInfo.id;
                    ga_category = mainActivity.getString(R.string.category_audiobook_play)+"_"+mainActivity.getString(R.string.label_audiobook_track);
                    ga_label = product_id+"_"+track_id;
                    ga_action = mainActivity.getString(R.string.action_play_track);
                    HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
                    // A second event uses the manager's own category and open action with the same
                    // product_track label.
                    HBApplication.setFirebaseLogEvent(playerManager.getCategory(), playerManager.getActionOpen(), product_id+"_"+track_id, null);
                }
                // The icon is refreshed after Play, so it reflects the player's state at that
                // point.
                playerManager.Play();
                initPlayButtonState();

                Log.d("MiniBar", "已成功恢復有聲書播放，並同步更新影子狀態。");
            });
        } else {
            // Here mainActivity may be null, so the view's own context is passed to the toast.
            Toast.makeText(getContext(), "沒有正在播放的有聲書，無法執行繼續播放。", Toast.LENGTH_SHORT).show();
        }
    }

    private void initView(Context context) {
        // Passing this as the root attaches the minibar layout as children of this FrameLayout.
        inflate(context, R.layout.view_audioplayer_minibar, this);
        ConstraintLayout mainContainer = findViewById(R.id.mainContainer);
        imgPlayPause = findViewById(R.id.imgPlayPause);
        txTrackName = findViewById(R.id.txTrackName);
        txTimeInfo = findViewById(R.id.txTimeInfo);
        imgMaximize = findViewById(R.id.imgMaximize);
        maximizeContainer = findViewById(R.id.maximizeContainer);
        rlAudioClose = findViewById(R.id.rlAudioClose);
        imgAudioClose = findViewById(R.id.imgAudioClose);

        initPlayButtonState();

        imgPlayPause.setOnClickListener(this);
        imgAudioClose.setOnClickListener(this);
        maximizeContainer.setOnClickListener(this);
        mainContainer.setOnTouchListener((view, event) -> {
            //擋住點擊到後面的物件
            return true;
        });

        // Requires the main activity to exist when the view is built, since the registration is
        // called on it directly.
        HBApplication.getInstance().getMainActivity().addAudioPlayerUpdateProgressListener(this);

    }

    /**
     * Shows the pause icon only when a player exists and is playing, and the play icon otherwise;
     * with no activity the icon stays unchanged.
     */
    private void initPlayButtonState() {
        MainActivityV5 mainActivity = HBApplication.getInstance().getMainActivity();
        if (mainActivity!=null) {
            PlayerManager playerManager = MainActivityV5.getPlayerManager();
            if(playerManager!=null&&playerManager.isPlayerExist()){
                imgPlayPause.setImageResource(playerManager.isPlaying()?R.drawable.audio_pause_s:R.drawable.audio_play_s);
            }else{
                imgPlayPause.setImageResource(R.drawable.audio_play_s);
            }
        }
    }

    /**
     * Shows the name of the track at the player's current index; with no audio info or an index of
     * -1, the previous text is left in place.
     */
    private void initUI(){
        AudioInfo audioInfo = MainActivityV5.getCurrentAudioInfo();
        int currentIndex = MainActivityV5.getPlayerManager().getCurIndex();

        if (audioInfo != null && currentIndex != -1) {
            AudioInfo.TrackInfo trackInfo = audioInfo.trackInfos.get(currentIndex);
            txTrackName.setText(trackInfo.name);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Bus registration follows window attach and detach, so bus events reach the view only
        // while it is attached.
        BusProvider.getInstance().register(mEventBusHandler);
    }

    @Override
    protected void onDetachedFromWindow() {
        BusProvider.getInstance().unregister(mEventBusHandler);
        super.onDetachedFromWindow();
    }
    /**
     * Analytics fields shared by resumePlayback and onClick; each use overwrites all three before
     * logging.
     */
    private String ga_category="";
    private String ga_action="";
    private String ga_label="";
    @Override
    public void onClick(View view) {
        MainActivityV5 mainActivity = HBApplication.getInstance().getMainActivity();
        PlayerManager playerManager = MainActivityV5.getPlayerManager();

        // The event logged depends on the state before the toggle: a pause event when playing, a
        // play event otherwise.
        if (view.getId() == R.id.imgPlayPause) {
            if(mainActivity!=null&&playerManager!=null&&playerManager.isPlayerExist()) {
                AudioInfo audioInfo = MainActivityV5.getCurrentAudioInfo();
                int currentIndex = MainActivityV5.getPlayerManager().getCurIndex();
                if (audioInfo != null && currentIndex != -1) {
                    AudioInfo.TrackInfo trackInfo = audioInfo.trackInfos.get(currentIndex);
                    String product_id = audioInfo.product_id;
                    String track_id = "" + trackInfo.id;
                    ga_category = mainActivity.getString(R.string.category_audiobook_play)+"_"+mainActivity.getString(R.string.label_audiobook_track);
                    ga_label = product_id+"_"+track_id;
                    if(playerManager.isPlaying()) {
                        ga_action = mainActivity.getString(R.string.action_pause_track);
                        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
                        HBApplication.setFirebaseLogEvent(playerManager.getCategory(), playerManager.getActionClose(), product_id+"_"+track_id, null);
                    }else{
                        ga_action = mainActivity.getString(R.string.action_play_track);
                        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
                        HBApplication.setFirebaseLogEvent(playerManager.getCategory(), playerManager.getActionOpen(), product_id+"_"+track_id, null);
                    }
                }

                // A playing player is paused; any other state starts playback.
                if(playerManager.isPlaying()){
                    playerManager.Pause();
                }else{
                    playerManager.Play();
                }
                initPlayButtonState();
            }
        } else if (view.getId() == R.id.maximizeContainer) {
            long currentClickTime = System.currentTimeMillis();
            // Drops taps within 2000 ms of the last accepted tap or within 3000 ms of the player's
            // last error; e.g. with taps at 10000 and 11500 ms, the second is dropped and
            // clickTime stays 10000.
            if ((currentClickTime - clickTime) < 2000 ||
                    ((currentClickTime - playerManager.getLastErrorTime()) < 3000 )) return;
            clickTime = currentClickTime;

            // The full player is requested only while the player is running.
            if(listener!=null && playerManager.isRunning()) {
                listener.notifyShowAudioPlayer();
            }
        } else if (view.getId() == R.id.imgAudioClose) {
            // 播放器正在運行時，就停止播放
            if(playerManager!=null && playerManager.isRunning()) {
                playerManager.stopPlayer();
            }
            
            // 清除歷史播放紀錄
            String userId = SystemManager.getInstance().getCurrentUser();
            // Resetting the index to -1 and the time to 0 for the current user means a later
            // resumePlayback finds no time to seek to.
            UserPreferencesManager.getInstance().setAudioBookLastPlayIndex(userId, -1);
            UserPreferencesManager.getInstance().setAudioBookLastPlayTime(userId, 0L);

        }
    }

    @Override
    public void updateProgress(long totalTime, long currentTime) {
        MainActivityV5 mainActivity = HBApplication.getInstance().getMainActivity();
        if(mainActivity!=null){
            // 將目前播放時間記錄到使用者設定中
            String uid = SystemManager.getInstance().getCurrentUser();
            // Saved on every tick, so the stored time trails the player by at most one callback.
            UserPreferencesManager.getInstance().setAudioBookLastPlayTime(uid, currentTime);

            mainActivity.runOnUiThread(() -> {
                //currentTime totalTime convert to string format mm:ss
                String timeInfo = transTimeFormat(currentTime) + " / " + transTimeFormat(totalTime);
                txTimeInfo.setText(timeInfo);
            });

        }
    }

    /**
     * The variable named minutes holds leftover seconds and seconds ends up holding whole minutes;
     * e.g. 125000 ms gives 125, leftover 5, minutes 2, so "02:05", while 6000000 ms gives "100:00"
     * and 5000 ms gives "00:05".
     */
    private String transTimeFormat(long time) {
        int seconds = (int) (time / 1000);
        int minutes = seconds % 60;
        seconds = (seconds - minutes) / 60;

        if(seconds>=100){
            return String.format("%d:%02d", seconds, minutes);
        }else if(seconds>0&&seconds<100){
            return String.format("%02d:%02d", seconds, minutes);
        }else{
            return String.format("00:%02d", minutes);
        }
    }

    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onNotifyAudioPlayerIndexChangedEvent(NotifyAudioPlayerIndexChangedEvent event) {
            AudioPlayerMiniBarView.this.onNotifyAudioPlayerIndexChangedEvent(event);
        }

        @Subscribe
        public void onNotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent event) {
            AudioPlayerMiniBarView.this.onNotifyAudioPlayerPlayStateChangedEvent(event);
        }
    };

    /**
     * A track change refreshes the track name on the UI thread and is skipped when no activity
     * exists.
     */
    public void onNotifyAudioPlayerIndexChangedEvent(NotifyAudioPlayerIndexChangedEvent event) {
        MainActivityV5 mainActivity = HBApplication.getInstance().getMainActivity();

        if(mainActivity==null){
            return;
        }

        mainActivity.runOnUiThread(() -> {
            initUI();
        });
    }

    public void onNotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent event) {
        // ENDED is ignored, CHANGED and START both refresh the name and icon, and any other state
        // does nothing.
        if (event.playState != NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.ENDED) {
            if(event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.CHANGED){
                MainActivityV5 mainActivity = HBApplication.getInstance().getMainActivity();
                if (mainActivity == null) return;

                mainActivity.runOnUiThread(() -> {
                    initUI();
                    initPlayButtonState();
                });
            }else if(event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.START){
                MainActivityV5 mainActivity = HBApplication.getInstance().getMainActivity();

                if (mainActivity == null) return;

                mainActivity.runOnUiThread(() -> {
                    initUI();
                    initPlayButtonState();
                });
            }
        }
    }

}
