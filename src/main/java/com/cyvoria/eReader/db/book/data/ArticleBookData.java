/*
 * Holds the data for one article in the reader: an id and type from the constructor, display
 * fields, collect and like flags, and download and page state. Every field has a getter and a
 * setter that read or write it directly, with no checks.
 */
package com.cyvoria.eReader.db.book.data;

public class ArticleBookData {

	private String		articleID;
	private int		articleType;
	/**
	 * Only the id and type are set here; every other field keeps its declared default until a
	 * setter runs.
	 */
	public ArticleBookData(String articleID,int articleType){
		this.articleID = articleID;
		this.articleType = articleType;
	}
    public String getArticleID() {
		return articleID;
	}
	public void setArticleID(String articleID) {
		this.articleID = articleID;
	}
	public int getArticleType() {
		return articleType;
	}
	public void setArticleType(int articleType) {
		this.articleType = articleType;
	}
	private String title;

    private String sourceName;

    private String link;

    /**
     * These are Boolean wrappers, so getIsCollected and getIsLike return null until set, which
     * gives three states rather than two.
     */
    private Boolean isCollected;

    private Boolean isLike;

    private String lastModiftedTime;

    /**
     * Stays at -1 until a status is set.
     */
    private int downloadStatus = -1;

    /**
     * Defaults to the literal text "bookId" rather than null, so a null check cannot tell that it
     * is unset.
     */
    private String bookId = "bookId";

    private int chapter = -1;

    /**
     * The three primitive flags start false. Their setters take a Boolean and unbox it, so passing
     * null throws a NullPointerException.
     */
    private boolean isDownloaded = false;

    private String pdfBookId;

    private boolean pdfIsDownloaded = false;

    private boolean isPageFinished = false;




    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Boolean getIsCollected() {
        return isCollected;
    }

    public void setIsCollected(Boolean isCollected) {
        this.isCollected = isCollected;
    }

    public Boolean getIsLike() {
        return isLike;
    }

    public void setIsLike(Boolean isLike) {
        this.isLike = isLike;
    }

    public String getLastModiftedTime() {
        return lastModiftedTime;
    }

    public void setLastModiftedTime(String lastModiftedTime) {
        this.lastModiftedTime = lastModiftedTime;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public boolean getIsDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(Boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public String getPdfBookId() {
        return pdfBookId;
    }

    public void setPdfBookId(String pdfBookId) {
        this.pdfBookId = pdfBookId;
    }

    public boolean getPdfIsDownloaded() {
        return pdfIsDownloaded;
    }

    public void setPdfIsDownloaded(Boolean pdfIsDownloaded) {
        this.pdfIsDownloaded = pdfIsDownloaded;
    }

    public boolean getIsPageFinished() {
        return isPageFinished;
    }

    public void setIsPageFinished(Boolean isPageFinished) {
        this.isPageFinished = isPageFinished;
    }

}
