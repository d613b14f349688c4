/*
 * Names the columns of the Packages table as string constants and configures the table through
 * AbstractDBTable: the constructor only marks _id as auto-increment, and getUpgradeCMD returns
 * null.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

/**
 * 套餐
 */
public class PackagesTable extends AbstractDBTable {
    public static final String TABLE_NAME = "Packages";
    /**
     * _id is static but not final, so it is not a compile-time constant and each use reads this
     * field at run time.
     */
    public static String _id = "_id";

    public static final String planId = "planId";
    public static final String planName = "planName";
    public static final String packageId = "packageId";
    public static final String packageName = "packageName";
    public static final String mainTitle = "mainTitle";
    public static final String subTitle = "subTitle";
    public static final String backgroundPad = "backgroundPad";
    public static final String backgroundPhone = "backgroundPhone";

    public PackagesTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, PackagesTable.class);
        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }

}
