/*
 * Holds one chapter record tied to a user, book and package. Every value is set once in the
 * constructor and read through getters only, and a priority is stamped from the clock at creation.
 */
package com.cyvoria.eReader.data;

public class BookChapterData {
    private String userId;
    private String bookId;
    private String categoryId;
    private String articleId;
    private String chapterTitle;
    private String chapterId;
    private String chapter;
    private String startTime;
    private String endTime;
    private String bookName;
    private String packageId;
    private String priority;

    /**
     * All eleven arguments are strings, so their order must match exactly: userId, bookId,
     * categoryId, articleId, chapterTitle, chapterId, chapter, startTime, endTime, bookName,
     * packageId. Priority cannot be passed in.
     */
    public BookChapterData(String userId, String bookId, String categoryId, String articleId, String chapterTitle, String chapterId, String chapter, String startTime, String endTime, String bookName, String packageId) {
        this.userId = userId;
        this.bookId = bookId;
        this.categoryId = categoryId;
        this.articleId = articleId;
        this.chapterTitle = chapterTitle;
        this.chapterId = chapterId;
        this.chapter = chapter;
        this.startTime = startTime;
        this.endTime = endTime;
        this.bookName = bookName;
        this.packageId = packageId;
        // Whole seconds of System.currentTimeMillis as a decimal string. Integer division drops
        // the milliseconds, so 12,345,678 ms gives "12345", and two records made within the same
        // second get equal priority. As strings, these values compare in numeric order only while
        // their digit counts match.
        this.priority = ((System.currentTimeMillis()/1000))+"";
    }

    public String getUserId() { return userId; }
    public String getBookId() { return bookId; }
    public String  getCategoryId() { return categoryId; }
    public String  getArticleId() { return articleId; }
    public String  getChapterTitle() { return chapterTitle; }
    public String  getChapterId() { return chapterId; }
    public String  getChapter() { return chapter; }
    public String getStartTime() { return startTime; }
    public String getEndTime() { return endTime; }
    public String getBookName() { return bookName; }
    public String getPackageId() { return packageId; }
    public String getPriority() { return priority; }
}
