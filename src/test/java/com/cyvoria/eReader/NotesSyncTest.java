/*
 * Turns on note and last-read syncing in Settings, imports an EPUB keyed by its SHA-1, moves to
 * its second file, bookmarks it and leaves the reader, then checks that both the downloaded-book
 * row and the bookmark row store chapter "2". A second launch must send both rows up, which the
 * test sees as their syncId being filled. It then deletes the user's bookmarks, resets both
 * last-modified times and sets the chapter back to "0", so only a fetch from the server on the
 * third launch can bring chapter "2" back into both rows.
 */
package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.until;
import static com.cyvoria.eReader.StartApp.webLogin;
import static com.cyvoria.eReader.ImportReads.*;
import static com.cyvoria.eReader.StartApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;
import androidx.viewpager.widget.ViewPager;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.viewer.newepub.NewEPubJSClient;
import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A member's bookmark and last-read place go up to PIS, and after the local rows are gone the app's own sync brings them back. */
@RunWith(RobolectricTestRunner.class)
public class NotesSyncTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/**
	 * Reads one column of the first row matching the selection through the app's content resolver;
	 * no cursor or no matching rows gives null. Try-with-resources closes the cursor, and skips
	 * the close when the query returns null.
	 */
	private static String one(Uri uri, String column, String where, String... args) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, args, null)) {
			return c != null && c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
		}
	}

	@Test
	public void bookmarkAndLastReadComeBackFromPis() throws Exception {
		Activity main = StartApp.launch(Duration.ofSeconds(20), true);
		webLogin(main, "reader@test.example", "reader-pass");
		// Read only after sign-in, so every later query and delete is limited to this member's
		// rows.
		String user = SystemManager.getInstance().getCurrentUser();
		main.findViewById(R.id.main_footer_setting_btn).performClick(); // Settings › sync notes on
		idle(Duration.ofSeconds(2));
		Thread.sleep(600);
		main.findViewById(R.id.btn_sync_note).performClick();
		idle(Duration.ofSeconds(1));
		assertTrue(UserPreferencesManager.getInstance().getMyDocSyncServer());
		// Clicked only while still off, so the next assert finds it on whether or not the earlier
		// step already turned it on.
		if (!UserPreferencesManager.getInstance().getLastReadSyncServer()) { // and sync last-read on
			Thread.sleep(600);
			main.findViewById(R.id.btn_sync_last_read).performClick();
			idle(Duration.ofSeconds(1));
		}
		assertTrue(UserPreferencesManager.getInstance().getLastReadSyncServer());
		byte[] data = epub(false);
		String bookId = ImportReads.sha1(data);
		Activity reader = ImportReads.importAndOpen(main, "sync.epub", data, 0);
		ViewPager pager = reader.findViewById(R.id.new_epub_previewPager);
		assertTrue(until(() -> pageLoaded(pager))); // the book is parsed off the main thread
		tap(shown(pager), 0.9f); // to the second file
		assertEquals(1, pager.getCurrentItem());
		WebView page = shown(pager);
		tap(page, 0.5f); // a tap on the body shows the tools
		((NewEPubJSClient) shadowOf(page).getJavascriptInterface("ePubReader")).onClickBody("");
		idle(Duration.ofSeconds(1));
		reader.findViewById(R.id.reader_tool_v6_bookmark).performClick();
		idle(Duration.ofSeconds(1));
		reader.findViewById(R.id.reader_tool_v6_back).performClick();
		settle();
		// Pager index 1 is stored as chapter "2", so the chapter numbers here start at 1.
		String chapter = one(BookDBProvider.URI_BookDownloaded, "chapter", "userId = ? AND bookId = ?", user, bookId);
		String marked = one(BookDBProvider.URI_BookMark, "chapter", "userId = ? AND bookId = ?", user, bookId);
		assertEquals("2", chapter); // the second file
		assertEquals(chapter, marked);

		StartApp.launch(Duration.ofSeconds(10), true); // another start sends them up
		// A non-null syncId is taken as the row having gone up; until keeps polling while the
		// launch syncs in the background.
		assertTrue("bookmark sent", until(() -> one(BookDBProvider.URI_BookMark, "syncId", "userId = ? AND bookId = ? AND syncId IS NOT NULL", user, bookId) != null));
		assertTrue("last read sent", until(() -> one(BookDBProvider.URI_BookDownloaded, "syncId", "userId = ? AND bookId = ? AND syncId IS NOT NULL", user, bookId) != null));

		// another device: no bookmark, and the book left at its start
		RuntimeEnvironment.getApplication().getContentResolver().delete(BookDBProvider.URI_BookMark, "userId = ?", new String[] {user});
		UserPreferencesManager.getInstance().setUserNotesLastModifiedTime("0"); // nothing fetched yet
		UserPreferencesManager.getInstance().setUserLastReadLastModifiedTime("0");
		// Chapter "0" stands for the book at its start, so any "2" found later must have come from
		// the server.
		ContentValues start = new ContentValues();
		start.put("chapter", "0");
		RuntimeEnvironment.getApplication().getContentResolver().update(BookDBProvider.URI_BookDownloaded, start, "userId = ? AND bookId = ?", new String[] {user, bookId});

		StartApp.launch(Duration.ofSeconds(10), true);
		// chapter still holds "2" from before the reset, and the lambda compares the fresh row
		// against it.
		assertTrue("bookmark back", until(() -> chapter.equals(one(BookDBProvider.URI_BookMark, "chapter", "userId = ? AND bookId = ?", user, bookId))));
		assertTrue("last read back", until(() -> chapter.equals(one(BookDBProvider.URI_BookDownloaded, "chapter", "userId = ? AND bookId = ?", user, bookId))));
	}
}
