/*
 * A process-wide singleton that decides when the book download and streaming work starts, pauses
 * or resets. A QueueTask thread sleeps on a lock and, each time it is woken, hands one ChildTask
 * to a single-thread executor. The ChildTask either claims a queued streaming entry or starts the
 * download, but only when no ".reader" process is running, unless this is that process.
 * DownloadLogic callbacks and CommunicationsManager callbacks change the shared fields
 * nowPriority, nowItem and childTask, and wake the thread to run the next ChildTask.
 */
package com.cyvoria.eReader.business.logic;

import android.app.ActivityManager;
import android.content.Context;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.RequestType;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HamiBookTaskLogic implements DownloadLogic.DownloadLogicListener{
	private final static String TAG = HamiBookTaskLogic.class.getSimpleName();
	/**
	 * Static and single-threaded, so ChildTask runs never overlap, even if the singleton were
	 * created twice.
	 */
	private static ExecutorService executor ;
	/**
	 * At most one QueueTask thread is started; startTask creates it once and only wakes it
	 * afterwards.
	 */
	private static QueueTask task;
	private static HamiBookTaskLogic taskLogic;
	private ChildTask childTask;
	/**
	 * -1 means idle and 2 means a streaming entry is being handled; checkRequestType also tests
	 * for 3.
	 */
	private int nowPriority = -1;
	private TaskItem nowItem=null;
	private DownloadLogic downloadLogic;
	/**
	 * Only downloadLogic is ever added, and the contains checks keep it to at most one entry.
	 */
	private List<DownloadLogic> streamingQueue;
	/**
	 * Set once in the constructor: true when this object lives in the package's ".reader" process.
	 */
	private boolean isInReader;
	private Context cxt;
	/**
	 * Get the instance of TaskLogic
	 * @return
	 */
	public static synchronized HamiBookTaskLogic getInstance(){
		if(taskLogic == null ) {
			taskLogic = new  HamiBookTaskLogic(HBApplication.getAppContext());
		}
		return taskLogic;
	}
	/**
	 * Constructor of TaskLogic
	 */
	private HamiBookTaskLogic(Context cxt){
		// The executor is static, so a later constructor call keeps the existing one.
		if(executor == null){
			 executor = Executors.newSingleThreadExecutor();
		}
		streamingQueue = Collections.synchronizedList(new LinkedList<DownloadLogic>());
		downloadLogic = DownloadLogic.getInstance();
		// Registers this object so DownloadLogic's start, pause and stop callbacks arrive here.
		downloadLogic.setDownloadLogicListener(this);
		this.cxt = cxt;
		isInReader = false;
		//判断当前是否运行在reader进程中
		final ActivityManager activityManager = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);    
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();    
		// getRunningAppProcesses can return null; an empty list keeps isInReader false.
		if(procInfos == null) procInfos = Collections.emptyList();
		for(final ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos){    
			// Both the pid and the process name must match; a ".reader" process that is not this
			// one does not count.
			if(runningAppProcessInfo.pid == android.os.Process.myPid() 
					&& (cxt.getPackageName() + ".reader").equals(runningAppProcessInfo.processName)){    
				isInReader = true;
				break;
			}    
		}
	}

	/**
	 * Start the task queue
	 */
	public synchronized void startTask(){
		// The first call starts the QueueTask thread, whose first loop pass already submits a
		// ChildTask; later calls only wake it.
		if(task == null ){
			task = new QueueTask();
			new Thread(task).start();
		}else{
			task.startNotify();
		}
	}
	
	public synchronized void stopAllTask(){
		CommunicationLogic communicationLogic = CommunicationLogic.getInstance();
		communicationLogic.stopAllRequests();
	}
	/**
	 * Add a new request into the priority queue
	 * @param requestType
	 * @param params
	 * @return
	 */
	public synchronized long addRequestTask(RequestType requestType, Object... params){
		CommunicationLogic communicationLogic = CommunicationLogic.getInstance();
		// Only forwards to CommunicationLogic; the returned ticket id comes from there.
		long ticketId = communicationLogic.addRequestToPriorityQueue(requestType, params);
		return ticketId;
	}
	
	private void addStreamingTask(){
		// While a streaming entry is in progress, further start calls are ignored.
		if(nowPriority == 2 ){//Streaming
			return;
		}
		if (!streamingQueue.contains(downloadLogic)) {
			streamingQueue.add(downloadLogic);
		}
		// Only an idle state wakes the queue; in any other state the entry waits for the current
		// ChildTask to finish.
		if(nowPriority == -1){
			SystemManager.dbgLog(TAG, "addStreamingTask startTask nowPriority:-1 " );
			startTask();
		}
	}
	
	/**
	 * 開始Streaming
	 */
	@Override
	public void startStreaming() {
		SystemManager.dbgLog(TAG, "startStreaming");
		addStreamingTask();
	}
	
	/**
	 * 暫停Streaming
	 */
	@Override
	public void pauseStreaming() {
		SystemManager.dbgLog(TAG, "pauseStreaming");
		// The entry is queued first; if nothing is streaming it stays queued for the next
		// ChildTask.
		if (!streamingQueue.contains(downloadLogic)) {
			streamingQueue.add(downloadLogic);
		}
		if(nowPriority == 2 ){
			// While streaming, the queue is emptied and state reset, so the woken loop submits a
			// ChildTask that finds no streaming entry.
			streamingQueue.clear();
			if(task != null) {
				task.stopCmd();
			} else {
				startTask();
			}
		}
	}
	/**
	 * 中断Streaming
	 */
	@Override
	public void stopStreaming() {
		if(nowPriority == 2 ){
			streamingQueue.clear();
			if(task != null) {
				task.stopCmd();
			} else {
				startTask();
			}
		}
	}
	
	/**
	 * 开始下载
	 */
	@Override
	public void startDownload() {
		SystemManager.dbgLog(TAG, "startDownload");
		try{
			// The download is paused only while the current item is a book-list request; any
			// exception is logged and swallowed.
			if(nowItem != null && downloadLogic != null 
					&& (nowItem.getRequestType() == RequestType.GET_ALL_BOOK_LIST 
					|| nowItem.getRequestType() == RequestType.GET_PKG_BOOK_LIST_ONLY))
				downloadLogic.pauseDownloadTask();
		}catch (Exception e){
			SystemManager.dbgLog(TAG, e.toString());
		}
	}
	
	/**
	 * 暂停下载
	 */
	@Override
	public void pauseDownload() {
		SystemManager.dbgLog(TAG, "pauseDownload");
	}
	/**
	 * 中断下载
	 */
	@Override
	public void stopDownload() {
		SystemManager.dbgLog(TAG, "stopDownload");
		// Drops any pending streaming entry so the next ChildTask takes the download path.
		streamingQueue.clear();
	}
	
	private class QueueTask implements Runnable, CommunicationsManager.RequestListener{
		private boolean isRunning = true;
		private Object syncObj = new Object();
		public void run() {
			if(SystemManager.DBG_MSG) SystemManager.dbgLog(TAG, "Task QueueTask Start");
			CommunicationsManager.getInstance().setListener(this);
			// Each pass submits a ChildTask when none is in flight, then waits until startNotify
			// is called.
			while(isRunning){
				synchronized (this.syncObj) {
					try {
						// A null childTask means no run is pending, so resetting it to null is
						// what lets the next wake-up submit a new one.
						if (childTask == null) {
							try {
								childTask = new ChildTask();
								executor.execute(childTask);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						this.syncObj.wait();
							
					} catch (Exception e) {
						e.printStackTrace();
						// Clearing task makes the next startTask call start a new QueueTask
						// thread.
						task = null;
					}
				}
				
			}
			if(SystemManager.DBG_MSG) SystemManager.dbgLog(TAG, "Task QueueTask End");
		}
		
		public void onStop(RequestType requestType) {
			if(SystemManager.DBG_MSG) SystemManager.dbgLog(TAG, "onStop nowPriority="+nowPriority + ", nowItem="+nowItem);
			checkRequestType();
			// The streaming marker item has a null request type, so it does not match a real
			// request type and is not reset here.
			if(nowItem != null && nowItem.getRequestType() == requestType){
				if(SystemManager.DBG_MSG) SystemManager.dbgLog(TAG, "onStop startTask nowPriority="+nowPriority + ", requestType="+requestType + ", nowItem.requestType="+((nowItem != null)?nowItem.getRequestType():""));
				startTask();
			}
		}
		
		public void onFinish(RequestType requestType) {
			SystemManager.dbgLog(TAG, "onFinish nowPriority="+nowPriority + ", requestType="+requestType);
			checkRequestType();
			if(nowItem == null || nowItem.getRequestType() != requestType){
				return;
			}
			if(SystemManager.DBG_MSG) SystemManager.dbgLog(TAG, "onFinish nowPriority="+nowPriority + ", requestType="+requestType+ ", nowItem.requestType="+nowItem.getRequestType());
			startTask();
		}
		
		/**
		 * For a level-3 book-list item, the download is restarted before the matching check runs.
		 */
		private void checkRequestType(){
			if(nowPriority == 3 && nowItem != null 
					&& (nowItem.getRequestType() == RequestType.GET_ALL_BOOK_LIST 
					|| nowItem.getRequestType() == RequestType.GET_PKG_BOOK_LIST_ONLY)){
				downloadLogic.startDownloadTask();
			}
		}
		
		public void startNotify(){
			synchronized (this.syncObj) {
				this.syncObj.notify();
			}
		}
		
		/**
		 * Resets to idle and wakes the loop; it does the same as this class's own startTask.
		 */
		public void stopCmd(){
			nowItem = null;
			nowPriority = -1;
			childTask = null;
			startNotify();
		}
		
		/**
		 * Shadows the outer startTask inside this class; it resets state rather than creating a
		 * thread.
		 */
		private void startTask(){
			nowItem = null;
			nowPriority = -1;
			childTask = null;
			startNotify();
		}
	}
	
	private class ChildTask implements Runnable{
		ChildTask(){
		}
		public void run() {
			try {
				// A queued entry turns this run into a streaming run: priority becomes 2 and the
				// entry is taken off the queue.
				boolean isStreaming = streamingQueue.size() > 0;
				if(isStreaming){
					nowPriority = 2;
					nowItem = new TaskItem();
					streamingQueue.remove(0);
					if(SystemManager.DBG_MSG) SystemManager.dbgLog(TAG, "execute nowPriority="+nowPriority);
				}
				boolean isProcessExist = true;
				// Outside the reader process, the download starts only if no process named package
				// + ".reader" is found; a match on name alone is enough.
				if(!isInReader){
					isProcessExist = false;
					//reader进程存在时不启动下载
					final ActivityManager activityManager = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);    
					List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();    
					if(procInfos == null) procInfos = Collections.emptyList();
					for(final ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos){    
						if((cxt.getPackageName() + ".reader").equals(runningAppProcessInfo.processName)){    
							SystemManager.dbgLog(TAG, "task_2 not execute startDownloadTask");
							isProcessExist = true;
							break;
						}    
					}
					if(!isProcessExist){
						downloadLogic.startDownloadTask();
					}
				} else {
					downloadLogic.startDownloadTask();
				}
				// A streaming run leaves priority 2 and nowItem set, so pause or stop must reset
				// them; other runs go back to idle at once.
				if(isStreaming){
					SystemManager.dbgLog(TAG, "task_2 isInReader="+isInReader + ", isProcessExist="+isProcessExist);
				} else {
					SystemManager.dbgLog(TAG, "task_4 isInReader="+isInReader + ", isProcessExist="+isProcessExist);
					nowPriority = -1;
					nowItem = null;
					childTask = null;
					if(SystemManager.DBG_MSG) SystemManager.dbgLog(TAG, "execute nowPriority="+nowPriority);
					// Only a queued streaming entry wakes the loop again; otherwise the queue
					// stays asleep until the next trigger.
					if(streamingQueue.size() > 0){
						startTask();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// On failure, resets to idle; like a finished run it wakes the queue only for a
				// queued streaming entry, so a failure that repeats does not spin the loop.
				nowPriority = -1;
				nowItem = null;
				childTask = null;
				if(streamingQueue.size() > 0){
					startTask();
				}
				return;
			}
		}
	}
	
	/**
	 * Carries the request type and params of the current job; the no-argument form leaves the
	 * request type null and is used as the streaming marker.
	 */
	private class TaskItem{
		private RequestType requestType;
		private Object [] params;
		private long ticketId;
		public TaskItem(){
			
		}
		public TaskItem(RequestType requestType, Object... params){
			this.requestType = requestType;
			// The ticket id is the creation time in milliseconds, so two items made in the same
			// millisecond share an id.
			this.ticketId = System.currentTimeMillis();
			this.params = params;
		}
		
		public long getTicketId() {
			return ticketId;
		}
		
		public RequestType getRequestType(){
			return requestType;
		}
		
		public Object [] getParams(){
			return params;
		}
	}
}
