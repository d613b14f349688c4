package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.parser.data.EPubChapterItem;
import com.cyvoria.eReader.parser.data.EPubInfo;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;

public class BookLogic {

    public enum ReaderBuyOrTruckStatus {
        NONE, BUY, TRUCK
    }

    public enum BookSelfType {
        Recommend_Book, Recommend_Article, Cloud, Subscrption,
        Local_Read_Time, Local, Custom_Category, Personal_Knowledge,
        Push_Msg, Personal_Lover, Search, BookInfo_Catalog, Web_Article,
        Collect_Article, EDM, Import_Book, Reader, From_Facebook,
        From_Reader_Extension_Article, Buy, Download_History, Re_Collect_Article,
        Recommend_Theme,Book_Chapter,NONE
    }

    public enum BookErrorType {
        BookError, ChapterError,ImportBookError
    }

    private int deleteSuccess = 0;
    private int deleteFail = 0;

    public interface DeleteBookListener {
        void deleteSuccess(String bookId);
        void deleteFail(String bookId);
    }

    public interface BaseBookManagerListener {
        void process(int progress, int sum);
        void finish(boolean isOkay);
    }

    public interface BookNotifyTicketListener {
        void onReceivedTicket(long ticket);
    }

    Dialog ArticleFreeLimitAlertDialog = null;


    public void showArticleFreeLimit(final Activity activity, final String mPkgId) {
        // Locking together with the null check means only one limit dialog exists at a time. Every
        // way of closing it sets the field back to null, which allows the next call to show a new
        // one.
        synchronized (this) {
            if (ArticleFreeLimitAlertDialog == null) {
                final boolean isLogin = PersonalLogic.getInstance().isLogin();
                String articleFreedNum = UserPreferencesManager.getInstance().getArticleReadLimit() + "";
                // Every literal "%s" in the string resource is replaced with the limit number;
                // String.format is not used here.
                String articleFreedMsg = activity.getString(R.string.article_article_freed_read_limit_msg).replace("%s", articleFreedNum);
                ArticleFreeLimitAlertDialog = new CustomAlertDialogBuilder(activity,
                        R.style.ShelfBookInfoDialog,
                        articleFreedMsg,
                        "\u7a0d\u5f8c",
                        "\u78ba\u5b9a", new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                    @Override
                    public void onLeftBtnOnClick() {
                        SystemManager.getInstance().setUtmStr("");
                        ArticleFreeLimitAlertDialog = null;
                    }

                    @Override
                    public void onRightBtnOnClick() {
                        // isLogin is captured when the dialog is built, so logging in or out while
                        // it is open does not change what the button does.
                        if (isLogin) {

                            // A logged-in user with no network just closes the dialog. The
                            // free-article log is still saved below.
                            if (HBApplication.getInstance().isNetworkConnectivity()) {
                                SystemManager.getInstance().addToMonthPkgURI(activity, mPkgId);
                            }

                        } else {
                            SystemManager.getInstance().setUtmStr("");
                            Intent intent = new Intent();
                            if (SystemManager.getInstance().isPad()) {
                                intent.setClass(HBApplication.getAppContext(), WebLoginActivity.class);
                                activity.startActivity(intent);
                                // MainActivityV5 stays open behind the login screen. Any other
                                // activity is finished.
                                if (!(activity instanceof MainActivityV5)) {
                                    activity.finish();
                                }
                            } else {
                                intent.setClass(activity, WebLoginActivity.class);
                                activity.startActivity(intent);
                                if (!(activity instanceof MainActivityV5)) {
                                    activity.finish();
                                }
                            }
                        }
                        ArticleFreeLimitAlertDialog = null;
                        BookLogManager.getInstance().saveLogFreeArticle();
                    }
                });
                // Closing with back or an outside touch also clears the field, so the dialog can
                // be shown again later.
                ArticleFreeLimitAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        ArticleFreeLimitAlertDialog = null;
                    }
                });
                ArticleFreeLimitAlertDialog.setCancelable(true);
                ArticleFreeLimitAlertDialog.show();
            }
        }
    }

    public boolean BookFormatIsPDF(BookInfo bookInfo) {
        int bookType = bookInfo.getFormat();
        return bookType == 5 ||
                bookType == 3 ||
                bookType == 2;
    }

    /**
     * Multimedia books with an EPub format code are not treated as EPub.
     */
    public boolean BookFormatIsEPub(BookInfo bookInfo) {
        int bookType = bookInfo.getFormat();
        return (bookType == 0 ||
                bookType == 6 ||
                bookType == 7) && !bookInfo.isMultiMedia();
    }

    /**
     * Null or empty ids give false. Matching is exact and case-sensitive against the three listed
     * ids.
     */
    public static boolean isExtraCategoryId(String categoryId) {
        if (categoryId == null || categoryId.length() <= 0) {
            return false;
        }
        if (categoryId.equals("999999") || categoryId.equals("0BBBBB") || categoryId.equals("000000")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only "999999" matches. It is also one of the ids accepted by isExtraCategoryId.
     */
    public static boolean isRecentBuyCategoryId(String categoryId) {
        if (categoryId == null || categoryId.length() <= 0) {
            return false;
        }
        if (categoryId.equals("999999")) {
            return true;
        } else {
            return false;
        }
    }

    public int getFontSizeList(boolean isEPub) {
        if (isEPub) {
            return 11;
        } else {
            return 5;
        }
    }

    public boolean deleteBookMarkFileByPercent(String path, int percentToDelete, int maxPercent) {
        return false;

    }


    public void showExperienceLimitDlg(final Activity activity, String msg) {
        // The dialog is not cancelable, so only its two buttons can close it.
        final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
        dialogFragment.setCancelable(false);
        dialogFragment.setTitle(msg);

        dialogFragment.setLeftButton(activity.getResources().getString(R.string.experience_dialog_limit_quit),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogFragment.dismiss();
                    }
                });
        dialogFragment.setRightButton(activity.getResources().getString(R.string.experience_dialog_limit_login),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When offline, the button only closes the dialog and does not open the
                        // login screen.
                        if (SystemManager.checkNetWorkState(activity)) {
                            String sBranchId = UserPreferencesManager.getInstance().getExperienceBranchID();
                            String sRunId = UserPreferencesManager.getInstance().getExperienceRunID();
                            Intent intent = new Intent();
                            intent.setClass(activity, WebLoginActivity.class);
                            // The stored branch and run ids are passed as extras so the login
                            // screen receives them.
                            intent.putExtra("branchId", sBranchId);
                            intent.putExtra("runId", sRunId);
                            activity.startActivity(intent);
                        }
                        dialogFragment.dismiss();
                    }
                });
        // An activity that is not a FragmentActivity gets no dialog; only a warning is logged.
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            dialogFragment.show(fragmentManager, "KollectDialogFragment");
        } else {
            LogUtil.w("BookLogic", "activity is not FragmentActivity");
        }
    }

    /**
     * Returns null for a null or empty id, and whenever any of the three tables has no rows for
     * this user and book.
     */
    public EPubInfo getEPubInfo(String accountId, String bookId) {
        if (accountId == null || bookId == null
                || accountId.length() == 0 || bookId.length() == 0) {
            return null;
        }

        String sWhere = "userId = ? AND bookId = ?";
        String[] args = {accountId, bookId};
        Cursor cursor_EPubInfo = HBApplication.getAppContext().getContentResolver().query(BookDBProvider.URI_EPubInfo, null, sWhere, args, null);

        // An empty info table makes the whole result null.
        if (cursor_EPubInfo == null || cursor_EPubInfo.getCount() == 0 || !cursor_EPubInfo.moveToFirst()) {
            return null;
        }

        EPubInfo epubInfo = new EPubInfo();
        epubInfo.creator = cursor_EPubInfo.getString(cursor_EPubInfo.getColumnIndexOrThrow("creator"));
        epubInfo.title = cursor_EPubInfo.getString(cursor_EPubInfo.getColumnIndexOrThrow("title"));
        epubInfo.date = cursor_EPubInfo.getString(cursor_EPubInfo.getColumnIndexOrThrow("date"));
        epubInfo.cover = cursor_EPubInfo.getString(cursor_EPubInfo.getColumnIndexOrThrow("cover"));
        epubInfo.language = cursor_EPubInfo.getString(cursor_EPubInfo.getColumnIndexOrThrow("language"));
        epubInfo.orientation = cursor_EPubInfo.getString(cursor_EPubInfo.getColumnIndexOrThrow("orientation"));
        epubInfo.version = cursor_EPubInfo.getString(cursor_EPubInfo.getColumnIndexOrThrow("version"));
        epubInfo.direction = cursor_EPubInfo.getString(cursor_EPubInfo.getColumnIndexOrThrow("direction"));
        // isFX is written as the string "1" or "0" and read back as an int, so only 1 means true.
        epubInfo.isFX = (cursor_EPubInfo.getInt(cursor_EPubInfo.getColumnIndexOrThrow("isFX")) == 1);
        epubInfo.pathContents = cursor_EPubInfo.getString(cursor_EPubInfo.getColumnIndexOrThrow("pathContents"));

        cursor_EPubInfo.close();

        // Sorting by "sort" ascending rebuilds chapters in the order insertEPubInfo wrote them,
        // because "sort" was their list index.
        Cursor cursor_EPubChapter = HBApplication.getAppContext().getContentResolver().query(BookDBProvider.URI_EPubChapterList, null, sWhere, args, "sort ASC");
        // If there are no chapter rows the result is null, even when the info row exists.
        if (cursor_EPubChapter == null || cursor_EPubChapter.getCount() == 0) {
            return null;
        }

        while (cursor_EPubChapter.moveToNext()) {
            EPubChapterItem item = new EPubChapterItem();
            item.id = cursor_EPubChapter.getString(cursor_EPubChapter.getColumnIndexOrThrow("id"));
            item.chapterTitle = cursor_EPubChapter.getString(cursor_EPubChapter.getColumnIndexOrThrow("chapterTitle"));
            item.filePath = cursor_EPubChapter.getString(cursor_EPubChapter.getColumnIndexOrThrow("filePath"));
            item.filePathTag = cursor_EPubChapter.getString(cursor_EPubChapter.getColumnIndexOrThrow("filePathTag"));
            String showInCatalogStr = cursor_EPubChapter.getString(cursor_EPubChapter.getColumnIndexOrThrow("showInCatalog"));
            // insertEPubInfo stores this flag as the string "1" or "0". Any value other than "1"
            // reads back as false.
            if (showInCatalogStr.equals("1")) {
                item.showInCatalog = true;
            } else {
                item.showInCatalog = false;
            }

            epubInfo.chapterList.add(item);
        }
        cursor_EPubChapter.close();

        Cursor cursor_EPubPage = HBApplication.getAppContext().getContentResolver()
                .query(BookDBProvider.URI_EPubPageList, null, sWhere, args, "sort ASC");
        // If there are no page rows the result is null as well. A non-null result therefore has at
        // least one chapter and one page.
        if (cursor_EPubPage == null || cursor_EPubPage.getCount() == 0) {
            return null;
        }

        while (cursor_EPubPage.moveToNext()) {
            String filePath = cursor_EPubPage.getString(cursor_EPubPage.getColumnIndexOrThrow("filePath"));
            epubInfo.pageList.add(filePath);
        }
        cursor_EPubPage.close();

        return epubInfo;
    }

    public void deleteEPubInfo(String accountId, String bookId) {
        if (accountId == null || bookId == null
                || accountId.length() == 0 || bookId.length() == 0) {
            return;
        }

        final String sWhere = "userId = ? AND bookId = ?";
        String[] args = {accountId, bookId};

        // All three tables use the same user and book filter, so the info row, chapter rows and
        // page rows for one book are removed together.
        HBApplication.getAppContext().getContentResolver().delete(BookDBProvider.URI_EPubInfo, sWhere, args);
        HBApplication.getAppContext().getContentResolver().delete(BookDBProvider.URI_EPubChapterList, sWhere, args);
        HBApplication.getAppContext().getContentResolver().delete(BookDBProvider.URI_EPubPageList, sWhere, args);
    }

    public void insertEPubInfo(String accountId, String bookId, EPubInfo epubInfo) {
        if (accountId == null || bookId == null
                || accountId.length() == 0 || bookId.length() == 0
                || epubInfo == null) {
            return;
        }

        // Rows are only added here. Existing rows for the same user and book are not removed
        // first.
        ContentValues cv = new ContentValues();
        cv.put("userId", accountId);
        cv.put("bookId", bookId);
        cv.put("creator", epubInfo.creator);
        cv.put("title", epubInfo.title);
        cv.put("date", epubInfo.date);
        cv.put("cover", epubInfo.cover);
        cv.put("language", epubInfo.language);
        cv.put("orientation", epubInfo.orientation);
        cv.put("version", epubInfo.version);
        cv.put("direction", epubInfo.direction);
        String isFXStr = (epubInfo.isFX) ? "1" : "0";
        cv.put("isFX", isFXStr);
        cv.put("pathContents", epubInfo.pathContents);
        HBApplication.getAppContext().getContentResolver().insert(BookDBProvider.URI_EPubInfo, cv);

        // The array has exactly one slot per chapter. "sort" serves both as the array index and as
        // the stored order column, so the list order is kept in the table.
        ContentValues[] cvArray_EPubChapterList = new ContentValues[epubInfo.chapterList.size()];
        int sort = 0;

        for (EPubChapterItem chapterItem : epubInfo.chapterList) {
            ContentValues cvChapter = new ContentValues();
            cvChapter.put("userId", accountId);
            cvChapter.put("bookId", bookId);
            cvChapter.put("sort", sort);
            cvChapter.put("id", chapterItem.id);
            cvChapter.put("chapterTitle", chapterItem.chapterTitle);
            cvChapter.put("filePath", chapterItem.filePath);
            cvChapter.put("filePathTag", chapterItem.filePathTag);

            String showInCatalogStr = "0";
            if (chapterItem.showInCatalog) {
                showInCatalogStr = "1";
            }
            cvChapter.put("showInCatalog", showInCatalogStr);
            cvChapter.put("catalogOrder", chapterItem.catalogOrder);

            cvArray_EPubChapterList[sort] = cvChapter;
            sort++;
        }
        HBApplication.getAppContext().getContentResolver().bulkInsert(BookDBProvider.URI_EPubChapterList, cvArray_EPubChapterList);

        // Page order is numbered on its own scale, starting again from 0.
        sort = 0;
        ContentValues[] cvArray_EPubPageList = new ContentValues[epubInfo.pageList.size()];

        for (String filePath : epubInfo.pageList) {
            ContentValues cvPage = new ContentValues();
            cvPage.put("userId", accountId);
            cvPage.put("bookId", bookId);
            cvPage.put("sort", sort);
            cvPage.put("filePath", filePath);

            cvArray_EPubPageList[sort] = cvPage;
            sort++;
        }

        HBApplication.getAppContext().getContentResolver().bulkInsert(BookDBProvider.URI_EPubPageList, cvArray_EPubPageList);
    }

    /**
     * @return bool: need check success
     * */
    public boolean checkWorldBookDayForLBSInMission(final Activity activity, final FragmentManager fragmentManager) {
        String dateVersion = UserPreferencesManager.getInstance().getNotificationDiaVersion();
        String startTime = UserPreferencesManager.getInstance().getNotificationDiaStartTime();
        String endTime = UserPreferencesManager.getInstance().getNotificationDiaEndTime();
        String missionClick = UserPreferencesManager.getInstance().getNotificationDiaMissionClick();

        // A dateVersion of "00", or any missing field, turns the check off without reading the
        // clock.
        if (dateVersion == null || dateVersion.length() <= 0 || dateVersion.equalsIgnoreCase("00") ||
                startTime == null || startTime.length() <= 0 ||
                endTime == null || endTime.length() <= 0) {
            return false;
        }

        // The current time is in milliseconds, but the stored start and end times are in seconds,
        // so they are multiplied by 1000 before comparing. For example, "1700000000" becomes
        // 1700000000000.
        long updateTimeSec = System.currentTimeMillis();
        // Long.parseLong throws NumberFormatException if a stored time is not a plain decimal
        // number.
        long startTimeSec = Long.parseLong(startTime) * 1000;
        long endTimeSec = Long.parseLong(endTime) * 1000;

        // The window is exclusive: a current time exactly equal to the start or the end counts as
        // outside, and the method returns false.
        if (startTimeSec < updateTimeSec && endTimeSec > updateTimeSec) {
            // The dialog is shown only when missionClick is "1" (any case). The method still
            // returns true for any time inside the window, even if no dialog is shown.
            if (!missionClick.equalsIgnoreCase("0") && missionClick.equalsIgnoreCase("1")) {
                final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
                dialogFragment.setTitle(activity.getString(R.string.world_book_day_lbs_mission_notify_dlg_msg));
                dialogFragment.setLeftButton(activity.getString(R.string.world_book_day_lbs_mission_notify_dlg_lbtn), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogFragment.dismiss();
                        // The toast appears only when the host is MainActivityV5. Elsewhere the
                        // left button just closes the dialog.
                        if (activity instanceof  MainActivityV5) {
                            ((MainActivityV5) activity).showToast(activity.getString(R.string.experience_toast_no_favorite));
                        }
                    }
                });
                dialogFragment.setRightButton(activity.getString(R.string.world_book_day_lbs_mission_notify_dlg_rbtn), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogFragment.dismiss();
                        Intent intent = new Intent();
                        intent.setClass(activity, WebLoginActivity.class);
                        activity.startActivity(intent);
                    }
                });
                // The caller supplies the FragmentManager here, unlike showExperienceLimitDlg,
                // which takes it from the activity.
                dialogFragment.show(fragmentManager, "KollectDialogFragment");
            }
            return true;
        }
        return false;
    }

    public boolean isStreaming(int downloadStatus,int streamingStatus){
        // Download statuses 1, 2 and 3 never count as streaming, whatever streamingStatus holds.
        if(downloadStatus == 3 ||
                downloadStatus == 1 ||
                downloadStatus == 2){
            return false;
        }

        // A value of -1 has every bit set, so it would pass the mask test below. It is rejected
        // here along with 0.
        if(streamingStatus == 0 || streamingStatus == -1){
            return false;
        }
        // streaming only when bit 2 of the status is set
        if(  (streamingStatus & 2) !=  2){
            return false;
        }

        return true;
    }
}
