/*
 * Wraps one ExoPlayer that streams a single HLS (m3u8) text-to-speech playlist, together with a
 * partial wake lock, a Wi-Fi lock and audio focus that keep playback running in the background.
 * Callers share one lazily created instance: initPlayer builds the player and starts loading,
 * Play, Pause, seek and skip methods drive it, and stopPlayer or releasePlayer tear it down. The
 * player listener turns ExoPlayer state into STTSState updates on a weakly held TTSBaseService and
 * posts NotifyTTSStreamingPlayStateChangedEvent messages on the bus. curIndex mirrors the playing
 * window and falls back to -1 whenever the player ends, fails or is released.
 */
package com.cyvoria.eReader.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import androidx.core.util.Pair;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.service.TTSBaseService;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyTTSStreamingPlayStateChangedEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.lang.ref.WeakReference;
import java.util.Collections;

public class StreamingTTSManager {

    private static final String TAG = "StreamingTTSManager";
    private static StreamingTTSManager instance;

    private ExoPlayer player;
    /**
     * Number of items handed to the player: initPlayer sets it to 1 and releasePlayer to 0, and
     * JumpTo accepts only indexes below it.
     */
    private int mediaCount = 0;
    /**
     * Last known window index, or -1 when nothing is running; written by the listener, the skip
     * methods and getCurrentWindowIndex.
     */
    private int curIndex = -1;

    private static final String LOCK_TAG = "LOCK_TAG_:" + TAG;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Creates fresh Wi-Fi and partial CPU locks and acquires both, so the radio and CPU keep
     * running with the screen off. Because neither is reference counted, one release in
     * stayAwake(false) frees each lock however many times it was acquired.
     */
    public void setWakeLock() {
        Context appContext = HBApplication.getAppContext().getApplicationContext();

        WifiManager wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, LOCK_TAG);
        wifiLock.setReferenceCounted(false);
        wifiLock.acquire();

        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG);
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    /**
     * Checks isHeld first, so repeated calls with the same flag do nothing. A lock that
     * setWakeLock has not created yet, or that releasePlayer has cleared, is skipped.
     */
    public void stayAwake(boolean awake) {
        if (wakeLock != null) {
            if (awake && !wakeLock.isHeld()) {
                wakeLock.acquire();
            } else if (!awake && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        if (wifiLock != null) {
            if (awake && !wifiLock.isHeld()) {
                wifiLock.acquire();
            } else if (!awake && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    // Singleton
    private StreamingTTSManager() {
    }

    /**
     * Creates the shared manager on first use; every field below lives on this one object.
     */
    public static StreamingTTSManager getInstance() {
        if (instance == null) {
            instance = new StreamingTTSManager();
        }
        return instance;
    }

    /**
     * Held weakly so the long-lived static manager does not keep a destroyed service alive;
     * updateServiceState checks get() for null before each use.
     */
    private WeakReference<TTSBaseService> serviceRef;

    public void setServiceRef(TTSBaseService service) {
        serviceRef = new WeakReference<>(service);
    }

    // extra header
    private Pair<String, String> extraHeader;

    /**
     * The header is read only in initPlayer, so a change applies to the next stream built, not to
     * a player already running.
     */
    public void setExtraHeader(String key, String value) {
        extraHeader = new Pair<>(key, value);
    }

    public void removeExtraHeader() {
        extraHeader = null;
    }

    private boolean mIsPlayerWaitingPhone = false;

    /**
     * 播放器事件監聽
     */
    private Player.Listener baseListener = new Player.Listener() {

        @Override /// 播放狀態改變
        public void onPlaybackStateChanged(int playbackState) {
            // On STATE_ENDED it moves to the next window if one exists, otherwise it posts
            // PLAYER_ENDED. With the single item from initPlayer and the default repeat mode,
            // hasNext() is false, so an ended stream posts PLAYER_ENDED.
            updateServiceState();

            if (playbackState == Player.STATE_ENDED) {
                // 片段自然播完
                if (hasNext()) {
                    Next();
                } else {
                    BusProvider.getInstance().post(new NotifyTTSStreamingPlayStateChangedEvent(
                            NotifyTTSStreamingPlayStateChangedEvent.PLAY_STATE.PLAYER_ENDED));
                }

                // Runs even after Next() has stored the new window, so after an end curIndex reads
                // -1 until the next discontinuity or getCurrentWindowIndex call.
                curIndex = -1;
            }


        }

        @Override /// 播放器就緒與否改變
        public void onPlayWhenReadyChanged(boolean playWhenReady, int playbackState) {
            updateServiceState();
        }

        @Override /// 播放位置不連續時，更新目前播放的索引
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            // getCurrentWindowIndex also stores the index and yields -1 if the player is not READY
            // or BUFFERING at that moment.
            curIndex = getCurrentWindowIndex();
        }

        @Override /// 播放或暫停狀態改變
        public void onIsPlayingChanged(boolean isPlaying) {
            updateServiceState();
        }

        @Override /// 播放速度改變
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override /// 播放模式改變
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override /// 隨機播放開關改變
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override /// Timeline 改變
        public void onTimelineChanged(Timeline timeline, int reason) {

        }

        @Override /// 軌資訊改變
        public void onTracksChanged(Tracks tracks) {

        }

        @Override /// 載入狀態改變
        public void onIsLoadingChanged(boolean isLoading) {

        }

        // READY or BUFFERING with playback intended maps to PLAYING, READY or BUFFERING without it
        // maps to PAUSED, and IDLE or ENDED map to STOPPED. Nothing is sent before a player exists
        // or once the service is gone.
        private void updateServiceState() {
            if (serviceRef != null && serviceRef.get() != null && player != null) {
                if (isRunning()) {
                    if (isPlaying()) {
                        serviceRef.get().updateState(STTSState.PLAYING);
                    } else {
                        if (isPause()) {
                            serviceRef.get().updateState(STTSState.PAUSED);
                        } else {
                            serviceRef.get().updateState(STTSState.PREPARING);
                        }
                    }
                } else {
                    serviceRef.get().updateState(STTSState.STOPPED);
                }
            }
        }

        @Override /// 當例外狀況發生時觸發
        public void onPlayerError(PlaybackException error) {
            // Releases both locks and records the time that getLastErrorTime returns, then posts
            // ERROR.
            stayAwake(false);
            lastErrorTime = System.currentTimeMillis();
            curIndex = -1;
            BusProvider.getInstance().post(new NotifyTTSStreamingPlayStateChangedEvent(
                    NotifyTTSStreamingPlayStateChangedEvent.PLAY_STATE.ERROR
            ));
        }
    };

    private AudioManager audioManager;

    // 處理音訊焦點改變事件的監聽器
    private AudioManager.OnAudioFocusChangeListener focusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                // Permanent and transient loss both go through Pause(), which also abandons focus
                // and posts CHANGED. Regaining focus changes nothing here, so Play() must be
                // called to resume.
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // 當被打斷且在播放中，則應暫停播放
                    if ((focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                            || focusChange == AudioManager.AUDIOFOCUS_LOSS)
                            && isPlaying()) {
                        Pause();
                    }
                }
            };

    /**
     * Wall-clock milliseconds of the latest player error, or 0 if none has occurred; releasePlayer
     * does not reset it.
     */
    private long lastErrorTime = 0;

    public long getLastErrorTime() {
        return lastErrorTime;
    }

    // 初始化
    public boolean initPlayer(String url, boolean autoPlay) {
        // The previous player, its listener and its locks are torn down first, so calling
        // initPlayer twice never leaves two players alive.
        releasePlayer();

        String userAgent = Util.getUserAgent(HBApplication.getInstance(), "HamiBook HLS Player");
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent);
        // Adds the single optional header to every HTTP request made for the playlist and its
        // segments.
        if (extraHeader != null) {
            httpDataSourceFactory.setDefaultRequestProperties(
                    Collections.singletonMap(extraHeader.first, extraHeader.second)
            );
        }

        // DefaultDataSource hands http(s) URIs to the HTTP factory above and also handles local
        // file and asset URIs.
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(HBApplication.getInstance(), httpDataSourceFactory);
        // Buffers at least 45 s and at most 180 s of audio. Playback starts once 1.5 s is buffered
        // and, after a mid-stream stall, resumes once 3 s is. Because time thresholds take
        // priority, loading continues up to 45 s even if that exceeds the 12 MiB (12,582,912 byte)
        // target.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        45_000, // 最小緩衝時間 (毫秒): 要持續播放所需要的最小緩衝時間。
                        180_000, // 最大緩衝時間 (毫秒): 要持續播放所需要的最大緩衝時間。
                        1_500, // 緩衝區用完時的回彈時間 (毫秒): 當緩衝區用完時，有多少時間會去嘗試播放。
                        3_000 // 播放中途緩衝區用完後的回彈時間 (毫秒): 當緩衝區在播放中途用完後，有多少時間會去嘗試播放。
                )
                .setTargetBufferBytes(
                        12 * 1024 * 1024 // 目標緩衝位元組數: 在不超過連續位元組數的情況下，嘗試緩衝的總量。
                )
                .setPrioritizeTimeOverSizeThresholds(true) // 優先使用時間閾值而非位元組數閾值: 決定是否優先以緩衝時間作為標準，而非緩衝位元組數。
                .build();

        player = new ExoPlayer.Builder(HBApplication.getInstance())
                .setLoadControl(loadControl)
                .build();
        player.addListener(baseListener);

        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(url)
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .build();

        HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        // One HLS item is loaded, so the only valid window index is 0.
        mediaCount = 1;
        curIndex = 0;

        // Speed resets to 1.0 for each new stream, so a custom rate must be set again through
        // setSpeed after initPlayer.
        PlaybackParameters parameters = new PlaybackParameters(1.0f);
        player.setPlaybackParameters(parameters);
        player.setMediaSource(mediaSource);
        player.prepare();

        // With autoPlay false the stream still loads and buffers, but waits for Play().
        player.setPlayWhenReady(autoPlay);

        BusProvider.getInstance().post(new NotifyTTSStreamingPlayStateChangedEvent(
                NotifyTTSStreamingPlayStateChangedEvent.PLAY_STATE.START));

        // Locks and audio focus are taken even when autoPlay is false.
        setWakeLock();
        setupAudioFocusListener();
        return true;
    }

    // 銷毀
    public void releasePlayer() {

        mediaCount = 0;
        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
            if (baseListener != null) player.removeListener(baseListener);
            player.release();
            // With the field null, every getter returns its fallback (-1, false or speed 1) and
            // every command does nothing until initPlayer runs again.
            player = null;
        }

        curIndex = -1;

        // Releases the locks before dropping them; the next initPlayer creates new ones through
        // setWakeLock. Audio focus stays requested here and is abandoned only by stopPlayer or
        // Pause.
        stayAwake(false);

        wakeLock = null;
        wifiLock = null;

    }

    public void stopPlayer() {
        // The running check must come before releasePlayer nulls the player, so ENDED is posted
        // only if the player was READY or BUFFERING.
        if (isRunning()) {
            BusProvider.getInstance().post(new NotifyTTSStreamingPlayStateChangedEvent(
                    NotifyTTSStreamingPlayStateChangedEvent.PLAY_STATE.ENDED));
        }
        releasePlayer();
        releaseAudioFocus();
    }

    // 調整播放速度
    public void setSpeed(float speed) {
        if (player != null) {
            // The single-argument PlaybackParameters constructor keeps pitch at 1.0, so only the
            // tempo changes.
            PlaybackParameters parameters = new PlaybackParameters(speed);
            player.setPlaybackParameters(parameters);
        }
    }

    // 取得播放速度
    public float getSpeed() {
        if (player != null) {
            return player.getPlaybackParameters().speed;
        } else {
            return 1;
        }
    }

    // 取得播放器狀態 Player.STATE_IDLE=1 / Player.STATE_BUFFERING=2 / Player.STATE_READY=3 / Player.STATE_ENDED=4 / -1
    public int getPlaybackState() {
        if (player != null) {
            return player.getPlaybackState();
        }

        return -1;
    }

    // 取得總時長(ms)
    public long getDuration() {
        // With a player, an unknown duration comes back as C.TIME_UNSET rather than -1, so callers
        // must handle both values.
        if (player != null) {
            return player.getDuration();
        }

        return -1;
    }

    // 取得目前播放時間點(ms)
    public long getCurrentPosition() {
        if (player != null) {
            return player.getCurrentPosition();
        }

        return -1;
    }

    // 是否為 [當緩衝完成後應馬上播放]
    public boolean getPlayWhenReady() {
        if (player != null) {
            return player.getPlayWhenReady();
        }

        return false;
    }

    // 修改 [當緩衝完成後應馬上播放] 狀態
    public void setPlayWhenReady(boolean value) {
        if (player != null) {
            player.setPlayWhenReady(value);
        }
    }

    // 修改下次應進行播放的時間點
    public void seekTo(long value) {
        if (player != null) {
            // Seeks are ignored unless the player is READY or BUFFERING, so a seek after the
            // stream has ended or failed does nothing.
            if (player.getPlaybackState() == Player.STATE_READY
                    || player.getPlaybackState() == Player.STATE_BUFFERING) {
                player.seekTo(value);
            }
        }
    }

    // 取得目前正在播放第幾個檔案 (如果播放器未開啟或已結束則回傳-1)
    public int getCurrentWindowIndex() {
        // Besides returning the index, it overwrites curIndex, which is -1 whenever the player is
        // missing, IDLE or ENDED.
        if (player != null && isRunning()) {
            curIndex = player.getCurrentWindowIndex();

            return curIndex;
        } else {
            curIndex = -1;
            return curIndex;
        }
    }

    // 是否執行中（就緒或緩衝中）
    public boolean isRunning() {
        if (player != null) {
            int state = player.getPlaybackState();

            return state == Player.STATE_READY || state == Player.STATE_BUFFERING;
        } else {
            return false;
        }
    }

    // 是否播放中
    public boolean isPlaying() {
        if (player != null) {
            // A stall while buffering with playWhenReady set still counts as playing, so the
            // service keeps showing PLAYING rather than PAUSED.
            return player.isPlaying()
                    || (player.getPlaybackState() == Player.STATE_BUFFERING && player.getPlayWhenReady());
        }

        return false;
    }

    // 是否為暫停
    public boolean isPause() {
        // False with no player or in IDLE or ENDED, so not playing does not imply paused.
        return isRunning() && !isPlaying();
    }

    // 開始播放
    public void Play() {
        if (player != null) {
            // Posts CHANGED and asks for locks and focus on every call, even when already playing.
            player.setPlayWhenReady(true);
            BusProvider.getInstance().post(new NotifyTTSStreamingPlayStateChangedEvent(
                    NotifyTTSStreamingPlayStateChangedEvent.PLAY_STATE.CHANGED));
            stayAwake(true);
            setupAudioFocusListener();
        }
    }

    // 暫停播放
    public void Pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
            BusProvider.getInstance().post(new NotifyTTSStreamingPlayStateChangedEvent(
                    NotifyTTSStreamingPlayStateChangedEvent.PLAY_STATE.CHANGED));
            stayAwake(false);
            releaseAudioFocus();
        }
    }

    // 暫停播放，不發送通知
    public void PauseWithoutNotify() {
        if (player != null) {
            // Same effect as Pause, but posts no CHANGED event; the listener still updates the
            // service.
            player.setPlayWhenReady(false);
            stayAwake(false);
            releaseAudioFocus();
        }
    }

    // 跳轉到第幾片
    public boolean JumpTo(int index) {
        // Starts the target window at its default position; curIndex is updated later by
        // onPositionDiscontinuity.
        if (player != null && index >= 0 && index < mediaCount) {
            player.seekTo(index, C.TIME_UNSET);
            return true;
        }

        return false;
    }

    // 跳轉到上一片
    public boolean Prev() {
        if (player != null) {
            // getPreviousWindowIndex returns C.INDEX_UNSET (-1) at the first window with repeat
            // off, so -1 means there is nothing to go back to.
            int pos = player.getPreviousWindowIndex();
            if (pos != -1) {
                player.seekTo(pos, C.TIME_UNSET);
                curIndex = player.getCurrentWindowIndex();
                return true;
            }
        }

        return false;
    }

    // 跳到下一片
    public boolean Next() {
        if (player != null) {
            // As in Prev, -1 is C.INDEX_UNSET, returned at the last window when there is no next
            // one.
            int pos = player.getNextWindowIndex();
            if (pos != -1) {
                player.seekTo(pos, C.TIME_UNSET);
                curIndex = player.getCurrentWindowIndex();
                return true;
            }
        }

        return false;
    }

    // 是否有上一首
    public boolean hasPrevious() {
        if (player != null) {
            return player.hasPrevious();
        }

        return false;
    }

    // 是否有下一首
    public boolean hasNext() {
        if (player != null) {
            return player.hasNext();
        }

        return false;
    }

    // 取出資料
    public Object getTag() {
        // The MediaItem built in initPlayer sets no tag, so this returns null for streams started
        // there.
        if (player == null || player.getCurrentMediaItem() == null
                || player.getCurrentMediaItem().localConfiguration == null) {
            return null;
        }

        return player.getCurrentMediaItem().localConfiguration.tag;
    }

    public int getCurIndex() {
        return curIndex;
    }

    private void setupAudioFocusListener() {

        // Asks for lasting focus for media playback. Because delayed gain is accepted, a request
        // made during a call can be granted later, with the change reported to
        // focusChangeListener.
        audioManager = (AudioManager) HBApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        // 創建一個音訊屬性對象
        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        AudioFocusRequest focusRequest = null;
        // 創建一個音訊焦點請求
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build();

        // 請求音訊焦點
        audioManager.requestAudioFocus(focusRequest);
    }

    private void releaseAudioFocus() {

        // Looks the service up if focus was never requested, for example when stopPlayer runs
        // before any initPlayer.
        if (audioManager == null) {
            audioManager = (AudioManager) HBApplication.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }
        // 創建一個音訊屬性對象（必先須與要請求的焦點相同，否則無法取消請求）
        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        AudioFocusRequest focusRequest = null;
        // 創建一個音訊焦點請求
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build();


        // 釋放音訊焦點
        audioManager.abandonAudioFocusRequest(focusRequest);
    }
}
