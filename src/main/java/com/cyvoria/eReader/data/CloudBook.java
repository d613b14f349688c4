package com.cyvoria.eReader.data;

/**
 * Cloud shelf entry. CBLId is built once from userId and bookId and does not change.
 */
public class CloudBook {
    private String CBLId; //userId + "_" + bookId
    private String userId;
    private String bookId;
    private String packageId;
    private int orderType;
    //0--state suck in line shelf item
    //1--normal rentPurchase book item in line shelf
    //2--edm book

    public int rank;
    public String orderId;
    public String orderTime;

    public String CPPublishTime;        //CP預估發行日
    public String manuscriptsNotice;    //文案
    public int bookIsTrial;           //試閱本
    public int available;               //判斷線上借閱是否過期
    public String unAvailableTime;      //線上借閱預估過期時間
    public String publishTime;               //發行日期

    public CloudBook(String userId, String bookId, String packageId, int orderType) {
        this.userId = userId;
        this.bookId = bookId;
        this.packageId = packageId;
        this.orderType = orderType;
        // For example, user "u1" and book "b9" give "u1_b9". A null id appears as the text "null".
        this.CBLId = userId +"_"+ bookId;
    }

    public String getCBLId() { return CBLId; }
    public String getUserId() { return userId; }
    public String getBookId() { return bookId; }
    public int getOrderType() { return orderType; }
    public String getPackageId() { return packageId; }

}
