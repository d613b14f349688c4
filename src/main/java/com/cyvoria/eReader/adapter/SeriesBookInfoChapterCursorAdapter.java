/*
 * Lists a book's chapters in a RecyclerView from a cursor, marking the chapter with saved reading
 * progress, showing optional PDF chapter covers and text-to-speech badges, and deciding per row
 * whether a chapter may be opened. updateBookInfo must run before rows are bound: it loads the
 * BookInfo and saved chapter that binding and clicks read, and its book-life flag decides which
 * columns swapCursor requires. Speech state comes from a map of book id to audio entries plus the
 * currently playing ids, which callers push in through the update methods. Row taps open the book
 * at a chapter through the callback when it is downloaded, or through the hosting activity
 * otherwise.
 */
package com.cyvoria.eReader.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.TtsAudio;
import com.cyvoria.eReader.fragment.books.ChapterOperationCallbackInterface;
import com.cyvoria.eReader.manager.SystemManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class SeriesBookInfoChapterCursorAdapter extends CursorRecyclerViewAdapter<SeriesBookInfoChapterCursorAdapter.ViewHolder> {

    /**
     * The only view type; getItemViewType always returns it, so onCreateViewHolder always inflates
     * a chapter row.
     */
    private static final int TYPE_ITEM = 1;
    /**
     * Cursor column positions, set by swapCursor.
     */
    int chapterIndex;
    int nameIndex;
    int pdfImgIndex;
    int downloadedNumIndex;
    int totalNumIndex;
    int isDownloadedIndex;
    int pageNoIndex;
    int allDownloadProgressIndex;
    int chapterIdIndex;
    private boolean hasPDFChapterCover = false;
    protected Toast mToast;
    private BookInfo bookInfo;
    /**
     * Chapter holding the saved reading progress, taken from BookInfo; empty when no book was
     * found.
     */
    private String rateChapter = "";
    private boolean isLoadingChapter = false;
    /**
     * When true, swapCursor does not require the download columns.
     */
    private boolean mIsBookLife = false;
    private Activity activity;
    private String pkgId;
    private BookLogic.BookSelfType bookSelfType;
    private ChapterOperationCallbackInterface callback;
    private boolean isEnableMultiFormat;
    /**
     * Playing book and chapter, compared with each row's chapter value to pick the playing icon.
     */
    private String curPlayingBookId = "";
    private String curPlayingChapterId = "";

    /**
     * Keys are book ids; each list holds that book's audio entries across chapters.
     */
    private HashMap<String, List<TtsAudio>> ttsAudioList;

    public SeriesBookInfoChapterCursorAdapter(Activity activity, ChapterOperationCallbackInterface callback, Cursor cursor, boolean isEnableMultiFormat, BookLogic.BookSelfType type, String pkgId, HashMap<String, List<TtsAudio>> ttsAudioList) {
        super(activity, cursor);
        this.activity = activity;
        this.callback = callback;
        this.pkgId = pkgId;
        this.isEnableMultiFormat = isEnableMultiFormat;
        this.bookSelfType = type;
        this.ttsAudioList = ttsAudioList;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final Cursor cursor) {
        // bookInfo is read throughout binding, so updateBookInfo must have found a book before
        // rows bind.
        final String chapter = cursor.getString(chapterIndex);
        final String chapterId = cursor.getString(chapterIdIndex);
        String name =  cursor.getString(nameIndex);
        final String chapterName = name;
        String pdfImg = cursor.getString(pdfImgIndex);
        final ItemViewHolder viewholder = (ItemViewHolder)viewHolder;

        ViewGroup.LayoutParams params = viewholder.chapterTitleMid.getLayoutParams();
        // When the book has any speech entries, the chapter column must parse as an integer to
        // look up this chapter's audio; with audio the title gets a 60dp right margin to leave
        // room for the badge, otherwise 12dp.
        if (ttsAudioList != null && ttsAudioList.containsKey(bookInfo.getBook_id())) {
            List<TtsAudio> audioList = findTtsAudioByBookAndChapter(bookInfo.getBook_id(), Integer.parseInt(chapter));
            boolean isTtsExist = audioList != null && !audioList.isEmpty();
            // Shows the playing icon only when audio exists and both playing ids match, ignoring
            // case; the playing chapter id is compared with the chapter column, not with
            // chapterId.
            boolean isPlaying =  isTtsExist && curPlayingBookId != null && curPlayingBookId.equalsIgnoreCase(bookInfo.getBook_id()) &&
                    curPlayingChapterId != null && !curPlayingChapterId.isEmpty() &&
                    curPlayingChapterId.equalsIgnoreCase(chapter);
            viewholder.ttsStatus.setImageResource(isPlaying ? R.drawable.aivoice_s_play : R.drawable.aivoice_s);

            viewholder.ttsStatus.setVisibility(isTtsExist ? View.VISIBLE : View.GONE);
            RelativeLayout.LayoutParams rp=(RelativeLayout.LayoutParams) params;
            int rightMargin = isTtsExist ? 60 : 12;
            rp.rightMargin = SystemManager.getInstance().convertDpToPixel(rightMargin);
            viewholder.chapterTitleMid.setLayoutParams(rp);
        } else {
            viewholder.ttsStatus.setVisibility(View.GONE);
            RelativeLayout.LayoutParams rp=(RelativeLayout.LayoutParams) params;
            int rightMargin = 12;
            rp.rightMargin = SystemManager.getInstance().convertDpToPixel(rightMargin);
        }

        viewholder.chapterTitleUp.setText(name);
        viewholder.chapterTitleMid.setText(name);

        // A cover URL loads with the default image as placeholder; without one, the default image
        // is loaded only in cover mode, since the cover container is hidden otherwise.
        if (pdfImg != null && pdfImg.length() >0) {
            Glide.with(getContext()).load(pdfImg).placeholder(R.drawable.def_chapter)
                    .fallback(R.drawable.def_chapter)
                    .error(R.drawable.def_chapter).into(viewholder.chapterCover);
        } else if (hasPDFChapterCover) {
            Glide.with(getContext()).load(R.drawable.def_chapter).into(viewholder.chapterCover);
        }
        viewholder.chapter = chapter;
        viewholder.chapterId = chapterId;
        // Cover mode shows the upper title beside the cover; otherwise only the middle title is
        // shown.
        if (hasPDFChapterCover) {
            viewholder.coverContainer.setVisibility(View.VISIBLE);
            viewholder.chapterTitleMid.setVisibility(View.GONE);
            viewholder.chapterTitleUp.setVisibility(View.VISIBLE);
        } else {
            viewholder.coverContainer.setVisibility(View.GONE);
            viewholder.chapterTitleMid.setVisibility(View.VISIBLE);
            viewholder.chapterTitleUp.setVisibility(View.GONE);
        }
        // Marks the chapter with saved progress; INVISIBLE keeps the marker's space so all rows
        // align.
        if(Objects.equals(rateChapter, chapter)){
            viewholder.read_progress.setVisibility(View.VISIBLE);
        }else {
            viewholder.read_progress.setVisibility(View.INVISIBLE);
        }
        // Readable when either the shelf is not Buy, the format is PDF, the package is rented and
        // the book is not fiction, or the shelf is Recommend_Book, the format is PDF and the user
        // is not on trial; the non-short-circuit | evaluates both sides.
        boolean canReadChapter = (bookSelfType != BookLogic.BookSelfType.Buy &&
                BookLogic.getInstance().BookFormatIsPDF(bookInfo) &&
                PersonalLogic.getInstance().isThisPackageRent(pkgId) &&
                !BookShelfLogic.isFictionBook(bookInfo.getBook_id())) |
                (bookSelfType == BookLogic.BookSelfType.Recommend_Book &&
                        BookLogic.getInstance().BookFormatIsPDF(bookInfo) &&
                        !PersonalLogic.getInstance().isTrialUser());
        viewholder.readChapter.setVisibility(canReadChapter ? View.VISIBLE : View.INVISIBLE);
        viewholder.bookId = bookInfo.getBook_id();
        viewholder.pdfImg = pdfImg;

        // A downloaded book opens at the tapped chapter, passing "-1" instead when the tapped
        // chapter is the one with saved progress; otherwise only a readable chapter is opened, and
        // only when hosted by SeriesBookInfoActivityV5.
        viewholder.mainContainer.setOnClickListener((v) -> {
            if (bookInfo != null && callback != null) {
                if (callback.isBookDownloaded(bookInfo)) {
                    callback.startOpenBookByChapter(bookInfo, Objects.equals(rateChapter, chapter) ? "-1" : chapter, chapterName);
                } else {
                    if (canReadChapter && activity instanceof SeriesBookInfoActivityV5) {
                        ((SeriesBookInfoActivityV5) activity).openBookChapter(bookInfo, chapter, chapterId, chapterName, pkgId);
                    }
                }
            }
        });
        // Unlike the row click, this handler uses the callback without a null check, so a callback
        // must be supplied whenever speech badges can show.
        viewholder.ttsStatus.setOnClickListener((v) -> {
            callback.doTTSPlay(bookInfo.getBook_id(), chapter, false);
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_series_bookinfo_chapter_content_v5, parent, false);
            return new ItemViewHolder(v);
        }

        // Only reached for a view type other than TYPE_ITEM.
        return null;
    }

    private boolean isPositionHeader(int position){
        return position == 0;
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends ViewHolder {
        public RelativeLayout mainContainer;
        public RelativeLayout coverContainer;
        public ImageView chapterCover;
        public TextView chapterTitleUp;
        public TextView chapterTitleMid;
        public TextView read_progress;

        public ImageView readChapter;
        public ImageView ttsStatus;
        String bookId;
        String chapter;
        String chapterId;
        String pdfImg;

        public ItemViewHolder(View v) {
            super(v);
            mainContainer = v.findViewById(R.id.chapter_info_container);
            coverContainer = v.findViewById(R.id.cover_container);
            chapterCover = v.findViewById(R.id.chapter_cover);
            chapterTitleUp = v.findViewById(R.id.chapter_title_up);
            chapterTitleMid = v.findViewById(R.id.chapter_title_mid);
            read_progress = v.findViewById(R.id.read_progress);
            readChapter = v.findViewById(R.id.img_arrow_bookchapter);
            ttsStatus = v.findViewById(R.id.img_tts_status);
        }
    }

    /**
     * Sets the book-life flag and loads BookInfo by id and source; call before swapCursor, since
     * the flag decides which columns are required.
     */
    public void updateBookInfo(String bookId, String bookSource, boolean isBookLife) {
        mIsBookLife = isBookLife;
        bookInfo = BookLogic.getInstance().getBookInfo(bookId, bookSource);
        if (bookInfo != null) {
            rateChapter = bookInfo.getRateChapter();
        }else{
            rateChapter = "";
        }
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        if (cursor != null) {
            // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so every
            // cursor must carry these four columns, plus the five download columns unless the
            // book-life flag is set.
            chapterIdIndex = cursor.getColumnIndexOrThrow("chapterId");
            chapterIndex = cursor.getColumnIndexOrThrow("chapter");
            nameIndex = cursor.getColumnIndexOrThrow("name");
            pdfImgIndex = cursor.getColumnIndexOrThrow("pdfImg");
            if (!mIsBookLife) {
                isDownloadedIndex = cursor.getColumnIndexOrThrow("isDownloaded");
                pageNoIndex = cursor.getColumnIndexOrThrow("pageNo");
                totalNumIndex = cursor.getColumnIndexOrThrow("totalNum");
                downloadedNumIndex = cursor.getColumnIndexOrThrow("downloadedNum");
                allDownloadProgressIndex = cursor.getColumnIndexOrThrow("allDownloadProgress");
            }
        }
        return super.swapCursor(cursor);
    }

    /**
     * Only stores the flag; rows change when they are next bound.
     */
    public void setHasPDFChapterCover(boolean hasCover) {
        hasPDFChapterCover = hasCover;
    }

    public void setChapterLoading(boolean isLoading) {
        isLoadingChapter = isLoading;
    }

    /**
     * Returns a new list, never null, of the book's entries whose chapter_no equals chapterNo, so
     * chapter 5 yields only entries numbered 5; it is empty when the map or id is null or nothing
     * matches.
     */
    public List<TtsAudio> findTtsAudioByBookAndChapter(String bookId, int chapterNo) {
        List<TtsAudio> list = new ArrayList<TtsAudio>();
        if (ttsAudioList == null || bookId == null) {
            return list;
        }

        List<TtsAudio> ttsAudios = ttsAudioList.get(bookId);
        if (ttsAudios != null && !ttsAudios.isEmpty()) {
            for (TtsAudio audio : ttsAudios) {
                if (audio != null && audio.getChapter_no() == chapterNo) {
                    list.add(audio);
                }
            }
        }
        return list;
    }

    /**
     * Rebinds every row so the badges reflect the new map.
     */
    public void updateTtsAudioList(HashMap<String, List<TtsAudio>> ttsAudioList) {
        this.ttsAudioList = ttsAudioList;
        notifyDataSetChanged();
    }

    /**
     * Only stores the ids; icons change when rows are next bound, for example after
     * updateTtsAudioList.
     */
    public void updateCurPlayingInfo(String bookId, String chapterId) {
        this.curPlayingBookId = bookId;
        this.curPlayingChapterId = chapterId;
    }
}
