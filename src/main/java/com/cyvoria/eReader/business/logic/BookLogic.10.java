package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import androidx.fragment.app.FragmentActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;

public class BookLogic {
	
	public enum BookSelfType {
		Recommend_Book, 		// 從推薦書籍來 & 進入書籍「詳閱」頁
        Recommend_Article, 	    // 從推薦佳作來
        Cloud,  				// 從雲端書架來
        Subscrption,			// 從訂閱書架來
        Local_Read_Time,		// 從最近閱讀來
        Local,					// 從本機來
        Custom_Category,		// 從分類檔來
        Personal_Knowledge,		// 從個人精華來
        Push_Msg,                // 推播訊息
        Personal_Lover,     	// 從個人的最愛來
        Search,			    	// 從搜尋來
        BookInfo_Catalog,		// 從書籍目錄來 & 進入書籍「詳閱」頁
        Web_Article,			// 從搜尋來的Web文章來
        Collect_Article,
        EDM,
        Import_Book,
        Reader,
        From_Facebook,
        From_Reader_Extension_Article,  // 從Reader內Extension的文章來
        Buy,        //直接買書
        Download_History,   // 下載紀錄
        Re_Collect_Article,  // 從閱讀器的收藏文章來
        Recommend_Theme,    // 跳轉至主題
        Book_Chapter,       //從書裡面打開其它書
        NONE
    }
	
	/**
	 * 顯示「加入喜好書單」Dialog
	 *
	 * @param activity
	 */
	private void showBuyBookDlg(final Activity activity) {

		// The login state is read once when the dialog is built, and the click handler uses that
		// value even if the user logs in or out while the dialog is open.
		final boolean isLogin = PersonalLogic.getInstance().isLogin();

		String rightBtnText;
		String message;
		if (isLogin) {
			rightBtnText = activity
					.getString(R.string.kbook_alert_add_to_monthly);
			message = "加入";
		} else {
			rightBtnText = activity.getString(R.string.kbook_alert_no_login);
			message = "確定";
		}

		final KollectDialogFragment dialogFragment = KollectDialogFragment
				.newInstance(2, R.style.KollectDialog);
		dialogFragment.setTitle(activity.getString(R.string.kbook_alert)
				+ "\n\n" + rightBtnText);
		dialogFragment.setCancelable(false);
		dialogFragment.setLeftButton(activity.getString(R.string.reader_button_no), new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The stored UTM value is cleared when the user declines, so it is not carried
				// into a later purchase or rent URL.
				SystemManager.getInstance().setUtmStr("");
				dialogFragment.dismiss();
			}
		});
		dialogFragment.setRightButton(message,  new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogFragment.dismiss();

				// 1. 是否有網路連線？否-> 直接關閉 Dialog
				if (isLogin) {
					if (HBApplication.getInstance().isNetworkConnectivity()) {
						SystemManager.getInstance().addToMonthPkgURI(activity);
					}
				} else {
					SystemManager.getInstance().setUtmStr("");
					Intent intent = new Intent();
					intent.setClass(activity, WebLoginActivity.class);
					activity.startActivity(intent);
					// The main activity is kept open; any other activity is closed after the login
					// screen starts.
					if (!(activity instanceof MainActivityV5)) {
						activity.finish();
					}
				}
			}
		});

		// KollectDialogFragment needs a support fragment manager. With any other activity the
		// dialog is not shown and only a warning is logged.
		if(activity instanceof FragmentActivity){
			dialogFragment.show(((FragmentActivity)activity).getSupportFragmentManager(), "KollectDialogFragment");
		}else{
			LogUtil.w("BookLogic", "activity is not FragmentActivity");
		}
	}
	
	/**
	 * Asks the user to buy the book in the bookstore, or to log in first. The login state is read
	 * once when the dialog is built.
	 */
	public void showGoToBookstoreBuyBook(final Activity activity, final String bookId) {

		final boolean isLogin = PersonalLogic.getInstance().isLogin();

		String rightBtnText;
		if (isLogin) {
			rightBtnText = activity.getString(R.string.kbook_alert_go_to_bookstore_buy);
		} else {
			rightBtnText = activity.getString(R.string.kbook_alert_no_login);
		}

		final KollectDialogFragment dialogFragment = KollectDialogFragment
				.newInstance(2, R.style.KollectDialog);
		dialogFragment.setTitle(activity.getString(R.string.kbook_alert)
				+ "\n\n" + rightBtnText);
		dialogFragment.setCancelable(false);
		dialogFragment.setLeftButton(
				activity.getString(R.string.reader_button_no), new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogFragment.dismiss();
					}
				});
		dialogFragment.setRightButton("確定", new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogFragment.dismiss();

				// 1. 是否有網路連線？否-> 直接關閉 Dialog
				if (isLogin) {
					// The buy URI opens only with a network connection; otherwise the click just
					// closes the dialog.
					if (HBApplication.getInstance().isNetworkConnectivity()) {
						SystemManager.getInstance().buyBookURI(activity, bookId);
					}
				} else {
					Intent intent = new Intent();
					if (SystemManager.getInstance().isPad()) {
						intent.setClass(HBApplication.getAppContext(), WebLoginActivity.class);
						activity.startActivity(intent);
						if (!(activity instanceof MainActivityV5)) {
							activity.finish();
						}
					}else{
						intent.setClass(activity, WebLoginActivity.class);
						activity.startActivity(intent);
						if (!(activity instanceof MainActivityV5)) {
							activity.finish();
						}
					}
				}
			}
		});

		if (activity instanceof FragmentActivity) {
			dialogFragment.show(((FragmentActivity) activity)
					.getSupportFragmentManager(), "KollectDialogFragment");
		} else {
			LogUtil.w("BookLogic", "activity is not FragmentActivity");
		}
	}

	/**
	 * 1.未登入 → showDialogForLogin(activity, 0)
	 * 2.已登入 → showDialogForRent(activity, pkgId, 0)
	 */
	public void showJoinRentDlg(final Activity activity, final String pkgId) {
		if (PersonalLogic.getInstance().isLogin()) {
			showDialogForRent(activity, pkgId,0);
		} else {
			showDialogForLogin(activity,0);
		}
	}

	/**
	 * 1.未登入 → showDialogForLogin(activity, 0)
	 * 2.已登入 → showDialogForRent(activity, pkgId, type)
	 */
	public void showJoinRentDlg(final Activity activity, final String pkgId, int type) {
		if (PersonalLogic.getInstance().isLogin()) {
			showDialogForRent(activity, pkgId,type);
		} else {
			showDialogForLogin(activity, 0);
		}
	}

	/**
	 * 租書提醒dialog
	 */
	public void showDialogForRent(final Activity activity, final String mPkgId, int type) {

		String rightBtnText;
		String message;

		final String promotionDialogText = UserPreferencesManager.getInstance().getPrefPromotionDialogTitle();
		final String promotionTargetUrl = UserPreferencesManager.getInstance().getPrefPromotionDialogUrl();

		// Promotion text and URL from the preferences win over every type value, and both must be
		// non-empty. Each getter must not return null, since isEmpty is called on the result.
		if (!promotionDialogText.isEmpty()
				&& !promotionTargetUrl.isEmpty()) {
			rightBtnText = activity.getString(R.string.dialog_rent_v2_right_btn);
			message = "\n" + promotionDialogText;
		} else if (type == 0) {
			String noLoginText = activity.getString(R.string.kbook_alert_go_to_rent);
			rightBtnText = activity.getString(R.string.dialog_login_v1_right_btn);
			message = activity.getString(R.string.kbook_alert) + "\n\n" + noLoginText;
		} else if (type == 1) {
			String noLoginText = activity.getString(R.string.kbook_alert_go_to_rent_v2);
			rightBtnText = activity.getString(R.string.dialog_rent_v2_right_btn);
			message = "\n" + noLoginText;
		} else if (type == 2) {
			String noLoginText = activity.getString(R.string.kbook_alert_go_to_rent_v3);
			rightBtnText = activity.getString(R.string.dialog_rent_v2_right_btn);
			message = "\n" + noLoginText;
		} else {
			String noLoginText = activity.getString(R.string.kbook_alert_go_to_rent);
			rightBtnText = activity.getString(R.string.dialog_login_v1_right_btn);
			message = activity.getString(R.string.kbook_alert) + "\n\n" + noLoginText;
		}

		final KollectDialogFragment dialogFragment = KollectDialogFragment
				.newInstance(2, R.style.KollectDialog);
		dialogFragment.setTitle(message);
		dialogFragment.setCancelable(false);
		dialogFragment.setLeftButton(
				activity.getString(R.string.reader_button_no), new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SystemManager.getInstance().setUtmStr("");
						dialogFragment.dismiss();
					}
				});
		dialogFragment.setRightButton(rightBtnText, new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogFragment.dismiss();

				// 1. 是否有網路連線？否-> 直接關閉 Dialog
				if (HBApplication.getInstance().isNetworkConnectivity()) {
					// The same promotion test runs again on click, using the values read when the
					// dialog was built, so the button always matches the text the user saw.
					if (!promotionDialogText.isEmpty()
							&& !promotionTargetUrl.isEmpty()) {
						SystemManager.getInstance().addToPromotionURI(activity,promotionTargetUrl,"");
					} else {
						SystemManager.getInstance().addToMonthPkgURI(activity, mPkgId);
					}
				}
			}
		});

		if (activity instanceof FragmentActivity) {
			dialogFragment.show(((FragmentActivity) activity)
					.getSupportFragmentManager(), "KollectDialogFragment");
		} else {
			LogUtil.w("BookLogic", "activity is not FragmentActivity");
		}
	}

	/**
	 * 登入提醒dialog
	 */
	public void showDialogForLogin(final Activity activity, int type) {
		String rightBtnText;
		String message;

		// Type 0 and any value other than 1 or 2 give the default login text.
		if (type == 0) {
			String noLoginText = activity.getString(R.string.kbook_alert_no_login);
			rightBtnText = activity.getString(R.string.dialog_login_v1_right_btn);
			message = activity.getString(R.string.kbook_alert) + "\n\n" + noLoginText;
		} else if (type == 1) {
			String noLoginText = activity.getString(R.string.kbook_alert_no_login_v2);
			rightBtnText = activity.getString(R.string.dialog_login_v2_right_btn);
			message = "\n" + noLoginText;
		} else if (type == 2) {
			String noLoginText = activity.getString(R.string.kbook_alert_no_login_v3);
			rightBtnText = activity.getString(R.string.dialog_rent_v2_right_btn);
			message = "\n" + noLoginText;
		} else {
			String noLoginText = activity.getString(R.string.kbook_alert_no_login);
			rightBtnText = activity.getString(R.string.dialog_login_v1_right_btn);
			message = activity.getString(R.string.kbook_alert) + "\n\n" + noLoginText;
		}

		final KollectDialogFragment dialogFragment = KollectDialogFragment
				.newInstance(2, R.style.KollectDialog);
		dialogFragment.setTitle(message);
		dialogFragment.setCancelable(false);
		dialogFragment.setLeftButton(
				activity.getString(R.string.reader_button_no), new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogFragment.dismiss();
					}
				});
		dialogFragment.setRightButton(rightBtnText, new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogFragment.dismiss();
					Intent intent = new Intent();
					// Both branches start the login screen and close the current activity unless
					// it is the main one, so the user comes back to the main screen after login.
					// On a pad the intent is built from the application context.
					if (SystemManager.getInstance().isPad()) {
						intent.setClass(HBApplication.getAppContext(), WebLoginActivity.class);
						activity.startActivity(intent);
						if (!(activity instanceof MainActivityV5)) {
							activity.finish();
						}
					}else{
						intent.setClass(activity, WebLoginActivity.class);
						activity.startActivity(intent);
						if (!(activity instanceof MainActivityV5)) {
							activity.finish();
						}
					}
			}
		});

		if (activity instanceof FragmentActivity) {
			dialogFragment.show(((FragmentActivity) activity)
					.getSupportFragmentManager(), "KollectDialogFragment");
		} else {
			LogUtil.w("BookLogic", "activity is not FragmentActivity");
		}
	}

	/**
	 * Dialog for Call Center Call.
	 */
	public void showCallCenterDlg(final Context context) {
		// Both buttons do nothing, so the dialog is only a notice that closes.
		Dialog dialog = new CustomAlertDialogBuilder(context, R.style.ShelfBookInfoDialog, context.getString(R.string.kbook_alert) + "\n\n" + context.getString(R.string.reader_trailbook_fail),
				"確認", new CustomAlertDialogBuilder.CustomAlertDialogListener() {
			@Override
			public void onLeftBtnOnClick() {
			}

			@Override
			public void onRightBtnOnClick() {
			}
		});
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * 查詢此書籍是否有試讀章節
	 * @param bookId
	 * @return 試讀章節數 > 0
	 */
	public boolean checkTrialChByBook(String bookId) {
		int mBookLimitationCanReadSize = 0;
		Cursor cursor = BookDBManager.getInst().getBookLimitationCanReadListByChapter(bookId);
		if (cursor != null) {
			mBookLimitationCanReadSize = cursor.getCount();
			cursor.close();
		}
		Log.d("", "checkTrialChByBook " + mBookLimitationCanReadSize);
		return mBookLimitationCanReadSize > 0;
	}

	/**
	 * 查詢此書籍是否有試讀頁數
	 * @param bookId
	 * @return 試讀頁數資料筆數 > 0
	 */
	public boolean checkTrialChPageByBook(String bookId) {
		// 查詢此書的DB資料，看是否有「試讀頁數」資料
		int mBookLimitationCanReadListByPageSize = 0;
		Cursor cursor = BookDBManager.getInst().getBookLimitationCanReadListByPage(bookId);
		if (cursor != null) {
			mBookLimitationCanReadListByPageSize = cursor.getCount();
			cursor.close();
		}
		return mBookLimitationCanReadListByPageSize > 0;
	}

	/**
	 * 推播直接購買 Reader or BookInfo
	 * @param controller
	 * @param bookid
	 */
	public void clickPushBuyBook(OnFragmentAction controller, String bookid) {
		clickBuyBook(controller, bookid, BookSelfType.Push_Msg);
	}

	/**
	 * Opens the book or its info page when the local record says it can be read; otherwise shows
	 * the bookstore purchase dialog. Without network it returns at once and shows nothing.
	 */
	public void clickBuyBook(final OnFragmentAction controller, String bookId, BookSelfType bookSelfType) {

		boolean isCanRead = false;

		if (!SystemManager.checkNetWorkState(controller.getActivity())) {
			return;
		}

		// 檢查書是否還能閱讀
		BookInfo bookInfo = getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);

		try {

			// A book missing from the local list cannot be read, so the user is sent to the
			// bookstore purchase prompt.
			if (bookInfo != null) {
				isCanRead = true;
				// Recommended books skip both the off check and the time check, so any recommended
				// record found here opens.
				if (!bookInfo.getIsRecommend()) {

					if (bookInfo.isBookOff()) {
						// A book marked off stays readable only when its extend info exists and is
						// not marked off as well.
						isCanRead = bookInfo.getExtendInfo() != null && !bookInfo.getExtendInfo().isBookOff();
						if (SystemManager.DBG_MSG) {
							if (isCanRead)
								Log.w("BookLogic", "書籍已退租 or 退書");
						}
					}

					// Only order type 1 is time-limited. This check runs only if the book is still
					// readable after the off check, and the extend info can keep it readable when
					// the main record is out of its time window.
					if (1 == bookInfo.getOrderType() && isCanRead && !bookInfo.isBookTimeOn()) {
						isCanRead = bookInfo.getExtendInfo() != null && bookInfo.getExtendInfo().isBookTimeOn();
						if (SystemManager.DBG_MSG) {
							if (isCanRead)
								Log.w("BookLogic", "書籍已下架");
						}
					}
				}
			}

			if (isCanRead) {
				// 可以讀這本書時：進入BookInfo
				BookShelfLogic.getInstance().openBookOrInfo(bookInfo, bookId, controller.getActivity(),
						bookSelfType, false, "", "", "");
			} else {
				showGoToBookstoreBuyBook(controller.getActivity(), bookId);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * 推播直接租書 Reader or BookInfo
	 * @param controller
	 * @param bookid
	 * @param pkgid
	 */
	public void clickPushRentBook(OnFragmentAction controller, String bookid, String pkgid) {

		String userid = SystemManager.getInstance().getCurrentUser();
		BookInfo bookInfo = getBookInfo(userid, bookid);

		if (!SystemManager.checkNetWorkState(controller.getActivity())) {
			return;
		}

		if (SyncDataLogic.AppUpdateState.APP_UPDATEING == SyncDataLogic.getInstance().getAPPUpdateStatus(SystemManager.getInstance().getCurrentUser())) { //若正在更新狀態
			this.showOverWaitingDlg(controller.getActivity());
			return;
		}

		if (bookInfo == null) {//書單中無此書

			// 未指定書單或書單可用：更新書單並請使用者稍候；否則推薦租書
			if (pkgid == null || "".equals(pkgid) || getInstance().isAvailablePKG(userid, pkgid)) {
				SyncDataLogic.getInstance().syncBookList(false);
				this.showOverWaitingDlg(controller.getActivity());
				return;
			}
			getInstance().showJoinRentDlg(controller.getActivity(), pkgid);
			return;
		}

		if(!bookInfo.getIsRecommend()){

			// An off-shelf order type 1 book, with no extend info that is in its time window, ends
			// with a notice. Rent is never offered here.
			if (1 == bookInfo.getOrderType() && !bookInfo.isBookTimeOn()
					&& (bookInfo.getExtendInfo() == null || !bookInfo.getExtendInfo().isBookTimeOn())) {
				// 書籍目前已下架
				Dialog dialog = new CustomAlertDialogBuilder(controller.getActivity(), R.style.ShelfBookInfoDialog, "很抱歉! 此書籍已下架，請選擇其他刊物進行閱讀。",
						"確定", new CustomAlertDialogBuilder.CustomAlertDialogListener() {
					@Override
					public void onLeftBtnOnClick() {
					}

					@Override
					public void onRightBtnOnClick() {
					}
				});
				dialog.setCancelable(true);
				dialog.show();
				return;
			}

			// 書籍已退租
			if (bookInfo.isBookOff()) {
				if (bookInfo.getExtendInfo() == null) {
					getInstance().showJoinRentDlg(controller.getActivity(), pkgid);
					return;
				}
				if (bookInfo.getExtendInfo().isBookOff()) {
					getInstance().showJoinRentDlg(controller.getActivity(), pkgid);
					return;
				}
			}
		}

		// 進入BookInfo
		BookShelfLogic.getInstance().openBookOrInfo(bookInfo, bookid,
				controller.getActivity(), BookSelfType.Push_Msg, false, "", "", "");
	}
	
	/**
	 * 是否已逾期（上次更新後超過30天）
	 * @param bookInfo
	 * @return
	 */
	private boolean checkMonthExpire(BookInfo bookInfo)
	{
		// The order-type test runs before the null test, so a null bookInfo throws here instead of
		// returning false. For order type 1 the method goes on even when there is no extend info.
		if (1 != bookInfo.getOrderType() && (bookInfo == null || bookInfo.getExtendInfo() == null))
			return false;
		
		String userid = SystemManager.getInstance().getCurrentUser();
		
		String lastupdate = PersonalLogic.getInstance().getLastUpdate(userid);
		
		try {
			
			// A missing or non-numeric last-update value throws here, is swallowed below, and the
			// method reports not expired.
			long updatetime 	= Long.parseLong(lastupdate);
			
			// 上次更新時間(秒) + 30天，換算成毫秒後與現在比較
			if ((updatetime + 2592000L) * 1000L < System.currentTimeMillis())
				return true;
			
		} catch (Exception e) {
		}
		
		return false;
	}
	
	/**
	 * 顯示「喜好書單逾期」警告Dialog
	 * @param activity
	 */
	public void showOverMonthlyDlg(Activity activity){
		final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
		dialogFragment.setCancelable(false);
		dialogFragment.setTitle("Hello~ 您太久沒有更新書籍囉! 請先連線取得最新書單再試^___^");
		dialogFragment.setLeftButton("確定", new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dialogFragment.dismiss();
			}
		});
		if(activity instanceof FragmentActivity){
			dialogFragment.show(((FragmentActivity)activity).getSupportFragmentManager(), "KollectDialogFragment");
		}else{
			LogUtil.w("BookLogic", "activity is not FragmentActivity");
		} 
	}
	
	/**
	 * 顯示「喜好書單逾期,等待更新」警告Dialog
	 * @param activity
	 */
	public void showOverWaitingDlg(Activity activity){
		final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
		dialogFragment.setCancelable(false);
		dialogFragment.setTitle("Hello~ 書單尚未更新完成! 請先取得最新書單後再試^___^");
		dialogFragment.setLeftButton("確定", new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogFragment.dismiss();
			}
		});
		if(activity instanceof FragmentActivity){
			dialogFragment.show(((FragmentActivity)activity).getSupportFragmentManager(), "KollectDialogFragment");
		}else{
			LogUtil.w("BookLogic", "activity is not FragmentActivity");
		}
	}
	
	/**
	 * 已退書 -> 提示購買或刪除
	 */
	public void showUnBuyDlg(final Context context, final BookInfo bookInfo) {

		String leftStr = null;
		// A null left label is passed when the book is not downloaded, so the delete choice is
		// offered only when there are local files to delete.
		if(bookInfo.getIsDownloaded()) leftStr = "刪除";
		else leftStr = null;

		Dialog dialog = new CustomAlertDialogBuilder(
				context,
				R.style.ShelfBookInfoDialog,
				"很抱歉~ 您已退書，無權限閱讀此書籍!",
				leftStr,
				"購買",
				new CustomAlertDialogBuilder.CustomAlertDialogListener() {
					@Override
					public void onRightBtnOnClick() {
						SystemManager.getInstance().buyBookURI(context, bookInfo.getBook_id());
					}

					@Override
					public void onLeftBtnOnClick() {
						deleteBookWithLoading(bookInfo,context,false);
					}
				});
		dialog.setCancelable(true);
		dialog.show();
	}


	/**
	 * 月租書已退租 -> 提示申租或刪除
	 */
	public void showUnRentDlg(final Context context, final BookInfo bookInfo, final boolean showRemoveBtn) {

		String leftStr;
		// Delete is offered only for a downloaded book when the caller allows it; otherwise the
		// left button only declines.
		if (bookInfo.getIsDownloaded() && showRemoveBtn) leftStr = "刪除";
		else leftStr = context.getString(R.string.reader_button_no);

		Dialog dialog = new CustomAlertDialogBuilder(
				context,
				R.style.ShelfBookInfoDialog,
				"很抱歉~ 您已退租，無權限閱讀此書籍!",
				leftStr,
				"申租",
				new CustomAlertDialogBuilder.CustomAlertDialogListener() {
					@Override
					public void onRightBtnOnClick() {
						SystemManager.getInstance().addToMonthPkgURI(context);
					}

					@Override
					public void onLeftBtnOnClick() {
						SystemManager.getInstance().setUtmStr("");
						// The UTM value is cleared in both cases, but the book is deleted only
						// when removal was allowed.
						if(showRemoveBtn) deleteBookWithLoading(bookInfo,context,false);
					}
				});
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * 書籍已下架 Dialog
	 */
	public void showBookTimeOffDlg(final Context context, final BookInfo bookInfo, int bookLineStatus) {
		String bookIsOff;
		// Status 1 adds advice to refresh the list or buy the book; every other status shows the
		// short notice.
		if(bookLineStatus == 1){
			bookIsOff = "本書已下架，可嘗試更新書單或到Hami書城電子書購買閱讀。";
		}else{
			bookIsOff = "很抱歉~ 此書籍已下架!";
		}

		Dialog dialog = new CustomAlertDialogBuilder(context, R.style.ShelfBookInfoDialog, bookIsOff,
				"確定", new CustomAlertDialogBuilder.CustomAlertDialogListener() {
			@Override
			public void onLeftBtnOnClick() {
			}

			@Override
			public void onRightBtnOnClick() {
			}
		});
		dialog.setCancelable(true);
		dialog.show();
	}
}
