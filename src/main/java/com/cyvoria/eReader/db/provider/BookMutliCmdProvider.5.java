package com.cyvoria.eReader.db.provider;
import android.os.Build;
import com.cyvoria.eReader.db.BaseDBProvider;
import com.cyvoria.eReader.manager.db.BookDBManager;

/**
 * 电子书 数据操作辅助函数
 *
 */
public class BookMutliCmdProvider extends BaseDBProvider {

    private String getOMIAModule(String userId) {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT * \t, (SELECT ");
        sb.append("\t\tCASE WHEN ( COUNT(_id) > 0 )");
        sb.append("\t\tTHEN 1");
        sb.append("\t\tELSE 0");
        sb.append("\t\tEND ");
        sb.append("\t\tFROM Subscription");
        sb.append("\t\tWHERE [Subscription].[userId] = '" + userId + "' ");
        sb.append("\t\tAND [Subscription].[uniqueId] = [OMIAEventArticle].[uniqueId]\t) AS IsSubscription FROM OMIAEventArticle ");
        sb.append("WHERE [OMIAEventArticle].[userId] = '" + userId + "' AND [OMIAEventArticle].[blog_type] = 'omia01' ");
        sb.append("ORDER BY [OMIAEventArticle].[priority] ASC ");
        return sb.toString();
    }

    private String getCommonModule(String userId, String packageId, String menuId, String dataType, String countCount) {
        StringBuilder sb = new StringBuilder();
        boolean isCount = "4".equalsIgnoreCase(dataType);
        boolean isShowCount = countCount != null && !"0".equals(countCount);

        String cmd = "";
        boolean isMultiCatId = false;
        if (menuId != null && menuId.contains(",")) {
            if (menuId.endsWith(",")) menuId = menuId.substring(0, menuId.length() - 1);
            String menuIdIn = "";
            String[] menuIdArray = menuId.split(",");
            isMultiCatId = menuIdArray.length > 1 ? true : false;
            for (int i = 0; i < menuIdArray.length; i++) {
                if (i > 0) menuIdIn += ",";
                menuIdIn += "'" + menuIdArray[i].trim() + "'";
            }
            cmd = "IN (" + menuIdIn + ")";

        } else {
            cmd = "= '" + menuId + "'";
        }

        if (!isCount) {

            sb.append("SELECT CMD.* ");
            sb.append(", ");
            sb.append("(SELECT ");
            sb.append("    CASE WHEN ( COUNT(_id) > 0 ) THEN 1 ELSE 0 END ");
            sb.append("    FROM Subscription ");
            sb.append("    WHERE Subscription.userId = '" + userId + "' ");
            sb.append("    AND Subscription.uniqueId = CMD.uniqueId ");
            sb.append(") AS IsSubscription ");
            sb.append("FROM CommonModuleData CMD ");
            if (isMultiCatId == false) {
                sb.append("WHERE ");
            } else {
                sb.append("WHERE CMD._id IN ");
                sb.append("( ");
                sb.append("    SELECT t1._id ");
                sb.append("    FROM CommonModuleData t1 ");
                sb.append("    WHERE t1.userId = '" + userId + "' ");
                sb.append("    AND t1.packageId = '" + packageId + "' ");
                sb.append("    AND t1.cat_id " + cmd + " ");
                if ("3".equalsIgnoreCase(dataType)) {
                    sb.append("    AND t1.layer_1_seq >= 0 ");
                    sb.append("AND t1.layer_1_seq < 999 ");
                } else {
                    sb.append("    AND t1.type = " + dataType + " ");
                }
                sb.append("    AND t1.book_start_time = (");
                sb.append("         SELECT MAX(t2.book_start_time)");
                sb.append("         FROM CommonModuleData t2");
                sb.append("         WHERE t2.bookId = t1.bookId");
                sb.append("         AND t2.userId = t1.userId");
                sb.append("         AND t2.packageId = t1.packageId");
                sb.append("         AND t2.cat_id " + cmd + " ");
                sb.append("    ) ");
                sb.append("    AND t1._id = (");
                sb.append("         SELECT MAX(t3._id)");
                sb.append("         FROM CommonModuleData t3");
                sb.append("         WHERE t3.bookId = t1.bookId");
                sb.append("         AND t3.book_start_time = t1.book_start_time");
                sb.append("         AND t3.userId = t1.userId");
                sb.append("         AND t3.packageId = t1.packageId");
                sb.append("         AND t3.cat_id " + cmd + " ");
                sb.append("    ) ");
                sb.append(") AND ");
            }

            sb.append("CMD.userId = '" + userId + "' AND CMD.packageId = '" + packageId + "' AND CMD.cat_id " + cmd + " ");
            if ("3".equalsIgnoreCase(dataType)) {
                sb.append("AND CMD.layer_1_seq >= 0 ");
                sb.append("AND CMD.layer_1_seq < 999 ");
            } else {
                sb.append("AND CMD.type = " + dataType + " ");
            }

            if (isShowCount) {
                sb.append("ORDER BY CMD.book_start_time DESC ");
            } else if ("3".equalsIgnoreCase(dataType)) {
                sb.append("ORDER BY CMD.layer_1_seq ASC ");
            } else {
                sb.append("ORDER BY CMD.layer_2_seq ASC ");
            }
            if (isShowCount) {
                sb.append("LIMIT " + countCount + " ");
            }
        } else {
            sb.append("SELECT CMD.type AS DataType, COUNT(*) AS Count ");
            sb.append("FROM CommonModuleData CMD ");
            sb.append("WHERE CMD.userId = '" + userId + "' ");
            sb.append("AND CMD.packageId = '" + packageId + "' ");
            sb.append("AND CMD.cat_id " + cmd + " ");
            sb.append("GROUP BY CMD.type ");
        }
        return sb.toString();
    }

    private String getPopular(String userId, String packageId, String type) {
        StringBuffer sb = new StringBuffer();
        if (!type.equalsIgnoreCase("4")) {
            sb.append("SELECT * ");
            sb.append("\t, (SELECT ");
            sb.append("\t\tCASE WHEN ( COUNT(_id) > 0 )");
            sb.append("\t\tTHEN 1");
            sb.append("\t\tELSE 0");
            sb.append("\t\tEND ");
            sb.append("\t\tFROM Subscription");
            sb.append("\t\tWHERE [Subscription].[userId] = '" + userId + "' ");
            sb.append("\t\tAND [Subscription].[uniqueId] = [Popular].[uniqueId]");
            sb.append("\t) AS IsSubscription ");
            sb.append("FROM Popular ");
            if (type.equalsIgnoreCase("3")) {
                sb.append("WHERE [Popular].[layer_1_seq] >= 0 ");
                sb.append("AND [Popular].[layer_1_seq] < 999 ");
                sb.append("AND [Popular].[userId] = '" + userId + "' ");
                sb.append("AND [Popular].[packageId] = '" + packageId + "' ");
                sb.append("ORDER BY [Popular].[layer_1_seq] ASC ");
            } else {
                sb.append("WHERE [Popular].[type] = " + type + " ");
                sb.append("AND [Popular].[userId] = '" + userId + "' ");
                sb.append("AND [Popular].[packageId] = '" + packageId + "' ");
                sb.append("ORDER BY [Popular].[layer_2_seq] ASC ");
            }
        } else {
            sb.append("SELECT [Popular].[type] AS DataType, COUNT(*) AS Count FROM Popular ");
            sb.append("WHERE [Popular].[userId] = '" + userId + "' ");
            sb.append("AND [Popular].[packageId] = '" + packageId + "' ");
            sb.append("GROUP BY  [Popular].[type] ");
        }
        return sb.toString();
    }

    private String getNewRelease(String userId, String packageId, String type) {
        StringBuffer sb = new StringBuffer();
        if (!type.equalsIgnoreCase("4")) {
            sb.append("SELECT * ");
            sb.append("\t, (SELECT ");
            sb.append("\t\tCASE WHEN ( COUNT(_id) > 0 )");
            sb.append("\t\tTHEN 1");
            sb.append("\t\tELSE 0");
            sb.append("\t\tEND ");
            sb.append("\t\tFROM Subscription");
            sb.append("\t\tWHERE [Subscription].[userId] = '" + userId + "' ");
            sb.append("\t\tAND [Subscription].[uniqueId] = [NewRelease].[uniqueId]");
            sb.append("\t) AS IsSubscription ");
            sb.append("FROM NewRelease ");
            if (type.equalsIgnoreCase("3")) {
                sb.append("WHERE [NewRelease].[layer_1_seq] >= 0 ");
                sb.append("AND [NewRelease].[layer_1_seq] < 999 ");
                sb.append("AND [NewRelease].[userId] = '" + userId + "' ");
                sb.append("AND [NewRelease].[packageId] = '" + packageId + "' ");
                sb.append("ORDER BY [NewRelease].[layer_1_seq] ASC ");
            } else {
                sb.append("WHERE [NewRelease].[type] = " + type + " ");
                sb.append("AND [NewRelease].[userId] = '" + userId + "' ");
                sb.append("AND [NewRelease].[packageId] = '" + packageId + "' ");
                sb.append("ORDER BY [NewRelease].[layer_1_seq] ASC ");
            }
        } else {
            sb.append("SELECT [NewRelease].[type] AS DataType, COUNT(*) AS Count FROM NewRelease ");
            sb.append("WHERE [NewRelease].[userId] = '" + userId + "' ");
            sb.append("AND [NewRelease].[packageId] = '" + packageId + "' ");
            sb.append("GROUP BY  [NewRelease].[type] ");
        }
        return sb.toString();
    }

    private String getReadUsual(String userId, String packageId, String type) {
        StringBuffer sb = new StringBuffer();
        if (!type.equalsIgnoreCase("4")) {
            sb.append("SELECT * ");
            sb.append("\t, (SELECT ");
            sb.append("\t\tCASE WHEN ( COUNT(_id) > 0 )");
            sb.append("\t\tTHEN 1");
            sb.append("\t\tELSE 0");
            sb.append("\t\tEND ");
            sb.append("\t\tFROM Subscription");
            sb.append("\t\tWHERE [Subscription].[userId] = '" + userId + "' ");
            sb.append("\t\tAND [Subscription].[uniqueId] = [ReadUsual].[uniqueId]");
            sb.append("\t) AS IsSubscription ");

            sb.append("\t, (SELECT ");
            sb.append("\t\tCASE WHEN ( [BookDownloaded].[isDownloaded] = 1 )");
            sb.append("\t\tTHEN 1");
            sb.append("\t\tELSE 0");
            sb.append("\t\tEND ");
            sb.append("\t\tFROM BookDownloaded");
            sb.append("\t\tWHERE [BookDownloaded].[userId] = '" + userId + "' ");
            sb.append("\t\tAND [BookDownloaded].[bookId] = [ReadUsual].[bookId]");
            sb.append("\t) AS IsDownloaded ");

            sb.append("FROM ReadUsual ");
            if (type.equalsIgnoreCase("3")) {
                sb.append("WHERE [ReadUsual].[layer_1_seq] >= 0 ");
                sb.append("AND [ReadUsual].[layer_1_seq] < 999 ");
                sb.append("AND [ReadUsual].[userId] = '" + userId + "' ");
                sb.append("AND [ReadUsual].[packageId] = '" + packageId + "' ");
                sb.append("ORDER BY [ReadUsual].[layer_1_seq] ASC ");
            } else {
                sb.append("WHERE [ReadUsual].[type] = " + type + " ");
                sb.append("AND [ReadUsual].[userId] = '" + userId + "' ");
                sb.append("AND [ReadUsual].[packageId] = '" + packageId + "' ");
                sb.append("ORDER BY [ReadUsual].[layer_1_seq] ASC ");
            }
        } else {
            sb.append("SELECT [ReadUsual].[type] AS DataType, COUNT(*) AS Count FROM ReadUsual ");
            sb.append("WHERE [ReadUsual].[userId] = '" + userId + "' ");
            sb.append("AND [ReadUsual].[packageId] = '" + packageId + "' ");
            sb.append("GROUP BY  [ReadUsual].[type] ");
        }
        return sb.toString();
    }

    private String getSyncNotesData(String user, String syncType) {
        BookDBManager.SyncNoteType type = BookDBManager.SyncNoteType.valueOf(syncType);
        if (type == null) return "";

        StringBuffer sb = new StringBuffer();
        sb.append("SELECT NoteTable.*, BookDetail.bookName, BookDetail.categoryId, BookDetail.format, ChapterDetail.name FROM ");
        if (type == BookDBManager.SyncNoteType.BookMark) {
            sb.append("BookMark ");
        } else if (type == BookDBManager.SyncNoteType.BookMemo) {
            sb.append("BookMemo ");
        } else if (type == BookDBManager.SyncNoteType.BookTuYa) {
            sb.append("BookPaint ");
        } else if (type == BookDBManager.SyncNoteType.BookDrawLine) {
            sb.append("BookDrawLine ");
        }
        sb.append(" AS NoteTable LEFT JOIN BookDetail ON BookDetail.bookId = NoteTable.bookId LEFT JOIN ChapterDetail ON ChapterDetail.bookId = NoteTable.bookId AND ChapterDetail.chapter = NoteTable.chapter ");
        sb.append("WHERE NoteTable.userId='" + user + "' AND ( syncId IS NULL OR isModified = 1 ) ");
        if (type == BookDBManager.SyncNoteType.BookTuYa) {
            sb.append("GROUP BY NoteTable.userId||NoteTable.bookId||NoteTable.chapter||NoteTable.pageNo ORDER BY NoteTable.bookId ASC, NoteTable.chapter ASC, NoteTable.pageNo ASC, NoteTable.seqId ASC, NoteTable.lastModifiedTime ASC ");
        } else {
            sb.append("ORDER BY NoteTable.bookId ASC, NoteTable.chapter ASC, NoteTable.pageNo ASC, NoteTable.lastModifiedTime ASC ");
        }
        return sb.toString();
    }

    // 没有下载下来的图片信息
    private String getBookTuYaNotYetDownloadImages(String userId) {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT * FROM BookPaint ");
        sb.append("WHERE userId='" + userId + "' AND ( fileName IS NULL OR fileName = '' ) AND (syncStatus IS NULL OR syncStatus <> 0) ");
        sb.append("GROUP BY userId||bookId||chapter||pageNo ORDER BY bookId ASC, chapter ASC, pageNo ASC, seqId ASC, lastModifiedTime ASC ");
        return sb.toString();
    }

    private String getReaderScaleRatio(String userId, String bookId) {
        String cmd = "SELECT userId, bookId, scaleRatioLock, scaleRatio, offsetX, offsetY ";
        cmd += "FROM CloudBookList ";
        cmd += "WHERE CloudBookList.userId = '" + userId + "' ";
        cmd += "AND CloudBookList.bookId = '" + bookId + "' ";
        return cmd;
    }

    private String getBookDownloadedAllItem(String userId, boolean isCount) {
        StringBuffer sb = new StringBuffer();
        if (isCount) {
            sb.append("SELECT COUNT(*) AS count FROM (  ");
        }

        // 1. 选出没有下载完成的电子书
        // '_id' -> 之后要知道 _id 是属于 book 还是 article 的, 先定义如下规则来区分：
        // book 在 _id 加前缀 book, eg. 'book1'
        // article 在 _id 加前缀 article, eg. 'article2'
        sb.append("SELECT \t\t'book' AS type, 'book'||BookDownloaded._id AS _id, userId AS userId, BookDownloaded.bookId AS bookId, bookName AS bookName, \t\tdownloadProgress AS downloadProgress, downloadState AS downloadState, BookDownloaded.lastModifiedTime AS lastModifiedTime, \t\t'' AS articleId, -1 AS articleType ");
        sb.append("FROM \t\tBookDownloaded INNER JOIN BookDetail ON  BookDetail.bookId = BookDownloaded.bookId ");
        sb.append("WHERE \t\tisDownloaded = 0 AND ");
        sb.append("\t\tBookDownloaded.downloadType IS NOT NULL AND \t\tBookDownloaded.downloadType <> 0 AND ");
        sb.append("\t\tBookDownloaded.downloadType <> 2 AND ");
        sb.append("\t\tBookDownloaded.userId = '" + userId + "' ");

        // 2. 选出没有下载完成的collect
        sb.append("UNION SELECT \t\t'article' AS type, 'article'||_id AS _id, userId AS userId, bookId AS bookId, title AS bookName, downloadProgress AS downloadProgress, \t\tdownloadState AS downloadState , lastModiftedTime AS lastModifiedTime, articleId AS articleId, type AS articleType ");
        sb.append("FROM \t\tCollectArticles ");
        sb.append("WHERE \t\tisDownloaded = 0 AND ");
        sb.append("\t\tCollectArticles.userId = '" + userId + "' ");

        // 3. orderby 按downloadState的状态排序，同状态的再按文章/电子书，最后按上次下载时间排序
        sb.append("ORDER BY \t\tdownloadState ASC, type ASC, lastModiftedTime ASC ");
        if (isCount) {
            sb.append(" ) ");
        }
        return sb.toString();
    }

    private String getBookMaskListNotReadListByChapter(String bookId) {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT \t* FROM BookMask ");
        sb.append("WHERE bookId = '" + bookId + "' " + "AND CAST(availableTime as integer) > strftime('%s','now') ");
        sb.append("ORDER BY chapter ASC");
        return sb.toString();
    }

    private String getBookLimitationCanReadListByChapter(String bookId) {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT \t* FROM \tChapterDetail ");
        sb.append("WHERE bookId = '" + bookId + "' " + "AND ");
        sb.append("\tchapter IN (SELECT chapter FROM BookLimitation WHERE bookId = '" + bookId + "') ");
        return sb.toString();
    }

    private String getBookLimitationCanReadListByPage(String bookId) {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT \tItemDetail.*, \tChapter.chapter as chapter FROM ");
        sb.append("\tItemDetail INNER JOIN ");
        sb.append("(SELECT ChapterDetail._id, ChapterDetail.bookId, ChapterDetail.chapterId, ChapterDetail.chapter, ChapterDetail.name FROM ChapterDetail) AS Chapter ");
        sb.append("on Chapter.chapterId = ItemDetail.chapterId ");
        sb.append("WHERE Chapter.bookId = '" + bookId + "' AND ");
        sb.append("\tChapter.chapter IN (SELECT BookLimitation.chapter FROM BookLimitation WHERE bookId = '" + bookId + "') ");
        sb.append("\tAND ");
        sb.append("\tItemDetail.pageNo IN (SELECT page FROM BookLimitation WHERE bookId = '" + bookId + "') ");
        sb.append("ORDER BY ItemDetail.pageNo ASC");
        String cmd = sb.toString();
        return cmd;
    }

    private String getReaderBookCatalogByMask(String userId, String bookId, String showCategTitle) {
        return getBookChapterDownloadInfoByMask(userId, bookId, null, "ORDER BY chapter ASC ", showCategTitle, "1", "0");
    }

    /**
     * 取得书签列表
     */
    private String getReaderBookMarkList(String userId, String bookId, String orderBy) {
        String cmd = " SELECT BookMark.*, name  ";
        cmd += "FROM BookMark ";
        cmd += "LEFT JOIN ChapterDetail  ";
        cmd += "ON ChapterDetail.chapter = BookMark.chapter  ";
        cmd += "AND ChapterDetail.bookId = '" + bookId + "'  ";
        cmd += "WHERE BookMark.BDId='" + userId + "_" + bookId + "' ";
        cmd += orderBy;
        return cmd;
    }

    /**
     * 取得涂鸦列表
     */
    private String getReaderBookPaintList(String userId, String bookId, String orderBy) {
        String cmd = " SELECT BookPaint.*, name  ";
        cmd += "FROM BookPaint  ";
        cmd += "LEFT JOIN ChapterDetail ";
        cmd += "ON ChapterDetail.chapter = BookPaint.chapter ";
        cmd += "AND ChapterDetail.bookId = '" + bookId + "'  ";
        cmd += "WHERE BookPaint.BdId='" + userId + "_" + bookId + "' ";
        cmd += "GROUP BY (pageNo) ";
        cmd += orderBy;
        return cmd;
    }

    /**
     * 取得划线列表
     *
     * @param addNoteCondition 是否只取得笔记里的划线
     */
    private String getReaderBookDrawLineList(String userId, String bookId, String color, boolean addNoteCondition, String orderBy) {
        String cmd = " SELECT BookDrawLine.*, name  ";
        cmd += "FROM BookDrawLine ";
        cmd += "LEFT JOIN ChapterDetail  ";
        cmd += "ON ChapterDetail.chapter = BookDrawLine.chapter  ";
        cmd += "AND ChapterDetail.bookId = '" + bookId + "'  ";
        cmd += "AND ChapterDetail.bookId = '" + bookId + "'  ";
        cmd += "WHERE BookDrawLine.BdId='" + userId + "_" + bookId + "' ";
        if (addNoteCondition) cmd += " AND BookDrawLine.note <> '' ";
        if (color.startsWith("rgb")) cmd += " AND BookDrawLine.color='" + color + "' ";
        cmd += orderBy;
        return cmd;
    }

    /**
     * 取得笔记列表
     */
    private String getReaderBookMemoList(String userId, String bookId, String orderBy) {
        String cmd = " SELECT BookMemo.*, name  ";
        cmd += "FROM BookMemo ";
        cmd += "LEFT JOIN ChapterDetail  ";
        cmd += "ON ChapterDetail.chapter = BookMemo.chapter  ";
        cmd += "AND ChapterDetail.bookId = '" + bookId + "'  ";
        cmd += "WHERE BookMemo.BdId='" + userId + "_" + bookId + "' ";
        cmd += orderBy;
        return cmd;
    }

    /**
     * 电子书下载进度查询
     */
    private String getBookDownloadProgress(String bookId) {
        String cmd = "SELECT ItemDetail._id, COUNT(*) AS totalNum, SUM(isDownloaded) AS downloadNum FROM ItemDetail ";
        cmd += "INNER JOIN ChapterDetail ON ";
        cmd += "ChapterDetail.chapterId = ItemDetail.chapterId ";
        cmd += "WHERE ChapterDetail.bookId = '" + bookId + "' ";
        return cmd;
    }

    /**
     * getBookChapterDownloadInfoByMask
     *
     * @param chapterId          若有值，只返回该章节
     * @param orderBy            附加在语句末尾
     * @param showCategTitle     "1" 时保留"目录"章节
     * @param bIsOnlyCatalog     "1" 时排除 index 等目录章节
     * @param bIsSelectedChapter "1" 时按章节列表查询
     */
    private String getBookChapterDownloadInfoByMask(String userId, String bookId, String chapterId, String orderBy, String showCategTitle, String bIsOnlyCatalog, String bIsSelectedChapter) {
        if (chapterId != null && !"".equals(chapterId)) {
            chapterId = "AND chapter = '" + chapterId + "' ";
        } else {
            chapterId = "";
        }
        boolean isIncludeCategTitle = false, isSelectedChapter;
        if (showCategTitle != null && showCategTitle.equals("1")) isIncludeCategTitle = true;
        if (bIsSelectedChapter != null && bIsSelectedChapter.equals("1")) isSelectedChapter = true;
        else isSelectedChapter = false;

        StringBuffer sb = new StringBuffer();
        sb.append("SELECT \t_id, ");
        sb.append("\tChapter.bookId AS bookId, ");
        sb.append("\tChapter.chapterId AS chapterId, ");
        sb.append("\tChapter.chapter AS chapter, ");
        sb.append("\tChapter.isDownloaded AS isDownloaded, ");
        sb.append("\tname, ");
        if (isSelectedChapter) {
            sb.append("\tpdfImg, ");
            sb.append("\tIT.pageNo AS pageNo, ");
            sb.append("\trealOrder ");
        } else {
            sb.append("\tpdfImg, ");
            sb.append("\tpageNo, ");
            sb.append("\ttotalNum, ");
            sb.append("\tdownloadedNum, ");
            sb.append("\tallDownloadProgress  ");
        }

        String sortOrder;
        if (Build.VERSION.SDK_INT >= 30) {
            sortOrder = "ASC";
        } else {
            sortOrder = "DESC";
        }

        if (isSelectedChapter) sb.append("FROM ( SELECT _id, chapterId, name, pdfImg, showInCatalog, realOrder FROM (SELECT * FROM ChapterDetail WHERE bookId = '" + bookId + "' AND showInCatalog = '1' ORDER BY chapter " + sortOrder + " ) ) AS Item ");
        else
            sb.append("FROM ( SELECT COUNT(*) AS totalNum, chapterId, pageNo FROM (SELECT chapterId, pageNo FROM ItemDetail WHERE bookId = '" + bookId + "' ORDER BY pageNo " + sortOrder + " ) GROUP BY (chapterId) ) AS Item ");
        sb.append("INNER JOIN (SELECT format FROM BookDetail WHERE bookId = '" + bookId + "') AS Detail ");
        sb.append("INNER JOIN (SELECT bookId, chapterId, chapter, isDownloaded FROM ChapterDownloaded WHERE userId = '" + userId + "') AS Chapter on Chapter.chapterId = Item.chapterId ");

        if (isSelectedChapter) {
            sb.append("LEFT JOIN (SELECT chapterId, MIN(pageNo) AS pageNo FROM ItemDetail WHERE bookId = '" + bookId + "' GROUP BY chapterId ) AS IT on Item.chapterId = IT.chapterId ");
        } else {
            // 关联Item表取得下载进度
            sb.append("INNER JOIN (SELECT _id, chapterId, name, pdfImg, showInCatalog FROM ChapterDetail) AS detail on detail.chapterId = Item.chapterId AND showInCatalog = '1' ");
            sb.append("LEFT JOIN (SELECT SUM(isDownloaded) AS downloadedNum , SUM(downloadProgress) AS allDownloadProgress, chapterId FROM ItemDetail GROUP BY chapterId ) AS ItemSum ON Item.chapterId = ItemSum.chapterId ");
        }
        sb.append("WHERE \t\t\t( ");
        String stringFormate1 = "";
        String stringFormate2 = "";
        if (bIsOnlyCatalog != null && bIsOnlyCatalog.equals("1")) {
            stringFormate1 = "LOWER(REPLACE(REPLACE(name, ' ', ''), '\u3000', '')) <> 'index' AND ";
            stringFormate2 = stringFormate1;
            if (!isIncludeCategTitle) {
                stringFormate1 = "(REPLACE(REPLACE(name, ' ', ''), '\u3000', '') NOT IN ('目録', '目录') AND LOWER(REPLACE(REPLACE(name, ' ', ''), '\u3000', '')) <> 'index') AND ";
            }
        }
        sb.append("\t\t\t\t(" + stringFormate1 + "Detail.format = 0) OR ");
        sb.append(" \t\t\t\t(" + stringFormate1 + "Detail.format = 7) OR ");
        sb.append(" \t\t\t\t(" + stringFormate2 + "Detail.format = 6) ");
        sb.append("\t\t\t) OR ");

        sb.append(" \t\t\tDetail.format = 5 AND ");
        sb.append("\t\t\tchapter NOT IN (SELECT chapter FROM BookMask WHERE bookId = '" + bookId + "' AND CAST(availableTime AS INTEGER) > strftime('%s','now') ) AND ");

        sb.append("\t\t\tbookId ='" + bookId + "' " + chapterId + " ");

        sb.append(orderBy);
        String cmd = sb.toString();

        return cmd;
    }

}
