/*
 * Plain public-field holder for note text tied to a chapter, page and percent position.
 */
package com.cyvoria.eReader.book.data;

public class Comment {
	public String book_id;
	public String chapter;
	public String pageno;
	public String percent;
	public String percent_overall;
	public String next_percent;
	public String create_date;
	public String comment;
	public String msisdn;
	public String title;
}
