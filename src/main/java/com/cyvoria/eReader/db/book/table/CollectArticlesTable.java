/*
 * Defines the CollectArticles table for article cards: an auto-increment _id plus identifiers,
 * display fields, state flags and download tracking columns. The constructor gives Integer types
 * to the picture size, type, downloadState and chapter columns, and a Real type to
 * downloadProgress. The three state flags are declared tinyint(1) with the third argument 0.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class CollectArticlesTable extends AbstractDBTable {
    public static String _id = "_id";
    public static final String userId = "userId";

    public static final String articleId = "articleId";//文章编号
    public static final String bookId = "bookId";//书籍编号
    public static final String pdfBookId = "pdfBookId";//pdf编号
    public static final String categoryId = "categoryId";//阅读列表编号
    /**
     * 文章类型，
     * 0=普通文章
     * 1=喜好设置后的推荐文章
     * 2=喜好设置请下载全部的文章
     * 3=从收藏页面跳转过去的文章
     * 4=订阅文章
     */
    public static final String type = "type";
    /**
     * logType gets no explicit type, unlike type, which is Integer.
     */
    public static final String logType = "logType";
    public static final String chapter = "chapter";//文章所在书籍的章节索引
    public static final String title = "title";//卡片标题
    public static final String subTitle = "subTitle";//卡片详细描述
    public static final String link = "link";//链接
    public static final String pic = "pic";//卡片图片地址
    public static final String picWidth = "picWidth";// 原图大小
    public static final String picHeight = "picHeight";
    public static final String isDownloaded = "isDownloaded";// 为false时代表需要重新下载内容
    public static final String isLike = "isLike";
    public static final String isRead = "isRead";
    /**
     * 卡片下载状态
     * -2,   //csc卡片下载失败状态: 详细状态，暂时忽略
     * -1,   //服务器二级书籍下载失败状态: 详细状态，暂时忽略
     * 0,    //服务器二级书籍未下载状态
     * 1,    //服务器二级书下载中状态
     * 2     //服务器二级书下载完成状态
     * 3     //csc卡片准备下载
     * 4     //csc卡片下载中
     * 5     //csc卡片下载完成
     * 6     //卡片解析完成
     */
    public static final String downloadState = "downloadState";
    //卡片下载完成时间，以及堆积超过二级书籍容量限制后，清除最先下载卡片时用
    public static final String downloadedTime = "downloadedTime";
    /**
     * LOGO is the only constant here whose Java name differs from its column string, which is
     * lowercase logo.
     */
    public static final String LOGO = "logo";//CSC端提供的LOGO地址
    //最后更新时间，更新时实时修改，方便整个系统展示新数据
    public static final String lastModiftedTime = "lastModiftedTime";

    //二维码分享页面的文字描述
    public static final String sourceName = "sourceName";

    //下载进度
    public static final String downloadProgress = "downloadProgress";

    public static final String TABLE_NAME = "CollectArticles";

    public CollectArticlesTable(SQLiteOpenHelper db) {
        super(db, TABLE_NAME, CollectArticlesTable.class);

        addAutoIncrement(_id);

        modifyColumnType(picWidth, "Integer");
        modifyColumnType(picHeight, "Integer");
        // isDownloaded, isLike and isRead all use tinyint(1) with the third argument 0.
        modifyColumnType(isDownloaded, "tinyint(1)", 0);
        modifyColumnType(isLike, "tinyint(1)", 0);
        modifyColumnType(isRead, "tinyint(1)", 0);
        modifyColumnType(type, "Integer");
        // downloadState is Integer, so the negative codes -2 and -1 listed above can be stored
        // alongside 0 to 6.
        modifyColumnType(downloadState, "Integer");
        modifyColumnType(chapter, "Integer");
        // downloadProgress is the only Real column here, so progress can be fractional.
        modifyColumnType(downloadProgress, "Real");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        // Returns null for every version pair.
        return null;
    }
}
