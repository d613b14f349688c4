/*
 * Defines the CloudOrderDetail table. Its columns hold order and book identifiers, several time
 * columns, an availability flag and an order type. Apart from the auto-increment _id, only
 * available (tinyint(1), third argument 0) and orderType (Integer) are typed explicitly.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

/**
 * 保存所有书籍的订单序号
 */
public class CloudOrderDetailTable extends AbstractDBTable {
    public static String _id = "_id";
    public static final String userId = "userId";
    public static final String orderId = "orderId";
    public static final String bookId = "bookId";
    public static final String CBLId = "CBLId";
    public static final String packageId = "packageId";
    /**
     * orderTime, serverOrderTime, modifiedTime, unAvailableTime, publishTime and CPPublishTime are
     * all left to the base class's type.
     */
    public static final String orderTime = "orderTime";
    public static final String serverOrderTime = "serverOrderTime";
    public static final String modifiedTime = "modifiedTime";
    public static final String orderType = "orderType";

    public static final String available = "available";
    public static final String unAvailableTime = "unAvailableTime";
    public static final String publishTime = "publishTime";

    public static final String CPPublishTime = "CPPublishTime";

    public static final String TABLE_NAME = "CloudOrderDetail";

    public CloudOrderDetailTable(SQLiteOpenHelper db) {
        super(db, TABLE_NAME, CloudOrderDetailTable.class);

        addAutoIncrement(_id);

        modifyColumnType(available, "tinyint(1)", 0);
        // orderType is Integer; orderId and packageId are not typed here.
        modifyColumnType(orderType, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every version pair.
        return null;
    }
}
