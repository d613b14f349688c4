/*
 * Declares the column names of the OMIAEventArticle table and configures the table through
 * AbstractDBTable. The constructor only marks _id as auto-increment, so, unlike several sibling
 * tables, no column here receives an explicit type. getUpgradeCMD returns null for every version
 * pair.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class OMIAEventArticleTable extends AbstractDBTable {
	public static final String TABLE_NAME = "OMIAEventArticle";
	
	public static String _id = "_id";	
	public static final String userId = "userId";
	public static final String uniqueId = "uniqueId";
	/**
	 * Spelled book_id, not bookId as in the book tables beside it, so a constant from one of those
	 * tables cannot be used for this column.
	 */
	public static final String book_id = "book_id";
	/**
	 * priority gets no Integer type in the constructor, unlike the numeric-looking columns in the
	 * other tables.
	 */
	public static final String priority = "priority";
	
	public static final String mission = "mission";
	public static final String url = "url";	
	public static final String project_title = "project_title";			
	public static final String project_tag_title = "project_tag_title";			
	public static final String author_title = "author_title";
		
	public static final String article_title = "article_title";	
	public static final String image_url = "image_url";		
	public static final String project_and_article_title = "project_and_article_title";
	public static final String project_tag_id = "project_tag_id";
	public static final String article_id = "article_id";
	public static final String blog_type = "blog_type";	
	public static final String author_name_and_title = "author_name_and_title";
	public static final String author_name = "author_name";		
		
	public OMIAEventArticleTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME, OMIAEventArticleTable.class);
		addAutoIncrement(_id);
	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion){
		return null;
	}
}
