/*
 * Mutable bean of one log entry, filled through setters and read through getters, with no
 * constructor logic and no defaults, so every field starts null. An entry records who and what it
 * concerns (user, book, package, category and article details), when it happened (start, end and
 * read times), and context such as push id, device and keyword. Its flags, such as streaming,
 * later and import state, are strings too, so callers choose their text form and must parse them.
 */
package com.cyvoria.eReader.db.book.data;

/**
 * One usage-log record of the Log table; every value is kept as text.
 */
public class Log {
    private String userId;
    private String bookId;
    private String logId;
    private String logType;
    private String uuid;
    private String message;
    private String sessionKey;
    /**
     * categoryId, isStreaming, isHot and keyword are public, so besides their accessors they can
     * be written directly.
     */
    public String categoryId;
    private String packageId;
    private String subItem;
    private String chapter;
    /**
     * startTime, endTime and readTime are independent strings; nothing here computes one from
     * another.
     */
    private String startTime;
    private String bookshelftype;
    private String mainItem;
    /**
     * Flags such as isReadyToServer, isLater and isImport are text, so "1", "true" or null can all
     * be stored, and nothing here converts them.
     */
    private String isReadyToServer;
    public String isStreaming;
    private String isLater;
    private String pushId;
    private String device;
    /**
     * The article fields are separate strings with no link between them; setting articleId does
     * not fill in the author, source or link.
     */
    private String articleType;
    private String articleId;
    private String articleAuthor;
    private String articleSource;
    private String articleLink;
    /**
     * isHot and keyword are written through setters but read through the public fields.
     */
    public String isHot;
    private String isSource;
    public String keyword;
    private String orderId;
    private String readTime;
    private String endTime;
    private String isImport;
    private String pageHit;
    /**
     * rent is text like the rest; UserDownloadLogRequestParam also keeps rent as a String, so a
     * value can pass between them unchanged.
     */
    private String rent;

    public String getUserId() {
        return userId;
    }

    /**
     * Setters store values as given, without trimming or checks, so an empty string stays distinct
     * from null.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getLogId() {
        return logId;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getSubItem() {
        return subItem;
    }

    public void setSubItem(String subItem) {
        this.subItem = subItem;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getBookshelftype() {
        return bookshelftype;
    }

    public void setBookshelftype(String bookshelftype) {
        this.bookshelftype = bookshelftype;
    }

    public String getMainItem() {
        return mainItem;
    }

    public void setMainItem(String mainItem) {
        this.mainItem = mainItem;
    }

    public String getIsReadyToServer() {
        return isReadyToServer;
    }

    /**
     * Stores the text as given; the matching reader is isStreaming(), which returns this String
     * rather than a boolean.
     */
    public void setIsStreaming(String isStreaming) {
        this.isStreaming = isStreaming;
    }

    public String getIsLater() {
        return isLater;
    }

    public void setIsLater(String isLater) {
        this.isLater = isLater;
    }

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getArticleType() {
        return articleType;
    }

    public void setArticleType(String articleType) {
        this.articleType = articleType;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getArticleAuthor() {
        return articleAuthor;
    }

    public void setArticleAuthor(String articleAuthor) {
        this.articleAuthor = articleAuthor;
    }

    public String getArticleSource() {
        return articleSource;
    }

    public void setArticleSource(String articleSource) {
        this.articleSource = articleSource;
    }

    public String getArticleLink() {
        return articleLink;
    }

    public void setArticleLink(String articleLink) {
        this.articleLink = articleLink;
    }

    public void setIsHot(String isHot) {
        this.isHot = isHot;
    }

    public String getIsSource() {
        return isSource;
    }

    public void setIsSource(String isSource) {
        this.isSource = isSource;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getReadTime() {
        return readTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getIsImport() {
        return isImport;
    }

    public void setIsImport(String isImport) {
        this.isImport = isImport;
    }

    public String getPageHit() {
        return pageHit;
    }

    public void setPageHit(String pageHit) {
        this.pageHit = pageHit;
    }

    public String getRent() {
        return rent;
    }

    public void setRent(String rent) {
        this.rent = rent;
    }

    /**
     * Named like a boolean test but returns the stored String, so a null result is possible and is
     * not the same as false.
     */
    public String isStreaming() {
        return isStreaming;
    }
}
