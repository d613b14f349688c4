package com.cyvoria.eReader.activity.ppdf;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.ReaderToolViewV6;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.PDFViewer;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePagerAdapter;
import com.cyvoria.eReader.viewer.purepdf.PPdfBook;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;

public class NewPurePdfActivity extends BaseReaderActivity implements
		DownloadLogic.DownloadingListener, LoaderManager.LoaderCallbacks<Cursor>,OnFragmentAction {

	protected PPdfBook pdfBook;
	protected Handler mHandler;
	protected BookInfo bookInfo;
	protected String userID, bookID;
	protected boolean isRecommend;
	protected boolean isSingleChapter;
	protected boolean isImportBook;

	protected HashMap<String, BookInfo> mMultipleBookInfo;
	// format key (5, 0, or 6 for a multi-media book) -> book id
	protected HashMap<Integer, String> mMultipleBookFromat;

	// pdf viewer
	protected PDFViewer pdfViewer;
	protected int currentPage = 0;
	protected int prePage = -1;

	// slide
	protected PreviewSlidePagerAdapter mPreviewPagerAdapter;
	protected PDFViewPager mPreviewPager;
	protected List<String> mPreviewList;
	protected FrameLayout changePageAlertLayout;
	protected boolean filterViewPagerOnTouch = false;
	protected boolean isViewPagerGesture = false;
	private boolean is_two_page_mode;
	private boolean is_portrait_mode;

	protected boolean isRightDirection;

	private boolean isCloseBookExtendInfo;

	// pop up
	private CustomAlertDialogBuilder  mDownloadDialog;
	protected Dialog mPasswordDialog;

	// tool view
	protected ReaderToolViewV6 mToolView;

	// mark page list
	private List<Integer> mMarkPageList;

	private int gobackPageNo;


	// Tool view listener
	private ReaderToolViewV6.ReaderToolViewListener mReaderToolListener;

	// 數據提供
	private ReaderToolViewV6.ReaderToolViewDataProcessListener mReaderToolDataListener;

	private void initPreviewPager() {
		if(pdfBook == null)
			return;
		mPreviewPagerAdapter = new PreviewSlidePagerAdapter(
				getSupportFragmentManager(), this, mPreviewList,
				isRightDirection, 0, is_portrait_mode, isRecommend || isSingleChapter);
		mPreviewPagerAdapter.openExtendView();

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mPreviewPager.setVisibility(View.VISIBLE);
				mPreviewPager.setSaveEnabled(false);
				mPreviewPager.setAdapter(mPreviewPagerAdapter);
			}
		});
		mPreviewPager.setPDFViewPagerListener(new PDFViewPager.PDFViewPagerListener() {

			@Override
			public boolean isOnRightSide() {
				try {
					// 30 is passed to the viewer's edge checks. If the viewer throws, the edge
					// tests and pagerCanScroll report true so paging still works.
					if (pdfViewer.isOnRightSide(30)) {
						return true;
					}
				} catch (Exception e) {
					return true;
				}
				return false;
			}

			@Override
			public boolean isOnLeftSide() {
				try {
					if (pdfViewer.isOnLeftSide(30)) {
						return true;
					}
				} catch (Exception e) {
					return true;
				}
				return false;
			}

			@Override
			public boolean pagerCanScroll() {
				try {
					return pdfViewer.isFitScale();
				} catch (Exception e) {
					return true;
				}
			}

			@Override
			public boolean filterOnTouch() {
				// Records that the pager saw a touch; the returned flag decides whether the pager
				// ignores it.
				isViewPagerGesture = true;
				return filterViewPagerOnTouch;
			}

			@Override
			public boolean isLargeImage() {
				return false;
			}

			@Override
			public boolean isPdf() {
				return true;
			}

			@Override
			public boolean isBookLife() {
				return false;
			}
		});
		mPreviewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private int offset_batch = 0;
			private int pos_prev	 = 0;
			private int offset_cnt	 = 0;
			private boolean is_scroll = false;

			@Override
			public void onPageSelected(int position) {

				int page = 0;
				int index = position;
				if (!isRightDirection) {//不是正翻
					// In right-to-left reading the pager is laid out in reverse, so position 0 is
					// the last spread; index is always the logical spread from the book's start.
					// With 10 spreads, position 2 gives index 7.
					index = mPreviewPagerAdapter.getCount() - 1 - position;
				}

				/* save current page for go-back */
				if (NewPurePdfActivity.this.gobackPageNo == -1) {
					NewPurePdfActivity.this.gobackPageNo = index;
					UserPreferencesManager.getInstance().setPDFGobackPosition(userID, NewPurePdfActivity.this.gobackPageNo + "");
				} else {
					NewPurePdfActivity.this.gobackPageNo = index;
				}


				if (mMarkPageList != null) {
					if (mMarkPageList.contains(index)) {
						refreshWatermark(true);
					} else {
						refreshWatermark(false);
					}
				}

				if (!is_portrait_mode && is_two_page_mode) {
					if(isRightDirection) {
						// Recommend and single-chapter books have no lone cover spread, so spread
						// i starts at page index i*2 and the page number comes from pdfBook rather
						// than the raw index.
						if (isRecommend || isSingleChapter) {
							// pdf只知道頁碼，不是知道章節
							page = (index == mPreviewPagerAdapter.getCount() - 1) ?
									pdfBook.getPageNo(pdfBook.getTotalPageNum() -1)
									: pdfBook.getPageNo(index*2);
						} else {
							// Normal two-page layout shows the cover alone at spread 0, then pairs
							// (1,2), (3,4) and so on, so spread i starts at page (i-1)*2+1; spread
							// 3 starts at page 5. The last spread maps to the final page instead.
							page = (index == 0) ? 0 :
									(index == mPreviewPagerAdapter.getCount() - 1) ?
											pdfBook.getPageNo(pdfBook.getTotalPageNum() -1)
											: (index-1)*2+1;
						}

					} else {
						if (isRecommend || isSingleChapter) {
							// pdf只知道頁碼，不是知道章節
							page = (index == mPreviewPagerAdapter.getCount() - 1) ?
									pdfBook.getPageNo(pdfBook.getTotalPageNum() - 1)
									: pdfBook.getPageNo(index*2);
						} else {
								page = (index == mPreviewPagerAdapter.getCount() - 1) ?
										pdfBook.getPageNo(pdfBook.getTotalPageNum() -1)
										: (index == 0) ?
												0 : (index-1)*2+1;
						}
					}
				} else {
					page = pdfBook.getPageNo(index);
				}

				prePage = currentPage;
				currentPage = page;

				if (mReaderToolDataListener.hasSummary()) {
					mToolView.setSummaryBtnVisibility(View.VISIBLE);
				} else {
					mToolView.setSummaryBtnVisibility(View.INVISIBLE);
				}

				checkPageIsReady(currentPage);

				pos_prev = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				if (positionOffsetPixels > 0) {
					is_scroll = true;
					offset_batch = positionOffsetPixels;
				}

				// Scroll callbacks with no pixel offset are counted; three of them, or any real
				// offset, count as a gesture that hides the extend info.
				if (offset_batch == 0)
					offset_cnt++;

				if (offset_cnt >= 3 || is_scroll) {
					closeBookExtendInfo();
				}

				if (positionOffsetPixels == 0) {
					refreshChangePageAlert();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					changePageAlertLayout.setVisibility(View.GONE);
				} else {
					if(isCloseBookExtendInfo){
						addInitBookExtendInfoThread(currentPage);
					}
					// Only after a real gesture does the drag end get passed to the viewer. A
					// gesture with no offset at position 0 or the last position means the user
					// pushed against an edge, so the first- or end-page message is shown, with the
					// ends swapped in right-to-left mode.
					if (offset_cnt > 3 || offset_batch != 0) {
						try {
							pdfViewer.onDragEnd();
						} catch (Exception e) {
						}
						if (!isRightDirection && !is_scroll) {
							if (pos_prev == 0 && offset_batch == 0) {
								openEndPageMsg();
							} else if (pos_prev == mPreviewPagerAdapter.getCount() - 1 && offset_batch == 0) {
								openFirstPageMsg();
							}
						} else {
							if(!is_scroll) {
								if (pos_prev == 0 && offset_batch == 0) {
									openFirstPageMsg();
								} else if (pos_prev == mPreviewPagerAdapter.getCount() - 1 && offset_batch == 0) {
									openEndPageMsg();
								}
							}
						}

						// Both branches reset the gesture counters so the next drag starts from
						// zero.
						offset_batch = 0;
						offset_cnt = 0;
						is_scroll = false;
					} else {
						offset_batch = 0;
						offset_cnt = 0;
						is_scroll = false;
					}

				}
			}
		});

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Reverse of the onPageSelected mapping: turns the current page back into a pager
				// position. Integer.MAX_VALUE from getPageIndex is treated as the end of the book.
				int pagePosition = pdfBook.getPageIndex(currentPage);
				if (!is_portrait_mode && is_two_page_mode) {
					if(isRightDirection) {
						if (pagePosition == Integer.MAX_VALUE) {
							pagePosition = mPreviewPagerAdapter.getCount() - 1;
						} else if (isRecommend || isSingleChapter) {
							pagePosition /= 2;
						} else {
							// Inverse of (i-1)*2+1: page 5 gives (5+1)/2 = 3, and page 6 also
							// gives 3, so both pages of a pair land on the same spread.
							pagePosition = pagePosition != 0 ?
									(++pagePosition) / 2 : 0;
						}
					} else {
						if (pagePosition == Integer.MAX_VALUE) {
							pagePosition = 0;
						} else {
							pagePosition = isRecommend || isSingleChapter ?
									pagePosition / 2 : pagePosition != 0 ? (++pagePosition) / 2 : 0;
							// Mirror the logical spread into the reversed right-to-left pager
							// order.
							pagePosition = mPreviewPagerAdapter.getCount() - 1 - pagePosition;
						}
					}
				} else {
					if (!isRightDirection) {
						pagePosition = mPreviewPagerAdapter.getCount() - 1 - pagePosition;
					}
				}

				mPreviewPager.setCurrentItem(pagePosition, false);

				// Setting item 0 on a fresh adapter may not fire onPageSelected, so the readiness
				// check and watermark are run here directly.
				if (pagePosition == 0) {
					checkPageIsReady(currentPage);

					if (mMarkPageList != null) {
						boolean isShow = mMarkPageList.contains(pagePosition);
						if (isShow) {
							refreshWatermark(true);
						} else {
							refreshWatermark(false);
						}
					}
				}
			}
		});
	}

	private void initMultiFormat() {
		// Format switching is offered only for regular owned books; single-chapter, imported and
		// recommended books keep a single format.
		if (bookInfo != null &&  !isSingleChapter && !isImportBook && !isRecommend) {
			List<BookInfo> list = null;
			String userID = SystemManager.getInstance().getCurrentUser();
			list = BookLogic.getInstance().getMultipleFormatBookList(
					userID, bookInfo.getBook_ISBN(),
					bookInfo.getBookVersion());
			// Maps are created only when more than one format exists, so a null map means no
			// switching. Formats other than 5 and non-multi-media books all share key 0; a later
			// book with the same key replaces the earlier one.
			if (list.size() > 1) {
				mMultipleBookInfo = new HashMap<>();
				mMultipleBookFromat = new HashMap<>();
				for (BookInfo info : list) {
					String bookID = info.getBook_id();
					if(info.isMultiMedia()){
						mMultipleBookFromat.put(6, bookID);
					}else {
						int format = info.getFormat();
						if (format == 5) {
							mMultipleBookFromat.put(5, bookID);
						} else {
							mMultipleBookFromat.put(0, bookID);
						}
					}
					mMultipleBookInfo.put(bookID, info);
				}
			}
		}
	}

	private void updateFormatTool() {
		if (mToolView == null)
			return;

		if (mMultipleBookInfo == null || mMultipleBookFromat == null || mMultipleBookInfo.size() <= 1) {
			mToolView.setFormatTool(false, false, false,false);
			return;
		}

		boolean hasFormat5 = mMultipleBookFromat.containsKey(5);
		boolean hasFormat0 = mMultipleBookFromat.containsKey(0);
		boolean hasFormat6 = mMultipleBookFromat.containsKey(6);

		BookInfo bookInfo5 = null;
		if (hasFormat5)
			bookInfo5 = mMultipleBookInfo.get(mMultipleBookFromat.get(5));

		// A download state of 7 is what the format tool treats as already downloaded.
		boolean isDownload5 = bookInfo5 != null
				&& bookInfo5.getDownloadState() == 7;

		BookInfo bookInfo0 = null;
		if (hasFormat0)
			bookInfo0 = mMultipleBookInfo.get(mMultipleBookFromat.get(0));

		boolean isDownload0 = bookInfo0 != null
				&& bookInfo0.getDownloadState() == 7;

		BookInfo bookInfo6 = null;
		if (hasFormat6)
			bookInfo6 = mMultipleBookInfo.get(mMultipleBookFromat.get(6));

		boolean isDownload6 = bookInfo6 != null
				&& bookInfo6.getDownloadState() == 7;


		mToolView.setFormatTool(true, hasFormat5, hasFormat0, hasFormat6);
		mToolView.refreshFormatTool(isDownload5,isDownload0,isDownload6);
	}

	// 初始化工具条
	private void initToolView() {
		mToolView = (ReaderToolViewV6) findViewById(R.id.reader_tool_view);
		mToolView.init(0, mReaderToolListener,mReaderToolDataListener);
		initMultiFormat();
		updateFormatTool();
	}

	//1MB（兆）=1024KB（千字节）
	//1KB（千字节）= 1024byte （字节)
	private String getSizeString(String sizeStr) {
		try {
			// sizeStr is in bytes. Below 1 MB it is shown as whole kilobytes, so "2048" gives
			// "2.0KB". Otherwise the MB value is cut, not rounded, to one decimal: 1572864 gives
			// "1.5MB". Any parse failure gives "0.0KB".
			float fileSize = Float.parseFloat(sizeStr) / 1024f / 1024f;
			if (fileSize < 1) {
				long size = Long.parseLong(sizeStr) / 1024;
				return (float) size + "KB";
			} else {
				String SizeStr = fileSize + "";
				int zeroIndex = SizeStr.indexOf(".");
				// Float.toString always contains a dot for finite values, so zeroIndex+2 keeps
				// exactly one digit after it.
				SizeStr = SizeStr.substring(0, zeroIndex) + SizeStr.substring(zeroIndex, zeroIndex + 2) + "MB";
				return SizeStr;
			}
		} catch (Exception e) {
			return "0.0KB";
		}
	}

	// 下载提示对话框
	private synchronized void showDownloadBookDialog(final String bookId,
			final String formatName, final String fileSize) {
		if (NewPurePdfActivity.this.mHandler == null)
			return;

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Only one download dialog is shown at a time; a new request replaces the old one.
				if (mDownloadDialog != null)
					mDownloadDialog.dismiss();

				String content = null;
				String leftStr = null;
				String rightStr = null;
				// With size and format it asks to download, with only a format it reports
				// completion, and with neither it shows a downloading notice. Only the first
				// variant has buttons.
				if(formatName != null && fileSize != null) {
					content = getString(R.string.reader_download_dialog_text_start);
					leftStr = getString(R.string.reader_button_no);
					rightStr = getString(R.string.book_info_download);
					StringBuilder builder = new StringBuilder();
					Formatter mFormatter = new Formatter(builder);
					mFormatter.format(content, formatName, getSizeString(fileSize));
					mFormatter.close();
					content = builder.toString();
				}else if(formatName != null){
					content = getString(R.string.reader_download_dialog_text_completed);
					StringBuilder builder = new StringBuilder();
					Formatter mFormatter = new Formatter(builder);
					mFormatter.format(content, formatName);
					mFormatter.close();
					content = builder.toString();
				}else{
					content = getString(R.string.reader_download_dialog_text_downloading);
				}
				mDownloadDialog = new CustomAlertDialogBuilder(NewPurePdfActivity.this,
						R.style.ShelfBookInfoDialog, content,
						leftStr,rightStr,
						new CustomAlertDialogBuilder.CustomAlertDialogListener() {
							@Override
							public void onLeftBtnOnClick() {
								mDownloadDialog = null;
							}

							@Override
							public void onRightBtnOnClick() {
								BookInfo info = getMultipleBookInfoByBookId(bookId);
								if (info != null) {
									// State 4 is set on the cached BookInfo before the download
									// starts.
									info.setDownloadState(4);
									DownloadLogic.getInstance().startDownload(
											userID,
											bookId,
											BookLogic
													.getInstance()
													.convertLogShelfType(
															BookLogic.BookSelfType.Reader));
								}
								mDownloadDialog = null;
							}
						});
				mDownloadDialog.setCancelable(true);
				mDownloadDialog.show();
				// A dialog without buttons closes itself after three seconds unless it was already
				// closed.
				if(leftStr == null && rightStr == null)
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(mDownloadDialog != null) {
								mDownloadDialog.dismiss();
								mDownloadDialog = null;
							}
						}
					}, 3000);
			}
		});
	}

	private BookInfo getMultipleBookInfoByBookId(String bookId) {
		if (mMultipleBookInfo != null && mMultipleBookInfo.containsKey(bookId)) {
			return mMultipleBookInfo.get(bookId);
		}
		return null;
	}

	// 需要输入密码对话框
	private void openInputPasswordDialog(final boolean isError) {
		synchronized (NewPurePdfActivity.this) {
			// Locking the activity and checking isShowing keeps repeated password requests from
			// stacking dialogs.
			if (mPasswordDialog != null && mPasswordDialog.isShowing()) {
				return;
			}

			String msg = (isError)
					? getString(R.string.book_import_need_password_fail_msg)
					: getString(R.string.book_import_need_password_msg);

			mPasswordDialog = new CustomAlertDialogBuilder(
					NewPurePdfActivity.this, R.style.ShelfBookInfoDialog, msg, getString(R.string.reader_button_ok),new CustomAlertDialogBuilder.CustomInputAlertDialogListener() {
						@Override
						public void onLeftBtnOnClick(String input) {
							mPasswordDialog = null;
							// The entered password is stored before the book is reopened, so the
							// reopen can use it; a failed open shows the error message.
							BookDBManager.getInst().updateBookDownloadedPassword(userID, bookID, input);
							
							try {
								initOpenBook();
							} catch (Exception e) {
								e.printStackTrace();
								openBookErrorMsg();
							}
						}

						@Override
						public void onRightBtnOnClick(String input) {
							mPasswordDialog = null;
						}

					});
			mPasswordDialog.setCancelable(true);
			mPasswordDialog.show();
		}
	}

}
