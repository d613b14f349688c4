/*
 * Holds one chapter entry of an EPUB book: the book's id and name, the chapter's id, title and
 * HTML file name, a file path tag, and whether the entry appears in the catalog. The constructor
 * sets every value and the setters replace them without checks, so any string may be null.
 */
package com.cyvoria.eReader.viewer.newepub;

public class NewEPubChapterData {
    private String mBookId;
    private String mBookName;
    private String mHtmlFileName;
    private String mChapterId;
    private String mChapterTitle;
    private String mFilePathTag;
    /**
     * This field is public and is also reachable through isShowInCatalog and setShowInCatalog, so
     * both routes change the same value.
     */
    public boolean showInCatalog;

    /**
     * Note the argument order: showInCatalog comes after the chapter title and before filePathTag.
     */
    public NewEPubChapterData(String bookId, String bookName, String htmlFileName, String chapterId, String chapterTitle, boolean showInCatalog,String filePathTag) {
        this.mBookId = bookId;
        this.mBookName = bookName;
        this.mHtmlFileName = htmlFileName;
        this.mChapterId = chapterId;
        this.mChapterTitle = chapterTitle;
        this.showInCatalog = showInCatalog;
        this.mFilePathTag = filePathTag;
    }

    public String getFilePathTag() {
        return mFilePathTag;
    }

    public void setFilePathTag(String filePathTag) {
        this.mFilePathTag = filePathTag;
    }

    public String getBookId() {
        return mBookId;
    }

    public void setBookId(String bookId) {
        this.mBookId = bookId;
    }

    public String getBookName() {
        return mBookName;
    }

    public void setBookName(String bookName) {
        this.mBookName = bookName;
    }

    public String getHtmlFileName() {
        return mHtmlFileName;
    }

    public void setHtmlFileName(String htmlFileName) {
        this.mHtmlFileName = htmlFileName;
    }

    public String getChapterId() {
        return mChapterId;
    }

    public void setChapterId(String chapterId) {
        this.mChapterId = chapterId;
    }

    public String getChapterTitle() {
        return mChapterTitle;
    }

    public void setChapterTitle(String chapterTitle) {
        this.mChapterTitle = chapterTitle;
    }

    public boolean isShowInCatalog() {
        return showInCatalog;
    }

    public void setShowInCatalog(boolean showInCatalog) {
        this.showInCatalog = showInCatalog;
    }
}
