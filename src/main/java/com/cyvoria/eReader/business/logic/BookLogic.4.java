package com.cyvoria.eReader.business.logic;

import android.database.Cursor;
import android.util.Log;

import com.cyvoria.eReader.book.data.Bookmark;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.data.BookMark;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.db.book.data.BookPaint;
import com.cyvoria.eReader.db.book.data.SyncDeleteNote;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookLogic {

    /**
     * Builds a single draw line for the current user from the last complete four-field group in
     * content. A null content throws when split.
     */
    public BookDrawLine parseHightLightContent(String bookId, String content) {
        BookDrawLine line = new BookDrawLine(
                SystemManager.getInstance().getCurrentUser(),
                bookId);
        String[] spilted = content.split(";;");
        // Fields are separated by ";;" and grouped in fours: start offset, end offset, text,
        // color. A trailing group with fewer than four fields is ignored; for example, 9 fields
        // give 9/4 = 2 full groups.
        int tempSize = spilted.length / 4;
        Log.d("", " parseHightLightContent " + tempSize + ",spilted.length:" + spilted.length);
        if(tempSize > 0){//has highlight info
            // Only the last complete group is used. With 2 groups, tempSize becomes 1, so fields 4
            // through 7 are read.
            tempSize = tempSize - 1;
            if(spilted[tempSize*4+0] != null){
                try {
                    line.setStartOffset(Integer.parseInt(spilted[tempSize*4+0]));
                } catch (NumberFormatException e) {
                    // A start offset that is not a number becomes 0 rather than failing the whole
                    // parse.
                    line.setStartOffset(0);
                }
            }
            // An empty end field, or one holding the literal "undifined", leaves the end offset at
            // its default. A value that is present but not numeric becomes 0.
            if(spilted[tempSize*4+1] != null && !spilted[tempSize*4+1].equals("") && !spilted[tempSize*4+1].equals("undifined")){
                try {
                    line.setEndOffset(Integer.parseInt(spilted[tempSize*4+1]));
                } catch (NumberFormatException e) {
                    line.setEndOffset(0);
                }
            }
            if(spilted[tempSize*4+2] != null && !spilted[tempSize*4+2].equals("")){
                line.setContent(spilted[tempSize*4+2]);
            }
            if(spilted[tempSize*4+3] != null && !spilted[tempSize*4+3].equals("")){
                line.setColor(spilted[tempSize*4+3]);
            }
        }else{
            // With fewer than four fields the line carries only the user and book id, and no
            // offsets, text or color are set.
            return line;
        }

        return line;
    }

    /**
     * Builds one draw line per complete four-field group, in input order. Returns null, not an
     * empty list, when there are four fields or fewer, so callers must check for null. A single
     * group therefore gives no result here.
     */
    public List<BookDrawLine> parseOverLapContent(String bookId, String content) {
        List<BookDrawLine> lines = new ArrayList<BookDrawLine>();
        String[] spilted = content.split(";;");
        int tempSize = spilted.length / 4;

        if(spilted.length <= 4){
            return null;
        }

        // Iterates over complete groups only, so trailing fields past the last multiple of four
        // are dropped.
        for(int i=0; i<=tempSize-1; i=i+1){

            BookDrawLine line = new BookDrawLine(
                    SystemManager.getInstance().getCurrentUser(),
                    bookId);

            if(spilted[i*4+0] != null){
                try {
                    line.setStartOffset(Integer.parseInt(spilted[i*4+0]));
                } catch (NumberFormatException e) {
                    line.setStartOffset(0);
                }
            }
            if(spilted[i*4+1] != null && !spilted[i*4+1].equals("") && !spilted[i*4+1].equals("undifined")){
                try {
                    line.setEndOffset(Integer.parseInt(spilted[i*4+1]));
                } catch (NumberFormatException e) {
                    line.setEndOffset(0);
                }
            }
            if(spilted[i*4+2] != null && !spilted[i*4+2].equals("")){
                line.setContent(spilted[i*4+2]);
            }
            if(spilted[i*4+3] != null && !spilted[i*4+3].equals("")){
                line.setColor(spilted[i*4+3]);
            }
            lines.add(line);

        }
        return lines;
    }

    /**
     * The returned cursor is open, and the caller must close it.
     */
    public Cursor getBookDrawLineByPage(String bookId, String page){
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookDrawLineByPage(userId, bookId, page);

        return cursor;
    }


    public Cursor getBookDrawLineByChapter(String bookId, String chapter){
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookDrawLineByChapter(userId, bookId, chapter);

        return cursor;
    }

    public Cursor getBookDrawLine(String bookId){
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookDrawLine(userId, bookId);

        return cursor;
    }

    /*
        save highlight,underline,strikeout info
     */
    public int saveDrawLineByChapter(BookDrawLine drawLine) {
        int ret;

        // The timestamp is in whole seconds, stored as a string. It is set before both the update
        // and the insert.
        drawLine.lastModifiedTime = String.valueOf(System.currentTimeMillis()/1000);

        Log.d("", "saveDrawLineByChapter id:" + drawLine._id);
        // An id greater than 0 means the row already exists, and only its note is updated by that
        // id. Otherwise a new row is inserted.
        if (drawLine._id > 0)
            ret = BookDBManager.getInst().updateDrawLineNoteByIndex(drawLine.note, String.valueOf(drawLine._id));
        else
            ret = BookDBManager.getInst().insertBookDrawLine(drawLine);

        return ret;
    }

    /**
     * Looks up an existing row with the same user, book, chapter and offsets. If one is found, its
     * note and id are copied onto drawLine. This means the stored note overwrites whatever note
     * the caller passed in.
     */
    public int saveDrawLineByObj(BookDrawLine drawLine, boolean isUpdate) {
        int ret;
        Cursor cursor = BookDBManager.getInst().getBookDrawLineByObj(drawLine.getUserId(),
                drawLine.getBookId(), String.valueOf(drawLine.getChapter()),
                String.valueOf(drawLine.getStartOffset()),
                String.valueOf(drawLine.getEndOffset()));

        // Only the first matching row is taken if several share the same offsets.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            drawLine.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
            drawLine.set_id(cursor.getLong(cursor.getColumnIndexOrThrow(BookDrawLineTable._id)));
        }

        cursor.close();

        // An update happens only when asked for and a matching row was found. In every other case
        // a new row is inserted, which can duplicate an existing match when isUpdate is false.
        if (isUpdate && drawLine.get_id() > 0) {
            // This path does not refresh lastModifiedTime, unlike the insert path.
            ret = BookDBManager.getInst().updateDrawLineNoteByObj(drawLine);
            Log.d("", "onInsertHighLight ,update ret:" + ret + ",getStartOffset:" + drawLine.getStartOffset());
        } else {
            drawLine.lastModifiedTime = String.valueOf(System.currentTimeMillis()/1000);
            ret = BookDBManager.getInst().insertBookDrawLine(drawLine);
            Log.d("", "onInsertHighLight ,save ret:" + ret + ",getStartOffset:" + drawLine.getStartOffset());
        }
        return ret;
    }

    public int deleteDrawLineByChapter(BookDrawLine drawLine) {
        int ret = 0;

        // The owner is forced to the current user, so the delete cannot target another user's row.
        drawLine.setUserId(SystemManager.getInstance().getCurrentUser());
        ret = BookDBManager.getInst().deleteBookDrawLine(drawLine);

        Log.d("", "deleteBookDrawLine ret: " + ret);
        return ret;
    }

    /*
        save note info
     */
    public int saveMemoByChapter(BookMemo memo) {
        int ret;
        memo.lastModifiedTime = String.valueOf(System.currentTimeMillis()/1000);

        // The same rule as for draw lines applies: a positive id updates only the note, and
        // otherwise a row is inserted. The insert result is narrowed to int.
        if (memo._id > 0)
            ret = BookDBManager.getInst().updateMemoNoteByIndex(memo.note, String.valueOf(memo._id));
        else
            ret = (int) BookDBManager.getInst().insertBookMemo(memo);

        Log.d("", "ret: " + ret + "," + memo._id);
        return ret;
    }

    public int savePaintByChapter(BookPaint paint, long index) {
        int ret;
        paint.lastModifiedTime = String.valueOf(System.currentTimeMillis()/1000);

        // The row index is passed separately rather than read from paint. An index of 0 or less
        // inserts a new row.
        if (index > 0)
            ret = BookDBManager.getInst().updatePaintNoteByIndex(paint.note, String.valueOf(index));
        else
            ret = (int) BookDBManager.getInst().insertPaintPath(paint);

        return ret;
    }

    public Cursor getBookDrawByPage(String bookId, int bookPageNo) {

        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookDrawLineByPage(userId, bookId, String.valueOf(bookPageNo));

        return cursor;
    }

    public Cursor getBookDrawByPercent(String bookId, int chapter, double percent, double percentInChapter) {

        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookDrawLineByPercent(bookId, userId,
                String.valueOf(chapter), String.valueOf(percent), String.valueOf(percentInChapter));

        return cursor;
    }

    public boolean checkBookDrawLineExistByPercent(String bookId, int chapter, double percent, double percentInChapter) {
        boolean isExist = false;
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookDrawLineByPercent(bookId, userId,
                String.valueOf(chapter), String.valueOf(percent), String.valueOf(percentInChapter));

        // The rows are only counted, and the cursor is closed before returning.
        if (cursor.getCount() > 0)
            isExist = true;

        cursor.close();

        return isExist;
    }

    /**
     * Reads every matching row into objects and closes the cursor. An empty result gives an empty
     * list.
     */
    public List<BookDrawLine> getBookDrawLineByPercent(String bookId, int chapter, double percent, double percentInChapter) {
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookDrawLineByPercent(bookId, userId,
                String.valueOf(chapter), String.valueOf(percent), String.valueOf(percentInChapter));
        List<BookDrawLine> drawLines = new ArrayList<BookDrawLine>();

        // moveToFirst returns false on an empty cursor, so the do-while body never runs on zero
        // rows.
        if (cursor.moveToFirst()) {
            do{
                BookDrawLine line = new BookDrawLine(
                        SystemManager.getInstance().getCurrentUser(),
                        bookId);

                line.set_id(cursor.getLong(cursor.getColumnIndexOrThrow(BookDrawLineTable._id)));
                line.setChapter(cursor.getString(cursor.getColumnIndexOrThrow("chapter")));
                line.setPercent(cursor.getDouble(cursor.getColumnIndexOrThrow("percent")));
                line.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
                line.setStartOffset(cursor.getInt(cursor.getColumnIndexOrThrow("startOffset")));
                line.setEndOffset(cursor.getInt(cursor.getColumnIndexOrThrow("endOffset")));
                line.setLastModifiedTime(cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime")));
                line.setColor(cursor.getString(cursor.getColumnIndexOrThrow("color")));
                drawLines.add(line);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return drawLines;
    }

    public List<BookDrawLine> getBookDrawLineByChapter(String bookId, int chapter) {
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookDrawLineByChapter(userId, bookId, String.valueOf(chapter));
        List<BookDrawLine> drawLines = new ArrayList<BookDrawLine>();

        if (cursor.moveToFirst()) {
            do{
                BookDrawLine line = new BookDrawLine(
                        SystemManager.getInstance().getCurrentUser(),
                        bookId);

                line.set_id(cursor.getLong(cursor.getColumnIndexOrThrow(BookDrawLineTable._id)));
                line.setChapter(cursor.getString(cursor.getColumnIndexOrThrow("chapter")));
                line.setPercent(cursor.getDouble(cursor.getColumnIndexOrThrow("percent")));
                line.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
                line.setStartOffset(cursor.getInt(cursor.getColumnIndexOrThrow("startOffset")));
                line.setEndOffset(cursor.getInt(cursor.getColumnIndexOrThrow("endOffset")));
                line.setLastModifiedTime(cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime")));
                line.setColor(cursor.getString(cursor.getColumnIndexOrThrow("color")));
                drawLines.add(line);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return drawLines;
    }

    public boolean checkBookDrawLineExistByPage(String bookId, int bookPageNo) {
        boolean isExist = false;
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookDrawLineByPage(userId, bookId, String.valueOf(bookPageNo));

        if (cursor.getCount() > 0)
            isExist = true;

        Log.d("", "checkBookDrawLineExistByPage " + bookId + "," + bookPageNo + ",isExist " + isExist);
        cursor.close();

        return isExist;
    }

    public boolean checkBookMarkExistByPage(String bookId, int bookPageNo) {
        boolean isExist = false;
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookMarkByPage(bookId,
                userId, String.valueOf(bookPageNo));

        // Unlike the draw-line checks, the bookmark query result is null-checked, and null is
        // treated as "no bookmark".
        if(cursor != null) {
            if (cursor.getCount() > 0)
                isExist = true;

            cursor.close();
        }
        return isExist;
    }

    public boolean checkBookMarkExistByPercent(String bookId, String chapter, double percent, double percentInChapter) {
        boolean isExist = false;
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookMarkByPercent(bookId,
                userId, chapter, String.valueOf(percent), String.valueOf(percentInChapter));

        if (cursor != null) {
            if (cursor.getCount() > 0)
                isExist = true;
            cursor.close();
        }

        return isExist;
    }

    public boolean checkBookMarkExistByChapterPercent(String bookId, String chapter, double percent, double percentInChapter) {
        boolean isExist = false;
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookMarkByChapterPercent(bookId,
                userId, chapter, String.valueOf(percent), String.valueOf(percentInChapter));
        if (cursor != null) {
            if (cursor.getCount() > 0)
                isExist = true;
            cursor.close();
        }

        return isExist;
    }
    /**
     * Returns -1 without inserting when the current user already has a bookmark on this page,
     * which keeps at most one per page.
     */
    public long insertBookMarkByChapterPage(String bookId, String chapter, int bookNumber, String pageName) {
        if (checkBookMarkExistByPage(bookId, bookNumber))
            return -1;

        String userId = SystemManager.getInstance().getCurrentUser();
        // The page position within its chapter is looked up from the book's page data before
        // insert.
        int pageInChapter = BookDBManager.getInst().getPageInChapterByBookId(bookId, bookNumber);
        BookMark bookMark = new BookMark(userId, bookId);

        bookMark.pageNo = bookNumber;
        bookMark.chapter = chapter;
        bookMark.pageInChapter = pageInChapter;
        bookMark.lastModifiedTime = System.currentTimeMillis()/1000 + "";
        bookMark.fileName = pageName;
        long ret = BookDBManager.getInst().insertBookMark(bookMark);

        return ret;
    }

    /**
     * The userId argument is ignored, and the current user is always used.
     */
    public long insertBookMark(String userId, String bookId, String chapter, int bookNumber, String pageName) {
        return insertBookMarkByChapterPage(bookId, chapter, bookNumber, pageName);
    }

    public long deleteCurrentUserBookmarkByPage(String bookId, String chapter,
                                                int bookNumber) {
        String userId = SystemManager.getInstance().getCurrentUser();
        long ret = 0;
        // The bookmark is read before the delete so that its syncId is still available afterwards.
        Bookmark tempBookmark = getCurrentUserBookmarkByChapterPageno(userId, bookId, chapter, String.valueOf(bookNumber));
        ret = BookDBManager.getInst().deleteBookMark(bookId, userId, chapter, String.valueOf(bookNumber));
        // A sync-delete record is queued only when a row was actually deleted and it had a
        // non-empty syncId. Bookmarks that were never synced need no server delete.
        if(ret > 0){
            // This dereferences tempBookmark without a null check, so the lookup must return an
            // object whenever the delete succeeds.
            LogUtil.d("BookLogic", "check serverId and insert syncTable...bookmark 3 syncId:" + tempBookmark.syncId);
            if(tempBookmark.syncId != null && !tempBookmark.syncId.equals("")){
                SyncDeleteNote delNote = new SyncDeleteNote(userId,SyncDeleteNote.notetype.bookMark.ordinal());
                delNote.setSyncId(tempBookmark.syncId);
                BookDBManager.getInst().insertSyncDeleteNote(delNote);
            }
        }

        return ret;
    }

    public boolean deleteBookMarkFileByPage(String bookId, String chapter,
                                                int bookNumber) {
        Bookmark bookMark = getCurrentUserBookmarkByChapterPageno(SystemManager.getInstance().getCurrentUser(),
                                                                  bookId,
                                                                  chapter,
                                                                  String.valueOf(bookNumber));

        // Returns false when there is no bookmark or it has no file, and there is nothing to
        // delete in that case.
        if (bookMark == null || bookMark.fileName == null || bookMark.fileName.isEmpty())
            return false;

        // The stored file name is appended directly to the personal bookmark directory, so that
        // directory path must end with a separator.
        String filePath = BookManager.getInstance().getPersonalBookMarkDir() + bookMark.fileName;

        LogUtil.d("BookLogic", "delete BookMark filePath: " + filePath);
        File f = new File(filePath);
        if (f.exists()) {
            return f.delete();
        } else
            return false;
    }

    /**
     * Removes the file of the first bookmark matching the chapter and percent. It returns false on
     * no match, an empty name, a missing file, or any exception.
     */
    public boolean deleteBookMarkFileByPercent(String bookId, int chapter, double percent, double percentInChapter) {
        Cursor cursor;
        String fileName = null;
        String userId = SystemManager.getInstance().getCurrentUser();
        cursor = BookDBManager.getInst().getBookMarkByChapterPercent(bookId,
                userId, String.valueOf(chapter), String.valueOf(percent), String.valueOf(percentInChapter));

        if (cursor != null) {
            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
                }
            }
            cursor.close();
        }

        if (fileName == null || fileName.equals(""))
            return false;

        String filePath = BookManager.getInstance().getPersonalBookMarkDir() + fileName;
        LogUtil.d("BookLogic", "delete BookMark filePath: " + filePath);

        try {
            File f = new File(filePath);
            if (f.exists()) {
                return f.delete();
            }
        } catch (Exception e) {
        }

        return false;
    }

    public long deleteCurrentUserBookmarkById(String id) {
        String userId = SystemManager.getInstance().getCurrentUser();
        long ret = 0;
        // The bookmark is fetched before deletion to keep its syncId, as in the by-page delete.
        Bookmark tempBookmark = getCurrentUserBookmarkById(userId, id);
        ret = BookDBManager.getInst().deleteBookMarkById(id, userId);
        if(ret > 0){
            LogUtil.d("BookLogic", "check serverId and insert syncTable...bookmark 3 syncId:" + tempBookmark.syncId);
            if(tempBookmark.syncId != null && !tempBookmark.syncId.equals("")){
                SyncDeleteNote delNote = new SyncDeleteNote(userId,SyncDeleteNote.notetype.bookMark.ordinal());
                delNote.setSyncId(tempBookmark.syncId);
                BookDBManager.getInst().insertSyncDeleteNote(delNote);
            }
        }
        return ret;
    }

    /**
     * The duplicate check uses percent and percent1, while chapterPercent is what gets stored as
     * percentInChapter. Returns -1 if a match already exists.
     */
    public long insertBookMarkByPercent(String bookId, String chapter, double chapterPercent,
                                        double percent, double percent1, String pageName) {
        if (checkBookMarkExistByPercent(bookId, chapter, percent, percent1))
            return -1;

        String userId = SystemManager.getInstance().getCurrentUser();
        BookMark bookMark = new BookMark(userId, bookId);

        bookMark.chapter = chapter;
        bookMark.percent = percent;
        bookMark.percentInChapter = chapterPercent;
        bookMark.lastModifiedTime = System.currentTimeMillis()/1000 + "";
        bookMark.fileName = pageName;
        long ret = BookDBManager.getInst().insertBookMark(bookMark);

        return ret;
    }

    public long deleteCurrentUserBookmarkByPercent(String bookId, int chapter,
                                                    double percent, double percentInChapter ) {
        String userId = SystemManager.getInstance().getCurrentUser();
        long ret = 0;
        // All bookmarks in the range are collected before the range delete, so each synced one can
        // get its own sync-delete record.
        ArrayList<Bookmark> tempBookmarks = getCurrentUserBookmarkByChapterPercent(userId, bookId,
                String.valueOf(chapter), percent, percentInChapter);

        ret = BookDBManager.getInst().deleteBookMarkByPercentRange(bookId, userId, String.valueOf(chapter),
                String.valueOf(percent), String.valueOf(percentInChapter));
        // Records are queued for every prefetched bookmark with a syncId once any row is deleted.
        // The prefetch and delete queries must therefore select the same rows.
        if(ret > 0){
            for(Bookmark bm:tempBookmarks){
                if(bm.syncId != null && !bm.syncId.equals("")){
                    SyncDeleteNote delNote = new SyncDeleteNote(userId,SyncDeleteNote.notetype.bookMark.ordinal());
                    delNote.setSyncId(bm.syncId);
                    BookDBManager.getInst().insertSyncDeleteNote(delNote);
                }
            }
        }
        return ret;
    }

    public long insertBookMarkByPercentInChapter(String bookId, String chapter, double percent,
                                        double percentInChapter, double percent1, String pageName) {
        // The duplicate check passes percentInChapter and percent1 as the range bounds, while
        // percent is only stored.
        if (checkBookMarkExistByChapterPercent(bookId, chapter, percentInChapter, percent1))
            return -1;

        String userId = SystemManager.getInstance().getCurrentUser();
        BookMark bookMark = new BookMark(userId, bookId);

        bookMark.chapter = chapter;
        bookMark.percent = percent;
        bookMark.percentInChapter = percentInChapter;
        bookMark.lastModifiedTime = System.currentTimeMillis()/1000 + "";
        bookMark.fileName = pageName;
        long ret = BookDBManager.getInst().insertBookMark(bookMark);

        return ret;
    }

    public long deleteCurrentUserBookmarkByPercentInChapter(String bookId, int chapter,
                                                   double percentInChapter, double percent ) {
        String userId = SystemManager.getInstance().getCurrentUser();
        long ret = 0;
        // The prefetch passes percentInChapter first and percent second, matching the argument
        // order of the range delete below.
        ArrayList<Bookmark> tempBookmarks = getCurrentUserBookmarkByChapterPercent(userId, bookId,
                String.valueOf(chapter), percentInChapter, percent);

        ret = BookDBManager.getInst().deleteBookMarkByPercentInChapterRange(bookId, userId, String.valueOf(chapter),
                String.valueOf(percentInChapter), String.valueOf(percent));
        if(ret > 0){
            for(Bookmark bm:tempBookmarks){
                if(bm.syncId != null && !bm.syncId.equals("")){
                    SyncDeleteNote delNote = new SyncDeleteNote(userId,SyncDeleteNote.notetype.bookMark.ordinal());
                    delNote.setSyncId(bm.syncId);
                    BookDBManager.getInst().insertSyncDeleteNote(delNote);
                }
            }
        }
        return ret;
    }
}
