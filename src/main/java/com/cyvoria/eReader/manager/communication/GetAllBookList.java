/*
 * Runs one full sync for a user as a chain of server requests: app version, reader package list,
 * the paged book list, recommended articles, recommended books, subscriptions when logged in, and
 * then recommended keywords. Each step is queued on a private single-thread executor, and its
 * result comes back as a broadcast. The receiver for that request type checks the ticket against
 * the ones this instance issued, then calls dispatch, which queues the next step. run blocks until
 * processEvent shuts the executor down on END, ERROR, TIMEOUT or PAUSE, and then it unregisters
 * every receiver.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.collection.LongSparseArray;

import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.log.LogSystemManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A Request whose run drives the whole sync on the caller's thread. It also broadcasts each stage
 * of its progress under GET_ALL_BOOK_LIST with the ticket it inherits, so that other code can
 * follow the sync.
 */
public class GetAllBookList
    extends Request
{
    /** 日志标记 */
    private static final String TAG = GetAllBookList.class.getSimpleName();

    /**
     * User whose data is synced. It is passed to most sub-requests and is the key for the app
     * update status and for the stored last book list update time.
     */
    private String              userId;

    /**
     * Session key passed to every sub-request that takes one. It is set once in the constructor
     * and never changed.
     */
    private String              sessionKey;

    /** 发出请求队列 */
    private LongSparseArray<Boolean>      tickets;

    /**
     * Login device parameter, read once in the constructor. It is sent with the book list,
     * recommended article, recommended book and keyword requests.
     */
    private String              device;

    /** 请求的内容是AppVersion的返回结果*/
    private static final int FIN_GET_APP_VERSION            = 0;

    /** 请求的内容是MRPackageList的返回结果*/
    private static final int FIN_GET_MR_PACKAGE_LIST        = 1;

    /** 请求的内容是BookList的后续结果*/
    private static final int CON_GET_BOOK_LIST              = 2;

    /** 请求的内容是BookList的返回结果*/
    private static final int FIN_GET_BOOK_LIST              = 3;

    /** 请求的内容是RecommendedArticle的返回结果*/
    private static final int FIN_GET_RECOMMEND_ARTICLE      = 4;

    /** 请求的内容是GET_RECOMMEND_BOOK的返回结果*/
    private static final int FIN_GET_RECOMMEND_BOOK         = 5;

    /** 请求的内容是Subscription的返回结果*/
    private static final int FIN_GET_SUBSCRIPTION           = 6;

    /** 请求的内容是RecommendedKeyword的返回结果*/
    private static final int FIN_GET_RECOMMEND_KEYWORD      = 7;

    /** 请求的内容是GetWebArticle的返回结果 */
    private static final int FIN_GET_WEB_ARTICLE            = 8;

	/**
	 * Held per instance, so updates running at once keep separate paging state. It starts as
	 * "-1" for a fresh listing and is then replaced with the
	 * "message" value of each CONTINUE result.
	 */
	private String		lastModifiedTime;
	
	/**
	 * One-based page counter, also held per instance. It resets to 1 on each new listing and
	 * increases by 1 for every CONTINUE. For example, a third page is requested with startIndex 3.
	 */
	private int			startIndex;

    /**
     * Maximum results per book list page. It is sent unchanged with the first request of a listing
     * and with every CONTINUE request.
     */
    private static final String MAX_RESULT = "1000";

    /**
     * Result code that rResultCode treats as a failed session. Any REQUEST_RESULT_CODE broadcast
     * that carries it reports ERROR for this sync.
     */
    private static final String SESSION_KEY_FAIL = "-1";

    /**
     * One worker thread that runs the sub-requests one at a time, in the order they are queued.
     * Shutting it down is what releases run from awaitTermination, so each instance owns its own
     * executor, and the executor cannot be reused after the first sync ends.
     */
    private ExecutorService taskExecutor;

    /**
     * Last book list update time for this user. It is read when a listing starts and sent
     * unchanged with each page of that listing.
     */
    private String lastUpdate;

    /**
     * Only stores the inputs and prepares per-instance state. No receiver is registered and no
     * request is sent until run is called.
     */
    public GetAllBookList(String userId, String sessionKey)
    {
        this.userId = userId;
        this.sessionKey = sessionKey;
        // The device parameter is read here once, so every request of this sync sends the same
        // value.
        this.device = SyncDataLogic.getInstance().getLoginDeviceParam();
        // Keys are the sub-request tickets. Receivers only test whether a key is present; every
        // value stored is false.
        this.tickets = new LongSparseArray<Boolean>();
        this.taskExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Subscribes each stage receiver to the action named after its request type, and rResultCode
     * to the shared result-code action. processEvent(START) calls this before run queues the first
     * request, so the first result cannot arrive before its receiver is listening.
     */
    private void registerReceiver()
    {
        // 获取应用版本
        // REQUEST_TYPE
        IntentFilter iGetAppVersion = new IntentFilter(RequestType.GET_APP_VERSION
                .toString());
        CommunicationsManager.getInstance().registerReceiver(this.rGetAppVersion,
                iGetAppVersion);
        // 获取web文章
        // REQUEST_TYPE
        IntentFilter iGetWebArticle = new IntentFilter(RequestType.GET_WEB_ARTICLE
                .toString());
        CommunicationsManager.getInstance().registerReceiver(this.rGetWebArticle,
                iGetWebArticle);
        // 获取阅读器应用列表
        // REQUEST_TYPE
        IntentFilter iGetMRPackageList = new IntentFilter(
                RequestType.GET_MR_PACKAGE_LIST.toString());
        CommunicationsManager.getInstance().registerReceiver(
                this.rGetMRPackageList, iGetMRPackageList);
        // 获取书籍列表
        // REQUEST_TYPE
        IntentFilter iGetBookList = new IntentFilter(RequestType.GET_BOOK_LIST
                .toString());
        CommunicationsManager.getInstance().registerReceiver(this.rGetBookList,
                iGetBookList);
        // 获取推荐文章信息
        // REQUEST_TYPE
        IntentFilter iGetRecommendArticle = new IntentFilter(
                RequestType.GET_RECOMMEND_ARTICLE.toString());
        CommunicationsManager.getInstance().registerReceiver(
                this.rGetRecommendArticle, iGetRecommendArticle);
        // 获取推荐书籍信息
        // REQUEST_TYPE
        IntentFilter iGetRecommendBook = new IntentFilter(RequestType.GET_RECOMMEND_BOOK
                .toString());
        CommunicationsManager.getInstance().registerReceiver(this.rGetRecommendBook,
                iGetRecommendBook);
        // 获取书籍更新情报
        // REQUEST_TYPE
        IntentFilter iGetSubscription = new IntentFilter(RequestType.GET_SUBSCRIPTION
                .toString());
        CommunicationsManager.getInstance().registerReceiver(this.rGetSubscription,
                iGetSubscription);
        // 首页情报-获取推荐关键字
        // REQUEST_TYPE
        IntentFilter iGetRecommendKeyword = new IntentFilter(
                RequestType.GET_RECOMMEND_KEYWORD.toString());
        CommunicationsManager.getInstance().registerReceiver(
                this.rGetRecommendKeyword, iGetRecommendKeyword);
        // 返回码
        // REQUEST_TYPE
        IntentFilter iResultCode = new IntentFilter(RequestType.REQUEST_RESULT_CODE
                .toString());
        // Result codes for all request types come on this one action. rResultCode does not filter
        // them by ticket.
        CommunicationsManager.getInstance().registerReceiver(this.rResultCode,
                iResultCode);
    }

    /**
     * Removes the same nine receivers that registerReceiver added. run calls this once, after the
     * executor has terminated or the wait was interrupted.
     */
    private void unRegisterReceiver()
    {
        CommunicationsManager.getInstance().unRegisterReceiver(this.rGetAppVersion);
        CommunicationsManager.getInstance().unRegisterReceiver(this.rGetWebArticle);
        CommunicationsManager.getInstance().unRegisterReceiver(this.rGetMRPackageList);
        CommunicationsManager.getInstance().unRegisterReceiver(this.rGetBookList);
        CommunicationsManager.getInstance().unRegisterReceiver(
                this.rGetRecommendArticle);
        CommunicationsManager.getInstance().unRegisterReceiver(this.rGetRecommendBook);
        CommunicationsManager.getInstance().unRegisterReceiver(this.rGetSubscription);
        CommunicationsManager.getInstance().unRegisterReceiver(
                this.rGetRecommendKeyword);
        CommunicationsManager.getInstance().unRegisterReceiver(this.rResultCode);
    }

    /**
     * Reports one stage of the whole sync and applies its side effects. The broadcast goes out
     * first and carries the inherited ticket and an empty message. The switch then updates the
     * user's app update status. For every event except START and SUCCEED it shuts down the
     * executor, which ends the wait in run.
     */
    private void processEvent(RequestEvent.GetAllBookList event)
    {
        Intent intent = new Intent(RequestType.GET_ALL_BOOK_LIST.toString());
        intent.putExtra("event", event);
        // This is the inherited ticket of this request, not one of the sub-request tickets kept in
        // tickets.
        intent.putExtra("ticket", this.ticket);
        intent.putExtra("message", "");
        CommunicationsManager.getInstance().sendBroadcast(intent);

        // The switch runs after the broadcast, so listeners hear about an event before the
        // executor is shut down.
        switch (event)
        {
            case START:
            {
                // START marks the update as running and registers the receivers. run calls this
                // before it queues any request.
                SyncDataLogic.getInstance().setAPPUpdateStatus(this.userId,
                        SyncDataLogic.AppUpdateState.APP_UPDATEING);
                this.registerReceiver();
                break;
            }
            case SUCCEED:
            {
                // dispatch sends SUCCEED as soon as the keyword request is queued, so the status
                // turns to success before the keyword result arrives. A later keyword ERROR or
                // TIMEOUT overwrites it with failure or timeout.
                SyncDataLogic.getInstance().setAPPUpdateStatus(this.userId,
                        SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS);
                // Passes this request's own ticket to SyncDataLogic to mark the book list update
                // as finished for the user.
                SyncDataLogic.getInstance().updateBookListFinished(this.userId,
                        this.ticket);
                break;
            }
            case ERROR:
            {
                SyncDataLogic.getInstance().setAPPUpdateStatus(this.userId,
                        SyncDataLogic.AppUpdateState.APP_UPDATE_FAIL);
                // shutdownNow discards queued requests and interrupts the one that is running.
                // Once that request returns, awaitTermination in run returns too.
                this.taskExecutor.shutdownNow();
                break;
            }
            case TIMEOUT:
            {
                SyncDataLogic.getInstance().setAPPUpdateStatus(this.userId,
                        SyncDataLogic.AppUpdateState.APP_UPDATE_TIMEOUT);
                this.taskExecutor.shutdownNow();
                break;
            }
            case END:
            {
                // END is the normal finish after the keyword step, and it also follows each ERROR
                // and TIMEOUT sent by the receivers. Calling shutdownNow again on an executor that
                // is already shut down has no further effect.
                this.taskExecutor.shutdownNow();
                break;
            }
            case PAUSE:
            {
                // PAUSE stops the sync in the same way, but no status is set and no END follows,
                // so the status stays at updating.
                this.taskExecutor.shutdownNow();
                break;
            }

        }
    }

    /**
     * Blocks until the chain ends. It reports START, queues the first request and then waits on
     * the executor. Every later step is queued from the receivers through dispatch.
     */
    @Override
    public void run()
    {
        dbgLog(TAG, "更新開始: userId:" + this.userId);
        this.processEvent(RequestEvent.GetAllBookList.START);
        // When log keeping is on, a server IP request is queued first. Its ticket is never added
        // to tickets and none of these receivers listens for its type, so its result does not move
        // the chain forward.
        if (LogSystemManager.getInst().isKeepLog())
        {
            // 获取服务器IP
            long ticket = System.currentTimeMillis();
            Request getServerIP = Request.Create(ticket,
                    RequestType.GET_SERVER_IP);
            this.taskExecutor.execute(getServerIP);
        }
        // 获取APP版本號
        long ticket = System.currentTimeMillis();
        // A ticket is the current time in milliseconds. Recording it here is what lets
        // rGetAppVersion accept the matching result.
        this.tickets.put(ticket, false);
        Request getAppVersion = Request.Create(ticket,
                RequestType.GET_APP_VERSION, this.userId, "Android");
        // The executor runs requests in queue order on one thread, so the server IP request, when
        // queued, runs before this one.
        this.taskExecutor.execute(getAppVersion);
        try
        {
            // A wait of Long.MAX_VALUE milliseconds has no practical limit. Only a shutdownNow
            // from processEvent, or an interrupt of this thread, lets run continue.
            this.taskExecutor.awaitTermination(Long.MAX_VALUE,
                    TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            // An interrupt is only logged, and run still unregisters the receivers below.
            LogUtil.i(TAG, "awaitTermination userId:" + this.userId);
        }
        // Once the receivers are unregistered, result broadcasts that arrive late are no longer
        // handled by this instance.
        this.unRegisterReceiver();
        LogUtil.i(TAG, "更新結束: userId:" + this.userId);
    }

    /**
     * One step of the chain: given the stage that just finished, it queues the request for the
     * next stage under a new ticket. The order is app version, package list, book list pages,
     * recommended articles, recommended books, subscription and keywords. Values with no case,
     * such as FIN_GET_WEB_ARTICLE, fall to default and do nothing. A step that queues a request
     * must run while the executor is still open, because execute on a shut-down ExecutorService
     * throws RejectedExecutionException.
     */
    private void dispatch(int finRequest)
    {
        switch (finRequest)
        {
            case FIN_GET_APP_VERSION:
            {
                // 更新MR包信息
                long ticket = System.currentTimeMillis();
                // Each step records its ticket before it queues the request, so the receiver
                // accepts the result even if it arrives at once.
                this.tickets.put(ticket, false);
                // The package list request takes the session key before the user id. The book list
                // request takes them in the opposite order.
                Request getPackageInfo = Request.Create(ticket,
                        RequestType.GET_MR_PACKAGE_LIST, sessionKey, userId);
                this.taskExecutor.execute(getPackageInfo);
                break;
            }
            case FIN_GET_MR_PACKAGE_LIST:
            {
                // 更新书本列表
                long ticket = System.currentTimeMillis();
                this.tickets.put(ticket, false);
				// Paging state is reset here, at the start of each listing.
				this.lastModifiedTime = "-1";
				this.startIndex = 1;
                // Read once per listing and reused for every CONTINUE page, while lastModifiedTime
                // changes with each page.
                this.lastUpdate = SyncDataLogic.getInstance()
                        .getLastBookListUpdateTime(this.userId);
                // First page of the listing. If the server answers CONTINUE twice and then FINISH,
                // three book list requests go out, with startIndex 1, 2 and 3, each asking for at
                // most MAX_RESULT entries.
                Request getBookList = Request.Create(ticket,
                        RequestType.GET_BOOK_LIST, this.userId, this.sessionKey,
                        SyncDataLogic.ListType.ALL.toString(),
                        SyncDataLogic.ALLRESULT.NOT.toString(),
                        String.valueOf(this.startIndex),
                        MAX_RESULT, this.device, this.lastUpdate,
                        this.lastModifiedTime);
                this.taskExecutor.execute(getBookList);
                break;
            }
            case CON_GET_BOOK_LIST:
            {
                // 更新书本列表
                long ticket = System.currentTimeMillis();
                this.tickets.put(ticket, false);
                // startIndex is raised before the request is built. rGetBookList has already
                // replaced lastModifiedTime with the CONTINUE message, so each page sends the
                // marker returned by the previous page.
                this.startIndex++;
                Request getBookListCon = Request.Create(ticket,
                        RequestType.GET_BOOK_LIST, this.userId, this.sessionKey,
                        SyncDataLogic.ListType.ALL.toString(),
                        SyncDataLogic.ALLRESULT.NOT.toString(),
                        String.valueOf(this.startIndex),
                        MAX_RESULT, this.device, this.lastUpdate,
                        this.lastModifiedTime);
                this.taskExecutor.execute(getBookListCon);
                break;
            }
            case FIN_GET_BOOK_LIST:
            {
                // 获取推荐文章信息
                String vipCategory = UserPreferencesManager.getInstance()
                        .getVipArticleLastSelectedTypeId();
                long ticket = System.currentTimeMillis();
                this.tickets.put(ticket, false);
                // Sends the arguments 0, 30 and true, plus the VIP article type the user last
                // selected, which is read from preferences at this moment.
                Request getRecommendArticle = Request.Create(ticket,
                        RequestType.GET_RECOMMEND_ARTICLE, this.sessionKey,
                        this.device, this.userId, 0, 30, true, vipCategory);
                this.taskExecutor.execute(getRecommendArticle);
                break;
            }
            case FIN_GET_RECOMMEND_ARTICLE:
            {
                // 获取推荐书籍信息
                long ticket = System.currentTimeMillis();
                this.tickets.put(ticket, false);
                // Arguments are device, user id and session key, in that order.
                Request getRecommendBook = Request
                        .Create(ticket, RequestType.GET_RECOMMEND_BOOK,
                                this.device, this.userId, this.sessionKey);
                this.taskExecutor.execute(getRecommendBook);
                break;
            }
            case FIN_GET_RECOMMEND_BOOK:
            {

                // 获取书籍更新情报
                if (!PersonalLogic.getInstance().isLogin())
                {
                    // Without a login the subscription request is skipped. The chain goes straight
                    // to the keyword step by calling dispatch again with FIN_GET_SUBSCRIPTION.
                    this.dispatch(FIN_GET_SUBSCRIPTION);
                    break;
                }
                long ticket = System.currentTimeMillis();
                this.tickets.put(ticket, false);
                Request getSubscription = Request.Create(ticket,
                        RequestType.GET_SUBSCRIPTION, this.sessionKey, this.userId);
                this.taskExecutor.execute(getSubscription);
                break;
            }
            case FIN_GET_SUBSCRIPTION:
            {
                // 首页信息-获取推荐关键字
                long ticket = System.currentTimeMillis();
                this.tickets.put(ticket, false);
                Request getKeyword = Request.Create(ticket,
                        RequestType.GET_RECOMMEND_KEYWORD, this.device, "10",
                        this.userId);
                this.taskExecutor.execute(getKeyword);
                this.dbgLog("UpdateBookList", "更新成功: userId:" + this.userId);
                // The executor stays open after SUCCEED so that the keyword request can still run.
                // Only the keyword END, through FIN_GET_RECOMMEND_KEYWORD, shuts it down on the
                // normal path.
                this.processEvent(RequestEvent.GetAllBookList.SUCCEED);
                break;
            }
            case FIN_GET_RECOMMEND_KEYWORD:
            {
                this.dbgLog("UpdateBookList", "更新完成: userId:" + this.userId);
                // Normal completion: processEvent shuts the executor down, and run goes on to
                // unregister the receivers.
                this.processEvent(RequestEvent.GetAllBookList.END);
                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Handles app version results. Like the other stage receivers, it reads the event and ticket
     * extras and ignores any broadcast whose ticket this instance did not issue, so results of the
     * same type from other requests are ignored.
     */
    private BroadcastReceiver rGetAppVersion = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            // The cast and getExtras assume the broadcast carries an event of this enum type under
            // "event".
            RequestEvent.GetAppVersion event = (RequestEvent.GetAppVersion) intent
                    .getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            // LongSparseArray.get returns null for a key it does not hold, so this is the
            // membership test on tickets.
            if (GetAllBookList.this.tickets.get(ticket) != null)
            {
                switch (event)
                {
                    case START:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetAppVersion START");
                        break;
                    }
                    case END:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetAppVersion END");
                        break;
                    }
                    case SUCCEED:
                    {
                        // Only SUCCEED moves the chain on. START and END are just logged.
                        GetAllBookList.this.dispatch(FIN_GET_APP_VERSION);
                        GetAllBookList.this.dbgLog(TAG, "GetAppVersion SUCCEED");
                        break;
                    }
                    case ERROR:
                    {

                        GetAllBookList.this.dbgLog(TAG, "GetAppVersion ERROR");
                        // ERROR is followed by END so that listeners also see the sync finish.
                        // Both calls shut down the executor.
                        GetAllBookList.this
                                .processEvent(RequestEvent.GetAllBookList.ERROR);
                        GetAllBookList.this.processEvent(RequestEvent.GetAllBookList.END);
                        break;
                    }
                    case TIMEOUT:
                    {

                        GetAllBookList.this.dbgLog(TAG, "GetAppVersion TIMEOUT");
                        GetAllBookList.this
                                .processEvent(RequestEvent.GetAllBookList.TIMEOUT);
                        GetAllBookList.this.processEvent(RequestEvent.GetAllBookList.END);
                        break;
                    }
                    case PAUSE:
                    {

                        // 暫停的場合
                        GetAllBookList.this.dbgLog(TAG, "GetAppVersion PAUSE");
                        // PAUSE stops the sync without an END broadcast.
                        GetAllBookList.this
                                .processEvent(RequestEvent.GetAllBookList.PAUSE);
                        break;
                    }
                }
            }
        }

    };

    /**
     * Web article results are only logged and forwarded. SUCCEED and ERROR both call dispatch with
     * FIN_GET_WEB_ARTICLE, which has no case there. TIMEOUT and PAUSE do not stop the sync.
     */
    private BroadcastReceiver rGetWebArticle = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            RequestEvent.GetWebArticles event = (RequestEvent.GetWebArticles) intent
                    .getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (GetAllBookList.this.tickets.get(ticket) != null)
            {
                switch (event)
                {
                    case START:
                        GetAllBookList.this.dbgLog(TAG, "rGetWebArticle START");
                        break;
                    case END:
                        GetAllBookList.this.dbgLog(TAG, "rGetWebArticle END");
                        break;
                    case SUCCEED:
                        GetAllBookList.this.dbgLog(TAG, "rGetWebArticle SUCCEED");
                        GetAllBookList.this.dispatch(FIN_GET_WEB_ARTICLE);
                        break;
                    case ERROR:
                        GetAllBookList.this.dbgLog(TAG, "rGetWebArticle ERROR");
                        GetAllBookList.this.dispatch(FIN_GET_WEB_ARTICLE);
                        break;
                    case TIMEOUT:
                        GetAllBookList.this.dbgLog(TAG, "rGetWebArticle TIMEOUT");
                        break;
                    case PAUSE:
                        GetAllBookList.this.dbgLog(TAG, "rGetWebArticle PAUSE");
                        break;
                }
            }
        }
    };

    /**
     * Package list results. SUCCEED starts the book listing, and ERROR, TIMEOUT and PAUSE end the
     * sync as in rGetAppVersion. The message extra is read only to log it with ERROR.
     */
    private BroadcastReceiver rGetMRPackageList = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            RequestEvent.GetMRPackageList event = (RequestEvent.GetMRPackageList) intent
                    .getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            String error = intent.getExtras().getString("message");
            if (GetAllBookList.this.tickets.get(ticket) != null)
            {
                switch (event)
                {
                    case START:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetMRPackageList START");
                        break;
                    }
                    case END:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetMRPackageList END");
                        break;
                    }
                    case SUCCEED:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetMRPackageList SUCCEED");
                        GetAllBookList.this.dispatch(FIN_GET_MR_PACKAGE_LIST);
                        break;
                    }
                    case ERROR:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetMRPackageList ERROR: "
                                + error);
                        GetAllBookList.this
                                .processEvent(RequestEvent.GetAllBookList.ERROR);
                        // 在processEvent中发送错误end
                        GetAllBookList.this.processEvent(RequestEvent.GetAllBookList.END);
                        break;
                    }
                    case TIMEOUT:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetMRPackageList TIMEOUT");
                        GetAllBookList.this
                                .processEvent(RequestEvent.GetAllBookList.TIMEOUT);
                        GetAllBookList.this.processEvent(RequestEvent.GetAllBookList.END);
                        break;
                    }
                    case PAUSE:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetMRPackageList PAUSE");
                        GetAllBookList.this
                                .processEvent(RequestEvent.GetAllBookList.PAUSE);
                        break;
                    }
                    default:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetMRPackageList default");
                        break;
                    }
                }
            }
        }
    };

    /**
     * Book list results drive the paging loop. CONTINUE asks for the next page and FINISH moves on
     * to recommended articles. Failure events end the sync, and events with no case fall to
     * default and are ignored.
     */
    private BroadcastReceiver rGetBookList = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            RequestEvent.GetBookList event = (RequestEvent.GetBookList) intent
                    .getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (GetAllBookList.this.tickets.get(ticket) != null)
            {
                switch (event)
                {
                    case START:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetBookList START");
                        break;
                    }
                    case END:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetBookList END");
                        break;
                    }
                    case ERROR:
                    {
                        // 发送error返回处理
                        GetAllBookList.this.dbgLog(TAG, "GetBookList ERROR");
                        GetAllBookList.this
                                .processEvent(RequestEvent.GetAllBookList.ERROR);
                        // 在processEvent中发送错误end
                        GetAllBookList.this.processEvent(RequestEvent.GetAllBookList.END);
                        break;
                    }
                    case TIMEOUT:
                    {
                        // 发送timeout返回处理
                        GetAllBookList.this.dbgLog(TAG, "GetBookList TIMEOUT");
                        GetAllBookList.this
                                .processEvent(RequestEvent.GetAllBookList.TIMEOUT);
                        GetAllBookList.this.processEvent(RequestEvent.GetAllBookList.END);
                        break;
                    }
                    case PAUSE:
                    {
                        // 发送暂停返回处理
                        GetAllBookList.this.dbgLog(TAG, "GetBookList PAUSE");
                        GetAllBookList.this
                                .processEvent(RequestEvent.GetAllBookList.PAUSE);
                        break;
                    }
                    case FINISH:
                    {
                        // 全部内容已经取完
                        GetAllBookList.this.dbgLog(TAG, "GetBookList FINISH");
                        // FINISH means there are no more pages. The paging fields keep their last
                        // values until the next listing resets them.
                        GetAllBookList.this.dispatch(FIN_GET_BOOK_LIST);
                        break;
                    }
                    case CONTINUE:
                    {
                        // 内容取不完，需要继续取
                        lastModifiedTime = intent.getExtras().getString("message");
                        GetAllBookList.this.dbgLog(TAG, "GetBookList FINISH");
                        // lastModifiedTime must be stored from the message before this call,
                        // because CON_GET_BOOK_LIST builds the next request from it. The field is
                        // written here and read in dispatch on the same call.
                        GetAllBookList.this.dispatch(CON_GET_BOOK_LIST);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Recommended article results. SUCCEED queues the recommended book request, and ERROR, TIMEOUT
     * and PAUSE end the sync.
     */
    private BroadcastReceiver rGetRecommendArticle = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            RequestEvent.GetRecommendArticle event = (RequestEvent.GetRecommendArticle) intent
                    .getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (GetAllBookList.this.tickets.get(ticket) != null)
            {
                switch (event)
                {
                    case START:
                    {
                        GetAllBookList.this.dbgLog(TAG, "rGetRecommendArticle START");
                        break;
                    }
                    case END:
                    {
                        GetAllBookList.this.dbgLog(TAG, "rGetRecommendArticle END");
                        break;
                    }
                    case SUCCEED:
                        GetAllBookList.this
                                .dbgLog(TAG, "rGetRecommendArticle SUCCEED");
                        GetAllBookList.this.dispatch(FIN_GET_RECOMMEND_ARTICLE);
                        break;
                    case ERROR:
                    {
                        GetAllBookList.this.dbgLog(TAG, "rGetRecommendArticle ERROR");
                        GetAllBookList.this
                                .processEvent(RequestEvent.GetAllBookList.ERROR);
                        // 在processEvent中发送错误end
                        GetAllBookList.this.processEvent(RequestEvent.GetAllBookList.END);
                        break;
                    }
                    case TIMEOUT:
                    {
                        GetAllBookList.this.dbgLog(TAG, "rGetRecommendArticle TIMEOUT");
                        GetAllBookList.this
                                .processEvent(RequestEvent.GetAllBookList.TIMEOUT);
                        GetAllBookList.this.processEvent(RequestEvent.GetAllBookList.END);
                        break;
                    }
                    case PAUSE:
                    {
                        GetAllBookList.this.dbgLog(TAG, "rGetRecommendArticle PAUSE");
                        GetAllBookList.this
                                .processEvent(RequestEvent.GetAllBookList.PAUSE);
                        break;
                    }
                    default:
                    {
                        GetAllBookList.this.dbgLog(TAG, "rGetRecommendArticle default");
                        break;
                    }
                }
            }

        }
    };

    /**
     * Recommended book results. SUCCEED leads to the subscription step, or straight to the keyword
     * step when the user is not logged in.
     */
    private BroadcastReceiver rGetRecommendBook = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            RequestEvent.GetRecommendBook event = (RequestEvent.GetRecommendBook) intent
                    .getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (GetAllBookList.this.tickets.get(ticket) != null)
            {
                switch (event)
                {
                    case START:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetRecommendBook START");
                        break;
                    }
                    case END:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetRecommendBook END");
                        break;
                    }
                    case SUCCEED:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetRecommendBook SUCCEED");
                        GetAllBookList.this.dispatch(FIN_GET_RECOMMEND_BOOK);
                        break;
                    }
                    case ERROR:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetRecommendBook ERROR");
                        GetAllBookList.this
                                .processEvent(RequestEvent.GetAllBookList.ERROR);
                        // 在processEvent中发送错误end
                        GetAllBookList.this.processEvent(RequestEvent.GetAllBookList.END);
                        break;
                    }
                    case TIMEOUT:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetRecommendBook TIMEOUT");
                        GetAllBookList.this
                                .processEvent(RequestEvent.GetAllBookList.TIMEOUT);
                        GetAllBookList.this.processEvent(RequestEvent.GetAllBookList.END);
                        break;
                    }
                    case PAUSE:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetRecommendBook PAUSE");
                        GetAllBookList.this
                                .processEvent(RequestEvent.GetAllBookList.PAUSE);
                        break;
                    }
                    default:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetRecommendBook default");
                        break;
                    }
                }
            }
        }
    };

    /**
     * Reached only for logged-in users. SUCCEED queues the keyword request and reports SUCCEED for
     * the whole sync. There is no default case, so an event with no case does nothing.
     */
    private BroadcastReceiver rGetSubscription = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            RequestEvent.GetSubscription event = (RequestEvent.GetSubscription) intent
                    .getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (GetAllBookList.this.tickets.get(ticket) != null)
            {
                switch (event)
                {
                    case START:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetSubscription START");
                        break;
                    }
                    case END:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetSubscription END");
                        break;
                    }
                    case SUCCEED:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetSubscription SUCCEED");
                        GetAllBookList.this.dispatch(FIN_GET_SUBSCRIPTION);
                        break;
                    }
                    case ERROR:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetSubscription ERROR");
                        GetAllBookList.this
                                .processEvent(RequestEvent.GetAllBookList.ERROR);
                        // 在processEvent中发送错误end
                        GetAllBookList.this.processEvent(RequestEvent.GetAllBookList.END);
                        break;
                    }
                    case TIMEOUT:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetSubscription TIMEOUT");
                        GetAllBookList.this
                                .processEvent(RequestEvent.GetAllBookList.TIMEOUT);
                        GetAllBookList.this.processEvent(RequestEvent.GetAllBookList.END);
                        break;
                    }
                    case PAUSE:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetSubscription PAUSE");
                        GetAllBookList.this
                                .processEvent(RequestEvent.GetAllBookList.PAUSE);
                        break;
                    }
                }
            }
        }
    };

    /**
     * Last step. Here END, not SUCCEED, finishes the chain, so the sync completes only when the
     * keyword request has ended.
     */
    private BroadcastReceiver rGetRecommendKeyword = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            RequestEvent.GetRecommendKeyword event = (RequestEvent.GetRecommendKeyword) intent
                    .getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (GetAllBookList.this.tickets.get(ticket) != null)
            {
                switch (event)
                {
                    case START:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetRecommendKeyword START");
                        break;
                    }
                    case END:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetRecommendKeyword END");
                        // This dispatch calls processEvent(END), which shuts down the executor.
                        GetAllBookList.this.dispatch(FIN_GET_RECOMMEND_KEYWORD);
                        break;
                    }
                    case SUCCEED:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetRecommendKeyword SUCCEED");
                        break;
                    }
                    case ERROR:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetRecommendKeyword ERROR");
                        // A failure here comes after the whole sync was already reported as
                        // SUCCEED, so the status ends up as failed.
                        GetAllBookList.this
                                .processEvent(RequestEvent.GetAllBookList.ERROR);
                        // 在processEvent中发送错误end
                        GetAllBookList.this.processEvent(RequestEvent.GetAllBookList.END);
                        break;
                    }
                    case TIMEOUT:
                    {
                        GetAllBookList.this.dbgLog(TAG,
                                "GetRecommendKeyword TIMEOUT");
                        // Like ERROR, this overwrites the success status set earlier, in this case
                        // with timeout.
                        GetAllBookList.this
                                .processEvent(RequestEvent.GetAllBookList.TIMEOUT);
                        GetAllBookList.this.processEvent(RequestEvent.GetAllBookList.END);
                        break;
                    }
                    case PAUSE:
                    {
                        GetAllBookList.this.dbgLog(TAG, "GetRecommendKeyword PAUSE");
                        GetAllBookList.this
                                .processEvent(RequestEvent.GetAllBookList.PAUSE);
                        break;
                    }
                }
            }
        }
    };

    /**
     * Watches the result codes of every request type. It does not check the ticket against
     * tickets, so a session failure code from any request reports ERROR for this sync. ERROR shuts
     * the executor down, but no END follows, unlike on the stage receivers' error paths.
     */
    private BroadcastReceiver rResultCode = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Extras are read under "request type", "result code" and "ticket". Only the result
            // code decides anything; the other two are just logged.
            final String REQUEST_TYPE = intent.getExtras().getString("request type");
            final String RESULT_CODE = intent.getExtras().getString("result code");
            final long TICKET = intent.getExtras().getLong("ticket");
            SystemManager.dbgLog(TAG, "onReceive REQUEST_TYPE:" + REQUEST_TYPE
                    + ",RESULT_CODE:" + RESULT_CODE + ",TICKET:" + TICKET);
            // With the constant first, a missing result code does not throw: null simply does not
            // match.
            if (SESSION_KEY_FAIL.equals(RESULT_CODE))
            {
                GetAllBookList.this.processEvent(RequestEvent.GetAllBookList.ERROR);
            }

        }
    };
}
