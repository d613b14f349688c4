/*
 * Links a user's book to an order and a package, with availability as a nullable Boolean and all
 * times as strings.
 */
package com.cyvoria.eReader.db.book.data;

/**
 * 書櫃書籍封包
 * */
public class CloudBookPKG
{

    public String userId;

    public String bookId;

    public String orderId;

    public String packageId;

    public Boolean available;

    public String orderTime; // 訂購時間

    public String publishTime;

    public String unAvailableTime;
}
