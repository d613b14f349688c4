/*
 * Shares publish data to Facebook through the session-based Facebook SDK. onPublish closes any
 * open session, sets the static flag and clicks the embedded login button. Session changes must
 * reach publishCallback, which fetches the user with a me request once the session opens. A
 * non-null user leads to performPublish. With publish permission, postStatusUpdate opens the
 * native share dialog or the web feed dialog from mPublishData; without it, the permission is
 * requested. setPublishData must be called before publishing.
 */
package com.cyvoria.eReader.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.data.FBPublishData;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.facebook.widget.WebDialog;

import java.util.Arrays;

public class FaceBookPublishView extends FrameLayout {
	
	Context mContext;
	private UiLifecycleHelper fbUiHelper;
	private static final String PERMISSION = "publish_actions";
	private Fragment mFragment;
	/**
	 * When false, postStatusUpdate uses the web feed dialog instead of the native share dialog.
	 */
	private static boolean canPresentShareDialog = false;
	private FBPublishData mPublishData;
	/**
	 * Static, so shared by every instance: set by onPublish and cleared when the me request
	 * finishes.
	 */
	public static boolean mIsClickFBPublishBtn = false;
	LoginButton mBtnFBSdkLogin;
	
	public FBPublishData getPublishData() {
		return mPublishData;
	}

	public void setPublishData(FBPublishData mPublishData) {
		this.mPublishData = mPublishData;
	}

	public boolean isIsClickFBPublishBtn() {
		return mIsClickFBPublishBtn;
	}

	public void setIsClickFBPublishBtn(boolean mIsClickFBPublishBtn) {
		FaceBookPublishView.mIsClickFBPublishBtn = mIsClickFBPublishBtn;
	}

	public FaceBookPublishView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public FaceBookPublishView(Context context,Fragment fragment) {
		super(context);
		mContext = context;
		mFragment = fragment;
		init();
	}
	
	public FaceBookPublishView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	public FaceBookPublishView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	
	private void init() {
		LayoutInflater.from(mContext).inflate(R.layout.facebook_publish_view, this, true);
		mBtnFBSdkLogin = (LoginButton)findViewById(R.id.btn_facebook_sdk_login);
		if (mFragment != null) {
			// With a fragment set, the login button starts its flow from that fragment.
			mBtnFBSdkLogin.setFragment(mFragment);
		}
		// Only read permissions are asked at login; publish_actions is requested later in
		// performPublish.
		mBtnFBSdkLogin.setReadPermissions(Arrays.asList("public_profile", "email", "user_birthday", "user_about_me"));
	}
	
	public void onPublish() {

		// Closing any open session first makes each publish start from a fresh login.
		logoutFB();
		
		mIsClickFBPublishBtn = true;
		// The programmatic click starts login; the result arrives only through session status
		// callbacks.
		mBtnFBSdkLogin.performClick();
	}
	
	public void getFBUserData(final Session session){
		
		Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				// A null user means the request failed, so the session is closed and its token
				// cleared.
				if(user != null){
					performPublish(canPresentShareDialog);
					
				}else{
					session.closeAndClearTokenInformation();
				}
				// Cleared in both branches, so later session changes are ignored until the next
				// onPublish.
				mIsClickFBPublishBtn = false;
			}
		}).executeAsync();
	}
	
	public Session.StatusCallback publishCallback = new Session.StatusCallback() {
		@Override
		public void call(
				Session session, SessionState state, Exception exception) {
			Log.d("", "FaceBook publishCallback mIsClickFBPublishBtn = " + mIsClickFBPublishBtn + " , isOpened = " + state.isOpened());
			// State changes not started by onPublish are only logged.
			if (mIsClickFBPublishBtn) {
				
				if (state.isOpened()) {
					getFBUserData(session);
				} else {
					state.isClosed();
				}
			}
		}
	};
	
	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		// Checks the active session's granted permissions, not this view's state.
		return session != null && session.getPermissions().contains(PERMISSION);
	}
	
	private void publishFeedDialog() {
		Bundle params = new Bundle();
		params.putString("name", mPublishData.getName());
		params.putString("caption", mPublishData.getCaption());
		params.putString("description", mPublishData.getDescription());
		params.putString("link", mPublishData.getLink());
		// All five fields come from mPublishData, which must be set before publishing.
		params.putString("picture", mPublishData.getPictureUrl());

		WebDialog feedDialog = (
				new WebDialog.FeedDialogBuilder(mContext,
						Session.getActiveSession(), 
						params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {
							
							@Override
							public void onComplete(Bundle values, FacebookException error) {
								Log.d("", "FaceBook publish onComplete!");
							}
						})
						.build();
		feedDialog.show();
	}
	
	private void performPublish(boolean allowNoSession) {
		Session session = Session.getActiveSession();
		if (session != null) {
			if (hasPublishPermission()) {
				postStatusUpdate();
			} else if (session.isOpened()) {
				// Requesting permission only happens on an open session and casts mContext, so
				// this view must be created with an Activity.
				session.requestNewPublishPermissions(
						new Session.NewPermissionsRequest
						((Activity)mContext, PERMISSION));
			}
		}
	}
	
	private FacebookDialog.ShareDialogBuilder createShareDialogBuilder() {
		return new FacebookDialog.ShareDialogBuilder((Activity)mContext).
				setName(mPublishData.getName()).
				setDescription(mPublishData.getDescription()).
				setLink(mPublishData.getLink());
	}
	
	private void postStatusUpdate() {
		if (canPresentShareDialog) {
			FacebookDialog shareDialog = createShareDialogBuilder().build();
			fbUiHelper.trackPendingDialogCall(shareDialog.present());
		}
		else if (hasPublishPermission()) {
			publishFeedDialog();
		}
	}
	
	
	
	public void logoutFB(){
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			session.closeAndClearTokenInformation();
		}
	}
}
