/*
 * Reports the screen's smaller side in density-independent pixels through a lazily created
 * singleton holding the application context; isPad and isPad768 compare that value against 600 and
 * 768.
 */
package com.google.zxing;

import android.content.Context;
import android.util.DisplayMetrics;

public class SystemManager {
    private static SystemManager mInstance;
    private static Context mContext;

    public static synchronized SystemManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SystemManager(context);
        }
        return mInstance;
    }

    private SystemManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public boolean isPad() {
        return findWindowResolution() >= 600;
    }

    public boolean isPad768() {
        return findWindowResolution() >= 768;
    }

    public int findWindowResolution() {
        if (mContext != null) {
            DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
            // Each side is divided by density and truncated before taking the minimum, e.g.
            // 1080x1920 pixels at density 3.0 gives min(360, 640) = 360.
            return Math.min((int) (displayMetrics.widthPixels / displayMetrics.density), (int) (displayMetrics.heightPixels / displayMetrics.density));
        }
        return 320;
    }
}
