package com.cyvoria.eReader;

import static com.cyvoria.eReader.MemberJoinsTest.fragment;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.ArticleLoadingFragment;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleBlogFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleOMIAFragmentV5;
import com.cyvoria.eReader.service.OverProcessService;
import com.cyvoria.eReader.view.ArticleReadFinishViewV5;
import com.cyvoria.eReader.viewer.view.ArticleFinishRecommandListViewV5;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A paid member's home shows its OMIA and blog modules, each article's picture with its words. The member's VIP article link (chapter/<id>) shows the article loading page, then opens the article in the PDF reader; its end page lists recommended articles, which open there too; an article on a book's later chapter shows its page as well. A link to an article the server lacks shows the loading page's fail row instead. */
@RunWith(RobolectricTestRunner.class)
public class VipArticleTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/** The OS hands the article link to SplashActivity; MainActivityV5 is singleTask, so Splash's intent reaches the running main screen. Returns the article loading page. */
	private static View followLink(MainActivityV5 main, String articleId) throws Exception {
		Activity splash = StartApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse("hamibook://chapter/" + articleId))
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName()));
		Intent toMain = null;
		for (int i = 0; i < 60 && toMain == null; i++) {
			StartApp.idle(Duration.ofMillis(500));
			StartApp.answerDialogs(splash);
			Intent next = shadowOf(splash).getNextStartedActivity();
			if (next != null && MainActivityV5.class.getName().equals(next.getComponent().getClassName())) toMain = next;
		}
		assertNotNull(toMain);
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, toMain);
		assertTrue(until(() -> fragment(main, ArticleLoadingFragment.class) != null && fragment(main, ArticleLoadingFragment.class).isAdded()));
		return fragment(main, ArticleLoadingFragment.class).getView();
	}

	/** Whether the main screen shows the article's loading page with its animation (not its fail row): the article is still on its way. */
	private static boolean loading(MainActivityV5 main) {
		ArticleLoadingFragment f = fragment(main, ArticleLoadingFragment.class);
		View page = f == null || !f.isAdded() ? null : f.getView();
		return page != null && page.isShown() && page.findViewById(R.id.iv_article_loading_animation).getVisibility() == View.VISIBLE
				&& page.findViewById(R.id.ll_article_loading_fail).getVisibility() != View.VISIBLE;
	}

	/**
	 * The PDF reader the main screen opens next, started and focused. The article is downloaded first, under the loading page: the
	 * user waits on while it shows its animation (up to ten waits, on a busy machine); its fail row, or its closing with no reader, ends the wait.
	 */
	private static Activity nextReader(MainActivityV5 main, String articleId) throws Exception {
		AtomicReference<Intent> reader = new AtomicReference<>();
		BooleanSupplier started = () -> {
			Intent next = shadowOf(main).getNextStartedActivity();
			if (next != null && next.getComponent() != null && NewPurePdfActivity.class.getName().equals(next.getComponent().getClassName())) reader.set(next);
			return reader.get() != null;
		};
		boolean opened = until(started);
		for (int i = 0; i < 9 && !opened && loading(main); i++) opened = until(started);
		assertTrue("the reader of " + articleId + " opened; the loading page " + (fragment(main, ArticleLoadingFragment.class) == null ? "is gone" : loading(main) ? "still loads" : "failed or is hidden"), opened);
		Activity pdf = StartApp.start(reader.get());
		assertTrue(pdf instanceof NewPurePdfActivity);
		assertEquals(articleId, reader.get().getStringExtra("articleID"));
		pdf.onWindowFocusChanged(true); // the system gives the shown window focus; StartApp does not
		return pdf;
	}

	/** The user scrolls the home to the item's picture: it shows whole, under its module's title, at most of the item's width, with its title and subtitle right under it. */
	private static void showsWithWords(View module, View item, int picture, int words, int sub) {
		View pic = item.findViewById(picture), main = item.findViewById(words), under = item.findViewById(sub);
		pic.requestRectangleOnScreen(new Rect(0, 0, pic.getWidth(), pic.getHeight()), true);
		StartApp.idle(Duration.ofMillis(500));
		Rect shown = new Rect(), title = new Rect();
		assertTrue(module.findViewById(R.id.txLabel).getGlobalVisibleRect(title) && pic.getGlobalVisibleRect(shown) && title.bottom <= shown.top && shown.height() == pic.getHeight()
				&& pic.getWidth() > item.getWidth() / 2 && main.getTop() == pic.getBottom() && under.getTop() == main.getBottom() && main.getLeft() >= pic.getLeft() && main.getRight() <= pic.getRight()
				&& !StartApp.wholeWords(main).isEmpty() && !StartApp.wholeWords(under).isEmpty());
	}

	/**
	 * The reader shows the article's page drawn, the chapter strip and the paint bar closed; the user taps its first-run tip away (shown
	 * once), then a tap on the page at its place opens the tool bar, and a second tap closes it.
	 */
	private static void showsTheArticle(Activity pdf) throws Exception {
		ViewPager pager = pdf.findViewById(R.id.previewPager);
		assertTrue("page drawn", until(() -> pager.getAdapter() != null && ImportReads.rendered(pager)));
		assertEquals(View.GONE, pdf.findViewById(R.id.gallery_actionbar).getVisibility());
		assertEquals(View.GONE, pdf.findViewById(R.id.pdf_draw_tool_layout).getVisibility());
		ImportReads.settle();
		assertTrue(until(() -> StartApp.tipClosed(pdf)));
		View page = ImportReads.find(((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView(), ImageView.class);
		Rect at = new Rect();
		assertTrue(page.getGlobalVisibleRect(at));
		View tools = pdf.findViewById(R.id.reader_tool_view);
		MemberJoinsTest.touch(pdf.getWindow().getDecorView(), at);
		assertTrue("tool bar opens", tools.isShown() && pdf.findViewById(R.id.reader_tool_v6_back).getGlobalVisibleRect(new Rect()));
		MemberJoinsTest.touch(pdf.getWindow().getDecorView(), at);
		assertFalse("tool bar closes", tools.isShown());
	}

	/** The view scrolled into the window: it shows whole there; its place on the screen. */
	private static Rect whole(View v) {
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		StartApp.idle(Duration.ofMillis(500));
		Rect r = new Rect();
		boolean shown = v.getGlobalVisibleRect(r);
		assertTrue((v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName()) + " " + r + " " + v.getWidth() + "x" + v.getHeight(), shown && r.width() == v.getWidth() && r.height() == v.getHeight() && r.height() > 0
				&& r.bottom <= v.getRootView().getHeight() && r.right <= v.getRootView().getWidth());
		return r;
	}

	/**
	 * The article's end page: the cover at most a third of the window high; its back button, the shown buttons (download, next
	 * chapter, order, package) with their words, and the book's name and next chapter show whole once scrolled to. The first view of the type in it.
	 */
	private static <T extends View> T endPageShows(Activity pdf, Class<T> type) throws Exception {
		ArticleReadFinishViewV5 end = ImportReads.find(pdf.getWindow().getDecorView(), ArticleReadFinishViewV5.class);
		View cover = end.findViewById(R.id.iv_booklist_item_cover);
		// the swipe's settling scroll advances as the window draws its frames, which this host does not do: the test runs them
		ViewPager pager = pdf.findViewById(R.id.previewPager);
		assertTrue(until(() -> ImportReads.settled(pager)));
		assertTrue(cover.isShown() && cover.getHeight() > 0 && cover.getHeight() <= pdf.getWindow().getDecorView().getHeight() / 3);
		assertTrue(end.findViewById(R.id.back_btn).isShown());
		for (int id : new int[] {R.id.back_btn, R.id.button_download_book, R.id.button_go_next_chapter, R.id.button_order_url, R.id.tv_package_name, R.id.tv_booklist_item_book_name, R.id.next_chapter_name}) {
			View v = end.findViewById(id);
			if (!v.isShown()) continue;
			whole(v);
			if (v instanceof Button) assertTrue(StartApp.wholeWords(v).size() == 1);
		}
		return ImportReads.find(end, type);
	}

	@Test
	public void vipArticleLinkShowsTheLoadingPageThenOpensTheArticleInTheReader() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// what Android does when the reader binds the app's own OverProcessService: it gets the service's binder
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OverProcessService.class),
				Robolectric.setupService(OverProcessService.class).onBind(null));
		MainActivityV5 main = StartApp.loginAs("vip@test.example", "vip-pass");
		assertTrue(until(() -> !PersonalLogic.getInstance().isTrialUser())); // the account's packages have come
		// the home's OMIA (活動專區) and blog (精選文章) modules show their first article
		assertTrue(until(() -> fragment(main, ModuleOMIAFragmentV5.class) != null && ((RecyclerView) fragment(main, ModuleOMIAFragmentV5.class).requireView().findViewById(R.id.rvMain)).findViewHolderForAdapterPosition(1) != null
				&& fragment(main, ModuleBlogFragmentV5.class) != null && fragment(main, ModuleBlogFragmentV5.class).requireView().findViewById(R.id.txMainLabel1).isShown()));
		View omia = fragment(main, ModuleOMIAFragmentV5.class).requireView(), blog = fragment(main, ModuleBlogFragmentV5.class).requireView();
		showsWithWords(omia, ((RecyclerView) omia.findViewById(R.id.rvMain)).findViewHolderForAdapterPosition(1).itemView, R.id.imgCover, R.id.txMainLabel, R.id.txSubLabel);
		showsWithWords(blog, blog, R.id.imgCover1, R.id.txMainLabel1, R.id.txSubLabel1);
		// a link to an article the server does not have: the loading page shows its fail row; the user goes back
		View failing = followLink(main, "600999");
		assertTrue(until(() -> failing.findViewById(R.id.ll_article_loading_fail).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, failing.findViewById(R.id.iv_article_loading_animation).getVisibility());
		failing.findViewById(R.id.iv_article_loading_back_btn).performClick();
		assertTrue(until(() -> fragment(main, ArticleLoadingFragment.class) == null));

		View loading = followLink(main, "600101");
		assertEquals(View.VISIBLE, loading.findViewById(R.id.iv_article_loading_animation).getVisibility());
		assertEquals(View.GONE, loading.findViewById(R.id.ll_article_loading_fail).getVisibility());

		Activity pdf = nextReader(main, "600101");
		// the reader shows the article's page with nothing over it; a tap opens its tool bar
		showsTheArticle(pdf);
		assertTrue(until(() -> fragment(main, ArticleLoadingFragment.class) == null));
		// a swipe past its page shows the article's end page, listing the other articles of its selection (600102, 河邊歌謠's "Upstream", on a PDF book too)
		ImportReads.swipe(pdf.findViewById(R.id.previewPager));
		assertTrue(StartApp.texts(pdf).toString(), until(() -> StartApp.texts(pdf).contains("Upstream")));
		// the end page shows its buttons with their words; the user touches the recommended article at its place, which opens it in the reader too
		View recommended = endPageShows(pdf, ArticleFinishRecommandListViewV5.class);
		MemberJoinsTest.touch(pdf.getWindow().getDecorView(), whole(recommended));
		assertTrue("the touch opens it: the reader leaves the end page", pdf.isFinishing());
		Activity next = nextReader(main, "600102");
		showsTheArticle(next);
		// its end page lists 600103, an article on a later chapter (900102's chapter 2, the book's page 2): it shows its page too
		ImportReads.swipe(next.findViewById(R.id.previewPager));
		assertTrue(StartApp.texts(next).toString(), until(() -> StartApp.texts(next).contains("Keep going")));
		endPageShows(next, ArticleFinishRecommandListViewV5.class);
		ArrayList<View> rows = new ArrayList<>();
		next.getWindow().getDecorView().findViewsWithText(rows, "Keep going", View.FIND_VIEWS_WITH_TEXT);
		((View) rows.get(0).getParent()).performClick();
		Activity later = nextReader(main, "600103");
		ViewPager pager = later.findViewById(R.id.previewPager);
		assertTrue("page drawn", until(() -> pager.getAdapter() != null && ImportReads.rendered(pager)));
	}
}
