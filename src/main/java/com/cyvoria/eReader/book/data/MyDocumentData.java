/*
 * A plain data holder for one reading record tied to a book, such as a note, a bookmark or a
 * highlight. It keeps the book, chapter and page position, the note text, the sync fields and two
 * links to other records of the same type. It has no logic of its own: each field is set and read
 * through its getter and setter, with no checks and no defaults beyond Java's.
 */
package com.cyvoria.eReader.book.data;

public class MyDocumentData {

	/**
	 * Fields are package-private, so classes in this package can read or write them directly,
	 * bypassing the accessors.
	 */
	String bookname;
	String bookid;
	String catgoryid;
	String userid;
	String color;
	/**
	 * Position in the whole book as a double; no range is enforced, so any caller's scale (0–1 or
	 * 0–100) passes through unchanged.
	 */
	double percent;
	
	String chapter;
	/**
	 * Page number is kept as a String, so callers must parse it themselves and may find it null or
	 * non-numeric.
	 */
	String pageno;
	String note;
	String lastModifiedTime;
	String content;
	String filename;
	/**
	 * The sync id and status travel as free-form Strings; nothing here limits their values.
	 */
	String syncId;
	String syncStatus;
	/**
	 * An int, so it reads as 0 until set.
	 */
	int articleType;
	public String getSyncId() {
		return syncId;
	}

	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}

	String pageInChapter;

	String chaptername;
	
	//圖片
	int drawableResid;
	
	String type;
	
	String format;

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int getDrawableResid() {
		return drawableResid;
	}

	public void setDrawableResid(int drawableResid) {
		this.drawableResid = drawableResid;
	}

	/**
	 * Points to another record of the same type, so records can be nested; nothing stops a record
	 * from linking back to itself.
	 */
	MyDocumentData subData;
	
	double percentInChapter;
	
	String articleId;
	
	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public double getPercent() {
		return percent;
	}

	public void setPercent(double percent) {
		this.percent = percent;
	}

	/**
	 * A second nested record, separate from subData.
	 */
	MyDocumentData subData2;

	String IndexId;

	public String getBookname() {
		return bookname;
	}

	public void setBookname(String bookname) {
		this.bookname=bookname;
	}

	public String getIndexId() {
		return IndexId;
	}

	public void setIndexId(String IndexId) {
		this.IndexId=IndexId;
	}

	public MyDocumentData getSubData() {
		return subData;
	}

	public void setSubData(MyDocumentData subData) {
		this.subData=subData;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBookid() {
		return bookid;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public String getCatgoryid() {
		return catgoryid;
	}

	public void setCatgoryid(String catgoryid) {
		this.catgoryid = catgoryid;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getChapter() {
		return chapter;
	}

	public void setChapter(String chapter) {
		this.chapter=chapter;
	}

	public String getPageno() {
		return pageno;
	}

	public void setPageno(String pageno) {
		this.pageno=pageno;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note=note;
	}

	public String getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(String lastModifiedTime) {
		this.lastModifiedTime=lastModifiedTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content=content;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename=filename;
	}

	public String getChaptername() {
		return chaptername;
	}

	public void setChaptername(String chaptername) {
		this.chaptername=chaptername;
	}

	public MyDocumentData getSubData2() {
		return subData2;
	}

	public void setSubData2(MyDocumentData subData2) {
		this.subData2=subData2;
	}

	public double getPercentInChapter() {
		return percentInChapter;
	}

	public void setPercentInChapter(double percentInChapter) {
		this.percentInChapter = percentInChapter;
	}

	public String getPageInChapter() {
		return pageInChapter;
	}

	public void setPageInChapter(String pageInChapter) {
		this.pageInChapter = pageInChapter;
	}

	public String getArticleId() {
		return articleId;
	}

	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}

	public int getArticleType() {
		return articleType;
	}

	public void setArticleType(int articleType) {
		this.articleType = articleType;
	}
	
}
