/*
 * Fetches one book's record from the feed server and, for the two webreturn classifications, walks
 * a queue of book ids held by the main activity one request at a time. getUrl picks the pkg query
 * value from the classification, onRequestFinished parses the Gson body and hands it to
 * SyncDataLogic, and both the finally block there and onRequestFail start the next request through
 * SyncDataLogic.getSingleBookV5. The head of bookIdsForGetSingleBook is the id in flight and is
 * removed only when that id is finished. isRequestSuccess carries the parse outcome to executeHttp
 * and to the queue decision.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerBookListV5;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

public class GetSingleBookRequestV5 extends FeedRequest {
    private String sessionKey = "";
    private String userId = "";
    private String bookid = "";
    /**
     * Holds the constructor's classification string, not the numeric id passed to super; every
     * branch in getUrl and in the queue logic tests it.
     */
    private String customId = "";
    /**
     * False requests chapter=1 and true requests chapter=0, and the onSuccess key ends with the
     * same digit.
     */
    private boolean getBookInfo = false;
    private boolean isRequestSuccess = false;

    private static final String RESULT_CODE_SUCCESS = "0";
    private static final String RESULT_CODE_SESSION_KEY_FAILURE = "-1";
    private static final String RESULT_CODE_PARAMETER_ERROR = "-2";

    public GetSingleBookRequestV5(long customId, String userId, String sessionKey, String classification, String bookid, boolean getBookInfo) {
        super(customId, FeedApiURL.GetSingleBookV5(), FeedAccept.FEED_ACCEPT_V1);
        this.userId = userId;
        this.sessionKey = sessionKey;
        this.bookid = bookid;
        this.customId = classification;
        this.getBookInfo = getBookInfo;
        setConnectionTimeout(60000); // ms
        setReadTimeout(60000); // ms
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        String pkgSubUrl = "&pkg=";
        String AppName = HBApplication.getAppContext().getString(R.string.app_name_hami);

        String deviceToken = SyncDataLogic.getInstance().getLoginDeviceParam();
        StringBuilder finalUrl = new StringBuilder();
        Formatter formatter = new Formatter(finalUrl);
        // mURL takes four arguments in this order: session key, login device parameter, book id,
        // app name; the pkg and chapter parameters are appended after it.
        formatter.format(mURL, sessionKey, deviceToken, bookid, AppName);
        formatter.close();
        // Prefix checks run before the exact-name checks, so a classification such as
        // ar_book_list_x gets the default package's first value instead of falling to the final
        // branch.
        if (customId.startsWith("ar_book_list") || customId.startsWith("company_ar_book_list")){
            pkgSubUrl += BookShelfLogic.getInstance().getDefaultPackage().first;
            finalUrl.append(pkgSubUrl);
            finalUrl.append((getBookInfo == false)?"&chapter=1":"&chapter=0");
            return finalUrl.toString();
        }
        if (customId.startsWith("PKG_") || customId.equalsIgnoreCase("books")){
            finalUrl.append(pkgSubUrl + customId);
            finalUrl.append((getBookInfo == false)?"&chapter=1":"&chapter=0");
            return finalUrl.toString();
        }else if(customId.equalsIgnoreCase("webreturn_pkg")){
            List<String> ids =  PersonalLogic.getInstance().getUserPKGOnId(this.userId);
            for (String Id : ids) {
                pkgSubUrl += Id;
                pkgSubUrl += ",";
            }
            finalUrl.append(pkgSubUrl);
            finalUrl.append((getBookInfo == false)?"&chapter=1":"&chapter=0");
            return finalUrl.toString();
        }else if(customId.equalsIgnoreCase("webreturn_books")){
            finalUrl.append(pkgSubUrl + "books" );
            finalUrl.append((getBookInfo == false)?"&chapter=1":"&chapter=0");
            return finalUrl.toString();
        }
        else {
            // Same package list as webreturn_pkg but ending with books, so ids A and B give
            // &pkg=A,B,books and no ids give &pkg=books.
            List<String> ids =  PersonalLogic.getInstance().getUserPKGOnId(this.userId);
            for (String Id : ids) {
                pkgSubUrl += Id;
                pkgSubUrl += ",";
            }
            pkgSubUrl += "books";
            finalUrl.append(pkgSubUrl);
            finalUrl.append((getBookInfo == false)?"&chapter=1":"&chapter=0");
            return finalUrl.toString();
        }
    }

    /**
     * Returns true only if onRequestFinished saw result code 0 before execute() returned; a
     * session key failure or any error leaves it false.
     */
    public boolean executeHttp() throws Exception {
        super.execute();
        return isRequestSuccess;
    }

    @Override
    protected void onRequestFinished(InputStream stream) {
        String resultCode = RESULT_CODE_SUCCESS;

        InputStream onRequestFinishedStream = null;
        try {
            // Only a gzip-encoded response is wrapped; the finally block closes just that wrapper
            // and leaves the raw stream to the caller.
            onRequestFinishedStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(stream) : stream;
            Gson gson = new Gson();
            ServerBookListV5 result = gson.fromJson(new InputStreamReader(onRequestFinishedStream, "UTF-8"), ServerBookListV5.class);

            resultCode = result.getResultCode();
            if (RESULT_CODE_SUCCESS.equals(resultCode)) {
                // Set before the data is stored, so an exception in parseBookListV5 or onSuccess
                // still reports onFail while the queue treats the book as done and moves on.
                isRequestSuccess = true;
                SyncDataLogic.getInstance().parseBookListV5(userId, result, null, getBookInfo);
                SyncDataLogic.getInstance().insertOrUpdateSeriesCount();
                // The key is classification_bookid_chapter, e.g. classification books, id 42 and
                // getBookInfo false give books_42_1.
                onSuccess(this.customId + "_" + this.bookid + "_" + (getBookInfo?"0":"1"));
            } else {
                // A session key failure calls notifySessionKeyFail without onFail; -2 and any
                // other code throw, so the generic catch reports them through onFail with the code
                // in the message.
                if (RESULT_CODE_SESSION_KEY_FAILURE.equals(resultCode)) {
                    notifySessionKeyFail();
                } else if (RESULT_CODE_PARAMETER_ERROR.equals(resultCode)) {
                    throw new Exception("PARAMETER_ERROR Error ResultCode =" + resultCode);
                } else {
                    throw new Exception("Error ResultCode =" + resultCode);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        }finally {
            if (onRequestFinishedStream instanceof GZIPInputStream) {
                FileUtil.safeClose(onRequestFinishedStream);
            }
            // Continue with the next queued book id, or retry the failed one against "books"
            if(customId.equalsIgnoreCase("webreturn_pkg")) {
                if (!HBApplication.getInstance().getMainActivity().bookIdsForGetSingleBook.isEmpty()) {
                    // On failure the head stays in place and the same id is retried as
                    // webreturn_books, whose completion then removes it; nothing is chained when
                    // the queue is already empty.
                    if (isRequestSuccess) {
                        HBApplication.getInstance().getMainActivity().bookIdsForGetSingleBook.remove(0);
                        if (!HBApplication.getInstance().getMainActivity().bookIdsForGetSingleBook.isEmpty()) {
                            String nextBookId = HBApplication.getInstance().getMainActivity().bookIdsForGetSingleBook.get(0);
                            SyncDataLogic.getInstance().getSingleBookV5("webreturn_pkg", nextBookId);
                        }
                    } else {
                        SyncDataLogic.getInstance().getSingleBookV5("webreturn_books", bookid);

                    }
                }
            }else if(customId.equalsIgnoreCase("webreturn_books")) {
                // A webreturn_books pass ends the current id whether it succeeded or not, then the
                // next id starts again with the pkg lookup.
                HBApplication.getInstance().getMainActivity().bookIdsForGetSingleBook.remove(0);
                    if (!HBApplication.getInstance().getMainActivity().bookIdsForGetSingleBook.isEmpty()) {
                        String nextBookId = HBApplication.getInstance().getMainActivity().bookIdsForGetSingleBook.get(0);
                        SyncDataLogic.getInstance().getSingleBookV5("webreturn_pkg", nextBookId);
                    }
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);

        LogUtil.d("###", "GetSingleBookRequestV5 onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
        // Transport failures follow the same chain as parse failures: a pkg lookup retries as
        // webreturn_books, a books lookup drops the head and moves to the next id, and other
        // classifications only log.
        if(customId.equalsIgnoreCase("webreturn_pkg")){
            SyncDataLogic.getInstance().getSingleBookV5("webreturn_books", bookid);
            return ;
        }else  if(customId.equalsIgnoreCase("webreturn_books")){
            HBApplication.getInstance().getMainActivity().bookIdsForGetSingleBook.remove(0);
            if (!HBApplication.getInstance().getMainActivity().bookIdsForGetSingleBook.isEmpty()) {
                String nextBookId = HBApplication.getInstance().getMainActivity().bookIdsForGetSingleBook.get(0);
                SyncDataLogic.getInstance().getSingleBookV5("webreturn_pkg", nextBookId);
            }
            return ;
        }
    }

    @Override
    public Request clone() {
        // getId() fills the numeric slot and the stored classification goes back into the
        // classification slot; the device parameter and package ids are read again when getUrl
        // runs.
        return new GetSingleBookRequestV5(getId(), userId, sessionKey, customId, bookid, getBookInfo);
    }
}
