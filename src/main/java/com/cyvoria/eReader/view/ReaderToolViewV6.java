/*
 * Overlay toolbar for the book reader. It starts hidden and turns taps into calls on a
 * ReaderToolViewListener, while a second listener supplies facts about the book that decide which
 * buttons appear. The owner calls init with the reader type and both listeners, then uses show and
 * close to toggle it; show re-reads the bookmark, page and summary state each time. Settings such
 * as page mode, font, alignment and direction are kept here as local toggles, reported on each
 * click and mirrored in the button labels by refreshSettingText.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.epub3.NewEPub3ReaderActivity;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;

/**
 * 閱讀器工具列 (點畫面中央開關)：上方返回、書籤、摘要、搜尋、書籍資訊、筆記；
 * 下方回上一位置、預覽、頁碼、設定與格式切換；設定面板有字級、行高、字型、色調、
 * 翻頁方式、對齊、方向、縮放鎖定。
 */
public class ReaderToolViewV6 extends FrameLayout implements View.OnClickListener {

    /**
     * Values for init's type. Only EPUB counts as reflowable; the other two get the fixed-layout
     * controls.
     */
    public final static int READER_TOOL_TYPE_PDF = 0;
    public final static int READER_TOOL_TYPE_EPUB = 1;
    public final static int READER_TOOL_TYPE_EPUB3 = 2;

    // onClickFormatTool 的格式：0 PDF、1 EPUB、2 有聲書
    public final static int FORMAT_TOOL_PDF = 0;
    public final static int FORMAT_TOOL_EPUB = 1;
    public final static int FORMAT_TOOL_AUDIO = 2;

    /**
     * Highest font level and line-height step. Each click clamps to 0..max, so tapping at an end
     * sends the same value again.
     */
    private static final int FONT_LEVEL_MAX = 6;
    private static final int LINE_HEIGHT_MAX = 5;

    /**
     * Order matters: onClick maps the i-th entry of THEME_BTN_IDS to values()[i], so only DEFAULT
     * through INVERT can come from a button. This view never sends DAY, NIGHT or PAPER.
     */
    public enum ReaderColorMode {
        DEFAULT,
        WARM,
        COOL,
        GRAY,
        INVERT,
        DAY,
        NIGHT,
        PAPER
    }

    /**
     * Reader callbacks. The onClick methods report taps, and the set and enable methods carry new
     * text settings. The is and get methods are read back for the bookmark mark, page counter,
     * direction and scale lock.
     */
    public interface ReaderToolViewListener {
        void onClickBackBtn();
        void onClickFormatTool(int type, String desc);
        void onClickBookmarkBtn();
        void onClickSummaryBtn();
        void onClickReadingNotesBtn();
        void onClickPrevBtn();
        void onClickPreviewBtn();
        void onClickSearchBtn();
        void onClickQuickInfoBtn();
        void onClickFontBtn(int fontPosition);
        void onClickThemeModeBtn(ReaderColorMode mode);
        void onClickPageModeBtn(boolean isPageMode);
        void onClickPageMethodBtn(boolean isPageMode, boolean turnByClick, boolean pageFixed);
        void onClickCombineBtn(int combine);
        void onClickAlignBtn(int align);
        void onClickDirectionBtn(boolean isRightToLeft);
        void onClickLockScaleRatioBtn();
        void onClickResetBtn();
        void setFontLevel(int level);
        void setLineHeight(int lineHeight);
        void enableCustomLineHeight(boolean isEnable);
        boolean isScaleRatioLock();
        boolean isBookmarked();
        int getNowPage();
        int getPageCount();
        String getDirection();
    }

    /**
     * Facts about the open book. init uses them to choose which buttons show; showBookInfo and
     * setImageAttachment use the book id.
     */
    public interface ReaderToolViewDataProcessListener {
        boolean isRecommendBook();
        boolean isBookChapterShelf();
        boolean isImportBook();
        boolean isBuyBook();
        String getBookId();
        boolean hasSummary();
    }

    /**
     * Must stay in the same order as ReaderColorMode's first five entries (see onClick).
     */
    private static final int[] THEME_BTN_IDS = {R.id.reader_tool_v6_theme_default, R.id.reader_tool_v6_theme_warm,
            R.id.reader_tool_v6_theme_cool, R.id.reader_tool_v6_theme_gray, R.id.reader_tool_v6_theme_invert};

    private ReaderToolViewListener mListener;
    private ReaderToolViewDataProcessListener mDataListener;
    private int mType = READER_TOOL_TYPE_PDF;

    private View mTopBar, mBottomBar, mSettingPanel, mInfoPanel, mFormatTool;
    private View mFormatPdf, mFormatEPub, mFormatAudio;
    private ImageView mBookmarkBtn, mInfoCover;
    private View mSummaryBtn;
    private TextView mPageText, mInfoName, mInfoAuthor;
    private TextView mPageModeBtn, mTurnByClickBtn, mCombineBtn, mAlignBtn, mDirectionBtn, mLockScaleBtn, mFontBtn;

    /**
     * Local copies of the reader settings. Scale lock and direction are seeded from the listener
     * in init; the rest start at these defaults and are never read from the reader.
     */
    private boolean mIsScaleRatioLock;
    private boolean mIsPageMode = true;
    private boolean mIsTurnByClick = true;
    private boolean mIsRightToLeft;
    private int mCombine;
    private int mAlign;
    private int mFont;
    /**
     * Starting steps within 0..FONT_LEVEL_MAX and 0..LINE_HEIGHT_MAX.
     */
    private int mFontLevel = 2;
    private int mLineHeight = 2;

    public ReaderToolViewV6(Context context) {
        this(context, null);
    }

    public ReaderToolViewV6(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated and attached with this as the parent, so the findViewById calls below search
        // the inflated layout.
        LayoutInflater.from(context).inflate(R.layout.reader_tool_layout_v6, this, true);
        mTopBar = findViewById(R.id.reader_tool_v6_top);
        mBottomBar = findViewById(R.id.reader_tool_v6_bottom);
        mSettingPanel = findViewById(R.id.reader_tool_v6_setting);
        mInfoPanel = findViewById(R.id.reader_tool_v6_info);
        mFormatTool = findViewById(R.id.reader_tool_v6_format);
        mFormatPdf = findViewById(R.id.reader_tool_v6_format_pdf);
        mFormatEPub = findViewById(R.id.reader_tool_v6_format_epub);
        mFormatAudio = findViewById(R.id.reader_tool_v6_format_audio);
        mBookmarkBtn = findViewById(R.id.reader_tool_v6_bookmark);
        mSummaryBtn = findViewById(R.id.reader_tool_v6_summary);
        mPageText = findViewById(R.id.reader_tool_v6_page);
        mInfoCover = findViewById(R.id.reader_tool_v6_info_cover);
        mInfoName = findViewById(R.id.reader_tool_v6_info_name);
        mInfoAuthor = findViewById(R.id.reader_tool_v6_info_author);
        mPageModeBtn = findViewById(R.id.reader_tool_v6_page_mode);
        mTurnByClickBtn = findViewById(R.id.reader_tool_v6_turn_by_click);
        mCombineBtn = findViewById(R.id.reader_tool_v6_combine);
        mAlignBtn = findViewById(R.id.reader_tool_v6_align);
        mDirectionBtn = findViewById(R.id.reader_tool_v6_direction);
        mLockScaleBtn = findViewById(R.id.reader_tool_v6_lock_scale);
        mFontBtn = findViewById(R.id.reader_tool_v6_font);

        int[] clickIds = {R.id.reader_tool_v6_back, R.id.reader_tool_v6_bookmark, R.id.reader_tool_v6_summary,
                R.id.reader_tool_v6_search, R.id.reader_tool_v6_quick_info, R.id.reader_tool_v6_notes,
                R.id.reader_tool_v6_prev, R.id.reader_tool_v6_preview, R.id.reader_tool_v6_setting_btn,
                R.id.reader_tool_v6_info_btn, R.id.reader_tool_v6_format_pdf, R.id.reader_tool_v6_format_epub,
                R.id.reader_tool_v6_format_audio, R.id.reader_tool_v6_font_down, R.id.reader_tool_v6_font_up,
                R.id.reader_tool_v6_line_down, R.id.reader_tool_v6_line_up, R.id.reader_tool_v6_font,
                R.id.reader_tool_v6_page_mode, R.id.reader_tool_v6_turn_by_click, R.id.reader_tool_v6_combine,
                R.id.reader_tool_v6_align, R.id.reader_tool_v6_direction, R.id.reader_tool_v6_lock_scale,
                R.id.reader_tool_v6_reset, R.id.reader_tool_v6_info_change_cover, R.id.reader_tool_v6_info_report,
                R.id.reader_tool_v6_dim};
        // Every id in both arrays must exist in reader_tool_layout_v6, because findViewById's
        // result is used directly.
        for (int id : clickIds) findViewById(id).setOnClickListener(this);
        for (int id : THEME_BTN_IDS) findViewById(id).setOnClickListener(this);
        // Hidden until show is called.
        setVisibility(View.GONE);
    }

    /**
     * type：READER_TOOL_TYPE_PDF / EPUB / EPUB3。文字設定只在可重排的 EPUB 出現；
     * 縮放鎖定與翻頁方向只在固定版面 (PDF、EPUB3) 出現。
     */
    public void init(int type, ReaderToolViewListener listener, ReaderToolViewDataProcessListener dataListener) {
        mType = type;
        mListener = listener;
        mDataListener = dataListener;
        // Without a listener both stay false. Direction counts as right-to-left only for "rtl", in
        // any letter case.
        mIsScaleRatioLock = listener != null && listener.isScaleRatioLock();
        mIsRightToLeft = listener != null && "rtl".equalsIgnoreCase(listener.getDirection());
        // Only EPUB reflows. Text settings show only for it, while scale lock, direction and reset
        // show only for PDF and EPUB3.
        boolean reflow = type == READER_TOOL_TYPE_EPUB;
        int textVisibility = reflow ? View.VISIBLE : View.GONE;
        findViewById(R.id.reader_tool_v6_text_setting).setVisibility(textVisibility);
        mLockScaleBtn.setVisibility(reflow ? View.GONE : View.VISIBLE);
        mDirectionBtn.setVisibility(reflow ? View.GONE : View.VISIBLE);
        findViewById(R.id.reader_tool_v6_reset).setVisibility(reflow ? View.GONE : View.VISIBLE);
        if (dataListener != null) {
            // Recommended and chapter-shelf books hide quick info. Chapter-shelf books also hide
            // the info button. Only imported books offer changing the cover.
            boolean simple = dataListener.isRecommendBook() || dataListener.isBookChapterShelf();
            findViewById(R.id.reader_tool_v6_quick_info).setVisibility(simple ? View.GONE : View.VISIBLE);
            findViewById(R.id.reader_tool_v6_info_btn).setVisibility(dataListener.isBookChapterShelf() ? View.GONE : View.VISIBLE);
            findViewById(R.id.reader_tool_v6_info_change_cover).setVisibility(dataListener.isImportBook() ? View.VISIBLE : View.GONE);
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            mSummaryBtn.setVisibility(dataListener.hasSummary() ? View.VISIBLE : View.INVISIBLE);
        }
        // Bookmarking shows only for a logged-in user, as checked when init runs.
        mBookmarkBtn.setVisibility(PersonalLogic.getInstance().isLogin() ? View.VISIBLE : View.GONE);
        refreshSettingText();
    }

    public void show() {
        // Page, bookmark and summary state are re-read on every show, and both panels start
        // closed.
        refreshState();
        mSettingPanel.setVisibility(View.GONE);
        mInfoPanel.setVisibility(View.GONE);
        mTopBar.setVisibility(View.VISIBLE);
        mBottomBar.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
    }

    public void close() {
        mSettingPanel.setVisibility(View.GONE);
        mInfoPanel.setVisibility(View.GONE);
        setVisibility(View.GONE);
    }

    /**
     * Goes through show, so the settings panel closes, then fills in and opens the info panel.
     */
    public void showBookInfo() {
        show();
        // With no data listener or no stored BookInfo, the name, author and cover are left as they
        // were.
        BookInfo info = mDataListener == null ? null
                : BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), mDataListener.getBookId());
        if (info != null) {
            mInfoName.setText(info.getBook_name());
            mInfoAuthor.setText(info.getBook_author());
            // Prefers the large cover and falls back to the normal one; with neither, the previous
            // image stays.
            String cover = info.getBook_cover_large() != null ? info.getBook_cover_large() : info.getBook_cover();
            if (cover != null) Glide.with(mInfoCover).load(cover).fitCenter().into(mInfoCover);
        }
        mInfoPanel.setVisibility(View.VISIBLE);
    }

    public void setSummaryBtnVisibility(int visibility) {
        mSummaryBtn.setVisibility(visibility);
    }

    /**
     * Local flag seeded in init and flipped by the lock button; it is not re-read from the
     * listener afterwards.
     */
    public boolean isScaleRatioLock() {
        return mIsScaleRatioLock;
    }

    /**
     * isShow 為 false 時不顯示格式切換；否則只顯示此書有的格式。
     */
    public void setFormatTool(boolean isShow, boolean usePdf, boolean useEPub, boolean useAudio) {
        // The container and each button are set independently, so a hidden container hides all
        // three whatever the other flags say.
        mFormatTool.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mFormatPdf.setVisibility(usePdf ? View.VISIBLE : View.GONE);
        mFormatEPub.setVisibility(useEPub ? View.VISIBLE : View.GONE);
        mFormatAudio.setVisibility(useAudio ? View.VISIBLE : View.GONE);
    }

    /**
     * 已下載的格式按鈕顯示為可開啟，未下載的半透明 (點了會詢問下載)。
     */
    public void refreshFormatTool(boolean isDownloadedPDF, boolean isDownloadedEPub, boolean isDownloadedAudio) {
        // View.post runs this on the UI thread, so it may be called from any thread. Alpha 0.5
        // marks a format not yet downloaded.
        post(() -> {
            mFormatPdf.setAlpha(isDownloadedPDF ? 1f : 0.5f);
            mFormatEPub.setAlpha(isDownloadedEPub ? 1f : 0.5f);
            mFormatAudio.setAlpha(isDownloadedAudio ? 1f : 0.5f);
        });
    }

    /**
     * Only displays the image in the info panel.
     */
    public void setImportBookCover(Uri uri) {
        Glide.with(mInfoCover).load(uri).fitCenter().into(mInfoCover);
    }

    /**
     * 回報問題：帶著使用者選的截圖開啟寄信。
     */
    public void setImageAttachment(Uri uri) {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("image/*");
        // Addressed to the service e-mail, with the book id in the subject. With no data listener
        // the id is empty.
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{SystemManager.getInstance().getServiceEMail()});
        String bookId = mDataListener != null ? mDataListener.getBookId() : "";
        email.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.reader_tool_report_subject, bookId));
        email.putExtra(Intent.EXTRA_STREAM, uri);
        // Asks for read access to the picked image's Uri to be granted to the receiving app.
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().startActivity(Intent.createChooser(email, getContext().getString(R.string.reader_tool_report)));
    }

    private void refreshState() {
        if (mListener == null) return;
        mBookmarkBtn.setSelected(mListener.isBookmarked());
        int now = mListener.getNowPage();
        int count = mListener.getPageCount();
        // The counter shows only when both numbers are positive; a page count of 0 hides it,
        // though its text is still set.
        mPageText.setVisibility(now > 0 && count > 0 ? View.VISIBLE : View.GONE);
        mPageText.setText(now + " / " + count);
        if (mDataListener != null) mSummaryBtn.setVisibility(mDataListener.hasSummary() ? View.VISIBLE : View.INVISIBLE); // the summaries load after init
    }

    private void refreshSettingText() {
        Context c = getContext();
        mPageModeBtn.setText(mIsPageMode ? R.string.reader_tool_page_mode : R.string.reader_tool_scroll_mode);
        mTurnByClickBtn.setSelected(mIsTurnByClick);
        mCombineBtn.setText(mCombine == 0 ? R.string.reader_tool_combine_off : R.string.reader_tool_combine_on);
        mAlignBtn.setText(mAlign == 0 ? R.string.reader_tool_align_normal : R.string.reader_tool_align_justify);
        mDirectionBtn.setText(mIsRightToLeft ? R.string.reader_tool_direction_rtl : R.string.reader_tool_direction_ltr);
        mLockScaleBtn.setSelected(mIsScaleRatioLock);
        // mFont indexes the reader_tool_fonts array; onClick keeps it below the array length by
        // wrapping.
        mFontBtn.setText(c.getResources().getStringArray(R.array.reader_tool_fonts)[mFont]);
    }

    /**
     * Unwraps ContextWrapper layers, such as a themed wrapper, until it reaches one of the two
     * reader activities, and returns that activity's public launcher. Any other host gives null,
     * and pickImage then does nothing.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> launcher(boolean cover) {
        Context c = getContext();
        // Stops at the first reader activity or at the first context that is not a wrapper.
        while (c instanceof ContextWrapper && !(c instanceof NewEPub3ReaderActivity) && !(c instanceof NewPurePdfActivity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        if (c instanceof NewEPub3ReaderActivity) {
            return cover ? ((NewEPub3ReaderActivity) c).pickCoverLauncher : ((NewEPub3ReaderActivity) c).pickEmailLauncher;
        }
        if (c instanceof NewPurePdfActivity) {
            return cover ? ((NewPurePdfActivity) c).pickCoverLauncher : ((NewPurePdfActivity) c).pickEmailLauncher;
        }
        return null;
    }

    private void pickImage(boolean cover) {
        ActivityResultLauncher<PickVisualMediaRequest> l = launcher(cover);
        if (l != null) {
            l.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
        }
    }

    private void togglePanel(View panel) {
        // Decided before both panels are hidden, so a second tap on the same button closes its
        // panel, while a tap on the other button switches panels.
        boolean show = panel.getVisibility() != View.VISIBLE;
        mSettingPanel.setVisibility(View.GONE);
        mInfoPanel.setVisibility(View.GONE);
        panel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Without a listener every tap is ignored, including close through the dim area.
        if (mListener == null) return;
        int id = v.getId();
        // Theme buttons are matched by position; for example, the third id sends COOL.
        for (int i = 0; i < THEME_BTN_IDS.length; i++) {
            if (id == THEME_BTN_IDS[i]) {
                mListener.onClickThemeModeBtn(ReaderColorMode.values()[i]);
                return;
            }
        }
        if (id == R.id.reader_tool_v6_back) {
            mListener.onClickBackBtn();
        } else if (id == R.id.reader_tool_v6_dim) {
            close();
        } else if (id == R.id.reader_tool_v6_bookmark) {
            mListener.onClickBookmarkBtn();
            // Re-read from the listener so the mark follows the reader's actual bookmark state.
            mBookmarkBtn.setSelected(mListener.isBookmarked());
        } else if (id == R.id.reader_tool_v6_summary) {
            mListener.onClickSummaryBtn();
        } else if (id == R.id.reader_tool_v6_search) {
            mListener.onClickSearchBtn();
        } else if (id == R.id.reader_tool_v6_quick_info) {
            // Quick info and notes close the toolbar before handing over to the reader.
            close();
            mListener.onClickQuickInfoBtn();
        } else if (id == R.id.reader_tool_v6_notes) {
            close();
            mListener.onClickReadingNotesBtn();
        } else if (id == R.id.reader_tool_v6_prev) {
            mListener.onClickPrevBtn();
        } else if (id == R.id.reader_tool_v6_preview) {
            mListener.onClickPreviewBtn();
        } else if (id == R.id.reader_tool_v6_setting_btn) {
            togglePanel(mSettingPanel);
        } else if (id == R.id.reader_tool_v6_info_btn) {
            // A second tap hides only the info panel and, unlike togglePanel, leaves the settings
            // panel alone. Opening goes through showBookInfo, whose call to show closes the
            // settings.
            if (mInfoPanel.getVisibility() == View.VISIBLE) mInfoPanel.setVisibility(View.GONE);
            else showBookInfo();
        } else if (id == R.id.reader_tool_v6_format_pdf) {
            mListener.onClickFormatTool(FORMAT_TOOL_PDF, getContext().getString(R.string.reader_format_tool_pdf));
        } else if (id == R.id.reader_tool_v6_format_epub) {
            mListener.onClickFormatTool(FORMAT_TOOL_EPUB, getContext().getString(R.string.reader_format_tool_epub));
        } else if (id == R.id.reader_tool_v6_format_audio) {
            mListener.onClickFormatTool(FORMAT_TOOL_AUDIO, getContext().getString(R.string.reader_format_tool_audio));
        } else if (id == R.id.reader_tool_v6_font_down || id == R.id.reader_tool_v6_font_up) {
            // Steps by one and clamps to 0..FONT_LEVEL_MAX: at 6, tapping up stays at 6 and sends
            // 6 again.
            mFontLevel = Math.max(0, Math.min(FONT_LEVEL_MAX, mFontLevel + (id == R.id.reader_tool_v6_font_up ? 1 : -1)));
            mListener.setFontLevel(mFontLevel);
        } else if (id == R.id.reader_tool_v6_line_down || id == R.id.reader_tool_v6_line_up) {
            mLineHeight = Math.max(0, Math.min(LINE_HEIGHT_MAX, mLineHeight + (id == R.id.reader_tool_v6_line_up ? 1 : -1)));
            // Custom line height is switched on before the new value is sent.
            mListener.enableCustomLineHeight(true);
            mListener.setLineHeight(mLineHeight);
        } else if (id == R.id.reader_tool_v6_font) {
            // Cycles through the font names; with 3 entries, 2 goes back to 0.
            mFont = (mFont + 1) % getResources().getStringArray(R.array.reader_tool_fonts).length;
            mListener.onClickFontBtn(mFont);
        } else if (id == R.id.reader_tool_v6_page_mode) {
            // A page-mode change also resends the page method with the current turn-by-click
            // choice. The third argument is always false from this view.
            mIsPageMode = !mIsPageMode;
            mListener.onClickPageModeBtn(mIsPageMode);
            mListener.onClickPageMethodBtn(mIsPageMode, mIsTurnByClick, false);
        } else if (id == R.id.reader_tool_v6_turn_by_click) {
            mIsTurnByClick = !mIsTurnByClick;
            mListener.onClickPageMethodBtn(mIsPageMode, mIsTurnByClick, false);
        } else if (id == R.id.reader_tool_v6_combine) {
            // 1 - x flips between 0 and 1; it stays in that range because it starts at 0.
            mCombine = 1 - mCombine;
            mListener.onClickCombineBtn(mCombine);
        } else if (id == R.id.reader_tool_v6_align) {
            mAlign = 1 - mAlign;
            mListener.onClickAlignBtn(mAlign);
        } else if (id == R.id.reader_tool_v6_direction) {
            mIsRightToLeft = !mIsRightToLeft;
            mListener.onClickDirectionBtn(mIsRightToLeft);
        } else if (id == R.id.reader_tool_v6_lock_scale) {
            mIsScaleRatioLock = !mIsScaleRatioLock;
            // Only the local flag holds the new state; the listener is just told the button was
            // pressed.
            mListener.onClickLockScaleRatioBtn();
        } else if (id == R.id.reader_tool_v6_reset) {
            mListener.onClickResetBtn();
        } else if (id == R.id.reader_tool_v6_info_change_cover) {
            // true picks a new cover, and false picks a screenshot for the report mail.
            pickImage(true);
        } else if (id == R.id.reader_tool_v6_info_report) {
            pickImage(false);
        }
        // Runs after every tap that reaches this point (theme taps return earlier), so the labels
        // match the toggles.
        refreshSettingText();
    }
}
