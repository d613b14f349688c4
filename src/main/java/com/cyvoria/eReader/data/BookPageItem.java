/*
 * Mutable bean describing one page: its chapter, file name, page number and chapter name, each set
 * and read one at a time.
 */
package com.cyvoria.eReader.data;

/**
 * One page of a fixed-layout book, as listed by BookLogic.getBookPageList.
 */
public class BookPageItem {
    private String chapterId;
    private String chapter;
    private String filename;
    /**
     * pageNo is text, so as strings "10" sorts before "9"; compare parsed values when ordering
     * pages.
     */
    private String pageNo;
    private String chapterName;

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getPageNo() {
        return pageNo;
    }

    public void setPageNo(String pageNo) {
        this.pageNo = pageNo;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }
}
