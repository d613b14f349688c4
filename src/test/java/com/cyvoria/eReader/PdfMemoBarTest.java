package com.cyvoria.eReader;

import static com.cyvoria.eReader.ImportReads.*;
import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.fragment.personal.MyDocumentMemoFragment;
import com.cyvoria.eReader.fragment.personal.MyDocumentNoteFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.MyDOnePictureView;
import com.cyvoria.eReader.view.PdfToolBarView;
import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A member's long press on a page of an imported PDF opens the memo/highlight bar with its tools and colours; its note
 * tool keeps the memo, whose mark shows when the book is opened again and whose row in My documents (whose filter opens by a touch) opens its edit screen; a pen stroke saved from its paint bar is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfMemoBarTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/** Where the view lies in its window; it shows there with its size. */
	private static Rect rect(View v) {
		Rect r = new Rect();
		assertTrue(v.getGlobalVisibleRect(r) && r.width() == v.getWidth() && r.height() == v.getHeight() && r.width() > 0);
		return r;
	}

	/**
	 * A note's screen shown from My documents (the view's own page) covers the window: back and delete show their pictures
	 * at its top corners, the book's name between them, the note's words under them; back's and delete's places.
	 */
	static Rect[] noteScreen(View view, int back, int delete, int words) {
		View screen = ((ViewGroup) view).getChildAt(0);
		SearchTest.coversTheWindow(screen);
		Rect b = SearchTest.shownWhole(view.findViewById(back)), d = SearchTest.shownWhole(view.findViewById(delete)), w = whole(view.findViewById(words));
		assertTrue(((Button) view.findViewById(back)).getCompoundDrawables()[0] != null && find(view.findViewById(delete), ImageView.class).getDrawable() != null);
		assertTrue(b + " " + d + " " + w, b.top == 0 && b.left == 0 && d.top == 0 && d.right == screen.getWidth() && w.top >= b.bottom && w.top >= d.bottom);
		return new Rect[] {b, d};
	}

	/** The user taps the memo's row in My documents: its screen, opened. */
	private static MyDocumentMemoFragment openMemo(Activity main, View row) {
		find(row, MyDOnePictureView.class).performClick();
		idle(Duration.ofSeconds(1));
		MyDocumentMemoFragment edit = resumed(((FragmentActivity) main).getSupportFragmentManager(), MyDocumentMemoFragment.class);
		assertNotNull("memo edit screen", edit);
		return edit;
	}

	/** A long press on the page at the given fraction of its height: the memo/highlight bar that pops up. */
	private static PdfToolBarView longPress(ImageView page, float y) {
		long t = SystemClock.uptimeMillis();
		float x = page.getWidth() / 2f, py = page.getHeight() * y;
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, py, 0));
		idle(Duration.ofSeconds(1));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, py, 0));
		idle(Duration.ofSeconds(1));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("a bar pops up", popup);
		assertTrue(popup.isShowing());
		return find(popup.getContentView(), PdfToolBarView.class);
	}

	/** Imports the PDF and opens it; the reader's first-open tips: the user taps them away and answers its book-info tips with "later". */
	private static Activity openPastTips(Activity main, String name, byte[] data) throws Exception {
		Activity reader = ImportReads.importAndOpen(main, name, data, 5);
		tap(resumed(((FragmentActivity) reader).getSupportFragmentManager(), OperationTipsFragment.class).getView().findViewById(R.id.operation_tips_root_layout), 0.5f);
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_button_cancel).performClick();
		idle(Duration.ofSeconds(1));
		return reader;
	}

	@Test
	public void longPressOnAPageMakesAMemo() throws Exception {
		// memos are for members: the member (a paid package, so the marks show) signs in first
		Activity main = StartApp.loginAs("member@test.example", "member-pass");
		byte[] data = pdf();
		Activity reader = openPastTips(main, "memo.pdf", data);
		FragmentManager fm = ((FragmentActivity) reader).getSupportFragmentManager();

		ViewPager pager = reader.findViewById(R.id.previewPager);
		Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		ImageView page = find(f.getView(), ImageView.class);
		// the bar's paint tool shows the paint bar at the window's foot: its tools side by side, each with its picture
		longPress(page, 0.5f).findViewById(R.id.paintBtn).performClick();
		idle(Duration.ofSeconds(1));
		View window = reader.getWindow().getDecorView(), paintBar = reader.findViewById(R.id.pdf_draw_tool_layout);
		Rect barAt = new Rect(), prev = null;
		assertTrue(paintBar.isShown() && paintBar.getGlobalVisibleRect(barAt) && barAt.bottom == window.getHeight() && barAt.width() == window.getWidth() && barAt.height() < window.getHeight() / 4);
		for (int id : new int[] {R.id.panit_bar_cancel_Btn, R.id.panit_bar_pen_Btn, R.id.panit_bar_color_Btn, R.id.panit_bar_undo_Btn, R.id.panit_bar_delete_Btn, R.id.panit_bar_save_Btn}) {
			ImageButton tool = paintBar.findViewById(id);
			Rect r = new Rect();
			assertTrue(tool.getGlobalVisibleRect(r) && r.width() == tool.getWidth() && r.height() == tool.getHeight() && barAt.contains(r));
			assertTrue(tool.getDrawable() != null || tool.getBackground() instanceof GradientDrawable);
			assertTrue(prev == null || (r.left >= prev.right && r.top == prev.top));
			prev = r;
		}
		assertFalse("nothing painted to undo", paintBar.findViewById(R.id.panit_bar_undo_Btn).isEnabled());
		// the pen's drop-down shows the brushes with their dots; a touch on one picks it and closes the drop-down
		MemberJoinsTest.touch(window, rect(paintBar.findViewById(R.id.panit_bar_pen_Btn)));
		PopupWindow drop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(drop.isShowing());
		ImageButton brush = drop.getContentView().findViewById(R.id.panit_bar_popup_pen_brush_3_Btn);
		assertTrue(brush.getDrawable() != null && brush.isShown());
		MemberJoinsTest.touch(drop.getContentView().getRootView(), rect(brush));
		assertFalse(drop.isShowing());
		// cancel closes the paint bar
		MemberJoinsTest.touch(window, rect(paintBar.findViewById(R.id.panit_bar_cancel_Btn)));
		assertEquals(View.GONE, paintBar.getVisibility());

		PdfToolBarView bar = longPress(page, 0.5f);
		assertNotNull(bar);
		assertTrue(bar.findViewById(R.id.cutBtn).isShown());
		FrameLayout auto = bar.findViewById(R.id.autoLayout);
		assertEquals(2, auto.getChildCount()); // the auto colour is marked over its button
		assertEquals(R.id.auutoBtn, auto.getChildAt(0).getId());

		// the note tool keeps the marked area as a memo and opens its note screen over the page: opaque, its back with a
		// picture, save with its word, the text field filling the rest; the user writes and touches save, and it closes
		bar.findViewById(R.id.noteBtn).performClick();
		idle(Duration.ofSeconds(1));
		View note = resumed(fm, MyDocumentNoteFragment.class).getView();
		Rect screen = new Rect(), back = new Rect(), save = new Rect(), field = new Rect();
		assertTrue(note.getGlobalVisibleRect(screen) && screen.width() == window.getWidth() && screen.height() == window.getHeight());
		assertEquals(0xFFFFFFFF, ((ColorDrawable) note.getBackground()).getColor());
		ImageView backBtn = note.findViewById(R.id.epub_note_back_btn);
		View saveBtn = note.findViewById(R.id.epub_note_save_btn);
		EditText text = note.findViewById(R.id.epub_reader_edit_note_et);
		assertTrue(backBtn.getDrawable() != null && backBtn.getGlobalVisibleRect(back) && back.width() > 0 && back.top == screen.top);
		assertEquals(reader.getString(R.string.new_epub_memo_save), ((TextView) find(saveBtn, TextView.class)).getText().toString());
		assertTrue(saveBtn.getGlobalVisibleRect(save) && save.height() > 0 && save.right == screen.right && save.top == screen.top);
		assertTrue(text.getGlobalVisibleRect(field) && field.width() == screen.width() && field.top >= back.bottom && field.bottom == screen.bottom);
		text.setText("on page one");
		MemberJoinsTest.touch(window, save);
		settle();
		assertNull("note screen closed", resumed(fm, MyDocumentNoteFragment.class));
		String user = SystemManager.getInstance().getCurrentUser();
		assertEquals("on page one", BookLogic.getInstance().getBookMemoInfo(reader.getContentResolver(), user, sha1(data), 1).get(0).getNote());

		// a second memo: with its note screen open the user leaves the book
		longPress(page, 0.25f).findViewById(R.id.noteBtn).performClick();
		idle(Duration.ofSeconds(1));
		assertNotNull("note screen", resumed(fm, MyDocumentNoteFragment.class));
		reader.onBackPressed();
		assertTrue(reader.isFinishing());
		assertNotNull("left from the note screen", resumed(fm, MyDocumentNoteFragment.class));
		Instrumentation android = InstrumentationRegistry.getInstrumentation(); // which Android then closes
		android.callActivityOnPause(reader);
		android.callActivityOnStop(reader);
		android.callActivityOnDestroy(reader);
		settle();
		assertEquals(2, BookLogic.getInstance().getBookMemoInfo(reader.getContentResolver(), user, sha1(data), 1).size());
		Activity again = openFromShelf(main); // opened again: the memos' marks are on their page
		ViewGroup marks = again.findViewById(R.id.cutMarkLayout);
		assertTrue(until(() -> marks.getChildCount() == 2)); // the page's marks are read off the main thread
		assertTrue(marks.getChildAt(0).isShown() && marks.getChildAt(0).getLayoutParams().width > 0);
		again.onBackPressed();
		settle();

		// bookshelf › My documents: the memo's row opens its edit screen the first time it is tapped
		StartApp.pickShelf(main, R.string.bookshelf_type_my_document);
		settle();
		// its filter, the shown filter's word with an arrow: a touch at its place opens the five filters under it
		assertTrue(until(() -> StartApp.tipClosed(main))); // the user taps the first-run tip away
		View filter = main.findViewById(R.id.mydocument_filter_btn);
		TextView total = main.findViewById(R.id.mydocument_txt);
		assertTrue(until(() -> "全部 (2)".contentEquals(total.getText()) && !filter.isLayoutRequested())); // its loader counts them off the main thread
		Rect at = new Rect(), word = new Rect();
		assertTrue(filter.getGlobalVisibleRect(at) && main.findViewById(R.id.mydocument_txt).getGlobalVisibleRect(word) && at.contains(word) && at.top >= 0);
		assertEquals("[全部 (2)]", StartApp.wholeWords(filter).toString()); // both memos
		PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		MemberJoinsTest.touch(main.getWindow().getDecorView(), at);
		PopupWindow filters = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(filters != before && filters.isShowing());
		ListView choices = find(filters.getContentView(), ListView.class);
		java.util.List<String> names = new java.util.ArrayList<>();
		for (int i = 0; i < choices.getChildCount(); i++) names.addAll(StartApp.wholeWords(choices.getChildAt(i)));
		assertEquals("[全部, 筆記, 剪貼, 塗鴉, 書籤]", names.toString());
		Rect all = new Rect();
		choices.getChildAt(0).getGlobalVisibleRect(all);
		MemberJoinsTest.touch(choices.getRootView(), all); // 全部 again: the list stays, the filters close
		assertTrue(!filters.isShowing());
		ListView docs = main.findViewById(R.id.mydocument_list);
		docs.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
		docs.layout(0, 0, 1080, 1800);
		// the first memo's screen shows its words under back and delete; a touch on back closes it
		MyDocumentMemoFragment edit = openMemo(main, docs.getChildAt(0));
		String first = ((TextView) edit.getView().findViewById(R.id.show_memo_view_comment_et)).getText().toString();
		Rect[] at2 = noteScreen(edit.getView().findViewById(R.id.mydoc_show_editmemo_view), R.id.show_memo_back_btn, R.id.show_memo_delete_btn, R.id.show_memo_view_comment_et);
		MemberJoinsTest.touch(main.getWindow().getDecorView(), at2[0]);
		assertFalse("closed by back", edit.isAdded());
		// the other memo: a touch on delete asks first; 刪除 deletes it and closes its screen
		docs.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
		docs.layout(0, 0, 1080, 1800);
		edit = openMemo(main, docs.getChildAt(1));
		at2 = noteScreen(edit.getView().findViewById(R.id.mydoc_show_editmemo_view), R.id.show_memo_back_btn, R.id.show_memo_delete_btn, R.id.show_memo_view_comment_et);
		MemberJoinsTest.touch(main.getWindow().getDecorView(), at2[1]);
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_button_finish).performClick();
		idle(Duration.ofSeconds(1));
		assertFalse("closed by delete", edit.isAdded());
		assertEquals(first, String.valueOf(BookLogic.getInstance().getBookMemoInfo(reader.getContentResolver(), user, sha1(data), 1).get(0).getNote()).replace("null", ""));
		assertEquals(1, BookLogic.getInstance().getBookMemoInfo(reader.getContentResolver(), user, sha1(data), 1).size());
	}

	/** A stroke drawn with the paint bar's pen as it first comes (full strength) and saved is kept for its page. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the saved drawing's dots are read as drawn
	public void aSavedPenStrokeIsKept() throws Exception {
		Activity main = StartApp.loginAs("member@test.example", "member-pass");
		byte[] data = pdf();
		Activity reader = openPastTips(main, "paint.pdf", data);
		ViewPager pager = reader.findViewById(R.id.previewPager);
		Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		longPress(find(f.getView(), ImageView.class), 0.5f).findViewById(R.id.paintBtn).performClick();
		idle(Duration.ofSeconds(1));
		// the finger drags across the middle of the page, then save
		View window = reader.getWindow().getDecorView();
		Rect page = rect(reader.findViewById(R.id.pdf_activity_drawviewex));
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, page.left + page.width() / 4f, page.exactCenterY(), 0));
		for (int i = 1; i <= 10; i++) {
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, page.left + page.width() / 4f + i * page.width() / 20f, page.exactCenterY(), 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, page.left + page.width() * 3 / 4f, page.exactCenterY(), 0));
		idle(Duration.ofSeconds(1));
		MemberJoinsTest.touch(window, rect(reader.findViewById(R.id.pdf_draw_tool_layout).findViewById(R.id.panit_bar_save_Btn)));
		String user = SystemManager.getInstance().getCurrentUser(), book = sha1(data);
		assertTrue("the stroke is kept", until(() -> { // saved off the main thread
			android.database.Cursor kept = BookLogic.getInstance().getPaintPath(user, book, "1");
			try {
				return kept.getCount() > 0;
			} finally {
				kept.close();
			}
		}));
	}
}
