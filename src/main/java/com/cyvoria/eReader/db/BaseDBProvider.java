/*
 * Provides a ContentProvider base whose protected helpers run delete, insert, update, query and
 * batched insert against a table of a given HamiDatabase. When the caller asks, they then notify
 * the content resolver about the given URI. Subclasses implement initCreate, whose result onCreate
 * returns, and the public bulkInsert, and they pass the table name and the column-defining class
 * to these helpers. Both insert paths take their column list from
 * AbstractDBTable.getTableFieldString, so every declared column is written, with null for any
 * value the caller left out. SQLite errors are caught and printed, and reach the caller as a -1 or
 * null result, a URI ending in 0, or an uncounted row rather than as exceptions.
 */
package com.cyvoria.eReader.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public abstract class BaseDBProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// Whatever initCreate returns becomes the provider's start-up result.
		return initCreate();
	}
	
	/**
	 * 初始化Provider
	 */
	public abstract boolean initCreate();
	/**
	 * 完成批次新增
	 */
	@Override
	public abstract int bulkInsert(Uri pUri, ContentValues[] pValues);
	
	/**
	 * 依指定的Uri和條件刪除資料
	 * @param 
	 * pDatabase -> 指定的資料庫
	 * pTableName -> 指定的表格名稱
	 * pUri -> 通知用的uri
	 * pWhere -> sql條件
	 * pWhereArgs -> 條件參數
	 * @return the number of rows affected
	 */
	protected int delete(HamiDatabase pDatabase, String pTableName, Uri pUri, String pWhere, String[] pWhereArgs, boolean pNotifyChange){
		// Stays -1 when the delete throws, so -1 means an error and 0 means no row matched;
		// observers are told only when at least one row was removed.
		int lnDeletedNum = -1;
		SQLiteDatabase lpDB = pDatabase.getWritableDatabase();
	
		try {
			lnDeletedNum = lpDB.delete(pTableName, pWhere, pWhereArgs);
		} catch (Exception e){
			e.printStackTrace();
		}
		
		if (lnDeletedNum > 0 && pNotifyChange) {
			// Notify with existing URI in case caller has observer on it
			getContext().getContentResolver().notifyChange(pUri, null);
		}
		
		return lnDeletedNum;
	};
	
    /**
     * 依指定的Uri新增一筆資料
     * @Param
     * pDatabase -> 指定的資料庫
     * pTableName -> 指定的表格名稱
     * pClass -> 定義欄位的類別
     * pUri -> 通知用的uri
     * pValues -> 要新增的資料
     * @return the row ID of the newly inserted row
     */
	protected Uri insert(HamiDatabase pDatabase, String pTableName, Class<?> pClass,
			Uri pUri, ContentValues pValues, boolean pNotifyChange) {
		
		SQLiteDatabase lpDB = pDatabase.getWritableDatabase();
		
		// Stays 0 when an exception is caught, so the returned URI then ends in /0;
		// SQLiteDatabase.insert itself returns -1 for a failed insert, giving /-1.
		long lnRowId = 0;
		String lsColumn = "";
		
		List<String> lpFieldList = AbstractDBTable.getTableFieldString(pClass);
		if ( lpFieldList == null )
			return null;

		try{
			if ( lpFieldList.size() > 0 ) {
				// Missing keys are added as null to the caller's own ContentValues, so that object
				// is changed and every declared column appears in the INSERT.
				for (int i =0; i<lpFieldList.size(); i++) {
					lsColumn = lpFieldList.get(i);
					
					/* NULL檢測: 讓pValues包含所有欄位 */
					if( pValues.get(lsColumn) == null ){
						pValues.putNull(lsColumn);
					}
				}
			
				if (pValues!= null) {
					lnRowId = (int) lpDB.insert(pTableName, null, pValues);
				}
			} else {
				// An empty column list inserts nothing and returns null.
				return null;
			}
		} catch(Exception e) {
			Log.w("insert", "ERROR tableName="+pTableName+", column="+lsColumn);
			e.printStackTrace();
		}
		
		lpFieldList.clear();
			
		if (lnRowId > 0 && pNotifyChange) {
			// Notify with existing URI in case caller has observer on it
			getContext().getContentResolver().notifyChange(pUri, null);
		}
		
		return ContentUris.withAppendedId(pUri, lnRowId);
	}
	
	// Implement this to update row in local db
	protected int update(HamiDatabase pDatabase, String pTableName, Uri pUri, ContentValues pValues, 
			String pWhere, String[] pWherArgs, boolean pNotifyChange) {
		// Uses the same -1 convention as delete.
		int lnUpdatedNum = -1;
		SQLiteDatabase lpDB = pDatabase.getWritableDatabase();
	
		try {
			lnUpdatedNum =lpDB.update(pTableName, pValues, pWhere, pWherArgs);
		}
		catch (Exception e){
			e.printStackTrace();
		}

		if (lnUpdatedNum > 0 && pNotifyChange) {
			// Notify with existing URI in case caller has observer on it
			getContext().getContentResolver().notifyChange(pUri, null);
		}
		
		return lnUpdatedNum;
	}

	protected Cursor query(HamiDatabase pDatabase, String pTableName, Uri pUri, 
				String[] pProjection, String pSelection,
				String[] pSelectionArgs, String pSortOrder, boolean pNotifyChange) {

		// Reads go through the readable database; the cursor is null if the query throws.
		SQLiteDatabase lpDB = pDatabase.getReadableDatabase();

		Cursor lpCursor = null;
		
		try{
			lpCursor = lpDB.query(pTableName, pProjection, pSelection, pSelectionArgs, null, null, pSortOrder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// setNotificationUri lets the cursor's observers hear later notifyChange calls on pUri,
		// such as those made by the write helpers here.
		if (lpCursor != null && pNotifyChange) {
			// Notify with existing URI in case caller has observer on it
			lpCursor.setNotificationUri(getContext().getContentResolver(), pUri);
		}
		
		return lpCursor;
	}
	

	/**
	 * 依指定的Uri批次新增資料;失敗的資料列不計入
	 * @return count: 影響的rows
	 */
	protected int bulkInsert(HamiDatabase pDatabase, String pTableName, Class<?> pClass,
		Uri pUri, ContentValues[] pValues, boolean pNotifyChange) {
		
    	// Each row inserted adds one; a failed row is skipped and not counted. A failure outside
    	// the row loop sets -1.
    	int count = 0;
        // Holds the column being bound, so the log can name where a row failed.
        String lsColumn = "";
        
        SQLiteDatabase lpDB = pDatabase.getWritableDatabase();
    	List<String> lpFieldList = AbstractDBTable.getTableFieldString(pClass);
    	if ( lpFieldList == null )
    		return -1;
        
        try{
        	
        	// The whole batch runs in one transaction, which yieldIfContendedSafely may commit and
        	// reopen when another thread is waiting for the database.
        	lpDB.beginTransaction();
        	if( lpFieldList.size() > 0 ) {
	    		// Compiled once from the same field list that drives the binding loop, so
	    		// parameter order matches column order, and then rebound for each row.
	    		SQLiteStatement lpPreparedInsertStatement = lpDB.compileStatement(getPrepareCmd(lpFieldList, pTableName));
	        	Object lpValue = null;
	    		for (ContentValues lpContentValues : pValues) {
	    			lsColumn = "";
	    			try {
		    			for(int j =0; j<lpFieldList.size(); j++){
		    				// Statement parameters are numbered from 1, hence j+1.
		    				lsColumn = lpFieldList.get(j);
		    				lpValue = lpContentValues.get(lsColumn);
		    				
		    				insertStatementCheck(
		    						lpPreparedInsertStatement  
		    						, lpValue, j+1);
		    			}
						lpPreparedInsertStatement.execute();
						lpDB.yieldIfContendedSafely();
						count ++;
	    			} catch (Exception e) {
	    				// A failed row is logged and skipped; the next row rebinds every position,
	    				// so no value from it carries over.
	    				Log.w("bulkInsert", "ERROR tableName="+pTableName+", column="+lsColumn);
	    				e.printStackTrace();
	    			}
				} 
	    		lpPreparedInsertStatement.close();
	        	lpFieldList.clear();
	        	// Reached only with a non-empty column list; with an empty list the transaction
	        	// ends unmarked and count stays 0.
	        	lpDB.setTransactionSuccessful();
        	}
        	
        } catch (Exception e) {
        	e.printStackTrace();
        	count = -1;
        } finally{
        	// endTransaction commits when the transaction was marked successful and otherwise
        	// rolls back.
        	if( lpDB != null)
        		lpDB.endTransaction();
        }
      
        if (count > 0 && pNotifyChange) {
			// Notify with existing URI in case caller has observer on it
			getContext().getContentResolver().notifyChange(pUri, null);
		}
        
        return count;
    }
    
    /**
	     * 插入命令
	     * @Param
	     * 	@param fields
	     * 	@param tableName
	     */
	    protected String getPrepareCmd(List<String> fields, String tableName) {
	    	
	        // E.g. fields [A, B] and table t give INSERT INTO t(A,B) VALUES (?,?);
	        String prepareCmd = "INSERT INTO " + tableName + "(";
	        String char_ = "(";
	        for (int i = 0; i < fields.size(); i++) {
	            String field = fields.get(i);
	            if (i != fields.size() - 1) {
	                prepareCmd = prepareCmd + field + ",";
	                char_ = char_ + "?,";
	            } else {
	                prepareCmd = prepareCmd + field;
	                char_ = char_ + "?";
	            }
	        }
	        prepareCmd = prepareCmd + ")";
	        char_ = char_ + ");";
	
	        return prepareCmd + " VALUES " + char_;
	    }
    
		protected void insertStatementCheck(SQLiteStatement pStatement, Object pValue, int pPos){

			try{
				
				// Booleans become 1 or 0, Integer, Long, Short and Byte bind as long, Float and
				// Double as double, and byte[] as blob; any other type, or any bind error, binds
				// NULL so the row can still run.
				if (pValue == null) {
					pStatement.bindNull(pPos);
				} else if (pValue instanceof String) {
					pStatement.bindString(pPos, pValue.toString());
				} else if (pValue instanceof Boolean) {
					pStatement.bindLong(pPos, (Boolean) pValue ? 1 : 0);
				} else if (pValue instanceof Integer || pValue instanceof Long || pValue instanceof Short) {
					pStatement.bindLong(pPos, ((Number)pValue).longValue());
				} else if (pValue instanceof Double || pValue instanceof Float) {
					pStatement.bindDouble(pPos, ((Number)pValue).doubleValue());
				} else if (pValue instanceof Byte) {
					Byte lpValue =  (Byte)pValue;
					pStatement.bindLong(pPos, lpValue);
				} else if (pValue instanceof byte[]) {
					pStatement.bindBlob(pPos, (byte[])pValue);
				} else {
					pStatement.bindNull(pPos);
				}
			}catch(Exception e){
				pStatement.bindNull(pPos);
			}
		}
		
		/**
		 * 不提供Uri的MIME類型,固定回傳null
		 */
		@Override 
		public String getType(Uri pUri) {
			return null;
		}
    
    /**
	 * 取得Uri最後一段的path
	 */
	protected final static String GetUriPath(Uri pUri){
        String s = pUri.toString();
        return s.substring(s.lastIndexOf("/") + 1, s.length());
    }

}
