package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import androidx.loader.content.CursorLoader;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.data.OpenBookParams;
import com.cyvoria.eReader.db.book.data.BookDownloaded;
import com.cyvoria.eReader.db.book.data.CollectArticle;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BookLogic
{
    public interface DeleteBookListener
    {
        void deleteFail(String bookID);

        void deleteSuccess(String bookID);
    }

    public enum BookErrorType
    {
        BookError,
        ChapterError,
        ImportBookError
    }

    public void showBookTimeOffIsDelNoteDlg(Context ctx, final OpenBookParams openBookParams)
    {
        // Without a bookmark id there is nothing to delete, so no dialog is shown.
        if (null == openBookParams || null == openBookParams.bookMark_id)
        {
            return;
        }

        final String msg = "很抱歉~ 此書籍已下架!\n是否刪除此筆資料？";
        final Dialog alertDlg = new CustomAlertDialogBuilder(ctx, R.style.ShelfBookInfoDialog, msg, "取消", "刪除", new CustomAlertDialogBuilder.CustomAlertDialogListener()
        {
            public void onLeftBtnOnClick()
            {

            }

            public void onRightBtnOnClick()
            {
                BookLogic.this.deleteCurrentUserBookmarkById(openBookParams.bookMark_id);
            }
        });
        alertDlg.setCancelable(true);
        alertDlg.show();
    }

    private void deleteBookWithLoading(BookInfo bookInfo, Context ctx, boolean deleteNotes)
    {
        List<String> bookIDList = new ArrayList<String>();
        bookIDList.add(bookInfo.getBook_id());
        int deleteTotalCount = bookIDList.size();
        final ProgressDialog mLoadingDialog = new ProgressDialog(ctx);
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setMessage("檔案刪除中,請稍候");
        mLoadingDialog.show();
        deleteSuccess = 0;
        deleteFail = 0;
        // Notes are removed from the database before the book files are moved, so they are gone
        // even when the move later reports deleteFail.
        if (deleteNotes)
        {
            BookDBManager.getInst().deleteBookMark(bookInfo.getUserId(), bookInfo.getBook_id());
            BookDBManager.getInst().deleteBookMemo(bookInfo.getUserId(), bookInfo.getBook_id());
            BookDBManager.getInst().deleteBookPaint(bookInfo.getUserId(), bookInfo.getBook_id());
            BookDBManager.getInst().deleteBookDrawLine(bookInfo.getUserId(), bookInfo.getBook_id());
            BookDBManager.getInst().deleteBookCut(bookInfo.getUserId(), bookInfo.getBook_id());
        }

        // The listener reuses the shared deleteSuccess/deleteFail fields, which were reset just
        // above; a second concurrent call on this instance would reset them mid-flight. The dialog
        // closes once successes plus failures reach the list size, here always 1.
        getInstance().moveBookList(bookIDList, new DeleteBookListener()
        {
            @Override
            public void deleteSuccess(String bookID)
            {
                deleteSuccess++;
                if (deleteSuccess + deleteFail >= deleteTotalCount && mLoadingDialog.isShowing())
                {
                    mLoadingDialog.dismiss();
                }
            }

            @Override
            public void deleteFail(String bookID)
            {
                deleteFail++;
                if (deleteSuccess + deleteFail >= deleteTotalCount && mLoadingDialog.isShowing())
                {
                    mLoadingDialog.dismiss();
                }
            }
        });
    }

    public Bitmap getBookPaintBitmap(String bookId, int page, String paintFileName, int offset)
    {
        Bitmap finalBitmap = null;
        // Page files are named zero-based and padded to three digits, so page 1 maps to "000" and
        // page 12 to "011"; pages above 1000 get four digits.
        String pageFileName = String.format("%1$03d", page - 1);

        boolean trialUser = PersonalLogic.getInstance().isTrialUser();
        String bookPagePath = getInstance().getBookExtractDirPath(bookId, trialUser) + "/" + pageFileName;
        String paintPath = PersonalLogic.getInstance().getPersonalBookPaintDir() + paintFileName;

        try
        {
            //get book page image bitmap
            Bitmap bookBitmap = BitmapUtil.decodeFile(bookPagePath);
            int bookWidth = bookBitmap.getWidth();
            int bookHeight = bookBitmap.getHeight();

            // The result has the size of the book page; the paint layer is stretched onto the same
            // bounds whatever its own size. RGB_565 drops alpha, so the merged image is opaque.
            finalBitmap = Bitmap.createBitmap(bookWidth, bookHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(finalBitmap);
            Drawable bookDrawable = new BitmapDrawable(bookBitmap);
            bookDrawable.setBounds(0, 0, bookWidth, bookHeight);
            bookDrawable.draw(canvas);

            // The page bitmap is recycled as soon as it is drawn so only the canvas copy keeps its
            // pixels.
            bookBitmap.recycle();

            Bitmap paintBitmap = BitmapUtil.decodeFile(paintPath);
            Drawable paintDrawable = new BitmapDrawable(paintBitmap);
            paintDrawable.setBounds(0, 0, bookWidth, bookHeight);
            paintDrawable.draw(canvas);

            paintBitmap.recycle();
            return finalBitmap;

        } catch (Exception e)
        {
            e.printStackTrace();
            return finalBitmap;
        }
    }

    public int setReaderScaleRatioLock(String bookId, String userId, float scaleRatio, float minX, float minY)
    {
        return BookDBManager.getInst().setReaderScaleRatioLock(bookId, userId, scaleRatio, minX, minY);
    }

    public int closeReaderScaleRatioLock(String bookId, String userId)
    {
        return BookDBManager.getInst().closeReaderScaleRatioLock(bookId, userId);
    }

    public CursorLoader getMonitorReaderScaleRatioLock(Context context, String Id, String bookId)
    {
        // The provider URI selects the query itself; only the two positional arguments, Id then
        // bookId, are passed.
        String selection = null;
        String[] selectionArgs = new String[]{Id, bookId};
        CursorLoader cursorLoader = new CursorLoader(context, BookMutliCmdProvider.URI_GetReaderScaleRatio, null, selection, selectionArgs, null);
        // Reloads triggered by content changes are throttled to at most one per second.
        cursorLoader.setUpdateThrottle(1000L);
        return cursorLoader;
    }

    public String getChapterIdByPage(String bookId, int pageNo)
    {
        String where = "bookId = ?  AND pageNo = ? ";
        String[] selectionArgs = new String[]{bookId, String.valueOf(pageNo)};
        Cursor c = HBApplication.getAppContext().getContentResolver().query(BookDBProvider.URI_ItemDetail, null, where, selectionArgs, null);

        // Returns an empty string, not null, when no row matches the book and page.
        String chapterId = "";
        if (c != null)
        {
            if (c.moveToFirst())
            {
                chapterId = c.getString(c.getColumnIndexOrThrow("chapterId"));
            }
            c.close();
        }

        return chapterId;
    }

    public String getChapterByPage(String bookId, int page, StringBuilder pageName)
    {
        Cursor cursor = HBApplication.getAppContext().getContentResolver().query(BookMutliCmdProvider.URI_GetChapterNameByPage, null, null, new String[]{bookId, String.valueOf(page)}, null);

        // When no chapter row is found, the page name falls back to the page number as text and
        // the chapter is an empty string.
        String pageNameStr = String.valueOf(page);
        String chapter = "";
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                pageNameStr = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
            }
            cursor.close();
        }

        // pageName is an optional out-parameter; the name is appended, so a non-empty builder
        // keeps its earlier contents.
        if (pageName != null)
        {
            pageName.append(pageNameStr);
        }
        return chapter;
    }

    private int deleteSuccess;
    private int deleteFail;

    private boolean useOldLogin = false;

    public void closeHardwareAcceleration(View mView)
    {
        if (mView == null)
        {
            return;
        }
        try
        {
            // Called through reflection so a view class lacking setLayerType is simply skipped
            // instead of failing.
            Method method = mView.getClass().getMethod("setLayerType", int.class, Paint.class);
            method.invoke(mView, View.LAYER_TYPE_SOFTWARE, null);
        } catch (NoSuchMethodException e)
        {
            // setLayerType not available on this view
        } catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
        } catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
    }


    public String getBookPageInChapter(String bookID, int chapterIndex)
    {
        return BookDBManager.getInst().getBookPageInChapter(bookID, chapterIndex);
    }

    public List<BookDownloaded> getBookDownloadedByBookId(String account, String bookId)
    {
        Cursor cursor = BookDBManager.getInst().getBookDownloaded(account, bookId);
        List<BookDownloaded> bookDownloadedList = new ArrayList<BookDownloaded>();
        // A null cursor yields an empty list rather than null.
        if (null == cursor)
            return bookDownloadedList;

        if (cursor.moveToFirst())
        {
            do
            {
                BookDownloaded bookDownloaded = new BookDownloaded(account, cursor.getString(cursor.getColumnIndexOrThrow("bookId")));
                // These two flags use equals on the column value, so a null column throws here,
                // unlike the "1".equals(...) flags further down which treat null as false.
                bookDownloaded.available = cursor.getString(cursor.getColumnIndexOrThrow("available")).equals("1");
                bookDownloaded.bookIsTrial = cursor.getString(cursor.getColumnIndexOrThrow("bookIsTrial")).equals("1");
                bookDownloaded.categoryId = cursor.getString(cursor.getColumnIndexOrThrow("categoryId"));
                try
                {
                    bookDownloaded.chapter = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("chapter")));
                } catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
                bookDownloaded.customCategoryId = cursor.getString(cursor.getColumnIndexOrThrow("customCategoryId"));
                try
                {
                    bookDownloaded.downloadProgress = Float.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("downloadProgress")));
                } catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
                try
                {
                    bookDownloaded.downloadState = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("downloadState")));
                } catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
                bookDownloaded.downloadTime = cursor.getString(cursor.getColumnIndexOrThrow("downloadTime"));
                try
                {
                    bookDownloaded.downloadType = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("downloadType")));
                } catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
                bookDownloaded.encryption = cursor.getString(cursor.getColumnIndexOrThrow("encryption"));
                bookDownloaded.encryptionVersion = cursor.getString(cursor.getColumnIndexOrThrow("encryptionVersion"));
                bookDownloaded.fileSize = cursor.getString(cursor.getColumnIndexOrThrow("fileSize"));
                try
                {
                    bookDownloaded.format = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("format")));
                } catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
                bookDownloaded.isBookReady = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isBookReady")));
                bookDownloaded.isDownloaded = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isDownloaded")));
                bookDownloaded.isWarning = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isWarning")));
                bookDownloaded.lastModifiedTime = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
                bookDownloaded.lastReadTime = cursor.getString(cursor.getColumnIndexOrThrow("lastReadTime"));
                bookDownloaded.monthActivity = cursor.getString(cursor.getColumnIndexOrThrow("monthActivity"));
                bookDownloaded.offsetX = cursor.getFloat(cursor.getColumnIndexOrThrow("offsetX"));
                bookDownloaded.offsetY = cursor.getFloat(cursor.getColumnIndexOrThrow("offsetY"));
                bookDownloaded.orderType = cursor.getInt(cursor.getColumnIndexOrThrow("orderType"));
                bookDownloaded.pageNo = cursor.getInt(cursor.getColumnIndexOrThrow("pageNo"));
                bookDownloaded.rate = cursor.getDouble(cursor.getColumnIndexOrThrow("rate"));
                bookDownloaded.scaleRatio = cursor.getFloat(cursor.getColumnIndexOrThrow("scaleRatio"));
                bookDownloaded.totalReadTime = cursor.getInt(cursor.getColumnIndexOrThrow("totalReadTime"));
                bookDownloaded.scaleRatioLock = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("scaleRatioLock")));

                bookDownloadedList.add(bookDownloaded);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return bookDownloadedList;
    }

    /**
     * Synchronized on this instance, together with openBookNotFoundDialog, so the two error
     * dialogs are built one at a time.
     */
    public synchronized void openBookErrorDialog(final Activity activity, final String accountId, final String bookId, final String chapterId, final int pageNo, BookErrorType type)
    {
        String openBookErrorStr = "";

        if (BookErrorType.ChapterError == type)
        {
            openBookErrorStr = activity.getString(R.string.reader_trailbook_fail);
        } else if (BookErrorType.BookError == type)
        {
            openBookErrorStr = "書籍格式有誤, 請刪除後重新下載!";
        } else if (BookErrorType.ImportBookError == type)
        {
            openBookErrorStr = "書籍格式有誤, 請重新匯入!";
        }

        try
        {
            // The error text is reported to the server before the alert prefix is added, so the
            // server gets the bare message.
            SyncDataLogic.getInstance().syncSendErrorBackToServer(accountId, bookId, chapterId, pageNo, openBookErrorStr);

            openBookErrorStr = activity.getString(R.string.kbook_alert) + "\n\n" + openBookErrorStr;

            CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(activity,
                    R.style.ShelfBookInfoDialog, openBookErrorStr, "取消", "刪除", new CustomAlertDialogBuilder.CustomAlertDialogListener()
            {
                public void onLeftBtnOnClick()
                {
                    activity.finish();
                }

                public void onRightBtnOnClick()
                {
                    // Uses the current signed-in user rather than the accountId passed in.
                    String mAccount = SystemManager.getInstance().getCurrentUser();
                    DownloadLogic.getInstance().cancelDownload(mAccount, bookId);
                    activity.finish();
                }
            });
            // Not cancelable: the user must pick a button, and both buttons finish the activity.
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public void openBookNotFoundDialog(final Activity activity, final String accountId, final String bookId, final String chapterId, final boolean isImport, final boolean isCollected)
    {

        synchronized (BookLogic.this)
        {
            try
            {
                String openBookErrorStr = activity.getString(R.string.kbook_alert) + "\n\n"
                        + activity.getString(R.string.reader_book_not_found_msg);

                String leftStr = "取消";
                // Imported and collected books get no left button, since the left label is empty,
                // and their own message; import takes priority when both flags are set.
                if (isImport || isCollected)
                {
                    leftStr = "";
                    if (isImport)
                    {
                        openBookErrorStr = activity.getString(R.string.kbook_alert) + "\n\n"
                                + activity.getString(R.string.reader_book_import_not_found_msg);
                    } else if (isCollected)
                    {
                        openBookErrorStr = activity.getString(R.string.kbook_alert) + "\n\n"
                                + activity.getString(R.string.reader_book_collected_not_found_msg);
                    }
                }

                CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(activity,
                        R.style.ShelfBookInfoDialog, openBookErrorStr, leftStr, "確認", new CustomAlertDialogBuilder.CustomAlertDialogListener()
                {
                    public void onLeftBtnOnClick()
                    {
                        activity.finish();
                    }

                    public void onRightBtnOnClick()
                    {
                        String mAccount = SystemManager.getInstance().getCurrentUser();
                        // Collected items are removed from the collection; all other books have
                        // their download cancelled.
                        if (isCollected)
                        {
                            // 若是已收藏项目，找到后删收藏，
                            CollectArticle art = CollectArticleLogic.getInstance().getArticleByBookId(mAccount, bookId, chapterId);
                            if (art != null)
                            {
                                CollectArticleLogic.getInstance().removeCollerctArticle(mAccount, art.articleId, art.type, null, null);
                            }
                        } else
                        {
                            DownloadLogic.getInstance().cancelDownload(mAccount, bookId);
                        }

                        // Only ordinary books are downloaded again after the cancel; imported
                        // books are cancelled without restarting.
                        if (!isImport && !isCollected)
                        {
                            DownloadLogic.getInstance().startDownload(mAccount, bookId);
                        }
                        activity.finish();
                    }
                });
                dialog.setCancelable(false);
                dialog.show();

            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void setOldLogin(boolean has)
    {
        useOldLogin = has;
    }

    public boolean getOldLogin()
    {
        return useOldLogin;
    }

    public boolean isGeneralBook(String userID, String bookID)
    {
        return BookDBManager.getInst().isGeneralBook(userID, bookID);
    }

    public boolean isAvailablePKG(String account, String bookId)
    {
        return BookDBManager.getInst().isAvailablePKG(account, bookId);
    }

    public boolean getBookIsRent(String account, String bookId)
    {
        return BookDBManager.getInst().getBookIsRent(account, bookId);
    }

    public boolean isBookDownloadedStreaming(String account, String bookId)
    {
        return BookDBManager.getInst().isBookDownloadedStreaming(account, bookId);
    }

    public UserPreferencesManager.DownloadFormat getBookDownloadFormat(String account)
    {
        return UserPreferencesManager.getInstance().getDownloadFormat(account);
    }

    /**
     * 获取指定多格式书籍中，已下载好的格式书籍数量
     */
    public int getMultipleFormatBookDownloadCount(String account, String bookId)
    {
        if (bookId == null || "".equals(bookId))
            return -1;

        Cursor cursor = BookDBManager.getInst().getMultipleFormatBookList(account, bookId);

        int count = 0;
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    try
                    {

                        int downloadDone = cursor.getColumnIndex("isDownloaded");
                        // Rows without the column or with a null value add nothing; with two
                        // formats stored as 1 and 0 the count is 1.
                        if (downloadDone > -1 && !cursor.isNull(downloadDone))
                        {
                            count += cursor.getInt(downloadDone);
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return count;
    }
}
