/*
 * Reads a block of text aloud with the platform text-to-speech engine. The text is cut at
 * punctuation into parts, and each part is queued with its index as the utterance id. Completion
 * callbacks remove finished parts from a shared list. The engine starts in the constructor, and
 * the playback calls that check isReady do nothing until the init callback sets the ready flag.
 * Pause keeps the remaining parts so a later addQueue speaks them again, stop discards them, and
 * destory shuts the engine down. A static helper copies a bundled engine package out of assets and
 * opens the installer.
 */
package com.cyvoria.eReader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class BlogTTSPlayer {

    /**
     * Set from the head of the list after each completed part; stop and destory reset it to 0.
     */
    private int mCurrentPlayPosition = -1;
    private boolean mTTSIsReady = false;
    /**
     * True from pause until the next addQueue or stop; while it is set, completion callbacks leave
     * the list untouched so the paused parts can be spoken again.
     */
    private boolean mIsClickPause = false;

    /**
     * 設定播放當前章節監聽
     */
    private BlogTTSPlayerListener mBlogTtsListener;

    public interface BlogTTSPlayerListener{
        void onPlayFinish();

        void onPlayStart();

        void onPlayStop();
    }

    private Activity mActivity;
    private TextToSpeech mTTS;

    /**
     * Parameter map passed to every speak call; its one "utteranceId" entry is overwritten before
     * each call, so each part is reported back by its own index.
     */
    HashMap<String, String> mTTSQueueMap = new HashMap<>();
    /**
     * Parts queued but not yet confirmed finished, in speaking order.
     */
    private ArrayList<TTSQueueData> mPlayingQueue;
    /**
     * 聽書內容
     */
    private String mBlogContent;
    /**
     * Inserted at every break point and later used as the split pattern; it holds no regex
     * metacharacters, so replaceAll and split treat it literally.
     */
    private final String PART_SEPARATOR = "======,======";

    /**
     * 設定音標物件
     */
    private TextToSpeech.OnInitListener mTTSInitListener = new TextToSpeech.OnInitListener() {

        // Readiness is set only after the engine reports a successful init; callers check
        // isReady before speaking.
        @Override
        public void onInit(int status) {
            if (status != TextToSpeech.SUCCESS) {
                return;
            }
            // 設定TTS語言
            mTTS.setLanguage(Locale.CHINESE);
            //設定Listener
            mTTS.setOnUtteranceCompletedListener(mTTSUtteranceListener);
            // 設定停止語音
            mTTS.stop();
            mTTSIsReady = true;
        }
    };

    /**
     * TTS播放片段監聽
     */
    private TextToSpeech.OnUtteranceCompletedListener mTTSUtteranceListener = new TextToSpeech.OnUtteranceCompletedListener() {
        @Override
        public void onUtteranceCompleted(String utteranceId) {
            showDeBugMsg("onUtteranceCompleted id = " + utteranceId
                    + " , isPlaying = " + isPlaying() + " , mIsClickPause = " + mIsClickPause);

            // The id is the part index set in addQueue; a non-numeric id would throw
            // NumberFormatException here.
            int queueKey = Integer.valueOf(utteranceId);
            int stopQueueChapterPosition = 0;

            if (!mIsClickPause) {
                // Searches by key because earlier entries may already be gone; for example, after
                // parts 0 and 1 finish, key 2 sits at index 0.
                for (int i = 0; i < mPlayingQueue.size(); i++) {
                    showDeBugMsg("onUtteranceCompleted " + i + " , queueKey = " + mPlayingQueue.get(i).queueKey);
                    if (mPlayingQueue.get(i).queueKey == queueKey) {
                        stopQueueChapterPosition = mPlayingQueue.get(i).chapterPosition;
                        mPlayingQueue.remove(i);
                        break;
                    }
                }
            }

            // An empty queue returns here whether or not a listener is set.
            if (mPlayingQueue.size() == 0) {
                if (mBlogTtsListener != null) {
                    mBlogTtsListener.onPlayFinish();
                    mBlogTtsListener.onPlayStop();
                }
                return;
            }

            // The next unfinished part becomes the current position; onPlayFinish fires only when
            // it differs from the position of the part just removed.
            mCurrentPlayPosition = mPlayingQueue.get(0).chapterPosition;

            showDeBugMsg("mCurrentPlayPosition = " + mCurrentPlayPosition
                    + " , stopQueueChapterPosition = " + stopQueueChapterPosition);
            if (mBlogTtsListener != null && mCurrentPlayPosition != stopQueueChapterPosition) {
                mBlogTtsListener.onPlayFinish();
            }
        }
    };

    /**
     * 設定播放內容
     *
     * @param blogContent
     */
    public void setBlogContent(String blogContent) {
        this.mBlogContent = blogContent;
    }

    public BlogTTSPlayer(Activity activity, BlogTTSPlayerListener ttsPlayerListener, String blogContent) {
        mActivity = activity;
        mBlogTtsListener = ttsPlayerListener;
        mBlogContent = blogContent;
        mPlayingQueue = new ArrayList<>();

        String downloadPath = activity.getFilesDir().getAbsolutePath() + "/download";

        // 刪除先前複製出的TTS引擎安裝檔
        File f = new File(downloadPath + "/uTTS_Engine_4_x_for_SH.apk");
        if (f.exists()) {
            f.delete();
        }

        // The engine receives the application context, not the activity; readiness arrives later
        // through mTTSInitListener.
        initTTS(activity.getApplicationContext());
    }

    /**
     * 初始化TTS
     *
     * @param mActivity
     */
    private void initTTS(Context mActivity) {
        mTTS = new TextToSpeech(mActivity, mTTSInitListener);

        // The saved rate is applied right after construction, before init completes, whereas
        // setSpeechRate ignores calls until the player is ready.
        float pref = UserPreferencesManager.getInstance().getPrefTTSSpeechRate();
        mTTS.setSpeechRate(pref);
    }

    /**
     * 設定播放速度
     */
    public void setSpeechRate(float speechRate) {
        if (mTTS != null && mTTSIsReady) {
            mTTS.setSpeechRate(speechRate);
        }
    }

    /**
     * 過濾TTSPlayer PART_SEPARATOR 重複格式
     *
     * @param content
     * @return
     */
    private String filterDoublePartSeparator(String content) {
        // Collapses runs of separators; with three in a row, replaceAll merges the first pair,
        // leaving two, so the method recurses and ends with one.
        if (content.contains(PART_SEPARATOR + PART_SEPARATOR)) {
            content = content.replaceAll(PART_SEPARATOR + PART_SEPARATOR, PART_SEPARATOR);

            if (content.contains(PART_SEPARATOR + PART_SEPARATOR)) {
                return filterDoublePartSeparator(content);
            }
        }

        return content;
    }

    public void addQueue() {
        if (!isReady()) {
            return;
        }

        mIsClickPause = false;

        // onPlayStart is sent only while the engine is silent, so adding parts during playback
        // raises no second start event.
        if (!isPlaying() && mBlogTtsListener != null) {
            mBlogTtsListener.onPlayStart();
        }

        if (mPlayingQueue.size() == 0) {
            showDeBugMsg( "addQueue if 1");
            // getContents stores the split-ready text back into mBlogContent.
            String jsonResult = getContents();

            if (jsonResult == null || "".equals(jsonResult)) {
                return;
            }

            // String.split drops trailing empty strings, so text ending in a break mark gives no
            // empty last part.
            String[] arr = jsonResult.split(PART_SEPARATOR);

            if (arr.length < 1) {
                return;
            }

            // Marks one part near the tail: with 10 parts, 10 × 0.10000000149011612 is just over
            // 1, ceil gives 2, and key 7 is marked; with 20 parts, ceil gives 3 and key 16 is
            // marked.
            int addNextQueueKey = arr.length - (int) Math.ceil(arr.length * 0.10000000149011612) - 1;

            int prefix_position = 0;
            String partContents = null;

            for (int i = 0; i < arr.length; i++) {
                prefix_position = i;
                partContents = arr[i];

                TTSQueueData data = new TTSQueueData();
                // The index doubles as the utterance id, so keys run from 0 to length − 1 in list
                // order.
                data.queueKey = prefix_position;
                data.contents = partContents;

                if (prefix_position == addNextQueueKey) {
                    data.isAddNextQueue = true;
                }
                mPlayingQueue.add(data);
            }

            for (int i = 0; i < mPlayingQueue.size(); i++) {
                mTTSQueueMap.put("utteranceId", "" + mPlayingQueue.get(i).queueKey);
                partContents = mPlayingQueue.get(i).contents;
                showDeBugMsg( "addQueue queueKey = " + mPlayingQueue.get(i).queueKey
                        + ", partContents = " + partContents);
                // QUEUE_ADD appends to what the engine is already speaking instead of replacing
                // it.
                mTTS.speak(partContents, TextToSpeech.QUEUE_ADD, mTTSQueueMap);
            }

        } else {
            // A non-empty list, such as one left by pause, is spoken again in full from its first
            // entry.
            for (int i = 0; i < mPlayingQueue.size(); i++) {
                mTTSQueueMap.put("utteranceId", "" + mPlayingQueue.get(i).queueKey);
                String partContents = mPlayingQueue.get(i).contents;
                showDeBugMsg( "addQueue queueKey = " + mPlayingQueue.get(i).queueKey
                        + ", partContents = " + partContents);
                mTTS.speak(partContents, TextToSpeech.QUEUE_ADD, mTTSQueueMap);
            }
        }
    }

    private String getContents() {
        // Returns null before init, which addQueue treats like empty content.
        if (!isReady()) {
            return null;
        }

        // Each listed mark becomes a separator; '.' and '?' are escaped because replaceAll takes a
        // regular expression.
        mBlogContent = mBlogContent.replaceAll("\u002C", PART_SEPARATOR);
        mBlogContent = mBlogContent.replaceAll("\uFF0C", PART_SEPARATOR);
        mBlogContent = mBlogContent.replaceAll("\u3002", PART_SEPARATOR);
        mBlogContent = mBlogContent.replaceAll("\\.", PART_SEPARATOR);
        mBlogContent = mBlogContent.replaceAll("\uFF1B", PART_SEPARATOR);
        mBlogContent = mBlogContent.replaceAll("\u003B", PART_SEPARATOR);
        mBlogContent = mBlogContent.replaceAll("\u3001", PART_SEPARATOR);
        mBlogContent = mBlogContent.replaceAll("\uFF1F", PART_SEPARATOR);
        mBlogContent = mBlogContent.replaceAll("\\?", PART_SEPARATOR);
        mBlogContent = mBlogContent.replaceAll("\uFF01", PART_SEPARATOR);
        mBlogContent = mBlogContent.replaceAll("\u0021", PART_SEPARATOR);
        // Only a doubled mark is matched; a single one stays in the text.
        mBlogContent = mBlogContent.replaceAll("\u2026\u2026", PART_SEPARATOR);
        mBlogContent = filterDoublePartSeparator(mBlogContent);

        return mBlogContent;
    }

    /**
     * 將asset中的TTS引擎APK複製出來並開啟安裝
     *
     * @param mActivity
     */
    public static void install(Activity mActivity) {
        AssetManager am = mActivity.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            // The constructor deletes the copied package from this same folder; mkdirs creates the
            // folder on first use.
            String downloadPath = mActivity.getFilesDir().getAbsolutePath() + "/download";
            File f = new File(downloadPath);
            if (!f.exists()) {
                f.mkdirs();
            }

            in = am.open("uTTS_Engine_4_x_for_SH.apk");
            out = new FileOutputStream(downloadPath + "/uTTS_Engine_4_x_for_SH.apk");
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            // Nulling after close means the finally block gets null for a stream closed here, and
            // the open stream after an exception.
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;

            Intent install = new Intent(Intent.ACTION_VIEW);
            // The file is exposed through a content URI whose authority is the package name plus
            // ".fileprovider", and the read-grant flag lets the installer open it.
            install.setDataAndType(
                    FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider",
                            new File(downloadPath + "/uTTS_Engine_4_x_for_SH.apk")),
                    "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mActivity.startActivity(install);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtil.safeClose(in);
            FileUtil.safeClose(out);
        }
    }

    public boolean isReady() {
        return mTTSIsReady;
    }

    public boolean isPlaying() {
        return (mTTS != null && mTTS.isSpeaking());
    }

    /**
     * Reports empty while the engine is not ready, even if parts remain in the list.
     */
    public boolean isQueueEmpty(){
        if (isReady() && mPlayingQueue != null
                && mPlayingQueue.size() > 0){
            return false;
        }else{
            return true;
        }
    }

    /**
     * 清除TTS 狀態
     */
    private void clearData() {
        // A fresh map drops the old utterance id; addQueue puts a new one before every speak call.
        mTTSQueueMap = new HashMap<>();
    }

    /**
     * 停止播放並清空佇列
     */
    public void stop() {
        // Unlike pause, stop discards the list, so the next addQueue reads and splits the content
        // again.
        mIsClickPause = false;

        // onPlayStop is sent only while the engine is speaking, before the engine is silenced.
        if (mBlogTtsListener != null && isPlaying()) {
            mBlogTtsListener.onPlayStop();
        }

        if (isReady()) {
            mTTS.stop();
        }

        mPlayingQueue = new ArrayList<>();
        mCurrentPlayPosition = 0;

        clearData();
    }

    public void pause(){
        // Set before the engine is stopped, so a completion reported after this point removes
        // nothing from the list.
        mIsClickPause = true;
        if (mBlogTtsListener != null && isPlaying()) {
            mBlogTtsListener.onPlayStop();
        }

        clearData();

        if (isReady()) {
            mTTS.stop();
        }
    }

    /**
     * Ends the player: the engine is stopped and shut down, and nothing here creates a new one.
     */
    public void destory() {
        mCurrentPlayPosition = 0;
        clearData();

        // The engine is shut down whether or not init completed.
        if (mTTS != null) {
            mTTS.stop();
            mTTS.shutdown();
        }
    }

    /**
     * One spoken part: its index key, its text, the position it belongs to, and a flag set on one
     * part near the end of the list.
     */
    private class TTSQueueData {
        public boolean isAddNextQueue = false;
        public int chapterPosition;
        public int queueKey;
        public String contents;
    }

    private void showDeBugMsg(String msg) {
        Log.d("DeBug", "TTS " + msg);
    }
}
