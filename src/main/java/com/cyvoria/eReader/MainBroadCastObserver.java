/*
 * Registers the main activity's broadcast receivers when its lifecycle owner is created, and
 * removes them again on destroy. While the owner is between onStop and onStart, it keeps a static
 * flag set that marks the app as in the background. The receivers handle several kinds of input:
 * app-sync status, blog requests to open a book, the SUCCEED and ERROR events of single-book and
 * book-info requests, notices that the article reader has returned, and play or pause taps on the
 * audio notification. The request receivers read pending-operation flags and static ids kept on
 * MainActivityV5 to find which pending operation a result belongs to. They then clear that state
 * and finish the operation. Each receiver reaches the activity only through a weak reference and
 * does nothing once it has been cleared.
 */
package com.cyvoria.eReader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.book.WebBookDownloader;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.MessageFragment;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;

public class MainBroadCastObserver implements DefaultLifecycleObserver {
    private static final String TAG = MainBroadCastObserver.class.getSimpleName();

    // Receiver
    private BookUpdateStateReceiver bookUpdateStateReceiver;
    /**
     * Every receiver field stays null until onCreate runs with a live activity. onDestroy
     * null-checks these fields, so a destroy with no registration before it skips the matching
     * unregister calls.
     */
    private BlogOpenBookInfoReceiver blogOpenBookInfoReceiver;
    private GetSingleBookReceiver getSingleBookReceiver;
    private GetBookInfoReceiver getBookInfoReceiver;
    private ArticleReaderBackReceiver articleReaderBackReceiver;
    private AudioBookControlReceiver audioBookControlReceiver;

    /**
     * The reference is weak, so the observer does not keep the activity reachable. Each receiver
     * and both onCreate and onDestroy return without work once get() yields null.
     */
    private WeakReference<MainActivityV5> activityRef;

    /**
     * The flag is static, so it is shared by every instance and read through isWasInBackground. It
     * starts false, becomes true in onStop and goes back to false in onStart.
     */
    private static boolean wasInBackground;

    /**
     * Set only in onCreate. onDestroy needs it to remove the two receivers that were registered
     * through it, and it stays null if onCreate found no activity.
     */
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Returns false until the first onStop has run.
     */
    public static boolean isWasInBackground() {
        return wasInBackground;
    }

    /**
     * Only stores the weak reference. Registration waits for onCreate, so the observer does
     * nothing until it is added to a lifecycle and that lifecycle reaches the created state.
     */
    public MainBroadCastObserver(MainActivityV5 activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        Log.i(TAG, "--onCreate-->");
        // If the activity is already gone, nothing is registered and every receiver field stays
        // null. onDestroy then has nothing to remove.
        if(this.activityRef != null && this.activityRef.get() != null) {
            Log.i(TAG, "MainBroadCastObserver register BroadcastReceiver: ");
            // LocalBroadcastManager delivers only inside this app process. Two of the six
            // receivers go through it, and the rest go through CommunicationsManager or the
            // activity context.
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(this.activityRef.get());

            bookUpdateStateReceiver = new BookUpdateStateReceiver();
            blogOpenBookInfoReceiver = new BlogOpenBookInfoReceiver();
            getSingleBookReceiver = new GetSingleBookReceiver();
            getBookInfoReceiver = new GetBookInfoReceiver();
            articleReaderBackReceiver = new ArticleReaderBackReceiver();
            audioBookControlReceiver = new AudioBookControlReceiver();

            SystemManager.dbgLog(TAG, "register AppUpdate Receiver");
            // The action string must match the one BookUpdateStateReceiver compares against, or
            // every update status would be ignored.
            mLocalBroadcastManager.registerReceiver(bookUpdateStateReceiver, new IntentFilter("APP_UPDATE_STATUS"));

            mLocalBroadcastManager.registerReceiver(blogOpenBookInfoReceiver, new IntentFilter("com.cyvoria.eReader.action.BLOG_BOOKINFO"));

            // The request receivers use the RequestType name as their action. They must be removed
            // through the same CommunicationsManager instance, which onDestroy does with
            // unRegisterReceiver.
            CommunicationsManager.getInstance().registerReceiver(getSingleBookReceiver, new IntentFilter(RequestType.GET_SINGLE_BOOK_V5.toString()));
            CommunicationsManager.getInstance().registerReceiver(getBookInfoReceiver, new IntentFilter(RequestType.GET_BOOK_INFO.toString()));
            // ArticleReaderBack
            // register audio book notify from system
            IntentFilter intentFilter = new IntentFilter();
            // One filter carries both audio actions. AudioBookControlReceiver tells them apart by
            // action, so a new notification button needs its action added both here and there.
            intentFilter.addAction("action_audio_book_play");
            intentFilter.addAction("action_audio_book_pause");

            // From this platform level on, a context-registered receiver for non-system broadcasts
            // must declare whether it is exported. RECEIVER_NOT_EXPORTED limits delivery to this
            // app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            {
                // Senders must hold ARTICLE_READER_BACK_PERMISSION for the article-back receiver.
                // The null scheduler makes onReceive run on the main thread.
                this.activityRef.get().registerReceiver(articleReaderBackReceiver, new IntentFilter(MainActivityV5.ARTICLE_READER_BACK_ACTION), MainActivityV5.ARTICLE_READER_BACK_PERMISSION, null, Context.RECEIVER_NOT_EXPORTED);
                this.activityRef.get().registerReceiver(audioBookControlReceiver, intentFilter, null, null, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                this.activityRef.get().registerReceiver(articleReaderBackReceiver, new IntentFilter(MainActivityV5.ARTICLE_READER_BACK_ACTION), MainActivityV5.ARTICLE_READER_BACK_PERMISSION, null);
                // On older levels the audio receiver is registered with no permission and no
                // export flag. The article-back receiver still requires the permission.
                this.activityRef.get().registerReceiver(audioBookControlReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // Together with onStop, this keeps wasInBackground true only while the owner is stopped.
        wasInBackground = false;
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        Log.i(TAG, "--onResume-->");
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        Log.i(TAG, "--onPause-->");
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        Log.i(TAG, "--onStop-->");
        // Set after the owner stops, so isWasInBackground reports true until the next onStart.
        wasInBackground = true;
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        Log.i(TAG, "--onDestroy-->");
        // If the activity has already been collected, the whole teardown is skipped: receivers,
        // the audio notification and player, and the AR temp-folder cleanup.
        if(this.activityRef != null && this.activityRef.get() != null) {
            Log.i(TAG, "MainBroadCastObserver unregister BroadcastReceiver: ");

            // The null checks let onDestroy run safely after an onCreate that registered nothing.
            if (bookUpdateStateReceiver != null) {
                mLocalBroadcastManager.unregisterReceiver(bookUpdateStateReceiver);
            }
            if (blogOpenBookInfoReceiver != null) {
                mLocalBroadcastManager.unregisterReceiver(blogOpenBookInfoReceiver);
            }
            // These two receivers were registered with CommunicationsManager, so they must be
            // removed there and not through the local manager.
            if (getSingleBookReceiver != null)
                CommunicationsManager.getInstance().unRegisterReceiver(getSingleBookReceiver);
            if (getBookInfoReceiver != null)
                CommunicationsManager.getInstance().unRegisterReceiver(getBookInfoReceiver);
            if (articleReaderBackReceiver != null)
                this.activityRef.get().unregisterReceiver(articleReaderBackReceiver);

            // Audio teardown comes before the audio receiver is removed. The notification that
            // AudioBookControlReceiver rebuilds is cancelled, and the static player from
            // getPlayerManager is released.
            this.activityRef.get().cancelAudioNotification();
            MainActivityV5.getPlayerManager().releasePlayer();
            if (audioBookControlReceiver != null)
                this.activityRef.get().unregisterReceiver(audioBookControlReceiver);

            // Delete unclean AR pictures in tmp folder.
            String bookId = UserPreferencesManager.getInstance().getPrefAr3dbookOpenedBookID();
            // A null or empty id means no AR 3D book was recorded as opened, so there is nothing
            // to clean and the preference is left as is.
            if ((bookId != null) && (bookId.length() > 0)) {
                String folderPath = BookManager.getInstance().getBookAR3DPicturesDir(bookId, false);
                // Temporary pictures live in a "tmp" subfolder of the book's AR 3D picture
                // directory. For a directory D the folder cleared is D/tmp. The preference is
                // reset afterwards so the next destroy skips this work.
                String tmpPath = folderPath + "/tmp";
                FileUtil.clearFolder(new File(tmpPath));
                // Clear book id preference
                UserPreferencesManager.getInstance().setPrefAr3dbookOpenedBookID("");
            }
        }
    }

    /**
     * Handles app-sync status broadcasts. The status string is matched against the names of
     * SyncDataLogic.AppUpdateState values.
     */
    class BookUpdateStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(activityRef != null && activityRef.get() != null) {
                if (intent.getAction().equals("APP_UPDATE_STATUS")) {
                    // The status can be null if the extra is missing. Null matches none of the
                    // named states, so it falls to the final else, which queries the update status
                    // again.
                    String status = intent.getStringExtra("appUpdateState");
                    SystemManager.dbgLog(TAG, "MainActivityV5 received:  " + status);
                    String userId = SystemManager.getInstance().getCurrentUser();
                    // The key "userId,pushBookId" holds a single "user,book" pair, which is read
                    // and cleared by this receiver.
                    SharedPreferences pushDownload = HBApplication.getAppContext().getSharedPreferences("update booklist", Context.MODE_PRIVATE);
                    // On success the receiver does four things: runs any pending web-book
                    // download, consumes the stored push pair, records the update time as
                    // successful, and removes the sync timeout and failure messages.
                    if (SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS.toString().equals(status)) {
                        SystemManager.dbgLog(TAG, "MainActivityV5 status equal APP_UPDATE_SUCCESS");

                        if (WebBookDownloader.hasWebBookDownload(activityRef.get()))
                            WebBookDownloader.executeWebBookDownload(activityRef.get());

                        // The preference holds one "user,book" pair. For example "u1,b9" splits
                        // into u1 and b9, and book b9's info page opens only if u1 matches the
                        // current account. A value that does not split into exactly two parts
                        // leaves both strings empty.
                        String userIdBookId = pushDownload.getString("userId,pushBookId", null);
                        if (userIdBookId != null) {

                            LogUtil.v(TAG, "userIdBookId:" + userIdBookId);
                            String[] fromPushDownload = userIdBookId.split(",");
                            LogUtil.v(TAG, "fromPushDownload:" + fromPushDownload.toString());
                            String fromUserId = "";
                            String pushBookId = "";
                            if (fromPushDownload.length == 2) {
                                fromUserId = fromPushDownload[0];
                                pushBookId = fromPushDownload[1];
                            }
                            if (fromUserId.equals(UserPreferencesManager.getInstance().getAccount()))
                                BookShelfLogic.getInstance().openBookInfo(pushBookId, activityRef.get(), BookLogic.BookSelfType.NONE, "", "", "");
                            // The key is cleared whether or not the book was opened, so a push is
                            // acted on at most once. Putting null removes the key, and commit
                            // writes it synchronously.
                            pushDownload.edit().putString("userId,pushBookId", null).commit();
                        }

                        // setLastUpdateTime gets true here and false on timeout, fail and
                        // session-key failure.
                        PersonalLogic.getInstance().setLastUpdateTime(true);
                        activityRef.get().mMsgFragment.removeMsg(MessageFragment.msgType.SyncBookListTimeoutMsg);
                        activityRef.get().mMsgFragment.removeMsg(MessageFragment.msgType.SyncBookListFailMsg);
                        // The not-logged-in message is removed only while a session exists.
                        if (UserPreferencesManager.getInstance().isSessionExist()) {
                            // remove UnloginMsg
                            activityRef.get().mMsgFragment.removeMsg(MessageFragment.msgType.UnLoginMsg);
                        }
                    } else if (SyncDataLogic.AppUpdateState.APP_UPDATE_TIMEOUT.toString().equals(status)) {
                        SystemManager.dbgLog(TAG, "MainActivityV5 status equal APP_UPDATE_TIMEOUT");
                        // Timeout, fail and session-key failure all drop the pending push pair. A
                        // later successful sync therefore will not open that book.
                        pushDownload.edit().putString("userId,pushBookId", null).commit();
                        PersonalLogic.getInstance().setLastUpdateTime(false);

                        PersonalLogic.getInstance().setLastUpdateTime(false);

                    } else if (SyncDataLogic.AppUpdateState.APP_UPDATE_FAIL.toString().equals(status)) {
                        SystemManager.dbgLog(TAG, "MainActivityV5 status equal APP_UPDATE_FAIL");
                        pushDownload.edit().putString("userId,pushBookId", null).commit();
                        PersonalLogic.getInstance().setLastUpdateTime(false);

                        PersonalLogic.getInstance().setLastUpdateTime(false);

                    } else if (SyncDataLogic.AppUpdateState.APP_UPDATEING.toString().equals(status)) {
                        // While a sync is in progress, stale timeout and failure messages from an
                        // earlier attempt are removed, and nothing else changes.
                        SystemManager.dbgLog(TAG, "MainActivityV5 status equal APP_UPDATEING");
                        activityRef.get().mMsgFragment.removeMsg(MessageFragment.msgType.SyncBookListTimeoutMsg);
                        activityRef.get().mMsgFragment.removeMsg(MessageFragment.msgType.SyncBookListFailMsg);
                    } else if (SyncDataLogic.AppUpdateState.APP_SESSION_KEY_FAIL.toString().equals(status)) {
                        SystemManager.dbgLog(TAG, "MainActivityV5 status equal APP_SESSION_KEY_FAIL");
                        pushDownload.edit().putString("userId,pushBookId", null).commit();
                        PersonalLogic.getInstance().setLastUpdateTime(false);
                    } else {
                        // Any status not listed, including null, asks SyncDataLogic for the
                        // current update status of this user.
                        SyncDataLogic.getInstance().getAPPUpdateStatus(userId);
                    }

                    // This second chain only logs. It does not change state.
                    if (status == null || SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS.toString().equals(status)) {
                        SystemManager.dbgLog(TAG, "MainActivityV5 START_LOAD_FRAGMENETS");
                    } else if (SyncDataLogic.AppUpdateState.APP_UPDATE_TIMEOUT.toString().equals(status)
                            || SyncDataLogic.AppUpdateState.APP_UPDATE_FAIL.toString().equals(status)) {
                        SystemManager.dbgLog(TAG, "MainActivityV5 UPDATE_FAIL_FRAGMENT_ACTION");
                    }
                }
            }
        }
    }

    /**
     * Opens a book requested from a blog page. The action is matched with contains, not equals.
     */
    class BlogOpenBookInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(activityRef != null && activityRef.get() != null) {
                if (intent.getAction().contains("com.cyvoria.eReader.action.BLOG_BOOKINFO")) {
                    final String bookId = intent.getStringExtra("bookId");
                    // The open runs later on MainActivityV5.mHandler, after this receiver returns.
                    // The bundle carries the book id, open type "openbook" and a blog flag, and
                    // serverOpenBook is called with the source label "Blog".
                    MainActivityV5.mHandler.post(()-> {
                        Bundle bundle = new Bundle();
                        bundle.putString("bookId", bookId);
                        bundle.putString("openType", "openbook");
                        bundle.putBoolean("blog", true);
                        activityRef.get().serverOpenBook("Blog", bundle);
                    });
                }
            }
        }
    }

    /**
     * Handles GET_SINGLE_BOOK_V5 events. A SUCCEED or ERROR result goes to the first pending
     * operation in this order: server open, subscribe open, server download, download-record
     * check, blog-article check, reader-extension article, article-fragment article. With no
     * pending operation, the book is downloaded if needed.
     */
    class GetSingleBookReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(activityRef != null && activityRef.get() != null) {
                MainActivityV5 activity = activityRef.get();

                RequestEvent.GetSingleBookV5 mRequestEvent = null;
                // The event comes from the serializable "event" extra. START and END only log.
                Bundle bundle = intent.getExtras();
                mRequestEvent = (RequestEvent.GetSingleBookV5) bundle
                        .getSerializable("event");
                String userId = SystemManager.getInstance().getCurrentUser();
                switch (mRequestEvent) {
                    case START:
                        LogUtil.v(TAG, "rGetSingleBook START");
                        break;
                    case END:
                        LogUtil.v(TAG, "rGetSingleBook END");
                        break;
                    case SUCCEED:
                        LogUtil.v(TAG, "rGetSingleBook SUCCEED");
                        String response = intent.getExtras().getString("message");
                        // Three messages are acknowledged and skipped: any message containing
                        // "getbookonly", and the exact names of the AR list and home-favorite
                        // requests.
                        if (response.contains("getbookonly")
                                || ((response != null) && ((response.equals("ar_book_list"))) || response.equals("company_ar_book_list"))
                                || ((response != null) && ((response.equals("new_home_favorite"))))) {
                            // only add success and skip anything
                        } else {
                            // A message ending in "_0" marks the last response of a sequence. The
                            // last two characters are then stripped. For example, "pushbuy_B12_0"
                            // gives endSuccess true, response "pushbuy_B12" and eventBookId
                            // ["pushbuy", "B12"]. A message shorter than two characters makes
                            // substring throw.
                            boolean endSuccess = response.endsWith("_0");
                            response = response.substring(0, response.length() - 2);
                            String[] eventBookId = response.split("_");

                            // Responses for blog articles and blog recommendations start with
                            // these prefixes and need no handling.
                            if (response.startsWith("blogarticle") || response.startsWith("blogRecommend")) {
                                // Blog requests need no handling here
                            } else if (activity.isServerOpenBook) {
                                // If the loading dialog is no longer showing, the user left the
                                // wait, so the pending server open is dropped along with its
                                // bundle.
                                if (activity.mLoadingDialog == null || !activity.mLoadingDialog.isShowing()) {
                                    // Opening dialog is not shown, and ignore server open.
                                    activity.isServerOpenBook = false;
                                    activity.ServerOpenBookBundle = null;
                                } else if (endSuccess){
                                    // Opening dialog is showing and get the ending signal. Proceed open book.
                                    activity.isServerOpenBook = false;
                                    activity.closeLoadingView();
                                    // The final response arrived while the dialog was still up, so
                                    // the book is opened with the bundle saved when the server
                                    // open started.
                                    activity._serverOpenBook(activity.ServerOpenBookBundle);
                                } else {
                                    // Not the last response yet, so the next sync is requested
                                    // with the second underscore-separated part of the message.
                                    SyncDataLogic.getInstance().syncBookInfo(eventBookId[1]);
                                }
                            } else if (MainActivityV5.newSubscribeOpenBy == MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_MAINACTIVITY) {
                                if (endSuccess) {
                                    // END
                                    MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.NONE;
                                    activity.closeLoadingView();
                                    // CombineIdforOpen is split on underscores. "pushbuy_B3" buys
                                    // B3. "PKG_20002_B7" rents B7 in package PKG_20002. With
                                    // PKG_10001 in the id, the default package decides the book
                                    // index: ids[2] if that package is PKG_10001, otherwise
                                    // ids[3].
                                    String[] ids = MainActivityV5.CombineIdforOpen.split("_");
                                    if (ids[0].equalsIgnoreCase("pushbuy")) {
                                        BookLogic.getInstance().clickPushBuyBook(activity, ids[1]);
                                    } else {
                                        if (response.contains("PKG_10001")) {
                                            String packageID = BookShelfLogic.getInstance().getDefaultPackage().first;
                                            BookLogic.getInstance().clickPushRentBook(activity,
                                                    packageID.equalsIgnoreCase("PKG_10001") ? ids[2] : ids[3], packageID);
                                        } else {
                                            BookLogic.getInstance().clickPushRentBook(activity, ids[2], ids[0] + "_" + ids[1]);
                                        }
                                    }
                                } else {
                                    // The flow finishes here only when syncBookInfo returns -1.
                                    // Any other result leaves subscribe open pending for a later
                                    // event.
                                    if (SyncDataLogic.getInstance().syncBookInfo(eventBookId[1], true) == -1) {
                                        MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.NONE;
                                        activity.closeLoadingView();
                                        // A first part equal to the text "null" means the book has
                                        // no package, so the book is rented with a null package
                                        // id.
                                        if (eventBookId[0].equalsIgnoreCase("null")) {
                                            BookLogic.getInstance().clickPushRentBook(activity, eventBookId[1], null);
                                        } else if (eventBookId[0].equalsIgnoreCase("pushbuy")) {
                                            BookLogic.getInstance().clickPushBuyBook(activity, eventBookId[1]);
                                        } else {
                                            if (response.contains("PKG_10001")) {
                                                String packageID = BookShelfLogic.getInstance().getDefaultPackage().first;
                                                BookLogic.getInstance().clickPushRentBook(activity,
                                                        packageID.equalsIgnoreCase("PKG_10001") ? eventBookId[2] : eventBookId[3], packageID);
                                            } else {
                                                BookLogic.getInstance().clickPushRentBook(activity, eventBookId[2], eventBookId[0] + "_" + eventBookId[1]);
                                            }
                                        }
                                    }
                                }
                            } else if (activity.isServerDownloadBook) {
                                // A server download finishes only once the pending id list exists
                                // and is empty. Until then each success is ignored, and the flags
                                // stay set.
                                if (activity.bookIdsForGetSingleBook != null && activity.bookIdsForGetSingleBook.size() == 0) {
                                    activity.bookIdsForGetSingleBook = null;
                                    activity.isServerDownloadBook = false;
                                    activity.closeLoadingView();
                                    WebBookDownloader.setWebReturn(activity, activity.dataForWebReturn);
                                }
                            } else if (activity.isDownloadRecordCheck) {
                                // Both check modes only need the response to arrive, so each one
                                // is just cleared.
                                activity.isDownloadRecordCheck = false;
                            } else if (activity.isBlogArticleCheck) {
                                activity.isBlogArticleCheck = false;
                            } else if (MainActivityV5.newArticleOpenBy == MainActivityV5.NEW_ARTICLE_OPEN.BY_READER_EXTEND) {
                                // On the last response, the article is collected with
                                // mSelectedArticleId only when both the feed id and the open id
                                // are non-empty. Before that, each response is stored and the next
                                // sync is requested.
                                if (endSuccess) {
                                    MainActivityV5.CombineIdforOpen = response;
                                    MainActivityV5.newArticleOpenBy = MainActivityV5.NEW_ARTICLE_OPEN.NONE;
                                    LogUtil.i("###", "rGetBookInfo CombineIdforFeed:" + MainActivityV5.CombineIdforFeed + " CombineIdforOpen:" + MainActivityV5.CombineIdforOpen);
                                    if (MainActivityV5.CombineIdforFeed.length() > 0 && MainActivityV5.CombineIdforOpen.length() > 0) {
                                        CollectArticleLogic.getInstance().startCollectVIPArticle(userId, activity.mSelectedArticleId, BookLogic.BookSelfType.From_Reader_Extension_Article);
                                    }
                                } else {
                                    MainActivityV5.CombineIdforOpen = response;
                                    // Sync others
                                    SyncDataLogic.getInstance().syncBookInfo(eventBookId[1], false);
                                }
                            } else if (MainActivityV5.newArticleOpenBy == MainActivityV5.NEW_ARTICLE_OPEN.BY_ARTICLEFRAGMENT) {
                                // Besides non-empty ids, the article fragment requires the feed id
                                // to equal the open id and the article loading view to be running.
                                // The article id is the first underscore-separated part of the
                                // open id.
                                if (endSuccess) {
                                    MainActivityV5.CombineIdforOpen = response;
                                    MainActivityV5.newArticleOpenBy = MainActivityV5.NEW_ARTICLE_OPEN.NONE;
                                    LogUtil.i("###", "rGetBookInfo CombineIdforFeed:" + MainActivityV5.CombineIdforFeed + " CombineIdforOpen:" + MainActivityV5.CombineIdforOpen);
                                    if (MainActivityV5.CombineIdforFeed.length() > 0 && MainActivityV5.CombineIdforOpen.length() > 0) {
                                        // Only process when feed == open ID
                                        if (MainActivityV5.CombineIdforFeed.equals(MainActivityV5.CombineIdforOpen)) {
                                            // Only process when viewing loading
                                            if (activity.isArticleLoadingViewRunning()) {
                                                CollectArticleLogic.getInstance().startCollectVIPArticle(userId, MainActivityV5.CombineIdforOpen.split("_")[0], BookLogic.BookSelfType.Recommend_Article);
                                            }
                                        }
                                    }
                                } else {
                                    MainActivityV5.CombineIdforOpen = response;
                                    // Sync others
                                    SyncDataLogic.getInstance().syncBookInfo(eventBookId[1], false);
                                }
                            } else {
                                // With no pending operation, the book id is the text after the
                                // last underscore. For example, "x_B5" gives B5.
                                String bookId = response.substring(response.lastIndexOf("_") + 1);

                                BookInfo book = BookLogic.getInstance().getBookInfo(userId, bookId);

                                // -2: the book has to be downloaded again
                                if (book != null && book.getDownloadState() == BookDBManager.DOWNLOAD_STATE_NONE) {
                                    // The download is logged with the Cloud shelf type, converted
                                    // by convertLogShelfType, and uses the book's own package id.
                                    int type = BookLogic.getInstance().convertLogShelfType(BookLogic.BookSelfType.Cloud);
                                    DownloadLogic.getInstance().startDownload(userId, book, type, book.getBookPackageId());
                                }
                            }
                        }
                        break;
                    case ERROR:
                    {
                        LogUtil.v(TAG, "rGetSingleBook ERROR");
                        // The error message holds a code. "501" leads to the buy or rent flow. Any
                        // other code shows the fixed error toast.
                        String error = intent.getExtras().getString("message");
                        if (activity.isServerOpenBook) {
                            activity.closeLoadingView();
                            // For a server open, code 501 offers the store purchase for the book
                            // id in the saved bundle. Either way, the server-open state is cleared
                            // afterwards.
                            if (error.equalsIgnoreCase("501")) {
                                BookLogic.getInstance().showGoToBookstoreBuyBook(activity, activity.ServerOpenBookBundle.getString("bookId"));
                            } else {
                                Toast.makeText(HBApplication.getAppContext(),
                                        "\u5f88\u62b1\u6b49~\u8acb\u7a0d\u5019\u518d\u8a66\u6216\u806f\u7d61\u5ba2\u670d!",
                                        Toast.LENGTH_LONG).show();
                            }
                            activity.isServerOpenBook = false;
                            activity.ServerOpenBookBundle = null;
                        } else if (MainActivityV5.newSubscribeOpenBy == MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_MAINACTIVITY) {
                            MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.NONE;
                            activity.closeLoadingView();

                            // In subscribe open, code 501 still goes on to the push buy or rent
                            // flow. CombineIdforOpen is parsed as in the success path, including
                            // the "null" no-package case.
                            if (error.equalsIgnoreCase("501")) {
                                String[] ids = MainActivityV5.CombineIdforOpen.split("_");
                                if (ids[0].equalsIgnoreCase("null")) {
                                    BookLogic.getInstance().clickPushRentBook(activity, ids[1], null);
                                } else if (ids[0].equalsIgnoreCase("pushbuy")) {
                                    BookLogic.getInstance().clickPushBuyBook(activity, ids[1]);
                                } else {
                                    if (MainActivityV5.CombineIdforOpen.contains("PKG_10001")) {
                                        String packageID = BookShelfLogic.getInstance().getDefaultPackage().first;
                                        BookLogic.getInstance().clickPushRentBook(activity,
                                                packageID.equalsIgnoreCase("PKG_10001") ? ids[2] : ids[3], packageID);
                                    } else {
                                        BookLogic.getInstance().clickPushRentBook(activity, ids[2], ids[0] + "_" + ids[1]);
                                    }
                                }
                            } else {
                                Toast.makeText(HBApplication.getAppContext(),
                                        "\u5f88\u62b1\u6b49~\u8acb\u7a0d\u5019\u518d\u8a66\u6216\u806f\u7d61\u5ba2\u670d!",
                                        Toast.LENGTH_LONG).show();
                            }
                        } else if (activity.isServerDownloadBook && activity.bookIdsForGetSingleBook != null && activity.bookIdsForGetSingleBook.size() == 0) {
                            activity.bookIdsForGetSingleBook = null;
                            activity.isServerDownloadBook = false;
                            activity.closeLoadingView();
                            WebBookDownloader.setWebReturn(activity, activity.dataForWebReturn);
                        } else if (activity.isDownloadRecordCheck) {
                            activity.isDownloadRecordCheck = false;
                        } else if (activity.isBlogArticleCheck) {
                            activity.isBlogArticleCheck = false;
                        } else if (MainActivityV5.newArticleOpenBy == MainActivityV5.NEW_ARTICLE_OPEN.BY_READER_EXTEND) {
                            // After a reader-extension error the article loading view is closed
                            // and all downloads start, but only if that view is still running.
                            MainActivityV5.newArticleOpenBy = MainActivityV5.NEW_ARTICLE_OPEN.NONE;
                            if (activity.isArticleLoadingViewRunning()) {
                                activity.closeArticleLoadingView();
                                // We have to trigger download.
                                DownloadLogic.getInstance().startAllDownload(userId);
                            }
                        } else if (MainActivityV5.newArticleOpenBy == MainActivityV5.NEW_ARTICLE_OPEN.BY_ARTICLEFRAGMENT) {
                            // An article-fragment error only marks the loading view's status, and
                            // only while the view is running.
                            MainActivityV5.newArticleOpenBy = MainActivityV5.NEW_ARTICLE_OPEN.NONE;
                            if (activity.isArticleLoadingViewRunning()) {
                                // Handle error case
                                activity.setArticleLoadingStatus(true);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles GET_BOOK_INFO events. Unlike single-book results, these are not sequences, so a
     * SUCCEED finishes the pending operation at once and clears its flag.
     */
    class GetBookInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(activityRef != null && activityRef.get() != null) {
                MainActivityV5 activity = activityRef.get();
                RequestEvent.GetBookInfo mRequestEvent = null;
                Bundle bundle = intent.getExtras();
                mRequestEvent = (RequestEvent.GetBookInfo) bundle
                        .getSerializable("event");
                String userId = SystemManager.getInstance().getCurrentUser();
                // A missing "event" extra throws NullPointerException here, before any branch
                // runs.
                switch (Objects.requireNonNull(mRequestEvent)) {
                    case START:
                        LogUtil.v(TAG, "rGetBookInfo START");
                        break;
                    case END:
                        LogUtil.v(TAG, "rGetBookInfo END");
                        break;
                    case SUCCEED:
                        LogUtil.v(TAG, "rGetBookInfo SUCCEED");
                        if (activity.isServerOpenBook) {
                            // The rule for the server-open dialog matches the single-book
                            // receiver. Without the dialog the open is dropped, and with it the
                            // saved bundle is opened.
                            if (activity.mLoadingDialog == null || !activity.mLoadingDialog.isShowing()) {
                                // Opening dialog is not shown, and ignore server open.
                                activity.isServerOpenBook = false;
                                activity.ServerOpenBookBundle = null;
                            } else {
                                activity.isServerOpenBook = false;
                                activity.closeLoadingView();
                                activity._serverOpenBook(activity.ServerOpenBookBundle);
                            }
                        } else if (MainActivityV5.newSubscribeOpenBy == MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_MAINACTIVITY) {
                            MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.NONE;
                            activity.closeLoadingView();
                            // CombineIdforOpen is parsed as in the single-book receiver. A
                            // "pushbuy" prefix buys ids[1], and other ids rent with a package
                            // chosen by the PKG_10001 rule.
                            String[] ids = MainActivityV5.CombineIdforOpen.split("_");
                            if (ids[0].equalsIgnoreCase("pushbuy")) {
                                BookLogic.getInstance().clickPushBuyBook(activity, ids[1]);
                            } else {
                                if (MainActivityV5.CombineIdforOpen.contains("PKG_10001")) {
                                    String packageID = BookShelfLogic.getInstance().getDefaultPackage().first;
                                    BookLogic.getInstance().clickPushRentBook(activity,
                                            packageID.equalsIgnoreCase("PKG_10001") ? ids[2] : ids[3], packageID);
                                } else {
                                    BookLogic.getInstance().clickPushRentBook(activity, ids[2], ids[0] + "_" + ids[1]);
                                }
                            }
                        } else if (activity.isDownloadRecordCheck) {
                            activity.closeLoadingView();
                            // A download-record check opens the book that was saved when the check
                            // started. If no id was saved, nothing opens and the state is still
                            // reset below.
                            if ((activity.tmpDownloadCheckBookId != null) && (!activity.tmpDownloadCheckBookId.isEmpty())) {
                                // Open after checking.
                                BookInfo bi = BookLogic.getInstance().getBookInfo(userId, activity.tmpDownloadCheckBookId);
                                // Without an ISBN and version the format lookup cannot run, so
                                // only the fixed error toast is shown.
                                if ((bi == null) || (bi.getBook_ISBN() == null) || (bi.getBookVersion() == null))
                                {
                                    Toast.makeText(HBApplication.getAppContext(),
                                            "\u5f88\u62b1\u6b49~\u8acb\u7a0d\u5019\u518d\u8a66\u6216\u806f\u7d61\u5ba2\u670d!",
                                            Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    List<BookInfo> books = BookLogic.getInstance().getMultipleFormatBookList(userId, bi.getBook_ISBN(), bi.getBookVersion());
                                    // More than one book with the same ISBN and version counts as
                                    // multi-format. For example, two entries make isMultiFormat
                                    // true, and openBookOrInfo receives it.
                                    boolean isMultiFormat = ((books != null) && (books.size() > 1));
                                    BookShelfLogic.getInstance().openBookOrInfo(activity.tmpDownloadCheckBookId, activity,
                                                                                BookLogic.BookSelfType.Local, isMultiFormat,
                                                                                "", "", "");
                                }
                            }
                            // Runs after every success in this mode, whether the book opened or
                            // not.
                            activity.isDownloadRecordCheck = false;
                            activity.tmpDownloadCheckBookId = "";
                        } else if (MainActivityV5.newArticleOpenBy == MainActivityV5.NEW_ARTICLE_OPEN.BY_READER_EXTEND) {
                            MainActivityV5.newArticleOpenBy = MainActivityV5.NEW_ARTICLE_OPEN.NONE;
                            LogUtil.i("###", "rGetBookInfo CombineIdforFeed:" + MainActivityV5.CombineIdforFeed + " CombineIdforOpen:" + MainActivityV5.CombineIdforOpen);
                            // A reader-extension article is collected only when both combined ids
                            // are non-empty. The feed and open ids need not be equal here.
                            if (!MainActivityV5.CombineIdforFeed.isEmpty() && !MainActivityV5.CombineIdforOpen.isEmpty()) {
                                CollectArticleLogic.getInstance().startCollectVIPArticle(userId, activity.mSelectedArticleId, BookLogic.BookSelfType.From_Reader_Extension_Article);
                            }
                        } else if (MainActivityV5.newArticleOpenBy == MainActivityV5.NEW_ARTICLE_OPEN.BY_ARTICLEFRAGMENT) {
                            MainActivityV5.newArticleOpenBy = MainActivityV5.NEW_ARTICLE_OPEN.NONE;
                            LogUtil.i("###", "rGetBookInfo CombineIdforFeed:" + MainActivityV5.CombineIdforFeed + " CombineIdforOpen:" + MainActivityV5.CombineIdforOpen);
                            if (!MainActivityV5.CombineIdforFeed.isEmpty() && !MainActivityV5.CombineIdforOpen.isEmpty()) {
                                // Only process when feed == open ID
                                if (MainActivityV5.CombineIdforFeed.equals(MainActivityV5.CombineIdforOpen)) {
                                    // Only process when viewing loading
                                    if (activity.isArticleLoadingViewRunning()) {
                                        // The article id passed on is the first
                                        // underscore-separated part of CombineIdforOpen.
                                        CollectArticleLogic.getInstance().startCollectVIPArticle(userId, MainActivityV5.CombineIdforOpen.split("_")[0], BookLogic.BookSelfType.Recommend_Article);
                                    }
                                }
                            }
                        }
                        break;
                    case ERROR:
                        LogUtil.v(TAG, "rGetBookInfo ERROR");

                        // This first branch runs whenever a server open is pending and clears it.
                        // The branches after it are only reached while isServerOpenBook is false.
                        if (activity.isServerOpenBook) {
                            activity.isServerOpenBook = false;
                            activity.ServerOpenBookBundle = null;
                            activity.closeLoadingView();
                            Toast.makeText(HBApplication.getAppContext(),
                                    "\u5f88\u62b1\u6b49~\u8acb\u7a0d\u5019\u518d\u8a66\u6216\u806f\u7d61\u5ba2\u670d!",
                                    Toast.LENGTH_LONG).show();
                        } else if (MainActivityV5.newSubscribeOpenBy == MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_MAINACTIVITY) {
                            MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.NONE;
                            activity.closeLoadingView();
                            Toast.makeText(HBApplication.getAppContext(),
                                    "\u5f88\u62b1\u6b49~\u8acb\u7a0d\u5019\u518d\u8a66\u6216\u806f\u7d61\u5ba2\u670d!",
                                    Toast.LENGTH_LONG).show();
                        } else if (activity.isDownloadRecordCheck) {
                            // Clears the saved book id as well as the flag, so a later success
                            // cannot open a stale book.
                            activity.tmpDownloadCheckBookId = "";
                            activity.isDownloadRecordCheck = false;
                            activity.closeLoadingView();
                            Toast.makeText(HBApplication.getAppContext(),
                                    "\u5f88\u62b1\u6b49~\u8acb\u7a0d\u5019\u518d\u8a66\u6216\u806f\u7d61\u5ba2\u670d!",
                                    Toast.LENGTH_LONG).show();
                        } else if (MainActivityV5.newArticleOpenBy == MainActivityV5.NEW_ARTICLE_OPEN.BY_READER_EXTEND) {
                            MainActivityV5.newArticleOpenBy = MainActivityV5.NEW_ARTICLE_OPEN.NONE;
                            // On this error path the reader extension also requires matching feed
                            // and open ids and a running loading view. Only then is the view
                            // closed and downloads started.
                            if (!MainActivityV5.CombineIdforFeed.isEmpty() && !MainActivityV5.CombineIdforOpen.isEmpty()) {
                                // Only process when feed == open ID
                                if (MainActivityV5.CombineIdforFeed.equals(MainActivityV5.CombineIdforOpen)) {
                                    // Only process when viewing loading
                                    if (activity.isArticleLoadingViewRunning()) {
                                        activity.closeArticleLoadingView();
                                        // We have to trigger download.
                                        DownloadLogic.getInstance().startAllDownload(userId);
                                    }
                                }
                            }
                        } else if (MainActivityV5.newArticleOpenBy == MainActivityV5.NEW_ARTICLE_OPEN.BY_ARTICLEFRAGMENT) {
                            // Resets the mode first, so this error is not handled again even when
                            // the id checks below fail.
                            MainActivityV5.newArticleOpenBy = MainActivityV5.NEW_ARTICLE_OPEN.NONE;
                            if (!MainActivityV5.CombineIdforFeed.isEmpty() && !MainActivityV5.CombineIdforOpen.isEmpty()) {
                                // Only process when feed == open ID
                                if (MainActivityV5.CombineIdforFeed.equals(MainActivityV5.CombineIdforOpen)) {
                                    // Only process when viewing loading
                                    if (activity.isArticleLoadingViewRunning()) {
                                        // Handle error case
                                        activity.setArticleLoadingStatus(true);
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the notice sent when the article reader goes back, and may schedule deletion of the
     * shown article.
     */
    class ArticleReaderBackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(activityRef != null && activityRef.get() != null) {
                Bundle bundle = intent.getExtras();
                // The defaults apply when an extra is missing. A notice without deleteArticle
                // deletes, and missing ids and types become an empty string or -1.
                boolean deleteArticle = bundle.getBoolean("deleteArticle", true);
                String articleID = bundle.getString("articleID", "");
                int articleType = bundle.getInt("articleType", -1);
                int bookLogShelf = bundle.getInt("BookLogShelf", -1);
                LogUtil.d(TAG, "receiveArticleReaderBackNotify articleId:" + articleID + " articleType:" + articleType);
                if (deleteArticle) {
                    String userId = SystemManager.getInstance().getCurrentUser();
                    // The article waiting for deletion is cleared in preferences right away,
                    // before the removal itself runs.
                    UserPreferencesManager.getInstance().setArticleIDWaitForDelete(userId, "");
                    // The removal runs 500 ms later on MainActivityV5.mHandler.
                    MainActivityV5.mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The listener's success and failure callbacks do nothing. Its only
                            // role here is to hand back the shelf value taken from the broadcast.
                            CollectArticleLogic.getInstance().removeCollerctArticle(userId, articleID, articleType, activityRef.get(), new CollectArticleLogic.DeleteArticlesListener() {
                                @Override
                                public void deleteSuccess(String userId, int articleType) {
                                }

                                @Override
                                public void deleteFail(String userId, int articleType) {
                                }

                                @Override
                                public int getBookLogShelf() {
                                    return bookLogShelf;
                                }
                            });
                        }
                    }, 500);
                }
            }
        }
    }

    /**
     * Handles play and pause taps from the audio notification, and rebuilds the notification so
     * its button offers the opposite action.
     */
    class AudioBookControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(activityRef != null && activityRef.get() != null) {
                String action = intent.getAction();
                // A broadcast with no action is ignored.
                if (action == null)
                    return;

                MainActivityV5 activity = activityRef.get();
                if (action.equalsIgnoreCase("action_audio_book_play")) {
                    // play
                    if (MainActivityV5.getPlayerManager().isRunning()) {
                        MainActivityV5.getPlayerManager().Play();
                        if (MainActivityV5.getPlayerManager().isPlaying())
                            activity.buildAudioNotification("action_audio_book_pause");
                    }
                } else if (action.equalsIgnoreCase("action_audio_book_pause")) {
                    // pause
                    if (MainActivityV5.getPlayerManager().isRunning()) {
                        // Pause mirrors play. If the player is no longer playing, the notification
                        // switches back to a play action.
                        MainActivityV5.getPlayerManager().Pause();
                        if (!MainActivityV5.getPlayerManager().isPlaying())
                            activity.buildAudioNotification("action_audio_book_play");
                    }
                }
            }
        }
    }
}
