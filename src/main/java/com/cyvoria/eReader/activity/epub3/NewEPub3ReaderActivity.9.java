package com.cyvoria.eReader.activity.epub3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.data.BookPageItem;
import com.cyvoria.eReader.data.SummaryData;
import com.cyvoria.eReader.downloader.streaming.DownloadTaskProgressEvent;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.KBFacebookSDK;
import com.cyvoria.eReader.util.KVStore;
import com.cyvoria.eReader.view.ReaderToolViewV6;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3RenderView;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePagerAdapter;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class NewEPub3ReaderActivity extends BaseReaderActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static int REQUESTCODE_ASK_PERMISSION_SETTING = 1001;

    protected ReaderToolViewV6 mToolView;
    private ReaderToolViewV6.ReaderToolViewDataProcessListener mReaderToolDataListener;
    protected Map<String, BookPageItem> mShowPageList;

    // EDM Book
    protected boolean mIsEDMBook = false;

    // 是否為他站Book
    protected boolean mIsImportBook = false;

    // 是否為單篇
    protected boolean mIsSingleChapter = false;

    protected boolean mIsCollected = false;

    protected boolean mIsBookLife = false;

    // 是否反向翻頁
    protected boolean mIsReverse = false;


    // ----- Book Info -----
    // 書籍資料
    protected BookInfo mBookInfo;
    // 書名
    protected String mBookName;
    // 書籍編號
    protected String mBookID;
    // 書籍內的章節編號(可有可無)
    protected String mChapter;

    // 記錄 log 用
    protected int mBookLogShelfType;


    // ----- Book Progress -----
    // 目前的頁數
    protected int mCurrentPosition = 0;

    // 目前章節、上一章的編號
    protected String mNowChapter = "", mPrevChapter = "";

    private int mChapterPageHit;


    // ----- Book File Structure -----
    // Book File Root Folder
    protected String mWorkingDirectory;
    protected String mBookHtmlRoot;


    // ----- Render View -----
    // Preview Pager for show rendered page
    protected PDFViewPager mPreviewPager;
    // View Pager's Adapter
    protected PreviewSlidePagerAdapter mPreviewPagerAdapter;
    // Render view for epub3
    protected NewEPub3RenderView mRenderView;


    // ----- Handler -----
    protected Handler mHandler;


    // ----- 書籍顯示 -----
    ReaderQuickMenuFragment mQuickMenuFragment; // 小工具列


    // 有聲書相關
    private MediaPlayer mAudioPlayer = null;
    private String mIsPlayingAudioFileName = "";


    private OperationTipsFragment mOperationTipsFragment;

    private Bitmap mCoverBitmap = null;

    // 摘要資料
    private List<SummaryData> mSummaryData;

    private KollectDialogFragment permissionAskingDialogFragment = null;

    /**
     * Each back press closes only the topmost layer, in this order: quick menu, summary list,
     * operation tips, then the tool view. Only when none is open does the reader stop audio, drop
     * its notification and finish.
     */
    private void onBackPress()
    {
        if (mQuickMenuFragment != null && mQuickMenuFragment.isAdded())
        {
            mQuickMenuFragment.closeQuickMenu();
            return;
        }
        // 摘要目錄
        Fragment summaryAndNoteFragment = getSupportFragmentManager().findFragmentByTag("summary");
        if (summaryAndNoteFragment != null && summaryAndNoteFragment.isVisible()) {
            getSupportFragmentManager().popBackStack();
            return;
        }


        if (mOperationTipsFragment != null)
        {
            mOperationTipsFragment.closeCurrentTips();
            return;
        }
        if (mToolView != null && mToolView.isShown())
        {
            mToolView.close();
            return;
        }

        // "-1" is parsed as an int and stored in memory per user.
        setReaderOpenedType("-1");

        stopAudio();
        cancelAudioNotification();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ifTurnPageByVolumeKey = UserPreferencesManager.getInstance().getPrefPageMethodByVolume();

        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
        {
            if (ifTurnPageByVolumeKey)
            {
                turnLeftPage();
                return true;
            }
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            if (ifTurnPageByVolumeKey)
            {
                turnRightPage();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 99 returns a picked cover image; anything that is not an image document
        // shows an error toast instead.
        if (data != null && requestCode == 99)
        {
            Uri fileUri = data.getData();
            if (fileUri != null && ReaderQuickMenuFragment.isImageDocument(fileUri))
            {
                if (mQuickMenuFragment != null)
                {
                    mQuickMenuFragment.updateBookCover(NewEPub3ReaderActivity.this, mWorkingDirectory, fileUri);
                }
            }
            else
            {
                // 提示錯誤
                Toast.makeText(this, getString(R.string.reader_book_cover_error), Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == REQUESTCODE_ASK_PERMISSION_SETTING) {
            // Settings.System.canWrite needs API 23 or higher.
            if (Settings.System.canWrite(this))
            {
                Toast.makeText(HBApplication.getAppContext(), getString(R.string.success_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(HBApplication.getAppContext(), getString(R.string.fail_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
            }
        }
        // Every result is also forwarded to the Facebook callback manager when one exists,
        // whatever the request code.
        if (KBFacebookSDK.getInstance().getCallBackManager() != null) {
            KBFacebookSDK.getInstance().getCallBackManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }


    // 判斷這本書是不是 vipShelf
    private boolean getIsVipShelf() {
        // Only a single-chapter book opened from shelf type 2 counts as the VIP shelf.
        if (mIsSingleChapter && mBookLogShelfType == 2) {
            return true;
        }
        return false;
    }


    /**
     * The book is treated as present when its unpacked META-INF folder exists under the working
     * directory.
     */
    private boolean checkBookFolderExists()
    {
        String bookRoot = mWorkingDirectory;
        String bookRootMetaFolder = bookRoot + "/META-INF/";

        File bookRootMetaFolderFile = new File(bookRootMetaFolder);

        return bookRootMetaFolderFile.exists();
    }


    private void openBookFolderNotFoundDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String userID = SystemManager.getInstance().getCurrentUser();
                BookLogic.getInstance().openBookNotFoundDialog(NewEPub3ReaderActivity.this, userID, mBookID, mChapter, mIsImportBook, mIsCollected);
            }
        });
    }

    public void askSettingPermission(){
        // While a dialog is already showing, further calls do nothing; both buttons clear the
        // field so the next call can ask again.
        if(permissionAskingDialogFragment == null) {
            permissionAskingDialogFragment = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
            permissionAskingDialogFragment.setTitle(getString(R.string.hint_open_setting_permission_for_brightness));

            permissionAskingDialogFragment.setRightButton(getString(R.string.reader_button_ok), (view -> {
                permissionAskingDialogFragment.dismiss();
                Uri uri = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, uri);
                startActivityForResult(intent, REQUESTCODE_ASK_PERMISSION_SETTING);
                permissionAskingDialogFragment = null;
            }));

            permissionAskingDialogFragment.setLeftButton(getString(R.string.reader_button_no), (view -> {
                permissionAskingDialogFragment.dismiss();
                Toast.makeText(HBApplication.getAppContext(), getString(R.string.fail_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
                permissionAskingDialogFragment = null;
            }));
            permissionAskingDialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
        }
    }


    /**
     * Request code 1 is shared by play and pause, and FLAG_UPDATE_CURRENT replaces the extras of
     * the existing PendingIntent each time this is rebuilt.
     */
    private PendingIntent generateAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setPackage(getPackageName());
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        return PendingIntent.getBroadcast(this, 1, intent, flag);
    }


    /**
     * Builds or replaces the player notification under id 33, the same id cancelAudioNotification
     * removes. Request codes 2 and 3 keep the open and dismiss intents apart from the action
     * intent's code 1.
     */
    private void buildAudioNotification(int imgID, PendingIntent pendingIntent) {
        Intent openIntent = new Intent(getApplicationContext(), NewEPub3ReaderActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent mainIntent = PendingIntent.getActivity(this, 2, openIntent, flag);

        RemoteViews remoteViews = null;
        // API 31 and above use a separate layout together with DecoratedCustomViewStyle; older
        // versions use the plain custom view.
        if (Build.VERSION.SDK_INT >= 31) {
            remoteViews = new RemoteViews(getPackageName(), R.layout.notification_player_api31);
        }
        else {
            remoteViews = new RemoteViews(getPackageName(), R.layout.notification_player);
        }

        remoteViews.setTextViewText(R.id.txBookName, mBookName);
        remoteViews.setTextViewText(R.id.txDescription, mBookInfo.getDescription());

        remoteViews.setImageViewResource(R.id.btnAction, imgID);
        if(mCoverBitmap != null) {
            remoteViews.setImageViewBitmap(R.id.imgCover, mCoverBitmap);
        }else{
            remoteViews.setImageViewResource(R.id.imgCover, R.drawable.def_audiobook);
        }


        remoteViews.setOnClickPendingIntent(R.id.btnAction, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.imgCover, mainIntent);

        Intent intent = new Intent();
        intent.setAction("action_pause");

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Swiping the notification away sends "action_pause".
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(this, 3, intent, flag);

        String channelId = "epub_audio";
        // NotificationChannel needs API 26; creating a channel that already exists just updates
        // it, so calling this on every rebuild is fine.
        NotificationChannel channel = new NotificationChannel(channelId, "audio player control", NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= 31) {
            builder = new NotificationCompat.Builder(this, channelId)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setSmallIcon(R.drawable.push_icon)
                    .setColor(Color.BLUE)
                    .setContentTitle(getString(R.string.app_name_hami))
                    .setContentText(mBookInfo.getDescription())
                    .setDeleteIntent(dismissPendingIntent)
                    .setContentIntent(mainIntent)
                    .setCustomContentView(remoteViews);
        }
        else {
            builder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.push_icon)
                    .setColor(Color.BLUE)
                    .setContentTitle(getString(R.string.app_name_hami))
                    .setContentText(mBookInfo.getDescription())
                    .setDeleteIntent(dismissPendingIntent)
                    .setContentIntent(mainIntent)
                    .setCustomContentView(remoteViews);
        }
        notificationManager.notify(33, builder.build());
    }


    /**
     * The notification is only posted when the user has enabled the status-bar audio preference;
     * actions other than play or pause are ignored.
     */
    private void buildAudioNotification(String action)
    {
        boolean isNotifyAudioStatusbar = UserPreferencesManager.getInstance().getIsNotifyAudioStatusbar();
        if (isNotifyAudioStatusbar)
        {
            if (action.equalsIgnoreCase("action_play"))
            {
                buildAudioNotification(R.drawable.notification_play, generateAction("action_play"));
            }
            else if (action.equalsIgnoreCase("action_pause"))
            {
                buildAudioNotification(R.drawable.notification_pause, generateAction("action_pause"));
            }
        }
    }


    private void cancelAudioNotification()
    {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(33);
    }


    private void setReaderOpenedType(String openedType)
    {
        String userID = SystemManager.getInstance().getCurrentUser();

        int openedTypeInt = Integer.parseInt(openedType);
        KVStore.putIntMemory(HBApplication.getAppContext(), userID + "readerOpenedType", openedTypeInt);
    }


    private void turnLeftPage()
    {
        boolean mIsNeedTurnPageAnimation = UserPreferencesManager.getInstance().getPrefPageTurningAnimation();

        boolean isCanMoveBack;

        // Reverse mode lays pages out back to front, so moving left is always allowed; forward
        // mode blocks only at position 0 and shows the top-of-page dialog instead.
        if (mIsReverse) isCanMoveBack = true;
        else isCanMoveBack = mCurrentPosition != 0;

        if (isCanMoveBack)
        {
            int currentItem = mPreviewPager.getCurrentItem();
            mPreviewPager.setCurrentItem(currentItem - 1, mIsNeedTurnPageAnimation);
        }
        else
        {
            showTopOfPageDialog();
        }
    }


    private void turnRightPage()
    {
        boolean mIsNeedTurnPageAnimation = UserPreferencesManager.getInstance().getPrefPageTurningAnimation();

        boolean isCanMoveNext;

        // In reverse mode the last adapter index is the book's beginning, so moving right is only
        // blocked there; forward mode always allows moving right and leaves the end to the pager.
        if (mIsReverse) isCanMoveNext = (mCurrentPosition != mPreviewPagerAdapter.getCount() - 1);
        else isCanMoveNext = true;

        if (isCanMoveNext)
        {
            mPreviewPager.setCurrentItem(mPreviewPager.getCurrentItem() + 1, mIsNeedTurnPageAnimation);
        }
        else
        {
            showTopOfPageDialog();
        }
    }


    /**
     * Matches the chapter number case-insensitively and returns a copy of the first match, so
     * callers cannot change the stored list. Returns null for a null target or when there is no
     * data.
     */
    private SummaryData searchSummary(String pTargetChapterNo){
        if(pTargetChapterNo != null)
        {
            if(mSummaryData != null && !mSummaryData.isEmpty())
            {
                for(SummaryData row: mSummaryData)
                {
                    if(row.getChapter_no().equalsIgnoreCase(pTargetChapterNo))
                    {
                        SummaryData item = new SummaryData(row.getType(), row.getChapter_no(), row.getTitle(), row.getContent());
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Book-life books never show summaries; other books need summary_flag 1 and loaded summary
     * data.
     */
    private SummaryData getSummary()
    {
        if (mIsBookLife) {
            return null;
        }

        // 有無摘要
        if (mBookInfo != null && mBookInfo.getSummary_flag() == 1) {
            // 有沒有摘要資料
            if(mSummaryData != null && !mSummaryData.isEmpty()) {
                SummaryData summaryData = searchSummary(mNowChapter);
                return summaryData;
            } else {
                return null;
            }
        }
        return null;
    }


    /*----------------------私有类区----------------------*/
    private class loadPageThread implements Runnable {
        @Override
        public void run() {
            closeHeaderBar();

            showPreviewPage(mCurrentPosition);

            // The pager index may differ from the data index (for example in reverse order), so
            // the lookup key into mShowPageList comes from getRealPreviewDataPosition, stored as a
            // string.
            int position = getRealPreviewDataPosition(mCurrentPosition);

            if (mShowPageList.containsKey(String.valueOf(position))) {
                BookPageItem thisPageItem = mShowPageList.get(String.valueOf(position));
                final int pageNo = Integer.parseInt(thisPageItem.getPageNo());
                // A page number of -1 means there is no loadable page here; nothing is rendered,
                // downloaded or updated.
                if (pageNo != -1) {
                    mRenderView.setIsHtmlLoading(true);
                    final String chapterNo = thisPageItem.getChapter();
                    // this page is downloaded
                    if (checkIsPageDownloaded(mBookID, pageNo)) {

                        final String filename = thisPageItem.getFilename();

                        // 計算閱讀進度
                        float readProgress = -1;
                        if(mIsReverse) {
                            // In reverse mode the pager runs backwards, so progress counts pages
                            // from the far end: with 10 adapter pages and position 9 the numerator
                            // is 1. The divisor is one less than the page-list size, so an
                            // 11-entry list at position 9 (forward) gives 10/10 = 1.0.
                            readProgress = (float) (mPreviewPagerAdapter.getCount() - 1 - mCurrentPosition + 1) / (mShowPageList.size() * 1.f - 1.f);
                        } else {
                            readProgress = (float) (mCurrentPosition + 1) / (mShowPageList.size() * 1.f - 1.f);
                        }

                        updateReadState(thisPageItem.getChapter(), thisPageItem.getPageNo(), readProgress);

                        mChapterPageHit++;

                        // 換下一章判斷: 記錄上一章閱讀結束並重新計時
                        if (!mNowChapter.isEmpty() && !chapterNo.equals(mNowChapter)) {
                            saveChapterReadEndLog(mNowChapter);
                            startReadBookTime();
                            startReadChapterTime();
                        }

                        mHandler.post(() -> {
                            removeTurePageTips();
                        });

                        // mPrevChapter only moves when the chapter actually changes, so paging
                        // inside one chapter keeps the previous chapter's number.
                        String searchNowChapter = mNowChapter;
                        mNowChapter = chapterNo;
                        if (!Objects.equals(searchNowChapter, mNowChapter)) {
                            mPrevChapter = searchNowChapter;
                        }

                        // 同一個音檔正在播放時繼續播放
                        boolean needPlay = false;
                        if (mAudioPlayer != null) {
                            if (mAudioPlayer.isPlaying()) {
                                if (mIsPlayingAudioFileName.equalsIgnoreCase(filename)) {
                                    needPlay = true;
                                }
                            }
                        }
                        mRenderView.loadPage(mBookHtmlRoot, filename, needPlay);
                    }
                    else {
                        String searchNowChapter = mNowChapter;
                        mNowChapter = chapterNo;
                        if (!Objects.equals(searchNowChapter, mNowChapter)) {
                            mPrevChapter = searchNowChapter;
                        }

                        // Pages not yet on disk are fetched by chapter for EDM and single-article
                        // books, and by page number for everything else.
                        if (mIsEDMBook) {
                            startDownloadEDMChpater(chapterNo);
                        } else if (mIsSingleChapter) {
                            startDownloadArticleChapter(chapterNo);
                        } else {
                            startDownloadPage(pageNo);
                        }
                    }

                    // 處理摘要內容
                    mHandler.post(() -> {
                        boolean hasSummaryContent = mReaderToolDataListener.hasSummary();
                        if (hasSummaryContent) {
                            mToolView.setSummaryBtnVisibility(View.VISIBLE);
                        } else {
                            mToolView.setSummaryBtnVisibility(View.INVISIBLE);
                        }
                    });

                }
            }

        }
    }

    /**
     * Holds the activity weakly so a bus registration that outlives the activity does not keep it
     * alive; events that arrive after it is collected are dropped.
     */
    private static class EventBusProxy {
        private final WeakReference<NewEPub3ReaderActivity> activityRef;

        public EventBusProxy(NewEPub3ReaderActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Subscribe
        public void downloadProgressChanged(DownloadTaskProgressEvent event) {
            NewEPub3ReaderActivity activity = activityRef.get();
            if (activity != null) {
                activity.downloadProgressChanged(event);
            }
        }

    }

    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private static final String LOG_E_TAG= "DownloadImageTask";
        private final WeakReference<NewEPub3ReaderActivity> activityWeakRef;

        public DownloadImageTask(NewEPub3ReaderActivity activity) {
            this.activityWeakRef = new WeakReference<>(activity);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urlDisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urlDisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e(LOG_E_TAG, e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A failed download also clears the old cover, so the notification falls back to the
            // default image.
            if (this.activityWeakRef != null) {
                NewEPub3ReaderActivity activity = this.activityWeakRef.get();
                if (activity != null) {
                    if(result != null) {
                        // The old bitmap is recycled before being replaced to free its pixel
                        // memory early.
                        if(activity.mCoverBitmap != null) {
                            activity.mCoverBitmap.recycle();
                            activity.mCoverBitmap = null;
                        }
                        activity.mCoverBitmap = result;
                    }else{
                        if(activity.mCoverBitmap != null) {
                            activity.mCoverBitmap.recycle();
                            activity.mCoverBitmap = null;
                        }
                    }
                }
            }
        }
    }
}
