/*
 * Drives the book database through BookLogic for writes and BookDBManager for reads, all on book
 * B1 for the current user once StartApp.device() has prepared the device. One test covers a
 * bookmark's insert, its rejected duplicate, its lookup and its delete, then shows that
 * BookDB4.setDefaultDB discards bookmarks saved before it.
 */
package com.cyvoria.eReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.db.book.BookDB4;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The book database that BookDB4 creates behind BookDBProvider: bookmarks, and the bundled default database. */
@RunWith(RobolectricTestRunner.class)
public class BookDbTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/**
	 * Counts the user's B1 bookmarks at a chapter and page, passing the page as a string, and
	 * closes the cursor after reading its count.
	 */
	private static int bookmarks(String chapter, int page) {
		Cursor c = BookDBManager.getInst().getBookMarkByChapterPage("B1", SystemManager.getInstance().getCurrentUser(), chapter, String.valueOf(page));
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void bookmarkInsertedFoundDeletedAndDefaultDbReplacesTheDatabase() {
		BookLogic logic = BookLogic.getInstance();
		assertTrue(logic.insertBookMarkByChapterPage("B1", "2", 7, "p7") > 0);
		assertEquals(-1, logic.insertBookMarkByChapterPage("B1", "2", 7, "p7")); // one per page
		assertEquals(1, bookmarks("2", 7));
		assertEquals(1, logic.deleteCurrentUserBookmarkByPage("B1", "2", 7));
		assertEquals(0, bookmarks("2", 7));

		assertTrue(logic.insertBookMarkByChapterPage("B1", "3", 9, "p9") > 0);
		BookDB4.setDefaultDB(RuntimeEnvironment.getApplication()); // first install: the bundled database
		// The bookmark inserted at chapter 3, page 9 is gone, so the same insert succeeds again.
		assertEquals(0, bookmarks("3", 9));
		assertTrue(logic.insertBookMarkByChapterPage("B1", "3", 9, "p9") > 0);
		assertEquals(1, bookmarks("3", 9));
	}
}
