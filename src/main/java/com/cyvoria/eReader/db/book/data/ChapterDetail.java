/*
 * Describes one chapter of a book; chapter and realOrder start at -1 and showInCatalog starts
 * true.
 */
package com.cyvoria.eReader.db.book.data;

/**
 * 书籍內容
 * 
 * */
public class ChapterDetail
{

    public String chapterId;

    public int chapter = -1;

    public String pdfImg;

    public String bookId;

    public String name;

    public boolean showInCatalog = true;

    public String fileName;

    public int realOrder = -1;

}
