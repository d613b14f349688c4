/*
 * Keeps a user's reading notes and last-read positions in step between the local book database and
 * the server. The notes are bookmarks, memos, draw lines, paint entries and recorded deletions.
 * The post and put methods read BookDBManager cursors into sync data objects and build each URL,
 * appending the syncId when the row has one. They then queue requests on this instance's single
 * RequestManager. The parse and restore methods write server replies back through BookDBManager,
 * and parseUserNotesData also deletes local image files named by syncId. Most sync paths are gated
 * by a user preference and login, and a repeating timer re-posts last-read data once a day has
 * passed since the last full post.
 */
package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfoForPostPisData;
import com.cyvoria.eReader.db.book.data.SyncDeleteNote;
import com.cyvoria.eReader.db.book.table.BookDownloadedTable;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.db.book.table.BookMarkTable;
import com.cyvoria.eReader.db.book.table.BookMemoTable;
import com.cyvoria.eReader.db.book.table.BookPaintTable;
import com.cyvoria.eReader.db.book.table.SyncDeletedNoteTable;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.PisApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.syncNotes.SyncNotesPicasso;
import com.cyvoria.eReader.syncNotes.request.BookLastReadRequest;
import com.cyvoria.eReader.syncNotes.request.BookMarkRequest;
import com.cyvoria.eReader.syncNotes.request.BookMemoRequest;
import com.cyvoria.eReader.syncNotes.request.BookTuYaRequest;
import com.cyvoria.eReader.syncNotes.request.DrawLineRequest;
import com.cyvoria.eReader.syncNotes.request.GetSyncLastReadRequest;
import com.cyvoria.eReader.syncNotes.request.GetSyncNotesRequest;
import com.cyvoria.eReader.syncNotes.request.ImportBookInfoRequest;
import com.cyvoria.eReader.syncNotes.request.data.SyncDrawlineData;
import com.cyvoria.eReader.syncNotes.request.data.SyncLastReadData;
import com.cyvoria.eReader.syncNotes.request.data.SyncMarkData;
import com.cyvoria.eReader.syncNotes.request.data.SyncMemoData;
import com.cyvoria.eReader.syncNotes.request.data.SyncNotesData;
import com.cyvoria.eReader.syncNotes.request.data.SyncTuyaData;
import com.cyvoria.eReader.syncNotes.request.data.SyncTuyaSVGData;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import zk.android.networking.Request;
import zk.android.networking.RequestManager;

public class SyncNotesLogic {
    /**
     * Created lazily by getInstance. The constructor is public, so other instances can exist, and
     * each one has its own request manager.
     */
    private static SyncNotesLogic syncLogic;
    /**
     * Every request this instance queues goes through this manager. stopAllRequests and the
     * removeRequest calls in stopUserNotesRequest and stopUserLastReadRequest therefore reach only
     * requests added here.
     */
    private final RequestManager reqMgr = new RequestManager();

    /**
     * Synchronized so that concurrent first calls create only one shared instance, built with the
     * application context.
     */
    public static synchronized SyncNotesLogic getInstance() {
        if (syncLogic == null) {
            syncLogic = new SyncNotesLogic(HBApplication.getAppContext());
        }
        return syncLogic;
    }

    public SyncNotesLogic(Context appContext) {
    }

    /**
     * Reads this user's pending bookmark rows into SyncMarkData objects, then queues one
     * BookMarkRequest per row. The cursor is fully read and closed before any request is queued. A
     * null cursor or an empty result queues nothing.
     */
    public void postBookMarkRequest(String userId) {
        ArrayList<SyncMarkData> syncList = new ArrayList<>();
        Cursor cursor = BookDBManager.getInst()
                .getSyncNotesData(userId, BookDBManager.SyncNoteType.BookMark);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    SyncMarkData markData = new SyncMarkData();

                    int index1 = cursor.getColumnIndex(BookMarkTable._id);
                    // Each lookup tolerates a missing column: getColumnIndex returns -1, and the
                    // field stays null instead of the read throwing.
                    markData._id = (index1 > -1) ? cursor.getLong(index1) : null;
                    int index2 = cursor.getColumnIndex("bookName");
                    markData.bookName = (index2 > -1) ? cursor.getString(index2) : null;
                    int index3 = cursor.getColumnIndex("name");
                    markData.chapName = (index3 > -1) ? cursor.getString(index3) : null;
                    int index4 = cursor.getColumnIndex("syncId");
                    markData.syncId = (index4 > -1) ? cursor.getString(index4) : null;
                    int index5 = cursor.getColumnIndex("bookId");
                    markData.bookId = (index5 > -1) ? cursor.getString(index5) : null;
                    int index6 = cursor.getColumnIndex("chapter");
                    markData.chapId = (index6 > -1) ? cursor.getString(index6) : null;
                    int index7 = cursor.getColumnIndex("percentInChapter");
                    // getDouble plus string concatenation turns a stored -1 into "-1.0" and 0.25
                    // into "0.25". That is why the check below matches both spellings of -1 and
                    // clears the field to null.
                    markData.chapPercent = (index7 > -1) ? cursor.getDouble(index7) + "" : null;
                    if ("-1".equals(markData.chapPercent) || "-1.0".equals(markData.chapPercent)) {
                        markData.chapPercent = null;
                    }
                    int index13 = cursor.getColumnIndex("percent");
                    markData.bookPercent = (index13 > -1) ? cursor.getDouble(index13) + "" : null;
                    if ("-1".equals(markData.bookPercent) || "-1.0".equals(markData.bookPercent)) {
                        markData.bookPercent = null;
                    }
                    int index8 = cursor.getColumnIndex("lastModifiedTime");
                    // Appending three zeros turns a seconds value into millisecond text; for
                    // example, "1234" becomes "1234000".
                    markData.lastUpdate = (index8 > -1) ? cursor.getString(index8) + "000" : null;
                    int index10 = cursor.getColumnIndex("pageInChapter");
                    markData.chapPage = (index10 > -1) ? cursor.getString(index10) : null;
                    // pageInChapter is read as text, so only the exact text "-1" is treated as
                    // unset. The same applies to pageNo just below.
                    if ("-1".equals(markData.chapPage)) {
                        markData.chapPage = null;
                    }
                    int pageNo = cursor.getColumnIndex("pageNo");
                    markData.bookPage = (pageNo > -1) ? cursor.getString(pageNo) : null;
                    if ("-1".equals(markData.bookPage)) {
                        markData.bookPage = null;
                    }
                    int index11 = cursor.getColumnIndex("fileName");
                    // The image path is set only when fileName is non-empty. Otherwise the server
                    // would get the directory itself.
                    if (index11 > -1) {
                        markData.image = TextUtils.isEmpty(cursor.getString(index11)) ? null : BookManager.getInstance()
                                .getPersonalBookMarkDir() + cursor.getString(index11);
                    }
                    int index12 = cursor.getColumnIndex("format");
                    markData.format = (index12 > -1) ? cursor.getString(index12) : null;

                    // category "000000" marks an imported book
                    int id = cursor.getColumnIndex("categoryId");
                    String categoryId = (id > -1) ? cursor.getString(id) : null;
                    if (categoryId != null && "000000".equals(categoryId)) {
                        markData.isImport = true;
                    }
                    syncList.add(markData);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        for (SyncMarkData markData : syncList) {
            String bookPis_URL = PisApiURL.GetSyncUserBookMark();
            // A row with no syncId posts to the base URL. A row that has one appends it, the same
            // URL form postDeleteSyncNotesData uses to address a note on the server.
            if (markData.syncId != null) {
                bookPis_URL += markData.syncId;
            }
            // The row _id is added to the id generated for the request class, giving each row of
            // this kind its own request id.
            long requestId = Request.generateRequestId(BookMarkRequest.class, true) + markData._id;
            long execTime = System.currentTimeMillis();
            BookMarkRequest bookPisReq = new BookMarkRequest(userId, requestId, bookPis_URL,
                    markData);
            reqMgr.addRequest(bookPisReq, execTime);
        }
    }

    /**
     * Same read-then-queue flow as postBookMarkRequest, for draw-line rows. Each row carries start
     * and end offsets, color, note text and content. percentInChapter is sent as read, without the
     * -1 clearing done for bookmarks.
     */
    public void postBookDrawLineRequest(String userId) {
        ArrayList<SyncDrawlineData> syncList = new ArrayList<SyncDrawlineData>();
        Cursor cursor = BookDBManager.getInst()
                .getSyncNotesData(userId, BookDBManager.SyncNoteType.BookDrawLine);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    SyncDrawlineData markData = new SyncDrawlineData();

                    int index1 = cursor.getColumnIndex(BookDrawLineTable._id);
                    markData._id = (index1 > -1) ? cursor.getLong(index1) : null;
                    int index2 = cursor.getColumnIndex("bookName");
                    markData.bookName = (index2 > -1) ? cursor.getString(index2) : null;
                    int index3 = cursor.getColumnIndex("name");
                    markData.chapName = (index3 > -1) ? cursor.getString(index3) : null;
                    int index4 = cursor.getColumnIndex("syncId");
                    markData.syncId = (index4 > -1) ? cursor.getString(index4) : null;
                    int index5 = cursor.getColumnIndex("bookId");
                    markData.bookId = (index5 > -1) ? cursor.getString(index5) : null;
                    int index6 = cursor.getColumnIndex("chapter");
                    markData.chapId = (index6 > -1) ? cursor.getString(index6) : null;
                    int index7 = cursor.getColumnIndex("percentInChapter");
                    markData.chapPercent = (index7 > -1) ? cursor.getDouble(index7) + "" : null;
                    int index8 = cursor.getColumnIndex("lastModifiedTime");
                    markData.lastUpdate = (index8 > -1) ? cursor.getString(index8) + "000" : null;
                    int index10 = cursor.getColumnIndex("startOffset");
                    markData.startOffset = (index10 > -1) ? cursor.getString(index10) : null;
                    int index11 = cursor.getColumnIndex("endOffset");
                    markData.endOffset = (index11 > -1) ? cursor.getString(index11) : null;
                    int index12 = cursor.getColumnIndex("color");
                    markData.color = (index12 > -1) ? cursor.getString(index12) : null;
                    int index13 = cursor.getColumnIndex("note");
                    markData.note = (index13 > -1) ? cursor.getString(index13) : null;
                    int index14 = cursor.getColumnIndex("content");
                    markData.content = (index14 > -1) ? cursor.getString(index14) : null;
                    int index15 = cursor.getColumnIndex("format");
                    markData.format = (index15 > -1) ? cursor.getString(index15) : null;

                    int id = cursor.getColumnIndex("categoryId");
                    String categoryId = (id > -1) ? cursor.getString(id) : null;
                    if (categoryId != null && "000000".equals(categoryId)) {
                        markData.isImport = true;
                    }
                    syncList.add(markData);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        for (SyncDrawlineData markData : syncList) {
            String bookPis_URL = PisApiURL.GetSyncUserBookDrawLine();
            if (markData.syncId != null) {
                bookPis_URL += markData.syncId;
            }
            long requestId = Request.generateRequestId(DrawLineRequest.class, true) + markData._id;
            long execTime = System.currentTimeMillis();

            DrawLineRequest bookPisReq = new DrawLineRequest(userId, requestId, bookPis_URL,
                    markData);
            reqMgr.addRequest(bookPisReq, execTime);
        }
    }

    /**
     * Paint rows follow the same flow. Each row also gets two image paths in the paint directory
     * and a list of stroke records from a second query, keyed by user, book, chapter and page.
     */
    public void postBookTuYaRequest(String userId) {
        ArrayList<SyncTuyaData> syncList = new ArrayList<SyncTuyaData>();
        Cursor cursor = BookDBManager.getInst()
                .getSyncNotesData(userId, BookDBManager.SyncNoteType.BookTuYa);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    SyncTuyaData markData = new SyncTuyaData();

                    int index1 = cursor.getColumnIndex(BookPaintTable._id);
                    markData._id = (index1 > -1) ? cursor.getLong(index1) : null;
                    int index2 = cursor.getColumnIndex("bookName");
                    markData.bookName = (index2 > -1) ? cursor.getString(index2) : null;
                    int index3 = cursor.getColumnIndex("name");
                    markData.chapName = (index3 > -1) ? cursor.getString(index3) : null;
                    int index4 = cursor.getColumnIndex("syncId");
                    markData.syncId = (index4 > -1) ? cursor.getString(index4) : null;
                    int index5 = cursor.getColumnIndex("bookId");
                    markData.bookId = (index5 > -1) ? cursor.getString(index5) : null;
                    int index6 = cursor.getColumnIndex("chapter");
                    markData.chapId = (index6 > -1) ? cursor.getString(index6) : null;
                    int index8 = cursor.getColumnIndex("lastModifiedTime");
                    markData.lastUpdate = (index8 > -1) ? cursor.getString(index8) + "000" : null;
                    int index10 = cursor.getColumnIndex("pageInChapter");
                    markData.chapPage = (index10 > -1) ? cursor.getString(index10) : null;
                    int pageNo = cursor.getColumnIndex("pageNo");
                    markData.bookPage = (pageNo > -1) ? cursor.getString(pageNo) : null;
                    int index13 = cursor.getColumnIndex("note");
                    markData.note = (index13 > -1) ? cursor.getString(index13) : null;
                    int index15 = cursor.getColumnIndex("format");
                    markData.format = (index15 > -1) ? cursor.getString(index15) : null;
                    int id = cursor.getColumnIndex("categoryId");
                    String categoryId = (id > -1) ? cursor.getString(id) : null;
                    if (categoryId != null && "000000".equals(categoryId)) {
                        markData.isImport = true;
                    }
                    int index11 = cursor.getColumnIndex("fileName");
                    // finalImg and pathImg come from the same fileName. pathImg adds the "_tuya"
                    // suffix, matching the pair of names parseUserNotesData deletes by syncId.
                    markData.finalImg = (index11 > -1) ? BookManager.getInstance()
                            .getPersonalBookPaintDir() + cursor.getString(index11) : null;

                    markData.pathImg = (index11 > -1) ? BookManager.getInstance()
                            .getPersonalBookPaintDir() + cursor.getString(index11) + "_tuya" : null;
                    // chapId and bookPage must parse as integers. Integer.valueOf throws
                    // NumberFormatException on null or non-numeric text, and that exception leaves
                    // this method.
                    Cursor svgCursor = BookDBManager.getInst()
                            .getBookPaintSVGData(userId, markData.bookId,
                                    Integer.valueOf(markData.chapId),
                                    Integer.valueOf(markData.bookPage));
                    if (svgCursor != null) {
                        // The svg list is created only when the stroke query returns rows. With no
                        // rows, this method does not assign svg at all.
                        if (svgCursor.moveToFirst()) {
                            markData.svg = new ArrayList<>();
                            do {
                                SyncTuyaSVGData tuyaSVGData = new SyncTuyaSVGData();
                                int id1 = svgCursor.getColumnIndex("seqId");
                                tuyaSVGData.seqId = (id1 > -1) ? svgCursor.getString(id1) : null;
                                int id2 = svgCursor.getColumnIndex("pathData");
                                tuyaSVGData.strokePath = (id2 > -1) ? svgCursor.getString(id2) : null;
                                int ID3 = svgCursor.getColumnIndex("stroke");
                                tuyaSVGData.strokeColor = (ID3 > -1) ? svgCursor.getString(ID3) : null;
                                int id4 = svgCursor.getColumnIndex("strokeWidth");
                                tuyaSVGData.strokeWidth = (id4 > -1) ? svgCursor.getString(id4) : null;
                                markData.svg.add(tuyaSVGData);

                            } while (svgCursor.moveToNext());

                        }
                        // The stroke cursor is closed once per outer row, so at most one stroke
                        // cursor is open at a time.
                        svgCursor.close();
                    }
                    syncList.add(markData);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        for (SyncTuyaData markData : syncList) {
            String bookPis_URL = PisApiURL.GetSyncUserBookTuYa();
            if (markData.syncId != null) {
                bookPis_URL += markData.syncId;
            }
            long requestId = Request.generateRequestId(BookTuYaRequest.class, true) + markData._id;
            long execTime = System.currentTimeMillis();
            BookTuYaRequest bookPisReq = new BookTuYaRequest(userId, requestId, bookPis_URL,
                    markData);
            reqMgr.addRequest(bookPisReq, execTime);
        }
    }

    /**
     * Memo rows follow the same flow. They add an image path in the memo directory, the mask
     * color, and a stored rectangle turned into two offset strings.
     */
    public void postBookMemoRequest(String userId) {
        ArrayList<SyncMemoData> syncList = new ArrayList<SyncMemoData>();
        Cursor cursor = BookDBManager.getInst()
                .getSyncNotesData(userId, BookDBManager.SyncNoteType.BookMemo);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    SyncMemoData markData = new SyncMemoData();
                    int index1 = cursor.getColumnIndex(BookMemoTable._id);
                    markData._id = (index1 > -1) ? cursor.getLong(index1) : null;
                    int index2 = cursor.getColumnIndex("bookName");
                    markData.bookName = (index2 > -1) ? cursor.getString(index2) : null;
                    int index3 = cursor.getColumnIndex("name");
                    markData.chapName = (index3 > -1) ? cursor.getString(index3) : null;
                    int index4 = cursor.getColumnIndex("syncId");
                    markData.syncId = (index4 > -1) ? cursor.getString(index4) : null;
                    int index5 = cursor.getColumnIndex("bookId");
                    markData.bookId = (index5 > -1) ? cursor.getString(index5) : null;
                    int index6 = cursor.getColumnIndex("chapter");
                    markData.chapId = (index6 > -1) ? cursor.getString(index6) : null;
                    int index8 = cursor.getColumnIndex("lastModifiedTime");
                    markData.lastUpdate = (index8 > -1) ? cursor.getString(index8) + "000" : null;
                    int index10 = cursor.getColumnIndex("pageInChapter");
                    markData.chapPage = (index10 > -1) ? cursor.getString(index10) : null;
                    int pageNo = cursor.getColumnIndex("pageNo");
                    markData.bookPage = (pageNo > -1) ? cursor.getString(pageNo) : null;
                    int index11 = cursor.getColumnIndex("fileName");
                    markData.image = (index11 > -1) ? BookManager.getInstance()
                            .getPersonalBookMemoDir() + cursor.getString(index11) : null;
                    int index13 = cursor.getColumnIndex("note");
                    markData.note = (index13 > -1) ? cursor.getString(index13) : null;
                    int top = cursor.getColumnIndex("top");
                    String t = (top > -1) ? cursor.getString(top) : null;
                    int left = cursor.getColumnIndex("left");
                    String l = (left > -1) ? cursor.getString(left) : null;
                    int right = cursor.getColumnIndex("right");
                    String r = (right > -1) ? cursor.getString(right) : null;
                    int bottom = cursor.getColumnIndex("bottom");
                    String b = (bottom > -1) ? cursor.getString(bottom) : null;
                    // Offsets are "x,y" text. Left 10 and top 20 give startOffset "10,20", and
                    // right 90 and bottom 60 give endOffset "90,60". Each offset is set only when
                    // both of its coordinates are present.
                    if (t != null && l != null) {
                        markData.startOffset = l + "," + t;
                    }
                    if (b != null && r != null) {
                        markData.endOffset = r + "," + b;
                    }
                    int index15 = cursor.getColumnIndex("maskColor");
                    markData.maskColorType = (index15 > -1) ? cursor.getString(index15) : null;
                    int index16 = cursor.getColumnIndex("format");
                    markData.format = (index16 > -1) ? cursor.getString(index16) : null;
                    int id = cursor.getColumnIndex("categoryId");
                    String categoryId = (id > -1) ? cursor.getString(id) : null;
                    if (categoryId != null && "000000".equals(categoryId)) {
                        markData.isImport = true;
                    }
                    syncList.add(markData);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        for (SyncMemoData markData : syncList) {
            String bookPis_URL = PisApiURL.GetSyncUserBookMemo();
            if (markData.syncId != null) {
                bookPis_URL += markData.syncId;
            }
            long requestId = Request.generateRequestId(BookMemoRequest.class, true) + markData._id;
            long execTime = System.currentTimeMillis();

            BookMemoRequest bookPisReq = new BookMemoRequest(userId, requestId, bookPis_URL,
                    markData);
            reqMgr.addRequest(bookPisReq, execTime);
        }
    }

    /**
     * Reads this user's recorded deletions and queues one delete request per entry. The noteType
     * column selects the request class and base URL.
     */
    public void postDeleteSyncNotesData(String userId) {
        ArrayList<SyncDeleteNote> syncList = new ArrayList<>();
        Cursor cursor = BookDBManager.getInst().getSyncDeleteNote(userId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    SyncDeleteNote note = new SyncDeleteNote();

                    note.setUserId(userId);

                    int SyncIdIndex = cursor.getColumnIndex("syncId");
                    if (SyncIdIndex > -1) {
                        // The isNull check keeps a SQL NULL syncId as null, and the loop below
                        // skips such entries.
                        note.setSyncId(cursor.isNull(SyncIdIndex) ? null : cursor.getString(SyncIdIndex));
                    }

                    int notTypeIndex = cursor.getColumnIndex("noteType");
                    note.setNoteType(notTypeIndex > -1 ? cursor.getInt(notTypeIndex) : null);

                    int idIndex = cursor.getColumnIndex(SyncDeletedNoteTable._id);
                    note._id = (idIndex > -1) ? cursor.getInt(idIndex) : null;

                    syncList.add(note);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        for (SyncDeleteNote note : syncList) {
            long execTime = System.currentTimeMillis();
            // Entries with a null or empty syncId queue nothing, because the delete URL is built
            // by appending the syncId.
            if (note.getSyncId() != null && !"".equals(note.getSyncId())) {
                // noteType is compared with enum ordinals, so the order of the constants in
                // SyncDeleteNote.notetype must match the integers stored in the table. A value
                // matching none of the four branches is not posted.
                if (note.noteType == SyncDeleteNote.notetype.bookMemo.ordinal()) {
                    String bookPis_URL = PisApiURL.GetSyncUserBookMemo();
                    if (note.getSyncId() != null) {
                        bookPis_URL += note.getSyncId();
                    }
                    // Delete requests generate their id with false and no row offset. Their
                    // constructors take the syncId string rather than a data object.
                    long requestId = Request.generateRequestId(BookMemoRequest.class, false);
                    BookMemoRequest memoReq = new BookMemoRequest(userId, requestId, bookPis_URL,
                            note.getSyncId());
                    reqMgr.addRequest(memoReq, execTime);
                } else if (note.noteType == SyncDeleteNote.notetype.bookMark.ordinal()) {
                    String bookPis_URL = PisApiURL.GetSyncUserBookMark();
                    if (note.getSyncId() != null) {
                        bookPis_URL += note.getSyncId();
                    }
                    long requestId = Request.generateRequestId(BookMarkRequest.class, false);
                    BookMarkRequest bookMarkReq = new BookMarkRequest(userId, requestId,
                            bookPis_URL, note.getSyncId());
                    reqMgr.addRequest(bookMarkReq, execTime);
                } else if (note.noteType == SyncDeleteNote.notetype.BookPaint.ordinal()) {
                    String bookPis_URL = PisApiURL.GetSyncUserBookTuYa();
                    if (note.getSyncId() != null) {
                        bookPis_URL += note.getSyncId();
                    }
                    long requestId = Request.generateRequestId(BookTuYaRequest.class, false);
                    BookTuYaRequest tuyaReq = new BookTuYaRequest(userId, requestId, bookPis_URL,
                            note.getSyncId());
                    reqMgr.addRequest(tuyaReq, execTime);
                } else if (note.noteType == SyncDeleteNote.notetype.BookDrawLine.ordinal()) {
                    String bookPis_URL = PisApiURL.GetSyncUserBookDrawLine();
                    if (note.getSyncId() != null) {
                        bookPis_URL += note.getSyncId();
                    }
                    long requestId = Request.generateRequestId(DrawLineRequest.class, false);
                    DrawLineRequest drawLineRequest = new DrawLineRequest(userId, requestId,
                            bookPis_URL, note.getSyncId());
                    reqMgr.addRequest(drawLineRequest, execTime);
                }
            }

        }
    }

    public void stopAllRequests() {
        reqMgr.stopRequests();
    }

    /**
     * Stores the server's syncId on the local draw-line row, passing the row id as text and
     * isErrorAct unchanged.
     */
    public void parseBookDrawLineData(long id, String syncId, boolean isErrorAct) {
        BookDBManager.getInst().updateDrawLineSyncData(String.valueOf(id), syncId, isErrorAct);
    }

    /**
     * Clears the modified flag of the given draw-line row by writing false.
     */
    public void restoreDrawLineIsModified(long id) {
        BookDBManager.getInst().updateDrawLineIsModified(String.valueOf(id), false);
    }

    /**
     * Bookmark counterpart of parseBookDrawLineData, with the same argument conversion.
     */
    public void parseBookMarkData(long id, String syncId, boolean isErrorAct) {
        BookDBManager.getInst().updateBookMarkSyncData(String.valueOf(id), syncId, isErrorAct);
    }

    /**
     * Bookmark counterpart of restoreDrawLineIsModified.
     */
    public void restoreBookMarkIsModified(long id) {
        BookDBManager.getInst().updateBookMarkIsModified(String.valueOf(id), false);
    }

    /**
     * Memo counterpart of parseBookDrawLineData.
     */
    public void parseBookMemoData(long id, String syncId, boolean isErrorAct) {
        BookDBManager.getInst().updateBookMemoSyncData(String.valueOf(id), syncId, isErrorAct);
    }

    /**
     * Memo counterpart of restoreDrawLineIsModified.
     */
    public void restoreBookMemoIsModified(long id) {
        BookDBManager.getInst().updateBookMemoIsModified(String.valueOf(id), false);
    }

    /**
     * The third argument is true exactly when data.image is non-null. The whole data object goes
     * to the DB manager rather than a row id.
     */
    public void parseBookTuyaData(SyncTuyaData data, String isErrorAct) {
        BookDBManager.getInst().updateBookTuyaSyncData(data, isErrorAct, data.image != null);
    }

    /**
     * Paint counterpart of the restore methods: passes the data object and isErrorAct, with false
     * as the modified value.
     */
    public void restoreBookTuyaIsModified(SyncTuyaData data, String isErrorAct) {

        BookDBManager.getInst().updateBookTuyaIsModified(data, isErrorAct, false);
    }

    /**
     * Removes this user's recorded deletions, the same rows postDeleteSyncNotesData reads to queue
     * deletes.
     */
    public void deleteSyncNoteData(String userId) {
        BookDBManager.getInst().deleteSyncDeletedNote(userId);
    }

    /**
     * Writes one last-read entry returned by the server back to the database.
     */
    public void parseBookLastReadData(SyncLastReadData syncData) {
        BookDBManager.getInst().updateBookLastReadSyncData(syncData);
    }

    /**
     * Writes false as the modified value for this last-read entry, passing isErrorAct through.
     */
    public void restoreBookLastReadIsModified(SyncLastReadData syncData, String isErrorAct) {
        BookDBManager.getInst().updateBookLastReadIsModified(syncData, isErrorAct, false);
    }

    /**
     * Merges notes fetched from the server into the database by kind, skipping any null or empty
     * list. For bookmarks, memos and paint entries, the DB manager fills the list passed in. The
     * syncId of each entry added there names local image files, which are then deleted. Draw-line
     * entries have no image files on this path.
     */
    public void parseUserNotesData(String userId, SyncNotesData syncData) {
        if (syncData != null) {

            if ((syncData.bookmark != null) && (syncData.bookmark.size() > 0)) {
                List<SyncMarkData> list = new ArrayList<>();
                BookDBManager.getInst().updateBookMarkSyncData(userId, syncData.bookmark, list);
                for (SyncMarkData markData : list) {
                    // The image path is the kind's personal directory followed directly by the
                    // syncId.
                    String imageDir = BookManager.getInstance().getPersonalBookMarkDir() + markData.syncId;
                    deleteImage(imageDir);
                }
            }
            if ((syncData.cropping != null) && (syncData.cropping.size() > 0)) {
                List<SyncMemoData> list = new ArrayList<>();
                BookDBManager.getInst().updateBookMemoSyncData(userId, syncData.cropping, list);
                for (SyncMemoData memoData : list) {
                    String imageDir = BookManager.getInstance().getPersonalBookMemoDir() + memoData.syncId;
                    deleteImage(imageDir);
                }
            }
            if ((syncData.annotation != null) && (syncData.annotation.size() > 0)) {
                BookDBManager.getInst().updateBookDrawlineSyncData(userId, syncData.annotation);
            }

            if ((syncData.draw != null) && (syncData.draw.size() > 0)) {
                List<SyncTuyaData> list = new ArrayList<>();
                BookDBManager.getInst().updateBookTuyaSyncData(userId, syncData.draw, list);
                for (SyncTuyaData tuyaData : list) {
                    String imageDir = BookManager.getInstance().getPersonalBookPaintDir() + tuyaData.syncId;
                    deleteImage(imageDir);
                    // Paint entries have two files, the base name and the "_tuya" variant, so both
                    // are removed.
                    imageDir = BookManager.getInstance().getPersonalBookPaintDir() + tuyaData.syncId + "_tuya";
                    deleteImage(imageDir);
                }
            }
        }
    }

    /**
     * Deletes the file only if it exists. Any exception is printed and not rethrown, so one failed
     * delete does not stop the caller's loop. It synchronizes on the same instance lock as
     * reNameImage, so a rename and a delete never run at the same time.
     */
    private synchronized void deleteImage(String imageDir) {
        try {
            File f = new File(imageDir);
            if (f.exists())
                f.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the file at imagePath to dir + imgFileName and then records imgFileName for this user
     * and note type. The two parts are joined as plain strings, so dir must end with a separator.
     * A null imagePath returns at once, and a missing source file leaves both the disk and the
     * database unchanged.
     */
    public synchronized void reNameImage(String userId, String imagePath, String dir,
                                         String imgFileName, BookDBManager.SyncNoteType type) {
        if (imagePath == null) {
            return;
        }
        File newFile = new File(dir + imgFileName);

        File file = new File(imagePath);
        if (file.exists()) {
            file.renameTo(newFile);
            updateSyncNotesFileName(userId, type, imgFileName);
        }
    }

    public void updateSyncNotesFileName(String userId, BookDBManager.SyncNoteType type,
                                        String fileName) {
        BookDBManager.getInst().updateSyncNotesFileName(userId, type, fileName);
    }

    public void getUserNotesRequest(String userId) {
        // stopUserNotesRequest builds its id with the same call and arguments, so that
        // removeRequest can match this queued fetch of all server notes.
        long requestId = BookMarkRequest.generateRequestId(GetSyncNotesRequest.class, true);
        String bookPis_URL = PisApiURL.GetSyncUserKNotes();
        GetSyncNotesRequest bookPisReq = new GetSyncNotesRequest(userId, requestId, bookPis_URL);
        reqMgr.addRequest(bookPisReq, Long.MAX_VALUE);
    }

    /**
     * The database lookup runs on a new single-thread executor, and each image load is posted to
     * the main looper. Calling shutdown right after submit lets the submitted task finish, then
     * ends the worker thread.
     */
    public void executeGetBookTuYaNotYetDownloadImages(String bookName) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(() -> {
            for (String imgName : BookDBManager.getInst().getBookTuYaNotYetDownloadImages(bookName)) {
                new Handler(Looper.getMainLooper()).post(() -> SyncNotesPicasso.getInstance()
                        .loadBookTuYaImages(bookName, imgName));
            }
        });
        executorService.shutdown();
    }

    /**
     * Queues uploads in this order: memos, paint entries, bookmarks, draw lines, then recorded
     * deletions. Each step reads its own cursor.
     */
    public void postAllNoteRequest(String userId) {
        postBookMemoRequest(userId);
        postBookTuYaRequest(userId);
        postBookMarkRequest(userId);
        postBookDrawLineRequest(userId);
        postDeleteSyncNotesData(userId);
    }

    public void stopUserNotesRequest() {
        // Recreates the id used by getUserNotesRequest so the pending fetch is removed.
        long requestId = BookMarkRequest.generateRequestId(GetSyncNotesRequest.class, true);
        reqMgr.removeRequest(requestId);
    }

    /**
     * Does nothing unless the document-sync preference is on and the user is logged in. With
     * isAll, the fetch of server notes is also queued after all the uploads.
     */
    public void syncUserNotes(String userId, boolean isAll) {
        if (UserPreferencesManager.getInstance().getMyDocSyncServer()
                && PersonalLogic.getInstance().isLogin()) {
            postAllNoteRequest(userId);
            if (isAll) {
                getUserNotesRequest(userId);
            }
        }
    }

    /**
     * Queues a post of book info for the current user to the base book-info URL.
     */
    public void pisPostBookInfo(BookInfoForPostPisData prm) {
        String userId = SystemManager.getInstance().getCurrentUser();
        long requestId = ImportBookInfoRequest.generateRequestId(ImportBookInfoRequest.class, true);

        String bookPis_URL = PisApiURL.postBookInfo();
        ImportBookInfoRequest bookPisReq = new ImportBookInfoRequest(userId, requestId, bookPis_URL,
                prm);
        reqMgr.addRequest(bookPisReq, -1L);
    }

    /**
     * Sends the same kind of request to the base URL with bookInfoId appended. A null or empty
     * bookInfoId queues nothing.
     */
    public void pisPutBookInfo(BookInfoForPostPisData prm) {
        String bookInfoId = prm.getBookInfoId();
        if ((bookInfoId != null) && (!"".equals(bookInfoId))) {
            String userId = SystemManager.getInstance().getCurrentUser();
            long requestId =
                    ImportBookInfoRequest.generateRequestId(ImportBookInfoRequest.class, true);

            String bookPis_URL = PisApiURL.postBookInfo() + bookInfoId;
            ImportBookInfoRequest putBookPisReq = new ImportBookInfoRequest(userId, requestId,
                    bookPis_URL, prm);
            reqMgr.addRequest(putBookPisReq, -1L);
        }
    }

    /**
     * Converts last-read rows into SyncLastReadData objects and closes the cursor. A null cursor
     * yields an empty list.
     */
    private ArrayList<SyncLastReadData> parseCursorForBookLast(Cursor cursor) {
        ArrayList<SyncLastReadData> syncList = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    SyncLastReadData lastReadData = new SyncLastReadData();
                    int index1 = cursor.getColumnIndex(BookDownloadedTable._id);
                    lastReadData._id = (index1 > -1) ? cursor.getLong(index1) : null;
                    int index2 = cursor.getColumnIndex("syncId");
                    lastReadData.syncId = (index2 > -1) ? cursor.getString(index2) : null;
                    int index3 = cursor.getColumnIndex("bookId");
                    lastReadData.bookId = (index3 > -1) ? cursor.getString(index3) : null;
                    int index4 = cursor.getColumnIndex("chapter");
                    lastReadData.chapId = (index4 > -1) ? cursor.getString(index4) : null;
                    if ("-1".equals(lastReadData.chapPercent)) {
                        lastReadData.chapPercent = null;
                    }
                    int index5 = cursor.getColumnIndex("rate");
                    // The chapter percent comes from the rate column and gets the same "-1" /
                    // "-1.0" clearing as the bookmark percents.
                    lastReadData.chapPercent = (index5 > -1) ? cursor.getDouble(index5) + "" : null;
                    if ("-1".equals(lastReadData.chapPercent) || "-1.0".equals(lastReadData.chapPercent)) {
                        lastReadData.chapPercent = null;
                    }
                    int index6 = cursor.getColumnIndex("pageNo");
                    lastReadData.bookPage =
                            (index6 <= -1 && cursor.isNull(index6)) ? null : cursor.getString(index6);
                    try {
                        // The page is read as text. The text "null" or "-1" clears both page
                        // fields. Otherwise the chapter page is derived through BookLogic from the
                        // bookId and the integer page; for example, the text "12" becomes 12
                        // before the lookup.
                        if ((lastReadData.bookPage != null) && !"null".equals(lastReadData.bookPage)
                                && !"-1".equals(lastReadData.bookPage)) {
                            lastReadData.chapPage = BookLogic.getInstance()
                                    .getBookPageInChapterByBookId(lastReadData.bookId,
                                            Integer.valueOf(lastReadData.bookPage)) + "";
                            if ("-1".equals(lastReadData.chapPage)) {
                                lastReadData.chapPage = null;
                            }
                        } else {
                            lastReadData.bookPage = null;
                            lastReadData.chapPage = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        lastReadData.bookPage = null;
                        lastReadData.chapPage = null;
                    }

                    int index7 = cursor.getColumnIndex("accumulationRate");
                    // accumulationRate is read as text, so only the exact text "-1" is cleared.
                    lastReadData.accPercent = (index7 > -1) ? cursor.getString(index7) : null;
                    if ("-1".equals(lastReadData.accPercent)) {
                        lastReadData.accPercent = null;
                    }
                    int index8 = cursor.getColumnIndex("isModified");
                    // The modified flag is copied as text and sent along with the row.
                    lastReadData.isModify = (index8 > -1) ? cursor.getString(index8) : null;

                    syncList.add(lastReadData);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return syncList;
    }

    public void getBookLastReadRequest(String userId) {
        // Queues one fetch of all server last-read positions, only when last-read sync is enabled
        // and the user is logged in.
        if (UserPreferencesManager.getInstance().getLastReadSyncServer()
                && PersonalLogic.getInstance().isLogin()) {
            long requestId =
                    BookLastReadRequest.generateRequestId(GetSyncLastReadRequest.class, true);
            String bookPis_URL = PisApiURL.GetSyncUserBookLastRead();
            GetSyncLastReadRequest bookPisReq =
                    new GetSyncLastReadRequest(userId, requestId, bookPis_URL);
            reqMgr.addRequest(bookPisReq, Long.MAX_VALUE);
        }
    }

    /**
     * Sends every row from getSyncLastReadData in one request, with true and isAll as the last two
     * arguments. Before queuing, it stores the current time in seconds as the last post time,
     * which postLastReadPeriodTimer measures from. An empty result changes nothing.
     */
    public void postUserAllBookLastRead(String userId, boolean isAll) {
        if (UserPreferencesManager.getInstance().getLastReadSyncServer()
                && PersonalLogic.getInstance().isLogin()) {
            ArrayList<SyncLastReadData> syncList = new ArrayList<>();
            Cursor cursor = BookDBManager.getInst().getSyncLastReadData(userId);
            syncList = parseCursorForBookLast(cursor);
            SystemManager.dbgLog("DeBug",
                    "postUserAllBookLastRead syncList size = " + syncList.size());
            if (syncList.size() != 0) {
                UserPreferencesManager.getInstance()
                        .setPostUserLastReadLastModifiedTime(System.currentTimeMillis() / 1000 + "");
                String bookPis_URL = PisApiURL.GetSyncUserBookLastRead();
                String lastModifyTime =
                        UserPreferencesManager.getInstance().getUserLastReadLastModifiedTime();
                long lastTime = 0;
                // A null or empty stored time gives an offset of 0. Non-numeric text makes
                // Long.valueOf throw.
                if (lastModifyTime != null && !lastModifyTime.equals("")) {
                    lastTime = Long.valueOf(lastModifyTime);
                }
                long requestId = Request.generateRequestId(BookLastReadRequest.class, true) +
                        lastTime;
                long execTime = System.currentTimeMillis();
                BookLastReadRequest bookPisReq = new BookLastReadRequest(userId, requestId,
                        bookPis_URL, syncList, true, isAll);
                reqMgr.addRequest(bookPisReq, execTime);
            }
        }
    }

    /**
     * Same shape as postUserAllBookLastRead, but it reads rows from getSyncLastReadDataNSyncId and
     * passes false as the second-to-last flag. It does not touch the stored post time, so the
     * daily timer's starting point stays unchanged.
     */
    public void postUserBookLastReadNSyncId(String userId, boolean isAll) {
        if (UserPreferencesManager.getInstance().getLastReadSyncServer()
                && PersonalLogic.getInstance().isLogin()) {
            ArrayList<SyncLastReadData> syncList = new ArrayList<>();
            Cursor cursor = BookDBManager.getInst().getSyncLastReadDataNSyncId(userId);
            syncList = parseCursorForBookLast(cursor);
            SystemManager.dbgLog("DeBug",
                    "postUserBookLastReadNSyncId syncList size = " + syncList.size());
            if (syncList.size() != 0) {
                String bookPis_URL = PisApiURL.GetSyncUserBookLastRead();
                String lastModifyTime =
                        UserPreferencesManager.getInstance().getUserLastReadLastModifiedTime();
                long lastTime = 0;
                if (lastModifyTime != null && !lastModifyTime.equals("")) {
                    lastTime = Long.valueOf(lastModifyTime);
                }
                long requestId =
                        Request.generateRequestId(BookLastReadRequest.class, true) + lastTime;
                long execTime = System.currentTimeMillis();

                BookLastReadRequest bookPisReq = new BookLastReadRequest(userId, requestId,
                        bookPis_URL, syncList, false, isAll);
                reqMgr.addRequest(bookPisReq, execTime);
            }
        }
    }

    /**
     * Uses the same query, URL and id scheme as postUserBookLastReadNSyncId, but always passes
     * false as the last flag.
     */
    public void postUserBookLastReadByBookId(String userId, String bookId) {
        if (UserPreferencesManager.getInstance().getLastReadSyncServer()
                && PersonalLogic.getInstance().isLogin()) {
            ArrayList<SyncLastReadData> syncList = new ArrayList<>();
            Cursor cursor = BookDBManager.getInst().getSyncLastReadDataNSyncId(userId);
            syncList = parseCursorForBookLast(cursor);
            SystemManager.dbgLog("DeBug",
                    "postUserBookLastReadNSyncId syncList size = " + syncList.size());
            if (syncList.size() != 0) {
                String bookPis_URL = PisApiURL.GetSyncUserBookLastRead();
                String lastModifyTime =
                        UserPreferencesManager.getInstance().getUserLastReadLastModifiedTime();
                long lastTime = 0;
                if (lastModifyTime != null && !lastModifyTime.equals("")) {
                    lastTime = Long.valueOf(lastModifyTime);
                }
                long requestId =
                        Request.generateRequestId(BookLastReadRequest.class, true) + lastTime;
                long execTime = System.currentTimeMillis();

                BookLastReadRequest bookPisReq = new BookLastReadRequest(userId, requestId,
                        bookPis_URL, syncList, false, false);
                reqMgr.addRequest(bookPisReq, execTime);
            }
        }
    }

    /**
     * Queues one request per last-read row. The syncId is appended when present, and the row _id
     * offsets the request id so each row's request is distinct.
     */
    public void putUserBookLastRead(String userId) {
        if (UserPreferencesManager.getInstance().getLastReadSyncServer()
                && PersonalLogic.getInstance().isLogin()) {
            ArrayList<SyncLastReadData> syncList = new ArrayList<>();
            Cursor cursor = BookDBManager.getInst().getSyncLastReadData(userId);
            syncList = parseCursorForBookLast(cursor);
            for (SyncLastReadData lastRead : syncList) {
                String bookPis_URL = PisApiURL.GetSyncUserBookLastRead();
                if (lastRead.syncId != null) {
                    bookPis_URL += lastRead.syncId;
                }
                long requestId = Request.generateRequestId(BookLastReadRequest.class, true) +
                        lastRead._id;
                long execTime = System.currentTimeMillis();

                BookLastReadRequest bookPisReq = new BookLastReadRequest(userId, requestId,
                        bookPis_URL, lastRead);
                reqMgr.addRequest(bookPisReq, execTime);
            }
        }
    }

    /**
     * Handles the rows for one book. A row without a syncId sends the whole fetched list through
     * the list constructor with both flags false. A row with a syncId sends only itself to the URL
     * ending in that syncId.
     */
    public void putUserBookLastReadbyBookId(String userId, String bookId) {
        if (UserPreferencesManager.getInstance().getLastReadSyncServer()
                && PersonalLogic.getInstance().isLogin()) {
            ArrayList<SyncLastReadData> syncList;
            Cursor cursor = BookDBManager.getInst().getSyncLastReadDataBookId(userId, bookId);

            syncList = parseCursorForBookLast(cursor);
            for (SyncLastReadData lastRead : syncList) {
                String bookPis_URL = PisApiURL.GetSyncUserBookLastRead();
                if (lastRead.syncId != null) {
                    bookPis_URL += lastRead.syncId;
                }
                long requestId = Request.generateRequestId(BookLastReadRequest.class, true) +
                        lastRead._id;
                long execTime = System.currentTimeMillis();

                BookLastReadRequest bookPisReq;

                if (lastRead.syncId == null) {
                    bookPisReq = new BookLastReadRequest(userId, requestId, bookPis_URL, syncList,
                            false, false);
                } else {
                    bookPisReq = new BookLastReadRequest(userId, requestId, bookPis_URL, lastRead);
                }

                reqMgr.addRequest(bookPisReq, execTime);
            }
        }
    }

    /**
     * Writes the server's last-read positions to the database only for a non-null, non-empty list,
     * and logs the update's result.
     */
    public void parseUserLastReadData(String userId, List<SyncLastReadData> getUserList) {
        if (getUserList != null && getUserList != null && getUserList.size() > 0) {
            SystemManager.dbgLog("DeBug", "parseUserLastReadData ret = "
                    + BookDBManager.getInst().updateBookLastReadSyncData(userId, getUserList));
        }
    }

    public void stopUserLastReadRequest() {
        // Built with the same class argument as the id in getBookLastReadRequest, so removeRequest
        // can target that pending fetch.
        long requestId = BookMarkRequest.generateRequestId(GetSyncLastReadRequest.class, true);
        reqMgr.removeRequest(requestId);
    }

    /**
     * Each call starts a new Timer thread with its own repeating task.
     */
    public void postLastReadPeriodTimer() {
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis() / 1000;
                // The stored post time is seconds text written by postUserAllBookLastRead. It must
                // be numeric, because Long.valueOf throws otherwise, and an exception escaping run
                // cancels this Timer.
                long basicTime = Long.valueOf(
                        UserPreferencesManager.getInstance().getPostUserLastReadLastModifiedTime());
                // Counts whole days since the last full post. For example, 90000 seconds gives
                // 90000 / 86400 = 1 and posts, while 80000 seconds gives 0 and skips until a later
                // run.
                int interval = (int) ((currentTime - basicTime) / (24 * 3600));
                if (interval >= 1) {
                    postUserAllBookLastRead(SystemManager.getInstance().getCurrentUser(), true);
                }
            }
        };
        // The first run is after 200 ms, then every 30 minutes.
        timer.schedule(timerTask, 200, 30 * 60 * 1000);

    }

    /**
     * Offers to turn on last-read sync. The dialog appears only for a logged-in user who has sync
     * off and has not yet answered it.
     */
    public void alertLastReadSyncTime(Activity activity) {
        if (!PersonalLogic.getInstance().isLogin()) {
            return;
        }
        if (UserPreferencesManager.getInstance().getLastReadSyncServer()) {
            return;
        }
        if (UserPreferencesManager.getInstance().getLastReadSyncAlert()) {
            return;
        }
        Dialog dialog = new CustomAlertDialogBuilder(activity, R.style.ShelfBookInfoDialog,
                activity.getString(R.string.kbook_alert) + "\n\n" +
                        activity.getResources().getString(R.string.is_sync_last_read_alert),
                activity.getResources().getString(R.string.no_sync),
                activity.getResources().getString(R.string.sync),
                new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                    @Override
                    public void onLeftBtnOnClick() {
                        // Declining records only that the alert was answered. Sync stays off and
                        // the dialog is not shown again.
                        UserPreferencesManager.getInstance().saveLastReadSyncAlert(true);
                    }

                    @Override
                    public void onRightBtnOnClick() {
                        // Accepting turns sync on, records the answer, and immediately posts all
                        // last-read rows with isAll false.
                        UserPreferencesManager.getInstance().saveLastReadSyncServer(true);
                        UserPreferencesManager.getInstance().saveLastReadSyncAlert(true);
                        SyncNotesLogic.getInstance()
                                .postUserAllBookLastRead(
                                        SystemManager.getInstance().getCurrentUser(), false);
                    }
                });
        // Not cancelable, so the dialog can only be closed through the two buttons.
        dialog.setCancelable(false);
        dialog.show();
    }
}
