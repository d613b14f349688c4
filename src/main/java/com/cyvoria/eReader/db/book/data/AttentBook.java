/*
 * Pairs a book id fixed at construction with a count and a rank that start at zero.
 */
package com.cyvoria.eReader.db.book.data;

public class AttentBook
{
    private String bookId;

    public AttentBook(String bookId)
    {
        this.bookId = bookId;
    }

    public String getBookId()
    {
        return bookId;
    }

    public int attentBookCount;

    public int attentBookRank;

}
