package com.cyvoria.eReader;

import static com.cyvoria.eReader.ImportReads.*;
import static com.cyvoria.eReader.StartApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.PdfToolBarView;
import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A member's long press on a page of an imported PDF opens the memo/highlight bar with its tools and colours. */
@RunWith(RobolectricTestRunner.class)
public class PdfMemoBarTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void longPressOnAPageOpensTheMemoBar() throws Exception {
		// memos are for members: the user signs in with the test account first
		Activity main = StartApp.loginAs("reader@test.example", "reader-pass");
		Activity reader = ImportReads.importAndOpen(main, "memo.pdf", pdf(), 5);

		ViewPager pager = reader.findViewById(R.id.previewPager);
		Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		ImageView page = find(f.getView(), ImageView.class);
		long t = SystemClock.uptimeMillis();
		float x = page.getWidth() / 2f, y = page.getHeight() / 2f;
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(Duration.ofSeconds(1));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
		idle(Duration.ofSeconds(1));

		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("a bar pops up", popup);
		assertTrue(popup.isShowing());
		PdfToolBarView bar = find(popup.getContentView(), PdfToolBarView.class);
		assertNotNull(bar);
		assertTrue(bar.findViewById(R.id.cutBtn).isShown());
		FrameLayout auto = bar.findViewById(R.id.autoLayout);
		assertEquals(2, auto.getChildCount()); // the auto colour is marked over its button
		assertEquals(R.id.auutoBtn, auto.getChildAt(0).getId());
	}
}
