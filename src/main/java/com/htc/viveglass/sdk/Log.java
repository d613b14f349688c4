/*
 * Wraps android.util.Log so that null tags or messages are silently dropped instead of reaching
 * the platform logger. Verbose and debug output appear only in debug builds, because sIsDebug is
 * fixed from BuildConfig.DEBUG when the class loads.
 */
package com.htc.viveglass.sdk;

import com.htc.glassesca.BuildConfig;

public final class Log
{

    private static final boolean sIsDebug = BuildConfig.DEBUG ? true : false;

    public static boolean isDebug()
    {
        return sIsDebug;
    }

    public static void e( String TAG, String msg)
    {
        if( TAG != null && msg != null )
            android.util.Log.e( TAG, msg );
    }

    /**
     * Appends the exception's message directly after msg, with no separator between them.
     */
    public static void e( String TAG, String msg, Exception e)
    {
        if( TAG != null && msg != null )
            android.util.Log.e( TAG, msg + e.getMessage() );
    }

    public static void w( String TAG, String msg)
    {
        if( TAG != null && msg != null )
            android.util.Log.w( TAG, msg );
    }

    public static void v( String TAG, String msg)
    {
        if( isDebug() && TAG != null && msg != null )
            android.util.Log.v( TAG, msg );
    }

    public static void i( String TAG, String msg)
    {
        if( TAG != null && msg != null )
            android.util.Log.i( TAG, msg );
    }

    public static void d( String TAG, String msg)
    {
        if( isDebug() && TAG != null && msg != null )
            android.util.Log.d( TAG, msg );
    }


    public static void w( String TAG, Exception e)
    {
        if( TAG != null && e != null )
            android.util.Log.w( TAG, e );
    }


    /**
     * Logs only the exception's message, not its stack trace, and skips exceptions whose message
     * is null. The w overload above logs the whole throwable instead.
     */
    public static void i( String TAG, Exception e)
    {
        if( TAG != null && e != null && e.getMessage() != null )
            android.util.Log.i( TAG, e.getMessage() );
    }

    /**
     * Builds a text trace of the calling stack: a header naming the caller's method, then one
     * numbered line per frame with its file, method and line number. Frame 0 is getLineInfo itself
     * and is skipped, so entry (1) is its direct caller.
     */
    public static String getLineInfo()
    {
        final StackTraceElement[] ste = new Throwable().getStackTrace();
        final StringBuilder sb  = new StringBuilder();
        if( ste.length < 2 )
        {
            sb.append("");
        }
        sb.append("[" + ste[1].getMethodName() + "] \n");
        for (int i = 1; i < ste.length; i++)
        {
            sb.append("  (" + i + ") " + ste[i].getFileName() + ", Func:" + ste[i].getMethodName() + ", Line:" + ste[i].getLineNumber() +" \n");
        }
        return sb.toString();
    }

}
