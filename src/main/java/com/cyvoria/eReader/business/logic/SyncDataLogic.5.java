package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.NotificationPublisher;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.db.book.data.PushItem;
import com.cyvoria.eReader.db.book.table.PushItemTable;
import com.cyvoria.eReader.db.provider.CloudUpdateProvider;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerArticle;
import com.cyvoria.eReader.server.data.ServerArticleType;
import com.cyvoria.eReader.server.data.ServerRecommendArticleType;
import com.cyvoria.eReader.server.data.ServerRecommendArticleTypes;
import com.cyvoria.eReader.server.data.ServerWebArticleTypes;
import com.cyvoria.eReader.server.data.ServerWebArticles;
import com.cyvoria.eReader.util.TimeUtil;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyNewPushMsgEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class SyncDataLogic {

   private static final String LOGTAG;

    public int mPushId = -1;
    public String mPushText;

    private ArrayList<SyncBookListListener> syncBookListListeners = new ArrayList<>();
    private Context cxt;

    private LocalBroadcastManager mLocalBroadcastManager;
    private String mAppName;



    private Map<String, AppUpdateState> APPUpdateStatus;

    public enum AppUpdateState{
        APP_UPDATE_FAIL,
        APP_UPDATEING,
        APP_UPDATE_SUCCESS,
        APP_UPDATE_TIMEOUT,
        APP_SESSION_KEY_FAIL;
    }


    // Interface
    public interface SyncBookListListener {
        void onSyncBookListFinish(String bookListKey, long start);
    }

    private void insertWebArticles(ServerWebArticles articleList, String categoryId) {

        long start = System.currentTimeMillis();

        // A null result or an empty list writes nothing, and the timing log is skipped.
        if (null != articleList) {

            List<ServerArticle> articles = articleList.getArticles();

            if (null != articles && articles.size() > 0) {
                List<ContentValues> values = new ArrayList<ContentValues>();

                for (ServerArticle article : articles) {
                    ContentValues contentvalues = new ContentValues();
                    // The category id is stored in the userId column, which keys these articles by
                    // category.
                    contentvalues.put("userId", categoryId);
                    contentvalues.put("articleId", article.getId());
                    contentvalues.put("title", article.getTitle());
                    contentvalues.put("subTitle", article.getSubtitle());
                    contentvalues.put("pic", article.getPic());
                    contentvalues.put("picWidth", article.getPicWidth());
                    contentvalues.put("picHeight", article.getPicHeight());
                    contentvalues.put("sourceName", article.getSource_user());
                    contentvalues.put("link", article.getLink());
                    contentvalues.put("likeCount", article.getLikeCount());
                    contentvalues.put("readCount", article.getReadCount());
                    contentvalues.put("collectCount", article.getReadLaterCount());
                    contentvalues.put("lastModiftedTime",article.getModified_date_t());
                    contentvalues.put("likeCount",article.getLikeCount());
                    // Priority is the insert time in milliseconds as a string. Rows built within
                    // the same millisecond get equal priority, for example 1700000000000 for all
                    // of them.
                    contentvalues.put("priority", System.currentTimeMillis() + "");

                    contentvalues.put("isLike", article.isLike());
                    contentvalues.put("isRead", article.isRead());
                    contentvalues.put("isCollected", article.isLater());


                    contentvalues.put("logo", article.getSourceLogo());
                    contentvalues.put("categoryId", article.getCategory());
                    values.add(contentvalues);
                }

                if (values.size()>0) {
                    ContentValues[] values1 = new ContentValues[values.size()];
                    values.toArray(values1);
                    // All rows go through one bulkInsert to the InsertOrUpdate URI, so articles
                    // already stored are updated rather than duplicated.
                    cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_WebArticles, values1);
                }

                SystemManager.dbgLog(LOGTAG,"WebArticles ("+values.size() +") execute time =" + (System.currentTimeMillis() - start) + "ms");
            }
        }
    }

    private void insertWebArticlesCategories(ServerWebArticleTypes types) {
        long start = System.currentTimeMillis();


        List<ContentValues> values = new ArrayList<ContentValues>();

        // types must not be null; only its list may be null or empty.
        List<ServerArticleType> typeList = types.getArticlesTypeList();

        if (null != typeList && typeList.size() > 0) {

            ContentValues contentvalues = new ContentValues();
            // A synthetic "all" category with id -1 and priority Integer.MAX_VALUE is added ahead
            // of the server list, so it sorts at the top when ordering by priority descending.
            contentvalues.put("categoryId", -1);
            contentvalues.put("categoryName",  cxt.getString(R.string.category_all));

            contentvalues.put("priority", Integer.MAX_VALUE);
            // Category type 3 marks web-article categories and type 4 marks recommend categories.
            // Both share one table through the DeleteAndInsert URI.
            contentvalues.put("categoryType", 3);
            values.add(contentvalues);

            for (ServerArticleType type : typeList) {
                contentvalues = new ContentValues();
                contentvalues.put("categoryId", type.getId());
                contentvalues.put("categoryName", type.getName());

                contentvalues.put("priority", type.getPriority());
                contentvalues.put("categoryType", 3);
                values.add(contentvalues);
            }

        }
        else
        {
            // An empty or missing server list clears the stored web categories instead of leaving
            // stale ones. Nothing is inserted afterwards.
            BookDBManager.getInst().deleteWebArticleCategories();;
        }
        if (values.size()>0) {
            ContentValues[] values1 = new ContentValues[values.size()];
            values.toArray(values1);
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_Article_Categories, values1);
        }
        SystemManager.dbgLog(LOGTAG, "WebArticlesCategories (" + values.size() + ") execute time =" + (System.currentTimeMillis() - start) + "ms");
    }

    private void insertRecommendArticlesCategories(ServerRecommendArticleTypes types) {
        long start = System.currentTimeMillis();


        List<ContentValues> values = new ArrayList<ContentValues>();
        List<ServerRecommendArticleType> typeList = types.getArticlesTypeList();
        if (null != typeList && typeList.size() > 0) {

            ContentValues contentvalues = new ContentValues();
            contentvalues.put("categoryId", -1);
            contentvalues.put("categoryName",  cxt.getString(R.string.category_all));

            contentvalues.put("priority", Integer.MAX_VALUE);
            contentvalues.put("categoryType", 4);
            values.add(contentvalues);

            for (ServerRecommendArticleType type : typeList) {
                contentvalues = new ContentValues();
                contentvalues.put("categoryId", type.getId());
                contentvalues.put("categoryName", type.getName());

                contentvalues.put("priority", type.getPriority());
                contentvalues.put("categoryType", 4);
                values.add(contentvalues);
            }
        }
        else
        {
            // The same rule holds for recommend categories: an empty list deletes the stored ones.
            BookDBManager.getInst().deleteVIPArticleCategories();
        }
        if (values.size()>0) {
            ContentValues[] values1 = new ContentValues[values.size()];
            values.toArray(values1);
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_Article_Categories, values1);
        }
        SystemManager.dbgLog(LOGTAG, "RecommendArticlesCategories (" + values.size() + ") execute time =" + (System.currentTimeMillis() - start) + "ms");
    }

    public String getLoginDeviceParam()
    {
        String loginDeviceType;
        // Tablets report "gpad" and every other device reports "gphone".
        if (SystemManager.getInstance().isPad()) {
            loginDeviceType = "gpad";
        }
        else
        {
            loginDeviceType = "gphone";
        }

        return loginDeviceType;
    }

    private void pushReceivedSucceed(Class<?> mainActivity) {
        String userId = SystemManager.getInstance().getCurrentUser();
        List<PushItem> pushItems = new ArrayList<PushItem>();

        // The cursor holds push items not yet marked received for the current user. Only their ids
        // are read.
        Cursor cursor = BookDBManager.getInst().getPushItemNotReceive(userId);

        if (null  != cursor)
        {
            if (cursor.moveToFirst())
            {
                do{
                    PushItem item = new PushItem();
                    item.setId(cursor.getInt(cursor.getColumnIndexOrThrow(PushItemTable._id)) );
                    pushItems.add(item);
                }while(cursor.moveToNext());
            }
            cursor.close();
        }

        // The build flag forces the event even when no unreceived items were found. In that case
        // the count is 0 and only mPushText is delivered.
        if (pushItems.size()>0 || BuildFlag.OPEN_SYNC_PUSH_LIST_MSG) {

            NotifyNewPushMsgEvent notifyNewPushMsgEvent = new NotifyNewPushMsgEvent(pushItems.size(), mPushText);
            BusProvider.getInstance().post(notifyNewPushMsgEvent);


            UserPreferencesManager.getInstance().setGCMMessage(""); //Only cleared when the push event is sent


            // Items are marked received only after the event is posted, so a failure before this
            // point leaves them to be picked up on the next call.
            for (int i = 0; i < pushItems.size(); i++) {

                PushItem item = pushItems.get(i);
               BookDBManager.getInst().updatePushItemReceivedById(item.getId());

           }
        }

        pushItems.clear();




    }

    public void setPushData(String pushText,int pushId)
    {
        this.mPushText = pushText;
        this.mPushId = pushId;

        // The text is persisted so that a later sendPushtoUser can still show it if this object's
        // field is empty.
        UserPreferencesManager.getInstance().setGCMMessage(mPushText);



    }


    public void sendNormalPushtoUser(String pushText,String pushTitle, String pushMsg,String photoUrl,Class<?> mainActivity) {

        long when = System.currentTimeMillis();
        if (pushText != null && pushText.length()>0)
        {
        }

        String title = mAppName+"訊息通知";
        if (pushTitle != null && pushTitle.length() > 0)
        {
            title = pushTitle;
        }

        // the stored push text is shown only when a message is given
        String contentText = "";
        if (pushMsg != null && pushMsg.length() > 0)
        {
            // The shown text is the stored mPushText, not pushMsg. pushMsg only decides whether
            // text appears and becomes the big picture summary.
            contentText = mPushText;
        }

        // The random request code lies between 1 and Integer.MAX_VALUE. It is used both as the
        // PendingIntent request code and as the notification id, so each push gets its own
        // notification and its own click intent. With FLAG_CANCEL_CURRENT, an earlier intent is
        // dropped only if the code repeats.
        int requestID = (int) ((Math.random() * (Integer.MAX_VALUE)) + 1);
        Intent notificationIntent = new Intent();
        notificationIntent.setClass(cxt, mainActivity);
        PendingIntent contentIntent = PendingIntent.getActivity(cxt, requestID,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        android.net.Uri sound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager m_notificationManager =
                (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        m_notificationManager.createNotificationChannel(new NotificationChannel("push_notification_fcm","push notification control for fcm", NotificationManager.IMPORTANCE_HIGH));

        NotificationCompat.Builder mBuilder =
        new NotificationCompat.Builder(cxt,"push_notification_fcm")
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.push_icon)
                .setColor(Color.BLUE)
                .setContentTitle(title)
                .setContentText(contentText);


        mBuilder.setContentIntent(contentIntent);

        Notification notification = null;
        // With no photo, the plain notification is posted at once. With a photo, nothing is posted
        // here; the picture branch below posts it instead.
        if (photoUrl == null || photoUrl.length() == 0) {
            notification = mBuilder.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            m_notificationManager.notify(requestID, notification);
        }

        // The picture notification is posted only when the main activity exists and the bitmap
        // loads. Otherwise no notification is shown for this push.
        if (photoUrl != null && !photoUrl.isEmpty()){
            // download the picture first, then post it as a big picture notification
            MainActivityV5 currentActivity = HBApplication.getInstance().getMainActivity();
            if (currentActivity != null) {
                currentActivity.runOnUiThread(
                        () -> {
                            // Picasso loading is started on the UI thread. The Target is an
                            // anonymous object, so Picasso may keep only a weak reference to it,
                            // and a collected target never gets its callback.
                            Picasso.get().load(photoUrl).into(
                                    new Target () {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            NotificationCompat.BigPictureStyle s =
                                                    null;
                                            try {
                                                s = new NotificationCompat.BigPictureStyle().bigPicture(bitmap);
                                                s.setSummaryText(pushMsg);
                                                mBuilder.setStyle(s);
                                                Notification pictureNotification = mBuilder.build();
                                                pictureNotification.flags = Notification.FLAG_AUTO_CANCEL;
                                                // This reuses requestID and the same builder, so the
                                                // picture notification carries the same title, text
                                                // and click intent as the plain one.
                                                m_notificationManager.notify(requestID, pictureNotification);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                                        }

                                        @Override
                                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                                        }
                                    }
                            );
                        }
                );
            }
        }
    }


    public void sendPushtoUser(String bookID,Class<?> mainActivity, int actionType,
                                  Pair<String, String> urlData, String notificationTime) {

        long when = System.currentTimeMillis();

        String title = mAppName+"訊息通知";

        String pushText = bookID;

        // A stored push text takes precedence over the book id as the notification body.
        if (this.mPushText != null && this.mPushText.length()>0)
        {
            pushText = this.mPushText;
        }


        int requestID = (int) ((Math.random() * (Integer.MAX_VALUE)) + 1);
        Intent notificationIntent = new Intent();
        notificationIntent.setClass(cxt, mainActivity);

        notificationIntent.putExtra("push","notify_fcm_action");
        notificationIntent.putExtra("actionType", actionType);
        // urlData itself must not be null. Only its non-empty parts become extras, so the
        // receiving activity must treat actionId and extraId as optional.
        if (urlData.first != null && urlData.first.length() > 0){
            notificationIntent.putExtra("actionId", urlData.first);
        }
        if (urlData.second != null && urlData.second.length() > 0){
            notificationIntent.putExtra("extraId", urlData.second);
        }
        notificationIntent.putExtra("actionTime", notificationTime);
        PendingIntent contentIntent = PendingIntent.getActivity(cxt, requestID,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        android.net.Uri sound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager m_notificationManager =
                (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        m_notificationManager.createNotificationChannel(new NotificationChannel("push_notification_fcm","push notification control for fcm", NotificationManager.IMPORTANCE_HIGH));

        Notification notification = new NotificationCompat.Builder(cxt,"push_notification_fcm")
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.push_icon)
                .setColor(Color.BLUE)
                .setContentTitle(title)
                .setContentText(pushText)
                .setContentIntent(contentIntent)
                .build();



        notification.flags = Notification.FLAG_AUTO_CANCEL;

        m_notificationManager.notify(requestID, notification);

    }

    private void sendPushtoUser(int count,Class<Activity> mainActivity) {

        long when = System.currentTimeMillis();

        String title = mAppName+"訊息通知";

        // When no text was set in this session, fall back to the message saved by setPushData.
        // This lets the text survive a restart until pushReceivedSucceed clears it.
        if (mPushText == null || mPushText.length() == 0) {
            mPushText = UserPreferencesManager.getInstance().getGCMMessage();
        }

        String pushText = "" ;

        if (mPushText != null && mPushText.length()>0)
        {
            pushText = mPushText;
        }
        else
        {
            // The count-based default is used only when neither the in-memory nor the saved
            // message is present.
            pushText = "您有"+count+"個訊息通知";
        }

        Intent notificationIntent = new Intent();
        notificationIntent.setClass(cxt, mainActivity);

        notificationIntent.putExtra("push","notify_new_book");

        // The fixed request code and notification id 5678 mean each new-book notification replaces
        // the previous one instead of stacking.
        PendingIntent contentIntent = PendingIntent.getActivity(cxt, 5678,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        android.net.Uri sound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager m_notificationManager =
                (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        m_notificationManager.createNotificationChannel(new NotificationChannel("push_notification_new_book","push notification control for new book", NotificationManager.IMPORTANCE_HIGH));

        Notification notification = new NotificationCompat.Builder(cxt,"push_notification_new_book")
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.push_icon)
                .setColor(Color.BLUE)
                .setContentTitle(title)
                .setContentText(pushText)
                .setContentIntent(contentIntent)
                .build();



        notification.flags = Notification.FLAG_AUTO_CANCEL;

        m_notificationManager.notify(5678, notification);

    }

    public void cancelNotification() {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager manager = (NotificationManager) HBApplication
                .getAppContext().getSystemService(ns);
        // Only the notification with id 1 is removed. Ids created by the push methods above are
        // random or 5678, so they are not touched here.
        manager.cancel(1);

    }

    public void scheduleNotification(Activity activity,int id, long delay, String title, String content) {

        Intent notificationIntent = new Intent(activity, NotificationPublisher.class);

        if(id == 0){
            notificationIntent.setData(Uri.parse(NotificationPublisher.ALERT_DATA_TYPE_NOT_LOGIN_USER));
        }
        if(id == 1){
            notificationIntent.setData(Uri.parse(NotificationPublisher.ALERT_DATA_TYPE_UNREAD_BOOKS));
        }
        if(id == 3){
            notificationIntent.setData(Uri.parse(NotificationPublisher.ALERT_DATA_TYPE_WORLD_BOOK_DAY));
        }

        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, id);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_TITLE, title);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_CONTENT, content);
        // Request code 0 is shared by every id. Alarms are told apart by the data URI set above,
        // since extras do not take part in PendingIntent matching. For the same id, a new schedule
        // replaces the earlier alarm and its extras. An id without a URI (for example 2) matches
        // any other such id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        long futureInMillis = System.currentTimeMillis() + delay;
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        // The delay is in milliseconds from now in wall-clock time, and RTC_WAKEUP wakes the
        // device. A delay of 0 or less fires as soon as possible.
        alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
    }

    public void cancelNotification(Activity activity,int id) {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.submit(
                ()->{
                    // If the activity is finishing or destroyed, nothing is cancelled and the
                    // alarm stays set.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        // Cancelling works only if this intent matches the scheduled one: the same
                        // component, the same data URI for the id and the same request code 0. The
                        // extras do not matter.
                        Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
                        if (id == 0) {
                            notificationIntent.setData(Uri.parse(NotificationPublisher.ALERT_DATA_TYPE_NOT_LOGIN_USER));
                        }
                        if(id == 1){
                            notificationIntent.setData(Uri.parse(NotificationPublisher.ALERT_DATA_TYPE_UNREAD_BOOKS));
                        }
                        if(id == 3){
                            notificationIntent.setData(Uri.parse(NotificationPublisher.ALERT_DATA_TYPE_WORLD_BOOK_DAY));
                        }
                        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, id);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        AlarmManager alarm = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

                        try {
                            alarm.cancel(pendingIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

        );

        // shutdown() still lets the submitted task run. It only stops the executor from taking
        // further tasks, so the thread ends after the task.
        executor.shutdown();

    }

    public Notification getNotification(Context context,PendingIntent intent,String title, String content) {
        // The title is passed as the channel id. On Android 8 and later, the notification shows
        // only if a channel with that exact id exists.
        Notification notification = new NotificationCompat.Builder(context,title)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.push_icon)
                .setColor(Color.GREEN)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(intent)
                .build();

        return notification;
    }


    public void updateBookListFinished(String url, long start){
        UserPreferencesManager.getInstance().saveBookListVersion(url,
                CommunicationsManager.getInstance().getBookListVersion());

        // The version is saved before listeners run, so a listener reading the stored book-list
        // version sees the new one.
        for (SyncBookListListener listener : syncBookListListeners){
            listener.onSyncBookListFinish(url,start);
        }
    }


    private String getOS() {
        String PlatForm = "Android";
        return PlatForm;
    }

    public void setAPPUpdateStatus(String bookID, AppUpdateState state)
    {

        // The map keeps only the latest state per bookID. Every call is also broadcast locally,
        // even when the state is unchanged.
        APPUpdateStatus.put(bookID,state);
        Intent intent = new Intent("APP_UPDATE_STATUS");
        intent.putExtra("appUpdateState", state.toString());
        SystemManager.dbgLog("LocalBoardCast", "broadcast appUpdate status: " + state.toString());

        mLocalBroadcastManager.sendBroadcast(intent);
    }

    public void syncLog()
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(
                ()->{
                    String user = SystemManager.getInstance().getCurrentUser();
                    JSONArray logJsonArray = getJsonObject(user);
                    // Logs are sent only when there are pending entries. They are marked waiting
                    // before the task is queued, so a repeated call does not pick them up again.
                    if (logJsonArray.length() > 0) {
                        BookDBManager.getInst().updatePISLogWaiting(user);
                        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SEND_LOG_TO_SERVER,
                                logJsonArray, user, false);
                    }
                }
        );
        executor.shutdown();
    }

    public void syncLogAndGetReadReport(){
        //Log sync - start
        String user = SystemManager.getInstance().getCurrentUser();
        JSONArray logJsonArray = getJsonObject(user);
        // Unlike syncLog, this marks and queues the logs even when the array is empty. The true
        // argument asks for the read report as part of the request.
        BookDBManager.getInst().updatePISLogWaiting(user);
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SEND_LOG_TO_SERVER,
                new Object[]{logJsonArray, user, true});
    }

    public void checkPISReadReportByDate() {
        String user = SystemManager.getInstance().getCurrentUser();
        // The report is synced at most once per calendar day per user. The sync time is stored
        // right after the request starts, not after it succeeds.
        if (!TimeUtil.isSameDay(System.currentTimeMillis(),
                UserPreferencesManager.getInstance().getPisReadingRepoetSyncTime(user))) {
            // start sync pis reading report
            getInstance().syncPisReadingReport();
            UserPreferencesManager.getInstance().setPisReadingRepoetSyncTime(user);
        }
    }

}
