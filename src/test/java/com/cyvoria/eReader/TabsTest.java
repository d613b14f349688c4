package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.audio.AudioBookFragment;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.fragment.setting.SettingFragmentV5;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.recyclertablayout.RecyclerTabLayout;
import java.time.Duration;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The footer switches the main screen between its six tabs, touched at their place, and lights the touched one; each category tab of the mission and blog tabs shows and can be tapped; a later start opens the tab the user left on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the lit footer button is checked as drawn
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the guest first: the app's singletons keep a login within one JVM
public class TabsTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@After
	public void appEnds() {
		StartApp.end();
	}

	@Test
	public void footerSwitchesBetweenTheSixTabs() throws InterruptedException {
		MainActivityV5 main = (MainActivityV5) launch(Duration.ofSeconds(15), true);
		int[] buttons = { R.id.main_footer_shelf_btn, R.id.main_footer_setting_btn, R.id.main_footer_mission_btn,
				R.id.main_footer_blog_btn, R.id.main_footer_audio_btn, R.id.main_footer_home_btn };
		Class<?>[] shown = { BookShelfFragment.class, SettingFragmentV5.class, MissionFragment.class,
				BlogArticleFragment.class, AudioBookFragment.class, MainPageFragmentV5.class };
		assertTrue(until(() -> StartApp.tipClosed(main)));
		for (int i = 0; i < buttons.length; i++) {
			MemberJoinsTest.touch(main.getWindow().getDecorView(), SearchTest.shownWhole(main.findViewById(buttons[i])));
			idle(Duration.ofSeconds(2));
			assertTrue(until(() -> StartApp.tipClosed(main))); // the tab's first-run tip
			Fragment f = main.getCurrentContentFragment();
			assertTrue("tab " + i + ": " + f, shown[i].isInstance(f) && f.isResumed());
			Bitmap drawn = ReadAloudTest.look(main.getWindow().getDecorView());
			for (int b : buttons) assertEquals("tab " + i + " lit alone", b == buttons[i], corner(drawn, main.findViewById(b)) == corner(drawn, main.findViewById(buttons[i])));
			if (f instanceof MissionFragment) tapEachCategory(f, 3, pos -> String.valueOf(pos), ((MissionFragment) f)::getCurrentCategoryId);
			if (f instanceof BlogArticleFragment) tapEachCategory(f, 2, pos -> BookShelfLogic.getInstance().getBlogCategories().get(pos).typeId,
					UserPreferencesManager.getInstance()::getBlogArticleLastSelectedTypeId);
		}
	}

	/** reader@test.example signs in and touches 有聲書: the tab shows the audio package's category and albums, though the account has no package of its own. It leaves the app on 書櫃 and starts it again from the launcher: the bookshelf shows, 書櫃 lit, right under the header. */
	@Test
	public void laterStartOpensTheTabLeftOn() throws InterruptedException {
		MainActivityV5 main = StartApp.loginAs("reader@test.example", "reader-pass");
		assertTrue(until(() -> StartApp.tipClosed(main)));
		MemberJoinsTest.touch(main.getWindow().getDecorView(), SearchTest.shownWhole(main.findViewById(R.id.main_footer_audio_btn)));
		assertTrue(StartApp.texts(main).toString(), until(() -> StartTest.shows(main, AudioBookFragment.class, R.id.main_footer_audio_btn) && java.util.stream.Stream.of("Stories",
				"Fog Tales", "Night River", "Harbor Commute").allMatch(t -> AudioTest.withText(main.getCurrentContentFragment().getView(), t) != null)));
		leaveOn(main, R.id.main_footer_shelf_btn, BookShelfFragment.class);
		MainActivityV5 again = (MainActivityV5) launch(Duration.ofSeconds(15), true);
		assertTrue("the bookshelf again", until(() -> StartTest.shows(again, BookShelfFragment.class, R.id.main_footer_shelf_btn)));
		int[] header = new int[2], content = new int[2];
		again.findViewById(R.id.main_header_layout).getLocationOnScreen(header);
		again.findViewById(R.id.main_content_layout).getLocationOnScreen(content);
		assertEquals("the content right under the header", header[1] + again.findViewById(R.id.main_header_layout).getHeight(), content[1]);
	}

	/** The user touches the footer's button at its place, its page shows with the button lit, and the user leaves the app. */
	static void leaveOn(MainActivityV5 main, int button, Class<? extends Fragment> page) throws InterruptedException {
		assertTrue(until(() -> StartApp.tipClosed(main)));
		MemberJoinsTest.touch(main.getWindow().getDecorView(), SearchTest.shownWhole(main.findViewById(button)));
		assertTrue(page.getSimpleName(), until(() -> StartTest.shows(main, page, button)));
		StartApp.leave(main);
	}

	/** The window's pixel at the footer button's top left corner (its background). */
	private static int corner(Bitmap drawn, View button) {
		Rect r = SearchTest.shownWhole(button);
		return drawn.getPixel(r.left + 1, r.top + 1);
	}

	/** The guest left on 有聲書 and starts again: 部落格 and 任務 each show their first-run tip over the page, a touch closes it, and back then asks 是否離開程式？. */
	@Test
	public void aLaterStartOnTheAudioTabShowsTipsOverThePages() throws InterruptedException { // first: the footer test sees these tips, and a tip is shown once per install
		leaveOn((MainActivityV5) launch(Duration.ofSeconds(15), true), R.id.main_footer_audio_btn, AudioBookFragment.class);
		MainActivityV5 again = (MainActivityV5) launch(Duration.ofSeconds(15), true);
		assertTrue("the audio tab again", until(() -> StartTest.shows(again, AudioBookFragment.class, R.id.main_footer_audio_btn)));
		int[] tabs = { R.id.main_footer_blog_btn, R.id.main_footer_mission_btn };
		Class<?>[] pages = { BlogArticleFragment.class, MissionFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			MemberJoinsTest.touch(again.getWindow().getDecorView(), SearchTest.shownWhole(again.findViewById(tabs[i])));
			assertTrue("tip " + i + " shows", until(() -> again.findViewById(R.id.operation_tips_root_layout) != null && again.findViewById(R.id.operation_tips_root_layout).isShown()));
			View tip = again.findViewById(R.id.operation_tips_root_layout);
			Rect page = SettingsPagesTest.at(again.getCurrentContentFragment().getView());
			assertTrue("tip " + i + " over " + page, pages[i].isInstance(again.getCurrentContentFragment()) && SearchTest.shownWhole(tip).contains(page));
			assertTrue(until(() -> StartApp.tipClosed(again)));
		}
		StartApp.leave(again);
	}

	/** Each of the page's category tabs (its last first) is on the screen, its word apart from the next, and a tap on it selects its category. */
	private static void tapEachCategory(Fragment page, int count, IntFunction<String> category, Supplier<String> selected) throws InterruptedException {
		RecyclerTabLayout tabs = ImportReads.find(page.getView(), RecyclerTabLayout.class);
		assertTrue(count + " tabs", until(() -> tabs.getAdapter() != null && tabs.getAdapter().getItemCount() == count && !tabs.isLayoutRequested())); // the blog's categories come from the server, off the main thread
		for (int pos = count - 1; pos >= 0; pos--) {
			RecyclerView.ViewHolder tab = tabs.findViewHolderForAdapterPosition(pos);
			assertTrue("category tab " + pos + " on the screen", tab != null && tab.itemView.getGlobalVisibleRect(new Rect()));
			TextView word = tab.itemView.findViewById(R.id.title); // a character's room beside its word, apart from the next tab's
			assertTrue(word.getText() + " apart", tab.itemView.getWidth() > word.getPaint().measureText(word.getText().toString()) + word.getTextSize());
			tab.itemView.performClick();
			idle(Duration.ofSeconds(1));
			assertEquals(category.apply(pos), selected.get());
		}
	}
}
