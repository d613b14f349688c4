/*
 * Turns an unpacked EPUB directory into an EPubInfo, and from that into the legacy EpubInfo and
 * ChapterItem list the viewer uses. The parse first reads the container file to find the OPF. It
 * then reads the OPF's metadata, manifest items and spine, then the nav or NCX table of contents.
 * It derives the page list from the spine and keeps only chapters whose files can be found.
 * Results are cached per user and book through BookLogic, so a stored info is reused without
 * touching any files. parse and parseCp share this pipeline; parseCp also rebuilds the chapter
 * list to follow page order. The field lists accumulate and are never cleared, so one instance
 * serves one parse.
 */
package com.cyvoria.eReader.parser;

import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.parser.data.EPubChapterItem;
import com.cyvoria.eReader.parser.data.EPubInfo;
import com.cyvoria.eReader.parser.data.XmlTagData;
import com.cyvoria.eReader.viewer.epub.ChapterItem;
import com.cyvoria.eReader.viewer.epub.EPubBaseStructure;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * EPub解析器(支援 EPub 2.0 & 3.0)
 * 
 * 主要解析項目如下：
 * 
 * 1. 基本資訊
 * 2. 頁碼資訊
 * 3. 目錄資訊
 * 
 */

public class NewEPubParser {

	/**
	 * userId and bookId key the cached EPubInfo in BookLogic; they are never used for file paths.
	 */
	private String userId;
	private String bookId;
	/**
	 * Always ends with "/" after construction, so it can be joined directly with relative paths.
	 */
	private String mPathRoot;

	private EPubBaseStructure.EpubInfo mOldEpubInfo;
	private EPubInfo mEPubInfo;

	/**
	 * Directory of the OPF relative to the root, with a trailing slash, or "" when the OPF sits at
	 * the root; set by parseContainer.
	 */
	private String mPathContents = "";
	private String mPathCover;
	/**
	 * Href of the EPUB3 nav document or the NCX file, relative to the content path.
	 */
	private String mPathChapter;
	/**
	 * OPF path relative to the root, set only when that file exists.
	 */
	private String mPathOPF;
	/**
	 * Chapter being assembled across successive NCX tags (navPoint, then text, then content).
	 */
	private EPubChapterItem mCurrentParseChapter;

	/**
	 * Manifest items that were kept: the nav item, the NCX item and xhtml items; other media types
	 * are not stored.
	 */
	private ArrayList<XmlTagData> mContentFileList = new ArrayList<XmlTagData>();
	/**
	 * Spine itemref tags in reading order.
	 */
	private ArrayList<XmlTagData> mContentReadList = new ArrayList<XmlTagData>();
	private ArrayList<ChapterItem> mChapterList = new ArrayList<ChapterItem>();

	/**
	 * @param rootPath 解壓縮目錄
	 * */
	public NewEPubParser(String userId, String bookId, String rootPath) {
		// 設定相關資料
		this.userId = userId;
		this.bookId = bookId;
		// For example, "/sdcard/book " becomes "/sdcard/book/", so mPathRoot + "META-INF/..."
		// forms a valid path.
		this.mPathRoot = rootPath.trim();
		if (!mPathRoot.endsWith("/")) {
			mPathRoot += "/";
		}
	}

	/**
	 * Returns true when a cached info exists, or when a fresh parse yields non-empty chapter and
	 * page lists. Returns false when the container file or OPF is missing, or either list is
	 * empty; nothing is stored on failure.
	 */
	public boolean parse() {

		// 檢查是否已解析過
		mEPubInfo = BookLogic.getInstance().getEPubInfo(userId, bookId);
		// Cached path: the legacy objects are built from the stored info and the directory is not
		// read.
		if (mEPubInfo != null) {

			if (mOldEpubInfo == null) {
				convertEPubInfo();
			}

			// 建立章節列表資訊
			convertChapterList();
			return true;
		}

		// 檢查EPub圖書結構是否正確
		String pathMetaFile = EPubBaseStructure.getMetaFilePath(mPathRoot);
		if (pathMetaFile == null) {
			return false;
		}

		// 開啟 META 檔案解析OPF路徑
		parseContainer();

		// 檢查OPF檔案路徑
		if (mPathOPF == null || !new File(mPathRoot + mPathOPF).exists()) {
			return false;
		}

		// 初始化圖書資訊
		mEPubInfo = new EPubInfo();
		// From here on getContentPath returns this value, so every OPF-relative href resolves
		// against the OPF's directory; parseContainer must have run first.
		mEPubInfo.pathContents = mPathRoot + mPathContents;

		// 解析 OPF 檔案
		parseOPF();

		// 解析目錄內容
		if (mPathChapter != null && new File(getContentPath() + mPathChapter).exists()) {
			// Without a nav or NCX file the chapter list stays empty, and parseReadList then
			// builds it from the spine.
			parseChapterList();
		}

		// 解析閱讀清單
		parseReadList();

		// 檢查目錄資訊
		checkChapterFile();

		// 3.進行資訊驗証(章節或頁碼任一為0，則資訊無效)
		if (mEPubInfo.chapterList.size() == 0 || mEPubInfo.pageList.size() == 0) {
			return false;
		}

		// 4. 轉為舊圖書資訊
		if (mOldEpubInfo == null) {
			convertEPubInfo();
		}

		// 建立章節列表資訊
		convertChapterList();

		// 刪除昔日EPubInfo
		BookLogic.getInstance().deleteEPubInfo(userId, bookId);

		// 儲存圖書資訊
		BookLogic.getInstance().insertEPubInfo(userId, bookId, mEPubInfo);

		return true;
	}

	/**
	 * Same steps as parse up to validation. It then reshapes the chapter list into one entry per
	 * spine page, adding cover and colophon entries and generated titles for pages the TOC does
	 * not list.
	 */
	public boolean parseCp() {

		// 檢查是否已解析過
		mEPubInfo = BookLogic.getInstance().getEPubInfo(userId, bookId);
		if (mEPubInfo != null) {

			if (mOldEpubInfo == null) {
				convertEPubInfo();
			}

			// 建立章節列表資訊
			convertChapterList();
			return true;
		}

		// 檢查EPub圖書結構是否正確
		String pathMetaFile = EPubBaseStructure.getMetaFilePath(mPathRoot);
		if (pathMetaFile == null) {
			return false;
		}

		// 開啟 META 檔案解析OPF路徑
		parseContainer();

		// 檢查OPF檔案路徑
		if (mPathOPF == null || !new File(mPathRoot + mPathOPF).exists()) {
			return false;
		}

		// 初始化圖書資訊
		mEPubInfo = new EPubInfo();
		mEPubInfo.pathContents = mPathRoot + mPathContents;

		// 解析 OPF 檔案
		parseOPF();

		// 解析目錄內容
		if (mPathChapter != null && new File(getContentPath() + mPathChapter).exists()) {
			parseChapterList();
		}

		// 解析閱讀清單
		parseReadList();

		// 檢查目錄資訊
		checkChapterFile();

		// 3.進行資訊驗証(章節或頁碼任一為0，則資訊無效)
		int chapterCount = mEPubInfo.chapterList.size();
		int pageSize = mEPubInfo.pageList.size();
		if (chapterCount == 0 || pageSize == 0) {
			return false;
		}

		// 4. 解析目錄章節
		// 4-1. 尋找目錄的封面並加入目錄項目
		for (int i = 0; i < pageSize; i++) {
			String pageName = mEPubInfo.pageList.get(i);
			if (pageName.toLowerCase().contains("p-cover")) {

				// 檢查目錄中是否已有封面，沒有則加在第一項
				boolean found = false;
				for (int j = 0; j < chapterCount; j++) {
					EPubChapterItem item = mEPubInfo.chapterList.get(j);
					if (item.filePath.toLowerCase().contains("p-cover")) {
						found = true;
						break;
					}
				}

				if (!found) {
					mEPubInfo.chapterList.add(0, new EPubChapterItem("1", "書封", pageName, "", true, -1));
				}
				break;
			}
		}

		// 4-2.尋找目錄的版權頁並加入目錄項目
		for (int i = pageSize - 1; i >= 0; i--) {
			String pageName = mEPubInfo.pageList.get(i);
			if (pageName.toLowerCase().contains("p-colophon")) {

				// 檢查目錄中是否已有版權頁，沒有則加在最後一項
				boolean found = false;
				for (int j = chapterCount - 1; j >= 0; j--) {
					EPubChapterItem item = mEPubInfo.chapterList.get(j);
					if (item.filePath.toLowerCase().contains("p-colophon")) {
						found = true;
						break;
					}
				}

				if (!found) {
					mEPubInfo.chapterList.add(new EPubChapterItem("" + (chapterCount + 1), "版權頁", pageName, "", true, -1));
				}
				break;
			}
		}

		// 4-3.為目錄的每項增加順序
		for (int i=0; i<mEPubInfo.chapterList.size(); i++) {
			mEPubInfo.chapterList.get(i).catalogOrder = i;
		}

		// 4-4.根據閱讀清單的順序把目錄補齊,原有目錄中找不到的部分項目成為其他頁
		ArrayList<EPubChapterItem> newChpaterItems = new ArrayList<EPubChapterItem>();
		int insertChapterIndex = 1;
		int pageIndex = 0;
		while (pageIndex < pageSize) {

			String pageName = mEPubInfo.pageList.get(pageIndex);
			int listPos = -1;
			for (int j = 0; j < mEPubInfo.chapterList.size(); j++) {
				if (mEPubInfo.chapterList.get(j).filePath.toLowerCase().contains(pageName.toLowerCase())) {
					listPos = j;
					break;
				}
			}

			if (listPos != -1) {
				EPubChapterItem item = mEPubInfo.chapterList.get(listPos);
				newChpaterItems.add(new EPubChapterItem("" + insertChapterIndex,
						item.chapterTitle, item.filePath, item.filePathTag, item.showInCatalog,item.catalogOrder));
				insertChapterIndex++;

				// 進行章節移除時,判斷是否檢查下一項目是否同檔名,再進行下一章節的加入作業
				boolean afterCheckSpecial = false;
				if (mEPubInfo.chapterList.size() > listPos + 1) {
					EPubChapterItem afterItem = mEPubInfo.chapterList.get(listPos + 1);

					if (afterItem.filePath.toLowerCase().contains(pageName.toLowerCase())) {
						afterCheckSpecial = true;
					}
				}

				// 將已加入的章節自列表中移除
				mEPubInfo.chapterList.remove(listPos);

				// 同檔名的下一章節仍存在時，以同一頁再處理一次
				if (afterCheckSpecial) {
					continue;
				}

			} else {

				// Three characters after the prefix are read as a number, e.g.
				// "p-fmatter-002.xhtml" gives 2 and the title 插圖2; a non-numeric part leaves 0 and
				// an empty title.
				if (pageName.toLowerCase().startsWith("p-fmatter-")) {
					int pos = "p-fmatter-".length();
					int number = 0;
					try {
						number = Integer.parseInt(pageName.substring(pos, pos + 3));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					String title = number > 0 ? "插圖" + number : "";
					newChpaterItems.add(new EPubChapterItem("" + insertChapterIndex, title, pageName, "", false,-1));
					insertChapterIndex++;

				} else if (pageName.startsWith("p-titlepage")) {
					newChpaterItems.add(new EPubChapterItem("" + insertChapterIndex, "書名頁", pageName, "", false,-1));
					insertChapterIndex++;

				} else if (pageName.contains("p-") && pageName.length() > 4) {
					int number = 0;
					try {
						number = Integer.parseInt(pageName.substring(2, 5));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					String title = number > 0 ? "內文頁" + number : "";
					newChpaterItems.add(new EPubChapterItem("" + insertChapterIndex, title, pageName, "", false,-1));
					insertChapterIndex++;
				}
			}

			// The page advances only here; the continue above skips this so the same page is
			// matched again.
			pageIndex++;
		}

		// 4-5.重新更新目錄編號
		for (int i = 0; i < newChpaterItems.size(); i++) {
			EPubChapterItem item = newChpaterItems.get(i);
			item.id = String.valueOf(i + 1);
		}

		// 4-6.複蓋目錄列表
		mEPubInfo.chapterList.clear();
		mEPubInfo.chapterList = newChpaterItems;

		// 5. 轉為舊圖書資訊
		if (mOldEpubInfo == null) {
			convertEPubInfo();
		}

		// 建立章節列表資訊
		convertChapterList();

		// 刪除昔日EPubInfo
		BookLogic.getInstance().deleteEPubInfo(userId, bookId);

		// 儲存圖書資訊
		BookLogic.getInstance().insertEPubInfo(userId, bookId, mEPubInfo);

		return true;
	}

	/**
	 * 建立舊版圖書資訊物件
	 * */
	private void convertEPubInfo() {

		// Fills the legacy info once; later calls keep the first copy.
		if (mEPubInfo != null && mOldEpubInfo == null) {
			mOldEpubInfo = new EPubBaseStructure.EpubInfo();
			mOldEpubInfo.isFX = mEPubInfo.isFX;
			mOldEpubInfo.creator = mEPubInfo.creator;
			mOldEpubInfo.title = mEPubInfo.title;
			mOldEpubInfo.cover = mEPubInfo.cover;
			mOldEpubInfo.date = mEPubInfo.date;
			mOldEpubInfo.language = mEPubInfo.language;
			mOldEpubInfo.orientation = mEPubInfo.orientation;
			mOldEpubInfo.version = mEPubInfo.version;
		}
	}

	/**
	 * 建立舊版章節列表資訊列表
	 * */
	private void convertChapterList() {

		// 安全檢查
		if (mEPubInfo == null || mEPubInfo.chapterList == null || mEPubInfo.chapterList.size() == 0) {
			return;
		}

		mChapterList.clear();
		mChapterList = new ArrayList<ChapterItem>();

		// catalogOrder is not carried into ChapterItem.
		for (int i = 0; i < mEPubInfo.chapterList.size(); i++) {

			EPubChapterItem item = mEPubInfo.chapterList.get(i);
			ChapterItem cItem = new ChapterItem();
			cItem.id = item.id;
			cItem.navLabel = item.chapterTitle;
			cItem.content_src = item.filePath;
			cItem.filePathTag = item.filePathTag;
			cItem.showInCatalog = item.showInCatalog;

			mChapterList.add(cItem);
		}
	}

	/**
	 * 解析OPF檔案取得基本資訊、目錄檔案路徑及檔案/閱讀清單
	 * */
	private void parseOPF() {

		// 檔案安全檢查
		if (mPathOPF == null || !new File(mPathRoot + mPathOPF).exists()) {
			return;
		}

		// Names the tags the parser reports to the listener. Tags mapped to true are exactly those
		// whose nodeData.text the listener reads.
		Map<String, Boolean> ToDoList = new HashMap<String, Boolean>();
		ToDoList.put("package", false);
		ToDoList.put("item", false);
		ToDoList.put("itemref", false);
		ToDoList.put("meta", true);
		ToDoList.put("dc:title", true);
		ToDoList.put("dc:creator", true);
		ToDoList.put("spine", false);

		// 設定閱讀方向預設從左至右
		mEPubInfo.direction = "ltr";

		XmlParser.parseFile(mPathRoot + mPathOPF,
				ToDoList,
				new XmlParser.XmlParserListener() {
					// Always returns false.
					public boolean onGetStartTag(XmlTagData nodeData) {

						if (nodeData.name.equals("package")) {
							if (nodeData.attrs.containsKey("version")) {
								mEPubInfo.version = nodeData.attrs.get("version");
							}

						} else if (nodeData.name.equals("meta") && nodeData.attrs.containsKey("property")) {
							if (nodeData.attrs.get("property").equals("rendition:orientation")) {
								mEPubInfo.orientation = nodeData.text;

							} else if (nodeData.attrs.get("property").equals("rendition:layout")) {
								// Fixed layout only when the layout text is exactly
								// "pre-paginated".
								mEPubInfo.isFX = "pre-paginated".equals(nodeData.text);
							}

						} else if (nodeData.name.equals("spine") && nodeData.attrs.containsKey("page-progression-direction")) {
							mEPubInfo.direction = nodeData.attrs.get("page-progression-direction");

						} else if (nodeData.name.equals("dc:title")) {
							mEPubInfo.title = nodeData.text;

						} else if (nodeData.name.equals("dc:creator")) {
							// Keeps the first creator; a later one replaces it only while creator
							// is still "".
							if (mEPubInfo.creator.equals("")) {
								mEPubInfo.creator = nodeData.text;
							}

						} else if (nodeData.name.equals("item")) {

							// An item with properties "nav" always sets mPathChapter, even after
							// an NCX item. The NCX item sets it only while it is still null, so
							// the EPUB3 nav wins either way.
							if (nodeData.attrs.containsKey("properties") && nodeData.attrs.get("properties").equals("nav")) {
								mPathChapter = nodeData.attrs.containsKey("href") ? nodeData.attrs.get("href") : null;
								mContentFileList.add(nodeData);

							} else if (mPathChapter == null && nodeData.attrs.containsKey("id")
									&& nodeData.attrs.get("id").equals("ncx")) {
								mPathChapter = nodeData.attrs.containsKey("href") ? nodeData.attrs.get("href") : null;
								mContentFileList.add(nodeData);

							} else if (nodeData.attrs.containsKey("media-type")
									&& nodeData.attrs.get("media-type").equals("application/xhtml+xml")) {
								mContentFileList.add(nodeData);
							}

							// The cover becomes the first item flagged cover-image, or with id
							// "images/cover", whose file exists under the content path; the href
							// is stored relative.
							if (mEPubInfo.cover.equals("")) {
								if (nodeData.attrs.containsKey("properties")
										&& nodeData.attrs.get("properties").equals("cover-image")) {
									if (nodeData.attrs.containsKey("href")
											&& new File(getContentPath() + nodeData.attrs.get("href")).exists()) {
										mEPubInfo.cover = nodeData.attrs.get("href");
									}

								} else if (nodeData.attrs.containsKey("id") && nodeData.attrs.get("id").equals("images/cover")) {
									if (nodeData.attrs.containsKey("href")
											&& new File(getContentPath() + nodeData.attrs.get("href")).exists()) {
										mEPubInfo.cover = nodeData.attrs.get("href");
									}
								}
							}

						} else if (nodeData.name.equals("itemref")) {
							mContentReadList.add(nodeData);
						}

						return false;
					}
				});

		return;
	}

	/**
	 * 解析章節列表資訊
	 * */
	private void parseChapterList() {

		// 檔案安全檢查
		if (mEPubInfo == null || mPathChapter == null || !new File(getContentPath() + mPathChapter).exists()) {
			return;
		}

		Map<String, Boolean> ToDoList = new HashMap<String, Boolean>();
		ToDoList.put("a", true);
		ToDoList.put("navPoint", false);
		ToDoList.put("text", true);
		ToDoList.put("content", false);
		ToDoList.put("nav", false);

		XmlParser.parseFile(getContentPath() + mPathChapter,
				ToDoList,
				new XmlParser.XmlParserListener() {

					public boolean onGetStartTag(XmlTagData nodeData) {

						// EPUB3 nav document: each anchor with an href becomes a chapter at once,
						// titled by its text.
						if (mEPubInfo.isEPub3()) {

							if (nodeData.name.equals("a")
									&& nodeData.attrs.containsKey("href")) {

								String href = nodeData.attrs.get("href");
								String text = nodeData.text;

								// 檢查是否為封面，如果是則更換成“封面”
								if (mEPubInfo != null
										&& !mEPubInfo.cover.equals("")
										&& mEPubInfo.cover.contains(href)) {
									text = "封面";
								}

								mCurrentParseChapter = new EPubChapterItem();
								mCurrentParseChapter.chapterTitle = text;
								mCurrentParseChapter.setContentSrc(href);
								mEPubInfo.chapterList.add(mCurrentParseChapter);

							} else if (nodeData.name.equals("nav")) {
								// A nav whose epub:type is not "toc" (e.g. landmarks or page-list)
								// is the only case where this listener returns true.
								if (nodeData.attrs.containsKey("epub:type")) {
									if (!nodeData.attrs.get("epub:type").equals("toc")) {
										return true;
									}
								}
							}

						} else {

							// NCX: navPoint starts an item with its id, text sets the title, and
							// content sets the source and commits it. Text seen while no item is
							// open is ignored.
							if (nodeData.name.equals("navPoint")
									&& nodeData.attrs.containsKey("id")) {
								mCurrentParseChapter = new EPubChapterItem();
								mCurrentParseChapter.id = nodeData.attrs.get("id");

							} else if (nodeData.name.equals("text")
									&& mCurrentParseChapter != null) {
								mCurrentParseChapter.chapterTitle = nodeData.text;

							} else if (nodeData.name.equals("content")
									&& nodeData.attrs.containsKey("src")
									&& mCurrentParseChapter != null) {
								String src = nodeData.attrs.get("src");
								mCurrentParseChapter.setContentSrc(src);

								mEPubInfo.chapterList.add(mCurrentParseChapter);
								mCurrentParseChapter = null;
							}
						}

						return false;
					}
				});
	}

	/**
	 * 解析閱讀清單轉換為頁碼資訊
	 * */
	private void parseReadList() {

		// 檔案安全檢查
		if (mEPubInfo == null || mContentReadList == null || mContentReadList.size() == 0
				|| mContentFileList == null || mContentFileList.size() == 0) {
			return;
		}

		// 取得目錄清單
		boolean buildChapters = mEPubInfo.chapterList == null || mEPubInfo.chapterList.size() == 0;
		if (buildChapters) {
			mEPubInfo.chapterList = new ArrayList<EPubChapterItem>();
		}

		// 把閱讀清單轉換出頁碼資訊
		for (int i = 0; i < mContentReadList.size(); i++) {
			XmlTagData itemref = mContentReadList.get(i);

			if (itemref.attrs.containsKey("idref")) {
				String id = itemref.attrs.get("idref");

				for (int j = 0; j < mContentFileList.size(); j++) {
					XmlTagData item = mContentFileList.get(j);

					if (item.attrs.containsKey("id")
							&& item.attrs.get("id").equals(id)
							&& item.attrs.containsKey("href")) {

						if (buildChapters) {
							EPubChapterItem chapterItem = new EPubChapterItem();
							chapterItem.id = item.attrs.get("id");
							chapterItem.chapterTitle = item.attrs.get("id");
							chapterItem.setContentSrc(item.attrs.get("href"));
							mEPubInfo.chapterList.add(chapterItem);
						}

						mEPubInfo.pageList.add(item.attrs.get("href"));
						break;
					}
				}
			}
		}
	}

	/**
	 * 檢查目錄頁碼是否存在，若不存在則調整或移除
	 * */
	private void checkChapterFile() {

		// 安全性檢查
		if (mEPubInfo == null || mEPubInfo.chapterList == null || mEPubInfo.chapterList.size() == 0
				|| mContentFileList == null || mContentFileList.size() == 0) {
			return;
		}

		// When the TOC path has a directory part, subDir becomes that directory with a trailing
		// slash, e.g. "text/nav.xhtml" gives "text/".
		String subDir = "";
		if (mPathChapter != null) {

			subDir = mPathChapter.endsWith("/") ? mPathChapter.substring(0, mPathChapter.lastIndexOf("/")) : mPathChapter;
			if (subDir.contains("/")) {
				subDir = subDir.substring(0, subDir.lastIndexOf("/")) + "/";
			}
		}

		// 建立可用頁碼清單
		ArrayList<EPubChapterItem> chapterList = new ArrayList<EPubChapterItem>();
		// Each chapter is resolved three ways in turn: relative to the content path, relative to
		// the TOC's directory, or via a manifest item whose id or href contains filePath.
		// Survivors are renumbered consecutively from 1; unresolved ones are dropped.
		for (int i = 0; i < mEPubInfo.chapterList.size(); i++) {

			EPubChapterItem item = mEPubInfo.chapterList.get(i);
			if (new File(getContentPath() + item.filePath).exists()) {
				item.id = String.valueOf(chapterList.size() + 1);
				chapterList.add(item);

			} else if (new File(getContentPath() + subDir + item.filePath).exists()) {
				item.id = String.valueOf(chapterList.size() + 1);
				item.filePath = subDir + item.filePath;
				chapterList.add(item);

			} else {

				for (int j = 0; j < mContentFileList.size(); j++) {
					XmlTagData xItem = mContentFileList.get(j);

					if (!xItem.attrs.containsKey("id")
							|| !xItem.attrs.containsKey("href")) {
						continue;
					}

					if (xItem.attrs.get("id").contains(item.filePath)
							|| xItem.attrs.get("href").contains(item.filePath)) {
						if (new File(getContentPath() + xItem.attrs.get("href")).exists()) {
							item.id = String.valueOf(chapterList.size() + 1);
							item.filePath = xItem.attrs.get("href");
							chapterList.add(item);
							break;
						}
					}
				}
			}
		}

		mEPubInfo.chapterList = chapterList;
	}

	/**
	 * 取得圖書內容路徑，如果基本資料已經解析，會回傳基本資料的圖書路徑
	 * */
	public String getContentPath() {
		// Before the info is created, the root plus the OPF directory is returned instead.
		if (mEPubInfo != null) {
			return mEPubInfo.pathContents;
		}

		return mPathRoot + mPathContents;
	}

	/**
	 * 解析META INF檔案取得OPF檔案路徑
	 * */
	private void parseContainer() {

		// 檔案安全檢查
		String pathMete = EPubBaseStructure.getMetaFilePath(mPathRoot);
		// The same check parse already made, repeated so this method can stand alone.
		if (pathMete == null) {
			return;
		}

		// 定義要解析的標籤
		Map<String, Boolean> ToDoList = new HashMap<String, Boolean>();
		ToDoList.put("rootfile", false);

		// 開始解析META檔案
		XmlParser.parseFile(pathMete,
				ToDoList,
				new XmlParser.XmlParserListener() {
					public boolean onGetStartTag(XmlTagData nodeData) {

						if (nodeData.name.equals("rootfile")
								&& nodeData.attrs.containsKey("full-path")) {

							String path = nodeData.attrs.get("full-path");

							// A leading slash is stripped so the path joins onto mPathRoot, which
							// already ends with "/".
							if (path.startsWith("/")) {
								path = path.substring(1);
							}

							// The rootfile is accepted only if its file exists. For
							// "OEBPS/content.opf", mPathContents becomes "OEBPS/" and mPathOPF the
							// full relative path.
							if (new File(mPathRoot + path).exists()) {

								// 取得圖書內容路徑
								if (path.contains("/")) {
									mPathContents = path.substring(
											0, path.lastIndexOf("/"));
									mPathContents = mPathContents.endsWith("/") ? mPathContents : mPathContents + "/";
								}

								// 取得opf檔案路徑
								mPathOPF = path;
							}

							// Returns true on the first rootfile with full-path, whether or not
							// its file exists.
							return true;
						}

						return false;
					}
				});
	}

	/**
	 * 取得舊版的章節列表資訊(為了相容原有閱讀器內容進行轉換)
	 * @return 章節列表
	 * */
	public ArrayList<ChapterItem> getChapterItems() {
		// Empty until parse or parseCp succeeds.
		return mChapterList;
	}

	/**
	 * 取得舊版的圖書基本資料(為了相容原有閱讀器內容進行轉換)
	 * @return 為圖書基本資料物件
	 * */
	public EPubBaseStructure.EpubInfo getEPubInfo() {
		// Null until parse or parseCp finds cached or parsed info.
		return mOldEpubInfo;
	}

	/**
	 * 取得圖書基本資料
	 * @return 為圖書基本資料物件
	 * */
	public EPubInfo getCPEPubInfo() {
		// Returns the info as built, including chapter ordering and pageList.
		return mEPubInfo;
	}
}
