/*
 * Runs the main screen. It finds the view pager and the book-opening animation view, registers a
 * local receiver for "APP_UPDATE_STATUS", and handles fragment navigation, paging and login
 * requests through the OnFragmentAction and ViewPageAction interfaces. startOpenBookAnim stores
 * the tapped cover's center in mCurrentOpenViewX/Y. startCloseBookAnim later shrinks the book back
 * to that point, so a book must be opened before it is closed for the close to land on its cover.
 * One dialog at a time is tracked in activtyDialog, and onDestroy dismisses it and unregisters the
 * receiver.
 */
package com.cyvoria.eReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic.AppUpdateState;
import com.cyvoria.eReader.fragment.bookshelf.ViewPageAction;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.imageAssist.FailReason;
import com.cyvoria.eReader.util.imageAssist.ImageLoadingListener;
import com.cyvoria.eReader.view.OpenBookAnimationView;
import com.cyvoria.eReader.view.PagingEnableViewPager;

public class MainActivity extends BaseActivity implements OnFragmentAction, ViewPageAction{
	/** Activity name*/
	private static final String TAG = MainActivity.class.getSimpleName();
	
	/** opening book cover animation view*/
	private OpenBookAnimationView mOpenBookAnimationView;
	/** coordinate X of opening book*/
	private float mCurrentOpenViewX;
	/** coordinate Y of opening book*/
	private float mCurrentOpenViewY;	
	
	/**
	 * dialog currently shown by this activity
	 */
	private Dialog activtyDialog;
	
	/**
	 * Kept so that onDestroy can unregister mReceiver from the same manager; it stays null until
	 * registerReceiver runs.
	 */
	LocalBroadcastManager mLocalBroadcastManager;
	
	private void setUpdateTime() {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/** set view pager*/
		ViewPager viewPager = (ViewPager)findViewById(R.id.main_view_pager);
		/** set opening book cover animation view*/
		mOpenBookAnimationView = (OpenBookAnimationView)findViewById(R.id.openbook_anim_view);
		// Registered here and unregistered in onDestroy, so the receiver listens for the whole
		// life of the activity, not only while it is visible.
		registerReceiver();
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	/**
	 * Replaces the contents of main_layout with the fragment and pushes the change onto the back
	 * stack, so Back returns to the previous screen. animId takes two resources for enter and
	 * exit, or four to add the pop animations used when going back. Any other count, for example 1
	 * or 3, sets no animation.
	 */
	@Override
	public void addFragment(Fragment fragment,int... animId) {
		FragmentManager mgr = getSupportFragmentManager();
		FragmentTransaction trans = mgr.beginTransaction();
		
		switch(animId.length){
			case 2:
				trans.setCustomAnimations(animId[0],animId[1]);
				break;
			case 4:
				trans.setCustomAnimations(animId[0],animId[1],animId[2],animId[3]);
				break;
			default:
				break;
		}
		trans.replace(R.id.main_layout,fragment);
		trans.addToBackStack(null);
		trans.commit();
		// Runs the commit at once rather than on a later pass, so the new fragment is attached
		// when this method returns.
		mgr.executePendingTransactions();
	}
	
	@Override
	public void pagingEnable(boolean enable){
		// The layout must declare main_view_pager as PagingEnableViewPager, or this cast throws.
		PagingEnableViewPager viewPager = (PagingEnableViewPager)findViewById(R.id.main_view_pager);
		viewPager.setPagingEnabled(enable);
	}
	
	
	@Override
	public void login(){
		PersonalLogic.getInstance().startLogin(this);
	}
	
	/**
	 * open a book animation, starting from the cover view
	 * @param mCoverView
	 * @param bookid
	 */
	public void startOpenBookAnim(final View mCoverView, final String bookid){
		// Stores the cover's center relative to the content view, then loads the large cover image
		// and starts the open animation only after that image has loaded.
		int[] location = new int[2];
	    // Get the x, y location and store it in the location[] array
	    // location[0] = x, location[1] = y.
		mCoverView.getLocationInWindow(location);
	
		//Initialize the Rect to contain the source initial point's screen
		//coordinates.
		Rect srcRect = new Rect(location[0],
		                        location[1],
		                        location[0] + mCoverView.getWidth(),
		                        location[1] + mCoverView.getHeight());
	
		/** a temp view for storing original view*/
		View tmpview=null;
		// Get the application's root view
		if(mCoverView.getRootView() != null) tmpview = mCoverView.getRootView().findViewById(android.R.id.content);
		// Only y is shifted, by the content view's top edge. For example, a cover at window y 300
		// to 500 under content that starts at y 75 gives a stored center y of 325.
		if(tmpview != null){
			// Get the coordinates of the application's top
			//level view in the current configuration.
			tmpview.getLocationInWindow(location);
			// Adjust the initial point based at the new origin
			srcRect.offset(0, -location[1]);
			// Store the center points of the initial view
			mCurrentOpenViewX = srcRect.exactCenterX();
			mCurrentOpenViewY = srcRect.exactCenterY();		
		} else {
			// With no content view, the book opens from the top-left corner.
			mCurrentOpenViewX = 0;
			mCurrentOpenViewY = 0;
		}
			
		// The screen width in pixels is passed to openBookAnim; dm is final so the listener below
		// can read it.
		final DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		
		// bookinfo is used directly, so bookid must name a book that is known for the current
		// user.
		BookInfo bookinfo = BookLogic.getInstance(). 
				getBookInfo(SystemManager.getInstance().getCurrentUser(), bookid);
		
		mOpenBookAnimationView.setBookCover(bookinfo.getBook_cover_huge(), new ImageLoadingListener(){
			@Override
			public void onLoadingStarted(ImageView mImageView) {
			}

			@Override
			public void onLoadingFailed(FailReason failReason,ImageView mImageView) {
			}

			@Override
			public void onLoadingComplete(ImageView mImageView) {
				// The overlay becomes visible only here, so a cover that fails to load shows no
				// animation at all.
				mOpenBookAnimationView.setVisibility(View.VISIBLE);
				mOpenBookAnimationView.openBookAnim(mCurrentOpenViewX, mCurrentOpenViewY, bookid, dm.widthPixels, 
					new Animation.AnimationListener() {
			
					public void onAnimationStart(Animation animation) {
					}
				
					public void onAnimationRepeat(Animation animation) {
					}
				
					public void onAnimationEnd(Animation animation) {
					}
				}, MainActivity.this);				
			}
		});
	}
		
		
	/**
	 * close into a little book
	 * close book animation
	 */
	public void startCloseBookAnim(){
		// Reuses the center saved by the last startOpenBookAnim, so the book closes onto the cover
		// it opened from; before any open, both values are 0.
		mOpenBookAnimationView.setVisibility(View.VISIBLE);
		mOpenBookAnimationView.closeBookAnim(mCurrentOpenViewX, mCurrentOpenViewY, new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}
				
				public void onAnimationRepeat(Animation animation) {
				}
				
				public void onAnimationEnd(Animation animation) {
					// Hides the overlay once the close animation ends, so it no longer covers the
					// screen beneath.
					mOpenBookAnimationView.setVisibility(View.GONE);
				}
			});

	}
	
		
	/**
	 * Back with an empty fragment back stack asks for confirmation before finishing. Back with
	 * fragments on the stack, or any other key, goes to the default handling. Returning true marks
	 * the key as consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		/**ask before leaving when no fragment is on the back stack*/
		if((event.getKeyCode() == KeyEvent.KEYCODE_BACK )
				&& (getSupportFragmentManager().getBackStackEntryCount() == 0)) {
			
			AlertDialog.Builder mDialog = new AlertDialog.Builder(
					new ContextThemeWrapper(this,R.style.AlertDialog));		
			
			mDialog.setMessage("是否離開程式？ ");
			// The dialog cannot be cancelled, so Back and outside touches cannot close it; the
			// user must pick a button.
			mDialog.setCancelable(false);
			mDialog.setNegativeButton(getString(R.string.reader_button_no),
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							dialog.dismiss();
						}
					});
			mDialog.setPositiveButton(getString(R.string.reader_button_ok),
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							dialog.dismiss();					
							finish();
						}
					});

			// show() returns the dialog, and addDialog tracks it so onDestroy can dismiss it.
			addDialog(mDialog.show());
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SystemManager.dbgLog("ActivityState", TAG + " onDestroy");
		if(mReceiver != null && mLocalBroadcastManager != null){
			mLocalBroadcastManager.unregisterReceiver(mReceiver);
		}
		// Dismissing a dialog that is still showing keeps its window from outliving the activity.
		if((activtyDialog != null) && (activtyDialog.isShowing()))
			activtyDialog.dismiss();
	}
		
	
	/**
	 * Tracks only one dialog: a previous dialog that is still showing is dismissed before being
	 * replaced, and passing null just dismisses it.
	 */
	public void addDialog(Dialog dialog) {
		if((activtyDialog != null) && (activtyDialog.isShowing()))
			activtyDialog.dismiss();
		activtyDialog = dialog;
	}


	@Override
	public Activity getActivity() {
		return null;
	}


	@Override
	protected void onResume() {
		// Logs an app start on every resume, including returns from other screens, not only at
		// first launch.
		BookLogManager.getInstance().insertAppStartLog(this);
		super.onResume();
	}
	
	
	
    /**
     * Restyles the sync button and records the update outcome for each broadcast whose action
     * matches the one registered in registerReceiver.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override                
        public void onReceive(Context context, Intent intent) { 
        	if(intent.getAction().equals("APP_UPDATE_STATUS")){
        		// status is null when the extra is absent; every comparison calls equals on the
        		// constant, so null reaches the final else branch without throwing.
        		String status = intent.getStringExtra("appUpdateState");
        		SystemManager.dbgLog(TAG, TAG+" received:  "+status);
        		String user = SystemManager.getInstance().getCurrentUser();
        		final SharedPreferences db = HBApplication.getAppContext().getSharedPreferences("update booklist", MODE_PRIVATE);
        		ImageView img = (ImageView) findViewById(R.id.menu_sync_ic);
        		ImageView img2 = (ImageView) findViewById(R.id.menu_sync_alert);
        		final Button btnSync =(Button) findViewById(R.id.title_menu);
        		// Stops any spin left by the updating state; only the updating branch starts it
        		// again.
        		btnSync.clearAnimation();
        		
        		if(AppUpdateState.APP_UPDATE_SUCCESS.toString().equals(status)){
        			SystemManager.dbgLog(TAG, TAG+" status equal APP_UPDATE_SUCCESS");
        			
        			// The stored value holds a user id and a book id joined by a comma.
        			final String userIdBookId = db.getString("userId,pushBookId", null); //取出內建儲存檔，參數，預設值
        			if(userIdBookId !=null){        				//已有資料匯入
        				Log.v(TAG , "userIdBookId:"+userIdBookId);
        				final String[] fromPushDownload = userIdBookId.split(",");
        				Log.v(TAG , "fromPushDownload:"+fromPushDownload.toString());
        				String pushUserId = "";
        				
        				// Only a value with exactly two parts sets pushUserId; otherwise it stays
        				// empty.
        				if(fromPushDownload.length==2){
        					pushUserId = fromPushDownload[0];//取出使用者ID
        					final String pushBookId = fromPushDownload[1];//取出書的ID
        				}        				
        				
        				final String nowAccount = UserPreferencesManager.getInstance().getAccount();
        				if(pushUserId.equals(nowAccount)){    //比較userId是否與現在的使用者相同
        				}else{
        				}        				
        				
        				// Clears the stored pair, so each pair is read at most once.
        				db.edit().putString("userId,pushBookId", null).commit(); //寫入內建儲存檔，參數，清空
        			}
        			btnSync.setBackgroundResource(R.drawable.header_menu_btn);

        			// true records a success; the timeout, fail and session-key branches pass
        			// false.
        			PersonalLogic.getInstance().setLastUpdateTime(true);//last update status
        			setUpdateTime();
        		} else if(AppUpdateState.APP_UPDATE_TIMEOUT.toString().equals(status)){
        			SystemManager.dbgLog(TAG, TAG+" status equal APP_UPDATE_TIMEOUT");
    				// Failed outcomes clear the stored pair too, so it never carries over to a
    				// later update.
    				db.edit().putString("userId,pushBookId", null).commit(); //寫入內建儲存檔，參數，清空

    				btnSync.setBackgroundResource(R.drawable.header_menu_btn);
        			PersonalLogic.getInstance().setLastUpdateTime(false);//last update status
        			setUpdateTime();
        		} else if(AppUpdateState.APP_UPDATE_FAIL.toString().equals(status)){
        			SystemManager.dbgLog(TAG, TAG+" status equal APP_UPDATE_FAIL");
    				db.edit().putString("userId,pushBookId", null).commit(); //寫入內建儲存檔，參數，清空

        			btnSync.setBackgroundResource(R.drawable.header_menu_btn);
        			PersonalLogic.getInstance().setLastUpdateTime(false);//last update status
        			setUpdateTime();
        		} else if(AppUpdateState.APP_UPDATEING.toString().equals(status)){
        			SystemManager.dbgLog(TAG, TAG+" status equal APP_UPDATEING");

        			// rotate_infinite keeps spinning until the next broadcast clears it at the top
        			// of onReceive.
        			Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.rotate_infinite);
            		btnSync.setBackgroundResource(R.drawable.menu_sync);
            		btnSync.startAnimation(anim);
        		} else if(AppUpdateState.APP_SESSION_KEY_FAIL.toString().equals(status)){
        			SystemManager.dbgLog(TAG, TAG+" status equal APP_SESSION_KEY_FAIL");
    				db.edit().putString("userId,pushBookId", null).commit(); //寫入內建儲存檔，參數，清空
    				
        			btnSync.setBackgroundResource(R.drawable.header_menu_btn);
        			PersonalLogic.getInstance().setLastUpdateTime(false);//last update status
        			setUpdateTime();
        		} else {
        			// An unknown or missing status asks SyncDataLogic for the current user's
        			// update state again.
        			SyncDataLogic.getInstance().getAPPUpdateStatus(user);
        		}
        		// A null status also takes the else branch, so it logs the same
        		// START_LOAD_FRAGMENETS message as a success.
        		if((status != null)&& !(AppUpdateState.APP_UPDATE_SUCCESS.toString().equals(status)))
        		{
        			if(AppUpdateState.APP_UPDATE_TIMEOUT.toString().equals(status)||
        					AppUpdateState.APP_UPDATE_FAIL.toString().equals(status))
        				{
        					SystemManager.dbgLog(TAG, TAG+" UPDATE_FAIL_FRAGMENT_ACTION");
        				}
        		}
        		else
        		{
        			SystemManager.dbgLog(TAG, TAG+" START_LOAD_FRAGMENETS");
        		}
        	}
        }
    };
    
	private void registerReceiver(){
    	// Local broadcasts reach only receivers inside this app's process; the manager is kept for
    	// the matching unregister call.
    	mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction("APP_UPDATE_STATUS");
    	SystemManager.dbgLog(TAG, "register AppUpdate Receiver");
    	mLocalBroadcastManager.registerReceiver(mReceiver, intentFilter);
    }
}
