/*
 * Serves the bookshelf screens. It builds CursorLoaders over the app's content providers, and it
 * reads and writes per-user shelf, sort, filter and tip preferences in SharedPreferences. It also
 * creates, renames, re-ranks and deletes custom categories, and decides whether tapping a book
 * opens the reader, a book-info screen, an article, or a download or re-import prompt. Most loader
 * factories read the current user from SystemManager and the last package, format, category and
 * order from PersonalLogic, then translate UI labels into provider codes. Those codes go out as
 * positional selection arguments that the provider reads by index. One shared instance also acts
 * as LoaderCallbacks for the cloud series list, so initCloudSeries must bind its adapter before
 * that loader reports back.
 */
package com.cyvoria.eReader.business.logic;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.adapter.BookShelfCoverAdapter;
import com.cyvoria.eReader.adapter.BookShelfListAdapter;
import com.cyvoria.eReader.adapter.CustomCategoriesAdapterEx;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic.BookSelfType;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.data.OpenBookParams;
import com.cyvoria.eReader.db.book.data.BookDownloaded;
import com.cyvoria.eReader.db.book.data.CollectArticle;
import com.cyvoria.eReader.db.book.data.CustomCategories;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction.COVER_TYPE;
import com.cyvoria.eReader.fragment.setting.PersonalAreaStorageLimitFragment;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.PinyinManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LocationUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The instance returned by getInstance is also the callbacks object that initCloudSeries passes to
 * restartLoader. The series view and adapter fields therefore belong to whichever screen called
 * initCloudSeries last, and a later call replaces them for every caller.
 */
public class BookShelfLogic implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "BookShelfLogic";
	public static final String IS_UNCATEGORY = "is_uncategory";
    public static final String IS_UNDOWNLOAD = "is_undownload";
	
	/**
	 * Preferences file holding the packed "category;package;view-mode" strings written by
	 * saveShelfPref and parsed by getShelfPrefCategory, getShelfPrefPackage and
	 * getShelfPrefDisplayMode.
	 */
	public static final String PERSONAL_SETTING = "personal setting";
	/**
	 * Preferences file for the sort and filter enum names, keyed by user id plus one of the suffix
	 * constants declared further down.
	 */
	public static final String BOOKSHELF_SORT_FILTER_SETTING = "bookshelf sort filter setting";
	public static final String PERSONAL_MENU_SETTING = "personal menu setting";
	/**
	 * Preferences file that remembers a custom category id per shelf key.
	 */
	public static final String PERSONAL_CUSTOM_SETTING = "personal_custom_setting";
	
	/**
	 * Bundle keys shared by initCloudSeries, onCreateLoader and getCloudContentLoader. A value
	 * written under one key and read under another simply comes back null.
	 */
	public static final  String CATEGORY_ID    = "category id";
	public static final  String PACKAGE_ID     = "package id";
	private static final String ISBN_ID    	   = "isbn id";
	public static final  String FOMAT_ID  	   = "format id";
	public static final  String ORDER_ID  	   = "order id";
	public static final  String USER_ID  	   = "user id";

	/**
	 * Sentinel ids sent to the providers. "-1" means no category or package filter. The
	 * LOCAL_CATEGORY_ ids are negative, while createCustomCategory gives new custom categories
	 * max-plus-one ids starting at 1.
	 */
	public static final String ID_CATEGORY_ALL 			= "-1";
	public static final String ID_PKG_ALL 				= "-1";
	public static final String LOCAL_CATEGORY_ALL 		= "-4";
	public static final String LOCAL_CATEGORY_LAST_READ = "-5";
	public static final String LOCAL_CATEGORY_DOWNLOADED= "-6";
	public static final String LOCAL_CATEGORY_CLOUD		= "-7";
	public static final String LOCAL_CATEGORY_RECOMMENDBOOK= "-8";
	public static final String LOCAL_CATEGORY_DOCUMENT= "-9";
    public static final String LOCAL_CATEGORY_REPORT="-10";
	public static final String LOCAL_CATEGORY_CUSTOM_CATEGORY = "-11";
    public static final String LOCAL_CATEGORY_READ_LATER= "-12";
	public static final String LOCAL_CATEGORY_WEBARTICLE= "-13";
	public static final String LOCAL_CATEGORY_IMPORT_BOOK= "-14";
	public static final String LOCAL_CATEGORY_SUBS		= "-3"; //訂閱
	public static final String LOCAL_CATEGORY_RECOMMENDARTICLE= "-2"; //期刊精選
	public static final String LOCAL_CATEGORY_BUY		= "-15"; //購買書籍
	
	/**
	 * Loader id that onCreateLoader, onLoadFinished and onLoaderReset switch on. Any other id gets
	 * a null loader from onCreateLoader and is ignored by the other two callbacks.
	 */
	private static final int ID_CLOUD_SERIES = 3;
	/**
	 * Filled lazily by getLBSHideCategoryList. The field is public, so callers can also read or
	 * change the same list directly.
	 */
	public List<String> LBSHideCategoryList = new ArrayList<String>();
	public boolean nextAlertAPPUpdate = false;

	public enum BOOKSHELF_SUBSCRIBE_SORT_TYPE { ONLINE_TIME, BOOK_NAME, SUBSCRIBE_TIME }
	public enum BOOKSHELF_DOWNLOAD_SORT_TYPE { DOWNLOAD_TIME, BOOK_NAME, READ_TIME }
	public enum BOOKSHELF_HISTORY_SORT_TYPE { DATA_ORDER, BOOK_NAME }
	public enum BOOKSHELF_FILTER_TYPE { ALL, MAGZINE, BOOK }


	private static BookShelfLogic bookShelfLogic = null;
	/**
	 * Creates the shared instance on first call. The method is synchronized, so two threads
	 * calling at once cannot each build one. The class declares no constructor, so its implicit
	 * public one can still create other instances.
	 */
	public static synchronized BookShelfLogic getInstance() {
		if (bookShelfLogic == null) {
			bookShelfLogic = new BookShelfLogic();
		}
		return bookShelfLogic;
	}
	
	/**
	 * These localized labels are read once, when the class is first loaded.
	 * HBApplication.getAppContext() must already return a context by then. The loader factories
	 * compare saved UI selections against these labels to pick provider codes.
	 */
	public static final String PKG_ALL = HBApplication.getAppContext().getResources().getString(R.string.pkg_all);
	public static final String CATEGORY_ALL = HBApplication.getAppContext().getResources().getString(R.string.category_all);
	public static final String PKG_NORMAL=HBApplication.getAppContext().getResources().getString(R.string.pkg_normal);
	public static final String PDF = HBApplication.getAppContext().getResources().getString(R.string.sort_pdf);
	public static final String EPUB = HBApplication.getAppContext().getResources().getString(R.string.sort_epub);
	public static final String DOWNLOAD_TIME = HBApplication.getAppContext().getResources().getString(R.string.sort_download_time);

	/**
	 * Order codes handed to the providers. getDownloadSortOrder and getHistorySortOrder map the
	 * saved enum values onto them.
	 */
	public static final String DOWNLOAD_ORDER_DOWNLOAD = "0";
	public static final String DOWNLOAD_ORDER_READTIME = "1";
	public static final String DOWNLOAD_ORDER_BOOKNAME = "2";
    public static final String HISTORY_ORDER_DATA = "0";
    public static final String HISTORY_ORDER_BOOKNAME = "1";
	public static final String ID_PKG_NORMAL = "0";
	public static final String DOWNLOAD_FORMAT_ALL = "-1";
	public static boolean isRunSplash = false;

	/**
	 * Suffixes appended to the user id to form keys in the sort/filter file. For example, user
	 * "u1" and the download sort give the key "u1_download_sort".
	 */
	public static final String BOOKSHELF_DOWNLOAD_KEY_SORT = "_download_sort";
	public static final String BOOKSHELF_HISTORY_KEY_SORT = "_history_sort";
	public static final String BOOKSHELF_SUBSCRIBE_KEY_SORT = "_subscribe_sort";
	public static final String BOOKSHELF_KEY_FILTER = "_filter";

    public static final int WEB_RETURN_GO_1  =1;
    public static final int WEB_RETURN_GO_2  =2;
    public static final int WEB_RETURN_GO_3  =3;
    public static final int WEB_RETURN_GO_4  =4;
    public static final int WEB_RETURN_GO_5  =5;
    public static final int WEB_RETURN_GO_6  =6;
    public static final int WEB_RETURN_GO_7  =7;
    public static final int WEB_RETURN_GO_8  =8;
    public static final int WEB_RETURN_GO_9  =9;
    public static final int WEB_RETURN_GO_10  =10;
    public static final int WEB_RETURN_GO_11  =11;
    public static final int WEB_RETURN_GO_12  =12;
    public static final int WEB_RETURN_GO_13  =13;

	/**
	 * Values stored under KEY_BOOKSHELF_TIP. loadBookshelfTip returns VALUE_TIP_NONE when nothing
	 * has been saved yet.
	 */
	public static final String VALUE_TIP_NONE = "TIP_NONE";
	public static final String VALUE_TIP_CATEGORY = "TIP_CATEGORY";
	public static final String VALUE_TIP_PACKAGE = "TIP_PACKAGE";
	public static final String VALUE_TIP_EDIT = "TIP_EDIT";

	/**
	 * Preferences file and keys for the tip flags. Unlike the shelf settings, these keys carry no
	 * user id prefix, so every user on the device shares them.
	 */
	private static final String SP_TIPS = "sp_tips";
	private static final String KEY_BOOKSHELF_TIP = "key_bookshelf_tips";
	private static final String KEY_SLIDE_TIP = "key_slide_tip";
	private static final String KEY_ADD_TIP = "key_add_tip";
	private static final String KEY_MEMO_TIP = "key_memo_tip";
	private static final String KEY_CHAPTER_TIP = "key_chapter_tip";

	/**
	 * Returns true when the touch arrived while another window fully or partly covered this one. A
	 * non-zero result from either flag mask is enough, so callers can ignore touches made through
	 * an overlay.
	 */
	public boolean isMotionEventWindowsObscured(MotionEvent event) {
        return ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) ||
            ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0);
    }

	/**
	 * On the first call with an empty list, adds the two hidden category ids from BookDBManager,
	 * then returns the same live list. Being synchronized on the instance keeps two first calls
	 * from adding the ids twice.
	 */
	public synchronized List<String> getLBSHideCategoryList() {
		if (LBSHideCategoryList.size()==0){
			LBSHideCategoryList.add(BookDBManager.CATEGORY_18X_BOOKS);
            LBSHideCategoryList.add(BookDBManager.CATEGORY_MYFAVORITE_BOOKS);
		}
		return LBSHideCategoryList;
	}

	/** user package ids */
	public ArrayList<String> getUserRentPackageList(String userId) {
		// Reads the current user's rented package rows. The column is looked up with
		// getColumnIndexOrThrow, so a result without packageId throws instead of returning an
		// empty list.
		Cursor cursor = BookDBManager.getInst().getUserPackage(userId);
		ArrayList<String> pkgList = new ArrayList<String>();

		// A null cursor yields an empty list. Otherwise every row's package id is appended in
		// cursor order and the cursor is closed.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					pkgList.add(cursor.getString(cursor.getColumnIndexOrThrow("packageId")));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return pkgList;
	}

	/**
	 * Builds a packageId-to-packageName map for the current user. LinkedHashMap keeps the cursor's
	 * row order, so iteration matches the query order. A repeated packageId keeps its first
	 * position but takes the later name.
	 */
	public Map<String, String> getUserRentPackages() {
		String user = SystemManager.getInstance().getCurrentUser();
		Cursor cursor = BookDBManager.getInst().getUserPackage(user);
        Map<String, String> pkgMap = new LinkedHashMap<>();
		int packageNameIndex= cursor.getColumnIndex("packageName");

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String packageName = cursor.getString(packageNameIndex);
                    pkgMap.put(cursor.getString(cursor.getColumnIndexOrThrow("packageId")), packageName);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
        return pkgMap;
	}

    /**
     * Returns the first package pair whose id contains the fixed id text as a substring. When
     * nothing matches, both fields of the returned pair are empty strings rather than null.
     */
    public ShePair getDefaultPackage() {
        ArrayList<ShePair> allPacakges = getInstance().getUserAllPackages();
        String name = "", value = "";
        for(ShePair sp : allPacakges) {
            if (sp.first.contains("PKG_10001")) {
                name = sp.first;
                value = sp.second;
                break;
            }
        }
        return new ShePair(name, value);
    }

	/** get user all packages*/
	public ArrayList<ShePair> getUserAllPackages() {
        // The id and name column indexes are looked up once before the loop, since they are the
        // same for every row. A null cursor leaves the list empty.
        ArrayList<ShePair> pkgList = new ArrayList<ShePair>();
        
        String user = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getUserAllPackages(user);
        
        if (cursor != null) {
        	int packageIdIndex= cursor.getColumnIndex("packageId");
			int packageNameIndex= cursor.getColumnIndex("packageName");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						String packageId = cursor.getString(packageIdIndex);
						String packageName = cursor.getString(packageNameIndex);
						pkgList.add(new ShePair(packageId, packageName));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
        }
      
        return pkgList;
	}
	
	/**
	 * Differs from getUserAllPackages in two ways: it uses the bookshelf package query, and it
	 * puts a pseudo-package with id "0" (the same code as ID_PKG_NORMAL) first when the user owns
	 * general books.
	 */
	public ArrayList<ShePair> getBookshelfUserPackages() {
        ArrayList<ShePair> pkgList = new ArrayList<ShePair>();
        
        String user = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookshelfUserPackage(user);
        
        // The general entry is added before the cursor rows, so when present it is always index 0.
        if (BookDBManager.getInst().isUserOwnGeneralBook(user)) {
			pkgList.add(new ShePair("0", "一般"));
        }
        
        if (cursor != null) {
        	int packageIdIndex= cursor.getColumnIndex("packageId");
			int packageNameIndex= cursor.getColumnIndex("packageName");
			int showSubcategeoryIndex= cursor.getColumnIndex("showSubCategory");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						String packageId = cursor.getString(packageIdIndex);
						String packageName = cursor.getString(packageNameIndex);
						pkgList.add(new ShePair(packageId, packageName));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
        }
        return pkgList;
	}
	/**
	 * Same shape as getBookshelfUserPackages, but built over getUserPackage and returning
	 * android.util.Pair. The general entry, when present, still comes first.
	 */
	public ArrayList<Pair<String, String>> getUserOwnAllPackages() {
		String user = SystemManager.getInstance().getCurrentUser();
		
		ArrayList<Pair<String, String>> pkgList = new ArrayList<Pair<String, String>>();
		if (BookDBManager.getInst().isUserOwnGeneralBook(user))
			pkgList.add(new Pair<String, String>("0", "一般"));
		
		Cursor cursor = BookDBManager.getInst().getUserPackage(user);
		int packageIdIndex= cursor.getColumnIndex("packageId");
		int packageNameIndex= cursor.getColumnIndex("packageName");
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String packageId = cursor.getString(packageIdIndex);
					String packageName = cursor.getString(packageNameIndex);
					pkgList.add(new Pair<String, String>(packageId, packageName));
					
					
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return pkgList;
	}
	
	/**
	 * Returns the current user's custom categories, prefixed by a synthetic "all" entry.
	 */
	public ArrayList<ShePair> getCategories() {
		String user = SystemManager.getInstance().getCurrentUser();
		Cursor cursor = BookDBManager.getInst().getCategories(user);
		ArrayList<ShePair> categoriesList = new ArrayList<ShePair>(); 
    	// The "all categories" pair is inserted before any database row, so index 0 of the result
    	// is always the ID_CATEGORY_ALL entry and the size is the row count plus one.
    	categoriesList.add(new ShePair(ID_CATEGORY_ALL, CATEGORY_ALL));
    	int nameIndex= cursor.getColumnIndex("name");
    	int customCategoryIdIndex= cursor.getColumnIndex("customCategoryId");
	
    	if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String categoryName = cursor.getString(nameIndex);
					String customCategoryId = cursor.getString(customCategoryIdIndex);
					categoriesList.add(new ShePair(customCategoryId, categoryName));
				} while (cursor.moveToNext());
			}
			cursor.close();
    	}
	
    	Log.v(TAG, "category size:" + categoriesList.size());
        return categoriesList;
	}
    
	/**
	 * Counts the category set stored in user preferences for this package. A missing set counts as
	 * 0.
	 */
	public int getCategoriesCountByPackage(String user, String packageId) {
		Set<String> pkgCategories = UserPreferencesManager.getInstance().getUserPkgCategories(user, packageId);
		if (pkgCategories==null) return 0;
		return pkgCategories.size();
	}

	/**
	 * Matches by substring, not equality. With checkingCategory "12", a stored entry "123" also
	 * returns true. A null or empty set returns false.
	 */
	public boolean checkCategoryExistInPackage(String user, String packageId, String checkingCategory) {
		Set<String> pkgCategories = UserPreferencesManager.getInstance().getUserPkgCategories(user, packageId);
		boolean result = false;
		if (pkgCategories!=null && pkgCategories.size()>0) {
			for(String category:pkgCategories){
				if (category.contains(checkingCategory)){
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/// series ///

	private ListView seriesCoverView;
    /**
     * Set by initCloudSeries and read by the loader callbacks. It is null until initCloudSeries
     * runs: onLoaderReset checks for that, while onLoadFinished relies on its catch block.
     */
    private CursorAdapter seriesAdapter;
	/**
	 * Binds a cover or list adapter to the view, translates the last cloud package and format
	 * labels into provider codes, and restarts ID_CLOUD_SERIES so the rows arrive in
	 * onLoadFinished. restartLoader drops any earlier series query that used the same id.
	 */
	public void initCloudSeries(ListView gridView, LoaderManager loadManager, String isbnId, COVER_TYPE type, OnBookAction bookAction) {
		seriesCoverView = gridView;
		// Both adapters start with a null cursor, so the view shows nothing until the loader swaps
		// real rows in.
		if (type == COVER_TYPE.COVER)
			seriesAdapter = new BookShelfCoverAdapter(seriesCoverView.getContext(),
					null,  R.layout.item_series_cover, BookSelfType.Cloud);
		else
			seriesAdapter = new BookShelfListAdapter(seriesCoverView.getContext(),
					null, R.layout.item_bookshelf_list, BookSelfType.Cloud);
		seriesCoverView.setAdapter(seriesAdapter);
		
		String cloudPkg = PersonalLogic.getInstance().getLastCloudPackage();
		String cloudFormat = PersonalLogic.getInstance().getLastCloudFormat();
		String user = SystemManager.getInstance().getCurrentUser();
		// The category comes from the saved cloud selection, not from a parameter, so it reflects
		// the last category the user picked.
		String selectedCateogryId = PersonalLogic.getInstance().getLastCloudCategory().first;
		
		String packageId; 
		// Package label to code: PKG_ALL gives "-1" and PKG_NORMAL gives "0". Any other label
		// falls back to one fixed package id rather than the label's own id.
		if (cloudPkg.equals(PKG_ALL))
			packageId = "-1";
		else if (cloudPkg.equals(PKG_NORMAL))
			packageId = "0";
		else
			packageId = "PKG_10018";
		String cloudId = "0";
		// Format label to code: PDF gives "3" and EPUB gives "0". Anything else gives "-1",
		// meaning all formats.
		if (cloudFormat.equals(PDF))
			cloudId = "3";
		else if (cloudFormat.equals(EPUB))
			cloudId = "0";
		else
			cloudId="-1";
		

		Bundle bundle = new Bundle();
		bundle.putString(ISBN_ID,  isbnId);
		bundle.putString(CATEGORY_ID,  selectedCateogryId);
		bundle.putString(USER_ID, user);
		bundle.putString(PACKAGE_ID,  packageId);
		bundle.putString(FOMAT_ID, cloudId);
		Log.v(TAG, "ID_CLOUD_SERIES isbn:" + isbnId + ",categoryId:" + selectedCateogryId + ",userid:" + user + ",pkg:" + packageId + ",format:" + cloudId);
		// Passing this as the callbacks routes the created loader through onCreateLoader and its
		// rows to onLoadFinished below.
		loadManager.restartLoader(ID_CLOUD_SERIES, bundle, this);	
	}

	// CursorLoader //

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Returns a loader only for ID_CLOUD_SERIES, with arguments in the order user, category,
		// format, package, ISBN, which the provider reads by position. Any other id returns null.
		// args must be non-null, because the user is read before the switch.
		CursorLoader cursorLoader = null;
		
		String user = args.getString(USER_ID);
		Log.v(TAG, "user:" + user);
		switch (id) {
		case ID_CLOUD_SERIES:
		{
			String categoryId = args.getString(CATEGORY_ID);
			String cloudId = args.getString(FOMAT_ID); // "0" or "3"
			String packageId = args.getString(PACKAGE_ID);
			String isbnId = args.getString(ISBN_ID);
			cursorLoader = new CursorLoader(HBApplication.getAppContext(), 
					BookMutliCmdProvider.URI_GetSeriesBooks, null, null, 
					new String[]{user, categoryId, cloudId, packageId, isbnId}, null);
			Log.v(TAG, "ID_CLOUD_SERIES");
			}
			break;	
		}
		if (cursorLoader != null) {
			// Throttling limits reloads caused by content-change notifications to at most one per
			// UPDATE_THROTTLE milliseconds.
			cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		try {
			int id = loader.getId();
			switch (id) {
			case ID_CLOUD_SERIES:
				Log.v(TAG, "onLoadFinished ID_CLOUD_SERIES count:" + cursor.getCount());
				seriesAdapter.swapCursor(cursor);
				break;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		int id = loader.getId();
		switch (id) {
		case ID_CLOUD_SERIES:
			if (seriesAdapter!=null) {seriesAdapter.swapCursor(null);}
			break;
		}	
	}
	
	/**
	 * True when the provider's count for the current user, this name and this id is above zero.
	 * The id is passed along with the name to that count query.
	 */
	public boolean checkCustomCategoryNameIsExist(String category, String customCategoryId) {
		String user = SystemManager.getInstance().getCurrentUser();
		return BookDBManager.getInst().checkCustomCategoryName(user, category, customCategoryId)>0;
	}
	/**
	 * Finds the highest existing custom category id numerically, adds one, inserts the new row,
	 * and makes it the remembered local category.
	 */
	public String createCustomCategory(String category) {
		String where = "userId = ? ";
		String args[] = new String[1];
		args[0] =  SystemManager.getInstance().getCurrentUser();
		// The CAST makes ids compare as numbers. With ids "9" and "10", MAX gives 10 instead of
		// the text maximum "9".
		Cursor cursor = HBApplication.getAppContext().getContentResolver().query(BookDBProvider.URI_CustomCategories, 
				new String[]{"MAX(CAST (customCategoryId AS INTEGER)) AS maxId"}, where, args, null);

		String maxId = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				maxId = cursor.getString(cursor.getColumnIndexOrThrow("maxId"));
			}
			cursor.close();
		}
		
		// With no categories yet, MAX is null. Treating it as "0" makes the first category id 1.
		if (maxId==null) maxId = "0";
		int customCategoryId = Integer.valueOf(maxId).intValue() + 1;
		// The initial rank is the creation time in seconds. reRankCustomCategory later overwrites
		// it with positional ranks.
		int rank = (int) (System.currentTimeMillis()/1000);
		CustomCategories customCategories = new CustomCategories();
		customCategories.setCustomCategoryId(String.valueOf(customCategoryId));
		customCategories.setName(category);
		customCategories.setLastModifiedTime(String.valueOf(System.currentTimeMillis()/1000));
		customCategories.setRank(String.valueOf(rank));
		customCategories.setUserId(SystemManager.getInstance().getCurrentUser());
	
		long count = BookDBManager.getInst().insertCustomCategory(customCategories);
		Log.v(TAG, "insert category count:" + count);
		// -1 marks a failed insert. On success, an empty update on the local category URI makes
		// its loaders reload and the new category becomes the remembered selection. The computed
		// id is returned in both cases.
		if (count != -1) {
			HBApplication.getAppContext().getContentResolver().update(BookMutliCmdProvider.URI_GetLocalCategory, null, null, null);
			
			Pair<String, String> category_Pair = new Pair<String, String>(customCategories.getCustomCategoryId(), customCategories.getName());
			PersonalLogic.getInstance().setLastLocalCategory(category_Pair);
		}
		return String.valueOf(customCategoryId);
	}
	
	/**
	 * Callback for the two buttons of the dialog built by deleteCustomCategory.
	 */
	public interface DeleteCustomCategoryListener {
		void onDeleteFinish(String deleteCategoryId);
		void onCancelBtn();
	}
	
	/**
	 * Builds the confirm dialog but does not show it, so the caller must call show. The right
	 * button deletes, the left calls onCancelBtn.
	 */
	public Dialog deleteCustomCategory(Context context, String categoryId, String category, final DeleteCustomCategoryListener listener) {
		final String deleteCategoryId = categoryId;
		final String user = SystemManager.getInstance().getCurrentUser();
		
		String title="刪除分類-" + category + "？";
		Dialog dialog = new CustomAlertDialogBuilder(context, R.style.ShelfBookInfoDialog, title, 
				"取消","確定", new CustomAlertDialogBuilder.CustomAlertDialogListener() {

			@Override
			public void onRightBtnOnClick() {
				// The remembered category is read before deleting, so it can be compared with the
				// deleted id once the rows are gone.
				Pair<String, String> lastLocalFoler = PersonalLogic.getInstance().getLastLocalCategory();
				String lastCategoryId = lastLocalFoler.first;
				
				// Deletes the category row first, then clears that category from the user's
				// downloaded books, before the listener hears about it.
				BookDBManager.getInst().deleteCustomCategoryById(user, deleteCategoryId);
				BookDBManager.getInst().deleteBookDownloadedCustomCategoryById(user, deleteCategoryId);
					
				listener.onDeleteFinish(deleteCategoryId);
				
				// If the deleted category was the remembered one, the selection falls back to
				// LOCAL_CATEGORY_ALL so the shelf does not reopen a category that no longer
				// exists.
				if (lastCategoryId.equals(deleteCategoryId)) {
					Pair<String, String> category = new Pair<String,String>(LOCAL_CATEGORY_ALL, "全部");
					PersonalLogic.getInstance().setLastLocalCategory(category);
				}
			}

			@Override
			public void onLeftBtnOnClick() {
				listener.onCancelBtn();
			}
		});
		return dialog;
	}
	
	/**
	 * Builds a series loader over local books. Package and format labels map to codes as in
	 * initCloudSeries, and both flags are sent as "true"/"false" strings.
	 */
	public Loader<Cursor> getLocalSeriesLoader(String categoryId, String seriesId, boolean displayAll, boolean isCatgorySeries) {
		String pkg = PersonalLogic.getInstance().getLastCloudPackage();
		String format = PersonalLogic.getInstance().getLastCloudFormat();
		String user = SystemManager.getInstance().getCurrentUser();
		
		// LOCAL_CATEGORY_ALL ("-4") is sent as a null argument, and any other id is passed
		// through.
		String category = "-4".equals(categoryId) ? null : categoryId; 
		if (pkg.equals(PKG_ALL))
			pkg = "-1";
		else if (pkg.equals(PKG_NORMAL))
			pkg = "0";
		else
			pkg = "PKG_10018";
		if (format.equals(PDF))
			format = "3";
		else if (format.equals(EPUB))
			format = "0";
		else
			format = "-1";		

		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), 
				BookMutliCmdProvider.URI_GetLocalSeriesBooks, null, null,
				new String[]{user, category, format, pkg, seriesId, String.valueOf(displayAll), String.valueOf(isCatgorySeries)}, null);

		Log.v(TAG, "ID_LOCAL_SERIES");
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;
	}
	
	/** Saves the shown order: ranks are read in descending order, so the first row gets the highest. */
	public void reRankCustomCategory(List<Map<String, Object>> collect) {
		String user = SystemManager.getInstance().getCurrentUser();
		// Positions are turned into descending ranks. With three rows, the ranks written are "3",
		// "2", "1", so the first row shown ranks highest.
		for (int i = 0; i < collect.size(); i++) {
			BookDBManager.getInst().updateCustomCategoryRank(user, (String) collect.get(i).get(CustomCategoriesAdapterEx.KEY_CUSTCATEGORY_ID), String.valueOf(collect.size() - i));
		}
	}

	/**
	 * Renames the category, then issues an empty update on the local category URI. The update's
	 * only role here is to make that URI's loaders reload.
	 */
	public void updateCustomCategory(String categoryId, String category) {
		String user = SystemManager.getInstance().getCurrentUser();
		BookDBManager.getInst().updateCustomCategoryName(user, categoryId, category);

		HBApplication.getAppContext().getContentResolver().
				update(BookMutliCmdProvider.URI_GetLocalCategory, null, null, null);	
	}
	
	/**
	 * Passes the given id as the only positional argument of the custom category list query. The
	 * caller owns the returned cursor and must close it.
	 */
	public Cursor getCustomCategory(String categoryId) {
		String userId = categoryId;
		Cursor cursor = HBApplication.getAppContext().getContentResolver().
				query(BookMutliCmdProvider.URI_GetCustomCategoryList, null, null, 
						new String[]{userId}, null);
		return cursor;
	}
	/**
	 * Default reload throttle, in milliseconds, for most loaders here. Filter loaders use
	 * FILTER_UPDATE_THROTTLE, and others use multiples or fractions of this value.
	 */
	final private static int UPDATE_THROTTLE = 1000;
	public Loader<Cursor> getLocalCategoriesLoader() {
		CursorLoader cursorLoader;
		String user = SystemManager.getInstance().getCurrentUser();
		cursorLoader = new CursorLoader(HBApplication.getAppContext(), 
				BookMutliCmdProvider.URI_GetLocalCategory, null, null,
				new String[]{user}, null);

		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;
	}
	/**
	 * Builds the local content query entirely from the selections saved in PersonalLogic. A
	 * changed selection only takes effect once a new loader is created from this method.
	 */
	public Loader<Cursor> getLocalContentLoader() {
		String category = PersonalLogic.getInstance().getLastLocalCategory().first;
        String user = SystemManager.getInstance().getCurrentUser();
        String pkg = PersonalLogic.getInstance().getLastLocalPackage();
       
        if (pkg.equals(PKG_ALL))
            pkg = "-1";
        else if (pkg.equals(PKG_NORMAL))
            pkg = "0";
        else
            pkg = "PKG_10018";
        
        String format = PersonalLogic.getInstance().getLastLocalFormat();
        if (format.equals(PDF))
            format = "3";
        else if (format.equals(EPUB))
            format = "0";
        else
            format = "-1";
        
        String order = "1";
        // The order is "0" when the saved order label ends with the download-time label, and "1"
        // for anything else.
        if (PersonalLogic.getInstance().getLastLocalOrder().endsWith(DOWNLOAD_TIME)) {
            order = "0";
        }
        Log.d("getLocalContent", "getLocalContentLoader: " + order + "," + format + ",categoryId:" + category + ",pkg:" + pkg);
        // The two saved booleans are sent as "true"/"false" strings in the sixth and seventh
        // positions.
        String isUndownload = String.valueOf(PersonalLogic.getInstance().getLastLocalUnDownload());
        String isCategory = String.valueOf(PersonalLogic.getInstance().getLastLocalUnCategory());
        CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), 
                BookMutliCmdProvider.URI_GetLocalContent, null, null,
                new String[]{user, category, format, pkg, order, isUndownload, isCategory}, null);

        cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
        return cursorLoader;
	}
    /**
     * Here the caller supplies the category, package and undownload flag, while format and order
     * still come from the saved selections. The sixth argument is fixed at "false".
     */
    public Loader<Cursor> getLocalDownloadedContentLoader(String categoryId, String packageId, String isUndownload) {
        String user = SystemManager.getInstance().getCurrentUser();
        String format = PersonalLogic.getInstance().getLastLocalFormat();
        if (format.equals(PDF))
            format = "3";
        else if (format.equals(EPUB))
            format = "0";
        else
            format = "-1";

        String order = "0";
        // Same order rule as getLocalContentLoader, written the other way round: "1" unless the
        // saved label ends with the download-time label.
        if (!PersonalLogic.getInstance().getLastLocalOrder().endsWith(DOWNLOAD_TIME)) {
            order = "1";
        }
        Log.d("getLocalContent", "getLocalContentLoader: " + order + "," + format + ",categoryId:" + categoryId + ",pkg:" + packageId + ",isUndownload:" +
                String.valueOf(PersonalLogic.getInstance().getLastLocalUnDownload()) + ",isCategory:" + String.valueOf(PersonalLogic.getInstance().getLastLocalUnCategory()));

        CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
                BookMutliCmdProvider.URI_GetLocalDownloadedContent, null, null,
                new String[]{user, categoryId, format, packageId, order, String.valueOf(false), isUndownload}, null);

        cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
        return cursorLoader;
    }

    /**
     * Same as the previous overload, except that the caller supplies the order code, for example
     * from getDownloadSortOrder.
     */
    public Loader<Cursor> getLocalDownloadedContentLoader(String categoryId, String packageId, String isUndownload, String order) {
        String user = SystemManager.getInstance().getCurrentUser();
        String format = PersonalLogic.getInstance().getLastLocalFormat();
        if (format.equals(PDF))
            format = "3";
        else if (format.equals(EPUB))
            format = "0";
        else
            format = "-1";

        Log.d("getLocalContent", "getLocalContentLoader: " + order + "," + format + ",categoryId:" + categoryId + ",pkg:" + packageId + ",isUndownload:" +
                String.valueOf(PersonalLogic.getInstance().getLastLocalUnDownload()) + ",isCategory:" + String.valueOf(PersonalLogic.getInstance().getLastLocalUnCategory()));

        CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
                BookMutliCmdProvider.URI_GetLocalDownloadedContent, null, null,
                new String[]{user, categoryId, format, packageId, order, String.valueOf(false), isUndownload}, null);

        cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
        return cursorLoader;
    }

    /**
     * The order code, for example from getHistorySortOrder, is passed unchanged as the third
     * argument after user and category.
     */
    public Loader<Cursor> getDownloadHistoryContentLoader(String categoryId, String order) {
        String user = SystemManager.getInstance().getCurrentUser();

        CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
                BookMutliCmdProvider.URI_GetDownloadHistoryContent, null, null,
                new String[]{user, categoryId, order}, null);

        cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
        return cursorLoader;
    }

    /**
     * Same argument layout as getLocalDownloadedContentLoader, minus the trailing undownload flag,
     * sent to the import-content URI.
     */
    public Loader<Cursor> getLocalImportContentLoader(String categoryId, String packageId) {
        String user = SystemManager.getInstance().getCurrentUser();
        String format = PersonalLogic.getInstance().getLastLocalFormat();
        if (format.equals(PDF))
            format = "3";
        else if (format.equals(EPUB))
            format = "0";
        else
            format = "-1";

        String order = "0";
        if (!PersonalLogic.getInstance().getLastLocalOrder().endsWith(DOWNLOAD_TIME)) {
            order = "1";
        }
        Log.d("getLocalContent", "getLocalContentLoader: " + order + "," + format + ",categoryId:" + categoryId + ",pkg:" + packageId + ",isUndownload:" +
                String.valueOf(PersonalLogic.getInstance().getLastLocalUnDownload()) + ",isCategory:" + String.valueOf(PersonalLogic.getInstance().getLastLocalUnCategory()));

        CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
                BookMutliCmdProvider.URI_GetLocalImportContent, null, null,
                new String[]{user, categoryId, format, packageId, order, String.valueOf(false)}, null);

        cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
        return cursorLoader;
    }

    /**
     * The user comes from the caller rather than from SystemManager, so any user id can be
     * queried.
     */
    public Loader<Cursor> getLocalRecommendArticleLoader(String user) {
		CursorLoader cursorLoader;
		cursorLoader = new CursorLoader(HBApplication.getAppContext(), 
				BookMutliCmdProvider.URI_GetLocalRecommendArticle, null, null,
				new String[]{user}, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader; 
	}
	
	/**
	 * displayAll is sent as "true"/"false". The five-argument overload below appends an update
	 * order code as a fifth argument.
	 */
	public Loader<Cursor> getTrackBookLoader(String user, boolean displayAll, String pkg, String order) {
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
				BookMutliCmdProvider.URI_GetTrackBooks, 
				null, null, new String[]{user, String.valueOf(displayAll), pkg, order}, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;
	}
    public Loader<Cursor> getTrackBookLoader(String user, boolean displayAll, String pkg, String order, String updateOrder) {
        CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
                BookMutliCmdProvider.URI_GetTrackBooks,
                null, null, new String[]{user, String.valueOf(displayAll), pkg, order, updateOrder}, null);
        cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
        return cursorLoader;
    }
	/**
	 * Unlike the other series loaders, this one takes no user argument, and the package comes
	 * first.
	 */
	public Loader<Cursor> getTrackSeriesLoader(String pkg, String seriesId, boolean displayAll, String format, String order) {
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
				BookMutliCmdProvider.URI_GetTrackSeriesBooks, 
				null, null,new String[]{pkg, seriesId, String.valueOf(displayAll), format, order}, null);
		Log.v(TAG, "ID_LOCAL_SERIES");
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;
	}
	
	/**
	 * Returns "3", the same code the loaders send for the PDF filter.
	 */
	public String getFormatPDF() {
		return String.valueOf(3);
	}
	
	/**
	 * True for format codes "2", "3" and "5". Null or any other value gives false, because the
	 * constant strings are the receivers.
	 */
	public boolean isPDFFormat(String Format) {
		return (String.valueOf(2).equals(Format) 
			|| String.valueOf(5).equals(Format) 
			|| String.valueOf(3).equals(Format));
	}
	
	/**
	 * Compares against two fixed category ids. A null category gives false, because the constants
	 * are the receivers.
	 */
	public boolean isVideoCategory(String category) {
		return ( String.valueOf("150000").equals(category)
				|| String.valueOf("130000").equals(category) );
	}
	/**
	 * Throttle for filter loaders: at most one reload every 30 seconds.
	 */
	private static final int FILTER_UPDATE_THROTTLE = 30000;
	/**
	 * Loads the current user's active purchase recommendations whose start and end times bracket
	 * now, with the highest data_id first.
	 */
	public CursorLoader getBuyRecommendLoader() {
		Log.v(TAG, "getBuyRecommendLoader");
		String userId = SystemManager.getInstance().getCurrentUser();
		String active = "1";

		String devices;
		// Rows whose device column equals this device's code are excluded by "device <> ?". That
		// code is "1" when the device parameter is gpad, ignoring case, and "2" otherwise.
		boolean isGPad = SystemManager.getInstance().getDeviceParam().equalsIgnoreCase("gpad");
		if (isGPad) {
			devices = "1";
		}
		else {
			devices = "2";
		}

		// start_time and end_time are compared as integers with strftime('%s','now'), the current
		// Unix time in seconds, so both must be stored as seconds. A row is kept only while start
		// < now < end.
		String selection = "userId = ? AND active = ? AND device <> ? AND "
				+ "CAST(start_time as integer) < strftime('%s','now') AND "
				+ "CAST(end_time as integer) > strftime('%s','now') ";

		String[] strings = new String[] { userId, active, devices };
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
				BookDBProvider.URI_BuyRecommendBook, null, selection, strings,
				"CAST(data_id as integer) DESC ");
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);

		return cursorLoader;
	}
	
	public CursorLoader getRecommendBookLoader() {
		String userId = SystemManager.getInstance().getCurrentUser();
		Log.v(TAG, "getRecommendBookLoader userId:" + userId);

		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
				BookMutliCmdProvider.URI_GetRecommendBook, null, null, new String[]{userId}, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader; 
	}
	
	public Loader<Cursor> getRecommendKeyword() {
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
				BookMutliCmdProvider.URI_GetRecommendKeyword, null, null, null, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader; 
	}
	
	public CursorLoader getRecommendArticleLoader() {
		String userId = SystemManager.getInstance().getCurrentUser();
		Log.v(TAG, "getRecommendArticleLoader userId:" + userId);

		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), 
				BookMutliCmdProvider.URI_GetRecommendArticle, null, null, new String[]{userId}, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader; 
	}
	
	public Loader<Cursor> getSearchKeyword(String name) {
		// The typed name is converted to pinyin for the filter phrase. The fourth argument "1" is
		// the same value searchBookByPinyin sends when hideTrialBook is true.
		String filterPhrase = PinyinManager.getInstance().getStringPinYin(name);
		String userId = SystemManager.getInstance().getCurrentUser();
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
				BookMutliCmdProvider.URI_GetSearchBookByPinyin, 
				null, null, new String[]{name, userId, filterPhrase, "1"}, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader; 
	}

    /**
     * searchId is turned into text for the selection argument, matching rows of the current user.
     */
    public Loader<Cursor> getWebSearchResult(long searchId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
                BookDBProvider.URI_WebSearchResult,
                null, "userId = ? AND searchId = ? ", new String[]{userId, "" + searchId}, null);
        cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
        return cursorLoader;
    }

	/**
	 * Stores the click time in seconds since the epoch.
	 */
	public void setRecommendBookClickTime(String dataId){
		   String user = SystemManager.getInstance().getCurrentUser();
		   String clickTime = String.valueOf(System.currentTimeMillis()/1000);
		   BookDBManager.getInst().updateRecommendBookClickTime(dataId, user, clickTime);
	}
	
	public void setRecommendArticleClickTime(String articleId, String catagoryId){
		String user = SystemManager.getInstance().getCurrentUser();
		String clickTime = String.valueOf(System.currentTimeMillis()/1000);
		BookDBManager.getInst().updateRecommendArticleClickTime(articleId, catagoryId, user, clickTime);
	}
	
	// 判斷是否為平板
	public boolean isPad() {
		return SystemManager.getInstance().isPad();
	}
	
	// 判斷螢幕寬度是否大於768dp
	public boolean isPad768() {
		return SystemManager.getInstance().isPad768();
	}
	
	/**
	 * Period and number are passed through unchanged after the user id.
	 */
	public Loader<Cursor> getFavoriteBookLoader(String favoritePeriod, String number) {
		String userId = SystemManager.getInstance().getCurrentUser();
		Log.v(TAG, "getFavoriteBookLoader userId:" + userId + ",period:" + favoritePeriod + ",number:" + number);
		
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
				BookMutliCmdProvider.URI_GetFavoriteBook, null, null, new String[]{userId,favoritePeriod,number}, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;
	}
	
	public Loader<Cursor> getFavoriteTypeLoader(String favoritePeriod, String number) {
		String userId = SystemManager.getInstance().getCurrentUser();
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
				BookMutliCmdProvider.URI_GetFavoriteType, null, null, new String[]{userId,favoritePeriod,number}, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);		
		return cursorLoader;		
	}

	/**
	 * Reads the same bundle keys that initCloudSeries writes. A missing key becomes a null
	 * argument in its position.
	 */
	public Loader<Cursor> getCloudContentLoader(Bundle args) {
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
				BookMutliCmdProvider.URI_GetCloudContent, null, null,
				new String[]{args.getString(USER_ID), args.getString(CATEGORY_ID), args.getString(FOMAT_ID), args.getString(PACKAGE_ID)}, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;
	}

	/**
	 * maxRow is passed as the fifth positional argument, after user, category id, category and
	 * package.
	 */
	public Loader<Cursor> getCloudContentExLimitedLoader(String categoryId, String category, String pkg, String maxRow) {
		String user = SystemManager.getInstance().getCurrentUser();
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
				BookMutliCmdProvider.URI_GetCloudExContentLimited, null, null, new String[]{user, categoryId, category, pkg, maxRow}, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);		
		return cursorLoader;		
	}
	
	public Loader<Cursor> getCloudContentExLoader(String categoryId, String category, String pkg) {
		String user = SystemManager.getInstance().getCurrentUser();
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
				BookMutliCmdProvider.URI_GetCloudExContent, null, null, new String[]{user, categoryId, category, pkg}, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);		
		return cursorLoader;		
	}
	public Loader<Cursor> getOtherRecordLoader(String recordType) {
		String user = SystemManager.getInstance().getCurrentUser();
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
				BookMutliCmdProvider.URI_GetOtherRecord, null, null, new String[]{user, recordType}, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);		
		return cursorLoader;		
	}	
	

	
	    /**
	     * hideTrialBook is encoded as "1" or "0". The caller owns the returned cursor and must
	     * close it.
	     */
	    public Cursor searchBookByPinyin(String name, String type, boolean hideTrialBook) {        
    	String filterPhrase = PinyinManager.getInstance().getStringPinYin(name);
    	Cursor cursor = HBApplication.getAppContext().getContentResolver().
				query(BookMutliCmdProvider.URI_GetSearchBookByPinyin, null, null, 
						new String[]{name, type, filterPhrase, hideTrialBook ? "1" : "0"}, null);
    	return cursor;
    }
    
    public void updateChapterDownloadedRecommendId(String data_id, String recommendId) {
    	String userId = SystemManager.getInstance().getCurrentUser();
		int count = BookDBManager.getInst().updateChapterDownloadedRecommendId(userId, data_id, recommendId);
		Log.v(TAG, "updateChapterDownloadedRecommendId size:" + count);
    }
    
    /**
     * Clears each chapter's recommend id and sums the rows changed. It then notifies the
     * recommend-article and local-category URIs so loaders observing them reload. An empty list
     * still sends both notifications.
     */
    public void clearChapterDownloadedRecommendId(List<String> unbindList) {
		Log.v(TAG, "clearChapterDownloadedRecommendId size:" + unbindList.size());
		int count = 0;
		String userId = SystemManager.getInstance().getCurrentUser();
		for(String chapterId:unbindList) {
			Log.v(TAG, "chapterId:" + chapterId);
			count += BookDBManager.getInst().clearChapterDownloadedRecommendId(userId, chapterId);
		}
		Log.v(TAG, "clearChapterDownloadedRecommendId size:" + count);
		HBApplication.getAppContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalRecommendArticle, null);
		HBApplication.getAppContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalCategory, null);
	}
    
    /**
     * Packs the selection as "categoryId:categoryName;pkgId:pkgName;viewMethod", for example
     * "-1:cat;0:pkg;1", under the key user + key + customCategoryId. Names must not contain ':' or
     * ';', because the readers split on them. commit writes synchronously.
     */
    public void saveShelfPref(String key, Pair<String, String> selectedCategory, Pair<String, String> selectedPkg, int viewMethod, String customCategoryId) {
        SharedPreferences settings = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.PERSONAL_SETTING, HBApplication.MODE_PRIVATE);
        String categoryId  = selectedCategory.first;
        String categoryName= selectedCategory.second;
        String pkgId 	  = selectedPkg.first;
        String pkgName 	  = selectedPkg.second;
        String user = SystemManager.getInstance().getCurrentUser();
        String value = categoryId  + ":" + categoryName + 
                ";" 
                + pkgId + ":" + pkgName + 
                ";" 
                +  viewMethod;
        settings.edit().putString(user + key + customCategoryId, value).commit();
    }
    /**
     * First records the custom category id in the custom settings file under user + key +
     * customCategoryId, then stores the packed selection through the other overload.
     */
    public void saveShelfPref(String key, String customCategoryId, Pair<String, String> selectedCategory, Pair<String, String> selectedPkg, int viewMethod) {
		//personal_custom_setting
		String user = SystemManager.getInstance().getCurrentUser();
        SharedPreferences settings = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.PERSONAL_CUSTOM_SETTING, HBApplication.MODE_PRIVATE);
		settings.edit().putString(user + key+customCategoryId, customCategoryId).commit();
		this.saveShelfPref(key, selectedCategory, selectedPkg, viewMethod, customCategoryId);
    }

	/**
	 * Reads user + key with no custom category suffix, so the matching writer is
	 * saveShelfPrefCustomCategoryId. Returns "" when unset.
	 */
	public String getShelfPrefCustomCategoryId(String key) {
		//personal_custom_setting
		String user = SystemManager.getInstance().getCurrentUser();
		SharedPreferences settings = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.PERSONAL_CUSTOM_SETTING, HBApplication.MODE_PRIVATE);
		return settings.getString(user + key, "");
	}

	public void saveShelfPrefCustomCategoryId(String key, String customCategoryId) {
		//personal_custom_setting
		String user = SystemManager.getInstance().getCurrentUser();
		SharedPreferences settings = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.PERSONAL_CUSTOM_SETTING, HBApplication.MODE_PRIVATE);
		settings.edit().putString(user + key, customCategoryId).commit();
	}

    /**
     * Parses the first ';' part of the packed value. The key read is user + key, so any custom
     * category suffix must already be part of key.
     */
    public ShePair getShelfPrefCategory(String key) {
        SharedPreferences settings = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.PERSONAL_SETTING, HBApplication.MODE_PRIVATE);
        String user = SystemManager.getInstance().getCurrentUser();
        String preference = settings.getString(user + key, "");
        
        String categoryId  = ID_CATEGORY_ALL;
    	String categoryName= CATEGORY_ALL;
    	// An empty preference keeps ID_CATEGORY_ALL and CATEGORY_ALL. An empty id or a missing or
    	// empty name keeps the matching default. For example, "5:" gives id "5" with the default
    	// name.
    	if (!preference.equals("")) {
    		String[] values = preference.split(";");
			String[] category = values[0].split(":");
			if (category[0] != null && !"".equals(category[0]))
				categoryId = category[0];
			if (category.length >= 2) {
				if (category[1] != null && !"".equals(category[1]))
			    	categoryName = category[1];
		    }
    	}
    	return new ShePair(categoryId, categoryName);
    }
    
    public ShePair getShelfPrefPackage(String key) {
        SharedPreferences settings = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.PERSONAL_SETTING, HBApplication.MODE_PRIVATE);
        String user = SystemManager.getInstance().getCurrentUser();
        String preference = settings.getString(user + key, "");
        
        String packageId = "-1";
        String packageName = PKG_ALL;
        if (!preference.equals("")) 
        {
    		String[] values = preference.split(";");
    		// The package part is used only when the value splits into more than two parts, i.e. a
    		// full category;package;mode string. Shorter values keep "-1" and PKG_ALL.
    		String pkg = (values.length > 2) ? values[1] : "";
    		if (!pkg.equals("")) {
    			String[] pair = pkg.split(":");
				if (pair[0] != null && !"".equals(pair[0]))
					packageId = pair[0];
				if (pair.length >= 2) {
					if (pair[1] != null && !"".equals(pair[1]))
				    	packageName = pair[1];
			    }
    		}
        }
    	return new ShePair(packageId, packageName);
    }
    
    /**
     * Returns the third ';' part as an int. An unset key splits into one empty part and returns 0.
     * A non-numeric third part makes parseInt throw NumberFormatException.
     */
    public int getShelfPrefDisplayMode(String key, String customCategoryId) {
        SharedPreferences settings = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.PERSONAL_SETTING, HBApplication.MODE_PRIVATE);
        String user = SystemManager.getInstance().getCurrentUser();
        String preference = settings.getString(user + key+customCategoryId, "");
        String[] values = preference.split(";");
        if (values.length >= 3) {
        	return Integer.parseInt(values[2]);
        }
        return 0;
    }
    
    /**
     * Keyed by the bare user id in the menu settings file, so each user keeps one last menu
     * category.
     */
    public void saveLastMenuPref(String category) {
    	String user = SystemManager.getInstance().getCurrentUser();
        
        SharedPreferences settings = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.PERSONAL_MENU_SETTING, HBApplication.MODE_PRIVATE);
        
        settings.edit().putString(user, category).commit();
    }
    
    public String getLastMenuPrefCategory() {
    	String user = SystemManager.getInstance().getCurrentUser();
        
        SharedPreferences settings = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.PERSONAL_MENU_SETTING, HBApplication.MODE_PRIVATE);
        
        return settings.getString(user, "");
    }
    
    public CursorLoader getMonitorRecommendArticleCount(Activity activity) {
    	String userId = SystemManager.getInstance().getCurrentUser();
    	
    	CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
    			BookMutliCmdProvider.URI_GetRecommendArticleCount, null, null, new String[]{userId}, null);
    	cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
    	return cursorLoader;  	
    }
    
    public CursorLoader getMonitorRecommendBookCount(Activity activity) {
    	String userId = SystemManager.getInstance().getCurrentUser();
    	
    	CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
    			BookMutliCmdProvider.URI_GetRecommendBookCount, null, null, new String[]{userId}, null);
    	cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
    	return cursorLoader;  	
    }
    
    /**
     * Unlike its siblings, this loader is created with the activity itself as its context rather
     * than the application context.
     */
    public CursorLoader getMonitorCloudBookListCount(Activity activity) {
    	String userId = SystemManager.getInstance().getCurrentUser();
    	
    	CursorLoader cursorLoader = new CursorLoader(activity,
    			BookMutliCmdProvider.URI_GetCloudContentCount, null, null, new String[]{userId}, null);
    	cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
    	return cursorLoader; 	
    }
    
    public CursorLoader getMonitorSubscriptionListCount(String userId, boolean displayAll, String pkg, String order) {
    	CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
				BookMutliCmdProvider.URI_GetTrackBooksCount, 
				null, null, new String[]{userId, String.valueOf(displayAll), pkg, order}, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;  	
    }
    
    /**
     * Same URI and layout as the downloaded-content loaders, with "-1" for category, format and
     * package. This variant sends order "1" and the download-time variant below sends "0". Both
     * end with "true".
     */
    public CursorLoader getMonitorMyBookReadTimeCount(Activity activity) {
    	String userId = SystemManager.getInstance().getCurrentUser();
    	
    	CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
				BookMutliCmdProvider.URI_GetLocalDownloadedContent, null, null, 
				new String[]{userId, "-1", "-1", "-1","1","true"}, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;  	
    }
    
    public CursorLoader getMonitorMyBookDownloadedTimeCount(Activity activity) {
    	String userId = SystemManager.getInstance().getCurrentUser();
    	
    	CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
				BookMutliCmdProvider.URI_GetLocalDownloadedContent, null, null, 
				new String[]{userId, "-1", "-1", "-1","0","true"}, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;  	
    } 
    
	/**
	 * Sends "-1" in the package position and displayAll as "1"/"0", six arguments in all.
	 */
	public Loader<Cursor> getCloudSeriesLoader(String seriesId, String categoryId, String format,
			boolean displayAll) {
    	String user = SystemManager.getInstance().getCurrentUser();
        CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), 
				BookMutliCmdProvider.URI_GetSeriesBooks, null, null, 
				new String[]{user, categoryId, "-1", format, seriesId, displayAll ? "1" : "0"}, null);
		Log.v(TAG, "getCloudSeriesLoader");
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;
	}

    /**
     * Extends the argument list with the category-series flag ("1"/"0") and an order code, eight
     * arguments in all.
     */
    public Loader<Cursor> getCloudSeriesLoader(String seriesId, String categoryId, String order, String format,
                                               boolean displayAll, boolean isCatgorySeries) {
        String user = SystemManager.getInstance().getCurrentUser();
        CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
                BookMutliCmdProvider.URI_GetSeriesBooks, null, null,
                new String[]{user, categoryId, "-1", format, seriesId, displayAll ? "1" : "0", isCatgorySeries ? "1": "0", order}, null);
        Log.v(TAG, "getCloudSeriesLoader");
        cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
        return cursorLoader;
    }

	/**
	 * For each book id, a book whose download type is -1 gets a new downloaded row with download
	 * type 0, placed in the custom category. Any other book only has its custom category updated.
	 * Insert and update counts are logged.
	 */
	public void updateOrInsertBookDownloaded(List<String> addBookList, String customCategoryId) {
		String userId = SystemManager.getInstance().getCurrentUser();
		int update = 0, insertCount = 0;
		for(String bookId:addBookList) {
			BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
			if( bookInfo.getDownloadType() == -1 ) {
				BookDownloaded bookDowndloaded = new BookDownloaded(userId, bookId);
				int format = bookInfo.getFormat();
				bookDowndloaded.bookIsTrial = bookInfo.getBookIsTrial();
				bookDowndloaded.downloadType = 0;
				bookDowndloaded.orderType = bookInfo.getOrderType(); 
				bookDowndloaded.fileSize = bookInfo.getFileSize();
				bookDowndloaded.available = bookInfo.isAvailable();                          
				bookDowndloaded.categoryId = bookInfo.getBook_category();     //Online
				bookDowndloaded.customCategoryId = customCategoryId;         //Local
				// lastModifiedTime copies whatever downloadTime the BookDownloaded constructor
				// set.
				bookDowndloaded.lastModifiedTime = bookDowndloaded.downloadTime;                
				bookDowndloaded.format = format;  
				// Only inserts returning a positive value are counted as successful.
				if (BookDBManager.getInst().insertBookDownloaded(bookDowndloaded)>0) 
					insertCount++;
			}else{
				update += BookDBManager.getInst().updateCustomCategoryId(bookId, userId, customCategoryId);
			}
		}
		Log.v(TAG, "total:" + addBookList.size() + "update:" + update + "insertCount:" + insertCount);
	}

	public Loader<Cursor> getCustomCategoryContentLoader(String customCategoryId, String packageId, String fornat) {
		String user = SystemManager.getInstance().getCurrentUser();
        CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), 
				BookMutliCmdProvider.URI_GetCustomCategoryContent, null, null,
				new String[]{user, packageId, fornat, customCategoryId}, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;
	}

	/**
	 * For each id, unsubscribes the book first and then deletes its subscription row. The
	 * deleted-row counts are summed for the log.
	 */
	public void unsubscriptionList(ArrayList<String> list) {
		String user = SystemManager.getInstance().getCurrentUser();
		int count = 0;
		for(String bookId:list) {
	    	BookLogic.getInstance().unsubscribeBook(bookId);
	    	count += BookDBManager.getInst().deleteSubscription(user, bookId);
	    }
		Log.v(TAG, "unsubscriptionList size:" + count);
	}
    /**
     * Returns the manifest versionCode, or 0 when the package info cannot be read.
     */
    public int getCurrentVersionCode() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = HBApplication.getAppContext().getPackageManager().getPackageInfo(HBApplication.getAppContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
        if (packageInfo == null) return 0;

        return packageInfo.versionCode;
    }
    
    /**
     * Writes the version code both to a preferences file opened with MODE_MULTI_PROCESS and to
     * UserPreferencesManager, then logs the committed value read back.
     */
    public void saveCurrentVersionCode() {
    	int versionCode = this.getCurrentVersionCode();
    	SharedPreferences preferences = HBApplication.getAppContext().getSharedPreferences("com.weldevan.hami.reader", Context.MODE_MULTI_PROCESS);
		preferences.edit().putInt("app_version_code", versionCode).commit();
		UserPreferencesManager.getInstance().setAppVersionCode(versionCode);
		Log.d("Fate", "commitVersion : " + preferences.getInt("app_version_code", -1));
    }
    
	/**
	 * 此Method為刪除“\trash\資料夾”中所有的檔案
	 */
	public synchronized void deleteTrash() {

		// The deletion runs on a new thread after a five-second sleep. The method's synchronized
		// covers only creating and starting that thread, not the deletion. Any exception,
		// including a null listing when the directory is absent, is caught and printed.
		Thread rt = new Thread() {
			public void run() {
				try {
					sleep(5 * 1000);

					File trashDir = new File(BookManager.getInstance()
							.getBookTrashDir());
					File[] trashDirFiles = trashDir.listFiles();
					int successCount = 0;
					// Counts the entries whose whole tree FileUtil.deleteTree removed, for the log
					// line.
					for (File fileImp : trashDirFiles) {
						if (FileUtil.deleteTree(fileImp))
							successCount++;
					}

					SystemManager.dbgLog(TAG,
							"deleteTrash 實際trash資料夾刪除:" + successCount + "/" + trashDirFiles.length);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		rt.start();
	}
    
    /**
     * Callbacks from showOverStorageSizeDlg: onCancel for the left button, and onManage on the
     * right button before navigating.
     */
    public interface OverStorageSizeCallback {
        void onCancel();
        void onManage();
    }

    /**
     * Looks up the BookInfo for the current user and delegates. The overloads without params pass
     * null.
     */
    public boolean openBookRecord(String bookId, String context, int contextType, double percentageOfIntegrityText, Activity activity, BookSelfType viewType) {
        return openBookRecord(bookId, context, contextType, percentageOfIntegrityText, activity, viewType, null);

    }

    public boolean openBookRecord(String bookId, String context, int contextType, double percentageOfIntegrityText, Activity activity, BookSelfType viewType, OpenBookParams params) {
		String user = SystemManager.getInstance().getCurrentUser();
		BookInfo bookInfo = BookLogic.getInstance().getBookInfo(user, bookId);
		return openBookRecord(bookInfo, context, contextType, percentageOfIntegrityText, activity, viewType, params);
	}

    public boolean openBookRecord(BookInfo bookInfo, String context, int contextType, double percentageOfIntegrityText, Activity activity,
                                  BookSelfType viewType) {
        return openBookRecord(bookInfo, context, contextType, percentageOfIntegrityText, activity, viewType, null);
    }

    /**
     * Handles opening a shelf item in this order: missing info shows a toast; a deleted import
     * asks to re-import; an undownloaded collected article opens the article; a failed purchase
     * check stops; a non-streaming undownloaded book offers re-download, or info on
     * Personal_Lover. Everything else opens in the reader. Returns false when nothing opened.
     */
    public boolean openBookRecord(BookInfo bookInfo, String context, int contextType, double percentageOfIntegrityText, Activity activity, BookSelfType viewType, OpenBookParams params) {
        if (bookInfo == null) {
            Toast.makeText(HBApplication.getAppContext(), "查無此書籍相關訊息!",   Toast.LENGTH_LONG).show();
            LogUtil.w(TAG, "BookInfo is null");
            return false;
        }

		String user = SystemManager.getInstance().getCurrentUser();
		String bookId = bookInfo.getBook_id();

		// order type 2: imported book
		if (bookInfo.getOrderType() == 2 && !bookInfo.getIsDownloaded()) {
			showReImportDialog(activity);
			return false;
		}

        if(!bookInfo.getIsDownloaded()){//Not a book,might be a article
            // isCollectArticleByBookId fills ca when it returns true, which supplies the article
            // id and type used below.
            CollectArticle ca = new CollectArticle();
            if(CollectArticleLogic.getInstance().isCollectArticleByBookId(user, bookId, context, ca)){
                //open article here instead
                boolean isLogin = PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isTrialUser();
                CollectArticleLogic.getInstance().openArticle(user, ca.articleId, ca.type, contextType, percentageOfIntegrityText, viewType, activity, isLogin);
                return true;
            }
        }

		// Recommended books skip the purchase status check. For others, a false result stops here
		// and returns false.
		if (!bookInfo.getIsRecommend()) {
			if (!BookLogic.getInstance().isBookStatusOnByBuy(activity, bookInfo, false, params)) {
				return false;
			}
		}

        //check if downloaded or recorded
        if(!BookLogic.getInstance().isStreaming(bookInfo.getFormat(), bookInfo.getDownloadType()) && !bookInfo.getIsDownloaded()) {
        	//not download
        	if (viewType != BookSelfType.Personal_Lover) {
        		// Converts the shelf type to the download log type before showing the re-download
        		// prompt.
        		int type = BookLogic.getInstance().convertLogShelfType(viewType);
        		showReDownloadDialog(activity, user, bookInfo, type);
        		return false;
        	}
        	else {
        		// On the Personal_Lover shelf, book info opens instead of the prompt. A failure
        		// shows a short toast, and the method still returns true.
        		try {
	        		openBookInfo(bookId, activity, viewType, "", "", "");
        		} catch(Exception e){
        			Toast.makeText(activity, "書籍下載中", Toast.LENGTH_SHORT).show();
        			e.printStackTrace();
        		}
        	}
        }
        else {
            // Streaming or downloaded books open directly in the reader, with the caller's
            // context, position and params.
            BookLogic.getInstance().openBook(bookInfo, context, viewType, false, contextType, activity, percentageOfIntegrityText, params);
        }
        return true;
    }

    /**
     * showPreviewBtn picks the info-only path, otherwise openBookOrInfo. Both pass no BookInfo,
     * and openBookOrInfo shows the info screen when BookInfo is null.
     */
    public void openBookRecordByFacebook(Activity activity, String bookId, String openTitle, BookSelfType viewType, boolean showPreviewBtn) {
        if (showPreviewBtn) {
            this.openBookInfoOnly(null, bookId, openTitle, activity, viewType, false, "","","");
        }
        else {
            this.openBookOrInfo(null ,bookId, openTitle, activity, viewType, false, "","","");
        }
    }
    
    /**
     * On confirm, checks that free storage is at least three times the book size in MB. Too little
     * space shows the storage dialog instead of downloading.
     */
    private void showReDownloadDialog(final Activity activity, final String user, final BookInfo bookInfo, final int viewType) {    	
		Dialog dialog = new CustomAlertDialogBuilder(activity, R.style.ShelfBookInfoDialog, 
				activity.getString(R.string.kbook_alert) + "\n查無此書籍檔案，\n是否重新下載？",
				activity.getString(R.string.reader_button_no), activity.getString(R.string.reader_button_ok),
				new CustomAlertDialogBuilder.CustomAlertDialogListener() {
							@Override
							public void onRightBtnOnClick() {									
								long freeStorageSize = 0l;
								try {
									freeStorageSize = SystemManager.getInstance().getStorageAvailaleSize(1);
									long storageSize = Long.parseLong(bookInfo.getFileSize());
									
									// 判斷可用空間是否足夠容量大小(MB)的3倍
									long checkSize = 3*(storageSize/(1024*1024));
									if (checkSize > freeStorageSize) {
										showOverStorageSizeDlg(activity);
										return;
									}
								}catch (Exception e) {
									e.printStackTrace();
								}
								DownloadLogic.getInstance().startDownload(user, bookInfo, viewType, bookInfo.getBookPackageId());
							}

							@Override
							public void onLeftBtnOnClick() {}
						});
		dialog.show();
    }
    
    /**
     * A one-button notice whose button callbacks are both empty.
     */
    public void showDilogMsg(Activity activity, String msg) {
    	new CustomAlertDialogBuilder(activity, R.style.ShelfBookInfoDialog, msg,
    					activity.getString(R.string.tool_logout_confirm),
    					new CustomAlertDialogBuilder.CustomAlertDialogListener() {
									@Override
									public void onLeftBtnOnClick() {}

									@Override
									public void onRightBtnOnClick() {}
								}).show();
    } 
    
    private void showReImportDialog(Activity activity) {

        new CustomAlertDialogBuilder(activity, R.style.ShelfBookInfoDialog,
                activity.getString(R.string.kbook_alert) + "\n\n" +
                        activity.getString(R.string.book_import_is_deleted_comment_text),
                activity.getString(R.string.reader_button_ok),
                new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                    @Override
                    public void onLeftBtnOnClick() {}

                    @Override
                    public void onRightBtnOnClick() {}
                }).show();
    }
    
    /**
     * A non-cancelable dialog. The right button calls onManage and then navigates to storage
     * management. On a pad, MainActivityV5 starts DialogActivity with Type 2 and other activities
     * add PersonalAreaStorageLimitFragment to main_layout. On a phone, the activity must implement
     * OnFragmentAction or the cast throws.
     */
    public void showOverStorageSizeDlg(final Activity activity, final OverStorageSizeCallback callback) {
    	CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(activity, R.style.ShelfBookInfoDialog,
    			activity.getString(R.string.InsufficientStorage), activity.getString(R.string.reader_button_no),
    			activity.getString(R.string.GO), new CustomAlertDialogBuilder.CustomAlertDialogListener() {
				@Override
				public void onLeftBtnOnClick() {
					// A null callback is allowed. The left button then does nothing beyond
					// closing.
					if (callback != null) {
						callback.onCancel();
					}
				}

				@Override
				public void onRightBtnOnClick() { 
					if (callback != null) {
						callback.onManage();
					}
					
					if(SystemManager.getInstance().isPad()) {
						if (activity instanceof MainActivityV5) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putInt("Type", 2);
							intent.putExtras(bundle);
							intent.setClass(activity, DialogActivity.class);
							activity.startActivity(intent);
						}
						else {
							FragmentTransaction transaction = ((FragmentActivity)activity).getSupportFragmentManager().beginTransaction();
							transaction.setCustomAnimations(R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
							transaction.add(R.id.main_layout, new PersonalAreaStorageLimitFragment());
							transaction.addToBackStack(null);
							transaction.commit();
							((FragmentActivity)activity).getSupportFragmentManager().executePendingTransactions();
						}
					}
					else
						((OnFragmentAction)activity).addFragment(new PersonalAreaStorageLimitFragment(), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
				}  
				});
    	dialog.setCancelable(false);
    	dialog.show();
    }
    
    public void showOverStorageSizeDlg(final Activity activity) {
    	showOverStorageSizeDlg(activity, null);
    }
	
	/**
	 * Looks up the BookInfo for the current user and delegates with isMainBook false.
	 */
	public boolean openBookOrInfo(String bookId, Activity activity, BookSelfType type,String category,String pkg,String gaTagCategory) {
		String user = SystemManager.getInstance().getCurrentUser();
		return openBookOrInfo(BookLogic.getInstance().getBookInfo(user, bookId),bookId, activity, type, false, category,pkg,gaTagCategory);
	}
	
	public boolean openBookOrInfo(String bookId, Activity activity, BookSelfType type, boolean isMainBook,String category,String pkg,String gaTagCategory) {
		String user = SystemManager.getInstance().getCurrentUser();
		return openBookOrInfo(BookLogic.getInstance().getBookInfo(user, bookId),bookId, activity, type, isMainBook,category,pkg,gaTagCategory);
	}
	
	public boolean openBookOrInfo(BookInfo bookInfo, String bookId, Activity activity, BookSelfType type, boolean isMainBook,String category,String pkg,String gaTagCategory) {
		// Adds an empty title and continues to the full overload.
		return openBookOrInfo(bookInfo,bookId,  "", activity, type, isMainBook,category,pkg,gaTagCategory);
	}
	
	
	public void openBookInfoOnly(BookInfo bookInfo, String bookId, String openTitle, Activity activity, BookSelfType type, boolean isMainBook,String category,String pkg,String gaTagCategory) {
		openBookInfo(bookId, activity, type, isMainBook,category,pkg,gaTagCategory);
	}
	
	/**
	 * Shows book info instead of opening when BookInfo is null, when the shelf is Cloud,
	 * Subscrption or Buy, or when a non-streaming book is not downloaded. Local-type shelves
	 * reopen through openBookRecord with contextType and percentage -1. Other shelves log an
	 * analytics event when gaTagCategory matches the download-record label, then open the book.
	 */
	public boolean openBookOrInfo(BookInfo bookInfo, String bookId, String openTitle, Activity activity, BookSelfType type, boolean isMainBook,String category,String pkg,String gaTagCategory) {
		if (bookInfo == null) {
			openBookInfo(bookId, activity, type, isMainBook,category,pkg,gaTagCategory);
			return true;
		}
		
		if (type == BookSelfType.Cloud || type == BookSelfType.Subscrption || type == BookSelfType.Buy) {
			openBookInfo(bookId, activity, type, isMainBook,category,pkg,gaTagCategory);
			return true;
		}
		
		//check if downloaded or recorded
		if(!BookLogic.getInstance().isStreaming(bookInfo.getFormat(), bookInfo.getDownloadType()) && !bookInfo.getIsDownloaded()) {
			openBookInfo(bookId, activity, type, isMainBook,category,pkg,gaTagCategory);
			return true;
		}
		else {
			if (type == BookSelfType.Local || type == BookSelfType.Local_Read_Time 
					|| type == BookSelfType.Custom_Category
					|| type == BookSelfType.Personal_Knowledge
					|| type == BookSelfType.Personal_Lover	) 
			{
				return openBookRecord(bookInfo,openTitle,-1,-1,activity,type);
			}
			else {
				String category_name = HBApplication.getInstance().getString(R.string.category_download_record);
				// The event is logged only when gaTagCategory is non-empty and equals the
				// download-record label, ignoring case.
				if(gaTagCategory != null && gaTagCategory.length() > 0 && gaTagCategory.equalsIgnoreCase(category_name)) {
					HBApplication.setFirebaseLogEvent(gaTagCategory, HBApplication.getInstance().getString(R.string.action_open), HBApplication.getInstance().getString(R.string.label_book) + "_" + bookId, "");
				}
				return BookLogic.getInstance().openBook(bookInfo,openTitle,type,activity);
			}
		}
	}
	
	public boolean openBookOrInfo(String bookId, String openTitle, int contextType, double percentageOfIntegrityText, 
			OnFragmentAction activity, Activity mainActivity, BookSelfType viewType, String category,String pkg,String gaTagCategory) {
		return openBookOrInfo(bookId, openTitle,  contextType,  percentageOfIntegrityText,activity , mainActivity, viewType, false,category,pkg,gaTagCategory);
	}
	
	/**
	 * Unlike the BookInfo overloads, a missing BookInfo returns false instead of showing info.
	 * Undownloaded non-streaming books open info; the rest open in the reader with the given
	 * context type and percentage.
	 */
	public boolean openBookOrInfo(String bookId, String openTitle, int contextType, double percentageOfIntegrityText,
			OnFragmentAction activity, Activity mainActivity, BookSelfType viewType, boolean isMainBook,String category,String pkg,String gaTagCategory) {
			String user = SystemManager.getInstance().getCurrentUser();

			BookInfo bookInfo = BookLogic.getInstance().getBookInfo(user, bookId);
			if (bookInfo == null) {
				Log.e(TAG, "openBookOrInfo: bookInfo null"); 
				return false;
			}
			
			//check if downloaded or recorded
			if(!BookLogic.getInstance().isStreaming(bookInfo.getFormat(), bookInfo.getDownloadType()) 
					&& !bookInfo.getIsDownloaded()) {
				openBookInfo(bookId, mainActivity, viewType, isMainBook,category,pkg,gaTagCategory);
				return true;
			}
			else {
				return BookLogic.getInstance().openBook(bookInfo, openTitle, viewType, false,
			contextType, mainActivity, percentageOfIntegrityText);
			}
	}

	public void openBookInfo(String bookId, Activity activity, final BookSelfType type, String category,String pkg, String gaTagCategory)
    {
    	openBookInfo(bookId, activity, type, false, category, pkg, gaTagCategory);
    }
	
	public void openBookInfo(String bookId, Activity activity, BookSelfType type, boolean isMainBook,String category,String pkg, String gaTagCategory)
    {
        openBookInfo(bookId, activity, type, isMainBook, category, pkg, gaTagCategory, "");
    }

	/**
	 * Packs the single-book display type, ids, shelf type and analytics tags into a bundle and
	 * starts the info screen. type must be non-null, because toString is called on it.
	 */
	public void openBookInfo(String bookId, Activity activity, BookSelfType type, boolean isMainBook,String pkg,String category, String gaTagCategory, String from)
	{
		Bundle bundle = new Bundle();
		bundle.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SINGLE_BOOK.toString());
		bundle.putString("bookId", bookId);
		bundle.putString("BookSelfType", type.toString());
		bundle.putBoolean("isMultipleBook", isMainBook);
		bundle.putString("pkgId",pkg);
		bundle.putString("categoryId", category);
        //GA
		bundle.putString("ga_tag_category", gaTagCategory);
        bundle.putString("extra_from", from);

		openBookInfo(activity, bundle);
    }
	
	/**
	 * Filter loaders use the 30-second throttle, so filter lists reload at most twice a minute.
	 */
	public Loader<Cursor> getCloudFilterCategoriesLoader(String packageId) {
		String user = SystemManager.getInstance().getCurrentUser();
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), 
				BookMutliCmdProvider.URI_GetCloudFilterCategories, null, null,
				new String[]{user, packageId}, null);

		cursorLoader.setUpdateThrottle(FILTER_UPDATE_THROTTLE);
		return cursorLoader;
	}
	
	public Loader<Cursor> getSubFilterCategoriesLoader() {
		String user = SystemManager.getInstance().getCurrentUser();
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), 
				BookMutliCmdProvider.URI_GetSubFilterCategories, null, null,
				new String[]{user}, null);

		cursorLoader.setUpdateThrottle(FILTER_UPDATE_THROTTLE);
		return cursorLoader;
	}
	
	/**
	 * Five-second throttle, between the default and the filter throttle.
	 */
	public Loader<Cursor> getDownloadFilterCategoriesLoader(String packageId, String format) {
		String user = SystemManager.getInstance().getCurrentUser();
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), 
				BookMutliCmdProvider.URI_GetDownloadFilterCategories, null, null,
				new String[]{user, packageId, format}, null);

		cursorLoader.setUpdateThrottle(5000);
		return cursorLoader;
	}

	public Loader<Cursor> getDownloadHistoryCategoriesLoader() {
		String user = SystemManager.getInstance().getCurrentUser();
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
				BookMutliCmdProvider.URI_GetDownloadHistoryCategories, null, null,
				new String[]{user}, null);

		cursorLoader.setUpdateThrottle(5000);
		return cursorLoader;
	}

	/**
	 * Half the default throttle, i.e. 500 ms.
	 */
	public Loader<Cursor> getCloudPackageFilterLoader(String format) {
		String user = SystemManager.getInstance().getCurrentUser();
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), 
				BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null, null,
				new String[]{user, format}, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE / 2);
		return cursorLoader;
	}
	
	public Loader<Cursor> getBoughtBookInfoLoader() {
		String user = SystemManager.getInstance().getCurrentUser();
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), 
				BookMutliCmdProvider.URI_GetBoughtBookInfo, null, null,
				new String[]{user}, null);
		cursorLoader.setUpdateThrottle(5000);
		return cursorLoader;
	}
	
	public Loader<Cursor> getDownloadPackageFilterLoader(String categoryId, String format) {
		String user = SystemManager.getInstance().getCurrentUser();
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), 
				BookMutliCmdProvider.URI_GetDownloadFilterPackage, null, null,
				new String[]{user, categoryId, format}, null);

		cursorLoader.setUpdateThrottle(FILTER_UPDATE_THROTTLE);
		return cursorLoader;
	}
	
	public Loader<Cursor> getSubPackageFilterLoader(String categoryId) {
		String user = SystemManager.getInstance().getCurrentUser();
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), 
				BookMutliCmdProvider.URI_GetSubPackage, null, null,
				new String[]{user, categoryId}, null);
		cursorLoader.setUpdateThrottle(FILTER_UPDATE_THROTTLE);
		return cursorLoader;
	}
	
	public Loader<Cursor> getCustomFilterCategoryLoader(String packageId, String format) {
		String user = SystemManager.getInstance().getCurrentUser();
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), 
				BookMutliCmdProvider.URI_GetCustomFilterCategories, null, null,
				new String[]{user, packageId, format}, null);

		cursorLoader.setUpdateThrottle(FILTER_UPDATE_THROTTLE);
		return cursorLoader;
	}
	
	public Loader<Cursor> getCustomPackageFilterLoader(String customCategoryId, String format) {
		String user = SystemManager.getInstance().getCurrentUser();
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), 
				BookMutliCmdProvider.URI_GetCustomFilterPackage, null, null,
				new String[]{user, customCategoryId, format}, null);

		cursorLoader.setUpdateThrottle(FILTER_UPDATE_THROTTLE);
		return cursorLoader;
	}
	
	
	
	/**
	 * A null activity or bundle does nothing. Otherwise it starts SeriesBookInfoActivityV5 with
	 * the bundle as extras and slides it in from the right with no exit animation.
	 */
	public void openBookInfo(Activity activity, Bundle bundle) {
		if (activity == null) return;
		if (bundle == null) return;
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(activity, SeriesBookInfoActivityV5.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_in_right, 0);
	}

	/**
	 * Stored with no user prefix, so the saved tip state is shared by all users.
	 */
	public void saveBookshelfTip(String kvp) {
		SharedPreferences spTips = HBApplication.getAppContext().getSharedPreferences(SP_TIPS, HBApplication.MODE_PRIVATE);
		spTips.edit().putString(KEY_BOOKSHELF_TIP, kvp).commit();
	}

	public String loadBookshelfTip() {
		SharedPreferences spTips = HBApplication.getAppContext().getSharedPreferences(SP_TIPS, HBApplication.MODE_PRIVATE);
		return spTips.getString(KEY_BOOKSHELF_TIP, VALUE_TIP_NONE);
	}

	public void saveShowSlideTip(boolean isShow) {
		SharedPreferences spTips = HBApplication.getAppContext().getSharedPreferences(SP_TIPS, HBApplication.MODE_PRIVATE);
		spTips.edit().putBoolean(KEY_SLIDE_TIP, isShow).commit();
	}

	/**
	 * Defaults to true, so the slide tip shows until saveShowSlideTip(false) is called. The add,
	 * memo and chapter flags follow the same rule.
	 */
	public boolean loadShowSlideTip() {
		SharedPreferences spTips = HBApplication.getAppContext().getSharedPreferences(SP_TIPS, HBApplication.MODE_PRIVATE);
		return spTips.getBoolean(KEY_SLIDE_TIP, true);
	}

	public void saveShowAddTip(boolean isShow) {
		SharedPreferences spTips = HBApplication.getAppContext().getSharedPreferences(SP_TIPS, HBApplication.MODE_PRIVATE);
		spTips.edit().putBoolean(KEY_ADD_TIP, isShow).commit();
	}

	public boolean loadShowAddTip() {
		SharedPreferences spTips = HBApplication.getAppContext().getSharedPreferences(SP_TIPS, HBApplication.MODE_PRIVATE);
		return spTips.getBoolean(KEY_ADD_TIP, true);
	}

	public void saveShowMemoTip(boolean isShow) {
		SharedPreferences spTips = HBApplication.getAppContext().getSharedPreferences(SP_TIPS, HBApplication.MODE_PRIVATE);
		spTips.edit().putBoolean(KEY_MEMO_TIP, isShow).commit();
	}

	public boolean loadShowMemoTip() {
		SharedPreferences spTips = HBApplication.getAppContext().getSharedPreferences(SP_TIPS, HBApplication.MODE_PRIVATE);
		return spTips.getBoolean(KEY_MEMO_TIP, true);
	}

	public boolean loadShowChapterTip() {
		SharedPreferences spTips = HBApplication.getAppContext().getSharedPreferences(SP_TIPS, HBApplication.MODE_PRIVATE);
		return spTips.getBoolean(KEY_CHAPTER_TIP, true);
	}

	public void saveShowChapterTip(boolean isShow) {
		SharedPreferences spTips = HBApplication.getAppContext().getSharedPreferences(SP_TIPS, HBApplication.MODE_PRIVATE);
		spTips.edit().putBoolean(KEY_CHAPTER_TIP, isShow).commit();
	}

	/**
	 * True only when the user is a trial user, rent history exists, and getIsUnRentPress returns
	 * false for that user.
	 */
	public boolean isShowRentTitle() {
		String userId = SystemManager.getInstance().getCurrentUser();
		boolean isTrialUser = PersonalLogic.getInstance().isTrialUser();
		boolean isPress = UserPreferencesManager.getInstance().getIsUnRentPress(userId);
		boolean isExisttRent = UserPreferencesManager.getInstance().getIsExistRentHistory(userId);

		return isTrialUser && isExisttRent && !isPress ? true : false;
	}

	/**
	 * Categories with categoryType "3", ordered by numeric priority, highest first, with ties
	 * broken by categoryId descending.
	 */
	public Loader<Cursor> getWebArticleCategoriesLoader() {
		CursorLoader cursorLoader;
		String where = "categoryType = ? ";
		String args[] = new String[1];
		args[0] = "3";
		String order = "CAST(priority AS INTEGER)  DESC, categoryId DESC ";
		cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_Categories,
				null, where, args, order);
		cursorLoader.setUpdateThrottle(FILTER_UPDATE_THROTTLE);
		return cursorLoader;
	}

    /**
     * Categories with categoryType "4", leaving out the "-1" row, in the same priority order.
     */
    public Loader<Cursor> getVIPArticleCategoriesLoader() {
        CursorLoader cursorLoader;
        String where = "categoryType = ? AND categoryId <> ?";
        String args[] = new String[2];
        args[0] = "4";
		args[1] = "-1";
        String order = "CAST(priority AS INTEGER)  DESC, categoryId DESC ";
        cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_Categories,
                null, where, args, order);
        cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
        return cursorLoader;
    }
	
	/**
	 * Counts the current user's collected articles in downloadState 7 that are unread. A NULL
	 * isRead also counts as unread.
	 */
	public CursorLoader getMonitorReadLaterListCount(Activity activity) {
    	String userId = SystemManager.getInstance().getCurrentUser();
    	String[] projection = { "COUNT(_id) AS count" };  
    	String where = "userId = ? AND downloadState = 7 AND ( isRead IS NULL OR isRead= 0 )";
    	String[] args = new String[] { userId };
    	
    	CursorLoader cursorLoader = new CursorLoader(activity,
				BookDBProvider.URI_CollectArticles, projection, where, args, null);
        cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
        return cursorLoader;
    }

	public boolean getTTSFunction() {
		UserPreferencesManager mngr = UserPreferencesManager.getInstance();
		return mngr.getTTSFunction();
	}

	public void setTTSFunction(boolean isOn) {
		UserPreferencesManager mngr = UserPreferencesManager.getInstance();
		mngr.setTTSFunction(isOn);
	}

	/**
	 * Same query shape as getLocalDownloadedContentLoader, but the sixth argument is the series id
	 * and no flag arguments are sent.
	 */
	public Loader<Cursor> getLocalDownloadedSeriesContentLoader(String categoryId, String packageId, String seriesId) {
		String user = SystemManager.getInstance().getCurrentUser();
		String format = PersonalLogic.getInstance().getLastLocalFormat();
		if (format.equals(PDF))
			format = "3";
		else if (format.equals(EPUB))
			format = "0";
		else
			format = "-1";

		String order = "0";
		if (!PersonalLogic.getInstance().getLastLocalOrder().endsWith(DOWNLOAD_TIME)) {
			order = "1";
		}
		String isUndownload = String.valueOf(PersonalLogic.getInstance().getLastLocalUnDownload());
		String isCategory = String.valueOf(PersonalLogic.getInstance().getLastLocalUnCategory());
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
				BookMutliCmdProvider.URI_GetLocalDownloadedSeriesContent, null, null,
				new String[]{user, categoryId, format, packageId, order, seriesId}, null);

		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;
	}

    /**
     * Reads categoryName and categoryId into tab items in cursor order. A null cursor gives an
     * empty list, and the cursor is closed after reading.
     */
    public List<BookShelfTabItem> getBlogCategories(){
        Cursor cursor = BookDBManager.getInst().getBlogCategories();
        List<BookShelfTabItem> blogCategoryList = new ArrayList<BookShelfTabItem>();
        if( cursor == null ) {
            return blogCategoryList;
        }
        if (cursor.moveToFirst()) {
            do {
                BookShelfTabItem blogCategory = new BookShelfTabItem();
                blogCategory.typeName = cursor.getString(cursor.getColumnIndexOrThrow("categoryName"));
                blogCategory.typeId = cursor.getString(cursor.getColumnIndexOrThrow("categoryId"));
                blogCategoryList.add(blogCategory);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return blogCategoryList;
    }

    /**
     * Same reading as getBlogCategories, over the VIP category cursor.
     */
    public List<BookShelfTabItem> getVIPCategoryList(){
        Cursor cursor = BookDBManager.getInst().getVIPCategory();
        List<BookShelfTabItem> blogCategoryList = new ArrayList<BookShelfTabItem>();
        if( cursor == null ) {
            return blogCategoryList;
        }
        if (cursor.moveToFirst()) {
            do {
                BookShelfTabItem blogCategory = new BookShelfTabItem();
                blogCategory.typeName = cursor.getString(cursor.getColumnIndexOrThrow("categoryName"));
                blogCategory.typeId = cursor.getString(cursor.getColumnIndexOrThrow("categoryId"));
                blogCategoryList.add(blogCategory);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return blogCategoryList;
    }

	public enum WebReturnCode {
		open,
		download,
		go,
		bookinfo,
		other,
		chapter,
		lbs,
		blog,
		omiaArticle,
		mission,
        award,
        goodbook,
        recommendpurchase,
        audiobook,
        recent,
        specialEvent,
        openbooklist,
        playNewReleases,
        resumeLastRecord,
        commuteListening,
        bedtimeReading
	}

	/**
	 * Picks the tab title and subtitle arrays from the first matching state: not logged in,
	 * experience account, trial user, no default package, or else the full list. Each tab's id is
	 * its array index as a string, e.g. "0", "1".
	 */
	public List<BookShelfTabItem> getBookShelfCategoryList() {
        List<BookShelfTabItem> bookCategoryList = new ArrayList<BookShelfTabItem>();
        String[] categoryListHead;
        String[] categoryListSubhead;

        if (!PersonalLogic.getInstance().isLogin()) {
            categoryListHead = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_categories_no_sign);
            categoryListSubhead = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_categories_no_sign_subtitle);

		}  else if (PersonalLogic.getInstance().isExperience()) {
			categoryListHead = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_lbs);
			categoryListSubhead = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_lbs_subtitle);
		} else if(PersonalLogic.getInstance().isTrialUser()) {
            categoryListHead = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_categories_trial);
            categoryListSubhead = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_categories_trial_subtitle);
        } else if (!PersonalLogic.getInstance().hasDefaultPKG()) {
			categoryListHead = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_fiction);
			categoryListSubhead = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_fiction_subtitle);
		} else {
            categoryListHead = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_categories);
            categoryListSubhead = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_categories_subtitle);
        }

        // The loop runs over the title array, so the subtitle array must be at least as long, or
        // indexing it throws.
        for (int i=0, length=categoryListHead.length; i<length; i++) {
            BookShelfTabItem bookCategory = new BookShelfTabItem();
            bookCategory.typeId = String.valueOf(i);
            bookCategory.typeName = categoryListHead[i];
			bookCategory.typeSubName = categoryListSubhead[i];
            bookCategoryList.add(bookCategory);
        }

        return bookCategoryList;
    }

    /**
     * Compares the format with one fixed code, ignoring case. format must be non-null.
     */
    public static boolean isLimitedDownload(String format) {
        return format.equalsIgnoreCase("180000");
    }

	public static boolean isPlatinumOnly(String packageId) {
		return packageId.equalsIgnoreCase("Z00001");
	}

	/**
	 * Null-safe, because the constant is the receiver. A null packageId gives false.
	 */
	public static boolean isFictionPkg(String packageId) {
		return "PKG_10058".equalsIgnoreCase(packageId);
	}

	public static boolean isFictionBook(String bookId) {
		return BookDBManager.getInst().checkFictionBookExist(bookId);
	}

	/**
	 * True for package id "-1". packageId must be non-null.
	 */
	public static boolean isTrialPkg(String packageId) {
		return packageId.equals("-1");
	}

	public static boolean isBuyPkg(String packageId) {
		return packageId.equals("0");
	}

	/**
	 * Stores the enum constant name under user + suffix. The matching getter parses it back with
	 * valueOf.
	 */
	public void saveLastBookShelfDownloadSortType(BOOKSHELF_DOWNLOAD_SORT_TYPE type) {
		String user = SystemManager.getInstance().getCurrentUser();

		SharedPreferences settings = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.BOOKSHELF_SORT_FILTER_SETTING, HBApplication.MODE_PRIVATE);

		settings.edit().putString(user + BOOKSHELF_DOWNLOAD_KEY_SORT, type.toString()).commit();
	}

	/**
	 * Defaults to DOWNLOAD_TIME when unset. A stored string that is not a constant name makes
	 * valueOf throw IllegalArgumentException.
	 */
	public BOOKSHELF_DOWNLOAD_SORT_TYPE getLastBookShelfDownloadSortType() {
		String user = SystemManager.getInstance().getCurrentUser();

		SharedPreferences settings = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.BOOKSHELF_SORT_FILTER_SETTING, HBApplication.MODE_PRIVATE);

		return BOOKSHELF_DOWNLOAD_SORT_TYPE.valueOf(settings.getString(user + BOOKSHELF_DOWNLOAD_KEY_SORT, BOOKSHELF_DOWNLOAD_SORT_TYPE.DOWNLOAD_TIME.toString()));
	}

	public void saveLastBookShelfSubscribeSortType(BOOKSHELF_SUBSCRIBE_SORT_TYPE type) {
		String user = SystemManager.getInstance().getCurrentUser();
		SharedPreferences settings = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.BOOKSHELF_SORT_FILTER_SETTING, HBApplication.MODE_PRIVATE);
		settings.edit().putString(user + BOOKSHELF_SUBSCRIBE_KEY_SORT, type.toString()).commit();
	}

	/**
	 * Defaults to ONLINE_TIME when nothing has been saved for this user.
	 */
	public BOOKSHELF_SUBSCRIBE_SORT_TYPE getLastBookShelfSubscribeSortType() {
		String user = SystemManager.getInstance().getCurrentUser();
		SharedPreferences settings = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.BOOKSHELF_SORT_FILTER_SETTING, HBApplication.MODE_PRIVATE);
		return BOOKSHELF_SUBSCRIBE_SORT_TYPE.valueOf(settings.getString(user + BOOKSHELF_SUBSCRIBE_KEY_SORT, BOOKSHELF_SUBSCRIBE_SORT_TYPE.ONLINE_TIME.toString()));
	}

	public void saveLastBookShelfHistorySortType(BOOKSHELF_HISTORY_SORT_TYPE type) {
		String user = SystemManager.getInstance().getCurrentUser();

		SharedPreferences settings = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.BOOKSHELF_SORT_FILTER_SETTING, HBApplication.MODE_PRIVATE);

		settings.edit().putString(user + BOOKSHELF_HISTORY_KEY_SORT, type.toString()).commit();
	}

	public BOOKSHELF_HISTORY_SORT_TYPE getLastBookShelfHistorySortType() {
		String user = SystemManager.getInstance().getCurrentUser();

		SharedPreferences settings = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.BOOKSHELF_SORT_FILTER_SETTING, HBApplication.MODE_PRIVATE);

		return BOOKSHELF_HISTORY_SORT_TYPE.valueOf(settings.getString(user + BOOKSHELF_HISTORY_KEY_SORT, BOOKSHELF_HISTORY_SORT_TYPE.DATA_ORDER.toString()));
	}

	/**
	 * Maps the saved download sort to its provider code: DOWNLOAD_TIME gives "0", READ_TIME "1"
	 * and BOOK_NAME "2".
	 */
	public String getDownloadSortOrder() {
		String order = "";
		switch (BookShelfLogic.getInstance().getLastBookShelfDownloadSortType()) {
			case DOWNLOAD_TIME: order = BookShelfLogic.DOWNLOAD_ORDER_DOWNLOAD; break;
			case READ_TIME		: order = BookShelfLogic.DOWNLOAD_ORDER_READTIME; break;
			case BOOK_NAME		: order = BookShelfLogic.DOWNLOAD_ORDER_BOOKNAME; break;
		}

		return order;
	}

	/**
	 * DATA_ORDER gives "0" and BOOK_NAME gives "1".
	 */
	public String getHistorySortOrder() {
		String order = "";
		switch (BookShelfLogic.getInstance().getLastBookShelfHistorySortType()) {
			case DATA_ORDER: order = BookShelfLogic.HISTORY_ORDER_DATA; break;
			case BOOK_NAME		: order = BookShelfLogic.HISTORY_ORDER_BOOKNAME; break;
		}

		return order;
	}

	public void saveLastBookShelfFilterType(BOOKSHELF_FILTER_TYPE type) {
		String user = SystemManager.getInstance().getCurrentUser();

		SharedPreferences settings = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.BOOKSHELF_SORT_FILTER_SETTING, HBApplication.MODE_PRIVATE);

		settings.edit().putString(user + BOOKSHELF_KEY_FILTER, type.toString()).commit();
	}

	public BOOKSHELF_FILTER_TYPE getLastBookShelfFilterType() {
		String user = SystemManager.getInstance().getCurrentUser();

		SharedPreferences settings = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.BOOKSHELF_SORT_FILTER_SETTING, HBApplication.MODE_PRIVATE);

		// Defaults to ALL when unset, with the same valueOf rule as the sort getters.
		return BOOKSHELF_FILTER_TYPE.valueOf(settings.getString(user + BOOKSHELF_KEY_FILTER, BOOKSHELF_FILTER_TYPE.ALL.toString()));
	}

	/**
	 * Five-second throttle (UPDATE_THROTTLE * 5), the same as the mission loaders below.
	 */
	public Loader<Cursor> getPkgCagegoryLoader(String packageId) {
		CursorLoader cursorLoader;
		String user = SystemManager.getInstance().getCurrentUser();
		cursorLoader = new CursorLoader(HBApplication.getAppContext(),
				BookMutliCmdProvider.URI_GetPkgCategory, null, null,
				new String[]{user, packageId}, null);

		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE * 5);
		return cursorLoader;
	}

	/**
	 * 取得任務活動 Loader
     */
	public Loader<Cursor> getMissionActivityLoader() {
		// The current user's mission activities, highest priority first.
		CursorLoader cursorLoader;
		String where = "userId = ? ";
		String args[] = new String[1];
		args[0] = SystemManager.getInstance().getCurrentUser();
		String order = "priority DESC ";
		cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_MissionActivity,
				null, where, args, order);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE * 5);
		return cursorLoader;
	}

	/**
	 * 取得獎品兌換 Loader
     */
	public Loader<Cursor> getMissionAwardsLoader() {
		// Ordered by expiration read as an integer, latest first.
		CursorLoader cursorLoader;
		String where = "userId = ? ";
		String args[] = new String[1];
		args[0] = SystemManager.getInstance().getCurrentUser();

		String order = "CAST(expiration AS INTEGER) DESC ";
		cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_MissionAwards,
				null, where, args, order);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE * 5);
		return cursorLoader;
	}

	/**
	 * 取得集點活動 Loader
     */
	public Loader<Cursor> getMissionExchangeLoader() {
		CursorLoader cursorLoader;
		String where = "userId = ? ";
		String args[] = new String[1];
		args[0] = SystemManager.getInstance().getCurrentUser();

		cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_MissionExchange,
				null, where, args, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE * 5);
		return cursorLoader;
	}

	/**
	 * 取得集點紀錄 Loader
     */
	public Loader<Cursor> getMissionExchangeRecordLoader(String recordType) {
		// Filtered by the current user and record type, ordered by dataId ascending.
		CursorLoader cursorLoader;
		String where = "userId = ? AND recordType = ? ";
		String args[] = new String[2];
		args[0] = SystemManager.getInstance().getCurrentUser();
		args[1]	= recordType;

		String order = "dataId ASC";
		cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_MissionExchangeRecord,
				null, where, args, order);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE * 5);
		return cursorLoader;
	}

	/**
	 * 取得任務未讀數量 Loader
     */
	public Loader<Cursor> getMissionUnreadCountLoader() {
		// No selection string is set. The user id goes only into the selection args, for the
		// provider to apply.
		CursorLoader cursorLoader;
		String args[] = new String[1];
		args[0] = SystemManager.getInstance().getCurrentUser();
		cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_MissionUnReadCount,
				null, null, args, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE * 5);
		return cursorLoader;
	}

	/**
	 * 任務活動內容 Loader
     */
	public Loader<Cursor> getMissionActivityContentLoader(String userId, String dataId) {
		// Selects rows for one user and one dataId. The next several loaders use the same filter
		// on different URIs.
		CursorLoader cursorLoader;
		String where = "userId = ? AND dataId = ?";
		String args[] = new String[2];
		args[0] = userId;
		args[1] = dataId;

		cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_MissionActivityContent,
				null, where, args, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE * 5);
		return cursorLoader;
	}

	/**
	 * 取得每日報到資料 Loader
     */
	public Loader<Cursor> getMissionActivitySignInLoader(String userId, String dataId) {
		CursorLoader cursorLoader;
		String where = "userId = ? AND dataId = ?";
		String args[] = new String[2];
		args[0] = userId;
		args[1] = dataId;

		cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_MissionSignIn,
				null, where, args, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE * 5);
		return cursorLoader;
	}

	/**
	 * 電子書下載資料 Loader
     */
	public Loader<Cursor> getMissionActivityDownloadListLoader(String userId, String dataId) {
		CursorLoader cursorLoader;
		String where = "userId = ? AND dataId = ?";
		String args[] = new String[2];
		args[0] = userId;
		args[1] = dataId;

		cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_MissionActivityDownloadList,
				null, where, args, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE * 5);
		return cursorLoader;
	}

	/**
	 * 搜尋字詞資料 Loader
     */
	public Loader<Cursor> getMissionActivitySearchListLoader(String userId, String dataId) {
		CursorLoader cursorLoader;
		String where = "userId = ? AND dataId = ?";
		String args[] = new String[2];
		args[0] = userId;
		args[1] = dataId;

		cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_MissionActivitySearchList,
				null, where, args, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE * 5);
		return cursorLoader;
	}

	/**
	 * 電子書下載回答資料 Loader
     */
	public Loader<Cursor> getMissionActivityAnswerDownloadLoader(String userId, String dataId) {
		CursorLoader cursorLoader;
		String where = "userId = ? AND dataId = ?";
		String args[] = new String[2];
		args[0] = userId;
		args[1] = dataId;

		cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_MissionActivityAnswerDownloadList,
				null, where, args, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE * 5);
		return cursorLoader;
	}

	/**
	 * 獎品兌換資訊 Loader
     */
	public Loader<Cursor> getMissionAwardResourecsLoader(String userId, String dataId) {
		CursorLoader cursorLoader;
		String where = "userId = ? AND dataId = ?";
		String args[] = new String[2];
		args[0] = userId;
		args[1] = dataId;

		cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_MissionAwardsResources,
				null, where, args, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE * 5);
		return cursorLoader;
	}

	/**
	 * 獎品兌換內容 Loader
     */
	public Loader<Cursor> getMissionAwardContentLoader(String userId, String dataId) {
		// Uses the same awards URI as getMissionAwardsLoader, narrowed to one dataId.
		CursorLoader cursorLoader;
		String where = "userId = ? AND dataId = ?";
		String args[] = new String[2];
		args[0] = userId;
		args[1] = dataId;

		cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_MissionAwards,
				null, where, args, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE * 5);
		return cursorLoader;
	}

	public Loader<Cursor> getBlogCategoryDataLoader(String userId, String categoryId) {
		// Rows for one user and blog category, ordered by listorder ascending.
		CursorLoader cursorLoader;
		String where = "userId = ? AND categoryId = ?";
		String args[] = new String[2];
		args[0] = userId;
		args[1] = categoryId;

		String order = "listorder ASC";
		cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_BlogCategoryData,
				null, where, args, order);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE * 5);
		return cursorLoader;
	}

	/**
	 * 刪除該使用者之所有已下載書籍
	 */
	public void deleteUserAllDownloadedBook () {
        // Collects the book ids of every downloaded and every imported book for the current user,
        // across all categories, formats and packages, and passes them to BookLogic.moveBookList.
        // Nothing is moved when both queries are empty.
        ArrayList<String> bookIds = new ArrayList<String>();
		String user = SystemManager.getInstance().getCurrentUser();
        // Both queries send the same seven arguments: "-1" for category, format and package, order
        // "0", and two "false" flags.
        Cursor cursor = HBApplication.getAppContext().getContentResolver().
                query(BookMutliCmdProvider.URI_GetLocalDownloadedContent, null, null,
                        new String[]{user, "-1", "-1", "-1","0","false", "false"}, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
	                bookIds.add(cursor.getString(cursor.getColumnIndexOrThrow("bookId")));
				} while(cursor.moveToNext());
			}
			cursor.close();
		}

        cursor = HBApplication.getAppContext().getContentResolver().
                query(BookMutliCmdProvider.URI_GetLocalImportContent, null, null,
                        new String[]{user, "-1", "-1", "-1","0","false", "false"}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    bookIds.add(cursor.getString(cursor.getColumnIndexOrThrow("bookId")));
                } while(cursor.moveToNext());
            }
            cursor.close();
        }

        if (!bookIds.isEmpty())
            BookLogic.getInstance().moveBookList(bookIds,null);
	}

    /**
     * 判斷是否已開啟定位服務並取得定位權限；已授權時開始取得目前位置。
     * @return true 表示已授權並開始定位，false 表示定位服務未開啟或需要請求權限
     */
    public boolean performLBSLogin(Activity activity, String arModel,
                                   ActivityResultLauncher<String[]> launcher) {

        // With location services off, opens the system location settings and returns false.
        if(!LocationUtil.getInstance().isLocationEnabled(activity)){
            Toast.makeText(activity, "請先開啟手機定位服務", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivity(intent);
            return false;
        }

        // A null or empty arModel selects the button request code, and any other value selects the
        // QR code one. The chosen code is passed to fetchCurrentLocation.
        int reqCode = (arModel == null || arModel.isEmpty()) ?
                LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_LBSBUTTON : LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_LBSQRCODE;

        // With permission granted, the location fetch starts and the method returns true. Without
        // it, the launcher asks for coarse and fine location and the method returns false. A null
        // launcher requests nothing.
        if (LocationUtil.getInstance().checkLocationPermissions(activity)) {
            LocationUtil.getInstance().fetchCurrentLocation(activity, arModel, reqCode);
            return true;
        } else {
            Log.d("BookShelfLogic", "權限未核准，由呼叫端專屬的 ActivityResultLauncher 請求權限彈窗");
            if (launcher != null) {
                launcher.launch(new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                });
            }
            return false;
        }
    }

    /**
     * Same steps as performLBSLogin, with an empty arModel and the Edu request code.
     */
    public boolean performEduLogin(Activity activity,
                                   ActivityResultLauncher<String[]> launcher) {

        if(!LocationUtil.getInstance().isLocationEnabled(activity)){
            Toast.makeText(activity, "請先開啟手機定位服務", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivity(intent);
            return false;
        }

        if (LocationUtil.getInstance().checkLocationPermissions(activity)) {
            LocationUtil.getInstance().fetchCurrentLocation(activity, "", LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_EDUBUTTON);
            return true;
        } else {
            Log.d("BookShelfLogic", "Edu 權限未核准，由呼叫端專屬的 ActivityResultLauncher 請求權限彈窗");
            if (launcher != null) {
                launcher.launch(new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                });
            }
            return false;
        }
    }

    /**
     * 判斷是否有定位權限 (for 423世界閱讀日)
     *
     * @param activity 當前 Activity
     * @param launcher 用於請求權限彈窗
     * @return true 表示已授權並發起定位，false 表示需要請求權限或定位服務未開啟
     */
    public boolean checkGPSForWorldBookDay(Activity activity,
                                   ActivityResultLauncher<String[]> launcher) {
        if(!LocationUtil.getInstance().isLocationEnabled(activity)){
            Toast.makeText(activity, "請先開啟手機定位服務", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivity(intent);
            return false;
        }

        if (LocationUtil.getInstance().checkLocationPermissions(activity)) {
            LocationUtil.getInstance().fetchCurrentLocation(activity, "", LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_WORLD_BOOK_DAY);
            return true;
        } else {
            Log.d("BookShelfLogic", "423世界閱讀日權限未核准，由呼叫端專屬的 ActivityResultLauncher 請求權限彈窗");
            if (launcher != null) {
                launcher.launch(new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                });
            }
            return false;
        }
    }

    /**
     * 已取得定位時啟動 WebLoginActivity 進行 LBS 登入。
     *
     * @param activity 當前的 Activity
     * @param arModel  透過 QRCode 傳入的值，若無則傳入空字串
     */
    public void doLBSLogin(Activity activity, String arModel) {
        // Starts the web login only once a location is available. NEW_TASK with CLEAR_TOP clears
        // any activities above an existing WebLoginActivity instead of stacking another copy.
        if (LocationUtil.getInstance().showLocation() != null) {
            Intent intent = new Intent();
            intent.putExtra("lbslogin", true);
            intent.putExtra("lbsqrcode", arModel);
            intent.setClass(activity, WebLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity,
                    "\u8acb\u524d\u5f80\u7cfb\u7d71\u8a2d\u5b9a\u9801\u9762\uff0c\u958b\u555f\u5b9a\u4f4d\u670d\u52d9\u3002", Toast.LENGTH_LONG).show();
        }
    }

    public void doEduLogin(Activity activity) {
        if (LocationUtil.getInstance().showLocation() != null) {
            // Any current session is logged out before the Edu web login starts.
            if (PersonalLogic.getInstance().isLogin()) {
                PersonalLogic.getInstance().logout();
            }

            Intent intent = new Intent();
            intent.setClass(activity, WebLoginActivity.class);
            intent.putExtra("lbslogin", true);
            intent.putExtra("edulogin", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity,
                    "請前往系統設定頁面，開啟定位服務。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Needs no location check. Passes the one-time code, username and redirect URI as extras, with
     * the lbs and tpu flags true and edu false.
     */
    public void doTpuLogin(Activity activity, String otp, String username, String redirect_uri) {
        Intent intent = new Intent();
        intent.setClass(activity, WebLoginActivity.class);
        intent.putExtra("lbslogin", true);
        intent.putExtra("edulogin", false);
        intent.putExtra("tpulogin", true);
        intent.putExtra("tpuOtp", otp);
        intent.putExtra("tpuUsername", username);
        intent.putExtra("redirectUri", redirect_uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

	/**
	 * No update throttle is set, so the loader reloads on every change notification. Categories
	 * are ordered by ascending priority.
	 */
	public Loader<Cursor> getAudioCategoryLoader(String userId, String packageId) {
		String where = "userId = ? AND packageId = ? ";
		String args[] = new String[2];
		args[0] = userId;
		args[1] = packageId;

		String order = "priority ASC ";

		return new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_AudioCategories,
				null, where, args, order);
	}

	/**
	 * Same cursor-to-tab-item reading as getBlogCategories, over the audio categories of one
	 * package for the current user.
	 */
	public List<BookShelfTabItem> getAudioBookCategories(String packageId) {
		Cursor cursor = BookDBManager.getInst().getAudioCategoriesCursor(SystemManager.getInstance().getCurrentUser(), packageId);
		List<BookShelfTabItem> blogCategoryList = new ArrayList<BookShelfTabItem>();
		if( cursor == null ) {
			return blogCategoryList;
		}
		if (cursor.moveToFirst()) {
			do {
				BookShelfTabItem blogCategory = new BookShelfTabItem();
				blogCategory.typeName = cursor.getString(cursor.getColumnIndexOrThrow("categoryName"));
				blogCategory.typeId = cursor.getString(cursor.getColumnIndexOrThrow("categoryId"));
				blogCategoryList.add(blogCategory);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return blogCategoryList;
	}

	/**
	 * Keeps books whose online_date is before, and offline_date after, the current time in
	 * seconds; both bounds use the same nowTime.
	 */
	public Loader<Cursor> getAudioBookListLoader(String userId, String packageId, String categoryId) {
		String where = "userId = ? AND packageId = ? AND categoryId = ? AND ";
		String nowTime = String.valueOf(System.currentTimeMillis() / 1000);
		where += "online_date < ? AND offline_date > ? ";
		String args[] = new String[5];
		args[0] = userId;
		args[1] = packageId;
		args[2] = categoryId;
		args[3] = nowTime;
		args[4] = nowTime;

		String order;
		// The history category sorts by online_date only. Other categories add product_id
		// descending as a tie-break.
		if (categoryId.equalsIgnoreCase(BookDBManager.CATEGORY_AUDIOBOOK_HISTORY)) {
			order = "online_date DESC ";
		} else {
			order = "online_date DESC, product_id DESC ";
		}

		return new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_AudioBookList,
				null, where, args, order);
	}

	/**
	 * Same time window, across every category of the package, newest online_date first.
	 */
	public Loader<Cursor> getAudioBookListLoader(String userId, String packageId) {
		String where = "userId = ? AND packageId = ? AND ";
		String nowTime = String.valueOf(System.currentTimeMillis() / 1000);
		where += "online_date < ? AND offline_date > ? ";
		String args[] = new String[4];
		args[0] = userId;
		args[1] = packageId;
		args[2] = nowTime;
		args[3] = nowTime;

		String order = "online_date DESC ";

		return new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_AudioBookList,
				null, where, args, order);
	}

	/**
	 * Fetches the cover columns for the book ids stored in preferences as a comma-separated list.
	 * The split ids fill the ten placeholders in order, and rows come back ordered by bookId.
	 */
	public Loader<Cursor> getArBookListLoader() {

		String[] projection = {
				"bookId",
				"bookName",
				"bookCoverURL",
				"bookCoverLargeURL",
				"bookCoverHugeURL",
				"bookCoverGiantURL"
		};

		String where = "bookId IN (?,?,?,?,?,?,?,?,?,?)";
		String[] args = UserPreferencesManager.getInstance().getPrefArBookList().split(",");

		String order = "bookId";

		return new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_BookDetail,
				projection, where, args, order);
	}

	/**
	 * Same as getArBookListLoader, using the LBS list from preferences.
	 */
	public Loader<Cursor> getLbsArBookListLoader() {

		String[] projection = {
				"bookId",
				"bookName",
				"bookCoverURL",
				"bookCoverLargeURL",
				"bookCoverHugeURL",
				"bookCoverGiantURL"
		};

		String where = "bookId IN (?,?,?,?,?,?,?,?,?,?)";
		String[] args = UserPreferencesManager.getInstance().getPrefLbsArBookList().split(",");

		String order = "bookId";

		return new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_BookDetail,
				projection, where, args, order);
	}

	/**
	 * True when the cursor has at least one row. A null cursor gives false, and the cursor is
	 * closed either way.
	 */
	public boolean checkAudioBookListHasBooksByCategory(String userId, String packageId, String categoryId) {
		Cursor cursor = BookDBManager.getInst().getAudioBookListCursor(userId, packageId, categoryId);
		boolean result = false;
		if( cursor != null ) {
			result = cursor.getCount() > 0;
			cursor.close();
		}
		return result;
	}

	/**
	 * Check is audio book exist.
	 * @return Whether books data exist or not
     */
	public boolean isAudioBookExisted(String userId, String packageId, String categoryId, String bookId) {
		// True when a basic info record is found for that user, package, category and book.
		return BookDBManager.getInst().getAudioBookBasicInfoData(userId, packageId, categoryId, bookId) != null;
	}

	/**
	 * 取得知識學習(OMIA)活動文章 Loader
	 */
	public Loader<Cursor> getOMIAEventArticleByLoader(String userId, String blogType, boolean isEURL) {
		// Rows for one user and blog type, in ascending priority, with no throttle set.
		CursorLoader cursorLoader;
		String where = "userId = ? AND blog_type = ? ";
		String args[] = new String[2];
		args[0] = userId;
		args[1] = blogType;

		String order = "priority ASC ";
		cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_OMIAEventArticle,
				null, where, args, order);
		return cursorLoader;
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getOMIAEventArticleByCursor(String userId, String blogType) {
		return BookDBManager.getInst().getOMIAEventArticleByCursor(userId, blogType);
	}

	/**
	 * 取得知識學習(OMIA)活動文章網址
	 */
	public String getOMIAEventArticleURL(String userId, String blogType, String missionId) {
		return BookDBManager.getInst().getOMIAEventArticleURL(userId, blogType, missionId);
	}

	/**
	 * 取得知識學習(OMIA)任務對應之活動文章網址
     */
	public Cursor getOMIAEventArticleURLForMission(String userId, String type) {
		return BookDBManager.getInst().getOMIAEventArticleURLForMission(userId, type);
	}

	/**
	 * 判斷有無有聲書分類項目
     */
	public boolean checkAudioCategoryExist(String userId, String packageId, String categoryId) {
		return BookDBManager.getInst().checkAudioCategoryExist(userId, packageId, categoryId);
	}
	/**
	 * 取得最新上架己讀書籍 Loader
	 */
	public CursorLoader getNewReleaseBookLoader(String userId, String packageId, String subCategoryId) {
		// Arguments go in the order user, package, sub-category, read by position by the provider.
		Log.v(TAG, "getNewReleaseBookLoader userId:" + userId + " packageId:" + packageId + " type:" + subCategoryId);
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
				BookMutliCmdProvider.URI_NewRelease, null, null, new String[]{userId, packageId, subCategoryId}, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;
	}
	
	/**
	 * 取得熱門排行己讀書籍 Loader
	 */
	public CursorLoader getPopularLoader(String userId, String packageId, String subCategoryId) {
		Log.v(TAG, "getPopularLoader userId:" + userId + " packageId:" + packageId + " type:" + subCategoryId);
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
				BookMutliCmdProvider.URI_GetPopular, null, null, new String[]{userId, packageId, subCategoryId}, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;
	}
	/**
	 * 取得版本模組
	 * @param package_id        版本代碼
	 */
	public Loader<Cursor> getOMIAModuleLoader(String package_id) {
		// The selection is null. The package id goes only into the selection args, for the
		// provider to use.
		String selection = null;
		String args[] = new String[1];
		args[0] = package_id;

		return new CursorLoader(HBApplication.getAppContext(), 
				BookMutliCmdProvider.URI_OMIAModule, null, selection, args, null);
	}

	/**
	 * 最多閱讀己讀書籍 Loader
	 */
	public CursorLoader getReadUsualBookLoader(String userId, String packageId, String subCategoryId) {
		Log.v(TAG, "getReadUsualBookLoader userId:" + userId + " packageId:" + packageId + " type:" + subCategoryId);
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
				BookMutliCmdProvider.URI_ReadUsual, null, null, new String[]{userId, packageId, subCategoryId}, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;
	}
	
	/**
	 * 取得版本熱門組別
	 */
	public CursorLoader getCommonModuleListLoader(String userId, String packageId) {
		// The package's common modules for the user, highest priority first.
		Log.v(TAG, "getCommonModuleListLoader userId:" + userId + " packageId:" + packageId);
		
		String where = "userId = ? AND packageId = ? ";
		String args[] = new String[2];
		args[0] = userId;
		args[1] = packageId;

		String order = "priority DESC ";
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), 
				BookDBProvider.URI_CommonModule, null, where, args, order);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;
	}
	
	/**
	 * 取得版本熱門書籍 Loader
	 */
	public CursorLoader getCommonModuleLoader(String userId, String packageId,String category_id, String type, String limit ) {
		// limit is passed as text in the fifth position, after user, package, category id and
		// type.
		Log.v(TAG, "getCommonModuleLoader userId:" + userId + " packageId:" + packageId + " cat_id:" + category_id + " type:" + type + " limit:" + limit);
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(),
				BookMutliCmdProvider.URI_CommonModule, null, null, new String[]{userId, packageId, category_id, type, limit}, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;
	}
}
