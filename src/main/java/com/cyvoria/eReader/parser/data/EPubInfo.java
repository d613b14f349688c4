/*
 * Mutable holder for a parsed EPUB book's metadata, chapter list and page list, where every string
 * field starts empty rather than null.
 */
package com.cyvoria.eReader.parser.data;

import java.util.ArrayList;

/**
 * 儲存EPUB書籍相關資訊
 */   
public class EPubInfo {
	public String pathContents = "";	// OEB頁面檔路徑
 	public boolean isFX = false;			// 是否為固定版型
	public String creator ="";			// 書籍作者
	public String title ="";				// 書籍名稱
	public String date ="";				// 書籍發行日期
	public String cover ="";				// 書籍封面檔路徑
	public String language ="";			// 語系
	public String orientation ="";		// 螢幕方向
	public String version = "";
	public String direction = "";
	public ArrayList<EPubChapterItem> chapterList = new ArrayList<EPubChapterItem>();
	public ArrayList<String> pageList = new ArrayList<String>();
	
	/**
	 * Only the exact string "3.0" counts, so "3" or "3.0.1" returns false.
	 */
	public boolean isEPub3() {
		if (version.equals("3.0")) {
			return true;
		} else {
			return false;
		}
	}
}
