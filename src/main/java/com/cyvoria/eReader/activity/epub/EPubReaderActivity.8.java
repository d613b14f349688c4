package com.cyvoria.eReader.activity.epub;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.QuickPopupView;
import com.cyvoria.eReader.view.QuickPopupViewC;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import com.cyvoria.eReader.view.ReaderSettingView;
import com.cyvoria.eReader.view.ScrollToolView;
import com.cyvoria.eReader.viewer.epub.EPubRenderView;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;

public class EPubReaderActivity extends BaseReaderActivity implements
		OnFragmentAction {
	private static final String LOGTAG = EPubReaderActivity.class
			.getSimpleName();

	private Handler mHandler;
	protected FrameLayout popLayout;
	QuickPopupViewC popoutReportView, popoutSettingView;
	ReaderQuickMenuFragment mQuickMenuFragment;
	protected ScrollToolView scrollToolView;

	private EPubRenderView eRenderView;
	private ReaderSettingView mSettingView;
	boolean isSettingNow = false;
	private ImageView btnSetting;

	protected int mRecordChapter;
	protected double mRecordPercent;
	protected String bookId;

	private int mNowChapter = 1;
	private boolean mIsNeverOpen = false;

	private boolean isImportBook;
	private int[] mConcealChapter;

	public String translate(String sl, String tl, String text)
			throws IOException {
		// The sl and tl parameters are not used in building this URL.
		URL url = new URL("https://translate.google.com.tw/#auto/en/"
				+ URLEncoder.encode(text, "UTF-8"));
		URLConnection urlConnection = url.openConnection();
		urlConnection.setRequestProperty("User-Agent", "Something Else");
		BufferedReader br = new BufferedReader(new InputStreamReader(
				urlConnection.getInputStream()));

		String result = br.readLine();
		br.close();
		// Only the first line of the response is read; substring starts at index 2 and ends just
		// after the first "]" of "]]", so a line without "]]" makes indexOf return -1 and the end
		// index 0, which throws.
		result = result.substring(2, result.indexOf("]]") + 1);

		StringBuilder sb = new StringBuilder();
		// The split is on double quotes not preceded by a backslash, so escaped quotes stay inside
		// a piece; every eighth piece from index 1 is taken as translated text.
		String[] splits = result.split("(?<!\\\\)\"");
		for (int i = 1; i < splits.length; i += 8)
			sb.append(splits[i]);
		// Literal "\n" sequences become newlines first, then any remaining backslash escape is
		// reduced to the escaped character.
		return sb.toString().replace("\\n", "\n")
				.replaceAll("\\\\(.)", "$1");
	}

	public void NextChapter() {

		// Both directions derive the target from the renderer's current chapter rather than
		// mNowChapter, so the two can differ until a change succeeds.
		int toChapter = eRenderView.getCurrentChapter() + 1;
		int nextchapter = chaeckIsConcealChapter(toChapter, true);

		// Only a chapter the trial allows is opened; otherwise the recommend alert is shown
		// instead of navigating.
		if (checkTrialChapter(nextchapter)) {
			mNowChapter = nextchapter;
			changeChaptePage(nextchapter, false, true);
		} else
			showRecommendAlert();

		Log.d(LOGTAG, "onDownloadFinish...NextChapter():" + nextchapter);
	}

	public void PeviousChapter(boolean isShowEndPage) {

		int toChapter = eRenderView.getCurrentChapter() - 1;
		int prevchapter = chaeckIsConcealChapter(toChapter, false);

		// Unlike NextChapter, a disallowed previous chapter is ignored silently.
		if (checkTrialChapter(prevchapter)) {
			mNowChapter = prevchapter;
			changeChaptePage(mNowChapter, isShowEndPage, true);
		}

		Log.d(LOGTAG, "onDownloadFinish...PeviousChapter():" + isShowEndPage);
	}

	// Skips concealed chapters (and directories or chapter 2) in the given direction
	private int chaeckIsConcealChapter(int toChapter, boolean increase) {

		// mConcealChapter must be sorted ascending, since binarySearch on an unsorted array gives
		// undefined results; a hit returns an index of 0 or more, a miss a negative value.
		int find = Arrays.binarySearch(mConcealChapter, toChapter);
		if (isImportBook) {

			boolean isDirectory = checkChapterIsDirectory(toChapter);
			// Chapter 0 is never skipped even if concealed, so walking backwards stops there;
			// walking forwards has no upper bound here, so callers check the result against the
			// book's total chapters.
			if ((toChapter > 0 && find > -1) || isDirectory) {
				// The recursion continues one step at a time until it reaches a chapter that is
				// neither concealed nor skipped, so a run of concealed chapters is crossed in one
				// call.
				if (increase)
					toChapter = chaeckIsConcealChapter(toChapter + 1, true);
				else
					toChapter = chaeckIsConcealChapter(toChapter - 1, false);
			}

		} else {

			// For books that are not imported, chapter 2 is always skipped along with concealed
			// chapters, so stepping forward from 1 lands on 3 and stepping back from 3 lands on 1.
			if ((toChapter > 0 && find > -1) || toChapter == 2) {
				if (increase)
					toChapter = chaeckIsConcealChapter(toChapter + 1, true);
				else
					toChapter = chaeckIsConcealChapter(toChapter - 1, false);
			}
		}

		return toChapter;
	}

	private int getIsTrialChapter(int chapter) {

		int result = -1;

		// When the book gives no trial access, an error is reported and -1 is returned without
		// scanning chapters.
		if (BookLogic.getInstance().checkTrialChByBook(bookId) == false)
			openBookChapterError();
		else {

			if (chapter <= eRenderView.getBookTotalChapter()) {

				boolean isCanRead = BookLogic.getInstance()
						.checkTrialBookChapter(bookId, chapter);
				int find = Arrays.binarySearch(mConcealChapter, chapter);

				Log.d(LOGTAG, "getIsTrialChapter chapter " + chapter
						+ ",find:" + find + ",isCanRead:" + isCanRead);

				// A miss from binarySearch is negative, but a hit at index 0 also passes this
				// test, so the first concealed chapter in the sorted array is still accepted when
				// readable.
				if (isCanRead == true && find <= 0)
					result = chapter;
				else
					result = getIsTrialChapter(chapter + 1);
			}
		}

		return result;
	}

	private boolean chaeckIsTopChapter(int toChapter) {

		boolean result = true;
		int find = Arrays.binarySearch(mConcealChapter, toChapter);

		// Chapter 0 always counts as the top; any other chapter is top only if skipping backwards
		// over hidden chapters drops below 1.
		if (toChapter != 0) {

			if (isImportBook) {

				boolean isDirectory = checkChapterIsDirectory(toChapter);
				// The threshold here is 1 rather than 0 as in chaeckIsConcealChapter, so a
				// concealed chapter 1 is not skipped by this first check.
				if ((toChapter > 1 && find > -1) || isDirectory)
					toChapter = chaeckIsConcealChapter(toChapter - 1, false);
			} else {

				if ((toChapter > 1 && find > -1) || toChapter == 2)
					toChapter = chaeckIsConcealChapter(toChapter - 1, false);
			}

			if (toChapter >= 1)
				result = false;
		}

		return result;
	}

	private boolean chaeckIsEndChapter(int toChapter) {

		boolean result = true;
		int find = Arrays.binarySearch(mConcealChapter, toChapter);

		if (isImportBook) {

			boolean isDirectory = checkChapterIsDirectory(toChapter);
			if ((toChapter > 1 && find > -1) || isDirectory)
				toChapter = chaeckIsConcealChapter(toChapter + 1, true);
		} else {
			if ((toChapter > 1 && find > -1) || toChapter == 2)
				toChapter = chaeckIsConcealChapter(toChapter + 1, true);
		}

		// A chapter is the end when, after skipping hidden chapters forward, it passes
		// getBookTotalChapter(); chapter numbers are compared 1-based against that total.
		if (toChapter <= eRenderView.getBookTotalChapter())
			result = false;

		return result;
	}

	private void showSettingView(View v) {

		btnSetting.setBackgroundResource(R.drawable.btn_setting);
		popoutSettingView = new QuickPopupViewC(v.getContext(),
				QuickPopupView.QuickOrientation.VERTICAL,
				QuickPopupView.QuickPositionPriority.DOWN, true,
				SystemManager.getInstance().convertDpToPixel(290.0F),
				SystemManager.getInstance().convertDpToPixel(300.0F),
				SystemManager.getInstance().convertDpToPixel(9.0F));
		popoutSettingView.setArrowUpImageResource(R.drawable.setting_arrow);

		mSettingView = new ReaderSettingView(this, 0,
				new ReaderSettingView.ReaderSettingListener() {

					@Override
					public void OnTextSizeIncrease() {

						BookSetting bs = BookLogic.getInstance()
								.getBookSetting();
						int[] sizeList = BookLogic.getInstance()
								.getFontSizeList();
						int index = bs.getFontLevel();
						// Font level is an index into getFontSizeList(), kept within 0 to
						// length-1; at the largest size nothing is saved and the popup just
						// closes.
						if (index < sizeList.length - 1) {
							bs.setFontLevel(index + 1);
							// The last read chapter and percent are captured before the setting is
							// saved, so the reload can return to the same place; the stored
							// fraction is scaled to 0-100.
							mRecordChapter = BookLogic.getInstance()
									.getLastReadChapter(bookId);
							mRecordPercent = BookLogic.getInstance()
									.getLastReadPercent(bookId) * 100.0;
							BookLogic.getInstance().updateBookSetting(bs);
							showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
							// isSettingNow marks that the coming reload was caused by a setting
							// change.
							isSettingNow = true;
						}
						popoutSettingView.dismiss();

					}

					@Override
					public void OnTextSizeDecrease() {

						BookSetting bs = BookLogic.getInstance()
								.getBookSetting();
						int index = bs.getFontLevel();
						if (index > 0) {
							bs.setFontLevel(index - 1);
							mRecordChapter = BookLogic.getInstance()
									.getLastReadChapter(bookId);
							mRecordPercent = BookLogic.getInstance()
									.getLastReadPercent(bookId) * 100.0;
							BookLogic.getInstance().updateBookSetting(bs);
							showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
							isSettingNow = true;
						}
						popoutSettingView.dismiss();
					}

					@Override
					public void OnSettingRow1() {

						BookSetting bs = BookLogic.getInstance()
								.getBookSetting();
						bs.setLineHeight((float) 1.0);
						mRecordChapter = BookLogic.getInstance()
								.getLastReadChapter(bookId);
						mRecordPercent = BookLogic.getInstance()
								.getLastReadPercent(bookId) * 100.0;
						BookLogic.getInstance().updateBookSetting(bs);
						showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
						isSettingNow = true;
						popoutSettingView.dismiss();
					}

					@Override
					public void OnSettingRow2() {

						BookSetting bs = BookLogic.getInstance()
								.getBookSetting();
						bs.setLineHeight((float) 1.2);
						mRecordChapter = BookLogic.getInstance()
								.getLastReadChapter(bookId);
						mRecordPercent = BookLogic.getInstance()
								.getLastReadPercent(bookId) * 100.0;
						BookLogic.getInstance().updateBookSetting(bs);
						showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
						isSettingNow = true;
						popoutSettingView.dismiss();
					}

					@Override
					public void OnSettingRow3() {

						BookSetting bs = BookLogic.getInstance()
								.getBookSetting();
						bs.setLineHeight((float) 1.4);
						mRecordChapter = BookLogic.getInstance()
								.getLastReadChapter(bookId);
						mRecordPercent = BookLogic.getInstance()
								.getLastReadPercent(bookId) * 100.0;
						BookLogic.getInstance().updateBookSetting(bs);
						showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
						isSettingNow = true;
						popoutSettingView.dismiss();
					}

					@Override
					public void OnSettingMargin1() {

						BookSetting bs = BookLogic.getInstance()
								.getBookSetting();
						bs.setMargin(0);
						mRecordChapter = BookLogic.getInstance()
								.getLastReadChapter(bookId);
						mRecordPercent = BookLogic.getInstance()
								.getLastReadPercent(bookId) * 100.0;
						BookLogic.getInstance().updateBookSetting(bs);
						showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
						isSettingNow = true;
						popoutSettingView.dismiss();
					}

					@Override
					public void OnSettingMargin2() {

						BookSetting bs = BookLogic.getInstance()
								.getBookSetting();
						bs.setMargin(5);
						mRecordChapter = BookLogic.getInstance()
								.getLastReadChapter(bookId);
						mRecordPercent = BookLogic.getInstance()
								.getLastReadPercent(bookId) * 100.0;
						BookLogic.getInstance().updateBookSetting(bs);
						showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
						isSettingNow = true;
						popoutSettingView.dismiss();
					}

					@Override
					public void OnSettingMargin3() {

						BookSetting bs = BookLogic.getInstance()
								.getBookSetting();
						bs.setMargin(10);
						mRecordChapter = BookLogic.getInstance()
								.getLastReadChapter(bookId);
						mRecordPercent = BookLogic.getInstance()
								.getLastReadPercent(bookId) * 100.0;
						BookLogic.getInstance().updateBookSetting(bs);
						showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
						isSettingNow = true;
						popoutSettingView.dismiss();
					}

					@Override
					public void OnSettingDayNight() {

						BookSetting bs = BookLogic.getInstance()
								.getBookSetting();
						// Day/night toggles by exact string match on the dark background; any
						// other background value, including a differently cased one, switches to
						// dark.
						if (bs.getBackgroundColor().equals("#252525")) {
							bs.setBackgroundColor("#F4F4F4");
							bs.setFontColor("#000000");
						} else {
							bs.setBackgroundColor("#252525");
							bs.setFontColor("#9FB2B6");
						}
						mRecordChapter = BookLogic.getInstance()
								.getLastReadChapter(bookId);
						mRecordPercent = BookLogic.getInstance()
								.getLastReadPercent(bookId) * 100.0;
						BookLogic.getInstance().updateBookSetting(bs);
						showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
						isSettingNow = true;
						popoutSettingView.dismiss();
					}

					@Override
					public void OnVerticalMode() {

						Log.d(LOGTAG, "OnVerticalMode() ...");
						BookSetting bs = BookLogic.getInstance()
								.getBookSetting();
						if (bs.isVertical == true)
							bs.setVertical(false);
						else
							bs.setVertical(true);

						mRecordChapter = BookLogic.getInstance()
								.getLastReadChapter(bookId);
						mRecordPercent = BookLogic.getInstance()
								.getLastReadPercent(bookId) * 100.0;

						BookLogic.getInstance().updateBookSetting(bs);
						showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
						isSettingNow = true;

						popoutSettingView.dismiss();
					}

				});
		popoutSettingView.addChildView(mSettingView);
		popoutSettingView.setOutsideTouchable(false);
		popoutSettingView.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {

				btnSetting
						.setBackgroundResource(R.drawable.btn_setting_selector);
				// The field is cleared on dismiss so showQuickMenu's null checks reflect whether a
				// popup is still open.
				popoutSettingView = null;

			}
		});
		popoutSettingView.setFocusable(false);
		popoutSettingView.showAt(v, QuickPopupView.QuickPosition.BOTTOM);
	}

	private void showQuickMenu(boolean isOpenBookInfo) {

		// Any open report or setting popup is closed first so it does not stay over the quick
		// menu.
		if (popoutReportView != null) {
			if (popoutReportView.isShowing())
				popoutReportView.dismiss();
		}

		if (popoutSettingView != null) {
			if (popoutSettingView.isShowing())
				popoutSettingView.dismiss();
		}

		// The fragment and its arguments are built once and reused until closeQuickMenu clears the
		// field, so a later isOpenBookInfo value is ignored while it exists.
		if (mQuickMenuFragment == null) {

			mQuickMenuFragment = new ReaderQuickMenuFragment();
			Bundle bundle = new Bundle();
			bundle.putString("bookId", bookId);
			bundle.putInt("format", 0);
			bundle.putBoolean("isOpenEditModel", isImportBook);
			bundle.putBoolean("isOpenBookInfo", isOpenBookInfo);
			bundle.putBoolean("isNeverOpen", mIsNeverOpen);
			bundle.putInt("popupId", R.id.popLayout);
			mQuickMenuFragment.setArguments(bundle);
			mQuickMenuFragment
					.setQuickMenuListener(new ReaderQuickMenuFragment.QuickMenuListener() {

						@Override
						public int getNowChapter() {
							return eRenderView.getCurrentChapter();
						}

						@Override
						public void selected(
								final ReaderQuickMenuView.QuickMenuItem item,
								final ReaderQuickMenuView.SelectedCursorItem selected) {

							// Navigation runs after a 100 ms delay on mHandler rather than
							// directly inside the menu callback.
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {

									if (item == ReaderQuickMenuView.QuickMenuItem.MARK) {

										eRenderView
												.showChapterAndPagePercent(
														selected.chapter,
														selected.percent);

									} else if (item == ReaderQuickMenuView.QuickMenuItem.CATALOG) {

										mNowChapter = selected.chapter;
										changeChaptePage(mNowChapter, false,
												false);

									} else if (item == ReaderQuickMenuView.QuickMenuItem.NOTE) {

										eRenderView
												.showChapterAndPagePercent(
														selected.chapter,
														selected.percent);
									}
									showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
								}
							}, 100);
						}

						@Override
						public void closeQuickMenu() {
							Log.d(LOGTAG, "closeQuickMenu()...");
							scrollToolView.hideBottomToolBar();
							// Popping the back stack removes the quick menu added below with
							// addToBackStack.
							getSupportFragmentManager().popBackStack();
							checkBookmark();
							removeHighlight();
							restoreHightLight();
							if (mQuickMenuFragment != null)
								mQuickMenuFragment.destroyLoader();
							mQuickMenuFragment = null;
						}
					});
		}

		Fragment f = getSupportFragmentManager().findFragmentByTag(
				"quick_menu");
		// The "quick_menu" tag check keeps a second tap from stacking another copy of the
		// fragment.
		if (f == null) {

			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setCustomAnimations(R.anim.right_in, R.anim.fragment_out,
					R.anim.fragment_out, R.anim.right_out);
			ft.replace(R.id.popLayout, mQuickMenuFragment, "quick_menu");
			ft.addToBackStack(null);
			// commitAllowingStateLoss lets this commit even after state is saved, at the cost of
			// the transaction possibly being lost on restore.
			ft.commitAllowingStateLoss();
			// Pending transactions run at once so the fragment is attached before clearMenu runs.
			getSupportFragmentManager().executePendingTransactions();
			clearMenu();
		}
	}
}
