/*
 * Holds metadata about one book file. The sha1, format and size come only from the constructor and
 * have no setters, so they cannot change later. The descriptive fields start null and are filled
 * through setters, and direction starts at -1 until setDirection is called.
 */
package com.cyvoria.eReader.book.data;

public class BookInfoForPostPisData {
		
		private String mSha1; //Mandatory
		private int mFormat;//Mandatory
		private String mSize;//Mandatory
		private String mBookInfoId;//Optional
		private String mBookName;//Optional
		private String mDescription;//Optional
		private String mPublicationDate;//Optional
		private String mAuthor;//Optional
		private String mCoverPath;//Optional
		private int mDirection=-1;
		
		/**
		 * Stores the three values as given, without checking them for null or emptiness.
		 */
		public BookInfoForPostPisData(String sha1,int format,String size) {
			this.mSha1=sha1;
			this.mFormat=format;
			this.mSize=size;
		}
		public String getSha1() {
			return this.mSha1;
		}
		public int getFormat() {
			return this.mFormat;
		}
		public String getSize() {
			return this.mSize;
		}
		public String getBookInfoId() {
			return mBookInfoId;
		}
		public void setBookInfoId(String bookInfoId) {
			this.mBookInfoId = bookInfoId;
		}
		public String getBookName() {
			return mBookName;
		}
		public void setBookName(String bookName) {
			this.mBookName = bookName;
		}
		public String getDescription() {
			return mDescription;
		}
		public void setDescription(String description) {
			this.mDescription = description;
		}
		public String getPublicationDate() {
			return mPublicationDate;
		}
		public void setPublicationDate(String publicationDate) {
			this.mPublicationDate = publicationDate;
		}
		public String getAuthor() {
			return mAuthor;
		}
		public void setAuthor(String author) {
			this.mAuthor = author;
		}
		public String getCoverPath() {
			return mCoverPath;
		}
		public void setCoverPath(String coverPath) {
			this.mCoverPath = coverPath;
		}
		
		public int getDirection() {
			return mDirection;
		}
		public void setDirection(int direction) {
			this.mDirection = direction;
		}
}
