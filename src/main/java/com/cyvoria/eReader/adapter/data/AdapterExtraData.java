/*
 * Plain holder for a book's ISBN and four flags, built either with defaults or all at once, and
 * passed to the book-open callback with a card click.
 */
package com.cyvoria.eReader.adapter.data;

public class AdapterExtraData {
	
	public String isbn = null;
	public boolean is18X = false;
	public boolean isMultipleBook = false;
	public boolean isGeneralBook = false;
	public boolean isSeriesBook = false;
	
	public AdapterExtraData(){
		
	}
	public AdapterExtraData(String isbn, boolean is18x, boolean isMultipleBook, boolean isGeneralBook, boolean isSeriesBook){
		this.isbn = isbn;
		this.is18X = is18x;
		this.isMultipleBook = isMultipleBook;
		this.isGeneralBook = isGeneralBook;
		this.isSeriesBook = isSeriesBook;
	}
}
