/*
 * Builds and shows the dropdown list of packages the user can pick. setPkgList turns a package
 * cursor into a list, adding entries with id "-1" (default) and "0" (purchased) when the user
 * qualifies and keeping only non-public packages with books. It also returns coupon and new-rent
 * indicators. refreshListView pushes the list and the current id into the adapter on the main
 * thread. A tap on another package updates mCurrentPkgId, refreshes the list and notifies the
 * PkgListListener. setCurrentPkgId must run before the view is created and before setPkgList,
 * because both dereference mCurrentPkgId.
 */
package com.cyvoria.eReader.fragment.dropdownmenu;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.PkgListAdapterV5;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.server.data.ServerPackage;

import java.util.ArrayList;

/**
 * 顯示可選擇的套件
 */
public class PkgListFragmentV5 extends BaseFragment {

	private static final String TAG = PkgListFragmentV5.class.getSimpleName();

	private PkgListAdapterV5 mAdapter;
	private ListView pkgListView;
	private LinearLayout pkgListLayout;
	/**
	 * "-2" marks an unassigned package and is replaced in setPkgList; the click handler and
	 * setPkgList call equals on it without a null check.
	 */
	private String mCurrentPkgId;
	private PkgListListener mListener;
	
	/**
	 * Replaced as a whole by setPkgList; getPkgName, findItemPosition, performItemClick and
	 * refreshListView read it.
	 */
	private ArrayList<ServerPackage> mPkgList = new ArrayList<ServerPackage>();

	/**
	 * Main-looper handler, so refreshListView touches the views on the UI thread whichever thread
	 * calls it.
	 */
	private Handler mHandler;

	public interface PkgListListener{
		public void onSelectedPkg(String pkgId, String pkgName);
	}

	public static PkgListFragmentV5 newInstance(PkgListListener listener) {
		PkgListFragmentV5 fragment = new PkgListFragmentV5();
		fragment.setListener(listener);
		return fragment;
	}
	
	
	public void setListener(PkgListListener listener) {
		this.mListener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_pkg_list_v5, container, false);

		// Consumes every touch so taps on empty parts of the dropdown do not reach the views
		// beneath it.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});

		pkgListLayout = (LinearLayout)view.findViewById(R.id.ll_pkg_list_layout);
		pkgListView = (ListView) view.findViewById(R.id.pkg_list_view);

		// Created with only the current id; package rows reach it later through refreshListView.
		mAdapter = new PkgListAdapterV5(getActivity(),mCurrentPkgId);
		pkgListView.setAdapter(mAdapter);
		pkgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ServerPackage pkg = (ServerPackage) mAdapter.getItem(position);
				// A tap on the package that is already selected is ignored, with no refresh and no
				// callback.
				if (pkg != null && !mCurrentPkgId.equals(pkg.getPkgid())) {
					mCurrentPkgId = pkg.getPkgid();

					String displayName = (pkg.getMain_title() != null ? pkg.getMain_title() : pkg.getPkg_name());
					// 在callback中有記錄,不需要在這邊記錄
					refreshListView();
					NotifyChangeSelectedPkg(mCurrentPkgId, displayName);
				}
			}
		});

		mHandler = new Handler(Looper.getMainLooper());

		return view;
	}
	
	public void NotifyChangeSelectedPkg(String pkgId, String pkgName){
		if(mListener != null){
			// GA
			String pkgGA = pkgId;
			// For logging, the ids "-1" and "0" are replaced by their localized titles, and real
			// package ids are logged as they are; nothing is logged or called when no listener is
			// set.
			if("-1".equals(pkgId)){
				pkgGA = HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_rent);
			}else if("0".equals(pkgId)){
				pkgGA = HBApplication.getAppContext().getString(R.string.pkg_main_title_buy_book);
			}
			BookLogManager.getInstance().saveLogShelfBtn( "書單", pkgGA );

			mListener.onSelectedPkg(pkgId, pkgName);
		}
	}


	/**
	 * Returns the main title, or the package name if there is none, for mCurrentPkgId. If the id
	 * is null or not found it falls back to the first entry, and an empty list gives null; with
	 * entries "-1" and "0" and current id "9", the "-1" entry's title is returned.
	 */
	public String getPkgName() {
		String result = null;
		// 找出目前ID所對應的PackageID
		if (mPkgList.size() > 0) {
			if (mCurrentPkgId != null && mPkgList != null) {
				for (int i=0; i<mPkgList.size(); i++) {

					String pkdId = mPkgList.get(i).getPkgid();

					if (mCurrentPkgId.equals(pkdId)) {

						String mainTitle = mPkgList.get(i).getMain_title();
						ServerPackage serverPackage = mPkgList.get(i);
						result = (mainTitle != null ? serverPackage.getMain_title() : serverPackage.getPkg_name());
						break;
					}
				}
			}
			if (result == null) {
				String mainTitle = mPkgList.get(0).getMain_title();
				ServerPackage serverPackage = mPkgList.get(0);
				result = (mainTitle != null ? serverPackage.getMain_title() : serverPackage.getPkg_name());
			}
		}
		return result;
	}
	
	public String getPkgId(){
		return mCurrentPkgId;
	}
	
	/**
	 * 根據當天可取得的套件id列表，顯示對應的套件名稱列表
	 * @param cursor
	 * @return 資訊
	 */
	public InfoFromPkgList setPkgList(Cursor cursor) {

		// Trial users get the un-rent titles on the default entry and the guest subtitle on the
		// default package row.
		boolean isTrialUser = PersonalLogic.getInstance().isTrialUser();
		boolean hasDefaultPkgName = PersonalLogic.getInstance().hasDefaultPKG();
		ArrayList<ServerPackage> pkgDialogList = new ArrayList<ServerPackage>();

		int newRentCount = 0;

		if(hasDefaultPkgName){

			String mainTitle, subTitle;
			if(isTrialUser){
				mainTitle = HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_un_rent);
				subTitle = HBApplication.getAppContext().getString(R.string.pkg_sub_title_recommend_book_un_rent);
			}else{
				mainTitle = HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_rent);
				subTitle = HBApplication.getAppContext().getString(R.string.pkg_sub_title_recommend_book_rent);
			}

			ServerPackage defaultSP = new ServerPackage();
			defaultSP.setPkgid("-1");
			defaultSP.setPkg_name(mainTitle);
			defaultSP.setMain_title(mainTitle);
			defaultSP.setSub_title(subTitle);
			defaultSP.setNewPackage(false);

			pkgDialogList.add(defaultSP);

			// 未登入時將未指定的套件改為預設套件
			if(!PersonalLogic.getInstance().isLogin() && mCurrentPkgId.equals("-2")){
				mCurrentPkgId = "-1";
				UserPreferencesManager.getInstance().saveUserLastSelectedPkg(mCurrentPkgId, mainTitle);
			}
		}

		// 未登入時不顯示進書選項
		boolean isUserAuthorize = PersonalLogic.getInstance().isExperience();
		// The purchased entry "0" is added only for logged-in users who are not experience
		// accounts.
		if (PersonalLogic.getInstance().isLogin() && !isUserAuthorize) {

			String mainTitle = HBApplication.getAppContext().getString(R.string.pkg_main_title_buy_book);
			String subTitle = HBApplication.getAppContext().getString(R.string.pkg_sub_title_buy_book);

			ServerPackage purchasedSP = new ServerPackage();
			purchasedSP.setPkgid("0");
			purchasedSP.setPkg_name(mainTitle);
			purchasedSP.setMain_title(mainTitle);
			purchasedSP.setSub_title(subTitle);
			purchasedSP.setNewPackage(false);
			pkgDialogList.add(purchasedSP);
		}

		// 0: 無新券套件, 1: 有且有書, -1: 有但沒有書
		int displayCouponPkg = 0;
		String cacheName = SystemManager.getInstance().getCurrentUser();
		// The coupon package id is stored per user, under the same current-user key used for book
		// counts.
		String newReadyShowPkgId = UserPreferencesManager.getInstance().getCouponNewPackage(cacheName);

		// 依照DB查詢結果顯示套件名稱(這些跟本地沒有資訊差異,跟Server要)
		if (cursor != null && cursor.moveToFirst()) {
			int pkgNameIdx = cursor.getColumnIndex("packageName");
			int pkgIdIdx = cursor.getColumnIndex("packageId");
			int planIdIdx = cursor.getColumnIndex("planId");
			int planNameIdx = cursor.getColumnIndex("planName");
			int mainTitleIdx = cursor.getColumnIndex("mainTitle");
			int subTitleIdx = cursor.getColumnIndex("subTitle");
			int backgroundIdx = cursor.getColumnIndex("backgroundPhone");
			int backgroundPadIdx = cursor.getColumnIndex("backgroundPad");
			int pkgTypeIdx = cursor.getColumnIndex("type");
			int newRentIdx = cursor.getColumnIndex("isNewRentPkg");

			do {
				String packageName = cursor.getString(pkgNameIdx);
				String packageId = cursor.getString(pkgIdIdx);
				String planId = cursor.getString(planIdIdx);
				String planName = cursor.getString(planNameIdx);
				String mainTitle = cursor.getString(mainTitleIdx);
				String subTitle = cursor.getString(subTitleIdx);
				String backgroundPhone = cursor.getString(backgroundIdx);
				String backgroundPad = cursor.getString(backgroundPadIdx);
				String pkgType = cursor.getString(pkgTypeIdx);
				int newRentPkgFlag = cursor.getInt(newRentIdx);

				// Matched case-insensitively and never for trial users, so a trial user always
				// gets displayCouponPkg 0.
				if(!isTrialUser && newReadyShowPkgId != null && newReadyShowPkgId.length() > 0 && packageId.equalsIgnoreCase(newReadyShowPkgId)){
					displayCouponPkg = 1;
				}

				// When the id is still "-2", the first cursor row's package takes over and is
				// saved; after that the id no longer equals "-2", so later rows do not change it.
				if(mCurrentPkgId.equals("-2")){
					mCurrentPkgId = packageId;
					UserPreferencesManager.getInstance().saveUserLastSelectedPkg(packageId, (mainTitle != null ? mainTitle : packageName));
				}

				// 試用讀者的預設套件顯示訪客副標題
				if(isTrialUser && packageId.contains("PKG_10001")){
					subTitle = HBApplication.getAppContext().getString(R.string.pkg_sub_title_default_pkg_guest);
				}

				// The per-user book count decides both the coupon result and whether the row is
				// listed.
				int bookCount = BookShelfLogic.getInstance().getCategoriesCountByPackage(cacheName, packageId);
				// Once set to 1, the flag is re-evaluated only on the coupon package's row, so its
				// final value depends on that package's book count.
				if(displayCouponPkg == 1 && packageId.equalsIgnoreCase(newReadyShowPkgId)){
					// A coupon package with 3 books gives 1; with 0 books it gives -1.
					displayCouponPkg = bookCount > 0 ? 1 : -1;
				}

				// Counts every flagged row, including rows that are then left out of the list.
				if(newRentPkgFlag == 1){
					newRentCount++; //統計全部有無新進帳選項
				}

				// 判斷公有套件
				boolean isPublicPkg = !packageId.contains("PKG_10001") && pkgType.equalsIgnoreCase("free");

				// A row is listed only if it has books and is not public; a "free" row whose id
				// lacks PKG_10001 is public and stays hidden even with books.
				if(bookCount > 0 && !isPublicPkg){

					ServerPackage serverPackage = new ServerPackage();
					serverPackage.setPkgid(packageId);
					serverPackage.setPkg_name(packageName);
					serverPackage.setMain_title(mainTitle);
					serverPackage.setSub_title(subTitle);
					serverPackage.setPlanid(planId);
					serverPackage.setPlan_name(planName);
					serverPackage.setBackground_phone(backgroundPhone);
					serverPackage.setBackground_pad(backgroundPad);
					serverPackage.setNewPackage(newRentPkgFlag == 1 );

					pkgDialogList.add(serverPackage);
				}

			} while (cursor.moveToNext());
		}

		// Only replaces the data; the dropdown shows it after refreshListView runs.
		mPkgList = pkgDialogList;

		return new InfoFromPkgList( displayCouponPkg,  newRentCount);
	}
	
	/**
	 * 設定要顯示哪一個pkg id
	 */
	public void setCurrentPkgId(String pkgId) {
		mCurrentPkgId = pkgId;
	}
	
	/**
	 * 取得某個套件id所在列表的索引值
	 * @param pkgId
	 * @return position
	 */
	public int findItemPosition(String pkgId) {
		// Returns -1 before the view exists or while the list is empty; otherwise the adapter does
		// the lookup.
		if (pkgListView != null && mAdapter != null && mPkgList.size() > 0) {
			
			return mAdapter.findItemPosition(pkgId);
		}
		return -1;
	}
	
	/**
	 * 自動點選所在列表的位置
	 * @param position
	 */
	public void performItemClick(int position) {
		// Goes through the same OnItemClickListener as a tap, so it changes the selection and
		// notifies the listener unless that package is already selected.
		if (pkgListView != null && mAdapter != null && mPkgList.size() >= position) {
			
			pkgListView.performItemClick(
					pkgListView.getChildAt(position),
					position, 
					pkgListView.getItemIdAtPosition(position));
		}
	}
	
	/**
	 * 要呼叫執行緒做更新 Adapter
	 */
	public void refreshListView() {
		
		if (mAdapter != null) {

			mHandler.post(new Runnable() {
                public void run() {
					// Detaching the adapter and setting it again makes the ListView rebuild every
					// row from the new list and selection.
					pkgListView.setAdapter(null);

					mAdapter.setPkgList(mPkgList);
					mAdapter.setCurrentPkgId(mCurrentPkgId);
					mAdapter.notifyDataSetChanged();

					pkgListView.setAdapter(mAdapter);

					ViewGroup.LayoutParams params = pkgListLayout.getLayoutParams();
					// More than six entries cap the height at 300 dp so the list scrolls; with 7
					// entries the cap applies, and with 6 the layout fills its parent.
					if(mPkgList.size() > 6){
						params.height = SystemManager.getInstance().convertDpToPixel(300);
					}else{
						params.height = LinearLayout.LayoutParams.MATCH_PARENT;
					}
					pkgListLayout.setLayoutParams(params);
                }
            });
		}
	}


	/**
	 * Result of setPkgList: NewCouponPackage is 0, 1 or -1, as set in that loop, and
	 * NewRentPackage counts cursor rows flagged as new rent packages.
	 */
	public static class InfoFromPkgList{
		public int NewCouponPackage;
		public int NewRentPackage;

		public InfoFromPkgList(int NewCouponPackage, int NewRentPackage){
			this.NewCouponPackage = NewCouponPackage;
			this.NewRentPackage = NewRentPackage;
		}
	}
}
