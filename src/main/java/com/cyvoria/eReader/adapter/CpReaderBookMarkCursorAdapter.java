/*
 * Lists a book's bookmarks from a cursor, each row with a thumbnail, a name, a month/day date, an
 * optional in-chapter percentage and delete and select actions. The constructor reads the id,
 * format and trial flag from the BookInfo. swapCursor caches the column indexes that bindView then
 * reads for every row. Thumbnails are file URLs under the book's extract directory, chosen by
 * format and page number and loaded with Glide, and EPUB rows hide the image. Deleting goes
 * through BookLogic and then notifies the OnAdapterAction. Selecting passes the row's chapter,
 * page and percent to the quick-menu listener.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.db.book.table.BookMarkTable;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.StringUtil;
import com.cyvoria.eReader.view.ReaderQuickMenuView;

import java.io.File;

public class CpReaderBookMarkCursorAdapter extends CursorAdapter {


    /**
     * Layout codes the constructor maps book formats onto; only Format_EPUB is compared later.
     */
    private static final int Format_PDF = 1;
    private static final int Format_EPUB = 2;
    private int format;
    private boolean isTrial;
    private OnAdapterAction onAdapterAction;

    private ReaderQuickMenuView.ReaderQuickMenuAdapterListener mListener;

    public CpReaderBookMarkCursorAdapter(Context context, Cursor c, int flags, BookInfo bookInfo) {
        super(context, c, flags);

        mInfo = bookInfo;
        mBookId = mInfo.getBook_id();
        format = mInfo.getFormat();
        isTrial = mInfo.getBookIsTrial();
        // map the book format onto the two layouts used here
        switch (format) {
            // Any format not listed in these cases keeps its raw BookInfo value in format.
            case BookDBManager.BOOK_FORMAT_EPUB :
            case BookDBManager.BOOK_FORMAT_EPUB_REFLOW :
                format = Format_EPUB;
                break;
            case BookDBManager.BOOK_FORMAT_TPDF :
            case BookDBManager.BOOK_FORMAT_PPDF :
                format = Format_PDF;
                break;
        }
    }

    public void setOnAdapterAction(OnAdapterAction onAdapterAction) {
        this.onAdapterAction = onAdapterAction;
    }

    public void setReaderQuickMenuAdapterListener(ReaderQuickMenuView.ReaderQuickMenuAdapterListener listener){
        this.mListener = listener;
    }

    /**
     * Directory name under the extract directory that holds page images for fixed-layout EPUB.
     * While it is null, those bookmarks show no image.
     */
    public void setEpubMediaDir(String mediaDir) {
        mEpubMediaDir = mediaDir;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final ViewHolder holder = new CpReaderBookMarkCursorAdapter.ViewHolder();
        View view = LayoutInflater.from(context).inflate(R.layout.view_reader_book_mark_child, parent, false);
        holder.ImgV = view.findViewById(R.id.reader_quick_menu_mark_ImgV);
        holder.chpaterV = view.findViewById(R.id.reader_quick_menu_mark_chapter_nameV);
        holder.dateV = view.findViewById(R.id.reader_quick_menu_mark_dateV);
        holder.ivDelete = view.findViewById(R.id.ivDelete);
        holder.view_reader_book_mark_front = view.findViewById(R.id.view_reader_book_mark_child_Layout);
        holder.percentInChapterTV = view.findViewById(R.id.reader_quick_menu_mark_chapter_percent);


        view.setTag(holder);
        return view;
    }

    int _idIndex;
    int dateIndex;
    int chapterNameIndex;
    int pageNoIndex;
    int chapterIndex;
    int percentIndex;
    int percentInChapterIndex;
    /**
     * Id, date and name columns are required and throw when missing. The others use getColumnIndex
     * and are -1 when absent. A null cursor leaves the previous indexes in place.
     */
    @Override
    public Cursor swapCursor(Cursor newCursor){
        if(newCursor != null) {
            _idIndex = newCursor.getColumnIndexOrThrow(BookMarkTable._id);
            dateIndex = newCursor.getColumnIndexOrThrow("lastModifiedTime");
            chapterNameIndex = newCursor.getColumnIndexOrThrow("name");
            pageNoIndex = newCursor.getColumnIndex("pageNo");
            chapterIndex = newCursor.getColumnIndex("chapter");
            percentIndex = newCursor.getColumnIndex("percent");
            percentInChapterIndex = newCursor.getColumnIndex("percentInChapter");
        }

        return super.swapCursor(newCursor);
    }
    /**
     * Set once in the constructor; bindView reads the raw format from it on every row, not the
     * mapped format field.
     */
    private BookInfo mInfo;
    private String mBookId = null;

    private String mEpubMediaDir = null;

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (CpReaderBookMarkCursorAdapter.ViewHolder) view.getTag();

        // Captured by the click listeners below, so each binding acts on the bookmark this row now
        // shows.
        String _id = cursor.getString(_idIndex);
        String lastModifiedTime = cursor.getString(dateIndex);
        int pageNo = cursor.getInt(pageNoIndex);
        String name = cursor.getString(chapterNameIndex);
        holder.chapter = cursor.getString(chapterIndex);
        holder.pageNo = pageNo;
        holder.percent = cursor.getDouble(percentInChapterIndex);
        holder.fileName = name;
        double percentInChapter = cursor.getDouble(percentInChapterIndex);
        // For the three PDF formats, the file index is pageNo minus one: page 7 becomes index 6,
        // named 006 below. TPDF and FAKEPDF rows also show a page label in place of the stored
        // name.
        int index = pageNo;
        if( mInfo.getFormat() == BookDBManager.BOOK_FORMAT_TPDF ) {
            index = pageNo - 1;
            name = "第"+pageNo+"頁";
        } else if( mInfo.getFormat() == BookDBManager.BOOK_FORMAT_PPDF ) {
            index = pageNo - 1;
        } else if( mInfo.getFormat() == BookDBManager.BOOK_FORMAT_FAKEPDF ) {
            index = pageNo - 1;
            name = "第"+pageNo+"頁";
        }

        String filePath = "file://";
        // Fixed-layout EPUB keeps pageNo as the index, so a missing page_7.png falls back to the
        // file 007 at the extract root.
        if ( mInfo.getFormat() == BookDBManager.BOOK_FORMAT_EPUB_FIX) {
            String dir = BookLogic.getInstance().getBookExtractDirPath(mBookId, isTrial);
            String tmpPath = "";
            if (mEpubMediaDir != null) {
                tmpPath = dir + "/" + mEpubMediaDir + "/page_" + pageNo + ".png";
            }
            if (!tmpPath.isEmpty()) { // 有media
                File tmpFile = new File(tmpPath);
                if (tmpFile.exists()) { // media存在, 直接顯示圖檔
                    filePath += tmpPath;
                } else { // 若media不存在, 改抓CP封面圖
                    String srtIndex = String.format("%1$03d", index);
                    filePath = "file://" + dir + "/" + srtIndex;
                }
            }  else { // 若沒有media, 不顯示圖
                filePath = tmpPath;
            }

        } else if ( mInfo.getFormat() != BookDBManager.BOOK_FORMAT_FAKEPDF ) {
            String srtIndex = String.format("%1$03d", index);
            String dir = BookLogic.getInstance().getBookExtractDirPath(mBookId, isTrial);
            filePath += dir + "/" + srtIndex;
        }

        if ( mInfo.getFormat() != BookDBManager.BOOK_FORMAT_FAKEPDF ) {
            // Clearing first keeps a recycled row from showing the previous bookmark's image while
            // Glide loads. Skipping the memory cache makes each bind fetch the file again rather
            // than reuse an in-memory copy.
            holder.ImgV.setImageBitmap(null);
            Glide.with(holder.ImgV)
                    .load(filePath)
                    .skipMemoryCache(true)
                    .fitCenter()
                    .into(holder.ImgV);
        }

        long time = 0;
        try {
            // The stored value is treated as seconds and scaled to milliseconds, e.g. 120 becomes
            // 120000. Unparsable text, null included, falls back to 0.
            time = Long.parseLong(lastModifiedTime);
            time = time * 1000;
        } catch (NumberFormatException e) {
            time = 0;
            e.printStackTrace();
        }

        holder._id = _id;
        holder.chpaterV.setText(name);
        holder.dateV.setText(StringUtil.getStrTime(time, "MM/dd"));

        // A negative percent hides the label. A valid percent shows it again, so a recycled row
        // does not stay hidden.
        if (percentInChapter >= 0) {
            holder.percentInChapterTV.setVisibility(View.VISIBLE);
            // One decimal in the default locale, e.g. 42.36 becomes 42.4%.
            holder.percentInChapterTV.setText(String.format("%.01f", percentInChapter) + "%");
        } else {
            holder.percentInChapterTV.setVisibility(View.GONE);
        }

        // do not load image in epub
        if (format == Format_EPUB) {
            // Visibility is never restored, but every row of one adapter shares its format, so no
            // recycled row needs the image back.
            holder.ImgV.setVisibility(View.GONE);
        }

        // A new listener is set on each bind, so the captured id always matches the row shown. The
        // removed row is not dropped from the cursor here; the OnAdapterAction callback, given an
        // empty string, is the only follow-up.
        holder.ivDelete.setOnClickListener(v -> {
            BookLogic.getInstance( ).deleteMarkByIndex(_id);
            if (onAdapterAction != null) {
                onAdapterAction.swipeViewDeleteBook("");
            }
        });

        // The listener gets the id parsed as a long, plus the chapter, page, percent and name the
        // holder saved at bind time.
        View.OnClickListener selectBookMarkListener = v -> {
            if (mListener != null) {
                mListener.selected(this, Long.parseLong(_id), holder.chapter, holder.pageNo, holder.percent, holder.fileName);
            }
        };

        holder.view_reader_book_mark_front.setOnClickListener(selectBookMarkListener);
    }

    /**
     * Per-row values saved at bind time for the click handlers, plus the row's views looked up
     * once in newView.
     */
    static class ViewHolder{
        String _id;
        String chapter;
        String fileName;
        int pageNo;
        double percent;
        ImageView ImgV;
        TextView chpaterV;
        TextView dateV;
        ImageView ivDelete;
        TextView percentInChapterTV;

        LinearLayout view_reader_book_mark_front;
    }

}
