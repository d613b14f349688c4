/*
 * Hosts the navigation screen and reports the user's choice back to the caller as an activity
 * result. closeNavigation returns RESULT_OK with no data, openLogin returns RESULT_OK with an
 * intent whose action is INTRO_LOGIN, and back sets RESULT_CANCELED. While alive, it listens for
 * in-process APP_UPDATE_STATUS broadcasts and records whether the last app update succeeded
 * through PersonalLogic. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.cyvoria.eReader.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.NavigationFragment;
import com.cyvoria.eReader.manager.SystemManager;

public class NavigationActivity extends BaseActivity implements NavigationFragment.NavigationFragmentAction {

    /**
     * Action of the result intent, letting the caller tell a login request apart from a plain
     * close.
     */
    public static final String INTRO_LOGIN = "INTRO_LOGIN";
    private static final String TAG = NavigationActivity.class.getSimpleName();
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("APP_UPDATE_STATUS")) {
                String status = intent.getStringExtra("appUpdateState");
                SystemManager.dbgLog(TAG, TAG + " received:  " + status);
                String acct = SystemManager.getInstance().getCurrentUser();
                HBApplication.getAppContext().getSharedPreferences("update booklist", MODE_PRIVATE);
                // Statuses are compared with the enum names. SUCCESS records true; TIMEOUT, FAIL
                // and SESSION_KEY_FAIL record false; UPDATEING only logs. A null or unrecognised
                // status falls through to a fresh status query for the current user.
                if (SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS.toString().equals(status)) {
                    SystemManager.dbgLog(TAG, " status equal APP_UPDATE_SUCCESS");
                    PersonalLogic.getInstance().setLastUpdateTime(true);
                } else if (SyncDataLogic.AppUpdateState.APP_UPDATE_TIMEOUT.toString().equals(status)) {
                    SystemManager.dbgLog(TAG, " status equal APP_UPDATE_TIMEOUT");
                    PersonalLogic.getInstance().setLastUpdateTime(false);
                } else if (SyncDataLogic.AppUpdateState.APP_UPDATE_FAIL.toString().equals(status)) {
                    SystemManager.dbgLog(TAG, " status equal APP_UPDATE_FAIL");
                    PersonalLogic.getInstance().setLastUpdateTime(false);

                } else if (SyncDataLogic.AppUpdateState.APP_UPDATEING.toString().equals(status)) {
                    SystemManager.dbgLog(TAG, " status equal APP_UPDATEING");
                } else if (SyncDataLogic.AppUpdateState.APP_SESSION_KEY_FAIL.toString().equals(status)) {
                    SystemManager.dbgLog(TAG, " status equal APP_SESSION_KEY_FAIL");
                    PersonalLogic.getInstance().setLastUpdateTime(false);
                } else {
                    // 其他狀態: 重新查詢更新狀態
                    SyncDataLogic.getInstance().getAPPUpdateStatus(acct);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // 使用 AndroidX 的 OnBackPressedDispatcher 處理返回鍵
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPress();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        setContentView(R.layout.navigation_activity);
        getWindow().setStatusBarColor(Color.parseColor("#5db308"));
        registerReceiver();
    }

    @Override
    public void closeNavigation() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void openLogin() {
        setResult(Activity.RESULT_OK, new Intent(INTRO_LOGIN));
        finish();
    }

    /**
     * The enabled callback consumes the back press, so the activity stays open here. Only the
     * result is set, and closeNavigation or openLogin later overwrites it before finishing.
     */
    private void onBackPress() {
        setResult(Activity.RESULT_CANCELED);
    }

    private void registerReceiver() {
        if (mReceiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("APP_UPDATE_STATUS");
            SystemManager.dbgLog(TAG, "register AppUpdate Receiver");
            // LocalBroadcastManager delivers only broadcasts sent through it within this app
            // process, not system-wide broadcasts.
            localBroadcastManager.registerReceiver(mReceiver, intentFilter);
        }
    }

    private void unRegisterReceiver() {
        if (mReceiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.unregisterReceiver(mReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate, so no status broadcast reaches a destroyed
        // activity.
        unRegisterReceiver();
    }

}
