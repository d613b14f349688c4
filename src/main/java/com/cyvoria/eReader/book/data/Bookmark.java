/*
 * Plain public-field holder for a saved reading position in a book. isBookMark and isBookComment
 * tell what kind of entry it is.
 */
package com.cyvoria.eReader.book.data;

public class Bookmark {
	public String book_id;
	public String chapter;
	public String pageno;
	public String fileName;
	public String percent;
	public String percent_overall;
	public boolean isBookMark;
	public boolean isBookComment;
	public String create_date;
	public String msisdn;
	public String syncId;
	public String nextpercent;
}
