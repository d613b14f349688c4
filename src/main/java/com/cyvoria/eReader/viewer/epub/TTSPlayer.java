/*
 * Reads EPUB chapter files aloud with Android TextToSpeech, one punctuation-delimited part per
 * utterance. getChapterContents turns a chapter file into plain text split by PART_SEPARATOR, and
 * addQueue wraps each part in a TTSQueueData whose queueKey doubles as the utterance ID.
 * UtteranceCompleted removes finished parts and moves mCurrentPlayPosition to the chapter at the
 * head of mPlayingQueue; when the flagged part near a chapter's end is reached, it queues the next
 * chapter. Nothing plays until the engine's onInit succeeds, which sets mTTSIsReady and starts the
 * start chapter. pause keeps the queue for a later addQueue of the same chapter, while stop
 * discards it.
 */
package com.cyvoria.eReader.viewer.epub;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.cypto.ContentProtecter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.jsoup.Jsoup;

public class TTSPlayer {
	private TextToSpeech mTTS;
	private Activity mActivity;
	/**
	 * Chapter index of the part at the head of mPlayingQueue while playing.
	 */
	private int mCurrentPlayPosition = -1;
	
	private ArrayList<TTSPlayerChapterObj> mChapterList;
	/**
	 * Marker put in place of punctuation to split a chapter into parts. It contains a comma
	 * itself, which fixes the replacement order in getChapterContents.
	 */
	private final String PART_SEPARATOR = "======,======";
	private boolean mIsNeedObfuscate = true;
	/**
	 * Prefix joined directly to each chapter fileName, with no path separator added between them.
	 */
	private String mFileBasePath;
	
	public interface TTSPlayerListener {
		void onChapterPlayFinish(int finishPlayChapter);
		void onPlayStop(int positon);
		void onPlayNextChapter(int nextChapter);
		void onPlayStart(int position);
		boolean isFilterChapter(int chapter); 
	}
	private TTSPlayerListener mListener;
	
	
	
	private boolean mTTSIsReady = false;
	/**
	 * Set by pause so completion callbacks leave parts in the queue; addQueue and stop clear it.
	 */
	private boolean mIsClickPause = false;
	
	public static class TTSPlayerChapterObj {
		public String chapter, fileName;
		public int startId=-1, endId=-1;
		public TTSPlayerChapterObj(String chapter, String fileName) {
			this.chapter = chapter;
			this.fileName = fileName;
		}
	}
	
	private class TTSQueueData {
		public int chapterPosition;
		/**
		 * Numeric utterance ID sent to the engine and parsed back in UtteranceCompleted. Keys keep
		 * rising by one across chapters appended to a non-empty queue.
		 */
		public int queueKey;
		public String contents;
		/**
		 * Marks the part at about 90% of its chapter; when it reaches the queue head while the
		 * engine is speaking, the next chapter is queued.
		 */
		public boolean isAddNextQueue = false;
	}
	
	private ArrayList<TTSQueueData> mPlayingQueue;
	/**
	 * Params map reused for every speak call; its utteranceId entry is overwritten right before
	 * each call.
	 */
	HashMap<String, String> mTTSQueueMap = new HashMap<String, String>();
	
	public TTSPlayer(Activity activity, String fileBasePath, ArrayList<TTSPlayerChapterObj> chapterList, int startPosition, boolean isNeedObfuscate, TTSPlayerListener listener, String startWord) {
		mActivity = activity;
		mFileBasePath = fileBasePath;
		mChapterList = chapterList;
		mCurrentPlayPosition = startPosition;
		mIsNeedObfuscate = isNeedObfuscate;
		mListener = listener;
		mTTSStartWord = startWord;
		mPlayingQueue = new ArrayList<TTSPlayer.TTSQueueData>();
		
		// 讓TTS 安裝 apk檔案刪掉
		String basePath = activity.getFilesDir().getAbsolutePath()+"/download";
		// Removes the engine installer copy that install leaves in files/download.
		File mTTSApkFile = new File(basePath+"/"+"uTTS_Engine_4_x_for_SH.apk");
		if(mTTSApkFile.exists()){
			mTTSApkFile.delete();
		}		
		
		initTTS();
	}
	
	private void initTTS() {
		// The engine binds asynchronously; readiness arrives only through mTTSInitListener.
		mTTS = new TextToSpeech(mActivity, mTTSInitListener);
		float speechRate = UserPreferencesManager.getInstance().getPrefTTSSpeechRate();
		// Called straight after construction, while setSpeechRate below ignores calls until the
		// engine is ready.
		mTTS.setSpeechRate(speechRate);
	}
	
	public void setSpeechRate(float speed){
		if(mTTS != null && mTTSIsReady)
			mTTS.setSpeechRate(speed);
	}
	
	private TextToSpeech.OnInitListener mTTSInitListener = new TextToSpeech.OnInitListener() {
		@Override
		public void onInit(int status) {
			if (status != TextToSpeech.SUCCESS) {
				return;
			}
			mTTS.setLanguage(Locale.CHINESE);
			mTTS.setOnUtteranceProgressListener(mNewTTSUtteranceListener);
			mTTS.stop();
			mTTSIsReady = true;
			// Playback starts by itself here from the start position, unless the engine is already
			// speaking.
			if(!isPlaying()){
				addQueue(mCurrentPlayPosition);	
			}			
		}
	};
	
	// 已不支援
	@Deprecated
	private TextToSpeech.OnUtteranceCompletedListener mTTSUtteranceListener = new TextToSpeech.OnUtteranceCompletedListener() {
		@Override
		public void onUtteranceCompleted(String utteranceId) {
			showDeBugMsg("onUtteranceCompleted id = "+utteranceId+" , isPlaying = "+isPlaying() +" , mIsClickPause = "+ mIsClickPause);
			UtteranceCompleted(utteranceId);
		}
	};
	private UtteranceProgressListener mNewTTSUtteranceListener = new UtteranceProgressListener() {
		@Override
		public void onStart(String utteranceId) {
			// Parts are dequeued when their utterance completes or fails. The head of
			// mPlayingQueue is therefore the part to be spoken next.
		}
		
		@Override
		public void onError(String utteranceId) {			
			UtteranceCompleted(utteranceId);
		}
		
		@Override
		public void onDone(String utteranceId) {
			UtteranceCompleted(utteranceId);
		}
	};	
	
	/**
	 * Runs for every finished or failed utterance. Unless playback is paused, the matching part is
	 * removed. Then either an empty queue ends playback, or the head part's chapter becomes
	 * current and a flagged head part queues the next chapter. Example: chapter 3 has parts 0-9
	 * with part 7 flagged; when part 6 finishes, part 7 becomes head, and chapter 4 is appended
	 * with keys from 10.
	 */
	private synchronized void UtteranceCompleted(String utteranceId) {				
		int queueKey = Integer.valueOf(utteranceId);
		// Stays 0 when paused or when no part has the key, since nothing is removed then.
		int stopQueueChapterPosition = 0;
		if(!mIsClickPause){// if user did not click pause button 
			//移除此 queue part
			for(int pos = 0; pos < mPlayingQueue.size(); pos++) {
				showDeBugMsg("onUtteranceCompleted "+pos+" , queueKey = "+ mPlayingQueue.get(pos).queueKey );
				if(mPlayingQueue.get(pos).queueKey == queueKey) {
					stopQueueChapterPosition = mPlayingQueue.get(pos).chapterPosition;
					mPlayingQueue.remove(pos);		
					break;
				}
			}
		}
		
		if(mPlayingQueue.size() == 0) {
			if(mListener != null) {
				// Both callbacks report the chapter that was current before the queue ran dry.
				mListener.onChapterPlayFinish(mCurrentPlayPosition);
				mListener.onPlayStop(mCurrentPlayPosition);
			}
		}else {
			// Reached only when the queue still has entries.
			mCurrentPlayPosition = mPlayingQueue.get(0).chapterPosition;
			showDeBugMsg("mCurrentPlayPosition = "+mCurrentPlayPosition+" , stopQueueChapterPosition = "+stopQueueChapterPosition);
			if(mListener != null && (mCurrentPlayPosition != stopQueueChapterPosition) ) {
				mListener.onChapterPlayFinish(stopQueueChapterPosition);
				mListener.onPlayNextChapter(mCurrentPlayPosition);
			}
			// The next chapter is loaded only while the engine is still speaking and only if one
			// exists. The flag is read on the new head, which is the part the engine speaks next.
			if(isPlaying() && (mPlayingQueue.get(0).isAddNextQueue) && (mCurrentPlayPosition+1 < mChapterList.size())) {
				addQueue(mCurrentPlayPosition+1);
			}
		}
	}
	
	/**
	 * Collapses the runs of separators that adjacent punctuation produces into one. With three
	 * commas in a row the text holds three separators; replaceAll joins the first two and leaves
	 * two, so the recursive call joins those.
	 */
	private String filterDoublePartSeparator(String content) {
		if(content.contains("======,============,======")) {
			content = content.replaceAll("======,============,======", PART_SEPARATOR);
			if(content.contains("======,============,======")) {
				content = filterDoublePartSeparator(content);
			}
		}
		return content;
	}
	
	private String mTTSStartWord = "";
	public void setStartWord(String startWord) {
		mTTSStartWord = startWord;
	}
	
	/**
	 * Queues a chapter for speech, and does nothing before the engine is ready. With an empty
	 * queue the chapter becomes current and its parts are keyed from 0. With a non-empty queue,
	 * the current chapter's remaining parts are sent to the engine again, and any other chapter is
	 * appended with keys after the last one.
	 */
	public synchronized void addQueue(int position) {
		if(!isReady()) {
			return;
		}

		// Clearing the pause flag lets completions dequeue parts again after a resume.
		mIsClickPause = false;
		showDeBugMsg("addQueue mPlayingQueue.size() = "+mPlayingQueue.size());
		showDeBugMsg("addQueue mCurrentPlayPosition = "+mCurrentPlayPosition+" , position = "+position);		
	
		if(!isPlaying()){
			if(mListener != null) {
				mListener.onPlayStart(position);
			}
		}

		if(mPlayingQueue.size() == 0) {
			showDeBugMsg("addQueue if 1");
			mCurrentPlayPosition = position;
			// read content
			String content = getChapterContents(position);
			if(content == null || "".equals(content))
				return;
				
			// split drops trailing empty strings, so text made only of separators gives zero
			// parts, which the check below catches; leading punctuation gives an empty first part.
			String contentArray[] = content.split(PART_SEPARATOR);
			if(contentArray.length < 1) {
				return;
			}
			// 播到本章約90%時載入下一章
			int nextPageQueueKey = contentArray.length - (int) Math.ceil(contentArray.length * 0.10000000149011612) - 1;
			showDeBugMsg("addQueue array size = "+ contentArray.length +" , startLoadNextId = "+nextPageQueueKey);
			for(int i = 0; i < contentArray.length; i++) {
				TTSQueueData ttsQueueData = new TTSQueueData();
				ttsQueueData.chapterPosition = position;
				ttsQueueData.queueKey = i; // queueKey 序號0為第一個
				ttsQueueData.contents = contentArray[i];
				// 檢測月否需要重新讀下一段Queue
				if(i == nextPageQueueKey) {
					ttsQueueData.isAddNextQueue = true;
				}
				mPlayingQueue.add(ttsQueueData);
			}
			
			for(int i = 0; i < mPlayingQueue.size(); i++) {
				// speak(text, queueMode, params)
				mTTSQueueMap.put("utteranceId", ""+mPlayingQueue.get(i).queueKey);
				String partContents = mPlayingQueue.get(i).contents;
				showDeBugMsg("addQueue queueKey = "+ mPlayingQueue.get(i).queueKey +","
								+ " partContents = "+partContents);
				// QUEUE_ADD appends behind whatever the engine already holds, so parts play in
				// queue order.
				mTTS.speak(partContents, TextToSpeech.QUEUE_ADD, mTTSQueueMap);
			}
			// A chapter too short to flag a part after its first loads the next chapter now.
			if(nextPageQueueKey < 1 && position+1 < mChapterList.size()) {
				// This recursive call takes the non-empty-queue branch, since the parts above were
				// just added.
				addQueue(position+1);
			}
		}else {
			// The current chapter's parts are still queued after pause, with the interrupted part
			// at the head, so resending them all resumes from that part.
			if(mCurrentPlayPosition == position) {
				showDeBugMsg("addQueue if 2");
				for(int i = 0; i < mPlayingQueue.size(); i++) {
					mTTSQueueMap.put("utteranceId", ""+mPlayingQueue.get(i).queueKey);
					String partContents = mPlayingQueue.get(i).contents;
					showDeBugMsg("addQueue queueKey = "+ mPlayingQueue.get(i).queueKey +","
									+ " partContents = "+partContents);
					mTTS.speak(partContents, TextToSpeech.QUEUE_ADD, mTTSQueueMap);
				}
			}else {
				showDeBugMsg("addQueue if 3");
				// 找到最後queueKey
				int lastQueueKey = mPlayingQueue.get(mPlayingQueue.size()-1).queueKey;
				int startQueueKey = lastQueueKey+1;
				showDeBugMsg("addQueue startQueueKey = "+startQueueKey);
				// read content
				String content = getChapterContents(position);
				if(content == null || "".equals(content))
					return;
					
				String contentArray[] = content.split(PART_SEPARATOR);
				if(contentArray.length < 1) {
					return;
				}
				// 播到本章約90%時載入下一章
				int nextPageQueueKey = contentArray.length - (int) Math.ceil(contentArray.length * 0.10000000149011612) - 1;
				showDeBugMsg("addQueue array size = "+ contentArray.length +" , startLoadNextId = "+nextPageQueueKey);	
				ArrayList<TTSQueueData> ttsList = new ArrayList<TTSQueueData>();
				for(int i = 0; i < contentArray.length; i++) {
					TTSQueueData ttsQueueData = new TTSQueueData();
					ttsQueueData.chapterPosition = position;
					ttsQueueData.queueKey = startQueueKey+i;
					ttsQueueData.contents = contentArray[i];
					// 檢測月否需要重新讀下一段Queue; a one-part chapter flags its only part
					if(i == Math.max(nextPageQueueKey, 0)) {
						ttsQueueData.isAddNextQueue = true;
					}
					mPlayingQueue.add(ttsQueueData);
					ttsList.add(ttsQueueData);
				}			
				
				for(int i = 0; i < ttsList.size(); i++) {
					mTTSQueueMap.put("utteranceId", ""+ttsList.get(i).queueKey);
					String partContents = ttsList.get(i).contents;
					showDeBugMsg("addQueue queueKey = "+ ttsList.get(i).queueKey +","
									+ " partContents = "+partContents);
					mTTS.speak(partContents, TextToSpeech.QUEUE_ADD, mTTSQueueMap);
				}
				
				ttsList.clear();
			}
		}
	}
	
	public String getChapterContents(int chapterPosition) {
		if(!isReady()) {
			return null;
		}
		StringBuffer strBuffer = new StringBuffer();
		FileReader fReader = null;
        BufferedReader bReader = null;
		TTSPlayerChapterObj cobj = getChapterObj(chapterPosition);
		if(cobj == null)
			return null;
		File file = new File(mFileBasePath+cobj.fileName);
		if(!file.exists()){
			return null;
		}
    	if(mIsNeedObfuscate) {
    		ContentProtecter protector = ContentProtecter.getInstance(mFileBasePath+cobj.fileName, true, (int) file.length());
            if (protector != null && !protector.deObfuscate()) {
            	return null;
            }
        }
    	
        try {
        	fReader = new FileReader(file);
            bReader = new BufferedReader(fReader);
            
            String bufString = bReader.readLine();
            while(bufString != null) {
            	// Lines are joined with no newline, so the text on either side of a line break
            	// runs together.
            	strBuffer.append(bufString);
            	bufString = bReader.readLine(); 
            }         
        } catch (IOException error) {
        	error.printStackTrace();
        } finally {
	        FileUtil.safeClose(fReader);
	        FileUtil.safeClose(bReader);
        }
        
        if(mIsNeedObfuscate) {  
        	ContentProtecter protector = ContentProtecter.getInstance(mFileBasePath+cobj.fileName, true, (int) file.length());
            protector.obfuscate();
        }
    	
    	// 將html tag 去掉
        String contents = Jsoup.parse(strBuffer.toString().replaceAll("(?i)<br[^>]*>", "。")).getElementsByTag("body").text();
        if(contents != null && !"".equals(contents)) {
        	if(mTTSStartWord != null && !"".equals(mTTSStartWord)) {
        		// 定位在 mTTSStartWord 之後
        		int startIndex = contents.indexOf(mTTSStartWord);
        		if(startIndex >= 0) {
        			contents = contents.substring(startIndex);
        		}
        	}
			// The comma must be replaced first: the separator itself contains a comma, so a later
			// comma pass would split every separator already inserted.
			contents = contents.replaceAll(",", PART_SEPARATOR);
			contents = contents.replaceAll("，", PART_SEPARATOR);
			contents = contents.replaceAll("。", PART_SEPARATOR);
			// Dot and question mark are escaped because replaceAll takes a regex.
			contents = contents.replaceAll("\\.", PART_SEPARATOR);
			contents = contents.replaceAll("；", PART_SEPARATOR);
			contents = contents.replaceAll(";", PART_SEPARATOR);
			contents = contents.replaceAll("、", PART_SEPARATOR);
			contents = contents.replaceAll("？", PART_SEPARATOR);
			contents = contents.replaceAll("\\?", PART_SEPARATOR);
			contents = contents.replaceAll("！", PART_SEPARATOR);
			contents = contents.replaceAll("!", PART_SEPARATOR);
			contents = contents.replaceAll("……", PART_SEPARATOR);
			contents = filterDoublePartSeparator(contents);
        }
        
        return contents;
	}
	
	/**
	 * Returns null for a missing list or an index outside 0..size-1, which getChapterContents
	 * turns into no content.
	 */
	private TTSPlayerChapterObj getChapterObj(int chapterPosition) {
		if(mChapterList == null 
				|| chapterPosition < 0
				|| chapterPosition >= mChapterList.size())
			return null;
		return mChapterList.get(chapterPosition);
	}
	
	public int getCurrentPlayPosition() {
		return mCurrentPlayPosition;
	}
	
	@SuppressWarnings("deprecation")
	public static void install(final Activity ctx){
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
		    AssetManager am = ctx.getAssets();
			String basePath = ctx.getFilesDir().getAbsolutePath()+"/download";
			File dirTmp = new File(basePath);
			if (!dirTmp.exists()) {
				dirTmp.mkdirs();
			}
		    inputStream = am.open("uTTS_Engine_4_x_for_SH.apk");
			
			// The asset is copied to app storage so that the file provider can hand it to the
			// package installer.
			outputStream = new FileOutputStream(basePath+"/"+"uTTS_Engine_4_x_for_SH.apk");
			// Copies in 1 KB chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[1024];
			int length = -1;
			while ((length = inputStream.read(buffer)) != -1)
			    outputStream.write(buffer, 0, length);		    

		    inputStream.close();
		    try {
		    	outputStream.flush();
		    	outputStream.close();
		    	//Open the downloaded file
		    	Intent intent = new Intent(Intent.ACTION_VIEW);
		    	intent.setDataAndType(FileProvider.getUriForFile(ctx, ctx.getPackageName()+".fileprovider", new File(basePath+"/"+"uTTS_Engine_4_x_for_SH.apk")), "application/vnd.android.package-archive");
		    	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    	ctx.startActivity(intent);
		    } catch (IOException e) {
		      e.printStackTrace();
		    }
		  } catch (IOException e) {
		    e.printStackTrace();
		  }finally{
		    FileUtil.safeClose(inputStream);
		    FileUtil.safeClose(outputStream);
		  }
	}
	
	public boolean isReady() {
		return mTTSIsReady;
	}
	
	public boolean isPlaying() {
		if(mTTS != null)
			return mTTS.isSpeaking();
		return false;
	}
	
	
	public boolean isQueueEmpty() {
		// Also reports empty before the engine is ready.
		if(!isReady() || mPlayingQueue == null || mPlayingQueue.size() <= 0)
			return true;
		return false;
	}
	
	private void clearData() {
		mTTSQueueMap = new HashMap<String, String>();
	}
	
	/**
	 * Ends playback: the queue is dropped and the position is reset to 0, so a later addQueue
	 * starts a fresh chapter with keys from 0.
	 */
	public synchronized void stop() {
		mIsClickPause = false;
		if(mListener != null && isPlaying())
			mListener.onPlayStop(mCurrentPlayPosition);
		if(isReady())
			mTTS.stop();
		mPlayingQueue = new ArrayList<TTSPlayer.TTSQueueData>();
		mCurrentPlayPosition = 0;
		clearData();
	}
	
	public void pause() {
		// The flag is set before the engine stops so that any completion callback arriving now
		// keeps its part queued. The queue and position survive for a resume with addQueue.
		mIsClickPause = true;
		if(mListener != null && isPlaying())
			mListener.onPlayStop(mCurrentPlayPosition);
		clearData();
		if(isReady())
			mTTS.stop();
	}
	
	/**
	 * Releases the engine with shutdown, after which this TextToSpeech instance cannot speak
	 * again.
	 */
	public void destory() {
		mCurrentPlayPosition = 0;
		clearData();
		if(mTTS != null) {
			mTTS.stop();
			mTTS.shutdown();
		}
	}
	
	private void showDeBugMsg(String msg) {
		Log.d("DeBug", "TTS "+msg);
	}
		
	public TextToSpeech getmTTS() {
		return mTTS;
	}
}
