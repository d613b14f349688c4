/*
 * Shows one status message at a time: either a book-list sync failure or timeout line with a retry
 * icon, or an unlogged-in panel offering member login and location-based (LBS) login. Callers
 * queue message types through toggleMsg and clear them with removeMsg. msgQ orders the types by
 * enum position, and refreshMsgText draws whichever type is at its head. Clicks are accepted at
 * most once every three seconds; a click retries the sync or dismisses the head message, then
 * redraws the next queued one. The unlogged-in panel shrinks after ten seconds or on demand
 * through a runnable posted to a handler. The LBS button stays locked from a started login until a
 * GPS-done bus event arrives or onResume runs.
 */
package com.cyvoria.eReader.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentTransaction;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.LocationUtil;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyGPSLocationDoneEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;

public class MessageFragment extends BaseFragment implements View.OnClickListener
{
	private final String TAG = "MessageFragment";

	/**
	 * Declaration order is display priority: MsgQsort compares ordinals, so a lower entry wins the
	 * head of msgQ.
	 */
	public static enum msgType
    {
		SyncBookListFailMsg,
		SyncBookListTimeoutMsg,
		UnLoginMsg,
		None,
    };

    TextView mMsgTv;
    /**
     * The last type passed to toggleMsg, kept so onViewCreated can replay it when toggleMsg ran
     * before the views existed.
     */
    msgType mMsgType = null;

    LinearLayout mUnlogingLayout;
    Button mShrinkButton;
    Button mMemberLoginButton;
    Button mLbsLoginButton;
    ImageView mMsgImg, mMemberImage, mLbsImage;
    LinearLayout mMemberLayout, mLbsLayout;
    private Animation mLbsShrinkAnimation;

    /**
     * Static and replaced on every onAttach, so it belongs to the most recently attached fragment.
     */
    private static H mHandler;
    private Activity mActivity;

    static class MsgQsort implements Comparator<msgType>
    {
        public int compare(msgType s1, msgType s2)
        {
            // Ordinals are 0 to 3, so the subtraction cannot overflow. For example, with
            // UnLoginMsg (2) and SyncBookListTimeoutMsg (1) both queued, 1 - 2 < 0 and peek
            // returns the timeout message.
            return s1.ordinal() - s2.ordinal();
        }
    }

    Comparator<? super msgType> mMsgQsort = new MsgQsort();
    /**
     * The initial capacity matches the four enum values, and toggleMsg keeps each type in the
     * queue at most once.
     */
    PriorityQueue<msgType> msgQ = new PriorityQueue<msgType>(4, mMsgQsort);
    private static final int UNLOGIN_MSG_SHRINK_DELAY_TIME = 10000; // 10 sec.
    /**
     * Set by the shrink runnable; nothing in this class clears it, so later UnLoginMsg refreshes
     * keep the compact panel.
     */
    private boolean isShrinked = false;
    private long mLastClickTime = 0L;

    /**
     * A separate subscriber object is registered with the Otto bus in onResume and unregistered in
     * onPause, which forwards GPS-done events to this fragment.
     */
    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onNotifyGPSLocationDoneEvent(NotifyGPSLocationDoneEvent event) {
            MessageFragment.this.onNotifyGPSLocationDoneEvent(event);
        }
    };
    
    // LBS 定位權限統一由 LocationUtil 管理.
    private final ActivityResultLauncher<String[]> locationPermissionLauncher = LocationUtil.getInstance()
            .registerPermissionLauncher(this, new LocationUtil.PermissionCallback() {
                @Override
                public void onGranted() {
                    Log.d(TAG, "權限允許，啟動 LBS 登入");
                    // Reruns the LBS login now that the permission is held, passing the same
                    // launcher in case a further request is needed.
                    BookShelfLogic.getInstance().performLBSLogin(getActivity(), "", locationPermissionLauncher);
                }

                @Override
                public void onDenied() {
                    Log.w(TAG, "權限被拒絕");
                    // The denied path re-enables the button so the user can try again.
                    if (mLbsLoginButton != null) {
                        mLbsLoginButton.setEnabled(true);
                        mLbsLoginButton.setText(getString(R.string.login_lbs_btn));
                    }
                    // Reaching this branch after a denial means no rationale may be shown, so the
                    // app can no longer prompt for the permission. The dialog sends the user to
                    // this app's system settings page instead.
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        new AlertDialog.Builder(requireContext())
                                .setTitle("需要位置權限")
                                .setMessage("由於您已關閉定位權限，請至「系統設定」手動開啟，否則無法使用「定位閱讀」功能。")
                                .setPositiveButton("前往開啟", (dialog, which) -> {
                                    try {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", requireContext().getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Log.e(TAG, "導航至設定頁面失敗", e);
                                    }
                                })
                                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                                .setCancelable(false)
                                .show();
                    } else {
                        // A rationale is still allowed, so a short toast is enough and a later
                        // click can ask again.
                        Toast.makeText(getActivity(), "未取得位置權限，無法啟用定位閱讀", Toast.LENGTH_SHORT).show();
                    }
                }
            });

	    static private class H extends Handler
	    {
			/**
			 * A weak reference, so this static-held handler does not keep a destroyed activity
			 * alive.
			 */
			private final WeakReference<MainActivityV5> mActivity;

			public H(MainActivityV5 activity) {
				mActivity = new WeakReference<MainActivityV5>(activity);
			}

			public void handleMessage(Message msg) {
				MainActivityV5 activity = mActivity.get();
			}
	    }

	    public void onAttach(Activity activity)
	    {
	        mActivity = activity;
	        // The cast requires the host to be MainActivityV5, or attaching throws
	        // ClassCastException.
	        mHandler = new H((MainActivityV5) activity);
			super.onAttach(activity);
	    }

	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	    {
	        super.onCreateView(inflater, container, savedInstanceState);
	        View view = inflater.inflate(R.layout.fragment_msg, container, false);
	        mMsgTv = (TextView) view.findViewById(R.id.title_msg_tv);
	        mMsgImg = (ImageView) view.findViewById(R.id.title_msg_img);
	        mUnlogingLayout = (LinearLayout) view.findViewById(R.id.layout_unlogin);
	        mShrinkButton = (Button) view.findViewById(R.id.btn_shrink);
	        mMemberLoginButton = (Button) view.findViewById(R.id.btn_login_member);
	        mLbsLoginButton = (Button) view.findViewById(R.id.btn_login_lbs);
	        mMemberImage = (ImageView) view.findViewById(R.id.img_member);
	        mLbsImage = (ImageView) view.findViewById(R.id.img_lbs);
	        mMemberLayout = (LinearLayout) view.findViewById(R.id.layout_member);
	        mLbsLayout = (LinearLayout) view.findViewById(R.id.layout_lbs);
	        view.findViewById(R.id.title_msg_img).setOnClickListener(this);
	        view.findViewById(R.id.btn_shrink).setOnClickListener(this);
	        view.findViewById(R.id.btn_login_member).setOnClickListener(this);
	        view.findViewById(R.id.btn_login_lbs).setOnClickListener(this);
	        view.findViewById(R.id.img_member).setOnClickListener(this);
	        view.findViewById(R.id.img_lbs).setOnClickListener(this);

	        // [檢查螢幕覆蓋 Warning]
	        // 需要對以下帳號登入的按鈕進行螢幕覆蓋檢查：
	        //      登入會員身份
	        //      登入定位閱讀身份
	        View.OnTouchListener screenOverlayWarningListener = new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                // The check runs only on ACTION_UP, and only when the app-wide flag is on and
	                // the event reports an obscured window. The warning lasts 1500 ms.
	                if (MainActivityV5.showScreenOverlaysWarningFlag) {
	                    if ((BookShelfLogic.getInstance().isMotionEventWindowsObscured(event))
	                        && event.getAction() == MotionEvent.ACTION_UP) {
	                        // 螢幕覆蓋 Warning. 
	                        MainActivityV5.screenOverlayWarningNotifyObj.showWarning(1500);
	                    }
	                }
	                
	                // Returning false leaves the event unconsumed, so the button's click still
	                // fires after the warning.
	                return false;
	            }
	        };
	        
	        view.findViewById(R.id.btn_login_member).setOnTouchListener(screenOverlayWarningListener);
	        view.findViewById(R.id.img_member).setOnTouchListener(screenOverlayWarningListener);
	        view.findViewById(R.id.btn_login_lbs).setOnTouchListener(screenOverlayWarningListener);
	        view.findViewById(R.id.img_lbs).setOnTouchListener(screenOverlayWarningListener);
	               
	        return view;
	    }

	 

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			
			// commitAllowingStateLoss lets the show go through even if the activity has already
			// saved its state.
			FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
			ft.show(this);
			ft.commitAllowingStateLoss();
			
            Log.d(TAG, "onViewCreated mMsgTv:" + mMsgTv);
	        // Replays a message queued before the views existed, since refreshMsgText skips views
	        // that are still null.
	        if(mMsgType != null)
	        {
	        	toggleMsg(mMsgType);
	        }
            // A zero timestamp makes the next click pass the three-second check at once.
            mLastClickTime = 0L;
        }
     
	    @Override
	    public void onResume()
	    {
	        super.onResume();
	        BusProvider.getInstance().register(mEventBusHandler);

	        // Unlocks the LBS button on return, in case the login finished while no bus subscriber
	        // was registered.
	        mLbsLoginButton.setEnabled(true);
		   	mLbsLoginButton.setText(getString(R.string.login_lbs_btn));
		   	
            mLastClickTime = 0L;

            // 未登入縮小UI.
            mLbsShrinkAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.shrink_lbs_login);
            mLbsShrinkAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // 動畫結束后隐藏按钮和图片
                    mShrinkButton.setVisibility(View.GONE);
                    mMemberImage.setVisibility(View.GONE);
                    mLbsImage.setVisibility(View.GONE);

                    // 修改布后排景颜色
                    mMemberLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                    mLbsLayout.setBackgroundColor(Color.parseColor("#ffffff"));

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
	    }

	    @Override
	    public void onPause()
	    {
	        BusProvider.getInstance().unregister(mEventBusHandler);
	        super.onPause();
	    }

        @Override
        public void onDestroyView() {
            mLastClickTime = 0L;
            if (mHandler != null) {
                // Drops a pending ten-second shrink so it cannot animate a destroyed view.
                mHandler.removeCallbacks(mShrinkUnloginMsgRunnable);
            }
            super.onDestroyView();
        }

        @Override
	    public void onClick(View v)
	    {
			final long CLICK_TIME = 3;

	    	// Integer seconds: a click 2999 ms after the last one gives 2 and is ignored, while
	    	// 3000 ms gives 3 and is accepted.
	    	if((System.currentTimeMillis() - mLastClickTime)/1000 >= CLICK_TIME) {
				mLastClickTime = System.currentTimeMillis();
			} else {
				return;
			}

	        // The head is read before any handling, so the icon branch acts on the message
	        // currently shown.
	        msgType curMsgType = msgQ.peek();

	        if(v.getId() == R.id.btn_shrink) {
	            mHandler.post(mShrinkUnloginMsgRunnable);
            } else if(v.getId() == R.id.btn_login_member || v.getId() == R.id.img_member) {
                performMemberLogin();
            } else if (v.getId() == R.id.btn_login_lbs || v.getId() == R.id.img_lbs) {
                // A true result means the login really started, so the button is locked until
                // onNotifyGPSLocationDoneEvent or onResume unlocks it.
                if (BookShelfLogic.getInstance().performLBSLogin(getActivity(), "", locationPermissionLauncher)) {
                    mLbsLoginButton.setEnabled(false);
                    mLbsLoginButton.setText(getString(R.string.login_lbs_btn_loading));
                    mLastClickTime = System.currentTimeMillis();
                } else {
                    Log.d(TAG, "定位流程被引導或權限詢問中斷，不鎖定按鈕，等待使用者下一步。");
                }
	    	} else if (v.getId() == R.id.title_msg_img) {
				if (curMsgType == null) {
					return;
				} else if (curMsgType.equals(msgType.UnLoginMsg)) {
				    // With a session already present or no network, the message stays queued and
				    // the click does nothing.
				    if (UserPreferencesManager.getInstance().isSessionExist() || !SystemManager.checkNetWorkState(getActivity())) {
                        return;
                    }
                    // poll removes the head, which is curMsgType here.
                    msgQ.poll();
                } else if (curMsgType.equals(msgType.SyncBookListFailMsg) || curMsgType.equals(msgType.SyncBookListTimeoutMsg)) {
                    if (SystemManager.checkNetWorkState(getActivity())) {
                        String userName = SystemManager.getInstance().getCurrentUser();
                        // The state is marked as updating before the background sync starts, and
                        // the error message is dropped from the queue.
                        SyncDataLogic.getInstance().setAPPUpdateStatus(userName, SyncDataLogic.AppUpdateState.APP_UPDATEING);
                        msgQ.poll();
                        new Thread(new Runnable() {
                            public void run() {
                                // Runs off the UI thread so the network sync does not block it.
                                SyncDataLogic.getInstance().syncBookList(getActivity(), false);
                            }
                        }).start();
                    }
                }
            }

            // Shows the next queued message; an empty queue hides the text line and the icon.
            if (!msgQ.isEmpty()) {
                toggleMsg(msgQ.peek());
            } else {
                if(mMsgTv != null) {
                    mMsgTv.setVisibility(View.GONE);
                }
                if(mMsgImg != null) {
                    mMsgImg.setVisibility(View.GONE);
                }
            }
	    }

    private void performMemberLogin() {
        Intent intent = new Intent();
        intent.setClass(requireActivity(), WebLoginActivity.class);
        startActivity(intent);
    }

    private Runnable mShrinkUnloginMsgRunnable = new Runnable() {
            @Override
            public void run() {
                // The guard and removeCallbacks together make a shrink happen at most once,
                // whether it comes from the button or from the delayed post.
                if(isShrinked) {
                    return;
                }
                isShrinked = true;
                mHandler.removeCallbacks(mShrinkUnloginMsgRunnable);

                mUnlogingLayout.startAnimation(mLbsShrinkAnimation);
            }
        };

	    public void toggleMsg(msgType type) {
	        mMsgType = type;
	        
	        // Scans for an identical constant, so repeated calls with one type neither duplicate
	        // the entry nor change its priority.
	        Iterator<msgType> itMsg = msgQ.iterator();
	        boolean exist = false;

	        while (itMsg.hasNext()) {
	            if (itMsg.next() == type) {
	                exist = true;
	                break;
	            }
	        }

	        if (!exist) {
	            msgQ.add(type);
	        };

	        refreshMsgText();
	    }

	    private void refreshMsgText()
	    {
	        msgType curMsgType = msgQ.peek();

	        // An empty queue is drawn as None, which hides everything.
	        if (curMsgType == null)
	            curMsgType = msgType.None;

	        switch (curMsgType)
	        {
				case SyncBookListFailMsg:
				case SyncBookListTimeoutMsg: {
					if (mUnlogingLayout != null) {
						mUnlogingLayout.setVisibility(View.GONE);
					}
					if (mMsgTv != null) {
						mMsgTv.setText(R.string.booklist_api_error_toast);
						mMsgTv.setVisibility(View.VISIBLE);
						mMsgImg.setVisibility(View.VISIBLE);
					}
					break;
				}
				case UnLoginMsg: {
					// Once shrunk, the panel is only made visible again; it is not re-expanded,
					// recoloured or rescheduled to shrink.
					if (isShrinked) {
						if (mUnlogingLayout != null) {
							mUnlogingLayout.setVisibility(View.VISIBLE);
						}
						// The operation tip is shown only while it has not yet been completed and
						// the host is MainActivityV5.
						return;
					} else if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(
							OperationTipsFragment.TipsType.UNLOGIN) &&  mActivity instanceof MainActivityV5) {
						// 顯示操作提示圖示.
						((MainActivityV5) mActivity).showOperationTips(OperationTipsFragment.TipsType.UNLOGIN);
					}
					if(mMsgTv != null) {
						mMsgTv.setVisibility(View.GONE);
					}
					if(mMsgImg != null) {
						mMsgImg.setVisibility(View.GONE);
					}
					if (mUnlogingLayout != null) {
						mUnlogingLayout.setVisibility(View.VISIBLE);
						mShrinkButton.setVisibility(View.VISIBLE);
						mMemberImage.setVisibility(View.VISIBLE);
						mLbsImage.setVisibility(View.VISIBLE);
						mMemberLayout.setBackgroundColor(Color.parseColor("#b0de82"));
						mLbsLayout.setBackgroundColor(Color.parseColor("#86d3fa"));
						// Each full redraw posts another shrink; the runnable's isShrinked guard
						// turns later posts into no-ops.
						mHandler.postDelayed(mShrinkUnloginMsgRunnable, UNLOGIN_MSG_SHRINK_DELAY_TIME); // 10 sec.
					}
					break;
				}
				case None: {
					if (mUnlogingLayout != null) {
						mUnlogingLayout.setVisibility(View.GONE);
					}
					if (mMsgTv != null) {
						mMsgTv.setText("");
						mMsgTv.setVisibility(View.GONE);
						mMsgImg.setVisibility(View.GONE);
					}
					break;
				}
            default:
                break;
	        }

	    }

	    public void removeMsg(msgType type)
	    {
	        switch (type)
	        {
				case SyncBookListFailMsg:
				case SyncBookListTimeoutMsg: {
					if(mMsgTv != null) {
						mMsgTv.setVisibility(View.GONE);
					}
					if(mMsgImg != null) {
						mMsgImg.setVisibility(View.GONE);
					}
					break;
				}
                case UnLoginMsg: {
                    if (mUnlogingLayout != null) {
                        mUnlogingLayout.setVisibility(View.GONE);
                    }
                    break;
                }
                default:
                    break;
            }

            // The views for the removed type are hidden first. The queue is then cleaned and
            // redrawn from its new head, which may bring a lower-priority message back into view.
            if (!msgQ.isEmpty()) {
                msgQ.remove(type);
                refreshMsgText();
            }
        }

	    /**
	     * Logs each queued type in the queue's internal iteration order, which is sorted only at
	     * the head, and returns how many there are.
	     */
	    public int getMsgCount()
	    {
	    	if(msgQ == null) return 0;

            for (Iterator<msgType> itMsg = msgQ.iterator(); itMsg.hasNext(); )
            	Log.d("", "mMsgFragment: " + itMsg.next());

	        return msgQ.size();
	    }

		public void onNotifyGPSLocationDoneEvent(NotifyGPSLocationDoneEvent event) {
			// 定位完成回呼, 解除 button 鎖定狀態.
			if (getActivity() != null) {
				// Moved onto the UI thread before the button is touched, since views may only be
				// changed there.
				getActivity().runOnUiThread(() -> {
					if (mLbsLoginButton != null) {
						Log.d("devlog", "NotifyGPSLocationDoneEvent, mLbsLoginButton != null");

						mLbsLoginButton.setEnabled(true);
						mLbsLoginButton.setText(getString(R.string.login_lbs_btn));
					}
				});
    		}
		}
}
