package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

/**
 * Declares the BookDownloaded table's name and columns and passes the helper, name and this class
 * to AbstractDBTable. The constructor calls addAutoIncrement on _id, then gives many columns
 * explicit types: counts and positions as Integer, progress, scale and offsets as Real, rate and
 * accumulationRate as Double, and flags as "tinyint(1)". Most flags go through the three-argument
 * modifyColumnType with 0; isModified is the exception. Timestamps, ids, password, encryption
 * fields and monthActivity get no modifyColumnType call. getUpgradeCMD returns null whatever
 * versions are passed.
 */
public class BookDownloadedTable extends AbstractDBTable{
	public static final String TABLE_NAME  = "BookDownloaded";
	public static String _id = "_id";
	public static final String bookId = "bookId";
	public static final String userId = "userId";
	public static final String fileSize = "fileSize";
	public static final String format = "format";
	public static final String customCategoryId = "customCategoryId";
	public static final String lastReadTime = "lastReadTime";
	public static final String chapter = "chapter";
	public static final String pageNo = "pageNo";
	public static final String categoryId = "categoryId";
	public static final String orientation = "orientation";
	public static final String rate = "rate";
	public static final String scaleRatioLock = "scaleRatioLock";
	public static final String scaleRatio = "scaleRatio";
	public static final String offsetX = "offsetX";
	public static final String offsetY = "offsetY";
	public static final String accumulationRate = "accumulationRate";
	public static final String bookIsTrial = "bookIsTrial";
	public static final String available = "available";
	public static final String password = "password";
	public static final String syncId = "syncId";
	public static final String syncStatus = "syncStatus";
	public static final String orderType = "orderType";
	public static final String isModified = "isModified";
	public static final String downloadState = "downloadState";
	public static final String isDownloaded = "isDownloaded";
    public static final String downloadTime = "downloadTime";
    public static final String totalReadTime = "totalReadTime"; //阅读总时长
    public static final String lastModifiedTime = "lastModifiedTime";
    public static final String downloadType = "downloadType";
    public static final String downloadProgress = "downloadProgress";
    public static final String isBookReady = "isBookReady";
    public static final String isWarning = "isWarning";
    public static final String monthActivity = "monthActivity";
    public static final String encryption = "encryption";
    public static final String encryptionVersion = "encryptionVersion";
    public static final String BDId = "BDId";
	public BookDownloadedTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME,BookDownloadedTable.class);
		addAutoIncrement(_id);
		modifyColumnType(downloadState, "Integer");
		// isDownloaded, isBookReady, bookIsTrial, available and scaleRatioLock all use the
		// three-argument form with 0.
		modifyColumnType(isDownloaded, "tinyint(1)", 0);
		modifyColumnType(isBookReady, "tinyint(1)", 0);
		// totalReadTime is typed Integer, while lastReadTime, downloadTime and lastModifiedTime
		// get no call.
		modifyColumnType(totalReadTime, "Integer");
		modifyColumnType(bookIsTrial, "tinyint(1)", 0);
		modifyColumnType(available, "tinyint(1)", 0);
		modifyColumnType(orderType, "Integer");
		modifyColumnType(format, "Integer");
		modifyColumnType(fileSize, "Integer");
		modifyColumnType(chapter, "Integer");
		modifyColumnType(pageNo, "Integer");
		modifyColumnType(downloadType, "Integer");
		modifyColumnType(downloadProgress, "Real");
		// rate and accumulationRate are typed Double while the other fractional columns below are
		// typed Real.
		modifyColumnType(rate, "Double");
		modifyColumnType(scaleRatioLock, "tinyint(1)", 0);
		modifyColumnType(scaleRatio, "Real");
		modifyColumnType(offsetX, "Real");
		modifyColumnType(offsetY, "Real");
		modifyColumnType(accumulationRate, "Double");
		// isModified uses the two-argument form, so unlike the flags above it is passed no 0.
		modifyColumnType(isModified, "tinyint(1)");
		// syncStatus is typed Integer while syncId gets no call.
		modifyColumnType(syncStatus, "Integer");
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion,int newVersion) {
		return null;
	}
}
