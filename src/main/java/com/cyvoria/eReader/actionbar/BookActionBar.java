/*
 * Holds title-bar actions for the reader, each pairing a drawable id with what a tap does.
 * IntentAction either hands its Intent back to the calling activity as a result or launches it.
 */
package com.cyvoria.eReader.actionbar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * 閱讀器標題列的動作 (例如返回)。
 */
public class BookActionBar {

    /**
     * A title-bar action: the drawable to show and what a tap on the view does.
     */
    public interface Action {
        int getDrawable();

        void performAction(View view);
    }

    /**
     * 啟動指定 Intent 的動作 (例如返回主畫面)。
     */
    public static class IntentAction implements Action {
        private final Context mContext;
        private final Intent mIntent;
        private final int mDrawable;

        public IntentAction(Context context, Intent intent, int drawable) {
            mContext = context;
            mIntent = intent;
            mDrawable = drawable;
        }

        @Override
        public int getDrawable() {
            return mDrawable;
        }

        /**
         * 沒有指定目標的 Intent 當作回傳結果並關閉畫面；否則啟動它。
         */
        @Override
        public void performAction(View view) {
            // An Intent with neither component nor action names no target, so from an Activity it
            // becomes the RESULT_OK data and the screen closes; any other Intent, or a
            // non-Activity context, is started instead.
            if (mContext instanceof Activity && mIntent.getComponent() == null && mIntent.getAction() == null) {
                ((Activity) mContext).setResult(Activity.RESULT_OK, mIntent);
                ((Activity) mContext).finish();
                return;
            }
            try {
                // When no installed activity handles the Intent, the stack trace is printed and
                // the tap does nothing else.
                mContext.startActivity(mIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
