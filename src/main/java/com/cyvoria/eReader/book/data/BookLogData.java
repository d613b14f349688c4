package com.cyvoria.eReader.book.data;

import com.cyvoria.eReader.manager.SystemManager;

import java.util.ArrayList;

/**
 * Public-field record for one reading or analytics log entry. Each constructor fills only the
 * fields it takes, and the rest stay at Java defaults or their initializers.
 */
public class BookLogData{
	public int bookshelftype;//书架种类，1为tab切换用，2为scrollview切换用

	public int ACTION;
	public int type;
	/**
	 * Epoch seconds, whole seconds from System.currentTimeMillis()/1000; 1700000000123 ms becomes
	 * 1700000000.
	 */
	public long startSec;
	public long endSec;
	public int isStreaming;
	public int isReadyToServer;
	public int isLater;
	public int isHot;
	public int isImport;
	public int isSource;
	public String bookID;
	public String chapterID;
	public String totalReadPage;
	public String user;
	public String device;

	// Flurry support
	public String articleId;
	public String articleAuthor = "";
	public String articleType;
	public String deviceType;
	public String categoryId;
	public String sessionKey;
	public String articleSource;
	public String pageHit;

	public String articleLink="";

	//Flurry support for sending log to Hadoop server
	public String uuid;
	public String keyword;
	// SMS auth errorcode
	public String appVersion;
	public String osVersion;

	public String message;


	public String orderId;
	public String pushId;
	// GA 导入书架
	public ArrayList<String> rentlist;
	public String rent;
	
	// AppCodes
	public String mainItem = "";
	public String subItem = "";
	
	public String pkgID;
		
	public BookLogData(){
		
	}
	/**
	 * 使用默认积累时间积累阅读信息
	 * @param action 
	 * @param type
	 * @param user
	 */
	public BookLogData(int action, int type, String user){
		this.ACTION = action;
		this.type = type;
		this.user = user;
		// Only constructors that take a user stamp startSec and set device. The others stamp
		// endSec and leave device null.
		this.startSec = (System.currentTimeMillis()/1000);
		this.device = getLoginDeviceParam();
		
	}
	/**
	 * 使用默认积累时间积累阅读信息
	 * @param action 
	 * @param type
	 * @param bookID
	 * @param chapterID
	 */
	public BookLogData(int action, int type, String bookID, String chapterID){
		// Unlike the other start-of-reading constructor, this one records endSec, not startSec,
		// and leaves user and device null.
		this.ACTION = action;
		this.bookID = bookID;
		this.chapterID = chapterID;
		this.type = type;
		this.endSec = (System.currentTimeMillis()/1000);
	}
	/**
	 * 使用默认积累时间积累阅读信息
	 * @param action 
	 * @param type 
	 * @param user
	 * @param bookID
	 * @param chapterID
	 * @param device
	 */
	public BookLogData(int action , int type, String user, String bookID, String chapterID, String device){
		this.ACTION = action;
		this.type = type;
		this.user = user;
		this.bookID = bookID;
		this.chapterID = chapterID;
		this.startSec = (System.currentTimeMillis()/1000);
		this.device = device;
		
	}
	
	
	/**
	 * 退出程序时发送bookLog
	 * @param action
	 * @param bookID
	 */
	public BookLogData(int action, String bookID){
		this.ACTION = action;
		this.bookID = bookID;
		this.endSec = (System.currentTimeMillis()/1000);
	}  
	 /**
	 * 退出程序时发送bookLog
	 * @param action
	 * @param bookID
	 * @param chapterID
	 * @param totalReadPage
	 */
	public BookLogData(int action, String bookID, String chapterID, String totalReadPage){
		this.ACTION = action;
		this.bookID = bookID;
		this.chapterID = chapterID;
		this.totalReadPage = totalReadPage;
		this.endSec = (System.currentTimeMillis()/1000);
	}   
	/**
	 * 从设备中获取登陆页面时选择的设备
	 * 
	 * */
	private String getLoginDeviceParam(){
		String dev = "gphone";
		if(SystemManager.getInstance().isPad()){
			
			dev = "gpad";
		}
		return dev;
	}
	
}
