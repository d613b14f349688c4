package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.data.OpenBookParams;
import com.cyvoria.eReader.manager.UserPreferencesManager;

public class BookLogic {

	/**
	 * book状态
	 * @param hasMsg true:表示需要弹出对话框
	 */
	public boolean isBookStatusOnByBuy(Activity activity, BookInfo bookInfo, boolean onlineBook,
			boolean hasMsg, OpenBookParams openBookParams) {
		// Without extend info, the book's own status decides. With extend info, a still-valid
		// extension (time-on and not off) can keep an off book readable.
		if(bookInfo.getExtendInfo() == null){
			//订购方式 0：按本购买 1：按包月阅读
			if(bookInfo.getOrderType() == 0){
				if(bookInfo.isBookOff()){
					if(hasMsg){
						if(onlineBook){
							showGoToBookstoreBuyBook(activity, bookInfo.getBook_id());
						}else{
							showUnBuyDlg(activity, bookInfo);
						}
					}
					return false;
				}
			}else if(1 == bookInfo.getOrderType()){
				if(bookInfo.isBookTimeOn()){
					if(bookInfo.isBookOff()){
						// An off book under monthly reading counts as covered only when the user
						// has a non-empty package id.
						if(bookInfo.getUserPackageId() == null || "".equals(bookInfo.getUserPackageId())){
							if(hasMsg){
								// The choice of dialog depends on the last bookshelf position and
								// the selected sort id. getBookShelfLastSelectedTypeId must not
								// return null here, or equalsIgnoreCase throws.
								int tempBookShelfPosition = UserPreferencesManager.getInstance().getUserLastShelfPosition();
								String userBookSortId  = UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId();
								//弹出框提示是否退租
								if(tempBookShelfPosition == 2 && userBookSortId.equalsIgnoreCase("0")){
									showUnRentDlg(activity, bookInfo, false);
								}else{
									showJoinRentDlg(activity, bookInfo.getBookPackageId());
								}
							}
						  return false;
						}else{
							// Even with a package, an expired book can only be opened from an
							// existing download.
							if(!bookInfo.getIsDownloaded()){
								if(hasMsg){
									// When opening from a bookmark, a separate dialog is shown for
									// that case instead of the generic expiry dialog.
									if(openBookParams != null && openBookParams.bookMark_id != null){
										showBookTimeOffIsDelNoteDlg(activity, openBookParams);
									}else{
										showBookTimeOffDlg(activity, bookInfo,0);
									}
								}
								return false;
							}
						}
					}
				}else{
					// The rental time is over, so a download is required first. A downloaded copy
					// is still refused if the book is off and no package id exists.
					if(!bookInfo.getIsDownloaded()){
						if(hasMsg){
							if(openBookParams != null && openBookParams.bookMark_id != null){
								showBookTimeOffIsDelNoteDlg(activity, openBookParams);
							}else{
								showBookTimeOffDlg(activity, bookInfo,0);
							}
						}
						return false;
					}
					if(bookInfo.isBookOff() && (bookInfo.getUserPackageId() == null || "".equals(bookInfo.getUserPackageId()))){
						if(hasMsg){
							if(openBookParams != null && openBookParams.bookMark_id != null){
								showBookTimeOffIsDelNoteDlg(activity, openBookParams);
							}else{
								showBookTimeOffDlg(activity, bookInfo,0);
							}
						}
						return false;
					}
				}
			}
		}else{
			if(bookInfo.getOrderType() == 0){
				if(bookInfo.isBookOff()){
					// A per-book purchase that is off is refused only when the extension is also
					// expired or off.
					if(!bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff()){
						if(hasMsg){
							showUnBuyDlg(activity, bookInfo);
						}
						return false;
					}
				}
			}else if(1 == bookInfo.getOrderType() ){
				if(bookInfo.isBookTimeOn()){
					if(bookInfo.isBookOff()){
						if(!bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff()){
							if(bookInfo.getUserPackageId() == null || "".equals(bookInfo.getUserPackageId())){
								if(hasMsg){
									showJoinRentDlg(activity, bookInfo.getBookPackageId());//弹出框提示是否加入包月
								}
							  return false;
							}else{
								if(!bookInfo.getIsDownloaded()){
									if(hasMsg){
										if(openBookParams != null && openBookParams.bookMark_id != null){
											showBookTimeOffIsDelNoteDlg(activity, openBookParams);
										}else{
											showBookTimeOffDlg(activity, bookInfo,0);
										}
									}
									return false;
								}
							}
						}
					}
				}else{
					// A valid extension overrides the expired rental time and the method returns
					// true.
					if(!bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff()){
						if(!bookInfo.getIsDownloaded()){
							if(hasMsg){
								if(openBookParams != null && openBookParams.bookMark_id != null){
									showBookTimeOffIsDelNoteDlg(activity, openBookParams);
								}else{
									showBookTimeOffDlg(activity, bookInfo,0);
								}
							}
							return false;
						}
						if(bookInfo.isBookOff()
								&& (!bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff())
								&& (bookInfo.getUserPackageId() == null || "".equals(bookInfo.getUserPackageId()))){
							if(hasMsg){
								if(openBookParams != null && openBookParams.bookMark_id != null){
									showBookTimeOffIsDelNoteDlg(activity, openBookParams);
								}else{
									showBookTimeOffDlg(activity, bookInfo,0);
								}
							}
							return false;
						}
					}
				}	
			}
		}
		return true;
	}

	public static enum BookSelfType {
		/** 推荐书籍 */
		Recommend_Book,
		/** 推荐文章 */
		Recommend_Article,
		/** 个人文件 */
		Cloud,
		/** 订阅 */
		Subscrption,
		/** 本地最近阅读 */
		Local_Read_Time,
		/** 本地 */
		Local,
		/** 自定义分类 */
		Custom_Category,
		/** 个人知识库 */
		Personal_Knowledge,
		/** 信息推送 */
		Push_Msg,
		/** 我的最爱 */
		Personal_Lover,
		/** 搜索 */
		Search,
		/**书籍目录界面*/
		BookInfo_Catalog,
		/** 文章书架 */
		Web_Article,
		/** 收藏文章 */
		Collect_Article,
		/** 广播类型 */
		EDM,
		Import_Book, 
		Reader,
		From_Facebook,
		From_Reader_Extension_Article,
		Buy, Download_History, Re_Collect_Article, Recommend_Theme, Book_Chapter,
		NONE
	}
	
	/**
	 * 菜单类型转章节阅读日志需要的书类型
	 */
	public String convertMenuShelfType(BookSelfType type){
		String temp="";
		switch(type){
			case Recommend_Book:
				temp="-8";
				break;
			case Recommend_Article:
				temp="-2";
				break;
			case Cloud:
				temp="-7";
				break;
			case Subscrption://订阅
				temp="-3";
				break;
			case Local_Read_Time://最近本地阅读
				temp="-5";
				break;
			case Local:
				temp="-6";
				break;
			case Custom_Category:
				temp="-11";
				break;
			case Web_Article:
				temp="-13";
				break;
			case Collect_Article:
				temp="-12";
				break;
			case Import_Book:
				temp="-14";
				break;
		}
		return temp;
	}
	
	/**
	 * 转换成日志需要的格式.
	 */
	public int convertLogShelfType(BookSelfType type){
		int temp=0;
		switch(type){
		case Recommend_Book:
			temp = 1;
			break;
		case Recommend_Article:
			temp = 2;
			break;
		case Cloud:
			temp = 3;
			break;
		case Subscrption://订阅
			temp = 4;
			break;
		case Local_Read_Time:
			temp = 5;
			break;
		case Local:
			temp = 6;
			break;
		case Custom_Category://自定义分类
			temp = 7;
			break;
		case Personal_Knowledge://个人知识库
			temp = 8;
			break;
		case Push_Msg://消息推送
			temp = 9;
			break;
		case Personal_Lover://我的最爱
			temp = 10;
			break;
		case Search:
			temp = 11;
			break;
		case Web_Article:
			temp = 12;
			break;
		case Collect_Article:
			temp = 21;
			break;
		case EDM:
			temp = 14;
			break;
		case Import_Book:
			temp = 15;
			break;
		case Reader:
			temp = 16;
			break;
		case From_Facebook:
			temp = 17;
			break;
		case From_Reader_Extension_Article:
			temp = 18;
			break;
		case Buy:
			temp = 19;
			break;
		case Download_History:
			temp = 20;
			break;
		case Re_Collect_Article:
			temp = 13;
			break;
		case Recommend_Theme:
			temp = 22;
			break;
		case Book_Chapter:
			temp = 23;
			break;
		default:
			temp = 0;
			break;
		}
		return temp;
	}
	

	/**
	 * Reverse of convertLogShelfType, but not a full inverse: 19 (Buy), 20 (Download_History) and
	 * any unknown id return null, so callers must handle null. Id 13 maps to Re_Collect_Article
	 * and 21 to Collect_Article, matching the forward mapping rather than enum order.
	 */
	public BookSelfType convertLogIdToShelfType(int logId) {
		switch (logId) {
		case 1:
			return BookSelfType.Recommend_Book;
		case 2:
			return BookSelfType.Recommend_Article;
		case 3:
			return BookSelfType.Cloud;
		case 4:
			return BookSelfType.Subscrption;
		case 5:
			return BookSelfType.Local_Read_Time;
		case 6:
			return BookSelfType.Local;
		case 7:
			return BookSelfType.Custom_Category;
		case 8:
			return BookSelfType.Personal_Knowledge;
		case 9:
			return BookSelfType.Push_Msg;
		case 10:
			return BookSelfType.Personal_Lover;
		case 11:
			return BookSelfType.Search;
		case 12:
			return BookSelfType.Web_Article;
		case 13:
			return BookSelfType.Re_Collect_Article;
		case 14:
			return BookSelfType.EDM;
		case 15:
			return BookSelfType.Import_Book;
		case 16:
			return BookSelfType.Reader;
		case 17:
			return BookSelfType.From_Facebook;
		case 18:
			return BookSelfType.From_Reader_Extension_Article;
		case 21:
			return BookSelfType.Collect_Article;
		case 22:
			return BookSelfType.Recommend_Theme;
		case 23:
			return BookSelfType.Book_Chapter;
		default:
			return null;
		}
	}
		
}
