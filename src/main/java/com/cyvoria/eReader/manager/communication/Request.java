/*
 * Base for network requests that run as Runnables. Create picks the subclass for a RequestType,
 * passes its arguments by position and stamps the caller's ticket. Subclasses then use the shared
 * header names and values, setPISHeader or setFeedHeader to build HTTP requests,
 * processSessionKeyFail to read a 403 body, and sendResultCode to broadcast an outcome carrying
 * that same ticket so listeners can match it to the call.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.log.LogSystemManager;

import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class Request implements Runnable
{
    /**
     * Chooses which feed Accept version setFeedHeader sends.
     */
    protected enum FeedAccept
    {
        FEED_ACCEPT_V1,
        FEED_ACCEPT_V2,
    }

    protected enum PisAccept
    {
        PIS_ACCEPT_V1,
        PIS_ACCEPT_V2,
    }

    public static final String APP_NAME             = "App";
    public static final String VER_NAME             = "Ver";
    public static final String OS_NAME              = "Os";
    public static final String MODEL_NAME           = "Model";
    public static final String VENDOR_NAME          = "Vendor";
    public static final String OS_VER_NAME          = "OsVer";
    public static final String PIS_APP_NAME         = "Pis-App";
    public static final String PIS_VER_NAME         = "Pis-Ver";
    public static final String PIS_OS_NAME          = "Pis-Os";
    public static final String PIS_MODEL_NAME       = "Pis-Model";
    public static final String PIS_VENDOR_NAME      = "Pis-Vendor";
    public static final String PIS_OS_VER_NAME      = "Pis-OsVer";
    public static final String PIS_UUID             = "Pis-Uuid";
    public static final String PIS_ACCT_NAME        = "Pis-Acct";
    public static final String PIS_LAST_MODIFIED_NAME = "Last-Modified";

    /**
     * Read from the application context when this class is first loaded, so HBApplication must
     * already have its context by then.
     */
    public static final String PIS_APP_VALUE        = HBApplication.getAppContext().getString(R.string.app_name_hami);
    
    public static final String PIS_VER_VALUE        = HBApplication.getAppContext().getString(R.string.preference_app_version);

    /**
     * The plain and PIS header sets share the same app and version values.
     */
    public static final String APP_VALUE            = PIS_APP_VALUE;
    public static final String VER_VALUE            = PIS_VER_VALUE;
    public static final String OS_VALUE             = "Android";
    public static final String PIS_OS_VALUE         = "Android";
    
    private static final long TICKET_UNDEFINED = -1;
    protected static final String TAG = Request.class.getSimpleName();

    /**
     * Stays -1 until Create assigns the caller's ticket; sendResultCode sends whatever value it
     * holds.
     */
    protected long  ticket               = TICKET_UNDEFINED;
    /**
     * Starts false; only isError() reads it in this class.
     */
    protected boolean isError              = false;

    public static final String ACCEPT_V1_VALUE      = "Application/json-v1";
    public static final String ACCEPT_V2_VALUE      = "Application/json-v2";
    public static final String PIS_ACCEPT_V1_VALUE  = "Application/pis.json-v1";
    public static final String PIS_ACCEPT_V2_VALUE  = "Application/pis.json-v2";
    
    public static final String SESSION_KEY_FAILURE  = "-1";
    
    /* Content-Extra */
    public static final String DOWNLOAD_CONTENT_EXTRA = "Content-Extra";
    
    public static final String DOWNLOAD_FINISH_CONTENT_EXTRA = "Context-Extra";
    
    public static final String ACCEPT_NAME = "Accept";
    
    protected static final int CONNECTION_TIMEOUT = 60000;
    protected static final int SOCKET_TIMEOUT     = 60000;

    /**
     * Package-private, so only classes in this package can extend Request.
     */
    Request()
    {
    }

    public boolean isError()
    {
        return isError;
    }

    /**
     * Builds the request for the given type from the arguments its constructor takes, in order,
     * and assigns the ticket. Arguments beyond those are ignored.
     */
    public static Request Create(long ticket, RequestType type, Object... a)
    {
        Request r = null;
        switch (type)
        {
            // Each case casts by position: too few arguments throw ArrayIndexOutOfBoundsException,
            // and a non-String throws ClassCastException. For example, Create(7, GET_APP_VERSION,
            // "a", "b") builds GetAppVersion("a", "b") with ticket 7.
            case GET_SERVER_IP: r = new GetServerIP(); break;
            case GET_APP_VERSION: r = new GetAppVersion((String) a[0], (String) a[1]); break;
            case GET_MR_PACKAGE_LIST: r = new GetMRPackageList((String) a[0], (String) a[1]); break;
            // Unlike the other cases, the book list takes every argument, copied into a String[];
            // a non-String element makes the copy throw ArrayStoreException.
            case GET_BOOK_LIST: r = new GetBookList(Arrays.copyOf(a, a.length, String[].class)); break;
            case GET_RECOMMEND_ARTICLE: r = new GetRecommendArticle((String) a[0], (String) a[1], (String) a[2]); break;
            case GET_RECOMMEND_BOOK: r = new GetRecommendBook((String) a[0], (String) a[1], (String) a[2]); break;
            case GET_SUBSCRIPTION: r = new GetSubscription((String) a[0], (String) a[1]); break;
            case GET_RECOMMEND_KEYWORD: r = new GetRecommendKeyword((String) a[0], (String) a[1], (String) a[2]); break;
        }
        r.ticket = ticket;
        return r;
    }

    protected static void dbgLog(String tag, String msg)
    {
        SystemManager.dbgLog(tag, msg);
    }

    protected static void setFeedHeader(HttpRequestBase httpRequest, FeedAccept feedAccept)
    {
        // Feed headers come from GetBookInfo_hb4's static method; this is only a pass-through for
        // subclasses.
        GetBookInfo_hb4.setFeedHeader(httpRequest, feedAccept);
    }

    /**
     * Adds the PIS Accept version header (V1 unless V2 is given), the app, version and account
     * headers and the device identity headers.
     */
    protected static void setPISHeader(HttpRequestBase httpRequest, PisAccept pisAccept, String acct)
    {
        // addHeader appends rather than replaces, so calling this twice on one request sends every
        // header twice; acct is sent as given.
        httpRequest.addHeader(ACCEPT_NAME, pisAccept == PisAccept.PIS_ACCEPT_V2 ? PIS_ACCEPT_V2_VALUE : PIS_ACCEPT_V1_VALUE);
        httpRequest.addHeader(PIS_APP_NAME, PIS_APP_VALUE);
        httpRequest.addHeader(PIS_VER_NAME, PIS_VER_VALUE);
        httpRequest.addHeader(PIS_OS_NAME, PIS_OS_VALUE);
        httpRequest.addHeader(PIS_ACCT_NAME, acct);
        httpRequest.addHeader(PIS_VENDOR_NAME, SystemManager.getInstance().getBrand());
        httpRequest.addHeader(PIS_MODEL_NAME, SystemManager.getInstance().getModel());
        httpRequest.addHeader(PIS_OS_VER_NAME, SystemManager.getInstance().getOSVersion());
    }

    /**
     * Reads the body of a failed (403) response as text, unzipping it when it is gzip encoded;
     * callers look for "sessionKey" in it.
     */
    protected String processSessionKeyFail(HttpResponse httpResponse) throws Exception
    {
        InputStream is = httpResponse.getEntity().getContent();
        Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
        // Only a gzip Content-Encoding triggers unzipping; any other or absent encoding reads the
        // entity as is.
        if (contentEncoding != null && contentEncoding.getValue().contains("gzip"))
        {
            is = new GZIPInputStream(is);
        }
        try {
            return LogSystemManager.InputStreamTOString(is);
        } finally {
            // Only the GZIPInputStream made here is closed; an unwrapped entity stream is not
            // closed by this method.
            if (is instanceof GZIPInputStream) {
                FileUtil.safeClose(is);
            }
        }
    }

    /**
     * Broadcasts a REQUEST_RESULT_CODE intent with the result code, the request type and this
     * request's ticket, for ResultCodeReciver and GetAllBookList.
     */
    protected void sendResultCode(String resultCode, String requestType)
    {
        // The action is the REQUEST_RESULT_CODE name, and the extra keys contain spaces, so
        // receivers must use these exact strings.
        Intent i = new Intent(RequestType.REQUEST_RESULT_CODE.toString());
        i.putExtra("request type", requestType);
        i.putExtra("result code", resultCode);
        i.putExtra("ticket", this.ticket);
        CommunicationsManager.getInstance().sendBroadcast(i);
    }
}
