/*
 * Hosts a search fragment in a single container and keeps it refreshed from app-update broadcasts.
 * onCreate reads an optional keyword from the launching intent, and init places a SearchFragmentV5
 * in main_fram. A local broadcast receiver is registered for APP_UPDATE_STATUS in onCreate and
 * unregistered in onDestroy. When an update succeeds the fragment re-runs its search, and for
 * states outside a fixed set the receiver asks the sync logic to query the status again. Other
 * fragments pushed through switchContent or addContent go on the back stack, and onBackPressed
 * pops them before handing the last back press to the search fragment.
 */
package com.cyvoria.eReader.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.search.SearchFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;

public class SearchActivity extends BaseActivity implements OnFragmentAction
{
    public static final String TAG = SearchActivity.class.getSimpleName();

    /**
     * Created in init and read by the receiver and onBackPressed; the receiver checks isAdded
     * before calling it, so a broadcast that arrives while it is not attached does nothing.
     */
    protected SearchFragmentV5 searchFrag;
    /**
     * Null when the intent gave no keyword; onBackPressed passes whether it is null to the
     * fragment.
     */
    private String searchKeyword;

    private LocalBroadcastManager mLocalBroadcastManager;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("APP_UPDATE_STATUS")){
                String appUpdateState = intent.getStringExtra("appUpdateState");
                SystemManager.dbgLog(TAG, MainActivityV5.class.getSimpleName() + " received:  " + appUpdateState);
                String userName = SystemManager.getInstance().getCurrentUser();
                HBApplication.getAppContext().getSharedPreferences("update booklist", MODE_PRIVATE);

                // On success the current search results are refreshed.
                if (SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS.toString().equals(appUpdateState)){
                    if (searchFrag != null && searchFrag.isAdded()){
                        searchFrag.updateSearch();
                    }
                }
                else if (!SyncDataLogic.AppUpdateState.APP_UPDATE_TIMEOUT.toString().equals(appUpdateState) &&
                        !SyncDataLogic.AppUpdateState.APP_UPDATE_FAIL.toString().equals(appUpdateState) &&
                        !SyncDataLogic.AppUpdateState.APP_UPDATEING.toString().equals(appUpdateState) &&
                        !SyncDataLogic.AppUpdateState.APP_SESSION_KEY_FAIL.toString().equals(appUpdateState))
                {
                    // Reached for any state other than success, timeout, fail, updating or
                    // session-key failure, including a missing extra, since equals with a null
                    // argument returns false; the status for the current user is then requested
                    // again.
                    SyncDataLogic.getInstance().getAPPUpdateStatus(userName);
                }

                if (appUpdateState!=null) {
                    if (!SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS.toString().equals(appUpdateState) &&
                            !SyncDataLogic.AppUpdateState.APP_UPDATE_TIMEOUT.toString().equals(appUpdateState)) {
                        SyncDataLogic.AppUpdateState.APP_UPDATE_FAIL.toString().equals(appUpdateState);
                    }
                }
            }
        }
    };
    /**
     * Registers with the in-process broadcast manager, so only broadcasts sent inside this app's
     * process reach mReceiver.
     */
    private void registerReceiver(){
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("APP_UPDATE_STATUS");
        SystemManager.dbgLog(TAG, "register AppUpdate Receiver");
        mLocalBroadcastManager.registerReceiver(mReceiver,filter);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SearchKeyword extra is optional; without it the keyword stays null and init skips
        // setSearchKeyword.
        searchKeyword = getIntent().getExtras().getString("SearchKeyword", null);
        setContentView(R.layout.act_searchactivity);
        // init runs before the receiver is registered, so searchFrag exists when the first
        // broadcast is handled.
        init();
        registerReceiver();
    }

    protected void init() {
        searchFrag = new SearchFragmentV5();
        if(searchKeyword != null)
            searchFrag.setSearchKeyword(searchKeyword);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replaced without a tag and without adding to the back stack, so this fragment is the
        // base that back presses return to.
        transaction.replace(R.id.main_fram, searchFrag);
        transaction.commit();
    }


    /**
     * Animation counts: four values set enter, exit, pop-enter and pop-exit; two set only enter
     * and exit; any other count, including none, keeps default transitions. The new fragment
     * replaces the container contents and is pushed on the back stack.
     */
    public void switchContent(Fragment fragment, int... animation) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if(animation.length == 4)
            transaction.setCustomAnimations(animation[0], animation[1], animation[2], animation[3]);
        else if(animation.length ==2)
            transaction.setCustomAnimations(animation[0], animation[1]);
        transaction.replace(R.id.main_fram, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void addContent(Fragment fragment, int... animation) {
        // The simple class name is the tag, so at most one fragment of a given class is added this
        // way; a second call with another instance of the same class only logs.
        String tag = fragment.getClass().getSimpleName();
        Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
        if (f == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if(animation.length == 4)
                transaction.setCustomAnimations(animation[0], animation[1], animation[2], animation[3]);
            else if(animation.length ==2)
                transaction.setCustomAnimations(animation[0], animation[1]);
            // add keeps the fragments below in place, unlike switchContent, which replaces them.
            transaction.add(R.id.main_fram, fragment, tag);
            transaction.addToBackStack(null);
            transaction.commit();
        } else
            Log.i(TAG, "fragment:" + tag + " is already added");
    }

    @Override
    public void addFragment(Fragment fragment, int... animation) {
        // Fragments asking the host to add content go through the duplicate check in addContent.
        addContent(fragment, animation);
    }

    @Override
    public void login() {
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called: pushed fragments are popped one at a time, and at the
        // base the search fragment runs its detach animation, told whether the search was opened
        // without a keyword.
        if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }else {
            searchFrag.detachAnimation(searchKeyword == null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering uses the manager set in registerReceiver, so it depends on onCreate having
        // run.
        if (mReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mReceiver);
        }
    }

    @Override
    public Activity getActivity() {
        return null;
    }
}
