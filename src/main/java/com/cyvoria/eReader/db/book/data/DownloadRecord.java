/*
 * Holds one book's download record in private fields. Each field has a getter and setter pair that
 * stores and returns the value as given, with no checks or conversion. Every value is a string
 * except the is18x flag, and the download time and format are kept as text rather than parsed.
 */
package com.cyvoria.eReader.db.book.data;

public class DownloadRecord
{
    // ISBN
    private String ISBN;

    private String book_id;

    private String book_name;

    private String book_author;

    private String book_cp;

    private String book_category;

    private String book_category_name;

    private String book_cover_huge;

    private String book_cover_larage;

    /**
     * format is a string here, while BookDetail and BookDownloaded hold it as an int.
     */
    private String format;

    private String desc;

    /**
     * downloadtime is stored as text; nothing here parses or checks it.
     */
    private String downloadtime;

    /**
     * fix_category and fix_category_name are kept separate from book_category and
     * book_category_name, and no method copies one pair to the other.
     */
    private String fix_category;

    private String fix_category_name;

    /**
     * A primitive, so it is false until set18x runs, while every other field starts null.
     */
    private boolean is18x;

    public String getBook_id()
    {
        return book_id;
    }

    public void setBook_id(String book_id)
    {
        this.book_id = book_id;
    }

    public String getISBN()
    {
        return ISBN;
    }

    /**
     * The parameter name differs from the field only in case, so the bare ISBN refers to the
     * field.
     */
    public void setISBN(String iSBN)
    {
        ISBN = iSBN;
    }

    public String getBook_name()
    {
        return book_name;
    }

    public void setBook_name(String book_name)
    {
        this.book_name = book_name;
    }

    public String getBook_author()
    {
        return book_author;
    }

    public void setBook_author(String book_author)
    {
        this.book_author = book_author;
    }

    public String getBook_cp()
    {
        return book_cp;
    }

    public void setBook_cp(String book_cp)
    {
        this.book_cp = book_cp;
    }

    public String getBook_category()
    {
        return book_category;
    }

    public void setBook_category(String book_category)
    {
        this.book_category = book_category;
    }

    public String getBook_category_name()
    {
        return book_category_name;
    }

    public void setBook_category_name(String book_category_name)
    {
        this.book_category_name = book_category_name;
    }

    public String getBook_cover_huge()
    {
        return book_cover_huge;
    }

    public void setBook_cover_huge(String book_cover_huge)
    {
        this.book_cover_huge = book_cover_huge;
    }

    public String getBook_cover_larage()
    {
        return book_cover_larage;
    }

    public void setBook_cover_larage(String book_cover_larage)
    {
        this.book_cover_larage = book_cover_larage;
    }

    public String getFormat()
    {
        return format;
    }

    public void setFormat(String format)
    {
        this.format = format;
    }

    public String getDesc()
    {
        return desc;
    }

    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    public String getDownloadtime()
    {
        return downloadtime;
    }

    public void setDownloadtime(String downloadtime)
    {
        this.downloadtime = downloadtime;
    }

    public String getFix_category()
    {
        return fix_category;
    }

    public void setFix_category(String fix_category)
    {
        this.fix_category = fix_category;
    }

    public String getFix_category_name()
    {
        return fix_category_name;
    }

    public void setFix_category_name(String fix_category_name)
    {
        this.fix_category_name = fix_category_name;
    }

    /**
     * The accessors for this flag are named is18x and set18x, unlike the get and set names on the
     * other fields.
     */
    public boolean is18x()
    {
        return is18x;
    }

    public void set18x(boolean is18x)
    {
        this.is18x = is18x;
    }

}
