package com.cyvoria.eReader;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.AudioInfo;
import com.cyvoria.eReader.fragment.BookCloubFragment;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.common.ModuleCommonFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.followed.ModuleFollowedFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.limit.ModuleLimitFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.newarrival.ModuleNewArrivalFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.popular.ModulePopularFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.readusual.ModuleReadUsualFullFragmentV5;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.service.AudioBookKeepForgroundService;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyChangeShelfToBlogEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowBookCloubEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowCommonFullEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowFollowedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowLimitEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowNewArrivalEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowPopularEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowReadUsualEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventPostLoginDone;
import com.cyvoria.eReader.view.MySwipeRefreshLayout;
import com.victor.loading.rotate.RotateLoading;

public class MainActivityV5 extends AppCompatActivity implements OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor> {
    private RotateLoading rotateLoading;

    public RotateLoading getRotateLoading() {
        return rotateLoading;
    }

    public static int BannerH;

    /**
     * 通知改變書櫃
     * @param type		0 顯示通知對話框
     * 					1 切換到第2個書櫃
     */
    private void notificationChangeShelf(final int type){

        H mHandler = MainActivityV5.mHandler;
        // The handler is static and may not exist yet. In that case the request is dropped.
        if (mHandler == null) {
            return;
        }
        // The dialog or shelf switch runs 300 ms after posting.
        mHandler.postDelayed(() -> {
            switch (type){
                case 0:
                    KollectDialogFragment n2DialogFragment = KollectDialogFragment.newInstance(1, R.style.KollectDialog);

                    String notificationDiaryWordText = UserPreferencesManager.getInstance().getPrefNotificationWord();
                    String notificationDiaryDialogUrl = UserPreferencesManager.getInstance().getNotificationLink();

                    n2DialogFragment.setTitle((notificationDiaryWordText==null||notificationDiaryWordText.isEmpty())?getString(R.string.dialog_discount_default_content):notificationDiaryWordText);
                    n2DialogFragment.setRightButton("即刻前往", view -> {
                        n2DialogFragment.dismiss();

                        // An empty link, or one that starts with http, opens the default discount
                        // link. Only other values are passed to the book store as they are.
                        if(notificationDiaryDialogUrl == null || notificationDiaryDialogUrl.isEmpty() || notificationDiaryDialogUrl.startsWith("http")){
                            SystemManager.getInstance().gotoBookStore(getActivity(), getString(R.string.dialog_discount_default_link), "");
                        }else{
                            Uri uri = Uri.parse(notificationDiaryDialogUrl);
                            SystemManager.getInstance().gotoBookStore(getActivity(), notificationDiaryDialogUrl, "");
                        }
                    });
                    n2DialogFragment.setLeftButton(getString(R.string.reader_button_no), view -> n2DialogFragment.dismiss());
                    n2DialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");

                    break;
                case 1:
                    // The switch happens only once the footer and a content fragment exist.
                    if(mFooterFragment != null && getCurrentContentFragment() != null){
                        // The footer position and the shelf are set to 2 together, so the tab
                        // highlight matches the shown shelf.
                        mFooterFragment.setCurrentPosition(2);
                        mFooterFragment.refreshBtn(2);
                        changeShelf(-1, 2, "0", "-1");
                    }
                    break;
            }
        }, 300);
    }

    public void onNotifyChangeShelfToBlogEvent(final NotifyChangeShelfToBlogEvent event) {

        mHandler.post(() -> {
            // The event's blog type picks the shelf code. Any type other than LATEST or TOP10
            // falls back to "omia01".
            String blogShelfCode = "omia01";
            if(event.blogType == NotifyChangeShelfToBlogEvent.BLOG_TYPE.LATEST) {
                blogShelfCode = "88888888";
            }else if(event.blogType == NotifyChangeShelfToBlogEvent.BLOG_TYPE.TOP10){
                blogShelfCode = "top10";
            }else{
                blogShelfCode = "omia01";
            }

            // The footer is moved to position 5 with the shelf, as in notificationChangeShelf.
            mFooterFragment.setCurrentPosition(5);
            mFooterFragment.refreshBtn(5);
            changeShelf(-1, 5, null, blogShelfCode);
        });
    }

    private FamilyCheckTimerTask mFamilyCheckTimerTask;

    public void onLoginDone(final RequestEventPostLoginDone eventPostLoginDone) {
        // The family check runs only after a login with result code 0, and it is delayed 2000 ms.
        if(eventPostLoginDone.getRequestResultCode() == 0) {
            mHandler.postDelayed(() -> {
                mFamilyCheckTimerTask.run();
            }, 2000);
        }
    }

    public boolean isMyForegroundServiceRunning() {
        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                // The foreground service is found by comparing class names, ignoring case.
                if (service.service.getClassName().equalsIgnoreCase(AudioBookKeepForgroundService.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private Bitmap mCoverBitmap;
    private void buildAudioNotification(int ImgResourcesId,PendingIntent pi) {
        AudioInfo audioInfo = getCurrentAudioInfo();
        int trackIndex = getPlayerManager().getCurIndex();
        // A track index of -1 means nothing is playing. The method returns before the track list
        // is indexed, so no notification is posted.
        if(audioInfo == null || trackIndex == -1)return;

        AudioInfo.TrackInfo trackInfo = audioInfo.trackInfos.get(trackIndex);

        Intent intent = new Intent(getApplicationContext(), MainActivityV5.class);
        // SINGLE_TOP reuses this activity when it is already on top, instead of stacking a copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 2 is used for the open-app intent and 3 for the delete broadcast, so the
        // two PendingIntents stay apart. FLAG_UPDATE_CURRENT replaces the extras of an existing
        // one.
        PendingIntent pg = PendingIntent.getActivity(this, 2,intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews views = getRemoteViews(audioInfo, trackInfo);
        views.setImageViewResource(R.id.btnAction, ImgResourcesId);
        // Without a loaded cover bitmap, the default audiobook image is shown.
        if(mCoverBitmap != null) {
            views.setImageViewBitmap(R.id.imgCover, mCoverBitmap);
        }else{
            views.setImageViewResource(R.id.imgCover, R.drawable.def_audiobook);
        }
        views.setOnClickPendingIntent(R.id.btnAction, pi);
        views.setOnClickPendingIntent(R.id.imgCover, pg);

        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        Intent i = new Intent();
        i.setAction("action_audio_book_pause");
        // Swiping the notification away sends the pause action, the same action the pause button
        // uses.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 3, i, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder;
        String channelId = "audio_book";
        NotificationChannel notificationChannel = new NotificationChannel(channelId, "audio book player control",
                NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // NotificationChannel needs API 26 or later. Creating a channel that already exists with
        // this id keeps the user's settings for it.
        nm.createNotificationChannel(notificationChannel);
        // From Android S on, custom views get the system decoration and the api31 layout. Older
        // versions use the plain custom view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mBuilder = new NotificationCompat.Builder(this, channelId)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.push_icon)
                    .setColor(Color.BLUE)
                    .setContentTitle(getString(R.string.app_name_hami))
                    .setContentText(audioInfo.desc)
                    .setDeleteIntent(pendingIntent)
                    .setContentIntent(pg)
                    .setCustomContentView(views).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }else{
            mBuilder = new NotificationCompat.Builder(this, channelId)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.push_icon)
                    .setColor(Color.BLUE)
                    .setContentTitle(getString(R.string.app_name_hami))
                    .setContentText(audioInfo.desc)
                    .setDeleteIntent(pendingIntent)
                    .setContentIntent(pg)
                    .setCustomContentView(views).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        Notification notification = mBuilder.build();
        // Id 11 is shared with cancelAudioNotification. Posting again with the same id updates the
        // notification in place, and setOnlyAlertOnce keeps updates silent.
        nm.notify(11, notification);
    }

    private RemoteViews getRemoteViews(AudioInfo audioInfo, AudioInfo.TrackInfo trackInfo) {
        RemoteViews views = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views = new RemoteViews(getPackageName(), R.layout.notification_player_api31);
        } else {
            views = new RemoteViews(getPackageName(), R.layout.notification_player);
        }

        views.setTextViewText(R.id.txBookName, audioInfo.product_name);

        // The track name is always the first line. The book description is appended only when it
        // is not null.
        String desc = trackInfo.name + "\n";
        if(audioInfo.desc != null){
            desc += audioInfo.desc;
        }

        views.setTextViewText(R.id.txDescription, desc);

        return views;
    }

    protected void buildAudioNotification(String Action) {
        // The status-bar player is built only when the user preference allows it.
        if(!UserPreferencesManager.getInstance().getIsNotifyAudioStatusbar()) {
            return;
        }
        // Only the play and pause actions build a notification, matched ignoring case. Any other
        // action does nothing.
        if(Action.equalsIgnoreCase("action_audio_book_play")){
            buildAudioNotification(R.drawable.notification_play, generateAction("action_audio_book_play"));
        }else if(Action.equalsIgnoreCase("action_audio_book_pause")){
            buildAudioNotification(R.drawable.notification_pause, generateAction("action_audio_book_pause"));
        }
    }

    protected void cancelAudioNotification() {
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(11);
    }

    private void show423Dialog() {
        int showNotificationDia = 0;

        String notificationDiaVersion = UserPreferencesManager.getInstance().getNotificationDiaVersion();
        String notificationDiaStartTime = UserPreferencesManager.getInstance().getNotificationDiaStartTime();
        String notificationDiaEndTime = UserPreferencesManager.getInstance().getNotificationDiaEndTime();
        boolean isShowedNotificationDia = UserPreferencesManager.getInstance().getNotificationDiaIsShowDialog();

        // The dialog counts only when a version other than "00" is set and both times are present.
        // If any of them is missing, it goes straight to the questionnaire.
        if(notificationDiaVersion != null && !notificationDiaVersion.isEmpty() && !notificationDiaVersion.equalsIgnoreCase("00") &&
                notificationDiaStartTime != null && !notificationDiaStartTime.isEmpty() &&
                notificationDiaEndTime != null && !notificationDiaEndTime.isEmpty()){

            long currentTime = System.currentTimeMillis();
            // The stored times are in seconds and are multiplied by 1000 so they compare with
            // currentTimeMillis; "1700000000" becomes 1700000000000. A value that is not a number
            // throws NumberFormatException here.
            long startTime = Long.parseLong(notificationDiaStartTime)*1000;
            long endTime = Long.parseLong(notificationDiaEndTime)*1000;
            // Both ends are exclusive, so the dialog counts as due only strictly between start and
            // end.
            if(startTime < currentTime && endTime > currentTime){
                showNotificationDia = 1;
            }
        }

        // The shown flag is saved before the dialog opens, so it appears once per stored flag.
        // After that, and whenever it is not due, only the questionnaire is shown.
        if(!isShowedNotificationDia && showNotificationDia != 0) {
            UserPreferencesManager.getInstance().setNotificationDiaIsShowDialog(true);
            String notificationDiaDialogNoteLogin = UserPreferencesManager.getInstance().getNotificationDiaDialogNoteLogin();

            KollectDialogFragment n1DialogFragment = KollectDialogFragment.newInstance(2, R.style.KollectDialog);

            n1DialogFragment.setTitle(notificationDiaDialogNoteLogin);
            n1DialogFragment.setLeftButton(getString(R.string.world_book_day_notify_dialog_left_btn), view -> {
                n1DialogFragment.dismiss();
                show423ContestQuestionnaire();
            });
            n1DialogFragment.setRightButton(getString(R.string.world_book_day_notify_dialog_right_btn), view -> {
                n1DialogFragment.dismiss();

                String notificationDiaDialogUrl = UserPreferencesManager.getInstance().getNotificationDiaDialogUrl();
                SyncDataLogic.getInstance().openBlogReader(MainActivityV5.this,"",notificationDiaDialogUrl,true);
            });
            n1DialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
        }
        else{
            show423ContestQuestionnaire();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        Log.d("###", "onConfigurationChanged newConfig screenWidthDp = " + newConfig.screenWidthDp + " screenHeightDp = " + newConfig.screenHeightDp);

        Configuration newConfig2 = getResources().getConfiguration();
        Log.d("###", "MainActivityV5 onCreate Configuration screenWidthDp = " + newConfig2.screenWidthDp + " screenHeightDp = " + newConfig2.screenHeightDp);

        // The visible child of the main page is refreshed first, before the sizes below are
        // updated.
        updateVisibleChild();

        int width = SystemManager.getInstance().getScreenWidth();
        int height = SystemManager.getInstance().getScreenHeight();
        // The shorter screen side is used so the pull distance stays the same when rotating. On a
        // 1080 by 2340 phone, width divided by 3 gives 360 px.
        int shortW = (width < height)?width:height;

        if(SystemManager.getInstance().isPad()){
            swipeHeight = shortW/4;
        }else{
            swipeHeight = shortW/3;
        }

        categoryHeight = (int) getResources().getDimension(R.dimen.recycle_tab_height);

        headerHeight = SystemManager.getInstance().convertDpToPixel(45);
        // The spinner starts below the category tabs and the 45 dp header, and travels swipeHeight
        // further down. These values are recomputed here because the screen size changes with the
        // configuration.
        laySwipe.setProgressViewOffset(false, categoryHeight + headerHeight, categoryHeight + headerHeight + swipeHeight);

        if(SystemManager.getInstance().isPad()){
            if(width < height){
                // The banner keeps a fixed aspect ratio plus a 10 dp margin. A portrait pad 1060
                // px wide gets 390 px plus 10 dp, and a 2120 px one gets 780 px plus 10 dp.
                BannerH = 390 * width/1060 + SystemManager.getInstance().convertDpToPixel(10);
            }
            else {
                // Landscape pads use a different ratio. At a width of 1536 px the banner is 360 px
                // plus 10 dp.
                BannerH = 360 * width/1536 + SystemManager.getInstance().convertDpToPixel(10);
            }
        }
        else{
            // Phones use a single ratio in both orientations. A width of 640 px gives 385 px plus
            // 10 dp.
            BannerH = 385 * width/640 + SystemManager.getInstance().convertDpToPixel(10);
        }


        if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){
            Log.d("###", "newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO");
        }
        else if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES){
            Log.d("###", "newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES");
        }
    }



    private boolean isMainPageEditMenuOn() {
        Fragment currentFragment = getCurrentContentFragment();
        // When the current content is not the main page, the edit menu counts as closed.
        if(currentFragment instanceof MainPageFragmentV5){
            return ((MainPageFragmentV5)currentFragment).isMainPageEditMenuOn();
        }
        return false;
    }

    private void closeMainPageEditMenu() {
        Fragment currentFragment = getCurrentContentFragment();
        if(currentFragment instanceof MainPageFragmentV5){
            ((MainPageFragmentV5)currentFragment).hideMainPageEditMenu();
        }
    }

    private void updateVisibleChild() {
        Fragment currentFragment = getCurrentContentFragment();
        if(currentFragment instanceof MainPageFragmentV5){
            ((MainPageFragmentV5)currentFragment).updateVisibleChild();
        }
    }

    private static int categoryHeight;
    private static int headerHeight;
    private static int swipeHeight;
    public static MySwipeRefreshLayout laySwipe;

    protected MainFooterFragmentV5 mFooterFragment;
    protected static H mHandler;

    /**
     * Each full-module page is posted through the handler and slides in from the right. It uses
     * the same four animations on the way back.
     */
    public void onNotifyShowLimitEvent(final NotifyShowLimitEvent event) {
        mHandler.post(() -> addFragment(ModuleLimitFullFragmentV5.newInstance(), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out));
    }

    public void onNotifyShowFollowedEvent(final NotifyShowFollowedEvent event) {
        mHandler.post(() -> addFragment(ModuleFollowedFullFragmentV5.newInstance(event.hasBooks, event.hasAudios, event.hasBlogs, true), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out));
    }

    public void onNotifyShowReadUsualEvent(final NotifyShowReadUsualEvent event) {
        mHandler.post(() -> addFragment(ModuleReadUsualFullFragmentV5.newInstance(event.hasBooks, event.hasAudios, event.hasBlogs, true), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out));
    }

    public void onNotifyShowPopularEvent(final NotifyShowPopularEvent event) {
        mHandler.post(() -> addFragment(ModulePopularFullFragmentV5.newInstance(event.hasBooks, event.hasAudios, event.hasBlogs, true), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out));
    }

    public void onNotifyShowNewArrivalEvent(final NotifyShowNewArrivalEvent event) {
        mHandler.post(() -> addFragment(ModuleNewArrivalFullFragmentV5.newInstance(event.hasBooks, event.hasAudios, event.hasBlogs, true), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out));
    }

    public void onNotifyShowCommonFullEvent(final NotifyShowCommonFullEvent event) {
        mHandler.post(() -> addFragment(ModuleCommonFullFragmentV5.newInstance(event.name, event.cat_id, event.hasBooks, event.hasAudios, event.hasBlogs, true), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out));
    }

    /**
     * Unlike the other events, this fragment is added right away on the calling thread, not posted
     * through the handler.
     */
    public void onNotifyShowBookCloubEvent(final NotifyShowBookCloubEvent event) {
        addFragment(BookCloubFragment.newInstance(), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
    }
}
