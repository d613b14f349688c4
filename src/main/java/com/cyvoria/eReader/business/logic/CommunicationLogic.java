/*
 * Serves as the app's single gateway for server calls. Each public builder makes a request object
 * with a fresh id, attaches the shared listener, queues it through addRequest and returns that id
 * as a ticket the caller can match later or pass to stopRequest. addRequest queues at a priority
 * from getPriority. When the new request is more urgent than the one running, it stops a cloneable
 * running request and keeps a copy, which the listener's onStart queues again. The listener turns
 * each outcome into a bus event for newer request types, or into a local broadcast keyed by
 * RequestType through notifyOldRequest. The background download task is kept stopped while
 * requests are pending and restarted when the queue empties.
 */
package com.cyvoria.eReader.business.logic;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.adapter.MissionExchangeAdapter;
import com.cyvoria.eReader.data.AudioBookListRequestParam;
import com.cyvoria.eReader.data.AudioDownloadLogRequestParam;
import com.cyvoria.eReader.data.AudioInfoRequestParam;
import com.cyvoria.eReader.data.AudioPkgCategoryRequestParam;
import com.cyvoria.eReader.data.BlogCategoriesRequestParam;
import com.cyvoria.eReader.data.BlogCategoryDataRequestParam;
import com.cyvoria.eReader.data.CookieClickLogRequestParam;
import com.cyvoria.eReader.data.FamilyCheckParam;
import com.cyvoria.eReader.data.Get3DBookPicturesRequestParam;
import com.cyvoria.eReader.data.GetArDataRequestParam;
import com.cyvoria.eReader.data.GetBookSearchResultParam;
import com.cyvoria.eReader.data.GetCompanyArDataRequestParam;
import com.cyvoria.eReader.data.GetFavoriteParam;
import com.cyvoria.eReader.data.GetNewARObjZipRequestParam;
import com.cyvoria.eReader.data.GetOMIAEventArticleRecommendRequestParam;
import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;
import com.cyvoria.eReader.data.GetRecommenderRequestParam;
import com.cyvoria.eReader.data.GetTtsAudioRequestParam;
import com.cyvoria.eReader.data.HideBookDownloadLogRequestParam;
import com.cyvoria.eReader.data.HomeModeRequestParam;
import com.cyvoria.eReader.data.IapUnSendData;
import com.cyvoria.eReader.data.ListenBooklistRequestParam;
import com.cyvoria.eReader.data.MissionActivityAnswerDownloadListRequestParam;
import com.cyvoria.eReader.data.MissionActivityContentRequestParam;
import com.cyvoria.eReader.data.MissionActivityRequestParam;
import com.cyvoria.eReader.data.MissionActivitySearchListRequestParam;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.data.MissionAwardsRequestParam;
import com.cyvoria.eReader.data.MissionDoExchangeRequestParam;
import com.cyvoria.eReader.data.MissionExchangeRecordRequestParam;
import com.cyvoria.eReader.data.MissionExchangeRequestParam;
import com.cyvoria.eReader.data.MissionOTPRequestParam;
import com.cyvoria.eReader.data.MissionPointsRequestParam;
import com.cyvoria.eReader.data.MissionSignInRequestParam;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.data.PrivacyStatementConfirmLogRequestParam;
import com.cyvoria.eReader.data.SetPushClickLogRequestParam;
import com.cyvoria.eReader.data.TokenOnlyParam;
import com.cyvoria.eReader.data.UserDownloadLogRequestParam;
import com.cyvoria.eReader.data.WorldBookDayUserLocationParam;
import com.cyvoria.eReader.fragment.setting.LoginFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.RequestCloneable;
import com.cyvoria.eReader.request.feed.DeleteOrderBookNotificationRequest;
import com.cyvoria.eReader.request.feed.FamilyCheckRequest;
import com.cyvoria.eReader.request.feed.FeedLogin;
import com.cyvoria.eReader.request.feed.Get3DBookPicturesRequest;
import com.cyvoria.eReader.request.feed.GetArDataRequestV5;
import com.cyvoria.eReader.request.feed.GetAudioBookListRequestV5;
import com.cyvoria.eReader.request.feed.GetAudioInfoRequestV5;
import com.cyvoria.eReader.request.feed.GetAudioPkgCategoryRequestV5;
import com.cyvoria.eReader.request.feed.GetBannerArticlePackageRequestV5;
import com.cyvoria.eReader.request.feed.GetBannerRequestV5;
import com.cyvoria.eReader.request.feed.GetBlogCategoriesRequestV5;
import com.cyvoria.eReader.request.feed.GetBlogCategoryDataRequestV5;
import com.cyvoria.eReader.request.feed.GetBookInfoRequest;
import com.cyvoria.eReader.request.feed.GetBookListRequestV5;
import com.cyvoria.eReader.request.feed.GetCompanyArDataRequest;
import com.cyvoria.eReader.request.feed.GetCouponTicketRequest;
import com.cyvoria.eReader.request.feed.GetFavoriteRequest;
import com.cyvoria.eReader.request.feed.GetFullBookListRequest;
import com.cyvoria.eReader.request.feed.GetHamikoInfoRequest;
import com.cyvoria.eReader.request.feed.GetHomeDataRequest;
import com.cyvoria.eReader.request.feed.GetHomeModeRequestV5;
import com.cyvoria.eReader.request.feed.GetIapInfoRequest;
import com.cyvoria.eReader.request.feed.GetListenBooklistRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionActivityAnswerDownloadListRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionActivityContentRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionActivityRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionActivitySearchListRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionAuthTokenRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionAwardsContentRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionAwardsRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionDoExchangeRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionExchangeRecordRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionExchangeRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionOTPRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionPointsRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionSignInRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionTokenLogoutRequestV5;
import com.cyvoria.eReader.request.feed.GetNewARObjZipRequest;
import com.cyvoria.eReader.request.feed.GetNewReleaseRequest;
import com.cyvoria.eReader.request.feed.GetOMIAEventArticleRecommendRequest;
import com.cyvoria.eReader.request.feed.GetOMIAEventArticleRequest;
import com.cyvoria.eReader.request.feed.GetPopularRequest;
import com.cyvoria.eReader.request.feed.GetPushListRequest;
import com.cyvoria.eReader.request.feed.GetReadUsualRequest;
import com.cyvoria.eReader.request.feed.GetRecommendBookRequest;
import com.cyvoria.eReader.request.feed.GetRecommendKeywordRequest;
import com.cyvoria.eReader.request.feed.GetRecommenderRequestV5;
import com.cyvoria.eReader.request.feed.GetSearchResultRequest;
import com.cyvoria.eReader.request.feed.GetSelectionArticleRecommendRequest;
import com.cyvoria.eReader.request.feed.GetSelectionArticleRequest;
import com.cyvoria.eReader.request.feed.GetSelectionLatestRequest;
import com.cyvoria.eReader.request.feed.GetSelectionVIPArticleRequest;
import com.cyvoria.eReader.request.feed.GetSelectionVIPArticleTypes;
import com.cyvoria.eReader.request.feed.GetSingleBookRequestV5;
import com.cyvoria.eReader.request.feed.GetSuggestBooksRequestV5;
import com.cyvoria.eReader.request.feed.GetSummaryRequest;
import com.cyvoria.eReader.request.feed.GetTrialBookRequest;
import com.cyvoria.eReader.request.feed.GetTtsAudioRequest;
import com.cyvoria.eReader.request.feed.GetUserBuyRecommendRequestV5;
import com.cyvoria.eReader.request.feed.GetUserDownloadRecordRequestV5;
import com.cyvoria.eReader.request.feed.GetUserMRPackageListRequest;
import com.cyvoria.eReader.request.feed.GetUserRentHistoryRequest;
import com.cyvoria.eReader.request.feed.GetWelecomeListRequest;
import com.cyvoria.eReader.request.feed.HideBookDownloadLogRequestV5;
import com.cyvoria.eReader.request.feed.OTP2SessionKeyRequest;
import com.cyvoria.eReader.request.feed.OrderBookNotificationRequest;
import com.cyvoria.eReader.request.feed.SendAudioDownloadLogRequestV5;
import com.cyvoria.eReader.request.feed.SendCookieClickLogRequestV5;
import com.cyvoria.eReader.request.feed.SendIapReceiptRequest;
import com.cyvoria.eReader.request.feed.SendPrivacyStatementConfirmRequest;
import com.cyvoria.eReader.request.feed.SendUserDownloadLogRequestV5;
import com.cyvoria.eReader.request.feed.SendWorldBookDayUserLocationRequestV5;
import com.cyvoria.eReader.request.feed.SessionKey2OTPRequest;
import com.cyvoria.eReader.request.feed.SetPushClickLogRequestV5;
import com.cyvoria.eReader.request.feed.UploadGCMTokenRequest;
import com.cyvoria.eReader.request.pis.DeleteArticlesInteractionRequest;
import com.cyvoria.eReader.request.pis.GetPisReadingRequest;
import com.cyvoria.eReader.request.pis.GetPreferenceRequest;
import com.cyvoria.eReader.request.pis.PisPostUserUpgradeRequest;
import com.cyvoria.eReader.request.pis.PostArticlesInteractionRequest;
import com.cyvoria.eReader.request.pis.SendErrorBackToServerRequest;
import com.cyvoria.eReader.request.pis.SendLogToServerRequest;
import com.cyvoria.eReader.request.pis.UncollectArticlesRequest;
import com.cyvoria.eReader.server.data.CouponTicket;
import com.cyvoria.eReader.server.data.Server3DBookImagesZipInfo;
import com.cyvoria.eReader.server.data.ServerArData;
import com.cyvoria.eReader.server.data.ServerAudioInfo;
import com.cyvoria.eReader.server.data.ServerBookInfos;
import com.cyvoria.eReader.server.data.ServerCompanyArData;
import com.cyvoria.eReader.server.data.ServerHamikoInfo;
import com.cyvoria.eReader.server.data.ServerIapInfo;
import com.cyvoria.eReader.server.data.ServerListenBooklist;
import com.cyvoria.eReader.server.data.ServerNewArObjZipInfo;
import com.cyvoria.eReader.server.data.ServerNewRelease;
import com.cyvoria.eReader.server.data.ServerOMIAEventArticle;
import com.cyvoria.eReader.server.data.ServerPopular;
import com.cyvoria.eReader.server.data.ServerReadUsual;
import com.cyvoria.eReader.server.data.ServerRecommendArticles;
import com.cyvoria.eReader.server.data.ServerRecommendData;
import com.cyvoria.eReader.server.data.ServerSelectionLastest;
import com.cyvoria.eReader.server.data.ServerSessionKey2OTP;
import com.cyvoria.eReader.server.data.ServerTtsLink;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestBusEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventDeleteOrderBookNotification;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventFamilyCheck;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGet3DBookPictures;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetArData;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetArticleInfo;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookInfo;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioPkgCategory;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBlogCategories;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBlogCategoryData;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookInfo;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetCompanyArData;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetFavorite;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetHamikoInfo;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetHomeData;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetHomeModeDataEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetIapInfo;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetListenBooklist;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionActivity;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionActivityContent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionAuthToken;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionAwards;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionAwardsContent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionDoExchange;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionExchange;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionExchangeRecord;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionOTP;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionPoints;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionSignIn;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetNewArObjZip;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetNewRelease;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetOMIAEventArticle;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetOMIAEventArticleRecommend;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetPopular;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetReadUsual;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetRecommendBook;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetRecommendData;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetRecommendKeyword;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetRecommendTheme;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetSearchResult;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetSingleBook;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetSuggestBook;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetSummary;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetTtsLinkResult;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetUserDownloadRecord;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetVipArticleTypes;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventHideDownloadLogEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOrderBookNotification;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventSendIapReceipt;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventSessionKey2OTP;
import com.cyvoria.eReader.util.events.RequestEvent.RequestSaveBlogCategoryDataEvent;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.RequestManager;
import zk.android.queue.QueueItem;

public class CommunicationLogic implements DownloadLogic.DownloadLogicListener {
    /**
     * Extra keys of every broadcast that sendBroadcast builds. EVENT holds the enum constant for
     * the stage, MESSAGE holds the text notifyOldRequest gathered, and TICKET holds the id the
     * caller got back when it queued the request. sendSessionKeyFailBroadcast also uses TICKET, so
     * a receiver can tie either kind of broadcast to the ticket it is waiting on.
     */
    public static final String EVENT = "event";
    public static final String MESSAGE = "message";
    public static final String TICKET = "ticket";
    /**
     * Created lazily by getInstance under the class lock. There is one instance per process, and
     * building it starts the download task.
     */
    private static CommunicationLogic communicationLogic = null;
    private final String TAG = getClass().getSimpleName();
    /**
     * Created once in the constructor and never replaced. Every queue query, addition and removal
     * in this class therefore works on the same queue.
     */
    private RequestManager reqMgr = null;
    private Request runningRequest = null;
    /**
     * Priority value of the request in flight, or -1 while none runs. addRequest preempts only
     * when this value is greater than the new priority. While it is -1, no priority of 0 or more
     * can trigger preemption: for example, -1 > 0 is false.
     */
    private long nowPriority = -1;
    /**
     * Holds the running request's id from onStart until onEnd puts -1 back.
     */
    private long executeId = -1;
    private Context mContext = null;
    /**
     * A clone of a preempted request, waiting to be queued again. addRequest sets it and onStart
     * consumes and clears it. Both do so while holding the instance lock, so the clone is handed
     * over exactly once.
     */
    private Request reAddRequest = null;
    /**
     * The one listener that every request built here receives. Each callback tests the request's
     * class in a fixed order and acts on the first match. Because instanceof also matches
     * subclasses, a request class that extends one listed earlier takes the earlier branch. A
     * change to the order can therefore change which event a type produces.
     */
    private Request.RequestListener mRequestListener = new Request.RequestListener() {
        @Override
        public void onStart(Request request) {
            DEBUG(TAG, "Request onStart request=" + request.toString());
            // Every request start halts the background download. onEnd restarts it once the queue
            // is empty, and startDownload stops it again if it starts while requests remain. The
            // download task is thus kept stopped while requests are pending.
            DownloadLogic.getInstance().stopDownloadTask();
            // These three fields describe the request in flight. addRequest compares against
            // nowPriority to decide whether to preempt it, and onEnd resets all three to -1/null.
            // They and reAddRequest are set under the lock addRequest holds, so a preemption
            // never replaces a clone that is still waiting here to be re-added.
            synchronized (CommunicationLogic.this) {
                executeId = request.getId();
                nowPriority = request.getPriority();
                runningRequest = request;
                if (reAddRequest != null) {
                    DEBUG(TAG, "Request reAddRequest=" + reAddRequest + ", Priority =" + reAddRequest.getPriority() + ", Id=" + reAddRequest.getId());
                    // The clone goes back into the queue at the priority addRequest copied from
                    // the preempted original, not at the urgent request's priority. It is queued
                    // only once some request has actually started, so it cannot jump ahead of the
                    // request that displaced it.
                    reqMgr.addRequest(reAddRequest, reAddRequest.getPriority());
                    // The clone gets the same listener, so its callbacks arrive here and produce
                    // the same events and broadcasts the original would have.
                    reAddRequest.setRequestListener(mRequestListener);
                    // Clearing the field means a later onStart does not queue the same clone a
                    // second time.
                    reAddRequest = null;
                }
            }
            // START is broadcast for every request type that notifyOldRequest maps, including
            // types whose success and failure go only to the bus. For a type with no branch there,
            // nothing is sent.
            notifyOldRequest(request, RequestNotifyType.START, null);
        }

        @Override
        public void onSuccess(Request request, Object result) {
            DEBUG(TAG, "Request onSuccess request=" + request.toString());
            // Each branch that ends in return posts only a bus event, so notifyOldRequest never
            // sees SUCCESS for that type. The branches without a return (single book, order and
            // cancel notification) fall through and also reach the broadcast at the end.
            if (request instanceof GetSelectionArticleRequest) {
                // The article result is cast straight to ServerRecommendArticles and carried in
                // the event. Subscribers read the article data from it, not from any broadcast.
                RequestEventGetArticleInfo event = new RequestEventGetArticleInfo(
                        RequestEventGetArticleInfo.GetArticleInfoType.SUCCESS, (ServerRecommendArticles) result);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetSuggestBooksRequestV5) {
                // The suggest-books event carries only the outcome, not the books. Subscribers
                // must fetch the data the request stored elsewhere.
                RequestEventGetSuggestBook event = new RequestEventGetSuggestBook(RequestEventGetSuggestBook.EventType.SUCCESS);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetBookListRequestV5) {
                // The book-list reply is a String that the event passes on unchanged. Its failure
                // event carries a view id from the error in its place.
                RequestEventGetBookList event = new RequestEventGetBookList(RequestEventGetBookList.EventType.SUCCESS, (String) result);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetSelectionVIPArticleTypes) {
                RequestEventGetVipArticleTypes event = new RequestEventGetVipArticleTypes(RequestEventGetVipArticleTypes.EventType.SUCCESS);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetBannerArticlePackageRequestV5) {
                RequestEventGetRecommendTheme event = new RequestEventGetRecommendTheme(RequestEventGetRecommendTheme.EventType.SUCCESS);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetRecommendBookRequest) {
                RequestEventGetRecommendBook event = new RequestEventGetRecommendBook(RequestEventGetRecommendBook.EventType.SUCCESS);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetMissionAuthTokenRequestV5) {
                RequestEventGetMissionAuthToken event = new RequestEventGetMissionAuthToken(RequestEventGetMissionAuthToken.EventType.SUCCESS);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetMissionPointsRequestV5) {
                RequestEventGetMissionPoints event = new RequestEventGetMissionPoints(RequestEventGetMissionPoints.EventType.SUCCESS);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetMissionActivityContentRequestV5) {
                RequestEventGetMissionActivityContent event = new RequestEventGetMissionActivityContent(
                        RequestEventGetMissionActivityContent.EventType.SUCCESS);
                // The event is filled from fields the request itself carries, not from result.
                // This lets subscribers learn which mission, activity type, award points, image
                // and sign-in type the reply belongs to.
                GetMissionActivityContentRequestV5 getMissionActivityContentRequestV5 =
                        (GetMissionActivityContentRequestV5) request;
                event.setMissionId(getMissionActivityContentRequestV5.getMissionId());
                event.setActivityType(getMissionActivityContentRequestV5.getActivityType());
                event.setAwards_points(getMissionActivityContentRequestV5.getAwards_points());
                event.setImagePointer(getMissionActivityContentRequestV5.getImagePointer());
                event.setSign_in_type(getMissionActivityContentRequestV5.getSign_in_type());
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetMissionAwardsContentRequestV5) {
                RequestEventGetMissionAwardsContent event = new RequestEventGetMissionAwardsContent(
                        RequestEventGetMissionAwardsContent.EventType.SUCCESS);
                // As for activity content, the awards-content event takes the mission id, image
                // and award fields from the request object. The result value is not used.
                GetMissionAwardsContentRequestV5 getMissionAwardsContentRequestV5 =
                        (GetMissionAwardsContentRequestV5) request;
                event.setMissionId(getMissionAwardsContentRequestV5.getMissionId());
                event.setImageType(getMissionAwardsContentRequestV5.getImageType());
                event.setImagePointer(getMissionAwardsContentRequestV5.getImagePointer());
                event.setAwardsType(getMissionAwardsContentRequestV5.getAwardsType());
                event.setAwards_points(getMissionAwardsContentRequestV5.getAwards_points());
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetMissionActivityRequestV5) {
                RequestEventGetMissionActivity event = new RequestEventGetMissionActivity(RequestEventGetMissionActivity.EventType.SUCCESS);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetMissionAwardsRequestV5) {
                RequestEventGetMissionAwards event = new RequestEventGetMissionAwards(RequestEventGetMissionAwards.EventType.SUCCESS);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetMissionExchangeRequestV5) {
                RequestEventGetMissionExchange event = new RequestEventGetMissionExchange(RequestEventGetMissionExchange.EventType.SUCCESS);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetMissionSignInRequestV5) {
                GetMissionSignInRequestV5 getMissionSignInRequestV5 = (GetMissionSignInRequestV5) request;
                // isSignIn tells a write from a read: true yields SET_SUCCESS and false yields
                // GET_SUCCESS. Both events carry the user id and mission id taken from the
                // request, so a subscriber can ignore replies meant for another mission.
                boolean isSignIn = getMissionSignInRequestV5.isSignIn();
                String userId = getMissionSignInRequestV5.getUserId();
                String MissionId = getMissionSignInRequestV5.getMissionId();
                RequestEventGetMissionSignIn event = new RequestEventGetMissionSignIn(userId,
                        MissionId, (isSignIn) ? RequestEventGetMissionSignIn.EventType.SET_SUCCESS :
                        RequestEventGetMissionSignIn.EventType.GET_SUCCESS);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetMissionExchangeRecordRequestV5) {
                RequestEventGetMissionExchangeRecord event = new RequestEventGetMissionExchangeRecord(
                        RequestEventGetMissionExchangeRecord.EventType.SUCCESS,
                        ((GetMissionExchangeRecordRequestV5) request).getType());
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetMissionDoExchangeRequestV5) {
                // The exchange data the caller supplied comes back in the event. This lets the
                // subscriber match the reply to the item it tried to exchange, both here and in
                // the failure branch.
                MissionExchangeAdapter.DoExchangeData doExchangeData = ((GetMissionDoExchangeRequestV5) request)
                        .getDoExchangeData();
                RequestEventGetMissionDoExchange event = new RequestEventGetMissionDoExchange(
                        RequestEventGetMissionDoExchange.EventType.SUCCESS, doExchangeData);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetMissionOTPRequestV5) {
                // The token is read from the request object rather than from result. The request
                // must therefore have stored it by the time onSuccess is called.
                String token = ((GetMissionOTPRequestV5) request).getOtp();
                RequestEventGetMissionOTP event = new RequestEventGetMissionOTP(
                        RequestEventGetMissionOTP.EventType.SUCCESS, token);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetBlogCategoriesRequestV5) {
                RequestEventGetBlogCategories event = new RequestEventGetBlogCategories(
                        RequestEventGetBlogCategories.EventType.SUCCESS);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetBlogCategoryDataRequestV5) {
                RequestEventGetBlogCategoryData event = new RequestEventGetBlogCategoryData(
                        RequestEventGetBlogCategoryData.EventType.SUCCESS);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetIapInfoRequest) {
                // A success callback can still post FAIL here. Only an IapInfoData result counts
                // as success. Any other result, null included, posts FAIL with no data, the same
                // event a real failure gives.
                if (result instanceof ServerIapInfo.IapInfoData) {
                    RequestEventGetIapInfo event = new RequestEventGetIapInfo(
                            RequestEventGetIapInfo.EventType.SUCCESS, (ServerIapInfo.IapInfoData) result);
                    BusProvider.getInstance().post(event);
                } else {
                    RequestEventGetIapInfo event = new RequestEventGetIapInfo(
                            RequestEventGetIapInfo.EventType.FAIL, null);
                    BusProvider.getInstance().post(event);
                }
                return;

            } else if (request instanceof SendIapReceiptRequest) {
                // Likewise, only an IapUnSendData result counts as a sent receipt. Anything else
                // posts FAIL with null data, so subscribers treat it as not sent.
                if (result instanceof IapUnSendData) {
                    RequestEventSendIapReceipt event = new RequestEventSendIapReceipt(
                            RequestEventSendIapReceipt.EventType.SUCCESS, (IapUnSendData) result);
                    BusProvider.getInstance().post(event);
                } else {
                    RequestEventSendIapReceipt event = new RequestEventSendIapReceipt(
                            RequestEventSendIapReceipt.EventType.FAIL, null);
                    BusProvider.getInstance().post(event);
                }
                return;
            } else if (request instanceof GetAudioPkgCategoryRequestV5) {
                // The result is expected to be a Pair of a class name and a Boolean flag, which
                // the event carries as className and withMsg. A result of another type fails the
                // cast, and a null flag fails at booleanValue().
                Pair<String, Boolean> pair = (Pair) result;
                String className = pair.first;
                boolean withMsg = pair.second.booleanValue();
                RequestEventGetAudioPkgCategory event = new RequestEventGetAudioPkgCategory(
                        RequestEventGetAudioPkgCategory.EventType.SUCCESS, className, withMsg);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetAudioBookListRequestV5) {
                // The audio book list reply is a String, passed on as it is. The failure event
                // passes null in its place.
                RequestEventGetAudioBookList event = new RequestEventGetAudioBookList(
                        RequestEventGetAudioBookList.EventType.SUCCESS, (String) result);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetAudioInfoRequestV5) {
                RequestEventGetAudioBookInfo event = new RequestEventGetAudioBookInfo(
                        RequestEventGetAudioBookInfo.EventType.SUCCESS, (ServerAudioInfo.AudioInfo) result);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetListenBooklistRequestV5) {
                RequestEventGetListenBooklist event = new RequestEventGetListenBooklist(
                        RequestEventGetListenBooklist.EventType.SUCCESS, (ServerListenBooklist.BooklistData) result);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetUserDownloadRecordRequestV5) {
                RequestEventGetUserDownloadRecord event = new RequestEventGetUserDownloadRecord(
                        RequestEventGetUserDownloadRecord.EventType.SUCCESS);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetSingleBookRequestV5) {
                // No return here. The single-book reply also reaches notifyOldRequest, which
                // broadcasts GET_SINGLE_BOOK_V5 SUCCEED with the same String as its message.
                RequestEventGetSingleBook event = new RequestEventGetSingleBook(
                        RequestEventGetSingleBook.EventType.SUCCESS, (String) result);
                BusProvider.getInstance().post(event);
            } else if (request instanceof GetArDataRequestV5) {
                RequestEventGetArData event = new RequestEventGetArData(
                        RequestEventGetArData.EventType.SUCCESS, ((ServerArData) result).getData());
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetSummaryRequest) {
                RequestEventGetSummary event = new RequestEventGetSummary(
                        RequestEventGetSummary.EventType.SUCCESS);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetBookInfoRequest) {
                // The book id comes from the request, so a subscriber waiting on several books can
                // tell which book this info belongs to. The failure event carries the id too.
                RequestEventGetBookInfo event = new RequestEventGetBookInfo(RequestEventGetBookInfo.EventType.SUCCESS, (ServerBookInfos) result, ((GetBookInfoRequest) request).getBookId());
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof SendCookieClickLogRequestV5) {
                return;
            } else if (request instanceof SendWorldBookDayUserLocationRequestV5) {
                return;
            } else if (request instanceof GetRecommenderRequestV5) {
                // Unlike the IAP branches, a result that is not ServerRecommendData still posts
                // SUCCESS, only with null data. Subscribers must check the data rather than the
                // event type.
                if (result != null && result instanceof ServerRecommendData) {
                    RequestEventGetRecommendData event = new RequestEventGetRecommendData(
                            RequestEventGetRecommendData.EventType.SUCCESS, (ServerRecommendData) result);
                    BusProvider.getInstance().post(event);
                } else {
                    RequestEventGetRecommendData event = new RequestEventGetRecommendData(
                            RequestEventGetRecommendData.EventType.SUCCESS, null);
                    BusProvider.getInstance().post(event);
                }
                return;
            } else if (request instanceof SessionKey2OTPRequest) {
                // The OTP is taken from the result here and the branch returns, so a successful
                // SessionKey2OTPRequest reaches only the bus. Its failure, by contrast, also falls
                // through to the broadcast.
                RequestEventSessionKey2OTP event = new RequestEventSessionKey2OTP(
                        RequestEventSessionKey2OTP.EventType.SUCCESS, ((ServerSessionKey2OTP) result).getOTP());
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetCompanyArDataRequest) {
                // The company AR result is cast and passed whole, so its subscriber reads the data
                // directly from the event.
                RequestEventGetCompanyArData event = new RequestEventGetCompanyArData(
                        RequestEventGetCompanyArData.EventType.SUCCESS, (ServerCompanyArData) result);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetOMIAEventArticleRequest) {
                RequestEventGetOMIAEventArticle event = new RequestEventGetOMIAEventArticle(
                        RequestEventGetOMIAEventArticle.EventType.SUCCESS, (GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam) result);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetOMIAEventArticleRecommendRequest) {
                RequestEventGetOMIAEventArticleRecommend event = new RequestEventGetOMIAEventArticleRecommend(
                        RequestEventGetOMIAEventArticleRecommend.EventType.SUCCESS, (ServerOMIAEventArticle) result);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof Get3DBookPicturesRequest) {
                RequestEventGet3DBookPictures event = new RequestEventGet3DBookPictures(
                        RequestEventGet3DBookPictures.EventType.SUCCESS, (Server3DBookImagesZipInfo) result);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetNewARObjZipRequest) {
                RequestEventGetNewArObjZip event = new RequestEventGetNewArObjZip(
                        RequestEventGetNewArObjZip.EventType.SUCCESS, (ServerNewArObjZipInfo) result);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof FamilyCheckRequest) {
                // The family check, home data and recommend keyword events carry only the outcome.
                // Any data the request fetched has to be read from where the request stored it.
                RequestEventFamilyCheck event = new RequestEventFamilyCheck(
                        RequestEventFamilyCheck.EventType.SUCCESS);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetHomeDataRequest) {
                RequestEventGetHomeData event = new RequestEventGetHomeData(
                        RequestEventGetHomeData.EventType.SUCCESS);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetRecommendKeywordRequest) {
                RequestEventGetRecommendKeyword event = new RequestEventGetRecommendKeyword(
                        RequestEventGetRecommendKeyword.EventType.SUCCESS);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof DeleteOrderBookNotificationRequest) {
                RequestEventDeleteOrderBookNotification event = new RequestEventDeleteOrderBookNotification(
                        RequestEventDeleteOrderBookNotification.EventType.SUCCESS, (String) result);
                // Ordering and cancelling a notification post their bus event and then fall
                // through. Each therefore also gets a SUCCEED broadcast from notifyOldRequest.
                BusProvider.getInstance().post(event);
            } else if (request instanceof OrderBookNotificationRequest) {
                RequestEventOrderBookNotification event = new RequestEventOrderBookNotification(
                        RequestEventOrderBookNotification.EventType.SUCCESS, (String) result);
                BusProvider.getInstance().post(event);
            } else if (request instanceof GetPopularRequest) {
                // The popular count sums the audio, book and omia lists, skipping any that are
                // null. For 3 audios, 2 books and 1 omia it is 6. A null result or null data posts
                // a count of 0.
                int count = 0;
                if (result != null) {
                    ServerPopular serverPopular = (ServerPopular) result;
                    if (serverPopular.data != null) {
                        if (serverPopular.data.audios != null) {
                            count = serverPopular.data.audios.size();
                        }
                        if (serverPopular.data.books != null) {
                            count += serverPopular.data.books.size();
                        }
                        if (serverPopular.data.omias != null) {
                            count += serverPopular.data.omias.size();
                        }
                    }
                }
                RequestEventGetPopular event = new RequestEventGetPopular(RequestEventGetPopular.EventType.SUCCESS, count);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetNewReleaseRequest) {
                // Same tally without omias: 4 audios and no books list give 4.
                int count = 0;
                if (result != null) {
                    ServerNewRelease serverNewRelease = (ServerNewRelease) result;
                    if (serverNewRelease.data != null) {
                        if (serverNewRelease.data.audios != null) {
                            count = serverNewRelease.data.audios.size();
                        }
                        if (serverNewRelease.data.books != null) {
                            count += serverNewRelease.data.books.size();
                        }
                    }
                }
                RequestEventGetNewRelease event = new RequestEventGetNewRelease(RequestEventGetNewRelease.EventType.SUCCESS, count);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetReadUsualRequest) {
                // Read-usual counts the same way as new releases. A null list adds nothing, and a
                // null result gives 0.
                int count = 0;
                if (result != null) {
                    ServerReadUsual serverReadUsual = (ServerReadUsual) result;
                    if (serverReadUsual.data != null) {
                        if (serverReadUsual.data.audios != null) {
                            count = serverReadUsual.data.audios.size();
                        }
                        if (serverReadUsual.data.books != null) {
                            count += serverReadUsual.data.books.size();
                        }
                    }
                }
                RequestEventGetReadUsual event = new RequestEventGetReadUsual(RequestEventGetReadUsual.EventType.SUCCESS, count);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetFavoriteRequest) {
                // The raw List result is passed on without a check on its element type. A result
                // that is not a List fails the cast here.
                RequestEventGetFavorite event = new RequestEventGetFavorite(RequestEventGetFavorite.EventType.SUCCESS, (List) result);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetSearchResultRequest) {
                // A search succeeds only with a String made of digits, which is passed on as it
                // is. For example, "42" posts SUCCESS with "42", while "4a" or a non-String result
                // posts FAIL.
                if (result instanceof String && TextUtils.isDigitsOnly((String) result)) {
                    RequestEventGetSearchResult event = new RequestEventGetSearchResult(RequestEventGetSearchResult.EventType.SUCCESS, (String) result);
                    BusProvider.getInstance().post(event);
                } else {
                    RequestEventGetSearchResult event = new RequestEventGetSearchResult(RequestEventGetSearchResult.EventType.FAIL);
                    BusProvider.getInstance().post(event);
                }

                return;
            } else if (request instanceof GetTtsAudioRequest) {
                // The TTS link and Hamiko info results are cast and handed over whole. Their
                // failures pass null instead.
                RequestEventGetTtsLinkResult event = new RequestEventGetTtsLinkResult(
                        RequestEventGetTtsLinkResult.EventType.SUCCESS, (ServerTtsLink) result);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetHamikoInfoRequest) {
                RequestEventGetHamikoInfo event = new RequestEventGetHamikoInfo(
                        RequestEventGetHamikoInfo.EventType.SUCCESS, (ServerHamikoInfo) result);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof HideBookDownloadLogRequestV5) {
                RequestEventHideDownloadLogEvent event = new RequestEventHideDownloadLogEvent(
                        RequestEventHideDownloadLogEvent.EventType.SUCCESS);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetHomeModeRequestV5) {
                RequestEventGetHomeModeDataEvent event = new RequestEventGetHomeModeDataEvent(
                        RequestEventGetHomeModeDataEvent.EventType.SUCCESS);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetBlogCategoryDataRequestV5.SaveBlogCategoryDataRequest) {
                RequestSaveBlogCategoryDataEvent event = new RequestSaveBlogCategoryDataEvent(
                        RequestSaveBlogCategoryDataEvent.EventType.SUCCESS);
                BusProvider.getInstance().post(event);
                return;
            }
            // Only types with no branch above, or with a branch that does not return, reach the
            // broadcast path with their result.
            notifyOldRequest(request, RequestNotifyType.SUCCESS, result);
        }

        @Override
        public void onFail(Request request, RequestError e) {
            DEBUG(TAG, "Request onFail request=" + request.toString() + ", errorMsg=" + e.getErrorMsg() + ", errorCode=" + e.getResponseCode());
            // Checked before the type dispatch. Any request that fails with error code "-1"
            // triggers the extra broadcast, whichever branch follows.
            if ("-1".equals(e.getErrorCode())) {
                sendSessionKeyFailBroadcast(request.getId());
            }
            if (request instanceof GetSelectionArticleRequest) {
                RequestEventGetArticleInfo event = new RequestEventGetArticleInfo(
                        RequestEventGetArticleInfo.GetArticleInfoType.FAIL, null);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetSuggestBooksRequestV5) {
                RequestEventGetSuggestBook event = new RequestEventGetSuggestBook(RequestEventGetSuggestBook.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetBookListRequestV5) {
                // On failure the book-list event carries the random view id from the error, where
                // success carried the result String.
                RequestEventGetBookList event = new RequestEventGetBookList(RequestEventGetBookList.EventType.FAIL, e.getRandomViewID());
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetSelectionVIPArticleTypes) {
                RequestEventGetVipArticleTypes event = new RequestEventGetVipArticleTypes(RequestEventGetVipArticleTypes.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetBannerArticlePackageRequestV5) {
                RequestEventGetRecommendTheme event = new RequestEventGetRecommendTheme(RequestEventGetRecommendTheme.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetRecommendBookRequest) {
                RequestEventGetRecommendBook event = new RequestEventGetRecommendBook(RequestEventGetRecommendBook.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetMissionAuthTokenRequestV5) {
                RequestEventGetMissionAuthToken event = new RequestEventGetMissionAuthToken(RequestEventGetMissionAuthToken.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetMissionActivityRequestV5) {
                RequestEventGetMissionActivity event = new RequestEventGetMissionActivity(RequestEventGetMissionActivity.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetMissionAwardsRequestV5) {
                RequestEventGetMissionAwards event = new RequestEventGetMissionAwards(RequestEventGetMissionAwards.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetMissionExchangeRequestV5) {
                RequestEventGetMissionExchange event = new RequestEventGetMissionExchange(RequestEventGetMissionExchange.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetMissionPointsRequestV5) {
                RequestEventGetMissionPoints event = new RequestEventGetMissionPoints(RequestEventGetMissionPoints.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetMissionActivityContentRequestV5) {
                RequestEventGetMissionActivityContent event = new RequestEventGetMissionActivityContent(
                        RequestEventGetMissionActivityContent.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetMissionAwardsContentRequestV5) {
                RequestEventGetMissionAwardsContent event = new RequestEventGetMissionAwardsContent(
                        RequestEventGetMissionAwardsContent.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetBookInfoRequest) {
                // The failure event still carries the book id from the request, so the waiting
                // screen can tell which book failed.
                RequestEventGetBookInfo event = new RequestEventGetBookInfo(RequestEventGetBookInfo.EventType.FAIL, ((GetBookInfoRequest) request).getBookId());
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetMissionSignInRequestV5) {
                // As in onSuccess, isSignIn chooses SET_FAIL over GET_FAIL, and the ids come from
                // the request.
                GetMissionSignInRequestV5 getMissionSignInRequestV5 = (GetMissionSignInRequestV5) request;
                boolean isSignIn = getMissionSignInRequestV5.isSignIn();
                String userId = getMissionSignInRequestV5.getUserId();
                String MissionId = getMissionSignInRequestV5.getMissionId();
                RequestEventGetMissionSignIn event = new RequestEventGetMissionSignIn(
                        userId, MissionId, (isSignIn) ? RequestEventGetMissionSignIn.EventType.SET_FAIL
                        : RequestEventGetMissionSignIn.EventType.GET_FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetMissionExchangeRecordRequestV5) {
                RequestEventGetMissionExchangeRecord event = new RequestEventGetMissionExchangeRecord(
                        RequestEventGetMissionExchangeRecord.EventType.FAIL,
                        ((GetMissionExchangeRecordRequestV5) request).getType());
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetMissionDoExchangeRequestV5) {
                // The failed exchange passes the error code and message stored on the request,
                // together with the exchange data. The subscriber can then show why the exchange
                // was refused.
                GetMissionDoExchangeRequestV5 getMissionDoExchangeRequestV5 = (GetMissionDoExchangeRequestV5) request;
                int errorCode = getMissionDoExchangeRequestV5.getErrorCode();
                String errorMsg = getMissionDoExchangeRequestV5.getErrorMsg();
                MissionExchangeAdapter.DoExchangeData doExchangeData = getMissionDoExchangeRequestV5.getDoExchangeData();
                RequestEventGetMissionDoExchange event = new RequestEventGetMissionDoExchange(
                        RequestEventGetMissionDoExchange.EventType.FAIL, doExchangeData, errorCode, errorMsg);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetMissionOTPRequestV5) {
                RequestEventGetMissionOTP event = new RequestEventGetMissionOTP(
                        RequestEventGetMissionOTP.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetBlogCategoriesRequestV5) {
                RequestEventGetBlogCategories event = new RequestEventGetBlogCategories(
                        RequestEventGetBlogCategories.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetBlogCategoryDataRequestV5) {
                RequestEventGetBlogCategoryData event = new RequestEventGetBlogCategoryData(
                        RequestEventGetBlogCategoryData.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetIapInfoRequest) {
                RequestEventGetIapInfo event = new RequestEventGetIapInfo(
                        RequestEventGetIapInfo.EventType.FAIL, null);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof SendIapReceiptRequest) {
                // A failed receipt post hands back the unsent data when the error carries it as
                // its extend object. Otherwise the event's data is null.
                IapUnSendData iapUnSendData = null;
                if (e.getExtendObject() != null && e.getExtendObject() instanceof IapUnSendData) {
                    iapUnSendData = (IapUnSendData) e.getExtendObject();
                }

                RequestEventSendIapReceipt event = new RequestEventSendIapReceipt(
                        RequestEventSendIapReceipt.EventType.FAIL, iapUnSendData);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetAudioPkgCategoryRequestV5) {
                RequestEventGetAudioPkgCategory event = new RequestEventGetAudioPkgCategory(
                        RequestEventGetAudioPkgCategory.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetAudioBookListRequestV5) {
                RequestEventGetAudioBookList event = new RequestEventGetAudioBookList(
                        RequestEventGetAudioBookList.EventType.FAIL, null);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetAudioInfoRequestV5) {
                RequestEventGetAudioBookInfo event = new RequestEventGetAudioBookInfo(
                        RequestEventGetAudioBookInfo.EventType.FAIL, null);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetListenBooklistRequestV5) {
                RequestEventGetListenBooklist event = new RequestEventGetListenBooklist(
                        RequestEventGetListenBooklist.EventType.FAIL, null);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetUserDownloadRecordRequestV5) {
                RequestEventGetUserDownloadRecord event = new RequestEventGetUserDownloadRecord(
                        RequestEventGetUserDownloadRecord.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetSingleBookRequestV5) {
                // No return, so the failure also reaches notifyOldRequest, whose ERROR broadcast
                // adds the response code to its message.
                RequestEventGetSingleBook event = new RequestEventGetSingleBook(
                        RequestEventGetSingleBook.EventType.FAIL, "");
                BusProvider.getInstance().post(event);
            } else if (request instanceof GetArDataRequestV5) {
                RequestEventGetArData event = new RequestEventGetArData(RequestEventGetArData.EventType.FAIL, null);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetSummaryRequest) {
                RequestEventGetSummary event = new RequestEventGetSummary(RequestEventGetSummary.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof SendCookieClickLogRequestV5) {
                return;
            } else if (request instanceof SendWorldBookDayUserLocationRequestV5) {
                return;
            } else if (request instanceof GetRecommenderRequestV5) {
                RequestEventGetRecommendData event = new RequestEventGetRecommendData(
                        RequestEventGetRecommendData.EventType.FAIL, null);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof SessionKey2OTPRequest) {
                // No return either, so a failed SessionKey2OTPRequest is broadcast as ERROR after
                // its bus event.
                RequestEventSessionKey2OTP event = new RequestEventSessionKey2OTP(
                        RequestEventSessionKey2OTP.EventType.FAIL, "");
                BusProvider.getInstance().post(event);
            } else if (request instanceof GetCompanyArDataRequest) {
                RequestEventGetCompanyArData event = new RequestEventGetCompanyArData(
                        RequestEventGetCompanyArData.EventType.FAIL, null);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetOMIAEventArticleRequest) {
                RequestEventGetOMIAEventArticle event = new RequestEventGetOMIAEventArticle(
                        RequestEventGetOMIAEventArticle.EventType.FAIL, null);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetOMIAEventArticleRecommendRequest) {
                RequestEventGetOMIAEventArticleRecommend event = new RequestEventGetOMIAEventArticleRecommend(
                        RequestEventGetOMIAEventArticleRecommend.EventType.FAIL, null);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof Get3DBookPicturesRequest) {
                RequestEventGet3DBookPictures event = new RequestEventGet3DBookPictures(
                        RequestEventGet3DBookPictures.EventType.FAIL, null);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetNewARObjZipRequest) {
                RequestEventGetNewArObjZip event = new RequestEventGetNewArObjZip(
                        RequestEventGetNewArObjZip.EventType.FAIL, null);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof FamilyCheckRequest) {
                RequestEventFamilyCheck event = new RequestEventFamilyCheck(
                        RequestEventFamilyCheck.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetPopularRequest) {
                // Failures of the three home lists report a count of 0, the same count an empty
                // success gives. Subscribers must use the event type to tell them apart.
                RequestEventGetPopular event = new RequestEventGetPopular(RequestEventGetPopular.EventType.FAIL, 0);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetNewReleaseRequest) {
                RequestEventGetNewRelease event = new RequestEventGetNewRelease(RequestEventGetNewRelease.EventType.FAIL, 0);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetReadUsualRequest) {
                RequestEventGetReadUsual event = new RequestEventGetReadUsual(RequestEventGetReadUsual.EventType.FAIL, 0);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetHomeDataRequest) {
                RequestEventGetHomeData event = new RequestEventGetHomeData(RequestEventGetHomeData.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetFavoriteRequest) {
                RequestEventGetFavorite event = new RequestEventGetFavorite(RequestEventGetFavorite.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetRecommendKeywordRequest) {
                RequestEventGetRecommendKeyword event = new RequestEventGetRecommendKeyword(RequestEventGetRecommendKeyword.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof DeleteOrderBookNotificationRequest) {
                // Both notification failures fall through as well. The order request's ERROR
                // broadcast carries the error code as its message.
                RequestEventDeleteOrderBookNotification event = new RequestEventDeleteOrderBookNotification(
                        RequestEventDeleteOrderBookNotification.EventType.FAIL, "");
                BusProvider.getInstance().post(event);
            } else if (request instanceof OrderBookNotificationRequest) {
                RequestEventOrderBookNotification event = new RequestEventOrderBookNotification(
                        RequestEventOrderBookNotification.EventType.FAIL, "");
                BusProvider.getInstance().post(event);
            } else if (request instanceof GetSearchResultRequest) {
                RequestEventGetSearchResult event = new RequestEventGetSearchResult(RequestEventGetSearchResult.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetTtsAudioRequest) {
                RequestEventGetTtsLinkResult event = new RequestEventGetTtsLinkResult(
                        RequestEventGetTtsLinkResult.EventType.FAIL, null);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetHamikoInfoRequest) {
                RequestEventGetHamikoInfo event = new RequestEventGetHamikoInfo(
                        RequestEventGetHamikoInfo.EventType.FAIL, null);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof HideBookDownloadLogRequestV5) {
                RequestEventHideDownloadLogEvent event = new RequestEventHideDownloadLogEvent(
                        RequestEventHideDownloadLogEvent.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetHomeModeRequestV5) {
                RequestEventGetHomeModeDataEvent event = new RequestEventGetHomeModeDataEvent(
                        RequestEventGetHomeModeDataEvent.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            } else if (request instanceof GetBlogCategoryDataRequestV5.SaveBlogCategoryDataRequest) {
                RequestSaveBlogCategoryDataEvent event = new RequestSaveBlogCategoryDataEvent(
                        RequestSaveBlogCategoryDataEvent.EventType.FAIL);
                BusProvider.getInstance().post(event);
                return;
            }
            // ERROR passes the RequestError itself as the result, and notifyOldRequest reads codes
            // and messages from it for some types.
            notifyOldRequest(request, RequestNotifyType.ERROR, e);
        }

        @Override
        public void onEnd(Request request) {
            DEBUG(TAG, "Request onEnd request=" + request.toString());
            // The in-flight fields are cleared before the queue is checked. From here on a newly
            // added request is not compared against the one that just ended.
            executeId = -1;
            nowPriority = -1;
            runningRequest = null;
            // Downloads resume only when nothing is queued. For a queue size of 1 or more the task
            // stays stopped until a later onEnd finds the queue empty.
            if (reqMgr.getQueueSize() < 1) {
                ActivityManager activityManager = (ActivityManager)
                        mContext.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
                // The download task is not restarted when running inside the ".reader" process
                boolean isReaderProcess = false;
                // A null process list is treated as empty. That leaves isReaderProcess false, so
                // the download restarts.
                if (procInfos == null) procInfos = Collections.emptyList();
                for (ActivityManager.RunningAppProcessInfo appProcess : procInfos) {
                    // A process counts as this one only if its pid matches and its name is the
                    // package name plus ".reader".
                    if (appProcess.pid == android.os.Process.myPid() &&
                            (mContext.getPackageName() + ".reader").equals(appProcess.processName)) {
                        isReaderProcess = true;
                        break;
                    }
                }
                if (!isReaderProcess) {
                    DownloadLogic.getInstance().startDownloadTask();
                }
            }
            // END goes out after the download decision, for every type that notifyOldRequest maps.
            notifyOldRequest(request, RequestNotifyType.END, null);
        }
    };

    /**
     * Private, so instances come only from getInstance. The download task starts at construction,
     * before any request exists, and the first onStart stops it again.
     */
    private CommunicationLogic() {
        reqMgr = new RequestManager();
        mContext = HBApplication.getAppContext();
        DownloadLogic.getInstance().startDownloadTask();
        // The queue library's debug flag follows the app's debug-message setting.
        QueueItem.DEBUG = SystemManager.DBG_MSG;
    }

    /**
     * Routes all of this class's debug output through SystemManager's log.
     */
    private static void DEBUG(String tag, String msg) {
        SystemManager.dbgLog(tag, msg);
    }

    /**
     * Synchronized on the class, so two threads calling first at once cannot build two instances,
     * each with its own queue.
     */
    public static synchronized CommunicationLogic getInstance() {
        if (communicationLogic == null) {
            communicationLogic = new CommunicationLogic();
        }
        return communicationLogic;
    }

    public void stopAllRequests() {
        // Stops the queued and running requests through the request manager.
        reqMgr.stopRequests();
        // An upload dropped here sends nothing more, so the logs it marked as being sent wait again
        // for the next upload.
        BookDBManager.getInst().updatePISLogFail(SystemManager.getInstance().getCurrentUser());
    }

    public void stopRequest(long ticket) {
        // ticket is the id a builder returned. Whatever RequestManager holds under that id is
        // removed. addRequest uses the same call to stop a preempted request.
        reqMgr.removeRequest(ticket);
    }

    public int getQueueSize() {
        return reqMgr.getQueueSize();
    }

    /**
     * The streaming callbacks of DownloadLogicListener need no action here.
     */
    @Override
    public void startStreaming() {

    }

    @Override
    public void pauseStreaming() {

    }

    @Override
    public void stopStreaming() {

    }

    /**
     * Called when a download starts. If requests are still queued the download is stopped at once
     * and restarts from onEnd once the queue drains. With an empty queue it runs on.
     */
    @Override
    public void startDownload() {
        if (reqMgr.getQueueSize() > 0) {
            DownloadLogic.getInstance().stopDownloadTask();
            DEBUG(TAG, "Request startDownload QueueSize =" + reqMgr.getQueueSize());
        }
    }

    @Override
    public void pauseDownload() {

    }

    @Override
    public void stopDownload() {

    }

    /**
     * For requests built outside this class. Attaching the shared listener makes their callbacks
     * go through the same event and broadcast dispatch. A null request is ignored.
     */
    public void RequestSetListener(Request request) {
        if (request != null && mRequestListener != null)
            request.setRequestListener(mRequestListener);
    }

    /**
     * Returns a fixed priority for the listed types and, for any other type, the current time in
     * milliseconds. addRequest treats a smaller value as more urgent when deciding to preempt, so
     * 0 outranks 8 and every fixed value outranks any timestamp.
     */
    public long getPriority(Request request) {
        // Login, user upgrade and home mode share the value 0, so none of them preempts another.
        if (request instanceof FeedLogin) {
            return 0;
        } else if (request instanceof PisPostUserUpgradeRequest) {
            return 0;
        } else if (request instanceof GetHomeModeRequestV5) {
            return 0;
        } else if (request instanceof GetUserMRPackageListRequest) {
            // Account and session calls share 8, the least urgent fixed value. They still outrank
            // every request that gets a timestamp.
            return 8;
        } else if (request instanceof GetCouponTicketRequest) {
            return 8;
        } else if (request instanceof SendLogToServerRequest) {
            return 8;
        } else if (request instanceof SendErrorBackToServerRequest) {
            return 8;
        } else if (request instanceof GetUserRentHistoryRequest) {
            return 8;
        } else if (request instanceof SessionKey2OTPRequest) {
            return 8;
        } else if (request instanceof OTP2SessionKeyRequest) {
            return 8;
        } else if (request instanceof GetPreferenceRequest) {
            return 8;
        } else if (request instanceof OrderBookNotificationRequest) {
            return 8;
        } else if (request instanceof GetBookInfoRequest) {
            return 8;
        } else if (request instanceof DeleteOrderBookNotificationRequest) {
            return 8;
        } else if (request instanceof GetFullBookListRequest) {
            // The full list at 2 preempts a running request at 3, 5, 6 or 8, but not one at 0 or
            // 1.
            return 2;
        } else if (request instanceof GetMissionTokenLogoutRequestV5) {
            return 1;
        } else if (request instanceof GetHomeDataRequest) {
            return 3;
        } else if (request instanceof GetMissionAuthTokenRequestV5) {
            return 5;
        } else if (request instanceof GetFavoriteRequest) {
            return 5;
        } else if (request instanceof GetAudioPkgCategoryRequestV5) {
            return 5;
        } else if (request instanceof GetAudioBookListRequestV5) {
            return 5;
        } else if (request instanceof GetBookListRequestV5) {
            return 6;
        } else if (request instanceof GetSingleBookRequestV5) {
            return 6;
        } else if (request instanceof GetCompanyArDataRequest) {
            return 6;
        }

        // A timestamp: a request made 1000 ms after another gets a value 1000 larger. A later
        // unlisted request therefore never preempts an earlier one.
        return System.currentTimeMillis();
    }

    /**
     * Synchronized with onStart's block, so the preemption check and the handoff through
     * reAddRequest see consistent fields. The new request is queued first, whatever follows.
     */
    public synchronized void addRequest(Request request, long priority) {
        reqMgr.addRequest(request, priority);
        // Preempts only if something is running and its priority value is larger. With a running
        // full list at 2, a FeedLogin at 0 qualifies since 2 > 0, while another request at 2 does
        // not.
        if (nowPriority > priority && runningRequest != null) {
            try {
                // Only RequestCloneable requests can be requeued. Any other request that is
                // running is simply left to finish, and reAddRequest stays null. So is a log upload:
                // its logs may already have reached PIS, and a clone would send them again.
                if (runningRequest instanceof RequestCloneable && !(runningRequest instanceof SendLogToServerRequest)) {
                    // The clone keeps the original's priority, not what a fresh getPriority would
                    // give. For a timestamp priority it keeps its old, smaller value rather than a
                    // newer, larger one.
                    reAddRequest = ((RequestCloneable) runningRequest).clone();
                    reAddRequest.setPriority(runningRequest.getPriority());
                } else {
                    reAddRequest = null;
                }
                if (reAddRequest != null) {
                    // The running original is stopped by its id, which the clone shares. The clone
                    // is queued in onStart once the urgent request begins.
                    reqMgr.removeRequest(reAddRequest.getId());
                }
            } catch (Exception e) {
                // A failure while cloning or removing is only printed. The new request stays
                // queued either way.
                e.printStackTrace();
            }
        }
    }

    /**
     * 新增Request :: 僅需建立request, addRequest就好, priority已經寫在getPriority了。
     */
    public long postFeedLogin(String imei, String password) {
        // The URL takes the device IMEI from SystemManager. The imei argument never enters the URL
        // and goes to FeedLogin with the password.
        String imeiString = SystemManager.getInstance().getIMEI();
        String deviceId = SystemManager.getInstance().getDeviceParam();
        String brand = SystemManager.getInstance().getBrand();
        String model = SystemManager.getInstance().getModel();
        String os_version = SystemManager.getInstance().getOSVersion();
        String fcm_token = "";

        // The template is filled in order with device IMEI, device parameter, brand, model, OS
        // version, an empty value and the FCM token.
        String url = String.format(FeedApiURL.getOwnLoginUrl(), new Object[]{
                imeiString, deviceId
                , brand, model, os_version, "", fcm_token
        });
        long id = Request.generateRequestId(FeedLogin.class, true);
        FeedLogin request = new FeedLogin(id, url, imei, password);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * The id-card login skips the URL and device details and hands the card and login type to
     * FeedLogin. It shares that type's priority 0.
     */
    public long postFeedLogin(String idCard, LoginFragment.LoginType loginType) {
        long id = Request.generateRequestId(FeedLogin.class, true);
        FeedLogin request = new FeedLogin(id, idCard, loginType);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * The three book-list syncs differ only in the sixth constructor argument: false here, true in
     * syncOnlyBookList, and the caller's isAll in syncBookList. All three read the login device
     * parameter and the last selected VIP article type first.
     */
    public long syncFullBookList(String accessToken, String userID) {
        String deviceId = SyncDataLogic.getInstance().getLoginDeviceParam();
        String vipArticleLastSelectedTypeId = UserPreferencesManager.getInstance().getVipArticleLastSelectedTypeId();

        long ticket = Request.generateRequestId(GetFullBookListRequest.class, true);
        GetFullBookListRequest request = new GetFullBookListRequest(ticket, userID, accessToken,
                deviceId, vipArticleLastSelectedTypeId, false, true);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    public long syncOnlyBookList(String accessToken, String userID) {
        String deviceId = SyncDataLogic.getInstance().getLoginDeviceParam();
        String vipArticleLastSelectedTypeId = UserPreferencesManager.getInstance().getVipArticleLastSelectedTypeId();

        long ticket = Request.generateRequestId(GetFullBookListRequest.class, true);
        GetFullBookListRequest request = new GetFullBookListRequest(ticket, userID, accessToken,
                deviceId, vipArticleLastSelectedTypeId, true, true);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    /**
     * Progress of all three reaches SyncDataLogic through notifyOldRequest, which sets the app
     * update state on start, success and failure.
     */
    public long syncBookList(String accessToken, String userID, boolean isAll) {
        String deviceId = SyncDataLogic.getInstance().getLoginDeviceParam();
        String vipArticleLastSelectedTypeId = UserPreferencesManager.getInstance().getVipArticleLastSelectedTypeId();

        long ticket = Request.generateRequestId(GetFullBookListRequest.class, true);
        GetFullBookListRequest request = new GetFullBookListRequest(ticket, userID, accessToken,
                deviceId, vipArticleLastSelectedTypeId, isAll, true);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    /**
     * The MR package list runs at priority 8, like the other account-level calls. Its outcome is
     * reported only by broadcast.
     */
    public long syncUserMRPackageInfo(String accessToken, String userID) {
        long id = Request.generateRequestId(GetUserMRPackageListRequest.class, true);
        GetUserMRPackageListRequest request = new GetUserMRPackageListRequest(id, userID, accessToken);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * pages and pageLimit go to the request as given. No range check is done here.
     */
    public long syncSelectionVIPArticle(String userID, String token, int pages, int pageLimit, boolean isVip, String typeID) {
        String deviceId = SyncDataLogic.getInstance().getLoginDeviceParam();
        long ticket = Request.generateRequestId(GetSelectionVIPArticleRequest.class, true);
        GetSelectionVIPArticleRequest request = new GetSelectionVIPArticleRequest(ticket, token,
                userID, deviceId, pages, pageLimit, isVip, typeID);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    /**
     * The single article's success and failure go to the bus only. The recommend variant below is
     * instead reported through a generic RequestBusEvent from notifyOldRequest.
     */
    public long syncSelectionSingleArticle(String userID, String token, String articleID) {
        String deviceId = SyncDataLogic.getInstance().getLoginDeviceParam();

        long ticket = Request.generateRequestId(GetSelectionArticleRequest.class, true);
        GetSelectionArticleRequest request = new GetSelectionArticleRequest(ticket, token, articleID, userID, deviceId);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    public long syncSelectionRecommendArticle(String userID, String token, String articleID) {
        String deviceId = SyncDataLogic.getInstance().getLoginDeviceParam();

        long ticket = Request.generateRequestId(GetSelectionArticleRecommendRequest.class, true);
        GetSelectionArticleRecommendRequest request = new GetSelectionArticleRecommendRequest(ticket,
                token, articleID, userID, deviceId);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    /**
     * No device parameter is read for the latest-article call. Its SUCCEED broadcast carries the
     * result's count as text.
     */
    public long syncSelectionVIPArticleLatest(String userID, String token, String articleTypes, String count) {

        long ticket = Request.generateRequestId(GetSelectionLatestRequest.class, true);
        GetSelectionLatestRequest request = new GetSelectionLatestRequest(ticket, token, userID,
                articleTypes, count);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    /**
     * The article-types reply is reported only on the bus, as the VIP article types event.
     */
    public long syncSelectionVIPArticleTypes(String userID, String token) {

        long ticket = Request.generateRequestId(GetSelectionVIPArticleTypes.class, true);
        GetSelectionVIPArticleTypes request = new GetSelectionVIPArticleTypes(ticket, token, userID);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    /**
     * The coupon list is reported by broadcast. A CouponTicket result travels as the "data" extra,
     * and an error as "code,message" text.
     */
    public long syncCouponTicket(String userID, String token, int pages, String pageLimit) {
        long ticket = Request.generateRequestId(GetCouponTicketRequest.class, true);
        GetCouponTicketRequest request = new GetCouponTicketRequest(ticket, token, userID, pages, pageLimit);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    public long uploadGCMToken(String gcmToken, String userID, String launchType) {
        // The check is on userID. An empty userID returns -1 with no request queued, and a null
        // one throws.
        if (!userID.isEmpty()) {
            String deviceId = SyncDataLogic.getInstance().getLoginDeviceParam();
            long ticket = Request.generateRequestId(UploadGCMTokenRequest.class, true);
            UploadGCMTokenRequest request = new UploadGCMTokenRequest(ticket, gcmToken,
                    userID, launchType, deviceId);
            request.setRequestListener(mRequestListener);
            addRequest(request, getPriority(request));
            return ticket;
        } else {
            SystemManager.dbgLog(TAG, "GCM Token is empty !");
        }
        return (-1);
    }

    /**
     * retrieveUnReadOnly is passed on unchanged. The dispatcher sets it true only for the text
     * "1".
     */
    public long syncPushlist(String userID, String token, boolean retrieveUnReadOnly) {
        String deviceId = SyncDataLogic.getInstance().getLoginDeviceParam();
        long ticket = Request.generateRequestId(GetPushListRequest.class, true);
        GetPushListRequest request = new GetPushListRequest(ticket, token, userID, deviceId,
                retrieveUnReadOnly);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    public long syncBookInfo(String bookId, String userID, boolean isDownload, boolean shelf) {
        String deviceId = SyncDataLogic.getInstance().getLoginDeviceParam();
        // The detail fields are read from BookDBManager by userID before the skip test below.
        String description = BookDBManager.getInst().getBookDetailDescription(userID);
        String hasArImages = BookDBManager.getInst().getBookDetailHasArImages(userID);
        String lastModifiedTime = BookDBManager.getInst().getBookDetailLastModifiedTime(userID);
        int pdfChapterProgress = BookDBManager.getInst().checkPDFHasChapterCover(bookId, userID);
        // Returns -1 without a request when the cached detail is complete. That requires a
        // non-shelf call, description and hasArImages present and not "null" in any case,
        // lastModifiedTime present, the book structure stored, and checkPDFHasChapterCover not
        // returning 2. A shelf call always goes to the server.
        if (!shelf && description != null && !description.equalsIgnoreCase("null") && lastModifiedTime != null &&
                !"".equals(description) && !"".equals(lastModifiedTime) && hasArImages != null &&
                !"".equals(hasArImages) && !hasArImages.equalsIgnoreCase("null") &&
                BookLogic.getInstance().isHaveBookStructure(bookId, userID) && (pdfChapterProgress != 2)) {
            return (-1);
        }

        long ticket = Request.generateRequestId(GetBookInfoRequest.class, true);
        GetBookInfoRequest request = new GetBookInfoRequest(ticket, bookId, userID, deviceId, isDownload);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    /**
     * Sends the OTP with the login device parameter and device details, at priority 8.
     */
    public long OTP2sessionKey(String otp) {
        String deviceId = SyncDataLogic.getInstance().getLoginDeviceParam();
        String imei = SystemManager.getInstance().getIMEI();
        String brand = SystemManager.getInstance().getBrand();
        String model = SystemManager.getInstance().getModel();
        String osVersion = SystemManager.getInstance().getOSVersion();

        long ticket = Request.generateRequestId(OTP2SessionKeyRequest.class, true);
        OTP2SessionKeyRequest request = new OTP2SessionKeyRequest(ticket, otp, deviceId,
                imei, brand, model, osVersion);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    /**
     * The OTP in a successful reply reaches subscribers only through the bus event in onSuccess.
     */
    public long sessionKey2OTP(String sessionKey) {
        long ticket = Request.generateRequestId(SessionKey2OTPRequest.class, true);
        SessionKey2OTPRequest request = new SessionKey2OTPRequest(ticket, sessionKey);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    /**
     * The rent history page id is passed as given. The outcome is reported only by broadcast.
     */
    public long syncGetUserRentHistory(String accessToken, String userID, String pageID) {
        long ticket = Request.generateRequestId(GetUserRentHistoryRequest.class, true);
        GetUserRentHistoryRequest request = new GetUserRentHistoryRequest(ticket, userID, accessToken, pageID);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;

    }

    /**
     * Needs no user: only the device parameter goes with it.
     */
    public long syncWelecome() {
        String deviceId = SyncDataLogic.getInstance().getLoginDeviceParam();
        long ticket = Request.generateRequestId(GetWelecomeListRequest.class, true);
        GetWelecomeListRequest request = new GetWelecomeListRequest(ticket, deviceId);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    public long syncTrialBook(String id, String bookId) {
        String deviceId = SyncDataLogic.getInstance().getLoginDeviceParam();
        long ticket = Request.generateRequestId(GetTrialBookRequest.class, true);
        GetTrialBookRequest request = new GetTrialBookRequest(ticket, id, bookId, deviceId);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    /**
     * Results arrive both as a bus event and as a broadcast. The ERROR broadcast's message is the
     * error code.
     */
    public long syncOrderBookNotify(OrderBookNotificationParam param) {
        long ticket = Request.generateRequestId(OrderBookNotificationRequest.class, true);
        OrderBookNotificationRequest request = new OrderBookNotificationRequest(ticket, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    /**
     * Cancelling mirrors ordering: a bus event carrying the result String, then a broadcast from
     * notifyOldRequest.
     */
    public long syncCancelBookNotify(OrderBookNotificationParam param) {
        long ticket = Request.generateRequestId(DeleteOrderBookNotificationRequest.class, true);
        DeleteOrderBookNotificationRequest request = new DeleteOrderBookNotificationRequest(ticket, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    /**
     * Banner results reach listeners only by broadcast, since onSuccess has no branch for this
     * type.
     */
    public long syncBannerInfo(String userID, String token) {
        long id = Request.generateRequestId(GetBannerRequestV5.class, true);
        GetBannerRequestV5 request = new GetBannerRequestV5(id, userID, token);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * Reported only by broadcast, like the banner call, and queued at a timestamp priority.
     */
    public long syncUserBuyRecommendV5(String token) {
        long id = Request.generateRequestId(GetUserBuyRecommendRequestV5.class, true);
        GetUserBuyRecommendRequestV5 request = new GetUserBuyRecommendRequestV5(id, token);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * Its bus event carries no books, only SUCCESS or FAIL.
     */
    public long getSuggestBooksV5(String token, String userID, String bookId, String score) {
        long id = Request.generateRequestId(GetSuggestBooksRequestV5.class, true);
        GetSuggestBooksRequestV5 request = new GetSuggestBooksRequestV5(id, token, userID, bookId, score);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * The banner article package posts bus events for success and failure. Its broadcasts carry
     * only START and END.
     */
    public long syncBannerArticlePackageV5(String token, String userID) {
        long id = Request.generateRequestId(GetBannerArticlePackageRequestV5.class, true);
        GetBannerArticlePackageRequestV5 request = new GetBannerArticlePackageRequestV5(id, token, userID);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * Takes no parameters and runs at a timestamp priority, because the type is not listed in
     * getPriority.
     */
    public long getIapInfo() {
        long id = Request.generateRequestId(GetIapInfoRequest.class, true);
        GetIapInfoRequest iapInfoRequest = new GetIapInfoRequest(id);
        iapInfoRequest.setRequestListener(mRequestListener);
        addRequest(iapInfoRequest, getPriority(iapInfoRequest));
        return id;
    }

    public long sendIapReceipt(String orderId, String token, String items) {
        // Logs under the IAP info tag rather than TAG.
        Log.d("GetIapInfoRequest", "sendIapReceipt");

        long id = Request.generateRequestId(SendIapReceiptRequest.class, true);
        SendIapReceiptRequest request = new SendIapReceiptRequest(id, orderId, token, items);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * Preferences run at priority 8 and are reported only by broadcast.
     */
    public long syncPrefererence(String token) {
        long id = Request.generateRequestId(GetPreferenceRequest.class, true);
        GetPreferenceRequest request = new GetPreferenceRequest(id, token);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * events and category go to the request as ints. The dispatcher parses them from text, so
     * non-numeric text throws there.
     */
    public long syncSendErrorBackToServer(String appVersion, String userID, int events, int category, String message) {
        long id = Request.generateRequestId(SendErrorBackToServerRequest.class, true);
        SendErrorBackToServerRequest request = new SendErrorBackToServerRequest(id, appVersion,
                userID, events, category, message);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long sendLogToServerRequest(String userID, JSONArray jsonArray, boolean swapLog) {
        // A null or empty array queues nothing and returns -1, leaving the stored log states
        // untouched.
        if ((jsonArray != null) && (jsonArray.length() > 0)) {
            // Marks the user's logs as waiting before queuing. stopAllRequests sets them back if
            // the upload is dropped.
            BookDBManager.getInst().updatePISLogWaiting(userID);
            // Each upload carries its own logs: an id of its own keeps the queue from taking it for
            // one already waiting and dropping it.
            long id = Request.generateRequestId(SendLogToServerRequest.class, false);
            SendLogToServerRequest request = new SendLogToServerRequest(id, userID, jsonArray, swapLog);
            request.setRequestListener(mRequestListener);
            addRequest(request, getPriority(request));
            return id;
        } else {
            return -1;
        }
    }

    /**
     * The PIS reading report has no branch in the listener or in notifyOldRequest, so no event or
     * broadcast reports its outcome.
     */
    public long syncGetPisReadingReport(String userID) {
        long id = Request.generateRequestId(GetPisReadingRequest.class, true);
        GetPisReadingRequest request = new GetPisReadingRequest(id, userID);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * Runs at priority 0, so it can preempt any running cloneable request except one at 0.
     */
    public long pisPostUserUpgrade(String orderId, String userId) {
        long id = Request.generateRequestId(PisPostUserUpgradeRequest.class, true);
        PisPostUserUpgradeRequest request = new PisPostUserUpgradeRequest(id, orderId, userId);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * Post, delete and uncollect take their strings in different orders, so callers must match
     * each signature. None of the three has a listener or broadcast branch, so their outcomes are
     * not reported.
     */
    public long postArticleInterAction(String index, String articleId, String value, String astVersion) {
        long id = Request.generateRequestId(PostArticlesInteractionRequest.class, true);
        PostArticlesInteractionRequest request = new PostArticlesInteractionRequest(id, index, articleId, value, astVersion);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long deleteArticleInterAction(String index, String astVersion, String value, String articleId) {
        long id = Request.generateRequestId(DeleteArticlesInteractionRequest.class, true);
        DeleteArticlesInteractionRequest request = new DeleteArticlesInteractionRequest(id, index, astVersion, value, articleId);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long unCollectArticles(String index, String astVersion, String articleId) {
        long id = Request.generateRequestId(UncollectArticlesRequest.class, true);
        UncollectArticlesRequest request = new UncollectArticlesRequest(id, index, astVersion, articleId);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * Runs at priority 6. Its bus event carries the reply String on success and a view id on
     * failure.
     */
    public long getBookListV5(String accessToken, String userID, String query, String offSet, String range, String lang, String isSampleQuery, String getPDFMeta) {
        long id = Request.generateRequestId(GetBookListRequestV5.class, true);
        GetBookListRequestV5 request = new GetBookListRequestV5(id, accessToken, userID, query, offSet, range, lang, isSampleQuery, getPDFMeta);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long getSingleBookV5(String accessToken, String userID, String bookId, String pkgName, String isDownload) {
        long ticket = Request.generateRequestId(GetSingleBookRequestV5.class, true);
        // The boolean passed is true only when isDownload equals "0". A null isDownload throws
        // here.
        GetSingleBookRequestV5 request = new GetSingleBookRequestV5(ticket, accessToken, userID, bookId, pkgName, isDownload.equalsIgnoreCase("0"));
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    /**
     * The download record posts bus events for both outcomes. Its broadcasts carry only START and
     * END.
     */
    public long getUserDownloadRecordV5(String accessToken, String userID, String offSet, String range) {
        long id = Request.generateRequestId(GetUserDownloadRecordRequestV5.class, true);
        GetUserDownloadRecordRequestV5 request = new GetUserDownloadRecordRequestV5(id, accessToken,
                userID, offSet, range);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * The recommend book's success and failure go to the bus. Broadcasts for it carry only START
     * and END.
     */
    public long getRecommendBookV5(String accessToken, String userID, String bookId) {
        long ticket = Request.generateRequestId(GetRecommendBookRequest.class, true);
        GetRecommendBookRequest request = new GetRecommendBookRequest(ticket, accessToken, userID, bookId);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    /**
     * The mission calls take their whole payload in a param object. Only the auth token call has a
     * fixed priority (5); the other mission calls get timestamps.
     */
    public long getMissionAuthTokenV5(MissionAuthTokenRequestParam param) {
        long id = Request.generateRequestId(GetMissionAuthTokenRequestV5.class, true);
        GetMissionAuthTokenRequestV5 request = new GetMissionAuthTokenRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long getMissionPointsV5(MissionPointsRequestParam param) {
        long id = Request.generateRequestId(GetMissionPointsRequestV5.class, true);
        GetMissionPointsRequestV5 request = new GetMissionPointsRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long getMissionActivityV5(MissionActivityRequestParam param) {
        long id = Request.generateRequestId(GetMissionActivityRequestV5.class, true);
        GetMissionActivityRequestV5 request = new GetMissionActivityRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long getMissionActivityContentV5(MissionActivityContentRequestParam param) {
        long id = Request.generateRequestId(GetMissionActivityContentRequestV5.class, true);
        GetMissionActivityContentRequestV5 request = new GetMissionActivityContentRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * The same builder serves sign-in reads and writes. The request's isSignIn decides which event
     * pair onSuccess and onFail use.
     */
    public long getMissionSignInV5(MissionSignInRequestParam param) {
        long id = Request.generateRequestId(GetMissionSignInRequestV5.class, true);
        GetMissionSignInRequestV5 request = new GetMissionSignInRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long getMissionAwardsV5(MissionAwardsRequestParam param) {
        long id = Request.generateRequestId(GetMissionAwardsRequestV5.class, true);
        GetMissionAwardsRequestV5 request = new GetMissionAwardsRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * Takes the same param type as getMissionAwardsV5 but builds the content request, which fills
     * its event from its own fields.
     */
    public long getMissionAwardsContentV5(MissionAwardsRequestParam param) {
        long id = Request.generateRequestId(GetMissionAwardsContentRequestV5.class, true);
        GetMissionAwardsContentRequestV5 request = new GetMissionAwardsContentRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long getMissionExchangeV5(MissionExchangeRequestParam param) {
        long id = Request.generateRequestId(GetMissionExchangeRequestV5.class, true);
        GetMissionExchangeRequestV5 request = new GetMissionExchangeRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long getMissionDoExchangeV5(MissionDoExchangeRequestParam param) {
        long id = Request.generateRequestId(GetMissionDoExchangeRequestV5.class, true);
        GetMissionDoExchangeRequestV5 request = new GetMissionDoExchangeRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long getMissionExchangeRecordV5(MissionExchangeRecordRequestParam param) {
        long id = Request.generateRequestId(GetMissionExchangeRecordRequestV5.class, true);
        GetMissionExchangeRecordRequestV5 request = new GetMissionExchangeRecordRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * The search list and answer download list have no listener or broadcast branch, so no event
     * reports their outcome.
     */
    public long getMissionActivitySearchListV5(MissionActivitySearchListRequestParam param) {
        long id = Request.generateRequestId(GetMissionActivitySearchListRequestV5.class, true);
        GetMissionActivitySearchListRequestV5 request = new GetMissionActivitySearchListRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long getMissionActivityAnswerDownloadListV5(MissionActivityAnswerDownloadListRequestParam param) {
        long id = Request.generateRequestId(GetMissionActivityAnswerDownloadListRequestV5.class, true);
        GetMissionActivityAnswerDownloadListRequestV5 request = new
                GetMissionActivityAnswerDownloadListRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;

    }

    public long getMissionOTPV5(MissionOTPRequestParam param) {
        long id = Request.generateRequestId(GetMissionOTPRequestV5.class, true);
        GetMissionOTPRequestV5 request = new GetMissionOTPRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * Push click logs, download logs and privacy confirmations are sent without any event or
     * broadcast on the outcome.
     */
    public long setPushClickLogV5(SetPushClickLogRequestParam param) {
        long id = Request.generateRequestId(SetPushClickLogRequestV5.class, true);
        SetPushClickLogRequestV5 request = new SetPushClickLogRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long getBlogCategoriesV5(BlogCategoriesRequestParam param) {
        long id = Request.generateRequestId(GetBlogCategoriesRequestV5.class, true);
        GetBlogCategoriesRequestV5 request = new GetBlogCategoriesRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * The category data request posts its own event. The SaveBlogCategoryDataRequest inner type,
     * when it runs, posts a separate save event.
     */
    public long getBlogCategoryDataV5(BlogCategoryDataRequestParam param) {
        long id = Request.generateRequestId(GetBlogCategoryDataRequestV5.class, true);
        GetBlogCategoryDataRequestV5 request = new GetBlogCategoryDataRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long setUserDownloadLog(UserDownloadLogRequestParam param) {
        long id = Request.generateRequestId(SendUserDownloadLogRequestV5.class, true);
        SendUserDownloadLogRequestV5 request = new SendUserDownloadLogRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * Audio categories and audio book lists run at priority 5, ahead of book lists at 6.
     */
    public long getAudioPkgCategoryV5(AudioPkgCategoryRequestParam param) {
        long id = Request.generateRequestId(GetAudioPkgCategoryRequestV5.class, true);
        GetAudioPkgCategoryRequestV5 request = new GetAudioPkgCategoryRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long getAudioBookListV5(AudioBookListRequestParam param) {
        long ticket = Request.generateRequestId(GetAudioBookListRequestV5.class, true);
        GetAudioBookListRequestV5 request = new GetAudioBookListRequestV5(ticket, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    public long getAudioInfoV5(AudioInfoRequestParam param) {
        long ticket = Request.generateRequestId(GetAudioInfoRequestV5.class, true);
        GetAudioInfoRequestV5 request = new GetAudioInfoRequestV5(ticket, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    public long getListenBooklist(ListenBooklistRequestParam param) {
        long id = Request.generateRequestId(GetListenBooklistRequestV5.class, true);
        GetListenBooklistRequestV5 request = new GetListenBooklistRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long setAudioDownloadLogV5(AudioDownloadLogRequestParam param) {
        long ticket = Request.generateRequestId(SendAudioDownloadLogRequestV5.class, true);
        SendAudioDownloadLogRequestV5 request = new SendAudioDownloadLogRequestV5(ticket, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    public long setCookieClickLogV5(CookieClickLogRequestParam param) {
        long id = Request.generateRequestId(SendCookieClickLogRequestV5.class, true);
        SendCookieClickLogRequestV5 request = new SendCookieClickLogRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long hideBookDownloadLogV5(HideBookDownloadLogRequestParam param) {
        // The id is generated from the param class rather than from the request class.
        long id = Request.generateRequestId(HideBookDownloadLogRequestParam.class, true);
        HideBookDownloadLogRequestV5 request = new HideBookDownloadLogRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long sendWorldBookDayUserLocationV5(WorldBookDayUserLocationParam param) {
        long id = Request.generateRequestId(SendWorldBookDayUserLocationRequestV5.class, true);
        SendWorldBookDayUserLocationRequestV5 request = new SendWorldBookDayUserLocationRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long getRecommendKeyword(String accessToken, String userID, String limits) {
        long id = Request.generateRequestId(GetRecommendKeywordRequest.class, true);
        // limits is parsed here. Non-numeric text throws NumberFormatException before any request
        // is built.
        GetRecommendKeywordRequest request = new GetRecommendKeywordRequest(id, accessToken, userID, Integer.parseInt(limits));
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long getArDataV5(GetArDataRequestParam param) {
        long ticket = Request.generateRequestId(GetArDataRequestV5.class, true);
        GetArDataRequestV5 request = null;
        // A VIP param selects the three-argument constructor. Both forms share the ticket and the
        // listener.
        if (param.isVIP()) {
            request = new GetArDataRequestV5(ticket, param, "");
        } else {
            request = new GetArDataRequestV5(ticket, param);
        }
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return ticket;
    }

    public long getRecommenderV5(GetRecommenderRequestParam param) {
        long id = Request.generateRequestId(GetRecommenderRequestV5.class, true);
        GetRecommenderRequestV5 request = new GetRecommenderRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * Company AR data runs at priority 6 and is reported only on the bus.
     */
    public long getCompanyArData(GetCompanyArDataRequestParam param) {
        long id = Request.generateRequestId(GetCompanyArDataRequest.class, true);
        GetCompanyArDataRequest request = new GetCompanyArDataRequest(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long get3DBookPictures(Get3DBookPicturesRequestParam param) {
        long id = Request.generateRequestId(Get3DBookPicturesRequest.class, true);
        Get3DBookPicturesRequest request = new Get3DBookPicturesRequest(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long getNewARObjZip(GetNewARObjZipRequestParam param) {
        long id = Request.generateRequestId(GetNewARObjZipRequest.class, true);
        GetNewARObjZipRequest request = new GetNewARObjZipRequest(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long getOMIAEventArticle(GetOMIAEventArticleRequestParam param) {
        long id = Request.generateRequestId(GetOMIAEventArticleRequest.class, true);
        GetOMIAEventArticleRequest request = new GetOMIAEventArticleRequest(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long getOMIAEventArticleRecommend(GetOMIAEventArticleRecommendRequestParam param) {
        long id = Request.generateRequestId(GetOMIAEventArticleRecommendRequest.class, true);
        GetOMIAEventArticleRecommendRequest request = new GetOMIAEventArticleRecommendRequest(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long familyCheck(FamilyCheckParam param) {
        long id = Request.generateRequestId(FamilyCheckRequest.class, true);
        FamilyCheckRequest request = new FamilyCheckRequest(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * Favorites run at priority 5. The success event carries the raw List result.
     */
    public long getFavorite(GetFavoriteParam param) {
        long id = Request.generateRequestId(GetFavoriteRequest.class, true);
        GetFavoriteRequest request = new GetFavoriteRequest(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * Popular, new release and read-usual lists use timestamp priorities. Their bus events carry
     * an item count.
     */
    public long getPopular(TokenOnlyParam param) {
        long id = Request.generateRequestId(GetPopularRequest.class, true);
        GetPopularRequest request = new GetPopularRequest(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long getNewRelease(TokenOnlyParam param) {
        long id = Request.generateRequestId(GetNewReleaseRequest.class, true);
        GetNewReleaseRequest request = new GetNewReleaseRequest(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long getReadUsual(TokenOnlyParam param) {
        long id = Request.generateRequestId(GetReadUsualRequest.class, true);
        GetReadUsualRequest request = new GetReadUsualRequest(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * Home mode runs at priority 0 and home data at 3. Both are reported only on the bus.
     */
    public long getHomeModeData(HomeModeRequestParam param) {
        long id = Request.generateRequestId(GetHomeModeRequestV5.class, true);
        GetHomeModeRequestV5 request = new GetHomeModeRequestV5(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long getHomeData(TokenOnlyParam param) {
        long id = Request.generateRequestId(GetHomeDataRequest.class, true);
        GetHomeDataRequest request = new GetHomeDataRequest(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * The search reply counts as a success only when it is a String of digits.
     */
    public long getBookSearchResult(GetBookSearchResultParam param) {
        long id = Request.generateRequestId(GetSearchResultRequest.class, true);
        GetSearchResultRequest request = new GetSearchResultRequest(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long setPrivacyStatementConfirmLog(PrivacyStatementConfirmLogRequestParam param) {
        long id = Request.generateRequestId(SendPrivacyStatementConfirmRequest.class, true);
        SendPrivacyStatementConfirmRequest request = new SendPrivacyStatementConfirmRequest(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * The summary event carries only the outcome.
     */
    public long getSummary(String userID, String token, String bookID) {
        long id = Request.generateRequestId(GetSummaryRequest.class, true);
        GetSummaryRequest request = new GetSummaryRequest(id, userID, token, bookID);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long getTtsAudio(GetTtsAudioRequestParam param) {
        long id = Request.generateRequestId(GetTtsAudioRequest.class, true);
        GetTtsAudioRequest request = new GetTtsAudioRequest(id, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    public long getHamikoInfo(String userID, String token) {
        long id = Request.generateRequestId(GetHamikoInfoRequest.class, true);
        GetHamikoInfoRequest request = new GetHamikoInfoRequest(id, userID, token);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return id;
    }

    /**
     * Maps a RequestType and positional args to a builder and returns its ticket, or -1 for a type
     * with no case. A null arg passed through String.valueOf becomes the text "null". A
     * Boolean.valueOf on text is true only for "true" in any case. Too few args throw
     * ArrayIndexOutOfBoundsException.
     */
    public long addRequestToPriorityQueue(RequestType type, Object... args) {
        DEBUG(TAG, "Request addRequestToPriorityQueue type=" + type.toString());
        switch (type) {
            case SEND_IAP_RECEIPT: {
                // args are the order id, token and items, each turned to text.
                return sendIapReceipt(String.valueOf(args[0]), String.valueOf(args[1]), String.valueOf(args[2]));
            }
            case GET_HOME_MODE_DATA:
                return getHomeModeData((HomeModeRequestParam) args[0]);

            case GET_HAMIKO_INFO:
                return getHamikoInfo(String.valueOf(args[0]), String.valueOf(args[1]));

            case GET_TTS_AUDIO:
                return getTtsAudio((GetTtsAudioRequestParam) args[0]);

            case GET_SUMMARY:
                return getSummary(String.valueOf(args[0]), String.valueOf(args[1]), String.valueOf(args[2]));

            case GET_BOOK_SEARCH_RESULT:
                return getBookSearchResult((GetBookSearchResultParam) args[0]);

            case GET_HOME_DATA:
                return getHomeData((TokenOnlyParam) args[0]);

            case GET_READ_USUAL:
                return getReadUsual((TokenOnlyParam) args[0]);

            case GET_POPULAR:
                return getPopular((TokenOnlyParam) args[0]);

            case GET_NEW_RELEASE:
                return getNewRelease((TokenOnlyParam) args[0]);

            case GET_FAVORITE:
                return getFavorite((GetFavoriteParam) args[0]);

            case FAMILY_CHECK:
                return familyCheck((FamilyCheckParam) args[0]);

            case GET_OMIA_EVENT_ARTICLE:
                return getOMIAEventArticle((GetOMIAEventArticleRequestParam) args[0]);

            case GET_OMIA_EVENT_ARTICLE_RECOMMEND:
                return getOMIAEventArticleRecommend((GetOMIAEventArticleRecommendRequestParam) args[0]);

            case GET_COMPANY_AR_DATA:
                return getCompanyArData((GetCompanyArDataRequestParam) args[0]);

            case GET_3D_BOOK_JPG:
                return get3DBookPictures((Get3DBookPicturesRequestParam) args[0]);

            case GET_NEW_AR_OBJ_ZIP:
                return getNewARObjZip((GetNewARObjZipRequestParam) args[0]);

            case GET_RECOMMENDER_V5:
                return getRecommenderV5((GetRecommenderRequestParam) args[0]);

            case SEND_WORLD_BOOK_DAY_USER_LOCATION_V5:
                return sendWorldBookDayUserLocationV5((WorldBookDayUserLocationParam) args[0]);

            case SET_COOKIE_CLICK_LOG_V5:
                return setCookieClickLogV5((CookieClickLogRequestParam) args[0]);

            case GET_AUDIO_INFO_V5:
                return getAudioInfoV5((AudioInfoRequestParam) args[0]);

            case GET_LISTEN_BOOKLIST:
                return getListenBooklist((ListenBooklistRequestParam) args[0]);

            case GET_AUDIO_BOOKLIST_V5:
                return getAudioBookListV5((AudioBookListRequestParam) args[0]);

            case GET_AUDIO_PKGCATEGORY_V5:
                return getAudioPkgCategoryV5((AudioPkgCategoryRequestParam) args[0]);

            case GET_SUGGEST_BOOKS_V5:
                return getSuggestBooksV5(String.valueOf(args[0]), String.valueOf(args[1]), String.valueOf(args[2]), String.valueOf(args[3]));

            case GET_BANNER_ARTICLE_PACKAGE_V5:
                return syncBannerArticlePackageV5(String.valueOf(args[0]), String.valueOf(args[1]));

            case GET_USER_BUY_RECOMMEND_V5:
                return syncUserBuyRecommendV5(String.valueOf(args[0]));

            case GET_BANNER_INFO:
                return syncBannerInfo(String.valueOf(args[0]), String.valueOf(args[1]));

            case DELETE_ORDER_BOOK_NOTIFICATION:
                return syncCancelBookNotify((OrderBookNotificationParam) args[0]);

            case GET_BOOK_INFO:
                // args[0] is not used: bookId is args[2], userID args[1], and args[3] and args[4]
                // are the download and shelf flags as text.
                return syncBookInfo(String.valueOf(args[2]), String.valueOf(args[1]), Boolean.valueOf(String.valueOf(args[3])), Boolean.valueOf(String.valueOf(args[4])));

            case GET_ALL_BOOK_LIST:
                // args[2] goes through text, so Boolean.TRUE and "true" both give true, and
                // anything else gives false.
                return syncBookList(String.valueOf(args[0]), String.valueOf(args[1]), Boolean.valueOf(String.valueOf(args[2])));

            case GET_PKG_BOOK_LIST_ONLY:
                return syncOnlyBookList(String.valueOf(args[0]), String.valueOf(args[1]));

            case ORDER_BOOK_NOTIFICATION:
                return syncOrderBookNotify((OrderBookNotificationParam) args[0]);

            case GET_WELECOME_LIST:
                return syncWelecome();

            case GET_MR_PACKAGE_LIST:
                // Order is swapped: args[1] is the token and args[0] the user id.
                return syncUserMRPackageInfo(String.valueOf(args[1]), String.valueOf(args[0]));

            case GET_PUSH_LIST:
                // The unread-only flag is true only when args[2] reads "1". For example, 1 or "1"
                // give true and "true" gives false.
                return syncPushlist(String.valueOf(args[0]), String.valueOf(args[1]), "1".equals(String.valueOf(args[2])));

            case GET_PREFERENCE:
                return syncPrefererence(String.valueOf(args[0]));

            case GET_RECOMMEND_ARTICLE_TYPE:
                // The user comes from SystemManager's current user, and args[0] is the token.
                return syncSelectionVIPArticleTypes(SystemManager.getInstance().getCurrentUser(), String.valueOf(args[0]));

            case GET_SELECTION_LASTEST:
                return syncSelectionVIPArticleLatest(String.valueOf(args[0]), String.valueOf(args[1]), String.valueOf(args[2]), String.valueOf(args[3]));

            case GET_TRAIL_BOOK:
                // args[2] is the id and args[1] the book id, while args[0] is not used.
                return syncTrialBook(String.valueOf(args[2]), String.valueOf(args[1]));

            case SEND_LOG_TO_SERVER:
                // args[0] must already be a JSONArray, args[1] is the user id and args[2] the swap
                // flag.
                return sendLogToServerRequest(String.valueOf(args[1]), (JSONArray) args[0], Boolean.valueOf(String.valueOf(args[2])));

            case GET_PIS_READING:
                return syncGetPisReadingReport(String.valueOf(args[0]));

            case GET_COUPON_TICKET:
                // Pages are parsed from args[2], so non-numeric text throws. The page limit stays
                // text.
                return syncCouponTicket(String.valueOf(args[0]), String.valueOf(args[1]), Integer.valueOf(String.valueOf(args[2])), String.valueOf(args[3]));

            case UPLOAD_GCM_TOKEN:
                // args[3] is the token, args[0] the user id and args[1] the launch type. args[2]
                // is not read.
                return uploadGCMToken(String.valueOf(args[3]), String.valueOf(args[0]), String.valueOf(args[1]));

            case SEND_ERROR_BACK_TO_SERVER:
                // Events and category are parsed from args[2] and args[3].
                return syncSendErrorBackToServer(String.valueOf(args[0]), String.valueOf(args[1]), Integer.valueOf(String.valueOf(args[2])), Integer.valueOf(String.valueOf(args[3])), String.valueOf(args[4]));

            case GET_USER_RENT_HISTOY:
                // args[1] is the token, args[0] the user id and args[2] the page id.
                return syncGetUserRentHistory(String.valueOf(args[1]), String.valueOf(args[0]), String.valueOf(args[2]));

            case SESSION_KEY_2_OTP:
                return sessionKey2OTP(String.valueOf(args[0]));

            case OTP_2_SESSION_KEY:
                return OTP2sessionKey(String.valueOf(args[0]));

            case PIS_POST_USER_UPGRADE:
                return pisPostUserUpgrade(String.valueOf(args[0]), String.valueOf(args[1]));

            case GET_RECOMMEND_ARTICLE:
                // args[2] is the user, args[0] the token, args[3] and args[4] the pages and limit,
                // args[5] the VIP flag and args[6] the type id.
                return syncSelectionVIPArticle(String.valueOf(args[2]), String.valueOf(args[0]), Integer.valueOf(String.valueOf(args[3])), Integer.valueOf(String.valueOf(args[4])), Boolean.valueOf(String.valueOf(args[5])), String.valueOf(args[6]));

            case GET_SELECTION_SINGLE_ARTICLE:
                // Both single-article cases take the user from args[2], the token from args[0] and
                // the article id from args[1].
                return syncSelectionSingleArticle(String.valueOf(args[2]), String.valueOf(args[0]), String.valueOf(args[1]));

            case GET_SELECTION_SINGLE_ARTICLE_RECOMMEND:
                return syncSelectionRecommendArticle(String.valueOf(args[2]), String.valueOf(args[0]), String.valueOf(args[1]));

            case POST_WEB_ARTICLE_INTERACTION:
                return postArticleInterAction(String.valueOf(args[0]), String.valueOf(args[1]), String.valueOf(args[2]), String.valueOf(args[3]));

            case DELETE_WEB_ARTICLE_INTERACTION:
                return deleteArticleInterAction(String.valueOf(args[0]), String.valueOf(args[1]), String.valueOf(args[2]), String.valueOf(args[3]));

            case UNCOLLECT_ARTICLES:
                return unCollectArticles(String.valueOf(args[0]), String.valueOf(args[1]), String.valueOf(args[2]));

            case GET_BOOK_LIST_V5:
                // Book list args run in signature order, from token to PDF meta flag, all as text.
                return getBookListV5(String.valueOf(args[0]), String.valueOf(args[1]), String.valueOf(args[2]), String.valueOf(args[3]), String.valueOf(args[4]), String.valueOf(args[5]), String.valueOf(args[6]), String.valueOf(args[7]));

            case GET_SINGLE_BOOK_V5:
                return getSingleBookV5(String.valueOf(args[0]), String.valueOf(args[1]), String.valueOf(args[2]), String.valueOf(args[3]), String.valueOf(args[4]));

            case GET_USER_DOWNLOAD_RECORD_V5:
                return getUserDownloadRecordV5(String.valueOf(args[0]), String.valueOf(args[1]), String.valueOf(args[2]), String.valueOf(args[3]));

            case GET_RECOMMEND_BOOK:
                return getRecommendBookV5(String.valueOf(args[0]), String.valueOf(args[1]), String.valueOf(args[2]));

            case GET_MISSION_AUTH_TOKEN_v5:
                return getMissionAuthTokenV5((MissionAuthTokenRequestParam) args[0]);

            case GET_MISSION_POINTS_v5:
                return getMissionPointsV5((MissionPointsRequestParam) args[0]);

            case GET_MISSION_ACTIVITY_V5:
                return getMissionActivityV5((MissionActivityRequestParam) args[0]);

            case GET_MISSION_ACTIVITY_CONTENT_V5:
                return getMissionActivityContentV5((MissionActivityContentRequestParam) args[0]);

            case GET_MISSION_SIGNIN_V5:
                return getMissionSignInV5((MissionSignInRequestParam) args[0]);

            case GET_MISSION_AWARDS_V5:
                return getMissionAwardsV5((MissionAwardsRequestParam) args[0]);

            case GET_MISSION_AWARDS_CONTENT_V5:
                return getMissionAwardsContentV5((MissionAwardsRequestParam) args[0]);

            case GET_MISSION_EXCHANGE_V5:
                return getMissionExchangeV5((MissionExchangeRequestParam) args[0]);

            case GET_MISSION_DOEXCHANGE_V5:
                return getMissionDoExchangeV5((MissionDoExchangeRequestParam) args[0]);

            case GET_MISSION_EXCHANGE_RECORD_V5:
                return getMissionExchangeRecordV5((MissionExchangeRecordRequestParam) args[0]);

            case GET_MISSION_ACTIVITY_SEARCH_LIST_V5:
                return getMissionActivitySearchListV5((MissionActivitySearchListRequestParam) args[0]);

            case GET_MISSION_ACTIVITY_ANSWER_DOWNLOAD_LIST_V5:
                return getMissionActivityAnswerDownloadListV5((MissionActivityAnswerDownloadListRequestParam) args[0]);

            case GET_MISSION_OTP_V5:
                return getMissionOTPV5((MissionOTPRequestParam) args[0]);

            case SET_PUSH_CLICK_LOG_V5:
                return setPushClickLogV5((SetPushClickLogRequestParam) args[0]);

            case GET_BLOG_CATEGORIES_V5:
                return getBlogCategoriesV5((BlogCategoriesRequestParam) args[0]);

            case GET_BLOG_CATEGORY_DATA_V5:
                return getBlogCategoryDataV5((BlogCategoryDataRequestParam) args[0]);

            case SET_USER_DOWNLOAD_LOG_V5:
                return setUserDownloadLog((UserDownloadLogRequestParam) args[0]);

            case SET_AUDIO_DOWNLOAD_LOG_V5:
                return setAudioDownloadLogV5((AudioDownloadLogRequestParam) args[0]);

            case HIDE_BOOK_DOWNLOAD_LOG_V5:
                return hideBookDownloadLogV5((HideBookDownloadLogRequestParam) args[0]);

            case GET_RECOMMEND_KEYWORD:
                return getRecommendKeyword(String.valueOf(args[0]), String.valueOf(args[1]), String.valueOf(args[2]));

            case SET_PRIVACY_STATEMENT_CONFIRM_LOG:
                return setPrivacyStatementConfirmLog((PrivacyStatementConfirmLogRequestParam) args[0]);

            case GET_IAP_INFO:
                return getIapInfo();

            case GET_AR_DATA_V5:
                return getArDataV5((GetArDataRequestParam) args[0]);
        }
        // Reached for any RequestType without a case, so the caller gets -1, the same value a
        // builder returns when it skips a request.
        return (-1);
    }

    /**
     * Maps a request and stage to a RequestType and a stage enum, gathers an optional message or
     * Parcelable, then broadcasts them. It serves request types that report by broadcast rather
     * than by their own bus event.
     */
    private void notifyOldRequest(Request request, RequestNotifyType notifyType, Object requestResult) {
        try {
            long ticket = request.getId();
            String msg = "";
            // Stays null for unmapped types and for unmapped stages such as TIMEOUT. A null type
            // means no broadcast is sent.
            Enum type = null;
            RequestType requestType = null;
            // Never assigned in this method, so broadcasts from here carry no "result code" extra.
            String mResultCode = null;
            Parcelable data = null;

            if (request instanceof DeleteOrderBookNotificationRequest) {
                requestType = RequestType.DELETE_ORDER_BOOK_NOTIFICATION;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.DeleteOrderBookNotification.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    type = RequestEvent.DeleteOrderBookNotification.SUCCEED;
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.DeleteOrderBookNotification.ERROR;
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.DeleteOrderBookNotification.END;
                }
            } else if (request instanceof OrderBookNotificationRequest) {
                requestType = RequestType.ORDER_BOOK_NOTIFICATION;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.OrderBookNotification.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    type = RequestEvent.OrderBookNotification.SUCCEED;
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.OrderBookNotification.ERROR;
                    if (requestResult != null) {
                        // On an order failure the message is the error code alone.
                        msg = ((RequestError) requestResult).getErrorCode();
                    }
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.OrderBookNotification.END;
                }
            } else if (request instanceof GetBookInfoRequest) {
                requestType = RequestType.GET_BOOK_INFO;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.GetBookInfo.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    type = RequestEvent.GetBookInfo.SUCCEED;
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.GetBookInfo.ERROR;
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.GetBookInfo.END;
                }
            } else if (request instanceof GetBannerRequestV5) {
                requestType = RequestType.GET_BANNER_INFO;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.GetBannerInfo.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    type = RequestEvent.GetBannerInfo.SUCCEED;
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.GetBannerInfo.ERROR;
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.GetBannerInfo.END;
                }
            } else if (request instanceof GetFullBookListRequest) {
                // The user id is read before the stage is checked, because every stage below
                // updates SyncDataLogic for that user.
                String userId = ((GetFullBookListRequest) request).getUserId();
                requestType = RequestType.GET_ALL_BOOK_LIST;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.GetAllBookList.START;
                    // START marks the user's app update as in progress, success marks it succeeded
                    // and failure marks it failed. END leaves the state as it stands.
                    SyncDataLogic.getInstance().setAPPUpdateStatus(userId, SyncDataLogic.AppUpdateState.APP_UPDATEING);
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    type = RequestEvent.GetAllBookList.SUCCEED;
                    SyncDataLogic.getInstance().setAPPUpdateStatus(userId, SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS);
                    // The ticket goes with the finish call, so SyncDataLogic can tell which of its
                    // book-list requests completed.
                    SyncDataLogic.getInstance().updateBookListFinished(userId, ticket);
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.GetAllBookList.ERROR;
                    SyncDataLogic.getInstance().setAPPUpdateStatus(userId, SyncDataLogic.AppUpdateState.APP_UPDATE_FAIL);
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.GetAllBookList.END;
                }
            } else if (request instanceof GetWelecomeListRequest) {
                requestType = RequestType.GET_WELECOME_LIST;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.GetWelecomeList.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    type = RequestEvent.GetWelecomeList.SUCCEED;
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.GetWelecomeList.ERROR;
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.GetWelecomeList.END;
                }
            } else if (request instanceof GetUserMRPackageListRequest) {
                requestType = RequestType.GET_MR_PACKAGE_LIST;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.GetMRPackageList.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    type = RequestEvent.GetMRPackageList.SUCCEED;
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.GetMRPackageList.ERROR;
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.GetMRPackageList.END;
                }
            } else if (request instanceof GetPushListRequest) {
                requestType = RequestType.GET_PUSH_LIST;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.GetPushList.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    type = RequestEvent.GetPushList.SUCCEED;
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.GetPushList.ERROR;
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.GetPushList.END;
                }
            } else if (request instanceof GetPreferenceRequest) {
                requestType = RequestType.GET_PREFERENCE;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.GetPreference.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    type = RequestEvent.GetPreference.SUCCEED;
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.GetPreference.ERROR;
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.GetPreference.END;
                }
            } else if (request instanceof GetSelectionLatestRequest) {
                requestType = RequestType.GET_SELECTION_LASTEST;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.GetSelectionLastest.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    if (requestResult != null && requestResult instanceof ServerSelectionLastest) {
                        // The count is appended to the empty message as text: a count of 12 gives
                        // "12". A null result or another type leaves it empty.
                        msg += ((ServerSelectionLastest) requestResult).getCount();
                    }
                    type = RequestEvent.GetSelectionLastest.SUCCEED;
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.GetSelectionLastest.ERROR;
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.GetSelectionLastest.END;
                }
            } else if (request instanceof GetCouponTicketRequest) {
                requestType = RequestType.GET_COUPON_TICKET;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.GetCouponTicket.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    if (requestResult != null && requestResult instanceof CouponTicket) {
                        // A CouponTicket result travels as the broadcast's "data" extra. Any other
                        // result leaves data null.
                        data = (CouponTicket) requestResult;
                    }
                    type = RequestEvent.GetCouponTicket.SUCCEED;
                } else if (notifyType == RequestNotifyType.ERROR) {
                    if (requestResult != null && requestResult instanceof RequestError) {
                        // The message joins code and message with a comma: code "12" and message
                        // "bad" give "12,bad".
                        msg = ((RequestError) requestResult).getErrorCode() + "," +
                                ((RequestError) requestResult).getErrorMsg();
                    }
                    type = RequestEvent.GetCouponTicket.ERROR;
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.GetCouponTicket.END;
                }
            } else if (request instanceof GetTrialBookRequest) {
                requestType = RequestType.GET_TRAIL_BOOK;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.GetTrialBook.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    type = RequestEvent.GetTrialBook.SUCCEED;
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.GetTrialBook.ERROR;
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.GetTrialBook.END;
                }
            } else if (request instanceof UploadGCMTokenRequest) {
                requestType = RequestType.UPLOAD_GCM_TOKEN;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.UploadGCMToken.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    type = RequestEvent.UploadGCMToken.SUCCEED;
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.UploadGCMToken.ERROR;
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.UploadGCMToken.END;
                }
            } else if (request instanceof SendErrorBackToServerRequest) {
                requestType = RequestType.SEND_ERROR_BACK_TO_SERVER;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.SendErrorBackToServer.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    type = RequestEvent.SendErrorBackToServer.SUCCEED;
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.SendErrorBackToServer.ERROR;
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.SendErrorBackToServer.END;
                }
            } else if (request instanceof GetUserRentHistoryRequest) {
                requestType = RequestType.GET_USER_RENT_HISTOY;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.GetUserRentHistory.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    type = RequestEvent.GetUserRentHistory.SUCCEED;
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.GetUserRentHistory.ERROR;
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.GetUserRentHistory.END;
                }
            } else if (request instanceof SessionKey2OTPRequest) {
                requestType = RequestType.SESSION_KEY_2_OTP;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.SessionKey2OTP.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    type = RequestEvent.SessionKey2OTP.SUCCEED;
                    // The OTP becomes the message. A null result throws here and is caught below,
                    // so no SUCCEED broadcast goes out.
                    msg = ((ServerSessionKey2OTP) requestResult).getOTP();
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.SessionKey2OTP.ERROR;
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.SessionKey2OTP.END;
                }
            } else if (request instanceof OTP2SessionKeyRequest) {
                requestType = RequestType.OTP_2_SESSION_KEY;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.OTP2SessionKey.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    type = RequestEvent.OTP2SessionKey.SUCCEED;
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.OTP2SessionKey.ERROR;
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.OTP2SessionKey.END;
                }
            } else if (request instanceof PisPostUserUpgradeRequest) {
                requestType = RequestType.PIS_POST_USER_UPGRADE;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.PisPostUserUpgrade.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    type = RequestEvent.PisPostUserUpgrade.SUCCEED;
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.PisPostUserUpgrade.ERROR;
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.PisPostUserUpgrade.END;
                }
            } else if (request instanceof GetSelectionVIPArticleRequest) {
                requestType = RequestType.GET_RECOMMEND_ARTICLE;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.GetRecommendArticle.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    type = RequestEvent.GetRecommendArticle.SUCCEED;
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.GetRecommendArticle.ERROR;
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.GetRecommendArticle.END;
                }
            } else if (request instanceof GetSelectionArticleRecommendRequest) {
                // This type posts a generic RequestBusEvent instead of a broadcast. It posts only
                // on success with a non-null result or on error, and type stays null, so START and
                // END send nothing.
                if (notifyType == RequestNotifyType.SUCCESS && requestResult != null) {
                    RequestBusEvent busEvent = new RequestBusEvent(request.getClass(), request.getId(), RequestBusEvent.Event.SUCCEED);
                    busEvent.setData(requestResult);
                    BusProvider.getInstance().post(busEvent);
                } else if (notifyType == RequestNotifyType.ERROR) {
                    RequestBusEvent busEvent = new RequestBusEvent(request.getClass(), request.getId(), RequestBusEvent.Event.ERROR);
                    BusProvider.getInstance().post(busEvent);
                }

            } else if (request instanceof GetSingleBookRequestV5) {
                requestType = RequestType.GET_SINGLE_BOOK_V5;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.GetSingleBookV5.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    type = RequestEvent.GetSingleBookV5.SUCCEED;
                    // The reply String becomes the message, matching the bus event posted in
                    // onSuccess.
                    msg = (String) requestResult;
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.GetSingleBookV5.ERROR;
                    if (requestResult != null && requestResult instanceof RequestError) {
                        // The response code is appended to the empty message, so a code of 404
                        // gives "404".
                        msg += ((RequestError) requestResult).getResponseCode();
                    }
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.GetSingleBookV5.END;
                }
            } else if (request instanceof GetUserBuyRecommendRequestV5) {
                requestType = RequestType.GET_USER_BUY_RECOMMEND_V5;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.GetUserBuyRecommendV5.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    type = RequestEvent.GetUserBuyRecommendV5.SUCCEED;
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.GetUserBuyRecommendV5.ERROR;
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.GetUserBuyRecommendV5.END;
                }
            } else if (request instanceof GetUserDownloadRecordRequestV5) {
                requestType = RequestType.GET_USER_DOWNLOAD_RECORD_V5;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.GetUserDownloadRecordV5.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    type = RequestEvent.GetUserDownloadRecordV5.SUCCEED;
                    // A String result becomes the message and a Parcelable one becomes the data.
                    // Any other result leaves both as they were.
                    if (requestResult instanceof String) {
                        msg = (String) requestResult;
                    } else if (requestResult instanceof Parcelable) {
                        data = (Parcelable) requestResult;
                    }
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.GetUserDownloadRecordV5.ERROR;
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.GetUserDownloadRecordV5.END;
                }
            } else if (request instanceof GetBannerArticlePackageRequestV5) {
                requestType = RequestType.GET_BANNER_ARTICLE_PACKAGE_V5;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.GetBannerArticlePackageV5.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    type = RequestEvent.GetBannerArticlePackageV5.SUCCEED;
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.GetBannerArticlePackageV5.ERROR;
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.GetBannerArticlePackageV5.END;
                }
            } else if (request instanceof GetRecommendBookRequest) {
                requestType = RequestType.GET_RECOMMEND_BOOK;

                if (notifyType == RequestNotifyType.START) {
                    type = RequestEvent.GetRecommendBook.START;
                } else if (notifyType == RequestNotifyType.SUCCESS) {
                    type = RequestEvent.GetRecommendBook.SUCCEED;
                } else if (notifyType == RequestNotifyType.ERROR) {
                    type = RequestEvent.GetRecommendBook.ERROR;
                } else if (notifyType == RequestNotifyType.END) {
                    type = RequestEvent.GetRecommendBook.END;
                }
            }

            if (type != null) {
                // The stage enum is cast to Serializable for the EVENT extra, with requestType
                // naming the broadcast action.
                sendBroadcast(ticket, requestType, (Serializable) type, msg, mResultCode, data);
            }
        } catch (Exception e) {
            // Any exception in mapping or sending is printed and swallowed, so a failure here
            // never reaches the request listener that called it.
            e.printStackTrace();
        }
    }

    /**
     * The action string is the RequestType's name, so receivers register for that name and tell
     * stages apart by the EVENT extra. "data" and "result code" are added only when non-null.
     * Delivery is local to this app's process, and the return value reports whether any receiver
     * matched.
     */
    private boolean sendBroadcast(long ticket, RequestType eventType, Serializable event, String message, String requestResultCode, Parcelable parcelable) {
        Intent intentBroadcast = new Intent(eventType.toString());
        intentBroadcast.putExtra(EVENT, event);
        intentBroadcast.putExtra(MESSAGE, message);
        intentBroadcast.putExtra(TICKET, ticket);
        if (parcelable != null)
            intentBroadcast.putExtra("data", parcelable);
        if (requestResultCode != null)
            intentBroadcast.putExtra("result code", requestResultCode);

        return LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentBroadcast);
    }

    /**
     * Sent when a request fails with error code "-1". The broadcast always names
     * GET_MR_PACKAGE_LIST as its request type, whichever request failed, and the ticket identifies
     * the failing request.
     */
    private boolean sendSessionKeyFailBroadcast(long ticket) {
        Intent intentBroadcast = new Intent(RequestType.REQUEST_RESULT_CODE.toString());
        intentBroadcast.putExtra("request type", RequestType.GET_MR_PACKAGE_LIST.toString());
        intentBroadcast.putExtra("result code", "-1");
        intentBroadcast.putExtra(TICKET, ticket);

        return LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentBroadcast);
    }

    /**
     * Stages notifyOldRequest distinguishes. The listener passes START, SUCCESS, ERROR and END.
     */
    private enum RequestNotifyType {START, SUCCESS, TIMEOUT, ERROR, END}
}
