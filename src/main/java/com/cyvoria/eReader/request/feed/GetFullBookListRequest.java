/*
 * Runs a startup sync chain as one feed request: the constructor builds the sub-requests, and
 * execute() runs them one after another on the calling thread, pausing 100 ms before each. The
 * mission auth token, app version, user package list, package category sync and book list steps
 * form a chain in which a step runs only while every earlier step succeeded. The last step to run
 * supplies the error reported on failure. Push list, recommended books and the subscription book
 * lookup run outside that chain, and their results do not change the outcome. Events on
 * BusProvider report the auth token result and the end of the package steps.
 */
package com.cyvoria.eReader.request.feed;

import android.database.Cursor;

import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyGetPkgFinishedEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionAuthToken;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

public class GetFullBookListRequest extends FeedRequest
{
    protected final String TAG = this.getClass().getSimpleName();

    private long id;
    private String userId;
    private String sessionKey;
    private boolean isSyncBookList;
    private String lastUpdate;
    private String device;
    private String vipCategory;
    private GetUserMRPackageListRequest mUserMRPackageListRequest;
    private SyncPkgCategoryRequest mSyncPkgCategoryRequest;
    private GetServerIPRequest mServerIPRequest;
    private GetAppVersionRequest mAppVersionRequest;
    private GetBookListRequest mBookListRequest;
    private GetRecommendBookRequest mRecommendBookRequest;
    private GetRecommendKeywordRequest mRecommendKeywordRequest;
    private GetMissionAuthTokenRequestV5 mMissionAuthTokenRequest;
    private boolean isGetPackage;

    public GetFullBookListRequest(long id, String sessionKey, String userId
            , String device, String vipCategory, boolean isSyncBookList, boolean isGetPackage)
    {
        super(id, null);
        this.id = id;
        this.userId = userId;
        this.sessionKey = sessionKey;
        this.isSyncBookList = isSyncBookList;
        this.device = device;
        this.vipCategory = vipCategory;
        this.isGetPackage = isGetPackage;
        // The package list request is built only when isGetPackage is true; otherwise the field
        // stays null and execute() skips that step.
        if (isGetPackage)
        {
            mUserMRPackageListRequest = new GetUserMRPackageListRequest(id, sessionKey, userId);
        }

        mSyncPkgCategoryRequest = new SyncPkgCategoryRequest(id, sessionKey, userId, device, "4");
        mServerIPRequest = new GetServerIPRequest(id);
        mAppVersionRequest = new GetAppVersionRequest(id, userId);
        mRecommendBookRequest = new GetRecommendBookRequest(id, sessionKey, userId, device);
        mMissionAuthTokenRequest = new GetMissionAuthTokenRequestV5(id, userId, sessionKey);

        // A last update time of "0" forces a book list sync even when the caller passed
        // isSyncBookList false. Only the parameter is overwritten, and the field keeps the
        // caller's value, so clone() passes the original flag and this check runs again.
        String lastUpdate = SyncDataLogic.getInstance().checkLastUpdateTime(userId);
        if (lastUpdate.equalsIgnoreCase("0"))
        {
            isSyncBookList = true;
        }

        // In experience mode the book list request is built only when getPrefIsUpdateBook40 is set
        // and a sync is wanted; otherwise any wanted sync builds it. When neither holds,
        // mBookListRequest stays null and execute() skips that step.
        if (PersonalLogic.getInstance().isExperience())
        {
            boolean isGetBookList = false;
            if (UserPreferencesManager.getInstance().getPrefIsUpdateBook40() && isSyncBookList)
            {
                isGetBookList = true;
            }
            if (isGetBookList)
            {
                mBookListRequest = new GetBookListRequest(id, sessionKey, userId, device, lastUpdate);
            }
        }
        else if (isSyncBookList)
        {
            mBookListRequest = new GetBookListRequest(id, sessionKey, userId, device, lastUpdate);
        }

    }

    @Override
    public void execute() throws Exception
    {
        DEBUG(TAG, "Request START = GetAllBookList");
        boolean isRequestSuccess = true;

        RequestError error = null;
        FeedRequest requestFailObject = null;

        // The constructor always builds this request, so the auth token step runs first. Its
        // outcome seeds isRequestSuccess for the rest of the chain, and a SUCCESS or FAIL event is
        // posted either way.
        if (mMissionAuthTokenRequest != null)
        {
            Thread.sleep(100);
            isRequestSuccess = mMissionAuthTokenRequest.executeHttp();
            error = mMissionAuthTokenRequest.getRequestError();
            requestFailObject = mMissionAuthTokenRequest;

            RequestEventGetMissionAuthToken.EventType type = RequestEventGetMissionAuthToken.EventType.FAIL;
            if (isRequestSuccess)
            {
                type = RequestEventGetMissionAuthToken.EventType.SUCCESS;
            }
            RequestEventGetMissionAuthToken authTokenEvent = new RequestEventGetMissionAuthToken(type);
            BusProvider.getInstance().post(authTokenEvent);
        }

        Thread.sleep(100);
        // The push list runs whatever the auth token result was. Its outcome is not read, so a
        // failed push list does not stop the chain.
        new GetPushListRequest(id, sessionKey, userId, device, true).run();

        // Each chained step checks isRequestSuccess first. After one failure the later steps are
        // skipped, and error and requestFailObject keep pointing at the step that failed.
        if (isRequestSuccess)
        {
            if (mAppVersionRequest != null)
            {
                Thread.sleep(100);
                isRequestSuccess = mAppVersionRequest.executeHttp();
                error = mAppVersionRequest.getRequestError();
                requestFailObject = mAppVersionRequest;
            }
        }

        if (isRequestSuccess)
        {
            if (mUserMRPackageListRequest != null)
            {
                Thread.sleep(100);
                isRequestSuccess = mUserMRPackageListRequest.executeHttp();
                error = mUserMRPackageListRequest.getRequestError();
                requestFailObject = mUserMRPackageListRequest;
            }
        }

        if (isRequestSuccess)
        {
            if (mSyncPkgCategoryRequest != null)
            {
                Thread.sleep(100);
                isRequestSuccess = mSyncPkgCategoryRequest.executeHttp();
                error = mSyncPkgCategoryRequest.getRequestError();
                requestFailObject = mSyncPkgCategoryRequest;
            }
        }
        // Posted whether or not the package steps succeeded, so listeners learn that the package
        // stage has ended even on failure.
        BusProvider.getInstance().post(new NotifyGetPkgFinishedEvent());

        if (isRequestSuccess)
        {
            if (mBookListRequest != null)
            {
                Thread.sleep(100);
                // The request runs after resetLastUpdate("0"), whatever time the constructor read
                // from SyncDataLogic.
                mBookListRequest.resetLastUpdate("0");
                isRequestSuccess = mBookListRequest.executeHttp();
                error = mBookListRequest.getRequestError();
                requestFailObject = mBookListRequest;
            }
        }

        // Recommended books are fetched only for trial users and only after the whole chain
        // succeeded; the call's result is ignored.
        if(PersonalLogic.getInstance().isTrialUser() && isRequestSuccess)
        {
            if (mRecommendBookRequest != null)
            {
                Thread.sleep(100);
                mRecommendBookRequest.executeHttp();
            }
        }

        // For non-trial users, the book ids of new subscriptions are joined into one
        // comma-separated string and fetched in a single GetBookListRequestV5 call. For example,
        // rows "12" and "34" give "12,34". The result does not affect isRequestSuccess.
        if(!PersonalLogic.getInstance().isTrialUser()){
            // covert to book V5
            Thread.sleep(100);
            Cursor booklistMangement = BookDBManager.getInst().getBookIdsFromNewSubscription(userId);
            if (booklistMangement != null && booklistMangement.getCount() > 0) {
                int idx = booklistMangement.getColumnIndex("bookId");
                String bookidsCmm = "";
                while (booklistMangement.moveToNext()) {
                    if (!"".equals(bookidsCmm)) {
                        bookidsCmm += ",";
                    }
                    bookidsCmm += booklistMangement.getString(idx);
                }

                if (!"".equals(bookidsCmm)) {
                    GetBookListRequestV5 bookListByBookIdsAPI = new GetBookListRequestV5(id, userId, sessionKey, bookidsCmm, "");
                    bookListByBookIdsAPI.executeHttp();
                }
            }
            if (booklistMangement != null) {
                booklistMangement.close();
            }
        }

        // When the request has been stopped, neither callback runs, even though the sub-requests
        // above have already executed.
        if(!isStop)
        {
            if (isRequestSuccess)
            {
                onSuccess(null);
            }
            else
            {
                // On failure the message is prefixed with the failing sub-request's toString(). If
                // that request left no RequestError, an EXCEPTION error carrying this request's
                // status code is built instead.
                String nextStepClass = "";
                if (requestFailObject != null)
                {
                    nextStepClass = requestFailObject.toString();
                }

                if (error != null)
                {
                    String msg = "executeClass =" + nextStepClass + " : " + error.getErrorMsg();
                    error.setErrorMsg(msg);
                }
                else
                {
                    error = new RequestError(RequestError.ErrorType.EXCEPTION, this.mStatusCode);
                    String msg = "executeClass =" + nextStepClass + " : EXCEPTION";
                    error.setErrorMsg(msg);
                }

                onRequestFail(error);
            }
        }

        DEBUG(TAG, "Request END = GetAllBookList isRequestSuccess=" + isRequestSuccess);
    }

    @Override
    public void destroy()
    {
        // Fields such as the package list and book list requests may be null, depending on the
        // constructor flags, so each one is checked before destroy().
        super.destroy();
        if (mServerIPRequest != null)
        {
            mServerIPRequest.destroy();
        }

        if (mAppVersionRequest != null)
        {
            mAppVersionRequest.destroy();
        }

        if (mUserMRPackageListRequest != null)
        {
            mUserMRPackageListRequest.destroy();
        }

        if (mBookListRequest != null)
        {
            mBookListRequest.destroy();
        }
        if (mRecommendBookRequest != null)
        {
            mRecommendBookRequest.destroy();
        }
        if (mRecommendKeywordRequest != null)
        {
            mRecommendKeywordRequest.destroy();
        }
    }

    @Override
    public Request clone()
    {
        // The copy is rebuilt from the stored arguments, so the constructor's preference and
        // last-update checks run again and may choose a different set of sub-requests.
        return new GetFullBookListRequest(this.getId(), sessionKey, userId
                , device, vipCategory, isSyncBookList, isGetPackage);
    }
    public String getUserId() {
        return userId;
    }

}
