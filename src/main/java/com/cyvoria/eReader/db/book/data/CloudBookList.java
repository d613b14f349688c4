/*
 * Holds one book entry on a user's cloud shelf, with rank and trial flag as nullable Integers.
 */
package com.cyvoria.eReader.db.book.data;

/**
 * 雲端書櫃
 * */
public class CloudBookList
{ 

    public String CBLId;  

    public String userId;

    public String bookId;

    public Integer rank;

    public Integer bookIsTrial;

    public String manuscriptsNotice;
}
