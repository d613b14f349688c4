/*
 * Makes sure the active Facebook session uses this app's application ID before the base helper's
 * onCreate runs. The ID comes from string resources, and the lab ID replaces it when
 * ApiURL.isTest() is true. With no active session, one is restored from the saved state or else
 * built new. An active session with a different ID is replaced by a new one.
 */
package com.cyvoria.eReader.fragment.setting;

import android.app.Activity;
import android.os.Bundle;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.communication.ApiURL;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;

public class KBUiLifecycleHelper extends UiLifecycleHelper {
    private final Activity mActivity;
	private final Session.StatusCallback mCallback;

	public KBUiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		super(activity, callback);
		mActivity = activity;
		mCallback = callback;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
        Session session = Session.getActiveSession();
        String applicationId = mActivity.getString(R.string.app_id_pr_kollect);
        if(ApiURL.isTest()){
        	applicationId = mActivity.getString(R.string.app_id_lab_kollect);
        }
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(mActivity, null, mCallback, savedInstanceState);
            }
            // restoreSession can give null, and it is skipped when there is no saved state; either
            // way a new session is built.
            if (session == null) {
                session = new Session.Builder(mActivity).setApplicationId(applicationId).build();
            }
            Session.setActiveSession(session);
        } else{
            String now_Id = session.getApplicationId();
            // For example, a session holding the production ID while isTest() is true is dropped
            // rather than reused.
            if(!applicationId.equals(now_Id)){
                session = new Session.Builder(mActivity).setApplicationId(applicationId).build();
            	Session.setActiveSession(session);
            }
        }
		// Called last, so the base helper sees the session chosen above.
		super.onCreate(savedInstanceState);
	}
	
}
