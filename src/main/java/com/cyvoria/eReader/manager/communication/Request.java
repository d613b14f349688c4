package com.cyvoria.eReader.manager.communication;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;

/**
 * Base for network requests run as Runnables; holds shared header names, values and timeouts.
 */
public abstract class Request implements Runnable
{
    protected enum FeedAccept
    {
        FEED_ACCEPT_V1,
        FEED_ACCEPT_V2,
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
     * Read from the application context during class initialisation, so HBApplication must have
     * its context set before Request is first loaded.
     */
    public static final String PIS_APP_VALUE        = HBApplication.getAppContext().getString(R.string.app_name_hami);
    
    public static final String PIS_VER_VALUE        = HBApplication.getAppContext().getString(R.string.preference_app_version);

    public static final String APP_VALUE            = PIS_APP_VALUE;
    public static final String VER_VALUE            = PIS_VER_VALUE;
    public static final String OS_VALUE             = "Android";
    public static final String PIS_OS_VALUE         = "Android";
    
    /**
     * Ticket stays -1 until a subclass assigns one.
     */
    private static final long TICKET_UNDEFINED = -1;
    protected static final String TAG = Request.class.getSimpleName();

    protected long  ticket               = TICKET_UNDEFINED;
    protected boolean isError              = false;

    public static final String ACCEPT_V1_VALUE      = "Application/json-v1";
    public static final String ACCEPT_V2_VALUE      = "Application/json-v2";
    public static final String PIS_ACCEPT_V1_VALUE  = "Application/pis.json-v1";
    public static final String PIS_ACCEPT_V2_VALUE  = "Application/pis.json-v2";
    
    public static final String SESSION_KEY_FAILURE  = "-1";
    
    /* Content-Extra */
    public static final String DOWNLOAD_CONTENT_EXTRA = "Content-Extra";
    
    /**
     * The header name here is "Context-Extra", unlike DOWNLOAD_CONTENT_EXTRA's "Content-Extra".
     */
    public static final String DOWNLOAD_FINISH_CONTENT_EXTRA = "Context-Extra";
    
    public static final String ACCEPT_NAME = "Accept";
    
    /**
     * Both timeouts are in milliseconds: 60000 is one minute.
     */
    protected static final int CONNECTION_TIMEOUT = 60000;
    protected static final int SOCKET_TIMEOUT     = 60000;

    /**
     * Package-private, so only classes in this package can subclass Request.
     */
    Request()
    {
    }

    public boolean isError()
    {
        return isError;
    }
}
