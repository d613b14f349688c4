/*
 * Holds a book memo: detail rows stored as string arrays and indexed by the six constants below, a
 * counter kept per chapter key, and a format code that decides whether the book is treated as a
 * PDF.
 */
package com.cyvoria.eReader.server.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataTransfer_BookMemo {
	public static final int chapter = 0;
	public static final int contents = 1;
	public static final int lastModifiedTime = 2;
    public static final int pageNo = 3;
    public static final int percent = 4;
    public static final int percentInChapter = 5;
    /**
     * Length of each details row; the index constants above run from 0 to 5.
     */
    public static final int DETAIL_SIZE = 6;
	private HashMap<String,Integer> chapter_counter = new HashMap<String,Integer>();
    public String hami;
    public String format;
    public String kollect;
    public  List<String[]> getDetails() {
		return details;
	}
	private List<String[]> details = new ArrayList<String[]>();
	/**
	 * Returns 0 the first time a chapter key is seen, then 1, 2 and so on for each later call with
	 * the same key; HashMap accepts a null key, which is counted like any other.
	 */
	public Integer counter(String chapter) {
		Integer cnt;
		cnt = chapter_counter.get(chapter); // get by chapter key
		if (cnt != null)
			cnt = cnt + 1; // update counter
		else
			cnt = 0; 
		chapter_counter.put(chapter, cnt); // update counter
		return cnt;
	}
	
	// document types 2, 5, 6 and 3 are rendered as PDF
	public boolean isPdf(){
		// A null format gives false, because equals is called on the literal strings.
		return (String.valueOf(2).equals(format)|| String.valueOf(5).equals(format)||String.valueOf(6).equals(format)||String.valueOf(3).equals(format));
	}
}
