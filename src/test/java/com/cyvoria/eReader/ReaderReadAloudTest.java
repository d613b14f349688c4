package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.service.TTSBaseService;
import com.cyvoria.eReader.service.TTSinReaderService;
import com.cyvoria.eReader.viewer.newepub.NewEPubJSClient;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Read-aloud in the reflowable reader: a member downloads a book with TTS audio, opens it from the shelf, and the page's
 * play button starts the reader's read-aloud service with the chapter's HLS address (books/tts_link) in the voice picked on
 * the book's info page. A class of its own:
 * each test class gets a fresh JVM, and the app's singletons keep a first start's state (ReadAloudTest is the info page's).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderReadAloudTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void playButtonStreamsTheChapter() throws Exception {
		Activity reader = StartApp.downloadAndOpenFromShelf("reader@test.example", "reader-pass", "PKG_A", "900101"); // an EPUB with TTS audio
		assertTrue(reader.getClass().getName(), reader instanceof NewEpubReaderActivity);
		// the user picks 童聲 on the book's info page (touches on a chapter's listen, then the tone control: 女聲 → 男聲 → 童聲) and comes back
		BookShelfLogic.getInstance().openBookInfo("900101", reader, BookLogic.BookSelfType.Cloud, false, "", "", "");
		Activity info = StartApp.start(shadowOf(reader).getNextStartedActivity());
		assertTrue(until(() -> ReadAloudTest.visibleById(info.getWindow().getDecorView(), R.id.img_tts_status) != null));
		View listen = ReadAloudTest.visibleById(info.getWindow().getDecorView(), R.id.img_tts_status);
		BookInfoTest.scrollUntilWhole(info, listen); // the chapter list lies low on this small screen
		BookInfoTest.tap(listen);
		TextView tone = ReadAloudTest.toneControl(info); // in the read-aloud bar at the page's foot
		BookInfoTest.tap(tone);
		BookInfoTest.tap(tone);
		assertEquals("童聲", tone.getText().toString());
		info.finish();
		idle(Duration.ofSeconds(1));

		ViewPager pager = reader.findViewById(R.id.new_epub_previewPager);
		assertTrue(until(() -> ImportReads.pageLoaded(pager))); // the book is parsed off the main thread
		WebView page = ImportReads.shown(pager);
		NewEPubJSClient script = (NewEPubJSClient) shadowOf(page).getJavascriptInterface("ePubReader");
		script.onInitContentWidth("1200", "400", "false"); // the page script has laid the chapter out
		idle(Duration.ofSeconds(1));
		ImportReads.tap(page, 0.5f); // a tap on the body (the page script's answer) shows the tools and the play button
		script.onClickBody("");
		idle(Duration.ofSeconds(1));
		View play = ((View) page.getParent()).findViewById(R.id.new_epub_tts_play);
		View tools = reader.findViewById(R.id.reader_tool_view), row = reader.findViewById(R.id.reader_tool_v6_bottom);
		assertTrue(play.isShown() && tools.isShown());
		// the play button shows whole above the tool bar's bottom row, inside the window; the user touches it there
		Rect at = new Rect(), under = new Rect();
		assertTrue(play.getGlobalVisibleRect(at) && at.width() == play.getWidth() && at.height() == play.getHeight() && row.getGlobalVisibleRect(under));
		assertTrue(at + " over " + under, at.bottom <= under.top && at.top >= 0);
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		android.graphics.drawable.Drawable.ConstantState looked = play.getBackground().getConstantState();
		MemberJoinsTest.touch(reader.getWindow().getDecorView(), at);
		assertTrue("the tool bar stays", tools.isShown());
		assertNotSame("play turned to pause", looked, play.getBackground().getConstantState());
		Intent[] init = new Intent[1];
		assertTrue(until(() -> {
			for (Intent s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); s != null; s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
				if (TTSBaseService.ACTION_INIT.equals(s.getAction())) init[0] = s;
			}
			return init[0] != null;
		}));
		assertEquals(TTSinReaderService.class.getName(), init[0].getComponent().getClassName());
		assertEquals("https://feed.readhub.example/tts-stream/900101/1_3.m3u8", init[0].getStringExtra(TTSBaseService.EXTRA_URL));
		assertEquals("Chapter 1", init[0].getStringExtra(TTSBaseService.SUB_TITLE));
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(init[0].getStringExtra(TTSBaseService.EXTRA_URL)).openConnection();
		String playlist = new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.US_ASCII);
		assertTrue(playlist, playlist.startsWith("#EXTM3U") && playlist.contains(".mp3"));

		// the service the system starts plays it in the foreground, its notification naming the chapter
		TTSinReaderService service = Robolectric.buildService(TTSinReaderService.class, init[0]).create().startCommand(0, 1).get();
		idle(Duration.ofSeconds(1));
		android.app.Notification shown = shadowOf(service).getLastForegroundNotification();
		assertEquals("Chapter 1 串流TTS正在背景播放", String.valueOf(shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
	}
}
