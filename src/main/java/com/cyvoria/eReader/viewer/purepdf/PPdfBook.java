package com.cyvoria.eReader.viewer.purepdf;

import android.database.Cursor;

import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.viewer.BookEnumType;
import com.cyvoria.eReader.viewer.HamiBook;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * A PDF book in its working folder: the pages from the book's item rows, in reading order, with
 * one end page after the last one. Page images are the files "%03d" of the 0-based page number;
 * meta.xml keeps the page direction.
 */
public class PPdfBook extends HamiBook {
	private static final String META_FILE = "meta.xml";

	/** All pages of the book; pageIndex may hold a filtered part of them. */
	private final List<Integer> allPages = new ArrayList<>();
	private final HashMap<Integer, Integer> chapterByPage = new HashMap<>();

	public PPdfBook(String bookId, String workingDir, String aesKey) throws Exception {
		super(bookId, workingDir, BookEnumType.EncryptType.ENCRYPT_META, aesKey);
	}

	public PPdfBook(String bookId, String workingDir, String aesKey, boolean isTwoPageMode, boolean isPortraitMode)
			throws Exception {
		this(bookId, workingDir, aesKey);
		createPageIndex();
	}

	@Override
	public void createPageIndex() {
		pageIndex.clear();
		allPages.clear();
		chapterByPage.clear();
		Cursor cursor = BookLogic.getInstance().getMonitorBookAllItemCursor(bookId, true);
		if (cursor == null) {
			return;
		}
		try {
			int pageCol = cursor.getColumnIndexOrThrow("pageNo");
			int chapterCol = cursor.getColumnIndex("chapter");
			int last = 0;
			while (cursor.moveToNext()) {
				int pageNo = cursor.getInt(pageCol);
				if (pageNo != last) {
					last = pageNo;
					allPages.add(pageNo - 1);
					if (chapterCol >= 0) {
						chapterByPage.put(pageNo - 1, cursor.getInt(chapterCol));
					}
				}
			}
		} finally {
			cursor.close();
		}
		filterAllPageList();
	}

	private void ensureIndex() {
		if (pageIndex.isEmpty() && allPages.isEmpty()) {
			createPageIndex();
		}
	}

	/** Shows all pages again. */
	public void filterAllPageList() {
		setPages(allPages);
	}

	/** Keeps the reading positions first to last, both included. */
	public void filterPageList(int first, int last) {
		List<Integer> pages = new ArrayList<>();
		for (int i = Math.max(0, first); i <= last && i < pageIndex.size() - 1; i++) {
			pages.add(pageIndex.get(i));
		}
		setPages(pages);
	}

	/** Keeps the pages whose 1-based numbers are listed. */
	public void filterPageList(List<Integer> pageNos) {
		List<Integer> pages = new ArrayList<>();
		for (Integer page : allPages) {
			if (pageNos.contains(page + 1)) {
				pages.add(page);
			}
		}
		setPages(pages);
	}

	private void setPages(List<Integer> pages) {
		List<Integer> copy = new ArrayList<>(pages);
		pageIndex.clear();
		pageIndex.addAll(copy);
		if (!copy.isEmpty()) {
			pageIndex.add(copy.get(copy.size() - 1) + 1);
		}
	}

	/** The chapter of the 0-based page, or null when the page has none. */
	public Integer findChapterByPage(int page) {
		ensureIndex();
		return chapterByPage.get(page);
	}

	@Override
	public int getTotalPageNum() {
		ensureIndex();
		return pageIndex.size();
	}

	/** One image path per reading position; the end page shows the last page's image. */
	@Override
	public List<String> getThumbList() {
		ensureIndex();
		List<String> list = new ArrayList<>();
		for (int i = 0; i < pageIndex.size(); i++) {
			int page = i == pageIndex.size() - 1 && i > 0 ? pageIndex.get(i - 1) : pageIndex.get(i);
			list.add(pagePath(page));
		}
		return list;
	}

	private String pagePath(int page) {
		return workingDir + "/" + String.format("%1$03d", page);
	}

	/** Puts the image path of the reading position into file and returns its page number. */
	@Override
	public int getPageIndexLocation(int pageIndex, StringBuffer file) {
		int page = getPageNo(pageIndex);
		if (page >= 0) {
			file.append(pagePath(page));
		}
		return page;
	}

	@Override
	public int getPreviewLocation(int pageIndex, StringBuffer file) {
		return getPageIndexLocation(pageIndex, file);
	}

	@Override
	public int getThumbLocation(int pageIndex, StringBuffer file) {
		return getPageIndexLocation(pageIndex, file);
	}

	/** Without meta.xml pages turn forward; a saved direction "0" turns them backward. */
	@Override
	public boolean isPageRightDirection() {
		File meta = new File(workingDir, META_FILE);
		if (!meta.exists()) {
			return true;
		}
		try {
			Element direction = Jsoup.parse(meta, "UTF-8").select("direction").first();
			return direction == null || !"0".equals(direction.ownText().trim());
		} catch (Exception e) {
			return true;
		}
	}

	public void saveDirection(String direction) {
		try (FileOutputStream out = new FileOutputStream(new File(workingDir, META_FILE))) {
			out.write(("<meta><direction>" + direction + "</direction></meta>").getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
