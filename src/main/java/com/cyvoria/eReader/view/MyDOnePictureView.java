/*
 * Renders one entry of the personal document list as a card. The entry can be a memo, cut,
 * painting, highlight or bookmark. The constructor picks the picture section or the highlight
 * section by type. It loads the picture from a local file or, failing that, by sync id. It then
 * fills in note text, the colored highlight and a chapter page or percent line. Taps are routed to
 * the listener method that matches the type. Null data shows only the empty placeholder.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.fragment.personal.MyDocumentFragment;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.syncNotes.SyncNotesPicasso;

import java.util.Locale;

public class MyDOnePictureView extends LinearLayout {
    Context mContext;
    RelativeLayout mydocumentLayout;
    LinearLayout pictureMemoLayout;
    LinearLayout drawlineNoteLayout;
    ImageView picture;
    ImageView tagImg;
    TextView tagText;
    ImageView emptyImg;
    TextView memoText;
    TextView noteText;
    TextView drawlineText;
    TextView mTvTagBookName;
    TextView mChapterName;
    TextView mPageText;

    /**
     * Stays empty when a Cut entry has no filename, and loadFile is then called with this empty
     * string.
     */
    String imgSrc = "";

    MyDocumentFragment.MyDocNoteClickListener mClickListener;

    public MyDOnePictureView(Context context, final MyDocumentData data, MyDocumentFragment.MyDocNoteClickListener listener) {
        super(context);
        mContext = context;
        mClickListener = listener;

        LayoutInflater inflater = LayoutInflater.from(mContext);
        inflater.inflate(R.layout.fragment_mydocument_1picture_layout, this);

        mydocumentLayout = (RelativeLayout) findViewById(R.id.mydocument_layout);
        pictureMemoLayout = (LinearLayout) findViewById(R.id.mydocument_picture_memo_layout);
        drawlineNoteLayout = (LinearLayout) findViewById(R.id.mydocument_drawline_note_layout);
        picture = (ImageView) findViewById(R.id.mydocument_picture);
        tagImg = (ImageView) findViewById(R.id.mydocument_picture_tag_img);
        tagText = (TextView) findViewById(R.id.mydocument_picture_tag_text);
        emptyImg = (ImageView) findViewById(R.id.mydocument_empty);
        memoText = (TextView) findViewById(R.id.mydocument_picture_memo);
        noteText = (TextView) findViewById(R.id.mydocument_drawline_note);
        drawlineText = (TextView) findViewById(R.id.mydocument_drawline);
        mTvTagBookName = (TextView) findViewById(R.id.mydocument_picture_tag_book_name_text);
        mChapterName = findViewById(R.id.mydocument_book_chapter_name_text);
        mPageText = findViewById(R.id.mydocument_book_page_text);

        // These start hidden; only a bookmark makes the chapter and page texts visible again.
        emptyImg.setVisibility(View.GONE);
        mChapterName.setVisibility(View.GONE);
        mPageText.setVisibility(View.GONE);

        // Null data returns before any click listener is set, so tapping the placeholder does
        // nothing. On pads the card gets 5dp padding on each side.
        if (data == null) {
            emptyImg.setVisibility(View.VISIBLE);
            if( SystemManager.getInstance().isPad() ) {
                mydocumentLayout.setPadding(SystemManager.getInstance().convertDpToPixel(5),
                        SystemManager.getInstance().convertDpToPixel(5),
                        SystemManager.getInstance().convertDpToPixel(5),
                        SystemManager.getInstance().convertDpToPixel(5));
            }
            return;
        }

        if (data.getLastModifiedTime() != null) {
            // The stored time is parsed as seconds and multiplied by 1000 for milliseconds. %tb
            // gives the abbreviated English month and %td the two-digit day of month. A
            // non-numeric value throws NumberFormatException.
            String monthString = String.format(Locale.US, "%tb", Long.valueOf(data.getLastModifiedTime()) * 1000);
            String dayString = String.format(Locale.US, "%td", Long.valueOf(data.getLastModifiedTime()) * 1000);
            tagText.setText(monthString + " " + dayString);
        }

        mTvTagBookName.setText(data.getBookname());

        // The type is compared with equals on the returned string, so a null type throws here.
        if (data.getType().equals("Memo")) {
            pictureMemoLayout.setVisibility(View.VISIBLE);
            drawlineNoteLayout.setVisibility(View.GONE);

            tagImg.setBackgroundResource(R.drawable.clip);

            // A local file is preferred. Without one, the image is fetched by sync id, but only
            // when the sync status is not "0" and the id is non-empty.
            if(data.getFilename() != null && !"".equals(data.getFilename())){
                imgSrc = "file://" +
                        BookManager.getInstance().getPersonalBookMemoDir() +
                        data.getFilename();
                SyncNotesPicasso.getInstance().loadFile(imgSrc, picture, true);
            }
            else if(!"0".equals(data.getSyncStatus())){
                String syncID = data.getSyncId();
                if(syncID != null && !"".equals(syncID)){
                    SyncNotesPicasso.getInstance().loadAndSaveImage(syncID, BookDBManager.SyncNoteType.BookMemo, picture);
                }
            }

        } else if (data.getType().equals("Cut")) {
            pictureMemoLayout.setVisibility(View.VISIBLE);
            drawlineNoteLayout.setVisibility(View.GONE);

            tagImg.setBackgroundResource(R.drawable.clip);
            // Cut entries have no sync fallback; a null filename leaves imgSrc unchanged.
            imgSrc = (data.getFilename() != null)
                    ? "file://" + BookManager.getInstance().getPersonalBookCutDir() + data.getFilename()
                    : imgSrc;
            SyncNotesPicasso.getInstance().loadFile(imgSrc, picture, true);
        } else if (data.getType().equals("Paint")) {
            pictureMemoLayout.setVisibility(View.VISIBLE);
            drawlineNoteLayout.setVisibility(View.GONE);

            tagImg.setBackgroundResource(R.drawable.painting);

            if(data.getFilename() != null && !"".equals(data.getFilename())){
                imgSrc = "file://" +
                        BookManager.getInstance().getPersonalBookPaintDir() +
                        data.getFilename();
                SyncNotesPicasso.getInstance().loadFile(imgSrc, picture, true);
            }
            else if(!"0".equals(data.getSyncStatus())){
                String syncID = data.getSyncId();
                if(syncID != null && !"".equals(syncID)){
                    SyncNotesPicasso.getInstance().loadAndSaveImage(syncID, BookDBManager.SyncNoteType.BookTuYa, picture);
                }
            }

        } else if (data.getType().equals("DrawLineNote") || data.getType().equals("ArticleDrawLineNote")) {


            // Highlight types show only the text section, with no picture.
            tagImg.setBackgroundResource(R.drawable.highlight);
            drawlineNoteLayout.setVisibility(View.VISIBLE);
            pictureMemoLayout.setVisibility(View.GONE);


        } else if (data.getType().equals("BookMark")) {
            pictureMemoLayout.setVisibility(View.VISIBLE);

            if(data.getFilename() != null && !"".equals(data.getFilename())){
                imgSrc = "file://" +
                        BookManager.getInstance().getPersonalBookMarkDir() +
                        data.getFilename();
                SyncNotesPicasso.getInstance().loadFile(imgSrc, picture, true);
            }
            else if(!"0".equals(data.getSyncStatus())){
                String syncID = data.getSyncId();
                if(syncID != null && !"".equals(syncID)){
                    SyncNotesPicasso.getInstance().loadAndSaveImage(syncID, BookDBManager.SyncNoteType.BookMark, picture);
                }
                else{
                    // With no picture source, phones hide the picture section. Pads, including the
                    // 768 variant, keep it visible.
                    if(!SystemManager.getInstance().isPad() && !SystemManager.getInstance().isPad768()) {
                        pictureMemoLayout.setVisibility(View.GONE);
                    }
                }
            }
            else{
                if(!SystemManager.getInstance().isPad() && !SystemManager.getInstance().isPad768()) {
                    pictureMemoLayout.setVisibility(View.GONE);
                }
            }

            // Only bookmarks show the chapter name and the position line.
            mChapterName.setVisibility(View.VISIBLE);
            mPageText.setVisibility(View.VISIBLE);

            tagImg.setBackgroundResource(R.drawable.bookmarks);
            drawlineNoteLayout.setVisibility(View.GONE);

            if(SystemManager.getInstance().isPad()){
                pictureMemoLayout.setPadding(0,0,0, SystemManager.getInstance().convertDpToPixel(20));
            }
        }


        // The memo text is filled only when the picture section is visible; an empty or null note
        // hides it.
        if (pictureMemoLayout.getVisibility() == View.VISIBLE) {
            if (data.getNote() != null && !data.getNote().isEmpty()) {
                memoText.setText(data.getNote());
            } else {
                memoText.setVisibility(View.GONE);
            }
        }

        if (drawlineNoteLayout.getVisibility() == View.VISIBLE) {
            if (data.getContent() != null && !data.getContent().isEmpty()) {
                SpannableString spannableString = new SpannableString(data.getContent());
                // Colors match only these exact rgba strings. Any other string, including one with
                // spaces or a null color, gets the same blue as the second case.
                if (data.getColor() != null && data.getColor().equals("rgba(255,222,0,0.3)")) {
                    spannableString.setSpan(new BackgroundColorSpan(Color.parseColor("#76ffde00")), 0, data.getContent().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (data.getColor() != null && data.getColor().equals("rgba(82,209,246,0.3)")) {
                    spannableString.setSpan(new BackgroundColorSpan(Color.parseColor("#7652d1f6")), 0, data.getContent().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (data.getColor() != null && data.getColor().equals("rgba(255,121,249,0.3)")) {
                    spannableString.setSpan(new BackgroundColorSpan(Color.parseColor("#76ff79f9")), 0, data.getContent().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (data.getColor() != null && data.getColor().equals("rgba(199,237,108,0.3)")) {
                    spannableString.setSpan(new BackgroundColorSpan(Color.parseColor("#76c7ed6c")), 0, data.getContent().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    spannableString.setSpan(new BackgroundColorSpan(Color.parseColor("#7652d1f6")), 0, data.getContent().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                drawlineText.setText(spannableString);
            }

            if (data.getNote() != null && !data.getNote().isEmpty()) {
                noteText.setText(data.getNote());
            } else {
                noteText.setVisibility(View.GONE);
                // Without a note, the highlighted text may use up to 7 lines.
                drawlineText.setMaxLines(7);
            }

        }

        // The chapter name is set for every type but is only visible for bookmarks.
        if(data.getChaptername() != null){
            mChapterName.setText(data.getChaptername());
        }
        // 格式 0 與 7 顯示百分比，其餘顯示頁數
        if (!"0".equals(data.getFormat()) && !"7".equals(data.getFormat())) {
            // parseInt throws on non-numeric text. A negative page in chapter falls back to the
            // whole-book page, so "-1" with page number "120" shows "全書第120頁".
            if(data.getPageInChapter() != null && Integer.parseInt(data.getPageInChapter())>=0){
                mPageText.setText(String.format("第%s頁", data.getPageInChapter()));
            }
            else{
                mPageText.setText(String.format("全書第%s頁", data.getPageno()));
            }

        } else {
            // A negative chapter percent falls back to the whole-book percent with one decimal.
            // For example, 12.34 shows "全書12.3%".
            double nPercentOfChap = data.getPercentInChapter();
            if (nPercentOfChap < 0)
                mPageText.setText(String.format("全書%.01f", data.getPercent()) + "%");
            else
                mPageText.setText(String.format("%.01f", data.getPercentInChapter()) + "%");

        }

        // Bookmarks open the book. Memos open the memo view, and Cut and Paint open the image
        // view. Every other type, including both highlight types, opens the highlight editor.
        this.setOnClickListener(v -> {
            if(data.getType().equals("BookMark")){
                mClickListener.onOpenBook(data);
            }
            else if (data.getType().equals("Memo")) {

                mClickListener.onShowMemoNoteView(data);
            } else if (data.getType().equals("Cut")) {
                mClickListener.onShowImageNoteView(data);
            } else if (data.getType().equals("Paint")) {

                mClickListener.onShowImageNoteView(data);
            } else {
                mClickListener.onShowDrawLineEditView(data);
            }
        });

    }
}
