package com.cyvoria.eReader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.FamilyCheckParam;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.audio.AudioPlayerFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.service.OverProcessServiceNotify;
import com.cyvoria.eReader.util.MD5_SHA1;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.events.ActionEvent.ARShowLBSUserLoginDlgEvent;
import com.cyvoria.eReader.util.events.ActionEvent.CouponExchangeFinishEvent;
import com.cyvoria.eReader.util.events.ActionEvent.LBSLoginSuccessEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerIndexChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerPlayStateChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyChangeShelfToBlogEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyChangeToDownloadHistoryEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyGPSLocationDoneEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyLoginRefreshUIEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyNewPushMsgEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyOpenHamikoFromMainEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPauseAudioPlayerByReaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRedirectRedemptionEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshHomeModuleEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyServerAPIErrorEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioAlbumEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioPlayerEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioTrackTextEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowBookCloubEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowCommonFullEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowFollowedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowLimitEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowNewArrivalEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowPopularEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowReadUsualEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifySyncDateAfterRedemptionEvent;
import com.cyvoria.eReader.util.events.ActionEvent.SearchBookEvent;
import com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent;
import com.cyvoria.eReader.util.events.ActionEvent.ShowOperationTipsEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthMissionAbnormal;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthTokenLogout;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventFamilyCheck;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetArticleInfo;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioPkgCategory;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetCompanyArData;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetHomeModeDataEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionPoints;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetOMIAEventArticle;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventNotifyExperienceCountDown;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOpenBlogReader;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventPostLoginDone;
import com.cyvoria.eReader.viewmodel.AudioFlowViewModel;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.TimerTask;

public class MainActivityV5 extends AppCompatActivity implements OnFragmentAction,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * This is implemented by components that want playback progress. Both values are in the
     * player's own units and are passed in about every 500 ms while polling runs.
     */
    public interface AudioPlayerUpdateProgressListener {
        void updateProgress(long duration, long current);
    }

    /**
     * These message codes are static ints that are never assigned here, so each stays 0 unless it
     * is set elsewhere. If two of them are equal, handleMessage sends every such message to the
     * first matching branch.
     */
    public static int MSG_SERVER_ASSIGN_SHIEF;
    public static int MSG_SERVER_AUDIO_BOOK;
    public static int MSG_UPDATE_AUDIO_PLAY_STATUS;
    /**
     * This is shared by all instances. The polling Handler reads it directly and does not go
     * through an activity reference.
     */
    private static PlayerManager playerManager = null;
    public static AudioFlowViewModel audioViewModel;
    protected MainFooterFragmentV5 mFooterFragment;
    protected WeakReference<AudioPlayerFragment> mAudioPlayerFragment;
    /**
     * The list holds weak references so that registered listeners are not kept alive by the
     * activity.
     */
    private List<WeakReference<AudioPlayerUpdateProgressListener>> updateProgressListenerRefs;

    /**
     * Otto holds strong references to its subscribers. This proxy is registered in place of the
     * activity and reaches it only through a weak reference, so the bus alone cannot keep the
     * activity in memory.
     */
    private static class EventBusProxy {
        /**
         * The proxy must stay unregistered from the bus while the activity is alive. Once it is
         * unregistered, the activity receives none of the events below.
         */
        private final WeakReference<MainActivityV5> activityRef;

        public EventBusProxy(MainActivityV5 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Subscribe
        public void OnNotifyLoginRefreshUIEvent(NotifyLoginRefreshUIEvent event) {
            // Each handler forwards only while the activity is still reachable. Events that arrive
            // after it has been collected are dropped.
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.OnNotifyLoginRefreshUIEvent(event);
        }

        @Subscribe
        public void onNotifyChangeToDownloadHistoryEvent(NotifyChangeToDownloadHistoryEvent event) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyChangeToDownloadHistoryEvent(event);
        }

        @Subscribe
        public void onGetSearchBookEvent(SearchBookEvent event) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onGetSearchBookEvent(event);
        }

        @Subscribe
        public void onLoginStatusChange(LoginStatusChangeEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onLoginStatusChange(evt);
        }

        @Subscribe
        public void onNotifyGetOMIAEventArticle(RequestEventGetOMIAEventArticle evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyGetOMIAEventArticle(evt);
        }

        @Subscribe
        public void onNotifyReceiveOverProcessService(OverProcessServiceNotify evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyReceiveOverProcessService(evt);
        }

        @Subscribe
        public void onNotifyReceiveGetArticleInfo(RequestEventGetArticleInfo evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyReceiveGetArticleInfo(evt);
        }

        @Subscribe
        public void onShowOperationTips(ShowOperationTipsEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onShowOperationTips(evt);
        }

        @Subscribe
        public void onLogoutMissionAuthToken(RequestEventAuthTokenLogout evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onLogoutMissionAuthToken(evt);
        }

        @Subscribe
        public void onNotifyRequestEventGetAudioPkgCategory(RequestEventGetAudioPkgCategory evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyRequestEventGetAudioPkgCategory(evt);
        }

        @Subscribe
        public void onGetMissionPointsDone(RequestEventGetMissionPoints evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onGetMissionPointsDone(evt);
        }

        @Subscribe
        public void onGetCompanyArData(RequestEventGetCompanyArData evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onGetCompanyArData(evt);
        }

        @Subscribe
        public void onAuthTokenAbnormal(RequestEventAuthMissionAbnormal evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onAuthTokenAbnormal(evt);
        }

        @Subscribe
        public void onNotifyOpenBlogReader(RequestEventOpenBlogReader evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyOpenBlogReader(evt);
        }

        @Subscribe
        public void onNotifyExperienceCountDown(RequestEventNotifyExperienceCountDown evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyExperienceCountDown(evt);
        }

        @Subscribe
        public void onNotifyShowAudioPlayerEvent(NotifyShowAudioPlayerEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyShowAudioPlayerEvent(evt);
        }

        @Subscribe
        public void onNotifyShowAudioTrackTextEvent(NotifyShowAudioTrackTextEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyShowAudioTrackTextEvent(evt);
        }

        @Subscribe
        public void onNotifyShowAudioAlbumEvent(NotifyShowAudioAlbumEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyShowAudioAlbumEvent(evt);
        }

        @Subscribe
        public void onNotifyGPSLocationDoneEvent(NotifyGPSLocationDoneEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyGPSLocationDoneEvent(evt);
        }

        @Subscribe
        public void onNotifyCouponExchangeFinish(CouponExchangeFinishEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyCouponExchangeFinish(evt);
        }

        @Subscribe
        public void onNotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyAudioPlayerPlayStateChangedEvent(evt);
        }

        @Subscribe
        public void onNotifyAudioPlayerIndexChangedEvent(NotifyAudioPlayerIndexChangedEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyAudioPlayerIndexChangedEvent(evt);
        }

        @Subscribe
        public void onNotifyPauseAudioPlayerByReaderEvent(NotifyPauseAudioPlayerByReaderEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyPauseAudioPlayerByReaderEvent(evt);
        }

        @Subscribe
        public void onNotifyARShowLBSUserLoginDlgEvent(ARShowLBSUserLoginDlgEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyARShowLBSUserLoginDlgEvent(evt);
        }

        /**
         * 监听 LBS 登入成功事件
         *
         * @param evt LBS 登入成功事件
         */
        @Subscribe
        public void onLBSLoginSuccessEvent(LBSLoginSuccessEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onLBSLoginSuccessEvent(evt);
        }

        @Subscribe
        public void onNotifyRefreshHomeModuleEvent(NotifyRefreshHomeModuleEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyRefreshHomeModuleEvent(evt);
        }

        @Subscribe
        public void onNotifyChangeShelfToBlogEvent(NotifyChangeShelfToBlogEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyChangeShelfToBlogEvent(evt);
        }

        @Subscribe
        public void onLoginDone(RequestEventPostLoginDone evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onLoginDone(evt);
        }

        @Subscribe
        public void onNotifyFamilyCheck(RequestEventFamilyCheck evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyFamilyCheck(evt);
        }

        @Subscribe
        public void onNotifyShowLimitEvent(NotifyShowLimitEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyShowLimitEvent(evt);
        }

        @Subscribe
        public void onNotifyShowFollowedEvent(NotifyShowFollowedEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyShowFollowedEvent(evt);
        }

        @Subscribe
        public void onNotifyShowReadUsualEvent(NotifyShowReadUsualEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyShowReadUsualEvent(evt);
        }

        @Subscribe
        public void onNotifyShowPopularEvent(NotifyShowPopularEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyShowPopularEvent(evt);
        }

        @Subscribe
        public void onNotifyShowNewArrivalEvent(NotifyShowNewArrivalEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyShowNewArrivalEvent(evt);
        }

        @Subscribe
        public void onNotifyShowCommonFullEvent(NotifyShowCommonFullEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyShowCommonFullEvent(evt);
        }

        @Subscribe
        public void onNotifyShowBookCloubEvent(NotifyShowBookCloubEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyShowBookCloubEvent(evt);
        }

        @Subscribe
        public void onSelectedCategory(SelectedCategoryEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onSelectedCategory(evt);
        }

        @Subscribe
        public void onNotifyServerAPIError(NotifyServerAPIErrorEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyServerAPIError(evt);
        }

        @Subscribe
        public void onNotifyRedirectRedemptionEvent(NotifyRedirectRedemptionEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyRedirectRedemptionEvent(evt);
        }

        @Subscribe
        public void onNotifySyncDateAfterRedemptionEvent(NotifySyncDateAfterRedemptionEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifySyncDateAfterRedemptionEvent(evt);
        }

        @Subscribe
        public void onNotifyNewPushMsgEvent(NotifyNewPushMsgEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyNewPushMsgEvent(evt);
        }

        @Subscribe
        public void onNotifyOpenHamikoFromMainEvent(NotifyOpenHamikoFromMainEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyOpenHamikoFromMainEvent(evt);
        }

        @Subscribe
        public void onNotifyGetHomeModeDataEvent(RequestEventGetHomeModeDataEvent evt) {
            MainActivityV5 activity = activityRef.get();
            if (activity != null)
                activity.onNotifyGetHomeModeDataEvent(evt);
        }
    }

    // Protected Static Inner Class
    protected static class H extends Handler {

        /**
         * Holding the activity weakly stops delayed messages, queued up to 500 ms ahead, from
         * keeping a finished activity alive.
         */
        private final WeakReference<MainActivityV5> mActivity;

        public H(MainActivityV5 activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            // The Handler holds the activity weakly, so messages still queued after the activity
            // is collected are ignored. A retry chain also stops there, because nothing is
            // re-posted.
            MainActivityV5 activity = mActivity.get();
            if (activity != null) {
                if (message.what == MSG_UPDATE_AUDIO_PLAY_STATUS) {
                    // playerManager is static and may be null or have no player. In that case the
                    // message is consumed and polling stops.
                    if (playerManager != null && playerManager.isPlayerExist()) {
                        int playbackState = playerManager.getPlaybackState();

                        // Only these two states keep the polling loop alive. Every other state
                        // stops the re-post, so progress updates end until a new
                        // MSG_UPDATE_AUDIO_PLAY_STATUS is sent from elsewhere.
                        if (playbackState == 3 || playbackState == 2) {
                            long duration = playerManager.getDuration();
                            long currentPosition = playerManager.getCurrentPosition();
                            // A duration of zero or less skips the UI updates for this tick, while
                            // the poll below is still re-posted. This keeps the fragment's range
                            // from being set to a non-positive value.
                            if (duration > 0) {
                                if (activity.mAudioPlayerFragment != null && activity.mAudioPlayerFragment.get() != null) {
                                    // The fragment's range is a float, so it is rounded before
                                    // being compared with the whole-millisecond duration. setRange
                                    // then runs only when the rounded range differs from the
                                    // duration, not on every 500 ms tick.
                                    if ((Math.round(activity.mAudioPlayerFragment.get().getRange()) != (float) duration)) {
                                        activity.mAudioPlayerFragment.get().setRange((float) duration);
                                    }
                                    activity.mAudioPlayerFragment.get().setProgress(currentPosition);
                                }

                                // Listeners are held weakly, so entries whose targets were
                                // collected read as null and are skipped. They are not removed
                                // from the list here.
                                for (WeakReference<AudioPlayerUpdateProgressListener> listenerRef : activity.updateProgressListenerRefs) {
                                    if (listenerRef.get() != null) {
                                        listenerRef.get().updateProgress(duration, currentPosition);
                                    }
                                }
                            }
                            // Poll the playback position again while playing
                            this.sendEmptyMessageDelayed(MSG_UPDATE_AUDIO_PLAY_STATUS, 500);
                        } else if (playbackState == 1) {

                        } else if (playbackState == 4) {
                            // Playback has ended
                            playerManager.stayAwake(false);
                            // The track info is cleared and the ENDED state is posted before the
                            // saved position is reset and the next album is chosen. Subscribers
                            // therefore see the end of the old track first.
                            activity.setAudioInfo(null);
                            BusProvider.getInstance().post(new NotifyAudioPlayerPlayStateChangedEvent(
                                    NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.ENDED));

                            String sis = SystemManager.getInstance().getCurrentUser();
                            // An index of -1 and a time of 0 are stored so that the finished book
                            // is not resumed from its last position.
                            UserPreferencesManager.getInstance().setAudioBookLastPlayIndex(sis, -1);
                            UserPreferencesManager.getInstance().setAudioBookLastPlayTime(sis, 0);
                                // Continue with the next album, if there is one
                                boolean hasNext = audioViewModel.moveToNextAlbum();
                                if (hasNext) {
                                    Log.d("Player", "已切換到下一張專輯進行連播");
                                } else {
                                    Log.d("Player", "專輯列表全部播放完畢！");
                                }

                        }
                    }
                } else if (message.what == MSG_SERVER_ASSIGN_SHIEF) {
                    // arg1 is a retry budget that goes down by one on each attempt. A first
                    // message with arg1 = 3 tries at most three times, 500 ms apart, and is then
                    // dropped without notice. With arg1 of 1 or less, the request gets only this
                    // one attempt.
                    int count = message.arg1 - 1;
                    Bundle bundle = message.getData();
                    String shelf = bundle.getString("shelf");
                    String bookId = bundle.getString("bookId");
                    boolean isFirstInstall = bundle.getBoolean("isFirstInstall");

                    // The shelf can be assigned only after both the footer and the current content
                    // fragment exist. Until then, the request is re-posted with the same bundle
                    // and the reduced count.
                    if (activity.mFooterFragment != null && activity.getCurrentContentFragment() != null) {
                        activity._serverAssignShelf(shelf, bookId, isFirstInstall);
                    } else {
                        if (count > 0) {
                            // A fresh Message and Bundle are built because the Handler recycles
                            // the delivered message once handleMessage returns, so it cannot be
                            // sent again.
                            Bundle newBundle = new Bundle();
                            newBundle.putString("shelf", shelf);
                            newBundle.putString("bookId", bookId);
                            newBundle.putBoolean("isFirstInstall", isFirstInstall);
                            Message newMsg = new Message();
                            newMsg.what = MSG_SERVER_ASSIGN_SHIEF;
                            newMsg.arg1 = count;
                            newMsg.setData(newBundle);
                            sendMessageDelayed(newMsg, 500);
                        }
                    }
                } else if (message.what == MSG_SERVER_AUDIO_BOOK) {
                    // This uses the same countdown as the shelf branch. arg1 is the number of
                    // attempts left, and the request is dropped silently when it reaches zero.
                    int count = message.arg1 - 1;
                    Bundle bundle = message.getData();
                    String categoryId = bundle.getString("categoryId");
                    String bookId = bundle.getString("bookId");

                    // The audio book can be opened only once the footer and the content fragment
                    // are both present. Otherwise it is retried after 500 ms while the count
                    // allows.
                    if (activity.mFooterFragment != null && activity.getCurrentContentFragment() != null) {
                        activity._serverOpenAudioBook(categoryId, bookId);
                    } else {
                        if (count > 0) {
                            Bundle newBundle = new Bundle();
                            newBundle.putString("categoryId", categoryId);
                            newBundle.putString("bookId", bookId);
                            Message newMsg = new Message();
                            newMsg.what = MSG_SERVER_AUDIO_BOOK;
                            newMsg.arg1 = count;
                            newMsg.setData(newBundle);
                            sendMessageDelayed(newMsg, 500);
                        }
                    }
                }
            }
        }
    }

    /**
     * This task runs off the main thread, so it reads only shared manager singletons and touches
     * no views.
     */
    private static class FamilyCheckTimerTask extends TimerTask {
        @Override
        public void run() {
            // The check goes ahead only when a session exists and the current user is marked as a
            // family member. In every other case, family-member availability is switched off.
            boolean HasSession = UserPreferencesManager.getInstance().isSessionExist();
            String User = SystemManager.getInstance().getCurrentUser();
            boolean IsFamily = UserPreferencesManager.getInstance().getIsFamily(User);

            if (HasSession && IsFamily) {

                String sis = UserPreferencesManager.getInstance().getSessionId();
                String familyId = UserPreferencesManager.getInstance().getFamilyId(User);

                // Calculate st
                String strToMD5 = User + sis + familyId + "ru8";
                String st = MD5_SHA1.calculateMD5(strToMD5);

                // The argument order must follow the FamilyCheckParam constructor: family id,
                // user, session id, then the computed st.
                FamilyCheckParam param = new FamilyCheckParam(familyId, User, sis, st);

                SyncDataLogic.getInstance().familyCheck(param);

            } else {
                UserPreferencesManager.getInstance().setIsFamilyMemberAvailable(false);
            }
        }
    }
}
