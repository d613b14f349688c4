package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvoria.eReader.activity.ExchangeOTPActivity;
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleBookListFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleCategoryFragmentV5;
import com.cyvoria.eReader.manager.PrivacyStatementDialogFragment;
import com.cyvoria.eReader.server.data.ServerPackage;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A member with a paid package signs in from home as a user does, then picks the package in the header list and a category of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the list page's words are measured as drawn
public class MemberPackagesTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
		for (Fragment f : fm.getFragments()) {
			if (type.isInstance(f) && f.getView() != null) return type.cast(f);
		}
		return null;
	}

	/** The user picks the package by name in the header's list, then opens the home's category list; the list once it shows. */
	static GridView categories(MainActivityV5 main, String pkgName) throws InterruptedException {
		assertTrue(pkgName, until(() -> BookShelfLogic.getInstance().getUserAllPackages().stream().anyMatch(p -> pkgName.equals(p.second)))); // the account's packages are in
		main.findViewById(R.id.main_header_title_layout).performClick();
		ListView pkgs = main.findViewById(R.id.pkg_list_view);
		int[] at = {-1};
		assertTrue(pkgName, until(() -> {
			for (int i = 0; i < pkgs.getAdapter().getCount(); i++) {
				if (pkgName.equals(((ServerPackage) pkgs.getAdapter().getItem(i)).getPkg_name())) at[0] = i;
			}
			return at[0] >= 0;
		}));
		View menu = (View) pkgs.getParent().getParent(); // the drop-down is opaque over the page, the entry in it
		android.graphics.Rect m = new android.graphics.Rect(), entry = new android.graphics.Rect();
		idle(Duration.ofMillis(500));
		assertTrue(menu.getBackground() instanceof android.graphics.drawable.ColorDrawable && ((android.graphics.drawable.ColorDrawable) menu.getBackground()).getAlpha() == 255
				&& menu.getGlobalVisibleRect(m) && pkgs.getChildAt(at[0]).getGlobalVisibleRect(entry) && m.contains(entry));
		pkgs.performItemClick(pkgs.getChildAt(at[0]), at[0], at[0]);

		FragmentManager home = main.getCurrentContentFragment().getChildFragmentManager();
		GridView grid = main.findViewById(R.id.category_list);
		assertTrue(until(() -> {
			ModuleCategoryFragmentV5 shown = find(home, ModuleCategoryFragmentV5.class); // the package's own once the pick has replaced the last one
			if (shown == null) return false;
			View module = shown.getView();
			View open = module.findViewById(R.id.category_container);
			(open != null && open.isShown() ? open : module.findViewById(R.id.content_container)).performClick();
			idle(Duration.ofMillis(500));
			return grid.isShown() && grid.getChildCount() > 0;
		}));
		return grid;
	}

	/** The titles of the book list a tapped category opened, once it lists some. */
	static TreeSet<String> listed(MainActivityV5 main) throws InterruptedException {
		FragmentManager home = main.getCurrentContentFragment().getChildFragmentManager();
		assertTrue(until(() -> find(main.getSupportFragmentManager(), ModuleBookListFragmentV5.class) != null
				|| find(home, ModuleBookListFragmentV5.class) != null));
		ModuleBookListFragmentV5 list = find(main.getSupportFragmentManager(), ModuleBookListFragmentV5.class);
		RecyclerView books = (list != null ? list : find(home, ModuleBookListFragmentV5.class)).getView().findViewById(R.id.book_listV);
		TreeSet<String> titles = new TreeSet<>();
		assertTrue(until(() -> {
			Cursor c = books.getAdapter() == null ? null : ((CursorRecyclerViewAdapter<?>) books.getAdapter()).getCursor();
			if (c == null || c.isClosed()) return false;
			titles.clear();
			for (c.moveToPosition(-1); c.moveToNext(); ) titles.add(c.getString(c.getColumnIndexOrThrow("bookName")));
			return !titles.isEmpty();
		}));
		return titles;
	}

	/**
	 * The category's book list is a page of its own over the home: opaque over the whole window, its title and back picture
	 * in its top bar, the first book's cover whole with its name and time under it; a touch on the cover opens the book's info,
	 * the back control returns home.
	 */
	static void bookListPage(MainActivityV5 main, String title) throws InterruptedException {
		ModuleBookListFragmentV5 page = find(main.getSupportFragmentManager(), ModuleBookListFragmentV5.class);
		View root = page.requireView(), window = main.getWindow().getDecorView();
		android.view.ViewGroup full = main.findViewById(R.id.main_full_layout);
		assertTrue(until(() -> { // a first-run tip added over the page: the user taps it away
			for (int i = full.indexOfChild(root) + 1; i < full.getChildCount(); i++) {
				View tip = full.getChildAt(i).findViewById(R.id.operation_tips_root_layout);
				if (tip != null && tip.isShown()) return StartApp.tipClosed(main);
			}
			return true;
		}));
		assertEquals(new android.graphics.Rect(0, 0, window.getWidth(), window.getHeight()), SettingsPagesTest.at(root));
		assertTrue(root.isClickable() && ((android.graphics.drawable.ColorDrawable) root.getBackground()).getAlpha() == 255);
		TextView name = root.findViewById(R.id.fragment_header_title);
		View back = root.findViewById(R.id.btGoBack), arrow = ((android.view.ViewGroup) back).getChildAt(0);
		assertEquals(List.of(title), StartApp.wholeWords(name));
		assertTrue(HomeMorePagesTest.whole(name) && HomeMorePagesTest.whole(back) && HomeMorePagesTest.whole(arrow) && SettingsPagesTest.at(back).top == 0
				&& SettingsPagesTest.at(name).top < SettingsPagesTest.at(back).bottom);
		View[] cover = {null};
		assertTrue(until(() -> {
			RecyclerView books = root.findViewById(R.id.book_listV);
			for (int i = 0; i < books.getChildCount() && cover[0] == null; i++) {
				View c = books.getChildAt(i).findViewById(R.id.iv_booklist_item_cover);
				if (c != null && HomeMorePagesTest.whole(c)) cover[0] = c;
			}
			return cover[0] != null;
		}));
		View row = (View) cover[0].getParent().getParent();
		TextView book = row.findViewById(R.id.tv_booklist_item_book_name), time = row.findViewById(R.id.tv_booklist_item_publish_time);
		assertTrue("the row holds the cover", row.getId() == R.id.main_container && HomeMorePagesTest.whole(row));
		assertTrue("the name under the cover", HomeMorePagesTest.whole(book) && SettingsPagesTest.at(book).top >= SettingsPagesTest.at(cover[0]).bottom && !StartApp.wholeWords(book).isEmpty());
		assertTrue("the time under the name", HomeMorePagesTest.whole(time) && SettingsPagesTest.at(time).top >= SettingsPagesTest.at(book).bottom && !StartApp.wholeWords(time).isEmpty());
		while (org.robolectric.Shadows.shadowOf(main).getNextStartedActivity() != null) ; // what was started before
		HomeMorePagesTest.touch(main, cover[0]);
		android.content.Intent info = HomeMorePagesTest.started(main);
		assertEquals(com.cyvoria.eReader.activity.SeriesBookInfoActivityV5.class.getName(), info == null ? null : info.getComponent().getClassName());
		HomeMorePagesTest.touch(main, back);
		assertTrue(until(() -> !page.isAdded()));
	}

	/**
	 * The privacy statement a member who has not confirmed it meets on the main screen: on its panel the company, the
	 * terms (a touch opens them), the box's words and 同意 under them, disabled (a touch does nothing) and looking so
	 * until the user ticks the box by a touch; then a touch on 同意 closes it.
	 */
	static void agreeToPrivacy(MainActivityV5 main) throws InterruptedException {
		assertTrue(until(() -> find(main.getSupportFragmentManager(), PrivacyStatementDialogFragment.class) != null));
		PrivacyStatementDialogFragment privacy = find(main.getSupportFragmentManager(), PrivacyStatementDialogFragment.class);
		View v = privacy.getView(), confirm = v.findViewById(R.id.btn_confirm);
		CheckBox box = v.findViewById(R.id.checkBox);
		assertTrue(AccountLoginTest.dialogPanel(v.findViewById(R.id.tv_company), confirm).containsAll(List.of(main.getString(R.string.privacy_statement_terms_pad),
				main.getString(R.string.allow_privacy_check), main.getString(R.string.allow_privacy_check_yes))));
		while (shadowOf(main).getNextStartedActivity() != null) ; // what was started before
		AccountLoginTest.press(v.findViewById(R.id.tv_content));
		Intent terms = shadowOf(main).getNextStartedActivity();
		assertTrue(String.valueOf(terms), terms != null && terms.getComponent().getClassName().equals(ExchangeOTPActivity.class.getName())
				&& terms.getStringExtra("bookStoreAddress").startsWith("https://www.ebookstore.example/Homes/action/1/1243"));
		Drawable off = confirm.getBackground().getCurrent();
		int offText = ((TextView) confirm).getCurrentTextColor();
		AccountLoginTest.press(confirm);
		assertTrue("同意 waits for the tick", !confirm.isEnabled() && privacy.isAdded());
		AccountLoginTest.press(box);
		assertTrue(box.isChecked() && confirm.isEnabled() && confirm.getBackground().getCurrent() != off && ((TextView) confirm).getCurrentTextColor() != offText);
		AccountLoginTest.press(confirm);
		assertFalse(privacy.isAdded());
	}

	@Test
	public void memberPicksPackageThenCategory() throws Exception {
		MainActivityV5 main = (MainActivityV5) launch(Duration.ofSeconds(20), true);
		StartApp.webLogin(main, "member@test.example", "member-pass");

		agreeToPrivacy(main); // the account has not confirmed the privacy statement yet: the user agrees
		for (int i = 0; i < 40; i++) { // the expiry check runs on its own thread, then shows its dialog
			idle(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		assertEquals(null, StartApp.dialogTitled(main.getSupportFragmentManager(), "已終止")); // the package is paid and current

		GridView grid = categories(main, "Reading Pass");
		List<String> categories = new ArrayList<>();
		View fiction = null;
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView cell = grid.getChildAt(i).findViewById(R.id.category_text);
			categories.add(cell.getText().toString());
			if ("Fiction".contentEquals(cell.getText())) fiction = cell;
		}
		assertEquals(List.of("Fiction", "Business"), categories);
		assertTrue(until(() -> StartApp.tipClosed(main))); // the list's first-run tip
		HomeMorePagesTest.touch(main, fiction);
		assertEquals(List.of("The Morning Fog"), new ArrayList<>(listed(main))); // PKG_A's Fiction book, not its Business one
		assertFalse(main.findViewById(R.id.category_list).isShown());
		bookListPage(main, "Fiction");
	}
}
