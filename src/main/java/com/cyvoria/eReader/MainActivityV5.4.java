package com.cyvoria.eReader;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.book.WebBookDownloader;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.MessageFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.viewmodel.AudioFlowViewModel;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MainActivityV5 extends AppCompatActivity implements OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG;

    public static AudioFlowViewModel audioViewModel;
    protected static H mHandler;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wakeupViveGlassesChain();
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        String processName = getPackageName() + ".reader";
        ActivityManager.RunningAppProcessInfo targetProcess = null;
        if (appProcessInfos != null && !appProcessInfos.isEmpty()) {
            for (ActivityManager.RunningAppProcessInfo processInfo : appProcessInfos) {
                if (processName.equals(processInfo.processName)) {
                    targetProcess = processInfo;
                    break;
                }
            }
        }

        String bundleType = intent.getStringExtra("bundleType");
        if (bundleType == null || bundleType.isEmpty()) return;

        if (targetProcess != null) {
            android.os.Process.killProcess(targetProcess.pid);
            PersonalLogic.getInstance().updateReaderOnOffStatus(false);
        }

        Bundle bundle;
        switch (bundleType) {
            case "openbook":
                bundle = intent.getBundleExtra("openbook");
                if (bundle == null) return;
                serverOpenBook("onNewIntent", bundle);
                intent.removeExtra("openbook");
                break;
            case "shortcut":
                bundle = intent.getBundleExtra("shortcut");
                if (bundle == null) return;
                handleShortcutIntent(bundle);
                intent.removeExtra("shortcut");
                break;
            case "audiobook":
                bundle = intent.getBundleExtra("openaudiobook");
                if (bundle == null) return;
                serverOpenAudioBook("onNewIntent", bundle);
                intent.removeExtra("openaudiobook");
                break;
            case "blog":
                bundle = intent.getBundleExtra("openblog");
                if (bundle == null) return;
                serverOpenBlog("onNewIntent", bundle);
                intent.removeExtra("openblog");
                break;
            case "blogUrl":
                bundle = intent.getBundleExtra("openblogUrl");
                if (bundle == null) return;
                serverOpenBlog("onNewIntent", bundle);
                intent.removeExtra("openblogUrl");
                break;
            case "omiaArticle":
                bundle = intent.getBundleExtra("openOmiaArticle");
                if (bundle == null) return;
                serverOpenOmiaArticle("onNewIntent", bundle);
                intent.removeExtra("openOmiaArticle");
                break;
            case "specialEvent":
                bundle = intent.getBundleExtra("openSpecialEvent");
                if (bundle == null) return;
                serverOpenSpecialEvent("onNewIntent", bundle);
                intent.removeExtra("openSpecialEvent");
                break;
            case "specialEventUrl":
                bundle = intent.getBundleExtra("openSpecialEventUrl");
                if (bundle == null) return;
                serverOpenSpecialEvent("onNewIntent", bundle);
                intent.removeExtra("openSpecialEventUrl");
                break;
            case "assignShelf":
                bundle = intent.getBundleExtra("assignShelf");
                if (bundle == null) return;
                serverAssignShelf("onNewIntent", bundle, false);
                intent.removeExtra("assignShelf");
                break;
            case "downloadbook":
                bundle = intent.getBundleExtra("downloadbook");
                if (bundle == null) return;
                serverDownloadBook("onNewIntent", bundle);
                intent.removeExtra("downloadbook");
                break;
            case "commuteListening":
                commuteListening();
                break;
            case "resumeLastRecord":
                resumeLastRecord();
                break;
            case "playNewReleases":
                playNewReleases();
                break;
            case "bedtimeReading":
                bedtimeReading();
                break;
            case "lbs":
                bundle = intent.getBundleExtra("lbs");
                if (bundle == null) return;
                serverLBSLogin("onNewIntent", bundle);
                intent.removeExtra("lbs");
                break;
        }
    }

    protected MainFooterFragmentV5 mFooterFragment;
    protected MessageFragment mMsgFragment;
    public static int MSG_SERVER_ASSIGN_SHIEF;
    private String qrcodeFromWeb;

    private static class BookInfoWrapper {
        private final String categoryId;
        private final String productId;

        public BookInfoWrapper(String categoryId, String productId) {
            this.categoryId = categoryId;
            this.productId = productId;
        }

        public String categoryId() {
            return categoryId;
        }

        public String productId() {
            return productId;
        }
    }

    private void serverLBSLogin(String caller, Bundle openblog) {
        clearForegroundViews();
        if (openblog != null) {
            LogUtil.i(TAG, caller + ", lbs bundle");
            String openType = openblog.getString("openType", "");
            String qrcode = openblog.getString("qrcode", "");
            String otp = openblog.getString("otp", "");
            String tp_account = openblog.getString("tp_account", "");
            String redirectUri = openblog.getString("redirect_uri", "");

            if (openType != null) {
                if (openType.equalsIgnoreCase("lbs")) {
                    if (qrcode != null && !qrcode.isEmpty()) {
                        if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            this.getSupportFragmentManager().popBackStack();
                        }
                        mHandler.postDelayed(() -> {
                            if (PersonalLogic.getInstance().isLogin()) {
                                String userId = SystemManager.getInstance().getCurrentUser();
                                DownloadLogic.getInstance().cancelAllDownloadQueue(userId);
                                PersonalLogic.getInstance().logout();
                            }
                            if (mMsgFragment != null) {
                                qrcodeFromWeb = qrcode;
                                BookShelfLogic.getInstance().performLBSLogin(MainActivityV5.this, qrcodeFromWeb, null);
                            }
                        }, 800L);
                    } else {
                        if (otp == null || tp_account == null) {
                            return;
                        }
                        if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            this.getSupportFragmentManager().popBackStack();
                        }
                        mHandler.postDelayed(() -> {
                            if (PersonalLogic.getInstance().isLogin()) {
                                String userId = SystemManager.getInstance().getCurrentUser();
                                DownloadLogic.getInstance().cancelAllDownloadQueue(userId);
                                PersonalLogic.getInstance().logout();
                            }
                            if (mMsgFragment != null) {
                                BookShelfLogic.getInstance().doTpuLogin(MainActivityV5.this, otp, tp_account, redirectUri);
                            }
                        }, 800L);
                    }
                }
            }
        }
    }

    protected boolean isServerDownloadBook;
    protected String dataForWebReturn;
    public List<String> bookIdsForGetSingleBook;

    private void serverDownloadBook(String caller, Bundle bundle) {
        clearForegroundViews();
        if (bundle != null) {
            LogUtil.i(TAG, caller + ", 有downloadbook bundle");
            new Handler().postDelayed(() -> {
                String openType = bundle.getString("openType", "");
                if (openType.equals("downloadbook")) {
                    dataForWebReturn = bundle.getString("bookIds");
                    String shceme = getString(R.string.app_scheme_txt) + "://download/";
                    String url = Objects.requireNonNull(dataForWebReturn).substring(shceme.length());
                    String[] bookInfo = url.split("&");
                    String[] bookId;
                    bookIdsForGetSingleBook = new ArrayList<>();
                    if (bookInfo.length > 0) {
                        for (String data : bookInfo) {
                            bookId = data.split("/");
                            if (!haveBookInfo(bookId[0])) {
                                bookIdsForGetSingleBook.add(bookId[0]);
                            }
                        }
                        if (!bookIdsForGetSingleBook.isEmpty()) {
                            isServerDownloadBook = true;
                            showLoadingView(true);
                            SyncDataLogic.getInstance().getSingleBookV5("webreturn_pkg", bookIdsForGetSingleBook.get(0));
                        } else WebBookDownloader.setWebReturn(MainActivityV5.this, dataForWebReturn);
                    }
                }
            }, 250L);
        } else LogUtil.i(TAG, caller + ", 沒有downloadbook bundle");

    }

    private void serverAssignShelf(String caller, Bundle assignShelf, boolean isFirstInstall) {
        clearForegroundViews();
        if (assignShelf != null) {
            LogUtil.i(TAG, caller + ", 有AssignShelf bundle");
            String shelf = assignShelf.getString("shelf");
            String bookId = assignShelf.getString("bookId");
            if (mFooterFragment != null && getCurrentContentFragment() != null) {
                _serverAssignShelf(Objects.requireNonNull(shelf), bookId, isFirstInstall);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("shelf", shelf);
                bundle.putString("bookId", bookId);
                bundle.putBoolean("isFirstInstall", isFirstInstall);
                Message msg = new Message();
                msg.what = MSG_SERVER_ASSIGN_SHIEF;
                msg.arg1 = 6;
                msg.setData(bundle);
                mHandler.sendMessageDelayed(msg, 500L);
            }
        } else LogUtil.i(TAG, caller + ", 沒有AssignShelf bundle");

    }

    private void bedtimeReading() {
        if (!PersonalLogic.getInstance().isLogin()) {
            showGuideLoginDialog();
            return;
        }
        loadAndInitAudioFlow(UserPreferencesManager.LISTEN_TYPE.BEDTIME);
    }
    private void commuteListening() {
        if (!PersonalLogic.getInstance().isLogin()) {
            showGuideLoginDialog();
            return;
        }
        loadAndInitAudioFlow(UserPreferencesManager.LISTEN_TYPE.COMMUTE);
    }
    private void resumeLastRecord() {
        if (!PersonalLogic.getInstance().isLogin()) {
            showGuideLoginDialog();
            return;
        }

        if (mFooterFragment.getCurrentPosition() != 6) {
            mFooterFragment.setCurrentPosition(6);
            mFooterFragment.refreshBtn(6);
            changeShelf(-1, 6, null, null, null);
        }

        String defaultShelfId = "290000";
        audioViewModel.navigateAndRequestResume(defaultShelfId);
    }
    private void playNewReleases() {
        if (!PersonalLogic.getInstance().isLogin()) {
            showGuideLoginDialog();
            return;
        }
        loadAndInitAudioFlow(UserPreferencesManager.LISTEN_TYPE.NEW_RELEASE);
    }

    private BookInfoWrapper parseBookInfoFromList(List<String> bookList, int index) {
        if (bookList == null || bookList.isEmpty() || index < 0 || index >= bookList.size()) {
            return null;
        }

        String rawString = bookList.get(index);
        if (rawString == null || rawString.trim().isEmpty()) {
            return null;
        }

        String[] parts = rawString.split(";");
        if (parts.length >= 2) {
            return new BookInfoWrapper(parts[0].trim(), parts[1].trim());
        }
        return null;
    }

    private void loadAndInitAudioFlow(UserPreferencesManager.LISTEN_TYPE listenType) {
        if (mFooterFragment.getCurrentPosition() != 6) {
            mFooterFragment.setCurrentPosition(6);
            mFooterFragment.refreshBtn(6);
            changeShelf(-1, 6, null, null, null);
        }
        String currentUserId = SystemManager.getInstance().getCurrentUser();
        List<String> listenBooklist = UserPreferencesManager.getInstance().getPrefListenBooklist(currentUserId, listenType);

        Log.d(TAG, "Raw listenBooklist (" + listenType + ") = " + listenBooklist);

        if (listenBooklist == null || listenBooklist.isEmpty()) {
            Log.e(TAG, "BookList 為空，放棄初始化連播。");
            Toast.makeText(this, "書籍資料載入中，請稍後再試。", Toast.LENGTH_SHORT).show();
            return;
        }

        List<AudioFlowViewModel.AudioNavigationEvent> playlistEvents = new ArrayList<>();

        for (int i = 0; i < listenBooklist.size(); i++) {
            BookInfoWrapper member = parseBookInfoFromList(listenBooklist, i);
            if (member == null) continue;

            String categoryId = member.categoryId();
            String productId = member.productId();

            if (categoryId.length() == 6 && productId.length() == 10) {
                String currentChoosePackage = BookShelfLogic.getInstance().getDefaultPackage().first;
                if (BookShelfLogic.getInstance().checkAudioBookListHasBooksByCategory(currentUserId, currentChoosePackage, categoryId)) {
                    playlistEvents.add(new AudioFlowViewModel.AudioNavigationEvent(
                            AudioFlowViewModel.CATEGORY_TYPE_AUDIO,
                            categoryId,
                            productId
                    ));
                }
            }
        }

        if (playlistEvents.isEmpty()) {
            Log.e(TAG, "BookList 中沒有任何項目符合 6 碼與 10 碼的合法格式或分類下無書單資料。");
            return;
        }
        String announce;
        switch (listenType) {
            case COMMUTE:
                announce = "為您開啟通勤必聽圖書";
                break;
            case BEDTIME:
                announce = "為您開啟睡前伴讀圖書";
                break;
            case NEW_RELEASE:
            default:
                announce = "為您開啟最新上架圖書";
                break;
        }
        speakDirectly(announce);
        // Start the playlist after the announcement has roughly finished
        long speechDelay = 400L + (announce.length() * 350L);
        mHandler.postDelayed(() -> audioViewModel.initMultiAlbumPlaylist(playlistEvents), speechDelay);
        Log.d(TAG, "成功驅動多專輯連續播放清單，共計 " + playlistEvents.size() + " 張專輯。");
    }

    private void showGuideLoginDialog() {
        mHandler.post(() -> {
            Dialog mDialog = new CustomAlertDialogBuilder(this, R.style.ShelfBookInfoDialog,
                    "\n" + getResources().getString(R.string.kbook_alert_no_login),
                    getResources().getString(R.string.mission_guest_guide_to_login_btn_cancel),
                    getResources().getString(R.string.mission_guest_guide_to_login_btn_login),
                    new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                        @Override
                        public void onRightBtnOnClick() {
                            if (SystemManager.checkNetWorkState(MainActivityV5.this)) {
                                Intent intent = new Intent();
                                intent.setClass(MainActivityV5.this, WebLoginActivity.class);
                                startActivity(intent);
                            }
                        }
                        @Override
                        public void onLeftBtnOnClick() {
                        }
                    });
            mDialog.setCancelable(false);
            mDialog.show();
        });
    }

    private void handleShortcutIntent(Bundle shortcut) {
        if (shortcut != null) {
            String openType = shortcut.getString("openType");
            if (openType != null) {
                switch (openType) {
                    case "commuteListening":
                        commuteListening();
                        break;
                    case "resumeLastRecord":
                        resumeLastRecord();
                        break;
                    case "playNewReleases":
                        playNewReleases();
                        break;
                    case "bedtimeReading":
                        bedtimeReading();
                        break;
                }
            }
        }
    }

    /* ================= TTS 核心 ================= */

    private TextToSpeech systemTts;

    /* ================= TTS 未就緒時 350ms 後重試一次 ================= */

    private void speakDirectly(String text) {
        if (systemTts == null) {
            Log.w(TAG, "[TTS防護] 語音引擎根本未初始化，略過語音。");
            return;
        }
        try {
            Log.d(TAG, "[TTS檢查] 正在向 Android 系統確認語音引擎就緒狀態...");

            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "DIRECT_SPEAK_ID");

            int result = systemTts.speak(
                    text,
                    TextToSpeech.QUEUE_FLUSH,
                    params,
                    "DIRECT_SPEAK_ID"
            );

            if (result == TextToSpeech.ERROR) {
                Log.w(TAG, "⚠️ [TTS未就緒] 系統引擎正在綁定服務中，啟動「350ms 熱機就緒接力賽」...");

                mHandler.postDelayed(() -> {
                    if (systemTts != null) {
                        Log.i(TAG, "⚡ [350ms 熱機結束] 系統聲音成功接力發射：[" + text + "]");
                        systemTts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "DIRECT_SPEAK_ID");
                    }
                }, 350L);
            } else {
                Log.d(TAG, "◤ [TTS已就緒] 系統聲音 0 秒直接閃電輸出: [" + text + "] ◢");
            }

        } catch (Exception e) {
            Log.e(TAG, "系統語音輸出時發生非預期異常: " + e.getMessage());
        }
    }
}
