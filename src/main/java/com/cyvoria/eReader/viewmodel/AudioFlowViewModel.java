/*
 * Holds audio-book navigation requests as one-shot events in LiveData, plus flags that the audio
 * screen reads and clears. Every request goes through navigate, which posts a new Event and so can
 * be called from any thread. A playlist steps through albums one event at a time through
 * moveToNextAlbum. The resume, voice and auto-play flags stay as set until a caller changes them.
 */
package com.cyvoria.eReader.viewmodel;

import android.os.Handler;
import android.os.Looper;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;


import java.util.ArrayList;
import java.util.List;

/**
 * 有聲書流程：主畫面 (語音指令、捷徑、深層連結) 要求開啟的專輯、連播清單與續播預約，
 * 以及播放器是否運作中，交給有聲書頁面觀察。
 */
public class AudioFlowViewModel extends ViewModel {
    public static final int CATEGORY_TYPE_AUDIO = 6;

    /**
     * Every event built here uses CATEGORY_TYPE_AUDIO; bookId is null when only a category is
     * opened.
     */
    public record AudioNavigationEvent(int categoryType, String categoryId, String bookId) {
    }

    /**
     * 這次分派到的觀察者都取得內容，畫面重建時不重複導頁。
     */
    public static class Event<T> {
        private final T content;
        private boolean handled;

        public Event(T content) {
            this.content = content;
        }

        public synchronized T getContentIfNotHandled() {
            if (handled) return null;
            // handled flips on a later main-looper turn, so every observer served in the current
            // dispatch gets the content. Later calls, such as after the screen is rebuilt and
            // observes again, get null.
            new Handler(Looper.getMainLooper()).post(() -> handled = true); // after this dispatch
            return content;
        }
    }

    private final MutableLiveData<Event<AudioNavigationEvent>> navigationEvent = new MutableLiveData<>();
    private final MutableLiveData<Boolean> isPlayerRunning = new MutableLiveData<>(false);
    private final List<AudioNavigationEvent> playlist = new ArrayList<>();
    private int playlistIndex = -1;
    private boolean pendingResumeRequest;
    private boolean pendingVoiceIntent;
    private boolean autoPlayExecuted;

    private boolean playerPlaying;

    /** PlayerManager reports here when its player starts or is released. */
    public void updatePlayerRunningState(boolean running) {
        isPlayerRunning.postValue(running);
    }

    public void updatePlayerPlayingState(boolean playing) {
        playerPlaying = playing;
    }

    public LiveData<Event<AudioNavigationEvent>> getNavigationEvent() {
        return navigationEvent;
    }

    public LiveData<Boolean> getIsPlayerRunning() {
        return isPlayerRunning;
    }

    public boolean isCurrentlyPlaying() {
        return playerPlaying;
    }

    private void navigate(AudioNavigationEvent event) {
        // postValue delivers on the main thread; if several posts arrive before it runs, only the
        // last event reaches observers.
        navigationEvent.postValue(new Event<>(event));
    }

    /**
     * 開啟指定分類 (與專輯)。
     */
    public void setAudioNavigationParams(String categoryId, String bookId) {
        navigate(new AudioNavigationEvent(CATEGORY_TYPE_AUDIO, categoryId, bookId));
    }

    /**
     * 回到有聲書分類並預約續播上次的播放。
     */
    public void navigateAndRequestResume(String categoryId) {
        pendingResumeRequest = true;
        navigate(new AudioNavigationEvent(CATEGORY_TYPE_AUDIO, categoryId, null));
    }

    public boolean hasPendingResumeRequest() {
        return pendingResumeRequest;
    }

    public void clearResumeRequest() {
        pendingResumeRequest = false;
    }

    /**
     * 多張專輯連播：從第一張開始，播完由 moveToNextAlbum 接下一張。
     */
    public void initMultiAlbumPlaylist(List<AudioNavigationEvent> events) {
        playlist.clear();
        playlist.addAll(events);
        playlistIndex = -1;
        // Starting from -1 makes this first call show album 0; an empty list is simply cleared and
        // nothing is posted.
        moveToNextAlbum();
    }

    public boolean moveToNextAlbum() {
        // With 3 albums the index goes 0, 1, 2; the call after 2 clears the playlist, resets the
        // index to -1 and returns false.
        if (playlistIndex + 1 >= playlist.size()) {
            playlist.clear();
            playlistIndex = -1;
            return false;
        }
        playlistIndex++;
        // Each new album starts with auto-play marked not done, so the screen can start it once
        // more.
        autoPlayExecuted = false;
        navigate(playlist.get(playlistIndex));
        return true;
    }

    public boolean hasPendingVoiceIntent() {
        return pendingVoiceIntent;
    }

    public void setPendingVoiceIntent(boolean pending) {
        pendingVoiceIntent = pending;
    }

    public boolean isAutoPlayExecuted() {
        return autoPlayExecuted;
    }

    public void setAutoPlayExecuted(boolean executed) {
        autoPlayExecuted = executed;
    }
}
