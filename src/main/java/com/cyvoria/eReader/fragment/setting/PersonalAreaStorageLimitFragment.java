/*
 * Shows a storage-management screen that reports the personal area's free and used space, its book
 * and article counts, and the size of each deletable group, and lets the user clear downloaded
 * books by age, all collected articles, or AR files. Sizes come from PersonalLogic on a background
 * thread, and the article list comes from CollectArticleLogic. Both reach the views only as
 * messages to a main-looper Handler, which fills the texts and greys out empty rows. A row click
 * maps to an index into strDialogMsg, which is shown in a yes/no dialog. Confirming it starts the
 * matching deletion under a progress dialog and re-reads the sizes when the deletion finishes.
 * onCreateView must create the Handler and find the views before anything posts a message.
 */
package com.cyvoria.eReader.fragment.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.DeviceSpace;
import com.cyvoria.eReader.db.book.data.CollectArticle;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.fragment.BaseDialogFragment;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for every delete row and the back button; onClick turns each view
 * id into the index shared by showDialogMsg, getSizeText and strDialogMsg.
 */
public class PersonalAreaStorageLimitFragment extends BaseDialogFragment implements View.OnClickListener {

	private static final String TAG = PersonalAreaStorageLimitFragment.class.getSimpleName();
	/**
	 * Bound to the main looper in createHandler. Worker threads and delete callbacks reach the
	 * views only through it via sendActivityMessage, so it must exist before the first message is
	 * sent.
	 */
	private Handler mHandler;

	private TextView tvPersonalAreaAvailableSpace, tvPersonalAreaBookCount, tvPersonalAreaArticleCount, tvPersonalAreaUsedSpace, 
			tvOneWeekSize, tvOneMonthSize, tvThreeMonthSize, tvOneYearSize, tvAllSize, tvArBookcaseSize, tvArArticleSize, tv3dBookSize, tvArAllSize,
			tvOneWeekText, tvOneMonthText, tvThreeMonthText, tvOneYearText, tvAllText, tvAritcleText, tvArBookcaseText, tvArArticleText, tv3dBookText, tvArAllText;
	private RelativeLayout rlDeleteAll, rlDeleteOneWeek, rlDeleteOneMon, rlDeleteThreeMon, rlDeleteOneYear, rlDeleteArticle, 
			rlDeleteArBookcase, rlDeleteArArticle, rlDelete3dBook, rlDeleteArAll;
	private List<CollectArticle> mArticleList;
	/**
	 * Confirmation labels indexed by delete action: 0 is all books, 1 to 4 are books unread for a
	 * week, a month, three months and a year, 5 is all articles, and 6 to 9 are the AR groups.
	 * onClick, getSizeText, showDialogMsg and deleteKeepLimitBook all rely on this order.
	 */
	private final String strDialogMsg[] = { "全部書籍",  "一週前未閱讀書籍", "一個月前未閱讀書籍", "三個月前未閱讀書籍",
	"一年前未閱讀書籍", "全部文章", "AR書櫃" , "AR快讀／書籍", "3D書" , "全部AR檔案"};
	/**
	 * Created in setLoadingDialog during onCreateView, shown when a deletion is confirmed, and
	 * dismissed once sizes or the article count have been refreshed.
	 */
	public ProgressDialog mLoadingDialog;
	private LinearLayout rootLayout, mBackBtn;
	private TextView mHeaderTitle;
	private Button mCloseBtn;
	/**
	 * Holds the int default of 0 in this class, so the fling gesture toggles deleteLayouts[0], the
	 * delete-all area.
	 */
	private int itemChecked;
	/**
	 * Swipe-revealed delete areas, filled in getViews in the same 0 to 4 order as the book indexes
	 * in strDialogMsg.
	 */
	private FrameLayout[] deleteLayouts = new FrameLayout[5];

	// 左右滑動時開關刪除區塊
	GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A positive distance means the finger moved right. Any leftward fling hides the area,
			// while a rightward one shows it only above 500 pixels per second, so a slow rightward
			// fling does nothing.
			float distanceX = e2.getX() - e1.getX();
			LogUtil.d("", "velocityX: " + velocityX);
			if (distanceX < 0) {
				closeDeletLayout();
			} else if (distanceX > 0 && velocityX > 500) {
				openDeleteLayout();
			}
			// Reports the fling as consumed whatever its direction or speed.
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	});

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The Handler is made first because getArticleCount, later in this same call, posts to it.
		mHandler = createHandler();
		rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_personal_area_storage_limit, null);
		// Consuming every touch on the root keeps touches from falling through to views behind
		// this layout.
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		LinearLayout dialog = (LinearLayout) rootLayout.findViewById(R.id.layout);
		// Stretches the inner layout to match its parent in both directions.
		dialog.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// getViews must run before setListener, which uses the fields it fills, and before any
		// handler message touches the text views.
		getViews();
		setListener();
		initLoader();
		// The progress dialog exists before onResume calls getDeviceSpace, whose worker may try to
		// dismiss it.
		setLoadingDialog(getActivity());
		// Registered against the view lifecycle owner, so the callback is removed with the view;
		// back presses go through exitFragment just like a click on the back button.
		requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				exitFragment();
			}
		});
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Article loading runs on the main thread here, but its result still goes through the
		// Handler to set the count and the article row's state.
		getArticleCount();
		return rootLayout;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Sizes are re-read every time the fragment resumes, so changes made while it was paused
		// show on return.
		getDeviceSpace();
	}

	/**
	 * Listener
	 */
	private void setListener() {
		rlDeleteAll.setOnClickListener(this);
		rlDeleteOneWeek.setOnClickListener(this);
		rlDeleteOneMon.setOnClickListener(this);
		rlDeleteThreeMon.setOnClickListener(this);
		rlDeleteOneYear.setOnClickListener(this);
		rlDeleteArticle.setOnClickListener(this);
		rlDeleteArBookcase.setOnClickListener(this);
		rlDeleteArArticle.setOnClickListener(this);
		rlDelete3dBook.setOnClickListener(this);
		rlDeleteArAll.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
	}

	/**
	 * Findview
	 */
	private void getViews() {
		tvPersonalAreaAvailableSpace = (TextView) rootLayout.findViewById(R.id.tvPersonalAreaAvailableSpace);
		tvPersonalAreaBookCount = (TextView) rootLayout.findViewById(R.id.tvPersonalAreaBookCount);
		tvPersonalAreaArticleCount = (TextView) rootLayout.findViewById(R.id.tvPersonalAreaArticleCount);
		tvPersonalAreaUsedSpace = (TextView) rootLayout.findViewById(R.id.tvPersonalAreaUsedSpace);
		tvOneWeekSize = (TextView) rootLayout.findViewById(R.id.tv_one_week_size);
		tvOneMonthSize = (TextView) rootLayout.findViewById(R.id.tv_one_month_size);
		tvThreeMonthSize = (TextView) rootLayout.findViewById(R.id.tv_three_month_size);
		tvOneYearSize = (TextView) rootLayout.findViewById(R.id.tv_one_year_size);
		tvAllSize = (TextView) rootLayout.findViewById(R.id.tv_all_size);
		tvArBookcaseSize = (TextView) rootLayout.findViewById(R.id.tv_ar_bookcase_size);
		tvArArticleSize = (TextView) rootLayout.findViewById(R.id.tv_ar_article_size);
		tv3dBookSize = (TextView) rootLayout.findViewById(R.id.tv_3d_book_size);
		tvArAllSize = (TextView) rootLayout.findViewById(R.id.tv_all_ar_files_size);
		tvOneWeekText = (TextView) rootLayout.findViewById(R.id.tv_one_week);
		tvOneMonthText = (TextView) rootLayout.findViewById(R.id.tv_one_month);
		tvThreeMonthText = (TextView) rootLayout.findViewById(R.id.tv_three_month);
		tvOneYearText = (TextView) rootLayout.findViewById(R.id.tv_one_year);
		tvAllText = (TextView) rootLayout.findViewById(R.id.tv_all);
		tvAritcleText = (TextView) rootLayout.findViewById(R.id.tv_article);
		tvArBookcaseText = (TextView) rootLayout.findViewById(R.id.tv_ar_bookcase);
		tvArArticleText = (TextView) rootLayout.findViewById(R.id.tv_ar_article);
		tv3dBookText = (TextView) rootLayout.findViewById(R.id.tv_3d_book);
		tvArAllText = (TextView) rootLayout.findViewById(R.id.tv_all_ar_files);
		rlDeleteAll = (RelativeLayout) rootLayout.findViewById(R.id.delete_all);
		rlDeleteOneWeek = (RelativeLayout) rootLayout.findViewById(R.id.delete_one_week);
		rlDeleteOneMon = (RelativeLayout) rootLayout.findViewById(R.id.delete_one_month);
		rlDeleteThreeMon = (RelativeLayout) rootLayout.findViewById(R.id.delete_three_month);
		rlDeleteOneYear = (RelativeLayout) rootLayout.findViewById(R.id.delete_one_year);
		rlDeleteArticle = (RelativeLayout) rootLayout.findViewById(R.id.delete_article);
		rlDeleteArBookcase = (RelativeLayout) rootLayout.findViewById(R.id.delete_ar_bookcase);
		rlDeleteArArticle = (RelativeLayout) rootLayout.findViewById(R.id.delete_ar_article);
		rlDelete3dBook = (RelativeLayout) rootLayout.findViewById(R.id.delete_3d_book);
		rlDeleteArAll = (RelativeLayout) rootLayout.findViewById(R.id.delete_all_ar_files);

		mBackBtn = (LinearLayout) rootLayout.findViewById(R.id.btGoBack);
		mHeaderTitle = (TextView) rootLayout.findViewById(R.id.fragment_header_title);
		mHeaderTitle.setText("空間管理");

		deleteLayouts[0] = (FrameLayout) rootLayout.findViewById(R.id.delete_Layout_all);
		deleteLayouts[1] = (FrameLayout) rootLayout.findViewById(R.id.delete_Layout_oneweek);
		deleteLayouts[2] = (FrameLayout) rootLayout.findViewById(R.id.delete_Layout_onemonth);
		deleteLayouts[3] = (FrameLayout) rootLayout.findViewById(R.id.delete_Layout_threemonth);
		deleteLayouts[4] = (FrameLayout) rootLayout.findViewById(R.id.delete_Layout_oneyear);
		LinearLayout backBtn = (LinearLayout) rootLayout.findViewById(R.id.btGoBack);
		backBtn.setOnClickListener(view -> requireActivity().getSupportFragmentManager().popBackStack());
		// When SystemManager reports a pad and its second device check is false, the back button
		// stays in the layout but is made invisible.
		if ( SystemManager.getInstance().isPad() == true && !SystemManager.getInstance().isASUS_CZ1000() ) {
			backBtn.setVisibility(View.INVISIBLE);
		}
	}

	private void closeDeletLayout() {
		// Uses itemChecked directly as the array index; a value outside 0 to 4 would throw
		// ArrayIndexOutOfBoundsException.
		deleteLayouts[itemChecked].setVisibility(View.GONE);
	}

	private void openDeleteLayout() {
		deleteLayouts[itemChecked].setVisibility(View.VISIBLE);
	}

	/**
	 * 設定刪除檔案提示框
	 */
	public void setLoadingDialog(Context context) {
		mLoadingDialog = new ProgressDialog(context);
		mLoadingDialog.setCancelable(true);
		mLoadingDialog.setMessage("檔案刪除中,請稍候");
	}

	private void initLoader() {
		// Loader id 0 reads the downloaded-books content URI; initLoader reuses an existing loader
		// with that id rather than creating a new one.
		LoaderManager.getInstance(this).initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				CursorLoader loader = new CursorLoader(getActivity(), BookDBProvider.URI_BookDownloaded, null, null,
						null, null);

				// Content changes trigger at most one reload every 5000 milliseconds.
				loader.setUpdateThrottle(5000);
				return loader;
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {

			}
		});
	}

	private void getDeviceSpace() {
		// The size query runs on a new thread, and its DeviceSpace result is handed to the main
		// thread as MSG_WHAT_REFRESH_ELEMENT before the progress dialog is dismissed.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					SystemManager.getInstance();
					DeviceSpace deviceSpace;
					deviceSpace = PersonalLogic.getInstance().getBookDownloadedCount();
					sendActivityMessage(MSG_WHAT_REFRESH_ELEMENT, 0, 0, deviceSpace);
					if (mLoadingDialog != null) {
						if (mLoadingDialog.isShowing()) {
							mLoadingDialog.dismiss();
						}
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
					// Catch runtime exception here
					if (mLoadingDialog != null) {
						if (mLoadingDialog.isShowing()) {
							mLoadingDialog.dismiss();
						}
					}
				}
			}
		});
		thread.start(); // Start the thread
	}

	private void getArticleCount() {
		// Reads the current user's collected articles on the calling thread; the list is then
		// posted so the count and row state are updated on the main thread.
		mArticleList = CollectArticleLogic.getInstance().getCollectArticles(SystemManager.getInstance().getCurrentUser());
		sendActivityMessage(MSG_WHAT_ARTICALE_COUNT, 0, 0, mArticleList);
	}

	private void checkSize() {
		// Each row is greyed with #999999 and disabled only when its text is exactly 約0MB, as the
		// handler builds from a DeviceSpace value of 0MB. For example, 12MB becomes 約12MB, so that
		// row keeps its normal colours and stays clickable.
		if (tvOneWeekSize.getText().equals("約0MB")) {
			tvOneWeekText.setTextColor(Color.parseColor("#999999"));
			tvOneWeekSize.setTextColor(Color.parseColor("#999999"));
			rlDeleteOneWeek.setEnabled(false);
		} else {
			tvOneWeekText.setTextColor(Color.parseColor("#575a60"));
			tvOneWeekSize.setTextColor(Color.parseColor("#395587"));
			rlDeleteOneWeek.setEnabled(true);
		}

		if (tvOneMonthSize.getText().equals("約0MB")) {
			tvOneMonthText.setTextColor(Color.parseColor("#999999"));
			tvOneMonthSize.setTextColor(Color.parseColor("#999999"));
			rlDeleteOneMon.setEnabled(false);
		} else {
			tvOneMonthText.setTextColor(Color.parseColor("#575a60"));
			tvOneMonthSize.setTextColor(Color.parseColor("#395587"));
			rlDeleteOneMon.setEnabled(true);
		}

		if (tvThreeMonthSize.getText().equals("約0MB")) {
			tvThreeMonthText.setTextColor(Color.parseColor("#999999"));
			tvThreeMonthSize.setTextColor(Color.parseColor("#999999"));
			rlDeleteThreeMon.setEnabled(false);
		} else {
			tvThreeMonthText.setTextColor(Color.parseColor("#575a60"));
			tvThreeMonthSize.setTextColor(Color.parseColor("#395587"));
			rlDeleteThreeMon.setEnabled(true);
		}

		if (tvOneYearSize.getText().equals("約0MB")) {
			tvOneYearText.setTextColor(Color.parseColor("#999999"));
			tvOneYearSize.setTextColor(Color.parseColor("#999999"));
			rlDeleteOneYear.setEnabled(false);
		} else {
			tvOneYearText.setTextColor(Color.parseColor("#575a60"));
			tvOneYearSize.setTextColor(Color.parseColor("#395587"));
			rlDeleteOneYear.setEnabled(true);
		}

		if (tvAllSize.getText().equals("約0MB")) {
			tvAllText.setTextColor(Color.parseColor("#999999"));
			tvAllSize.setTextColor(Color.parseColor("#999999"));
			rlDeleteAll.setEnabled(false);
		} else {
			tvAllText.setTextColor(Color.parseColor("#575a60"));
			tvAllSize.setTextColor(Color.parseColor("#395587"));
			rlDeleteAll.setEnabled(true);
		}
		if (tvArBookcaseSize.getText().equals("約0MB")) {
			tvArBookcaseText.setTextColor(Color.parseColor("#999999"));
			tvArBookcaseSize.setTextColor(Color.parseColor("#999999"));
			rlDeleteArBookcase.setEnabled(false);
		} else {
			tvArBookcaseText.setTextColor(Color.parseColor("#575a60"));
			tvArBookcaseSize.setTextColor(Color.parseColor("#395587"));
			rlDeleteArBookcase.setEnabled(true);
		}
		if (tvArArticleSize.getText().equals("約0MB")) {
			tvArArticleText.setTextColor(Color.parseColor("#999999"));
			tvArArticleSize.setTextColor(Color.parseColor("#999999"));
			rlDeleteArArticle.setEnabled(false);
		} else {
			tvArArticleText.setTextColor(Color.parseColor("#575a60"));
			tvArArticleSize.setTextColor(Color.parseColor("#395587"));
			rlDeleteArArticle.setEnabled(true);
		}
		if (tv3dBookSize.getText().equals("約0MB")) {
			tv3dBookText.setTextColor(Color.parseColor("#999999"));
			tv3dBookSize.setTextColor(Color.parseColor("#999999"));
			rlDelete3dBook.setEnabled(false);
		} else {
			tv3dBookText.setTextColor(Color.parseColor("#575a60"));
			tv3dBookSize.setTextColor(Color.parseColor("#395587"));
			rlDelete3dBook.setEnabled(true);
		}
		if (tvArAllSize.getText().equals("約0MB")) {
			tvArAllText.setTextColor(Color.parseColor("#999999"));
			tvArAllSize.setTextColor(Color.parseColor("#999999"));
			rlDeleteArAll.setEnabled(false);
		} else {
			tvArAllText.setTextColor(Color.parseColor("#575a60"));
			tvArAllSize.setTextColor(Color.parseColor("#395587"));
			rlDeleteArAll.setEnabled(true);
		}
	}

	/**
	 * Message codes for the Handler: refresh all size texts, only dismiss the progress dialog, or
	 * show the article count.
	 */
	static final int MSG_WHAT_REFRESH_ELEMENT = 0;
	static final int MSG_WHAT_DISMISS_LOADING = 1;
	static final int MSG_WHAT_ARTICALE_COUNT = 2;

	@SuppressWarnings("unchecked")
	private Handler createHandler() {
		// The main looper makes handleMessage run on the UI thread no matter which thread called
		// sendActivityMessage.
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				DeviceSpace deviceSpace;
				switch (msg.what) {
				case MSG_WHAT_REFRESH_ELEMENT:
					deviceSpace = (DeviceSpace) msg.obj;
					// Sizes are applied only while the fragment is visible, so a result that
					// arrives after the screen is hidden is dropped; the worker thread still
					// dismisses the dialog itself.
					if (isVisible()) {
						tvPersonalAreaAvailableSpace.setText(getString(R.string.PersonalAreaAvailableSpace) + deviceSpace.areaAvailableSpace);
						tvPersonalAreaUsedSpace.setText(getString(R.string.PersonalAreaUsedSpace) + deviceSpace.areaUsedSpace);
						tvPersonalAreaBookCount.setText(getString(R.string.PersonalAreaBookCount) + deviceSpace.bookcount);
						// Each size is prefixed with 約 so that checkSize can compare against 約0MB;
						// checkSize must run after all the texts are set.
						tvOneWeekSize.setText("約" + deviceSpace.bookSizeOneWeek);
						tvOneMonthSize.setText("約" + deviceSpace.bookSizeOneMonth);
						tvThreeMonthSize.setText("約" + deviceSpace.bookSizeThreeMonth);
						tvOneYearSize.setText("約" + deviceSpace.bookSizeOneYear);
						tvAllSize.setText("約" + deviceSpace.bookSizeAll);
						tvArBookcaseSize.setText("約" + deviceSpace.arBookcase);
						tvArArticleSize.setText("約" + deviceSpace.arArticle);
						tv3dBookSize.setText("約" + deviceSpace.ar3dBook);
						tvArAllSize.setText("約" + deviceSpace.allArFiles);
						checkSize();
						if (mLoadingDialog != null) {
							if (mLoadingDialog.isShowing()) {
								mLoadingDialog.dismiss();
							}
						}
					}
					break;
				case MSG_WHAT_DISMISS_LOADING:
					// Sent once every collected article in deleteArticle has reported either
					// success or failure.
					if (mLoadingDialog.isShowing())
						mLoadingDialog.dismiss();
					break;
				case MSG_WHAT_ARTICALE_COUNT:
					mArticleList = (List<CollectArticle>) msg.obj;
					// The count is the list size followed by 篇. An empty list greys and disables
					// the delete-article row, and any other size enables it.
					tvPersonalAreaArticleCount.setText(getString(R.string.PersonalAreaArticleCount) + mArticleList.size() + "篇");
					if (mArticleList.size() == 0) {
						tvAritcleText.setTextColor(Color.parseColor("#999999"));
						rlDeleteArticle.setEnabled(false);
					} else {
						tvAritcleText.setTextColor(Color.parseColor("#575a60"));
						rlDeleteArticle.setEnabled(true);
					}
					break;
				default:
					break;
				}
			}

		};
	}

	/**
	 * Maps a delete index to the current text of its size view, for example 2 to tvOneMonthSize;
	 * an index with no case keeps sizeText empty, which yields " ()?".
	 */
	private String getSizeText(int i) {
		String sizeText = "";
		switch (i) {
		case 0:
			sizeText = tvAllSize.getText().toString();
			break;
		case 1:
			sizeText = tvOneWeekSize.getText().toString();
			break;
		case 2:
			sizeText = tvOneMonthSize.getText().toString();
			break;
		case 3:
			sizeText = tvThreeMonthSize.getText().toString();
			break;
		case 4:
			sizeText = tvOneYearSize.getText().toString();
			break;
		case 6:
			sizeText = tvArBookcaseSize.getText().toString();
			break;
		case 7:
			sizeText = tvArArticleSize.getText().toString();
			break;
		case 8:
			sizeText = tv3dBookSize.getText().toString();
			break;
		case 9:
			sizeText = tvArAllSize.getText().toString();
			break;

		}
		// Wraps the size for the confirmation question, so 約15MB becomes " (約15MB)?".
		sizeText = " (" + sizeText + ")?";
		return sizeText;
	}

	/**
	 * Builds the question from strDialogMsg[index] and getSizeText; for example, index 2 with
	 * 約15MB gives 您要清除一個月前未閱讀書籍 (約15MB)?. The left button does nothing, and the right one starts
	 * the deletion.
	 */
	public void showDialogMsg(final int index) {
		LogUtil.d("", "showDialogMsg : " + index);
		String size = getSizeText(index);
		String message = "您要清除" + strDialogMsg[index] + size;
		CustomAlertDialogBuilder dlg = new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog,
				message, "否", "是", new CustomAlertDialogBuilder.CustomAlertDialogListener() {

					@Override
					public void onLeftBtnOnClick() {

					}

					@Override
					public void onRightBtnOnClick() {
						// The progress dialog is shown before any work starts, and each path below
						// leads to its dismissal.
						mLoadingDialog.show();
						SystemManager.dbgLog(TAG, "delete book arg1: " + index);
						// Indexes 6 to 9 delete AR files on worker threads and return here, so
						// only indexes 0 to 4 fall through to deleteKeepLimitBook.
						switch (index) {
						case 6:
							deleteArBookcase(new deleteLimitBookListener() {
								@Override
								public void deleteFinish() {
									getDeviceSpace();
									SystemManager.dbgLog(TAG, "刪除完成");
									if (mLoadingDialog.isShowing())
										mLoadingDialog.dismiss();
								}
							});
							return;
						case 7:
							deleteArArticle(new deleteLimitBookListener() {
								@Override
								public void deleteFinish() {
									getDeviceSpace();
									SystemManager.dbgLog(TAG, "刪除完成");
									if (mLoadingDialog.isShowing())
										mLoadingDialog.dismiss();
								}
							});
							return;
						case 8:
							delete3dBook(new deleteLimitBookListener() {
								@Override
								public void deleteFinish() {
									getDeviceSpace();
									SystemManager.dbgLog(TAG, "刪除完成");
									if (mLoadingDialog.isShowing())
										mLoadingDialog.dismiss();
								}
							});
							return;
						case 9:
							deleteArAllFiles(new deleteLimitBookListener() {
								@Override
								public void deleteFinish() {
									getDeviceSpace();
									SystemManager.dbgLog(TAG, "刪除完成");
									if (mLoadingDialog.isShowing())
										mLoadingDialog.dismiss();
								}
							});
							return;
						}
						// For book indexes, the return value is the number of books selected; the
						// completion listener only re-reads sizes, and getDeviceSpace's worker
						// then dismisses the dialog.
						int deleteTotalCount = deleteKeepLimitBook(index, new deleteLimitBookListener() {
							@Override
							public void deleteFinish() {
								getDeviceSpace();
								SystemManager.dbgLog(TAG, "刪除完成");
							}
						}, HBApplication.getAppContext());
						// When no book was selected, the dialog is closed here after 500
						// milliseconds instead of waiting on a delete callback.
						if (deleteTotalCount == 0) {
							if (mLoadingDialog.isShowing()) {
								new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
									@Override
									public void run() {
										mLoadingDialog.dismiss();
									}
								}, 500);
							}
						}
						SystemManager.dbgLog(TAG, "deleteTotalCount: " + deleteTotalCount);
					}
				});
		dlg.show();
	}

	/**
	 * Asks to clear all collected articles and then removes every article in mArticleList as one
	 * batch, counting both successes and failures so completion is detected once each article has
	 * reported.
	 */
	private void deleteArticle() {
		String message = "您要清除" + strDialogMsg[5];
		// Reset before each run because the counter is a field shared across confirmations.
		deleteCount = 0;
		CustomAlertDialogBuilder dlg = new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog,
				message, "否", "是", new CustomAlertDialogBuilder.CustomAlertDialogListener() {
					@Override
					public void onLeftBtnOnClick() {

					}

					@Override
					public void onRightBtnOnClick() {
						mLoadingDialog.show();
						List<String> articleID = new ArrayList<String>();
						List<Integer> isPlayFinishList = new ArrayList<Integer>();
						// articleID and isPlayFinishList are built in parallel, one entry per
						// article, with the flag fixed at 1 for every entry.
						for (CollectArticle ca : mArticleList) {
							articleID.add(ca.articleId);
							isPlayFinishList.add(1);
						}

						// Captured before the removal so the callbacks compare against the batch
						// size; for example, with 3 articles, two successes and one failure reach
						// 3 and trigger the refresh.
						final int count = articleID.size();
						CollectArticleLogic.getInstance().removeCollerctArticle(
								SystemManager.getInstance().getCurrentUser(), articleID, isPlayFinishList,
								getActivity(), new CollectArticleLogic.DeleteArticlesListener() {
									@Override
									public int getBookLogShelf() {
										return 21;
									}

									@Override
									public void deleteSuccess(String articleId, int bookStatus) {
										deleteCount++;
										if (deleteCount == count) {
											// Re-reads the article list, which posts a new count,
											// and then asks the Handler to dismiss the progress
											// dialog.
											getArticleCount();
											sendActivityMessage(MSG_WHAT_DISMISS_LOADING, 0, 0, null);
										}
									}

									@Override
									public void deleteFail(String articleId, int bookStatus) {
										deleteCount++;
										if (deleteCount == count) {
											getArticleCount();
											sendActivityMessage(MSG_WHAT_DISMISS_LOADING, 0, 0, null);
										}

									}
								});

					}
				});
		dlg.show();
	}

	/**
	 * Signals that a deletion batch has finished; the implementations in showDialogMsg re-read the
	 * sizes.
	 */
	private interface deleteLimitBookListener {
		public void deleteFinish();
	}

	/**
	 * Fills a Message from obtainMessage and queues it on mHandler. It can be called from worker
	 * threads because mHandler runs on the main looper, but mHandler must already exist.
	 */
	void sendActivityMessage(int what, int arg1, int arg2, Object obj) {
		Message message = mHandler.obtainMessage();
		message.what = what;
		message.arg1 = arg1;
		message.arg2 = arg2;
		message.obj = obj;
		mHandler.sendMessage(message);
	}

	@Override
	public void onClick(View v) {
		// Row ids map to the strDialogMsg indexes; index 5 has its own flow in deleteArticle.
		if (v.getId() == R.id.delete_all) {
			showDialogMsg(0);
		} else if (v.getId() == R.id.delete_one_week) {
			showDialogMsg(1);
		} else if (v.getId() == R.id.delete_one_month) {
			showDialogMsg(2);
		} else if (v.getId() == R.id.delete_three_month) {
			showDialogMsg(3);
		} else if (v.getId() == R.id.delete_one_year) {
			showDialogMsg(4);
		} else if (v.getId() == R.id.delete_ar_bookcase) {
			showDialogMsg(6);
		} else if (v.getId() == R.id.delete_ar_article) {
			showDialogMsg(7);
		} else if (v.getId() == R.id.delete_3d_book) {
			showDialogMsg(8);
		} else if (v.getId() == R.id.delete_all_ar_files) {
			showDialogMsg(9);
		} else if (v.getId() == R.id.btGoBack) {
			exitFragment();
		} else if (v.getId() == R.id.delete_article) {
			deleteArticle();
		}
	}

	private void exitFragment() {
		// Finishes the whole activity when it is a DialogActivity, or on a pad when the last menu
		// category preference is "-2"; otherwise it only pops this fragment off the back stack.
		String lastMenuLayout = BookShelfLogic.getInstance().getLastMenuPrefCategory();
		if (requireActivity() instanceof DialogActivity || (SystemManager.getInstance().isPad() == true && lastMenuLayout.equals("-2"))) {
			requireActivity().finish();
		} else {
			requireActivity().getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * Shared counters: deleteCount is for article batches, while deleteSuccess and deleteFail are
	 * for book batches.
	 */
	int deleteCount = 0;
	int deleteSuccess = 0, deleteFail = 0;

	/**
	 * Asks BookLogic for the books matching the index's day limit: -1 for all, then 7, 30, 90 and
	 * 365 for indexes 1 to 4, with an empty list for any other index. It hands them to
	 * moveBookList and returns how many were selected.
	 */
	public int deleteKeepLimitBook(int index, final deleteLimitBookListener listener, Context mContext) {
		List deleteBookList;
		// Both counters restart for each book batch.
		deleteSuccess = 0;
		deleteFail = 0;
		switch (index) {
		case 0:
			deleteBookList = BookLogic.getInstance().deleteKeepLimitBook(-1);
			SystemManager.dbgLog(TAG, "deleteBookList all size: " + deleteBookList.size());
			break;
		case 1:
			deleteBookList = BookLogic.getInstance().deleteKeepLimitBook(7);
			SystemManager.dbgLog(TAG, "deleteBookList 7 size: " + deleteBookList.size());
			break;
		case 2:
			deleteBookList = BookLogic.getInstance().deleteKeepLimitBook(30);
			SystemManager.dbgLog(TAG, "deleteBookList 30 size: " + deleteBookList.size());
			break;
		case 3:
			deleteBookList = BookLogic.getInstance().deleteKeepLimitBook(90);
			SystemManager.dbgLog(TAG, "deleteBookList 90 size: " + deleteBookList.size());
			break;
		case 4:
			deleteBookList = BookLogic.getInstance().deleteKeepLimitBook(365);
			SystemManager.dbgLog(TAG, "deleteBookList 365 size: " + deleteBookList.size());
			break;
		default:
			deleteBookList = new ArrayList<>();
		}
		// The list is captured in a final local so the anonymous callbacks can compare totals
		// against its size.
		final List finishSize = deleteBookList;
		BookLogic.getInstance().moveBookList(deleteBookList, new BookLogic.DeleteBookListener() {
			@Override
			public void deleteSuccess(String bookId) {
				deleteSuccess++;
				SystemManager.dbgLog(TAG, "deleteSuccess..deleteTotal: " + (deleteSuccess + deleteFail));
				// Completion is tested on the combined total. For example, in a batch of 4 with 3
				// successes and 1 failure, deleteFinish fires when the fourth result arrives,
				// whichever kind it is.
				if (deleteSuccess + deleteFail >= finishSize.size()) {
					if (listener != null) {
						listener.deleteFinish();
					}
				}
			}

			@Override
			public void deleteFail(String bookId) {

				SystemManager.dbgLog(TAG, "deleteFail..deleteTotal: " + (deleteSuccess + deleteFail));
				deleteFail++;
				if (deleteSuccess + deleteFail >= finishSize.size()) {
					if (listener != null) {
						listener.deleteFinish();
					}
				}
			}
		});

		// Returns the number of books selected for this batch, which showDialogMsg uses to decide
		// whether to close the dialog itself.
		return deleteBookList.size();
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	/**
	 * Deletes both AR bookcase directory trees on a new thread and calls the listener from that
	 * thread.
	 */
	private void deleteArBookcase(final deleteLimitBookListener listener) {
		Thread selfThread = new Thread(() -> {
		FileUtil.deleteTree(BookManager.getInstance().getBookARBookcaseDir());
		FileUtil.deleteTree(BookManager.getInstance().getLBSARBookcaseDir());
		if (listener != null) listener.deleteFinish();
		});
		selfThread.start();
	}

	private void deleteArArticle(final deleteLimitBookListener listener){
		Thread selfThread = new Thread(() -> {
			String tractDirPath = BookManager.getInstance().getBookTractDir();
			// Only the folders under the tract directory that FileUtil finds by the content name
			// .sfb are removed.
			List<String> tractFolders = FileUtil.getFoldersByContentName(tractDirPath, ".sfb");
			for (String folder : tractFolders) {
				FileUtil.deleteTree(folder);
			}
			if (listener != null) listener.deleteFinish();
		});
		selfThread.start();

	}
	/**
	 * Removes the folders under the tract directory that FileUtil matches by the folder name
	 * book3d, on a new thread, and then calls the listener from that thread.
	 */
	private void delete3dBook(final deleteLimitBookListener listener) {
		Thread selfThread = new Thread(() -> {
		String tractDirPath = BookManager.getInstance().getBookTractDir();
		List<String> book3dFolders = FileUtil.getFoldersByFolderName(tractDirPath, "book3d");
		for (String folder : book3dFolders) {
			FileUtil.deleteTree(folder);
		}
		if(listener != null) listener.deleteFinish();
		});
		selfThread.start();

	}

	/**
	 * Combines the three AR deletions in one thread: both bookcase trees, then the .sfb folders,
	 * then the book3d folders, with a single listener call at the end.
	 */
	private void deleteArAllFiles(final deleteLimitBookListener listener) {
		Thread selfThread = new Thread(() -> {
			FileUtil.deleteTree(BookManager.getInstance().getBookARBookcaseDir());
			FileUtil.deleteTree(BookManager.getInstance().getLBSARBookcaseDir());
			String tractDirPath = BookManager.getInstance().getBookTractDir();
			List<String> tractFolders = FileUtil.getFoldersByContentName(tractDirPath, ".sfb");
			for (String folder : tractFolders) {
				FileUtil.deleteTree(folder);
			}
			List<String> book3dFolders = FileUtil.getFoldersByFolderName(tractDirPath, "book3d");
			for (String folder : book3dFolders) {
				FileUtil.deleteTree(folder);
			}
			if(listener != null) listener.deleteFinish();
		});
		selfThread.start();
	}
}
