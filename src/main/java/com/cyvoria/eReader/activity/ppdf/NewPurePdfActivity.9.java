package com.cyvoria.eReader.activity.ppdf;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.Toast;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookPaint;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.PdfPaintBarView;
import com.cyvoria.eReader.view.ReaderAlertView;
import com.cyvoria.eReader.view.ReaderChgPageAlertView;
import com.cyvoria.eReader.view.ReaderToolViewV6;
import com.cyvoria.eReader.view.draw.DrawViewEx;
import com.cyvoria.eReader.view.draw.SVGPath;
import com.cyvoria.eReader.viewer.ppdf.PDFViewer;
import com.cyvoria.eReader.viewer.purepdf.PPdfBook;
import com.cyvoria.eReader.viewer.view.ChapterGalleryAdapter;
import com.cyvoria.eReader.viewer.view.ImageViewerActionBar;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class NewPurePdfActivity extends BaseReaderActivity
        implements DownloadLogic.DownloadingListener,
                LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {

	public static final String TAG;

	/**
	 * Main View Variable
	 * */
	/** 執行pdf show的thread **/
	protected Handler mHandler;
	/** pdf的目前頁數 **/
	protected int currentPage = 0;
	/** 要開啟的pdf的bookid **/
	protected String bookID;

	protected int mTuyaSeqId;
	protected String  mTuyaFileName;
	/** 阻擋viewpager onTouch**/
	protected boolean filterViewPagerOnTouch = false;

	/** pdf **/
	protected PPdfBook pdfBook;
	protected PDFViewer pdfViewer;
	/** 判斷是否可build gallery */
	protected boolean openGallery;
	/**
	 * 判斷開啟的pdf是否為單篇
	 * */
	protected boolean isSingleChapter;
	/**
	 * 頭部
	 * */
	protected int titleBarCloseTimeLimit;
	protected long titleBarCloseTime;

	/**
	 * 動畫定義
	 * */
	protected boolean isRightDirection;
	protected int alertPage;

	/** 畫面長短 */
	protected int orientation;

	protected ImageView mBookmark_r_ImgV;
	protected ImageView mBookmark_l_ImgV;

	/** for 換頁時的繪圖資料顯示 */
	protected List<String> mPreviewList;

	/**
	 * 控制 View
	 * */
	/** 換頁動畫 **/
	protected FrameLayout  changePageAlertLayout;
	protected ReaderChgPageAlertView mChangePageAlertView;
	/** 訊息告知介面 **/
	protected FrameLayout readerAlertLayout;
	protected ReaderAlertView mReaderAlertView;
	/**划筆 */
	protected PdfPaintBarView drawToolLayout ;
	protected DrawViewEx drawViewEx;
	/**顯示換章瀏覽資訊 **/
	protected ImageViewerActionBar galleryBar;
	/** 小工具 **/
	protected ReaderToolViewV6 mToolView ;
	/**儲存進行中 progressDialog **/
	protected ProgressDialog mSaveProgressDlg ;

	/** 關閉/開啟 書籤/電子筆記 */
	private boolean isCloseBookExtendInfo = false;

	private OperationTipsFragment mOperationTipsFragment;

	protected void refreshGallery() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int currentPage = NewPurePdfActivity.this.currentPage + 1;
				// The adapter's page numbers are one-based, so the zero-based currentPage is
				// shifted by one before the chapter lookup.
				String currentChapterId = BookLogic.getInstance().getChapterIdByPage(bookID, currentPage);
				SpinnerAdapter adapter = galleryBar.getChapterBrowser().getAdapter();
				if (adapter instanceof ChapterGalleryAdapter) {
					ChapterGalleryAdapter galleryAdapter = ((ChapterGalleryAdapter) adapter);
					galleryAdapter.setChapterId(currentChapterId);
					galleryAdapter.notifyDataSetChanged();
					if (openGallery) {
						int index = galleryAdapter.getSelected();
						galleryAdapter.setSelected(index);
						galleryBar.getChapterBrowser().setSelection(index, true);
					}
					// The flag is cleared even when openGallery was false, so the selection jump
					// happens only on the first refresh after the gallery is built; later
					// refreshes only update the highlighted chapter.
					openGallery = false;
				}
			}
		});
	}


	protected void closeTuYaView() {
		drawToolLayout.setVisibility(View.GONE);
		filterViewPagerOnTouch = false;
		//隱藏繪圖
		closeBookTuYa();
	}

	protected void cancelTuYaView() {
		drawToolLayout.setVisibility(View.GONE);
		filterViewPagerOnTouch = false;
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				drawViewEx.cancel();
			}
		});
	}

	protected void saveTuYa() {
		boolean result = false;
		try {
			String userId = SystemManager.getInstance().getCurrentUser();
			// A missing or empty file name is replaced by the current time in milliseconds, so
			// each new drawing gets its own base name; the same name is reused for the preview PNG
			// and the "_tuya" layer file.
			if (mTuyaFileName == null || "".equals(mTuyaFileName)) {
				mTuyaFileName = System.currentTimeMillis() + "";
			}
			String filePath = PersonalLogic.getInstance()
					.getPersonalBookPaintDir() + mTuyaFileName;

				// Stored paint records use one-based page numbers, while currentPage is
				// zero-based; page index 0 is saved as pageNo 1.
				int pageNo = currentPage + 1;
				Bitmap drawImg = drawViewEx.savePainting();
				Bitmap svgIcon;
				// An all-transparent drawing counts as erasing: the page's paint records and both
				// image files are removed and the sequence counter restarts at 0, so the next save
				// begins again from "1".
				if (isNullBmp(drawImg)) {
					// 如果圖檔的點全部為透明色，則不存資料
					BookLogic.getInstance().deletePaintPath(userId, bookID, pageNo);
					File file = new File(filePath);
					if (file.exists()) {
						file.delete();
					}
					String path = PersonalLogic.getInstance()
							.getPersonalBookPaintDir() + mTuyaFileName + "_tuya";
					File f1 = new File(path);
					if (f1.exists()) {
						f1.delete();
					}
					mTuyaFileName = "";
					mTuyaSeqId = 0;
					// The view is cleared through mHandler, not directly, because this method can
					// run off the main thread.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							drawViewEx.clear();
						}
					});
				}else{
					String chapterId = BookLogic.getInstance().getBookPageInChapter(bookID, currentPage + 1);

					// The raw transparent drawing is written to "<name>_tuya", and the merged page
					// preview is written to the bare name further down.
					FileOutputStream fos = new FileOutputStream(
						filePath + "_tuya");
					drawImg.compress(Bitmap.CompressFormat.PNG, 90, fos);

					// Both branches decode the same preview image; the scale ratio changes only
					// the log line.
					if (pdfViewer.getScaleRatio() == 1) {
						LogUtil.w(LOGTAG, "XXXXXX scaleRatio == 1.0 XXXXXX");
						int pageIndex = pdfBook.getPageIndex(currentPage);
						svgIcon = BitmapFactory.decodeFile(
							mPreviewList.get(pageIndex)).copy(
							Bitmap.Config.RGB_565, true);
					} else {
						LogUtil.w(LOGTAG, "XXXXXX scaleRatio != 1.0 XXXXXX");
						int pageIndex = pdfBook.getPageIndex(currentPage);
						svgIcon = BitmapFactory.decodeFile(
							mPreviewList.get(pageIndex)).copy(
							Bitmap.Config.RGB_565, true);
					}

					// The drawing is scaled to the preview's own size before it is drawn at 0,0,
					// so strokes line up with the page however large the drawing view was.
					Bitmap scaleDrawImg = Bitmap.createScaledBitmap(drawImg,
						svgIcon.getWidth(),
						svgIcon.getHeight(), true);
					Canvas canvas = new Canvas(svgIcon);
					canvas.drawBitmap(scaleDrawImg, 0, 0,
						new Paint(Paint.ANTI_ALIAS_FLAG));
					// Both bitmaps are recycled right after use to free native memory; they must
					// not be touched after these calls.
					scaleDrawImg.recycle();
					FileOutputStream fos1 = new FileOutputStream(filePath);
					svgIcon.compress(Bitmap.CompressFormat.PNG,
						90, fos1);
					svgIcon.recycle();

					List<SVGPath> infos = drawViewEx.getSvgInfos();
					List<BookPaint> paints = new ArrayList<BookPaint>();
					for (int i = 0; i < infos.size(); i++) {
						SVGPath info = infos.get(i);
						// Null or unusable paths are skipped, so the stored records can be fewer
						// than the paths in the view.
						if (info == null || !info.isAvalible()) {
							continue;
						}
						BookPaint paint = new BookPaint(userId, bookID);
						paint.chapter = chapterId;
						paint.pageNo = pageNo;
						paint.pathData = info.getD();
						paint.stroke = info.getStroke();
						paint.strokeWidth = info.getStroke_width();
						// Sequence ids keep rising across saves for the same file name; they reset
						// only when the drawing is erased.
						mTuyaSeqId ++;
						paint.SeqId = "" + mTuyaSeqId;
						paint.fileName = mTuyaFileName;
						paints.add(paint);
					}
					long i = BookLogic.getInstance().insertPaintPath(paints);
					// Pending paths are cleared only if the insert reported rows, so a failed
					// insert keeps them for the next save.
					if (i > 0) {
						drawViewEx.clearSvgInfos();
					}
				}
			// result becomes true only when no exception happens; an out-of-memory error is
			// reported through renderCatchError and leads to the failure toast.
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			renderCatchError(currentPage, e);
		}
		System.gc();
		final boolean finalResult = result;
		// Dialog and toolbar changes are posted to mHandler so they run on the UI thread after the
		// save, whether it passed or failed.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				closeProgressDialog();
				drawToolLayout.setVisibility(View.GONE);
				if (!finalResult) {
					Toast.makeText(NewPurePdfActivity.this, "儲存失敗!!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}


	protected void deleteTuYa() {
		CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(
			this,
			R.style.ShelfBookInfoDialog,
			getString(R.string.kbook_alert) + "\n\n" + "是否刪除目前所有的塗鴉紀錄",
			getString(R.string.NO),
			getString(R.string.YES),
			new CustomAlertDialogBuilder.CustomAlertDialogListener() {

				@Override
				public void onLeftBtnOnClick() {
				}

				@Override
				public void onRightBtnOnClick() {
					filterViewPagerOnTouch = false;
					String userId = SystemManager.getInstance().getCurrentUser();
					String filePath = PersonalLogic.getInstance()
							.getPersonalBookPaintDir() + mTuyaFileName;
					// Erasing removes every stored record for the current one-based page, then
					// both image files, and resets the name and counter just as an empty save
					// does.
					BookLogic.getInstance().deletePaintPath(userId, bookID, currentPage + 1);
					File file = new File(filePath);
					if (file.exists()) {
						file.delete();
					}
					String path = PersonalLogic.getInstance()
							.getPersonalBookPaintDir() + mTuyaFileName + "_tuya";
					File f1 = new File(path);
					if (f1.exists()) {
						f1.delete();
					}
					mTuyaFileName = "";
					mTuyaSeqId = 0;
					drawViewEx.clear();
					drawToolLayout.setVisibility(View.GONE);
				}

			});
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	private void showProgressDialog(String msg) {
		// One dialog is created lazily and reused; it cannot be cancelled, so only
		// closeProgressDialog hides it.
		if (mSaveProgressDlg == null) {
			mSaveProgressDlg = new ProgressDialog(this);
		}
		mSaveProgressDlg.setCancelable(false);
		mSaveProgressDlg.setMessage(msg);
		mSaveProgressDlg.show();
	}

	private void closeProgressDialog() {
		if (mSaveProgressDlg != null && mSaveProgressDlg.isShowing()) {
			mSaveProgressDlg.dismiss();
		}
	}

	/**
	 * 頭部控制列
	 * */
	protected void toggleMenu() {
		mHandler.post(()->{
			if (mToolView != null) {
				if (mToolView.isShown()) {
					// The close time is recorded so isTitleBarCanShow can hold the bar hidden for
					// titleBarCloseTimeLimit milliseconds.
					titleBarCloseTime = System.currentTimeMillis();
					mToolView.close();
				} else {
					mToolView.show();
				}
			}
		});
	}

	

	protected boolean isTitleBarCanShow() {
		return System.currentTimeMillis() - titleBarCloseTime >= titleBarCloseTimeLimit;
	}


	/** 初始化 書籤/電子筆記 */
	protected void initBookExtendInfo(final int pageIndex) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log(TAG, "initBookExtendInfo pageIndex=" + pageIndex + ", currentPage=" + currentPage);
				// Work for a page the user has already left is dropped; it runs only once after
				// closeBookExtendInfo set the flag, so repeated calls for the same page do
				// nothing.
				if (currentPage == pageIndex) {
					if (isCloseBookExtendInfo) {
						isCloseBookExtendInfo = false;
						long start = System.currentTimeMillis();
						//初始化 pdf
						initPDFDisplay();
						long end1 = System.currentTimeMillis();
						Log(TAG, "initBookExtendInfo initPDFDisplay 第" + (currentPage + 1) + "頁 render 時間 =" + (end1 - start));
						initBookMarkInfo(pageIndex);
						initBookMemoInfo(pageIndex);
						initBookTuYaInfo(pageIndex);
						long end2 = System.currentTimeMillis();
						Log(TAG, "initBookExtendInfo 第" + (currentPage + 1) + "頁 init 時間 =" + (end2 - start));
					}
				}
			}
		});
	}

	/** 關閉 書籤/電子筆記 */
	private void closeBookExtendInfo() {
		// Closing runs when nothing is closed yet, or when the viewer now shows a different page
		// than currentPage, so a page change closes again even while the flag is set.
		if (!isCloseBookExtendInfo || getViewerPageIndex() != currentPage) {
			isCloseBookExtendInfo = true;
			//關閉 pdf Display
			closePDFDisplay();
			closeBookMark();
			closeBookMemo();
			closeBookTuYa();
		}
	}

	/** 重新整理 書籤/電子筆記 */
	protected void refreshBookExtendInfo() {
		//當view非現在渲染上<center>的page，則刷新失敗
		if (getViewerPageIndex() != currentPage) {
			return;
		}
		long start = System.currentTimeMillis();

		try {
			refreshChangePageAlert();
			refreshBookMark();
			refreshBookMemo();
			refreshTuya();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log(TAG, "refreshBookExtendInfo 第" + (currentPage + 1) + "頁 render 時間 =" + (System.currentTimeMillis() - start));

	}

	/**
	 * 開啟訊息告知介面
	 * */
	protected void openReaderAlert() {
		//單篇且非vip書櫃，不顯示訊息視窗
		if(isSingleChapter && !getIsVipShelf()) {
			mReaderAlertView = null;
			return;
		}
		if (mReaderAlertView == null) {
			return;
		}
		// The view is added after a 50 ms delay rather than at once.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				readerAlertLayout.removeAllViews();
				readerAlertLayout.addView(mReaderAlertView);
			}
		}, 50);
	}

	//取得新手教學類型，跨文/非跨文版、直/横式
	private OperationTipsFragment.TipsType getTipsType(boolean isArticle) {
		Configuration configuration = getResources().getConfiguration();
		int tmpOrientation = configuration.orientation;
		return isArticle ?
				(tmpOrientation == Configuration.ORIENTATION_PORTRAIT ? OperationTipsFragment.TipsType.READER_ARTICLE : OperationTipsFragment.TipsType.READER_ARTICLE_PAD) :
				(tmpOrientation == Configuration.ORIENTATION_PORTRAIT ? OperationTipsFragment.TipsType.READER_BOOK : OperationTipsFragment.TipsType.READER_BOOK_PAD);
	}

	//顯示新手教學，尚未顯示過時才顯示
	private void showOperationTips() {
		//若為單本電子書無須進行操作教學
		boolean isVipShelf = getIsVipShelf();
		if(isSingleChapter && !isVipShelf) {
			return;
		}
		// The VIP shelf flag is passed as isArticle, picking the article tips on the VIP shelf and
		// the book tips elsewhere.
		final OperationTipsFragment.TipsType type = getTipsType(isVipShelf);
		//若已顯示過直接跳過
		if (PersonalLogic.getInstance().isOperationTipsIsShowOver(type)) {
			return;
		}
		if(mHandler == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The runnable may run after the activity has started closing, so it checks first
				// before touching fragments.
				if (isFinishing() || isDestroyed() || getSupportFragmentManager() == null) {
					return;
				}
				readerAlertLayout.setVisibility(View.VISIBLE);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				mOperationTipsFragment = new OperationTipsFragment();
				mOperationTipsFragment.setTipsType(type);
				mOperationTipsFragment.setListener(() -> {
					getSupportFragmentManager().popBackStack();
					mOperationTipsFragment = null;
					readerAlertLayout.setVisibility(View.GONE);
					showBookInfoEditTips();
				});

				ft.add(R.id.ppdf_reader_alert_layout, mOperationTipsFragment);
				ft.addToBackStack(null);
				// State-loss commit lets the tips open even if state was already saved, at the
				// cost of losing the transaction on restore.
				ft.commitAllowingStateLoss();
			}
		});
	}

	
	protected void initChangePageAlert(final boolean isRightDirection, final int pageIndex) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				NewPurePdfActivity.this.alertPage = pageIndex;
				changePageAlertLayout.removeAllViews();
				mChangePageAlertView =  new ReaderChgPageAlertView(NewPurePdfActivity.this);
				changePageAlertLayout.addView(mChangePageAlertView);
				// Only a new view is created just above, so the check always passes; the layout
				// stays hidden until refreshChangePageAlert decides to show it.
				if (!mChangePageAlertView.isStartedAnimation()) {
					mChangePageAlertView.startTurnPageAnimation(!isRightDirection);
				}
				changePageAlertLayout.setVisibility(View.GONE);

			}
		});
	}

	protected void refreshChangePageAlert() {
		if ((mChangePageAlertView == null)) {
			return;
		}
		// An alert made for another page is torn down instead of shown.
		if (alertPage != currentPage) {
			changePageAlertLayout.removeAllViews();
			changePageAlertLayout.setVisibility(View.GONE);
			if (mChangePageAlertView != null) {
				mChangePageAlertView.stopAnimation();
				mChangePageAlertView = null;
			}
			return;
		}
		boolean hidden = true;
		try {
			// 只在頁面底端且已到翻頁方向的邊緣時顯示
			if (pdfViewer.isOnBottomSide()) {
				if (isRightDirection) {
					// The 30 passed to the edge tests is the tolerance for counting the view as at
					// that edge.
					if (pdfViewer.isOnRightSide(30)) {
						hidden = false;
					}
				} else {
					if (pdfViewer.isOnLeftSide(30)) {
						hidden = false;
					}
				}
			}
		} catch (Exception e) {
			// 忽略，維持隱藏
		}

		changePageAlertLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}

	private void refreshBookMarkLocation() {
		if (mBookmark_r_ImgV != null && mBookmark_l_ImgV != null) {
			int overScan = 0;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				View ppdfMainContainer = findViewById(R.id.ppdf_main_container);
				if (ppdfMainContainer != null) {
					WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(ppdfMainContainer);
					if (windowInsets != null) {
						Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
						// In landscape the bookmark margin clears the wider of the left and right
						// system bars, and at least 30 dp; in portrait no extra space is added.
						overScan = Math.max(insets.left, insets.right);
					}
				}
				overScan = Math.max(overScan, SystemManager.getInstance().convertDpToPixel(30f));
			}
			// The final margin is 20 dp plus that extra space, applied to the right bookmark's
			// right side and the left bookmark's left side.
			int margin = SystemManager.getInstance().convertDpToPixel(20f) + overScan;
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBookmark_r_ImgV.getLayoutParams();
			if (params != null) {
				params.rightMargin = margin;
				mBookmark_r_ImgV.setLayoutParams(params);
			}
			params = (FrameLayout.LayoutParams) mBookmark_l_ImgV.getLayoutParams();
			if (params != null) {
				params.leftMargin = margin;
				mBookmark_l_ImgV.setLayoutParams(params);
			}
		}
	}
}
