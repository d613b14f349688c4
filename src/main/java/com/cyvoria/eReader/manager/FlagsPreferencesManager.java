/*
 * Stores per-user, per-ISBN timestamps in a private SharedPreferences file, behind a lazily
 * created singleton.
 */
package com.cyvoria.eReader.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvoria.eReader.HBApplication;

public class FlagsPreferencesManager {

    private final static String PREF_NAME = "com.weldevan.hami.reader.flags";

    private final static String PREF_TIME_TO_GET_BOOKS_BY_ISBN = "time_to_get_books_by_isbn";


    private final SharedPreferences mSP;
    private static FlagsPreferencesManager prefMgr;
    Context mContext;

    public static synchronized FlagsPreferencesManager getInstance() {
        if (prefMgr == null) {
            prefMgr = new FlagsPreferencesManager();
        }
        return prefMgr;
    }


    private FlagsPreferencesManager() {
        mContext = HBApplication.getAppContext();
        mSP = mContext.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setPrefTimeToGetBooksByIsbn(String userId, String Isbn, long time) {
        // The key joins prefix, userId and Isbn with no separator: userId "u1" and Isbn "978" give
        // "time_to_get_books_by_isbnu1978". apply writes in the background.
        mSP.edit().putLong(PREF_TIME_TO_GET_BOOKS_BY_ISBN + userId + Isbn, time).apply();
    }

    public long getPrefTimeToGetBooksByIsbn(String userId, String Isbn) {
        // Returns 0 when no time was ever stored for this user and ISBN.
        return mSP.getLong(PREF_TIME_TO_GET_BOOKS_BY_ISBN + userId + Isbn, 0);
    }

}
