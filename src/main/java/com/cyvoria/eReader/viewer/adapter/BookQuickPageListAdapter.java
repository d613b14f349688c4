/*
 * Builds the rows of a book's quick-page list for the current user, choosing the data source by
 * mFunction: chapter names, stored bookmarks and comments, or drawing files on storage. Both
 * constructors store their inputs before calling refreshList, because getList reads those fields
 * while the constructor is still running. refreshList hands getList's result to the ListAdapter
 * base through remakeList. createView and setView then build and bind one BookQuickPageListView
 * per ListStruct and pass each the shared listener. getList also records the row count in
 * mListSize, which getListSize reports.
 */
package com.cyvoria.eReader.viewer.adapter;

import android.content.Context;
import android.view.View;

import com.cyvoria.eReader.adapter.ListAdapter;
import com.cyvoria.eReader.book.data.Bookmark;
import com.cyvoria.eReader.book.data.Comment;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.viewer.activity.BookQuickPageActivity;
import com.cyvoria.eReader.viewer.activity.BookQuickPageActivity.QuickPageListListener;
import com.cyvoria.eReader.viewer.adapter.JumpPageListAdapter.ListStruct;
import com.cyvoria.eReader.viewer.view.BookQuickPageListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BookQuickPageListAdapter extends ListAdapter<JumpPageListAdapter.ListStruct> {
	/**
	 * Values for mFunction, each matched by one case of getList's switch; a value outside these
	 * reaches the default branch and yields an empty list.
	 */
	public static final int QUICK_PAGE_MENU = 0;
	public static final int QUICK_PAGE_CMC_BOOK_MARK = 1;
	public static final int QUICK_PAGE_BOOK_HIGHLIGHT = 2;
	public static final int QUICK_PAGE_BOOK_DRAWING = 3;
	public static final int QUICK_PAGE_PDF_BOOK_MARK = 4;
	public static final int QUICK_PAGE_EPUB_BOOK_MARK = 5;
	public static final int QUICK_PAGE_FAKEPDF_BOOK_MARK = 6;
	
	/**
	 * Holds the row count from the latest getList call; since both constructors call refreshList,
	 * it is set once construction ends.
	 */
	int mListSize = 0;
	Context mContext;
	int mFunction;
	BookQuickPageActivity.QuickPageListListener mListener;
	
	/**
	 * Number of chapters that the menu and chapter-based bookmark cases loop over; the path-based
	 * constructor leaves it 0, so those cases add no rows.
	 */
	int mTotalChapter;
	
	// chapter name
	String[] mChpterName;
	
	// chapter page
	String[] mChpterPage;
	
	/**
	 * Key for every BookLogic query and the last segment of the drawing directory path.
	 */
	String mHostBookID;
	
	// pdf file path
	String mPath;
	
	/**
	 * Constructor for chapter-based modes (menu, CMC and EPUB bookmarks), which index the name and
	 * page arrays by chapter number.
	 */
	public BookQuickPageListAdapter(Context context, int function, int totalChapter, String[] chpterName, String[] chepterPage, String bookID, QuickPageListListener listener) {
		super(context);
		
		this.mContext = context;
		this.mFunction = function;
		
		// init values
		this.mTotalChapter = totalChapter;
		this.mChpterName = new String[mTotalChapter];
		this.mChpterPage = new String[mTotalChapter];
		
		// The caller's arrays are kept as given, so chpterName needs at least totalChapter
		// entries; chepterPage may be null, and the menu case then leaves Page unset.
		this.mChpterName = chpterName;
		this.mChpterPage = chepterPage;
		
		this.mHostBookID = bookID;
		
		this.mListener = listener;
		
		refreshList();
	}
	
	/**
	 * Constructor for page-based modes (drawings and PDF bookmarks): mPath is the prefix of each
	 * row's page path, and the chapter arrays stay null.
	 */
	public BookQuickPageListAdapter(Context context, int function, String path, String bookID, QuickPageListListener listener) {
		super(context);
		
		this.mContext = context;
		this.mFunction = function;
		this.mPath = path;
		this.mHostBookID = bookID;
		this.mListener = listener;
		refreshList();
	}
	
	
	/**
	 * Re-queries storage on every call, so rows reflect bookmarks, comments or drawings added or
	 * removed since the last build.
	 */
	public void refreshList() {
		remakeList(getList());
	}
	
	@Override
	protected BookQuickPageListView createView(int position) {
		return new BookQuickPageListView(getContext(), getItem(position));
	}

	@Override
	protected void setView(View view, int position) {
		BookQuickPageListView tagView = (BookQuickPageListView) view;
		tagView.init(getItem(position), mListener);
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException when pos is past the end of the array passed to the
	 * constructor.
	 */
	public String getChapterName(int pos) {
		return mChpterName[pos];
	}
	
	public String getChapterPage(int pos) {
		return mChpterPage[pos];
	}
	
	public int getListSize() {
		return mListSize;
	}
	
	// Entries with no page number sort after those that have one.
	private static int compareChapter(String a, String b) {
		// null and the empty string are treated alike as "no page".
		boolean noA = (a == null) || a.equals("");
		boolean noB = (b == null) || b.equals("");
		if (noA || noB)
			return noA == noB ? 0 : (noA ? 1 : -1);
		// Non-empty values are parsed as decimal ints, so "3" sorts before "12", unlike a string
		// comparison; a non-numeric value throws NumberFormatException.
		return Integer.compare(Integer.valueOf(a), Integer.valueOf(b));
	}
	
	/**
	 * Each case fills ret from its own source; all reads are scoped to the user that SystemManager
	 * reports as current.
	 */
	protected List<ListStruct> getList() {
		List<ListStruct> ret = new ArrayList<ListStruct>();
		String userId = SystemManager.getInstance().getCurrentUser();
		switch (mFunction) {
		case QUICK_PAGE_MENU:
			// One row per chapter: the title comes from the name array, and Chapter is the loop
			// index as a string, e.g. the third row gets "2".
			for (int i = 0, totalChapter = this.mTotalChapter; i < totalChapter; i++) {
				ListStruct list = new ListStruct();
				list.title = getChapterName(i);
				list.Chapter = String.valueOf(i);
				if (this.mChpterPage != null)
					list.Page = getChapterPage(i);
				
				ret.add(list);
			}
			break;
		// Adds all bookmarks chapter by chapter, then all comments, and sorts the rows by chapter
		// afterwards.
		case QUICK_PAGE_CMC_BOOK_MARK:
			//all chapter
			for (int i = 0; i < mTotalChapter; i++) {
				
				//init list
				List<Bookmark> list = BookLogic.getInstance().getBookmarksByChapter(userId, mHostBookID, i);	
				
				//add bookmark to list
				for (int bookmarkNum = 0; bookmarkNum < list.size(); bookmarkNum++) {
					ListStruct bookmarkList = new ListStruct();
					bookmarkList.title = getChapterName(i);
					// Chapter comes from the stored bookmark, while the title comes from the
					// chapter index used for the query.
					bookmarkList.Chapter = list.get(bookmarkNum).chapter;
					bookmarkList.Page = list.get(bookmarkNum).pageno;
					bookmarkList.isBookMark = true;
					bookmarkList.create_date = Long.valueOf(list.get(bookmarkNum).create_date);
					
					ret.add(bookmarkList);
				}
			}
			
			//all chapter
			for (int i = 0; i < mTotalChapter; i++) {
				//init list
				List<Comment> list = BookLogic.getInstance().getCommentsByChapter(userId, mHostBookID, i);			
				
				//add comment to list
				for (int commentNum = 0; commentNum < list.size(); commentNum++) {
					ListStruct commentList = new ListStruct();
					commentList.title  = getChapterName(i);
					commentList.note = list.get(commentNum).comment;
					commentList.Chapter = list.get(commentNum).chapter;
					commentList.Page = list.get(commentNum).pageno;
					commentList.isBookComment = true;
					commentList.create_date = Long.valueOf(list.get(commentNum).create_date);
					ret.add(commentList);
				}
			}
			
	        // Collections.sort is stable, so within one chapter bookmarks stay ahead of comments,
	        // each group in query order.
	        Collections.sort(ret, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					ListStruct list0  = (ListStruct) lhs;
					ListStruct list1 = (ListStruct) rhs;
					// Here Chapter must be a decimal string; a null or empty chapter throws,
					// because compareChapter is not used in this case.
					return Integer.compare(Integer.valueOf(list0.Chapter), Integer.valueOf(list1.Chapter));
				}
			});				
			break;
		case QUICK_PAGE_BOOK_HIGHLIGHT:
		
			break;
		// Each regular file in the per-user, per-book drawing directory becomes one row; if the
		// directory does not exist the list is empty, and rows are not sorted.
		case QUICK_PAGE_BOOK_DRAWING:

			
			String path = "/sdcard/.hamibook/drawing/" + SystemManager.getInstance().getCurrentUser() + "/" + mHostBookID;
			File file = new File(path);
			if (file.exists()) {
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].exists() && files[i].isFile()) {
						
						ListStruct drawing = new ListStruct();
						drawing.create_date = files[i].lastModified();
						// The last four characters of the file name are dropped and the rest must
						// be an integer, e.g. "12" followed by a four-character suffix gives page
						// 12.
						int page = Integer.parseInt(files[i].getName().substring(0, files[i].getName().length()-4));
						drawing.Page = String.valueOf(page);
						// %03d pads to at least three digits: page 12 gives mPath + "/012m", and
						// page 1234 gives mPath + "/1234m".
						drawing.path = String.format(mPath + "/%03dm", page);
						drawing.drawingPath  = files[i].getPath();
						ret.add(drawing);
					}
				}
			}
			break;
		// Reads bookmarks, then comments, for the whole book; Chapter is set to the page number so
		// that the shared sort orders rows by page.
		case QUICK_PAGE_PDF_BOOK_MARK:
			for (Bookmark b : BookLogic.getInstance().getBookmarksByBookID(
							userId, mHostBookID)) {
				ListStruct bookMark = new ListStruct();
				bookMark.isBookMark = true;
				bookMark.Page = b.pageno;
				bookMark.Chapter = b.pageno;
				bookMark.create_date = Long.valueOf(b.create_date);
				// An empty or null page gets no path, and the sort below places it after numbered
				// pages.
				if(!((b.pageno==null) || (b.pageno.equals("")))) {
					// For example, pageno "5" gives mPath + "/005m".
					bookMark.path = String.format(mPath + "/%03dm", Integer.parseInt(b.pageno));
				}
				SystemManager.dbgLog("hamibook2", "PDF bookmark Page:" + bookMark.Page);
				ret.add(bookMark);
			}

			for (Comment c : BookLogic.getInstance().getCommentsByBookID(
							userId, mHostBookID)) {
				ListStruct comment = new ListStruct();
				comment.isBookComment = true;
				comment.Page = c.pageno;
				comment.Chapter = c.pageno;
				if(!((c.pageno==null) || (c.pageno.equals("")))) {
					comment.path = String.format(mPath + "/%03dm", Integer.parseInt(c.pageno));
				}
				comment.note = c.comment;
				comment.create_date = Long.valueOf(c.create_date);
				SystemManager.dbgLog("hamibook2", "PDF comment Page:" + comment.Page);
				ret.add(comment);
			}
			
	        // Stable sort by compareChapter: rows without a page go last, and on the same page
	        // bookmarks stay before comments.
	        Collections.sort(ret, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					ListStruct list0  = (ListStruct) lhs;
					ListStruct list1 = (ListStruct) rhs;
					return compareChapter(list0.Chapter, list1.Chapter);
				}
			});	
			break;
		// Same flow as the CMC case, except that rows carry the stored percent instead of a page
		// number.
		case QUICK_PAGE_EPUB_BOOK_MARK:
			
			//all chapter
			for (int i = 0; i < mTotalChapter; i++) {
				
				//init list
				List<Bookmark> list = BookLogic.getInstance().getBookmarksByChapter(userId, mHostBookID, i);	
				
				//add bookmark to list
				for (int bookmarkNum = 0; bookmarkNum < list.size(); bookmarkNum++) {
					ListStruct bookmarkList = new ListStruct();
					bookmarkList.title = getChapterName(i);
					bookmarkList.Chapter = list.get(bookmarkNum).chapter;
					bookmarkList.percent = list.get(bookmarkNum).percent;
					bookmarkList.isBookMark = true;
					bookmarkList.create_date = Long.valueOf(list.get(bookmarkNum).create_date);
					
					ret.add(bookmarkList);
				}
			}
			
			//all chapter
			for (int i = 0; i < mTotalChapter; i++) {
				//init list
				List<Comment> list = BookLogic.getInstance().getCommentsByChapter(userId, mHostBookID, i);			
				
				//add comment to list
				for (int commentNum = 0; commentNum < list.size(); commentNum++) {
					ListStruct commentList = new ListStruct();
					commentList.title  = getChapterName(i);
					commentList.note = list.get(commentNum).comment;
					commentList.Chapter = list.get(commentNum).chapter;
					commentList.percent = list.get(commentNum).percent;
					commentList.isBookComment = true;
					commentList.create_date = Long.valueOf(list.get(commentNum).create_date);
					ret.add(commentList);
				}
			}
			
	        Collections.sort(ret, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					ListStruct list0  = (ListStruct) lhs;
					ListStruct list1 = (ListStruct) rhs;
					return Integer.compare(Integer.valueOf(list0.Chapter), Integer.valueOf(list1.Chapter));
				}
			});	
			break;
		// Like the PDF case but without page paths; the title label is built from pageno plus one,
		// so a stored "0" shows as page 1, and a null pageno leaves the title unset.
		case QUICK_PAGE_FAKEPDF_BOOK_MARK:
			for (Bookmark b : BookLogic.getInstance().getBookmarksByBookID(
							userId, mHostBookID)) {
				ListStruct bookMark = new ListStruct();
				bookMark.isBookMark = true;
				bookMark.Page = b.pageno;
				bookMark.Chapter = b.pageno;
				if(b.pageno != null) {
					bookMark.title = "第"+ (Integer.valueOf(b.pageno) + 1) + "頁";
				}
				bookMark.create_date = Long.valueOf(b.create_date);
				ret.add(bookMark);
			}

			for (Comment c : BookLogic.getInstance().getCommentsByBookID(
							userId, mHostBookID)) {
				ListStruct comment = new ListStruct();
				comment.isBookComment = true;
				comment.Page = c.pageno;
				comment.Chapter = c.pageno;
				if(c.pageno!= null) {
					comment.title = "第"+ (Integer.valueOf(c.pageno) + 1) + "頁";
				}
				comment.note = c.comment;
				comment.create_date = Long.valueOf(c.create_date);
				ret.add(comment);
			}
			Collections.sort(ret, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					ListStruct list0  = (ListStruct) lhs;
					ListStruct list1 = (ListStruct) rhs;
					return compareChapter(list0.Chapter, list1.Chapter);
				}
			});
			break;
		default:
		}
		// Must run before the return, so getListSize matches the list that refreshList passes to
		// remakeList.
		mListSize = ret.size();
		return ret;
	}

}
