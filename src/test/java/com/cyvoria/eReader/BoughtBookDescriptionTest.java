package com.cyvoria.eReader;

import static com.cyvoria.eReader.MemberJoinsTest.*;
import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.manager.db.BookDBManager;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A member touches 簡介 on the info page of a book bought outright (no package): the description shows; then 下載 downloads the book and 閱讀 opens its reader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // words measured as drawn
public class BoughtBookDescriptionTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void descriptionOfABoughtBookShows() throws InterruptedException {
		loggedIn(); // reader@test.example owns 900202
		Activity info = follow(new Intent(Intent.ACTION_VIEW, Uri.parse("hamibook://bookinfo/900202")), SeriesBookInfoActivityV5.class);
		assertTrue(info.getClass().getName(), info instanceof SeriesBookInfoActivityV5);
		idle(Duration.ofSeconds(3));
		assertTrue(until(() -> StartApp.tipClosed(info)));
		assertTrue(until(() -> BookDBManager.getInst().getBookDetailDescription("900202") != null)); // the page fetches the description on the request thread; until then 簡介 only says it is loading
		BookInfoTest.tap(info.findViewById(R.id.rl_description));
		idle(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, info.findViewById(R.id.description_out_container).getVisibility());
		BookInfoTest.shownWhole(info.findViewById(R.id.description_in_container));
		BookInfoTest.tap(info.findViewById(R.id.toolbar)); // a touch on the dimmed page beside the description closes it
		assertEquals(View.GONE, info.findViewById(R.id.description_out_container).getVisibility());

		View button = info.findViewById(R.id.rl_download_read);
		assertTrue(until(() -> StartApp.wholeWords(button).contains("下載")));
		BookInfoTest.tap(button);
		assertTrue(until(() -> DownloadLogic.getInstance().isBookDownloaded("900202")));
		assertTrue(until(() -> StartApp.wholeWords(button).contains("閱讀")));
		while (shadowOf(info).getNextStartedActivity() != null) ; // what was started before
		BookInfoTest.tap(button);
		idle(Duration.ofSeconds(2));
		Intent reader = shadowOf(info).getNextStartedActivity();
		assertNotNull(reader);
		assertEquals(NewEpubReaderActivity.class.getName(), reader.getComponent().getClassName()); // the book's reader
	}
}
