package com.cyvoria.eReader;

import static com.cyvoria.eReader.ImportReads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import androidx.viewpager.widget.ViewPager;
import android.webkit.WebView;
import com.cyvoria.eReader.activity.epub3.NewEPub3ReaderActivity;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3JSClient;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3RenderView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A fixed-layout EPUB 3 picked in the Import shelf opens from the shelf in the fixed-layout reader at page 1, laid out to fit the screen when its page has loaded; a swipe turns to page 2. */
@RunWith(RobolectricTestRunner.class)
public class ImportFixedEpub3ReadTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void fixedLayoutEpub3OpensAtFirstPageAndTurnsToSecond() throws Exception {
		Activity reader = importAndOpen("fixed.epub", epub(true), 6);
		assertTrue(reader instanceof NewEPub3ReaderActivity);
		ViewPager pager = reader.findViewById(R.id.epub3_previewPager);
		NewEPub3RenderView render = reader.findViewById(R.id.epub3_render_layout);
		WebView page = render.getWebView();
		assertEquals(0, pager.getCurrentItem());
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().historyUrl.endsWith("/c1.xhtml"));
		// the page's script on load (window.onload) hands the reader its name and viewport; the reader lays the page out
		((NewEPub3JSClient) shadowOf(page).getJavascriptInterface("ePubReader")).onPageFinished("c1.xhtml", "width=600, height=800");
		settle();
		assertTrue(render.getIsPageFinished());
		View laidOut = render.findViewById(R.id.epub3_layout); // the page's frame, sized to its viewport scaled to the reader
		assertTrue(laidOut.getWidth() > 0 && laidOut.getHeight() > 0 && laidOut.getWidth() <= render.getWidth() && laidOut.getHeight() <= render.getHeight());

		swipe(pager);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().historyUrl.endsWith("/c2.xhtml"));
	}
}
