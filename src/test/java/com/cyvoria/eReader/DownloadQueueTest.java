/*
 * Checks the order in which DownloadLogic hands out queued download items: three waiting rows are
 * written straight to the database, then asked for by book and starting chapter. Chapter rows of
 * book B come back first, the next one at or after the chapter asked for, and a book with no rows
 * gets the whole-book row of A with its request URL filled in.
 */
package com.cyvoria.eReader;

import static org.junit.Assert.assertEquals;

import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.data.DownLoadItem;
import java.util.ArrayList;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The download queue's order: items for reading online (high) before whole-book downloads, from the chapter read on. */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/**
	 * Builds one waiting row for the current user; chapterId and itemId join book and chapter, so
	 * item("B", "1", 1) gives "B_1", and queueType 0 marks a whole-book download.
	 */
	private static DownLoadItem item(String bookId, String chapter, int queueType) {
		DownLoadItem i = new DownLoadItem();
		i.userId = SystemManager.getInstance().getCurrentUser();
		i.bookId = bookId;
		i.chapter = chapter;
		i.chapterId = bookId + "_" + chapter;
		i.itemId = i.chapterId;
		i.queueType = queueType;
		i.queueState = 1; // waiting
		i.isDownloadAll = queueType == 0;
		return i;
	}

	@Test
	public void readingOnlineComesBeforeWholeBookDownloads() {
		ArrayList<DownLoadItem> items = new ArrayList<>();
		items.add(item("A", "0", 0));
		items.add(item("B", "1", 1));
		items.add(item("B", "3", 1));
		// A is inserted first, so the order checked below comes from how DownloadLogic reads the
		// queue, not from insertion order.
		BookDBManager.getInst().insertDownloadQueue(items);
		DownloadLogic logic = DownloadLogic.getInstance();
		assertEquals("B_1", logic.getDownloadQueueItem("B", "1", null).chapterId);
		assertEquals("B_3", logic.getDownloadQueueItem("B", "2", null).chapterId); // later chapters before earlier ones
		// Book C has no queued rows, yet A's whole-book row comes back.
		DownLoadItem whole = logic.getDownloadQueueItem("C", null, null);
		assertEquals("A_0", whole.chapterId);
		// item() sets no url, so the queue filled this one in; for a whole book its chapterId
		// parameter stays empty.
		assertEquals(true, whole.url.contains("book_id=A&") && whole.url.endsWith("isTrial=0&chapterId="));
	}
}
