/*
 * Ties a user and a book to an order type, all three kept as strings.
 */
package com.cyvoria.eReader.db.book.data;

/**
 * 書櫃書籍付費類別
 * */
public class CloudBookOrderType
{

    public String userId;

    public String bookId;

    public String orderType;

}
