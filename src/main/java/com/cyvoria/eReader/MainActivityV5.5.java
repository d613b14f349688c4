package com.cyvoria.eReader;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.icu.text.Transliterator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.MySwipeRefreshLayout;
import com.cyvoria.eReader.viewmodel.AudioFlowViewModel;
import com.victor.loading.rotate.RotateLoading;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MainActivityV5 extends AppCompatActivity implements OnFragmentAction , LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG;
    public static MySwipeRefreshLayout laySwipe;
    public static int MSG_SERVER_AUDIO_BOOK;
    public static AudioFlowViewModel audioViewModel;
    private static PlayerManager playerManager;
    protected static H mHandler;
    protected MainFooterFragmentV5 mFooterFragment;
    protected Bundle ServerOpenBookBundle;
    protected boolean isServerOpenBook;
    protected FrameLayout mFooterListLayout, header_list, mFilterLayoutPad, mShelfCategoryListLayout;
    private static int headerHeight, categoryHeight;
    private FrameLayout download_list, transparentBgView;
    private RotateLoading rotateLoading;
    private static int swipeHeight;

    /**
     * Returns a Bundle with "openType" set for a recognised command, or null for null or blank
     * input, a resume-playback match, or no match at all.
     */
    private Bundle matchVoiceCommandToBundle(String spokenText) {
        if (spokenText == null || spokenText.trim().isEmpty()) return null;

        // 1. 基礎英數字與中文清洗：去除標點符號
        String text = spokenText.trim()
                .toLowerCase()
                .replaceAll("[\\p{Punct}\\p{P}&&[^_]]", "")
                .replaceAll("\\s+", " ");

        Log.d(TAG, "◤ 清洗後的語音文字: [" + text + "] ◢");

        // 2. 執行 ICU 拼音轉譯 (將語音轉為純拼音)
        String spokenPinyin = this.convertToPurePinyin(text).replaceAll("\\s+", "");
        Log.d(TAG, "◤ 語音壓扁拼音版: [" + spokenPinyin + "] ◢");

        // 3. 準備結果 Bundle
        Bundle resultBundle = new Bundle();

        // The four groups are checked in this order and the first hit wins, so a phrase containing
        // keys from two groups resolves to the earlier group. Reordering these loops changes which
        // action such phrases trigger.
        List<String> newReleasesKeys = flattenNestedArray(R.array.new_releases_keys);
        List<String> resumeProgressKeys = flattenNestedArray(R.array.resume_last_playback_keys);
        List<String> commuteListeningKeys = flattenNestedArray(R.array.commute_listening_keys);
        List<String> bedtimeReadingKeys = flattenNestedArray(R.array.bedtime_reading_keys);

        // 4. 比對引擎：優先逐項核對中文文字，其次核對拼音
        // --- 比對 [最新上架] ---
        for (String key : newReleasesKeys) {
            if (key == null) continue;
            String cleanKey = key.trim().toLowerCase().replaceAll("[\\p{Punct}\\p{P}&&[^_]]", "");
            String pKey = convertToPurePinyin(cleanKey).replaceAll("\\s+", "");
            // A key matches if its cleaned text occurs in the spoken text, or its pinyin occurs in
            // the spoken pinyin. The empty-pinyin guard matters because every string contains "",
            // so a key whose pinyin is empty would otherwise match any utterance. An empty
            // cleanKey still matches through the text check.
            if (text.contains(cleanKey) || (!pKey.isEmpty() && spokenPinyin.contains(pKey))) {
                Log.i(TAG, "[比對成功] 匹配 最新上架 關鍵字: [" + cleanKey + "] 拼音: [" + pKey + "]");
                resultBundle.putString("openType", "playNewReleases");
                return resultBundle;
            }
        }

        // --- 比對 [上次進度] ---
        for (String key : resumeProgressKeys) {
            if (key == null) continue;
            String cleanKey = key.trim().toLowerCase().replaceAll("[\\p{Punct}\\p{P}&&[^_]]", "");
            String pKey = convertToPurePinyin(cleanKey).replaceAll("\\s+", "");
            if (text.contains(cleanKey) || (!pKey.isEmpty() && spokenPinyin.contains(pKey))) {
                Log.i(TAG, "[比對成功] 匹配 上次進度 關鍵字: [" + cleanKey + "] 拼音: [" + pKey + "]");
                // A resume match starts playback on the handler and returns null, so callers see
                // the same result as no match. A null return does not mean nothing happened.
                this.mHandler.post(playerManager::Play);
                return null;
            }
        }

        // --- 比對【通勤必聽】 ---
        for (String key : commuteListeningKeys) {
            if (key == null) continue;
            String cleanKey = key.trim().toLowerCase().replaceAll("[\\p{Punct}\\p{P}&&[^_]]", "");
            String pKey = convertToPurePinyin(cleanKey).replaceAll("\\s+", "");
            if (text.contains(cleanKey) || (!pKey.isEmpty() && spokenPinyin.contains(pKey))) {
                Log.i(TAG, "[比對成功] 匹配 通勤必聽 關鍵字: [" + cleanKey + "] 拼音: [" + pKey + "]");
                resultBundle.putString("openType", "commuteListening");
                return resultBundle;
            }
        }

        // --- 比對【睡前伴讀】 ---
        for (String key : bedtimeReadingKeys) {
            if (key == null) continue;
            String cleanKey = key.trim().toLowerCase().replaceAll("[\\p{Punct}\\p{P}&&[^_]]", "");
            String pKey = convertToPurePinyin(cleanKey).replaceAll("\\s+", "");
            if (text.contains(cleanKey) || (!pKey.isEmpty() && spokenPinyin.contains(pKey))) {
                Log.i(TAG, "[比對成功] 匹配 睡前伴讀 關鍵字: [" + cleanKey + "] 拼音: [" + pKey + "]");
                resultBundle.putString("openType", "bedtimeReading");
                return resultBundle;
            }
        }

        Log.w(TAG, "語音解包完畢，未能匹配到打平後的任何項目。");
        return null;
    }

    // 將二層狀結構 arrays.xml 解構打平成單一字串清單
    private List<String> flattenNestedArray(int arrayResId) {
        List<String> flattenedList = new ArrayList<>();
        TypedArray parentTypedArray = getResources().obtainTypedArray(arrayResId);

        try {
            for (int i = 0; i < parentTypedArray.length(); i++) {
                int childArrayId = parentTypedArray.getResourceId(i, 0);
                if (childArrayId != 0) {
                    String[] innerStrings = getResources().getStringArray(childArrayId);
                    for (String s : innerStrings) {
                        if (s != null) {
                            flattenedList.add(s);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "解開巢狀 XML 陣列發生異常: " + e.getMessage());
        } finally {
            parentTypedArray.recycle();
        }
        return flattenedList;
    }

    // 將語音文字/關鍵字庫 轉成拼音
    private String convertToPurePinyin(String text) {
        if (text == null || text.isEmpty()) return "";
        try {
            // 第一步：把漢字轉成帶聲調的拼音
            Transliterator hanToLatin = Transliterator.getInstance("Han-Latin");
            String latin = hanToLatin.transliterate(text);

            // 第二步：把帶聲調的符號 (ā, ē, ě, ì) 抽離轉成純 ASCII (a, e, e, i)
            Transliterator toAscii = Transliterator.getInstance("Latin-ASCII");
            String purePinyin = toAscii.transliterate(latin);

            return purePinyin.toLowerCase().trim();
        } catch (Exception e) {
            Log.e(TAG, "ICU 拼音轉譯發生非預期異常", e);
            return text.toLowerCase().trim();
        }
    }

    private void _serverAssignShelf(String assign_shelf_type, String bookId, boolean localLaunch) {
        // The footer position and the shelf index passed to changeShelf are kept equal in every
        // case (1, 4 or 6). Changing one without the other leaves the footer button out of step
        // with the shown shelf.
        switch (assign_shelf_type) {
            case "ASSIGN_SHELF_TYPE_RECOMMEND_PURCHASE":
                //打開推薦
                mFooterFragment.setCurrentPosition(1);
                mFooterFragment.refreshBtn(1);
                if (!localLaunch && PersonalLogic.getInstance().isLogin())
                    changeShelf(-1, 1, "0", "FFFFFF");
                else
                    changeShelf(-1, 1, null, null);
                break;
            case "ASSIGN_SHELF_TYPE_RECENT_PURCHASE":
                mFooterFragment.setCurrentPosition(1);
                mFooterFragment.refreshBtn(1);
                if (!localLaunch && PersonalLogic.getInstance().isLogin()) {
                    changeShelf(-1, 1, "0", "999999");
                    if (bookId != null && !bookId.isEmpty()) {
                        String owner = SystemManager.getInstance().getCurrentUser();
                        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(owner, bookId);
                        if (bookInfo != null) {
                            // The delay gives the shelf switched just above time to come up before
                            // the book info opens over it. The book is only opened if it is
                            // already known locally.
                            mHandler.postDelayed(() -> BookShelfLogic.getInstance().openBookInfo(bookId, this, BookLogic.BookSelfType.Buy, false, "", "", "", ""), 1500L);
                        }
                    }
                } else
                    changeShelf(-1, 1, null, null);
                break;
            case "ASSIGN_SHELF_TYPE_BOOKLIST":
                mFooterFragment.setCurrentPosition(1);
                mFooterFragment.refreshBtn(1);
                changeShelf(-1, 1, null, null);
                break;
            case "ASSIGN_SHELF_TYPE_AWARD":
                //打開分類書籍
                mFooterFragment.setCurrentPosition(4);
                mFooterFragment.refreshBtn(4);
                changeShelf(-1, 4, null, "1");
                break;
            case "ASSIGN_SHELF_TYPE_GOODBOOK":
                //打開分類書籍
                mFooterFragment.setCurrentPosition(4);
                mFooterFragment.refreshBtn(4);
                changeShelf(-1, 4, null, "2");
                break;
            case "ASSIGN_SHELF_TYPE_MISSION":
                //打開分類書籍
                mFooterFragment.setCurrentPosition(4);
                mFooterFragment.refreshBtn(4);
                changeShelf(-1, 4, null, "0");
                break;
            default:
                break;
        }
    }

    private void serverOpenSpecialEvent(String tag, final Bundle bundle) {
        clearForegroundViews();
        if (bundle != null) {
            LogUtil.i(TAG, tag + ", 有openSpecialEvent bundle");
            String blogId = bundle.getString("blogId");
            String blogUrl = bundle.getString("blogUrl");
            if (blogId != null && TextUtils.isDigitsOnly(blogId)) {
                openSpecialBlogReader(Integer.parseInt(blogId));
            } else if ((blogUrl != null) && !blogUrl.isEmpty()) {
                openSpecialBlogReader(0, blogUrl);
            }

        } else
            LogUtil.i(TAG, tag + ", 沒有openbook bundle");
    }

    public void serverOpenBlog(String tag, final Bundle bundle) {
        clearForegroundViews();
        if (bundle != null) {
            LogUtil.i(TAG, tag + ", 有openblog bundle");
            String blogId = bundle.getString("blogId");
            String blogUrl = bundle.getString("blogUrl");
            if (blogId != null && TextUtils.isDigitsOnly(blogId)) {
                openBlogReader(Integer.parseInt(blogId));
            } else if ((blogUrl != null) && !blogUrl.isEmpty()) {
                openBlogReader(0, blogUrl);
            }

        } else
            LogUtil.i(TAG, tag + ", 沒有openbook bundle");
    }

    private void serverOpenOmiaArticle(String tag, final Bundle bundle) {
        clearForegroundViews();
        if (bundle != null) {
            LogUtil.i(TAG, tag + ", 有openOmiaArticle bundle");
            String bundleBookId = bundle.getString("omiaBookId");
            String bundleArticleId = bundle.getString("omiaArticleId");
            if (bundleBookId != null && bundleArticleId != null && TextUtils.isDigitsOnly(bundleBookId) && TextUtils.isDigitsOnly(bundleArticleId)) {
                openOmiaArticleReader(bundleBookId, bundleArticleId);
            }

        } else
            LogUtil.i(TAG, tag + ", 沒有openOmiaArticle bundle");
    }

    public void serverOpenAudioBook(String tag, final Bundle bundle) {
        clearForegroundViews();
        if (bundle != null) {
            LogUtil.i(TAG, tag + ", 有audiobook bundle");
            String audioCategoryId = bundle.getString("categoryId", "");
            String audioBookId = bundle.getString("bookId", "");
            // 分類無效時，書籍 id 一併捨棄
            if (audioCategoryId == null || audioCategoryId.length() != 6) {
                audioCategoryId = "";
                audioBookId = "";
            }
            audioBookId = audioBookId != null && audioBookId.length() == 10 ? audioBookId : "";
            // If the footer or content fragment is not ready yet, the request is re-sent through
            // the handler after 500 ms with the cleaned ids, so it is retried once the UI exists.
            if (this.mFooterFragment != null && this.getCurrentContentFragment() != null) {
                _serverOpenAudioBook(audioCategoryId, audioBookId);
            } else {
                Bundle parm = new Bundle();
                parm.putString("categoryId", audioCategoryId);
                parm.putString("bookId", audioBookId);
                Message msg = new Message();
                msg.what = MSG_SERVER_AUDIO_BOOK;
                msg.arg1 = 6;
                msg.setData(parm);
                this.mHandler.sendMessageDelayed(msg, 500);
            }
        }
    }

    private void _serverOpenAudioBook(String audioCategoryId, String audioBookId) {
        String defaultPackage = BookShelfLogic.getInstance().getDefaultPackage().first;
        boolean exclusiveDataExit = BookShelfLogic.getInstance().checkAudioBookListHasBooksByCategory(SystemManager.getInstance().getCurrentUser(), defaultPackage, audioCategoryId);
        int position = mFooterFragment.getCurrentPosition();
        if (exclusiveDataExit) {
            // When the audio shelf (position 6) is already showing, the view model is updated in
            // place rather than rebuilding the shelf.
            if (position == 6) {
                audioViewModel.setAudioNavigationParams(audioCategoryId, audioBookId);
            } else {
                mFooterFragment.setCurrentPosition(6);
                mFooterFragment.refreshBtn(6);
                if (audioCategoryId != null && audioCategoryId.length() == 6) {
                    if (audioBookId != null && audioBookId.length() == 10) {
                        changeShelf(-1, 6, null, audioCategoryId, audioBookId);
                    } else {
                        changeShelf(-1, 6, null, audioCategoryId, null);
                    }
                } else {
                    changeShelf(-1, 6, null, null, null);
                }
            }
        } else if (position == 6) {
            if (audioCategoryId != null && audioCategoryId.length() == 6) {
                BusProvider.getInstance().post(new SelectedCategoryEvent(ShelfCategoryListFragment.CATEGORY_TYPE.AUDIO, audioCategoryId));
            }
        } else {
            mFooterFragment.setCurrentPosition(6);
            mFooterFragment.refreshBtn(6);
            if (audioCategoryId != null && audioCategoryId.length() == 6) {
                changeShelf(-1, 6, null, audioCategoryId);
            } else {
                changeShelf(-1, 6, null, null);
            }
        }
        // The audio list sync runs on every path, including when the category id is empty.
        SyncDataLogic.getInstance().getAudioBookListV5(audioCategoryId, "PKG_10001", false);
    }

    public void serverOpenBook(String tag, Bundle bundle) {
        clearForegroundViews();
        if (bundle != null) {
            LogUtil.i(TAG, tag + ", 有openbook bundle");
            String bookId = bundle.getString("bookId");
            String owner = SystemManager.getInstance().getCurrentUser();
            BookInfo bookInfo = null;
            if (bookId != null)
                bookInfo = BookLogic.getInstance().getBookInfo(owner, bookId);
            // An article open skips the book lookup. Otherwise the book must exist both in the DB
            // and as BookInfo; if not, the bundle is kept and the single book is fetched first.
            // The saved bundle and flag are what let the open resume after the fetch.
            if (bundle.getString("openType", "").equalsIgnoreCase("openarticle") || (BookDBManager.getInst().isBookIdExist(bookId) && bookInfo != null)) {
                _serverOpenBook(bundle);
            } else {
                isServerOpenBook = true;
                // The bundle is cloned so that later changes by the caller do not affect the open
                // that is still pending.
                ServerOpenBookBundle = (Bundle) bundle.clone();
                showLoadingView(true);
                List<String> ids = new ArrayList<String>();
                ids.add(bookId);
                SyncDataLogic.getInstance().getSingleBookV5("serverOpenBook", ids);
            }

        } else
            LogUtil.i(TAG, tag + ", 沒有openbook bundle");
    }

    protected void _serverOpenBook(Bundle bundle) {
        Handler handler = new Handler();
        // The open runs after a 250 ms delay. The pending-open state is cleared at the end of
        // every branch except the early return for an article that is not VIP-free, which leaves
        // the flag and bundle set.
        handler.postDelayed(() -> {
            String openType = bundle.getString("openType", "");
            if (openType.equals("openbook")) {
                String bookId = bundle.getString("bookId");
                boolean isTrial = bundle.getBoolean("isTrial");
                boolean isblog = bundle.getBoolean("blog", false);
                String chapter = bundle.getString("chapter");
                boolean openDirectly = bundle.getBoolean("openDirectly");
                LogUtil.i(TAG, "bookId to open : " + bookId + " | isTrial : " + isTrial + ", chapter=" + chapter + ", openDirectly=" + openDirectly);
                if (isblog) {
                    BookShelfLogic.getInstance().openBookInfo(bookId, this, BookLogic.BookSelfType.EDM, false, "", "", "", "blog");
                } else {
                    String owner = SystemManager.getInstance().getCurrentUser();
                    BookInfo bookInfo = BookLogic.getInstance().getBookInfo(owner, bookId);
                    if (openDirectly && bookInfo != null) {
                        BookLogic.BookSelfType openType1 = BookLogic.BookSelfType.Cloud;
                        BookLogic.getInstance().openBook(bookInfo.getBook_id(), openType1, this);
                    } else {
                        BookShelfLogic.getInstance().openBookRecordByFacebook(MainActivityV5.this, bookId, chapter, BookLogic.BookSelfType.EDM, false);
                    }
                }
            } else if (openType.equals("openinfo")) {
                String bookId = bundle.getString("bookId");
                String chapter = bundle.getString("chapter");
                BookShelfLogic.getInstance().openBookRecordByFacebook(MainActivityV5.this, bookId, chapter, BookLogic.BookSelfType.From_Facebook, Objects.equals(chapter, "-1"));
            } else if (openType.equals("openarticle")) {
                if (PersonalLogic.getInstance().hasDefaultPKG()) {
                    String owner = SystemManager.getInstance().getCurrentUser();
                    String articleId = bundle.getString("articleId");
                    if (CollectArticleLogic.getInstance().isArticleCollected(owner, articleId, 1)) {
                        // Playback is allowed only for a logged-in user who is not a trial user.
                        boolean isPlayTSArticle = PersonalLogic.getInstance().isLogin() ? !PersonalLogic.getInstance().isTrialUser() : false;
                        CollectArticleLogic.getInstance().openArticle(owner, articleId, 1, BookLogic.BookSelfType.From_Facebook, this, isPlayTSArticle);
                    } else {
                        boolean isFree = CollectArticleLogic.getInstance().isVIPFree(this, articleId);
                        if (!isFree)
                            return;
                        boolean existVipArticle = BookDBManager.getInst().isExistVIPArticleById(owner, articleId);
                        showArticleLoadingView(articleId, owner, bundle.getString("bookId"), existVipArticle, BookLogic.BookSelfType.From_Facebook);
                        if (!existVipArticle) {
                            SyncDataLogic.getInstance().syncSelectionSingleArticle(articleId);
                        } else {
                            CollectArticleLogic.getInstance().startCollectVIPArticle(owner, articleId, BookLogic.BookSelfType.From_Facebook);
                        }
                    }
                }
            }
            isServerOpenBook = false;
            ServerOpenBookBundle = null;
        }, 250);
    }

    private void findView() {
        laySwipe = findViewById(R.id.laySwipe);

        // The shorter screen side is used so that the pull distance does not change with
        // orientation: a quarter of it on tablets and a third on phones. For example, with a 1080
        // px short side a phone gets 360 px.
        int mScreenHeight = Math.min(SystemManager.getInstance().getScreenWidth(), SystemManager.getInstance().getScreenHeight());
        if (SystemManager.getInstance().isPad()) {
            swipeHeight = mScreenHeight / 4;
        } else {
            swipeHeight = mScreenHeight / 3;
        }
        categoryHeight = (int) getResources().getDimension(R.dimen.recycle_tab_height);
        headerHeight = SystemManager.getInstance().convertDpToPixel(45.0F);
        // The refresh indicator starts just below the header and the category tabs, and travels
        // swipeHeight further down from there.
        laySwipe.setProgressViewOffset(false, headerHeight + categoryHeight, headerHeight + categoryHeight + swipeHeight);

        header_list = (FrameLayout) this.findViewById(R.id.main_header_list_layout);
        mFooterListLayout = (FrameLayout) findViewById(R.id.main_footer_list_layout);
        mFilterLayoutPad = (FrameLayout) findViewById(R.id.main_filter_layout);

        mFooterListLayout.setOnTouchListener((v, event) -> {
            //當編輯模式不能攔截
            if (isEditModeOn()) {
                return false;
            } else {
                closeFilterView();
            }
            return true;
        });
        mFilterLayoutPad.setOnTouchListener((v, event) -> {
            closeFilterView();
            return true;
        });

        download_list = (FrameLayout) this.findViewById(R.id.main_download_list_layout);
        transparentBgView = (FrameLayout) this.findViewById(R.id.main_content_transparent_bg_view);
        // The transparent background acts as a tap-outside area: any touch on it closes every open
        // list and then hides the background itself.
        transparentBgView.setOnTouchListener((v, event) -> {
            //關閉所有展開的清單
            closeHeaderList(null);
            closeDownloadList();
            closeShelfCategoryList();
            closeTransparentBgView();
            return true;
        });
        mShelfCategoryListLayout = (FrameLayout) this.findViewById(R.id.shelf_category_list_layout);
        rotateLoading = (RotateLoading) findViewById(R.id.rotateloading);
    }

    private void clearAllFragments() {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();

        if (!fragments.isEmpty()) {
            FragmentTransaction transaction = fm.beginTransaction();
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    Log.d("MainActivity", "Removing fragment: " + fragment.getClass().getSimpleName());
                    transaction.remove(fragment);
                }
            }
            // 使用 commitNow 確保 Fragment 生命週期立即執行完成
            transaction.commitNowAllowingStateLoss();
        }
    }
}
