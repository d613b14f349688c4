package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

/**
 * Declares the BookDrawLine table's name and columns and passes the helper, name and this class to
 * AbstractDBTable. The constructor calls addAutoIncrement on _id, types positions, offsets, node
 * index and type as Integer, and types percent and percentInChapter as Real. isModified is typed
 * "tinyint(1)" without an extra argument. Text and id columns such as color, content, note, CFI
 * and the sync names get no modifyColumnType call. getUpgradeCMD returns null.
 */
public class BookDrawLineTable extends AbstractDBTable{
	public static final String TABLE_NAME  = "BookDrawLine";
	public static String _id = "_id";
	
	public static final String bookId = "bookId";
	public static final String articleId = "articleId";
	public static final String userId = "userId";
	public static final String chapter = "chapter";
	public static final String pageNo = "pageNo";
	public static final String color = "color";
	public static final String content = "content";
	public static final String startOffset = "startOffset";
	public static final String endOffset = "endOffset";
	public static final String startNodeIndex = "startNodeIndex";
	public static final String isModified = "isModified";
	public static final String syncId = "syncId";
	public static final String syncBookName = "syncBookName";
	public static final String syncChapterName = "syncChapterName";
	public static final String syncStatus = "syncStatus";
	public static final String note = "note";
	public static final String percent = "percent";
    public static final String lastModifiedTime = "lastModifiedTime";
    public static final String type = "type"; //类型，0：Line,1:方形,2:圆形 ; 0 下划线, 1,分割线, 2 背景色。
    public static final String percentInChapter = "percentInChapter";
    public static final String BDId = "BDId";
    public static final String pageInChapter = "pageInChapter";
    /**
     * CFI and BDId get no type call in the constructor.
     */
    public static final String CFI = "CFI";
	public BookDrawLineTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME, BookDrawLineTable.class);
		addAutoIncrement(_id);
		modifyColumnType(chapter, "Integer");
		modifyColumnType(pageNo, "Integer");
		modifyColumnType(percent, "Real");
		// startOffset and endOffset are typed Integer, as is startNodeIndex.
		modifyColumnType(startOffset, "Integer");
		modifyColumnType(endOffset, "Integer");
		modifyColumnType(startNodeIndex, "Integer");
		modifyColumnType(pageInChapter, "Integer");
		modifyColumnType(percentInChapter, "Real");
		// Typed Integer, so the codes listed in the type constant's comment are stored as
		// integers.
		modifyColumnType(type, "Integer");
		// Uses the two-argument form with no 0, the same as isModified in the other tables.
		modifyColumnType(isModified, "tinyint(1)");
		modifyColumnType(syncStatus, "Integer");
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion,int newVersion) {
		return null;
	}
	
	
	
	
}
