/*
 * Turns result-code broadcasts into user-facing reactions chosen by the request's label and by
 * which activity owns the instance. The constructor builds a receiver bound to one activity.
 * registerReceiver attaches it to CommunicationsManager under the REQUEST_RESULT_CODE action and
 * unregisterReceiver detaches it, so the owner pairs the two calls. On a session-key failure,
 * book-list-type requests mark the app state as failed: main or dialog activities then open a
 * dialog, and the splash activity only records the failure. Reader activities show a toast for
 * order requests on either handled code.
 */
package com.cyvoria.eReader.manager.communication;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.SplashActivity;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.activity.epub3.NewEPub3ReaderActivity;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.LogUtil;

/**
 * Each instance holds one receiver tied to the activity given to the constructor. If that activity
 * belongs to none of the three groups checked in onReceive, every broadcast is ignored.
 */
public class ResultCodeReciver {
    private static final String TAG = ResultCodeReciver.class.getSimpleName();
    /**
     * Fragment tag of the experience-ended dialog. The logout dialog uses TAG instead, so the two
     * duplicate checks are separate and one of each dialog can be on screen at the same time.
     */
    private static final String LBS_TAG = "LBS_TAG";

    /**
     * Result codes arrive as strings and are compared with the constant first, so a missing or
     * null result code matches neither branch. Any code other than these two is ignored.
     */
    private static final String SESSION_KEY_FAIL = "-1";
    private static final String BOOK_NOT_FOUND = "1";

    private BroadcastReceiver receiver;
    /**
     * This flag is static, so it is shared across every activity. It is set only after show()
     * succeeds and cleared in the dialog's button handler or when the dialog fragment is
     * destroyed. While it is set, later calls to showExperienceDoneDialog return early.
     */
    private static boolean isExperienceDlgExist = false;

    public ResultCodeReciver(final Activity activity) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Precondition: the broadcast carries extras under these exact keys, spaces
                // included. getExtras() returns null when there are none, and this line would then
                // throw; a missing ticket reads as 0.
                String requestType = intent.getExtras().getString("request type");
                String ResultCode = intent.getExtras().getString("result code");
                long requestTicket = intent.getExtras().getLong("ticket");

                SystemManager.dbgLog(TAG, "onReceive REQUEST_TYPE:" + requestType + ",RESULT_CODE:" + ResultCode + ",TICKET:" + requestTicket);

                if (SESSION_KEY_FAIL.equals(ResultCode)) {
                    if ((activity instanceof MainActivityV5) || (activity instanceof DialogActivity)) {
                        // requestType must be non-null here, since isBookListRequest calls equals
                        // on it.
                        if (isBookListRequest(requestType)) {
                            // The failure state is stored before any dialog is shown, so it is
                            // recorded even if the dialog cannot be displayed.
                            SyncDataLogic.getInstance().setAPPUpdateStatus(SystemManager.getInstance().getCurrentUser(), SyncDataLogic.AppUpdateState.APP_SESSION_KEY_FAIL);
                            if (PersonalLogic.getInstance().isExperience()) {
                                // The negated OR means: stop only when the main activity and the
                                // player manager both exist and the player is running. If the main
                                // activity is null, for example, nothing is stopped and the dialog
                                // still opens.
                                if (!(HBApplication.getInstance().getMainActivity() == null || MainActivityV5.getPlayerManager() == null || !MainActivityV5.getPlayerManager().isRunning())) {
                                    MainActivityV5.getPlayerManager().stopPlayer();
                                }
                                showExperienceDoneDialog(activity);
                            } else {
                                showLogoutDialog(activity);
                            }
                        }

                    } else if (isReaderActivity(activity)) {
                        // Other request types are ignored in reader activities.
                        if (isOrderRequest(requestType)) {
                            showDisableToast();
                        }
                    } else if (activity instanceof SplashActivity) {
                        // No dialog here; the failure is only kept in the app state and in the
                        // session-fail preference.
                        if (isBookListRequest(requestType)) {
                            SyncDataLogic.getInstance().setAPPUpdateStatus(SystemManager.getInstance().getCurrentUser(), SyncDataLogic.AppUpdateState.APP_SESSION_KEY_FAIL);
                            UserPreferencesManager.getInstance().setSessionFail(true);
                        }
                    }

                } else if (BOOK_NOT_FOUND.equals(ResultCode)) {
                    // Code "1" is acted on only in reader activities for order requests; main,
                    // dialog and splash activities ignore it.
                    if (isReaderActivity(activity)) {
                        if (isOrderRequest(requestType)) {
                            showDisableToast();
                        }
                    }
                }
            }
        };
    }

    /**
     * Static synchronized, so callers lock on the class and check the flag one at a time. An
     * activity that is not a FragmentActivity gets no dialog and leaves the flag unchanged.
     */
    public static synchronized void showExperienceDoneDialog(final Activity activity) {
        if (isExperienceDlgExist) {
            return;
        }

        if (activity instanceof FragmentActivity) {
            // A dialog already attached under LBS_TAG blocks a second one, even when the flag is
            // clear.
            if (((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(LBS_TAG) != null) {
                return;
            }

            // The dialog is not cancelable, so the button is the only way to dismiss it. The
            // flag isExperienceDlgExist is also cleared if the dialog fragment is destroyed.
            final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
            dialogFragment.setCancelable(false);
            dialogFragment.setTitle(activity.getResources().getString(R.string.experience_dialog_timeout_msg));
            dialogFragment.setRightButton(activity.getResources().getString(R.string.experience_dialog_timeout_logout),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Without a network, downloads, experience data and login all stay as
                            // they are, yet the dialog still closes and the flag is cleared below.
                            if (SystemManager.checkNetWorkState(activity)) {
                                String UserID = SystemManager.getInstance().getCurrentUser();
                                DownloadLogic.getInstance().cancelAllDownloadQueue(UserID);

                                UserPreferencesManager.getInstance().getExperienceBranchID();
                                UserPreferencesManager.getInstance().getExperienceRunID();
                                // Order: queued downloads for the current user are cancelled
                                // first, then each experience field is reset to an empty string,
                                // then the user is logged out.
                                UserPreferencesManager.getInstance().setExperienceDeadline("");
                                UserPreferencesManager.getInstance().setExperienceCountDown("");
                                UserPreferencesManager.getInstance().setExperienceBranchID("");
                                UserPreferencesManager.getInstance().setExperienceRunID("");
                                UserPreferencesManager.getInstance().setExperienceCompanyID("");
                                UserPreferencesManager.getInstance().setExperienceUnitCode("");

                                PersonalLogic.getInstance().logout();
                            }
                            dialogFragment.dismiss();
                            isExperienceDlgExist = false;
                        }
                    });
            dialogFragment.getLifecycle().addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        isExperienceDlgExist = false;
                    }
                }
            });
            // show() commits a fragment transaction, which throws IllegalStateException once the
            // activity has saved its state. The flag is set only after a successful show, so a
            // failed attempt lets a later call try again.
            if (((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(LBS_TAG) == null) {
                try {
                    dialogFragment.show(
                            ((FragmentActivity) activity).getSupportFragmentManager(), LBS_TAG);
                    isExperienceDlgExist = true;
                } catch (IllegalStateException ex) {
                    LogUtil.w(TAG, "IllegalStateException from DialogFragment");
                }
            }
        }
    }

    /**
     * No shared flag here: duplicates are prevented only by a fragment with tag TAG. The dialog is
     * built before that check, so it is discarded when one already exists or the activity is not a
     * FragmentActivity.
     */
    public static synchronized void showLogoutDialog(final Activity activity) {
        final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
        dialogFragment.setCancelable(false);
        // The title is the alert string resource, a blank line, then a fixed literal message that
        // does not come from resources.
        dialogFragment.setTitle(activity.getResources().getString(R.string.kbook_alert) +
                "\n\n連線逾時，請重新登入!");
        dialogFragment.setLeftButton(activity.getResources().getString(R.string.Confirm),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (SystemManager.checkNetWorkState(activity)) {
                            String UserID = SystemManager.getInstance().getCurrentUser();
                            DownloadLogic.getInstance().cancelAllDownloadQueue(UserID);
                            PersonalLogic.getInstance().logout();
                            // Opens the web login screen after logout, with empty branch and run
                            // IDs; perfomLoginProcess skips this if a session still exists.
                            perfomLoginProcess(activity, "", "");
                        }
                        dialogFragment.dismiss();
                    }
                });
        if (activity instanceof FragmentActivity) {
            if (((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(TAG) == null) {
                try {
                    dialogFragment.show(
                            ((FragmentActivity) activity).getSupportFragmentManager(), TAG);
                } catch (IllegalStateException ex) {
                    LogUtil.w(TAG, "IllegalStateException from DialogFragment");
                }
            }
        }
    }

    private void showDisableToast() {
        // The application context is used, so the toast does not depend on the activity that
        // received the broadcast.
        Toast localToast = Toast.makeText(HBApplication.getAppContext(), "目前無法使用此功能，\n請稍候再試。", Toast.LENGTH_SHORT);
        ((TextView) ((LinearLayout) localToast.getView()).getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);
        localToast.show();
    }

    /**
     * instanceof also accepts subclasses of the three reader activity classes.
     */
    private boolean isReaderActivity(Activity activity) {
        if (activity instanceof NewEpubReaderActivity) {
            return true;
        } else if (activity instanceof NewEPub3ReaderActivity) {
            return true;
        } else if (activity instanceof NewPurePdfActivity) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts three labels, GET_APP_VERSION among them; for example, "GET_BOOK_LIST_V5" returns
     * false.
     */
    private boolean isBookListRequest(String requestType) {
        if (requestType.equals(RequestType.GET_APP_VERSION.toString()))
            return true;
        if (requestType.equals(RequestType.GET_BOOK_LIST.toString()))
            return true;
        if (requestType.equals(RequestType.GET_MR_PACKAGE_LIST.toString()))
            return true;
        return false;
    }

    private boolean isOrderRequest(String requestType) {
        if (requestType.equals(RequestType.ORDER_BOOK_NOTIFICATION.toString()))
            return true;
        if (requestType.equals(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString()))
            return true;
        return false;
    }

    /**
     * The filter matches on action only. Call this before results are expected, and pair it with
     * unregisterReceiver on the same instance.
     */
    public void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter(RequestType.REQUEST_RESULT_CODE.toString());
        CommunicationsManager.getInstance().registerReceiver(receiver, intentFilter);
    }

    public void unregisterReceiver() {
        CommunicationsManager.getInstance().unRegisterReceiver(receiver);
    }

    /**
     * Starts WebLoginActivity only when no session is stored. The context here is always the
     * activity passed to showLogoutDialog, so startActivity needs no new-task flag.
     */
    private static void perfomLoginProcess(Context context, String branchId, String runId) {
        if (UserPreferencesManager.getInstance().isSessionExist()) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(context, WebLoginActivity.class);
        intent.putExtra("branchId", branchId);
        intent.putExtra("runId", runId);
        context.startActivity(intent);
    }
}
