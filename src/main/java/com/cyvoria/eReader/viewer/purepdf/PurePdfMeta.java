package com.cyvoria.eReader.viewer.purepdf;

import org.ebookdroid.EBookMuPDFCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Chapter structure of a PDF file for the book tables. The PDF core gives no outline, so the file
 * is one chapter (number 1) holding all its pages, numbered from 1.
 */
public class PurePdfMeta {

	public static class ChapterStructure {
		public String chapterName;
		public List<Integer> pages = new ArrayList<Integer>();
	}

	public HashMap<Integer, ChapterStructure> chapterList = new HashMap<Integer, ChapterStructure>();

	private final String filePath;

	public PurePdfMeta(String filePath, String id) {
		this.filePath = filePath;
	}

	/** Reads the file; false when it cannot be opened or has no pages. */
	public boolean parse() {
		chapterList.clear();
		EBookMuPDFCore core = null;
		try {
			core = new EBookMuPDFCore(filePath);
			int count = core.countPages();
			if (count < 1) {
				return false;
			}
			ChapterStructure chapter = new ChapterStructure();
			chapter.chapterName = "";
			for (int page = 1; page <= count; page++) {
				chapter.pages.add(page);
			}
			chapterList.put(1, chapter);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (core != null) {
				core.onDestroy();
			}
		}
	}
}
