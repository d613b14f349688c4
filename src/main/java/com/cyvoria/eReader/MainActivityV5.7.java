package com.cyvoria.eReader;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.MainHeaderFragmentV5;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfEditFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFilterFragmentV5;
import com.cyvoria.eReader.fragment.dropdownmenu.PkgListFragmentV5;
import com.cyvoria.eReader.fragment.notify.DownloadListFragmentPadV5;
import com.cyvoria.eReader.fragment.notify.NotifyDownloadFragmentV5;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivityV5 extends AppCompatActivity implements OnFragmentAction,
        LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG;
    protected FrameLayout header_list;
	private FrameLayout download_list;
    Animation animHeader;

    protected static H mHandler;
	protected Fragment mAddContent;
	private Fragment mSearch;
    protected MainHeaderFragmentV5 mHeaderFragment;
    protected MainFooterFragmentV5 mFooterFragment;
	protected FrameLayout mShelfCategoryListLayout;
	protected ShelfCategoryListFragment mShelfCategoryListFragment;
    private PkgListFragmentV5 mPkgListFragment;
	protected BookShelfEditFragmentV5 mBookShelfEditFragment;
	protected BookShelfFilterFragmentV5 mBookShelfFilterFragment;
	private DownloadListFragmentPadV5 mDownloadListPadFragment;

	private boolean isShelfCategoryListOpen;
	public boolean isBookShelfEditShow;
	public boolean isBookShelfFilterShow;

	private int mNewMissionCount;
	private boolean reSetSwipeEnable;

	@Override
	public void login() {
		PersonalLogic.getInstance().startLogin(this);
	}

	/**
	 * Tagged "add_search_frame"; a fragment of the same class as the one shown is not added again.
	 * A null fragment is ignored. anims must hold 2 or 4 resource ids, any other length adds with
	 * no custom animation.
	 */
	public synchronized void addSearchFragment(Fragment mAddContent, int... anims) {
		if (mAddContent == null)
			return;
		
		String newFragment = mAddContent.getClass().getSimpleName();
		this.mSearch = getSupportFragmentManager().findFragmentByTag("add_search_frame");
		String currentFragment;
		if (this.mSearch != null) {
			currentFragment = this.mSearch.getClass().getSimpleName();
		} else {
			currentFragment = "";
		}
		
        // The comparison is by simple class name, so a new instance of the same class is dropped
        // even if it was built with other arguments.
        if (newFragment.equals(currentFragment)) {
            return;
        }
		
        this.mSearch = mAddContent;
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Two ids set enter/exit only; four ids also set the pop enter/exit used when the back
		// stack is popped.
		switch(anims.length) {
			case 2: {
				fragmentTransaction.setCustomAnimations(anims[0], anims[1]);
				break;
			}
			case 4: {
				fragmentTransaction.setCustomAnimations(anims[0], anims[1], anims[2], anims[3]);
				break;
			}
		}
		
		fragmentTransaction.add(R.id.search_layout, mAddContent, "add_search_frame");
		// State loss is allowed so the add still goes through after onSaveInstanceState; a
		// fragment added then may not be restored.
		fragmentTransaction.commitAllowingStateLoss();
		// Running pending transactions on a finishing or destroyed activity would fail, so it is
		// skipped, and any exception from the flush is swallowed.
		if (!isFinishing() && !isDestroyed()) {
			try {
				getSupportFragmentManager().executePendingTransactions();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * On a pad the download list is a frame that slides in from the top; on a phone it is a full
	 * content fragment. Pull-to-refresh is turned off in both cases until closeDownloadList.
	 */
	private void showDownloadList() {
    	if (isDownloadListShown()) {
    		return;
		}

		if (SystemManager.getInstance().isPad()) {
			if (animHeader != null) {
	            animHeader.cancel();
			}

			showTransparentBgView(false);

			animHeader = AnimationUtils.loadAnimation(this, R.anim.main_top_in);
			download_list.startAnimation(animHeader);
			download_list.setVisibility(View.VISIBLE);
		} else {
			addFragment(new NotifyDownloadFragmentV5(), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
		}

		// To disable refresh swipe function.
		setReSetSwipeEnable();
		setRefreshEnable(false);
		setRefreshSwipeEnable(false);
	}

	/**
	 * A pad counts as shown only when the pad fragment exists and the frame is on screen; a phone
	 * checks the "add_full_content_frame" fragment's type.
	 */
	private boolean isDownloadListShown() {
    	if (SystemManager.getInstance().isPad()) {
			return mDownloadListPadFragment != null && download_list != null && download_list.isShown();
		} else {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("add_full_content_frame");
			return fragment != null && fragment.isAdded() && fragment instanceof NotifyDownloadFragmentV5;
		}
	}

	private void closeDownloadList() {
    	if (!isDownloadListShown()) {
    		return;
		}

		if (SystemManager.getInstance().isPad()) {
			if (animHeader != null) {
				animHeader.cancel();
			}

			closeTransparentBgView();

			animHeader = AnimationUtils.loadAnimation(this, R.anim.main_top_out);
			download_list.startAnimation(animHeader);
			download_list.setVisibility(View.GONE);
		} else {
			// On a phone only the reference is dropped here; the fragment itself is not removed by
			// this method.
			mAddContent = null;
		}

		setRefreshSwipeEnable(true);
		// Restores the refresh state saved when the list was opened, not simply true.
		setRefreshEnable(reSetSwipeEnable);
	}

	/**
	 * Does nothing while the demo limit flag is on or the list is already visible, so the saved
	 * refresh state is not overwritten by a second open.
	 */
	public void showHeaderList() {
		if (!BuildFlag.IS_DEMO_LIMIT_ON) {
			if (!header_list.isShown()) {
				if (animHeader != null) {
		            animHeader.cancel();
				}

				showTransparentBgView(false);

				animHeader = AnimationUtils.loadAnimation(this,
						R.anim.main_top_in);

				header_list.startAnimation(animHeader);
				header_list.setVisibility(View.VISIBLE);

				// To disable refresh swipe function.
				setReSetSwipeEnable();
				setRefreshEnable(false);
				setRefreshSwipeEnable(false);
			}
		}
	}

	/**
	 * The listener, if given, is attached to the close animation. The package-list state is read
	 * before hiding, because the new-rent flags are cleared only if that list was added when
	 * closing began.
	 */
	public void closeHeaderList(Animation.AnimationListener listener) {
		if (header_list.isShown()) {

			boolean isPkgListAdded = mPkgListFragment != null && mPkgListFragment.isAdded();

			if (animHeader != null) {
                animHeader.cancel();
			}
			closeTransparentBgView();

			animHeader = AnimationUtils.loadAnimation(this, R.anim.main_top_out);
			if (listener != null) {
				animHeader.setAnimationListener(listener);
			}
			header_list.startAnimation(animHeader);
			header_list.setVisibility(View.GONE);

			setRefreshSwipeEnable(true);
			setRefreshEnable(reSetSwipeEnable);

			if (isPkgListAdded) {
				SyncDataLogic.getInstance().clearAllNewRentPackageFlag(SystemManager.getInstance().getCurrentUser());
			}
		}
	}

	public void setShelfCategoryList(ShelfCategoryListFragment.CATEGORY_TYPE category, ArrayList<BookShelfTabItem> bookshelfTabItems, String categoryId) {
		mShelfCategoryListFragment.setCategoryList(category, bookshelfTabItems, categoryId);
	}

	/**
	 * Each show/close pair cancels the running animation first, so a quick reopen does not let the
	 * old animation end over the new one.
	 */
	public void showShelfCategoryList() {
		if (!mShelfCategoryListLayout.isShown()) {
			isShelfCategoryListOpen = true;

			if (animHeader != null) {
                animHeader.cancel();
			}

			showTransparentBgView(true);
			animHeader = AnimationUtils.loadAnimation(this,
					androidx.appcompat.R.anim.abc_slide_in_bottom);

			mShelfCategoryListLayout.startAnimation(animHeader);
			mShelfCategoryListLayout.setVisibility(View.VISIBLE);

			// To disable refresh swipe function.
			setReSetSwipeEnable();
			setRefreshEnable(false);
			setRefreshSwipeEnable(false);
		}
	}

	public void closeShelfCategoryList() {
		if (mShelfCategoryListLayout.isShown()) {
			isShelfCategoryListOpen = false;

			if (animHeader != null) {
                animHeader.cancel();
			}

			closeTransparentBgView();
			animHeader = AnimationUtils.loadAnimation(this,
					androidx.appcompat.R.anim.abc_slide_out_bottom);

			mShelfCategoryListLayout.startAnimation(animHeader);
			mShelfCategoryListLayout.setVisibility(View.GONE);

			setRefreshSwipeEnable(true);
			setRefreshEnable(reSetSwipeEnable);
		}
	}

	/**
	 * Only an edit or filter footer under "replace_footer_list_frame" is removed. Its listener is
	 * detached first so no callback reaches this activity during removal, and the pending
	 * transaction is run at once so the fields and flags reset below match the fragment manager.
	 */
	private void removeBookShelfBottomMenu() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("replace_footer_list_frame");
		if (fragment != null) { // 原本有Footer Menu 要移除
			if (fragment.getClass().getSimpleName().equals("BookShelfEditFragmentV5")) {
				((BookShelfEditFragmentV5) fragment).setBookShelfEditActionListener(null);

	            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
	            fragmentTransaction.remove(fragment);
				fragmentTransaction.commitAllowingStateLoss();
				getSupportFragmentManager().executePendingTransactions();

				mBookShelfEditFragment = null;
				isBookShelfEditShow = false;
			} else if (fragment.getClass().getSimpleName().equals("BookShelfFilterFragmentV5")) {
				((BookShelfFilterFragmentV5) fragment).setBookShelfFilterActionListener(null);
				
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
	            fragmentTransaction.remove(fragment);
				fragmentTransaction.commitAllowingStateLoss();
				getSupportFragmentManager().executePendingTransactions();

				mBookShelfFilterFragment = null;
				isBookShelfFilterShow = false;
			}
		}
	}

	// 處理刪除書籍後的動作
	public void setBookShelfEditMenuDeleteCount(int count) {
		if (mBookShelfEditFragment != null && mBookShelfEditFragment.isAdded()) {
			mBookShelfEditFragment.setCountForDeleteBook(count);
		}
	}

	/**
	 * Returns true only when Play services report SUCCESS. A user-resolvable error shows the
	 * platform dialog with request code 9000; otherwise it is only logged.
	 */
	private boolean checkPlayServices() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(result)) {
                api.getErrorDialog(this, result, 9000).show();
            } else {
                LogUtil.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
	}

	/**
	 * If the local version string is missing or not a number, 0.01 is used, so any server version
	 * above it starts an update prompt.
	 */
	private void appUpdateCheck() {
		// Versions are compared as floats: below the minimal version the update is forced, below
		// the latest it is suggested.
		float appVersion = 0;
		try {
			appVersion = Float.parseFloat(getResources().getString(R.string.preference_app_version));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			appVersion = 0.01f;
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			appVersion = 0.01f;
		}

		// The latest version is formatted with two decimals, so 3.15 becomes "3.15" and then
		// "3.1.5" for display; 3.1 becomes "3.10" and then "3.1.0".
		DecimalFormat df = new DecimalFormat("#.00");
		float latestVersion = PersonalLogic.getInstance().getLatestVersion();
		String latestVersionStr = df.format(latestVersion);
		// Split the two decimals into separate version parts, e.g. "3.15" -> "3.1.5"
		StringBuilder builder = new StringBuilder(latestVersionStr);
		if (!latestVersionStr.isEmpty()) {
			builder.insert(latestVersionStr.length() -1, ".");
			latestVersionStr = builder.toString();
		}

		float minimalVersion = PersonalLogic.getInstance().getMinimalVersion();

		LogUtil.v(TAG, "appVersion:" + appVersion + ","+ "minimalVersion:" + minimalVersion +
                ",latestVersion:" + latestVersion);
		String appName = getString(R.string.app_name_hami);
		final String pkgName = getPackageName();

		// Forced update: both buttons finish the activity, so the app cannot be used without
		// updating.
		if (appVersion < minimalVersion) {
			new CustomAlertDialogBuilder(this, R.style.ShelfBookInfoDialog,
					"新版 " + appName + " v" + latestVersionStr + " 上架囉！ " +
							"此版本為必要更新，請您立即更新以享有更穩定的效能及體驗更多新功能。",
					"取消", "前往更新", new CustomAlertDialogBuilder.CustomAlertDialogListener() {
						@Override
						public void onLeftBtnOnClick() {
							finish();
						}

						@Override
						public void onRightBtnOnClick() {
                            // Samsung store builds open the Samsung store page; other builds try
                            // the Play market scheme and fall back to the web page when no app
                            // handles it.
                            if (com.weldevan.eReader.HBApplication.storeType == com.weldevan.eReader.HBApplication.StoreType.SAMSUNG) {
                                Intent intent = new Intent();
                                intent.setData(Uri.parse("samsungapps://ProductDetail/com.weldevan.eReader"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                                startActivity(intent);
                            } else {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkgName)));
                                }
                            }
							finish();
						}
					}).show();
		} else if(appVersion < latestVersion) {
			new CustomAlertDialogBuilder(this, R.style.ShelfBookInfoDialog,
					"新版 " + appName + " v" + latestVersionStr + " 上架囉！ " +
							"建議您立即更新以享有更穩定的效能及體驗更多新功能。",
					"稍後提醒", "前往更新", new CustomAlertDialogBuilder.CustomAlertDialogListener() {
						@Override
						public void onLeftBtnOnClick() {

						}

						@Override
						public void onRightBtnOnClick() {
                            if (com.weldevan.eReader.HBApplication.storeType == com.weldevan.eReader.HBApplication.StoreType.SAMSUNG) {
                                Intent intent = new Intent();
                                intent.setData(Uri.parse("samsungapps://ProductDetail/com.weldevan.eReader"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                                startActivity(intent);
                            } else {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkgName)));
                                }
                            }
							finish();
						}
					}).show();
		}
	}

	/**
	 * Loader ids: 0 is the cloud package list, 1 the mission unread count, 2 the latest bought
	 * book. Any other id gets null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
			case 0:
				// BookShelfPagerItem Package List
				return BookShelfLogic.getInstance().getCloudPackageFilterLoader("-1");
			case 1:
				// Footer Mission Tips Count
				return BookShelfLogic.getInstance().getMissionUnreadCountLoader();
			case 2:
				// Bookshelf New Bought Book.
				return BookShelfLogic.getInstance().getBoughtBookInfoLoader();
			default:
				break;
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor is ignored for every loader.
		if (cursor != null) {
			switch (loader.getId()) {
				case 0:
					if (mPkgListFragment != null) {
						// setPkgList reads the cursor on a background thread; UI updates go back
						// through mHandler. A new single-thread executor is made per load and shut
						// down after the submit, which lets the queued task still run.
						ExecutorService executorService = Executors.newSingleThreadExecutor();
						executorService.submit(() -> {
							final PkgListFragmentV5.InfoFromPkgList info = mPkgListFragment.setPkgList(cursor);
							mHandler.post(() -> {
								if (mPkgListFragment.isAdded()) {
									mPkgListFragment.refreshListView();
								}

								// Header title and coupon handling apply only while footer
								// position 1 is current.
								if (mFooterFragment!= null && mFooterFragment.getCurrentPosition() == 1) {
									refreshPkgListCurrentId();

									String newTitle = mPkgListFragment.getPkgName();
									String pkgId = mPkgListFragment.getPkgId();
									// Only packages starting with "PKG_10001" get a subtitle;
									// others get an empty string.
									String subTitle = pkgId.startsWith("PKG_10001") ? UserPreferencesManager.getInstance().getDataArGuidedTourBnLogo() : "";

									if (pkgId.startsWith("PKG_10001") ||
											pkgId.startsWith("-2")) {
										// Replace the recommend-book title with the default package title
										if (newTitle != null && (newTitle.contains(HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_un_rent)) ||
												newTitle.contains(HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_rent)))) {
											if (PersonalLogic.getInstance().isLogin()) {
												newTitle = HBApplication.getAppContext().getString(R.string.recommend_article_package_name_vip);
											} else {
												newTitle = HBApplication.getAppContext().getString(R.string.pkg_main_title_default_pkg_guest);
											}
										}
									}
									setHeaderTitle(newTitle, subTitle);

                                    String userId = SystemManager.getInstance().getCurrentUser();
                                    SyncDataLogic.AppUpdateState state = SyncDataLogic.getInstance().getAPPUpdateStatus(userId);
                                    boolean isAppUpdate = state == SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS;

									// NewCouponPackage: 1 after a successful app update opens the
									// new coupon package after 500 ms; 1 otherwise reloads the
									// filter package URI after 1 s; -1 resyncs the book list after
									// 10 s if the update then reports success.
									if (info.NewCouponPackage == 1 && isAppUpdate) {
										// Open the new coupon package after a short delay
										mHandler.postDelayed(() -> {
											String couponNewIntroId = UserPreferencesManager.getInstance().getCouponNewPackage(userId);
											if (couponNewIntroId != null && !couponNewIntroId.isEmpty()) {
												// The fragment may have been removed during the
												// delay, so it is rechecked; -1 means the id is not
												// in the list.
												int position = (mPkgListFragment != null && mPkgListFragment.isAdded()) ? mPkgListFragment.findItemPosition(couponNewIntroId) : -1;
												if (position != -1) {
													// The stored coupon id is cleared before the click,
													// so it opens only once.
													UserPreferencesManager.getInstance().setCouponNewPackage(userId, "");
													mPkgListFragment.performItemClick(position);
												}
											}
										}, 500);
									} else if (info.NewCouponPackage == 1) {
										mHandler.postDelayed(() -> {
											getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);
										}, 1000);
									} else if (info.NewCouponPackage == -1) {
										mHandler.postDelayed(() -> {
											if (SyncDataLogic.getInstance().getAPPUpdateStatus(userId) == SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS) {
												SyncDataLogic.getInstance().syncBookList(this, false);
											}
										}, 10000);
									}

									if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
										mHeaderFragment.refreshArrowNumberLayout(info.NewRentPackage > 0, true);
									}
								}
							});
						});
						executorService.shutdown();
					} else {
						return;
					}
					break;
				case 1:
					// Count is the sum of the "Activity" and "Awards" rows; other types are
					// ignored and an empty cursor gives 0. A repeated type keeps its last row.
					int count = 0;
					if (cursor.moveToFirst()) {
						final int typeIndex = cursor.getColumnIndex("Type");
						final int dataIndex = cursor.getColumnIndex("DataCount");

						int count1 = 0;
						int count2 = 0;
						do {
							final String type = cursor.getString(typeIndex);
							final int dataCount = cursor.getInt(dataIndex);

							if (type.equals("Activity")) {
								count1 = dataCount;
							} else if (type.equals("Awards")) {
								count2 = dataCount;
							}
						} while (cursor.moveToNext());
						count = count1 + count2;
					}

					if (mFooterFragment != null && mFooterFragment.isAdded()) {
						mFooterFragment.setMissionTipsCount(count);
					}

					// Stored even when the footer is not added.
					mNewMissionCount = count;
					break;
				case 2:
					if (cursor.moveToFirst()) {
						final int boughtIndex = cursor.getColumnIndex("last_time_bought_book");
						final int daysIndex = cursor.getColumnIndex("days_show_new_book");
						String strLastBoughtTime = cursor.getString(boughtIndex);
						String strDaysShowNewBook = cursor.getString(daysIndex);

						// An empty bought time means no recent purchase. Both columns are parsed
						// as ints, so a bad days value throws.
						if (!strLastBoughtTime.isEmpty()) {
							int lastBoughtTime = Integer.parseInt(strLastBoughtTime);
							int daysShowBook = Integer.parseInt(strDaysShowNewBook);

							// Times are in seconds: with daysShowBook 7 the window is 7 * 86400 =
							// 604800 s after purchase. A purchase already stored as seen is not
							// prompted again.
							if (lastBoughtTime != UserPreferencesManager.getInstance().getLastTimeBoughtBook() && System.currentTimeMillis() / 1000 - lastBoughtTime <= daysShowBook * 24 * 60 * 60) {
								KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
								dialogFragment.setTitle("您最近購買的書籍已可下載，是否前往閱讀");
								dialogFragment.setLeftButton("下次再說", (v) -> {
									dialogFragment.dismiss();
								});
								dialogFragment.setRightButton("前往", (v) -> {
									dialogFragment.dismiss();
									// The purchase is marked seen only on "go"; "later" leaves it
									// to prompt on the next load.
									UserPreferencesManager.getInstance().setLastTimeBoughtBook(lastBoughtTime);
									mFooterFragment.setCurrentPosition(1);
									mFooterFragment.refreshBtn(1);
									changeShelf(-1, 1, "0", "999999");
								});
								dialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
								dialogFragment.setOnDismissListener((dialog) -> {
									// Loader 2 is destroyed when the dialog is dismissed, so the
									// prompt appears at most once for the life of the loader.
									LoaderManager.getInstance(MainActivityV5.this).destroyLoader(2);
								});
							}
						}
					}
					break;
			}
		}
	}
}
