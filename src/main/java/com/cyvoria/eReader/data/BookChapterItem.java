/*
 * Mutable bean of one chapter's id, number, name, page count and first page, filled field by field
 * through setters and read back through getters.
 */
package com.cyvoria.eReader.data;

/**
 * One chapter of a fixed-layout book, as listed by BookLogic.getBookChapterInfo.
 */
public class BookChapterItem {
    private String chapterId;
    private String chapter;
    private String chapterName;
    /**
     * totalPage and firstPage are text, not ints, so they must be parsed before any arithmetic,
     * and a null or non-numeric value only shows up at that point.
     */
    private String totalPage;
    private String firstPage;

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public String getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(String totalPage) {
        this.totalPage = totalPage;
    }

    public String getFirstPage() {
        return firstPage;
    }

    public void setFirstPage(String firstPage) {
        this.firstPage = firstPage;
    }
}
