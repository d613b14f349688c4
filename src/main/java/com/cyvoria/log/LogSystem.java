/*
 * Bridges Java to a native logging library that is loaded when the class initializes, through one
 * lazily created shared instance. Setters store connection, device and upload details in fields
 * and then call native methods that take no arguments. startCommunication posts an open request to
 * a main-looper handler, which starts a worker thread to run the blocking native loop. When that
 * loop returns, the worker posts a close request back to the handler. The handler then closes the
 * socket and clears the thread reference, so a later start can launch a new worker.
 */
package com.cyvoria.log;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class LogSystem {

	private static LogSystem instance;
	/**
	 * Read and written only inside the main-looper handler. Null means no worker is running, or
	 * the last one has finished and its close message has been handled.
	 */
	private Thread commThread;
	private String ipAddress;
	private int portNumber;
	private OnLogListener listener;
	/**
	 * Message codes for the handler. MSG_CLOSE_SOCKET comes from the worker thread and
	 * MSG_OPEN_SOCKET comes from createThreadcomm.
	 */
	private static final int MSG_CLOSE_SOCKET = 0;
	private static final int MSG_OPEN_SOCKET = 1;

	// to send Native Log file
	private String[] logFilePaths;
	private String logUploadIpAddress;
	private int logUploadPortNumber;
	private String zipFilePath;
	
	// dev info
	private String uuid;
	private String vendor;
	private String model;
	private String osVer;
	private String appVer;
	private String account;
	
	/**
	 * Both messages are handled on the main thread, so the null check and the assignment of
	 * commThread never run concurrently.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(android.os.Message msg) {
            if(msg.what == MSG_CLOSE_SOCKET){
            	closeSocket();
            	commThread = null;
            }else if(msg.what == MSG_OPEN_SOCKET){
            	// An open request that arrives while a worker is alive is dropped. For example,
            	// two quick startCommunication calls start only one thread.
            	if(commThread == null){
                	commThread = new Thread(new Runnable(){
            			// startJniCommunication blocks for as long as the native loop runs. The
            			// close message is only sent after it returns, for example after
            			// stopCommunication.
            			public synchronized void run() {
            				startJniCommunication();
            				Log.i("LogSystem","java communication thread completed!");
            	        	Message msg2 = handler.obtainMessage();
            	        	msg2.what = MSG_CLOSE_SOCKET;	            	        	
            	            msg2.sendToTarget();
            			}
            		});
                	commThread.start(); 
                }
            }

        }
    };
	
	private LogSystem() {

	}

	static {
		// Runs once, before any native method can be called. If loading fails, the class cannot be
		// initialized.
		System.loadLibrary("LogSystem");
	}

	public static LogSystem getInstance() {
		synchronized (LogSystem.class) {
			if (instance == null) {
				instance = new LogSystem();
			}
		}
		return instance;
	}

	public void setOnLogListener(OnLogListener listener) {
		this.listener = listener;
	}

	/**
	 * Set ready for connecting to system
	 * 
	 * @param ipAddress
	 * @param portNumber
	 */		
	public void initWithSystem(String ipAddress, int portNumber) {
		// Only stores the values; no connection is made here.
		this.ipAddress = ipAddress;
		this.portNumber = portNumber;
	}
	
	/*
	 * call for most default init and then call startCommunication
	 * */
	public void startCommunication(String ipAddress, int portNumber) {
		this.initWithSystem(ipAddress, portNumber);
		this.startCommunication();
	}
	
	/**
	 * Returns as soon as the message is queued. The worker thread is created later on the main
	 * thread.
	 */
	private synchronized void createThreadcomm(){
   	 	Message msg = handler.obtainMessage();
   	 	msg.what = MSG_OPEN_SOCKET;	            	        
    	msg.sendToTarget();
	} 

	public void stopCommunication(){
		// Runs on the caller's thread. It ends the native loop, after which the worker posts the
		// close message itself.
		stopJniCommunication();
	}
	// Create Thread and call startJniCommunication
	public synchronized void startCommunication() {
		createThreadcomm();
	}

	/**
	 * All six fields are assigned before setJniDeviceinfo runs, because that call receives no
	 * arguments.
	 */
	public void setDeviceInfo(String UUID, String vendor,String model,String osVer,String appVer,String account) {
        this.uuid = UUID;
        this.vendor = vendor;
        this.model = model;
        this.osVer = osVer;
        this.appVer = appVer;
        this.account = account;
		setJniDeviceinfo();
	}
	
	/**
	 * 
	 * @param ipAddress
	 * @param portNumber
	 * @param paths
	 *            paths of the log files to upload
	 * @param zipPath
	 *            path of the zip file
	 */
	public void setLogFileUploadInfo(String ipAddress, int portNumber, String paths[], String zipPath) {
		this.logUploadIpAddress = ipAddress;
		this.logUploadPortNumber = portNumber;
		// The caller's array reference is kept, not copied, so later changes to its elements are
		// seen here.
		this.logFilePaths = paths;
		this.zipFilePath = zipPath;
		setJniLogFileUploadInfo();		
	}
	
	protected void finalize() throws Throwable
	{
		super.finalize();
	}

	native private void startJniCommunication();
	native private void setJniDeviceinfo();
	native private void closeSocket();
	
	// pass the upload info to the native side
 	native public void setJniLogFileUploadInfo();
 	// execute send data
 	native public void startUploadFile();
 	// stop while socket loop
 	native public void stopJniCommunication();
	
	/**
	 * Forwards the flag to the registered listener and does nothing when none is set.
	 */
	private void shouldEnableLogging(boolean isTrue){
		if(listener!=null)
			instance.listener.shouldEnableLogging(isTrue);
	}
	
	private void didUploadLogFile(boolean isTrue){
		if(listener!=null)
			instance.listener.didUploadLogFile(isTrue);
	}
	
	private void onRegisterAck(String msg){
		if(instance.listener != null)
			instance.listener.onRegisterAck(msg);
	}
	
	/**
	 * Callbacks that receive the results that LogSystem forwards.
	 */
	public static interface OnLogListener{
		public void shouldEnableLogging(boolean isTrue);
		public void didUploadLogFile(boolean isTrue);
		public void onRegisterAck(String msg);
	}	

}
