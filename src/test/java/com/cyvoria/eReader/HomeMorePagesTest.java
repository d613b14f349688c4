package com.cyvoria.eReader;

import static com.cyvoria.eReader.SettingsPagesTest.at;
import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleFullBaseFragment;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A member's home modules (a category, 新書上架, 排行榜) open their 更多 pages over the home, as a user touches them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeMorePagesTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/** Whether v shows whole: its whole size on the screen. */
	static boolean whole(View v) {
		Rect r = new Rect();
		return v.isShown() && v.getGlobalVisibleRect(r) && r.width() == v.getWidth() && r.height() == v.getHeight() && v.getHeight() > 0;
	}

	/** A touch at the view's place, through the window as a finger does. */
	static void touch(MainActivityV5 main, View v) {
		MemberJoinsTest.touch(main.getWindow().getDecorView(), at(v));
	}

	/** The activity the last touch started, waited for as the app's own timers run. */
	static Intent started(MainActivityV5 main) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Intent next = shadowOf(main).getNextStartedActivity();
			if (next != null) return next;
			idle(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		return null;
	}

	/** The user scrolls the home to the module titled label and touches its 更多; the page that opens. */
	static ModuleFullBaseFragment openMore(MainActivityV5 main, String label) throws InterruptedException {
		View[] more = {null};
		assertTrue(label, until(() -> {
			for (Fragment f : main.getCurrentContentFragment().getChildFragmentManager().getFragments()) {
				TextView title = f.getView() == null ? null : f.getView().findViewById(R.id.txLabel);
				RecyclerView books = f.getView() == null ? null : f.getView().findViewById(R.id.rvMain);
				if (title != null && label.contentEquals(title.getText()) && f.getView().findViewById(R.id.txMore).isShown()
						&& books.getChildCount() > 0) more[0] = f.getView().findViewById(R.id.txMore); // the module shows its books
			}
			return more[0] != null;
		}));
		Thread.sleep(1000); // the user sees them
		more[0].requestRectangleOnScreen(new Rect(0, 0, more[0].getWidth(), more[0].getHeight()), true);
		idle(Duration.ofSeconds(1));
		touch(main, more[0]);
		ModuleFullBaseFragment[] page = {null};
		assertTrue(label + " page", until(() -> {
			for (Fragment f : main.getSupportFragmentManager().getFragments()) {
				if (f instanceof ModuleFullBaseFragment && f.getView() != null) page[0] = (ModuleFullBaseFragment) f;
			}
			return page[0] != null;
		}));
		return page[0];
	}

	/**
	 * The page covers the window, its title and back control on top, the tab strip (if shown) at tab height under them
	 * (a touch on its next tab shows that tab's page),
	 * the pager filling the rest; the first book shows its cover whole with its date under it (and the follow badge,
	 * where the page shows one, on the cover); a touch on the cover opens the book's info; the back control returns home, and the page's loaders go without a throw.
	 */
	static void checkMorePage(MainActivityV5 main, ModuleFullBaseFragment page, String title) throws Exception {
		View root = page.requireView(), window = main.getWindow().getDecorView();
		assertEquals(title, new Rect(0, 0, window.getWidth(), window.getHeight()), at(root));
		assertTrue(title, root.isClickable() && ((ColorDrawable) root.getBackground()).getAlpha() == 255);
		TextView name = root.findViewById(R.id.fragment_header_title);
		assertEquals(title, name.getText().toString());
		assertTrue(title, whole(name) && StartApp.wholeWords(name).contains(title));
		View back = root.findViewById(R.id.btGoBack), bar = root.findViewById(R.id.fragment_setting_header);
		ImageView arrow = (ImageView) ((ViewGroup) back).getChildAt(0);
		assertTrue(title, whole(back) && whole(arrow) && arrow.getDrawable() != null && at(back).top == 0 && at(name).left >= at(back).right);
		View tabs = root.findViewById(R.id.tab_container), pager = root.findViewById(R.id.viewPager2);
		int under = at(bar).bottom;
		if (tabs.isShown()) {
			assertEquals(title, main.getResources().getDimensionPixelSize(R.dimen.recycle_tab_height), tabs.getHeight());
			assertEquals(title, under, at(tabs).top);
			under = at(tabs).bottom;
		}
		assertEquals(title, new Rect(0, under, window.getWidth(), window.getHeight()), at(pager));

		View[] cover = {null};
		assertTrue(title + " lists a book", until(() -> {
			RecyclerView list = pager.findViewById(R.id.rvBookMain);
			for (int i = 0; list != null && i < list.getChildCount() && cover[0] == null; i++) {
				View c = list.getChildAt(i).findViewById(R.id.imgBookCover);
				if (c != null && whole(c)) cover[0] = c;
			}
			return cover[0] != null;
		}));
		StartApp.screenshot(main, "more-" + page.getClass().getSimpleName());
		View cell = (View) cover[0].getParent().getParent();
		TextView date = cell.findViewById(R.id.tvOnlineDate);
		assertTrue(title, cover[0].getHeight() > cover[0].getWidth() && whole(date) && at(date).top >= at(cover[0]).bottom
				&& StartApp.wholeWords(date).get(0).matches("\\d{4}-\\d{2}-\\d{2}"));
		View badge = cell.findViewById(R.id.imgBookFollow); // the follow badge, where the page shows one, lies on the cover
		assertTrue(title, !badge.isShown() || whole(badge) && at(cover[0]).contains(at(badge)));
		while (shadowOf(main).getNextStartedActivity() != null) ; // what was started before
		touch(main, cover[0]);
		Intent info = started(main);
		assertEquals(title, SeriesBookInfoActivityV5.class.getName(), info == null ? null : info.getComponent().getClassName());

		if (tabs.isShown()) { // the user touches the next tab: its page shows and its word is marked
			View next = root.findViewById(R.id.tab_audio_container).isShown() ? root.findViewById(R.id.tab_audio_title) : root.findViewById(R.id.tab_omia_title);
			assertTrue(title, root.findViewById(R.id.tab_book_title).isSelected() && !next.isSelected() && whole(next));
			touch(main, next);
			assertTrue(title, until(() -> ((androidx.viewpager2.widget.ViewPager2) pager).getCurrentItem() == 1 && next.isSelected()
					&& !root.findViewById(R.id.tab_book_title).isSelected()));
		}
		touch(main, back);
		assertTrue(title, until(() -> !page.isAdded()));
		idle(Duration.ofSeconds(3)); // past the book list's loader teardown (1.5 s after its pause)
		assertTrue(main.getCurrentContentFragment() instanceof MainPageFragmentV5 && main.getCurrentContentFragment().requireView().isShown());
	}

	@Test
	public void memberOpensTheHomeModulesMorePages() throws Exception {
		backend.BackendStandIn.rent("vip@test.example", "PKG_B", "paid", 30);
		MainActivityV5 main = StartApp.loginAs("vip@test.example", "vip-pass");
		assertTrue(until(() -> StartApp.tipClosed(main)));
		checkMorePage(main, openMore(main, "Fiction"), "Fiction");
		for (int module : new int[] {R.string.mainpage_module_new_arrival, R.string.mainpage_module_charts}) {
			checkMorePage(main, openMore(main, main.getString(module)), main.getString(module));
		}
	}
}
