package com.cyvoria.eReader;

import static com.cyvoria.eReader.ImportReads.pageShown;
import static com.cyvoria.eReader.ImportReads.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.cyvoria.eReader.StartApp.until;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleEditMenuFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleReadLastFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import java.util.List;
import androidx.viewpager.widget.ViewPager;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** A member downloads a PDF book from its info page and opens it from the shelf: page 1 is drawn, a swipe turns to page 2; back home, 最近閱讀's edit menu for it closes by a touch on the dim area above it and by its close, and follows it. The renter of 900303's package downloads it from home's 新書上架, reads its four pages, the watermark (the member's id) on those the reader picks, and past them reaches the book's end page, whose 完成 closes the reader. The guest downloads a PDF's trial from home's 推薦雜誌, reads its two pages, and past them reaches the guest's last page, whose 登入 opens the login; no watermark lies over them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the page's pixels are checked
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the guest first: the app's singletons keep a login within one JVM
public class DownloadedPdfReadTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@After
	public void appEnds() {
		StartApp.end();
	}

	@Test
	public void downloadedPdfDrawsItsPages() throws Exception {
		Activity reader = StartApp.downloadAndOpenFromShelf("reader@test.example", "reader-pass", "PKG_A", "900102"); // a two-page PDF in PKG_A
		assertTrue(reader.getClass().getName(), reader instanceof NewPurePdfActivity);

		ViewPager pager = reader.findViewById(R.id.previewPager);
		assertEquals(0, pager.getCurrentItem());
		assertTrue("page 1 shows its text on white", until(() -> pageShown(pager)));
		swipe(pager);
		assertEquals(1, pager.getCurrentItem());
		assertTrue("page 2 shows its text on white", until(() -> pageShown(pager)));

		// back home, the book read is in 最近閱讀; its edit icon opens the menu at the home's foot: the book's name, close, and 收藏到我的關注 with its picture
		reader.finish();
		MainActivityV5 main = HBApplication.getInstance().getMainActivity();
		String user = SystemManager.getInstance().getCurrentUser();
		assertTrue(until(() -> StartApp.tipClosed(main))); // the shelf's tip tapped away
		SettingsPagesTest.touchAt(main.findViewById(R.id.main_footer_home_btn));
		Fragment home = main.getCurrentContentFragment();
		assertTrue(String.valueOf(home), home instanceof MainPageFragmentV5);
		for (int i = 0; i < 3; i++) {
			View[] edit = {null}; // as the list shows it now: a reload of 最近閱讀 binds its rows anew
			assertTrue(until(() -> {
				edit[0] = null;
				for (Fragment f : home.getChildFragmentManager().getFragments()) {
					RecyclerView books = f instanceof ModuleReadLastFragmentV5 && f.getView() != null && f.getView().isShown() ? f.getView().findViewById(R.id.rvMain) : null;
					for (int j = 0; books != null && !books.isLayoutRequested() && j < books.getChildCount() && edit[0] == null; j++) edit[0] = books.getChildAt(j).findViewById(R.id.imgEdit);
				}
				return edit[0] != null && edit[0].isShown() && StartApp.tipClosed(main) && !main.getRotateLoading().isShown() // the home's tip tapped away, its loading spinner gone (the home takes no touch while it loads)
						&& UserPreferencesManager.getInstance().getMissionAuthToken(user) != null; // the member's follow session in
			}));
			SettingsPagesTest.touchAt(edit[0]);
			ModuleEditMenuFragmentV5 menu = MemberJoinsTest.fragment(main, ModuleEditMenuFragmentV5.class);
			View panel = menu.requireView().findViewById(R.id.fullContainer), close = panel.findViewById(R.id.imgClose), follow = panel.findViewById(R.id.rlEditFollow);
			Rect p = SearchTest.shownWhole(panel), f = SearchTest.shownWhole(follow);
			assertTrue(p + " " + f, ((ColorDrawable) panel.getBackground()).getAlpha() == 255 && p.bottom == SettingsPagesTest.at(home.requireView()).bottom
					&& p.bottom <= SettingsPagesTest.at(main.findViewById(R.id.main_footer_layout)).top && f.height() >= 48 * main.getResources().getDisplayMetrics().density
					&& f.contains(SearchTest.shownWhole(follow.findViewById(R.id.imgEditFollow))) && f.contains(SearchTest.shownWhole(follow.findViewById(R.id.txEditFollow))));
			assertTrue(((ImageView) close).getDrawable() != null && p.contains(SearchTest.shownWhole(close)) && StartApp.wholeWords(panel).containsAll(List.of("Small Numbers", "收藏到我的關注")));
			Rect dim = SettingsPagesTest.at(menu.requireView());
			dim.bottom = p.top; // the dim area above the panel
			assertTrue(dim + " " + p, dim.height() > 0);
			MemberJoinsTest.touch(main.getWindow().getDecorView(), i == 0 ? dim : SearchTest.shownWhole(i == 1 ? close : follow)); // first the dim area, then its close, then the follow
			assertTrue(until(() -> !menu.isAdded()) && (i == 2 || !BookLogic.getInstance().checkBooOrder("9780000900102")));
		}
		assertTrue(until(() -> BookLogic.getInstance().checkBooOrder("9780000900102")));
	}

	@Test
	public void renterReadsPdfWholeToItsEnd() throws Exception {
		MainActivityV5 main = StartApp.loginAs("magazine@test.example", "magazine-pass"); // the renter of 900303's package
		Activity reader = ImportEpubReadTest.openFromHome(main, R.string.mainpage_module_new_arrival, "900303"); // in home's 新書上架, downloaded by 下載 on its info page
		assertTrue(reader.getClass().getName(), reader instanceof NewPurePdfActivity);
		ViewPager pager = reader.findViewById(R.id.previewPager);
		View window = reader.getWindow().getDecorView(), mark = reader.findViewById(R.id.reader_water_mark_tv);
		List<String> id = List.of(SystemManager.getInstance().getCurrentUser());
		for (int i = 0; i < 4; i++) {
			assertEquals(i, pager.getCurrentItem());
			assertTrue("page " + (i + 1) + " shows its text on white", until(() -> pageShown(pager)) && until(() -> StartApp.tipClosed(reader)));
			assertTrue(i > 0 || until(mark::isShown)); // page 1's mark is placed after the page opens
			List<Integer> picked = ReflectionHelpers.getField(reader, "mMarkPageList"); // the pages the reader marks: page 1 and one picked at random
			assertEquals("page " + (i + 1) + " of " + picked + " shows the watermark, the member's id, its only words", picked.contains(i) ? id : List.of(), StartApp.wholeWords(window));
			if (picked.contains(i)) ImportReads.whole(mark); // whole on the page
			swipe(pager);
			assertTrue(until(() -> ImportReads.settled(pager))); // at its end the pager makes the next pages' views
		}
		ImportReads.bookEnds(reader, pager, R.id.book_read_finish_btn); // past the last page the book's end page, whose 完成 closes the reader
	}

	@Test
	public void aGuestReadsPdfTrialToItsLastPage() throws Exception {
		MainActivityV5 main = (MainActivityV5) StartApp.launch(Duration.ofSeconds(15), true);
		assertTrue(until(() -> StartApp.tipClosed(main))); // the shelf's tip tapped away
		MemberJoinsTest.touch(main.getWindow().getDecorView(), SearchTest.shownWhole(main.findViewById(R.id.main_footer_home_btn)));
		Activity reader = ImportEpubReadTest.openRecommended(main, "900303"); // a four-page PDF: its trial reads the pages of the recommended chapter, pages 1 and 2
		assertTrue(reader.getClass().getName(), reader instanceof NewPurePdfActivity);
		ViewPager pager = reader.findViewById(R.id.previewPager);
		assertEquals(0, pager.getCurrentItem());
		assertTrue("page 1 shows its text on white", until(() -> pageShown(pager)) && until(() -> StartApp.tipClosed(reader))); // the reader's tip tapped away
		assertTrue("page 1 bare: no watermark over it", ImportReads.bare(pager));
		swipe(pager);
		assertEquals(1, pager.getCurrentItem());
		assertTrue("page 2 shows its text on white", until(() -> pageShown(pager) && ImportReads.settled(pager)));
		assertTrue("page 2 bare: no watermark over it", ImportReads.bare(pager));
		swipe(pager);
		// past it, the reader's last page for a guest (as ImportReads.lastPage, nothing over it): its message over 登入, whose touch at its place opens the login
		assertEquals(WebLoginActivity.class.getName(), ImportEpubReadTest.lastPageOffers(reader, pager, R.string.intro_login_title, R.id.trial_un_login_btn, R.string.intro_login_btn).getComponent().getClassName());
	}
}
