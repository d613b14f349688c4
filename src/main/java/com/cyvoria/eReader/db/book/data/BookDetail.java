/*
 * Carries one book's catalogue data: an id fixed at construction, and public fields that callers
 * read and write directly.
 */
package com.cyvoria.eReader.db.book.data;

/**
 * 书籍信息
 * 
 * */
public class BookDetail
{
    private String bookId;

    public BookDetail(String bookId)
    {
        this.bookId = bookId;
    }

    public String getBookId()
    {
        return bookId;
    }

    public String bookName;

    public String bookAuthor;

    public String bookCP;

    public String categoryId;

    public String subCatgoryId;

    public String bookNamePinyin;

    public String bookAuthorPinyin;

    public String bookCPPinyin;

    public String bookCoverGiantURL;

    public String bookCoverHugeURL;

    public String bookCoverLargeURL;

    public String bookCoverURL;

    public String bookSource;

    public String bookPrice;

    public String bookMpro;

    public String allformat;

    /**
     * format and fileSize start at -1 until assigned, while the string fields start null.
     */
    public int format = -1;

    public int fileSize = -1;

    public String serverCacheId;

    // md5
    public String bookMd5;

    public String ISBNId;

    public String ISBNName;

    /**
     * A Boolean wrapper, so it may be null as well as true or false.
     */
    public Boolean multiMedia;

    public String lastModifiedTime;
}
