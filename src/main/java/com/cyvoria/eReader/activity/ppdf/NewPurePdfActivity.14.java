package com.cyvoria.eReader.activity.ppdf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.SummaryData;
import com.cyvoria.eReader.db.book.data.Preference;
import com.cyvoria.eReader.downloader.streaming.DownloadTaskProgressEvent;
import com.cyvoria.eReader.fragment.HamikoFragment;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.KVStore;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyOpenHamikoFromMainEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestBusEvent;
import com.cyvoria.eReader.view.SeriesBookInfoFormatViewV5;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePagerAdapter;
import com.squareup.otto.Subscribe;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewPurePdfActivity extends BaseReaderActivity implements DownloadLogic.DownloadingListener, LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {

	private static int REQUESTCODE_ASK_PERMISSION_SETTING = 1001;
    private KollectDialogFragment permissionAskingDialogFragment;


	protected PDFViewPager mPreviewPager = null;
	protected PreviewSlidePagerAdapter mPreviewPagerAdapter = null;
	private List<SummaryData> mSummaryData;
	protected boolean isRightDirection;
	protected Handler mHandler;

	protected String userID;
	protected String bookID;
	protected BookInfo bookInfo;
	protected int bookLogShelfType;
	protected int pdfTotalPages;
	protected boolean isEDM;

	protected enum STREAMING_TYPE {
		STREAMING_NONE, STREAMING_PAGE, STREAMING_SWITCH_PAGE, STREAMING_CHAPTER, STREAMING_SWITCH_CHAPTER
	};
	
	/**
	 * Runs only when a network is available; with no network nothing happens and no message is
	 * shown.
	 */
	private void startDownload(BookInfo userBookInfo) {
        if (SystemManager.checkNetWorkState(getActivity())) {
        	try {
               // A rented book that is not recommended stops here when its rental status check
               // fails, before any storage check or download.
               if (!userBookInfo.getIsRecommend() && !BookLogic.getInstance().isBookStatusOnByRent(getActivity(), userBookInfo, true)) {
                   return;
               }
        		long storage_size = SystemManager.getInstance().getStorageAvailaleSize(1);
        		// require about three times the book size in free storage
        		long book_file_size = (Long.parseLong(userBookInfo.getFileSize()) / (1024 * 1024)) * 3;
        		// Assumes getStorageAvailaleSize(1) reports the same unit as book_file_size; the
        		// comparison means nothing otherwise.
        		if(book_file_size > storage_size) {
        			BookShelfLogic.getInstance().showOverStorageSizeDlg(getActivity());
        			return;
        		}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}

            Toast.makeText(getActivity(), userBookInfo.getBook_name() + " \u958b\u59cb\u4e0b\u8f09", Toast.LENGTH_SHORT).show();
			// Chapter records for this book are cleared before the download starts.
			CollectArticleLogic.getInstance().deleteBookChapterRecord(userID, userBookInfo.getBook_id());
			DownloadLogic.getInstance().startDownload(userID,
					userBookInfo.getBook_id(),
					BookLogic.getInstance().convertLogShelfType(BookLogic.BookSelfType.Book_Chapter));
        }
    }

	public void askSettingPermission() {
		// Only one dialog is built and shown at a time; each button sets the field back to null so
		// a later call can show it again.
		if(permissionAskingDialogFragment == null) {
			permissionAskingDialogFragment = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
			permissionAskingDialogFragment.setTitle(getString(R.string.hint_open_setting_permission_for_brightness));
			permissionAskingDialogFragment.setRightButton(getString(R.string.reader_button_ok), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					permissionAskingDialogFragment.dismiss();
			    	// Opens the system screen where the user can grant this package permission to
			    	// change system settings; the result comes back under
			    	// REQUESTCODE_ASK_PERMISSION_SETTING.
			    	Intent intent2 = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS", Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent2, REQUESTCODE_ASK_PERMISSION_SETTING);
					permissionAskingDialogFragment = null;
				}
			});

			permissionAskingDialogFragment.setLeftButton(getString(R.string.reader_button_no), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					permissionAskingDialogFragment.dismiss();
					Toast.makeText(HBApplication.getAppContext(), getString(R.string.fail_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
					permissionAskingDialogFragment = null;
				}
			});
			
			permissionAskingDialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
		}
	}

	private void setOpenNextChapterFlag(boolean openNextChapter){
		String userId = SystemManager.getInstance().getCurrentUser();
		// The key is prefixed with the current user id, so each user keeps a separate flag.
		KVStore.putBooleanMemory(HBApplication.getAppContext(), userId+"openNextChapter", openNextChapter);
	}

	private void setReaderOpenedType(String readerOpenedType){
		String userId = SystemManager.getInstance().getCurrentUser();
		// Throws NumberFormatException when readerOpenedType is not a decimal integer; nothing
		// here catches it.
		KVStore.putIntMemory(HBApplication.getAppContext(), userId+"readerOpenedType", Integer.parseInt(readerOpenedType));
	}

	private void setHamikoOpenedType(String chapterNo, String bookName, String hamikoTopicID){
		ArrayList<Preference> preferences = new ArrayList<>();
		Preference preference = new Preference();
		preference.name = "hamikoOpenedType";
		preference.userId = SystemManager.getInstance().getCurrentUser();
		preference.data_1 = chapterNo;
		preference.data_2 = bookName;
		preference.data_3 = hamikoTopicID;
		preferences.add(preference);

		BookDBManager.getInst().updatePreference(preferences);
	}
	
	public boolean isBookDownloaded(BookInfo userBookInfo) {
		return ((userBookInfo != null) && checkDownloadState(userBookInfo) == SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADED);
	}

	private void startOpenBookByChapter(BookInfo book, String chapter_no, String chapter_name) {
		startOpenBook(book, chapter_no, chapter_name);
	}

	private void startOpenBook(final BookInfo book, final String chapter_no, final String chapter_name) {
		String userID = SystemManager.getInstance().getCurrentUser();
 		
		boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(userID);
		// Family availability is checked only for order type 1 when the user is in family mode; a
		// failed check stops the book from opening.
		if(book.getOrderType() == 1 && isFamily) {
			if (!PersonalLogic.getInstance().checkFamilyAvailable(getActivity())) {
				return;
			}
		}
		
			// Same three-times free-space rule as startDownload; a parse failure skips the check
			// and the book still opens.
			try {
				long storage_size = SystemManager.getInstance().getStorageAvailaleSize(1);
				long book_file_size = (Long.parseLong(book.getFileSize()) / (1024 * 1024)) * 3;
				
				if(book_file_size > storage_size) {
					BookShelfLogic.getInstance().showOverStorageSizeDlg(getActivity());
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		// Category bookkeeping runs on its own thread. shutdown() lets the submitted task finish,
		// and openBook below does not wait for it.
		ExecutorService excutor = Executors.newSingleThreadExecutor();
		excutor.submit(() -> {

			String uid = SystemManager.getInstance().getCurrentUser();
			boolean isExistCategory = BookShelfLogic.getInstance().checkCategoryExistInPackage(uid, book.getBookPackageId(), book.getBook_category());
			if(isExistCategory){
				List<Pair<String, String>> filterCategoryIDObjeLST = BookDBManager.getInst().getBookCategoryIds(book.getBook_id(), book.getBookPackageId(), BookShelfLogic.isFictionPkg(book.getBookPackageId()));
				if(filterCategoryIDObjeLST != null && filterCategoryIDObjeLST.size() > 0) {
					// Only the first category pair is used; first is the sort id and second is the
					// display name.
					String categorySortID = filterCategoryIDObjeLST.get(0).first;
					String categoryName = filterCategoryIDObjeLST.get(0).second;
					// Categories whose name starts with this prefix do not have their
					// selected-times count refreshed.
					if (!categoryName.startsWith("\u66f8\u7c4d-")) {
						SyncDataLogic.getInstance().refreshCategorySelectedTimes(uid, book.getBookPackageId(), categorySortID);
					}
				}
			}
		});
		excutor.shutdown();
		
		BookLogic.getInstance().openBook(book.getBook_id(), chapter_no, 0, chapter_name, BookLogic.getInstance().convertLogIdToShelfType(bookLogShelfType), getActivity());
	}

	private SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE checkDownloadState(BookInfo bookInfo) {
		// State 7 means downloaded. State 4 counts as downloading only when the download type is
		// non-zero; states 1 and 2 always count as downloading. Any other value gives NONE.
		if (bookInfo.getDownloadState() == 7) 
			return SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADED;
		else if(bookInfo.getDownloadType() != 0 && bookInfo.getDownloadState() == 4)
			return SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADING;
		else if(bookInfo.getDownloadState() == 2 || bookInfo.getDownloadState() == 1)
			return SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADING;
		
		return SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.NONE;
	}

	
	private void turnLeftPage() {
		
		boolean isAni = UserPreferencesManager.getInstance().getPrefPageTurningAnimation();
		int currentPage = mPreviewPager.getCurrentItem();
		// In right-to-left reading, turning left from page 0 would go past the start, so the
		// message is shown instead.
		if (isRightDirection && (currentPage == 0)) {
			openFirstPageMsg();
			return;
		}
		mPreviewPager.setCurrentItem(currentPage - 1, isAni);
	}

	private void turnRightPage() {
		boolean isAni = UserPreferencesManager.getInstance().getPrefPageTurningAnimation();
		
		int currentPage = mPreviewPager.getCurrentItem();
		
		// In left-to-right reading, turning right from the last adapter page shows the message
		// instead of moving past the end.
		if (!isRightDirection && (currentPage == (mPreviewPagerAdapter.getCount() - 1))) {
			openFirstPageMsg();
			return;
		}
		mPreviewPager.setCurrentItem(currentPage + 1, isAni);
	}
	private SummaryData searchSummary(String chapterNo) {
		if (chapterNo == null || mSummaryData == null || mSummaryData.isEmpty())
			return null;

		for (SummaryData summaryData : mSummaryData) {
			// Matching ignores case. A summary with a null chapter number throws here.
			if (summaryData.getChapter_no().equalsIgnoreCase(chapterNo)) {
				// Returns a fresh copy, so callers never change the cached list entry.
				return new SummaryData(summaryData.getType(), summaryData.getChapter_no(), summaryData.getTitle(), summaryData.getContent());
			}
		}
		return null;
	}

	private SummaryData getSummary(Integer pageIndex) {
		if ((bookInfo != null) && (bookInfo.getSummary_flag() == 1) && (mSummaryData != null) && !mSummaryData.isEmpty()
				&& (pageIndex != null)) {
			// The page index is matched against chapter numbers as a decimal string, e.g. page 12
			// looks up chapter "12".
			return searchSummary(pageIndex.toString());
		}

		return null;
	}

	@Override
	public void login() {

	}

	@Override
	public Activity getActivity(){
		return this;
	}

	@Override
	public void pageIsFinish(String bookId, String chapterNo, int pageIndex, boolean finished) {}

	private void openEndPageMsg() {}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private class SaveReadingLogThread implements Runnable {
		private int pageIndex;
		public SaveReadingLogThread(int pageIndex){
			this.pageIndex = pageIndex;
		}
		@Override
		public void run() {
			try {
            	
            	// Progress counts the current page as read and is sent as a 1-based page number.
            	// Example: index 9 of 20 pages gives 0.5 and page "10". When pdfTotalPages is 0,
            	// float division gives Infinity or NaN instead of throwing.
            	float percent = (float)(pageIndex + 1) / (float)pdfTotalPages;
            	String logChapter = getChapterInfo(pageIndex, null);
            	BookLogic.getInstance().updateBookLastReadTimeByPage(bookID, logChapter, "" + (pageIndex + 1), percent);
            	saveChapterLog(logChapter);
            } catch (Exception e) {
            	e.printStackTrace();
            }
		}		
	}

	private class InitExtendInfoThread implements Runnable {
		public int pageIndex;
		public InitExtendInfoThread(int pageIndex) {
			this.pageIndex = pageIndex;
		}

		@Override
		public void run() {
			try {
				// Only work if the viewer is still on this page; after the 250 ms sleep the extra
				// info is loaded without checking again.
				if (getViewerPageIndex() == pageIndex) {
					Thread.sleep(250);
					initBookExtendInfo(pageIndex);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Tasks are equal when their page index matches, so a queue can find or remove a task
		 * already waiting for the same page. hashCode is not overridden, so hash-based collections
		 * will not treat them as equal.
		 */
		@Override
		public boolean equals(Object o) {
			if(o instanceof InitExtendInfoThread && ((InitExtendInfoThread)o).pageIndex == pageIndex)
				return true;
			return false;
		}
	}

	private class DownloadThread implements Runnable {
		private int pageNo = 0;
		private String chapter = "";
		private boolean isPageStreaming = false;
		
		public DownloadThread(int pageNo_Chapter, boolean isPageStreaming) {
			// Only one of pageNo or chapter is set; the other keeps its default of 0 or an empty
			// string.
			if(isPageStreaming)
				this.pageNo = pageNo_Chapter;
			else
				this.chapter = String.valueOf(pageNo_Chapter);
			this.isPageStreaming = isPageStreaming;
		}

		@Override
		public void run() {
			try {
				String uid = SystemManager.getInstance().getCurrentUser();
				// EDM books always use trial chapter streaming, whatever isPageStreaming says.
				if(isEDM) {
					DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(uid, bookID, chapter, pageNo, bookLogShelfType);
				} else {
					if(isPageStreaming) {
						DownloadLogic.getInstance().startPageStreaming(uid, bookID, pageNo, bookLogShelfType);
					} else {
						DownloadLogic.getInstance().startOnlyChapterStreaming(uid, bookID, chapter, pageNo, bookLogShelfType);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public interface BookDownloadStateListener {
		public void onBookDownloadFinish();
	}

    /**
     * The bus holds this proxy, and the proxy holds the activity only weakly, so registration does
     * not keep a finished activity in memory. Events that arrive after the activity is collected
     * are dropped.
     */
    private static class EventBusProxy {
        private final WeakReference<NewPurePdfActivity> activityRef;

        public EventBusProxy(NewPurePdfActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Subscribe
        public void downloadProgressChanged(DownloadTaskProgressEvent event) {
            final NewPurePdfActivity activity = activityRef.get();
            if (activity != null) {
                activity.downloadProgressChanged(event);
            }
        }

        @Subscribe
        public void recommendArticleReceived(RequestBusEvent event) {
            final NewPurePdfActivity activity = activityRef.get();
            if (activity != null) {
                activity.recommendArticleReceived(event);
            }
        }

		@Subscribe
		public void onNotifyOpenHamikoFromMainEvent(NotifyOpenHamikoFromMainEvent event) {
			final NewPurePdfActivity activity = activityRef.get();
			if (activity != null) {
				activity.onNotifyOpenHamikoFromMainEvent(event);
			}
		}
    }

	public void onNotifyOpenHamikoFromMainEvent(NotifyOpenHamikoFromMainEvent event){
		// Posted to mHandler so the fragment transaction runs on that handler's thread, not on the
		// bus thread that delivered the event.
		mHandler.post(() -> {

			HBApplication.setFirebaseLogEvent(
					getString(R.string.category_hamiko),
					getString(R.string.action_open),
					getString(R.string.label_hamiko_reader), ""
			);

			final String HAMIKO_TAG = "HamikoFragment";
			FragmentManager fm = getSupportFragmentManager();
			HamikoFragment hf = (HamikoFragment) fm.findFragmentByTag(HAMIKO_TAG);
			// The first event adds the fragment with its keyword. Later events only toggle its
			// visibility, and their keyword is ignored.
			if(hf == null){

				hf = HamikoFragment.newInstance(true, event.getKeyword());
				fm.beginTransaction().add(R.id.ppdf_main_container, hf, HAMIKO_TAG).commit();
			} else {
				if(hf.isHidden())
					fm.beginTransaction().show(hf).commit();
				else
					fm.beginTransaction().hide(hf).commit();
			}
		});
	}

	public void closeReaderAndOpenHomeFeatures(String chapterNo, String bookName, String hamikoTopicID) {
		// The preference is written before finish(), both inside the same posted task.
		mHandler.post(() -> {
			setHamikoOpenedType(chapterNo, bookName, hamikoTopicID);
			finish();
		});
	}
}
