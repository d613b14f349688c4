/*
 * Defines the BookSetting table's column names for the AbstractDBTable base. The constructor adds
 * an auto-increment _id, declares the two vertical-layout flags as tinyint(1) with their own third
 * arguments, and types the spacing and level columns as Real or Integer. fontSize, epubFlipEffect,
 * linkColor, backgroundColor, fontColor, operation, comicFlipEffect and bookkeeplimit are not
 * typed here.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

/**
 * 书籍阅读界面设置
 */
public class BookSettingTable extends AbstractDBTable {
    public static String _id = "_id";
    public static final String userId = "userId";

    /* epub setting begin */
    public static final String fontSize = "fontSize";
    public static final String margin = "margin";
    public static final String lineHeight = "lineHeight";
    // 字体
    public static final String font = "font";
    // 字体等级
    public static final String fontLevel = "fontLevel";
    public static final String epubFlipEffect = "epubFlipEffect";
    public static final String linkColor = "linkColor";
    /* epub setting end */

    //pdf
    public static final String keeppdfscale = "keeppdfscale";
    public static final String isVertical = "isVertical";
    public static final String operation = "operation";

    //无排版
    //字号等级
    public static final String blFontLevel = "blFontLevel";
    public static final String blFont = "blFont";
    public static final String blLineHeight = "blLineHeight";
    //无排版信息是否竖排显示
    public static final String isBLVertical = "isBLVertical";

    //共有
    public static final String type = "type";
    public static final String backgroundColor = "backgroundColor";
    public static final String fontColor = "fontColor";

    //通用
    public static final String comicFlipEffect = "comicFlipEffect";

    //保留书籍数
    public static final String bookkeeplimit = "bookkeeplimit";

    public static final String TABLE_NAME = "BookSetting";

    public BookSettingTable(SQLiteOpenHelper db) {
        super(db, TABLE_NAME, BookSettingTable.class);

        addAutoIncrement(_id);

        // Both vertical flags use tinyint(1), but the third argument differs: 0 for isVertical and
        // 1 for isBLVertical.
        modifyColumnType(isVertical, "tinyint(1)", 0);
        modifyColumnType(isBLVertical, "tinyint(1)", 1);

        // keeppdfscale, lineHeight and blLineHeight are Real; margin, the two font levels, type,
        // font and blFont are Integer.
        modifyColumnType(keeppdfscale, "Real");
        modifyColumnType(lineHeight, "Real");

        modifyColumnType(margin, "Integer");
        modifyColumnType(fontLevel, "Integer");
        modifyColumnType(blFontLevel, "Integer");
        modifyColumnType(type, "Integer");
        // font is declared Integer, so it holds a number, not a font name string.
        modifyColumnType(font, "Integer");
        modifyColumnType(blFont, "Integer");
        modifyColumnType(blLineHeight, "Real");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every version pair.
        return null;
    }
}
