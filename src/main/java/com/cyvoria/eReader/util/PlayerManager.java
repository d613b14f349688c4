/*
 * Streams audiobook tracks over HLS through one shared ExoPlayer that a lazily created singleton
 * owns. The player is built from a single URL or from a playlist joined into one source, and the
 * control wrappers return defaults when no player exists. One shared Player.Listener keeps
 * curIndex in step and pushes running and playing state to the activity's view model. It also
 * posts bus events, saves the last play index and keeps the static playRecordLog, writing a
 * listening record through BookLogManager when the product or track changes, playback ends or an
 * error occurs. Both initPlayer overloads release the previous player first, then take wake and
 * Wi-Fi locks, request audio focus and may warn about data saver or battery settings. Losing audio
 * focus while the activity is in the background pauses playback, and a phone call pauses it and
 * resumes it afterwards.
 */
package com.cyvoria.eReader.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.data.AudioInfo;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.service.AudioBookKeepForgroundService;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerIndexChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerPlayStateChangedEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthMissionAbnormal;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerManager {
    /**
     * Created on first use by getInstance; the focus listener checks it for null before touching
     * the player.
     */
    private static PlayerManager instance;
    /**
     * Shared record of the track now being listened to. An empty trackId means no record is open,
     * and a startTime of 0 means there is nothing to save. onTracksChanged opens and rolls it
     * over; STATE_ENDED and errors save it and then clear it.
     */
    public static AudioPlayRecordLog playRecordLog = new AudioPlayRecordLog();
    private ExoPlayer player;
    /**
     * Number of items in the current source: 1 after the single-URL init, the playlist size after
     * the playlist init, and 0 after release. JumpTo uses it as an exclusive upper bound.
     */
    private int mediaCount = 0;
    /**
     * Index of the current item in the source, or -1 when there is no player, playback ended or an
     * error occurred. It starts at startIndex (or 0) and is updated on position discontinuities,
     * Prev, Next and getCurrentWindowIndex.
     */
    private int curIndex = -1;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Analytics strings are cached here; the getters fill each one from resources the first time
     * it is empty or null.
     */
    private String category = "";
    private String actionOpen = "";
    private String actionClose = "";
    private String actionError = "";
    private String label = "";
    /**
     * Weak reference so this long-lived singleton does not keep the activity alive; every get()
     * may return null.
     */
    private WeakReference<MainActivityV5> activityWeakRef;
    private AudioManager audioManager;
    /**
     * Wall-clock milliseconds of the most recent player error, 0 until one happens.
     */
    private long lastErrorTime = 0;

    private static final long MAX_POSITION_FOR_SEEK_TO_PREVIOUS = 3000;
    private static final String TAG = "PlayerManager";
    /**
     * Shared tag for both the wake lock and the Wi-Fi lock.
     */
    private static final String LOCK_TAG = "LOCK_TAG_:" + TAG;
    /**
     * HTTP request headers that initPlayer reads when it builds the data source, so changes take
     * effect at the next initPlayer call. A null or empty map sends no extra headers.
     */
    private Map<String,String> extraHeaders;

    /**
     * Set for the rest of the process once the user presses either dialog button, so the data and
     * power warning is not shown again. It is separate from the per-user flag kept in
     * UserPreferencesManager.
     */
    private boolean isUserNotifiedDataAndPowerSaver = false;

    /**
     * Reacts only to permanent or transient loss of focus, and only when the main activity exists
     * but is not in the foreground: a playing player is then paused. Pause also abandons focus.
     * Gaining focus does nothing here, so playback does not resume by itself.
     */
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    MainActivityV5 mainActivity = HBApplication.getInstance().getMainActivity();
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // Pause playback while the app is in the background
                            if (mainActivity != null) {
                                if (!mainActivity.isForeground()) {
                                    if (instance != null && isRunning()) {
                                        if (isPlaying()) {
                                            Pause();
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
            };

    /**
     * True while playback is paused because of a ringing or active call. The call listener uses it
     * to resume only playback it paused itself, not playback the user paused.
     */
    private boolean mIsPlayerWaitingPhone = false;

    /**
     * Single listener attached to every player this class builds and removed in releasePlayer
     * before release.
     */
    private final Player.Listener baseListener = new Player.Listener() {
        @Override
        public void onTracksChanged(Tracks tracks) {
            AudioInfo audioInfo = MainActivityV5.getCurrentAudioInfo();
            if (null != audioInfo) {
                // The first element of the default package pair becomes the record's packageId.
                ShePair packageInfo = BookShelfLogic.getInstance().getDefaultPackage();
                if (PlayerManager.playRecordLog.trackId.isEmpty()) {
                    if (curIndex != -1) {
                        // curIndex is used as a position in audioInfo.trackInfos, so the playlist
                        // order must match the track list order.
                        AudioInfo.TrackInfo trackInfo = audioInfo.trackInfos.get(curIndex);
                        PlayerManager.playRecordLog.startTime = System.currentTimeMillis();
                        PlayerManager.playRecordLog.packageId = packageInfo.first;
                        PlayerManager.playRecordLog.categoryId = audioInfo.cat_id;
                        PlayerManager.playRecordLog.productId = audioInfo.product_id;
                        PlayerManager.playRecordLog.trackId = trackInfo.id+"";
                    }
                } else {
                    if (curIndex != -1) {
                        AudioInfo.TrackInfo trackInfo = audioInfo.trackInfos.get(curIndex);
                        if (!PlayerManager.playRecordLog.productId.equalsIgnoreCase(audioInfo.product_id)) {
                            PlayerManager.playRecordLog.endTime = System.currentTimeMillis();
                            BookLogManager.getInstance().saveAudioBookTrackLog(
                                    PlayerManager.playRecordLog.packageId,
                                    PlayerManager.playRecordLog.categoryId,
                                    PlayerManager.playRecordLog.productId,
                                    PlayerManager.playRecordLog.trackId,
                                    false,
                                    PlayerManager.playRecordLog.startTime,
                                    PlayerManager.playRecordLog.endTime);
                            PlayerManager.playRecordLog.clear();
                            PlayerManager.playRecordLog.startTime = System.currentTimeMillis();
                            PlayerManager.playRecordLog.packageId = packageInfo.first;
                            PlayerManager.playRecordLog.categoryId = audioInfo.cat_id;
                            PlayerManager.playRecordLog.productId = audioInfo.product_id;
                            PlayerManager.playRecordLog.trackId = trackInfo.id+"";
                        } else {
                            if (PlayerManager.playRecordLog.productId.equalsIgnoreCase(audioInfo.product_id)) {
                                if (!PlayerManager.playRecordLog.trackId.equalsIgnoreCase(trackInfo.id+"")) {
                                    PlayerManager.playRecordLog.endTime = System.currentTimeMillis();
                                    BookLogManager.getInstance().saveAudioBookTrackLog(
                                            PlayerManager.playRecordLog.packageId,
                                            PlayerManager.playRecordLog.categoryId,
                                            PlayerManager.playRecordLog.productId,
                                            PlayerManager.playRecordLog.trackId,
                                            false,
                                            PlayerManager.playRecordLog.startTime,
                                            PlayerManager.playRecordLog.endTime);
                                    PlayerManager.playRecordLog.clear();
                                    PlayerManager.playRecordLog.startTime = System.currentTimeMillis();
                                    PlayerManager.playRecordLog.packageId = packageInfo.first;
                                    PlayerManager.playRecordLog.categoryId = audioInfo.cat_id;
                                    PlayerManager.playRecordLog.productId = audioInfo.product_id;
                                    PlayerManager.playRecordLog.trackId = trackInfo.id + "";
                                }
                            }
                        }
                    }
                }
            }

        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            if (activityWeakRef != null) {
                MainActivityV5 activity = activityWeakRef.get();
                if (activity != null) {
                    if (isLoading == true) {
                        activity.startUpdateAudioPlayStatus();
                    }
                }
            }
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            MainActivityV5 activity = activityWeakRef.get();
            switch (state) {
                case Player.STATE_ENDED:
                    if (activity != null) {
                        if (MainActivityV5.audioViewModel != null) {
                            MainActivityV5.audioViewModel.updatePlayerRunningState(false);
                        }
                    }

                    if(activity != null) {
                        AudioInfo audioInfo = MainActivityV5.getCurrentAudioInfo();
                        // This local shadows the field and is read through the singleton, before
                        // the reset to -1 below.
                        int curIndex = MainActivityV5.getPlayerManager().getCurIndex();
                        if (null != audioInfo && curIndex != -1) {
                            AudioInfo.TrackInfo trackInfo = audioInfo.trackInfos.get(curIndex);
                            String label = audioInfo.product_id + "_" + trackInfo.id;

                            HBApplication.setFirebaseLogEvent(getCategory(), getActionClose(), label, null);
                            // A startTime of 0 means no record was ever opened, so nothing is
                            // saved, but the record is still cleared.
                            if (playRecordLog.startTime != 0L) {
                                playRecordLog.endTime = System.currentTimeMillis();
                                BookLogManager.getInstance().saveAudioBookTrackLog(
                                        playRecordLog.packageId,
                                        playRecordLog.categoryId,
                                        playRecordLog.productId,
                                        playRecordLog.trackId,
                                        false,
                                        playRecordLog.startTime,
                                        playRecordLog.endTime);
                            }
                            playRecordLog.clear();
                        }
                    }
                    // This assigns the field: the local curIndex declared above is scoped to the
                    // inner block.
                    curIndex = -1;
                    break;
                case Player.STATE_BUFFERING:
                case Player.STATE_READY:
                    if (null != activity) {
                        if (MainActivityV5.audioViewModel != null) {
                            MainActivityV5.audioViewModel.updatePlayerRunningState(true);
                        }

                        // getDuration gives -1 without a player, and the player reports an unknown
                        // duration as a negative value, so the > 0 test skips both.
                        long duration = MainActivityV5.getPlayerManager().getDuration();
                        if (duration > 0 && activity.getAudioPlayerFragment() != null) {
                            activity.getAudioPlayerFragment().setRange(duration);
                        }
                    }
                    break;
            }

        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            if (MainActivityV5.audioViewModel != null) {
                MainActivityV5.audioViewModel.updatePlayerPlayingState(isPlaying());
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (MainActivityV5.audioViewModel != null) {
                MainActivityV5.audioViewModel.updatePlayerPlayingState(isPlaying);
            }
        }

        @Override
        public void onPlayerError(PlaybackException e) {
            stayAwake(false);
            if (e instanceof ExoPlaybackException) {
                ExoPlaybackException exoError = (ExoPlaybackException) e;
                if (exoError.type == ExoPlaybackException.TYPE_SOURCE) {
                    IOException cause = exoError.getSourceException();

                    // 檢查是否為 401 錯誤
                    if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                        HttpDataSource.InvalidResponseCodeException httpError = (HttpDataSource.InvalidResponseCodeException) cause;

                        if (httpError.responseCode == 401) {
                            // 檢測到 401 的情況下
                            Log.e(TAG, "ExoPlayer 401 Unauthorized - posting RequestEventAuthMissionAbnormal");
                            BusProvider.getInstance().post(new RequestEventAuthMissionAbnormal());
                        }
                    }
                }
            }

            // Stored before the cleanup so callers can see when the last failure happened.
            lastErrorTime = System.currentTimeMillis();
            if (activityWeakRef != null) {
                if (activityWeakRef.get() != null) {
                    MainActivityV5 activity = activityWeakRef.get();
                    AudioInfo audioInfo = MainActivityV5.getCurrentAudioInfo();
                    int curIndex = MainActivityV5.getPlayerManager().getCurIndex();
                    if (null != audioInfo && curIndex != -1) {
                        AudioInfo.TrackInfo trackInfo = audioInfo.trackInfos.get(curIndex);
                        String label = audioInfo.product_id + "_" + trackInfo.id;
                        HBApplication.setFirebaseLogEvent(getCategory(), getActionError(), label, null);
                        if (playRecordLog.startTime != 0L) {
                            playRecordLog.endTime = System.currentTimeMillis();
                            BookLogManager.getInstance().saveAudioBookTrackLog(
                                    playRecordLog.packageId,
                                    playRecordLog.categoryId,
                                    playRecordLog.productId,
                                    playRecordLog.trackId,
                                    false,
                                    playRecordLog.startTime,
                                    playRecordLog.endTime);
                        }
                        playRecordLog.clear();
                    }
                    activity.setAudioInfo(null);
                }
            }
            curIndex = -1;
            BusProvider.getInstance().post(new NotifyAudioPlayerPlayStateChangedEvent(true));

            final String userId = SystemManager.getInstance().getCurrentUser();
            UserPreferencesManager.getInstance().setAudioBookLastPlayIndex(userId, -1);
            UserPreferencesManager.getInstance().setAudioBookLastPlayTime(userId, 0);
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            curIndex = getCurrentWindowIndex();
            BusProvider.getInstance().post(new NotifyAudioPlayerIndexChangedEvent(curIndex));

            final String userId = SystemManager.getInstance().getCurrentUser();
            UserPreferencesManager.getInstance().setAudioBookLastPlayIndex(userId, curIndex);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }
    };

    /**
     * Ringing or off-hook pauses a playing player without a bus event and sets the waiting flag.
     * Idle resumes with Play only when the flag is set and the player is still paused. The flag is
     * cleared only on that resume path.
     */
    private class mPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (mIsPlayerWaitingPhone) {
                        if (isPause() == true) {
                            mIsPlayerWaitingPhone = false;
                            Play();
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (!mIsPlayerWaitingPhone) {
                        if (isPlaying() == true) {
                            mIsPlayerWaitingPhone = true;
                            PauseWithoutNotify();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Mutable holder for one listening record; clear() puts back the empty strings and zero times
     * that the listener reads as "no open record".
     */
    public static class AudioPlayRecordLog {
        public String packageId = "";
        public String categoryId = "";
        public String productId = "";
        public String trackId = "";
        public long startTime = 0L;
        public long endTime = 0L;

        public void clear() {
            packageId = "";
            categoryId = "";
            productId = "";
            trackId = "";
            startTime = 0L;
            endTime = 0L;
        }
    }

    private PlayerManager() {

    }

    /**
     * Lazy singleton: the first call creates the instance, and later calls return the same one.
     */
    public static PlayerManager getInstance() {
        if (instance == null) {
            instance = new PlayerManager();
        }
        return instance;
    }

    /**
     * Clears the old weak reference before replacing it; returns this so calls can be chained.
     */
    public PlayerManager setActivityRef(MainActivityV5 activityRef) {
        if (activityWeakRef != null) {
            activityWeakRef.clear();
        }
        this.activityWeakRef = new WeakReference<MainActivityV5>(activityRef);
        return this;
    }

    /**
     * Registers only when fine location, coarse location and phone state permissions are all
     * granted; otherwise calls do not pause playback. Each call registers a new listener instance.
     */
    public void setPhoneStateListener(MainActivityV5 activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            mPhoneStateListener mPhoneListener = new mPhoneStateListener();
            TelephonyManager phoneManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            phoneManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Creates the map on first use; a repeated key overwrites the earlier value.
     */
    public void setExtraHeader(String key, String value) {
        if (extraHeaders == null) {
            extraHeaders = new HashMap<>();
        }
        extraHeaders.put(key, value);
    }

    /**
     * Keeps the caller's map itself, so later changes to it show up at the next initPlayer.
     * Passing null has the same effect as removeExtraHeader.
     */
    public void setExtraHeaders(Map<String, String> values) {
        extraHeaders = values;
    }
    public void removeExtraHeader() {
        extraHeaders = null;
    }

    public long getLastErrorTime(){
        return lastErrorTime;
    }

    /**
     * Creates a new high-performance Wi-Fi lock and a partial wake lock and acquires both,
     * replacing the fields. They are not reference-counted, so one release frees each lock however
     * many times it was acquired. Both initPlayer overloads call this after releasePlayer has
     * dropped the old locks.
     */
    public void setWakeLock() {
        Context context = HBApplication.getAppContext().getApplicationContext();

        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,LOCK_TAG);
        wifiLock.setReferenceCounted(false);
        wifiLock.acquire();

        final PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG);
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    /**
     * Acquires or releases both locks only when their held state differs from the request. It does
     * nothing for a lock that is null, as before init or after release.
     */
    public void stayAwake(boolean awake) {
        if (null != wakeLock) {
            if (awake && !wakeLock.isHeld()) {
                wakeLock.acquire();
            } else if (!awake && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        if (null != wifiLock) {
            if (awake && !wifiLock.isHeld()) {
                wifiLock.acquire();
            } else if (!awake && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    public String getCategory() {
        if (category == null || category.isEmpty()) {
            category = HBApplication.getInstance().getString(R.string.category_audiobook);
        }
        return category;
    }

    public String getActionOpen() {
        if (actionOpen == null || actionOpen.isEmpty()) {
            actionOpen = HBApplication.getInstance().getString(R.string.action_open);
        }
        return actionOpen;
    }

    public String getActionClose() {
        if (actionClose == null || actionClose.isEmpty()) {
            actionClose = HBApplication.getInstance().getString(R.string.action_close);
        }
        return actionClose;
    }

    public String getActionError() {
        if (actionError == null || actionError.isEmpty()) {
            actionError = HBApplication.getInstance().getString(R.string.action_audio_error);
        }
        return actionError;
    }

    // 檢查背景資料和省電模式
    private void checkBackgroundDataAndPowerSaver() {
        if (activityWeakRef == null) return;

        Activity activity = activityWeakRef.get();
        if (activity == null) return;

        boolean shouldWarn = false;


        // 檢查系統層級數據節省
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        switch (connMgr.getRestrictBackgroundStatus()) {
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                Log.d("###", "Data Saver Setting: RESTRICT_BACKGROUND_STATUS_ENABLED");
                shouldWarn = true;
                break;
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                Log.d("###", "Data Saver Setting: RESTRICT_BACKGROUND_STATUS_DISABLED");
                break;
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                Log.d("###", "Data Saver Setting: RESTRICT_BACKGROUND_STATUS_WHITELISTED");
                break;
        }

        // 檢查省電模式
        PowerManager powerManager = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isPowerSaveMode()) {
            shouldWarn = true;
        }

        if (!powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            shouldWarn = true;
        }

        if (shouldWarn) {
            showNotifyAboutDataAndPowerSaver(activity);
        }
    }

    /**
     * Single-URL variant. The old player is released before the activity check, so a false return
     * still leaves no player. It builds one HLS item carrying the tag, sets mediaCount to 1,
     * curIndex to 0 and speed to 1.0, then prepares and applies play. Unlike the playlist variant,
     * it does not start the foreground service.
     */
    public boolean initPlayer(String hlsURL, Object tag, boolean play) {
        releasePlayer();

        // Get activity reference
        Activity activity = null;
        if (activityWeakRef != null) {
            if (activityWeakRef.get() != null) {
                activity = (Activity) activityWeakRef.get();
            }
        }
        if (activity == null) {
            return false;
        }

        // Create a data source factory.
        String userAgentString = Util.getUserAgent(activity, "HamiBook HLS Player");
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource
                .Factory()
                .setUserAgent(userAgentString);
        // An empty header map is treated like no headers, so the factory's default request
        // properties are left untouched.
        if (null != extraHeaders && !extraHeaders.isEmpty()) {
            httpDataSourceFactory.setDefaultRequestProperties(extraHeaders);
        }
        // DefaultDataSource sends http and https requests through the HTTP factory above, so the
        // user agent and headers reach every playlist and segment request.
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(activity, httpDataSourceFactory);

        float speed = 1.0f;
        // Create the player.
        player = new ExoPlayer.Builder(activity).build();
        player.addListener(baseListener);

        // Produce a HLS media source containing the hlsUrl.
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(hlsURL)
                .setTag(tag)
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .build();

        MediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mediaItem);

        mediaCount = 1;
        curIndex = 0;

        // Each new player starts at normal speed; a speed set on the previous player is not
        // carried over.
        PlaybackParameters playbackParameter = new PlaybackParameters(speed);
        player.setPlaybackParameters(playbackParameter);
        player.setMediaSource(mediaSource);
        player.prepare();
        player.setPlayWhenReady(play);

        // START is posted even when play is false and the player is only prepared.
        BusProvider.getInstance().post(new NotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.START));

        // The locks and audio focus are taken whether or not play was requested.
        setWakeLock();
        setupAudioFocusListener();

        // Check before playing music
        checkBackgroundDataAndPowerSaver();
        return true;
    }

    /**
     * A resume position of 0 means starting at the default position of the start item.
     */
    public boolean initPlayer(List<Pair<String,Object>> playlist, int startIndex, boolean play) {
        return initPlayer(playlist, startIndex, play, 0);
    }

    /**
     * Playlist variant. releasePlayer runs before validation, so an empty list or a bad index
     * still stops current playback and returns false. Example: with 3 entries, startIndex 3 is
     * rejected and 0 to 2 are accepted. Each pair supplies an HLS URL (first) and a tag (second).
     */
    public boolean initPlayer(List<Pair<String,Object>> playlist, int startIndex, boolean play, long resumePosMs) {
        releasePlayer();

        if (playlist == null || playlist.isEmpty() || (startIndex < 0 || startIndex >= playlist.size())) {
            return false;
        }

        // Get activity reference
        Activity activity = null;
        if (activityWeakRef != null) {
            if (activityWeakRef.get() != null) {
                activity = (Activity) activityWeakRef.get();
            }
        }
        if (activity == null) {
            return false;
        }

        // Create a data source factory.
        String userAgentString = Util.getUserAgent(activity, "HamiBook HLS Player");
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource
                .Factory()
                .setUserAgent(userAgentString);
        if (null != extraHeaders && !extraHeaders.isEmpty()) {
            httpDataSourceFactory.setDefaultRequestProperties(extraHeaders);
        }
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(activity, httpDataSourceFactory);

        float speed = 1.0f;

        // Create the player.
        player = new ExoPlayer.Builder(activity).build();
        player.addListener(baseListener);

        mediaCount = playlist.size();
        MediaSource[] hlsMediaSources =  new MediaSource[playlist.size()];

        for (int i = 0; i < playlist.size(); i++) {
            Object tag = playlist.get(i).second;

            // Produce a HLS media source containing the hlsUrl.
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(playlist.get(i).first)
                    .setTag(tag)
                    .setMimeType(MimeTypes.APPLICATION_M3U8)
                    .build();

            MediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem);
            hlsMediaSources[i] = mediaSource;
        }

        // Concatenating gives one timeline with one window per playlist entry, so window indices
        // match playlist positions for JumpTo, Prev, Next and the track list.
        ConcatenatingMediaSource mediaSource = new ConcatenatingMediaSource(hlsMediaSources);

        curIndex = startIndex;

        PlaybackParameters playbackParameter = new PlaybackParameters(speed);
        player.setPlaybackParameters(playbackParameter);
        player.setMediaSource(mediaSource);
        player.prepare();
        player.setPlayWhenReady(play);

        // A positive resume position seeks into the start item at that offset; otherwise the start
        // item plays from its default position. Example: startIndex 2 with resumePosMs 90000 opens
        // item 2 at 1:30.
        if (resumePosMs > 0) {
            player.seekTo(curIndex, resumePosMs);
        }
        else {
            player.seekTo(startIndex, C.TIME_UNSET);
        }

        BusProvider.getInstance().post(new NotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.START));

        setWakeLock();
        setupAudioFocusListener();

        // Check before playing music
        checkBackgroundDataAndPowerSaver();

        // Starts the keep-alive foreground service only if the activity reports it is not running
        // already; releasePlayer sends the matching stop action.
        if (activityWeakRef != null) {
            if (activityWeakRef.get() != null && !activityWeakRef.get().isMyForegroundServiceRunning()) {
                Intent serviceIntent = new Intent(activityWeakRef.get(), AudioBookKeepForgroundService.class);
                serviceIntent.setAction("com.weldevan.eReader.action_start_foreground");
                activityWeakRef.get().startForegroundService(serviceIntent);
            }
        }
        return true;
    }

    /**
     * Tears the player down: it clears the running state, stops and releases the player after
     * removing the shared listener, and asks the foreground service to stop if it runs. It then
     * resets the index and drops the locks. Audio focus is not abandoned here; stopPlayer does
     * that.
     */
    public void releasePlayer() {
        MainActivityV5.audioViewModel.updatePlayerRunningState(false);
        mediaCount = 0;
        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
            player.removeListener(baseListener);
            player.release();
            player = null;
            if (activityWeakRef != null) {
                if (activityWeakRef.get() != null && activityWeakRef.get().isMyForegroundServiceRunning()) {
                    Intent serviceIntent = new Intent(activityWeakRef.get(), AudioBookKeepForgroundService.class);
                    serviceIntent.setAction("com.weldevan.eReader.action_stop_foreground");
                    activityWeakRef.get().startForegroundService(serviceIntent);
                }
            }
        }
        curIndex = -1;

        // Releases held locks before dropping the references, so they are freed rather than left
        // held.
        stayAwake(false);
        wakeLock = null;
        wifiLock = null;
    }

    /**
     * Clears the activity's audio info and posts ENDED only when the player is running; the
     * release of the player and of audio focus runs in every case.
     */
    public void stopPlayer() {
        if (isRunning()) {
            if (activityWeakRef != null) {
                if (activityWeakRef.get() != null) {
                    activityWeakRef.get().setAudioInfo(null);
                }
            }
            BusProvider.getInstance().post(new NotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.ENDED));
        }
        releasePlayer();
        releaseAudioFocus();
    }

    public boolean isPlayerExist() {
        return (player != null);
    }

    /**
     * Applies to the current player only; the next initPlayer resets the speed to 1.0.
     */
    public void setSpeed(float speed) {
        if (player != null) {
            PlaybackParameters playbackParameter = new PlaybackParameters(speed);
            player.setPlaybackParameters(playbackParameter);
        }
    }

    public float getSpeed() {
        float speed = 1.0f;

        if (player != null) {
            speed = player.getPlaybackParameters().speed;
        }
        return speed;
    }

    /**
     * -1 means no player; it cannot collide with the player's own state constants, which run from
     * 1 to 4.
     */
    public int getPlaybackState() {
        int state = -1;
        if (player != null) {
            state = player.getPlaybackState();
        }
        return state;
    }

    /**
     * -1 means no player; a player whose duration is unknown returns its own negative unset value.
     */
    public long getDuration() {
        long duration = -1;
        if (player != null) {
            duration = player.getDuration();
        }
        return duration;
    }

    public long getCurrentPosition() {
        long pos = -1;
        if (player != null) {
            pos = player.getCurrentPosition();
        }
        return pos;
    }

    public boolean getPlayWhenReady() {
        boolean play = false;
        if (player != null) {
            play = player.getPlayWhenReady();
        }
        return play;
    }

    public void setPlayWhenReady(boolean play) {
        if (player != null) {
            player.setPlayWhenReady(play);
        }
    }

    /**
     * Seeks within the current item, and only while ready or buffering; calls in the idle or ended
     * state are ignored.
     */
    public void seekTo(long position) {
        if (player != null) {
            if (player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_BUFFERING) {
                player.seekTo(position);
            }
        }
    }

    /**
     * Also overwrites curIndex: -1 whenever the player is missing or not running (idle or ended),
     * even when a player object exists.
     */
    public int getCurrentWindowIndex() {
        if (player != null && isRunning()) {
            curIndex  = player.getCurrentWindowIndex();
        }
        else {
            curIndex = -1;
        }
        return curIndex;
    }

    /**
     * Running means ready or buffering; idle and ended count as stopped even with a player
     * present.
     */
    public boolean isRunning() {
        boolean running = false;
        if (player != null) {
            int state = player.getPlaybackState();
            if (state == Player.STATE_READY || state == Player.STATE_BUFFERING) {
                running = true;
            }
        }
        return running;
    }

    /**
     * Buffering with playWhenReady set also counts as playing, so a rebuffer does not read as a
     * pause in the UI.
     */
    public boolean isPlaying() {
        Log.d("MiniBar", "isPlaying(), player = " + player);
        boolean playing = false;
        if (player != null) {
            if (player.isPlaying()) {
                playing = true;
            }
            else {
                if (player.getPlaybackState() == Player.STATE_BUFFERING && player.getPlayWhenReady()) {
                    playing = true;
                }
            }
        }
        else {
            Log.d("MiniBar", "player = null");
        }
        return playing;
    }

    /**
     * Paused means running but not playing, for example ready with playWhenReady false.
     */
    public boolean isPause() {
        return isRunning() && !isPlaying();
    }

    /**
     * Takes the locks again and requests audio focus again on every call, since Pause gave both
     * up.
     */
    public void Play() {
        if (player != null) {
            player.setPlayWhenReady(true);
            BusProvider.getInstance().post(new NotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.CHANGED));
            stayAwake(true);
            setupAudioFocusListener();
        }
        else {
            Log.d("michael", "player == null");
        }
    }

    /**
     * Gives up the locks and audio focus along with pausing and notifies listeners on the bus.
     */
    public void Pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
            BusProvider.getInstance().post(new NotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.CHANGED));
            stayAwake(false);
            releaseAudioFocus();
        }
    }

    /**
     * Same as Pause but posts no bus event; the call-state listener uses it when a call starts.
     */
    public void PauseWithoutNotify() {
        if (player != null) {
            player.setPlayWhenReady(false);
            stayAwake(false);
            releaseAudioFocus();
        }
    }

    /**
     * An index outside 0 to mediaCount-1 is ignored; a valid one plays that item from its default
     * position.
     */
    public void JumpTo(int index) {
        if (player != null) {
            if (index >= 0 && index < mediaCount) {
                player.seekTo(index, C.TIME_UNSET);
            }
        }
    }

    /**
     * The player returns -1 when there is no previous item under its repeat and shuffle settings.
     * This always moves to the previous item rather than restarting the current one. curIndex is
     * updated at once; the position discontinuity callback sets it again.
     */
    public void Prev() {
        if (player != null) {
            int pre = player.getPreviousWindowIndex();
            if (pre != -1) {
                player.seekTo(pre, C.TIME_UNSET);
                curIndex = player.getCurrentWindowIndex();
            }
        }
    }

    /**
     * Mirrors Prev for the following item; at the last item with no repeat, the player returns -1
     * and nothing happens.
     */
    public void Next() {
        if (player != null) {
            int next = player.getNextWindowIndex();
            if (next != -1) {
                player.seekTo(next, C.TIME_UNSET);
                curIndex = player.getCurrentWindowIndex();
            }
        }
    }

    public boolean hasPrevious() {
        boolean has = false;
        if (player != null) {
            has = player.hasPrevious();
        }
        return has;
    }

    public boolean hasNext() {
        boolean has = false;
        if (player != null) {
            has = player.hasNext();
        }
        return has;
    }

    /**
     * Returns the tag given to initPlayer for the item now playing, or null when there is no
     * player, no current item or no local configuration.
     */
    public Object getTag() {
        if (player == null || player.getCurrentMediaItem() == null || player.getCurrentMediaItem().localConfiguration == null ) {
            return null;
        }
        return player.getCurrentMediaItem().localConfiguration.tag;
    }

    public int getCurIndex() {
        return curIndex;
    }

    /**
     * Builds a new media/music focus request on each call, accepting delayed gain, and routes
     * focus changes to focusChangeListener. The audio manager comes from the main activity, which
     * must exist when this runs.
     */
    private void setupAudioFocusListener() {
        audioManager = (AudioManager) HBApplication.getInstance().getMainActivity().getSystemService(Context.AUDIO_SERVICE);
        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build();
        audioManager.requestAudioFocus(focusRequest);
    }

    /**
     * Builds a request with the same attributes and listener as setupAudioFocusListener and
     * abandons it. The audio manager is fetched only if a focus request has not already stored
     * one.
     */
    private void releaseAudioFocus() {
        if (null == audioManager) {
            audioManager = (AudioManager) HBApplication.getInstance().getMainActivity().getSystemService(Context.AUDIO_SERVICE);
        }

        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build();
        audioManager.abandonAudioFocusRequest(focusRequest);
    }

    /**
     * Shows the warning only when neither the in-process flag nor the user's saved flag is set,
     * 1.5 seconds later on the main handler. The dialog cannot be cancelled, so one of the two
     * buttons must be pressed. The left button saves the user's flag, so the warning never returns
     * for that user. The right button sets only the in-process flag and, if the app is not exempt,
     * opens the system request to ignore battery optimizations.
     */
    private void showNotifyAboutDataAndPowerSaver(Activity activity) {

        // 僅在未通知過的情況下顯示對話框
        if (!isUserNotifiedDataAndPowerSaver) {
            final String userId = SystemManager.getInstance().getCurrentUser();
            boolean isNotifiedDataSaver = UserPreferencesManager.getInstance().getDataSaverNotified(userId);
            if (!isNotifiedDataSaver) {
                MainActivityV5.getHandler().postDelayed(() -> {
                    final String message = activity.getString(R.string.msg_notify_user_turnoff_data_saver);
                    KollectDialogFragment dialog = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                    dialog.setTitle(activity.getString(R.string.kbook_alert) + "\n\n" + message);
                    dialog.setCancelable(false);

                    dialog.setLeftButton(activity.getString(R.string.lbtn_notify_user_turnoff_data_saver), v -> {
                        dialog.dismiss();
                        isUserNotifiedDataAndPowerSaver = true;
                        UserPreferencesManager.getInstance().setDataSaverNotified(userId, true);
                    });
                    dialog.setRightButton(activity.getString(R.string.rbtn_notify_user_turnoff_data_saver), v -> {
                        dialog.dismiss();
                        isUserNotifiedDataAndPowerSaver = true;

                        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                        if (!pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                            // Jump to show "Ignore battery optimization" dialog
                            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                        }
                    });

                    // The dialog needs a support FragmentManager; any other activity type only
                    // logs a warning and nothing is shown.
                    if (activity instanceof FragmentActivity) {
                        FragmentManager fragmentManager = ((FragmentActivity)activity).getSupportFragmentManager();
                        dialog.show(fragmentManager, "KollectDialogFragment");
                    }
                    else {
                        LogUtil.w(TAG, "activity is not FragmentActivity");
                    }
                }, 1500);
            }
        }
    }
}
