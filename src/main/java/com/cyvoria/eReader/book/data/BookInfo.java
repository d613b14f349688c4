/*
 * Mutable record of one book's catalogue, order, package and local download data, filled through
 * setters and read back through getters. Only a few setters check their input. The order state
 * (orderTime, orderType, userPackageId) drives isBookOff and isBookRent. The inner ExtendInfo
 * class repeats that state for each entry, so each order or package record can be judged on its
 * own. setExtendInfo and addExtendInfo both append entries to extendInfoList, but extendInfo keeps
 * only the last entry made by setExtendInfo.
 */
package com.cyvoria.eReader.book.data;

import java.util.ArrayList;

public class BookInfo {
	
	/**
	 * Starts as an empty string, so getBook_id returns "" rather than null until setBook_id is
	 * called.
	 */
	private String book_id="";
	private String book_ISBN;
	private String book_name;
	private String book_author;
	private String book_cp; //出版社名
	private String pic;
	private String bigPic;
	private int format;
	private String allformat;
	private String book_cover;
	private String book_cover_large;
	private String book_cover_huge;
	private String book_orderTime;
	private String book_orderTime_t;
	private String book_publistTime;
	private String book_endTime;
	public int summary_flag;
	private String book_status;
	private String book_categoryId;
	private String book_category_name;
	private String book_canPreview;
	private String book_rank;
	//书推荐字段
	private boolean isRecommend=false;
	private String recommend_desc="";
	private String recommend_pic;
	
	private float rate;
	private String rateChapter="";
	
	/**
	 * Starts at -2, while downloadProgress, downloadType and orderType start at -1, so an
	 * untouched download state can be told apart from those.
	 */
	private int downloadState=-2; //状态
	private boolean bookIsTrial;//是否能试读
	private boolean isPromotion=false;
	private boolean deleteMode; //编辑状态
	
	private String orderId;
	private String orderTime;
	/**
	 * The default of -1 never matches the orderType == 1 test in isBookOff or isBookRent, so a
	 * record whose order type was never set is not treated as rented.
	 */
	private int orderType=-1;
	private String downloadTime;
	
	/**
	 * Stays null until setUserPackageId receives a non-empty value; that null is what isBookOff
	 * and isBookRent check.
	 */
	private String userPackageId; //包月数据
	private String bookPackageId;
	private String fileSize;		//文件大小
	private String bookVersion;		//书的版本
	private int downloadProgress=-1; //为下载或解压时进度
	private int downloadType=-1;	//书籍种类
	
	private String userId;			
	private boolean isBookReady=false;	 //PIS用，表示是否从PIS下载完了
	private boolean bookDownloadedIsTrial;	//判断已下载的书是否是试读书
	
	private String linkURL;			//书籍的链接
	private boolean isDownloaded=false; //下载状态
	
	private String serverCacheId;	//retriving at least a part of book id used in copy-protected process
	private String description="";
	
	private String customCategoryId;	//custom book shelf categoryID
	private boolean isBookTimeOn=true;	//允许显示是否包月时间
	private boolean showPublishTime=true;	//允许显示包月的发售时间
	
	/**
	 * Grows by one on every setExtendInfo or addExtendInfo call and is never cleared in this
	 * class.
	 */
	private ArrayList<ExtendInfo> extendInfoList=new ArrayList<ExtendInfo>();
	/**
	 * Holds only the entry built by the most recent setExtendInfo call; it stays null if only
	 * addExtendInfo has been used.
	 */
	private ExtendInfo extendInfo;

	private boolean isWarning = false; //boolean to indicate whether show pop-up or not when user click on a trial book before book is downloaded complete.

	private int direction=-1; //Bit 0=Landscape, Bit 1=Portrait.
	
	private String book_cover_giant; //3rd cover in Book detail page. Format is JPEG. Default: 640x640 pixel or better.
	
	private String orientation;	//Whether using portrait or landscape
	
	private String cp_publistTime;
	
	private boolean multiMedia=false;	//判断是否为多媒体书籍
	
	private String ttsflag="2";
	
	/**
	 * Can only change from "0" to "1" through setSpecial_reader, and never back.
	 */
	private String special_reader ="0";

	private String has_ar_images;
	
	public boolean tts_audio_flag;
	
	public boolean isMultiMedia() {
		return multiMedia;
	}

	public void setMultiMedia(boolean multiMedia) {
		this.multiMedia = multiMedia;
	}

	public void setShowPublishTime(boolean showPublishTime) {
		this.showPublishTime=showPublishTime;
	}
	
	public boolean getShowPublishTime() {
		return showPublishTime;
	}
	
	public String getBookVersion() {
		return bookVersion;
	}

	public void setBookVersion(String bookVersion) {
		this.bookVersion = bookVersion;
	}

	public boolean isBookReady() {
		return isBookReady;
	}

	public String getUserId() {
		return userId;
	}
	
	public void setUserId(String userId) {
		this.userId=userId;
	}

	public void setBookReady(boolean isBookReady) {
		this.isBookReady = isBookReady;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getServerCacheId() {
		return serverCacheId;
	}
	
	public int getDownloadType() {
		return downloadType;
	}

	public void setDownloadType(int downloadType) {
		this.downloadType = downloadType;
	}

	public void setServerCacheId(String serverCacheId) {
		this.serverCacheId = serverCacheId;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}
	
	public String getDownloadTime() {
		return downloadTime;
	}

	public void setDownloadTime(String downloadTime) {
		this.downloadTime = downloadTime;
	}
	
	public boolean isAvailable() {
		return available;
	}
	public void setAvailable(boolean available) {
		this.available = available;
	}
	/**
	 * Defaults to false until setAvailable is called.
	 */
	private boolean available;

	public int getDownloadProgress() {
		return downloadProgress;
	}
	
	public void setDownloadProgress(int downloadProgress) {
		this.downloadProgress = downloadProgress;
	}
	
	
	public String getUserPackageId() {
		return userPackageId;
	}

	public void setUserPackageId(String userPackageId) {
		// Null or empty input is ignored, so the id cannot be cleared back to null this way. For
		// example, set "p" and then "" and the field still holds "p", and isBookOff no longer
		// reports an orderType 1 book as off.
		if(userPackageId!=null&&!"".equals(userPackageId))
			this.userPackageId=userPackageId;
	}

	public String getBookPackageId() {
		return bookPackageId;
	}

	public void setBookPackageId(String bookPackageId) {
		// Same rule as setUserPackageId: null or empty input leaves the current value untouched.
		if
			(bookPackageId!=null&&!"".equals(bookPackageId))
			this.bookPackageId=bookPackageId;
	}
	
	/**
	 * Writes the same isDownloaded flag as setIsDownloaded.
	 */
	public void setDownloaded( boolean boo){
		this.isDownloaded=boo;
	}
	
	public String getBook_ISBNName() {
		return book_ISBNName;
	}

	public void setBook_ISBNName(String book_ISBNName) {
		this.book_ISBNName = book_ISBNName;
	}

	private String book_ISBNName;
	
	public int getOrderType() {
		return orderType;
	}

	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}
	
	

	public String getBook_ISBN() {
		return book_ISBN;
	}

	public void setBook_ISBN(String book_ISBN) {
		this.book_ISBN = book_ISBN;
	}
	
	/**
	 * Returns the deleteMode flag without changing it.
	 */
	public boolean isDeleteMode(){
		return deleteMode;
	}
	
	public void setDeleteMode(boolean deleteMode){
		this.deleteMode=deleteMode;
	}


	public boolean getIsRecommend() {
		return isRecommend;
	}

	public void setIsRecommend(boolean isRecommend) {
		this.isRecommend = isRecommend;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getBigPic() {
		return bigPic;
	}

	public void setBigPic(String bigPic) {
		this.bigPic = bigPic;
	}

	public boolean getIsPromotion() {
		return isPromotion;
	}

	public void setPromotion(boolean isPromotion) {
		this.isPromotion = isPromotion;
	}

	

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public boolean getBookIsTrial() {
		return bookIsTrial;
	}

	public void setBookIsTrial(boolean bookIsTrial) {
		this.bookIsTrial = bookIsTrial;
	}

	public boolean getIsDownloaded() {
		return isDownloaded;
	}

	public void setIsDownloaded(boolean isDownloaded) {
		this.isDownloaded = isDownloaded;
	}

	public float getRate() {
		return rate;
	}

	public void setRate(float rate) {
		this.rate = rate;
	}
	
	

	public String getLinkURL() {
		return linkURL;
	}

	public void setLinkURL(String linkURL) {
		this.linkURL = linkURL;
	}

	

	public String getRecommend_desc() {
		return recommend_desc;
	}

	public void setRecommend_desc(String recommend_desc) {
		this.recommend_desc = recommend_desc;
	}

	public String getRecommend_pic() {
		return recommend_pic;
	}

	public void setRecommend_pic(String recommend_pic) {
		this.recommend_pic = recommend_pic;
	}

	public String getBook_id() {
		return book_id;
	}

	public void setBook_id(String book_id) {
		this.book_id = book_id;
	}

	public String getBook_name() {
		return book_name;
	}

	public void setBook_name(String book_name) {
		this.book_name = book_name;
	}

	public String getBook_author() {
		return book_author;
	}

	public void setBook_author(String book_author) {
		this.book_author = book_author;
	}

	public String getBook_cp() {
		return book_cp;
	}

	public void setBook_cp(String book_cp) {
		this.book_cp = book_cp;
	}

	public String getBook_cover() {
		return book_cover;
	}

	public void setBook_cover(String book_cover) {
		this.book_cover = book_cover;
	}

	public String getBook_cover_large() {
		return book_cover_large;
	}

	public void setBook_cover_large(String book_cover_large) {
		this.book_cover_large = book_cover_large;
	}

	public String getBook_status() {
		return book_status;
	}

	public void setBook_status(String book_status) {
		this.book_status = book_status;
	}

	/**
	 * Returns the id stored by setBook_categoryId, not the category name.
	 */
	public String getBook_category() {
		return book_categoryId;
	}
	
	public void setBook_categoryId(String book_categoryId) {
		this.book_categoryId = book_categoryId;
	}
	
	public String getBook_category_name() {
		return book_category_name;
	}
	
	public void setBook_category_name(String book_category_name) {
		this.book_category_name = book_category_name;
	}
	
	public String getBook_canPreview() {
		return book_canPreview;
	}

	public void setBook_canPreview(String book_canPreview) {
		this.book_canPreview = book_canPreview;
	}

	public String getBook_orderTime() {
		return book_orderTime;
	}

	public void setBook_orderTime(String book_orderTime) {
		this.book_orderTime = book_orderTime;
	}
	
	public String getBook_orderTime_t() {
		return book_orderTime_t;
	}

	public void setBook_orderTime_t(String book_orderTime_t) {
		this.book_orderTime_t = book_orderTime_t;
	}

	public String getBook_publistTime() {
		return book_publistTime;
	}

	public void setBook_publistTime(String book_publistTime) {
		this.book_publistTime = book_publistTime;
	}

	public String getBook_endTime() {
		return book_endTime;
	}

	public void setBook_endTime(String book_endTime) {
		this.book_endTime = book_endTime;
	}

	public String getBook_rank() {
		return book_rank;
	}
	
	public void setBook_rank(String book_rank) {
		this.book_rank =book_rank;
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public String getAllformat() {
		return allformat;
	}

	public void setAllformat(String allformat) {
		this.allformat = allformat;
	}
	
	private boolean isFolder;

	public boolean isFolder() {
		return isFolder;
	}




	public void setFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}




	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}




	public String getBook_cover_huge() {
		return book_cover_huge;
	}




	public void setBook_cover_huge(String book_cover_huge) {
		this.book_cover_huge = book_cover_huge;
	}




	public int getDownloadState() {
		return downloadState;
	}




	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	public void setBook_cover_giant(String book_cover_giant) {
		this.book_cover_giant = book_cover_giant;
	}
	
	public String getBook_cover_giant() {
		return book_cover_giant;
	}



	public void setCustomCategoryId(String customCategoryId) {
		this.customCategoryId = customCategoryId;
	}
	
	public String getCustomCategoryId() {
		return customCategoryId;
	}
	
	/**
	 * Returns true in two cases, both requiring a non-null orderTime. Trace: orderTime "-1" gives
	 * true whatever the other fields hold. orderTime "t" with orderType 1 and no user package
	 * gives true. The same record with orderType 0, or after setUserPackageId("p"), gives false. A
	 * null orderTime always gives false.
	 */
	public boolean isBookOff() {
		if (orderTime != null){
			if ("-1".equals(orderTime)){
				return true;	//If orderTime = -1, this means the is book is rented book but expired.
			}
			if (orderType == 1 && userPackageId == null) {
				return true;	//前提：Zed_Table_Userpackage里没有数据
			}
			
		}
		return false;
	}
	
	/**
	 * Uses the same second test as isBookOff but skips the "-1" check, so any record for which
	 * this returns true also returns true from isBookOff.
	 */
	public boolean isBookRent() {
		if (orderTime != null){
			if (orderType == 1 && userPackageId == null) {
				return true;
			}
			
		}
		return false;
	}
	
	public void setIsBookTimeOn(boolean isBookTimeOn){
		this.isBookTimeOn=isBookTimeOn;
	}
	
	public boolean isBookTimeOn(){
		return this.isBookTimeOn;
	}
	
	/**
	 * Builds a new entry, makes it the current extendInfo and appends it to the list. Calling this
	 * twice leaves two list entries, with the second one current.
	 */
	public void setExtendInfo(String usrPkgId,String bookPkgId,String orderTime,int orderTp,String publishTime,String endTime,boolean isBookTimeOn,boolean isShowPublishTime){
		extendInfo=new ExtendInfo(usrPkgId, bookPkgId, orderTime, orderTp, publishTime, endTime, isBookTimeOn, isShowPublishTime);
		extendInfoList.add(extendInfo);
	}
	public ExtendInfo getExtendInfo(){
		return extendInfo;
	}
	/**
	 * 判断从已下载的书架进入阅读器的阅读是否为试读
	 * @return true/false
	 */
	public boolean getBookDownloadedIsTrial(){
		return bookDownloadedIsTrial;
	}
	
	/**
	 * Appends an entry without changing the current extendInfo returned by getExtendInfo.
	 */
	public void addExtendInfo(String usrPkgId,String bookPkgId,String orderTime,int orderTp,String publishTime,String endTime,boolean isBookTimeOn,boolean isShowPublishTime){
		ExtendInfo ei=new ExtendInfo(usrPkgId, bookPkgId, orderTime, orderTp, publishTime, endTime, isBookTimeOn, isShowPublishTime);
		extendInfoList.add(ei);
	}
	/**
	 * 判断已下载的书是否是试读书
	 * @param boo true/false
	 */
	public void setBookDownloadedIsTrial(boolean boo){
		this.bookDownloadedIsTrial=boo;
	}
	/**
	 * Returns the field itself, so changes the caller makes to the list show up in this object.
	 */
	public ArrayList<ExtendInfo> getExtendInfoList(){
		return extendInfoList;
	}
	
	/**
	 * A non-static inner class, so it can only be created through a BookInfo instance, as the two
	 * methods above do. Its isBookOff and isBookRent read the entry's own fields, not the outer
	 * object's.
	 */
	public class ExtendInfo{
		public String userPackageId; 
		public String bookPackageId; 
		public String orderTime;
		public int orderType;
		public String publistTime;
		public String endTime;
		private boolean isBookTimeOn;	//允许显示是否包月时间
		private boolean isShowPublishTime;	// 是否显示发行时间
		public ExtendInfo(String usrPkgId,String bookPkgId,String orderTime,int orderTp,String publishTime,String endTime,boolean isBookTimeOn,boolean isShowPublishTime){
			// Applies the same null-or-empty rule as setUserPackageId to the user package id.
			// bookPkgId is stored as given, even when empty, unlike setBookPackageId.
			if
			(usrPkgId!=null&&!"".equals(usrPkgId))
				this.userPackageId=usrPkgId;
			this.bookPackageId=bookPkgId;
			this.orderTime=orderTime;
			this.orderType=orderTp;
			this.publistTime=publishTime;
			this.endTime=endTime;
			this.isBookTimeOn=isBookTimeOn;
			this.isShowPublishTime=isShowPublishTime;
		}
		/**
		 * Same rules as the outer isBookOff, applied to this entry's own orderTime, orderType and
		 * userPackageId.
		 */
		public boolean isBookOff() {
			if (orderTime != null){
				if ("-1".equals(orderTime)){
					return true;	//If orderTime = -1, this means the is book is rented book but expired.
				}
				if (orderType == 1 && userPackageId == null) {
					return true;	//前提：Zed_Table_Userpackage里没有数据
				}
				
			}
			return false;
		}
		
		public boolean isBookRent() {
			if (orderTime != null){
				if (orderType == 1 && userPackageId == null) {
					return true;
				}
				
			}
			return false;
		}
		public boolean isBookTimeOn() {
			return isBookTimeOn;
		}
		public boolean isShowPublishTime() {
			return isShowPublishTime;
		}
	}
	public String getRateChapter() {
		return rateChapter;
	}

	public void setRateChapter(String rateChapter) {
		this.rateChapter = rateChapter;
	}
	public void setIsWarning(boolean isWarning){
		this.isWarning = isWarning;
	}
	
	public boolean getIsWarning(){
		return isWarning;
	}
	
	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}
	
	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public String getCp_publistTime() {
		return cp_publistTime;
	}

	public void setCp_publistTime(String cp_publistTime) {
		this.cp_publistTime = cp_publistTime;
	}
	
	public String getTtsflag() {
		return this.ttsflag;
	}

	public void setTtsflag(String ttsflag) {
		this.ttsflag = ttsflag;
	}

	public String getSpecial_reader() {
		return special_reader;
	}

	public void setSpecial_reader(String special_reader) {
		// Only the exact value "1" changes the field; null, "0" or any other value is ignored, so
		// once set to "1" it stays "1".
		if(special_reader!=null&&special_reader.equals("1"))
			this.special_reader = "1";
	}

	public String getHas_ar_images() {
		return has_ar_images;
	}

	public void setHas_ar_images(String has_ar_images) {
		this.has_ar_images = has_ar_images;
	}

	/**
	 * summary_flag is also public, so direct writes and this getter and setter all reach the same
	 * value.
	 */
	public int getSummary_flag() {
		return summary_flag;
	}

	public void setSummary_flag(int summary_flag) {
		this.summary_flag = summary_flag;
	}

	public boolean getTts_audio_flag() {
		return tts_audio_flag;
	}

	public void setTts_audio_flag(boolean tts_audio_flag) {
		this.tts_audio_flag = tts_audio_flag;
	}
}
