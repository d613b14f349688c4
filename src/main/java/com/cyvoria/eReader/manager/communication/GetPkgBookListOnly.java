/*
 * Fetches a user's package list and then the full book list page by page, and reports progress as
 * GET_PKG_BOOK_LIST_ONLY broadcasts. run() registers three receivers, queues the package request
 * on a single-thread executor, then blocks until that executor is shut down. Replies arrive as
 * broadcasts. A package success queues the first book-list page, and each CONTINUE queues the next
 * page. FINISH, errors, timeouts, pause or a "-1" result code end the run through processEvent,
 * which shuts the executor down. Package and book-list replies are acted on only when their ticket
 * was recorded in tickets. Result codes are checked without a ticket.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.collection.LongSparseArray;
import android.util.Log;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.log.LogSystemManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 書籍リスト更新(Package情報含む)
 */
public class GetPkgBookListOnly extends Request {
	private static final String TAG = GetPkgBookListOnly.class.getSimpleName();
	
    /**
     * Codes passed to dispatch to choose the next step: 1 starts the book list after packages, 2
     * fetches the next page, 3 finishes the run.
     */
    private static final int FIN_GET_MR_PACKAGE_LIST = 1;
    private static final int CON_GET_BOOK_LIST = 2;
    private static final int FIN_GET_BOOK_LIST = 3;
    
    /**
     * Page size sent with every book-list request, as text like the other request arguments.
     */
    private static final String MAX_RESULT = "500";
    /**
     * Result code that rResultCode treats as a failed session and turns into an ERROR event.
     */
    private static final String SESSION_KEY_FAIL = "-1";
    
    private String device;
    
    private String userId;
    private String sessionKey;
    private String lastUpdate;
    
    /**
     * Tickets of requests issued by this instance; the receivers only check that a key is present,
     * and the stored false is never read.
     */
    private LongSparseArray<Boolean> tickets;
    
    /**
     * These are static, so the page position and modified-time cursor are shared by every instance
     * of this class rather than kept per run.
     */
    private static int startIndex;
    private static String lastModifiedTime;
    
    /**
     * A single thread runs queued requests one at a time in submission order; shutting it down is
     * what lets run() return.
     */
    private ExecutorService taskExecutor;
    
    public GetPkgBookListOnly(String userId, String sessionKey) {
    	
    	this.userId = userId;
    	this.sessionKey = sessionKey;
    	
    	// 登録端末を取得する
		this.device = SyncDataLogic.getInstance().getLoginDeviceParam();
		    	
		tickets = new LongSparseArray<Boolean>();
		
		this.taskExecutor = Executors.newSingleThreadExecutor();
    }
    
    private void registerReceiver() {
        IntentFilter iGetMRPackageList = new IntentFilter(RequestType.GET_MR_PACKAGE_LIST.toString());
        CommunicationsManager.getInstance().registerReceiver(rGetMRPackageList, iGetMRPackageList);
        
        IntentFilter iGetBookList = new IntentFilter(RequestType.GET_BOOK_LIST.toString());
        CommunicationsManager.getInstance().registerReceiver(rGetBookList, iGetBookList);
        
		IntentFilter iResultCode = new IntentFilter(RequestType.REQUEST_RESULT_CODE.toString());
		CommunicationsManager.getInstance().registerReceiver(rResultCode, iResultCode);
    }
    
    private void unRegisterReceiver() {
        CommunicationsManager.getInstance().unRegisterReceiver(rGetMRPackageList);
        CommunicationsManager.getInstance().unRegisterReceiver(rGetBookList);
        CommunicationsManager.getInstance().unRegisterReceiver(rResultCode);
    }
    
    private void processEvent(RequestEvent.GetAllBookList event) {
        // Every event is broadcast first, with this request's ticket and an empty message. The
        // switch then registers receivers on START or shuts the executor down for each terminal
        // event.
        Intent intent = new Intent(RequestType.GET_PKG_BOOK_LIST_ONLY.toString());
        intent.putExtra("event", event);
        intent.putExtra("ticket", ticket);
        intent.putExtra("message", "");
        
        CommunicationsManager.getInstance().sendBroadcast(intent);
        
        switch (event) {
        case START:
        	registerReceiver();
            break;
            
        case SUCCEED:
        	taskExecutor.shutdownNow();
            break;
            
        case ERROR:
        	taskExecutor.shutdownNow();
            break;
            
        case TIMEOUT:
        	taskExecutor.shutdownNow();
            break;
        	
        case END:
        	taskExecutor.shutdownNow();
            break;
            
        case PAUSE:
        	taskExecutor.shutdownNow();
            break;
        
        default:
            break;
        }
    }
    
    private void dispatch(int finRequest) {
    	switch (finRequest) {
    	case FIN_GET_MR_PACKAGE_LIST:

            // Each step takes a fresh ticket from the clock and records it, so the reply broadcast
            // for this request passes the receivers' ticket check.
            long ticket = System.currentTimeMillis();
            tickets.put(ticket, false);
            
		    // Resets the paging cursor for a new list: the first request goes out with index 1 and
		    // modified time "-1". lastUpdate is read once here and reused for every later page.
		    lastModifiedTime = "-1";
		    startIndex = 1;
    	    lastUpdate = SyncDataLogic.getInstance().getLastBookListUpdateTime(userId);
    	    
            Request getBookList = Request.Create(ticket, RequestType.GET_BOOK_LIST, userId, sessionKey, SyncDataLogic.ListType.ALL.toString(),
            		SyncDataLogic.ALLRESULT.NOT.toString(),
            		String.valueOf(startIndex), MAX_RESULT, device, lastUpdate, lastModifiedTime);

            taskExecutor.execute(getBookList);
    		break;
    			
    	case CON_GET_BOOK_LIST:

            // Reuses the local declared in the first case, since all switch cases share one scope.
            ticket = System.currentTimeMillis();
            tickets.put(ticket, false);
            
            // Example: after the first page (index 1), a CONTINUE sends index 2, then 3, each with
            // page size 500 and the lastModifiedTime taken from the CONTINUE message.
            startIndex++;

    		Request getBookListCon = Request.Create(ticket, RequestType.GET_BOOK_LIST, userId, sessionKey, SyncDataLogic.ListType.ALL.toString(),
    				SyncDataLogic.ALLRESULT.NOT.toString(), String.valueOf(startIndex), MAX_RESULT, device, lastUpdate, lastModifiedTime);

    		taskExecutor.execute(getBookListCon);
    		break;
        	
    	case FIN_GET_BOOK_LIST:
    		dbgLog("UpdateBookList", "更新完成: userId:" + userId);
            // SUCCEED broadcasts to listeners and shuts the executor down, which releases the wait
            // in run().
            processEvent(RequestEvent.GetAllBookList.SUCCEED);
    		break;
    		
    	default:
    		break;
    	}
    }

    @Override
    public void run() {
        
    	dbgLog(TAG, "只更新package跟書單更新開始: userId:" + userId);
    	
        // START is broadcast before the receivers exist; processEvent then registers them so
        // replies to the requests queued below are caught.
        processEvent(RequestEvent.GetAllBookList.START);
        
		LogSystemManager logManager = LogSystemManager.getInst();
		// The server IP lookup is queued only when logging is kept. Its ticket is not recorded, so
		// no receiver here reacts to its replies.
		if(logManager.isKeepLog()){
	        long ticket = System.currentTimeMillis();
	        Request getServerIP = Request.Create(ticket, RequestType.GET_SERVER_IP);
	        taskExecutor.execute(getServerIP);
		}
        
        long ticket = System.currentTimeMillis();
        tickets.put(ticket, false);
        Request getPackageInfo = Request.Create(ticket, RequestType.GET_MR_PACKAGE_LIST, sessionKey, userId);
        taskExecutor.execute(getPackageInfo);
        
        try {
			// Blocks with no practical limit until some event calls shutdownNow and the running
			// task ends. An interrupt also ends the wait and is only logged.
			taskExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			LogUtil.i(TAG, "awaitTermination userId:" + userId);
		}
        
        // Receivers stay registered until here, so broadcasts that arrive during the wait are
        // still handled.
        unRegisterReceiver();
        
        LogUtil.i(TAG, "更新終了: userId:" + userId);
    }
    
    private BroadcastReceiver rGetMRPackageList = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.GetMRPackageList event
                = (RequestEvent.GetMRPackageList)intent.getExtras().getSerializable("event");
            
            long ticket = intent.getExtras().getLong("ticket");
            String message = intent.getExtras().getString("message");
            
            // Broadcasts from requests started elsewhere are ignored unless this instance recorded
            // their ticket.
            if (tickets.get(ticket) != null) {
                switch (event) {
                case START:
                    Log.v(TAG, "GetMRPackageList START");
                    break;
                    
                case END:
                    Log.v(TAG, "GetMRPackageList END");
                    break;
                    
                case SUCCEED:
                    Log.v(TAG, "GetMRPackageList SUCCEED");
                    dispatch(FIN_GET_MR_PACKAGE_LIST);
                    break;
                    
                case ERROR:
                    Log.v(TAG, "GetMRPackageList ERROR: " + message);
                    // ERROR and END each call shutdownNow; the second call has no further effect
                    // on an executor that is already shut down.
                    processEvent(RequestEvent.GetAllBookList.ERROR);
                    processEvent(RequestEvent.GetAllBookList.END);
                    break;
                    
                case TIMEOUT:
                    Log.v(TAG, "GetMRPackageList TIMEOUT");
                    processEvent(RequestEvent.GetAllBookList.TIMEOUT);
                    processEvent(RequestEvent.GetAllBookList.END);
                    break;
                    
                case PAUSE:
                    Log.v(TAG, "GetMRPackageList PAUSE");
                    // PAUSE ends the run without an END broadcast, unlike ERROR and TIMEOUT.
                    processEvent(RequestEvent.GetAllBookList.PAUSE);
                    break;
                    
                default:
                    Log.v(TAG, "GetMRPackageList default");
                    break;
                }
            }
        }
    };
    
    private BroadcastReceiver rGetBookList = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.GetBookList event = (RequestEvent.GetBookList)intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");

            if (tickets.get(ticket) != null) {
                switch (event) {
                case START:
                    Log.v(TAG, "GetBookList START");
                    break;
                    
                case END:
                    Log.v(TAG, "GetBookList END");
                    break;
                    
                case ERROR:
                    Log.v(TAG, "GetBookList ERROR");
                    processEvent(RequestEvent.GetAllBookList.ERROR);
                    processEvent(RequestEvent.GetAllBookList.END);
                    break;
                    
                case TIMEOUT:
                    Log.v(TAG, "GetBookList TIMEOUT");
                    processEvent(RequestEvent.GetAllBookList.TIMEOUT);
                    processEvent(RequestEvent.GetAllBookList.END);
                    break;
                    
                case PAUSE:
                    Log.v(TAG, "GetBookList PAUSE");
                    processEvent(RequestEvent.GetAllBookList.PAUSE);
                    break;
                    
                case CONTINUE:
                    // The CONTINUE message carries the modified-time cursor that the next page
                    // request sends back.
                    lastModifiedTime = intent.getExtras().getString("message");
                    Log.v(TAG, "GetBookList FINISH");
                    dispatch(CON_GET_BOOK_LIST);
                    break;
                    
                case FINISH:
                    Log.v(TAG, "GetBookList FINISH");
                    dispatch(FIN_GET_BOOK_LIST);
                    break;
                    
                default:
                	break;
                }
            }
        }
    };
    
	private BroadcastReceiver rResultCode = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String requestType = intent.getExtras().getString("request type");
			String resultCode  = intent.getExtras().getString("result code");
			long   ticket      = intent.getExtras().getLong  ("ticket");

			SystemManager.dbgLog(TAG, "onReceive"
					+ " REQUEST_TYPE:" + requestType
					+ ",RESULT_CODE:" + resultCode
					+ ",TICKET:" + ticket);

			// This check looks at neither the ticket nor the request type, so a "-1" from any
			// request ends this run with ERROR. No END event is broadcast here.
			if(SESSION_KEY_FAIL.equals(resultCode)){
				processEvent(RequestEvent.GetAllBookList.ERROR);
			}
		}
	};
}
