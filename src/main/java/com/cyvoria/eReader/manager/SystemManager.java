/*
 * Collects device, screen, account and permission helpers behind one lazily created singleton, and
 * builds the intents that open store, search, FAQ and Play Store pages. Most store-navigation
 * methods pick a preference URL when one is set and fall back to the store domain, then start
 * ExchangeOTPActivity with the address in the "bookStoreAddress" extra. The utmStr field is
 * shared, one-shot state: several navigation methods use it when no tracking string is passed,
 * then reset it to empty, so callers must call setUtmStr just before navigating. Screen-size
 * helpers feed findWindowResolution, which decides the pad/phone classification used by
 * getDeviceParam.
 */
package com.cyvoria.eReader.manager;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.ExchangeOTPActivity;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.viveglass.ViveGlassesKitManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SystemManager {
	
	/**
	 * Passed by callers as the type argument of getStorageAvailaleSize.
	 */
	public static final int TYPE_SD_CARD = 1;
	
	/**
	 * Global switch for dbgLog; while false, dbgLog writes nothing.
	 */
	public static boolean DBG_MSG = false;
	
	/**
	 * Lazily created by getInstance and kept for the life of the process.
	 */
	private static SystemManager systemMgr = null;
	private String mServiceEmail = "";
	private String mAppName = "";
	/**
	 * Tracking string kept between a setUtmStr call and the next navigation method that consumes
	 * it; those methods reset it to empty after starting the activity.
	 */
	private String utmStr = "";
		
	/**
	 * resourceID, display, the two metrics objects, resources and windowManager are scratch state
	 * written by GetNavigationBarHeight and read by GetNavigationBarSize, so the latter is only
	 * valid right after the former has filled them.
	 */
	private int resourceID = -1; 
	private Display display = null;
	private DisplayMetrics displayMetrics = null;
	private DisplayMetrics realDisplayMetrics = null;
	private Resources resources = null;
	private WindowManager windowManager = null;
	/**
	 * Field initialisers run before the constructor body, so the application context must already
	 * be available when getInstance is first called, or the getString calls below fail.
	 */
	private Context mContext = HBApplication.getAppContext();
	private TelephonyManager mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE); 
	
	private SystemManager() {
		mServiceEmail = mContext.getString(R.string.system_service_email_txt);
		mAppName = mContext.getString(R.string.app_name_hami);
	}		
	
	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public synchronized static SystemManager getInstance() {
		if(null == systemMgr) {
			systemMgr = new SystemManager();			
		}
		return systemMgr;
	}
	
	public static void dbgLog(String tag, String msg) {
		if(DBG_MSG) {
			Log.d(tag, msg);
		}		
	}
	
	public String getUtmStr() {
		return utmStr;
	}

	public void setUtmStr(String u) {
		utmStr = u;
	}	

	// available space on the SD card path in MB; the type argument is not used
	public long getStorageAvailaleSize(int type) {		
		// Stays 0 when the SD card path does not exist.
		long size = 0;		
		String sDcardPath = BookManager.getInstance().getSDCardPath();
		File sDcardFile = new File(sDcardPath);
		if(sDcardFile.exists()) {					
			StatFs statFs = new StatFs(sDcardFile.getPath());
			long blockSize = statFs.getBlockSizeLong();
			long avaliableBlocks = statFs.getAvailableBlocksLong();
			// Free bytes converted to MB with integer division; for example, 262144 free blocks of
			// 4096 bytes give 1073741824 bytes, which is 1024 MB.
			size = avaliableBlocks*blockSize/1024/1024;
		}
		
		return size;
	}
	
	public boolean checkNetWorkState() {
		boolean isConnect = HBApplication.getInstance().isNetworkConnectivity();
		return isConnect;
	}

	/**
	 * Checks the network state and shows a KollectDialogFragment when offline.
	 */
	public static boolean checkNetWorkState(final Context context) {
		// When offline, the method shows a non-cancelable error dialog and returns false; when
		// online, it returns the connectivity state without any UI.
		boolean isConnect = HBApplication.getInstance().isNetworkConnectivity();
		if(
				!isConnect
		) {

			final KollectDialogFragment errorDialog= KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
			errorDialog.setCancelable(false);
			errorDialog.setTitle(context.getString(R.string.unknow_network));

			errorDialog.setRightButton(context.getString(R.string.reader_button_ok), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The dialog is non-cancelable, so this OK button is the only way to close it.
					errorDialog.dismiss();
				}
			});

			// The dialog needs a support FragmentManager; other context types only get a log
			// warning and no dialog, but the method still returns false.
			if(context instanceof androidx.fragment.app.FragmentActivity)
				errorDialog.show (((FragmentActivity) context).getSupportFragmentManager(), "KollectDialogFragment");
			else
				LogUtil.w("context is not from FragmentActivity");

			return false;
		}

		return HBApplication.getInstance().isNetworkConnectivity();
	}

	/**
	 * Checks the network state and shows a KollectDialogFragment when offline.
	 */
	public static boolean checkNetWorkStateV2(final Context context) {
		// Same flow as checkNetWorkState(Context); only the dialog title string differs.
		boolean isConnect = HBApplication.getInstance().isNetworkConnectivity();
		if(
				!isConnect
		) {

			final KollectDialogFragment errorDialog= KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
			errorDialog.setCancelable(false);
			errorDialog.setTitle(context.getString(R.string.reader_tts_streaming_error));

			errorDialog.setRightButton(context.getString(R.string.reader_button_ok), view -> errorDialog.dismiss());

			if(context instanceof androidx.fragment.app.FragmentActivity)
				errorDialog.show (((FragmentActivity) context).getSupportFragmentManager(), "KollectDialogFragment");
			else
				LogUtil.w("context is not from FragmentActivity");

			return false;
		}

		return HBApplication.getInstance().isNetworkConnectivity();
	}
	public String getServiceEMail() {
		return mServiceEmail;		
	}
	
	public String getContactUsContext() {
		// Builds the support-mail footer: a fixed escaped header, then one line each for the
		// account, user ID, app name with version, device and OS release.
		String version = mContext.getString(R.string.current_app_version_txt);
		String device = getDevice()+" "+getModel();		
		String osVersion = getOSVersion();
		String imei = getIMEI();
		
		String currUserEMail = "";
		UserPreferencesManager upm = UserPreferencesManager.getInstance();
		// A null, empty or "guest" email is shown as the no_user string; otherwise the
		// login-provider label from getCurrentUserTPA is prefixed to the URL-decoded email.
		if(upm.getEmail() != null) {
			String email = upm.getEmail();
			if(!email.equals("") && !upm.getEmail().equals("guest")) {
				try {
					 currUserEMail = getCurrentUserTPA()+URLDecoder.decode(UserPreferencesManager.getInstance().getEmail(), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				currUserEMail = mContext.getString(R.string.no_user);
			}
		} else {
			currUserEMail = mContext.getString(R.string.no_user);
		}
				
		String currUserAccount = "用戶帳號：" + currUserEMail + "\n";
		String currUser = "用戶ID：" + SystemManager.getInstance().getCurrentUser() + "\n";
		String hamiVersion = mAppName + " 軟體版本：" + version + "\n";
		String device_str = "裝置硬體手機型號：" + device + "\n";
		String osVersion_str = "系統OS版本：Android " + osVersion + "\n";
		String imei_str = "IMEI：" + imei + "\n";		
		
		String msg = "\n\n\n\u4ee5\u4e0b\u70ba\u6392\u9664\u969c\u7919\u6642\u91cd\u8981\u8cc7\u8a0a,\n\u4e0d\u5efa\u8b70\u522a\u9664,\u8b1d\u8b1d\u60a8\u7684\u914d\u5408\n -----------------------------------\n" + currUserAccount + currUser + hamiVersion + device_str + osVersion_str;
		return msg;
	}
	
	public String getUserAgent() {
		// Joins three parts with "__"; for example, device "dev1" and model "My Phone" on OS "14"
		// give "dev1 My_Phone__OS:14__KB:" followed by the version resource text.
		String currHamiVersion = "KB:" + mContext.getString(R.string.current_app_version_txt);
		String device = getDevice()+" "+getModel();
		String osVersion = "OS:" + getOSVersion();
		
		String result = device + "__" + osVersion + "__" + currHamiVersion;
		return result;
	}

	/**
	 * 取得IMEI
	 */
	public String getIMEI() {
		
		// Filled from ANDROID_ID first; each later block replaces it only when the current value
		// is null, blank, or shorter than 2 characters.
		String imei = "";

		if(null == "".trim() || "".trim().equals("") || "".length() < 2) {
			final String m_szAndroidID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			imei = m_szAndroidID;

		}

		if(null == imei || imei.trim().equals("") || imei.length() < 2) {
			
			String model = getModel();
			// Reset to null so that a null model falls through to the fixed fallback below.
			imei = null;
			if(model != null) {
				// The sign of the model hash picks the prefix; a negative hash such as -123 yields
				// "non-123", and a hash of 0 also takes the "non" branch.
				int hashCode = model.hashCode();

				if(hashCode > 0)
					imei = "nop" + hashCode;
				else
					imei = "non" + hashCode;
			}
		}

		if(
				null == imei
				||	imei.trim().equals("")
				||	imei.length() < 2
		) {

			// Last fallback, a fixed value derived from the hash of the literal "IMEI", so every
			// device that reaches here reports the same id.
			imei = "no" + "IMEI".hashCode();

		}

		if(imei==null || imei.equals("")) {
			throw new RuntimeException("what!?");
		}
		return imei;
	}
	
	/**
	 * 取得版本號碼
	 */
	public String getCurrentVersion() {		
		return mContext.getString(R.string.current_app_version);
	}
	
	/**
	 * 取得OS版本號
	 */
	public String getOSVersion() {
		String sdkVersion = Build.VERSION.RELEASE;
		// Spaces are replaced by underscores, so the value can be used as one token in the
		// "__"-separated user agent.
		return sdkVersion.replace(" ", "_");
	}
	
	/**
	 * 取得機種名稱
	 */
	public String getModel() {		
		return Build.MODEL.replace(" ", "_");
	}
	
	/**
	 * 取得Device
	 */
	public String getDevice() {
		// Returned unchanged, unlike getModel and getBrand, so spaces are kept.
		return Build.DEVICE;
	}
	
	/**
	 * 取得Brand
	 */
	public String getBrand() {
		return Build.BRAND.replace(" ", "_");
	}

	/**
	 * 取得Manufacturer
	 */
	public String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public boolean isPad()
	{
		// On the device that isASUS_CZ1000 matches, a stored preference decides instead of the
		// screen size. Elsewhere a smallest side of at least 600 dp counts as a pad.
		if (isASUS_CZ1000())
			return UserPreferencesManager.getInstance().getASUS_CZ1000_IS_Pad()?true:false;
		else if (findWindowResolution()>=600)
			return true;
		return false;
	}

	public boolean isPad768()
	{
		// Same rule as isPad with a 768 dp threshold, so a 600–767 dp screen is a pad for isPad
		// but not for isPad768.
		if (isASUS_CZ1000())
			return UserPreferencesManager.getInstance().getASUS_CZ1000_IS_Pad()?true:false;
		else if (findWindowResolution()>=768)
			return true;
		return false;
	}

	
	/**
	 * 回傳這台裝置的條件符碼
	 */
	public String getDeviceParam() {
		// Query token for this device class: "gpad" when isPad is true, otherwise "gphone".
		String deviceParam = "";
		boolean isPad = isPad();
		if (isPad) {
			deviceParam = "gpad";
		} else {
			deviceParam = "gphone";
		}
		return deviceParam;
	}	
	
	public int findWindowResolution() {
		int result = 0;
		// Defaults used only when no application context exists, which makes the result 320.
		int widthPixels = 320;
		int heightPixels = 480;
		if (HBApplication.getAppContext() != null) {
			float density;
			density = getDensity();
			widthPixels = getScreenWidth();
			heightPixels = getScreenHeight();
			// Pixels are divided by density and truncated to dp; for example, 1080x2400 at density
			// 2.625 gives 411x914, so the smallest side is 411 and the device is not a pad.
			widthPixels = (int) ( (widthPixels) / density);
			heightPixels = (int) ( (heightPixels) / density );
		}
		result = Math.min(widthPixels, heightPixels);
		return result;
	}
	
	public String getCurrentUser() {
		return UserPreferencesManager.getInstance().getAccount();
	}
	
	public String getCurrentUserEmail() {
		return UserPreferencesManager.getInstance().getEmail();
	}	

	public String getCurrentUserTPA() {
		// Maps the stored login-provider id to a bracketed label shown before the email in
		// getContactUsContext; ids without a case, including 6, give an empty string.
		int tpaId = UserPreferencesManager.getInstance().getTPAId();
		String txt = "";
		if (tpaId == 2) {
			txt = "(Facebook)";			
		} else if (tpaId == 3) {
			txt = "(Google)";
		} else if (tpaId == 4) {
			txt = "(Weibo)";
		} else if (tpaId == 1) {
			txt = "(SHE)";		
		} else if (tpaId == 5) {
			txt = "(CHT)";
		} else if (tpaId == 7) {
			txt = "(Apple)";
		}
		return txt;
	}
	
	/**
	 * convert dp metric to screen pixel metric.
	 */
	public int convertDpToPixel(float dp)
    {
        // densityDpi / 160 is the dp-to-pixel factor; at 480 dpi the scale is 3, so 10.5 dp
        // becomes 31 px after truncation.
        final float scale = HBApplication.getAppContext().getResources().getDisplayMetrics().densityDpi / 160.0f;
        int px = (int) (dp * scale);
        return px;
    }
	
	public int convertPixelToDp(float pixel)
	{
	    final float scale = HBApplication.getAppContext().getResources().getDisplayMetrics().densityDpi / 160.0f;
	    // Inverse of convertDpToPixel and also truncating; at scale 3, 31 px gives 10 dp, so a
	    // round trip can lose a fraction.
	    int dp = (int) (pixel / scale);
	    return dp;
	}
	
	public void gotoSaleUrl(Context context, String utmStr)
	{
		// Uses the sale entry URL from preferences when it is non-empty, otherwise the store
		// domain.
		String url = UserPreferencesManager.getInstance().getSaleEntryUrl();
		String bookStoreAddress = FeedApiURL.GetBookStoreDomainUrl();
		if (url != null && url.length() > 0) {
			bookStoreAddress = url;
		}
		
		Intent browserIntent = new Intent(context, ExchangeOTPActivity.class);
        browserIntent.putExtra("bookStoreAddress", bookStoreAddress);
        
        // Only the passed tracking string is used here; the stored utmStr is neither read nor
        // cleared.
        if(utmStr != null && utmStr.length() > 0)
        	browserIntent.putExtra("utmStr", utmStr);
        
	    context.startActivity(browserIntent);
	}
	
	public void gotoBookStore(Context context)
	{
		// Opens the store entry URL, or the store domain when it is unset, with no tracking extra.
		String url = UserPreferencesManager.getInstance().getStoreEntryUrl();
		String bookStoreAddress = FeedApiURL.GetBookStoreDomainUrl();
		if (url != null && url.length() > 0) {
			bookStoreAddress = url;
		}
		
		Intent browserIntent = new Intent(context, ExchangeOTPActivity.class);
        browserIntent.putExtra("bookStoreAddress", bookStoreAddress);
	    context.startActivity(browserIntent);
	}

	public void gotoBookStore(Context context, String bid, String url, String opts){
		// When the demo limit flag is on, the method returns before writing the store log or
		// opening anything.
		if(BuildFlag.IS_DEMO_LIMIT_ON){
			return;
		}
		BookLogManager.getInstance().saveToStoreLog();

		if (opts == null) {
			opts = "";
		}

		// A single leading "&" is stripped, because the query built below already inserts a
		// separator before opts.
		if (opts.length() > 0 && opts.startsWith("&")) {
			opts = opts.substring(1);
		}

		Uri uri;
		if (PersonalLogic.getInstance().isLogin() && !TextUtils.isEmpty(bid)) {
			if (url.contains("?"))
				uri = Uri.parse(url + "&OTP=" + bid + "&" + opts);
			else
				uri = Uri.parse(url + "?OTP=" + bid + "&" + opts);

		} else {
			if (url.contains("?"))
				uri = Uri.parse(url + "&" + opts);
			else
				uri = Uri.parse(url + "?" + opts);
		}

		SystemManager.dbgLog("", "Uri to open : " + uri);


		// Unlike the other store methods, this one opens the URI through any app that handles
		// ACTION_VIEW, not through ExchangeOTPActivity.
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	public void gotoBookStore(Context context, String url, String utmStr)
	{
		// A null or empty url means nothing is started.
		if (url != null && url.length() != 0)
		{
			String bookStoreAddress = url;
			Intent browserIntent = new Intent(context, ExchangeOTPActivity.class);
			browserIntent.putExtra("bookStoreAddress", bookStoreAddress);

			if(utmStr != null && utmStr.length() > 0)
				browserIntent.putExtra("utmStr", utmStr);

			context.startActivity(browserIntent);
		}
	}	
	
	public void gotoMemberRentRecord(Context context, String url, String utmStr)
	{
		gotoBookStore(context, url, utmStr);
	}
	
	public void addToMonthPkgURI(Context context)
	{
		// Delegates with a default package id and an empty tracking string, so the stored utmStr
		// is used and then cleared.
		addToMonthPkgURI(context, "PKG_10001");
	}
	
	public void addToMonthPkgURI(Context context, String id)
	{
		addToMonthPkgURI(context, id, "");
	}
	
	public void addToPromotionURI(Context context, String url, String utmStr)
	{		
		// Falls back to the stored utmStr when none is passed; the stored value is cleared after
		// the activity starts, so it is consumed once.
		if (utmStr == null || utmStr.isEmpty() == true)
			utmStr = getUtmStr(); 
				
		Intent browserIntent = new Intent(context, ExchangeOTPActivity.class);
		browserIntent.putExtra("bookStoreAddress", url);
		browserIntent.putExtra("utmStr", utmStr);
	    context.startActivity(browserIntent);
	    setUtmStr("");
	}
		
	public void addToMonthPkgURI(Context context, String id, String utmStr)
	{		
		// Opens the store entry URL or the store domain; the tracking string comes from the
		// argument, or from the stored utmStr when the argument is empty, and the stored value is
		// then cleared.
		String url = UserPreferencesManager.getInstance().getStoreEntryUrl();
		String bookStoreAddress = FeedApiURL.GetBookStoreDomainUrl();
        
		if (utmStr == null || utmStr.isEmpty() == true)
			utmStr = getUtmStr(); 
        
		if (url != null && url.length() > 0) {
			bookStoreAddress = url;
		}
				
		Intent browserIntent = new Intent(context, ExchangeOTPActivity.class);		
		browserIntent.putExtra("bookStoreAddress", bookStoreAddress);
		browserIntent.putExtra("utmStr", utmStr);		
	    context.startActivity(browserIntent);
	    setUtmStr("");		
	}
	
	public void buyBookURI(Context context, String bookId)
	{
		// Opens the same store entry address as gotoExchangeStore and passes no tracking extra.
		String url = UserPreferencesManager.getInstance().getStoreEntryUrl();
		String bookStoreAddress = FeedApiURL.GetBookStoreDomainUrl();
        
		if (url != null && url.length() > 0) {
			bookStoreAddress = url;
		}
				
		Intent browserIntent = new Intent(context, ExchangeOTPActivity.class);		
		browserIntent.putExtra("bookStoreAddress", bookStoreAddress);
	    context.startActivity(browserIntent);
	}
	
	public String getBookURI(String bookId)
	{
		// Returns the store entry URL when set, otherwise the store domain; the result does not
		// depend on bookId.
		String url = UserPreferencesManager.getInstance().getStoreEntryUrl();
		String bookStoreAddress = FeedApiURL.GetBookStoreDomainUrl();
        
		if (url != null && url.length() > 0) {
			bookStoreAddress = url;

		}
		return bookStoreAddress;
	}
	
	public String getPublishBookURI(String bookId) {
		// Appends the path directly to the store domain, for example domain D and id "123" give D
		// + "Book/index/123", so the domain is expected to supply the trailing separator.
		return FeedApiURL.GetBookStoreDomainUrl() + "Book/index/" + bookId;
	}
	
	public String getPublishArticleURI(String articleId) {
		return FeedApiURL.GetBookStoreDomainUrl() + "Book/chapter/" + articleId;
	}
	
	public void gotoExchangeStore(Context context)
	{
		String url = UserPreferencesManager.getInstance().getStoreEntryUrl();
		String bookStoreAddress = FeedApiURL.GetBookStoreDomainUrl();
		
		if (url != null && url.length() > 0) {
			bookStoreAddress = url;
		}
		
		Intent browserIntent = new Intent(context, ExchangeOTPActivity.class);
        browserIntent.putExtra("bookStoreAddress", bookStoreAddress);
	    context.startActivity(browserIntent);
	}
	
	public void gotoRentVipInfo(Context context, String utmStr)
	{
		// Same consume-once handling of utmStr as addToMonthPkgURI.
		if (utmStr == null || utmStr.length() == 0)
			utmStr = getUtmStr(); 
		
		String url = UserPreferencesManager.getInstance().getStoreEntryUrl();
		String bookStoreAddress = FeedApiURL.GetBookStoreDomainUrl();
        
		if (url != null && url.length() > 0) {
			bookStoreAddress = url;
		}
		
		Intent browserIntent = new Intent(context, ExchangeOTPActivity.class);		
		browserIntent.putExtra("bookStoreAddress", bookStoreAddress);
		browserIntent.putExtra("utmStr", utmStr);		
	    context.startActivity(browserIntent);
	    setUtmStr("");
	}
	
	public void gotoRentCouponInfo(Context context, String utmStr)
	{
		// Same flow as gotoRentVipInfo; both open the same store entry address.
		if (utmStr == null || utmStr.length() == 0)
			utmStr = getUtmStr(); 
		
		String url = UserPreferencesManager.getInstance().getStoreEntryUrl();
		String bookStoreAddress = FeedApiURL.GetBookStoreDomainUrl();
        
		if (url != null && url.length() > 0) {
			bookStoreAddress = url;
		}
		
		Intent browserIntent = new Intent(context, ExchangeOTPActivity.class);
		browserIntent.putExtra("bookStoreAddress", bookStoreAddress);
		browserIntent.putExtra("utmStr", utmStr);		
	    context.startActivity(browserIntent);
	    setUtmStr("");
	}
	
	
	public void gotoSearchOnBookStore(Context context, String keyword)
	{
		String searchURL = UserPreferencesManager.getInstance().getSearchUrl();
		// Built before the null check. When searchURL is null or empty, it is replaced below with
		// the default store search path. The keyword is URL-encoded before it is appended.
		String fullURL = searchURL + Uri.encode(keyword);
		if (searchURL == null || "".equals(searchURL)) {
			fullURL = FeedApiURL.GetBookStoreDomainUrl();
			fullURL += "Search/finish?keyword=" + Uri.encode(keyword);
			
		}

		Uri uri = Uri.parse(fullURL);
		// fullURL is never empty at this point, so gotoBookStore always starts the activity; the
		// empty tracking string means no utmStr extra is added.
		gotoBookStore(context, fullURL, "");
	}
	
	public void gotoWebsiteQA(Context context, String uri)
	{		
		// Uses the FAQ URL from preferences, or the store domain with the QA path when it is
		// unset.
		String url = UserPreferencesManager.getInstance().getFaqUrl();
		if (url == null || "".equals(url)) {
			url = FeedApiURL.GetBookStoreDomainUrl();
			url += "QuickNavigation/QA/5.0";				
		}
		
		Intent intent = new Intent(context, ExchangeOTPActivity.class);		
		intent.putExtra("bookStoreAddress", url);
		
		if (uri != null && uri.length() > 0) {
			// The uri argument is sent as the utmStr extra and only when it is non-empty.
			intent.putExtra("utmStr", uri);
		}
        
	    context.startActivity(intent);
	} 
	
	public void gotoLoginLimitDevice(Context context)
	{
		// Uses the device-limit URL from preferences, or the store domain plus the member
		// equipment path when it is unset.
		String url = UserPreferencesManager.getInstance().getDeviceLimitUrl();
		if (url == null || "".equals(url)) {
			url = FeedApiURL.GetBookStoreDomainUrl() + "Member/equipment";
			
		}
		
		Intent intent = new Intent(context, ExchangeOTPActivity.class);
        
        intent.putExtra("bookStoreAddress", url);

	    context.startActivity(intent);
	}

	/**
	 * An empty result array means the request was cancelled and counts as not granted.
	 */
	public static boolean isAllPermissionGranted(int[] grantResults) {
		if (grantResults.length == 0) {
			return false;
		}
		for (int grantResult : grantResults) {
			// Any single result that is not PERMISSION_GRANTED makes the whole set fail.
			if (grantResult != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Asks for the glasses permissions that checkGlassesPermissionsOnly reports as missing; on API
	 * 31 and above that is Bluetooth scan/connect plus audio recording, and below it fine location
	 * plus audio recording. A null activity returns false and requests nothing.
	 */
	public static boolean checkGlassesPermissions(Activity activity) {
		boolean granted = false;
		if (activity == null) {
			return granted;
		}
		
		// This returns true only when the permissions are already held. When it requests them, it
		// returns false, and the outcome arrives later under REQUEST_VIVE_GLASSES_PERMISSIONS.
		if (checkGlassesPermissionsOnly(activity)) {
			granted = true;
    	}
    	else {
    		// request permission
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    			ActivityCompat.requestPermissions(activity,
    		            new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO},
    		            ViveGlassesKitManager.REQUEST_VIVE_GLASSES_PERMISSIONS);
    		}
    		else {
    			ActivityCompat.requestPermissions(activity,
    		            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO},
    		            ViveGlassesKitManager.REQUEST_VIVE_GLASSES_PERMISSIONS);
    		}
    	}
		
		return granted;
	}
	
	public static boolean checkGlassesPermissionsOnly(Context context) {
		boolean granted = false;
		if (context == null) {
			return granted;
		}
		// Audio recording is required on every API level; the other required permissions depend on
		// the branch below.
		Boolean recordAudio = ContextCompat.checkSelfPermission(context,
				Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_GRANTED;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			Boolean bluetoothScan = ContextCompat.checkSelfPermission(context,
					Manifest.permission.BLUETOOTH_SCAN)
					== PackageManager.PERMISSION_GRANTED;
			Boolean bluetoothConnect = ContextCompat.checkSelfPermission(context,
					Manifest.permission.BLUETOOTH_CONNECT)
					== PackageManager.PERMISSION_GRANTED;
			if (bluetoothScan && bluetoothConnect && recordAudio) {
				granted = true;
			}
		}
		else {
			Boolean accessFineLocation = ContextCompat.checkSelfPermission(context,
					Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED;
			if (accessFineLocation && recordAudio) {
				granted = true;
			}
		}

		return granted;
	}

	/**
	 * Debug用途打印Intent夾帶定data
	 */
	public static void dumpIntent(Intent intent, String from) {
		// Logs every extra under the "###" tag regardless of DBG_MSG; an intent with no extras
		// logs nothing, and a null intent throws when getExtras is called.
		Bundle bundle = intent.getExtras();
		if(bundle != null) {			
			Set<String> keys = bundle.keySet();
			Iterator<String> it = keys.iterator();
			
			Log.d("###", from+" Dumping Intent start");			
			while(it.hasNext()) {
				String key = it.next();				
				Log.d("###", from+" Dumping data => ["+ key + "="+ bundle.get(key)+"]");				
			}
			Log.d("###", from+" Dumping Intent end");
		}		
	}
	
	public int getScreenWidth() {		
		// Both branches overwrite this default. On API 30 and above, the width comes from the
		// current window bounds; below that, it comes from the default display metrics.
		int result = 480;
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
			result = windowMetrics.getBounds().width();
		}
		else {
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			result = dm.widthPixels;
		}
		
		return result;		
	}	
	
	public int getScreenHeight() {	
		// Same API split as getScreenWidth, applied to height.
		int result = 800;
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
			result = windowMetrics.getBounds().height();
		}
		else {
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			result = dm.heightPixels;
		}
		
		return result;		
	}
	
	public float getDensity() {
		float result;
		int version = Build.VERSION.SDK_INT;
		Context c = mContext;
		// On API 30 and above, density is taken from the configuration, for example densityDpi 420
		// gives 420 / 160 = 2.625.
		if (version >= Build.VERSION_CODES.R)
			result = c.getResources().getConfiguration().densityDpi / 160.0f;
		else	
			result = c.getResources().getDisplayMetrics().density;
		
		return result;
	}

	public boolean isASUS_CZ1000() {

	 	// Board and model are lowercased first so that the substring checks ignore case.
	 	final String L_BOARD = android.os.Build.BOARD.toLowerCase();
	    final String L_MODEL = android.os.Build.MODEL.toLowerCase();

	    return L_BOARD.contains("katsu") && L_MODEL.contains("kukui");
	}


	public float getWebviewShift(){


		// Returns a fixed per-device offset only when the model, device and brand substrings all
		// match one entry; every other device gets 0.
		if(
				android.os.Build.MODEL.contains("Pixel 6 Pro")
						&&	android.os.Build.DEVICE.contains("raven")
						&&	android.os.Build.BRAND.contains("google")
		)
			return 0.4f;	// Pixel 6 Pro
		else if(
				android.os.Build.MODEL.contains("XQ-AT52")
						&&	android.os.Build.DEVICE.contains("XQ-AT52")
						&&	android.os.Build.BRAND.contains("Sony")
		)
			return 0.6f;	// sony XQ-AT52
		else if(
				android.os.Build.MODEL.contains("SM-G975F")
						&&	android.os.Build.DEVICE.contains("beyond2")
						&&	android.os.Build.BRAND.contains("samsung")
		)
			return 0.9f;	// samsung S10+

		return 0.0f;

	}


	public double GetNavigationBarHeight(){
		try{
			// Compares the app display height with the real display height; only when they differ
			// is the navigation bar size looked up, otherwise the result is 0.
			windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			display = windowManager.getDefaultDisplay();
			displayMetrics = new DisplayMetrics();
			realDisplayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
			display.getRealMetrics(realDisplayMetrics);


			if (displayMetrics.heightPixels != realDisplayMetrics.heightPixels){
				resources =  mContext.getResources();
				// The resources and displayMetrics fields must be filled before this call, because
				// GetNavigationBarSize reads them.
				return GetNavigationBarSize();
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return 0;
	}

	private double GetNavigationBarSize(){
		// Looks up the platform's navigation bar dimension and returns it in dp; for example, 126
		// px at density 2.625 is 48. It returns 0 when the resource is missing or the device has a
		// permanent menu key.
		resourceID = resources.getIdentifier("navigation_bar_height", "dimen", "android");

		if (resourceID > 0 && !ViewConfiguration.get(mContext).hasPermanentMenuKey()){
			return resources.getDimensionPixelSize(resourceID)/ displayMetrics.density;
		}

		return 0f;
	}

	public void findAppInPlayStore(final FragmentActivity activity, final String packageName) {

		final KollectDialogFragment kollectDialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
		kollectDialogFragment.setCancelable(true);
		// The dialog can be cancelled; "前往" opens the store listing and "取消" only dismisses the
		// dialog.
		kollectDialogFragment.setTitle("如欲開啟 Hami書城AR電子書，請先安裝「Hami書城AR Viewer」APP，享受沉浸式的擴增實境閱讀體驗。");

		kollectDialogFragment.setLeftButton("取消", v -> kollectDialogFragment.dismiss());

		kollectDialogFragment.setRightButton("前往", v -> {

			kollectDialogFragment.dismiss();

			try {

				// Tries the market: scheme first; when no app handles it,
				// ActivityNotFoundException triggers the web listing fallback below.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + packageName)));

			} catch (ActivityNotFoundException anfe) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName )));
			}

		});

		kollectDialogFragment.show (activity.getSupportFragmentManager(), "KollectDialogFragment");
	}
	public static String getProcessName(){
		return Application.getProcessName();
	}

	// 通過ActivityManager獲取應用程式列表
	public static boolean isAppInForeground(Context context) {
		boolean result = false;

		// True only when a running process whose name equals the package name has foreground
		// importance; a null manager or process list gives false.
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null) {
			return false;
		}
		List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = activityManager.getRunningAppProcesses();
		if (runningAppProcessInfoList == null) {
			return false;
		}

		for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfoList) {
			if (processInfo.processName.equals(context.getPackageName())
					&& processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				result = true;
				break;
			}
		}
		return result;
	}
	public static boolean isMainProcess(Context context){
		// True when the current process name equals the package name, which is the name of the
		// default process; named secondary processes return false.
		String packageName = context.getPackageName();
		return packageName.equals(Application.getProcessName());

	}

}
