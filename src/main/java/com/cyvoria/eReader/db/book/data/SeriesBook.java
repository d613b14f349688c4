/*
 * Holds one series entry whose ISBN id is fixed at construction and read-only, while name and
 * order fields stay public and mutable.
 */
package com.cyvoria.eReader.db.book.data;

public class SeriesBook {
	private String ISBNId;
	public String name;
	public Boolean isOrder;
	public String orderTime;
	
	public SeriesBook(String isbnId){
		this.ISBNId = isbnId;
	}
	
	public String getISBNId() {
		return ISBNId;
	}
	
	
}
